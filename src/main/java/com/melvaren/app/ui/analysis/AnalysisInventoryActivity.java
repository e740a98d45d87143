/*
 * Shows inventory analysis for one warehouse: a pie chart of category shares, the products of the
 * chosen category, a legend for small slices and a warehouse picker in the title. initWidget opens
 * a loading dialog and asks the warehouse presenter for all warehouses and the inventory presenter
 * for the report of the selected warehouse. Results come back through showWarehouses, showChart,
 * showCategoryReport or showLoading. Tapping a slice sends its index to the presenter, and picking
 * another warehouse reloads the report. The print menu asks the presenter for print data, which
 * arrives in showProductReport and goes to the Bluetooth printer. Every path shares loadingDialog,
 * which is replaced each time a new dialog opens.
 */
package com.melvaren.app.ui.analysis;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.InventoryReportView;
import com.melvaren.app.callback.WarehouseView;
import com.melvaren.app.common.res.AppResources;
import com.melvaren.app.device.BluetoothDeviceManager;
import com.melvaren.app.device.DevicePrintManager;
import com.melvaren.app.dialog.BluetoothUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.presenter.IAnalysisInventoryPresenter;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.ui.analysis.adapter.InventoryAdapter;
import com.melvaren.app.ui.analysis.adapter.InventoryColorAdapter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.PieChartView;
import com.melvaren.app.widget.popup.CommunicationPopupWindow;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.ScreenUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.modcore.model.InventoryReport;
import com.melvaren.lib.modcore.model.Warehouse;

import java.util.ArrayList;
import java.util.List;

/**
 * 库存分析.
 */
