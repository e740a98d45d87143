/*
 * Loads stashed manifests and their count for a ManifestListView through two cursor loaders, and
 * deletes a single stashed manifest through the content resolver. Loader 801 returns the count and
 * loader 802 the list; onLoadFinished tells them apart by id. Both loaders are destroyed with the
 * view, and results are passed on only while the view is set.
 */
package com.melvaren.app.presenter.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.ManifestListView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IStashManifestPresenter;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.List;

/**
 * 挂单界面presenter
 */

public class StashManifestPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>,
        IStashManifestPresenter {

    private ManifestListView mView;

    public StashManifestPresenter(@NonNull ManifestListView view) {
        super(view);
        mView = view;
    }

    @Override
    public void loadStashManifest() {
        // initLoader reuses a loader that already exists with this id, so a repeated call keeps
        // that loader instead of starting a new query.
        mLoaderManager.initLoader(802, null, this);
    }

    @Override
    public void stopQueryStashManifest() {
        mLoaderManager.destroyLoader(802);
    }

    @Override
    public void calcStashManifestCount() {
        mLoaderManager.initLoader(801, null, this);
    }

    @Override
    public void deleteManifest(String manifestId) {
        // Runs synchronously on the calling thread, through the Activity's resolver, with a URI
        // for the one manifest.
        ContentResolver resolver = mActivity.getContentResolver();
        String packageName = mActivity.getPackageName();
        Uri uri = ProviderContracts.Manifests.getStashManifestUri(packageName, manifestId);
        int result = resolver.delete(uri, null, null);
        if (mView != null) {
            // True only when exactly one row was deleted; zero or several rows pass false.
            mView.setRefreshing(result == 1);
        }
    }

    @Override
    public void onDestroyView() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(801);
            mLoaderManager.destroyLoader(802);
        }
        mView = null;
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        // Neither loader uses args, so both are built with no projection or selection; any other
        // id gets null.
        if (id == 801) {
            Uri uri = ProviderContracts.Manifests.getStashManifestCountUri(mActivity.getPackageName());
            cursorLoader = new CursorLoader(mActivity, uri, null, null, null, null);
        } else if (id == 802) {
            Uri uri = ProviderContracts.Manifests.getStashManifestsUri(mActivity.getPackageName());
            cursorLoader = new CursorLoader(mActivity, uri, null, null, null, null);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int id = loader.getId();
        if (id == 801) {
            // The count comes from the stashManifestCount column of the first row; an empty cursor
            // leaves it at 0.
            int index = data.getColumnIndex("stashManifestCount");
            int count = 0;
            if (data.moveToNext()) {
                count = data.getInt(index);
            }
            if (mView != null) {
                mView.showCount(count);
            }
        } else if (id == 802) {
            List<Manifest> list = CursorModelParser.parseManifests(data);
            if (mView != null) {
                mView.showManifests(list);
            }
        }
    }

    /**
     * Nothing from the cursor is kept after parsing, so there is nothing to release on reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

}
