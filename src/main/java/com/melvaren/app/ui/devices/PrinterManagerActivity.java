/*
 * Shows the saved printers in a swipeable list and lets the user add, connect, disconnect or
 * delete them. It serves as the view for a Bluetooth presenter and a printer presenter, and as the
 * callback for network printers. onCreate asks the printer presenter for printers and templates
 * and starts Bluetooth. showPrinters then builds the adapter, and from then on each callback
 * rewrites the PrinterInfo.status of rows in the adapter's own list and redraws it. Whether a
 * Bluetooth or network printer counts as connected is read from the PrinterManager registry,
 * looked up by the row's mac.
 */
package com.melvaren.app.ui.devices;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.BluetoothView;
import com.melvaren.app.callback.printer.PrinterConnectView;
import com.melvaren.app.device.NetPrinterConnection;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.hal.IPrinter;
import com.melvaren.app.hal.PrinterCallback;
import com.melvaren.app.hal.PrinterManager;
import com.melvaren.app.presenter.IBluetoothPrinterPresenter;
import com.melvaren.app.presenter.printer.IPrinterPresenter;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.ui.qrcode.ScanQRCodeActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.swipemenu.SwipePartMenuListView;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.PrinterInfo;

import java.util.ArrayList;
import java.util.List;

public class PrinterManagerActivity extends BaseActivity implements PrinterCallback, BluetoothView,
        PrinterConnectView, PrinterListAdapter.PrinterActionListener {

    protected IBluetoothPrinterPresenter bluetoothPresenter;

    protected IPrinterPresenter printerPresenter;

    private SwipePartMenuListView printerListView;
    private PrinterListAdapter printerAdapter;

    /**
     * Shared by the Bluetooth connect, network connect and unbind flows. Each new request
     * overwrites this reference, and the answering callbacks (startScan, showScanning,
     * showDevices, showConnecting, showConnected, showConnectionChange, showConnectError) dismiss
     * whichever dialog it holds.
     */
    private Dialog loadingDialog;
    // 是否连接中
    private boolean isConnecting = false;
    /**
     * Built lazily by showConnectFailedDialog and reused for every later failure; onDestroy
     * dismisses it.
     */
    private AlertDialog failedDialog;

    public static void start(Context context) {
        // Delegates with a null code, so the extra is still put but holds null.
        start(context, null);
    }

    public static void start(Context context, String qrCode) {
        Intent intent = new Intent(context, PrinterManagerActivity.class);
        // The code rides in the launch intent and is read back only in showPrinters, after the
        // saved printers are known, because openPrinterSetting matches it against those rows.
        intent.putExtra("extra.qrCode", qrCode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.layout.activity_printer_manage);

        findWidget();
        initWidget();
        setListener();

        // 加载本地数据
        printerPresenter.loadPrinters();
        // 加载打印模板
        printerPresenter.loadTemplates();
        // 初始化蓝牙设备
        bluetoothPresenter.init();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter exists only after showPrinters has run. Before that there is nothing to
        // redraw, and the printers get their callback from showPrinters instead.
        if (printerAdapter != null) {
            printerAdapter.notifyDataSetChanged();
            // 设置回调
            registerPrinterCallbacks();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 扫码结果
        if (requestCode == 0) {
            // The scanner's result carries the code under the same extra key that the launch
            // intent uses. Code 100 is the request code stopScan passes to enableBluetooth, so
            // that result goes back to the Bluetooth presenter.
            if (resultCode == Activity.RESULT_OK) {
                String qrCode = data.getStringExtra("extra.qrCode");
                // 进入打印机设置界面
                openPrinterSetting(qrCode);
            }
        } else if (requestCode == 100) {
            // 启用蓝牙结果
            bluetoothPresenter.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismissDialog(loadingDialog);
        DialogUtils.dismissDialog(failedDialog);
        // 清除回调
        for (IPrinter printer : PrinterManager.getInstance().listAllNetPrinter()) {
            // Every network printer in the registry has its callback cleared, whatever callback it
            // holds at this point, not only this screen's. This keeps none of them calling into
            // the destroyed screen.
            printer.setPrinterCallback(null);
        }
        super.onDestroy();
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        printerListView = (SwipePartMenuListView) findViewById(R2.id.printer_manage_lv);

    }

    @Override
    protected void initWidget() {
        super.initWidget();

        mTitleTv.setText("打印机");

        initSwipeMenu();
    }

    @Override
    protected void setListener() {
        super.setListener();


    }

    @Override
    public void onAddPrinterClick(int deviceType) {

        // 2：蓝牙打印机，3：网口打印机，4：扫码添加
        if (deviceType == 2) {
            List<PrinterInfo> printerList = new ArrayList<>();
            if (printerAdapter != null) {
                printerList = printerAdapter.getPrinters();
            }
            // The cast needs getPrinters to return an ArrayList at run time. When no adapter
            // exists yet, an empty list is sent instead.
            BlueToothPrinterActivity.start(mContext, (ArrayList<PrinterInfo>) printerList);
        } else if (deviceType == 3) {
            openNetPrinterPage();
        } else if (deviceType == 4) {
            openQRCodeScanner();
        }
    }

    @Override
    public void onPrinterConnectClick(PrinterInfo printerInfo) {

        // Type 2 toggles on the row's stored status, while type 3 toggles on whether the registry
        // holds a printer under the mac. So a network row's status field plays no part in choosing
        // between connect and release. Type 4 only unbinds, and only when its status is 3; any
        // other type does nothing.
        if (printerInfo.printerType == 2) {
            // 蓝牙（已连接）
            if (printerInfo.status == 1) {
                bluetoothPresenter.disconnect(printerInfo.mac);
            } else {
                // 连接蓝牙打印机
                loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在连接");
                bluetoothPresenter.connect(printerInfo.mac);
            }

        } else if (printerInfo.printerType == 3) {

            if (PrinterManager.getInstance().getPrinter(printerInfo.mac) != null) {
                releasePrinter(printerInfo);
            } else {
                // 连接网口打印机
                loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在连接");
                connectNetPrinter(printerInfo);
            }
        } else if (printerInfo.printerType == 4) {
            // SPP 类型打印机
            switch (printerInfo.status) {
                case 3:
                    loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "解绑打印机");
                    printerPresenter.deletePrinter(printerInfo);
                    break;
                default:
                    ToastUtils.showShortToast(mContext, "未知操作");
                    break;
            }
        }
    }

    @Override
    public void showPrinters(List<PrinterInfo> printerList) {

        // The first delivery builds the adapter over the given list and registers the callbacks.
        // Later deliveries only replace the adapter's data, and onResume is what re-registers the
        // callbacks.
        if (printerAdapter == null) {
            printerAdapter = new PrinterListAdapter(mContext, printerList, printerListView);
            printerAdapter.setActionListener(this);
            printerListView.setAdapter(printerAdapter);
            // 设置回调: the printers report their connection changes to this screen once it lists them
            registerPrinterCallbacks();
        } else {
            printerAdapter.updatePrinters(printerList);
        }

        // 取出二维码
        Intent intent = getIntent();
        String qrCode = intent.getStringExtra("extra.qrCode");
        // The extra is overwritten with an empty string before the settings page opens, so a later
        // showPrinters call does not act on the same code again.
        if (StringUtils.isNotEmpty(qrCode)) {
            // 清空
            intent.putExtra("extra.qrCode", "");
            openPrinterSetting(qrCode);
        }
    }

    @Override
    public void startScan() {
        // Only closes the loading dialog.
        DialogUtils.dismissDialog(loadingDialog);
    }

    @Override
    public void stopScan() {
        ToastUtils.showShortToast(mContext, "正在启用蓝牙");
        // The result of this request arrives in onActivityResult under code 100 and is forwarded
        // to the Bluetooth presenter.
        bluetoothPresenter.enableBluetooth(100);
    }

    @Override
    public void showScanning() {
        DialogUtils.dismissDialog(loadingDialog);
        ToastUtils.showShortToast(mContext, "蓝牙打开失败");
    }

    @Override
    public void showDevices(List<BluetoothDevice> pairedDevices, List<BluetoothDevice> nearDevices, List<BluetoothDevice> connectedDevices) {
        DialogUtils.dismissDialog(loadingDialog);

        // 更新数据列表
        if (printerAdapter != null) {

            PrinterManager printerManager = PrinterManager.getInstance();

            // 刷新蓝牙打印机状态
            List<PrinterInfo> printerList = printerAdapter.getPrinters();
            // The three device lists are not read. Each type 2 row is set to 1 when PrinterManager
            // holds a printer under its mac, and to 0 otherwise. For example, a row shown as 1
            // whose mac is no longer registered drops to 0. Rows of other types keep their status.
            for (PrinterInfo printerInfo : printerList) {

                if (!(printerInfo.printerType == 2)) {
                    continue;
                }

                IPrinter printer = printerManager.getPrinter(printerInfo.mac);
                if (printer == null) {
                    printerInfo.status = 0;
                } else {
                    printerInfo.status = 1;
                }
            }

            printerAdapter.notifyDataSetChanged();

        }

    }

    @Override
    public void showConnecting(BluetoothDevice device) {
        DialogUtils.dismissDialog(loadingDialog);

        // A null device opens the Bluetooth printer page with the current rows, using the same
        // ArrayList cast as onAddPrinterClick. Any non-null device shows the connect-failed
        // dialog.
        if (device == null) {
            List<PrinterInfo> printerList = new ArrayList<>();
            if (printerAdapter != null) {
                printerList = printerAdapter.getPrinters();
            }
            BlueToothPrinterActivity.start(mContext, (ArrayList<PrinterInfo>) printerList);
        } else {
            showConnectFailedDialog();
        }

    }

    @Override
    public void showPaired(BluetoothDevice device) {

    }

    @Override
    public void showNoDevice() {

    }

    @Override
    public void showConnected(BluetoothDevice device) {

        DialogUtils.dismissDialog(loadingDialog);

        if (printerAdapter == null) {
            return;
        }

        List<PrinterInfo> printerList = printerAdapter.getPrinters();
        // Only the first row whose mac equals the device address is marked 1. If no row matches,
        // nothing is redrawn.
        for (PrinterInfo printerInfo : printerList) {
            if (printerInfo.mac.equals(device.getAddress())) {
                printerInfo.status = 1;
                printerAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void showDisconnected(BluetoothDevice device) {

    }

    @Override
    public void showPrintFinished(String result) {

    }

    @Override
    public void showPrintFailed(String error) {

    }

    @Override
    public void showConnectionChange(IPrinter printer, boolean status) {

        DialogUtils.dismissDialog(loadingDialog);

        // The status argument is not used. Connection state comes from whether PrinterManager
        // holds the printer under its id, and rows are matched by comparing that id with their
        // mac.
        boolean hasConnected = PrinterManager.getInstance().getPrinter(printer.getPrinterId()) != null;
        // Unlike most other callbacks here, this one reads printerAdapter without a null check: the
        // screen becomes the printers' callback only once showPrinters has built the adapter.
        List<PrinterInfo> printers = printerAdapter.getPrinters();
        for (PrinterInfo printerInfo : printers) {
            // 更新设备状态
            if (printerInfo.mac.equals(printer.getPrinterId())) {
                if (!hasConnected) {
                    printerInfo.status = 0;
                } else {
                    printerInfo.status = 1;
                }
            }
        }

        // Worked case: connectNetPrinter sets isConnecting, then the connection reports a change
        // while not registered, so hasConnected is false and the dialog shows. isConnecting is
        // cleared right after, so a later drop of the same printer only updates its row.
        if (!hasConnected && isConnecting) {
            // 正在连接状态下，连接失败，则显示连接失败的信息
            showConnectFailedDialog();
        }

        isConnecting = false;

        if (printerAdapter != null) {
            printerAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void showConnectError(String errorMsg) {
        DialogUtils.dismissDialog(loadingDialog);
        // A null or empty message still closes the loading dialog, just without a toast.
        if (!TextUtils.isEmpty(errorMsg)) {
            ToastUtils.showShortToast(this, errorMsg);
        }
    }

    private void openPrinterSetting(String qrCode) {
        // 判断是否已经绑定
        PrinterInfo info = null;
        if (printerAdapter != null) {
            List<PrinterInfo> printers = printerAdapter.getPrinters();
            for (PrinterInfo printerInfo : printers) {
                // The first type 4 row whose mac appears anywhere inside the scanned text counts
                // as already bound. With no match, or no adapter yet, null is passed as the bound
                // printer.
                if (printerInfo.printerType == 4 && qrCode.contains(printerInfo.mac)) {
                    info = printerInfo;
                    break;
                }
            }
        }

        PrinterSettingActivity.start(mContext, qrCode, info);
    }

    private void releasePrinter(PrinterInfo printerInfo) {
        IPrinter printer = PrinterManager.getInstance().getPrinter(printerInfo.mac);
        if (printer != null) {
            // Releases the connection, then removes it from the registry under its printer id. The
            // row is redrawn, but its status field is not changed here.
            printer.release();
            PrinterManager.getInstance().unregister(printer.getPrinterId());
            printerAdapter.notifyDataSetChanged();
        }
    }

    // 网口打印机
    private void connectNetPrinter(PrinterInfo printerInfo) {
        // Set before the connection starts, so showConnectionChange can tell a failure of this
        // user-started attempt from a later drop.
        isConnecting = true;
        NetPrinterConnection connection = new NetPrinterConnection(this, printerInfo.mac, printerInfo.name, printerInfo.ip, printerInfo.port);
        // 设置回调
        connection.setPrinterCallback(this);
        // The callback is attached before reconnect so that the very first state change already
        // reaches showConnectionChange.
        connection.reconnect();
    }

    protected void openNetPrinterPage() {
        NetPrinterActivity.start(mContext);
    }

    protected void openQRCodeScanner() {
        // Request code 0 is the one onActivityResult treats as a scan result.
        ScanQRCodeActivity.startForResult(this, 0);
    }

    private void initSwipeMenu() {

        SwipeMenuCreator creator = createMenuCreator();
        printerListView.setMenuCreator(creator);

        printerListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Id 0 is the delete item added by createMenuCreator. Rows exist only once
                // showPrinters has set the adapter, and a null row from getPrinterAt is skipped.
                // The menu is closed and the click reported as handled in every case.
                int menuId = menu.getMenuItem(index).getId();
                PrinterInfo printer = printerAdapter.getPrinterAt(position);
                if (printer != null) {
                    switch (menuId) {
                        case 0:
                            printerPresenter.deletePrinter(printer);
                            break;
                    }
                }

                printerListView.smoothCloseMenu();
                return true;
            }
        });

    }

    protected SwipeMenuCreator createMenuCreator() {
        return new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);
                deleteItem.setBackground(R2.color.x_dark_gray);
                // The width is 70 dp converted to pixels for the screen's density. The id set
                // below must match the case in the menu click listener.
                deleteItem.setWidth(DensityUtils.dipToPx(mContext, 70.0F));
                deleteItem.setIcon(R2.drawable.swipe_more_delete);
                deleteItem.setId(0);
                menu.addMenuItem(deleteItem);
            }
        };
    }

    /**
     * This runs once showPrinters has built the list and again in each onResume, so the network
     * printers known to PrinterManager report back to this screen again after other pages may have
     * taken over their callbacks.
     */
    private void registerPrinterCallbacks() {
        List<IPrinter> printers = PrinterManager.getInstance().listAllNetPrinter();
        for (IPrinter printer : printers) {
            // 设置回调
            printer.setPrinterCallback(this);
        }
    }

    private void showConnectFailedDialog() {
        // Built once and reused. Because it is not cancelable, only a click on its text view, or
        // onDestroy, dismisses it.
        if (failedDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            View dialogView = View.inflate(mContext, R2.layout.dialog_device_failed_connect, null);
            TextView failedTv = (TextView) dialogView.findViewById(R2.id.dialog_device_failed_connect_tv);
            builder.setView(dialogView);
            builder.setCancelable(false);
            failedTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    failedDialog.dismiss();
                }
            });
            failedDialog = builder.create();
        }

        // Showing is skipped while the activity is finishing, since its window is on its way out.
        if (!isFinishing()) {
            failedDialog.show();
        }
    }

}
