/*
 * Contract for a view that receives Payment entries together with a separate double total in one
 * call, plus a text message.
 */
package com.melvaren.app.callback.account;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Payment;

import java.util.List;

public interface PaymentListView extends BaseView {

    /**
     * 显示支付列表
     * */
    void showPaymentList(List<Payment> paymentList, double totalAmount);

    void showMessage(String message);
}
