/*
 * Sends a manifest for delivery through SmallShopService and reports the outcome to the view. The
 * request returns at once. The result comes back as the action.deliveryOrder broadcast, whose
 * SmallShopResult success flag and message are passed to onDeliverManifestFinished.
 */
package com.melvaren.app.presenter.impl.smallshop;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.smallshop.ISmallShopManifestPresenter;
import com.melvaren.app.view.smallshop.ISmallShopManifestView;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.SmallShopService;
import com.melvaren.useragent.result.SmallShopResult;

public class SmallShopManifestPresenter extends BasePresenter implements ISmallShopManifestPresenter {
    private ISmallShopManifestView mView;

    public SmallShopManifestPresenter(@NonNull ISmallShopManifestView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void deliverManifest(Manifest manifest) {
        SmallShopService.deliverManifest(mContext, manifest);
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.deliveryOrder"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        if (action.equals("action.deliveryOrder")) {
            SmallShopResult result = intent.getParcelableExtra("result");
            // A broadcast without a result, or one arriving when no view is held, is ignored, so
            // the view then gets no callback at all.
            if (result != null && mView != null) {
                mView.onDeliverManifestFinished(result.success, result.message);
            }
        }
    }
}
