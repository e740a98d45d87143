/*
 * Runs a waiting-number queue. Loader 2300 reads queue items and loader 104 reads book info from
 * content providers, and each result goes to a QueueView. Adding and removing items run as
 * AsyncTasks that report back through the view. The query methods destroy and re-create their
 * loader, so each call runs a fresh query. getEmptyTable works only in memory and groups tables
 * that have no usage record by region name.
 */
package com.melvaren.app.presenter.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.QueueView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IQueuePresenter;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.QueueItem;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 排号逻辑层
 */
public class QueuePrensenter extends AbsPresenter implements IQueuePresenter {

    private QueueView mView;

    private AddQueueItemTask mAddTask;
    private DeleteQueueItemTask mDeleteTask;


    public QueuePrensenter(@NonNull QueueView view) {
        super(view);

        this.mView = view;
    }

    @Override
    public void onDestroyView() {
        // cancel(true) may interrupt a task's background thread, and AsyncTask then calls
        // onCancelled instead of onPostExecute.
        super.onDestroyView();

        if (mAddTask != null) {
            mAddTask.cancel(true);
        }
        if (mDeleteTask != null) {
            mDeleteTask.cancel(true);
        }
    }

    @Override
    public void queryQueueItem() {
        // initLoader on its own would reuse an existing loader with this id and its last cursor;
        // destroying it first forces a new query.
        mLoaderManager.destroyLoader(2300);
        mLoaderManager.initLoader(2300, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Ids other than 2300 and 104 return null.
        if (id == 2300) {

            Uri uri = ProviderContracts.QueueItems.getContentUri(mContext.getPackageName());
            return new CursorLoader(mContext, uri, null, null, null, null);

        } else if (id == 104) {

            Uri uri = ProviderContracts.BookInfo.getContentUri(mContext.getPackageName());
            return new CursorLoader(mContext, uri, null, null, null, null);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 2300:
                if (mView != null) {
                    // Parsing is skipped when there is no view to show the result.
                    List<QueueItem> queueItems = CursorModelParser.parseQueueItems(data);
                    mView.showQueueItems(queueItems);
                }
                break;

            case 104:
                if (mView != null) {
                    BookInfo parseBookInfo = CursorModelParser.parseBookInfo(data);
                    mView.showBookInfo(parseBookInfo);
                }
                break;
        }
    }

    @Override
    public void addQueueItem(QueueItem queueItem) {
        // A new add starts only when there is no previous task or it is no longer RUNNING; a call
        // made during a running add is dropped without any callback.
        if (mAddTask == null || mAddTask.getStatus() != AsyncTask.Status.RUNNING) {
            mAddTask = new AddQueueItemTask(mContext, queueItem);
            mAddTask.execute();
        }
    }

    @Override
    public void deleteQueueItem(QueueItem queueItem) {
        // A null table usage makes the delete send "0" as the table argument.
        deleteQueueItem(queueItem, null);
    }

    @Override
    public void deleteQueueItem(QueueItem queueItem, TableUsage tableUsage) {
        // Same single-task rule as addQueueItem: a delete requested while another is running is
        // dropped.
        if (mDeleteTask == null || mDeleteTask.getStatus() != AsyncTask.Status.RUNNING) {
            mDeleteTask = new DeleteQueueItemTask(mContext, queueItem, tableUsage);
            mDeleteTask.execute();
        }
    }

    @Override
    public void loadBookInfo() {

        mLoaderManager.destroyLoader(104);
        mLoaderManager.initLoader(104, null, this);
    }

    @Override
    public HashMap<String, List<DiningTable>> getEmptyTable(List<DiningTable> diningTableList4Show, List<TableUsage> tableUsages) {
        // Works on a copy, so the caller's list is not changed.
        List<DiningTable> emptyTables = new ArrayList<>();
        emptyTables.addAll(diningTableList4Show);

        // Removing through the iterator avoids a ConcurrentModificationException while the copy is
        // being walked.
        for (Iterator<DiningTable> iterator = emptyTables.iterator(); iterator.hasNext();) {

            DiningTable diningTable = iterator.next();

            for (TableUsage tableUsage : tableUsages) {

                // A table is removed at its first matching usage; duplicate usages for one table
                // have no further effect.
                if (tableUsage.tableID == diningTable.tableID) {
                    iterator.remove();
                    break;
                }
            }

        }

        // Example: tables 1 and 2 in region A and table 3 in region B, with a usage for table 2,
        // give {A: [1], B: [3]}. Input order is kept within each region, and empty input gives an
        // empty map.
        HashMap<String, List<DiningTable>> emptyTableHashMap = new HashMap<>();
        for (DiningTable emptyTable : emptyTables) {

            List<DiningTable> tableList = emptyTableHashMap.get(emptyTable.regionName);
            if (tableList == null) {

                List<DiningTable> tempList = new ArrayList<>();
                tempList.add(emptyTable);
                emptyTableHashMap.put(emptyTable.regionName, tempList);
            } else {

                tableList.add(emptyTable);
            }

        }

        return emptyTableHashMap;
    }

    /**
     * 排号任务类
     */
    private class AddQueueItemTask extends AsyncTask<Void, Void, Uri> {

        private QueueItem mQueueItem;
        /**
         * The context is held weakly; if it has been collected, doInBackground returns null and
         * the add is reported with false.
         */
        WeakReference<Context> mContextWeakReference;

        AddQueueItemTask(Context context, QueueItem queueItem) {
            this.mContextWeakReference = new WeakReference<>(context);
            this.mQueueItem = queueItem;
        }

        @Override
        protected Uri doInBackground(Void... params) {
            Context context = mContextWeakReference.get();

            if (context == null) {
                return null;
            }

            ContentResolver resolver = context.getContentResolver();

            Uri uri = ProviderContracts.QueueItems.getContentUri(context.getPackageName());
            if (mQueueItem != null) {
                uri = resolver.insert(uri, ModelValues.toQueueItemValues(mQueueItem));
            }

            return uri;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            if (mView != null) {
                // Passes whether the returned URI is non-null, together with a fixed failure
                // message for the view to use.
                mView.onQueueItemAdded(uri != null, mQueueItem, "排号失败");
            }
        }
    }

    /**
     * 退单与入座的异步任务实现
     */
    private class DeleteQueueItemTask extends AsyncTask<Void, Void, Integer> {

        private QueueItem mQueueItem;
        private TableUsage mTableUsage;
        WeakReference<Context> mContextWeakReference;

        DeleteQueueItemTask(Context context, QueueItem queueItem, TableUsage tableUsage) {
            mContextWeakReference = new WeakReference<>(context);

            mQueueItem = queueItem;
            mTableUsage = tableUsage;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Stays 0 when the context is gone, the item is null or its queue number is empty.
            int row = 0;
            Context context = mContextWeakReference.get();
            if (context != null) {

                ContentResolver resolver = context.getContentResolver();
                Uri uri = ProviderContracts.QueueItems.getContentUri(context.getPackageName());
                if (mQueueItem != null && !mQueueItem.queueNumber.isEmpty()) {
                    if (mTableUsage != null) {
                        // The queue number and table id are sent as selection arguments; with no
                        // table usage, "0" is sent instead.
                        row = resolver.delete(uri, "deleteNumber = ? ,deleteTable = ?", new String[]{mQueueItem.queueNumber, String.valueOf(mTableUsage.tableID)});
                    } else {
                        row = resolver.delete(uri, "deleteNumber = ? ,deleteTable = ?", new String[]{mQueueItem.queueNumber, "0"});
                    }
                }
            }

            return row;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            if (mView != null) {
                // The first argument is whether zero rows were deleted.
                mView.onQueueItemDeleted(integer == 0, mQueueItem, mTableUsage, "操作失败");
            }
        }
    }
}
