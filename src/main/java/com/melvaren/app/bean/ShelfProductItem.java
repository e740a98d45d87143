/*
 * Holds one product item's data for putting it on shelf, with shelf price and counts kept beside
 * the item's own price.
 */
package com.melvaren.app.bean;

import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;

/**
 * 商品规格项上架实体
 */

public class ShelfProductItem {

    public String name;

    public SKUValue[] skuValues;

    public long itemId;

    public double price;

    public double shelfPrice;

    public int onShelf;

    public String unitUUID;

    public String unitName;

    public int unitDigits;

    public double inventory;

    public double shopCount;

    public double shelfCount;

    public ShelfProductItem() {
    }

    /**
     * shelfPrice starts equal to the item price. onShelf, inventory, shopCount and shelfCount stay
     * 0. skuValues shares the item's array rather than copying it.
     */
    public ShelfProductItem(ProductItem productItem) {
        name = productItem.goodsName;
        itemId = productItem.itemId;
        price = productItem.itemPrice;
        shelfPrice = productItem.itemPrice;
        skuValues = productItem.skuValues;
        unitName = productItem.unitName;
        unitUUID = productItem.unitUUID;
        unitDigits = productItem.unitDigits;
    }
}
