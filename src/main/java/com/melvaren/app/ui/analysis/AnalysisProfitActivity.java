/*
 * Profit analysis screen on top of AnalysisBaseActivity, which this class supplies with a title, a
 * background color, a query path and print options. bindCursor parses the cursor into a
 * ProfitReport. It then shows the summary and a tab fragment, or the no-data state when parsing
 * gives null. The stored report is also what printItems prints, with one print call per checked
 * option. Option order is date, category, product, matching getPrintItemNames.
 */
package com.melvaren.app.ui.analysis;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.melvaren.app.common.res.AppResources;
import com.melvaren.app.device.BluetoothDeviceManager;
import com.melvaren.app.device.DevicePrintManager;
import com.melvaren.app.ui.analysis.histogram.AnalysisTabFragment;
import com.melvaren.app.widget.analysis.AnalysisBean;
import com.melvaren.lib.modcore.model.ProfitReport;
import com.melvaren.lib.modservice.cursor.CursorModelParser;

/**
 * 利润分析.
 */
public class AnalysisProfitActivity extends AnalysisBaseActivity {

    private ProfitReport report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置背景色
        setParentBackground(AppResources.color.purple);
    }

    @Override
    protected void bindCursor(Cursor data) {
        // The parsed report is kept in a field because printItems prints from it later.
        report = CursorModelParser.parseProfitReport(data);
        if (report != null) {
            showAnalysis(AnalysisBean.fromProfitReport(report));
            showReport(report);
        } else {
            showNoData();
        }
    }


    @Override
    protected void setupTitle(TextView textView) {
        textView.setText(getString(AppResources.StringRes.gross_profit_analysis));
    }

    private void showReport(ProfitReport report){
        replaceFragment(AnalysisTabFragment.newProfitInstance(report), AppResources.IdRes.analysis_grid_fragment);
    }

    /**
     * Each index of checkState matches the same index of getPrintItemNames, and every checked
     * entry starts its own print with the shared callback.
     */
    @Override
    protected void printItems(boolean[] checkState, BluetoothDeviceManager.PrintCallback callback) {
        DevicePrintManager manager = DevicePrintManager.getInstance();
        if (checkState[0]) {
            manager.printProfitByDate(report, callback);//按日期-利润
        }
        if (checkState[1]) {
            manager.printProfitByCategory(report, callback);//按分类-利润
        }
        if (checkState[2]) {
            manager.printProfitByProduct(report, callback);//按产品-利润
        }
    }

    @Override
    protected String[] getPrintItemNames(){
        return new String[]{
            getString(AppResources.StringRes.deal_date),
            getString(AppResources.StringRes.product_category),
            getString(AppResources.StringRes.product_name),
        };
    }

    @Override
    protected boolean[] getPrintSelection() {
        // No print option is preselected.
        return new boolean[]{false, false, false};
    }

    @Override
    protected String getQueryPath() {
        return "calculate/analysisGrossProfit";
    }

}
