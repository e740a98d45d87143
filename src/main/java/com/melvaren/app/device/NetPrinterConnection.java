/*
 * Drives a network printer over a raw socket while presenting the same IPrinter surface as the
 * Bluetooth printer. The constructor builds a SocketConnection and a HandlerThread named after the
 * printer. Print calls post byte arrays to PrintHandler on that thread, which splits each array
 * into jobs and pages at two divider strings. Every page goes through the connection, retrying
 * until it succeeds or release clears workHandler. Results reach the callback on the main thread,
 * and a successful connection registers the printer with PrinterManager.
 */
package com.melvaren.app.device;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.melvaren.app.dialog.ByteUtils;
import com.melvaren.app.helper.PrinterCommands;
import com.melvaren.app.hal.PrinterCallback;
import com.melvaren.app.hal.PrinterManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络打印机
 */

public class NetPrinterConnection extends BluetoothPrinter implements SocketConnection.ConnectionListener {

    private String ipAddress = "";
    private int port = 9100;
    private volatile Handler workHandler;
    private Handler mainHandler;
    private HandlerThread handlerThread;
    private SocketConnection connection;

    public NetPrinterConnection(Context context, String printerId, String printerName, String ip, int port) {
        this.context = context;
        // Type 2 selects the queued socket path in print and release.
        printerType = 2;
        this.printerId = printerId;
        this.printerName = printerName;
        this.ipAddress = ip;
        this.port = port;
        connection = new SocketConnection(ip, port);
        connection.setListener(this);
        handlerThread = new HandlerThread(this.printerName);
        handlerThread.start();
        // The handler is bound to the background looper so socket I/O for printing runs off the
        // caller's thread; mainHandler posts results back to the main thread.
        workHandler = new PrintHandler(handlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void printTest() {
        // The page ends with the B divider, so handleMessage treats it as a single job.
        String data = "print test! \n" +
                "打印测试! \n" +
                PrinterCommands.buildQrCommand("http://www.printer.example");
        data += "\n";
        data += PrinterCommands.buildBarcodeCommand("C123456789123-00000-12345");
        data += PrinterCommands.getEmptyTextB();
        printText(data);
    }

    @Override
    public void printText(String data) {
        print(data, null);
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        // Only a successful connection registers the printer; a lost connection is passed to the
        // callback but does not unregister it.
        if (isConnected) {
            PrinterManager.getInstance().register(this);
        }
        if (null != callback) {
            callback.showConnectionChange(this, isConnected);
        }
    }

    public String getIp() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    /**
     * connect runs asynchronously; its outcome arrives later through onConnectionChanged.
     */
    public void reconnect() {
        if (null != connection) {
            connection.connect();
        }
    }

    //region Print Content
    @Override
    public void print(String content, PrinterCallback callback) {
        print(ByteUtils.toGbkBytes(content), callback);
    }

    @Override
    public void print(byte[] content, PrinterCallback callback) {
        if (null != callback) {
            this.callback = callback;
        }
        // The constructor sets type 2, so content goes to the work queue; type 1 hands off to the
        // superclass's Bluetooth path.
        if (printerType == 2) {
            Message message = workHandler.obtainMessage();
            message.obj = content;
            workHandler.sendMessage(message);
        } else if (printerType == 1) {
            super.print(content, callback);
        }
    }

    @Override
    public void release() {
        if (printerType == 2) {
            // Quitting the looper stops queued messages; clearing workHandler also ends a retry
            // loop in progress, which re-checks the field on every pass.
            handlerThread.quit();
            connection.disconnect();
            workHandler = null;
        } else {
            super.release();
        }
    }

    //endregion

    //region Print
    private final class PrintHandler extends Handler {

        public PrintHandler(Looper looper) {
            super(looper);
        }

        /**
         * Numbers every page across all messages; it appears in the printer header and in result
         * names, and advances even for a page abandoned after release.
         */
        int jobIndex = 1;
        /**
         * Marks an image command whose data may contain divider bytes, so splitPages skips over
         * its data instead of searching inside it.
         */
        final byte[] imageMarker = new byte[]{0x1B, 0x2A, 0x21};

        /**
         * Cuts after each divider, keeping the divider at the end of its page, and adds any
         * remaining tail as the last page. Example: "AxxB" split on "xx" gives "Axx" and "B"; an
         * array ending in the divider yields no empty trailing page, and an empty array gives an
         * empty list.
         */
        private List<byte[]> splitPages(byte[] array, String dividerMarker) {
            List<byte[]> pageList = new ArrayList<>();
            byte[] dividerArray = dividerMarker.getBytes();
            int length = array.length;
            int cursorS = 0;
            int cursorE = 0;
            while (cursorE < length) {
                // The marker is only skipped when the two size bytes after it exist.
                if (matchAt(array, cursorE, imageMarker) && cursorE + 4 < length) {
                    // 跳过图片数据，宽度为无符号 nL + nH * 256
                    int imageSize = ((array[cursorE + 3] & 0xFF) + (array[cursorE + 4] & 0xFF) * 256) * 3;
                    // Example: nL 0x80 and nH 0x01 give 384 and imageSize 1152, so the cursor
                    // advances 3 + 2 + 1152 = 1157 bytes, possibly past the end, which ends the
                    // loop.
                    cursorE += imageMarker.length + 2 + imageSize;
                } else if (matchAt(array, cursorE, dividerArray)) {
                    pageList.add(ByteUtils.subBytes(array, cursorS, cursorE - cursorS + dividerArray.length));
                    cursorE += dividerArray.length;
                    cursorS = cursorE;
                } else {
                    cursorE++;
                }
            }

            // Everything after the last divider, including an image skipped past the end, becomes
            // the final page.
            if (cursorS < length) {
                pageList.add(ByteUtils.subBytes(array, cursorS, length - cursorS));
            }
            return pageList;
        }

        private void notifyResult(final boolean isTrue, final String printerName) {
            // Posted to the main thread; callback is read when the runnable runs, not when it is
            // posted.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != callback) {
                        if (isTrue) {
                            callback.showPrintFinished(printerName);
                        } else {
                            callback.showPrintFailed(printerName);
                        }
                    }
                }
            });
        }

        private boolean matchAt(byte[] array, int offset, byte[] match) {
            // Too few bytes left means no match, which also keeps the index reads below in range.
            if (array.length - offset < match.length) {
                return false;
            }
            for (int i = 0; i < match.length; i++) {
                if (array[offset + i] != match[i]) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            byte[] content = (byte[]) msg.obj;
            // Two levels: first split into jobs at the B divider, then each job into pages at the
            // A divider, giving one flat page list in order.
            List<byte[]> jobList = splitPages(content, PrinterCommands.getEmptyTextB());

            final List<byte[]> pageList = new ArrayList<>();
            for (byte[] job: jobList) {
                List<byte[]> pages = splitPages(job, PrinterCommands.getEmptyTextA());
                pageList.addAll(pages);
            }

            for (byte[] bytes: pageList) {
                boolean printSuccess = false;
                boolean printAgain = true;
                // Retries the same page without delay until it prints or release sets workHandler
                // to null; later pages wait behind it.
                while (workHandler != null) {
                    printSuccess = connection.print(bytes, jobIndex);
                    if (printSuccess) {
                        notifyResult(true, printerName + "(" + jobIndex + ")");
                        break;
                    }
                    // Only the first failure calls showPrintFailed and prefixes the page with a
                    // reprint notice; later retries resend the already prefixed bytes.
                    if (printAgain) {
                        printAgain = false;
                        notifyResult(false, printerName + "(" + jobIndex + ")");
                        String data = PrinterCommands.getStatusCommand(1);
                        data += PrinterCommands.getTypeCommand(2);
                        data += "打印异常后重打\n";
                        data += "请核查打印流水号！\n\n";
                        byte[] dataBytes = ByteUtils.toGbkBytes(data);
                        bytes = ByteUtils.concat(dataBytes, bytes);
                    }
                }
                jobIndex += 1;
            }

        }
    }
    //endregion
}
