package com.melvaren.app.presenter.smallshop;

import com.melvaren.app.bean.ShelfProductItem;
import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Product;

import java.util.List;

/**
 * Description:商品上架 presenter
 * PackageName:com.melvaren.app.presenter.smallshop
 */
public interface IShelfProductPresenter extends IPresenter {

    /**
     * 商品上架
     *
     * @param product  商品对象
     * @param shelfSKU 商品规格
     */
    void shelfOnProduct(Product product, List<ShelfProductItem> shelfSKU);

    /**
     * 查询商品库存
     *
     * @param product 商品对象
     * @param skuIds  商品规格
     */
    void queryProductInventory(Product product, String skuIds);

    /**
     * 查询店铺已经上架的商品
     */
    void queryShelfProduct(String smallShopUUId);

}
