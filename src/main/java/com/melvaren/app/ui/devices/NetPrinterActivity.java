/*
 * Lets the user enter a network printer's name, IP address and port, test it by printing, and save
 * it through the printer settings screen. The connect view runs a test print. It reuses
 * PrinterManager's connection when one exists for that address, and otherwise keeps its own
 * NetPrinterConnection in a field. The save menu checks the IP and opens PrinterSettingActivity
 * with a new PrinterInfo. A local broadcast with action.savePrinterInfo then closes this screen,
 * and the screen's own connection is released in onStop.
 */
package com.melvaren.app.ui.devices;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.device.NetPrinterConnection;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.hal.IPrinter;
import com.melvaren.app.hal.PrinterCallback;
import com.melvaren.app.hal.PrinterManager;
import com.melvaren.app.ui.resource.R2;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.PhoneValidator;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.PrinterInfo;

import java.util.Set;

/**
 * 新增网络打印机
 *
 */
public class NetPrinterActivity extends BaseActivity {

    private EditText nameEt;
    private EditText ipEt;
    private EditText portEt;
    private TextView connectTv;

    private Dialog progressDialog;

    /**
     * Connection owned by this screen. It is released in onStop and replaced when the entered IP
     * or port changes.
     */
    private NetPrinterConnection printerConnection;

    /**
     * 打开网络打印机
     *
     * @param context 上下文
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, NetPrinterActivity.class);
        context.startActivity(intent);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.LayoutRes.activity_printer_net);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        nameEt = (EditText) findViewById(R2.IdRes2.net_printer_name_et);
        ipEt = (EditText) findViewById(R2.IdRes2.net_printer_ip_et);
        portEt = (EditText) findViewById(R2.IdRes2.net_printer_port_et);
        connectTv = (TextView) findViewById(R2.IdRes2.net_printer_connect_tv);

    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("新增网络打印机");
    }

    @Override
    protected void setListener() {
        super.setListener();

        connectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ip = ipEt.getText().toString();
                String portStr = portEt.getText().toString();

                // An empty port field leaves the value at -1. Any other text goes through
                // Integer.parseInt; for example, "9100" gives 9100.
                int port = -1;
                if (!TextUtils.isEmpty(portStr)) {
                    port = Integer.parseInt(portStr);
                }

                PrinterManager manager = PrinterManager.getInstance();
                // This local variable shadows the field, so the field is reached below through
                // NetPrinterActivity.this.
                NetPrinterConnection printerConnection = manager.getPrinter(ip, port);

                if (printerConnection == null) {
                    if (NetPrinterActivity.this.printerConnection == null) {
                        NetPrinterActivity.this.printerConnection = new NetPrinterConnection(mContext, "test1024", "test1024", ip, port);
                    } else if (!NetPrinterActivity.this.printerConnection.getIp().equals(ip)
                            || NetPrinterActivity.this.printerConnection.getPort() != port) {
                        NetPrinterActivity.this.printerConnection.release();
                        NetPrinterActivity.this.printerConnection = new NetPrinterConnection(mContext, "test1024", "test1024", ip, port);
                    }

                    // The callback is set on every test, so each result shows a toast and
                    // dismisses the loading dialog opened just below. Connection-state changes are
                    // ignored.
                    NetPrinterActivity.this.printerConnection.setPrinterCallback(new PrinterCallback() {
                        @Override
                        public void showConnectionChange(IPrinter connection, boolean isConnected) {

                        }

                        @Override
                        public void showPrintFailed(String failedResult) {
                            ToastUtils.showShortToast(mContext, "测试失败");
                            DialogUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void showPrintFinished(String successResult) {
                            ToastUtils.showShortToast(mContext, "测试成功");
                            DialogUtils.dismissDialog(progressDialog);
                        }
                    });
                    progressDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在测试");
                    NetPrinterActivity.this.printerConnection.printTest();

                } else {
                    // A managed connection prints without a loading dialog or a callback from this
                    // screen, so no result toast appears.
                    printerConnection.printTest();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        if (printerConnection != null) {
            // Releases the owned connection whenever the screen stops.
            printerConnection.release();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R2.Menu2.menu_edit_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R2.IdRes2.menu_item_save) {
            onSaveClick();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When optionalMac is null, the name argument is also used as the mac; onSaveClick passes the
     * IP there. A mac that is given must pass isValidMac, or the method toasts it and stops.
     */
    private void openPrinterSetting(String optionalName, String optionalMac) {
        String mac = optionalMac;

        if (optionalMac == null) {
            mac = optionalName;
        } else {
            if (!PhoneValidator.isValidMac(mac)) {
                ToastUtils.showShortToast(mContext, mac);
                return;
            }
        }

        PrinterInfo printerInfo = new PrinterInfo();
        printerInfo.mac = mac;
        printerInfo.ip = optionalName;
        // An empty port field is reported and stops the save; other text needs to hold an
        // integer at this point.
        String portStr = portEt.getText().toString();
        if (TextUtils.isEmpty(portStr)) {
            ToastUtils.showShortToast(mContext, "请输入端口号");
            return;
        }
        printerInfo.port = Integer.parseInt(portStr);
        printerInfo.name = nameEt.getText().toString();
        // 3: 网络打印机
        printerInfo.printerType = 3;
        printerInfo.paperSize = 2;

        PrinterSettingActivity.startForPrinterInfo(mContext, printerInfo);
    }

    public void onSaveClick() {
        String ip = ipEt.getText().toString();
        // Only an IP accepted by isValidIp reaches openPrinterSetting. It is passed with a null
        // mac, so the saved PrinterInfo uses the IP as both ip and mac.
        if (!PhoneValidator.isValidIp(ip)) {
            ToastUtils.showShortToast(mContext, "ip地址格式错误");
        } else {
            openPrinterSetting(ip, null);
        }
    }

    @Override
    public Set<String> registerLocalReceivers() {
        Set<String> localReceivers = super.registerLocalReceivers();
        // Subscribes to the action that onLocalReceive uses to finish this screen.
        localReceivers.add("action.savePrinterInfo");
        return localReceivers;
    }

    @Override
    public void onLocalReceive(Intent intent) {
        super.onLocalReceive(intent);
        if ("action.savePrinterInfo".equals(intent.getAction())) {
            finish();
        }
    }
}
