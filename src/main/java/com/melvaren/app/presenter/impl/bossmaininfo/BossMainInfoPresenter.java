/*
 * Fetches today's report figures for the profit view through five CursorLoaders, one loader id per
 * figure. Each query method destroys and re-creates its loader so the report is queried again
 * instead of a cached cursor being redelivered. onCreateLoader turns the id into a report URI
 * path. onLoadFinished reads the first row, parses the list and member columns from JSON with
 * fastjson, and hands the values to the view method for that id. onDestroyView destroys all five
 * loaders and clears the view.
 */
package com.melvaren.app.presenter.impl.bossmaininfo;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.alibaba.fastjson.JSONObject;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.bossmaininfo.IBossMainInfoPresenter;
import com.melvaren.app.callback.profit.ProfitReportView;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述: 账本收益表 Presenter
 */

public class BossMainInfoPresenter extends AbsPresenter
        implements LoaderManager.LoaderCallbacks<Cursor>, IBossMainInfoPresenter {

    /**
     * 报表查询结果的列名
     */
    private static final String todayProfit = "todayProfit";
    private static final String todayShipmentAmount = "todayShipmentAmount";
    private static final String todayPurchasesAmount = "todayPurchasesAmount";
    private static final String todayBestSeller = "todayBestSeller";
    private static final String todayBestAmount = "todayBestAmount";
    /**
     * Read by both the profit loader (2000) and the sales-top loader (2007).
     */
    private static final String todayProductTopList = "todayProductTopList";
    private static final String todayProfitTopList = "todayProfitTopList";
    private static final String todaySaleTopList = "todaySaleTopList";
    private static final String todayPurchasesTrend = "todayPurchasesTrend";
    private static final String todayShipmentTrend = "todayShipmentTrend";

    /**
     * Cleared in onDestroyView; onLoadFinished checks it before any delivery.
     */
    private ProfitReportView mView;

    public BossMainInfoPresenter(@NonNull ProfitReportView view) {
        super(view);
        mView = view;
    }

    @Override
    public void queryTodayShipmentAmount() {
        // initLoader alone would reuse an existing loader with this id and redeliver its last
        // result; destroying it first forces a new CursorLoader and a fresh query.
        mLoaderManager.destroyLoader(2001);
        mLoaderManager.initLoader(2001, null, this);
    }

    @Override
    public void queryTodayPurchaseAmount() {
        mLoaderManager.destroyLoader(2003);
        mLoaderManager.initLoader(2003, null, this);
    }

    @Override
    public void querySalesTop() {
        mLoaderManager.destroyLoader(2007);
        mLoaderManager.initLoader(2007, null, this);
    }

    @Override
    public void queryTodayGrossProfit() {
        mLoaderManager.destroyLoader(2000);
        mLoaderManager.initLoader(2000, null, this);
    }

    @Override
    public void queryTodayBestSeller() {
        mLoaderManager.destroyLoader(2004);
        mLoaderManager.initLoader(2004, null, this);
    }

    @Override
    public void onDestroyView() {
        destroyLoader();

        mView = null;
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Paths are appended by string concatenation, so the report URI's string form has to end
        // with a separator for "calculate/..." to become its own segment.
        Uri reportUri = ProviderContracts.Reports.getUri(mActivity.getPackageName());
        Loader<Cursor> loader = null;
        Uri uri;
        // Ids map one to one to report paths: 2000 profit, 2001 shipment, 2003 purchases, 2007
        // sale, 2004 best seller.
        if (2000 == id) {
            uri = Uri.parse(reportUri + "calculate/todayProfit");
            loader = new CursorLoader(mContext, uri, null, null, null, null);
        } else if (2001 == id) {
            uri = Uri.parse(reportUri + "calculate/todayShipment");
            loader = new CursorLoader(mContext, uri, null, null, null, null);
        } else if (2003 == id) {
            uri = Uri.parse(reportUri + "calculate/todayPurchases");
            loader = new CursorLoader(mContext, uri, null, null, null, null);
        } else if (2007 == id) {
            uri = Uri.parse(reportUri + "calculate/todaySale");
            loader = new CursorLoader(mContext, uri, null, null, null, null);
        } else if (2004 == id) {
            uri = Uri.parse(reportUri + "calculate/todayBestSeller");
            loader = new CursorLoader(mContext, uri, null, null, null, null);
        }

        // An id not handled above yields a null loader.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();

        // Results that arrive after the view is cleared are dropped.
        if (mView == null) {
            return;
        }

        if (2000 == loaderId) {
            // These defaults are sent when the cursor is null or empty: zero amount and empty
            // lists.
            double amount = 0;
            List<Double> doubleList = new ArrayList<>();
            List<Product> productList = new ArrayList<>();
            if (data != null && data.moveToFirst()) {
                int todayProfitIndex = data.getColumnIndex(todayProfit);
                int todayProfitTopListIndex = data.getColumnIndex(todayProfitTopList);
                int todayProductTopListIndex = data.getColumnIndex(todayProductTopList);

                amount = data.getDouble(todayProfitIndex);
                // The top lists are stored as JSON array strings in their columns.
                doubleList = JSONObject.parseArray(data.getString(todayProfitTopListIndex),
                        Double.class);
                productList = JSONObject.parseArray(data.getString(todayProductTopListIndex),
                        Product.class);
            }
            mView.showProfitDetails(amount, doubleList, productList);
        } else if (2001 == loaderId) {
            double amount = 0;
            int trend = 0;
            if (data != null && data.moveToFirst()) {
                int todayShipmentAmountIndex = data.getColumnIndex(todayShipmentAmount);
                int todayShipmentTrendIndex = data.getColumnIndex(todayShipmentTrend);

                amount = data.getDouble(todayShipmentAmountIndex);
                trend = data.getInt(todayShipmentTrendIndex);
            }
            // Today's shipment amount and trend are shown through showProfitSummary.
            mView.showProfitSummary(amount, trend);
        } else if (2003 == loaderId) {
            double amount = 0;
            int trend = 0;
            if (data != null && data.moveToFirst()) {
                int todayPurchasesAmountIndex = data.getColumnIndex(todayPurchasesAmount);
                int todayPurchasesTrendIndex = data.getColumnIndex(todayPurchasesTrend);

                amount = data.getDouble(todayPurchasesAmountIndex);
                trend = data.getInt(todayPurchasesTrendIndex);
            }
            // Today's purchases amount and trend are shown through showProfitRate.
            mView.showProfitRate(amount, trend);
        } else if (2007 == loaderId) {
            List<Double> doubleList = new ArrayList<>();
            List<Product> productList = new ArrayList<>();
            if (data != null && data.moveToFirst()) {
                int todaySaleTopListIndex = data.getColumnIndex(todaySaleTopList);
                int todayProductTopListIndex = data.getColumnIndex(todayProductTopList);

                doubleList = JSONObject.parseArray(data.getString(todaySaleTopListIndex),
                        Double.class);
                productList = JSONObject.parseArray(data.getString(todayProductTopListIndex),
                        Product.class);
            }
            // The sale top list and product top list from the todaySale report go to
            // showProductProfit.
            mView.showProductProfit(doubleList, productList);
        } else if (2004 == loaderId) {
            // Starts as an empty member so the view gets an object even when no row comes back.
            BookMember bookMember = new BookMember();
            double amount = 0;
            if (data != null && data.moveToFirst()) {
                int todayBestSellerIndex = data.getColumnIndex(todayBestSeller);
                int todayBestAmountIndex = data.getColumnIndex(todayBestAmount);

                // The best seller is a JSON object string parsed into a BookMember.
                bookMember = JSONObject.parseObject(data.getString(todayBestSellerIndex),
                        BookMember.class);
                amount = data.getDouble(todayBestAmountIndex);
            }
            mView.showMemberProfit(bookMember, amount);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Must list the same ids as the query methods and onCreateLoader; a new report needs its id
     * added in all three places.
     */
    private void destroyLoader() {
        mLoaderManager.destroyLoader(2000);
        mLoaderManager.destroyLoader(2001);
        mLoaderManager.destroyLoader(2003);
        mLoaderManager.destroyLoader(2007);
        mLoaderManager.destroyLoader(2004);
    }
}
