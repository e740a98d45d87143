/*
 * Product form contract. Product, unit and cuisine lists each arrive through their own call. It
 * also has favorite and editable setters and a delete outcome with a flag and a message.
 */
package com.melvaren.app.callback.warehouse;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductUnit;

import java.util.List;

public interface ProductFormView extends BaseView{

    /**
     * 显示产品属性列表
     */
    void showFormProducts(List<Product> products);

    /**
     * 显示单位列表
     */
    void showProductUnits(List<ProductUnit> units);

    /**
     * 显示菜式列表
     */
    void showCuisines(List<Cuisine> cuisines);

    /**
     * Takes a boxed Boolean, unlike the primitive flags elsewhere here, so null can be passed.
     */
    void setFavorite(Boolean isFavorite);

    void setEditable(boolean enabled);

    void onDeleteResult(boolean isDelete, String message);
}
