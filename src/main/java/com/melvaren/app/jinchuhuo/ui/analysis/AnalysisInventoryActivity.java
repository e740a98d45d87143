/*
 * Builds an inventory analysis screen from two content-provider queries: loader 1 fills
 * categoryReports and feeds the pie chart, and loader 2 fills productReports. Tapping a pie slice
 * stores its index in selectedCategoryIndex. It then matches products to that category by name and
 * shows the category amount, its share and the overall total. The print menu item sends the
 * selected category's products and the overall total to PrintManager. A loading dialog stays up
 * until every connected Bluetooth device has reported back through the connected or failed
 * callback. The category load must run before a slice is tapped, because slice positions index
 * categoryReports and totalAmount is summed there.
 */
package com.melvaren.app.jinchuhuo.ui.analysis;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.base.util.ToastUtil;
import com.melvaren.app.jinchuhuo.util.AlertDialogHelper;
import com.melvaren.app.jinchuhuo.util.BluetoothUtils;
import com.melvaren.app.jinchuhuo.util.NumberFormatUtil;
import com.melvaren.app.jinchuhuo.ui.analysis.adapter.ColorListAdapter;
import com.melvaren.app.jinchuhuo.ui.analysis.adapter.ProductListAdapter;
import com.melvaren.app.jinchuhuo.ui.devices.DeviceCallback;
import com.melvaren.app.jinchuhuo.ui.devices.DeviceManager;
import com.melvaren.app.jinchuhuo.ui.devices.PrintManager;
import com.melvaren.app.jinchuhuo.widget.LoadingDialogFactory;
import com.melvaren.app.jinchuhuo.widget.OnClickItemListener;
import com.melvaren.app.jinchuhuo.widget.PieChartView;
import com.melvaren.lib.modcore.model.InventoryReport.CategoryReport;
import com.melvaren.lib.modcore.model.InventoryReport.ProductReport;
import com.melvaren.lib.modservice.provider.ProviderUri;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own loader callback for both queries, as the print callback target for PrintManager,
 * and as the pie chart's click listener.
 */
public class AnalysisInventoryActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, DeviceCallback, OnClickItemListener {

    private Context context;
    private PieChartView pieChart;
    private ListView productListView;
    private TextView categoryNameText;
    private TextView currentAmountText;
    private TextView amountText;
    private TextView percentText;
    private ListView colorListView;
    private View emptyView;
    private View rootView;

    /**
     * Rebuilt on each category load in cursor order; that order is also the pie data order, so a
     * slice position is a valid index here.
     */
    private List<CategoryReport> categoryReports = new ArrayList<>();
    /**
     * Holds every product row unfiltered; filtering by category happens on click and on print,
     * never at load time.
     */
    private List<ProductReport> productReports = new ArrayList<>();
    private ColorListAdapter colorAdapter;
    private ProductListAdapter productAdapter;

