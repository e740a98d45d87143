/*
 * Shows a change amount as a double and a remark, which the annotation marks as possibly null.
 */
package com.melvaren.app.callback.transaction;

import android.support.annotation.Nullable;

import com.melvaren.app.callback.BaseView;

public interface TransactionAmountView extends BaseView {

    /**
     * 显示找零金额
     */
    void showChange(double changeAmount);

    void showRemark(@Nullable String remark);
}
