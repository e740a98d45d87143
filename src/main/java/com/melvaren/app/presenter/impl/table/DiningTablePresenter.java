/*
 * Saves, deletes and reorders dining tables through the content provider off the main thread,
 * keeping one AsyncTask field for each kind of operation. Each public method starts a new task
 * only if its field is null or the previous task is not RUNNING, so calls made while a task of
 * that kind is running are dropped. Single and multi deletes share mDeleteTableTask and so block
 * each other. Results go back to CheckView in onPostExecute, guarded by mView, which onDestroyView
 * clears after cancelling every task.
 */
package com.melvaren.app.presenter.impl.table;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.table.IDiningTablePresenter;
import com.melvaren.app.view.table.CheckView;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.List;

public class DiningTablePresenter extends AbsPresenter implements IDiningTablePresenter {

    private CheckView mView;
    private SaveTableTask mSaveTableTask;
    private DeleteTableTask mDeleteTableTask;
    private UpdateTableSortTask mUpdateTableSortTask;

    public DiningTablePresenter(@NonNull CheckView view) {
        super(view);
        mView = view;
    }

    @Override
    public void onDestroyView() {
        if (mSaveTableTask != null) {
            mSaveTableTask.cancel(true);
            mSaveTableTask = null;
        }

        if (mDeleteTableTask != null) {
            mDeleteTableTask.cancel(true);
            mDeleteTableTask = null;
        }

        if (mUpdateTableSortTask != null) {
            mUpdateTableSortTask.cancel(true);
            mUpdateTableSortTask = null;
        }

        mView = null;
        super.onDestroyView();
    }

    @Override
    public void saveDiningTable(DiningTable diningTable, long tableId) {
        // A PENDING or FINISHED task is replaced; only a RUNNING one blocks the call.
        if (mSaveTableTask == null || mSaveTableTask.getStatus() != AsyncTask.Status.RUNNING) {
            mSaveTableTask = new SaveTableTask(diningTable, tableId);
            mSaveTableTask.execute();
        }
    }

    @Override
    public void deleteDiningTable(String tableId) {
        if (mDeleteTableTask == null || mDeleteTableTask.getStatus() != AsyncTask.Status.RUNNING) {
            mDeleteTableTask = new DeleteTableTask(tableId);
            mDeleteTableTask.execute();
        }
    }

    @Override
    public void deleteChooseTable(DiningTable... tables) {
        if (mDeleteTableTask == null || mDeleteTableTask.getStatus() != AsyncTask.Status.RUNNING) {
            mDeleteTableTask = new DeleteTableTask(tables);
            mDeleteTableTask.execute();
        }
    }

    @Override
    public void updateTableSort(List<DiningTable> changeList, boolean isTop) {
        if (mUpdateTableSortTask == null || mUpdateTableSortTask.getStatus() != AsyncTask.Status.RUNNING) {
            mUpdateTableSortTask = new UpdateTableSortTask(changeList,isTop);
            mUpdateTableSortTask.execute();
        }
    }

    /**
     * Deletes either one table by string id or an array of tables. isMultiDelete records which
     * constructor was used.
     */
    private class DeleteTableTask extends AsyncTask<Void, Void, Boolean> {
        private String mDiningTableId;
        private DiningTable[] tables;
        private boolean isMultiDelete;

        DeleteTableTask(String diningTableId) {
            mDiningTableId = diningTableId;
            isMultiDelete = false;
        }

        DeleteTableTask(DiningTable... tables) {
            this.tables = tables;
            isMultiDelete = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // mContext comes from AbsPresenter; without it the task reports failure.
            if (mContext == null) {
                return false;
            }
            if (isMultiDelete) {
                // delete each chosen table by tableID
                int length = tables.length;
                // Each table is deleted through its own id URI. The loop returns false at the
                // first delete that does not remove exactly one row, and deletes already done stay
                // done. An empty array returns true.
                for (int i = 0; i < length; i++) {
                    Uri uri = ProviderContracts.Tables.getDiningTableIdUri(mContext.getPackageName());
                    uri = Uri.withAppendedPath(uri, String.valueOf(tables[i].tableID));
                    ContentResolver resolver = mContext.getContentResolver();
                    if (uri != null) {
                        int modifyCount = resolver.delete(uri, null, null);
                        if (modifyCount != 1) {
                            return false;
                        }
                    }
                }
                return true;
            } else {
                Uri uri = ProviderContracts.Tables.getDiningTableIdUri(mContext.getPackageName());
                uri = Uri.withAppendedPath(uri, mDiningTableId);
                ContentResolver resolver = mContext.getContentResolver();
                if (uri != null) {
                    int modifyCount = resolver.delete(uri, null, null);
                    // A single delete counts as success only when exactly one row is removed.
                    if (modifyCount == 1) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mView != null) {
                mView.setSelected(result);
            }
        }
    }

    private class SaveTableTask extends AsyncTask<Void, Void, Boolean> {
        private DiningTable mDiningTable;
        // 新增桌台时使用的id
        private long mDiningTableId;

        SaveTableTask(DiningTable diningTable, long tableId) {
            mDiningTable = diningTable;
            mDiningTableId = tableId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (mContext == null) {
                return false;
            }
            Uri uri = ProviderContracts.Tables.getDiningTableUri(mContext.getPackageName());
            ContentResolver resolver = mContext.getContentResolver();
            if (uri != null) {
                // A tableID of 0 marks a new table: it takes the supplied id and is inserted, with
                // a non-null result URI counting as success.
                if (mDiningTable.tableID == 0) {
                    mDiningTable.tableID = mDiningTableId;
                    uri = resolver.insert(uri, ModelValues.toDiningTableValues(mDiningTable));
                    if (uri != null) {
                        return true;
                    }
                } else {
                    // The update passes no selection, so the provider decides the target row from
                    // the values; success means exactly one row changed.
                    int modifyCount = resolver.update(uri, ModelValues.toDiningTableValues(mDiningTable), null, null);
                    if (modifyCount == 1) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mView != null) {
                mView.setChecked(result);
            }
        }
    }

    /**
     * Writes each changed table's values in turn and passes isTop through to the view's result
     * callback.
     */
    private class UpdateTableSortTask extends AsyncTask<Void, Void, Boolean> {
        private List<DiningTable> mChangeList;
        private boolean isTop;

        UpdateTableSortTask(List<DiningTable> changeList, boolean isTop) {
            mChangeList = changeList;
            this.isTop = isTop;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (mContext != null) {
                Uri uri = ProviderContracts.Tables.getDiningTableUri(mContext.getPackageName());
                ContentResolver resolver = mContext.getContentResolver();
                // Stops at the first update that does not change exactly one row. An empty list
                // returns true.
                for (DiningTable table : mChangeList) {
                    ContentValues values = ModelValues.toDiningTableValues(table);
                    int modifyCount = resolver.update(uri, values, null, null);
                    if (modifyCount != 1) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mView != null) {
                mView.setCheckedWithFlag(result,isTop);
            }
        }
    }
}
