package com.melvaren.app.callback.transaction;

import android.support.annotation.Nullable;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Manifest;

/**
 * 查看交易流水界面
 */
public interface TransactionDetailView extends BaseView {

    /**
     * 显示交易流水详情
     */
    void showDetail(@Nullable Manifest manifest, String tag);

    /**
     * 显示查看
     */
    void showResult(boolean hasEdit, String tag, String manifestId);

    /**
     * 显示折扣金额
     */
    void showDiscount(double discount);

    /**
     * 流水明细被删除
     */
    void clearDetail();

    /**
     * 删除回调
     */
    void onDeleteResult(boolean deleteSuccess, String message);
}
