/*
 * Starts stored-card recharge and refund manifests through ManifestOperateService and closes the
 * view when a matching manifest finishes. init must be called before startRecharge or
 * refundStorageCard, because both use the service stored there. Completion arrives as a local
 * broadcast whose action is declared in registerLocalReceivers.
 */
package com.melvaren.app.presenter.impl.storedcard;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IStoredCardRechargeRefundPresenter;
import com.melvaren.app.view.card.CardLoadingView;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.ManifestOperateService;

public class StoredCardRechargeRefundPresenter extends AbsPresenter implements IStoredCardRechargeRefundPresenter {
    private CardLoadingView mView;
    private ManifestOperateService mManifestOpService;

    public StoredCardRechargeRefundPresenter(@NonNull CardLoadingView view) {
        super(view);
        mView = view;
    }

    @Override
    public void init(ManifestOperateService manifestOpService) {
        mManifestOpService = manifestOpService;
    }

    @Override
    public void startRecharge(Contacts contacts, double amount, double discount) {
        if (mView != null) {
            // A recharge starts only while a view is attached, and the loading indicator is shown
            // after the request is made.
            mManifestOpService.startCounterPartyManifestWithDiscount(contacts, amount, discount);
            mView.showLoading();
        }
    }

    @Override
    public void refundStorageCard(Contacts contacts, double amount) {
        mManifestOpService.startCounterPartyManifest(contacts, amount);
        if (mView != null) {
            mView.hideLoading();
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.addManifestFinished"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        super.onLocalReceive(intent);
        String action = intent.getAction();
        // Calling equalsIgnoreCase on the constant keeps a null action from throwing.
        if (mView != null && "action.addManifestFinished".equalsIgnoreCase(action)) {
            Manifest manifest = intent.getParcelableExtra("extra.manifest");
            if (manifest != null) {
                // 储值卡充值或退款单据
                if (manifest.type == 18 || manifest.type == 19) {
                    mView.finish();
                }
            }
        }
    }
}
