/*
 * Loads dining tables, table regions and table types with LoaderManager cursor loaders that share
 * one set of callbacks, told apart by loader id. onCreateLoader maps each id to its provider URI,
 * and onLoadFinished maps it to a parser and a DiningTableView method. Each query destroys its
 * loader before initLoader, because initLoader would otherwise reuse an existing loader and its
 * cached data instead of starting a fresh load.
 */
package com.melvaren.app.presenter.impl.table;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.jinchuhuo.PayConstants;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.table.ITableQueryPresenter;
import com.melvaren.app.view.table.DiningTableView;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.TableRegion;
import com.melvaren.lib.modcore.model.TableType;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.List;

public class TableQueryPresenter extends AbsPresenter implements ITableQueryPresenter, LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * These ids must stay distinct within mLoaderManager, because both callbacks choose their
     * branch by comparing them.
     */
    private static final int LOADER_ID_TABLE = 900;
    private static final int LOADER_ID_REGION = 901;
    private static final int LOADER_ID_TABLE_TYPE = 902;


    private DiningTableView mView;

    public TableQueryPresenter(@NonNull DiningTableView diningTableView) {
        super(diningTableView);
        mView = diningTableView;
    }

    @Override
    public void queryAllDiningTables() {
        if (mView != null) {
            // When DEFAULT_STATUS is 0, no loader runs and the view is given an empty list.
            if (PayConstants.DEFAULT_STATUS==0){
                mView.showTables(new ArrayList<DiningTable>());
            }else {
                mLoaderManager.destroyLoader(LOADER_ID_TABLE);
                mLoaderManager.initLoader(LOADER_ID_TABLE, null, this);
            }
        }
    }

    @Override
    public void queryAllTableRegions() {
        mLoaderManager.destroyLoader(LOADER_ID_REGION);
        mLoaderManager.initLoader(LOADER_ID_REGION, null, this);
    }

    @Override
    public void queryAllTableTypes() {
        mLoaderManager.destroyLoader(LOADER_ID_TABLE_TYPE);
        mLoaderManager.initLoader(LOADER_ID_TABLE_TYPE, null, this);
    }

    /**
     * The cursor belongs to the loader and no reference to it is kept, so nothing needs releasing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An unknown id yields null.
        CursorLoader cursorLoader = null;
        if (LOADER_ID_TABLE == id) {
            Uri uri = ProviderContracts.Tables.getDiningTableUri(mContext.getPackageName());
            // The query requests all columns with no selection and no sort order.
            cursorLoader = new CursorLoader(mContext, uri, null, null, null, null);
        } else if (LOADER_ID_REGION == id) {
            Uri uri = ProviderContracts.Tables.getTableRegionUri(mContext.getPackageName());
            cursorLoader = new CursorLoader(mContext, uri, null, null, null, null);
        } else if (LOADER_ID_TABLE_TYPE == id) {
            Uri uri = ProviderContracts.Tables.getTableTypeUri(mContext.getPackageName());
            cursorLoader = new CursorLoader(mContext, uri, null, null, null, null);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        if (LOADER_ID_TABLE == id) {
            List<DiningTable> tableList = CursorModelParser.parseDiningTables(data);
            if (mView != null) {
                mView.showTables(tableList);
            }
        } else if (LOADER_ID_REGION == id) {
            List<TableRegion> regionList = CursorModelParser.parseTableRegions(data);
            if (mView != null) {
                mView.showRegions(regionList);
            }
        } else if (LOADER_ID_TABLE_TYPE == id) {
            List<TableType> typeList = CursorModelParser.parseTableTypes(data);
            if (mView != null) {
                mView.showTableTypes(typeList);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Loaders are destroyed first so that no load finishes into this presenter after the view
        // is released.
        destroyLoader();
        mView = null;
        super.onDestroyView();
    }

    private void destroyLoader() {
        mLoaderManager.destroyLoader(LOADER_ID_TABLE);
        mLoaderManager.destroyLoader(LOADER_ID_REGION);
        mLoaderManager.destroyLoader(LOADER_ID_TABLE_TYPE);
    }
}
