/*
 * Shows a sales report for a chosen date range and lets the user print it over Bluetooth;
 * subclasses supply the title, query path, print items and how a loaded cursor is shown. onCreate
 * sets the range to this week, builds the views and starts loader 0, whose onCreateLoader reads
 * beginTime and endTime (Unix seconds) to build the query URI. Changing the range from the popup
 * or the custom dialog goes through refreshFromBegin/refreshFromEnd, which redraw the dates, keep
 * the span at most 30 days and restart the loader. Results come back through onLoadFinished and
 * onCursorLoaded, which post to the main-thread handler to close the loading dialog and call
 * bindCursor. The print menu item checks Bluetooth and the connected devices before opening the
 * multi-choice print dialog.
 */
package com.melvaren.app.ui.analysis;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.device.BluetoothDeviceManager;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.dialog.BluetoothUtils;
import com.melvaren.app.resource.generated.AppResources;
import com.melvaren.app.ui.analysis.histogram.AnalysisHistogramFragment;
import com.melvaren.app.widget.analysis.AnalysisBean;
import com.melvaren.app.widget.dialog.CustomDateDialog;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.SortTypePopup;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class AnalysisBaseActivity
        extends BaseActivity
        implements LoaderManager.LoaderCallbacks, View.OnClickListener, AdapterView.OnItemClickListener,
        CustomDateDialog.DateRangeListener {

    /**
     * 加载对话框
     */
    private Dialog loadingDialog;
    /**
     * 打印对话框
     */
    private Dialog printDialog;

    //父view
    private View parentView;
    //日期选择下拉布局
    private RelativeLayout dateChooseLayout;
    //日期选择三角符号
    private ImageView triangleView;
    //日期选择popup
    private SortTypePopup datePopup;
    //自定义时间区间对话框
    private CustomDateDialog customDatePopup;

    //开始时间
    protected long beginTime = 0L;
    //结束时间
    protected long endTime = 0L;

    /**
     * Labels that show the formatted begin and end dates; setBeginTime and setEndTime keep them in
     * step with the fields.
     */
    private TextView beginDateView;
    private TextView endDateView;

    /**
     * Checkbox state of the print dialog, written by its click listener and then passed to
     * printItems when the user confirms.
     */
    private boolean[] printSelection;

    /**
     * Created on the activity's thread, so posted work runs on the UI thread; onDestroy clears it
     * so a pending bind cannot run after destruction.
     */
    private Handler handler = new Handler();

    /**
     * Sets the starting range to the week start through the end of today, which matches the
     * popup's preselected index 1 ("this week").
     */
    private void initDates() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        beginTime = DateUtils.getWeekStartSeconds();
        endTime = DateUtils.setEndOfDay(calendar).getTimeInMillis() / 1000L;
    }

    private void initViews() {
        findWidget();
        initWidget();
        setActionBarVisibility(View.VISIBLE);

        // parentView must be found before initDatePopup, which looks up the date labels inside it.
        parentView = findViewById(AppResources.IdRes.linearLayout_analysis_parent);
        dateChooseLayout = (RelativeLayout) findViewById(AppResources.IdRes.date_choose_analysis_rl);
        triangleView = (ImageView) findViewById(AppResources.IdRes.triangle_analysis_iv);
        dateChooseLayout.setOnClickListener(this);
        // 自定义日期选择对话框
        customDatePopup = new CustomDateDialog(mContext, this);

        setupTitle(mTitleTv);
        initDatePopup();
    }

    protected abstract void setupTitle(TextView titleTextView);

    /**
     * 初始化popup
     */
    private void initDatePopup() {
        datePopup = new SortTypePopup(mContext);

        List<String> popupTitle = new ArrayList<>();
        // The list order is the contract with onItemClick: positions 0 to 5 are today, this week,
        // this month, last month, the month before last and a custom range.
        popupTitle.add("今日");
        popupTitle.add("本周");
        popupTitle.add("本月");
        popupTitle.add("上月");
        popupTitle.add("上上月");
        popupTitle.add("自定义区间");

        datePopup.setItems(popupTitle, 1);
        datePopup.setOnItemClickListener(this);
        datePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                triangleView.setSelected(false);
            }
        });

        // setBeginTime and setEndTime write into these labels, so the labels must be found before
        // either setter is called.
        beginDateView = (TextView) parentView.findViewById(AppResources.IdRes.analysis_begin_date_selector);
        setBeginTime(beginTime);

        endDateView = (TextView) parentView.findViewById(AppResources.IdRes.analysis_end_date_selector);
        setEndTime(endTime);
    }

    /**
     * 开始重新加载数据
     */
    private void reloadData() {
        // restartLoader builds a fresh loader from the current beginTime and endTime, also while
        // a load is still running, so the new range is always queried.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * 显示打印对话框
     */
    private void showPrintDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("请选择打印内容");

        String[] items = getPrintItemNames();
        printSelection = getPrintSelection();

        // The names and the selection array must match one to one, because the dialog maps
        // checkbox index "which" straight into printSelection.
        if (items.length != printSelection.length) {
            throw new RuntimeException("长度不一致");
        }

        builder.setMultiChoiceItems(items, printSelection, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                printSelection[which] = isChecked;
            }
        });
        builder.setNegativeButton(getString(AppResources.StringRes.cancel), null);
        builder.setPositiveButton(getString(AppResources.StringRes.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog is kept in a field so the print callbacks and onDestroy can
                // dismiss it.
                printDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在进行打印");

                printItems(printSelection, new BluetoothDeviceManager.PrintCallback() {
                    @Override
                    public void onSuccess() {
                        // Dismissal of the progress dialog is delayed 300 ms and posted through a
                        // view; failure dismisses it without delay.
                        mTitleTv.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.dismissDialog(printDialog);
                            }
                        }, 300);
                    }

                    @Override
                    public void onFailure(final BluetoothDevice device) {
                        // Failure may be reported off the UI thread, so the dismissal and toast
                        // are moved onto it; a null device gives a generic message instead of
                        // naming the device.
                        AnalysisBaseActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.dismissDialog(printDialog);
                                if (device == null) {
                                    ToastUtils.showShortToast(mContext, "打印失败");
                                } else {
                                    ToastUtils.showShortToast(mContext, "设备 " + device.getName() + " 打印失败");
                                }
                            }
                        });
                    }
                });
            }
        });

        builder.show();
    }

    /**
     * 开始时间发生变化时,根据开始时间调整结束时间
     */
    private void clampEndTime() {
        // Runs after beginTime changed: if the span exceeds 30 days or the end falls before the
        // begin, the end is moved to 30 days (2,592,000 seconds) after the begin and passed to
        // getDayEndSeconds.
        if (isRangeTooLong() || isRangeInverted()) {
            long fixedEnd = beginTime + 60 * 60 * 24 * 30;
            setEndTime(DateUtils.getDayEndSeconds((int) fixedEnd));
        }
    }

    /**
     * 结束时间发生变化时,根据结束时间调整开始时间
     */
    private void clampBeginTime() {
        // Mirror of clampEndTime for a changed end: the begin is moved to 30 days before the end
        // and passed to getDayStartSeconds.
        if (isRangeTooLong() || isRangeInverted()) {
            long fixedBegin = endTime - 60 * 60 * 24 * 30;
            setBeginTime(DateUtils.getDayStartSeconds((int) fixedBegin));
        }
    }

    private boolean isRangeTooLong() {
        return DateUtils.daysBetween(beginTime, endTime) > 30;
    }

    private boolean isRangeInverted() {
        return endTime < beginTime;
    }

    protected void setParentBackground(int resId) {
        parentView.setBackgroundResource(resId);
    }

    /**
     * 设置开始日期
     */
    protected void setBeginTime(long timeSeconds) {
        // Values are Unix seconds; the label is formatted from an int cast of the same value.
        this.beginTime = timeSeconds;
        beginDateView.setText(DateUtils.formatDate((int) beginTime));
    }

    /**
     * 设置结束日期
     */
    protected void setEndTime(long timeSeconds) {
        this.endTime = timeSeconds;
        endDateView.setText(DateUtils.formatDate((int) endTime));
    }

    /**
     * With data, the shown range is reset to the start of the first bean's day through the end of
     * the last bean's day, and the histogram fragment is replaced; with no beans only the no-data
     * toast appears.
     */
    protected void showAnalysis(AnalysisBean analysis) {
        if (AnalysisBean.hasBeans(analysis)) {
            long beginSeconds = DateUtils.parseToSeconds(analysis.getBeans()[0].getDate(),
                    "yyyy-MM-dd");

            long start = DateUtils.getDayStartSeconds((int) beginSeconds);
            setBeginTime(start);

            long endSeconds = DateUtils.parseToSeconds(analysis.getBeans()[analysis.getBeans().length - 1].getDate(),
                    "yyyy-MM-dd");

            long end = DateUtils.getDayEndSeconds((int) endSeconds);
            setEndTime(end);

            AnalysisHistogramFragment fragment = AnalysisHistogramFragment.newInstance(analysis);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(AppResources.IdRes.analysis_histogram_fragment, fragment);
            transaction.commit();
        } else {
            showNoData();
        }
    }

    @Override
    public void onDateRangeSelected(long startTimeMillis, long endTimeMillis) {
        beginTime = startTimeMillis / 1000;
        endTime = endTimeMillis / 1000;

        // Each refresh applies a clamp and reloads, so the loader is asked for data twice in a
        // row; the second restart replaces the load started by the first.
        refreshFromBegin();
        refreshFromEnd();
    }

    //替换指定容器中的Fragment
    protected void replaceFragment(Fragment fragment, int resId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(resId, fragment);

        transaction.commit();
    }

    /**
     * Cursor delivery is posted rather than handled inline, so the loading dialog is closed and
     * bindCursor runs on the handler's thread after the current callback returns.
     */
    public void onCursorLoaded(Loader<Cursor> loader, final Cursor cursor) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DialogUtils.dismissDialog(loadingDialog);
                bindCursor(cursor);
            }
        });
    }

    protected abstract void bindCursor(Cursor cursor);

    protected void showNoData() {
        ToastUtils.showShortToast(this, "没有数据");
    }

    /**
     * Order matters: the label is redrawn, the end is clamped against this begin, and only then is
     * the loader restarted with the final range.
     */
    protected void refreshFromBegin(){
        setBeginTime(beginTime);
        clampEndTime();
        reloadData();
    }

    /**
     * Same sequence as refreshFromBegin, but the begin is clamped against the end.
     */
    protected void refreshFromEnd(){
        setEndTime(endTime);
        clampBeginTime();
        reloadData();
    }

    protected abstract String getQueryPath();

    protected abstract String[] getPrintItemNames();

    protected abstract boolean[] getPrintSelection();

    protected abstract void printItems(boolean[] printSelection, BluetoothDeviceManager.PrintCallback callback);

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Tapping the date bar toggles the popup; the triangle's selected state follows whether
        // the popup is open.
        if (id == AppResources.IdRes.date_choose_analysis_rl) {
            if (datePopup.isShowing()) {
                datePopup.dismiss();
                triangleView.setSelected(false);
            } else {
                datePopup.show(dateChooseLayout);
                triangleView.setSelected(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_analysis_base);

        initDates();
        initViews();
        reloadData();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A loader restart calls this again, so any earlier loading dialog is closed first to keep
        // only one on screen.
        DialogUtils.dismissDialog(loadingDialog);

        loadingDialog = LoadingDialogHelper.showLoadingDialog(this);

        Uri uri = ProviderContracts.Reports.getUri(getPackageName());
        String where = ProviderContracts.Reports.buildDateRangeQuery(beginTime, endTime);
        String queryPath = getQueryPath();
        // The query URI is the provider base, the subclass path and the date-range clause joined
        // as plain strings, using the range current at creation time.
        Uri queryUri = Uri.parse(uri + queryPath + where);

        return new CursorLoader(this, queryUri, null, null, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuRes.menu_print, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    @CallSuper
    protected void onDestroy() {
        // Drops any posted cursor bind before the activity's dialogs and loader are torn down.
        handler.removeCallbacksAndMessages(null);

        DialogUtils.dismissDialog(printDialog);
        DialogUtils.dismissDialog(loadingDialog);

        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // selectItem keeps the chosen entry marked, so the popup shows the current range type next
        // time it opens.
        datePopup.dismiss();
        datePopup.selectItem(position);
        triangleView.setSelected(false);

        // 根据选中的日期类型计算时间区间
        Calendar calendar = Calendar.getInstance();
        if (position == 0) {
            int today = (int) (System.currentTimeMillis()/1000L);
            beginTime = DateUtils.getDayStartSeconds(today);
            endTime = DateUtils.getDayEndSeconds(today);

            refreshFromBegin();
            refreshFromEnd();
        } else if (position == 1) {
            beginTime = DateUtils.getWeekStartSeconds();
            endTime = DateUtils.setEndOfDay(calendar).getTimeInMillis() / 1000L;

            refreshFromBegin();
            refreshFromEnd();
        } else if (position == 2) {
            // "This month" runs from the first of the current month to the end of today, so it
            // covers only the days so far.
            endTime = DateUtils.setEndOfDay(calendar).getTimeInMillis() / 1000L;

            beginTime = DateUtils.getStartOfMonthMillis(calendar)/1000L;

            refreshFromBegin();
            refreshFromEnd();
        } else if (position == 3) {
            // 从本月第一天往前退两天,落入上月
            calendar.setTimeInMillis(DateUtils.getStartOfMonthMillis(calendar) - 2 * 24 * 60 * 60 * 1000);
            beginTime = DateUtils.getStartOfMonthMillis(calendar)/1000L;
            endTime = DateUtils.getEndOfMonthMillis(calendar)/1000L;

            refreshFromBegin();
            refreshFromEnd();
        } else if (position == 4) {
            // 从本月第一天往前退32天,落入上上月
            calendar.setTimeInMillis(DateUtils.getStartOfMonthMillis(calendar) - 32L * 24 * 60 * 60 * 1000);
            beginTime = DateUtils.getStartOfMonthMillis(calendar)/1000L;
            endTime = DateUtils.getEndOfMonthMillis(calendar)/1000L;

            refreshFromBegin();
            refreshFromEnd();
        } else if (position == 5) {
            // Only the custom choice skips the reload here; the dialog opens with the current
            // range and reports the user's choice back through onDateRangeSelected.
            customDatePopup.setDateRange(beginTime * 1000L, endTime * 1000L);
            customDatePopup.showAt(dateChooseLayout);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.IdRes.item_menu_print) {
            // Printing needs Bluetooth on and at least one connected device; otherwise a toast or
            // an alert explains what is missing, and the item still counts as handled.
            if (!BluetoothUtils.isAdapterEnabled(BluetoothAdapter.getDefaultAdapter())) {
                ToastUtils.showShortToast(mContext, "蓝牙已经关闭");
            } else {
                BluetoothDeviceManager deviceManager = BluetoothDeviceManager.getInstance();
                List<BluetoothDevice> deviceList = deviceManager.getConnectedDevices();
                if (deviceList == null || deviceList.size() <= 0) {
                    DialogUtils.showAlertDialog(
                            mContext,
                            "未连接设备",
                            "请在 管店-基础设置-设备 进行设备连接");
                } else {
                    showPrintDialog();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
