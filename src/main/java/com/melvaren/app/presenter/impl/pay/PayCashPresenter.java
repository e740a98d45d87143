/*
 * Presents cash settlement for either a manifest operation or a return, whichever service init
 * receives. init picks the service and fills the view with the operation type and the amount due:
 * the paid amount for a manifest, or the calculated refund for a return. Change and payment
 * entries are then computed against that service. payCash records a cash payment and then runs a
 * card return, rejects a top-up with no title, syncs the manifest, or starts the refund.
 * Broadcasts about manifest, payment or return changes re-run initView, and save results are
 * passed to the view.
 */
package com.melvaren.app.presenter.impl.pay;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.app.callback.transaction.TransactionEditView;
import com.melvaren.app.device.DevicePrintManager;
import com.melvaren.app.dialog.ManifestSync;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.pay.IPayCashPresenter;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modservice.exception.ServiceException;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.lib.modservice.service.manifest.ReturnService;

/**
 * Description：现金结算界面 presenter
 */
public class PayCashPresenter extends AbsPresenter implements IPayCashPresenter {

    /**
     * Set to null in onDestroyView; every method that touches the view checks it first.
     */
    private TransactionEditView mView;
    @Nullable
    private BroadcastResultService mService;

    public PayCashPresenter(@NonNull TransactionEditView view) {
        super(view);
        mView = view;
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[] {
                "action.addManifestFinished",
                "action.manifestARAPFinished",
                "action.manifestChanged",
                "action.paymentChanged",
                "action.partReturnManifest",
                "action.returnManifestUpdate"
        };
    }

    @Override
    public void init(@NonNull BroadcastResultService service) {
        // Both accepted types are stored the same way, and initView later casts by type. With any
        // other service and an attached view, the screen closes and initView is skipped.
        if (service instanceof ManifestOperateService) {
            mService = service;
        } else if (service instanceof ReturnService) {
            mService = service;
        } else {
            if (mView != null) {
                mView.finish();
                return;
            }
        }
        initView();
    }

    /**
     * Does nothing until both view and service are set, so broadcasts arriving before init or
     * after onDestroyView are ignored.
     */
    private void initView() {
        if (mView != null && mService != null) {
            if (mService instanceof ManifestOperateService) {
                ManifestOperateService mgrService = (ManifestOperateService) mService;
                int type = mgrService.getOperationType();
                double totalAmount = mgrService.getPaidAmount();
                mView.showQuantityTotal(type, totalAmount);
            } else if (mService instanceof ReturnService) {
                ReturnService returnService = (ReturnService) mService;
                int type = returnService.getManifestType();
                double refund = returnService.calculateRefundAmount();
                mView.showQuantityTotal(type, refund);
            }
        }
    }

    @Override
    public void calculateChange(double pay) {
        // Only a manifest service shows change; with a return service nothing is shown.
        if (mView != null && mService != null) {
            if (mService instanceof ManifestOperateService) {
                ManifestOperateService mgrService = (ManifestOperateService) mService;
                double change = pay - mgrService.getPaidAmount();
                // A shortfall is made larger by the operation amount. Paying 50 against 80 paid
                // gives -30, and with an operation amount of 10 the view shows -40.
                if (change < 0.00) {
                    change -= mgrService.getOperationAmount();
                }
                mView.showTotal(change);
            }
        }
    }

