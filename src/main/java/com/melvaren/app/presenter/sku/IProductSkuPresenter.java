package com.melvaren.app.presenter.sku;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.List;

/**
 * Sku操作的Presenter
 */
public interface IProductSkuPresenter extends IPresenter {

    /**
     * 获取商品的所有Sku
     *
     * @param productUUID 商品UUID
     */
    void loadProductSku(String productUUID);

    /**
     * 保存Sku
     */
    void saveProductSku(Product product, List<SKUValue> initialSkuValues, List<SKUValue> finalSkuValues);

    /**
     * 批量删除sku
     *
     * @param product 服务器商品
     * @param skuValues 删除的sku
     */
    void removeProductSku(Product product, List<SKUValue> skuValues);

    /**
     * 核查要删除的skuValue是否可以删除
     *
     * @param productUUID 检验的商品UUID
     * @param skuValue 要删除的SkuValue
     */
    void checkRemoveSkuValue(String productUUID, SKUValue... skuValue);
}
