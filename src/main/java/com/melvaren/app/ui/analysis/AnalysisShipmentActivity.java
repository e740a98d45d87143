/*
 * Shipment analysis screen on AnalysisBaseActivity, built the same way as the purchase screen and
 * parsing the same PurchaseShipmentReport type. bindCursor shows the summary and a tab fragment,
 * or the no-data state when parsing gives null. printItems sends each checked option to the same
 * print methods the purchase screen uses, but with shipment headings and column titles.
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
 * 出货分析.
 */
public class AnalysisShipmentActivity extends AnalysisBaseActivity {

    private PurchaseShipmentReport report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置背景色
        setParentBackground(AppResources.color.orange);
    }

    @Override
    protected void bindCursor(Cursor data) {
        // The report is kept for printItems; a null parse result leads to the no-data state.
        report = CursorModelParser.parsePurchaseShipmentReport(data);
        if (report != null) {

            showAnalysis(AnalysisBean.fromPurchaseShipmentReport(report));

            showReport(report);
        } else {
            showNoData();
        }
    }

    @Override
    protected void setupTitle(TextView textView) {
        textView.setText(AppResources.StringRes.shipment_analysis);
    }

    private void showReport(PurchaseShipmentReport report) {
        // 2 is passed here, while the purchase screen passes 1 to the same factory.
        replaceFragment(AnalysisTabFragment.newPurchaseShipmentInstance(report, 2),
                AppResources.IdRes.analysis_grid_fragment);
    }

    @Override
    protected void printItems(boolean[] checkState, BluetoothDeviceManager.PrintCallback callback) {
        // Shipment printing reuses the printPurchase* methods; only the heading and amount-title
        // strings set it apart from purchase output.
        DevicePrintManager manager = DevicePrintManager.getInstance();

        String[] keys = getPrintItemNames();
        String headDate = getString(AppResources.StringRes.shipment_analysis);
        String headProduct = getString(AppResources.StringRes.shipment_amount);


        // checkState positions match getPrintItemNames: 0 is date, 1 is category, 2 is product.
        if (checkState[0]) {
            manager.printPurchaseByDate(headDate + "-按" + keys[0], headProduct, report, callback);//按日期-出货
        }
        if (checkState[1]) {
            manager.printPurchaseByCategory(headDate + "-按" + keys[1], keys[1], headProduct, report, callback);//按分类-出货
        }
        if (checkState[2]) {
            manager.printPurchaseByProduct(headDate + "-按" + keys[2], keys[2], headProduct, report, callback);//按产品-出货
        }
    }

    @Override
    protected String[] getPrintItemNames() {
        return new String[]{
            getString(AppResources.StringRes.deal_date),
            getString(AppResources.StringRes.shipment_analysis_title_category),
            getString(AppResources.StringRes.shipment_analysis_title_product),
        };
    }

    @Override
    protected boolean[] getPrintSelection() {
        // No print option is preselected.
        return new boolean[]{false, false, false};
    }

    @Override
    protected String getQueryPath() {
        return "calculate/analysisShipment";
    }
}
