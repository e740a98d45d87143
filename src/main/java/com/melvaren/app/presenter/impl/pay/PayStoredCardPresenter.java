/*
 * Handles member-card payment for a manifest operation or a return. initService stores the
 * service, remembers the manifest remark, and shows the contact plus the total, paid amount and
 * card discount. payOnline charges the card remotely in cents and feeds the returned balance into
 * payStoredCard. payStoredCard applies the card discount, adds a card payment, records the pending
 * card balance and syncs the manifest; for a return it starts a refund instead. recoverDiscount
 * undoes the overlay discount when the view is destroyed, but only if the manifest remark still
 * matches the one captured at init.
 */
package com.melvaren.app.presenter.impl.pay;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.application.MmrPrefs;
import com.melvaren.app.callback.transaction.TransactionContactView;
import com.melvaren.app.dialog.ManifestSync;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.pay.IPayStoredCardPresenter;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modservice.ProductLocalSaver;
import com.melvaren.lib.modservice.api.MemberService;
import com.melvaren.lib.modservice.exception.ServiceException;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.lib.modservice.service.manifest.ReturnService;

import java.math.BigDecimal;

/**
 * Description：会员卡支付
 */
public class PayStoredCardPresenter extends AbsPresenter implements IPayStoredCardPresenter {

    /**
     * Cleared in onDestroyView; some methods such as payStoredCard use it without a null check.
     */
    private TransactionContactView mView;
    /**
     * Set by initService and may be either service type; the methods below branch on it.
     */
    private BroadcastResultService mService;
    /**
     * Holds the manifest remark captured by initService, for recoverDiscount to compare against.
     */
    private String mManifestId = "";

    public PayStoredCardPresenter(@NonNull TransactionContactView view) {
        super(view);
        mView = view;
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[] {
                "action.addManifestFinished",
                "action.manifestChanged",
                "action.counterPartyChanged",
                "action.paymentChanged",
                "action.partReturnManifest",
                "action.returnManifestUpdate",
        };
    }

    @Override
    public void initService(BroadcastResultService service) {
        mService = service;
        if (service instanceof ManifestOperateService) {
            ManifestOperateService mgrService = (ManifestOperateService) mService;
            // The remark is captured here, before any later payment step, so recoverDiscount can
            // detect a changed remark.
            mManifestId = mgrService.getManifestRemark();
        }
        showContactView();
        showPriceView();
    }

    private void showContactView() {
        if (mView != null && mService != null) {
            if (mService instanceof ManifestOperateService) {
                ManifestOperateService mgrService = (ManifestOperateService) mService;
                Contacts mContact = mgrService.getContacts();
                mView.showContactDetail(mContact);
            } else if (mService instanceof ReturnService) {
                ReturnService returnService = (ReturnService) mService;
                Contacts contact = returnService.getCounterParty();
                mView.showContactDetail(contact);
            }
        }
    }

    private void showPriceView() {
        if (mView != null) {
            if (mService instanceof ManifestOperateService) {
                ManifestOperateService mgrService = (ManifestOperateService) mService;
                double totalAmount = mgrService.getTotalAmount();
                double price = mgrService.getPaidAmount();
                Contacts contact = mgrService.getContacts();
                // With no contact, or a contact lacking a uuid, a discount of 1 is shown.
                double discount = 1;
                if (contact != null && StringUtils.isNotEmpty(contact.uuid)) {
                    discount = contact.cardDiscount;
                }
                mView.showTotals(totalAmount, price, discount);
            } else if (mService instanceof ReturnService) {
                double refund = ((ReturnService)mService).calculateRefundAmount();
                // A return shows the refund as both total and price, with no discount.
                mView.showTotals(refund, refund, 1);
            }
        }
    }

    @Override
    public void payOnline(Contacts contact) {
        if (mService instanceof ManifestOperateService) {
            ManifestOperateService manifestOperateService = (ManifestOperateService) this.mService;
            Observable.create((ObservableOnSubscribe<Double>) e -> {
                Object remoteResult = new ProductLocalSaver<>(mContext).runRemote((shopCode, sessionId) -> {
                    // The amount is in cents: 12.34 becomes 1234, and intValue drops any fraction
                    // beyond two places, so 12.345 also gives 1234.
                    int amount = BigDecimal.valueOf(manifestOperateService.getPaidAmount()).movePointRight(2).intValue();
                    MemberService memberService = new MemberService();
                    String remark = manifestOperateService.getManifestRemark();
                    return memberService.payByMemberCard(sessionId, shopCode, contact, manifestOperateService.getOrderNumber(), amount, 0, remark);
                });
                // A Double result is the card balance. Anything else is taken as a string error
                // message and raised as a ServiceException.
                if (remoteResult instanceof Double) {
                    e.onNext((double) remoteResult);
                } else {
                    throw new ServiceException((String) remoteResult);
                }
            })
                    .compose(applySchedulers())
                    .subscribe((Consumer<Double>) balance -> {
                        // The contact is stored on the service first because payStoredCard reads
                        // it back from there.
                        manifestOperateService.setContacts(contact);
                        payStoredCard(-1, balance);
                    }, (Consumer<Throwable>) throwable -> {
                        // Any error is shown on the view while it is still attached.
                        if (mView != null) {
                            mView.showPrintPreview(null, throwable instanceof ServiceException
                                    ? throwable.getMessage() : throwable.toString());
                        }
                    });
        }
    }

