package com.melvaren.app.presenter.product;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.List;

/**
 * 新增商品界面 基类Presenter
 */
public interface IProductPresenter extends IPresenter {

    /**
     * 根据指定条码查询商品
     *
     * @param barCode 条码
     */
    void queryProductByBarCode(String barCode);

    /**
     * 根据指定ID查询商品
     *
     * @param uuid 商品ID号
     */
    void queryProduct(String uuid);

    /**
     * 模糊查询商品信息
     *
     * @param searchKey 关键字
     * @param type      商品类型
     */
    void queryProduct(String searchKey, int type);

    /**
     * 查询所有菜品信息
     */
    void queryCuisine();

    /**
     * 根据类别ID查询菜品
     *
     * @param categoryId 商品类别ID
     */
    void queryCuisine(String categoryId);

    /**
     * 更新菜品排序、批量上下架设置
     *
     * @param cuisineList 需要更新的菜品信息
     */
    void updateCuisineList(List<Cuisine> cuisineList);

    /**
     * 根据商品类型查询商品信息
     *
     * @param type 商品类别（原料、商品、组合商品等）
     */
    void queryProduct(int type);

    /**
     * 查询主辅商品单位
     *
     * @param productUuid 商品ID
     */
    void queryProductUnitByProductUUid(String productUuid);

    /**
     * 保存或更新商品辅助单位
     *
     * @param product 商品实体类
     * @param unit    商品主辅单位
     * @param unitId  辅助单位ID
     */
    void saveMainAssistUnit(Product product, ProductItem[] unit, String unitId);

    /**
     * 保存商品信息
     *
     * @param product       商品基本信息
     * @param beginningList 商品期初库存
     * @param bomList       BOM 信息
     * @param isAdd         是否为添加商品
     */
    void saveProduct(Product product, List<BeginningInventoryInfo> beginningList, List<Bom> bomList, boolean isAdd);


    /**
     * 商品名判重
     *
     * @param productName 商品名
     * @return true 已存在 false 不存在
     */
    boolean isProductNameDuplicate(String productName);


    /**
     * 设置商品的属性sku的barcode集合
     *
     * @param skuValueList
     * @param skuBarCodeList
     */
    void setProductAttributeSkuBarCode(Product product, List<List<SKUValue>> skuValueList, List<String> skuBarCodeList);


    /**
     * 设置商品属性的sku的prices如果已设置的prices集合比skuValueList小则尝试使用默认的价格
     *
     * @param skuValueList
     * @param priceList
     */
    void setProductAttributeSkuPrice(Product product, List<List<SKUValue>> skuValueList, List<Double> priceList);


}
