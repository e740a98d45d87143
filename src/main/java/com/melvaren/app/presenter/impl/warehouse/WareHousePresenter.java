/*
 * Lists, shows, inserts, updates and deletes warehouses for a WarehouseView through the warehouses
 * content provider. Reads go through two CursorLoaders: id 600 loads every warehouse, and id 601
 * loads one warehouse whose id travels in a Bundle. Both results are parsed by CursorModelParser.
 * Each write kind runs in its own AsyncTask, and a request is ignored while a task of the same
 * kind is RUNNING. Write results come back through showWarehouseResult with a message.
 * onDestroyView destroys both loaders, cancels the tasks and clears mView.
 */
package com.melvaren.app.presenter.impl.warehouse;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.WarehouseView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 仓库view操作presenter
 */

public class WareHousePresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>,
        IWareHousePresenter {

    /**
     * Bundle key that carries the warehouse id from queryWarehouse to onCreateLoader.
     */
    private static final String EXTRA_ID = "id";
    private WarehouseView mView;
    /**
     * The task fields are kept so the running-guards and onDestroyView can reach the latest task
     * of each kind.
     */
    private UpdateTask mUpdateTask;
    private InsertTask mInsertTask;
    private DeleteTask mDeleteTask;


    public WareHousePresenter(@NonNull WarehouseView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void queryAllWareHouse() {
        // Destroying first makes each call re-query instead of reusing a cached loader 600.
        mLoaderManager.destroyLoader(600);
        mLoaderManager.initLoader(600, null, this);
    }

    @Override
    public void deleteWareHouse(String mWareHouseId) {
        // Id "0" is rejected before any task starts; the view gets a failure saying the original
        // warehouse cannot be deleted.
        if (mWareHouseId.equals("0")){
            mView.showWarehouseResult(false, "无法删除原始仓库");
            return ;
        }
        if (mDeleteTask != null && mDeleteTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        mDeleteTask = new DeleteTask(mWareHouseId);
        mDeleteTask.execute();
    }

    @Override
    public void queryWarehouse(String id) {
        // Destroying first is needed because initLoader on an existing id ignores the new Bundle,
        // so a second call with a different id would show the old warehouse.
        mLoaderManager.destroyLoader(601);
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ID, id);
        mLoaderManager.initLoader(601, bundle, this);
    }

    @Override
    public void updateWareHouse(Warehouse warehouse) {
        if (mUpdateTask != null && mUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        mUpdateTask = new UpdateTask(warehouse);
        mUpdateTask.execute();
    }

    @Override
    public void insertWareHouse(Warehouse warehouse) {
        if (mInsertTask != null && mInsertTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        mInsertTask = new InsertTask(warehouse);
        mInsertTask.execute();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (600 == id) {
            Uri uri = ProviderContracts.Warehouses.getWarehousesUri(mContext.getPackageName());
            loader = new CursorLoader(mContext, uri, null, null, null, null);
        } else if (601 == id && args != null) {
            Uri uri = ProviderContracts.Warehouses.getWarehouseUri(mContext.getPackageName());
            // The id becomes the last path segment; for example, id "3" gives the single-warehouse
            // URI followed by "/3".
            Uri withAppendedPath = Uri.withAppendedPath(uri, args.getString(EXTRA_ID));
            loader = new CursorLoader(mContext, withAppendedPath, null, null, null, null);
        }
        return loader;
    }

    @Override
    public void onDestroyView() {
        mLoaderManager.destroyLoader(600);
        mLoaderManager.destroyLoader(601);

        if (mInsertTask != null) {
            mInsertTask.cancel(true);
        }
        if (mUpdateTask != null) {
            mUpdateTask.cancel(true);
        }
        if (mDeleteTask != null) {
            mDeleteTask.cancel(true);
        }
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();
        if (600 == loaderId) {
            List<Warehouse> warehouses = CursorModelParser.parseWarehouses(data);
            if (mView != null) {
                mView.showWarehouses(warehouses);
            }
        } else if (601 == loaderId) {
            List<Warehouse> warehouses = CursorModelParser.parseWarehouses(data);
            // The view is updated only for exactly one match; zero or several rows show nothing.
            if (warehouses.size() == 1) {
                Warehouse warehouse = warehouses.get(0);
                if (mView != null) {
                    mView.showWarehouse(warehouse);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Holds the context only weakly, captured when the task is built, so the task itself does not
     * keep the context alive.
     */
    class InsertTask extends AsyncTask<Void, Void, Uri> {

        private WeakReference<Context> mContextWeakReference;
        private Warehouse mWarehouse;

        public InsertTask(Warehouse warehouse) {
            mWarehouse = warehouse;
            if (mContext != null) {
                mContextWeakReference = new WeakReference<Context>(mContext);
            }
        }

        @Override
        protected Uri doInBackground(Void... params) {
            // If the context has been collected, the task returns null and the view is shown
            // "添加失败" (add failed).
            Context context = mContextWeakReference.get();
            if (context != null) {
                return context.getContentResolver().insert(
                        ProviderContracts.Warehouses.getWarehousesUri(context.getPackageName()),
                        ModelValues.toWarehouseValues(mWarehouse));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            if (mView == null) {
                return;
            }

            // A null insert URI is the only failure signal; any returned URI counts as success.
            if (uri == null) {
                mView.showWarehouseResult(false, "添加失败");
                return;
            }
            mView.showWarehouseResult(true, "添加成功");
        }
    }

    class UpdateTask extends AsyncTask<Void, Void, Integer> {

        private WeakReference<Context> mContextWeakReference;
        private Warehouse mWarehouse;


        public UpdateTask(Warehouse warehouse) {
            mWarehouse = warehouse;
            if (mContext != null) {
                mContextWeakReference = new WeakReference<Context>(mContext);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // -1 marks "no context". Any count returned by update, including 0, is reported as
            // success.
            int rows = -1;
            Context context = mContextWeakReference.get();
            if (context == null) {
                return rows;
            }

            ContentResolver contentResolver = context.getContentResolver();
            // Updates target the collection URI with no selection; the row to change is taken only
            // from the values built from mWarehouse.
            rows = contentResolver.update(
                    ProviderContracts.Warehouses.getWarehousesUri(context.getPackageName()),
                    ModelValues.toWarehouseValues(mWarehouse),
                    null,
                    null
            );
            return rows;
        }

        @Override
        protected void onPostExecute(Integer rows) {
            if (rows == -1) {
                mView.showWarehouseResult(false, "更新失败");
            } else {
                mView.showWarehouseResult(true, "更新成功");
            }
        }
    }

    class DeleteTask extends AsyncTask<Void, Void, Integer> {

        private WeakReference<Context> mContextWeakReference;
        private String mWareHouseId;


        public DeleteTask(String warehouseId) {
            mWareHouseId = warehouseId;
            if (mContext != null) {
                mContextWeakReference = new WeakReference<Context>(mContext);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // -1 marks "no context", which is kept apart from a provider result of 0 rows.
            int rows = -1;
            Context context = mContextWeakReference.get();
            if (context == null) {
                return rows;
            }

            ContentResolver contentResolver = context.getContentResolver();
            // Deletion targets the single-warehouse URI with the id appended, in the same way as
            // loader 601.
            Uri uri = Uri.withAppendedPath(
                    ProviderContracts.Warehouses.getWarehouseUri(context.getPackageName()), mWareHouseId);
            rows = contentResolver.delete(uri, null, null);
            return rows;
        }

        @Override
        protected void onPostExecute(Integer rows) {
            // Three outcomes: -1 means no context ran the delete; 0 rows is shown as the warehouse
            // still holding stock and not deletable; any positive count is success.
            if (rows == -1) {
                mView.showWarehouseResult(false, "删除失败");
            } else if (rows == 0){
                mView.showWarehouseResult(false, "该仓库有库存，无法删除");
            }else {
                mView.showWarehouseResult(true, "删除成功");
            }
        }
    }
}
