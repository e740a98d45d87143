/*
 * Manages SKU types, SKU values and the links between goods and SKU values in one database, each
 * public method adding the stored path and calling a private native method. The insert calls hand
 * whole SKUType or SKUValue objects across, while the update calls pass only the fields that
 * saveSkuType and saveSkuValue unpack. Deletability and manifest-usage checks are separate calls
 * that return booleans, and the remove methods do not call them.
 */
package com.melvaren.lib.modcore;

import com.melvaren.lib.modcore.model.ProductSKU;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;

/**
 * SKU服务类
 */
@SuppressWarnings("unused")
public class SKUService {

    private String databasePath;

    /**
     * 构造方法
     * @param databasePath 数据库路径
     */
    public SKUService(String databasePath) {
        // Rejects a null or zero-length path with a RuntimeException; this class never reassigns
        // databasePath afterwards.
        if (databasePath == null || databasePath.length() == 0) {
            throw new RuntimeException("Invalid databasePath");
        }
        this.databasePath = databasePath;
    }

    /**
     * 插入商品sku
     * @param goodsUUID 商品uuid
     * @param skuValueUUID sku值
     * @return 成功返回0，其它失败
     */
    public int insertGoodsSku(String goodsUUID, String skuValueUUID) {
        return addGoodsSKU(this.databasePath, goodsUUID, skuValueUUID);
    }

    /**
     * 查询所有SKU种类列表
     * @return SKUType列表
     */
    public SKUType[] listAllSkuTypes() {
        return queryAllSKUType(this.databasePath);
    }

    /**
     * 新增sku类型
     * @param skuType sku类型
     * @return 成功返回0，其它失败
     */
    public int insertSkuType(SKUType skuType) {
        return addSKUType(this.databasePath, skuType);
    }

    /**
     * 更新sku类型
     * @param skuType sku类型
     * @return 成功返回0，其它失败
     */
    public int saveSkuType(SKUType skuType) {
        // Only the type UUID, name and sort index reach the native update, so other SKUType fields
        // are not passed; skuType must not be null because its getters are called directly.
        return updateSKUType(this.databasePath, skuType.getSkuTypeUUID(), skuType.getSkuTypeName(), skuType.getSkuSortIndex());
    }

    /**
     * 删除sku类型
     * @param skuTypeUUID sku类型uuid
     * @return 成功返回0，其它失败
     */
    public int removeSkuType(String skuTypeUUID) {
        // Deletes without calling canSkuTypeBeDeleted, so a caller who needs that guard must run
        // the check first and act on its result.
        return deleteSKUType(this.databasePath, skuTypeUUID);
    }

    /**
     * 判断sku类型有关联的商品时,不能被删除
     * @param skuTypeUUID sku类型uuid
     * @return 可以删除返回true，其它false
     */
    public boolean canSkuTypeBeDeleted(String skuTypeUUID) {
        return isSKUTypeCanBeDeleted(this.databasePath,skuTypeUUID);
    }

    /**
     * 新增sku值
     * @param skuValue sku类型
     * @return 成功返回0，其它失败
     */
    public int insertSkuValue(SKUValue skuValue) {
        return addSKUValue(this.databasePath,skuValue);
    }

    /**
     * 更新sku值
     * @param skuValue sku值类型
     * @return 成功返回0，其它失败
     */
    public int saveSkuValue(SKUValue skuValue) {
        // Passes the type UUID, value UUID, type and value as four separate Strings in that order;
        // since all share one type, the compiler would not catch two of them being swapped.
        return updateSKUValue(this.databasePath,skuValue.getSkuTypeUUID(),skuValue.getSkuValueUUID(),skuValue.getSkuType(),skuValue.getSkuValue());
    }
    /**
     * 删除sku值
     * @param skuValueUUID 值uuid
     * @return 成功返回0，其它失败
     */
    public int removeSkuValue(String skuValueUUID) {
        // Like removeSkuType, this does not consult canSkuValueBeDeleted or
        // isSkuValueUsedInManifest before deleting.
        return deleteSKUValue(this.databasePath,skuValueUUID);
    }

