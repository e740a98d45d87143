/*
 * Drives an amount-entry view for a return, backed only by a ReturnService. init keeps the service
 * and shows its calculated refund amount. Later update broadcasts refresh that figure, and
 * part-return broadcasts show their result text as a remark. payAmount hands the entered amount
 * and a fixed payment id to the service and starts the refund. Until init receives a
 * ReturnService, every handler does nothing.
 */
package com.melvaren.app.presenter.impl.pay;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvaren.app.callback.transaction.TransactionAmountView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.pay.IPayAdvancePresenter;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.manifest.ReturnService;

/**
 * Description：处理预收款，预付款操作
 */
public class PayAdvancePresenter extends AbsPresenter implements IPayAdvancePresenter {

    @Nullable
    private TransactionAmountView mView;
    private ReturnService mSrv;

    public PayAdvancePresenter(@NonNull TransactionAmountView view) {
        super(view);
        mView = view;
    }

    @Override
    public void init(BroadcastResultService service) {
        // Any other service type leaves mSrv null, so the receiver and payAmount stay inert.
        if (service instanceof ReturnService) {
            mSrv = (ReturnService) service;
            if (mView != null) {
                mView.showChange(mSrv.calculateRefundAmount());
            }
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.partReturnManifest", "action.returnManifestUpdate"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        // The superclass sees every broadcast first, including the ones handled below.
        super.onLocalReceive(intent);
        if (mView != null && mSrv != null) {
            String action = intent.getAction();
            if ("action.returnManifestUpdate".equals(action)) {
                mView.showChange(mSrv.calculateRefundAmount());
            } else if ("action.partReturnManifest".equals(action)) {
                String resultDesc = intent.getStringExtra("extra.resultDesc");
                mView.showRemark(resultDesc);
            }
        }
    }

    @Override
    public void payAmount(double amount) {
        if (mView != null && mSrv != null) {
            // Both values are stored on the service before startRefund is called.
            mSrv.setRefundAmount(amount);
            mSrv.setPaymentId("64E17934-8165-11E7-8E01-CDF416F2D40F");
            mSrv.startRefund();
        }
    }

}
