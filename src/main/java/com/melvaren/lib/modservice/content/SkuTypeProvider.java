/*
 * Lets content-provider callers list, batch-save, delete and insert product SKU types through the
 * SKU service. The matcher decides which branch of each method runs, and every method first checks
 * the ServiceManager handed in by BaseServiceProvider. Batch updates read numbered keys from one
 * ContentValues and save one SKUType per number. Deletes work by UUID and are gated by
 * canSkuTypeBeDeleted. Inserts either build a type from the name alone and then look up its UUID,
 * or parse a full type. Successful writes add one to ChangeCounter.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.melvaren.lib.modcore.SKUService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modservice.cursor.ChangeCounter;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;

/**
 * Description：商品SKU类型提供类
 */
public class SkuTypeProvider extends BaseServiceProvider {

    /**
     * Registers codes 1 to 4. Update and query act only on 1, delete only on 3 and insert on 1 and
     * 4, so code 2 reaches only default branches.
     */
    private UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    public SkuTypeProvider(Context context, String authority) {
        super(context);

        matcher.addURI(authority, "skuTypes", 1);
        // Code 4 uses the singular "skuType/item/" path, unlike the "skuTypes" paths of the other
        // codes.
        matcher.addURI(authority, "skuType/item/", 4);
        matcher.addURI(authority, "skuTypes/#", 2);
        matcher.addURI(authority, "skuTypes/uuid/*", 3);
    }

    @Override
    public int match(Uri uri) {
        return matcher.match(uri);
    }