    /**
     * 判断sku值有关联的商品时,不能被删除
     * @param skuValueUUID sku值uuid
     * @return 可以删除返回true，其它false
     */
    public boolean canSkuValueBeDeleted(String skuValueUUID) {
        return isSKUValueCanBeDeleted(this.databasePath,skuValueUUID);
    }

    /**
     * 查询所有Sku类别下的Sku值列表
     * @return Sku列表
     */
    public SKUValue[] listAllSkuValues() {
        // Uses the same native query as listSkuValuesByType, but supplies a fixed type argument
        // instead of a UUID chosen by the caller.
        return querySKUWithType(this.databasePath,"");
    }

    /**
     * 查询指定Sku类别下的Sku商品列表
     * @param skuTypeUUID sku类型uuid
     * @return Sku列表
     */
    public SKUValue[] listSkuValuesByType(String skuTypeUUID) {
        return querySKUWithType(this.databasePath,skuTypeUUID);
    }

    /**
     * 根据商品uuid删除商品sku数据
     * @param goodsUUID 商品uuid
     * @param skuValueUUID sku值uuid
     * @return 成功返回0，其它失败
     */
    public int removeGoodsSku(String goodsUUID, String skuValueUUID) {
        return deleteGoodsSKU(this.databasePath, goodsUUID, skuValueUUID);
    }

    /**
     * 返回指定商品uuid查询sku数据
     * @param goodsUUID 商品uuid
     * @return sku
     */
    public ProductSKU findGoodsSku(String goodsUUID) {
        return queryGoodsSKU(this.databasePath, goodsUUID);
    }

    /**
     * 查询所有商品的sku数据
     * @return sku列表
     */
    public ProductSKU[] listAllGoodsSkus() {
        return queryAllGoodsSKU(this.databasePath);
    }

    /**
     * 判断指定的sku值是否已经被使用
     * @param goodsSKUValueUUID sku值
     * @param manifestUUID 单据uuid
     * @return 使用返回true，其它false
     */
    public boolean isSkuValueUsedInManifest(String goodsSKUValueUUID, String manifestUUID) {
        // Both UUIDs go unchanged to the native check, so the answer covers only this one pair of
        // SKU value and manifest.
        return isSKUValueUsedInManifestNative(this.databasePath, goodsSKUValueUUID, manifestUUID);
    }
    /***************************Native方法****************************/

    private native int addSKUType(String databasePath, SKUType skuType);
    private native int updateSKUType(String databasePath, String skuTypeUUID, String skuTypeName, int skuSortIndex);
    private native boolean isSKUTypeCanBeDeleted(String databasePath, String skuTypeUUID);
    private native int deleteSKUType(String databasePath, String skuTypeUUID);
    private native SKUType[] queryAllSKUType(String databasePath);
    private native int addSKUValue(String databasePath, SKUValue skuValue);
    private native int updateSKUValue(String databasePath, String skuTypeUUID, String skuValueUUID, String skuType, String skuValue);
    private native int deleteSKUValue(String databasePath, String skuValueUUID);
    private native boolean isSKUValueCanBeDeleted(String databasePath, String skuValueUUID);
    private native SKUValue[] querySKUWithType(String databasePath, String skuTypeUUID);
    private native ProductSKU queryGoodsSKU(String databasePath, String goodsUUID);
    private native int addGoodsSKU(String databasePath, String goodsUUID, String skuValueUUID);
    private native int deleteGoodsSKU(String databasePath, String goodsUUID, String skuValueUUID);
    private native ProductSKU[] queryAllGoodsSKU(String databasePath);
    private native boolean isSKUValueUsedInManifestNative(String databasePath, String goodsSKUValueUUID, String manifestUUID);
}
