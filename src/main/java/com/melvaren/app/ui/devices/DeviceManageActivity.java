/*
 * Shows nearby Bluetooth devices in a list and relays user actions to an
 * IBluetoothPrinterPresenter, which reports back through the BluetoothView callbacks. onCreate
 * binds and sets up the widgets, then calls presenter.init(). Device lists arrive in showDevices,
 * which builds the BluetoothDeviceAdapter on the first call and only refreshes its data
 * afterwards. Search, connect and disconnect taps open a loading dialog held in progressDialog,
 * and most presenter callbacks dismiss it before showing a toast or a dialog. Subclasses override
 * onDeviceSelected and the widget hooks to reuse this flow.
 */
package com.melvaren.app.ui.devices;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.BluetoothView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.IBluetoothPrinterPresenter;
import com.melvaren.app.ui.resource.R2;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开设备管理
 */
public class DeviceManageActivity extends BaseActivity
        implements BluetoothView, BluetoothDeviceAdapter.DeviceActionListener,
        BluetoothDeviceAdapter.SearchListener, BluetoothDeviceAdapter.DeviceSelectListener {

    private ListView deviceListView;

    private IBluetoothPrinterPresenter presenter;

    private BluetoothDeviceAdapter adapter;

    /**
     * Single slot for the current loading dialog. Every showLoadingDialog call reassigns it, and
     * the callbacks and onDestroy dismiss whatever it holds at that moment.
     */
    private Dialog progressDialog;

    /**
     * Built lazily on first use and then reused.
     */
    private AlertDialog failedDialog;
    private AlertDialog disconnectDialog;
    /**
     * The disconnect dialog's title and confirm views are kept so that each later disconnect can
     * retarget the same dialog.
     */
    private TextView disconnectTitleTv;
    private TextView disconnectConfirmTv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.LayoutRes.activity_device_manage);

        findWidget();
        initWidget();
        setListener();

        // Called last, so presenter callbacks such as showDevices, which sets the list adapter,
        // find the views already bound.
        presenter.init();

    }

    @Override
    protected void findWidget() {
        super.findWidget();
        deviceListView = (ListView) findViewById(R2.IdRes2.devices_manage_lv);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void initWidget() {
        super.initWidget();
        String title = mContext.getResources().getString(R2.StringRes.settings_devices);
        mTitleTv.setText(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean isShowSetting = getResources().getBoolean(R2.BoolRes.device_manager_setting_func);
        // The settings menu is inflated only when this boolean resource enables it, so
        // onOptionsItemSelected sees the settings item only in that case.
        if (isShowSetting) {
            getMenuInflater().inflate(R2.Menu2.menu_device_setting, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R2.IdRes2.menu_device_item_setting) {
            PersonalSettingActivity.start(mContext);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100: 打开蓝牙的请求码
        if (requestCode == 100) {
            // Only results for request code 100 reach the presenter. This matches the code that
            // stopScan passes to enableBluetooth.
            presenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses every dialog this screen may have opened before the activity is torn down.
        DialogUtils.dismissDialog(progressDialog);
        DialogUtils.dismissDialog(failedDialog);
        DialogUtils.dismissDialog(disconnectDialog);
        super.onDestroy();
    }

    @Override
    public void startScan() {
        DialogUtils.dismissDialog(progressDialog);
        ToastUtils.showShortToast(mContext, "当前手机不支持蓝牙功能");
    }

    @Override
    public void stopScan() {
        ToastUtils.showShortToast(mContext, "正在启用蓝牙");
        // Request code 100 routes the user's answer back through onActivityResult to the
        // presenter.
        presenter.enableBluetooth(100);
    }

    @Override
    public void showScanning() {
        DialogUtils.dismissDialog(progressDialog);
        ToastUtils.showShortToast(mContext, "蓝牙打开失败");
    }

    @Override
    public void showNoDevice() {
        DialogUtils.dismissDialog(progressDialog);
    }

    @Override
    public void showDevices(List<BluetoothDevice> connectedDevices,
                            List<BluetoothDevice> pairedDevices,
                            List<BluetoothDevice> discoveredDevices) {

        // Paired devices come first, then discovered ones, in a single available list; connected
        // devices are passed to the adapter separately. The two lists are not checked for
        // duplicates here.
        List<BluetoothDevice> deviceList = new ArrayList<>();
        deviceList.addAll(pairedDevices);
        deviceList.addAll(discoveredDevices);

        // The adapter and its three listeners are set only once. Later calls only swap the data
        // and notify the list.
        if (adapter == null) {
            adapter = new BluetoothDeviceAdapter(mContext);
            adapter.setConnectedDevices(connectedDevices);
            adapter.setAvailableDevices(deviceList);

            adapter.setDeviceActionListener(this);
            adapter.setSearchListener(this);
            adapter.setDeviceClickListener(this);

            deviceListView.setAdapter(adapter);
        } else {
            adapter.setConnectedDevices(connectedDevices);
            adapter.setAvailableDevices(deviceList);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void showPaired(BluetoothDevice device) {
        DialogUtils.dismissDialog(progressDialog);
        // The old dialog is dismissed first, so a repeated callback does not leave an earlier
        // loading dialog on screen without a reference.
        progressDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在配对");
    }

    @Override
    public void showDisconnected(BluetoothDevice device) {
        DialogUtils.dismissDialog(progressDialog);
        ToastUtils.showShortToast(mContext, "配对失败");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showConnected(BluetoothDevice device) {
        DialogUtils.dismissDialog(progressDialog);
    }

    @Override
    public void showConnecting(BluetoothDevice device) {
        DialogUtils.dismissDialog(progressDialog);

        // The failure dialog is created once and reused. It is not cancelable, so it closes only
        // through its confirm view, which also refreshes the list.
        if (failedDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            View view = View.inflate(mContext, R2.LayoutRes.dialog_device_failed_connect, null);
            TextView confirmTextView = (TextView) view.findViewById(R2.IdRes2.dialog_device_failed_connect_tv);
            dialogBuilder.setView(view);
            dialogBuilder.setCancelable(false);
            confirmTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.notifyDataSetChanged();
                    failedDialog.dismiss();
                }
            });
            failedDialog = dialogBuilder.create();
        }

        failedDialog.show();
    }

    @Override
    public void onDeviceSelected(BluetoothDevice device) {
    }

    @Override
    public void onSearchClick() {
        // Opened without dismissing any earlier dialog. The presenter's reply callbacks close it.
        progressDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在进行搜索");
        presenter.searchBluetoothDevices();
    }

    @Override
    public void onConnectClick(BluetoothDevice device) {
        progressDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在连接中");
        presenter.connect(device);
    }

    @Override
    public void onDisconnectClick(BluetoothDevice device) {
        showDisconnectDialog(device);
    }

    private void showDisconnectDialog(final BluetoothDevice device) {
        if (disconnectDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            View view = View.inflate(mContext, R2.LayoutRes.dialog_device_disconnect, null);
            disconnectTitleTv = (TextView) view.findViewById(R2.IdRes2.dialog_disconnect_title_tv);
            TextView cancelTv = (TextView) view.findViewById(R2.IdRes2.dialog_disconnect_cancel_tv);
            disconnectConfirmTv = (TextView) view.findViewById(R2.IdRes2.dialog_disconnect_confirm_tv);
            dialogBuilder.setView(view);
            dialogBuilder.setCancelable(false);
            disconnectDialog = dialogBuilder.create();

            cancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disconnectDialog.dismiss();
                }
            });
        }

        // Falls back from the device name to its address. If both are empty, the title keeps its
        // previous text, which may still name an earlier device.
        String deviceName = device.getName();
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = device.getAddress();
        }

        if (!TextUtils.isEmpty(deviceName)) {
            String msg = "是否断开与" + deviceName + "的连接";
            disconnectTitleTv.setText(msg);
        }


        // The listener is replaced on every call, so the confirm view disconnects the device
        // passed this time rather than the one captured when the dialog was first built.
        disconnectConfirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectDialog.dismiss();
                presenter.disconnect(device);
            }
        });
        disconnectDialog.show();
    }

}
