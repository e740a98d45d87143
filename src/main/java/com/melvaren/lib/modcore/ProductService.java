package com.melvaren.lib.modcore;

import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductCondition;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.ProductUnit;

import java.util.List;

/**
 * 商品服务类
 */
@SuppressWarnings("unused")
public class ProductService {
    /**
     * All queries and writes go to this one database path, checked non-empty at construction.
     */
    private String databasePath;

    /**
     * 初始化
     * @param databasePath 数据库路径
     */
    public ProductService(String databasePath){
        if (databasePath == null || databasePath.length() == 0) {
            throw new RuntimeException("Invalid databasePath");
        }
        this.databasePath = databasePath;
    }

    /**
     * 查询商品列表
     * @param hiddenWithNoPurchase 是否隐藏毛重为0的商品，正常为false，只有在盘点时才为true
     * @param hiddenWithNoStock 是否隐藏库存为0的商品，正常为false， 只有出库/调拨/盘点时才为true
     * @param productCondition 查询条件
     * @return 商品数组
     */
    private native Product[] queryProduct1(String databasePath, boolean hiddenWithNoPurchase, boolean hiddenWithNoStock, ProductCondition productCondition);

    /**
     * 按条件查询商品列表
     * @param hiddenWithNoPurchase 是否隐藏毛重为0的商品，正常为false，只有在盘点时才为true
     * @param hiddenWithNoStock 是否隐藏库存为0的商品，正常为false， 只有出库/调拨/盘点时才为true
     * @param productCondition 查询条件
     * @return 商品数组
     */
    public Product[] listProductsByCondition(boolean hiddenWithNoPurchase, boolean hiddenWithNoStock, ProductCondition productCondition) {
        return queryProduct1(this.databasePath, hiddenWithNoPurchase, hiddenWithNoStock, productCondition);
    }

    /**
     * 查询商品列表
     * @param hiddenWithNoPurchase 是否隐藏毛重为0的商品，正常为false，只有在盘点时才为true
     * @return 商品数组
     */
    public Product[] listProducts(boolean hiddenWithNoPurchase) {
        // Zero-stock products stay visible; only the no-purchase filter is chosen by the caller.
        return listProductsWithFlags(hiddenWithNoPurchase, false);
    }

    /**
     * 查询所有商品
     * @return 商品数组
     */
    public Product[] listAllProducts() {
        // Passes true, so products with no purchase are hidden even though the name suggests all
        // products.
        return listProducts(true);
    }

    /**
     * 查询套餐商品
     * @return 套餐商品数组
     */
    public Product[] listPackageProducts() { return queryPackageProduct(this.databasePath); }

    /**
     * 查询商品列表
     * @param hiddenWithNoPurchase 是否隐藏毛重为0的商品，正常为false，只有在盘点时才为true
     * @param hiddenWithNoStock 是否隐藏库存为0的商品，正常为false， 只有出库/调拨/盘点时才为true
     * @return 商品数组
     */
    public Product[] listProductsWithFlags(boolean hiddenWithNoPurchase, boolean hiddenWithNoStock) {
        return listProductsByCondition(hiddenWithNoPurchase, hiddenWithNoStock, null);
    }

    /**
     * 根据uuid查询商品
     * @param productUUID 商品uuid
     * @return 商品或者null
     */
    public Product findProduct(String productUUID) {
        return queryProductByUUID(this.databasePath, productUUID);
    }

    /**
     * 根据商品查询bom
     * @param goodsUUID 商品uuid
     * @param unitUUID 单位uuid
     * @param skuUUID sku uuid
     * @return bom
     */
    public Bom findBomByProductId(String goodsUUID, String unitUUID, String skuUUID) {
        return queryBomByProductId(this.databasePath, goodsUUID, unitUUID, skuUUID);
    }

    /**
     * 获取商品期初信息
     * @param goodsUUID 商品uuid
     * @param boms 商品期初库存信息
     * @return 成功返回0，其它失败
     */
    public int listProductInitInventoryInfo(String goodsUUID, List<BeginningInventoryInfo> boms) {
        // The caller's list is filled by native code; the return value is only a status code, so
        // pass a mutable list.
        return queryProductInitInventoryInfo(this.databasePath,goodsUUID, boms);
    }

