/*
 * Contact step contract. It shows a Contacts detail and three totals (amount, paid, change) in one
 * call. It can also hide or clear the contacts, and it previews a Manifest with a String tag.
 */
package com.melvaren.app.callback.transaction;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;

public interface TransactionContactView extends BaseView {

    /**
     * 显示联系人信息
     */
    void showContactDetail(Contacts contact);

    void showTotals(double amount, double paidAmount, double changeAmount);

    void hideContacts();

    /**
     * 清空联系人信息
     */
    void clearContacts();

    /**
     * 显示预览信息
     */
    void showPrintPreview(Manifest manifest, String manifestTag);
}
