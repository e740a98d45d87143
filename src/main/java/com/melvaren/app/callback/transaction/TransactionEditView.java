/*
 * Edit view contract: a total; a quantity with a total amount, as an int and a double; and a
 * manifest that may be null, passed with a tag.
 */
package com.melvaren.app.callback.transaction;

import android.support.annotation.Nullable;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Manifest;

public interface TransactionEditView extends BaseView {


    void showTotal(double total);

    void showQuantityTotal(int quantity, double totalAmount);

    void showEditTransaction(@Nullable Manifest manifest, String tag);

}
