/*
 * Loads an inventory report for one warehouse through loader 201 on the reports content provider.
 * It keeps the product rows with a positive count and the category rows, and sends the category
 * totals to a chart. selectItem filters products by the chosen category's name, and
 * preparePrintData repeats that filter for the last chosen position. Both need a finished load
 * first, because the lists stay null until onLoadFinished runs.
 */
package com.melvaren.app.presenter.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.InventoryReportView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IAnalysisInventoryPresenter;
import com.melvaren.lib.modcore.model.InventoryReport;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnalysisInventoryPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>,
        IAnalysisInventoryPresenter {
    /**
     * Bundle key for the warehouse id passed to onCreateLoader.
     */
    public static final String KEY_WAREHOUSE_ID = "key_warehouse_id";
    private InventoryReportView mInventoryView;
    private List<InventoryReport.CategoryReport> mCategoryReportList; //分类的报表
    private List<InventoryReport.ProductReport> mAllProductReportList;//所有商品的报表
    /**
     * Last position given to selectItem; it stays 0 if no item was chosen, so preparePrintData
     * then uses the first category.
     */
    private int mCurrentClickPosition;

    public AnalysisInventoryPresenter(@NonNull InventoryReportView inventoryReportView) {
        super(inventoryReportView);
        mInventoryView = inventoryReportView;
    }

    private boolean checkHasData() {
        return mCategoryReportList != null && !mCategoryReportList.isEmpty();
    }

    /**
     * Copies each category's total amount in list order; no division is done here, so the chart
     * gets raw totals together with the overall inventory amount.
     */
    private double[] calculateCategoryPercent() {
        int size = mCategoryReportList.size();
        double[] percent = new double[size];
        for (int i = 0; i < size; i++) {
            percent[i] = mCategoryReportList.get(i).getTotalAmount();
        }
        return percent;
    }

    private void updateAndShowReportData(InventoryReport inventoryReport) {

        //拿到每一个商品的报表
        InventoryReport.ProductReport[] productReports = inventoryReport.getProductReports();
        mAllProductReportList = new ArrayList<>();

        //过滤
        for (InventoryReport.ProductReport productReport : productReports) {
            // Rows with a count of zero or below are dropped, so they never appear in any category
            // view.
            if (productReport.getTotalCount() > 0) {
                mAllProductReportList.add(productReport);
            }
        }

        //拿到分类的报表
        InventoryReport.CategoryReport[] categoryReports = inventoryReport.getCategoryReports();
        // Arrays.asList gives a fixed-size list backed by the parsed array; the positions from
        // selectItem index into it.
        mCategoryReportList = Arrays.asList(categoryReports);

        if (checkHasData()) {
            double[] percentages = calculateCategoryPercent();
            if (mInventoryView != null) {
                mInventoryView.showChart(percentages, inventoryReport.getTotalInventoryAmount());
            }
        } else {
            // With no categories the view is asked to show its loading state.
            showEmptyView();
        }

    }

    private void showEmptyView() {
        if (mInventoryView != null) {
            mInventoryView.showLoading();
        }
    }

    private void destroyLoader() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(201);
        }
    }

    @Override
    public void loadInventoryReport(long warehouseId) {
        // initLoader reuses an existing loader with its old arguments, so loader 201 is destroyed
        // first to make a new warehouse id take effect.
        destroyLoader();
        if (mLoaderManager != null) {
            Bundle arg = new Bundle();
            arg.putLong(KEY_WAREHOUSE_ID, warehouseId);
            mLoaderManager.initLoader(201, arg, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        if (201 == id) {
            // Missing args fall back to warehouse -1.
            long warehouseId = args != null ? args.getLong(KEY_WAREHOUSE_ID) : -1;
            // The URI is the reports base followed by calculate, analysisInventory and the id,
            // e.g. id 3 ends in analysisInventory/3.
            Uri uri = Uri.parse(ProviderContracts.Reports.getUri(mContext.getPackageName()) + "calculate" + "/" + "analysisInventory" + "/" + warehouseId);
            cursorLoader = new CursorLoader(mContext, uri, null, null, null, null);
        }

        return cursorLoader;
    }

    @Override
    public void onDestroyView() {
        // The loader is destroyed before the view is cleared, so no late result reaches it.
        destroyLoader();
        mInventoryView = null;
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (201 == loader.getId()) {
            InventoryReport inventoryReport = CursorModelParser.parseInventoryReport(data);
            updateAndShowReportData(inventoryReport);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void selectItem(int position) {
        mCurrentClickPosition = position;
        // position must lie within the category list, and that list must already be loaded;
        // otherwise this throws.
        InventoryReport.CategoryReport categoryReport = mCategoryReportList.get(position);
        String categoryName = categoryReport.getCategoryName();

        List<InventoryReport.ProductReport> productReportList = new ArrayList<>();
        for (InventoryReport.ProductReport productReport : mAllProductReportList) {
            // Matching is by category name, ignoring case; a product whose category name is null
            // never matches.
            if (categoryName.equalsIgnoreCase(productReport.getCategoryName())) {
                productReportList.add(productReport);
            }
        }
        if (mInventoryView != null) {
            mInventoryView.showCategoryReport(categoryReport, productReportList);
        }
    }

    @Override
    public void preparePrintData() {
        // Uses the position stored by selectItem and rebuilds the same filtered list rather than
        // keeping the earlier one.
        InventoryReport.CategoryReport categoryReport = mCategoryReportList.get(mCurrentClickPosition);
        String categoryName = categoryReport.getCategoryName();
        List<InventoryReport.ProductReport> mCurrentProductReportList = new ArrayList<>();
        for (InventoryReport.ProductReport productReport : mAllProductReportList) {
            if (categoryName.equalsIgnoreCase(productReport.getCategoryName())) {
                mCurrentProductReportList.add(productReport);
            }
        }
        if (mInventoryView != null) {
            // The category's total amount goes with the rows to the print view.
            mInventoryView.showProductReport(mCurrentProductReportList, categoryReport.getTotalAmount());
        }

    }
}
