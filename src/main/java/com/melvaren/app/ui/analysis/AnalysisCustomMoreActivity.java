/*
 * Read-only page of customer statistics for one date range. start puts a preformatted date-range
 * string and a CustomReportSummary into the intent, and initWidget reads both back. Each figure
 * then goes into its own label: amounts through MoneyTextView.setAmount, counts as plain numbers
 * with a "单" or "人" suffix, and the profit ratio through NumberUtils.formatPercent. Nothing is
 * loaded here, since all values come from the intent. The options menu opens the metric
 * explanation screen.
 */
package com.melvaren.app.ui.analysis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.res.common.R;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.CustomReportSummary;

/**
 * 客户统计指标列表控制器
 */
public class AnalysisCustomMoreActivity extends BaseActivity {

    /**
     * These keys tie start to initWidget; the summary is read back with getParcelableExtra, so it
     * travels as a Parcelable.
     */
    private static final String EXTRA_DATE_RANGE = "extra_date_range";
    private static final String EXTRA_CUSTOM_REPORT_SUMMARY = "extra_custom_report_summary";

    private TextView dateText;
    private MoneyTextView saleAmountText;
    private TextView saleCountText;
    private MoneyTextView returnAmountText;
    private TextView returnCountText;
    private MoneyTextView netSaleAmountText;
    private TextView netSaleCountText;
    private TextView customCountText;
    private MoneyTextView perManifestAmountText;
    private MoneyTextView profitAmountText;
    private TextView profitRatioText;
    private MoneyTextView netCreditAmountText;
    private TextView netCreditCountText;
    private MoneyTextView arAmountText;
    private TextView arCountText;
    private MoneyTextView manifestReturnAmountText;
    private TextView manifestReturnCountText;

    /**
     * 启动AnalysisCustomMoreActivity
     * @param context 上下文
     * @param dateRange 日期范围
     * @param summary 统计概况
     */
    public static void start(Context context, String dateRange, CustomReportSummary summary) {
        Intent intent = new Intent(context, AnalysisCustomMoreActivity.class);
        intent.putExtra(EXTRA_DATE_RANGE, dateRange);
        intent.putExtra(EXTRA_CUSTOM_REPORT_SUMMARY, summary);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis_custom_more);
        findWidget();
        // findWidget must come first, because initWidget writes into every label it looks up.
        initWidget();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        dateText = (TextView) findViewById(R.id.analysis_more_date_tv);
        saleAmountText = (MoneyTextView) findViewById(R.id.total_sale_amount_tv);
        saleCountText = (TextView) findViewById(R.id.total_manifest_count_tv);
        returnAmountText = (MoneyTextView) findViewById(R.id.total_return_amount_tv);
        returnCountText = (TextView) findViewById(R.id.total_return_manifest_count_tv);
        netSaleAmountText = (MoneyTextView) findViewById(R.id.net_sale_manifest_amount_tv);
        netSaleCountText = (TextView) findViewById(R.id.net_sale_count_tv);
        customCountText = (TextView) findViewById(R.id.custom_count_tv);
        perManifestAmountText = (MoneyTextView) findViewById(R.id.permanifest_amount_tv);
        profitAmountText = (MoneyTextView) findViewById(R.id.total_profit_amount_tv);
        profitRatioText= (TextView) findViewById(R.id.profit_ratio_tv);
        netCreditAmountText = (MoneyTextView) findViewById(R.id.netcredit_sale_amount_tv);
        netCreditCountText = (TextView) findViewById(R.id.netcredit_sale_manifest_count_tv);
        arAmountText = (MoneyTextView) findViewById(R.id.total_ar_amount_tv);
        arCountText = (TextView) findViewById(R.id.ar_manifest_count_tv);
        manifestReturnAmountText = (MoneyTextView) findViewById(R.id.manifest_return_amount_tv);
        manifestReturnCountText = (TextView) findViewById(R.id.manifest_return_count_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        setTitle("客户统计指标");

        Intent fromIntent = getIntent();
        // The range is shown exactly as the caller formatted it; no date handling is done here.
        String dateRange = fromIntent.getStringExtra(EXTRA_DATE_RANGE);
        // Callers must supply the summary, because every label below reads a field of it.
        CustomReportSummary summary = (CustomReportSummary) fromIntent.getParcelableExtra(EXTRA_CUSTOM_REPORT_SUMMARY);

        dateText.setText(dateRange);
        saleAmountText.setAmount(summary.totalSaleAmount);
        // Counts are joined to a suffix as they are: 8 manifests show "8单".
        saleCountText.setText(summary.totalSaleManifestCount + "单");
        returnAmountText.setAmount(summary.totalReturnAmount);
        returnCountText.setText(summary.totalReturnManifestCount + "单");
        netSaleAmountText.setAmount(summary.netSaleAmount);
        netSaleCountText.setText(summary.netSaleManifestCount + "单");
        // The customer count uses "人", because it counts people, not manifests.
        customCountText.setText(summary.totalCustomCount + "人");
        perManifestAmountText.setAmount(summary.perManifestAmount);
        profitAmountText.setAmount(summary.totalProfitAmount);
        // The ratio is not written raw; NumberUtils.formatPercent turns it into the percent text.
        profitRatioText.setText(NumberUtils.formatPercent(summary.profitRatio));
        netCreditAmountText.setAmount(summary.netCreditSaleAmount);
        netCreditCountText.setText(summary.netCreditSaleManifestCount + "单");
        arAmountText.setAmount(summary.totalARAmount);
        arCountText.setText(summary.aRManifestCount + "单");
        manifestReturnAmountText.setAmount(summary.manifestReturnAmount);
        manifestReturnCountText.setText(summary.manifestReturnCount + "单");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The info menu is inflated before delegating, and super's return value still decides
        // whether the menu is shown.
        getMenuInflater().inflate(R.menu.menu_index_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the info item opens the explanation screen, and every item is still passed on to
        // super afterwards.
        if (item.getItemId() == R.id.menu_item_index_info) {
            AnalysisCustomIndexDetailActivity.start(this);
        }

        return super.onOptionsItemSelected(item);
    }
}