    /**
     * 查询所有商品单位
     * @return 商品单位数组
     */
    public ProductUnit[] listAllProductUnits() {
        return queryAllProductUnit(this.databasePath);
    }

    /**
     * 根据主键查询商品单位信息
     * @param goodsUUID 商品uuid
     * @param unitUUID 商品单位uuid
     * @return 商品单位或者null
     */
    public ProductUnit findProductUnit(String goodsUUID, String unitUUID) {
        return queryProductUnitByUUID(this.databasePath, goodsUUID, unitUUID);
    }

    /**
     * 根据商品uuid查询商品单位数组
     * @param goodsUUID 商品uuid
     * @return 商品单位数组
     */
    public ProductUnit[] listProductUnits(String goodsUUID) {
        return queryProductUnitsByUUID(this.databasePath, goodsUUID);
    }

    /**
     * 批量设置sku是否售完
     * @param pis sku数组
     * @param sellOut true售完 false未售完
     * @return 成功返回0， 其它失败
     */
    public int setProductItemsSoldOut(ProductItem[] pis, boolean sellOut) {
        return setProductItemSoldOutFlag(this.databasePath, pis, sellOut);
    }

    /**
     * 根据uuid查询商品sku列表
     * @param goodsUUID goodsUUID
     * @return sku列表
     */
    public ProductItem[] listSkuProductItems(String goodsUUID) {
        return querySkuProductItem(this.databasePath, goodsUUID);
    }

    /**
     * 根据单位uuid查询商品sku列表
     * @param unitUUID unitUUID
     * @return sku列表
     */
    public ProductItem[] listUnitProductItems(String unitUUID) {
        return queryUnitProductItem(this.databasePath, unitUUID);
    }

    /**
     * 添加商品单位
     * @param pu 商品单位数据
     * @return 成功0，其它失败
     */
    public int insertProductUnit(ProductUnit pu) {
        // Only goodsUUID, unitUUID and ratio are sent; other ProductUnit fields are ignored. Null
        // pu throws NullPointerException.
        return addProductUnit(this.databasePath, pu.goodsUUID, pu.unitUUID, pu.ratio);
    }

    /**
     * 添加或更新bom
     * @param boms Bom列表
     * @return 成功0，其它失败
     */
    public int saveBom(Bom[] boms) {
        return addOrUpdateBom(this.databasePath, boms);
    }

    /**
     * 更新商品单位
     * @param pu 商品单位数据
     * @return 成功0，其它失败
     */
    public int saveProductUnit(ProductUnit pu) {
        // Same three fields as insertProductUnit; the goods and unit pair identifies the row to
        // update.
        return updateProductUnit(this.databasePath, pu.goodsUUID, pu.unitUUID, pu.ratio);
    }

    /**
     * 添加或更新商品sku
     * @param pi 商品sku数据
     * @return 成功0，其它失败
     */
    public int saveProductItem(ProductItem pi) {
        // Up to five image names are sent separately; the native side receives skuUUIDs as the SKU
        // value list.
        return addOrUpdateProductItem(this.databasePath, pi.goodsUUID, pi.unitUUID, pi.goodsSkuUUID,
                pi.skuUUIDs, pi.imageName1, pi.imageName2,pi.imageName3, pi.imageName4, pi.imageName5,
                pi.itemPrice,pi.itemBarCode);
    }

    /**
     * 根据id查询bom列表
     * @param bomUuid bom id数组
     * @return bom数组
     */
    public Bom[] listBom(long[] bomUuid) {
        return queryBom(this.databasePath, bomUuid);
    }

    /**
     * 删除商品单位
     * @param goodsUUID 商品uuid
     * @param unitUUID 商品单位uuid
     * @return 成功0，其它失败
     */
    public int removeProductUnit(String goodsUUID, String unitUUID) {
        return deleteGoodsUnitByUUID(this.databasePath, goodsUUID, unitUUID);
    }

