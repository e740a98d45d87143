/*
 * Configures the shared analysis screen for shipments with an orange theme, three unchecked print
 * options (date, category, product) and the shipment API path. Each load converts the cursor into
 * a PurchaseShipmentReport, the same class the purchase screen uses. The summary and chart
 * fragment are shown when conversion succeeds, and the empty view when it returns null. Printing
 * and the chart both pass type code 2, which is all that sets this screen apart from the purchase
 * one.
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

public class AnalysisShipmentActivity extends BaseAnalysisActivity {

    @Override
    protected String getPageName() {
        return "\u51fa\u8d27\u5206\u6790";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeColor(R.color.orange);
    }

    @Override
    protected String[] getTableHeaders() {
        // The header positions 0, 1 and 2 are the option indexes that handleOptions checks below.
        return new String[]{getString(R.string.deal_date), getString(R.string.product_category), getString(R.string.product_name)};
    }

    @Override
    protected boolean[] getDefaultChecks() {
        return new boolean[] {false, false, false};
    }

    @Override
    protected String getApiPath() {
        return "calculate/analysisShipment";
    }

    /**
     * Kept between loadData and handleOptions; it is null after a load whose conversion returned
     * nothing.
     */
    private PurchaseShipmentReport shipmentReport;
    @Override
    protected void loadData(Cursor cursor) {
        shipmentReport = SkuDataHelper.toPurchaseShipmentReport(cursor);
        if (shipmentReport != null) {
            // The summary bean comes from the same factory method the purchase screen uses, since
            // both screens share one report type.
            AnalysisBean analysisBean = AnalysisBean.fromPurchaseShipmentReport(shipmentReport);
            showAnalysisBean(analysisBean);
            showChartFragment(shipmentReport);
        } else {
            showEmptyView();
        }
    }

    @Override
    protected void setTitleView(TextView titleView) {
        titleView.setText(R.string.shipment_analysis);
    }

    @Override
    protected void handleOptions(boolean[] options) {
        PrintManager printManager = PrintManager.getInstance();

        if (options[0]) {
            // Type code 2 marks this report as shipment data in each of the three print calls.
            printManager.printReportByDate(2, shipmentReport);
        }

        if (options[1]) {
            printManager.printReportByCategory(2, shipmentReport);
        }

        if (options[2]) {
            printManager.printReportByProduct(2, shipmentReport);
        }
    }

    private void showChartFragment(PurchaseShipmentReport shipmentReport) {
        // The fragment factory gets the same code 2, so the chart matches the printed shipment
        // reports.
        replaceFragment(ReportFragmentFactory.newPurchaseShipmentInstance(shipmentReport, 2), R.id.analysis_grid_fragment);
    }
}
