/*
 * Shows one manifest's details and prints it over Bluetooth. onCreate reads the manifest id and
 * type from the intent. Two cursor loaders then run: one fetches the manifest by id and fills the
 * header, the footer totals and the transaction list; the other reads the book's name and address.
 * Both results are kept in fields that the print menu hands to PrintManager, so printing sends
 * whatever the loaders have delivered so far. Print progress is tracked by counting connect and
 * fail callbacks against the connected device list, and the loading dialog closes once every
 * device has reported.
 */
package com.melvaren.app.jinchuhuo.ui.manifest;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.application.AppConfig;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.base.util.ToastUtil;
import com.melvaren.app.jinchuhuo.ui.devices.DeviceCallback;
import com.melvaren.app.jinchuhuo.ui.devices.DeviceManager;
import com.melvaren.app.jinchuhuo.ui.devices.PrintManager;
import com.melvaren.app.jinchuhuo.ui.manifest.adapter.ManifestTransactionAdapter;
import com.melvaren.app.jinchuhuo.util.AlertDialogHelper;
import com.melvaren.app.jinchuhuo.util.BluetoothUtils;
import com.melvaren.app.jinchuhuo.widget.LoadingDialogFactory;
import com.melvaren.app.jinchuhuo.widget.textview.DiscountTextView;
import com.melvaren.app.jinchuhuo.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.data.SkuDataHelper;
import com.melvaren.lib.modservice.provider.BookProvider;
import com.melvaren.lib.modservice.provider.ManifestProvider;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 功能描述: 货单详情
 * <p>
 */

public class ManifestDetailActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, DeviceCallback {

    private TextView orderIdTv;
    private TextView createTimeTv;
    private TextView creatorTv;

    ListView productListView;
    private MoneyTextView totalCostTv;
    private DiscountTextView discountTv;
    private LinearLayout changeLayout;
    private MoneyTextView changeTv;
    private TextView finalCostTitleTv;
    private MoneyTextView finalCostTv;
    private TextView remarkTv;

    ManifestTransactionAdapter adapter;
    private Manifest manifest;
    private int manifestType;
    private BookInfo bookInfo;

    private static final int LOADER_ID_LIST = 0;
    private static final int LOADER_ID_BOOK = 1;

    private ManifestRefreshTask refreshTask;

    /**
     * Empty by default and replaced in onCreate by the intent extra, which both the id label and
     * the manifest loader URI use.
     */
    private String manifestId = "";

    /**
     * 启动货单详情页
     *
     * @param context    上下文环境
     * @param manifestId 货单id
     * @param type       货单类型
     */
    public static void start(Context context, String manifestId, int type) {
        // These keys must match the ones read in onCreate; the type is passed on to the
        // transaction adapter.
        Intent intent = new Intent(context, ManifestDetailActivity.class);
        intent.putExtra("manifestId", manifestId);
        intent.putExtra("manifestType", type);
        context.startActivity(intent);
    }

    @Override
    protected String getPageTitle() {
        return "货单详情";
    }

    @Override
    protected void initViews() {
        super.initViews();

        orderIdTv = (TextView) findViewById(R.id.manifest_detail_manifest_id_tv);
        createTimeTv = (TextView) findViewById(R.id.manifest_detail_create_time_tv);
        creatorTv = (TextView) findViewById(R.id.manifest_detail_creator_tv);
        productListView = (ListView) findViewById(R.id.manifest_detail_product_lv);

        // Totals, erase amount, final amount and remark live in a list footer, so they scroll
        // after the last transaction row. The footer is added here, before onLoadFinished sets the
        // adapter, because older platform versions accept footers only before setAdapter.
        View footerView = LayoutInflater.from(this).inflate(R.layout.footer_manifest_detail_lv, null);
        productListView.addFooterView(footerView, "FOOTER", true);

        totalCostTv = (MoneyTextView) footerView.findViewById(R.id.manifest_detail_total_cost_tv);
        discountTv = (DiscountTextView) footerView.findViewById(R.id.manifest_detail_discount_tv);

        changeLayout = (LinearLayout) footerView.findViewById(R.id.manifest_detail_change_ly);
        changeTv = (MoneyTextView) footerView.findViewById(R.id.manifest_detail_change_tv);

        finalCostTitleTv = (TextView) footerView.findViewById(R.id.manifest_detail_final_cost_title_tv);
        finalCostTv = (MoneyTextView) footerView.findViewById(R.id.manifest_detail_final_cost_tv);
        remarkTv = (TextView) footerView.findViewById(R.id.manifest_detail_remark_tv);
    }

