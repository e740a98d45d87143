/*
 * Routes provider URIs for products, units, items, SKUs, cuisines and BOMs to ProductService and
 * SKUService calls. The constructor registers each path under the given authority with a numeric
 * code, and all four *Internal methods match the URI again and switch on that code. Reads
 * serialize model arrays with fastjson into JSON text cells of a MatrixCursor. Writes parse
 * ContentValues, or a selection bound into a JSONObject by SqlArgs, and treat a service result of
 * 0 as success. On success they notify observers of related URIs and add to ChangeCounter's
 * settings count.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.melvaren.lib.modcore.ProductService;
import com.melvaren.lib.modcore.SKUService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductCondition;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.cursor.ChangeCounter;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.cursor.SqlArgs;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Desc:货品ContentProvider。
 */

public class ProductProvider extends BaseServiceProvider {

    /**
     * Filled only in the constructor and shared by all four data methods, so a code registered
     * here works only in the switches that handle that number; other codes fall to default and do
     * nothing.
     */
    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * name is the authority given to addURI, so a URI with another authority matches
     * UriMatcher.NO_MATCH (-1) and reaches each switch's default. '#' matches only a numeric
     * segment and '*' any one segment, so products/12 yields 2, products/uuid/abc yields 3 and
     * products/sortIndex yields 7.
     */
    public ProductProvider(Context context, String name) {
        super(context);
        uriMatcher.addURI(name, "products", 1);
        uriMatcher.addURI(name, "products/#", 2);
        uriMatcher.addURI(name, "products/uuid/*", 3);
        uriMatcher.addURI(name, "cuisine", 12);
        uriMatcher.addURI(name, "cuisine/soldOut", 14);
        uriMatcher.addURI(name, "cuisine/id/*", 13);
        uriMatcher.addURI(name, "products/sortIndex", 7);
        uriMatcher.addURI(name, "skus", 4);
        uriMatcher.addURI(name, "secondaryUnit", 8);
        uriMatcher.addURI(name, "beginningInventoryInfo/*", 6);
        uriMatcher.addURI(name, "productItems", 9);
        uriMatcher.addURI(name, "skuItems/*", 10);
        uriMatcher.addURI(name, "unitItems/*", 11);
        uriMatcher.addURI(name, "allCuisine", 15);
        uriMatcher.addURI(name, "product/bom/", 16);
        uriMatcher.addURI(name, "product/package", 17);
        uriMatcher.addURI(name, "allSellProducts", 18);
        uriMatcher.addURI(name, "products/used", 19);
    }

    /**
     * Returns the code registered in the constructor for this path, or UriMatcher.NO_MATCH (-1)
     * when no pattern fits.
     */
    @Override
    public int match(Uri uri) {
        return uriMatcher.match(uri);
    }

