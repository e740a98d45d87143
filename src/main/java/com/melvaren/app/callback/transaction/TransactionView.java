/*
 * Transaction entry contract: a contact prompt, the total amount, and a Manifest that may be null,
 * passed with a tag. Payment arrives as an int id with the paid amount and contacts, and a
 * clearing call takes no arguments.
 */
package com.melvaren.app.callback.transaction;

import android.support.annotation.Nullable;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;

public interface TransactionView extends BaseView {

    /**
     * 显示联系人提示
     */
    void showContact(Contacts contact);

    void showAmount(double totalAmount);

    void showTransaction(@Nullable Manifest manifest, String tag);

    /**
     * 显示交易方式
     */
    void showPayment(int paymentId, double paidAmount, Contacts contacts);

    /**
     * 清空流水
     */
    void clearTransaction();
}
