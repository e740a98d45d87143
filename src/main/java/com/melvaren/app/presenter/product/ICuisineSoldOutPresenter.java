package com.melvaren.app.presenter.product;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.ProductItem;

import java.util.List;

/**
 * 批量设置
 */
public interface ICuisineSoldOutPresenter extends IPresenter{

    /**
     * 查询所有全部菜品信息
     */
    void loadAllCuisineList();

    /**
     * 查询所有的菜品分类
     */
    void queryAllCuisineCategory();

    /**
     * 更新菜品沽清状态
     * @param cuisineList
     */
    void updateAllSoldOutList(List<ProductItem> cuisineList,int sold_out);
}
