/*
 * Serves read-only user and account book data from the current session of the UserManager
 * singleton as MatrixCursors. The userInfo URI yields a single row of profile fields, and the
 * accountBookInfo URI yields one row per book. With no current session, or for any other URI, the
 * result is an empty cursor without columns. Update, delete and insert change nothing and return 0
 * or null.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

/**
 * UserInfo 的 Provider
 */

public class UserInfoProvider implements UriHandler {

    /**
     * Used both to get the UserManager instance on each query and to reach the ContentResolver for
     * notification URIs.
     */
    private Context context;
    private UriMatcher uriMatcher;

    public UserInfoProvider(Context context, String authority) {
        this.context = context;
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Codes 1 and 2 select the branches in query; any other path matches NO_MATCH and falls
        // through to the empty cursor.
        uriMatcher.addURI(authority, "userInfo", 1);
        uriMatcher.addURI(authority, "accountBookInfo", 2);
    }

    @Override
    public int match(Uri uri) {
        return uriMatcher.match(uri);
    }

    /**
     * Writes are not supported: update returns 0 and changes nothing.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Default result: a zero-column cursor, returned whenever no branch below replaces it.
        Cursor cursor = new MatrixCursor(new String[0], 1);
        UserManager userManager = UserManager.getInstance(context);
        // The session is read on every query, so the result reflects whichever session is current
        // at call time, possibly none.
        AccountBookAgent accountBookAgent = userManager.getCurrentSession();
        if (uriMatcher.match(uri) == 1) {
            if (accountBookAgent != null) {
                UserInfo userInfo = accountBookAgent.getUserInfo();

                String[] columns = new String[]{"userId", "token", "displayName", "isLogin", "nickname", "phone", "email", "avatarUrl", "city", "job"};
                // Capacity 1 because this branch adds exactly one row.
                cursor = new MatrixCursor(columns, 1);
                MatrixCursor.RowBuilder rowBuilder = ((MatrixCursor) cursor).newRow();
                rowBuilder.add(userInfo.getUserId());
                rowBuilder.add(userInfo.getToken());
                rowBuilder.add(userInfo.getDisplayName());
                rowBuilder.add(userInfo.isLogin());
                rowBuilder.add(userInfo.getNickname());
                rowBuilder.add(userInfo.getPhone());
                rowBuilder.add(userInfo.getEmail());
                rowBuilder.add(userInfo.getAvatarUrl());
                rowBuilder.add(userInfo.getCity());
                rowBuilder.add(userInfo.getJob());
            }
        } else if (uriMatcher.match(uri) == 2) {
            if (accountBookAgent != null) {
                AccountBooksInfo[] books = accountBookAgent.listAllBooks();

                // A null book list returns the empty cursor without a notification URI.
                if (books == null) {
                    return cursor;
                }

                String[] columns = new String[]{"accountBooksId", "accountBooksUri", "accountBooksName", "roleUUID", "status", "interHost", "bookInfo"};
                cursor = new MatrixCursor(columns);

                for (AccountBooksInfo info : books) {
                    MatrixCursor.RowBuilder rowBuilder = ((MatrixCursor) cursor).newRow();
                    rowBuilder.add(info.getAccountBooksId());
                    rowBuilder.add(info.getAccountBooksUri());
                    rowBuilder.add(info.getAccountBookName());
                    rowBuilder.add(info.getRoleUUID());
                    rowBuilder.add(info.getStatus());
                    rowBuilder.add(info.getInterHost());
                    // bookInfo is an object rather than a flat value, so it is stored as a
                    // fastjson string that clients must parse back.
                    rowBuilder.add(JSONObject.toJSONString(info.getBookInfo()));
                }
            }
        }

        // Observers of the requested URI are told to requery when something calls notifyChange on
        // that URI.
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

}
