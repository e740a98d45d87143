/*
 * Exposes product SKU values to content-provider callers through the SKU service. Writes go
 * through code 1: update saves and insert creates a value parsed by ModelValues, and both need a
 * type UUID and a value. Deletes use a value UUID and are gated by canSkuValueBeDeleted. Query
 * code 1 lists product SKU UUIDs, while codes 4 and 5 collect SKUValue arrays and shape them into
 * one shared five-column cursor. Successful writes add one to ChangeCounter.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.melvaren.lib.modcore.SKUService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.ProductSKU;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.cursor.ChangeCounter;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;

/**
 * Description：商品SKU值提供类
 */
public class SkuValueProvider extends BaseServiceProvider {

    /**
     * Registers codes 1 to 5. Code 2 is handled by no method here and gets only default results.
     */
    private UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    public SkuValueProvider(Context context, String authority) {
        super(context);

        matcher.addURI(authority, "skuValues", 1);
        matcher.addURI(authority, "skuValues/#", 2);
        matcher.addURI(authority, "skuValues/uuid/*", 3);
        matcher.addURI(authority, "skuValues/typeUUID/*", 4);
        matcher.addURI(authority, "skuValues/productSKUUUID/*", 5);
    }

    @Override
    public int match(Uri uri) {
        return matcher.match(uri);
    }

    @Override
    public int updateInternal(ServiceManager service, Uri uri, ContentValues values, String selection, String[]
            selectionArgs) {
        if (service == null) {
            // With no service the update reports -1.
            return -1;
        }

        int insertedRow = 0;
        int matchedUri = matcher.match(uri);

        SKUService skuService = service.getSkuService();

        switch (matchedUri) {
            case 1:
                SKUValue skuValue = ModelValues.parseSkuValue(values);

                // skuValue中必须存在商品SKU类型UUID和商品SKU值
                if (TextUtils.isEmpty(skuValue.getSkuTypeUUID()) || TextUtils.isEmpty(skuValue.getSkuValue())) {
                    insertedRow = -1001;
                    break;
                }

                // Status 0 counts as one saved row, and any other status leaves 0.
                int status = skuService.saveSkuValue(skuValue);

                if (status == 0) {
                    ++insertedRow;
                }

                break;

            default:
                break;
        }

        // One settings change is counted per successful save.
        if (insertedRow > 0) {
            // 设置信息发生修改
            ChangeCounter.addSettingsChange(1);
        }
        return insertedRow;
    }

    @Override
    public int deleteInternal(ServiceManager service, Uri uri, String selection, String[] selectionArgs) {
        if (service == null) {
            return -1;
        }

        int deletedRow = 0;
        String skuValueUUID;
        int matchedUri = matcher.match(uri);

        SKUService skuService = service.getSkuService();

        switch (matchedUri) {
            case 3:
                // For "skuValues/uuid/<uuid>" the last path segment is the value UUID.
                skuValueUUID = uri.getLastPathSegment();

                // A refusal from canSkuValueBeDeleted gives -1003, and a failed removal leaves 0.
                if (skuService.canSkuValueBeDeleted(skuValueUUID)) {
                    int status = skuService.removeSkuValue(skuValueUUID);

                    if (status == 0) {
                        ++deletedRow;
                    }
                } else {
                    deletedRow = -1003;
                }

                break;

            default:
                break;
        }

        if (deletedRow > 0) {
            // 设置信息发生修改
            ChangeCounter.addSettingsChange(1);
        }
        return deletedRow;
    }

