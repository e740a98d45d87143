/*
 * Saves, deletes and reorders table regions through the app's content provider on background
 * AsyncTasks, and reports save and reorder outcomes to an OnOffView. Each request method starts
 * its task only when the previous task of that kind is not running, so a request made while one is
 * in flight is dropped, not queued. The inherited context supplies the package name for the
 * provider URIs and the ContentResolver. onDestroyView cancels all three tasks and clears the
 * view, after which no result reaches the view.
 */
package com.melvaren.app.presenter.impl.table;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.table.ITableRegionPresenter;
import com.melvaren.app.view.table.OnOffView;
import com.melvaren.lib.modcore.model.TableRegion;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.List;

public class TableRegionPresenter extends AbsPresenter implements ITableRegionPresenter {

    /**
     * Set to null in onDestroyView; every task that reports a result checks it for null first.
     */
    private OnOffView mView;
    //*****async
    private DeleteTableRegionTask mDeleteTableRegionTask;
    private SaveTableRegionTask mSaveTableRegionTask;
    /**
     * One reference per task kind, replaced on each accepted request and read to tell whether a
     * request of that kind is still running.
     */
    private UpdateTableRegionSortTask mUpdateTableRegionSortTask;

    public TableRegionPresenter(@NonNull OnOffView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void onDestroyView() {

        // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask skips
        // onPostExecute, so no result reaches the view after this.
        if (mSaveTableRegionTask != null) {
            mSaveTableRegionTask.cancel(true);
            mSaveTableRegionTask = null;
        }

        if (mDeleteTableRegionTask != null) {
            mDeleteTableRegionTask.cancel(true);
            mDeleteTableRegionTask = null;
        }

        if (mUpdateTableRegionSortTask != null) {
            mUpdateTableRegionSortTask.cancel(true);
            mUpdateTableRegionSortTask = null;
        }

        mView = null;
        super.onDestroyView();
    }

    @Override
    public void saveTableRegion(TableRegion tableRegion, long requestID) {
        // Only a RUNNING task blocks a new one; a finished task is simply replaced, while a call
        // made during a running save does nothing.
        if (mSaveTableRegionTask == null || mSaveTableRegionTask.getStatus() != AsyncTask.Status.RUNNING) {
            mSaveTableRegionTask = new SaveTableRegionTask(tableRegion, requestID);
            mSaveTableRegionTask.execute();
        }
    }

    @Override
    public void deleteTableRegion(String regionID) {
        if (mDeleteTableRegionTask == null || mDeleteTableRegionTask.getStatus() != AsyncTask.Status.RUNNING) {
            mDeleteTableRegionTask = new DeleteTableRegionTask(regionID);
            mDeleteTableRegionTask.execute();
        }
    }

    @Override
    public void updateTableRegionSort(List<TableRegion> list) {
        if (mUpdateTableRegionSortTask == null || mUpdateTableRegionSortTask.getStatus() != AsyncTask.Status.RUNNING) {
            mUpdateTableRegionSortTask = new UpdateTableRegionSortTask(list);
            mUpdateTableRegionSortTask.execute();
        }
    }

    /**
     * Inserts a new region or updates an existing one, and returns true only when the provider
     * reports the write.
     */
    private class SaveTableRegionTask extends AsyncTask<Void, Void, Boolean> {

        private TableRegion mTableRegion;
        private long mTableRegionId;

        SaveTableRegionTask(TableRegion tableRegion, long tableRegionId) {
            this.mTableRegion = tableRegion;
            this.mTableRegionId = tableRegionId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // With no context there is no resolver or package name, so the save fails without
            // touching the provider.
            if (mContext == null) {
                return false;
            }
            boolean result;
            Uri uri = ProviderContracts.Tables.getTableRegionUri(mContext.getPackageName());
            ContentResolver contentResolver = mContext.getContentResolver();

            if (uri != null) {
                // A regionID of 0 marks an unsaved region: the request ID becomes its ID and it is
                // inserted. The caller's object itself is changed, e.g. regionID 0 with requestID
                // 42 becomes regionID 42 before the insert.
                if (this.mTableRegion.regionID == 0) {
                    this.mTableRegion.regionID = this.mTableRegionId;
                    Uri d = contentResolver.insert(uri, ModelValues.toTableRegionValues(this.mTableRegion));
                    // insert returns the new row's Uri, or null when nothing was inserted.
                    result = d != null;
                } else {
                    // No selection is passed, so which row changes is left to the provider for
                    // this URI; the save counts as failed unless exactly one row changed.
                    int x = contentResolver.update(uri, ModelValues.toTableRegionValues(this.mTableRegion), null, null);
                    result = x == 1;
                }
            } else {
                result = false;
            }

            return result;

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (mView != null) {
                mView.setOn(aBoolean);
            }
        }
    }

    private class DeleteTableRegionTask extends AsyncTask<Void, Void, Boolean> {

        private String mTableRegionId;

        DeleteTableRegionTask(String tableRegionId) {
            this.mTableRegionId = tableRegionId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if (mContext == null) {
                return false;
            }

            boolean result;
            Uri baseUri = ProviderContracts.Tables.getTableRegionIdUri(mContext.getPackageName());
            // The region ID string becomes the last path segment of the ID URI, so the row is
            // picked by URI rather than by a selection.
            Uri uri = Uri.withAppendedPath(baseUri, mTableRegionId);
            ContentResolver contentResolver = mContext.getContentResolver();

            int x;

            if (uri != null) {
                x = contentResolver.delete(uri, null, null);
                // Exactly one deleted row is success; zero, e.g. for an ID no longer stored, is
                // failure.
                result = x == 1;
            } else {
                result = false;
            }

            return result;
        }

        /**
         * The delete result goes nowhere; the view is not told of it.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * Writes every region of the list back to the provider, one update per region.
     */
    private class UpdateTableRegionSortTask extends AsyncTask<Void, Void, Boolean> {

        private List<TableRegion> mChangeList;

        UpdateTableRegionSortTask(List<TableRegion> changeList) {
            this.mChangeList = changeList;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if (mContext != null) {
                Uri uri = ProviderContracts.Tables.getTableRegionUri(mContext.getPackageName());
                ContentResolver contentResolver = mContext.getContentResolver();

                // Stops at the first region whose update does not change exactly one row and
                // returns false; regions written before it keep their new values, since the
                // updates are separate calls. An empty list writes nothing and returns true.
                for (TableRegion region : mChangeList) {
                    int x = contentResolver.update(uri, ModelValues.toTableRegionValues(region), null, null);
                    if (x != 1) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (mView != null) {
                mView.setOn(aBoolean);
            }
        }
    }
}
