package com.melvaren.app.presenter.impl.role;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.alibaba.fastjson.JSONObject;
import com.melvaren.app.view.role.RoleView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.role.IRolePresenter;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

/**
 * Loads all roles through a cursor loader and writes permission changes on a background task.
 */
public class RolePresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, IRolePresenter {
    private RoleView mView;
    private UpdateRolePermissionTask mUpdateRolePermissionTask;

    public RolePresenter(@NonNull RoleView view) {
        super(view);
        mView = view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        // Only loader id 2009 is built here; any other id yields null.
        if (2009 == id) {
            Uri uri = ProviderContracts.Roles.getRolesUri(mActivity.getPackageName());
            loader = new CursorLoader(mContext, uri, null, null, null, null);
        }
        return loader;
    }

    @Override
    public void onDestroyView() {
        // The loader and any running update are stopped before the view is dropped, so no callback
        // reaches a released view.
        destroyLoader();
        if (mUpdateRolePermissionTask != null) {
            mUpdateRolePermissionTask.cancel(true);
            mUpdateRolePermissionTask = null;
        }
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (2009 == loader.getId()) {
            Role[] roles = CursorModelParser.parseRoles(data);
            if (mView != null) {
                mView.setRoles(roles);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void queryAllRoles() {
        // Destroying first forces initLoader to create a fresh loader instead of reusing the
        // cached cursor.
        destroyLoader();
        mLoaderManager.initLoader(2009, null, this);
    }

    @Override
    public void updateRolePermission(Role role) {
        // A second request while one is running is dropped, not queued, so that role change is
        // lost.
        if (mUpdateRolePermissionTask == null
                || mUpdateRolePermissionTask.getStatus() != AsyncTask.Status.RUNNING) {
            mUpdateRolePermissionTask = new UpdateRolePermissionTask(role);
            mUpdateRolePermissionTask.execute();
        }
    }

    private void destroyLoader() {
        mLoaderManager.destroyLoader(2009);
    }

    private class UpdateRolePermissionTask extends AsyncTask<Void, Void, Boolean> {
        private Role role;

        UpdateRolePermissionTask(Role role) {
            this.role = role;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The context can be null once the presenter is torn down, which counts as a failed
            // update.
            if (mContext == null) {
                return false;
            }
            Uri uri = ProviderContracts.Roles.getRolesUri(mContext.getPackageName());
            ContentResolver resolver = mContext.getContentResolver();

            ContentValues values = new ContentValues();
            values.put("roleUUID", role.roleUUID);
            values.put("roleName", role.roleName);
            // The whole role is stored as JSON beside its UUID and name columns.
            values.put("role", JSONObject.toJSONString(role));

            int result = resolver.update(uri, values, null, null);

            // Success means exactly one row changed; zero or several rows both report failure.
            return result == 1;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The view is null after onDestroyView, so the result is discarded then.
            if (mView != null) {
                mView.setFlag(success);
            }
        }
    }
}
