/*
 * Drives a payment screen by binding to ManifestOperateService, which supplies the current
 * manifest's serial number and total. It starts the payment through WxSettleService and turns the
 * result broadcasts back into view calls. init must run first, because payWx and the
 * payment-success branch use mManifestOpService, which is only set once onServiceConnected fires.
 * onDestroyView releases that same binding. On a successful payment the manifest is marked paid
 * and a MemberSettleTask is started before the view hears the outcome.
 */
package com.melvaren.app.presenter.impl.pay;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.pay.IWxPayPresenter;
import com.melvaren.app.ui.pay.MemberSettleTask;
import com.melvaren.app.view.pay.IWxPayView;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.lib.modservice.service.WxSettleService;

public class WxPayPresenter extends BasePresenter implements IWxPayPresenter {
    private IWxPayView mView;

    private ManifestOperateService mManifestOpService;
    /**
     * Caches the bound service and shows its total as soon as the binding completes. If the binder
     * yields no service, the screen is closed because there is nothing to pay against.
     */
    private ServiceConnection mAddManifestServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mManifestOpService = ((ManifestOperateService.ServiceBinder) service).getService();
            if (mManifestOpService == null) {
                if (mView != null) {
                    mView.finish();
                }
                return;
            }
            if (mView != null) {
                double totalAmount = mManifestOpService.getTotalAmount();
                mView.showTotalAmount(totalAmount);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared on disconnect so the manifestChanged handler stops reading totals from a
            // service that is gone.
            mManifestOpService = null;
        }
    };

    public WxPayPresenter(@NonNull IWxPayView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void init() {
        // BIND_AUTO_CREATE creates the service if needed. A false return means no connection
        // callback will come, so the view is finished at once.
        boolean bind = mContext.bindService(ManifestOperateService.createIntent(mContext), mAddManifestServiceConn,
                Service.BIND_AUTO_CREATE);
        if (!bind && mView != null) {
            mView.finish();
        }
    }

    @Override
    public void payWx(String subject) {
        // Serial number and total are read at call time, so the payment uses the total as it
        // stands now, not as first shown.
        String sn = mManifestOpService.getManifestSn();
        double totalAmount = mManifestOpService.getTotalAmount();
        WxSettleService.startWxPay(mContext, subject, sn, totalAmount);
        if (mView != null) {
            mView.onWxPayStarted();
        }
    }

    @Override
    public void onDestroyView() {
        // Releases the binding made in init before the base teardown runs.
        mContext.unbindService(mAddManifestServiceConn);
        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.wxPay", "action.addManifestFinished", "action.manifestARAPFinished",
                "action.manifestChanged"
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        switch (intent.getAction()) {
            case "action.wxPay": {
                boolean result = intent.getBooleanExtra("extra.result", false);
                String resultDesc = intent.getStringExtra("extra.resultDesc");
                // Only a successful payment changes the manifest. A failure goes straight to the
                // view with its description.
                if (result) {
                    // 修改单据支付状态已支付
                    mManifestOpService.updatePayStatus(mManifestOpService.getPaidStatus());
                    // 结算会员收款
                    new MemberSettleTask(mContext, mManifestOpService).execute();
                }
                if (mView != null) {
                    mView.onWxPayFinished(result, resultDesc);
                }
            }
            break;
            case "action.addManifestFinished":
                if (mView != null) {
                    Manifest manifest = intent.getParcelableExtra("extra.manifest");
                    mView.onAddManifestFinished(manifest);
                }
                break;
            case "action.manifestARAPFinished":
                if (mView != null) {
                    mView.onManifestARAPFinished();
                }
                break;
            case "action.manifestChanged":
                // Both checks are needed: the broadcast can arrive before the binding completes or
                // after it drops.
                if (mView != null && mManifestOpService != null) {
                    double totalAmount = mManifestOpService.getTotalAmount();
                    mView.showTotalAmount(totalAmount);
                }
                break;
        }
    }
}
