/*
 * Lists, shows and deletes pre-inserted manifests for a ReturnSelectView. Two loaders run against
 * the manifests content provider. Loader 803 loads the whole list, filtered by a JSON-encoded
 * ManifestCondition, and 804 loads a single manifest by UUID and is destroyed once its row has
 * been delivered. Deletion goes straight through the ContentResolver, and an
 * action.addManifestFinished broadcast lets the view pair a newly placed manifest with its origin.
 * onDestroyView clears the view and both loaders, so late callbacks do nothing.
 */
package com.melvaren.app.presenter.impl.manifest;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.alibaba.fastjson.JSON;
import com.melvaren.app.callback.returns.ReturnSelectView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.manifest.IPreInsertManifestPresenter;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.List;

/**
 * 预下单管理
 */
public class PreInsertManifestPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, IPreInsertManifestPresenter {

    public static final String KEY_MANIFEST_ID = "key.manifestId";

    private ReturnSelectView mView;

    public PreInsertManifestPresenter(@NonNull ReturnSelectView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void deletePreInsertManifest(String manifestUUID) {

        Uri uri = ProviderContracts.Manifests.getStashManifestUri(mActivity.getPackageName(), manifestUUID);

        int rowsAffected = mActivity.getContentResolver().delete(uri, null, null);

        if (mView != null) {
            // Exactly one deleted row counts as success; zero rows and more than one row both
            // report false.
            mView.setLoading(rowsAffected == 1);
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.addManifestFinished"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        if (mView != null) {
            if ("action.addManifestFinished".equals(action)) {
                Manifest returnManifest = intent.getParcelableExtra("extra.manifest");
                Manifest originManifest = intent.getParcelableExtra("extra.originManifest");
                // Only a non-null manifest whose pay method is the literal "下单" is shown; other
                // finished manifests are ignored.
                if (returnManifest != null && returnManifest.getManifestPayMethod().equals("下单")) {
                    mView.showReturnPair(returnManifest, originManifest);
                }
            }
        }
    }

    @Override
    public void queryAllPreInsertManifest() {
        // initLoader is called without a prior destroy, so a repeat call reuses the running loader
        // and its cursor instead of issuing a fresh query.
        mLoaderManager.initLoader(803, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader = null;

        if (id == 803) {
            Uri uri = ProviderContracts.Manifests.getPreInsertManifestsUri(mContext.getPackageName());
            ManifestCondition condition = new ManifestCondition();
            condition.paymentAccounts = new int[]{6};
            condition.thirdPartTypes = new int[]{};
            // The whole condition is serialized to one JSON string and bound as the only selection
            // argument; here it asks for payment account 6 and an empty third-party type list.
            String[] arg = new String[]{JSON.toJSONString(condition)};
            cursorLoader = new CursorLoader(mContext, uri, null, "manifestCondition=?", arg, null);
        } else if (id == 804) {
            String manifestUUID = args.getString(KEY_MANIFEST_ID);
            Uri manifestUri = ProviderContracts.Manifests.getPreInsertManifestUri(mContext.getPackageName());
            Uri uri = Uri.withAppendedPath(manifestUri, manifestUUID);
            cursorLoader = new CursorLoader(mContext, uri, null, null, null, null);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (mView != null) {
            int loaderId = loader.getId();
            // The cursor is parsed once before branching, so both loader ids share the same
            // conversion into Manifest objects.
            List<Manifest> preInsertManifests = CursorModelParser.parseManifests(data);
            if (loaderId == 803) {
                mView.showReturns(preInsertManifests);
            } else if (loaderId == 804) {
                if (!preInsertManifests.isEmpty()) {
                    mView.showReturn(preInsertManifests.get(0));
                }
                // Only the first row is shown, and the loader is then destroyed so the next
                // queryPreInsertManifest call starts a new query with its own UUID.
                mLoaderManager.destroyLoader(804);
            }
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        mLoaderManager.destroyLoader(803);
        mLoaderManager.destroyLoader(804);
        super.onDestroyView();
    }

    @Override
    public void queryPreInsertManifest(String manifestUUID) {
        // Destroying first keeps initLoader from reusing a loader still bound to an older UUID.
        mLoaderManager.destroyLoader(804);
        Bundle bundle = new Bundle();
        bundle.putString(KEY_MANIFEST_ID, manifestUUID);

        mLoaderManager.initLoader(804, bundle, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
