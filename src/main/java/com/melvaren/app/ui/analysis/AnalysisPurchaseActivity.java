/*
 * Purchase analysis screen on AnalysisBaseActivity. bindCursor parses the cursor into a
 * PurchaseShipmentReport and shows its summary and a tab fragment, or the no-data state when
 * parsing gives null. The saved report feeds printItems. It builds a heading from the screen's
 * title and the chosen option name, then prints by date, category or product for each checked
 * entry.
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
import com.melvaren.lib.modcore.model.PurchaseShipmentReport;
import com.melvaren.lib.modservice.cursor.CursorModelParser;

/**
 * 进货分析.
 */
public class AnalysisPurchaseActivity extends AnalysisBaseActivity {

    private static long startDate = 0L;
    private static long endDate = 0L;

    private PurchaseShipmentReport report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置背景色
        setParentBackground(AppResources.color.dark_blue);
    }

    @Override
    protected void bindCursor(Cursor data) {
        report = CursorModelParser.parsePurchaseShipmentReport(data);

        if (report != null) {
            // The shipment screen builds its summary from the same report type, so the two share
            // this conversion.
            showAnalysis(AnalysisBean.fromPurchaseShipmentReport(report));

            showReport(report);
        } else {
            showNoData();
        }
    }

    @Override
    protected void setupTitle(TextView textView) {
        textView.setText(AppResources.StringRes.purchase_analysis);
    }

    private void showReport(PurchaseShipmentReport report) {
        // The same fragment factory also serves shipment, which passes 2 for the same report type;
        // this screen passes 1.
        replaceFragment(AnalysisTabFragment.newPurchaseShipmentInstance(report, 1),
                AppResources.IdRes.analysis_grid_fragment);
    }

    @Override
    protected void printItems(boolean[] checkState, BluetoothDeviceManager.PrintCallback callback) {
        DevicePrintManager manager = DevicePrintManager.getInstance();

        String[] keys = getPrintItemNames();
        String headDate = getString(AppResources.StringRes.purchase_analysis);
        String headProduct = getString(AppResources.StringRes.purchase_amount);

        // A heading looks like the purchase_analysis text, then "-按", then the option name, for
        // example followed by the deal_date string for the date print.
        if (checkState[0]) {
            manager.printPurchaseByDate(headDate + "-按" + keys[0], headProduct, report, callback);//按日期-进货
        }
        if (checkState[1]) {
            manager.printPurchaseByCategory(headDate + "-按" + keys[1], keys[1], headProduct, report, callback);//按分类-进货
        }
        if (checkState[2]) {
            manager.printPurchaseByProduct(headDate + "-按" + keys[2], keys[2], headProduct, report, callback);//按产品-进货
        }
    }

    @Override
    protected String[] getPrintItemNames() {
        return new String[]{
            getString(AppResources.StringRes.deal_date),
            getString(AppResources.StringRes.purchase_analysis_title_category),
            getString(AppResources.StringRes.purchase_analysis_title_product),
        };
    }

    @Override
    protected boolean[] getPrintSelection() {
        // No print option is preselected.
        return new boolean[]{false, false, false};
    }

    @Override
    protected String getQueryPath() {
        return "calculate/analysisPurchase";
    }
}