    public static void launch(Context context) {
        Intent intent = new Intent(context, AnalysisInventoryActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected String getPageName() {
        return "\u5e93\u5b58\u5206\u6790";
    }

    @Override
    protected void findViews() {
        super.findViews();
        pieChart = (PieChartView) findViewById(R.id.inventory_analysis_pcv);
        productListView = (ListView) findViewById(R.id.analysis_inventory_lv);
        categoryNameText = (TextView) findViewById(R.id.analysis_type_name_tv);
        currentAmountText = (TextView) findViewById(R.id.analysis_inventory_current_amount_tv);
        amountText = (TextView) findViewById(R.id.analysis_amount_tv);
        percentText = (TextView) findViewById(R.id.category_percent_tv);
        colorListView = (ListView) findViewById(R.id.analysis_inventory_color_lv);
        emptyView = findViewById(R.id.analysis_empty_bg);
        rootView = findViewById(R.id.analysis_inventory_root_view);
    }

    @Override
    protected void initData() {
        super.initData();
        titleView.setText(context.getResources().getString(R.string.inventory_analysis));
        // 1: 分类数据, 2: 商品数据
        getSupportLoaderManager().initLoader(1, null, this);
        getSupportLoaderManager().initLoader(2, null, this);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        pieChart.setOnClickItemListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findViews, context must be assigned before initData uses
        // it, and bindListeners needs pieChart already found.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis_inventory);
        context = this;
        findViews();
        initData();
        bindListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_menu_print:
                // 判断蓝牙是否已经开启
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                boolean isEnable = BluetoothUtils.isEnabled(bluetoothAdapter);
                if (isEnable) {
                    DeviceManager manager = DeviceManager.getInstance();
                    devices = manager.getConnectedDevices();
                    if (devices != null && devices.size() > 0) {
                        if (categoryReports.isEmpty()) {
                            break;
                        }
                        // 表示进行了打印操作
                        completedDeviceCount = 0;
                        progressDialog = LoadingDialogFactory.showLoadingDialog(context, "\u6b63\u5728\u8fdb\u884c\u6253\u5370");

                        PrintManager printManager = PrintManager.getInstance();
                        printManager.setDeviceCallback(this);
                        // This is the last tapped slice, or 0 if none was tapped, since the field
                        // is never set elsewhere.
                        int index = selectedCategoryIndex;
                        String categoryName = categoryReports.get(index).getCategoryName();
                        List<ProductReport> reports = new ArrayList<>();
                        for (ProductReport report : productReports) {
                            // This uses the same case-insensitive name match as onPieItemClick, so
                            // the printout lists the same products the screen shows for that
                            // category.
                            if (categoryName.equalsIgnoreCase(report.getCategoryName())) {
                                reports.add(report);
                            }
                        }
                        // The total passed is the sum over all categories, not the selected
                        // category's amount.
                        printManager.printInventoryReport(reports, NumberFormatUtil.format(totalAmount, 2));

                    } else {
                        progressDialog = LoadingDialogFactory.showLoadingDialog(context, "\u672a\u8fde\u63a5");
                        // With no connected device the dialog only flashes briefly: it is
                        // dismissed 300 ms later.
                        titleView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialogHelper.dismiss(progressDialog);
                            }
                        }, 300);
                    }
                } else {
                    ToastUtil.showToast(context, "\u84dd\u7259\u5df2\u7ecf\u5173\u95ed");
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        // The path is appended to the base URI's string form with no separator added, so the base
        // string has to end with one.
        Uri baseUri = ProviderUri.getBaseUri(getPackageName());
        switch (id) {
            case 1:
                Uri categoryUri = Uri.parse(baseUri + "analysis/category");
                loader = new CursorLoader(context, categoryUri, null, null, null, null);
                break;
            case 2:
                Uri productUri = Uri.parse(baseUri + "analysis/product");
                loader = new CursorLoader(context, productUri, null, null, null, null);
                break;
        }
        // An id other than 1 or 2 yields null.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 1:
                // An empty or missing category result swaps to the empty view and leaves the old
                // lists, total and chart data as they were.
                if (data == null || data.getCount() == 0) {
                    rootView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    break;
                }
                rootView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                categoryReports.clear();
                int totalAmountColumn = data.getColumnIndex("categoryTotalAmount");
                int rateColumn = data.getColumnIndex("categoryRate");
                int categoryNameColumn = data.getColumnIndex("categoryName");
                // The total restarts at zero and sums every category's amount, e.g. rows of 30.0
                // and 70.0 give 100.0.
                totalAmount = 0d;
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    CategoryReport report = new CategoryReport();
                    double amount = data.getDouble(totalAmountColumn);
                    double rate = data.getDouble(rateColumn);
                    String name = data.getString(categoryNameColumn);
                    report.setTotalAmount(amount);
                    report.setRate(rate);
                    report.setCategoryName(name);
                    categoryReports.add(report);
                    totalAmount = totalAmount + amount;
                }
                // Index i of the chart data is category i, which keeps slice positions aligned
                // with categoryReports.
                Double[] dataArray = new Double[categoryReports.size()];
                for (int i = 0; i < categoryReports.size(); i++) {
                    dataArray[i] = categoryReports.get(i).getTotalAmount();
                }
                pieChart.setData(dataArray);
                // Called after setData so the legend reads the colors and percentages the chart
                // just derived from the new data.
                updateColorList();
                break;
            case 2:
                // A null product cursor keeps the previous productReports; an empty one clears
                // them.
                if (data == null) {
                    return;
                }
                productReports.clear();
                int productNameColumn = data.getColumnIndex("productName");
                int categoryName = data.getColumnIndex("productCategoryName");
                int rateColumnP = data.getColumnIndex("productRate");
                // This local holds a column index and shadows the totalAmount field, so the
                // product load never changes the overall total.
                int totalAmount = data.getColumnIndex("productTotalAmount");
                int totalCount = data.getColumnIndex("productTotalCount");
                int uuidColumn = data.getColumnIndex("productUUID");
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    ProductReport report = new ProductReport();
                    String name = data.getString(productNameColumn);
                    String categoryNameP = data.getString(categoryName);
                    double rateP = data.getDouble(rateColumnP);
                    double amountP = data.getDouble(totalAmount);
                    double count = data.getDouble(totalCount);
                    String uuid = data.getString(uuidColumn);
                    report.setProductName(name);
                    report.setCategoryName(categoryNameP);
                    report.setRate(rateP);
                    report.setTotalAmount(amountP);
                    report.setTotalCount(count);
                    report.setProductUUID(uuid);
                    productReports.add(report);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Builds the legend list from the pie chart's own colors and percentages, keeping only slices
     * under 10. For example, percentages of 60, 35 and 5 leave just the third color and 5. The
     * adapter is created and attached on the first call; later calls replace its data and notify
     * the list.
     */
    private void updateColorList() {
        // 更新颜色提示
        List<Integer> allColors = pieChart.getColorList();
        List<Double> percentList = pieChart.getDataPercentList();
        List<Integer> colors = new ArrayList<>();
        List<Double> percents = new ArrayList<>();
        for (int i = 0; i < percentList.size(); i++) {
            Double percent = percentList.get(i);
            // Percentages are compared on a 0–100 scale, the same scale that gets a "%" suffix in
            // onPieItemClick.
            if (percent < 10) {
                colors.add(allColors.get(i % allColors.size()));
                percents.add(percent);
            }
        }

        if (colorAdapter == null) {
            colorAdapter = new ColorListAdapter(context);
            colorAdapter.setColors(colors);
            colorAdapter.setPercents(percents);
            colorListView.setAdapter(colorAdapter);
            return;
        }

        colorAdapter.setColors(colors);
        colorAdapter.setPercents(percents);
        colorAdapter.notifyDataSetChanged();
    }