    @Override
    public int updateInternal(ServiceManager serviceManager, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Result convention: a positive count on success, 0 when nothing was applied or the code
        // has no case here, and a negative code on error. Only a positive result is recorded as a
        // settings change at the end.
        int affectedCount = 0;
        if (serviceManager == null) {
            affectedCount = -1; // 服务错误。
            return affectedCount;
        }

        ProductService productService = serviceManager.getProductService();
        int match = uriMatcher.match(uri);
        switch (match) {
            case 1: {
                // Builds one product from all fields of values. This is the only update case that
                // passes a failing service code straight back to the caller.
                Product product = ModelValues.parseProductFields(values);
                // 失败时返回服务的错误码
                affectedCount = productService.saveProduct(product);
                // Success (0) is turned into a count of 1, and the product list, package products,
                // manifests and inventory URIs are notified so their observers re-query.
                if (affectedCount == 0) {
                    affectedCount = 1;
                    context.getContentResolver().notifyChange(ProviderContracts.Products.getProductsUri(packageName), null);
                    context.getContentResolver().notifyChange(ProviderContracts.Products.getProductPackageUri(packageName), null);
                    context.getContentResolver().notifyChange(ProviderContracts.Manifests.getManifestsUri(packageName), null);
                    context.getContentResolver().notifyChange(ProviderContracts.Inventory.getInventoryUri(packageName), null);
                }
                break;
            }

            case 7: {
                // values holds several products as key sets with suffixes "", "1", "2" and so on.
                // The loop stops at the first suffix for which parseProductWithSuffix returns
                // null, so a gap ends the batch. Example: sets for "", "1" and "2" give three
                // calls, and if the second returns nonzero the count ends at 2.
                int i = 0;
                while (true) {
                    String index = (i == 0) ? "" : String.valueOf(i);
                    Product product = ModelValues.parseProductWithSuffix(values, index);
                    if (product == null) {
                        break;
                    }
                    int result = productService.setProductSortIndex(product.getUuid(), product.getSortIndex());
                    if (result == 0) {
                        affectedCount += 1;
                    }
                    ++i;
                }

                // The product list is notified only when at least one sort index was stored.
                if (affectedCount > 0) {
                    context.getContentResolver().notifyChange(ProviderContracts.Products.getProductsUri(packageName), null);
                }
                break;
            }

            case 8: {
                ProductUnit productUnit = ModelValues.parseProductUnit(values);

                // A unit without goodsUUID is skipped and the count stays 0. The secondary-unit
                // URI is notified only when the save returns 0.
                if (!TextUtils.isEmpty(productUnit.goodsUUID)) {
                    int result = productService.saveProductUnit(productUnit);
                    if (result == 0) {
                        affectedCount++;
                        context.getContentResolver().notifyChange(ProviderContracts.Products.getSecondaryUnitUri(packageName), null);
                    }
                }
                break;
            }

            case 9: {
                ProductItem productItem = ModelValues.parseProductItem(values);
                // Needs the item's goodsUUID; on success only the product list URI is notified,
                // not the cuisine URIs that the insert path refreshes.
                if (!TextUtils.isEmpty(productItem.goodsUUID)) {
                    int result = productService.saveProductItem(productItem);
                    if (result == 0) {
                        affectedCount++;
                        context.getContentResolver().notifyChange(ProviderContracts.Products.getProductsUri(packageName), null);
                    }
                }
                break;
            }

            case 12: {
                Cuisine cuisine = ModelValues.parseCuisine(values);
                // No prior check runs before the cuisine update. Success refreshes the products,
                // cuisine and all-cuisine URIs.
                int result = productService.updateCuisineInfo(cuisine);
                if (result == 0) {
                    affectedCount++;
                    context.getContentResolver().notifyChange(ProviderContracts.Products.getProductsUri(packageName), null);
                    context.getContentResolver().notifyChange(ProviderContracts.Products.getCuisineUri(packageName), null);
                    context.getContentResolver().notifyChange(ProviderContracts.Products.getAllCuisineUri(packageName), null);
                }
                break;
            }

            case 14: {
                List<ProductItem> productItemList = ModelValues.parseProductItems(values);
                // getAsBoolean returns null when the key is absent, and that leaves the request
                // ignored with a count of 0.
                Boolean hasSoldOut = values.getAsBoolean("hasSoldOut");

                // On success the count is the number of items rather than 1, so three items give
                // 3. No URI is notified in this case.
                if (productItemList != null && productItemList.size() > 0 && hasSoldOut != null) {
                    int result = productService.setProductItemsSoldOut(
                            productItemList.toArray(new ProductItem[productItemList.size()]), hasSoldOut);
                    if (result == 0) {
                        affectedCount = productItemList.size();
                    }
                }
                break;
            }

            default:
                break;
        }

        // Any positive count adds exactly one settings change, whether it is 1 or 3.
        if (affectedCount > 0) {
            ChangeCounter.addSettingsChange(1);
        }
        return affectedCount;
    }

