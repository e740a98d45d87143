/*
 * Serves role data from the permission service through content-provider calls. An update on
 * "roles" saves one role parsed from ContentValues and pushes it to RolePermissions. A query
 * returns either all roles or one role looked up by UUID, each as a JSON string in a MatrixCursor.
 * Both methods read the ServiceManager passed in by BaseServiceProvider and branch on the code
 * from the shared matcher. Saves bump ChangeCounter and notify the roles list URI, and query
 * cursors are registered to watch the request URI.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.modcore.PermissionService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modservice.cursor.ChangeCounter;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.RolePermissions;

/**
 * Description：角色相关数据提供类
 */
public class RoleProvider extends BaseServiceProvider {

    /**
     * Registers codes 1, 2 and 3. Update handles only code 1 and query handles codes 1 and 3, so
     * "roles/#" reaches only the default branches.
     */
    private UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    public RoleProvider(Context context, String authority) {
        super(context);

        matcher.addURI(authority, "roles", 1);
        matcher.addURI(authority, "roles/#", 2);
        matcher.addURI(authority, "roles/uuid/*", 3);
    }

    @Override
    public int match(Uri uri) {
        return matcher.match(uri);
    }

    @Override
    public int updateInternal(ServiceManager service, Uri uri, ContentValues values, String selection, String[]
            selectionArgs) {
        // With no service the update reports 0 rows.
        if (service == null) {
            return 0;
        }

        // Stays 0 unless saveRole reports status 0, in which case exactly one row counts as
        // updated.
        int updatedRow = 0;
        int matchedUri = matcher.match(uri);

        PermissionService permissionService = service.getPermissionService();

        switch (matchedUri) {
            case 1:
                // The whole role is built from the ContentValues by ModelValues.
                Role role = ModelValues.parseRole(values);

                int status = permissionService.saveRole(role);

                if (status == 0) {
                    updatedRow = 1;
                }

                // This call and the notification below run whatever saveRole returned, so
                // RolePermissions and the roles list refresh even when the save fails.
                RolePermissions.updateRole(role);

                // 通知角色列表视图内容发生改变
                context.getContentResolver().notifyChange(ProviderContracts.Roles
                        .getRolesUri(packageName), null);
                break;

            default:
                break;
        }

        // A successful save adds one to the settings change count.
        if (updatedRow > 0) {
            // 设置信息发生修改
            ChangeCounter.addSettingsChange(1);
        }
        return updatedRow;
    }

    @Override
    public Cursor queryInternal(ServiceManager service, Uri uri, String[] projection, String selection, String[]
            selectionArgs, String sortOrder) {
        // Starts as a zero-column cursor, which is what callers get when nothing is found.
        MatrixCursor matrixCursor = new MatrixCursor(new String[0]);

        if (service == null) {
            // With no service the empty cursor still watches the URI, so it can be requeried once
            // data changes.
            matrixCursor.setNotificationUri(context.getContentResolver(), uri);

        } else {
            int matchedUri = matcher.match(uri);

            PermissionService permissionService = service.getPermissionService();

            switch (matchedUri) {
                case 1:
                    Role[] roles = permissionService.listRoles();

                    if (roles == null) {
                        // A null role list returns the empty cursor without a notification URI.
                        return matrixCursor;
                    }

                    matrixCursor = new MatrixCursor(new String[]{"_id", "role"});

                    for (Role role : roles) {
                        MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                        // The _id is derived from the role UUID's hash, not stored; for a UUID of
                        // "a" it would be 97.
                        rowBuilder.add(role.roleUUID.hashCode());
                        // Each role is serialised whole into the "role" column as JSON.
                        rowBuilder.add(JSONObject.toJSONString(role));
                    }

                    matrixCursor.setNotificationUri(context.getContentResolver(), uri);
                    break;

                case 3:
                    // For "roles/uuid/<uuid>" the last path segment is the UUID to look up.
                    String roleUUID = uri.getLastPathSegment();
                    Role role= permissionService.findRole(roleUUID);

                    if (role == null) {
                        // An unknown UUID returns the empty cursor without a notification URI.
                        return matrixCursor;
                    }

                    matrixCursor = new MatrixCursor(new String[]{"_id", "role"});
                    MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
                    rowBuilder.add(role.roleUUID.hashCode());
                    rowBuilder.add(JSONObject.toJSONString(role));

                    matrixCursor.setNotificationUri(context.getContentResolver(), uri);
                    break;

                default:
                    // "roles/#" and unmatched URIs return the empty cursor, but it still watches
                    // the URI.
                    matrixCursor.setNotificationUri(context.getContentResolver(), uri);
                    break;
            }
        }

        return matrixCursor;
    }
}
