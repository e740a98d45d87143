/*
 * Listens for manifest broadcasts while payment runs through another method, and finalizes the
 * manifest when that payment succeeds. init must be called with the manifest service before
 * broadcasts or handlePaySuccess use it. onDestroyView drops both the view and the service. Save
 * results and the paid amount go to the summary view. handlePaySuccess stores the payment id as
 * the manifest remark and then syncs the manifest.
 */
package com.melvaren.app.presenter.impl.pay;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.callback.transaction.TransactionSummaryView;
import com.melvaren.app.dialog.ManifestSync;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.pay.IThirdPartyPayPresenter;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * Description：其他支付方式下的状态监听
 */
public class ThirdPartyPayPresenter extends AbsPresenter implements IThirdPartyPayPresenter {

    private TransactionSummaryView mView;
    private ManifestOperateService mManifestOpService;

    public ThirdPartyPayPresenter(@NonNull TransactionSummaryView view) {
        super(view);
        mView = view;
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[] {
                "action.manifestChanged",
                "action.addManifestFinished",
                "action.manifestARAPFinished",
        };
    }

    @Override
    public void init(@NonNull ManifestOperateService srv) {
        mManifestOpService = srv;
    }

    @Override
    public void onDestroyView() {
        mView = null;
        mManifestOpService = null;
        super.onDestroyView();
    }

    @Override
    public void onLocalReceive(Intent intent) {
        if (mView != null) {
            String action = intent.getAction();
            if ("action.addManifestFinished".equals(action)) {
                if (mView != null) {
                    Manifest manifest = intent.getParcelableExtra("extra.manifest");
                    String desc = intent.getStringExtra("extra.resultDesc");
                    // A missing manifest with no description gets a failure message instead.
                    if (manifest == null && TextUtils.isEmpty(desc)) {
                        desc = "保存货单失败.";
                    }
                    mView.showSummary(manifest, desc);
                }

            } else if ("action.manifestARAPFinished".equals(action)) {
                // After manifestARAPFinished, the view receives a new empty Manifest and no
                // description.
                Manifest m = new Manifest();
                mView.showSummary(m, null);
            } else if ("action.manifestChanged".equals(action)) {
                if (mView != null) {
                    // The paid amount is reread from the service on every manifest change.
                    double amount = mManifestOpService.getPaidAmount();
                    mView.showPrintAmount(amount);
                }
            }
        }
    }

    @Override
    public void handlePaySuccess(@NonNull String paymentUuid) {
        // The remark is set before the sync so that the synced manifest carries the payment id.
        mManifestOpService.setManifestRemark(paymentUuid);
        ManifestSync.syncManifest(mContext, mManifestOpService);
    }
}
