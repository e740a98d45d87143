/*
 * Specializes the Bluetooth device list for adding a printer. The printers that are already
 * configured arrive through the launch intent. When the user selects a device, or a connection
 * succeeds, the screen routes to printer settings. A device whose address matches a configured
 * printer's mac opens that existing PrinterInfo, and any other device opens settings for the raw
 * BluetoothDevice. Scanning, pairing and dialogs are inherited from DeviceManageActivity.
 */
package com.melvaren.app.ui.devices;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.melvaren.lib.modcore.model.PrinterInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 新增蓝牙打印机
 */
public class BlueToothPrinterActivity extends DeviceManageActivity {

    /**
     * Bundle key that start writes and onCreate reads back, so both sides must use this same
     * constant.
     */
    private static final String PRINTER_LIST_KEY = "settingPrinterList";

    private List<PrinterInfo> settingPrinterList;

    /**
     * 打开页面
     *
     * @param context           上下文
     * @param printerInfoList   已配置打印机列表
     */
    public static void start(Context context, ArrayList<PrinterInfo> printerInfoList) {
        Intent intent = new Intent(context, BlueToothPrinterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(PRINTER_LIST_KEY, printerInfoList);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onDeviceSelected(BluetoothDevice device) {

        // Matching is an exact, case-sensitive comparison of mac against the device address. The
        // first match wins and returns early, so only devices with no match fall through to the
        // raw-device path.
        if (settingPrinterList != null && settingPrinterList.size() > 0) {
            for (PrinterInfo printerInfo : settingPrinterList) {
                if (printerInfo.mac.equals(device.getAddress())) {
                    PrinterSettingActivity.startForPrinterInfo(mContext, printerInfo);
                    return;
                }
            }

            PrinterSettingActivity.startForBluetoothDevice(mContext, device);
        } else {
            PrinterSettingActivity.startForBluetoothDevice(mContext, device);
        }
    }

    @Override
    public void showConnected(BluetoothDevice device) {
        super.showConnected(device);

        // Devices that are already configured stay on this screen after connecting, and only an
        // unknown device is sent on to settings.
        if (settingPrinterList != null && settingPrinterList.size() > 0) {
            for (PrinterInfo printerInfo : settingPrinterList) {
                if (printerInfo.mac.equals(device.getAddress())) {
                    return;
                }
            }

            PrinterSettingActivity.startForBluetoothDevice(mContext, device);
        } else {
            PrinterSettingActivity.startForBluetoothDevice(mContext, device);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the screen was launched through start, which always attaches the extras bundle.
        // The list itself is null if the caller passed null, which the null checks in both
        // callbacks cover.
        settingPrinterList = getIntent().getExtras().getParcelableArrayList(PRINTER_LIST_KEY);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void initWidget() {
        super.initWidget();
        // Runs during super.onCreate, because the parent's onCreate calls initWidget and
        // dispatches here. This title therefore replaces the one the parent sets just before.
        mTitleTv.setText("新增蓝牙打印机");
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the parent's settings menu item never
        // appears on this screen.
        return true;
    }
}
