/*
 * Runs online QR-code and scan-code payment for a manifest, and refunds for returns, through
 * MsSettleService, reporting progress to a TransactionDetailView. qrCodePay or scanCodePay starts
 * a payment and stores the trade type. Broadcasts then carry the QR code, the scan result or each
 * polled pay result, and a successful result records a Payment and starts a manifest sync.
 * payAlready skips the online step and records the payment directly. Which branches run depends on
 * whether the bound service is a ManifestOperateService or a ReturnService, and onDestroyView
 * stops any polling still going.
 */
package com.melvaren.app.presenter.impl.pay;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.callback.transaction.TransactionDetailView;
import com.melvaren.app.dialog.ManifestSync;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.pay.IMsPayPresenter;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.lib.modservice.service.MsSettleService;
import com.melvaren.lib.modservice.service.manifest.ReturnService;

public class MsPayPresenter extends AbsPresenter implements IMsPayPresenter {

    private TransactionDetailView mView;
    private BroadcastResultService mService;
    /**
     * Trade type of the last payment started or confirmed; setPayment reads it later, when a
     * result broadcast arrives, to pick the payment UUID.
     */
    private int mTradeType;

    public MsPayPresenter(@NonNull TransactionDetailView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void init(BroadcastResultService service) {
        this.mService = service;
        if (this.mView != null && this.mService != null) {
            if (this.mService instanceof ManifestOperateService) {
                ManifestOperateService operateService = (ManifestOperateService) this.mService;
                double totalAmount = operateService.getPaidAmount();
                // The same showDiscount call shows either the paid amount of a manifest or the
                // calculated refund of a return.
                this.mView.showDiscount(totalAmount);
            } else if (this.mService instanceof ReturnService) {
                ReturnService returnService = (ReturnService) this.mService;
                double totalAmount = returnService.calculateRefundAmount();

                this.mView.showDiscount(totalAmount);
            }

        }
    }

    @Override
    public void qrCodePay(int tradeType) {
        if (this.mView != null && this.mService != null) {
            if (this.mService instanceof ManifestOperateService) {
                ManifestOperateService service = (ManifestOperateService) this.mService;
                String manifestId = service.getOrderNumber();
                double paidAmount = service.getPaidAmount();
                // The trade type is stored before the request goes out because the result arrives
                // later as a broadcast, where setPayment needs it.
                this.mTradeType = tradeType;
                MsSettleService.startQrCodePay(mContext, tradeType, manifestId, paidAmount);
                this.mView.clearDetail();
            } else {
                // Any other service, such as a ReturnService, gets an immediate successful result
                // with an empty QR code and description, and no request is sent.
                this.mView.showResult(true, "", "");
            }
        }
    }

    @Override
    public void payReturn() {
        if (this.mView != null && this.mService != null) {
            if (this.mService instanceof ReturnService) {
                ReturnService service = (ReturnService) this.mService;

                // As in the credit path, the refund uses the service's own calculated amount and
                // an empty payment id.
                service.setRefundAmount(service.calculateRefundAmount());

                service.setPaymentId("");
                service.startRefund();

            }
        }

    }

    @Override
    public void payAlready(int tradeType) {
        if (this.mView != null && this.mService != null) {
            if (this.mService instanceof ManifestOperateService) {
                ManifestOperateService service = (ManifestOperateService) this.mService;
                this.mTradeType = tradeType;
                // The trade type must be stored before setPayment, which reads it to choose the
                // payment UUID.
                setPayment();

                // 启动同步
                ManifestSync.syncManifest(mContext, service);
            }
        }
    }

    private void setPayment() {
        if (this.mService instanceof ManifestOperateService) {

            ManifestOperateService service = (ManifestOperateService) this.mService;

            Payment payment = new Payment();
            payment.amount = service.getPaidAmount();

            // Trade type 1 gets the first payment UUID; every other value, including the default 0
            // before any payment starts, gets the second.
            if (mTradeType == 1) {
                payment.paymentUUID = "F1FAF402-2FEA-11E7-906A-1FB504DB3698";
            } else {
                payment.paymentUUID = "F96FF930-2FEA-11E7-906A-1FB504DB3698";
            }

            service.addPayment(payment);
        }
    }

    @Override
    public void scanCodePay(int tradeType, String authCode) {
        if (this.mView != null && this.mService != null) {
            if (this.mService instanceof ManifestOperateService) {
                ManifestOperateService service = (ManifestOperateService) this.mService;
                String manifestId = service.getOrderNumber();
                double paidAmount = service.getPaidAmount();
                this.mTradeType = tradeType;
                MsSettleService.startScanPay(mContext, tradeType, manifestId, paidAmount, authCode);
                this.mView.clearDetail();
            }
        }
    }

    @Override
    public void stopQueryPayResult(boolean pending) {
        // Polling is stopped in every case; pending additionally asks a ManifestOperateService for
        // its pending manifest.
        MsSettleService.stopQuery(mContext);
        if (this.mService != null && this.mService instanceof ManifestOperateService && pending) {
            ManifestOperateService service = (ManifestOperateService) this.mService;
            service.getPendingManifest();
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.qrCodePay",
                "action.scanPay",
                "action.getPayResult",
                "action.manifestChanged",
                "action.addManifestFinished",
                "action.manifestARAPFinished",
                "action.paymentChanged",
                "action.returnManifestUpdate",
                "action.partReturnManifest"
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        // Broadcasts are dropped entirely when either the view or the service is missing.
        if (this.mView != null && this.mService != null) {

            String action = intent.getAction();
            if ("action.qrCodePay".equals(action)) {
                boolean result = intent.getBooleanExtra("extra.result", false);
                String qrCode = intent.getStringExtra("extra.qrCode");
                String payResult = intent.getStringExtra("extra.resultDesc");
                this.mView.showResult(result, qrCode, payResult);
                // A QR code that was created successfully starts polling for the result, keyed by
                // the manifest id.
                if (result && this.mService instanceof ManifestOperateService) {
                    ManifestOperateService service = (ManifestOperateService) this.mService;
                    String manifestId = service.getOrderNumber();
                    MsSettleService.queryPayResult(mContext, manifestId);
                }

            } else if ("action.scanPay".equals(action) || "action.getPayResult".equals(action)) {
                boolean result = intent.getBooleanExtra("extra.result", false);
                String payResult = intent.getStringExtra("extra.resultDesc");

                // Scan and polled results are handled only for a ManifestOperateService; other
                // services drop them.
                if (this.mService instanceof ManifestOperateService) {

                    ManifestOperateService manifestService = (ManifestOperateService) this.mService;

                    if (result) {

                        //  计入支付表
                        setPayment();

                        // 启动同步
                        ManifestSync.syncManifest(mContext, (ManifestOperateService) this.mService);
                    } else {

                        // Each failed result carries the poll count. Only after more than 30, for
                        // example on the 31st, is the pending manifest fetched; earlier failures
                        // just report to the view.
                        int queryCount = intent.getIntExtra("extra.queryCount", 0);

                        if (queryCount > 30) {
                            manifestService.getPendingManifest();
                        }
                    }

                    // onDeleteResult is called for success and failure alike; on success the
                    // payment has already been recorded and the sync started.
                    this.mView.onDeleteResult(result, payResult);
                }


            } else if ("action.manifestChanged".equals(action) || "action.paymentChanged".equals(action)) {
                if (this.mService instanceof ManifestOperateService) {
                    double paidAmount = ((ManifestOperateService) this.mService).getPaidAmount();
                    mView.showDiscount(paidAmount);
                }
            } else if ("action.addManifestFinished".equals(action)) {
                Manifest returnManifest = intent.getParcelableExtra("extra.manifest");
                String payResult = intent.getStringExtra("extra.resultDesc");
                this.mView.showDetail(returnManifest, payResult);
            } else if ("action.manifestARAPFinished".equals(action)) {
                // This result carries no manifest extra, so a new empty Manifest is shown with the
                // description.
                Manifest returnManifest = new Manifest();
                String payResult = intent.getStringExtra("extra.resultDesc");
                this.mView.showDetail(returnManifest, payResult);
            } else if ("action.returnManifestUpdate".equals(action)) {

                if (this.mService instanceof ReturnService) {
                    ReturnService returnService = (ReturnService) this.mService;
                    double paidAmount = returnService.calculateRefundAmount();
                    this.mView.showDiscount(paidAmount);
                }
            } else if ("action.partReturnManifest".equals(action)) {
                String payResult = intent.getStringExtra("extra.resultDesc");
                // Partial-return results show only the description, with no manifest.
                this.mView.showDetail(null, payResult);
            }
        }
    }


    @Override
    public void onDestroyView() {
        // Passing false stops the result polling without fetching the pending manifest.
        stopQueryPayResult(false);
        this.mView = null;
        super.onDestroyView();
    }

}
