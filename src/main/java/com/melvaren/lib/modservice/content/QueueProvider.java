/*
 * Exposes a device queue through content-provider calls on the single path "queueItem": query
 * returns every queued item, insert enqueues one, delete removes one. Each call receives the
 * ServiceManager from BaseServiceProvider, returns early when it is null, then matches the URI
 * with the shared matcher. Requests come in as JSON: insert takes a JSON-encoded QueueItem in
 * ContentValues, and delete parses its selection and arguments into a JSON object. Delete and
 * insert send change notifications, and the query cursor is registered to watch the request URI.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.melvaren.lib.modcore.QueueService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.QueueItem;
import com.melvaren.lib.modservice.cursor.SqlArgs;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import org.json.JSONObject;

/**
 * Description：队列相关数据提供类
 */
public class QueueProvider extends BaseServiceProvider {

    /**
     * Only "queueItem" is registered, as code 1; any other URI matches UriMatcher.NO_MATCH (-1)
     * and falls to the default branches.
     */
    private UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    public QueueProvider(Context context, String authority) {
        super(context);

        matcher.addURI(authority, "queueItem", 1);
    }

    @Override
    public int match(Uri uri) {
        return matcher.match(uri);
    }

    @Override
    protected int deleteInternal(ServiceManager manager, Uri uri, String selection, String[] selectionArgs) {
        // With no service nothing is deleted and 0 is returned.
        if (manager == null) {
            return 0;
        }

        int matchedUri = matcher.match(uri);

        QueueService queueService = manager.getQueueService();

        switch (matchedUri) {
            case 1:
                // The selection and its arguments are bound into a JSON object, and the two keys
                // read below come from that object.
                JSONObject args = SqlArgs.bindColumnValues(selection, selectionArgs);

                String deviceNumber = args.optString("deleteNumber");

                // Without a device number nothing is removed and -1 is returned; a missing
                // deleteTable key falls back to id 0.
                if (TextUtils.isEmpty(deviceNumber)) {
                    return -1;
                }

                long deleteID = args.optLong("deleteTable", 0);

                int status = queueService.removeQueueItem(deviceNumber, deleteID);

                // Only status 0 counts as success, and on success the printer list URI is notified
                // rather than the queue URI.
                if (status == 0) {
                    // 通知打印机列表视图内容发生改变
                    context.getContentResolver().notifyChange(
                            ProviderContracts.Printers.getPrinterUri(context.getPackageName()), null);
                }

                // The queue service's status is returned unchanged as the delete result.
                return status;

            default:
                // Other URIs go to the base class.
                return super.deleteInternal(manager, uri, selection, selectionArgs);
        }
    }

    @Override
    protected Cursor queryInternal(ServiceManager service, Uri uri, String[] projection, String selection,
                                   String[] selectionArgs, String sortOrder) {
        if (service == null) {
            // Here, unlike insert and delete, a missing service yields a null cursor.
            return null;
        }

        MatrixCursor matrixCursor = null;

        int matchedUri = matcher.match(uri);

        switch (matchedUri) {
            case 1:
                QueueItem[] queueItems = service.getQueueService().listQueueItems();
                // All queue items are serialised into one JSON array string, so the cursor has
                // exactly one row whatever the queue length.
                String json = JSON.toJSONString(queueItems);

                matrixCursor = new MatrixCursor(new String[]{"queueItem"});
                MatrixCursor.RowBuilder builder = matrixCursor.newRow();
                builder.add(json);

                // Registering the request URI lets the insert notification below refresh this
                // cursor.
                matrixCursor.setNotificationUri(context.getContentResolver(), uri);
                break;

            default:
                break;
        }

        // An unmatched URI leaves the cursor null.
        return matrixCursor;
    }

    @Override
    protected Uri insertInternal(ServiceManager service, Uri uri, ContentValues values) {
        if (service == null) {
            return null;
        }

        int matchedUri = matcher.match(uri);

        QueueService queueService = service.getQueueService();

        switch (matchedUri) {
            case 1:
                // Insert needs the "queueItem" key holding QueueItem JSON; without it control
                // breaks out and the base class handles the insert.
                if (values.containsKey("queueItem")) {
                    QueueItem queueItem = JSON.parseObject(values.getAsString("queueItem"), QueueItem.class);

                    if (queueItem == null) {
                        // If the JSON does not parse to an item, null is returned and nothing is
                        // enqueued.
                        return null;
                    }

                    int status = queueService.enqueue(queueItem);

                    // Any non-zero status from enqueue returns null and sends no notification.
                    if (status != 0) {
                        return null;
                    }

                    context.getContentResolver().notifyChange(uri, null);
                    // On success the request URI itself is returned, with no id appended, after
                    // notifying its observers.
                    return uri;
                }

                break;

            default:
                break;
        }

        return super.insertInternal(service, uri, values);
    }
}
