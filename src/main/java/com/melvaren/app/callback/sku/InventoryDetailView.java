package com.melvaren.app.callback.sku;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;

import java.util.List;

/**
 * Inventory detail screen, listing inventory change transactions one page at a time.
 */
public interface InventoryDetailView extends BaseView {

    /**
     * 显示商品库存变更流水列表
     * @param transactions 当前页商品库存变更流水列表
     */
    void showTransactions(List<Manifest.ManifestTransaction> transactions);

    /**
     * 各流水变更情况信息
     * @param transaction 流水
     * @param detail 当前流水详细信息
     * @param product 变更商品的信息
     */
    void showInventoryChange(Manifest.ManifestTransaction transaction, InventoryDetail detail,
                             Product product);

    /**
     * 提示错误信息
     * @param error 错误信息
     */
    void showError(String error);

    /**
     * Turns the refreshing indicator on or off.
     */
    void setRefreshing(boolean refreshing);

    /**
     * 删除商品库存流水
     * @param productId 待删除的商品主键
     */
    void removeTransaction(long productId);
}