    @Override
    public void payStoredCard(double pay, double total) {
        // For a manifest, three cases are checked in order. A missing contact or empty uuid clears
        // the contact display, a total below the payment hides it, and otherwise the card payment
        // is made.
        if (mService instanceof ManifestOperateService) {
            ManifestOperateService mgrService = (ManifestOperateService) mService;
            Contacts contact = mgrService.getContacts();
            if (contact == null || TextUtils.isEmpty(contact.getUuid())) {
                mView.clearContacts();
            } else if (total < pay) {
                mView.hideContacts();
            } else {
                MmrPrefs pref = new MmrPrefs(mContext);
                // The second argument is true when compound discounting is turned off in
                // preferences.
                mgrService.applyOverlayDiscount(contact.cardDiscount, !pref.isEnableCompoundDiscount());
                Payment payment = new Payment();
                // The paid amount is read after the discount is applied, so the payment carries
                // the discounted amount.
                payment.amount = mgrService.getPaidAmount();
                payment.paymentUUID = "E064DDCC-E13A-4D27-8B31-61E6DA3B00DA";
                mgrService.addPayment(payment);
                // Example: a total of 200 and a discounted paid amount of 80 leave a pending
                // balance of 120.
                double balance = total - payment.amount;
                // -1 marks an online payment, where total is already the remaining balance
                if (pay == -1) {
                    balance = total;
                }
                mgrService.setPendingCardBalance(balance);
                ManifestSync.syncManifest(mContext, mgrService);
            }
        } else if (mService instanceof ReturnService) {
            ((ReturnService) mService).setRefundAmount(pay);
            ((ReturnService) mService).setPaymentId("");
            ((ReturnService) mService).startRefund();
        }
    }

    @Override
    public void changeDiscount() {
        if (mService != null) {
            if (mService instanceof ManifestOperateService) {
                ManifestOperateService mgrService = (ManifestOperateService) mService;
                Contacts contact = mgrService.getContacts();
                if (contact != null) {
                    // Reapplies the current contact's card discount with the current
                    // compound-discount setting; with no contact nothing happens.
                    MmrPrefs pref = new MmrPrefs(mContext);
                    mgrService.applyOverlayDiscount(contact.cardDiscount, !pref.isEnableCompoundDiscount());
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The overlay discount is undone while the service is still held, before the view
        // reference is dropped.
        recoverDiscount();
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLocalReceive(Intent intent) {
        // The superclass sees every broadcast, even after the view is gone; the handling below
        // needs the view.
        super.onLocalReceive(intent);
        if (mView != null) {
            String action = intent.getAction();
            // This action is matched ignoring case, as are manifestChanged and
            // counterPartyChanged; the return actions use exact matching.
            if ("action.addManifestFinished".equalsIgnoreCase(action)) {
                Manifest mf = intent.getParcelableExtra("extra.manifest");
                String desc = intent.getStringExtra("extra.resultDesc");
                mView.showPrintPreview(mf, desc);
            } else if ("action.manifestChanged".equalsIgnoreCase(action)
                    || "action.returnManifestUpdate".equals(action)) {
                // Manifest and return updates refresh only the totals; counterparty changes
                // refresh only the contact.
                showPriceView();
            } else if ("action.counterPartyChanged".equalsIgnoreCase(action)) {
                showContactView();
            } else if ("action.partReturnManifest".equals(action)) {
                String desc = intent.getStringExtra("extra.resultDesc");
                mView.showPrintPreview(null, desc);
            }
        }
    }

    @Override
    public void recoverDiscount() {
        if (mService != null) {
            if (mService instanceof ManifestOperateService) {
                ManifestOperateService manifestService = (ManifestOperateService) mService;
                // The discount is reset only when the remark still equals the one captured at
                // initService; if the remark has changed, the discount is left in place.
                if (mManifestId.equals(manifestService.getManifestRemark())) {
                    manifestService.resetOverlayDiscount();
                }
            }
        }
    }

}
