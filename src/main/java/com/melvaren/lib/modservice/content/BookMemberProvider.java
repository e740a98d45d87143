/*
 * Exposes the members of the current book through PermissionService: the member list (code 1), the
 * cash-register list (2), and one member by user id (4). Update and insert build a BookMember from
 * ContentValues with ModelValues, delete removes the member named by the URI's last segment, and
 * each counts a service code of 0 as success before notifying the book-members URI. Query never
 * returns null; it gives a 19-column table for the lists, one JSON column for a single member, or
 * an empty cursor with no columns.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.modcore.PermissionService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.cursor.ModelValues;

public class BookMemberProvider extends BaseServiceProvider {

    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public BookMemberProvider(Context context, String authority) {
        super(context);
        // In UriMatcher patterns "#" matches a numeric segment and "*" any segment; the codes are
        // the literals used as case labels below.
        this.uriMatcher.addURI(authority, "bookMembers", 1);
        this.uriMatcher.addURI(authority, "cashRegisters", 2);
        this.uriMatcher.addURI(authority, "bookMembers/#", 3);
        this.uriMatcher.addURI(authority, "bookMembers/userId/*", 4);
    }

    @Override
    public int match(Uri uri) {
        return this.uriMatcher.match(uri);
    }

    @Override
    public int updateInternal(ServiceManager serviceManager, Uri uri, ContentValues values, String where, String[] selectionArgs) {
        // 1 only when updateMember returns 0; every other path reports 0.
        int result = 0;

        if (serviceManager != null) {
            PermissionService permissionService = serviceManager.getPermissionService();
            switch (this.uriMatcher.match(uri)) {
                case 1:
                    BookMember bookMember = ModelValues.parseBookMember(values);
                    if (permissionService.updateMember(bookMember) == 0) {
                        result = 1;
                        this.context.getContentResolver().notifyChange(ProviderContracts.BookMembers.getBookMembersUri(this.packageName), null);
                    }
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    public int deleteInternal(ServiceManager serviceManager, Uri uri, String where, String[] selectionArgs) {
        int result = 0;

        if (serviceManager != null) {
            PermissionService permissionService = serviceManager.getPermissionService();
            switch (this.uriMatcher.match(uri)) {
                case 4:
                    // The user id is the last path segment of bookMembers/userId/<id>.
                    String userId = uri.getLastPathSegment();
                    if (permissionService.removeMember(userId) == 0) {
                        result = 1;
                        this.context.getContentResolver().notifyChange(ProviderContracts.BookMembers.getBookMembersUri(this.packageName), null);
                    }
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    public Cursor queryInternal(ServiceManager serviceManager, Uri uri, String[] projection, String where, String[] selectionArgs, String sortOrder) {
        // Starts as an empty cursor with no columns, which is returned unchanged when there is no
        // ServiceManager, a list is null, a member is not found, or the URI is unknown.
        MatrixCursor result = new MatrixCursor(new String[0]);

        if (serviceManager == null) {
            result.setNotificationUri(this.context.getContentResolver(), uri);
        } else {
            PermissionService permissionService = serviceManager.getPermissionService();
            switch (this.uriMatcher.match(uri)) {
                case 1:
                case 2:
                    BookMember[] bookMembers;
                    // Cases 1 and 2 share the row building; matching again picks which list to
                    // load.
                    if (this.uriMatcher.match(uri) == 1) {
                        bookMembers = permissionService.listMembers();
                    } else {
                        bookMembers = permissionService.listCashRegisters();
                    }

                    // A null list returns the empty cursor without a notification URI, while an
                    // empty array still builds the 19-column cursor with no rows.
                    if (bookMembers == null)
                        return result;
                    // The order of these 19 names must match the order of row.add calls in the
                    // loop, because MatrixCursor fills columns by position.
                    String[] columns = new String[19];
                    columns[0] = "_id";
                    columns[1] = "userId";
                    columns[2] = "avatarUrl";
                    columns[3] = "nickname";
                    columns[4] = "roleUUID";
                    columns[5] = "phone";
                    columns[6] = "province";
                    columns[7] = "city";
                    columns[8] = "region";
                    columns[9] = "street";
                    columns[10] = "signature";
                    columns[11] = "remarks";
                    columns[12] = "post";
                    columns[13] = "star";
                    columns[14] = "email";
                    columns[15] = "extensionPhone";
                    columns[16] = "weixin";
                    columns[17] = "qq";

                    columns[18] = "type";
                    result = new MatrixCursor(columns);
                    int count = bookMembers.length;
                    for (int j = 0; j < count; j++) {
                        BookMember bookMember = bookMembers[j];
                        MatrixCursor.RowBuilder row = result.newRow();
                        row.add(bookMember.getId());
                        row.add(bookMember.getUserId());
                        row.add(bookMember.getAvatarUrl());
                        row.add(bookMember.getNickname());
                        row.add(bookMember.getRoleUUID());
                        row.add(bookMember.getPhone());
                        row.add(bookMember.getProvince());
                        row.add(bookMember.getCity());
                        row.add(bookMember.getRegion());
                        row.add(bookMember.getStreet());
                        row.add(bookMember.getSignature());
                        row.add(bookMember.getRemarks());
                        row.add(bookMember.getPost());
                        row.add(bookMember.getStar());
                        row.add(bookMember.getEmail());
                        row.add(bookMember.getExtensionPhone());
                        row.add(bookMember.getWeixin());
                        row.add(bookMember.getQq());
                        row.add(bookMember.getType());
                    }
                    break;
                case 4:
                    String userId = uri.getLastPathSegment();
                    // A single member is returned as one row whose only cell is the member
                    // serialized by fastjson.
                    BookMember bookMember = permissionService.findMember(userId);

                    if (bookMember == null) {
                        return result;
                    }

                    result = new MatrixCursor(new String[]{"bookMember"});
                    result.newRow().add(JSONObject.toJSONString(bookMember));
                    break;
                default:
                    break;
            }

            // Only cursors that reach the end of the switch are registered for change
            // notifications.
            result.setNotificationUri(this.context.getContentResolver(), uri);
        }

        return result;
    }

    @Override
    public Uri insertInternal(ServiceManager serviceManager, Uri uri, ContentValues values) {
        // Stays null unless addMember succeeds for the bookMembers URI.
        Uri result = null;
        if (serviceManager != null) {
            PermissionService permissionService = serviceManager.getPermissionService();
            switch (this.uriMatcher.match(uri)) {
                case 1:
                    BookMember bookMember = ModelValues.parseBookMember(values);
                    if (permissionService.addMember(bookMember) == 0) {
                        // The id is read after addMember returns 0; ContentUris.withAppendedId
                        // adds it as a last segment, so id 12 gives the members directory URI
                        // ending in /12.
                        int id = bookMember.getId();
                        this.context.getContentResolver().notifyChange(ProviderContracts.BookMembers.getBookMembersUri(this.packageName), null);
                        result = ContentUris.withAppendedId(ProviderContracts.BookMembers.getBookMembersDirUri(this.packageName), id);
                    }
                default:
                    break;
            }
        }

        return result;
    }
}
