/*
 * Edits the restaurant's daily opening periods, keeping at most three time ranges in a list. The
 * current periods are queried on creation and arrive in showOrderResult as text like
 * "09:00-14:00,17:00-21:00", which is parsed into TimeBean items for the adapter. Clicking an item
 * or the add button opens a time picker, and onTimePicked either replaces that item or inserts a
 * new one ordered by start time. The finish menu item checks the periods, turns them back into the
 * same text format and sends it with setTime. The save result comes back in setOrderLoading.
 */
package com.melvaren.app.ui.book;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.bean.TimeBean;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.res.common.AppResources;
import com.melvaren.app.presenter.takeout.IShopOperatePresenter;
import com.melvaren.app.ui.book.time.TimeAdapter;
import com.melvaren.app.view.takeout.OrderResultView;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.picker.TimePickView;
import com.melvaren.lib.common.io.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 营业时间设置界面
 */
public class BookTimeActivity extends BaseActivity implements View.OnClickListener, OrderResultView,
        TimeAdapter.OnTimeItemListener, TimePickView.TimePickListener {

    private IShopOperatePresenter shopPresenter;
    private Button addTimeButton;
    private RecyclerView timeRecyclerView;
    private View contentView;
    private TimeAdapter timeAdapter;
    private Dialog loadingDialog;
    /**
     * Picker shared by edit and add; its callback is onTimePicked, which reads editingTime and
     * editIndex set just before it opens.
     */
    private TimePickView timePickerDialog;
    private TimeBean editingTime;
    /**
     * Index of the item being edited, or -1 when a new period is being added.
     */
    private int editIndex;

    private void showLoading() {
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext);
    }

    /**
     * 打开营业时间设置页面
     *
     * @param context 用于启动页面的上下文
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, BookTimeActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onItemDeleted(int leftItemCount) {
        // Three periods is the cap: the add button shows only while fewer remain, matching the
        // check in onTimePicked.
        if(leftItemCount < 3) {
            addTimeButton.setVisibility(View.VISIBLE);
        } else {
            addTimeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTimePicked(int startYear, int startMonth, int startHour, int startMinute,
                             int endHour, int endMinute) {
        // Only hours and minutes are replaced; the date, seconds and milliseconds come from the
        // current moment. Both ends share one Calendar, so they fall on the same day and compare
        // by time of day. The year and month arguments are not used.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, startMinute);
        editingTime.beginTime = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, endHour);
        calendar.set(Calendar.MINUTE, endMinute);
        editingTime.endTime = calendar.getTimeInMillis();

        // A non-negative index means an existing item was clicked, so it is replaced in place
        // without re-sorting.
        if(editIndex >= 0) {
            timeAdapter.updateTime(editIndex, editingTime);
        } else {
            //添加时间
            List<TimeBean> times = timeAdapter.getTimes();
            if(!times.isEmpty()) {
                // Insert before the first period that starts later. With 09:00 and 14:00 present,
                // 11:00 goes to index 1; 20:00 reaches the last index and is appended.
                for (int i = 0; i < times.size(); i++) {
                    TimeBean time = times.get(i);
                    if(editingTime.beginTime < time.beginTime) {
                        times.add(i, editingTime);
                        break;
                    } else if(i == times.size() - 1) {
                        times.add(editingTime);
                        break;
                    }
                }
            } else {
                times.add(editingTime);
            }
            // The list is rebuilt into a fresh adapter, and the add button is hidden again once
            // three periods exist.
            timeAdapter = new TimeAdapter(times);
            if(times.size() >= 3) {
                addTimeButton.setVisibility(View.GONE);
            } else {
                addTimeButton.setVisibility(View.VISIBLE);
            }
            timeAdapter.setItemListener(this);
            timeRecyclerView.setAdapter(timeAdapter);
        }
    }

    @Override
    public void onItemClicked(int index, TimeBean time) {
        // Records which item the picker result belongs to; onClick passes -1 and a new TimeBean to
        // enter add mode.
        editIndex = index;
        editingTime = time;
        timePickerDialog.setTimeRange(editingTime.beginTime, time.endTime);
        timePickerDialog.show(contentView);
    }

    @Override
    public void showOrderResult(boolean success, boolean isOpen, String data) {
        // Closes the loading dialog opened in onCreate.
        DialogUtils.dismissDialog(loadingDialog);
        List<TimeBean> times = new ArrayList<>();
        if(!success) {
            ToastUtils.showShortToast(mContext, "店铺数据查询失败");
            // After a failed query an empty list is still installed, so the user can add periods
            // from scratch.
            timeAdapter = new TimeAdapter(times);
            timeAdapter.setItemListener(this);
            timeRecyclerView.setAdapter(timeAdapter);
        } else {
            // On a successful query with empty data the screen closes instead of opening empty.
            if(TextUtils.isEmpty(data)) {
                ToastUtils.showShortToast(mContext, "数据为空");
                finish();
                return;
            }
            // Each comma-separated part is "HH:mm-HH:mm". For example "09:00-14:00" sets the hour
            // to 9 and the minute to 0 for the begin time, and 14 and 0 for the end time. Parts
            // without a dash or a colon, or with non-numeric fields, throw.
            String[] split = data.split(",");
            Calendar calendar = Calendar.getInstance();
            for (String time : split) {
                String[] times1 = time.split("-");
                TimeBean item = new TimeBean();
                String[] start = times1[0].split(":");
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(start[1]));
                item.beginTime = calendar.getTimeInMillis();
                String[] end = times1[1].split(":");
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(end[1]));
                item.endTime = calendar.getTimeInMillis();
                times.add(item);
            }
            timeAdapter = new TimeAdapter(times);
            timeAdapter.setItemListener(this);
            timeRecyclerView.setAdapter(timeAdapter);
        }
    }

    @Override
    public void setOrderLoading(boolean isLoadingOrder) {
        // Result of setTime: true closes the screen after a success toast; false keeps the edits
        // on screen.
        DialogUtils.dismissDialog(loadingDialog);
        if(isLoadingOrder) {
            ToastUtils.showShortToast(mContext, "更新成功");
            finish();
        } else {
            ToastUtils.showShortToast(mContext, "更新失败");
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        timeRecyclerView = (RecyclerView) findViewById(AppResources.IdRes.time_rv);
        addTimeButton = (Button) findViewById(AppResources.IdRes.add_time_bt);
        // Created here with this activity as its listener, so onTimePicked receives the choice.
        timePickerDialog = new TimePickView(mContext, this);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("营业时间修改");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == AppResources.IdRes.add_time_bt) {
            //添加营业时间
            onItemClicked(-1, new TimeBean());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated by hand and kept, because the picker is shown against this view.
        contentView = View.inflate(mContext, AppResources.LayoutRes.activity_book_time, null);
        setContentView(contentView);
        findWidget();
        initWidget();
        setListener();
        // The loading dialog shown next is closed in showOrderResult.
        shopPresenter.queryOperateState();
        showLoading();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuRes.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (AppResources.IdRes.menu_item_finished == id) {
            //完成
            List<TimeBean> times = timeAdapter.getTimes();
            if(times != null && !times.isEmpty()) {
                boolean isLegal = true;
                // Each period must not end before it starts, and must not start before the
                // previous one ends. The second check relies on the list being ordered by start
                // time. 09:00-14:00 followed by 13:00-18:00 fails because 13:00 is earlier than
                // 14:00; touching ends such as 14:00 and 14:00 pass.
                for (int i = 0; i < times.size(); i++) {
                    TimeBean time = times.get(i);
                    if(time.beginTime > time.endTime) {
                        isLegal = false;
                        break;
                    }
                    if(i >= 1) {
                        TimeBean previous = times.get(i - 1);
                        if(time.beginTime < previous.endTime) {
                            isLegal = false;
                            break;
                        }
                    }
                }
                if(isLegal) {
                    // Rebuilds the format parsed in showOrderResult, so only hours and minutes are
                    // sent.
                    StringBuilder builder = new StringBuilder();
                    for (TimeBean time : times) {
                        long begin = time.beginTime;
                        long end = time.endTime;
                        String beginStr = DateUtils.formatDateWithPattern(new Date(begin), "HH:mm");
                        String endStr = DateUtils.formatDateWithPattern(new Date(end), "HH:mm");
                        builder.append(beginStr).append("-").append(endStr).append(",");
                    }
                    // Removes the trailing comma, giving for example "09:00-14:00,17:00-21:00".
                    // The list is known to be non-empty here.
                    builder.deleteCharAt(builder.length() - 1);
                    showLoading();
                    shopPresenter.setTime(builder.toString());
                } else {
                    ToastUtils.showShortToast(mContext, "时间不合法");
                }
            } else {
                ToastUtils.showShortToast(mContext, "请先输入时间");
            }
            // The menu event is always consumed here, whether or not the times were saved.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setListener() {
        super.setListener();
        addTimeButton.setOnClickListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        timeRecyclerView.setLayoutManager(linearLayoutManager);
        // The horizontal activity margin is passed to the divider as its inset.
        float margin = getResources().getDimension(AppResources.dimen.activity_horizontal_margin);
        HorizontalDividerItemDecoration divider = new HorizontalDividerItemDecoration.Builder(mContext)
                .drawable(AppResources.DrawableRes.divider_horizontal_shape)
                .margin((int) margin, 0)
                .build();
        timeRecyclerView.addItemDecoration(divider);
    }
}
