package com.melvaren.app.presenter.sku;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;

/**
 * Sku编辑的Presenter
 */
public interface ISkuEditPresenter extends IPresenter {

    /**
     * 加载Sku类型
     *
     * @param skuType SKu类型
     */
    void loadSkuValue(SKUType skuType);


    /**
     * 添加Sku
     *
     * @param skuValueName Sku名
     */
    void addSkuValue(String skuValueName);


    /**
     * 删除Sku
     *
     * @param skuValue Sku值
     */
    void removeSkuValue(SKUValue skuValue);

    /**
     * 保存
     */
    void save();

}