public class AnalysisInventoryActivity extends BaseActivity implements View.OnClickListener, WarehouseView,
        InventoryReportView, PieChartView.OnClickItemListener, CommunicationPopupWindow.OnItemSelectListener {

    //仓库列表
    private List<Warehouse> warehouses;
    //当前仓库id
    private long selectedWarehouseId;

    /**
     * These two views are toggled in opposite directions: showChart shows rootView and hides
     * emptyStateView, and showLoading does the reverse.
     */
    private View rootView;
    private View emptyStateView;
    //分类名称
    private TextView categoryNameTv;
    //当前库存总额
    private MoneyTextView currentAmountTv;
    //分类金额
    private MoneyTextView amountTv;
    //分类占比
    private TextView percentTv;
    //产品列表
    private ListView productListView;
    //颜色列表
    private ListView colorListView;

    private PieChartView pieChartView;
    private InventoryAdapter productAdapter;
    private InventoryColorAdapter colorAdapter;

    /**
     * Built in initWarehousePopup once the warehouse list arrives; its item positions match the
     * indexes of warehouses.
     */
    private CommunicationPopupWindow warehousePopup;

    private IAnalysisInventoryPresenter presenter;
    private IWareHousePresenter warehousePresenter;

    /**
     * Reassigned whenever a new dialog is opened, so each callback dismisses only the most recent
     * dialog.
     */
    private Dialog loadingDialog;

    private LinearLayout titleFunctionLayout;
    private ImageView leftFunctionIv;
    private TextView centerTitleTv;
    private LinearLayout warehouseLayout;

    public static void start(Context context) {
        Intent intent = new Intent(context, AnalysisInventoryActivity.class);
        context.startActivity(intent);
    }

    public AnalysisInventoryActivity() {
        // Id 0 is what the first report request in initWidget uses, and the title is filled only
        // if a listed warehouse has this id.
        selectedWarehouseId = 0;
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        pieChartView = (PieChartView) findViewById(AppResources.IdRes.inventory_analysis_pcv);
        productListView = (ListView) findViewById(AppResources.IdRes.analysis_inventory_lv);
        categoryNameTv = (TextView) findViewById(AppResources.IdRes.analysis_type_name_tv);

        currentAmountTv = (MoneyTextView) findViewById(AppResources.IdRes.analysis_inventory_current_amount_tv);
        amountTv = (MoneyTextView) findViewById(AppResources.IdRes.analysis_amount_tv);
        percentTv = (TextView) findViewById(AppResources.IdRes.category_percent_tv);
        colorListView = (ListView) findViewById(AppResources.IdRes.analysis_inventory_color_lv);

        emptyStateView = findViewById(AppResources.IdRes.analysis_empty_bg);
        rootView = findViewById(AppResources.IdRes.analysis_inventory_root_view);

        titleFunctionLayout = (LinearLayout) findViewById(AppResources.IdRes.title_function_ll);
        leftFunctionIv = (ImageView) findViewById(AppResources.IdRes.left_function_iv);
        centerTitleTv = (TextView) findViewById(AppResources.IdRes.center_title_tv);
        warehouseLayout = (LinearLayout) findViewById(AppResources.IdRes.title_ware_house_ll);

    }

    @Override
    protected void initWidget() {
        super.initWidget();

        // Hidden here even though setListener still attaches a click listener to it.
        titleFunctionLayout.setVisibility(View.GONE);

        // Stays open until showChart or showLoading dismisses it.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, getString(AppResources.StringRes.loading));

        // The warehouse list fills the title and the picker; the report request below fills the
        // chart. Both are issued one after the other.
        warehousePresenter.queryAllWareHouse();

        presenter.loadInventoryReport(selectedWarehouseId);
    }

    @Override
    protected void setListener() {
        super.setListener();

        pieChartView.setOnClickItemListener(this);

        leftFunctionIv.setOnClickListener(this);
        leftFunctionIv.setOnTouchListener(new TouchFeedbackListener());
        titleFunctionLayout.setOnClickListener(this);
        warehouseLayout.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findWidget looks up views, findWidget must run before
        // initWidget uses them, and listeners are attached last.
        setContentView(AppResources.LayoutRes.activity_analysis_inventory);

        // 初始化控件
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so no dialog stays attached to the finishing window.
        DialogUtils.dismissDialog(loadingDialog);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True means the print item was handled here; any other item defers to the base class's
        // result.
        boolean status = true;

        int itemId = item.getItemId();
        if (itemId == AppResources.IdRes.item_menu_print) {
            // Printing goes ahead only when the adapter is enabled and at least one device is
            // connected; otherwise a short notice is shown.
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();

            //蓝牙已经打开
            if (BluetoothUtils.isAdapterEnabled(defaultAdapter)) {
                BluetoothDeviceManager deviceManager = BluetoothDeviceManager.getInstance();
                List<BluetoothDevice> devices = deviceManager.getConnectedDevices();
                // 蓝牙已经连接
                if (devices != null && devices.size() > 0) {
                    // This dialog stays open until the print callback in showProductReport
                    // dismisses it.
                    loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在进行打印");
                    if (presenter != null) {
                        presenter.preparePrintData();
                    }
                } else {//提示蓝牙尚未连接
                    // The "未连接" dialog is a brief notice, dismissed 300 ms later through a
                    // runnable posted on mTitleTv.
                    loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "未连接");
                    mTitleTv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissDialog(loadingDialog);
                        }
                    }, 300L);

                }
            } else {
                ToastUtils.showShortToast(mContext, "蓝牙已经关闭");
            }
        } else {
            status = super.onOptionsItemSelected(item);
        }

        return status;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.IdRes.left_function_iv) {
            onBackPressed();
        } else if (id == AppResources.IdRes.title_ware_house_ll && warehouses != null && warehouses.size() > 0) {
            int screenWidth = ScreenUtils.getScreenWidth(mContext);
            // Centers the popup horizontally: with a 1080 px screen and 600 px content, x = (1080
            // - 600) / 2 = 240.
            int x = (screenWidth - warehousePopup.getContentWidth()) / 2;
            warehousePopup.showAt((View) warehouseLayout.getParent(), x, 0);
        }
    }


    @Override
    public void onItemClick(int position) {
        if (presenter != null) {
            // position is the index of the tapped pie slice; the presenter answers through
            // showCategoryReport.
            presenter.selectItem(position);
        }
    }


    @Override
    public void showProductReport(List<InventoryReport.ProductReport> productReports, double totalAmount) {
        // 打印库存报表
        DevicePrintManager devicePrintManager = DevicePrintManager.getInstance();
        // The total is formatted with two decimal places before it is passed to the inventory
        // print.
        String price = NumberUtils.formatWithPrecision(totalAmount, 2);
        devicePrintManager.printInventory(productReports, price, new BluetoothDeviceManager.PrintCallback() {
            @Override
            public void onSuccess() {
                DialogUtils.dismissDialog(loadingDialog);
            }

            @Override
            public void onFailure(BluetoothDevice device) {
                // Both outcomes close the print dialog; a failure names the printer when the
                // callback supplies the device.
                DialogUtils.dismissDialog(loadingDialog);
                if (device == null) {
                    ToastUtils.showShortToast(mContext, "打印失败");
                } else {
                    String result = String.format("打印机【%s】打印失败", device.getName());
                    ToastUtils.showShortToast(mContext, result);
                }
            }
        });
    }

    @Override
    public void showCategoryReport(InventoryReport.CategoryReport categoryReport,
                                   List<InventoryReport.ProductReport> productReports) {
        // 更新产品列表
        categoryNameTv.setText(categoryReport.getCategoryName());
        // The adapter is created on the first category report and reused afterwards, with only its
        // data swapped and refreshed.
        if (productAdapter == null) {
            productAdapter = new InventoryAdapter(mContext);
            productAdapter.setProducts(productReports);
            productListView.setAdapter(productAdapter);
        } else {
            productAdapter.setProducts(productReports);
            productAdapter.notifyDataSetChanged();
        }

        // 饼状图旁的数字(分类)
        amountTv.setAmount(categoryReport.getTotalAmount());
        // The rate is a fraction: 0.1234 becomes 12.34 and is shown as "12.34%".
        double percent = categoryReport.getRate() * 100;
        String formatPercent = NumberUtils.formatWithPrecision(percent, 2) + "%";
        percentTv.setText(formatPercent);
    }

    @Override
    public void showChart(double[] data, double totalAmount) {
        DialogUtils.dismissDialog(loadingDialog);
        rootView.setVisibility(View.VISIBLE);
        emptyStateView.setVisibility(View.GONE);

        currentAmountTv.setAmount(totalAmount);
        // The chart data must be set before the legend is updated, because updateColorList reads
        // the chart's colors and percentages.
        pieChartView.setData(data);

        // 颜色列表要小于10%的
        updateColorList();
    }

    @Override
    public void showLoading() {
        // Dismisses the dialog and shows the empty-state view in place of the chart.
        DialogUtils.dismissDialog(loadingDialog);
        rootView.setVisibility(View.GONE);
        emptyStateView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showWarehouse(Warehouse warehouse) {

    }

    @Override
    public void showWarehouses(List<Warehouse> warehouses) {
        // A fresh list is built on each call, keeping only warehouses whose warehouseStatus is 0,
        // and the picker is rebuilt from it.
        this.warehouses = new ArrayList<>();

        for (Warehouse warehouse : warehouses) {
            if (warehouse.warehouseStatus == 0) {
                this.warehouses.add(warehouse);
            }
        }
        initWarehousePopup();
    }

    @Override
    public void showWarehouseResult(boolean success, String message) {

    }

    private void initWarehousePopup() {
        List<String> names = new ArrayList<>();
        for (Warehouse warehouse : warehouses) {
            // The title is set to the warehouse matching the selected id; if none matches, the
            // title is left as it was.
            if (warehouse.warehouseID == selectedWarehouseId) {
                centerTitleTv.setText(warehouse.warehouseName);
            }
            names.add(warehouse.warehouseName);
        }
        // Names are added in list order, so a popup position is also an index into warehouses.
        warehousePopup = new CommunicationPopupWindow(mContext,
                null, names, false);
        warehousePopup.setItemSelectListener(this);
        warehousePopup.setBackground(AppResources.DrawableRes.maillist_add_center);
    }

    @Override
    public boolean onClick(int position, String name) {
        // Choosing the warehouse that is already selected does nothing; any other choice updates
        // the title and reloads with a new loading dialog.
        Warehouse warehouse = warehouses.get(position);
        if (selectedWarehouseId != warehouse.warehouseID) {
            selectedWarehouseId = warehouse.warehouseID;
            centerTitleTv.setText(warehouse.warehouseName);

            loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, getString(AppResources.StringRes.loading));
            presenter.loadInventoryReport(selectedWarehouseId);
        }
        return true;
    }

    /**
     * 显示占比小于10%的颜色,否则在饼状图中显示.
     */
    private void updateColorList() {
        List<Integer> colorList = pieChartView.getColorList();
        // The chart's percentages are on a 0–100 scale, one per slice in slice order.
        List<Double> valueList = pieChartView.getDataPercentList();

        List<Integer> newColorList = new ArrayList<>();
        List<Double> newValueList = new ArrayList<>();

        // Colors repeat by slice index: with 8 colors, slice 9 takes color 9 % 8 = 1.
        int size = colorList.size();

        for (int i = 0; i < valueList.size(); i++) {
            Double value = valueList.get(i);
            // Only slices below 10 percent go into the legend, so 9.5 is listed and 10.0 is not.
            if (value < 10) {
                newColorList.add(colorList.get(i % size));
                newValueList.add(value);
            }
        }

        // Like the product adapter, this one is created once and then refreshed with the new
        // lists.
        if (colorAdapter == null) {
            colorAdapter = new InventoryColorAdapter(mContext);
            colorAdapter.setColors(newColorList);
            colorAdapter.setPercents(newValueList);
            colorListView.setAdapter(colorAdapter);
        } else {
            colorAdapter.setColors(newColorList);
            colorAdapter.setPercents(newValueList);
            colorAdapter.notifyDataSetChanged();
        }
    }

}
