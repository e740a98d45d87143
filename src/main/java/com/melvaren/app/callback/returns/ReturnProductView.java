/*
 * Receives return transactions, then a return total made of a PartReturnProduct list and a
 * separate double amount, plus a message. The amount arrives as a parameter; it is not derived
 * inside this interface.
 */
package com.melvaren.app.callback.returns;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.PartReturnProduct;

import java.util.List;

public interface ReturnProductView extends BaseView {

    /**
     * 显示流水
     */
    void showTransactions(List<Manifest.ManifestTransaction> transactions);

    /**
     * 显示退货总金额
     */
    void showReturnTotal(List<PartReturnProduct> partReturnProducts, double amount);

    void showMessage(String message);
}