    /**
     * 添加商品和期初库存信息
     * @param product 商品数据
     * @param boms 期初库存信息列表
     * @return 成功0，其它失败
     */
    public int insertProductWithBeginningInfos(Product product, List<BeginningInventoryInfo> boms) {
        // Copies the list into an array of exact size for the native call; a null list throws
        // NullPointerException.
        BeginningInventoryInfo[] infoArray = new BeginningInventoryInfo[boms.size()];
        infoArray = boms.toArray(infoArray);
        return addProductWithBeginningInfos(this.databasePath, product, infoArray);
    }

    /**
     * 删除商品sku
     * @param goodsUUID 商品uuid
     * @param unitUUID 商品单位uuid
     * @param goodsSkuUUID goodsSkuUUID
     * @return 成功0，其它失败
     */
    public int removeGoodsItem(String goodsUUID, String unitUUID, String goodsSkuUUID) {
        return deleteGoodsItem(this.databasePath, goodsUUID, unitUUID, goodsSkuUUID);
    }

    /**
     * 删除商品所有单位
     * @param goodsUUID 商品uuid
     * @return 成功0，其它失败
     */
    public int removeGoodsAllUnits(String goodsUUID) {
        return deleteGoodsAllUnit(this.databasePath, goodsUUID);
    }

    /**
     * 添加套餐商品
     * @param product 商品数据
     * @param bom 套餐bom数据
     * @return 成功0，其它失败
     */
    public int insertPackageProduct(Product product, Bom bom) {
        return addPackageProduct(this.databasePath, product, bom);
    }

    /**
     * 更新商品信息
     * @param product 商品数据
     * @return 成功0，其它失败
     */
    public int saveProduct(Product product) {
        return updateProduct(this.databasePath, product);
    }

    /**
     * 删除商品
     * @param productUUID 商品uuid
     * @return 成功0，其它失败
     */
    public int removeProduct(String productUUID) {
        return deleteProduct(this.databasePath, productUUID);
    }

    /**
     * 更新商品图片
     * @param productUUID 商品uuid
     * @param imageName 图片名称
     * @return 成功0，其它失败
     */
    public int setProductImageName(String productUUID, String imageName) {
        return updateProductImageName(this.databasePath, productUUID, imageName);
    }

    /**
     * 图片上传后, 把商品里的本地图片名换成上传后的图片名
     * @param oldName 本地图片名
     * @param newName 上传后的图片名
     * @return 成功0，其它失败
     */
    public int updateImageUrn(String oldName, String newName) {
        return updateImageName(this.databasePath, oldName, newName);
    }

    /**
     * 更新商品排序
     * @param productUUID 商品uuid
     * @param sortIndex 排序顺序
     * @return 成功0，其它失败
     */
    public int setProductSortIndex(String productUUID, int sortIndex) {
        return updateProductSortIndex(this.databasePath, productUUID, sortIndex);
    }

    /**
     * 判断商品是否可以被删除(被使用的商品不能被删除)
     * @param productUUID 商品uuid
     * @return 可以删除为true，其它为false
     */
    public boolean canProductBeDeleted(String productUUID) {
        // Returns false for products already in use, so callers should check before removeProduct.
        return isProductCanBeDeleted(this.databasePath, productUUID);
    }

    /**
     * 添加固定金额的菜品类别(KDS)
     * @param cuisine 菜品
     * @return 成功0，其它失败
     */
    public int insertCuisine(Cuisine cuisine) {
        return addCuisine(this.databasePath, cuisine);
    }

    /**
     * 根据主键查找固定金额菜品类别(KDS)
     * @param cuisineUUID 菜品uuid
     * @return 固定金额菜品类别或null
     */
    public Cuisine findCuisine(String cuisineUUID) {
        return queryCuisine(this.databasePath,  cuisineUUID);
    }

