/*
 * Summary view contract that delivers a Manifest, which may be null, with a String tag, and
 * separately a double print amount.
 */
package com.melvaren.app.callback.transaction;

import android.support.annotation.Nullable;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Manifest;

public interface TransactionSummaryView extends BaseView {

    /**
     * 显示流水信息
     */
    void showSummary(@Nullable Manifest manifest, String tag);

    /**
     * 显示打印金额
     */
    void showPrintAmount(double printAmount);
}
