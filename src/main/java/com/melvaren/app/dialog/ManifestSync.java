package com.melvaren.app.dialog;

import android.content.Context;

import com.melvaren.app.application.MmrPrefs;
import com.melvaren.app.device.DevicePrintManager;
import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * 功能描述: 在后台生成(保存)单据, 结果由 ManifestOperateService 以本地广播发出; 保存的出货单/进货单在
 * 设置了"出货后打印"/"进货后打印"时打印, 如单据详情的打印按钮.
 */
public class ManifestSync {

    public static void syncManifest(final Context context, ManifestOperateService service) {
        service.createManifestObservable(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(manifest -> {
                    MmrPrefs prefs = new MmrPrefs(context);
                    if (manifest.getType() == 1 ? prefs.isPrintAfterShipment()
                            : manifest.getType() == 0 && prefs.isPrintAfterPurchase()) {
                        DevicePrintManager.getInstance().printByTemplate(3, manifest, null, null);
                    }
                }, throwable -> {
                    ErrorReporter.reportError(throwable);
                    ToastUtils.showShortToast(context, "保存货单失败.");
                });
    }
}