    @Override
    public int deleteInternal(ServiceManager serviceManager, Uri uri, String selection, String[] selectionArgs) {
        int affectedCount = 0;
        if (serviceManager == null) {
            affectedCount = -1; // 服务错误。
            return affectedCount;
        }

        ProductService productService = serviceManager.getProductService();
        ContentResolver contentResolver = context.getContentResolver();
        int match = uriMatcher.match(uri);
        switch (match) {
            case 3: {
                // The last segment of products/uuid/<uuid> is the product uuid. The deletability
                // check runs first, and a product that fails it returns -1003 without
                // removeProduct being called.
                String productUuid = uri.getLastPathSegment();
                if (productService.canProductBeDeleted(productUuid)) {
                    int result = productService.removeProduct(productUuid);
                    if (result == 0) {
                        affectedCount++;
                        // Only inventory and package-product observers are told; the product list
                        // URI is not notified here.
                        contentResolver.notifyChange(ProviderContracts.Inventory.getInventoryUri(packageName), null);
                        contentResolver.notifyChange(ProviderContracts.Products.getProductPackageUri(packageName), null);
                    }
                } else {
                    affectedCount = -1003; // 产品无法删除。
                }
                break;
            }

            case 4: {
                // optString returns "" for a missing key, so TextUtils.isEmpty treats missing and
                // blank values the same. The productSKUUUID column supplies the goods uuid passed
                // to removeGoodsSku.
                JSONObject jsonObject = SqlArgs.bindColumnValues(selection, selectionArgs);
                String goodsUUID = jsonObject.optString("productSKUUUID");
                String skuValueUUID = jsonObject.optString("skuValueUUID");

                if (!TextUtils.isEmpty(goodsUUID) && !TextUtils.isEmpty(skuValueUUID)) {
                    int result = serviceManager.getSkuService().removeGoodsSku(goodsUUID, skuValueUUID);
                    if (result == 0) {
                        affectedCount++;
                    }
                } else {
                    affectedCount = -1002; // 参数无效。
                }
                break;
            }

            case 8: {
                JSONObject jsonObject = SqlArgs.bindColumnValues(selection, selectionArgs);
                // There are three outcomes. A goods uuid alone removes all of that product's
                // units, both uuids remove one unit, and a missing goods uuid gives -1002.
                String goodsUUID = jsonObject.optString("uuid");
                String unitUUID = jsonObject.optString("unitUUID");
                // result starts at -1, so the invalid-argument branch never enters the success
                // block and the -1002 is what gets returned.
                int result = -1;
                if (TextUtils.isEmpty(unitUUID) && !TextUtils.isEmpty(goodsUUID)) {
                    result = productService.removeGoodsAllUnits(goodsUUID);
                } else if (!TextUtils.isEmpty(unitUUID) && !TextUtils.isEmpty(goodsUUID)) {
                    result = productService.removeProductUnit(goodsUUID, unitUUID);
                } else {
                    affectedCount = -1002; // 参数无效。
                }

                if (result == 0) {
                    affectedCount++;
                    contentResolver.notifyChange(ProviderContracts.Products.getSecondaryUnitUri(packageName), null);
                }
                break;
            }

            case 9: {
                JSONObject jsonObject = SqlArgs.bindColumnValues(selection, selectionArgs);
                String goodsUUID = jsonObject.optString("uuid");
                String goodsSKUUUID = jsonObject.optString("productSKUUUID");
                String goodsUnitUUID = jsonObject.optString("unitUUID");

                // Needs the goods uuid plus at least one of the SKU uuid and the unit uuid. An
                // invalid combination returns 0, not -1002. Arguments go to removeGoodsItem in the
                // order goods, unit, SKU.
                if (!TextUtils.isEmpty(goodsUUID) && (!TextUtils.isEmpty(goodsSKUUUID) || !TextUtils.isEmpty(goodsUnitUUID))) {
                    int result = productService.removeGoodsItem(goodsUUID, goodsUnitUUID, goodsSKUUUID);

                    if (result == 0) {
                        affectedCount++;
                    }
                }
                break;
            }

            case 13: {
                // The id taken from cuisine/id/<id> goes straight to removeCuisine with no
                // deletability check. Success refreshes inventory, products and both cuisine
                // lists.
                String cuisineId = uri.getLastPathSegment();
                int result = productService.removeCuisine(cuisineId);
                if (result == 0) {
                    affectedCount++;
                    contentResolver.notifyChange(ProviderContracts.Inventory.getInventoryUri(packageName), null);
                    contentResolver.notifyChange(ProviderContracts.Products.getProductsUri(packageName), null);
                    contentResolver.notifyChange(ProviderContracts.Products.getCuisineUri(packageName), null);
                    contentResolver.notifyChange(ProviderContracts.Products.getAllCuisineUri(packageName), null);
                }
                break;
            }

            default:
                break;
        }

        if (affectedCount > 0) {
            ChangeCounter.addSettingsChange(1);
        }
        return affectedCount;
    }

