/*
 * Callbacks for an inventory report screen: loading, a chart from a double array and total, a
 * category with its products, and products with a total amount.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.InventoryReport;

import java.util.List;

/**
 * 盘存报表界面实现调用
 */

public interface InventoryReportView extends BaseView {
    void showLoading();
    void showChart(double[] productData, double totalCount);

    void showCategoryReport(InventoryReport.CategoryReport categoryReport, List<InventoryReport.ProductReport> productReports);

    void showProductReport(List<InventoryReport.ProductReport> productReports, double totalAmount);


}
