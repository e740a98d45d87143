/*
 * Reconnects saved printers that PrinterManager does not yet hold. autoConnect filters the list
 * and sets mTotalCount to the number left. It then starts a Bluetooth connect thread for type 2
 * entries and a NetPrinterConnection reconnect for type 3 entries, with this presenter as the
 * callback. Each finished Bluetooth thread and each showConnectionChange call decrements
 * mTotalCount, and reaching zero calls the view's onAmountClick. A receiver registered in
 * registerLocalReceivers disconnects devices on Bluetooth ACL disconnect and is unregistered in
 * onDestroyView.
 */
package com.melvaren.app.presenter.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.melvaren.app.callback.ReloadView;
import com.melvaren.app.device.BluetoothDeviceManager;
import com.melvaren.app.device.NetPrinterConnection;
import com.melvaren.app.dialog.BluetoothUtils;
import com.melvaren.app.hal.IPrinter;
import com.melvaren.app.hal.PrinterCallback;
import com.melvaren.app.hal.PrinterManager;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IAutoConnectPrinterPresenter;
import com.melvaren.lib.modcore.model.PrinterInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动连接打印机的页面实现类
 *
 */

public class AutoConnectPrinterPresenter extends AbsPresenter implements PrinterCallback, IAutoConnectPrinterPresenter {

    /**
     * Refreshed by getBondedDeviceList, and searched by MAC in connect.
     */
    private List<BluetoothDevice> mBondedDeviceList = new ArrayList<>(); // 当前已经蓝牙配对且未连接的设备的集合

    private ReloadView mView;

    /**
     * Set to -1 for an empty request, otherwise to the count of printers still to connect. Writes
     * are synchronized on the presenter because Bluetooth threads decrement it.
     */
    private int mTotalCount = 0; // 记录尚未完成连接的打印机数量

    // 接听蓝牙断开广播
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The extra carries the device that dropped, which is passed on to
            // BluetoothDeviceManager.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                disconnect(device);
            }
        }
    };

    public AutoConnectPrinterPresenter(@NonNull ReloadView view) {
        super(view);
        mView = view;
    }

    /**
     * 该方法用于连接mac对应的蓝牙设备
     */
    private void connect(String mac) {
        // The MAC is matched against bonded, unconnected devices only. A MAC not in that list
        // starts no thread.
        for (final BluetoothDevice device : mBondedDeviceList) {
            if (device.getAddress().equals(mac)) {
                // Each matching device connects on its own new thread, then counts itself as
                // finished.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothDeviceManager.getInstance().connect(device, mContext);
                        boolean done;
                        synchronized (AutoConnectPrinterPresenter.this) {
                            mTotalCount--;
                            done = mTotalCount == 0;
                        }
                        // The zero check is taken inside the lock, so only one thread sees 0.
                        if (done && mView != null) {
                            // The UI refresh is posted to the main thread and checks mView again,
                            // since onDestroyView may null it in the meantime.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mView != null) {
                                        mView.onAmountClick();  //全部连接完成时刷新UI界面
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * 该方法用于断开指定设备的蓝牙连接
     */
    private void disconnect(BluetoothDevice device) {
        BluetoothDeviceManager.getInstance().disconnect(device);
    }

    private void getBondedDeviceList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or Bluetooth off, the list keeps its previous contents.
        if (adapter == null || !BluetoothUtils.isAdapterEnabled(adapter)) {
            // 如果本地没有蓝牙模块、没有打开蓝牙模块
            return;
        }

        List<BluetoothDevice> connectedDeviceList = BluetoothDeviceManager.getInstance().getConnectedDevices();
        List<BluetoothDevice> bondedDeviceList = BluetoothUtils.getBondedDeviceList(adapter);

        // Bonded devices minus connected ones. Example: bonded A, B, C with B connected leaves A
        // and C.
        mBondedDeviceList.clear();
        mBondedDeviceList.addAll(bondedDeviceList);
        mBondedDeviceList.removeAll(connectedDeviceList);
    }

    /**
     * 该方法用于连接printerList里面有而PrinterManager中还没有的打印机
     *
     * @param printerList 需要连接的打印机列表
     * @return 需要连接的打印机数量，列表为空时返回-1
     */
    @Override
    public int autoConnect(List<PrinterInfo> printerList) {
        // -1 lets callers tell "nothing requested" apart from 0, which means every printer is
        // already known.
        if (printerList == null || printerList.size() == 0) {
            mTotalCount = -1;
            return mTotalCount;
        }

        getBondedDeviceList();
        /*
         * 首先遍历printerList，检查打印机是否已经连接上，没有连接上再调用连接
         */
        List<PrinterInfo> newPrinterList = new ArrayList<>();
        for (PrinterInfo info : printerList) {
            // Only printers whose MAC is unknown to PrinterManager are kept for connecting.
            IPrinter printer = PrinterManager.getInstance().getPrinter(info.mac);
            if (printer == null) {
                newPrinterList.add(info);
            }
        }

        // The count is set before any connection starts, so decrements begin from the full total.
        // Example: three printers with one already known gives 2.
        synchronized (this) {
            mTotalCount = newPrinterList.size();
        }

        for (PrinterInfo info : newPrinterList) {
            // Entries of any type other than 2 or 3 start no connection.
            if (info.printerType == 2) {
                connect(info.mac);
            } else if (info.printerType == 3) {
                NetPrinterConnection connection = new NetPrinterConnection(mContext, info.mac, info.name, info.ip, info.port);
                connection.setPrinterCallback(this);
                connection.reconnect();
            }
        }

        return mTotalCount;
    }

    @Override
    public void showConnectionChange(IPrinter printer, boolean connected) {
        synchronized (this) {
            mTotalCount--;
        }
        if (mTotalCount == 0 && mView != null) {
            mView.onAmountClick();  //全部连接完成时刷新UI界面
        }

    }

    @Override
    public void onDestroyView() {
        // The system receiver registered in registerLocalReceivers is removed before the view is
        // dropped.
        mActivity.unregisterReceiver(mReceiver);
        mView = null;
        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        // The ACL-disconnect receiver is registered on the activity itself. The local action list
        // from the base class is returned unchanged.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mActivity.registerReceiver(mReceiver, filter);
        return super.registerLocalReceivers();
    }

    /**
     * Print results are not used by this presenter.
     */
    @Override
    public void showPrintFinished(String bondedMacAddress) {
    }

    @Override
    public void showPrintFailed(String bondedMacAddress) {
    }
}
