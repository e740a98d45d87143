/*
 * Shows one customer's orders over a date range, as either a sales view or a returns view chosen
 * by an intent flag. start packs the customer id, name, return flag and both dates into the
 * intent, and initWidget reads them back. initWidget then fills the header, shows the matching
 * summary layout, opens a loading dialog and asks the presenter for the matching report. The
 * presenter answers through CustomReportView, in showSalesReport or showReturnReport. Each of
 * those closes the dialog, fills the amount and count labels, and adds an AnalysisTabFragment to
 * the grid container. loadingDialog is the state shared between the request and its callback.
 */
package com.melvaren.app.ui.analysis;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.CustomReportView;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.ICustomAnalysisDetailPresenter;
import com.melvaren.app.res.common.R;
import com.melvaren.app.ui.analysis.histogram.AnalysisTabFragment;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.textview.CircleDrawableTextView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.CustomCategoryReport;
import com.melvaren.lib.modcore.model.CustomCategoryReturnReport;
import com.melvaren.lib.modcore.model.CustomDetailReport;
import com.melvaren.lib.modcore.model.CustomProductReport;
import com.melvaren.lib.modcore.model.CustomProductReturnReport;
import com.melvaren.lib.modcore.model.Manifest;

import java.util.ArrayList;

/**
 * 客户查询下，某一个指定的客户的详情
 */
public class AnalysisCustomDetailActivity extends BaseActivity implements CustomReportView {

    // 客户id
    private static final String EXTRA_CUSTOM_ID = "extra_custom_id";

    // 客户名称
    private static final String EXTRA_CUSTOM_NAME = "extra_custom_name";

    // 是否显示退货明细
    private static final String EXTRA_IS_RETURN = "extra_is_return";

    // 所要查询的开始时间
    private static final String EXTRA_START_DATE = "extra_start_date";

    // 所要查询的结束时间
    private static final String EXTRA_END_DATE = "extra_end_date";

    /**
     * initWidget calls this directly to start loading, so it must already be non-null when
     * onCreate reaches initWidget.
     */
    private ICustomAnalysisDetailPresenter presenter;

    /**
     * Only one of customDetailLayout and returnLayout is visible at a time; initWidget picks which
     * from the return flag.
     */
    private LinearLayout customDetailLayout;
    private RelativeLayout returnLayout;

    private TextView dateText;

    private CircleDrawableTextView nameImageText;
    private TextView nameText;
    private MoneyTextView amountText;
    private TextView countText;
    private MoneyTextView arAmountText;
    private TextView arCountText;

    private LinearLayout fragmentContainer;

    private MoneyTextView returnAmountText;
    private TextView returnCountText;

    /**
     * The field keeps the dialog opened for the pending request, so that the report callback that
     * arrives later can dismiss it.
     */
    private Dialog loadingDialog;

