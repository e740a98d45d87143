/*
 * Configures the shared analysis screen for purchases with a dark blue theme, three unchecked
 * print options (date, category, product) and the purchase API path. loadData converts the cursor
 * to a PurchaseShipmentReport, then shows its summary and chart or, when conversion yields null,
 * the empty view. The report is kept for printing. The type code 1 passed to PrintManager and to
 * the fragment factory is what separates purchases from shipments, which use the same report class
 * with code 2.
 */
package com.melvaren.app.jinchuhuo.ui.analysis;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.ui.analysis.fragment.ReportFragmentFactory;
import com.melvaren.app.jinchuhuo.ui.devices.PrintManager;
import com.melvaren.app.jinchuhuo.widget.analysis.AnalysisBean;
import com.melvaren.lib.modcore.model.PurchaseShipmentReport;
import com.melvaren.lib.modservice.helper.SkuDataHelper;

public class AnalysisPurchaseActivity extends BaseAnalysisActivity {

    private static long lastRequestTime = 0;
    private static long requestIntervalMillis = 0;

    @Override
    protected String getPageName() {
        return "\u8fdb\u8d27\u5206\u6790";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeColor(R.color.dark_blue);
    }

    @Override
    protected String[] getTableHeaders() {
        return new String[]{getString(R.string.deal_date), getString(R.string.product_category), getString(R.string.product_name)};
    }

    @Override
    protected boolean[] getDefaultChecks() {
        // All options start unchecked, so nothing prints unless the user ticks at least one.
        return new boolean[] {false, false, false};
    }

    @Override
    protected String getApiPath() {
        return "calculate/analysisPurchase";
    }

    /**
     * Holds the latest converted report for handleOptions; it is replaced on every load.
     */
    private PurchaseShipmentReport purchaseReport;
    @Override
    protected void loadData(Cursor cursor) {
        // A null result means there is nothing to show, and the empty view is used instead of the
        // chart.
        purchaseReport = SkuDataHelper.toPurchaseShipmentReport(cursor);
        if (purchaseReport != null) {
            AnalysisBean analysisBean = AnalysisBean.fromPurchaseShipmentReport(purchaseReport);
            showAnalysisBean(analysisBean);
            showChartFragment(purchaseReport);
        } else {
            showEmptyView();
        }
    }

    @Override
    protected void setTitleView(TextView titleView) {
        titleView.setText(R.string.purchase_analysis);
    }

    @Override
    protected void handleOptions(boolean[] options) {
        PrintManager printManager = PrintManager.getInstance();
        // Indexes follow getTableHeaders. Each checked option sends the same report with type code
        // 1 to a different PrintManager method.
        if (options[0]) {
            printManager.printReportByDate(1, purchaseReport);
        }
        if (options[1]) {
            printManager.printReportByCategory(1, purchaseReport);
        }
        if (options[2]) {
            printManager.printReportByProduct(1, purchaseReport);
        }
    }

    private void showChartFragment(PurchaseShipmentReport purchaseReport) {
        // The fragment receives type code 1, the same code used for printing, so the chart and the
        // printouts treat the report as purchase data.
        replaceFragment(ReportFragmentFactory.newPurchaseShipmentInstance(purchaseReport, 1), R.id.analysis_grid_fragment);
    }
}