    @Override
    public Cursor queryInternal(ServiceManager serviceManager,
                         Uri uri, String[] projection, String selection,
                         String[] selectionArgs, String sortOrder) {
        // Starts as an empty zero-column cursor. It is returned as is for a null ServiceManager or
        // when a case finds nothing; cases that succeed replace it with a one-row cursor of JSON
        // text.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{});
        if (serviceManager == null) {
            return matrixCursor;
        }

        int match = uriMatcher.match(uri);
        ProductService productService = serviceManager.getProductService();

        switch (match) {
            case 1: {
                boolean isFilterDeleteProduct = true;
                boolean isQueryPackageProduct = false;
                ProductCondition productCondition = null;
                // With no selection, deleted products are filtered out and no sale condition
                // applies.
                if (selection != null) {
                    // Keys read from the bound selection: isFilterDeleteProduct (default true),
                    // isQuerySaleMaterial (default false; when true it creates a condition with
                    // saleFlag 0) and isQueryPackageProduct (default false).
                    JSONObject jsonObject = SqlArgs.bindColumnValues(selection, selectionArgs);
                    isFilterDeleteProduct = jsonObject.optBoolean("isFilterDeleteProduct", true);
                    boolean isQuerySaleMaterial = jsonObject.optBoolean("isQuerySaleMaterial", false);
                    isQueryPackageProduct = jsonObject.optBoolean("isQueryPackageProduct", false);
                    if (isQuerySaleMaterial) {
                        productCondition = new ProductCondition();
                        productCondition.saleFlag = 0;
                    }
                }
                // The second flag is the core's "hide products out of stock", which no list here
                // asks for (the caller's isQueryProductItem flag was passed there before).
                Product[] products = productService.listProductsByCondition(isFilterDeleteProduct, false,
                        productCondition);
                // A null array returns the empty cursor before the shared setNotificationUri, so
                // that cursor has no notification URI.
                if (products == null) {
                    return matrixCursor;
                }
                // Products whose domain equals the string tested below are dropped here. They
                // return only through listPackageProducts when isQueryPackageProduct is set.
                List<Product> productList = new ArrayList<>();
                for (Product product : products) {
                    if ("套餐商品".equals(product.domain)) {
                        continue;
                    }
                    productList.add(product);
                }

                if (isQueryPackageProduct) {
                    Product[] packageProducts = productService.listPackageProducts();
                    if (packageProducts != null && packageProducts.length > 0) {

                        // Each package is keyed by the itemId of its first product item. All BOMs
                        // are fetched in one listBom call and matched back by goodsItemID, and the
                        // inner break keeps the first match. A package with no matching BOM keeps
                        // its bom field unchanged.
                        long[] goodsItemIds = new long[packageProducts.length];
                        int index = 0;
                        for (Product packageProduct : packageProducts) {
                            goodsItemIds[index++] = packageProduct.productItems[0].itemId;
                        }

                        Bom[] bomArr = productService.listBom(goodsItemIds);
                        for (Product packageProduct : packageProducts) {
                            for (Bom bom : bomArr) {
                                if (packageProduct.productItems[0].itemId == bom.goodsItemID) {
                                    packageProduct.bom = bom;
                                    break;
                                }
                            }
                        }

                        // Package products are appended after the plain ones, so they come last in
                        // the JSON array.
                        Collections.addAll(productList, packageProducts);
                    }
                }

                products = productList.toArray(new Product[]{});

                // The whole list goes into one JSON array in a single cell of column product;
                // readers take row 0.
                matrixCursor = new MatrixCursor(new String[]{"product"});
                MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                rowBuilder.add(JSONArray.toJSONString(products));
                break;
            }

            case 3: {
                // Gives one JSON object, or the empty cursor when no product has that uuid. Either
                // way the case returns early, so the cursor gets no notification URI.
                String uuid = uri.getLastPathSegment();
                Product product = productService.findProduct(uuid);
                if (product != null) {
                    matrixCursor = new MatrixCursor(new String[]{"product"});
                    MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                    rowBuilder.add(com.alibaba.fastjson.JSONObject.toJSONString(product));
                }
                return matrixCursor;
            }

            case 6: {
                String productUUID = uri.getLastPathSegment();
                ArrayList<BeginningInventoryInfo> beginningInventoryInfoList = new ArrayList<>();
                // The service fills the passed list and returns a status. Only status 0 writes a
                // row; otherwise the empty cursor still gets the request URI as its notification
                // URI.
                int result = productService.listProductInitInventoryInfo(productUUID, beginningInventoryInfoList);
                if (result == 0) {
                    matrixCursor = new MatrixCursor(new String[]{"beginningInventoryInfoList"});
                    MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                    rowBuilder.add(JSONArray.toJSONString(beginningInventoryInfoList));
                }
                break;
            }

            case 8: {
                // The bound selection sets the scope. Goods and unit uuid find one unit, wrapped
                // in a one-element array; a goods uuid alone lists that product's units; any other
                // combination lists all units.
                JSONObject jsonObject = SqlArgs.bindColumnValues(selection, selectionArgs);
                String goodsUUID = jsonObject.optString("uuid");
                String unitUUID = jsonObject.optString("unitUUID");
                ProductUnit[] productUnitArray;
                if (!TextUtils.isEmpty(goodsUUID) && !TextUtils.isEmpty(unitUUID)) {
                    productUnitArray = new ProductUnit[]{productService.findProductUnit(goodsUUID, unitUUID)};
                } else if (!TextUtils.isEmpty(goodsUUID) && TextUtils.isEmpty(unitUUID)) {
                    productUnitArray = productService.listProductUnits(goodsUUID);
                } else {
                    productUnitArray = productService.listAllProductUnits();
                }
                // A row is written here whatever the service returned.
                matrixCursor = new MatrixCursor(new String[]{"productUnit"});
                MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                rowBuilder.add(JSONArray.toJSONString(productUnitArray));
                break;
            }

            case 10: {
                // For each item of the SKU, the SKU values from findGoodsSku are joined with '-'
                // and their uuids copied in the same order. Example: values A and B build "-A-B",
                // and substring(1) gives "A-B". Items with no SKU values keep the fields they were
                // loaded with.
                String skuUUID = uri.getLastPathSegment();
                ProductItem[] productArray = productService.listSkuProductItems(skuUUID);
                if (productArray != null && productArray.length > 0) {
                    SKUService skuService = serviceManager.getSkuService();
                    if (skuService != null) {
                        for (ProductItem productItem : productArray) {
                            SKUValue[] skuValues = skuService.findGoodsSku(productItem.goodsSkuUUID).getSkuValues();
                            if (skuValues.length > 0) {
                                String productSkuValue = "";
                                String[] skuUUIDs = new String[skuValues.length];
                                for (int i = 0; i < skuValues.length; i++) {
                                    SKUValue skuValue = skuValues[i];
                                    productSkuValue = productSkuValue + "-" + skuValue.getSkuValue();
                                    skuUUIDs[i] = skuValue.getSkuValueUUID();
                                }
                                productItem.productSkuValue = productSkuValue.substring(1); // 去掉第一个-
                                productItem.skuUUIDs = skuUUIDs;
                            }
                        }
                    }

                    matrixCursor = new MatrixCursor(new String[]{"productItem"});
                    MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                    rowBuilder.add(JSONArray.toJSONString(productArray));
                    // break goes to the shared setNotificationUri. When no items exist, the early
                    // return below gives the empty cursor without a notification URI.
                    break;
                }
                return matrixCursor;
            }

            case 11: {
                String unitUUID = uri.getLastPathSegment();
                // Same shape as the SKU case, but the items are serialized as loaded, with no SKU
                // labels added.
                ProductItem[] productArray = productService.listUnitProductItems(unitUUID);
                if (productArray != null && productArray.length > 0) {
                    matrixCursor = new MatrixCursor(new String[]{"productItem"});
                    MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                    rowBuilder.add(JSONArray.toJSONString(productArray));
                    break;
                }
                return matrixCursor;
            }

            case 12: {
                boolean isQueryProductItem = false;
                if (selection != null) {
                    JSONObject jsonObject = SqlArgs.bindColumnValues(selection, selectionArgs);
                    // isQueryProductItem is passed to listCuisines and also decides whether SKU
                    // labels are built below.
                    isQueryProductItem = jsonObject.optBoolean("isQueryProductItem", false);
                }

                ProductCondition productCondition = new ProductCondition();

                Cuisine[] cuisines = productService.listCuisines(isQueryProductItem, true, productCondition);
                if (cuisines == null) {
                    return matrixCursor;
                }

                if (isQueryProductItem) {
                    // Cuisine values are read through the Product type. Skipping isSKUHidden
                    // cuisines, each item appends '-' plus every SKU value to the productSkuValue
                    // the service set, then drops the first character. From "" with values A and B
                    // this gives "-A-B", then "A-B".
                    for (Product cuisine : cuisines) {
                        if (cuisine.isSKUHidden) {
                            continue;
                        }
                        for (ProductItem productItem : cuisine.productItems) {
                            for (SKUValue skuValue : productItem.skuValues) {
                                productItem.productSkuValue = productItem.productSkuValue + "-";
                                productItem.productSkuValue = productItem.productSkuValue + skuValue.getSkuValue();
                            }
                            productItem.productSkuValue = productItem.productSkuValue.substring(1); // 去掉第一个-
                        }
                    }
                }

                matrixCursor = new MatrixCursor(new String[]{"product"});
                MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                rowBuilder.add(JSONArray.toJSONString(cuisines));
                break;
            }

            case 13: {
                // Unlike the product lookup, a missing cuisine still yields one row, holding an
                // empty string, so callers always get a row.
                String cuisineUUID = uri.getLastPathSegment();
                Cuisine cuisine = productService.findCuisine(cuisineUUID);
                matrixCursor = new MatrixCursor(new String[]{"cuisine"});
                MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                if (cuisine != null) {
                    rowBuilder.add(com.alibaba.fastjson.JSONObject.toJSONString(cuisine));
                } else {
                    rowBuilder.add("");
                }
                break;
            }

            case 15: {
                // Lists all cuisines with their items. A null result writes an empty string
                // instead of a JSON array.
                Cuisine[] cuisines = productService.listCuisines(true, true, new ProductCondition());
                matrixCursor = new MatrixCursor(new String[]{"cuisine"});
                MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();

                if (cuisines != null) {
                    rowBuilder.add(com.alibaba.fastjson.JSONObject.toJSONString(cuisines));
                } else {
                    rowBuilder.add("");
                }
                break;
            }

            case 16: {
                // queryItemIds is a comma-separated list of goods item ids. Each part that is not
                // a number becomes 0, so "12,x,30" gives [12, 0, 30]. With no selection, "" splits
                // into one empty part and gives [0].
                String queryItemIds = "";
                if (selection != null) {
                    JSONObject jsonObject = SqlArgs.bindColumnValues(selection, selectionArgs);
                    queryItemIds = jsonObject.optString("queryItemIds", "");
                }
                String[] itemIds = queryItemIds.split(",");
                long[] goodsItemIds = new long[itemIds.length];
                for (int i = 0; i < itemIds.length; i++) {
                    String itemId = itemIds[i];
                    long itemIdLong;
                    try {
                        itemIdLong = Long.parseLong(itemId);
                    } catch (NumberFormatException e) {
                        itemIdLong = 0L;
                    }
                    goodsItemIds[i] = itemIdLong;
                }
                Bom[] bomArr = productService.listBom(goodsItemIds);
                matrixCursor = new MatrixCursor(new String[]{"bom"});
                MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                if (bomArr != null) {
                    rowBuilder.add(com.alibaba.fastjson.JSONObject.toJSONString(bomArr));
                } else {
                    rowBuilder.add("");
                }
                break;
            }

            case 17: {
                // A null or empty package list writes an empty string rather than "[]".
                Product[] productArr = productService.listPackageProducts();
                matrixCursor = new MatrixCursor(new String[]{"product"});
                MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                if (productArr != null && productArr.length > 0) {
                    rowBuilder.add(JSONArray.toJSONString(productArr));
                } else {
                    rowBuilder.add("");
                }
                break;
            }

            case 19: {
                // 被使用了的商品的uuid; the cursor follows the bills, which make a product used.
                matrixCursor = new MatrixCursor(new String[]{"uuid"});
                // A product counts as used when the service says it cannot be deleted. That check
                // runs once per product, and each used product gives one row; with none, the
                // cursor has zero rows.
                for (Product product : productService.listAllProducts()) {
                    if (!productService.canProductBeDeleted(product.getUuid())) {
                        matrixCursor.newRow().add(product.getUuid());
                    }
                }
                // This case returns early, so the shared setNotificationUri at the end never
                // replaces the manifests URI with the request URI.
                matrixCursor.setNotificationUri(context.getContentResolver(), ProviderContracts.Manifests.getManifestsUri(packageName));
                return matrixCursor;
            }

            case 18: {
                // Returns cuisines and sellable products together in one two-column row.
                boolean isQueryPackageProduct = false;
                if (selection != null) {
                    JSONObject jsonObject = SqlArgs.bindColumnValues(selection, selectionArgs);
                    isQueryPackageProduct = jsonObject.optBoolean("isQueryPackageProduct", false);
                }
                ProductCondition productCondition = new ProductCondition();
                Product[] products;

                List<Product> mergedList = new ArrayList<>();

                List<Product> singleList = new ArrayList<>();

                // listCuisines gets the fresh condition before saleFlag is set to 0, so only the
                // product query is limited by saleFlag. Swapping these steps would pass saleFlag 0
                // to listCuisines as well.
                Cuisine[] cuisines = productService.listCuisines(true, true, productCondition);

                productCondition.saleFlag = 0;
                products = productService.listProductsByCondition(true, true, productCondition);
                List<Long> goodsItemIdList = new ArrayList<>();

                // With isQueryPackageProduct, the first item ids of package products are collected
                // and products keeps every product. Otherwise only non-package products go into
                // singleList.
                for (Product product : products) {
                    if (isQueryPackageProduct) {
                        if ("套餐商品".equals(product.domain)) {
                            goodsItemIdList.add(product.productItems[0].itemId);
                        }
                    } else if (!"套餐商品".equals(product.domain)) {
                        singleList.add(product);
                    }
                }

                if (isQueryPackageProduct && goodsItemIdList.size() > 0) {
                    long[] goodsItemIds = new long[goodsItemIdList.size()];
                    int index = 0;
                    for (Long itemId : goodsItemIdList) {
                        goodsItemIds[index++] = itemId;
                    }

                    // BOMs are attached to package products in place, matched by goodsItemID with
                    // the first match kept, as in the product list case.
                    Bom[] bomArr = productService.listBom(goodsItemIds);

                    for (Product product : products) {
                        if ("套餐商品".equals(product.domain)) {
                            for (Bom bom : bomArr) {
                                if (product.productItems[0].itemId == bom.goodsItemID) {
                                    product.bom = bom;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (isQueryPackageProduct) {
                    Collections.addAll(mergedList, products);
                } else {
                    mergedList.addAll(singleList);
                }
                // Column cuisine holds the cuisine array. Column product holds either the full
                // product array with BOMs attached or only the non-package list.
                matrixCursor = new MatrixCursor(new String[]{"cuisine", "product"});
                MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                rowBuilder.add(JSONArray.toJSONString(cuisines));
                if (isQueryPackageProduct) {
                    rowBuilder.add(JSONArray.toJSONString(products));
                } else {
                    rowBuilder.add(JSONArray.toJSONString(singleList));
                }
                break;
            }

            default:
                break;
        }
        // Cases that break, including default, reach this line, so their cursor is watched at the
        // request URI; the early returns above skip it.
        matrixCursor.setNotificationUri(context.getContentResolver(), uri);
        return matrixCursor;
    }

    @Override
    public Uri insertInternal(ServiceManager serviceManager, Uri uri, ContentValues values) {
        // Null is returned both for a null ServiceManager and for any failed or unhandled insert,
        // so callers cannot tell these apart.
        if (serviceManager == null) {
            return null;
        }

        ProductService productService = serviceManager.getProductService();
        int match = uriMatcher.match(uri);
        Uri insertedUri = null;

        switch (match) {
            case 1: {
                // A product is inserted only when values carries beginningInventoryInfoList as a
                // JSON array string. Without that key nothing is inserted and null is returned.
                if (values.containsKey("beginningInventoryInfoList")) {
                    List<BeginningInventoryInfo> beginningInventoryInfoList =
                            JSONArray.parseArray(
                                    values.getAsString("beginningInventoryInfoList"),
                                    BeginningInventoryInfo.class);
                    Product product = ModelValues.parseProductFields(values);
                    int result = productService.insertProductWithBeginningInfos(product,
                            beginningInventoryInfoList);
                    if (result == 0) {
                        ChangeCounter.addSettingsChange(1);
                        // The id read from product after the insert is appended to the products
                        // directory URI, so id 42 gives that URI plus "/42".
                        int productId = product.getId();
                        context.getContentResolver().notifyChange(ProviderContracts.Products.getProductsUri(packageName), null);
                        context.getContentResolver().notifyChange(ProviderContracts.Manifests.getManifestsUri(packageName), null);
                        context.getContentResolver().notifyChange(ProviderContracts.Inventory.getInventoryUri(packageName), null);
                        insertedUri = ContentUris.withAppendedId(
                                ProviderContracts.Products.getProductsDirUri(packageName),
                                productId
                        );
                    }
                }
                break;
            }

            case 4: {
                // Unlike the product insert, success returns the request URI itself and notifies
                // no observer.
                String goodsUUID = values.getAsString("productSKUUUID");
                String skuValueUUID = values.getAsString("skuValueUUID");

                if (!TextUtils.isEmpty(goodsUUID) && !TextUtils.isEmpty(skuValueUUID)) {
                    SKUService skuService = serviceManager.getSkuService();
                    int result = skuService.insertGoodsSku(goodsUUID, skuValueUUID);
                    if (result == 0) {
                        ChangeCounter.addSettingsChange(1);
                        insertedUri = uri;
                    }
                }
                break;
            }
            case 8: {
                ProductUnit productUnit = ModelValues.parseProductUnit(values);
                // Requires goodsUUID. Success notifies the secondary-unit URI and returns the
                // request URI.
                if (!TextUtils.isEmpty(productUnit.goodsUUID)) {
                    int result = productService.insertProductUnit(productUnit);
                    if (result == 0) {
                        ChangeCounter.addSettingsChange(1);
                        context.getContentResolver().notifyChange(ProviderContracts.Products.getSecondaryUnitUri(packageName), null);
                        insertedUri = uri;
                    }
                }
                break;
            }

            case 9: {
                // Calls the same saveProductItem as the update path. Here success also notifies
                // both cuisine URIs, besides the product list.
                ProductItem productItem = ModelValues.parseProductItem(values);
                if (!TextUtils.isEmpty(productItem.goodsUUID)) {
                    int result = productService.saveProductItem(productItem);
                    if (result == 0) {
                        ChangeCounter.addSettingsChange(1);
                        ContentResolver contentResolver = context.getContentResolver();
                        contentResolver.notifyChange(ProviderContracts.Products.getProductsUri(packageName), null);
                        contentResolver.notifyChange(ProviderContracts.Products.getCuisineUri(packageName), null);
                        contentResolver.notifyChange(ProviderContracts.Products.getAllCuisineUri(packageName), null);
                        insertedUri = uri;
                    }
                }
                break;
            }

            case 12: {
                Cuisine cuisine = ModelValues.parseCuisine(values);
                // Success refreshes the products, cuisine and all-cuisine URIs, as the cuisine
                // update does.
                int result = productService.insertCuisine(cuisine);
                if (result == 0) {
                    ChangeCounter.addSettingsChange(1);
                    ContentResolver contentResolver = context.getContentResolver();
                    contentResolver.notifyChange(ProviderContracts.Products.getProductsUri(packageName), null);
                    contentResolver.notifyChange(ProviderContracts.Products.getCuisineUri(packageName), null);
                    contentResolver.notifyChange(ProviderContracts.Products.getAllCuisineUri(packageName), null);
                    insertedUri = uri;
                }
                break;
            }

            case 16: {
                // The parsed BOM list is turned into an array and saved in one call. Success
                // notifies only the product list.
                List<Bom> bomList = ModelValues.parseBomList(values);
                int result = productService.saveBom(bomList.toArray(new Bom[bomList.size()]));
                if (result == 0) {
                    ChangeCounter.addSettingsChange(1);
                    context.getContentResolver().notifyChange(ProviderContracts.Products.getProductsUri(packageName), null);
                    insertedUri = uri;
                }
                break;
            }

            case 17: {
                // Needs both a product and a BOM parsed from the same values. On success this case
                // adds nothing to ChangeCounter, and it notifies the request URI itself along with
                // the products URI.
                Product product = ModelValues.parseNullableProduct(values);
                Bom bom = ModelValues.parseBom(values);
                if (product != null && bom != null) {
                    int result = productService.insertPackageProduct(product, bom);
                    if (result == 0) {
                        context.getContentResolver().notifyChange(ProviderContracts.Products.getProductsUri(packageName), null);
                        context.getContentResolver().notifyChange(uri, null);
                        insertedUri = uri;
                    }
                }
                break;
            }

            default:
                break;
        }
        // Holds the inserted product's Uri, the request URI for the other handled cases, or null
        // when nothing was inserted.
        return insertedUri;
    }
}
