/*
 * Helper contract for third-party payment that does not extend IPresenter.
 */
package com.melvaren.app.presenter.pay;

import android.support.annotation.NonNull;

import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * 第三方支付的辅助Presenter
 */

public interface IThirdPartyPayPresenter {

    void init(ManifestOperateService operateService);

    /**
     * orderId is marked NonNull, so callers must pass a real id.
     */
    void handlePaySuccess(@NonNull String orderId);

}
