/*
 * Callbacks for a stocktaking task view. Pending, counted and adjusted entries arrive as three
 * separate CountingTransaction lists. Two outcome callbacks each carry a flag and a message, and
 * one more call gives a per-item count result.
 */
package com.melvaren.app.callback.manifest;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.CountingTransaction;

import java.util.List;

/**
 * 操作盘点界面
 */
public interface StocktakingTaskView extends BaseView {

    /**
     * 显示待盘点list
     */
    void showPendingTransactions(List<CountingTransaction> pendingTransactions);
    /**
     * 显示已盘点list
     */
    void showCountedTransactions(List<CountingTransaction> countedTransactions);
    /**
     * 显示调整库存list
     */
    void showAdjustedTransactions(List<CountingTransaction> adjustedTransactions);
    /**
     * 提交盘点回调
     * */
    void onCommitResult(boolean isCommit, String message);
    /**
     * 删除盘点回调
     * */
    void onDeleteCountResult(boolean isDelete, String message);

    /**
     * Passes the item name and its current inventory as a long, so a fractional quantity cannot be
     * passed here.
     */
    void showCountResult(String name, long currentInventory);
}
