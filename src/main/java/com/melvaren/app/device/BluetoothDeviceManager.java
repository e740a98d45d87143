/*
 * Keeps one print thread per connected Bluetooth printer, sends each print job to all of them, and
 * reports the outcome through a PrintCallback. connect opens a thread for a bonded device, stores
 * it in printerThreads and registers a BluetoothPrinter with PrinterManager. disconnect and
 * disconnectAll quit those threads and unregister their printers. printBytes first waits in
 * waitForPending until the previous job's pendingCount has drained, then resets that counter to
 * the number of threads. Each
 * per-thread success or error decrements it under the class lock, and the callback's onSuccess
 * fires once it reaches zero.
 */
package com.melvaren.app.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.app.hal.PrinterManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 蓝牙打印机管理
 */

public class BluetoothDeviceManager {
    private static BluetoothDeviceManager instance;
    /**
     * Keyed by device; connect adds at most one thread per device, so the map's size is the number
     * of replies a job waits for.
     */
    private Map<BluetoothDevice, BluetoothPrintThread> printerThreads = new HashMap<>();
    private int pendingCount = 0; // 已提交打印请求，等待成功或失败信号的打印机数量

    private BluetoothDeviceManager() {
    }

    /**
     * Locks on the class, the same monitor that guards pendingCount below.
     */
    public synchronized static BluetoothDeviceManager getInstance() {
        if (instance == null) {
            instance = new BluetoothDeviceManager();
        }
        return instance;
    }

    /**
     * 等待前一次打印请求完全完结
     */
    private void waitForPending() {
        int waitCount;
        // Spins without sleeping: each pass reads pendingCount under the class lock, and the pass
        // that finds it at zero or below also claims the next job by setting it to the thread
        // count. Example: with two printers and one still busy, passes read 1 and loop; once it
        // drops to 0, that pass sets it to 2 and returns.
        do {
            synchronized (BluetoothDeviceManager.class) {
                waitCount = pendingCount;
                if (pendingCount <= 0) {
                    pendingCount = printerThreads.size();
                }
            }
        } while (waitCount > 0);
    }

    /**
     * 断开蓝牙打印机的连接
     *
     * @param device 要断开连接的蓝牙打印机
     * @see BluetoothDeviceManager#connect(BluetoothDevice, Context)
     */
    public void disconnect(BluetoothDevice device) {
        // Unknown devices are ignored; quit only queues a stop message, while the map entry and
        // the PrinterManager registration by address are removed at once.
        BluetoothPrintThread printThread = printerThreads.get(device);
        if (printThread != null) {
            printThread.quit();
            printerThreads.remove(device);
            PrinterManager.getInstance().unregister(device.getAddress());
        }
    }

    public void printText(final String text, final PrintCallback callback) {
        if (!TextUtils.isEmpty(text)) {
            // If GBK encoding fails the callback gets onFailure(null) and the empty array is
            // passed on.
            byte[] bytes = new byte[0];
            try {
                bytes = text.getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                if (callback != null) {
                    callback.onFailure(null);
                }
            }
            printBytes(bytes, callback);
        }
    }

    public void printBytes(final byte[] bytes, final PrintCallback callback) {
        String text = Arrays.toString(bytes);
        if (!TextUtils.isEmpty(text)) {
            // Must run before the loop: it blocks until every printer has answered the previous
            // job, then sets pendingCount to the current thread count.
            waitForPending();
            for (final BluetoothPrintThread thread : printerThreads.values()) {
                // 有内置打印机时虚拟蓝牙打印机不发送数据，直接计为完成
                if (thread.isVirtualPrinter() && PrinterManager.getInstance().getInnerPrinter() != null) {
                    // The decrement and zero check share the class lock with the listener
                    // callbacks, so whichever printer finishes last is the one that triggers
                    // onSuccess.
                    synchronized (BluetoothDeviceManager.class) {
                        pendingCount--;
                        if (pendingCount <= 0 && callback != null) {
                            callback.onSuccess();
                        }
                    }
                    continue;
                }
                // A fresh listener per job replaces any earlier one, including the
                // BluetoothPrinter set in connect; it clears itself on the first result so later
                // writes do not decrement this job's count again.
                thread.setListener(new BluetoothPrintThread.PrintResultListener() {
                    @Override
                    public void onPrintSuccess(BluetoothDevice device) {
                        thread.setListener(null);
                        synchronized (BluetoothDeviceManager.class) {
                            pendingCount--;
                            if (pendingCount <= 0 && callback != null) {
                                callback.onSuccess();
                            }
                        }
                    }

                    @Override
                    public void onPrintError(BluetoothDevice device) {
                        thread.setListener(null);
                        // An error reports the device through onFailure and still counts as
                        // answered, so onSuccess fires once all printers have replied, even if
                        // some failed.
                        if (callback != null) {
                            callback.onFailure(device);
                        }
                        synchronized (BluetoothDeviceManager.class) {
                            pendingCount--;
                            if (pendingCount <= 0 && callback != null) {
                                callback.onSuccess();
                            }
                        }
                    }
                });
                // write only queues the bytes on the thread's handler; results arrive later on
                // that thread.
                thread.write(bytes);
            }
        }
    }

    /**
     * 连接蓝牙打印机
     *
     * @param device  要连接的蓝牙打印机
     * @param context 上下文环境
     * @return 是否连接成功
     */
    public boolean connect(BluetoothDevice device, Context context) {
        // Discovery is stopped before connecting, as an active scan slows RFCOMM connections.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        BluetoothPrintThread printThread;
        // A known device returns true without reconnecting. For a new one, the thread's
        // constructor connects synchronously and throws if the device is not bonded or the socket
        // fails. That exception lands in the catch, and the method returns false.
        if ((printThread = printerThreads.get(device)) == null) {
            try {
                printThread = new BluetoothPrintThread(device);
                printThread.start();
                printerThreads.put(device, printThread);
                PrinterManager.getInstance().register(new BluetoothPrinter(context, device, printThread));
                return true;
            } catch (Exception ignored) {
                // connect failed
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * 断开所有已连接的蓝牙打印机
     */
    public void disconnectAll() {
        for (Map.Entry<BluetoothDevice, BluetoothPrintThread> entry : printerThreads.entrySet()) {
            entry.getValue().quit();
            PrinterManager.getInstance().unregister(entry.getKey().getAddress());
        }
        printerThreads.clear();
    }

    /**
     * 获取已连接的所有蓝牙打印机
     *
     * @return 已连接的蓝牙打印机列表
     */
    public List<BluetoothDevice> getConnectedDevices() {
        // Returns a new list of the keys, so callers cannot change the map through it.
        return new ArrayList<>(printerThreads.keySet());
    }

    /**
     * 打印回调
     */
    public interface PrintCallback {
        /**
         * 打印成功
         */
        void onSuccess();

        /**
         * 打印失败
         *
         * @param device 失败的打印机
         */
        void onFailure(@Nullable BluetoothDevice device);
    }
}