    @Override
    public void setPayAmount(double amount) {
        if (mService != null) {
            if (mService instanceof ManifestOperateService) {
                ManifestOperateService mgrService = (ManifestOperateService) mService;
                int operationType = mgrService.getOperationType();
                // For types 4 and 5 the entry itself becomes the payment amount; other types use
                // the remainder below.
                if (operationType == 5 ||
                        operationType == 4) {
                    mgrService.setPaymentAmount(amount);
                } else {
                    double pay = mgrService.getPaidAmount();
                    double change = pay - amount;
                    // Example: paid 100 and entry 30 give 70, and setPaymentAmount receives 70 plus
                    // the operation amount. An entry of 100 or more leaves the cash amount
                    // unchanged.
                    if (change > 0) {
                        mgrService.setPaymentAmount(change + mgrService.getOperationAmount());
                    }
                }
            } else if (mService instanceof ReturnService) {
                ((ReturnService) mService).setRefundAmount(amount);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Only the view is released; mService is kept.
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLocalReceive(Intent intent) {
        // Broadcasts are dropped entirely once the view is gone, including those the superclass
        // would have handled.
        if (mView != null) {
            String action = intent.getAction();
            if ("action.addManifestFinished".equals(action)) {
                Manifest manifest = intent.getParcelableExtra("extra.manifest");
                String desc = intent.getStringExtra("extra.resultDesc");
                // A missing manifest with no description still gets a failure message, so the view
                // gets text rather than nothing.
                if (manifest == null && TextUtils.isEmpty(desc)) {
                    desc = "保存失败.";
                }
                mView.showEditTransaction(manifest, desc);
            } else if ("action.manifestARAPFinished".equals(action)) {
                mView.finish();
            } else if ("action.manifestChanged".equals(action)
                    || "action.paymentChanged".equals(action)
                    || "action.returnManifestUpdate".equals(action)) {
                // These three actions all rebuild the header from the current service state.
                initView();
            } else if ("action.partReturnManifest".equals(action)) {
                String desc = intent.getStringExtra("extra.resultDesc");
                mView.showEditTransaction(null, desc);
            } else {
                // Only unmatched actions reach the superclass.
                super.onLocalReceive(intent);
            }
        }
    }

    @Override
    public void payCash() {
        if (mView != null && mService != null) {
            // The payment id depends on the device type. It is reused below as the manifest remark
            // for card returns and as the refund's payment id.
            String paymentUuid = DeviceTypeChecker.isCashRegister()
                    ? "0EA03B3C-0889-11E7-9041-F5787E85AE31"
                    : "27F795B4-3BC2-40F8-990A-5A34497AF08B";
            if (mService instanceof ManifestOperateService) {
                ManifestOperateService mgrService = (ManifestOperateService) mService;
                Payment payment = new Payment();
                payment.paymentUUID = paymentUuid;
                // The cash payment takes the full paid amount from the service, not the entered
                // cash.
                payment.amount = mgrService.getPaidAmount();
                mgrService.addPayment(payment);
                int type = mgrService.getOperationType();
                // 19: 退卡
                if (19 == type) {
                    mgrService.setManifestRemark(paymentUuid);
                    // Results are observed on the Android main thread, where the callbacks print
                    // and show toasts.
                    mgrService.createCardReturnObservable()
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe((Consumer<Manifest>) manifest -> {
                                DevicePrintManager.getInstance().printManifest(manifest);
                                ToastUtils.showShortToast(mContext, "退卡成功");
                            }, (Consumer<Throwable>) throwable -> {
                                // A ServiceException carries its own message; other errors get a
                                // generic failure text.
                                String message;
                                if (throwable instanceof ServiceException) {
                                    message = throwable.getMessage();
                                } else {
                                    message = "退卡失败";
                                }
                                ToastUtils.showShortToast(mContext, message);
                            });
                } else {
                    String manifestTitle = mgrService.getManifestTitle();
                    // 18: 充值
                    if (TextUtils.isEmpty(manifestTitle) && type == 18) {
                        // A top-up without a manifest title is not synced; the error goes to the
                        // view instead.
                        mView.showEditTransaction(null, "充值参数错误");
                    } else {
                        // Every other operation type is handed to ManifestSync along with the
                        // service that was just given the payment.
                        ManifestSync.syncManifest(mContext, mgrService);
                    }
                }
            } else if (mService instanceof ReturnService) {
                ReturnService returnService = (ReturnService) mService;
                // Returns take only the payment id here; the refund amount comes from
                // setPayAmount.
                returnService.setPaymentId(paymentUuid);
                returnService.startRefund();
            }
        }
    }

}
