/*
 * Loads the receivable or payable manifests of one contact through a CursorLoader and hands the
 * parsed list to a ReturnListView. loadArApManifestByContact packs the type and contact UUID into
 * a Bundle and restarts loader 124. onCreateLoader turns that Bundle into a content URI ending in
 * the UUID, and onLoadFinished parses the cursor into Manifest objects for the view. The loader
 * manager and context are inherited from AbsPresenter, and onDestroyView tears down the same
 * loader id.
 */
package com.melvaren.app.presenter.impl.manifest;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.melvaren.app.callback.returns.ReturnListView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.manifest.IArApManifestPresenter;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.List;

public class ArApManifestPresenter extends AbsPresenter implements IArApManifestPresenter {

    private ReturnListView mView;

    private static final String KEY_MANIFEST_TYPE = "key_manifest_type";
    private static final String KEY_CONTACT_ID = "key_contact_id";

    public ArApManifestPresenter(@NonNull ReturnListView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void loadArApManifestByContact(int manifestType, String contactUUID) {
        // The old loader is destroyed first because initLoader reuses an existing loader with the
        // same id and ignores new arguments; without this, a second contact would get the first
        // contact's results. With an empty UUID the old loader is still destroyed and no new query
        // starts, so the view keeps its last list.
        mLoaderManager.destroyLoader(124);

        if (!TextUtils.isEmpty(contactUUID)) {

            Bundle bundle = new Bundle();
            bundle.putInt(KEY_MANIFEST_TYPE, manifestType);
            bundle.putString(KEY_CONTACT_ID, contactUUID);
            mLoaderManager.initLoader(124, bundle, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader = null;

        if (id == 124) {

            int manifestType = args.getInt(KEY_MANIFEST_TYPE, -1);
            String contactUUID = args.getString(KEY_CONTACT_ID, "");
            Uri uri;
            // Type 5 selects payables, and every other type, including the -1 default, selects
            // receivables.
            if (manifestType == 5) {
                uri = ProviderContracts.Manifests.getApManifestsUri(mContext.getPackageName());
            } else {
                uri = ProviderContracts.Manifests.getArManifestsUri(mContext.getPackageName());
            }

            // The contact UUID is appended as the last path segment, so no selection or arguments
            // are passed to the CursorLoader.
            Uri queryUri = Uri.withAppendedPath(uri, contactUUID);

            cursorLoader = new CursorLoader(mContext, queryUri, null, null, null, null);
        }

        return cursorLoader;
    }

    @Override
    public void onDestroyView() {
        mLoaderManager.destroyLoader(124);
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (mView != null) {
            int loadId = loader.getId();
            if (loadId == 124) {
                List<Manifest> returnList = CursorModelParser.parseManifests(data);
                this.mView.showReturnList(returnList);
            }
        }

    }
}
