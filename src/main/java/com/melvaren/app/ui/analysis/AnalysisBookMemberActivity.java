/*
 * Shows per-clerk sales for a chosen period, with totals at the top and a sortable list below.
 * initWidget sets the default range, the this-week entry, and onCreate then asks the presenter for
 * data. Each later range change, from the popup or the custom date dialog, goes through the
 * startTime and endTime fields, held in seconds, and back to the presenter. Results arrive in
 * showMemberReport, which fills the totals and creates or refreshes the adapter. The sort headers
 * change sortState and re-sort the adapter in place, and tapping a clerk opens the detail screen
 * with the same range.
 */
package com.melvaren.app.ui.analysis;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.MemberReportView;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.IAnalysisBookMemberPresenter;
import com.melvaren.app.res.base.R;
import com.melvaren.app.ui.analysis.adapter.BookMemberAdapter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.SortTypePopup;
import com.melvaren.app.widget.dialog.CustomDateDialog;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.BookMemberReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 店员分析界面
 */

public class AnalysisBookMemberActivity extends BaseActivity implements View.OnClickListener, MemberReportView,
        BookMemberAdapter.OnMemberClickListener,
        CustomDateDialog.DateRangeListener {

    /**
     * 打开店员分析界面
     */
    public static void launch(Context context) {

        Intent intent = new Intent(context, AnalysisBookMemberActivity.class);
        context.startActivity(intent);
    }

    //界面根布局
    private View rootView;

    // 时间按钮布局
    private TextView timeTv;
    // 时间选择窗口
    private SortTypePopup timePopup;
    /**
     * Dialog behind the sixth popup entry; it reports the picked range back through
     * onDateRangeSelected in milliseconds.
     */
    private CustomDateDialog rangePicker;

    // 总收入
    private MoneyTextView profitTv;
    // 人均营业额
    private MoneyTextView averageTv;
    // 总佣金
    private MoneyTextView commissionTv;;

    // 流水排序方式
    private LinearLayout countLl;
    private TextView countTv;
    // 销售额排序方式
    private LinearLayout saleLl;
    private TextView saleTv;

    // 店员报表列表
    private RecyclerView recyclerView;

    // 空白界面
    private View emptyView;

    private BookMemberAdapter adapter;
    protected IAnalysisBookMemberPresenter presenter;

    /**
     * Range bounds are epoch seconds, not milliseconds: they are multiplied by 1000 for the date
     * dialog and cast to int for the presenter and DateUtils.
     */
    private long startTime;
    private long endTime;

    /**
     * Index into the time popup entries; 0 to 4 are computed by applyTimeRange and 5 is the custom
     * range.
     */
    private int timeIndex;
    // 排序方式
    private int sortState = 1;

    // 加载中对话框
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The widgets must be found and initWidget run before the first load, because
        // applyTimeRange there fills startTime and endTime; no loading dialog is shown for this
        // first request.
        setContentView(R.layout.activity_analysis_book_member);

        // 界面组件
        findWidget();
        // 初始化
        initWidget();
        // 监听事件
        setListener();
        // 加载数据
        presenter.loadBookMemberReport((int) startTime, (int) endTime, .0);
    }

    /**
     * Receives the presenter's result; reports must be non-null because its length is read. It
     * closes any loading dialog, then fills the view in the order below.
     */
    @Override
    public void showMemberReport(BookMemberReport[] reports, double totalProfit, double totalCommission) {

        DialogUtils.dismissDialog(loadingDialog);
        // 设置空白界面是否显示
        if (reports.length > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        // 设置总营业额
        profitTv.setAmount(totalProfit);
        // 设置人均营业额
        double value = totalProfit == 0 || reports.length == 0 ? 0 : totalProfit / reports.length;
        // value is the total divided by the clerk count, e.g. 300 over 3 reports gives 100; the
        // guard gives 0 for an empty list instead of dividing by zero.
        averageTv.setAmount(value);
        // 设置总佣金
        commissionTv.setAmount(totalCommission);

        // The adapter is built on the first result and reused after that; later results go through
        // setReports with sortState, so the header's current sort is applied to the new rows.
        if (adapter == null) {
            adapter = new BookMemberAdapter(mContext, reports, this);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setReports(reports, sortState);
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        // Used only as the anchor view for the custom date dialog.
        rootView = findViewById(R.id.member_analysis_root);

        // 时间按钮布局
        timeTv = (TextView) findViewById(R.id.member_analysis_time_tv);
        // 总收入
        profitTv = (MoneyTextView) findViewById(R.id.member_analysis_profit_tv);
        // 人均营业额
        averageTv = (MoneyTextView) findViewById(R.id.member_analysis_average_tv);
        // 总佣金
        commissionTv = (MoneyTextView) findViewById(R.id.member_analysis_commission_tv);

        // 流水排序方式
        countLl = (LinearLayout) findViewById(R.id.member_analysis_count_ll);
        countTv = (TextView) findViewById(R.id.member_analysis_count_tv);
        // 销售额排序方式
        saleLl = (LinearLayout) findViewById(R.id.member_analysis_sale_ll);
        saleTv = (TextView) findViewById(R.id.member_analysis_sale_tv);

        // 店员报表列表
        recyclerView = (RecyclerView) findViewById(R.id.member_analysis_rv);

        emptyView = findViewById(R.id.member_analysis_empty_fl);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        mTitleTv.setText("店员分析");

        timePopup = new SortTypePopup(mContext);
        rangePicker = new CustomDateDialog(this, this);

        timePopup = new SortTypePopup(mContext);
        List<String> timeTypes = new ArrayList<>();
        timeTypes.add("今日");
        timeTypes.add("本周");
        timeTypes.add("本月");
        timeTypes.add("上月");
        timeTypes.add("上上月");
        timeTypes.add("自定义区间");

        // The default is the second entry, this week; the same index goes to setItems so the popup
        // highlights it.
        timeIndex = 1;

        applyTimeRange(timeIndex);
        timePopup.setItems(timeTypes, timeIndex);

        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
    }

    @Override
    protected void setListener() {
        super.setListener();

        // 时间按钮点击
        timeTv.setOnClickListener(this);
        // Both sort headers share onClick, which dispatches by view id.
        countLl.setOnClickListener(this);
        saleLl.setOnClickListener(this);

        // 时间sortType消失监听
        timePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Keeps the label's selected look in step with the popup when it is closed by a
                // tap outside it.
                timeTv.setSelected(false);
            }
        });

        // 时间sortType选择监听
        timePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                timeIndex = position;
                // The last entry opens the date dialog seeded with the current range in
                // milliseconds, and loading waits for onDateRangeSelected. Entries 0 to 4
                // recompute the range at once, replace any open loading dialog and reload.
                if (position == 5) {
                    rangePicker.setDateRange(startTime * 1000L, endTime * 1000L);
                    rangePicker.showAt(rootView);
                } else {
                    applyTimeRange(timeIndex);
                    DialogUtils.dismissDialog(loadingDialog);
                    loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在加载");
                    presenter.loadBookMemberReport((int) startTime, (int) endTime, 0.0);
                }
                timePopup.dismiss();
                timeTv.setSelected(false);
            }
        });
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
        // There is no case for 5, the custom range, so with that index the fields are left as
        // onDateRangeSelected set them and only the label below is rewritten.
        switch (timeIndex) {
            case 0:
                int now = (int) (System.currentTimeMillis() / 1000L);
                startTime = DateUtils.getDayStartSeconds(now);
                endTime = DateUtils.getDayEndSeconds(now);
                break;
            case 1:
                // This week and this month both end at the end of today as set by
                // DateUtils.setEndOfDay.
                endTime = DateUtils.setEndOfDay(currentCalendar).getTimeInMillis() / 1000;
                startTime = DateUtils.getWeekStartSeconds();
                break;
            case 2:
                endTime = DateUtils.setEndOfDay(currentCalendar).getTimeInMillis() / 1000;
                startTime = DateUtils.getStartOfMonthMillis(currentCalendar) / 1000;
                break;
            case 3:
                long thisMonthFirst = DateUtils.getStartOfMonthMillis(currentCalendar);
                // Two days, 172,800,000 ms, before the first of this month always falls in the
                // previous month, whose start and end then bound the range.
                long lastDay = thisMonthFirst - 24 * 3600 * 1000 * 2;
                currentCalendar.setTimeInMillis(lastDay);
                startTime = DateUtils.getStartOfMonthMillis(currentCalendar) / 1000;
                endTime = DateUtils.getEndOfMonthMillis(currentCalendar) / 1000;
                break;
            case 4:
                thisMonthFirst = DateUtils.getStartOfMonthMillis(currentCalendar);
                // Thirty-two days before the first of this month lands in the month before last,
                // since the previous month has at most 31 days; from March 1 it gives January 28,
                // or 29 in a leap year. The L suffix keeps the product long, because 2,764,800,000
                // ms exceeds the int maximum.
                lastDay = thisMonthFirst - 24L * 3600 * 1000 * 32;
                currentCalendar.setTimeInMillis(lastDay);
                startTime = DateUtils.getStartOfMonthMillis(currentCalendar) / 1000;
                endTime = DateUtils.getEndOfMonthMillis(currentCalendar) / 1000;
                break;
        }

        String startString = DateUtils.formatDate((int) startTime);
        String endString = DateUtils.formatDate((int) endTime);

        timeTv.setText(String.format("%s 至 %s", startString, endString));
    }

    @Override
    public void onDateRangeSelected(long startTime, long endTime) {

        // The dialog reports milliseconds. Start becomes seconds as given, and end is widened to
        // the end of its day so the last picked day counts in full.
        this.startTime = startTime / 1000L;
        this.endTime = DateUtils.getDayEndSeconds((int) (endTime / 1000L));

        // Only the custom entry opens the dialog, and it sets timeIndex to 5 first, so this call
        // only rewrites the label from the new fields.
        applyTimeRange(timeIndex);

        DialogUtils.dismissDialog(loadingDialog);
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在加载");

        presenter.loadBookMemberReport((int) this.startTime, (int) this.endTime, 0.0);
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();

        if (viewId == R.id.member_analysis_time_tv) {
            showTimePopup(v);
            return;
        }

        if (viewId == R.id.member_analysis_count_ll) {
            countSort(v);
            return;
        }

        if (viewId == R.id.member_analysis_sale_ll) {
            saleSort(v);
            return;
        }

    }

    private void showTimePopup(View v) {

        // Acts as a toggle: a second tap on the label closes the open popup.
        if (timePopup.isShowing()) {
            timePopup.dismiss();
            timeTv.setSelected(false);
        } else {
            // The current index is re-selected before showing so the highlight matches the range
            // in use; the popup is anchored to the label's parent.
            timePopup.selectItem(timeIndex);
            timePopup.show((View) v.getParent());
            timeTv.setSelected(true);
        }
    }

    // 按流水排序
    private void countSort(View v) {

        // Clearing the other header's arrow leaves one arrow visible. From state 3 a tap goes to
        // 4; from any other state, including a sales sort, it starts at 3 with the down arrow.
        saleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        if (sortState == 3) {
            sortState = 4;
            countTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_up, 0);
        } else {
            sortState = 3;
            countTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_down, 0);
        }
        // showMemberReport creates the adapter. Until the first result arrives, adapter is still
        // null and only the header state changes.
        if (adapter != null) {
            adapter.sortReports(sortState);
        }
    }

    // 按销售额排序
    private void saleSort(View v) {

        countTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // From state 1 a tap goes to 2; from 2, 3 or 4 it returns to 1 with the down arrow.
        if (sortState == 1) {
            sortState = 2;
            saleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_up, 0);
        } else {
            sortState = 1;
            saleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_down, 0);
        }
        if (adapter != null) {
            adapter.sortReports(sortState);
        }
    }

    @Override
    public void onMemberClick(BookMemberReport report) {

        // The detail screen gets the same range, in seconds, that this list was loaded with.
        AnalysisMemberDetailActivity.start(this, report, startTime, endTime);
    }
}
