/*
 * Handles three URIs: bookInfo (code 1) reads or saves the book's information through
 * BookInfoService, bookInfo/changeMode (3) switches the shop mode, and settings/autoHandleOrder
 * (2) reads or toggles automatic order acceptance through PrintService, using the session's token.
 * Update returns 1 on success, 0 on failure, and -1 when there is no ServiceManager or code 2
 * cannot run. Query returns a MatrixCursor with one JSON column, a cursor with no columns when
 * nothing is found, or null when code 2 cannot run. Only update and query are overridden, so
 * insert and delete keep the base defaults.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modcore.BookInfoService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modservice.api.PrintService;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.cursor.ChangeCounter;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.cursor.SqlArgs;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.request.SmallShopApi;
import com.melvaren.useragent.book.BookInfoStore;

import org.json.JSONObject;

public class BookInfoProvider extends BaseServiceProvider {

    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * 构造方法。
     *
     * @param context 上下文。
     */
    public BookInfoProvider(Context context, String authority) {
        super(context);
        // The literal codes here are the case labels used in both switches below.
        uriMatcher.addURI(authority, "bookInfo", 1);
        uriMatcher.addURI(authority, "bookInfo/changeMode", 3);
        uriMatcher.addURI(authority, "settings/autoHandleOrder", 2);
    }

    /**
     * 对给定的Uri进行解析
     * @return 相关操作码
     */
    @Override
    public int match(Uri uri) {
        return uriMatcher.match(uri);
    }

    /**
     * 更新操作
     *
     * @param values 更新的数据
     * @return 操作的条目数
     */
    @Override
    public int updateInternal(ServiceManager serviceManager, Uri uri, ContentValues values, String where, String[] selectionArgs) {
        // -1 differs from the 0 that the base class returns when there is no session at all.
        if (serviceManager == null){
            return -1;
        }

        BookInfoService bookInfoService = serviceManager.getBookInfoService();
        int result;
        switch (uriMatcher.match(uri)){
            case 1:
                // Starts as success and drops to 0 if the service returns a nonzero code.
                result = 1;
                BookInfo bookInfo = ModelValues.parseBookInfo(values);
                // Works as an upsert: insert when no book info is stored yet, otherwise modify.
                if (bookInfoService.getBookInfo() == null) {
                    int code = bookInfoService.insertBookInfo(bookInfo);
                    if (code != 0) {
                        result = 0;
                    }
                } else {
                    int code = bookInfoService.modifyBookInfo(bookInfo);
                    if (code != 0) {
                        result = 0;
                    }
                }
                // Sent whether or not the save succeeded.
                context.getContentResolver().notifyChange(ProviderContracts.UserInfo.AccountBookInfo.getAccountBookInfoUri(packageName), null);
                break;
            /* 商城下单自动接单基础配置 */
            case 2:
                // Offline calls return -1 without contacting PrintService.
                if(NetworkUtils.isNetworkAvailable(context)){
                    // getAsBoolean returns null when the key is missing, which ends the call with
                    // -1.
                    Boolean autoHandleOrder = values.getAsBoolean("settings_auto_handle_order");
                    if (autoHandleOrder == null) {
                        return -1;
                    }
                    AccountBookAgent session = UserManager.getInstance(context).getCurrentSession();
                    if (session == null) {
                        return -1;
                    }

                    String token = null;
                    String userId = null;
                    token = session.getUserInfo().getToken();
                    userId = session.getUserInfo().getUserId();


                    String bookId = session.getCurrentBookId();



                    PrintService ps = new PrintService();
                    String reslut = null;
                    // true turns automatic order acceptance on, false turns it off, both for the
                    // current user and book.
                    if(autoHandleOrder) {
                        reslut = ps.setAutoGetOrder(token, userId, bookId);

                    }else{
                        reslut = ps.cancelAutoGetOrder(token, userId, bookId);
                    }
                    // A null or empty response string counts as success; any text returned is
                    // treated as an error.
                    if(TextUtils.isEmpty(reslut)){
                        return 1;
                    } else {
                        return -1;
                    }
                }
                return -1;
            case 3:
                // Arguments come from where and selectionArgs; a missing book_change_mode gives
                // mode 0.
                JSONObject args = SqlArgs.bindColumnValues(where, selectionArgs);
                int shopModel =  args.optInt("book_change_mode", 0);

                // Unlike case 1, the raw service code is returned, so 0 here means success.
                result = bookInfoService.changeShopMode(shopModel);

                if (result == 0) {
                    // On success one settings change is counted and the BookInfo URI is notified
                    // before the remote step.
                    ChangeCounter.addSettingsChange(1);
                    context.getContentResolver().notifyChange(ProviderContracts.BookInfo.getBookInfoUri(context.getPackageName()), null);
                    AccountBookAgent session = UserManager.getInstance(context).getCurrentSession();
                    if (session == null) {
                        break;
                    }
                    // Only a switch to mode 0 is also sent to SmallShopApi, and its return value
                    // does not affect the result.
                    if(shopModel == 0){
                        String token = session.getUserInfo().getToken();
                        String bookId = session.getCurrentBookId();
                        SmallShopApi shopApi = new SmallShopApi();
                        shopApi.changeShopModel(token, bookId, shopModel);

                    }
                }

                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * @return 经过操作返回的表格
     */
    @Override
    public Cursor queryInternal(ServiceManager serviceManager, Uri uri, String[] projection, String where, String[] selectionArgs, String sortOrder) {
        // Returned with no columns when the lookup finds nothing, so callers get an empty cursor
        // rather than null for code 1 and unknown URIs.
        MatrixCursor cursor = new MatrixCursor(new String[]{});

        if (serviceManager == null){
            cursor.setNotificationUri(context.getContentResolver(), uri);
            return cursor;
        }

        BookInfoService bookInfoService = serviceManager.getBookInfoService();
        switch (uriMatcher.match(uri)){
            case 1:
                BookInfo bookInfo = bookInfoService.getBookInfo();
                int shopMode = bookInfoService.getShopMode();
                if (bookInfo != null) {
                    // A negative shop mode is clamped to 0 before caching and serializing; for
                    // example -1 becomes 0 while 2 stays 2.
                    bookInfo.shopMode = shopMode < 0 ? 0 : shopMode;
                    // As a side effect each successful query also refreshes the shared
                    // BookInfoStore copy.
                    BookInfoStore.getInstance().setBookInfo(bookInfo);

                    cursor = new MatrixCursor(new String[]{"bookInfo"});
                    cursor.newRow().add(com.alibaba.fastjson.JSONObject.toJSONString(bookInfo));
                }

                break;
            /* 获取自动接单的配置 */
            case 2:
                // Unlike code 1, this case returns null when offline or without a session, and no
                // notification URI is set.
                if(!NetworkUtils.isNetworkAvailable(context)){
                    return null;
                }


                AccountBookAgent session = UserManager.getInstance(context).getCurrentSession();
                if (session == null) {
                    return null;
                }

                String token = session.getUserInfo().getToken();
                String bookId = session.getCurrentBookId();



                PrintService ps = new PrintService();
                // The read takes only token and book id, while the update paths also send the user
                // id.
                boolean autoHandleOrderSwitch = ps.isAutoGetOrderEnabled(token, bookId);

                cursor = new MatrixCursor(new String[]{"settings_auto_handle_order"});
                // The boolean is serialized by fastjson, so the single cell holds the text true or
                // false.
                cursor.newRow().add(com.alibaba.fastjson.JSONObject.toJSONString(autoHandleOrderSwitch));

                break;

            default:
                break;
        }

        // Every non-null cursor, including the column-less one, is registered on the request URI.
        cursor.setNotificationUri(context.getContentResolver(), uri);

        return cursor;
    }
}
