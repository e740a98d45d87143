package com.melvaren.app.presenter.sku;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.List;

/**
 * Sku规格展示的Presenter
 */
public interface ISkuValuePresenter extends IPresenter {

    /**
     * 查询Sku规格
     */
    void loadSkuValue(SKUType... skuTypeArray);

    /**
     *计算出skuValue的组合情况
     * @param skuValues
     */
    List<List<SKUValue>> calculateSkuValueComposition(List<List<SKUValue>> skuValues);

}
