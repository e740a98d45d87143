/*
 * Reads table usage from the table usage service and returns it as JSON strings in a one-column
 * "tableUsage" cursor. Code 1 lists current usage, while code 2 looks up usage for the single key
 * taken from the last path segment. The cursor is registered to watch the request URI, so
 * observers of that URI can requery it.
 */
package com.melvaren.lib.modservice.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.TableUsageService;
import com.melvaren.lib.modcore.model.TableUsage;

import java.util.ArrayList;
import java.util.List;

/**
 * 餐桌使用信息提供类
 */
public class TableUsageProvider extends BaseServiceProvider {

    /**
     * Codes 1 and 2 are the only routes, and query is the only operation this class handles.
     */
    private UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    public TableUsageProvider(Context context, String authority) {
        super(context);

        matcher.addURI(authority, "tableUsage/*", 2);
        matcher.addURI(authority, "tableUsage", 1);
    }

    @Override
    public int match(Uri uri) {
        return matcher.match(uri);
    }

    @Override
    protected Cursor queryInternal(ServiceManager service, Uri uri, String[] projection, String selection,
                                   String[] selectionArgs, String sortOrder) {
        MatrixCursor matrixCursor = new MatrixCursor(new String[0]);

        if (service == null) {
            // With no service the empty cursor is returned without a notification URI.
            return matrixCursor;
        }

        String columnName = "tableUsage";

        int matchedUri = matcher.match(uri);

        TableUsageService tableUsageService = service.getTableUsageService();

        switch (matchedUri) {
            case 2:
                // The last path segment is wrapped in a one-element list, because the service
                // looks up a list of keys.
                String order = uri.getLastPathSegment();
                List<String> orders = new ArrayList<>();
                orders.add(order);
                TableUsage[] usages = tableUsageService.listTableUsage(orders);

                // An empty array here still yields a one-column cursor with zero rows, whereas
                // case 1 keeps the zero-column cursor when its array is empty.
                if (usages != null) {
                    matrixCursor = new MatrixCursor(new String[]{columnName});

                    for (TableUsage usageItem : usages) {
                        MatrixCursor.RowBuilder builder = matrixCursor.newRow();
                        // Each usage record is serialised whole to JSON in the single column.
                        builder.add(JSONObject.toJSONString(usageItem));
                    }
                }
                break;

            case 1:
                TableUsage[] tables = tableUsageService.listCurrentTableUsage();

                if (tables != null && tables.length != 0) {
                    matrixCursor = new MatrixCursor(new String[]{columnName});

                    for (TableUsage tableItem : tables) {
                        MatrixCursor.RowBuilder builder = matrixCursor.newRow();
                        builder.add(JSONObject.toJSONString(tableItem));
                    }
                }
                break;
            default:
                break;
        }

        // Every matched or unmatched URI reaching this point gets a watched cursor.
        matrixCursor.setNotificationUri(context.getContentResolver(), uri);

        return matrixCursor;
    }

}
