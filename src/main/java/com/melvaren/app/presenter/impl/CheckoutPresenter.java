/*
 * Drives a checkout screen from a manifest operation service. init hands over the service and
 * paints the record. The public methods apply discounts, erase amounts or cancellations to the
 * service and then repaint the totals. Local broadcasts about the manifest's start, finish,
 * counterparty and payment refresh the view. Most methods read the service without a null check,
 * so init must run before them; the view is nulled on destroy, and every view call is guarded
 * against that.
 */
package com.melvaren.app.presenter.impl;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.app.callback.ManifestEditView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.ICheckoutPresenter;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.ManifestOperateService;

public class CheckoutPresenter extends AbsPresenter implements ICheckoutPresenter {

    private ManifestEditView mView;

    private ManifestOperateService mManifestOpService;

    public CheckoutPresenter(@NonNull ManifestEditView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void onDestroyView() {
        this.mView = null;
        super.onDestroyView();
    }

    @Override
    public void init(@NonNull ManifestOperateService manifestOpService) {
        this.mManifestOpService = manifestOpService;
        initView();
    }

    @Override
    public void chooseSupplierOrCustomer(@Nullable Contacts contacts) {
        // A null choice only toggles the progress indicator: operation type 0 shows it and any
        // other type hides it. A non-null choice is stored on the service.
        if (contacts == null) {
            if (mView != null) {
                if (mManifestOpService.getOperationType() == 0) {
                    mView.showProgress();
                } else {
                    mView.hideProgress();
                }
            }
        } else if (mManifestOpService != null) {
            mManifestOpService.setContacts(contacts);
        }
    }

    @Override
    public void changeManifestDiscount(double manifestRate) {
        // Unlike the two-argument overload, this one cancels the current operation item before
        // applying the manual rate.
        mManifestOpService.cancelOperationItem();
        mManifestOpService.applyManualDiscount(manifestRate);
        updateAmountToView();
    }

    @Override
    public void changeManifestDiscount(double manifestRate, double payments) {
        // Applies the rate and then sets the erase amount from payments, without cancelling the
        // current operation item first.
        mManifestOpService.applyManualDiscount(manifestRate);
        mManifestOpService.setEraseAmount(payments);
        updateAmountToView();
    }

    @Override
    public void setEraseChange(double erase) {
        mManifestOpService.setEraseAmount(erase);
        updateAmountToView();
    }

    @Override
    public void eraseChange(int minMoney) {
        // Passes the whole-number amount to the service's discount-amount call; unEraseChange
        // calls cancelOperationItem instead.
        mManifestOpService.applyDiscountAmount(minMoney);
        updateAmountToView();
    }

    @Override
    public void unEraseChange() {
        mManifestOpService.cancelOperationItem();
        updateAmountToView();
    }

    @Override
    public void startShipment() {
        // Starts adding the manifest with the fixed argument 1 and does not touch the view itself.
        mManifestOpService.startAddManifest(1);
    }

    @Override
    public void pendingManifest() {
        pendingManifest(false);
    }

    @Override
    public void pendingManifest(boolean deleteManifestRecord) {
        if (mManifestOpService != null) {
            // The pending manifest and the caller's deleteManifestRecord flag go to the view
            // together; the one-argument overload passes false.
            Manifest manifest = mManifestOpService.getPendingManifest();
            if (mView != null) {
                mView.showManifestState(manifest, deleteManifestRecord);
            }
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.addManifestStart",
                "action.addManifestFinished",
                "action.counterPartyChanged",
                "action.paymentChanged"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        // Start and counterparty changes rebuild the whole record, a payment change repaints only
        // the totals, and unknown actions fall through to the base class.
        if ("action.addManifestStart".equals(action)) {
            // NOTE: add manifest start.
            if (mView != null) {
                initView();
            }
        } else if ("action.addManifestFinished".equals(action)) {
            // NOTE: add manifest finished.
            Manifest manifest = intent.getParcelableExtra("extra.manifest");
            String resultDesc = intent.getStringExtra("extra.resultDesc");
            // An absent or empty description is replaced with a fixed failure message, so the view
            // always gets non-empty text.
            if (TextUtils.isEmpty(resultDesc)) {
                resultDesc = "货单操作失败";
            }
            if (mView != null) {
                mView.showManifestResult(manifest, resultDesc);
            }
        } else if ("action.counterPartyChanged".equals(action)) {
            // NOTE: counterparty changed.
            initView();
        } else if ("action.paymentChanged".equals(action)) {
            // NOTE: payment changed.
            updateAmountToView();
        } else {
            super.onLocalReceive(intent);
        }
    }

    private void initView() {
        // Needs both the view and the service; before init has run, this does nothing.
        if (mView != null && mManifestOpService != null) {
            int manifestType = mManifestOpService.getOperationType();
            String manifestPayMethod = mManifestOpService.getManifestTitle();
            // The 1000L literal keeps the multiplication in long arithmetic, so an id of 3,000,000
            // gives 3,000,000,000 instead of wrapping as an int product would.
            long manifestDate = mManifestOpService.getOperationId() * 1000L;
            String remark = mManifestOpService.getManifestRemark();
            double manifestDiscountRate = mManifestOpService.getDiscountRate();
            Contacts contacts = mManifestOpService.getContacts();
            String contactsName = mManifestOpService.getOperationCode();
            // Defaults to an empty name when the service holds no contact.
            String name = "";
            if (contacts != null) {
                name = contacts.getName();
            }
            boolean result = mManifestOpService.isInProgress();
            mView.showRecord(manifestType, manifestPayMethod, manifestDate, remark, contactsName, name, manifestDiscountRate, result);
            // showRecord carries no amounts, so the totals are painted separately right after it.
            updateAmountToView();
        }
    }

    private void updateAmountToView() {
        if (mView != null) {
            // Only the view is checked here, so the service must already have been set by init.
            double totalMoney = mManifestOpService.getTotalAmount();
            double discountRate = mManifestOpService.getDiscountRate();
            double zero = mManifestOpService.getPaidAmount();
            double uncollected = mManifestOpService.getFinalAmount();
            double erase = mManifestOpService.getOperationAmount();
            // The argument order differs from the reads above: the operation amount goes fourth
            // and the final amount last.
            mView.showTotals(totalMoney, discountRate, zero, erase, uncollected);
        }
    }
}
