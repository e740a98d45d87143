/*
 * Screen callbacks for Bluetooth scan, pairing and connection states on BluetoothDevice objects.
 * showDevices receives found, paired and connected devices as three separate lists.
 */
package com.melvaren.app.callback;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * 蓝牙接口调用。
 */

public interface BluetoothView extends BaseView {

    void showNoDevice();

    void showDevices(List<BluetoothDevice> devices, List<BluetoothDevice> paired, List<BluetoothDevice> connected);

    void showScanning();

    void showConnecting(BluetoothDevice connectedDevice);

    void showDisconnected(BluetoothDevice device);

    void showConnected(BluetoothDevice device);

    void showPaired(BluetoothDevice device);

    void startScan();

    void stopScan();
}