    @Override
    public Cursor queryInternal(ServiceManager service, Uri uri, String[] projection, String selection, String[]
            selectionArgs, String sortOrder) {
        // Zero-column cursor returned when nothing is found, and also watched when the service is
        // missing.
        MatrixCursor matrixCursor = new MatrixCursor(new String[0]);

        if (service == null) {
            matrixCursor.setNotificationUri(context.getContentResolver(), uri);

        } else {
            int matchedUri = matcher.match(uri);

            SKUValue[] skuValues = null;

            SKUService skuService = service.getSkuService();

            switch (matchedUri) {
                case 1:
                    // Code 1 lists product SKUs rather than values. It fills a one-column cursor
                    // and returns early, so that cursor gets no notification URI.
                    ProductSKU[] productSKUs = skuService.listAllGoodsSkus();

                    if (productSKUs == null) {
                        return matrixCursor;
                    }

                    matrixCursor = new MatrixCursor(new String[]{"productSkuUUID"});

                    for (ProductSKU productSKU : productSKUs) {
                        MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                        rowBuilder.add(productSKU.getGoodsSKUUUID());
                    }

                    return matrixCursor;

                case 4:
                    String skuTypeUUID = uri.getLastPathSegment();

                    // Code 4 lists the values for the type UUID taken from the last path segment.
                    skuValues = skuService.listSkuValuesByType(skuTypeUUID);

                    if (skuValues == null) {
                        return matrixCursor;
                    }

                    // 若SKU值缺少SKU类型UUID，则使用uri中的skuTypeUUID填入
                    for (SKUValue skuValue : skuValues) {
                        if (TextUtils.isEmpty(skuValue.getSkuTypeUUID())) {
                            skuValue.setSkuTypeUUID(skuTypeUUID);
                        }
                    }
                    break;

                case 5:
                    String productSKUUUID = uri.getLastPathSegment();

                    ProductSKU productSKU = skuService.findGoodsSku(productSKUUUID);

                    // An unknown product SKU leaves skuValues null, so the caller gets the
                    // zero-column cursor, which still watches a URI.
                    if (productSKU != null) {
                        skuValues = productSKU.getSkuValues();
                    }

                    break;

                default:
                    break;
            }

            if (skuValues != null) {
                // Codes 4 and 5 share this layout, with row values added in column order.
                matrixCursor = new MatrixCursor(new String[]{"_id", "valueUUID", "value", "typeUUID", "type"});

                for (SKUValue skuValue : skuValues) {
                    MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();

                    rowBuilder.add(skuValue.getID());
                    rowBuilder.add(skuValue.getSkuValueUUID());
                    rowBuilder.add(skuValue.getSkuValue());
                    rowBuilder.add(skuValue.getSkuTypeUUID());
                    rowBuilder.add(skuValue.getSkuType());
                }
            }

            // Code-5 rows come from a product SKU, so the cursor watches the products SKU URI;
            // code 4 and other URIs watch the SKU values URI.
            if (matcher.match(uri) == 5) {
                matrixCursor.setNotificationUri(context.getContentResolver(), ProviderContracts.Products.getSkusUri
                        (context.getPackageName()));

            } else {
                matrixCursor.setNotificationUri(context.getContentResolver(), ProviderContracts.SkuValues
                        .getSkuValuesUri(context.getPackageName()));
            }
        }

        return matrixCursor;
    }

    @Override
    public Uri insertInternal(ServiceManager service, Uri uri, ContentValues values) {
        if (service == null) {
            return null;
        }

        Uri resultUri = null;
        int matchedUri = matcher.match(uri);

        SKUService skuService = service.getSkuService();

        switch (matchedUri) {
            case 1:
                // The same validation as update applies; an invalid value leaves resultUri null.
                SKUValue skuValue = ModelValues.parseSkuValue(values);

                // skuValue中必须存在商品SKU类型UUID和商品SKU值
                if (TextUtils.isEmpty(skuValue.getSkuTypeUUID()) || TextUtils.isEmpty(skuValue.getSkuValue())) {
                    break;
                }

                int status = skuService.insertSkuValue(skuValue);

                if (status == 0) {
                    // 设置信息发生修改
                    ChangeCounter.addSettingsChange(1);

                    // The ID is read back from the same object passed to insertSkuValue. An ID of
                    // 12, for example, gives the SKU values directory URI with "/12" appended.
                    int skuValueID = skuValue.getID();

                    resultUri = ContentUris.withAppendedId(ProviderContracts.SkuValues
                            .getSkuValuesDirUri(packageName), skuValueID);
                }

                break;

            default:
                break;
        }

        return resultUri;
    }
}
