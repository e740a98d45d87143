/*
 * Defines the contract each content handler implements, so HandlerRegistry can route provider
 * calls to it.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public interface UriHandler {

    /**
     * Returns UriMatcher.NO_MATCH for URIs the handler does not serve, which findHandler relies
     * on.
     */
    int match(Uri uri);

    int update(Uri uri, ContentValues values, String where, String[] args);

    int delete(Uri uri, String where, String[] args);

    Cursor query(Uri uri, String[] proj, String where, String[] args, String order);

    Uri insert(Uri uri, ContentValues values);

    String getType(Uri uri);

}
