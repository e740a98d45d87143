/*
 * Saves, deletes and reorders table types through the app's content provider on background
 * AsyncTasks, and shows save and reorder outcomes on a VisibilityView. A request of each kind is
 * accepted only when no task of that kind is running; otherwise the call is ignored. The tasks
 * read the inherited context for the provider URI and ContentResolver and report back on the main
 * thread through onPostExecute. onDestroyView must run when the view goes away: it cancels the
 * tasks and drops the view so late results are discarded.
 */
package com.melvaren.app.presenter.impl.table;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.table.ITableTypePresenter;
import com.melvaren.app.view.table.VisibilityView;
import com.melvaren.lib.modcore.model.TableType;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.List;

public class TableTypePresenter extends AbsPresenter implements ITableTypePresenter {

    /**
     * Nulled in onDestroyView; the tasks test it before calling setVisible.
     */
    private VisibilityView mView;
    //******async
    private DeleteTableTypeTask mDeleteTableTypeTask;
    private SaveTableTypeTask mSaveTableTypeTask;
    /**
     * Each field holds the latest task of its kind so the request methods can check its status and
     * onDestroyView can cancel it.
     */
    private UpdateTableTypeSortTask mUpdateTableTypeSortTask;

    public TableTypePresenter(@NonNull VisibilityView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void onDestroyView() {

        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so after this no
        // setVisible call comes from these tasks.
        if (mSaveTableTypeTask != null) {
            mSaveTableTypeTask.cancel(true);
            mSaveTableTypeTask = null;
        }

        if (mDeleteTableTypeTask != null) {
            mDeleteTableTypeTask.cancel(true);
            mDeleteTableTypeTask = null;
        }

        if (mUpdateTableTypeSortTask != null) {
            mUpdateTableTypeSortTask.cancel(true);
            mUpdateTableTypeSortTask = null;
        }

        mView = null;

        super.onDestroyView();
    }

    @Override
    public void saveTableType(TableType tableType, long requestID) {

        // PENDING and FINISHED tasks are replaced; a RUNNING one makes this call a no-op, so a
        // second save during a slow write is lost.
        if (mSaveTableTypeTask == null || mSaveTableTypeTask.getStatus() != AsyncTask.Status.RUNNING) {
            mSaveTableTypeTask = new SaveTableTypeTask(tableType, requestID);
            mSaveTableTypeTask.execute();
        }
    }

    @Override
    public void deleteTableType(String typeID) {
        if (mDeleteTableTypeTask == null || mDeleteTableTypeTask.getStatus() != AsyncTask.Status.RUNNING) {
            mDeleteTableTypeTask = new DeleteTableTypeTask(typeID);
            mDeleteTableTypeTask.execute();
        }
    }

    @Override
    public void updateTableTypeSort(List<TableType> list) {
        if (mUpdateTableTypeSortTask == null || mUpdateTableTypeSortTask.getStatus() != AsyncTask.Status.RUNNING) {
            mUpdateTableTypeSortTask = new UpdateTableTypeSortTask(list);
            mUpdateTableTypeSortTask.execute();
        }
    }

    /**
     * Inserts the type when it has no ID yet, otherwise updates it, and yields whether the
     * provider accepted the write.
     */
    private class SaveTableTypeTask extends AsyncTask<Void, Void, Boolean> {

        private TableType mTableType;
        private long mTableTypeId;

        SaveTableTypeTask(TableType tableType, long tableTypeId) {
            this.mTableType = tableType;
            this.mTableTypeId = tableTypeId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Without a context nothing can be resolved, so the result is false.
            if (mContext == null) {
                return false;
            }

            boolean result;

            Uri uri = ProviderContracts.Tables.getTableTypeUri(mContext.getPackageName());
            ContentResolver contentResolver = mContext.getContentResolver();
            if (uri != null) {
                // typeID 0 means the type has never been stored; the given request ID is written
                // into the caller's TableType before the insert, e.g. 0 becomes 7 for requestID 7.
                if (this.mTableType.typeID == 0) {
                    this.mTableType.typeID = this.mTableTypeId;
                    Uri u = contentResolver.insert(uri, ModelValues.toTableTypeValues(this.mTableType));
                    // A null Uri from insert means no row was created.
                    result = u != null;
                } else {
                    // The update carries no selection, leaving row matching to the provider for
                    // this URI; only a count of exactly one is success.
                    int x = contentResolver.update(uri, ModelValues.toTableTypeValues(this.mTableType), null, null);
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
                mView.setVisible(aBoolean);
            }
        }
    }

    private class DeleteTableTypeTask extends AsyncTask<Void, Void, Boolean> {

        private String mTableTypeId;

        DeleteTableTypeTask(String tableTypeId) {
            this.mTableTypeId = tableTypeId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if (mContext == null) {
                return false;
            }

            boolean result;
            Uri baseUri = ProviderContracts.Tables.getTableTypeIdUri(mContext.getPackageName());
            // The type ID text is appended as a path segment, naming the row in the URI itself.
            Uri uri = Uri.withAppendedPath(baseUri, this.mTableTypeId);
            ContentResolver contentResolver = mContext.getContentResolver();
            if (uri != null) {
                int x = contentResolver.delete(uri, null, null);
                // One deleted row is success; any other count, such as 0 for an unknown ID, is
                // failure.
                result = x == 1;
            } else {
                result = false;
            }
            return result;
        }

        /**
         * Nothing is shown for a delete; its result is not passed to the view.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * Writes each type of the given list back to the provider, one update call per type.
     */
    private class UpdateTableTypeSortTask extends AsyncTask<Void, Void, Boolean> {

        private List<TableType> mChangeList;

        UpdateTableTypeSortTask(List<TableType> changeList) {
            this.mChangeList = changeList;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if (mContext != null) {
                Uri uri = ProviderContracts.Tables.getTableTypeUri(mContext.getPackageName());
                ContentResolver contentResolver = mContext.getContentResolver();

                // The first type whose update count is not 1 ends the loop with false; types
                // already written stay written, since nothing is rolled back. An empty list gives
                // true.
                for (TableType type : mChangeList) {
                    int x = contentResolver.update(uri, ModelValues.toTableTypeValues(type), null, null);
                    if (x != 1) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (mView != null) {
                mView.setVisible(aBoolean);
            }
        }

    }
}
