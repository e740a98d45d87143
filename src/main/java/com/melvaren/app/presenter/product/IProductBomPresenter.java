package com.melvaren.app.presenter.product;

import com.melvaren.app.bean.ProductItemBean;
import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.Product;

import java.util.List;

/**
 * Bom表 基Presenter
 */
public interface IProductBomPresenter extends IPresenter{

    /**
     * 查询Bom表
     * @param productUUid
     */
    void queryBom(String productUUid);

    /**
     * 添加或更新Bom表
     * @param newBomList
     */
    void addOrUpdateBom(List<Bom> newBomList);


    /**
     *  保存商品生产信息
     *
     * @param product 商品
     * @param productItemBeans 分单 list
     */
    void manufacturingProduct(Product product, List<ProductItemBean> productItemBeans);

}