    /**
     * Snapshot of connected devices from the latest print; its size is the number of callbacks
     * onPrintFinished waits for.
     */
    private List<BluetoothDevice> devices;
    private int selectedCategoryIndex;
    private double totalAmount;

    @Override
    public void onPieItemClick(int position) {
        // Stored so a later print uses the category currently shown.
        selectedCategoryIndex = position;
        String categoryName = categoryReports.get(position).getCategoryName();
        categoryNameText.setText(categoryName);
        List<ProductReport> reports = new ArrayList<>();
        for (ProductReport report : productReports) {
            if (categoryName.equalsIgnoreCase(report.getCategoryName())) {
                reports.add(report);
            }
        }
        // The adapter is created lazily on the first tap and reused afterwards with a data
        // refresh.
        if (productAdapter == null) {
            productAdapter = new ProductListAdapter(context);
            productAdapter.setReports(reports);
            productListView.setAdapter(productAdapter);
        } else {
            productAdapter.setReports(reports);
            productAdapter.notifyDataSetChanged();
        }
        // 类别总额
        String amountStr =
                NumberFormatUtil.format(productAdapter.getTotalAmount(), 2);
        amountText.setText(amountStr);

        // 占比
        String percentStr =
                NumberFormatUtil.format(pieChart.getDataPercentList().get(position),
                        2) + "%";
        percentText.setText(percentStr);

        // 合计
        String allAmountStr =
                NumberFormatUtil.format(totalAmount, 2);
        currentAmountText.setText(allAmountStr);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

    }

    /**
     * 已打印设备总数
     */
    private int completedDeviceCount;

    /**
     * 打印进度条对话框
     */
    Dialog progressDialog;

    /**
     * 打印结束回调函数
     */
    private void onPrintFinished() {
        // Connected and failed callbacks both count as finished, so one failing device does not
        // keep the dialog open. The dialog is dismissed 300 ms after the count reaches the device
        // count.
        completedDeviceCount++;
        if (completedDeviceCount >= devices.size()) {
            titleView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlertDialogHelper.dismiss(progressDialog);
                }
            }, 300);
        }
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        // A successful connection is counted as a finished print.
        onPrintFinished();
    }

    @Override
    public void onDeviceFailed(BluetoothDevice device) {
        // A failure counts the same as a success, so the progress count still reaches the device
        // total.
        onPrintFinished();
    }
}
