/*
 * Manages table types, table regions and dining tables through the DiningTableService. Collection
 * paths (tableType, tableRegion, diningTable) take updates, inserts and list queries. Their id
 * paths take deletes and, for dining tables, a lookup by id. Models are built from ContentValues
 * with ModelValues, and query results go back as one row holding a JSON array string. Each
 * successful write bumps the settings change counter and notifies observers of the collection URI
 * it touched.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.alibaba.fastjson.JSONArray;
import com.melvaren.lib.modcore.DiningTableService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.TableRegion;
import com.melvaren.lib.modcore.model.TableType;
import com.melvaren.lib.modservice.cursor.ChangeCounter;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;

public class DiningTableHandler extends BaseServiceProvider {

    /**
     * Odd codes are the collection paths and even codes are the id paths under them. The switches
     * below rely on this pairing.
     */
    private UriMatcher uriMatcher;

    public DiningTableHandler(Context context, String type) {
        super(context);
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(type, "tableType", 1);
        uriMatcher.addURI(type, "tableType/id/*", 2);
        uriMatcher.addURI(type, "tableRegion", 3);
        uriMatcher.addURI(type, "tableRegion/id/*", 4);
        uriMatcher.addURI(type, "diningTable", 5);
        uriMatcher.addURI(type, "diningTable/id/*", 6);
    }

    @Override
    public int match(Uri uri) {
        return uriMatcher.match(uri);
    }

    @Override
    protected int updateInternal(ServiceManager m, Uri uri, ContentValues values, String where, String[] args) {
        // A null manager gives -1, unlike the 0 returned for a failed or unmatched update.
        if (m == null) {
            return -1;
        }
        DiningTableService service = m.getDiningTableService();
        switch (uriMatcher.match(uri)) {
            case 1: // 1.更新餐桌类型
                // Types and regions are updated through the same save methods as inserts. Dining
                // tables use modifyDiningTable here and insertDiningTable on insert.
                int result = service.saveTableType(ModelValues.parseTableType(values));
                if (result == 0) {
                    //刷新变更数据计数器
                    ChangeCounter.addSettingsChange(1);
                    ContentResolver resolver = context.getContentResolver();
                    Uri subUri = ProviderContracts.Tables.getTableTypeUri(packageName);
                    resolver.notifyChange(subUri, null);
                    return 1;
                }
                break;
            case 3: // 2.更新餐桌区域
                result = service.saveTableRegion(ModelValues.parseTableRegion(values));
                if (result == 0) {
                    //刷新变更数据计数器
                    ChangeCounter.addSettingsChange(1);
                    ContentResolver resolver = context.getContentResolver();
                    Uri subUri = ProviderContracts.Tables.getTableRegionUri(packageName);
                    resolver.notifyChange(subUri, null);
                    return 1;
                }
                break;
            case 5: // 3.更新餐桌
                result = service.modifyDiningTable(ModelValues.parseDiningTable(values));
                if (result == 0) {
                    //刷新变更数据计数器
                    ChangeCounter.addSettingsChange(1);
                    ContentResolver resolver = context.getContentResolver();
                    Uri subUri = ProviderContracts.Tables.getDiningTableUri(packageName);
                    resolver.notifyChange(subUri, null);
                    return 1;
                }
                break;
            default:
                break;
        }
        // Reached when the service returned non-zero or the URI is not a collection path.
        return 0;
    }

    @Override
    protected int deleteInternal(ServiceManager m, Uri uri, String where, String[] args) {
        if (m == null) {
            return -1;
        }
        DiningTableService service = m.getDiningTableService();
        int result = 0;
        switch (uriMatcher.match(uri)) {
            case 2: // 1.删除餐桌类型
                // The '*' segment must be a decimal long, or Long.parseLong throws
                // NumberFormatException out of this method. For example, tableType/id/12 removes
                // type 12.
                long typeId = Long.parseLong(uri.getLastPathSegment());
                if (service.removeTableType(typeId) == 0) {
                    ContentResolver resolver = context.getContentResolver();
                    Uri subUri = ProviderContracts.Tables.getTableTypeUri(packageName);
                    resolver.notifyChange(subUri, null);
                    result = 1;
                }
                break;
            case 4: // 2.删除餐桌区域
                long regionId = Long.parseLong(uri.getLastPathSegment());
                if (service.removeTableRegion(regionId) == 0) {
                    ContentResolver resolver = context.getContentResolver();
                    Uri subUri = ProviderContracts.Tables.getTableRegionUri(packageName);
                    resolver.notifyChange(subUri, null);
                    result = 1;
                }
                break;
            case 6: // 3.删除餐桌
                long tableId = Long.parseLong(uri.getLastPathSegment());
                if (service.removeDiningTable(tableId) == 0) {
                    ContentResolver resolver = context.getContentResolver();
                    Uri subUri = ProviderContracts.Tables.getDiningTableUri(packageName);
                    resolver.notifyChange(subUri, null);
                    result = 1;
                }
                break;
        }
        // Deletes bump the counter once, here after the switch. Updates and inserts do it inside
        // each case.
        if (result > 0) {
            //刷新变更数据计数器
            ChangeCounter.addSettingsChange(1);
        }
        return result;
    }

    @Override
    protected Cursor queryInternal(ServiceManager m, Uri uri, String[] proj, String where, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{});
        if (m != null) {
            // The empty columns stay in use when nothing matched or a list came back null or
            // empty, which gives a zero-column cursor.
            String[] columns = new String[]{};
            DiningTableService service = m.getDiningTableService();
            switch (uriMatcher.match(uri)) {
                case 1: // 1.查询所有餐桌类型
                    TableType[] types = service.queryTableTypes();
                    // Treats an empty array like null, so an empty list yields no row at all
                    // rather than a row holding an empty JSON array.
                    if (types != null && types.length != 0) {
                        columns = new String[]{"tableType"};
                        MatrixCursor subCursor = new MatrixCursor(columns);
                        MatrixCursor.RowBuilder builder = subCursor.newRow();
                        builder.add(JSONArray.toJSONString(types));
                        cursor = subCursor;
                    }
                    break;
                case 3: // 2.查询所有餐桌区域
                    TableRegion[] regions = service.queryTableRegions();
                    if (regions != null && regions.length != 0) {
                        columns = new String[]{"tableRegion"};
                        MatrixCursor subCursor = new MatrixCursor(columns);
                        MatrixCursor.RowBuilder builder = subCursor.newRow();
                        builder.add(JSONArray.toJSONString(regions));
                        cursor = subCursor;
                    }
                    break;
                case 5: // 3.查询所有餐桌
                    DiningTable[] tables = service.queryDiningTables();
                    if (tables != null && tables.length != 0) {
                        columns = new String[]{"diningTable"};
                        MatrixCursor subCursor = new MatrixCursor(columns);
                        MatrixCursor.RowBuilder builder = subCursor.newRow();
                        builder.add(JSONArray.toJSONString(tables));
                        cursor = subCursor;
                    }
                    break;
                case 6: // 4.根据id查询餐桌
                    long tableId = Long.parseLong(uri.getLastPathSegment());
                    // Wraps the lookup result in a one-element array so this route's cell has the
                    // same JSON array shape as the list route. No null or empty check is made on
                    // this route.
                    tables = new DiningTable[]{service.queryDiningTableById(tableId)};
                    columns = new String[]{"diningTable"};
                    MatrixCursor subCursor = new MatrixCursor(columns);
                    MatrixCursor.RowBuilder builder = subCursor.newRow();
                    builder.add(JSONArray.toJSONString(tables));
                    cursor = subCursor;
                    break;
            }
            // Every path with a manager, empty results included, registers for changes on the
            // request URI.
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    protected Uri insertInternal(ServiceManager m, Uri uri, ContentValues values) {
        if (m == null) {
            return null;
        }
        DiningTableService service = m.getDiningTableService();
        switch (uriMatcher.match(uri)) {
            case 1: // 1.插入餐桌类型
                int result = service.saveTableType(ModelValues.parseTableType(values));
                if (result == 0) {
                    //刷新变更数据计数器
                    ChangeCounter.addSettingsChange(1);
                    ContentResolver resolver = context.getContentResolver();
                    Uri subUri = ProviderContracts.Tables.getTableTypeUri(packageName);
                    resolver.notifyChange(subUri, null);
                    // Success returns the request URI itself, not a URI carrying the new item's
                    // id.
                    return uri;
                }
                break;
            case 3: // 2.插入餐桌区域
                result = service.saveTableRegion(ModelValues.parseTableRegion(values));
                if (result == 0) {
                    //刷新变更数据计数器
                    ChangeCounter.addSettingsChange(1);
                    ContentResolver resolver = context.getContentResolver();
                    Uri subUri = ProviderContracts.Tables.getTableRegionUri(packageName);
                    resolver.notifyChange(subUri, null);
                    return uri;
                }
                break;
            case 5: // 3.插入餐桌
                result = service.insertDiningTable(ModelValues.parseDiningTable(values));
                if (result == 0) {
                    //刷新变更数据计数器
                    ChangeCounter.addSettingsChange(1);
                    ContentResolver resolver = context.getContentResolver();
                    Uri subUri = ProviderContracts.Tables.getDiningTableUri(packageName);
                    resolver.notifyChange(subUri, null);
                    return uri;
                }
                break;
        }
        // Null for a failed save, an id path, or an unmatched URI.
        return null;
    }
}
