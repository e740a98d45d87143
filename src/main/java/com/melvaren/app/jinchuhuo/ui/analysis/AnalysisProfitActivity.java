/*
 * Configures the shared analysis screen for gross profit with a purple theme, three print options
 * (date, category, product) all unchecked by default, and its own API path. loadData turns the
 * cursor into a ProfitReport through SkuDataHelper. When that report exists, it fills the summary
 * and swaps in a profit chart fragment; otherwise it shows the empty view. The report is kept in a
 * field so handleOptions can print it later, one profit printout per checked option.
 */
package com.melvaren.app.jinchuhuo.ui.analysis;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.ui.analysis.fragment.ReportFragmentFactory;
import com.melvaren.app.jinchuhuo.ui.devices.PrintManager;
import com.melvaren.app.jinchuhuo.widget.analysis.AnalysisBean;
import com.melvaren.lib.modcore.model.ProfitReport;
import com.melvaren.lib.modservice.helper.SkuDataHelper;

/**
 * 毛利分析
 */
public class AnalysisProfitActivity extends BaseAnalysisActivity {

    @Override
    protected String getPageName() {
        return "\u6bdb\u5229\u5206\u6790";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeColor(R.color.purple);
    }

    @Override
    protected String[] getTableHeaders() {
        // The header order defines the option indexes handleOptions reads: 0 is date, 1 is
        // category, 2 is product.
        return new String[]{getString(R.string.deal_date), getString(R.string.product_category), getString(R.string.product_name)};
    }

    @Override
    protected boolean[] getDefaultChecks() {
        return new boolean[] {false, false, false};
    }

    @Override
    protected String getApiPath() {
        return "calculate/analysisGrossProfit";
    }

    /**
     * Overwritten on every load, so printing always uses the latest conversion result, which is
     * null after a load that showed the empty view.
     */
    private ProfitReport profitReport;
    @Override
    protected void loadData(Cursor cursor) {
        profitReport = SkuDataHelper.toProfitReport(cursor);
        if (profitReport != null) {
            AnalysisBean analysisBean = AnalysisBean.fromProfitReport(profitReport);
            showAnalysisBean(analysisBean);
            showChartFragment(profitReport);
        } else {
            showEmptyView();
        }
    }

    private void showChartFragment(ProfitReport profitReport) {
        // The chart is rebuilt from the new report on each successful load, replacing whatever
        // fragment held the grid container.
        replaceFragment(ReportFragmentFactory.newProfitInstance(profitReport), R.id.analysis_grid_fragment);
    }

    @Override
    protected void setTitleView(TextView titleView) {
        titleView.setText(getString(R.string.gross_profit_analysis));
    }

    @Override
    protected void handleOptions(boolean[] options) {
        PrintManager printManager = PrintManager.getInstance();
        // The options are independent, so checking all three prints three separate profit reports
        // in date, category, product order.
        if (options[0]) {
            printManager.printProfitByDate(profitReport);
        }
        if (options[1]) {
            printManager.printProfitByCategory(profitReport);
        }
        if (options[2]) {
            printManager.printProfitByProduct(profitReport);
        }
    }
}
