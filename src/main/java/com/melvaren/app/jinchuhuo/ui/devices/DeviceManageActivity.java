/*
 * Shows the Bluetooth devices split into a connected group and a not-connected group, and lets the
 * user scan for new devices, connect to them and disconnect them. onCreate runs initViews,
 * initData and setListeners in that order, so the list view exists before initData may fill it,
 * and deviceManager is assigned before setListeners registers this activity with it.
 * refreshDeviceList merges three sources: bonded devices from the adapter, DeviceManager's own
 * list, and devices reported by a discovery broadcast receiver. DeviceManager callbacks post
 * message codes 1, 2 or 3 to a Handler, which rebuilds the list; onDestroy cancels discovery,
 * closes the dialogs and unregisters the receiver.
 */
package com.melvaren.app.jinchuhuo.ui.devices;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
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
import com.melvaren.app.jinchuhuo.widget.LoadingDialogFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DeviceManageActivity extends BaseActivity
        implements DeviceConnectListener, DeviceDisconnectListener, DeviceScanListener {

    /**
     * Assigned in onCreate before any init method runs, since the dialog builders, the toasts and
     * the receiver registration all read it.
     */
    private Context context;

    private ListView devicesListView;

    private DeviceListAdapter deviceListAdapter;

    // 蓝牙适配器
    private BluetoothAdapter bluetoothAdapter;

    // 已经配对的蓝牙设备列表
    private List<BluetoothDevice> bondedDevices;

    // 所有的设备列表
    private List<BluetoothDevice> allDevices;

    // 新发现的蓝牙设备
    List<BluetoothDevice> foundDevices = new ArrayList<>();

    /**
     * Shared by scanning and connecting, so it holds whichever loading dialog was shown last, and
     * that is the one refreshDeviceList and the finish broadcast dismiss.
     */
    Dialog loadingDialog;

    // 正在搜索设备
    boolean discovering;

    /**
     * Created and registered on the first scan only, so later scans reuse it; onDestroy
     * unregisters it only if it was created.
     */
    private BroadcastReceiver receiver;

    DeviceManager deviceManager;

    AlertDialog connectFailedDialog;

    AlertDialog disconnectDialog;

    private TextView disconnectTitleTv;

    private TextView disconnectConfirmTv;

    public static void start(Context context) {
        context.startActivity(new Intent(context, DeviceManageActivity.class));
    }

    /**
     * The dialog and its views are built once and reused; each call resets only the title and the
     * confirm listener.
     */
    private void showDisconnectDialog(final BluetoothDevice device) {

        if (disconnectDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            View view = View.inflate(context, R.layout.dialog_device_disconnect, null);
            disconnectTitleTv = (TextView) view.findViewById(R.id.dialog_disconnect_title_tv);
            TextView cancelTv = (TextView) view.findViewById(R.id.dialog_disconnect_cancel_tv);
            disconnectConfirmTv = (TextView) view.findViewById(R.id.dialog_disconnect_confirm_tv);

            builder.setView(view);
            builder.setCancelable(false);
            disconnectDialog = builder.create();

            cancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    disconnectDialog.dismiss();
                }
            });
        }

        // Falls back to the address when the device has no name; if both are empty, the title
        // keeps its earlier text.
        String name = device.getName();
        if (TextUtils.isEmpty(name)) {
            name = device.getAddress();
        }
        if (!TextUtils.isEmpty(name)) {
            String message = "是否断开与" + name + "的连接";
            disconnectTitleTv.setText(message);
        }

        // Rebound on every call because the listener captures this call's device, so confirm
        // always disconnects the device tapped last.
        disconnectConfirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disconnectDialog.dismiss();
                deviceManager.disconnect(device);
            }
        });

        disconnectDialog.show();
    }

    /**
     * The flag is set first so that onScanClick ignores repeat taps and refreshDeviceList keeps
     * the loading dialog open until the finish broadcast clears it.
     */
    private void startDiscovery() {
        discovering = true;
        // 清空以前搜索到的蓝牙列表
        foundDevices.clear();

        if (receiver == null) {
            createReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(receiver, intentFilter);
        }

        loadingDialog = LoadingDialogFactory.show(context, "正在进行搜索");

        // 开始搜索新的设备
        BluetoothUtils.startDiscovery(bluetoothAdapter);
    }

    private void createReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are compared ignoring case; any action other than found or finished
                // falls through and is not handled.
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action)) {
                    // 获取传过来的蓝牙设备
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    Log.d("DeviceManageActivity", device.getName() + "---" + device.getAddress());
                    // 跳过该固定地址的设备
                    if (!device.getAddress().equalsIgnoreCase("0F:04:E0:51:48:33")) {
                        // 把新查找到的设备加入到列表中
                        foundDevices.add(device);
                        // Each found device triggers a full rebuild, so the list grows while the
                        // scan runs; the loading dialog stays open because discovering is still
                        // true.
                        refreshDeviceList();
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equalsIgnoreCase(action)) {
                    Log.d("DeviceManageActivity", "搜索完成");

                    // Clearing the flag lets onScanClick start a new scan and lets later refreshes
                    // dismiss the loading dialog.
                    discovering = false;

                    AlertDialogHelper.dismissDialog(loadingDialog);

                    refreshDeviceList();
                }
            }
        };
    }

    /**
     * 刷新列表上的蓝牙设备的状态
     */
    final void refreshDeviceList() {

        // Any refresh outside a scan, such as one after a connect result, closes the "connecting"
        // loading dialog.
        if (!discovering) {
            AlertDialogHelper.dismissDialog(loadingDialog);
        }

        // allDevices is rebuilt on every refresh from a copy of DeviceManager's list, so its own
        // list is left untouched.
        List<BluetoothDevice> managerDevices = deviceManager.getDevices();
        allDevices = managerDevices == null
                ? new ArrayList<BluetoothDevice>() : new ArrayList<>(managerDevices);

        // 把配对的设备加入到列表中
        if (bondedDevices != null) {
            allDevices.addAll(bondedDevices);
        }

        // Both lists are replaced by DeviceManager's filtered result before merging, and
        // foundDevices keeps the filtered copy for later refreshes.
        foundDevices = deviceManager.filterDevices(foundDevices);
        allDevices = deviceManager.filterDevices(allDevices);

        // A found device is appended only if no listed device has the same address, compared
        // ignoring case; for example, a bonded device that the scan reports again is not added a
        // second time.
        for (BluetoothDevice foundDevice : foundDevices) {
            String address = foundDevice.getAddress();
            boolean deviceExist = false;
            for (BluetoothDevice device : allDevices) {
                String existAddress = device.getAddress();
                if (address.equalsIgnoreCase(existAddress)) {
                    deviceExist = true;
                    break;
                }
            }

            if (!deviceExist) {
                allDevices.add(foundDevice);
            }
        }

        // The split is recomputed from deviceManager.isConnected on every refresh, so any rebuild
        // shows the current connection state.
        List<BluetoothDevice> connectedDevices = new ArrayList<>();
        List<BluetoothDevice> disconnectedDevices = new ArrayList<>();

        for (BluetoothDevice device : allDevices) {
            if (deviceManager.isConnected(device)) {
                connectedDevices.add(device);
            } else {
                disconnectedDevices.add(device);
            }
        }

        // The adapter and its two listeners are set up on the first refresh only; later calls swap
        // in both lists and notify the view.
        if (deviceListAdapter == null) {
            deviceListAdapter = new DeviceListAdapter(context);
            deviceListAdapter.setConnectedDevices(connectedDevices);
            deviceListAdapter.setDisconnectedDevices(disconnectedDevices);
            // The casts pick the listener interface each setter takes; this activity implements
            // both.
            deviceListAdapter.setDeviceConnectListener((DeviceConnectListener) this);
            deviceListAdapter.setDeviceDisconnectListener((DeviceDisconnectListener) this);
            devicesListView.setAdapter(deviceListAdapter);

        } else {
            deviceListAdapter.setConnectedDevices(connectedDevices);
            deviceListAdapter.setDisconnectedDevices(disconnectedDevices);
            deviceListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 显示连接失败的对话框
     */
    final void showConnectFailedDialog() {
        // Built on first use and reused afterwards; its single button only dismisses it.
        if (connectFailedDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            View view = View.inflate(context, R.layout.dialog_device_failed_connect, null);
            TextView futureTv = (TextView) view.findViewById(R.id.dialog_device_failed_connect_tv);

            builder.setView(view);
            builder.setCancelable(false);

            // 设置对话框的关闭按钮的监听
            futureTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connectFailedDialog.dismiss();
                }
            });

            connectFailedDialog = builder.create();
        }

        connectFailedDialog.show();
    }

    @Override
    public void onDeviceClick(BluetoothDevice device) {
        // Tapping a listed device always opens the disconnect prompt, whatever its current state.
        showDisconnectDialog(device);
    }

    @Override
    public void onConnectClick(BluetoothDevice device) {

        // Connecting is refused with a toast while Bluetooth is off; otherwise the loading dialog
        // stays open until a refresh after a connect result dismisses it.
        if (!BluetoothUtils.isEnabled(bluetoothAdapter)) {
            ToastUtil.showToast(context, "蓝牙已经关闭");
            return;
        }

        loadingDialog = LoadingDialogFactory.show(context, "正在连接中");
        deviceManager.connect(device);
    }

    @Override
    public void onConnected(BluetoothDevice device) {
        // Posts code 1 so the handler runs refreshDeviceList; if the reference is empty,
        // runOnUiThread does the same refresh directly.
        Handler handler = handlerRef.get();
        Log.d("DeviceManageActivity", "连接成功");

        if (handler != null) {
            handler.sendEmptyMessage(1);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshDeviceList();
                }
            });
        }
    }

    @Override
    public void onScanClick() {

        if (!BluetoothUtils.isEnabled(bluetoothAdapter)) {
            ToastUtil.showToast(context, "蓝牙已经关闭");
            return;
        }

        // A scan already in progress is not restarted.
        if (!discovering) {
            startDiscovery();
        }
    }

    @Override
    public void onDeviceLost(BluetoothDevice device) {
        // Same path as onConnected, with code 2.
        Handler handler = handlerRef.get();
        if (handler != null) {
            handler.sendEmptyMessage(2);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshDeviceList();
                }
            });
        }
    }

    @Override
    public void onConnectFailed(BluetoothDevice device) {
        // Code 3 refreshes and then shows the failure dialog; the fallback does both in the same
        // order.
        Handler handler = handlerRef.get();
        if (handler != null) {
            handler.sendEmptyMessage(3);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshDeviceList();
                    showConnectFailedDialog();
                }
            });
        }
    }

    @Override
    protected String getTitleText() {
        return "蓝牙设备管理";
    }

    @Override
    protected void initViews() {
        super.initViews();

        devicesListView = (ListView) findViewById(R.id.devices_manage_lv);
    }

    @Override
    protected void initData() {
        super.initData();

        // titleTextView comes from BaseActivity; its text is set here from the settings_devices
        // resource.
        String title = context.getResources().getString(R.string.settings_devices);
        titleTextView.setText(title);

        deviceManager = DeviceManager.getInstance();
        // 获取蓝牙适配器
        bluetoothAdapter = BluetoothUtils.getAdapter();

        // 如果设备不支持蓝牙
        if (!BluetoothUtils.isSupported(bluetoothAdapter)) {
            ToastUtil.showToast(context, "当前手机不支持蓝牙功能");
        } else if (BluetoothUtils.isEnabled(bluetoothAdapter)) {
            // With Bluetooth on, the list starts from the bonded devices plus DeviceManager's
            // list; with it off, enabling is requested with code 1, which onActivityResult
            // handles.
            bondedDevices = BluetoothUtils.getBondedDevices(bluetoothAdapter);
            allDevices = DeviceManager.getInstance().getDevices();
            refreshDeviceList();
        } else {
            BluetoothUtils.requestEnable(DeviceManageActivity.this, bluetoothAdapter, 1);
        }
    }

    @Override
    protected void setListeners() {
        deviceManager.setListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 1 from initData's enable request is handled; allDevices may still be null
        // here, and refreshDeviceList then starts a new list.
        switch (requestCode) {
            // 当请求打开蓝牙设备
            case 1:
                // 当蓝牙设备正常打开，获取在配设备列表
                if (resultCode == Activity.RESULT_OK) {
                    bondedDevices = BluetoothUtils.getBondedDevices(bluetoothAdapter);
                    refreshDeviceList();
                } else {
                    // 没有打开蓝牙，提示打开失败
                    ToastUtil.showToast(context, "蓝牙打开失败");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manage);
        // Assigned before the init calls, which all read context.
        context = DeviceManageActivity.this;

        initViews();
        initData();
        setListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_device_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling keeps the adapter from scanning after the screen closes.
        BluetoothUtils.cancelDiscovery(bluetoothAdapter);

        if (deviceManager != null) {
            deviceManager.setListener(null);
        }

        AlertDialogHelper.dismissDialog(loadingDialog);
        AlertDialogHelper.dismissDialog(connectFailedDialog);
        AlertDialogHelper.dismissDialog(disconnectDialog);

        // Unregistering a receiver that was never registered throws, so this runs only when a scan
        // created one.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;

        // The settings item opens DeviceManageSettingActivity and consumes the event; other items
        // go to the base class.
        switch (item.getItemId()) {
            case R.id.menu_device_item_setting:
                DeviceManageSettingActivity.start(context);
                success = true;
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }

        return success;
    }

    /**
     * Created while the activity object is constructed, on the main thread, so the no-argument
     * Handler uses the main looper; codes 1 and 2 only refresh, and code 3 also shows the failure
     * dialog.
     */
    private WeakReference<Handler> handlerRef = new WeakReference<>(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    refreshDeviceList();
                    break;
                case 2:
                    refreshDeviceList();
                    break;
                case 3:
                    refreshDeviceList();
                    showConnectFailedDialog();
                    break;
                default:
                    break;
            }
        }
    });
}
