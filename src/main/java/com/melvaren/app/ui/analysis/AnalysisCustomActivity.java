/*
 * Shows per-customer sales statistics for a chosen period. A list header holds the summary figures
 * and date label, above a customer list whose displayed measure and order can be switched.
 * initWidget sets the default range and asks the presenter for the summary, and each range change
 * from the time popup or the custom date dialog updates startTime and endTime in seconds and
 * reloads. showReport fills the header and the adapter, while measure and order changes act on the
 * adapter only, without a reload. A sticky copy of the header's title row appears once that row
 * scrolls up, and both copies are kept in sync.
 */
package com.melvaren.app.ui.analysis;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.CustomReportSummaryView;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.presenter.ICustomAnalysisPresenter;
import com.melvaren.app.res.base.R;
import com.melvaren.app.ui.analysis.adapter.CustomReportAdapter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.SaleIndexPopup;
import com.melvaren.app.widget.SortTypePopup;
import com.melvaren.app.widget.dialog.CustomDateDialog;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.CustomReport;
import com.melvaren.lib.modcore.model.CustomReportSummary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 客户统计界面
 */
public class AnalysisCustomActivity extends BaseActivity implements
        View.OnClickListener, AbsListView.OnScrollListener,
        CustomReportSummaryView,
        CustomDateDialog.DateRangeListener {

    /**
     * 打开客户统计界面
     */
    public static void launch(Context context) {

        Intent intent = new Intent(context, AnalysisCustomActivity.class);
        context.startActivity(intent);
    }

    // 数据类型
    private int indexType;
    // 排序方式
    private boolean ascending = false;
    // 数据日期
    private long startTime;
    /**
     * With startTime, the range in epoch seconds; it is multiplied by 1000 for the date dialog and
     * passed as is to the presenter.
     */
    private long endTime;
    /**
     * Index into the time popup entries: 0 to 4 are computed by applyTimeRange and 5 is the custom
     * range.
     */
    private int timeIndex;

    private CustomReportAdapter adapter;

    // 界面根View
    private LinearLayout rootLl;

    // 标题Rl
    private RelativeLayout stickyTitleRl;
    // 客户数TextView
    private TextView customCountTitleTv;
    // 排序方式
    private TextView sortOrderTitleTv;
    // 数据类型TextView
    private TextView saleIndexTitleTv;

    // 当前列表
    private ListView listView;
    // 列表头
    private View headerView;
    // 数据日期
    private TextView dateTv;
    // 汇总标题Rl
    private RelativeLayout headerTitleRl;
    // 汇总数据
    private CustomReportSummary summary;
    // 营业额
    private MoneyTextView saleAmountTv;
    // 流水数
    private TextView saleCountTv;
    // 净营业额
    private MoneyTextView netSaleAmountTv;
    // 净流水数
    private TextView netSaleCountTv;
    // 毛利
    private MoneyTextView profitTv;
    // 利润率
    private TextView profitRatioTv;
    // 更多汇总
    private TextView moreTv;
    // 客户数
    private TextView customCountTv;
    // 排序方式
    private TextView sortOrderTv;
    // 数据类型TextView
    private TextView saleIndexTv;

    // 数据类型指示器选项
    private String[] indexNames;
    // 时间选择器
    private SortTypePopup timePopup;
    // 数据类型指示器
    private SaleIndexPopup indexPopup;
    // 自定义区间选择器
    private CustomDateDialog rangePicker;
    // 加载中对话框
    private Dialog loadingDialog;

    protected ICustomAnalysisPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_analysis_custom);

        // 界面组件
        findWidget();
        // 初始化
        initWidget();
        // 监听事件
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        this.rootLl = (LinearLayout) findViewById(R.id.custom_root_Ll);
        this.listView = (ListView) findViewById(R.id.custom_detail_lv);

        // These three views form the sticky title row outside the list. They mirror the count,
        // order and measure views in the header's own title row, and both sets take the same
        // clicks.
        this.stickyTitleRl = (RelativeLayout) findViewById(R.id.custom_title_rl);
        this.customCountTitleTv = (TextView) findViewById(R.id.custom_title_custom_count_tv);
        this.sortOrderTitleTv = (TextView) findViewById(R.id.custom_title_order_tv);
        this.saleIndexTitleTv = (TextView) findViewById(R.id.custom_title_sale_index_tv);
        // Inflated with the list as parent but not attached, so its layout params come from the
        // list; initWidget adds it as a list header, which makes it list position 0.
        headerView = LayoutInflater.from(this).inflate(R.layout.activity_analysis_custom_head_view, listView, false);
        this.dateTv = (TextView) headerView.findViewById(R.id.analysis_header_date_tv);

        headerTitleRl = (RelativeLayout) headerView.findViewById(R.id.analysis_header_title_rl);
        this.saleAmountTv = (MoneyTextView) headerView.findViewById(R.id.analysis_header_summary_sale_amount_tv);
        this.saleCountTv = (TextView) headerView.findViewById(R.id.analysis_header_summary_sale_count_tv);
        this.netSaleAmountTv = (MoneyTextView) headerView.findViewById(R.id.analysis_header_summary_net_sale_amount_tv);
        this.netSaleCountTv = (TextView) headerView.findViewById(R.id.analysis_header_summary_net_sale_count_tv);
        this.profitTv = (MoneyTextView) headerView.findViewById(R.id.analysis_header_summary_total_profit_amount_tv);
        this.profitRatioTv = (TextView) headerView.findViewById(R.id.analysis_header_summary_profit_ratio_tv);
        this.moreTv = (TextView) headerView.findViewById(R.id.analysis_header_summary_more_tv);
        this.customCountTv = (TextView) headerView.findViewById(R.id.analysis_header_custom_count);
        this.sortOrderTv = (TextView) headerView.findViewById(R.id.analysis_header_custom_sort_order);
        this.saleIndexTv = (TextView) headerView.findViewById(R.id.analysis_header_custom_sale_index);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        // 标题TextView
        setTitle("客户统计");

        // Entries are looked up by the measure index that SaleIndexPopup reports.
        indexNames = getResources().getStringArray(R.array.custom_index_type);

        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(headerView);
        adapter = new CustomReportAdapter(mContext);
        listView.setAdapter(adapter);

        rangePicker = new CustomDateDialog(this, this);
        indexPopup = new SaleIndexPopup(mContext);
        timePopup = new SortTypePopup(mContext);

        // 时间sortType消失监听
        timePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // 设置时间按钮不被选中
                dateTv.setSelected(false);
            }
        });

        List<String> timeItems = new ArrayList<>();
        timeItems.add("今日");
        timeItems.add("本周");
        timeItems.add("本月");
        timeItems.add("上月");
        timeItems.add("上上月");
        timeItems.add("自定义区间");

        // The default is the second entry, this week, which setItems below highlights.
        timeIndex = 1;
        applyTimeRange(timeIndex);
        DialogUtils.dismissDialog(loadingDialog);
        loadingDialog = LoadingDialogHelper.showLoadingDialog(this, "正在加载");
        timePopup.setItems(timeItems, timeIndex);

        // The first load starts here rather than in onCreate, with the loading dialog shown
        // beforehand; onCreate runs initWidget before setListener, so the popup listeners are
        // attached after this request is sent.
        presenter.loadCustomReportSummary(startTime, endTime);
    }

    @Override
    protected void setListener() {
        super.setListener();

        // 设置ListView滚动监听
        listView.setOnScrollListener(this);
        listView.setDivider(null);

        // ListView点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the header view, so rows are offset by one: tapping position 3
                // opens adapter item 2. The detail screen's flag is true for measure indexes 10
                // and above.
                if (position >= 1) {
                    String customName = adapter.getItemAt(position - 1).name;
                    String custom = adapter.getItemAt(position - 1).id;
                    AnalysisCustomDetailActivity.start(mContext, custom, customName, indexType >= 10, startTime, endTime);
                }
            }
        });

        // 设置数据类型选择Popup选择事件
        indexPopup.setOnIndexSelectedListener(new SaleIndexPopup.OnIndexSelectedListener() {
            @Override
            public void onIndexSelected(int index) {

                // Entries 7 and 13 draw both measure labels at 80% width and height. Every other
                // entry sets 100% back, because the scale stays on a view once set.
                if (index == 7 || index == 13) {
                    saleIndexTitleTv.setTextScaleX(0.8f);
                    saleIndexTitleTv.setScaleY(0.8f);
                    saleIndexTv.setTextScaleX(0.8f);
                    saleIndexTv.setScaleY(0.8f);
                } else {
                    saleIndexTitleTv.setTextScaleX(1.0f);
                    saleIndexTitleTv.setScaleY(1.0f);
                    saleIndexTv.setTextScaleX(1.0f);
                    saleIndexTv.setScaleY(1.0f);
                }

                saleIndexTv.setText(indexNames[index]);
                saleIndexTitleTv.setText(indexNames[index]);
                // The measure goes to the adapter without a new presenter request, and the
                // customer count is re-read afterwards for both labels.
                adapter.setMode(index);
                customCountTv.setText("客户数: " + adapter.getCount());
                customCountTitleTv.setText("客户数: " + adapter.getCount());
                indexType = index;
            }
        });

        timePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                timeIndex = position;
                // The last entry opens the date dialog seeded with the current range in
                // milliseconds, and loading waits for onDateRangeSelected. Other entries recompute
                // the range, replace any loading dialog and reload.
                if (position == 5) {
                    rangePicker.setDateRange(startTime * 1000L, endTime * 1000L);
                    rangePicker.showAt(rootLl);
                } else {
                    applyTimeRange(timeIndex);
                    DialogUtils.dismissDialog(loadingDialog);
                    loadingDialog = LoadingDialogHelper.showLoadingDialog(AnalysisCustomActivity.this, "正在加载");
                    presenter.loadCustomReportSummary(startTime, endTime);
                }
                timePopup.dismiss();
                dateTv.setSelected(false);
            }
        });

        // Header and sticky views share onClick, which dispatches by id.
        sortOrderTv.setOnClickListener(this);
        sortOrderTitleTv.setOnClickListener(this);
        saleIndexTv.setOnClickListener(this);
        saleIndexTitleTv.setOnClickListener(this);
        dateTv.setOnClickListener(this);
        moreTv.setOnClickListener(this);
    }

    /**
     * 更新当前时间范围
     *
     * @param timeIndex 0 今日
     *                  1 本周
     *                  2 本月
     *                  3 上月
     *                  4 上上月
     */
    private void applyTimeRange(int timeIndex) {

        Calendar currentCalendar = Calendar.getInstance();
        // No case covers 5, the custom range, so with that index the fields set in
        // onDateRangeSelected are kept and only the label is rewritten.
        switch (timeIndex) {
            case 0:
                int now = (int) (System.currentTimeMillis() / 1000L);
                startTime = DateUtils.getDayStartSeconds(now);
                endTime = DateUtils.getDayEndSeconds(now);
                break;
            case 1:
                endTime = DateUtils.setEndOfDay(currentCalendar).getTimeInMillis() / 1000;
                startTime = DateUtils.getWeekStartSeconds();
                break;
            case 2:
                endTime = DateUtils.setEndOfDay(currentCalendar).getTimeInMillis() / 1000;
                startTime = DateUtils.getStartOfMonthMillis(currentCalendar) / 1000;
                break;
            case 3:
                long thisMonthFirst = DateUtils.getStartOfMonthMillis(currentCalendar);
                // Two days, 172,800,000 ms and within int range, before the first of this month
                // lands in the previous month.
                long lastDay = thisMonthFirst - 24 * 3600 * 1000 * 2;
                currentCalendar.setTimeInMillis(lastDay);
                startTime = DateUtils.getStartOfMonthMillis(currentCalendar) / 1000;
                endTime = DateUtils.getEndOfMonthMillis(currentCalendar) / 1000;
                break;
            case 4:
                thisMonthFirst = DateUtils.getStartOfMonthMillis(currentCalendar);
                // Thirty-two days before the first of this month lands in the month before last,
                // as no month is longer than 31 days. The L suffix is needed because 2,764,800,000
                // ms overflows int.
                lastDay = thisMonthFirst - 24L * 3600 * 1000 * 32;
                currentCalendar.setTimeInMillis(lastDay);
                startTime = DateUtils.getStartOfMonthMillis(currentCalendar) / 1000;
                endTime = DateUtils.getEndOfMonthMillis(currentCalendar) / 1000;
                break;
        }

        String start = DateUtils.formatDate((int) startTime);
        String end = DateUtils.formatDate((int) endTime);

        dateTv.setText(String.format("%s 至 %s", start, end));
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // 标题栏处理
        int height = headerTitleRl.getTop() + headerView.getTop();
        // The title row's top is relative to the header, and the header's top goes negative as it
        // scrolls up, so the sum is the row's distance from the list top; with the row at 300 and
        // the header at -320 it is -20, so the sticky copy shows. A zero top, as a view reports
        // before layout, keeps it hidden.
        if (headerTitleRl.getTop() != 0 && height <= 0) {
            stickyTitleRl.setVisibility(View.VISIBLE);
        } else {
            stickyTitleRl.setVisibility(View.GONE);
        }
    }

    /**
     * Only scroll positions matter here, so state changes are ignored.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onDateRangeSelected(long startTime, long endTime) {

        // Milliseconds from the dialog become seconds, and end is pushed to the end of its day so
        // the last picked day counts in full.
        this.startTime = startTime / 1000L;
        this.endTime = DateUtils.getDayEndSeconds((int) (endTime / 1000L));

        // Only the custom entry opens the dialog, and it sets timeIndex to 5, so this only
        // rewrites the date label.
        applyTimeRange(timeIndex);
        DialogUtils.dismissDialog(loadingDialog);
        loadingDialog = LoadingDialogHelper.showLoadingDialog(this, "正在加载");

        presenter.loadCustomReportSummary(this.startTime, this.endTime);
    }

    /**
     * 展示数据
     *
     * @param summary 报表摘要
     * @param reports 客户统计数据报表
     */
    @Override
    public void showReport(CustomReportSummary summary, List<CustomReport> reports) {

        DialogUtils.dismissDialog(loadingDialog);

        // Kept for the more button; the field stays null until the first result arrives.
        this.summary = summary;
        // 总营业额
        saleAmountTv.setAmount(summary.totalSaleAmount);
        // 总流水数
        saleCountTv.setText(summary.totalSaleManifestCount + "单");
        // 净营业额
        netSaleAmountTv.setAmount(summary.netSaleAmount);
        // 净总流水数
        netSaleCountTv.setText(summary.netSaleManifestCount + "单");

        // 总毛利
        profitTv.setAmount(summary.totalProfitAmount);
        // 利润率
        profitRatioTv.setText(NumberUtils.formatRatio(summary.profitRatio));

        // The count is read after setReports so both count labels match the new rows.
        adapter.setReports(reports);
        customCountTv.setText("客户数: " + adapter.getCount());
        customCountTitleTv.setText("客户数: " + adapter.getCount());
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // The flag flips from either copy of the order label, and both copies get the same text
        // and arrow; ascending maps to setReversed(true).
        if (id == R.id.custom_title_order_tv || id == R.id.analysis_header_custom_sort_order) {
            if (ascending) { // 降序排列
                ascending = false;
                sortOrderTv.setText("降序");
                sortOrderTitleTv.setText("降序");
                sortOrderTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_down, 0);
                sortOrderTitleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_down, 0);
                adapter.setReversed(false);
            } else { // 升序排列
                ascending = true;
                sortOrderTv.setText("升序");
                sortOrderTitleTv.setText("升序");
                sortOrderTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_up, 0);
                sortOrderTitleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_up, 0);
                adapter.setReversed(true);
            }
            return;
        }

        if (id == R.id.custom_title_sale_index_tv || id == R.id.analysis_header_custom_sale_index) {
            // Both measure labels open the same popup, anchored to the tapped view's parent, so it
            // appears under whichever row is visible.
            indexPopup.show((View) v.getParent());
            return;
        }

        if (id == R.id.analysis_header_date_tv) {
            // A second tap on the date label closes the open popup; otherwise the current range is
            // re-highlighted before showing.
            if (timePopup.isShowing()) {
                timePopup.dismiss();
                dateTv.setSelected(false);
            } else {
                timePopup.selectItem(timeIndex);
                timePopup.show((View) v.getParent());
                dateTv.setSelected(true);
            }
            return;
        }

        if (id == R.id.analysis_header_summary_more_tv) {
            // Passes the date label's current text and the last loaded summary, which is still
            // null if no result has arrived.
            AnalysisCustomMoreActivity.start(this, dateTv.getText().toString(), summary);
            return;
        }
    }

}
