/*
 * Inventory query contract: listing stock by key, sort and warehouse; filtering by barcode,
 * category, SKU, stock level, name or sort; and loading month and total amounts.
 */
package com.melvaren.app.presenter;

import com.melvaren.app.bean.SkuBean;

/**
 * 定义列表查询的业务操作.
 */
public interface IInventoryPresenter extends IPresenter {

    /**
     * Sort positions run from 0 to 5 in pairs for purchase, shipment and then inventory, each with
     * high-to-low before low-to-high; SORT_NO_POSITION follows them at 6.
     */
    int SORT_TYPE_PURCHASE_HIGH_TO_LOW_POSITION = 0;

    int SORT_TYPE_PURCHASE_LOW_TO_HIGH_POSITION = SORT_TYPE_PURCHASE_HIGH_TO_LOW_POSITION + 1;

    int SORT_TYPE_SHIPMENT_HIGH_TO_LOW_POSITION = SORT_TYPE_PURCHASE_HIGH_TO_LOW_POSITION + 2;

    int SORT_TYPE_SHIPMENT_LOW_TO_HIGH_POSITION = SORT_TYPE_PURCHASE_HIGH_TO_LOW_POSITION + 3;

    int SORT_TYPE_INVENTORY_HIGH_TO_LOW_POSITION = SORT_TYPE_PURCHASE_HIGH_TO_LOW_POSITION + 4;

    int SORT_TYPE_INVENTORY_LOW_TO_HIGH_POSITION = SORT_TYPE_PURCHASE_HIGH_TO_LOW_POSITION + 5;

    int SORT_NO_POSITION = SORT_TYPE_PURCHASE_HIGH_TO_LOW_POSITION + 6;

    /**
     * Stock-level condition codes 0 to 3, for all stock, above zero, zero and below zero.
     */
    int CONDITION_COUNT_ALL = 0;

    int CONDITION_COUNT_MORE_THAN_ZERO = 1;

    int CONDITION_COUNT_ZERO = 2;

    int CONDITION_COUNT_LESS_THAN_ZERO = 3;

    /**
     * Label text for the all condition.
     */
    String CONDITION_ALL = "全部";

    /**
     * sortType is a String here, while searchInventoryBySort takes the int positions above.
     */
    void queryInventory(String searchKey, String sortType, long warehouseId);

    void querySkuTypeAndSkuValue();

    void loadSkuData(String skuTypeName);

    /**
     * 通过条形码查找单品的进销存
     */
    void searchInventoryByBarCode(String barCode);

    /**
     * 通过品类查找到对应商品的进销存
     */
    void searchInventoryByCategory(String category);

    /**
     * 通过规格值查找到对应商品的进销存
     */
    void searchInventoryBySku(SkuBean skuBean);

    /**
     * 通过库存分类
     */
    void searchInventoryBySize(int inventorySize);

    /**
     * 根据输入字符串查询进销存
     */
    void searchInventoryByInputName(String searchKey);

    /**
     * 通过排序方式
     */
    void searchInventoryBySort(int orderType);

    /**
     * 查询品类的名称list
     */
    void queryCategoryNameList();

    /**
     * 查询本月进货总额
     */
    void queryThisMonthPurchaseAmount();

    /**
     * 查询本月出货总额
     */
    void queryThisMonthShipmentAmount();

    /**
     * 查询总库存金额
     */
    void queryTotalInventoryAmount(long warehouseId);
}
