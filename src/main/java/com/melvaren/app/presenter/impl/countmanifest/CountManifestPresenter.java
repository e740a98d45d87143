/*
 * Backs the stock-count screen in two ways: it pages count manifests in with a background
 * AsyncTask, and it looks up a single manifest by id through a CursorLoader. Both paths query the
 * count-manifest content URI from ProviderContracts. The paging path appends the number of
 * manifests already held as the page offset, and the lookup path appends the manifest id.
 * mCountManifestList collects every page, and it is emptied and refilled from offset zero when an
 * add-count-manifest broadcast arrives. Results reach the view only while mView is set, and
 * onDestroyView clears it after stopping the loader and the task.
 */
package com.melvaren.app.presenter.impl.countmanifest;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.manifest.StocktakingView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.countmanifest.ICountManifestPresenter;
import com.melvaren.lib.modcore.model.CountManifest;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.List;

public class CountManifestPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, ICountManifestPresenter {

    /**
     * Bundle key that carries the manifest id from queryOneCountManifest to onCreateLoader.
     */
    private static final String KEY_MANIFEST_ID = "manifestId";

    private StocktakingView mView;
    private LoadCountManifestTask mLoadCountManifestTask;
    /**
     * Every page received so far, in arrival order; its size is the offset for the next page
     * query, so it may only grow by appended pages or be cleared for a full reload.
     */
    private List<CountManifest> mCountManifestList;

    public CountManifestPresenter(@NonNull StocktakingView view) {
        super(view);
        this.mView = view;
        mCountManifestList = new ArrayList<>();
    }

    private void destroyLoader() {
        // Uses the same loader id that queryOneCountManifest starts and that onCreateLoader and
        // onLoadFinished check.
        mLoaderManager.destroyLoader(400);
    }

    @Override
    public void loadMoreCountManifest() {
        // A new page starts only when no task is running, so repeated triggers don't fetch the
        // same offset twice; a finished task sets this field back to null itself.
        if (mLoadCountManifestTask == null || mLoadCountManifestTask.getStatus() != AsyncTask.Status.RUNNING) {
            mLoadCountManifestTask = new LoadCountManifestTask();
            mLoadCountManifestTask.execute();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        // Only the single-manifest loader id is handled; any other id yields a null loader.
        if (400 == id) {
            Uri uri = ProviderContracts.Manifests.getCountManifestUri(mContext.getPackageName());
            // The id comes from the bundle, so args must carry KEY_MANIFEST_ID; an id of abc
            // queries the count URI followed by /abc.
            Uri data = Uri.withAppendedPath(uri, args.getString(KEY_MANIFEST_ID));
            loader = new CursorLoader(mContext, data, null, null, null, null);

        }
        return loader;
    }

    @Override
    public void onDestroyView() {
        destroyLoader();
        if (mLoadCountManifestTask != null) {
            // cancel(true) may interrupt the query thread, and a cancelled AsyncTask never runs
            // onPostExecute, so nothing reaches the view afterwards.
            mLoadCountManifestTask.cancel(true);
            mLoadCountManifestTask = null;
        }
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (400 == loader.getId()) {
            // Only the first parsed manifest is shown; an empty result passes null to the view.
            List<CountManifest> countManifests = CursorModelParser.parseCountManifests(cursor);
            if (mView != null) {
                if (countManifests.isEmpty()) {
                    mView.showCountManifest(null);
                } else {
                    mView.showCountManifest(countManifests.get(0));
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLocalReceive(Intent intent) {
        if ("action.addCountManifestFinished".equalsIgnoreCase(intent.getAction())) {
            if (mView != null) {
                mView.showEmpty();
            }

            // A running page load is cancelled so its old-offset page is not appended after the
            // reload.
            if (mLoadCountManifestTask != null) {
                mLoadCountManifestTask.cancel(false);
                mLoadCountManifestTask = null;
            }
            // Clearing before loading resets the offset to zero, so the reload starts again from
            // the first page.
            mCountManifestList.clear();
            loadMoreCountManifest();
        } else {
            super.onLocalReceive(intent);
        }
    }

    @Override
    public void queryOneCountManifest(String manifestId) {
        // initLoader reuses an existing loader with the same id and ignores new args, so the old
        // loader is destroyed first to make a different manifestId take effect.
        destroyLoader();
        Bundle args = new Bundle();
        args.putString(KEY_MANIFEST_ID, manifestId);
        mLoaderManager.initLoader(400, args, this);
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{ //添加盘点单完成
                "action.addCountManifestFinished"
        };
    }

    /**
     * 执行读取下一屏的数据
     */
    private class LoadCountManifestTask extends AsyncTask<Void, Void, List<CountManifest>> {

        @Override
        protected List<CountManifest> doInBackground(Void... params) {
            List<CountManifest> manifests = new ArrayList<>();

            if (mContext != null) {
                Uri uri = ProviderContracts.Manifests.getCountManifestUri(mContext.getPackageName());
                // The offset is the count of manifests already held: with 20 held, the query URI
                // ends in /20.
                uri = Uri.withAppendedPath(uri, String.valueOf(mCountManifestList.size()));
                Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    manifests = CursorModelParser.parseCountManifests(cursor);
                    cursor.close();
                }
            }
            return manifests;
        }

        @Override
        protected void onPostExecute(List<CountManifest> countManifests) {
            super.onPostExecute(countManifests);
            if (mView != null) {
                // The page is appended only while a view is attached; if the view was detached the
                // list doesn't grow, so a later load asks for the same offset again.
                mCountManifestList.addAll(countManifests);
                // The view gets both the whole accumulated list and just the new page.
                mView.showCountManifests(mCountManifestList, countManifests);
            }

            mLoadCountManifestTask = null;
        }
    }
}
