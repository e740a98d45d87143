/*
 * Serves inventory analysis from the current inventory report of the finance calculation service.
 * One route lists per-category totals and rates. The other lists per-product totals, counts, rates
 * and unit details. Update, delete and insert are passed straight to the base class.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.InventoryReport;
import com.melvaren.lib.modservice.provider.ProviderContracts;

/**
 * Description: 库存分析
 */

public class InventoryAnalysisHandler extends BaseServiceProvider {

    private UriMatcher uriMatcher;

    public InventoryAnalysisHandler(Context context, String type) {
        super(context);
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(type, "analysis/category", 1);
        uriMatcher.addURI(type, "analysis/product", 2);
    }

    @Override
    public int match(Uri uri) {
        // Falls back to the base class's match while the matcher field is still null.
        return uriMatcher != null ? uriMatcher.match(uri) : super.match(uri);
    }

    @Override
    protected int updateInternal(ServiceManager m, Uri uri, ContentValues values, String where, String[] args) {
        return super.updateInternal(m, uri, values, where, args);
    }

    @Override
    protected int deleteInternal(ServiceManager m, Uri uri, String where, String[] args) {
        return super.deleteInternal(m, uri, where, args);
    }

    @Override
    protected Cursor queryInternal(ServiceManager m, Uri uri, String[] proj, String where, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{});
        if (m != null) {
            // Fetches the report once per query, whatever route matched. A null report returns the
            // zero-column cursor without a notification URI.
            InventoryReport report = m.getFinanceCalculateService().getCurrentInventoryReport();
            if (report != null) {
                switch (uriMatcher.match(uri)) {
                    case 1:
                        InventoryReport.CategoryReport[] categoryReports = report.getCategoryReports();
                        // Adds one row per category report, with the columns in the order of the
                        // add calls.
                        String[] columns = new String[]{"categoryTotalAmount", "categoryRate", "categoryName"};
                        MatrixCursor subCursor = new MatrixCursor(columns);
                        for (InventoryReport.CategoryReport categoryReport : categoryReports) {
                            MatrixCursor.RowBuilder builder = subCursor.newRow();
                            builder.add(categoryReport.getTotalAmount());
                            builder.add(categoryReport.getRate());
                            builder.add(categoryReport.getCategoryName());
                        }
                        cursor = subCursor;
                        break;
                    case 2:
                        InventoryReport.ProductReport[] productReports = report.getProductReports();
                        // Eight columns with one row per product report. The add calls below must
                        // stay in this order.
                        columns = new String[]{"productTotalAmount", "productTotalCount", "productRate"
                                , "productName", "productCategoryName", "productUUID"
                                , "productUnitName", "productUnitDigits"};
                        subCursor = new MatrixCursor(columns);
                        for (InventoryReport.ProductReport productReport : productReports) {
                            MatrixCursor.RowBuilder builder = subCursor.newRow();
                            builder.add(productReport.getTotalAmount());
                            builder.add(productReport.getTotalCount());
                            builder.add(productReport.getRate());
                            builder.add(productReport.getProductName());
                            builder.add(productReport.getCategoryName());
                            builder.add(productReport.getProductUUID());
                            builder.add(productReport.getUnitName());
                            builder.add(productReport.getUnitDigits());
                        }
                        cursor = subCursor;
                        break;
                }
                // Both routes register on the shared analysis URI rather than the request URI, so
                // one notifyChange on that URI refreshes either cursor.
                cursor.setNotificationUri(context.getContentResolver(),
                        ProviderContracts.Analysis.getAnalysisUri(packageName));
            }
        }
        return cursor;
    }

    @Override
    protected Uri insertInternal(ServiceManager m, Uri uri, ContentValues values) {
        return super.insertInternal(m, uri, values);
    }
}
