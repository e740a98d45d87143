/*
 * Takes a ManifestOperateService through init, and payCredit returns a boolean. It redeclares
 * onActivityResult from IPresenter with the same signature.
 */
package com.melvaren.app.presenter;

import android.content.Intent;

import com.melvaren.lib.modservice.service.ManifestOperateService;

public interface ISettlementPresenter extends IPresenter {

    void init(ManifestOperateService service);

    boolean payCredit();

    @Override
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
