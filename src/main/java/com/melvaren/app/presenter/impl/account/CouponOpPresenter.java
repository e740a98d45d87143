/*
 * Connects a coupon-payment list view to a ManifestOperateService that holds the current order's
 * payments and amounts. init must receive a non-null service before cancelAllCoupon, cancelCoupon
 * or useCoupon, because they call mOpService without a check. The list is refreshed on init and
 * whenever an addManifestStart or paymentChanged broadcast arrives, each time reading the payments
 * and owed amount from the service.
 */
package com.melvaren.app.presenter.impl.account;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.callback.account.PaymentListView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.account.ICouponOpPresenter;
import com.melvaren.lib.modcore.model.Account;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.util.List;

/**
 * 卡券收款
 */
public class CouponOpPresenter extends AbsPresenter implements ICouponOpPresenter {

    private PaymentListView mView = null;

    private ManifestOperateService mOpService = null;

    /**
     * 初始化的时候便需要把视图和Presenter 绑定
     *
     * @param view 实现了接口BaseView的视图
     */
    public CouponOpPresenter(@NonNull PaymentListView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void init(ManifestOperateService opService) {
        // A null service is ignored, leaving any earlier service and the current list in place.
        if(opService != null){
            this.mOpService = opService;
            this.updateCouponFromService();
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        String[] actions = new String[]{
                "action.addManifestStart",
                "action.paymentChanged"
        };
        return actions;
    }

    @Override
    public void onLocalReceive(Intent intent) {
        if(mView == null){
            return;
        }

        String action = intent.getAction();

        // Both actions trigger the same refresh of the list from the service.
        if ("action.addManifestStart".equals(action) || "action.paymentChanged".equals(action)) {
            //订单状态发生变化，重新获取
            updateCouponFromService();
        }
    }

    @Override
    public void cancelAllCoupon() {
        // Passes straight to the service; the list updates when the service's broadcast arrives.
        mOpService.cancelAddManifest();
    }

    @Override
    public void cancelCoupon(Account coupon) {
        // Only the coupon's uuid is passed, to setPaymentAccount.
        mOpService.setPaymentAccount(coupon.uuid);
    }

    @Override
    public void useCoupon(Account coupon, double amount) {
        // The amount is compared with getPaidAmount, and an equal amount is allowed. For example,
        // with 50 paid, an amount of 60 shows the message and adds nothing, while 50 is added.
        double paidAmount = mOpService.getPaidAmount();

        //1、只能使用未被使用的金额
        if(amount > paidAmount){
            if(mView != null){
                mView.showMessage("卡券金额超过订单价格！");
            }
            return;
        }

        //2、设置卡券与修改的金额
        Payment payment = new Payment();
        // The payment copies the coupon account's uuid, name and code, together with the requested
        // amount.
        payment.paymentUUID = coupon.uuid;
        payment.paymentName = coupon.accountName;
        payment.paymentCode = coupon.accountCode;
        payment.amount = amount;
        //开始使用卡券
        mOpService.addPayment(payment);
    }

    /**
     * 从订单服务更新卡券数据
     */
    private void updateCouponFromService(){
        if(mView == null || mOpService == null){
            return;
        }

        List<Payment> payments = mOpService.getPayments();
        // The view receives the service's owed amount alongside the payment list.
        double paidAmount = mOpService.getOwedAmount();

        mView.showPaymentList(payments, paidAmount);
    }
}
