package com.melvaren.app.presenter.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.CustomReportView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.ICustomAnalysisDetailPresenter;
import com.melvaren.lib.modcore.model.CustomCategoryReport;
import com.melvaren.lib.modcore.model.CustomCategoryReturnReport;
import com.melvaren.lib.modcore.model.CustomDetailReport;
import com.melvaren.lib.modcore.model.CustomProductReport;
import com.melvaren.lib.modcore.model.CustomProductReturnReport;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;

/**
 * 单个顾客的销售(id 2010, calculate/customDetail)和退货(id 2011, calculate/customReturnDetail)明细
 */
public class CustomAnalysisDetailPresenter extends AbsPresenter
        implements LoaderManager.LoaderCallbacks<Cursor>, ICustomAnalysisDetailPresenter {

    private CustomReportView mView;

    public CustomAnalysisDetailPresenter(@NonNull CustomReportView view) {
        super(view);
        mView = view;
    }

    @Override
    public void loadCustomDetailReport(long startTime, long endTime, String manifestType) {
        load(2010, startTime, endTime, manifestType);
    }

    @Override
    public void loadCustomReturnDetailReport(long startTime, long endTime, String productId) {
        load(2011, startTime, endTime, productId);
    }

    private void load(int id, long startTime, long endTime, String customId) {
        Bundle args = new Bundle();
        args.putStringArray("selectionArgs", new String[]{String.valueOf(startTime), String.valueOf(endTime), customId});
        mLoaderManager.destroyLoader(id);
        mLoaderManager.initLoader(id, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String path = id == 2010 ? "calculate/customDetail" : "calculate/customReturnDetail";
        Uri uri = Uri.parse(ProviderContracts.Reports.getUri(mContext.getPackageName()) + path);
        return new CursorLoader(mContext, uri, null, "", args.getStringArray("selectionArgs"), null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mView == null) {
            return;
        }
        CustomDetailReport detail = new CustomDetailReport();
        ArrayList<Manifest> manifests = new ArrayList<>();
        if (loader.getId() == 2010) {
            ArrayList<CustomCategoryReport> categories = new ArrayList<>();
            ArrayList<CustomProductReport> products = new ArrayList<>();
            CursorModelParser.copyCustomDetailReport(data, detail, manifests, categories, products);
            mView.showSalesReport(detail, manifests, categories, products);
        } else {
            ArrayList<CustomCategoryReturnReport> categories = new ArrayList<>();
            ArrayList<CustomProductReturnReport> products = new ArrayList<>();
            CursorModelParser.copyCustomDetailReturnReport(data, detail, manifests, categories, products);
            mView.showReturnReport(detail, manifests, categories, products);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onDestroyView() {
        mLoaderManager.destroyLoader(2010);
        mLoaderManager.destroyLoader(2011);
        mView = null;
        super.onDestroyView();
    }
}
