package com.melvaren.lib.modservice.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.alibaba.fastjson.JSONArray;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.WarehouseService;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.lib.modservice.cursor.ChangeCounter;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;

/**
 * 仓库
 */

public class WarehouseProvider extends BaseServiceProvider {

    /**
     * The uriMatcher field below is set before this body runs, because Java runs field
     * initializers right after super(context) returns, so the addURI calls work despite the
     * declaration order.
     */
    public WarehouseProvider(Context context, String authority) {
        super(context);
        uriMatcher.addURI(authority, "warehouses", 1);
        // The id path uses the singular warehouse prefix, so a URI such as warehouses/id/5 matches
        // neither code.
        uriMatcher.addURI(authority, "warehouse/id/*", 2);
    }

    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public int match(Uri uri) {
        return uriMatcher.match(uri);
    }

    /**
     * Modifies the warehouse parsed from the values and returns 1 on success or 0 otherwise; a
     * null ServiceManager returns -1 instead.
     */
    @Override
    protected int updateInternal(ServiceManager serviceManager, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (serviceManager == null) {
            return -1;
        }

        WarehouseService warehouseService = serviceManager.getWarehouseService();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                if (warehouseService.modifyWarehouse(ModelValues.parseWarehouse(values)) == 0) {
                    ContentResolver resolver = context.getContentResolver();
                    resolver.notifyChange(ProviderContracts.Warehouses.getWarehousesUri(packageName), null);

                    count = 1;
                }
                break;
            default:
                break;
        }

        if (count > 0) {
            ChangeCounter.addSettingsChange(1);
        }

        return count;
    }

    /**
     * Deletes one warehouse by numeric id and returns 1 on success, 0 when nothing was deleted,
     * and -1 for a null ServiceManager.
     */
    @Override
    protected int deleteInternal(ServiceManager serviceManager, Uri uri, String selection, String[] selectionArgs) {
        if (serviceManager == null) {
            return -1;
        }

        WarehouseService warehouseService = serviceManager.getWarehouseService();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case 2:
                // delete starts at -1, so a warehouse that isDeletable rejects, e.g. id 7, leaves
                // count at 0 and sends no notification.
                long delete = -1;
                // The * pattern accepts any text, so a non-numeric last segment makes
                // Long.parseLong throw NumberFormatException.
                long warehouseId = Long.parseLong(uri.getLastPathSegment());
                if (warehouseService.isDeletable(warehouseId)) {
                    delete = warehouseService.removeWarehouse(warehouseId);
                }
                if (delete == 0) {
                    ContentResolver resolver = context.getContentResolver();
                    resolver.notifyChange(ProviderContracts.Warehouses.getWarehousesUri(packageName), null);

                    count = 1;
                }
                break;
            default:
                break;
        }

        if (count > 0) {
            ChangeCounter.addSettingsChange(1);
        }
        return count;
    }

    /**
     * Returns warehouses as JSON in a single row, either the whole list or one item by id.
     */
    @Override
    protected Cursor queryInternal(ServiceManager serviceManager, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = new MatrixCursor(new String[0]);

        if (serviceManager == null) {
            return cursor;
        }

        WarehouseService warehouseService = serviceManager.getWarehouseService();
        // Both branches use one warehouse column holding a JSON array, so list and item results
        // share the same shape for clients.
        String[] columns = new String[]{"warehouse"};

        switch (uriMatcher.match(uri)) {
            case 1:
                Warehouse[] warehouses = warehouseService.getWarehouses();
                // A null or empty list returns the zero-column cursor without a notification URI.
                if (warehouses == null || warehouses.length == 0) {
                    return cursor;
                }

                cursor = new MatrixCursor(columns);
                MatrixCursor.RowBuilder rowBuilder = ((MatrixCursor) cursor).newRow();
                rowBuilder.add(JSONArray.toJSONString(warehouses));
                break;
            case 2:
                long warehouseId = Long.parseLong(uri.getLastPathSegment());
                Warehouse warehouse = warehouseService.getWarehouse(warehouseId);

                cursor = new MatrixCursor(columns);
                rowBuilder = ((MatrixCursor) cursor).newRow();
                // The single warehouse is wrapped in a one-element array to keep the same JSON
                // shape as the list.
                rowBuilder.add(JSONArray.toJSONString(new Warehouse[]{warehouse}));
                break;
            default:
                break;
        }

        // The collection URI is used instead of the query URI because the write methods notify
        // only that URI, so item cursors also learn of changes.
        Uri notificationUri = ProviderContracts.Warehouses.getWarehousesUri(packageName);
        cursor.setNotificationUri(context.getContentResolver(), notificationUri);

        return cursor;
    }

    /**
     * Inserts a parsed warehouse and returns a URI ending with its warehouseID, or null on
     * failure, a null ServiceManager or an unmatched URI.
     */
    @Override
    protected Uri insertInternal(ServiceManager serviceManager, Uri uri, ContentValues values) {
        Uri resultUri = null;

        if (serviceManager == null) {
            return resultUri;
        }

        WarehouseService warehouseService = serviceManager.getWarehouseService();

        switch (uriMatcher.match(uri)) {
            case 1:
                Warehouse warehouse = ModelValues.parseWarehouse(values);
                if (warehouseService.insertWarehouse(warehouse) == 0) {
                    // The id is read only after insertWarehouse returns 0, so it is the value the
                    // object holds at that point.
                    long id = warehouse.warehouseID;
                    ChangeCounter.addSettingsChange(1);

                    ContentResolver resolver = context.getContentResolver();
                    resolver.notifyChange(ProviderContracts.Warehouses.getWarehousesUri(packageName), null);

                    // The result URI appends the id to getWarehouseUri, not to the collection URI
                    // notified above.
                    Uri warehouseUri = ProviderContracts.Warehouses.getWarehouseUri(packageName);
                    resultUri = ContentUris.withAppendedId(warehouseUri, id);
                }
                break;
            default:
                break;
        }

        return resultUri;
    }
}
