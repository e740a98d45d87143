/*
 * A single callback that delivers a custom report summary together with a list of custom reports
 * in one call.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.CustomReport;
import com.melvaren.lib.modcore.model.CustomReportSummary;

import java.util.List;

/**
 * 自定义报表汇总接口调用。
 */
public interface CustomReportSummaryView extends BaseView {

    void showReport(CustomReportSummary reportSummary, List<CustomReport> reportList);

}
