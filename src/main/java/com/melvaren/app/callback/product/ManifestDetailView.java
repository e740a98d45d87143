/*
 * Manifest detail contract. Transactions arrive in one of two ways: per Product as a flat list, or
 * as a flat list plus an ArrayMap that groups them under String keys. Removal is requested by a
 * long product id, and a boolean sets whether the manifest is editable.
 */
package com.melvaren.app.callback.product;

import android.support.v4.util.ArrayMap;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;

import java.util.List;

public interface ManifestDetailView extends BaseView {

    /**
     * 显示商品流水
     */
    void showProductTransactions(Product product, List<Manifest.ManifestTransaction> list);

    /**
     * 删除商品流水
     */
    void removeManifest(long productId);

    /**
     * 显示分组流水
     */
    void showGroupedTransactions(List<Manifest.ManifestTransaction> list, ArrayMap<String, List<Manifest.ManifestTransaction>> groupedList);

    /**
     * 设置是否可编辑
     */
    void setManifestEditable(boolean editable);
}
