package com.melvaren.app.dialog;

import android.content.Context;

import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * 功能描述: 在后台生成(保存)单据, 结果由 ManifestOperateService 以本地广播发出
 */
public class ManifestSync {

    public static void syncManifest(final Context context, ManifestOperateService service) {
        service.createManifestObservable(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(manifest -> {
                }, throwable -> {
                    ErrorReporter.reportError(throwable);
                    ToastUtils.showShortToast(context, "保存货单失败.");
                });
    }
}
