/*
 * Adapts a connected Bluetooth print thread to the IPrinter interface so PrinterManager can print
 * through it. The constructor takes the device address as the id and the device name as the
 * printer name. It also makes itself the thread's result listener, so write results come back as
 * showPrintFinished or showPrintFailed on the last stored callback. Before the bytes are queued on
 * the thread, text is encoded as GBK, trailing terminator bytes are cut and three newlines are
 * appended. Identity is the printer id alone.
 */
package com.melvaren.app.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;

import com.melvaren.app.dialog.ByteUtils;
import com.melvaren.app.helper.PrinterCommands;
import com.melvaren.app.hal.IPrinter;
import com.melvaren.app.hal.PrinterCallback;

import java.util.Arrays;

public class BluetoothPrinter implements BluetoothPrintThread.PrintResultListener, IPrinter {

    protected int printerType;// 打印机 类型
    protected String printerId;// 打印机标识
    protected String printerName;// 打印机名字 如 设备名称
    protected Context context;// 上下文
    protected PrinterCallback callback;// 打印回调

    /**
     * Left empty for subclasses, which set the fields themselves; printThread stays null on this
     * path.
     */
    protected BluetoothPrinter() {

    }

    /**
     * 蓝牙打印机
     *
     * @param context     上下文
     * @param device      蓝牙设备
     * @param printThread 打印线程
     */
    public BluetoothPrinter(@NonNull Context context, @NonNull BluetoothDevice device, @NonNull BluetoothPrintThread printThread) {
        this.context = context;
        // Type 1 is the Bluetooth type; NetPrinterConnection sets 2.
        printerType = 1;
        printerId = device.getAddress();
        printerName = device.getName();
        this.printThread = printThread;
        this.printThread.setListener(this);
    }

    private BluetoothPrintThread printThread;

    @Override
    public int getPrinterType() {
        return printerType;
    }

    @Override
    public String getPrinterId() {
        return printerId;
    }

    @Override
    public String getPrinterModel() {
        return null;
    }

    @Override
    public String getPrinterName() {
        return printerName;
    }

    @Override
    public void print(String content, PrinterCallback callback) {
        // A null callback keeps the one stored earlier rather than clearing it.
        if (null != callback) {
            this.callback = callback;
        }
        print(ByteUtils.toGbkBytes(content), callback);
    }

    public void printText(String text) {
        print(text, null);
    }

    @Override
    public void print(byte[] content, PrinterCallback callback) {
        if (null != callback) {
            this.callback = callback;
        }
        // Example: if countTrailingTerminator reports 3 for a 20-byte array, the first 17 bytes
        // are kept and the three one-byte GBK newlines appended, giving 20 bytes again.
        int startInt = PrinterCommands.countTrailingTerminator(content);
        byte[] realContent = Arrays.copyOf(content, content.length - startInt);
        realContent = ByteUtils.concat(realContent, ByteUtils.toGbkBytes("\n\n\n"));
        printThread.write(realContent);
    }

    @Override
    public void onPrintSuccess(BluetoothDevice device) {
        // Reports by device name to whichever callback was stored last.
        if (null != callback) {
            callback.showPrintFinished(device.getName());
        }
    }

    @Override
    public void onPrintError(BluetoothDevice device) {
        if (null != callback) {
            callback.showPrintFailed(device.getName());
        }
    }

    @Override
    public void release() {
        // Later calls do nothing once the thread reference has been cleared.
        if (null != printThread) {
            printThread.interrupt();
            printThread = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BluetoothPrinter that = (BluetoothPrinter) o;
        // Two printers are equal when their ids match, which for Bluetooth is the device address;
        // printerId must be non-null here and in hashCode.
        return printerId.equals(that.printerId);
    }

    @Override
    public int hashCode() {
        return printerId.hashCode();
    }

    @Override
    public void setPrinterCallback(PrinterCallback callback) {
        this.callback = callback;
    }

}
