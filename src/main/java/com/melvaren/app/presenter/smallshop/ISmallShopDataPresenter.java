/*
 * Presenter contract for maintaining a small shop's units, categories and SKU specs. Each kind has
 * add, update and delete: add and update take the model object (SKUs also take their value list),
 * and delete takes only the id string.
 */
package com.melvaren.app.presenter.smallshop;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.Unit;

import java.util.ArrayList;

/**
 * Description:小店数据管理 Presenter 类
 * PackageName:com.melvaren.app.presenter.smallshop
 */
public interface ISmallShopDataPresenter extends IPresenter {

    /**
     * 添加单位
     */
    void addUnit(Unit unit);

    void updateUnit(Unit unit);

    void deleteUnit(String unitId);

    /**
     * 添加分类
     */
    void addCategory(Category category);

    void updateCategory(Category category);

    void deleteCategory(String categoryId);


    /**
     * 添加规格
     */
    void addSku(SKUType skuType, ArrayList<SKUValue> targetList);

    /**
     * 修改规格
     */
    void updateSku(SKUType skuType, ArrayList<SKUValue> targetList);

    void deleteSku(String skuId);

}
