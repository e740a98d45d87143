/*
 * Keeps a process-wide registry of printers and answers lookups by id, by connection type, by
 * network address, and for a preferred default. register adds each distinct printer once. A
 * built-in printer is also kept in a separate field, which id lookups and getNearestPrinter check
 * first. Most methods lock on the single instance, so registration, removal and list scans do not
 * interleave. getInnerPrinter and getNearestPrinter take no lock themselves, although the list
 * scans that getNearestPrinter calls do. The per-type methods return fresh lists.
 */
package com.melvaren.app.hal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvaren.app.device.NetPrinterConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:提供打印机服务
 */
public class PrinterManager {

    private static PrinterManager sIns;
    /**
     * Holds the most recently registered printer of type CONNECT_TYPE_INNER; a later registration
     * of that type replaces it.
     */
    private IPrinter mInnerPrinter;
    private List<IPrinter> mPrinterList = new ArrayList<>();

    public static PrinterManager getInstance() {
        synchronized (PrinterManager.class) {
            if (sIns == null) {
                sIns = new PrinterManager();
            }
            return sIns;
        }
    }

    /**
     * 注册打印机
     *
     * @param printer 打印机对象
     */
    public synchronized void register(@NonNull IPrinter printer) {
        if (printer.getPrinterType() == IPrinter.CONNECT_TYPE_INNER) {
            mInnerPrinter = printer;
        }
        // contains compares with equals, so registering the same printer twice still leaves a
        // single list entry.
        if (!mPrinterList.contains(printer)) {
            mPrinterList.add(printer);
        }
    }

    /**
     * 解除注册打印机
     *
     * @param printerid 打印机id
     */
    public synchronized void unregister(String printerid) {
        for (IPrinter temp : mPrinterList) {
            if (temp.getPrinterId().equals(printerid)) {
                // Only the first printer with a matching id is released and removed.
                temp.release();
                mPrinterList.remove(temp);
                // Leaving the loop right after remove prevents the for-each iterator from throwing
                // ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * 释放打印机服务
     */
    public synchronized void release() {
        // Each printer is released before the list is emptied.
        for (IPrinter printer : mPrinterList) {
            printer.release();
        }
        mPrinterList.clear();
    }

    /**
     * 获取所有打印机
     */
    public synchronized List<IPrinter> getPrinterList() {
        // This returns the internal list itself, so any change made through it changes the
        // registry.
        return mPrinterList;
    }

    /**
     * 获取所有蓝牙打印机
     */
    public synchronized List<IPrinter> listAllBlueToothPrinter() {
        List<IPrinter> bluetoothPrinters = new ArrayList<>();
        for (IPrinter printer : mPrinterList) {
            if (printer.getPrinterType() == IPrinter.CONNECT_TYPE_BLUETOOTH) {
                bluetoothPrinters.add(printer);
            }
        }
        return bluetoothPrinters;
    }

    /**
     * 获取所有网络打印机
     */
    public synchronized List<IPrinter> listAllNetPrinter() {
        List<IPrinter> netPrinters = new ArrayList<>();
        for (IPrinter printer : mPrinterList) {
            if (printer.getPrinterType() == IPrinter.CONNECT_TYPE_NET) {
                netPrinters.add(printer);
            }
        }
        return netPrinters;
    }

    /**
     * 获取所有USB打印机
     */
    public synchronized List<IPrinter> listAllUSBPrinter() {
        List<IPrinter> usbPrinters = new ArrayList<>();
        for (IPrinter printer : mPrinterList) {
            if (printer.getPrinterType() == IPrinter.CONNECT_TYPE_USB) {
                usbPrinters.add(printer);
            }
        }
        return usbPrinters;
    }

    /**
     * 获取打印机对象
     */
    @Nullable
    public synchronized IPrinter getPrinter(String printerId) {
        // The built-in printer wins over a list entry that has the same id.
        if (mInnerPrinter != null && mInnerPrinter.getPrinterId().equals(printerId)) {
            return mInnerPrinter;
        }
        for (IPrinter printer : mPrinterList) {
            if (printer.getPrinterId().equals(printerId)) {
                return printer;
            }
        }
        return null;
    }

    @Nullable
    public synchronized NetPrinterConnection getPrinter(String ip, int port) {
        for (IPrinter printer : mPrinterList) {
            // Only NetPrinterConnection entries carry an address, and a match requires both the ip
            // and the port to be equal.
            if (!(printer instanceof NetPrinterConnection)) {
                continue;
            }
            NetPrinterConnection temp = (NetPrinterConnection) printer;
            String address = temp.getIp();
            int prot = temp.getPort();
            if (ip.equals(address) && prot == port) {
                return temp;
            }
        }
        return null;
    }

    /**
     * 获取内置打印机
     */
    public IPrinter getInnerPrinter() {
        return mInnerPrinter;
    }

    /**
     * 获取就近打印机（优先级：内置打印机>USB打印机>蓝牙打印机>WiFi打印机）
     */
    public IPrinter getNearestPrinter() {
        //首先扫描内置打印机
        if (mInnerPrinter != null) {
            return mInnerPrinter;
        }
        //扫描USB打印机
        List<IPrinter> usbPrinters = listAllUSBPrinter();
        if (usbPrinters.size() > 0) {
            return usbPrinters.get(0);
        }
        //扫描蓝牙打印机
        List<IPrinter> bluetoothPrinters = listAllBlueToothPrinter();
        if (bluetoothPrinters.size() > 0) {
            return bluetoothPrinters.get(0);
        }
        //扫描WiFi打印机
        List<IPrinter> netPrinters = listAllNetPrinter();
        if (netPrinters.size() > 0) {
            return netPrinters.get(0);
        }
        //都没有则返回null
        return null;
    }
}
