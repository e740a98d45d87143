/*
 * Owns one RFCOMM connection to a bonded Bluetooth printer and writes print data to it from its
 * own looper thread. The constructor connects and opens the output stream, so an instance only
 * exists for a connected device. start must then run run, which creates the handler. write queues
 * byte arrays as what=0 messages and quit queues a what=-1 message. Each write's result goes to
 * the current PrintResultListener, and after the looper quits the stream and socket are closed.
 */
package com.melvaren.app.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPrintThread extends Thread {

    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    interface PrintResultListener {
        void onPrintSuccess(BluetoothDevice device);

        void onPrintError(BluetoothDevice device);
    }

    private BluetoothDevice device;
    /**
     * Created in run on this thread; until then, and after quit has been handled, it is null and
     * write and quit do nothing.
     */
    private Handler handler;
    private OutputStream outputStream;
    private BluetoothSocket socket;
    private PrintResultListener listener;

    /**
     * 创建Thread对象, 同时打开outputStream
     *
     * @param device 已配对的蓝牙设备
     * @throws Exception 蓝牙设备未配对或打开outputstream失败
     */
    public BluetoothPrintThread(BluetoothDevice device) throws Exception {
        super();
        this.device = device;
        // Only bonded devices are accepted; a connect failure closes the half-open socket and is
        // rethrown as a plain Exception carrying the IOException's message.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            try {
                socket = device.createRfcommSocketToServiceRecord(sppUuid);
                socket.connect();
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                throw new Exception("BluetoothDevice connect fail. " + e.getMessage());
            }
        } else {
            throw new Exception("BluetoothDevice has not bonded.");
        }
    }

    public void quit() {
        if (handler != null) {
            handler.sendEmptyMessage(-1);
        }
    }

    public void setListener(PrintResultListener listener) {
        this.listener = listener;
    }

    public void write(byte[] bytes) {
        if (handler != null) {
            Message message = handler.obtainMessage(0);
            message.obj = bytes;
            handler.sendMessage(message);
        }
    }

    public boolean isVirtualPrinter() {
        // Compares against one fixed address; BluetoothDeviceManager sends nothing to such a
        // device while an inner printer exists.
        return "00:11:22:33:44:55".equals(device.getAddress());
    }

    @Override
    public void run() {
        // Looper.prepare must precede creating the Handler, which binds to this thread's looper.
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Messages run in order, so writes queued before quit are handled first; anything
                // queued after it is removed here and the looper stops.
                if (msg.what == -1) {
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    removeCallbacksAndMessages(null);
                    handler = null;
                } else {
                    byte[] bytes = (byte[]) msg.obj;
                    try {
                        // Success only means the bytes reached the socket stream. The listener is
                        // read at this moment, so whichever one was set last gets the result.
                        outputStream.write(bytes);
                        if (listener != null) {
                            listener.onPrintSuccess(device);
                        }
                    } catch (IOException e) {
                        if (listener != null) {
                            listener.onPrintError(device);
                        }
                    }
                }
            }
        };
        Looper.loop();
        // Reached only after the looper has quit.
        try {
            outputStream.close();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
