/*
 * Callbacks for a custom report screen, split into a sales variant and a return variant. Both take
 * the same detail report and manifest list. For showReturnReport, the category and product reports
 * use the return-specific classes.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.CustomCategoryReport;
import com.melvaren.lib.modcore.model.CustomCategoryReturnReport;
import com.melvaren.lib.modcore.model.CustomDetailReport;
import com.melvaren.lib.modcore.model.CustomProductReport;
import com.melvaren.lib.modcore.model.CustomProductReturnReport;
import com.melvaren.lib.modcore.model.Manifest;

import java.util.ArrayList;

/**
 * 自定义报表界面交互。
 */
public interface CustomReportView extends BaseView {

    /**
     * Parameters are declared as ArrayList rather than List, so callers must pass that concrete
     * type.
     */
    void showSalesReport(CustomDetailReport detailReport, ArrayList<Manifest> manifests, ArrayList<CustomCategoryReport> categoryReports, ArrayList<CustomProductReport> productReports);

    void showReturnReport(CustomDetailReport detailReport, ArrayList<Manifest> manifests, ArrayList<CustomCategoryReturnReport> categoryReports, ArrayList<CustomProductReturnReport> productReports);

}