    @Override
    protected void initData() {
        super.initData();

        titleTv.setText("货单详情");

        // Uses the id from the intent, so the label is filled before the manifest itself has
        // loaded.
        String idContent = String.format(getString(R.string.manifest_detail_manifest_id), manifestId);
        orderIdTv.setText(idContent);

        // Both loaders start here, and their results reach onLoadFinished in no fixed order. A
        // later delivery from the manifest loader refills every field.
        getSupportLoaderManager().initLoader(LOADER_ID_LIST, null, this);
        getSupportLoaderManager().initLoader(LOADER_ID_BOOK, null, this);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        productListView.setOnScrollListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manifest_detail);

        // The id must be read before initViews and initData because the label and the loader URI
        // depend on it. A null or empty id skips all setup and closes the page with a toast.
        manifestId = getIntent().getStringExtra("manifestId");
        manifestType = getIntent().getIntExtra("manifestType", 0);
        if (!TextUtils.isEmpty(manifestId)) {
            initViews();
            initData();
            initListeners();
        } else {
            Toast.makeText(context, "没有此货单.", Toast.LENGTH_LONG).show();
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_print, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportLoaderManager().destroyLoader(LOADER_ID_LIST);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_menu_print:
                // Printing needs Bluetooth turned on and printing allowed in AppConfig; if either
                // check fails, only a toast is shown.
                if (BluetoothUtils.isEnabled(BluetoothAdapter.getDefaultAdapter())) {
                    if (AppConfig.isPrintAllowed()) {

                        // 获取打印设备
                        devices = DeviceManager.getInstance().getConnectedDevices();
                        if (devices != null && devices.size() > 0) {
                            // Reset for each print job, so counts left from an earlier job can't
                            // end this one early.
                            deviceDoneCount = 0;
                            printDialog = LoadingDialogFactory.create(context, "正在进行打印");
                            PrintManager printManager = PrintManager.getInstance();
                            // Registers this activity so that onDeviceConnected and onDeviceFailed
                            // drive checkPrintFinished.
                            printManager.setDeviceCallback(this);
                            printManager.printManifest(bookInfo, manifest);
                        } else {

                            // With no connected device, the 未连接 dialog is shown briefly and closed
                            // after 300 ms.
                            printDialog = LoadingDialogFactory.create(context, "未连接");
                            titleTv.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialogHelper.dismiss(printDialog);
                                }
                            }, 300);
                        }

                    } else {
                        ToastUtil.showToast(context, "货单详情已被设备为不可打印");
                    }
                } else {
                    ToastUtil.showToast(context, "蓝牙已经关闭");
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        switch (id) {
            case LOADER_ID_LIST:
                // Appends the manifest id as the last path segment of the provider URI, so the
                // query targets a single manifest.
                Uri queryUri = ManifestProvider.getManifestUri(getPackageName());
                queryUri = Uri.withAppendedPath(queryUri, manifestId);
                loader = new CursorLoader(context, queryUri, null, null, null, null);
                break;
            case LOADER_ID_BOOK:
                Uri uri = BookProvider.getBookUri(context.getPackageName());
                // Queries the book table with no selection; onLoadFinished uses only the first
                // row.
                loader = new CursorLoader(context, uri, null, null, null, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID_LIST:
                List<Manifest> manifestList = SkuDataHelper.parseManifests(data);
                // Exactly one manifest must match the id; zero or several rows count as a bad id
                // and close the page.
                if (manifestList.size() != 1) {
                    ToastUtil.showToast(this, "货单号有误");
                    finish();
                } else {
                    manifest = manifestList.get(0);

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    // The stored time is in seconds, and multiplying by the long 1000L gives
                    // milliseconds in long arithmetic, e.g. 1 second becomes 1000 ms. The
                    // formatter uses the device's default time zone.
                    String date = formatter.format(new Date(manifest.getDateInSecond() * 1000L));

                    String timeContent = String.format(getString(R.string.manifest_detail_manifest_date), date);
                    createTimeTv.setText(timeContent);

                    // 创建人暂不显示
                    String creatorContent = String.format(getString(R.string.manifest_detail_manifest_creator), "");
                    creatorTv.setVisibility(View.GONE);
                    creatorTv.setText(creatorContent);

                    totalCostTv.setAmount(manifest.getAmount());
                    discountTv.setDiscount(manifest.getDiscount());

                    double changeMoney = manifest.getEraseAmount();
                    // A zero erase amount hides the change row. Any other value is shown negated,
                    // e.g. an erase amount of 0.5 displays as -0.5.
                    if ((new BigDecimal(changeMoney)).equals(BigDecimal.ZERO)) {
                        changeLayout.setVisibility(View.GONE);
                    } else {
                        changeLayout.setVisibility(View.VISIBLE);
                        changeTv.setAmount(-changeMoney);
                    }

                    // Type 0 gets the 实付 title; every other type gets 实收.
                    if (manifest.getType() == 0) {
                        finalCostTitleTv.setText("实付");
                    } else {
                        finalCostTitleTv.setText("实收");
                    }
                    finalCostTv.setAmount(manifest.caculateFinalAmount());

                    remarkTv.setText(manifest.getManifestRemark());

                    // The adapter is built once. Later loads reuse it and only swap in the new
                    // transaction list.
                    if (adapter == null) {
                        adapter = new ManifestTransactionAdapter(context, manifest.getManifestTransactions(), manifestType);
                        productListView.setAdapter(adapter);
                    } else {
                        adapter.setTransactions(manifest.getManifestTransactions());
                        adapter.notifyDataSetChanged();
                    }

                    // Any running refresh task is cancelled before a new one starts, so
                    // refreshTask always refers to the latest one.
                    if (refreshTask != null) {
                        refreshTask.cancel(false);
                    }
                    refreshTask = new ManifestRefreshTask(this);
                    refreshTask.execute();
                }
                break;

            case LOADER_ID_BOOK:
                int nameIndex = data.getColumnIndex("name");
                int addressIndex = data.getColumnIndex("address");
                // bookInfo is set only when both columns exist and there is a first row; otherwise
                // it keeps its previous value, which is null before any load.
                // moveToFirst selects the first row, and any later rows are ignored.
                if (nameIndex >= 0 && addressIndex >= 0 && data.moveToFirst()) {
                    bookInfo = new BookInfo();
                    bookInfo.setBookName(data.getString(nameIndex));
                    bookInfo.setBookAddress(data.getString(addressIndex));
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * list view 正在滚动
     *
     * @param view             视图
     * @param firstVisibleItem 第一个可见项
     * @param visibleItemCount 可见项总数
     * @param totalItemCount   总项
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * list view 滚动状态改变
     *
     * @param view        视图
     * @param scrollState 滚动状态
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Once scrolling stops, the refresh task is restarted the same way as after a load,
        // cancelling the previous one first.
        if (scrollState == SCROLL_STATE_IDLE) {
            if (null != refreshTask) {
                refreshTask.cancel(false);
            }

            refreshTask = new ManifestRefreshTask(this);
            refreshTask.execute();
        }
    }

    /**
     * Loading dialog of the current print job, closed by checkPrintFinished or by the no-device
     * branch.
     */
    Dialog printDialog;
    private int deviceDoneCount;
    private List<BluetoothDevice> devices;

    @Override
    public void onDeviceSelected(BluetoothDevice device) {
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        checkPrintFinished();
    }

    @Override
    public void onDeviceFailed(BluetoothDevice device) {
        checkPrintFinished();
    }

    /**
     * Called once per device outcome, and both a connection and a failure count as done. With two
     * devices where one connects and one fails, the count reaches 2 and the dialog closes.
     * Dismissal is posted with a 300 ms delay on the title view, so it runs on the UI thread.
     */
    private void checkPrintFinished() {
        ++deviceDoneCount;
        if (deviceDoneCount >= devices.size()) {
            titleTv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlertDialogHelper.dismiss(printDialog);
                }
            }, 300);
        }
    }
}