    /**
     * 更新固定金额菜品类别信息(KDS)
     * @param cuisine 菜品
     * @return 成功0，其它失败
     */
    public int updateCuisineInfo(Cuisine cuisine) {
        return updateCuisine(this.databasePath, cuisine);
    }

    /**
     * 删除固定金额的菜品类别(KDS)
     * @param cuisineUUID 菜品uuid
     * @return 成功0，其它失败
     */
    public int removeCuisine(String cuisineUUID) {
        return deleteCuisine(this.databasePath, cuisineUUID);
    }

    /**
     * 获取固定金额菜品列表(KDS)
     * @param containDeletedItem 是否包含已删除的商品
     * @param containSoldOutItem 是否包含停售商品
     * @param productCondition ProductCondition
     * @return 菜品数组
     */
    public Cuisine[] listCuisines(boolean containDeletedItem, boolean containSoldOutItem, ProductCondition productCondition) {
        // Overloads queryCuisine by arity; the three-flag form returns an array, the single-id
        // form one Cuisine or null.
        return queryCuisine(this.databasePath, containDeletedItem, containSoldOutItem, productCondition);
    }


    private native int updateProduct(String databasePath, Product product);
    private native Product queryProductByUUID(String databasePath, String goodsUUID);
    private native int updateProductSortIndex(String databasePath, String goodsUUID, int sortIndex);
    private native int updateProductImageName(String databasePath, String goodsUUID, String imageName);
    private native int updateImageName(String databasePath, String oldName, String newName);
    private native boolean isProductCanBeDeleted(String databasePath, String goodsUUID);
    private native int deleteProduct(String databasePath, String goodsUUID);
    private native int addPackageProduct(String databasePath, Product product, Bom bom);
    private native int deleteGoodsAllUnit(String databasePath, String goodsUUID);
    private native int deleteGoodsItem(String databasePath, String goodsUUID, String unitUUID, String goodsSkuUUID);
    private native Product[] queryPackageProduct(String databasePath);
    private native int addProductWithBeginningInfos(String databasePath, Product product, BeginningInventoryInfo[] boms);
    private native int deleteGoodsUnitByUUID(String databasePath,String goodsUUID, String unitUUID);
    private native Bom[] queryBom(String databasePath,long[] bomUuid);
    private native int addOrUpdateBom(String databasePath,Bom[] boms);
    private native int updateProductUnit(String databasePath,String goodsUUID, String unitUUID, double ratio);
    private native int addOrUpdateProductItem(String databasePath, String goodsUUID, String unitUUID,
                                              String goodsSKUUUID, String[] skuValueList,
                                              String image1, String image2, String image3, String image4,
                                              String image5, double itemPrice,String itemBarCode);
    private native ProductItem[] querySkuProductItem(String databasePath, String goodsUUID);
    private native ProductItem[] queryUnitProductItem(String databasePath, String unitUUID);
    private native ProductUnit[] queryProductUnitsByUUID(String databasePath, String goodsUUID);
    private native ProductUnit queryProductUnitByUUID(String databasePath, String goodsUUID, String unitUUID);
    private native ProductUnit[] queryAllProductUnit(String databasePath);
    private native int addProductUnit(String databasePath,String goodsUUID, String unitUUID, double ratio);
    private native int setProductItemSoldOutFlag(String databasePath, ProductItem[] productItems, boolean isSoldOut);
    private native Bom queryBomByProductId(String databasePath,String goodsUUID, String unitUUID, String goodsSkuUUID);
    /**
     * The list parameter is an out-parameter filled by native code.
     */
    private native int queryProductInitInventoryInfo(String databasePath, String goodsUUID, List<BeginningInventoryInfo> BeginningInventoryInfos);

    private native int addCuisine(String databasePath, Cuisine cuisine);
    private native Cuisine queryCuisine(String databasePath, String cuisineUuid);
    private native int updateCuisine(String databasePath, Cuisine cuisine);
    private native int deleteCuisine(String databasePath, String cuisineUuid);
    private native Cuisine[] queryCuisine(String databasePath, boolean containDeletedItem, boolean containSoldOutItem, ProductCondition productCondition);
}
