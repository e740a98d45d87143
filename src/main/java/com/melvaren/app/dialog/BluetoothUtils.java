/*
 * Helpers around a BluetoothAdapter and BluetoothDevice in which each adapter helper first checks
 * that the adapter exists and is enabled, and otherwise does nothing or returns false or an empty
 * list. startDiscovery restarts a running scan by cancelling it first, and bondDevice starts
 * pairing through reflection.
 */
package com.melvaren.app.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 功能描述: 蓝牙相关工具
 */

public class BluetoothUtils {


    /**
     * 检测设备蓝牙是否打开
     *
     * @param adapter 蓝牙适配器
     * @return true表示打开
     */
    public static boolean isAdapterEnabled(BluetoothAdapter adapter) {
        return adapter != null && adapter.isEnabled();
    }

    public static boolean bondDevice(BluetoothDevice device) {
        boolean returnValue = false;
        try {
            // createBond is looked up by reflection and invoked on the device; any exception,
            // including a missing method or a null device, leaves the result false.
            Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
            returnValue = (Boolean) createBondMethod.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * 获取已配对的设备列表（包括打印、扫码等设备）
     *
     * @param adapter 蓝牙适配器
     * @return 已配对的设备列表
     */
    public static List<BluetoothDevice> getBondedDeviceList(BluetoothAdapter adapter) {
        // The list starts empty, so callers get an empty list rather than null when there is no
        // adapter or Bluetooth is off.
        List<BluetoothDevice> bondedDevices = new ArrayList<>();
        if (adapter != null && isAdapterEnabled(adapter)) {
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            if (devices != null && devices.size() > 0) {
                bondedDevices = new ArrayList<>();
                for (BluetoothDevice device : devices) {
                    // Only devices whose state is BOND_BONDED are kept; devices in any other bond
                    // state are dropped.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        bondedDevices.add(device);
                    }
                }
            }
        }
        return bondedDevices;
    }

    /**
     * 蓝牙适配器是否正在搜索设备
     *
     * @param adapter 蓝牙适配器
     * @return true表示正在搜索
     */
    public static boolean isAdapterDiscovering(BluetoothAdapter adapter) {
        return adapter != null && isAdapterEnabled(adapter) && adapter.isDiscovering();
    }

    /**
     * 开始搜索设备
     *
     * @param adapter 蓝牙适配器
     */
    public static void startDiscovery(BluetoothAdapter adapter) {
        if (adapter != null && isAdapterEnabled(adapter)) {
            // A running scan is cancelled before startDiscovery, so a fresh scan begins.
            if (isAdapterDiscovering(adapter)) {
                cancelDiscovery(adapter);
            }
            adapter.startDiscovery();
        }
    }

    /**
     * 结束搜索设备
     *
     * @param adapter 蓝牙适配器
     */
    public static void cancelDiscovery(BluetoothAdapter adapter) {
        // Cancelling is skipped when no scan is running.
        if (adapter != null && isAdapterEnabled(adapter) && isAdapterDiscovering(adapter)) {
            adapter.cancelDiscovery();
        }
    }
}
