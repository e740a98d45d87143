package com.melvaren.app.hal;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

/**
 * Description:定义Usb操作器要求
 */
public interface UsbOperator {
    /**
     * 打印机
     */
    int PRINTER = 1;
    /**
     * 刷卡器
     */
    int CARD_READER = 2;

    /**
     * 操作设备连接
     */
    void initOperator(UsbDeviceConnection connection, UsbInterface usbInterface);

    /**
     * 获取操作类型
     */
    int getOperatorType();

    /**
     * 关闭连接
     */
    void closeOperator();
}
