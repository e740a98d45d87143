/*
 * Serves inventory reads for a content URI: queryInternal turns the selection into lookup keys and
 * builds a MatrixCursor in which each row holds one inventory record serialized as JSON. With no
 * product UUID, buildInventoryCursor lists every record of a warehouse and can flag records whose
 * stock unit no longer belongs to the product. With a product UUID, buildInventoryDetailCursor
 * returns that single record. Both builders give each SKU entry a display name joined from its
 * spec values before serializing it. When a manager is present, the returned cursor observes both
 * the manifests URI and the inventory URI, so a change to either refreshes it.
 */
package com.melvaren.lib.modservice.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.melvaren.lib.modcore.FinanceCalculateService;
import com.melvaren.lib.modcore.ProductService;
import com.melvaren.lib.modcore.SKUService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modcore.model.SKUInventory;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.cursor.SqlArgs;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 库存的provider
 */
public class InventoryProvider extends BaseServiceProvider {

    /**
     * Holds the one route registered in the constructor; both match and queryInternal consult it,
     * so a path added here is what makes a request reachable.
     */
    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public InventoryProvider(Context context, String packageName) {
        super(context);

        //库存
        //参见{@link ProviderContracts.Inventory}
        uriMatcher.addURI(packageName, "inventory", 1);
    }

    @Override
    public int match(Uri uri) {
        return uriMatcher.match(uri);
    }