    /**
     * 启动AnalysisCustomDetailActivity
     * @param context 上下文
     * @param customId 客户id
     * @param customName 客户名称
     * @param isReturn 退货标志
     * @param startDate 起始时间
     * @param endDate 结束时间
     */
    public static void start(Context context, String customId, String customName, boolean isReturn, long startDate,
                             long endDate) {
        // Every extra is read back in initWidget under the same key, and the two dates travel as
        // longs.
        Intent intent = new Intent(context, AnalysisCustomDetailActivity.class);
        intent.putExtra(EXTRA_CUSTOM_ID, customId);
        intent.putExtra(EXTRA_CUSTOM_NAME, customName);
        intent.putExtra(EXTRA_IS_RETURN, isReturn);
        intent.putExtra(EXTRA_START_DATE, startDate);
        intent.putExtra(EXTRA_END_DATE, endDate);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before findWidget, whose lookups search it. findWidget must
        // run before initWidget, which writes into the views it finds.
        setContentView(R.layout.activity_analysis_custom_detail);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        fragmentContainer = (LinearLayout) findViewById(R.id.analysis_detail_grid_fragment);
        customDetailLayout = (LinearLayout) findViewById(R.id.custom_detail_ll);
        returnLayout = (RelativeLayout) findViewById(R.id.custom_detail_return_rl);
        nameImageText = (CircleDrawableTextView) findViewById(R.id.custom_detail_name_img_tv);
        nameText = (TextView) findViewById(R.id.custom_detail_name_tv);
        dateText = (TextView) findViewById(R.id.custom_detail_date_tv);
        amountText = (MoneyTextView) findViewById(R.id.custom_detail_amount_tv);
        countText = (TextView) findViewById(R.id.custom_detail_count_tv);
        arAmountText = (MoneyTextView) findViewById(R.id.custom_detail_ar_amount_tv);
        arCountText = (TextView) findViewById(R.id.custom_detail_ar_count_tv);
        returnAmountText = (MoneyTextView) findViewById(R.id.custom_detail_return_amount_tv);
        returnCountText = (TextView) findViewById(R.id.custom_detail_return_count_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        setTitle("客户订单明细");
        Intent fromIntent = getIntent();
        String customId = fromIntent.getStringExtra(EXTRA_CUSTOM_ID);
        String customName = fromIntent.getStringExtra(EXTRA_CUSTOM_NAME);
        boolean isReturn = fromIntent.getBooleanExtra(EXTRA_IS_RETURN, false);
        // A missing date extra falls back to 0.
        long startDate = fromIntent.getLongExtra(EXTRA_START_DATE, 0);
        long endDate = fromIntent.getLongExtra(EXTRA_END_DATE, 0);

        nameText.setText(customName);
        nameImageText.setText(customName);
        // DateUtils.formatDate takes an int, so each long is cast down before formatting; the
        // label reads as "start 至 end".
        dateText.setText(String.format("%s 至 %s", DateUtils.formatDate((int) startDate), DateUtils
                .formatDate((int) endDate)));
        // The flag decides both which summary layout shows and which presenter load starts: true
        // ends in showReturnReport, false in showSalesReport.
        if (isReturn) {
            customDetailLayout.setVisibility(View.GONE);
            returnLayout.setVisibility(View.VISIBLE);

            // Any dialog still held in the field is dismissed before the field is overwritten, so
            // an earlier dialog is not left on screen with no reference to it.
            DialogUtils.dismissDialog(loadingDialog);
            loadingDialog = LoadingDialogHelper.showLoadingDialog(this, "正在加载");
            presenter.loadCustomReturnDetailReport(startDate, endDate, customId);

        } else {
            customDetailLayout.setVisibility(View.VISIBLE);
            returnLayout.setVisibility(View.GONE);

            DialogUtils.dismissDialog(loadingDialog);
            loadingDialog = LoadingDialogHelper.showLoadingDialog(this, "正在加载");
            presenter.loadCustomDetailReport(startDate, endDate, customId);
        }
    }

    @Override
    public void showSalesReport(final CustomDetailReport report, ArrayList<Manifest> manifests,
                                ArrayList<CustomCategoryReport> customCategoryReports, ArrayList<CustomProductReport>
                                           customProductReports) {
        // Closes the dialog that initWidget opened for this request.
        DialogUtils.dismissDialog(loadingDialog);

        amountText.setAmount(report.totalManifestAmount);
        // The count is placed in the label: a total of 12 manifests reads "全部货单(12)".
        countText.setText(String.format("全部货单(%d)", report.totalManifestCount));
        arAmountText.setAmount(report.totalARAPManifestAmount);
        arCountText.setText(String.format("应收货单(%d)", report.totalARAPManifestCount));

        // The sales variant fills the category and product sales lists and leaves the two
        // return-list slots null.
        final AnalysisTabFragment fragment = AnalysisTabFragment.newCustomInstance(4,
                report, manifests, customCategoryReports, customProductReports, null, null);

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.analysis_detail_grid_fragment, fragment);
        // The commit is posted to the container's message queue, so it runs later on the main
        // thread instead of inside this callback. Because add is used, each further callback
        // stacks another fragment in the same container.
        fragmentContainer.post(new Runnable() {
            @Override
            public void run() {
                transaction.commit();
            }
        });
    }

    @Override
    public void showReturnReport(final CustomDetailReport report, ArrayList<Manifest> manifests,
                                 ArrayList<CustomCategoryReturnReport> customCategoryReturnReports,
                                 ArrayList<CustomProductReturnReport> customProductReturnReports) {
        // Closes the loading dialog opened for the returns request.
        DialogUtils.dismissDialog(loadingDialog);

        // In returns mode the report's total manifest amount and count describe return manifests,
        // hence the "退货货单" label.
        returnAmountText.setAmount(report.totalManifestAmount);
        returnCountText.setText(String.format("退货货单(%d)", report.totalManifestCount));

        // This mirrors the sales path with the slots swapped: the sale lists are null and the two
        // return lists are filled.
        final AnalysisTabFragment fragment = AnalysisTabFragment.newCustomInstance(5,
                report, manifests, null, null, customCategoryReturnReports, customProductReturnReports);

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.analysis_detail_grid_fragment, fragment);
        fragmentContainer.post(new Runnable() {
            @Override
            public void run() {
                transaction.commit();
            }
        });
    }
}