    @Override
    public int updateInternal(ServiceManager service, Uri uri, ContentValues values, String selection, String[]
            selectionArgs) {
        // With no service, update, delete and query report -1, -1 and an empty cursor
        // respectively.
        if (service == null) {
            return -1;
        }

        // Counts saved types; it becomes -1001 when the batch saves none.
        int insertedRow = 0;
        int matchedUri = matcher.match(uri);

        SKUService skuService = service.getSkuService();

        switch (matchedUri) {
            case 1:
                // Entry 0 uses unsuffixed keys and entry n uses keys ending in n. For example,
                // skuTypeUUID, skuTypeUUID1 and skuTypeUUID3 produce two saves, because the loop
                // stops at the first missing index, here 2.
                for (int index = 0; ; ++index) {
                    String suffix = "";

                    if (index != 0) {
                        suffix = String.valueOf(index);
                    }

                    SKUType skuType = new SKUType();

                    // 判断是否存在商品SKU类型UUID
                    if (values.containsKey("skuTypeUUID" + suffix)) {
                        skuType.setSkuTypeUUID(values.getAsString("skuTypeUUID" + suffix));
                    } else {
                        // This break leaves the for loop, not the switch; a missing UUID key is
                        // the only way the batch ends.
                        break;
                    }

                    // 判断是否存在商品SKU类型名
                    if (values.containsKey("skuTypeName" + suffix)) {
                        // Name and sort index are optional, and an absent key leaves that field as
                        // the new SKUType has it.
                        skuType.setSkuTypeName(values.getAsString("skuTypeName" + suffix));
                    }

                    // 判断是否存在商品SKU类型排序序号
                    if (values.containsKey("skuSortIndex" + suffix)) {
                        skuType.setSkuSortIndex(values.getAsInteger("skuSortIndex" + suffix));
                    }

                    // Each entry is saved on its own, and a failed save does not stop the rest of
                    // the batch.
                    int status = skuService.saveSkuType(skuType);

                    if (status == 0) {
                        ++insertedRow;
                    }
                }

                if (insertedRow == 0) {
                    // -1001 covers both an empty batch (no unsuffixed skuTypeUUID) and a batch in
                    // which every save failed.
                    insertedRow = -1001;
                }
                break;

            default:
                break;
        }

        // The settings change count grows by one per call, however many types were saved.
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
        String skuTypeUUID;
        int matchedUri = matcher.match(uri);

        SKUService skuService = service.getSkuService();

        switch (matchedUri) {
            case 3:
                // For "skuTypes/uuid/<uuid>" the last path segment is the type UUID.
                skuTypeUUID = uri.getLastPathSegment();

                // The service is asked before removal. A refusal gives -1003, and a removal that
                // returns non-zero leaves 0.
                if (skuService.canSkuTypeBeDeleted(skuTypeUUID)) {
                    int status = skuService.removeSkuType(skuTypeUUID);

                    if (status == 0) {
                        ++deletedRow;
                    }
                } else {
                    deletedRow = -1003;
                }

                break;

            default:
                // Any URI other than code 3 deletes nothing and returns 0.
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
        // Starts as a zero-column cursor, so unmatched URIs and null lists yield no columns and no
        // rows.
        MatrixCursor matrixCursor = new MatrixCursor(new String[0]);

        if (service == null) {
            matrixCursor.setNotificationUri(context.getContentResolver(), uri);

        } else {
            int matchedUri = matcher.match(uri);

            SKUService skuService = service.getSkuService();

            switch (matchedUri) {
                case 1:
                    SKUType[] skuTypes = skuService.listAllSkuTypes();

                    if (skuTypes == null) {
                        // A null list returns without a notification URI, unlike the other empty
                        // paths.
                        return matrixCursor;
                    }

                    // The row values below are added in this column order.
                    matrixCursor = new MatrixCursor(new String[]{"_id", "skuTypeUUID", "skuTypeName",
                            "skuSortIndex"});


                    for (SKUType skuType : skuTypes) {
                        MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                        rowBuilder.add(skuType.getID());
                        rowBuilder.add(skuType.getSkuTypeUUID());
                        rowBuilder.add(skuType.getSkuTypeName());
                        rowBuilder.add(skuType.getSkuSortIndex());
                    }

                    matrixCursor.setNotificationUri(context.getContentResolver(), uri);
                    break;

                default:
                    // Unmatched URIs still get a watched empty cursor.
                    matrixCursor.setNotificationUri(context.getContentResolver(), uri);
                    break;
            }
        }

        return matrixCursor;
    }

    @Override
    public Uri insertInternal(ServiceManager service, Uri uri, ContentValues values) {
        if (service == null) {
            return null;
        }

        // Stays null unless the code-1 insert succeeds.
        Uri resultUri = null;
        int matchedUri = matcher.match(uri);

        SKUService skuService = service.getSkuService();

        switch (matchedUri) {
            case 1:
                // 只设置商品SKU类型名
                SKUType skuType = new SKUType();

                // 判断是否存在商品SKU类型名
                if (values.containsKey("skuTypeName")) {
                    skuType.setSkuTypeName(values.getAsString("skuTypeName"));
                }

                int status = skuService.insertSkuType(skuType);

                if (status == 0) {
                    // 设置信息发生修改
                    ChangeCounter.addSettingsChange(1);

                    // The new UUID is found by name from the full list. The first type with an
                    // equal name wins, so with two types named "Size" the earlier listed one is
                    // returned. With no match an empty segment is appended.
                    String skuTypeUUID = "";

                    // 按名称查找新插入的商品SKU类型的UUID
                    SKUType[] skuTypes = skuService.listAllSkuTypes();

                    for (int i = 0; i < skuTypes.length; ++i) {
                        // The comparison accepts a null name, which occurs when "skuTypeName"
                        // was not supplied.
                        if (TextUtils.equals(skuType.getSkuTypeName(), skuTypes[i].getSkuTypeName())) {
                            skuTypeUUID = skuTypes[i].getSkuTypeUUID();
                            break;
                        }
                    }

                    // For example, a found UUID u gives the SKU types directory URI with "/u"
                    // appended.
                    resultUri = Uri.withAppendedPath(ProviderContracts.SkuTypes.getSkuTypesDirUri(packageName),
                            skuTypeUUID);
                }

                break;

            case 4:
                // Here the whole type is parsed from the values and the skuTypes URI is notified
                // on success, but resultUri stays null on either outcome.
                status = skuService.insertSkuType(ModelValues.parseSkuType(values));

                if (status == 0) {
                    // 设置信息发生修改
                    ChangeCounter.addSettingsChange(1);

                    // 通知SKU类型视图内容发生改变
                    context.getContentResolver().notifyChange(ProviderContracts
                            .SkuTypes.getSkuTypesUri(context.getPackageName()), null);
                }

                break;

            default:
                break;
        }

        return resultUri;
    }
}
