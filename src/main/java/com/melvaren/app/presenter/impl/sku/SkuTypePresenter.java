/*
 * Loads all SKU types from the content provider with a CursorLoader and passes the parsed list to
 * a SkuTypeView. loadSkuType starts the loader only while a view is attached, and onLoadFinished
 * shows the result only if the view is still there. onDestroyView destroys the loader and clears
 * the view, so no later delivery reaches it.
 */
package com.melvaren.app.presenter.impl.sku;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.view.sku.SkuTypeView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.sku.ISkuTypePresenter;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.List;

public class SkuTypePresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, ISkuTypePresenter {

    /**
     * Loader id that onCreateLoader and onLoadFinished use to recognise this presenter's load.
     */
    private static final int LOAD_SKU_TYPE = 106;

    @Nullable
    private SkuTypeView mView;

    public SkuTypePresenter(@NonNull SkuTypeView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void loadSkuType() {
        if (mView != null) {
            // initLoader reuses an existing loader with this id, so repeated calls do not start a
            // second query.
            mLoaderManager.initLoader(LOAD_SKU_TYPE, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == LOAD_SKU_TYPE) {
            loader = new CursorLoader(
                    mContext,
                    ProviderContracts.SkuTypes.getSkuTypesUri(mContext.getPackageName()),
                    null, null, null, null);
        }
        return loader;
    }

    @Override
    public void onDestroyView() {
        mLoaderManager.destroyLoader(LOAD_SKU_TYPE);
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOAD_SKU_TYPE) {
            List<SKUType> skuTypeList = CursorModelParser.parseSkuTypes(data);
            if (mView != null) {
                mView.showSkuTypes(skuTypeList);
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
