/*
 * Drives a screen that lists cuisines with their categories and marks chosen product items as sold
 * out or available again. Two cursor loaders feed the view. Id 1001 queries the cuisine URI with
 * the isQueryProductItem argument "true" and yields a product list, and id 105 queries categories
 * and yields a UUID-to-name map. updateAllSoldOutList runs an UpdateAllSoldOutListTask, which
 * writes one sold-out flag for all given items through the provider and reports whether the
 * updated row count matched the list size. onDestroyView tears down both loaders and the task,
 * then clears the view.
 */
package com.melvaren.app.presenter.impl.product;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.warehouse.ProductListView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.product.ICuisineSoldOutPresenter;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.cursor.SqlArgs;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.LinkedHashMap;
import java.util.List;

public class CuisineSoldOutPresenter extends AbsPresenter implements ICuisineSoldOutPresenter, LoaderManager.LoaderCallbacks<Cursor> {

    /*全部*/
    private static final String CONDITION_ALL = "全部";

    /**
     * Pattern values for updateAllSoldOutList: 0 writes the flag as true and 1 writes it as false.
     */
    private static final int SOLD_OUT = 0;

    private static final int CANCEL_SOLD_OUT = 1;

    private ProductListView mView;

    private UpdateAllSoldOutListTask mUpdateAllSoldOutListTask;

    public CuisineSoldOutPresenter(@NonNull ProductListView view) {
        super(view);
        mView = view;
    }

    /**
     * Destroys both loader ids this presenter creates, 1001 and 105.
     */
    private void destroyLoader() {
        mLoaderManager.destroyLoader(1001);
        mLoaderManager.destroyLoader(105);
    }

    @Override
    public void loadAllCuisineList() {
        // Destroying before init forces a fresh query, because initLoader alone would keep an
        // existing loader and redeliver its old cursor.
        mLoaderManager.destroyLoader(1001);
        mLoaderManager.initLoader(1001, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String accountName = mContext.getPackageName();

        CursorLoader cursorLoader = null;

        if (1001 == id) {
            Uri uri = ProviderContracts.Products.getCuisineUri(accountName);
            String sortOrder = null;

            // The provider receives isQueryProductItem as the selection, with the string "true" as
            // its argument.
            String whereClause = SqlArgs.buildAssignmentList(new String[]{"isQueryProductItem"});
            String[] whereArgs = new String[]{String.valueOf(true)};

            cursorLoader = new CursorLoader(mContext, uri, null, whereClause, whereArgs, sortOrder);
        } else if (105 == id) {
            Uri uri = ProviderContracts.Categories.getCategoriesUri(accountName);

            cursorLoader = new CursorLoader(mContext, uri, null, null, null, null);
        }
        // Any id other than 1001 or 105 gets a null loader.
        return cursorLoader;
    }

    @Override
    public void onDestroyView() {
        destroyLoader();

        if (mUpdateAllSoldOutListTask != null) {
            mUpdateAllSoldOutListTask.cancel(true);
            mUpdateAllSoldOutListTask = null;
        }
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        if (1001 == id) {
            List<Product> products = CursorModelParser.parseProducts(data);
            if (mView != null) {
                mView.showProducts(products);
            }
        } else if (105 == id) {
            // LinkedHashMap keeps insertion order, so the empty-key "全部" entry comes first and
            // categories follow in cursor order. A repeated category UUID overwrites the earlier
            // name but keeps its original position.
            LinkedHashMap<String, String> productFields = new LinkedHashMap<>();
            productFields.put("", CONDITION_ALL);
            int categoryNameColumnIndex = data.getColumnIndex("name");
            int categoryUUIDColumnIndex = data.getColumnIndex("uuid");
            String categoryName;
            while (data.moveToNext()) {
                categoryName = data.getString(categoryNameColumnIndex);
                productFields.put(data.getString(categoryUUIDColumnIndex), categoryName);
            }
            if (mView != null) {
                mView.showProductFields(productFields);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }

    @Override
    public void queryAllCuisineCategory() {
        mLoaderManager.destroyLoader(105);
        mLoaderManager.initLoader(105, null, this);
    }

    @Override
    public void updateAllSoldOutList(List<ProductItem> productItems, int pattern) {
        // A new task starts only when none exists or the last one is no longer running, so a
        // request made while one runs is dropped rather than queued.
        if (mUpdateAllSoldOutListTask == null || mUpdateAllSoldOutListTask.getStatus() != AsyncTask.Status.RUNNING) {
            mUpdateAllSoldOutListTask = new UpdateAllSoldOutListTask(productItems, pattern);
            mUpdateAllSoldOutListTask.execute();
        }
    }

    private class UpdateAllSoldOutListTask extends AsyncTask<Void, Void, Boolean> {

        private List<ProductItem> mAllSoldOutList;

        private int mSoldOutType;

        UpdateAllSoldOutListTask(List<ProductItem> allSoldOutList, int soldOutType) {
            mAllSoldOutList = allSoldOutList;
            mSoldOutType = soldOutType;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns false without writing anything if the context is gone.
            if (mContext == null) {
                return false;
            }
            Uri uri = ProviderContracts.Products.getSoldOutCuisineUri(mContext.getPackageName());
            ContentValues values = null;
            switch (mSoldOutType) {
                case SOLD_OUT:
                    values = ModelValues.toProductItemsValues(mAllSoldOutList, true);
                    break;

                case CANCEL_SOLD_OUT:
                    values = ModelValues.toProductItemsValues(mAllSoldOutList, false);
                    break;
            }

            // Success means the provider updated exactly one row per item. With 5 items, 5 updated
            // rows gives true and 4 gives false. An empty list with 0 rows also gives true.
            return mContext.getContentResolver().update(uri, values, null, null) == mAllSoldOutList.size();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The pattern is passed back so the view knows which action finished.
            if (mView != null)
                mView.showSelectionState(result, mSoldOutType);
        }
    }
}
