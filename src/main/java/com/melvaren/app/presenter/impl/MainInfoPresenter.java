/*
 * Fills a dashboard of sales figures from the Reports content provider using five cursor loaders.
 * loadMainInfo starts loaders 2001, 2002, 2003, 2005 and 2006, onCreateLoader maps each id to a
 * calculate/ path appended to the reports URI, and onLoadFinished reads the first column of the
 * first row and sends it to a different view method for each id. destroyLoader tears down the same
 * five ids, so adding a figure means touching each of these methods.
 */
package com.melvaren.app.presenter.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.TextInputView;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IMainInfoPresenter;
import com.melvaren.lib.modservice.provider.ProviderContracts;

public class MainInfoPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, IMainInfoPresenter {

    private TextInputView mView;

    public MainInfoPresenter(@NonNull TextInputView view) {
        super(view);
        mView = view;
    }

    @Override
    public void loadMainInfo(int type) {

        // The type argument is not used. initLoader reuses an existing loader with the same id, so
        // calling this again does not rerun the queries but delivers the last result again.
        mLoaderManager.initLoader(2002, null, this);// 今日流水数

        mLoaderManager.initLoader(2003, null, this);// 今日采购额


        mLoaderManager.initLoader(2005, null, this);// 本月毛利
        mLoaderManager.initLoader(2006, null, this);// 本月出货金额
        mLoaderManager.initLoader(2001, null, this);// 今日出货额
    }

    @Override
    public void destroyLoader() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(2003);
            mLoaderManager.destroyLoader(2001);
            mLoaderManager.destroyLoader(2002);
            mLoaderManager.destroyLoader(2005);
            mLoaderManager.destroyLoader(2006);
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        // Clearing the view first turns onLoadFinished into a no-op for any result that arrives
        // after this point.
        destroyLoader();
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        // Each path is joined to the URI string by plain concatenation, so whatever separator the
        // URI ends with is the only one between them.
        Uri uri=ProviderContracts.Reports.getUri(mActivity.getPackageName());
        if (id == 2003) {//今天采购额
            loader = new CursorLoader(mActivity,
                    Uri.parse(uri + "calculate/todayPurchases"), null, null, null, null);
        } else if (id == 2005) {//本月毛利
            loader = new CursorLoader(mActivity,
                    Uri.parse(uri + "calculate/thisMonthGrossProfit"), null, null, null, null);
        } else if (id == 2001) {
            //今日出货额
            loader = new CursorLoader(mActivity,
                    Uri.parse(uri + "calculate/todayShipment"), null, null, null, null);
        } else if (id == 2002) {
            //今日商流水
            loader = new CursorLoader(mActivity,
                    Uri.parse(uri + "calculate/todayShipmentManifest"), null, null, null,
                    null);
        } else if (id == 2006) {
            //本月总金额
            loader = new CursorLoader(mActivity,
                    Uri.parse(uri + "calculate/thisMonthShipmentAmount"), null, null, null,
                    null);
        }
        // An id outside the five handled ones returns null.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mView != null) {
            double countDouble;
            int id = loader.getId();

            if (id == 2003) {
                if (data.moveToFirst()) {
                    // Amounts are read as doubles from column 0 and formatted by
                    // NumberUtils.formatAmount. An empty cursor leaves the current text unchanged.
                    countDouble = data.getDouble(0);
                    mView.showTitle(NumberUtils.formatAmount(countDouble));
                }
            } else if (id == 2005) {
                if (data.moveToFirst()) {
                    countDouble = data.getDouble(0);
                    mView.showName(NumberUtils.formatAmount(countDouble));
                }
            } else if (id == 2001) {
                if (data.moveToFirst()) {
                    countDouble = data.getDouble(0);
                    mView.showMessage(NumberUtils.formatAmount(countDouble));
                }
            } else if (id == 2002) {
                if (data != null && data.moveToFirst()) {
                    // Loader 2002 holds a count, so it is read as an int and shown without amount
                    // formatting.
                    int numcount = data.getInt(0);
                    mView.showTodayShipmentCount(numcount);
                }
            } else if (id == 2006) {
                if(data != null && data.moveToFirst()){
                    countDouble = data.getDouble(0);
                    mView.showHint(NumberUtils.formatAmount(countDouble));
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