    @Override
    public Cursor queryInternal(ServiceManager manager, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Fallback cursor with no columns; callers get it when the manager is missing or the URI
        // code is not handled.
        MatrixCursor cursor = new MatrixCursor(new String[] {});

        if (manager == null) {
            // Returned before any notification URI is set, so this empty cursor never refreshes
            // itself.
            return cursor;
        }
        int uriMatcherCode = uriMatcher.match(uri);  //读规则
        switch (uriMatcherCode) {
            case 1: {   //库存
                // Selection and arguments are merged into one JSON object; absent keys fall back
                // to the opt defaults: empty strings, warehouse 0 and no unit check.
                JSONObject json = SqlArgs.bindColumnValues(selection, selectionArgs);
                String productUuid = json.optString("uuid");  //商品UUID
                String productUnitUuid = json.optString("unitUUID");  //商品单位UUID
                long warehouseId = json.optLong("warehouseId");  //仓库ID
                boolean checkInvalidUnit = json.optBoolean("checkUnitValid", false);  //是否校验库存单位
                // An empty or missing product UUID means the whole warehouse is listed; the unit
                // UUID is then ignored.
                if (TextUtils.isEmpty(productUuid)) {  //all
                    cursor = buildInventoryCursor(manager, warehouseId, checkInvalidUnit);
                }
                else {  //partial
                    cursor = buildInventoryDetailCursor(manager, productUuid, productUnitUuid, warehouseId);
                }
                break;
            }
            default:
                break;
        }

        // setNotificationUri keeps only the last URI it is given, so where the platform allows it
        // both the manifests URI and the inventory URI are observed together.
        Uri notifyUri = ProviderContracts.Manifests.getManifestsUri(packageName);  //通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cursor.setNotificationUris(context.getContentResolver(),
                    Arrays.asList(notifyUri, ProviderContracts.Inventory.getInventoryUri(packageName)));
        } else {
            cursor.setNotificationUri(context.getContentResolver(), notifyUri);

            //也通知有关库存cursor的改变
            cursor.setNotificationUri(context.getContentResolver(), ProviderContracts.Inventory.getInventoryUri(packageName));
        }

        return cursor;
    }

    /**
     * 根据[商品UUID]、[商品单位UUID]、[仓库ID]查询此商品的一条库存信息
     */
    private MatrixCursor buildInventoryDetailCursor(ServiceManager manager,
                                                    String productUUID,
                                                    String productUnitUUID,
                                                    long warehouseId) {

        MatrixCursor cursor = new MatrixCursor(new String[] {});

        // A null result leaves the column-less cursor created above, so callers see zero rows
        // instead of an error.
        InventoryDetail detail = manager.getFinanceCalculateService().getSingleProductInventoryInfo(productUUID, productUnitUUID, warehouseId);
        if (detail != null) {
            //根据商品sku,查询规格组合名称
            SKUInventory[] skus = detail.getSkuInventories();
            if (skus != null && skus.length > 0) {
                SKUService skuService = manager.getSkuService();

                for (SKUInventory sku : skus) {
                    //无规格的product
                    if (TextUtils.isEmpty(sku.getProductSKUUUID())) {
                        // SKU entries without a SKU UUID get a fixed label and skip the spec
                        // lookup.
                        sku.setProductSkuValue("无规格");
                        continue;
                    }

                    //有规格的product的sku
                    final SKUValue[] skuValues = skuService.findGoodsSku(sku.getProductSKUUUID()).getSkuValues();

                    int len = skuValues.length;
                    if (len > 0) {
                        String skuName = "";

                        String[] skuUUIDs = new String[len];
                        for (int i = 0; i < skuValues.length; i++) {
                            SKUValue skuValue = skuValues[i];
                            skuName += "-" + skuValue.getSkuValue();
                            skuUUIDs[i] = skuValue.getSkuValueUUID();
                        }
                        // Each value is prefixed with a dash and substring(1) drops the first one:
                        // values "Red" and "L" build "-Red-L", and the label becomes "Red-L". The
                        // value UUIDs keep the same order as the names.
                        sku.setProductSkuValue(skuName.substring(1));
                        sku.skuUUIDs = skuUUIDs;
                    }
                }
            }

            // 创建inventoryDetail相关的MatrixCursor
            String[] columnNames = new String[]{"inventoryDetail"};
            cursor = new MatrixCursor(columnNames);
            // Exactly one row in the single inventoryDetail column, holding the whole detail with
            // its filled SKU labels as JSON.
            cursor.newRow().add(JSON.toJSONString(detail));
        }

        return cursor;
    }

    /**
     * 查询[所有商品]的库存
     */
    private MatrixCursor buildInventoryCursor(ServiceManager manager, long warehouseId, boolean checkInvalidUnit) {

        // Unlike the detail builder, this cursor always has the inventoryDetail column, so an
        // empty warehouse yields a typed cursor with zero rows.
        String[] columnNames = new String[]{"inventoryDetail"};
        MatrixCursor cursor = new MatrixCursor(columnNames);

        FinanceCalculateService financeCalcService = manager.getFinanceCalculateService();  //财务计算服务类接口

        ProductService productService = manager.getProductService();  //商品service

        InventoryDetail[] inventoryDetails = financeCalcService.getAllProductInventoryInfo(warehouseId);  //根据仓库ID，查询该仓库的所有商品的库存

        if (inventoryDetails != null) {
            //更新库存检测库存单位(每件商品所有单位的UUID)是否过期的逻辑
            HashMap<String, Product> productMap = null;
            HashMap<String, List<ProductUnit>> productUnitMap = null;
            // The maps are built once per call, so each record below needs only hash lookups;
            // without the flag they stay null and are never read.
            if (checkInvalidUnit) {
                productMap = new HashMap<>();
                productUnitMap = new HashMap<>();
                for (Product product : productService.listAllProducts()) {  //查询全部商品
                    productMap.put(product.uuid, product);
                }
                // Groups units under the product UUID they belong to; for example, three units of
                // product P become one list under key P.
                for (ProductUnit productUnit : productService.listAllProductUnits()) {  //查询全部商品单位
                    List<ProductUnit> productUnitList = productUnitMap.get(productUnit.goodsUUID);
                    if (productUnitList == null) {
                        productUnitList = new ArrayList<>();
                        productUnitMap.put(productUnit.goodsUUID, productUnitList);
                    }
                    productUnitList.add(productUnit);
                }
            }

            for (InventoryDetail detail : inventoryDetails) {

                //校验库存单位UUID是否过期
                if (checkInvalidUnit) {
                    Product product = productMap.get(detail.getProductUUID());
                    // Records whose product is not in the product list are left out of the cursor
                    // entirely rather than flagged.
                    if (product == null) {  //没有此商品
                        continue;
                    }

                    // A single-unit product is valid only when the stock unit equals its base
                    // unit, compared ignoring case. When the base unit matches, isUnitInvalid
                    // keeps whatever value the record already had.
                    if (!product.isMultiUnitEnable && !product.unitUUID.equalsIgnoreCase(detail.getProductUnitUUID())) {
                        //(未启用多单位)商品的当前基本单位与库存单位不一致，库存单位过期
                        detail.isUnitInvalid = true;
                    }
                    else if (product.isMultiUnitEnable && !product.unitUUID.equalsIgnoreCase(detail.getProductUnitUUID())){
                        //(已启用多单位)商品的当前基本单位与库存单位不一致
                        List<ProductUnit> productUnitList = productUnitMap.get(product.uuid);
                        // Marked invalid first; when the product has no unit list, the continue
                        // below then drops the record from the cursor.
                        detail.isUnitInvalid = true;
                        if (productUnitList == null) {  //此商品没有单位，跳过该库存
                            continue;
                        }
                        // Take a multi-unit product with base unit U1 and stock unit U2: the
                        // record is valid only if U2 appears among its listed units. This
                        // comparison is case-sensitive, unlike the base-unit check.
                        boolean isUnitInvalid = true;
                        for (ProductUnit productUnit : productUnitList) {
                            if (productUnit.unitUUID.equals(detail.getProductUnitUUID())) {
                                //(已启用多单位)商品的当前单位UUID列表中有此商品的库存单位
                                isUnitInvalid = false;
                                break;
                            }
                        }
                        detail.isUnitInvalid = isUnitInvalid;
                    }
                }
                //有规格的库存
                SKUInventory[] skus = detail.getSkuInventories();
                // Same labeling as the detail builder: an empty SKU UUID gets the fixed label, and
                // any other SKU gets its dash-joined spec values and value UUIDs.
                if (skus != null) {
                    SKUService skuService = manager.getSkuService();

                    for (SKUInventory sku : skus) {
                        //无规格的product
                        if (TextUtils.isEmpty(sku.getProductSKUUUID())) {
                            sku.setProductSkuValue("无规格");
                            continue;
                        }
                        //有规格的product的sku
                        final SKUValue[] skuValues = skuService.findGoodsSku(sku.getProductSKUUUID()).getSkuValues();
                        int len = skuValues.length;
                        if (len > 0) {
                            String skuName = "";
                            String[] skuUUIDs = new String[len];
                            for (int i = 0; i < skuValues.length; i++) {
                                skuName = skuName + "-" + skuValues[i].getSkuValue();
                                skuUUIDs[i] = skuValues[i].getSkuValueUUID();
                            }
                            sku.setProductSkuValue(skuName.substring(1));
                            sku.skuUUIDs = skuUUIDs;
                        }
                    }
                }

                // One row per remaining record, in the order the finance service returned them.
                cursor.newRow().add(JSON.toJSONString(detail));
            }
        }

        return cursor;
    }
}
