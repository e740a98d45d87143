/*
 * Bluetooth printer contract covering initialization, enabling the adapter, device discovery, and
 * connecting, checking or disconnecting devices.
 */
package com.melvaren.app.presenter;

import android.bluetooth.BluetoothDevice;

/**
 * Connect and disconnect each have an overload taking a MAC string and one taking a
 * BluetoothDevice, so callers can act on a stored address or on a discovered device.
 */
public interface IBluetoothPrinterPresenter extends IPresenter {

    /**
     * 初始化
     */
    void init();

    /**
     * 打开蓝牙
     */
    void enableBluetooth(int requestCode);

    /**
     * 是否正在搜索蓝牙设备.
     * @return
     */
    boolean isSearching();

    /**
     * 搜索蓝牙设备，蓝牙设备通过广播接收者返回.
     */
    void searchBluetoothDevices();

    /**
     * 连接蓝牙
     */
    void connect(String mac);

    /**
     * 连接蓝牙
     * @param bluetoothDevice
     */
    void connect(BluetoothDevice bluetoothDevice);

    /**
     * 蓝牙是否处于连接状态.
     */
    boolean isConnected(BluetoothDevice bluetoothDevice);

    /**
     * 断开蓝牙连接
     */
    void disconnect(String mac);

    /**
     * 断开蓝牙连接
     * @param bluetoothDevice
     */
    void disconnect(BluetoothDevice bluetoothDevice);
}
