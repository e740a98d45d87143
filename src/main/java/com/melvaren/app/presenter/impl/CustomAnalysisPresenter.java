package com.melvaren.app.presenter.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.CustomReportSummaryView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.ICustomAnalysisPresenter;
import com.melvaren.lib.modcore.model.CustomReport;
import com.melvaren.lib.modcore.model.CustomReportSummary;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * 顾客分析汇总: 经 CursorLoader(id 2009) 查询 calculate/customSummary
 */
public class CustomAnalysisPresenter extends AbsPresenter
        implements LoaderManager.LoaderCallbacks<Cursor>, ICustomAnalysisPresenter {

    private CustomReportSummaryView mView;

    public CustomAnalysisPresenter(@NonNull CustomReportSummaryView view) {
        super(view);
        mView = view;
    }

    @Override
    public void loadCustomReportSummary(long startTime, long endTime) {
        Bundle args = new Bundle();
        args.putLong("startTime", startTime);
        args.putLong("endTime", endTime);
        mLoaderManager.destroyLoader(2009);
        mLoaderManager.initLoader(2009, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = Uri.parse(ProviderContracts.Reports.getUri(mContext.getPackageName()) + "calculate/customSummary");
        String[] selectionArgs = {String.valueOf(args.getLong("startTime")), String.valueOf(args.getLong("endTime"))};
        return new CursorLoader(mContext, uri, null, "", selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mView != null) {
            CustomReportSummary summary = new CustomReportSummary();
            List<CustomReport> reports = new ArrayList<>();
            CursorModelParser.copyCustomReportSummary(data, summary, reports);
            mView.showReport(summary, reports);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onDestroyView() {
        mLoaderManager.destroyLoader(2009);
        mView = null;
        super.onDestroyView();
    }
}
