/*
 * Sends print data to a network printer over a fresh TCP socket per job, and watches the printer
 * through a separate heartbeat connection. connect opens a socket once to probe whether the
 * printer answers the ASB status query and records the result in asbSupported. It then starts the
 * heartbeat and reports the outcome to the listener in the task's post-execute step. print opens a
 * new socket and writes a numbered header and the body. After a good status read it adds a closing
 * line and the trailing terminator bytes, then closes the socket. Whenever the heartbeat loop
 * ends, the listener is told the connection dropped.
 */
package com.melvaren.app.device;

import android.util.Log;

import com.melvaren.app.dialog.ByteUtils;
import com.melvaren.app.helper.PrinterCommands;
import com.melvaren.app.task.ParallelAsyncTask;
import com.melvaren.lib.common.logging.ErrorReporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * wifi(网络)打印机连接管理类
 */

public class SocketConnection {

    private String host = "192.168.1.151";// 目标主机地址
    private int port = 9100; // 端口
    private Socket socket = null;
    private OutputStream outputStream = null;
    private ConnectionListener listener;
    /**
     * Assumed true until connect's probe fails; while false, checkAsbStatus reports success
     * without asking the printer.
     */
    private boolean asbSupported = true;
    /**
     * Volatile because the background task clears it while callers test it; startHeartbeat creates
     * a task only while it is null.
     */
    private volatile ParallelAsyncTask heartbeatTask;

    SocketConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * 网络打印机打印
     *
     * @param content  打印内容 (byte[]形式)
     * @param jobIndex 打印流水号
     * @return true：打印成功
     */
    private synchronized boolean printJob(byte[] content, int jobIndex) {
        // Runs under this object's lock, like connectSocket and closeStreams, because all three
        // share the socket and outputStream fields; finally always closes the socket, so each job
        // uses its own connection.
        try {
            if (!connectSocket()) {
                return false;
            }
            socket.setSoTimeout(1000 * 10);// 10秒超时
            int startInt = PrinterCommands.countTrailingTerminator(content);
            // Content with trailing terminator bytes is written as a header, the body without
            // them, a status check, then a closing line and the terminator bytes; other content is
            // written raw. Example: 50 bytes with 3 terminators sends bytes 0 to 46 first and
            // bytes 47 to 49 last.
            if (startInt != 0) {
                outputStream.write(PrinterCommands.getTypeCommand(1).getBytes());
                outputStream.write(ByteUtils.toGbkBytes("#### 打印流水号: " + jobIndex + "\n\n"));
                outputStream.write(content, 0, content.length - startInt);
                if (checkAsbStatus()) {
                    outputStream.write(PrinterCommands.getTypeCommand(1).getBytes());
                    outputStream.write(ByteUtils.toGbkBytes("#### 打印结束,流水号: " + jobIndex + "\n"));
                    outputStream.write(content, content.length - startInt, startInt);
                    outputStream.flush();
                } else {
                    // A failed status check skips the closing part and returns false, which makes
                    // NetPrinterConnection reprint the page.
                    ErrorReporter.reportMessage("打印内容后状态异常");
                    return false;
                }
            } else {
                outputStream.write(content);
                outputStream.flush();
            }
            return true;
        } catch (IOException e) {
            ErrorReporter.reportError("网络打印机打印失败", e);
            return false;
        } finally {
            closeStreams();
        }
    }

    /**
     * 发送ASB状态指令 检查是否打印异常
     *
     * @return true：未发生异常
     */
    private boolean checkAsbStatus() {
        // Without ASB support the check counts as passed.
        if (!asbSupported) {
            Log.e("mmr", "not support asb cmd");
            return true;
        } else if (socket == null) {
            return false;
        }
        try {
            socket.setSoTimeout(10000);
            outputStream.write(new byte[]{0x1D, 0x61, 0x0F});
            outputStream.flush();
            InputStream inputStream = socket.getInputStream();
            // Reads until four bytes arrive or the stream ends; unread slots stay zero, and only the
            // exact reply 0x14 0x00 0x00 0x0F counts as healthy.
            byte[] inputBuf = new byte[4];
            int total = 0;
            while (total < inputBuf.length) {
                int n = inputStream.read(inputBuf, total, inputBuf.length - total);
                if (n < 0) {
                    break;
                }
                total += n;
            }
            boolean result = inputBuf[0] == 0x14 && inputBuf[1] == 0x00 && inputBuf[2] == 0x00 && inputBuf[3] == 0x0F;// 00001111
            return result;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 发送心跳包 验证连接是否还有效 当出现异常时表明当前socket连接已无效
     */
    private void startHeartbeat() {
        if (heartbeatTask == null) {
            heartbeatTask = new ParallelAsyncTask() {
                @Override
                public boolean runInThread() {
                    Socket checkSocket = null;
                    try {
                        // A separate socket to port 4000 on the same host, so it never competes
                        // with the print socket that printJob opens and closes.
                        checkSocket = new Socket(host, 4000);// 心跳包使用另一个连接
                        checkSocket.setSoTimeout(10000);
                        OutputStream outputStream = checkSocket.getOutputStream();
                        InputStream inputStream = checkSocket.getInputStream();
                        byte[] readBuf = new byte[4];
                        // Each pass writes two bytes, blocks up to 10 seconds for a reply, then
                        // waits 0.5 s; a read timeout, an I/O error or cancellation ends the loop.
                        while (!isCancelled()) {
                            outputStream.write(new byte[]{27, 118});
                            outputStream.flush();
                            // 当出现异常时表明当前socket连接已无效
                            inputStream.read(readBuf);
                            Thread.sleep(500); // 0.5秒间隔
                        }
                    } catch (IOException ignored) {
                    } catch (InterruptedException ignored) {
                    } finally {
                        if (checkSocket != null) {
                            try {
                                checkSocket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    // onHeartbeatDone ignores this value and always reports a lost connection.
                    return false;
                }

                public void onHeartbeatDone(Boolean result) {
                    // Clearing the field lets the next successful print or connect start a new
                    // heartbeat.
                    heartbeatTask = null;
                    if (listener != null) {
                        listener.onConnectionChanged(false);
                    }
                }

                @Override
                protected void onPostExecute(Boolean param) {
                    onHeartbeatDone(param);
                }
            };
            heartbeatTask.executeParallel();
        }
    }

    private synchronized boolean connectSocket() {
        try {
            // Any previous socket is closed first, so only one print socket is open at a time.
            closeStreams();
            socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(host, port);
            socket.connect(socketAddress, 1000 * 30);// 30秒连接超时
            outputStream = socket.getOutputStream();
            return true;
        } catch (IOException e) {
            closeStreams();
            ErrorReporter.reportError("网络打印机连接失败", e);
            return false;
        }
    }

    private synchronized void closeStreams() {
        // Each close is tried twice and every failure is reported; the field is nulled only after
        // a close succeeds.
        if (outputStream != null) {
            try {
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                ErrorReporter.reportError("output stream close fail (1)", e);
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (IOException ex) {
                    ErrorReporter.reportError("output stream close fail (2)", ex);
                }
            }
        }
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                ErrorReporter.reportError("socket close fail (1)", e);
                try {
                    socket.close();
                    socket = null;
                } catch (IOException ex) {
                    ErrorReporter.reportError("socket close fail (2)", ex);
                }
            }
        }
    }

    void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    void connect() {
        // Runs the probe off the caller's thread; the probe socket is closed in finally, since
        // printing opens its own.
        new ParallelAsyncTask() {
            @Override
            public boolean runInThread() {
                synchronized (SocketConnection.this) {
                try {
                    if (!connectSocket()) {
                        return false;
                    }
                    // Reset before the probe so each connect decides support afresh.
                    asbSupported = true;
                    // A printer that fails the status reply is still treated as connected;
                    // printing then skips the check.
                    if (!checkAsbStatus()) {
                        android.util.Log.d("SocketManager", "not support asb");
                        asbSupported = false;
                    }
                    startHeartbeat();
                    return true;
                } finally {
                    closeStreams();
                }
                }
            }

            @Override
            protected void onPostExecute(Boolean param) {
                onConnectResult(param);
            }

            public void onConnectResult(Boolean result) {
                if (listener != null) {
                    listener.onConnectionChanged(result);
                }
            }
        }.execute();
    }

    boolean print(byte[] content, int jobIndex) {
        if (printJob(content, jobIndex)) {
            // A successful print restarts the heartbeat if it had ended, since startHeartbeat does
            // nothing while one runs.
            startHeartbeat();
            return true;
        }
        return false;
    }

    public void disconnect() {
        // Cancelling with interruption ends the heartbeat's sleep; clearing the field allows a
        // later heartbeat to start.
        closeStreams();
        if (null != heartbeatTask) {
            heartbeatTask.cancel(true);
            heartbeatTask = null;
        }
    }

    interface ConnectionListener {

        /**
         * 连接状态变化时回调
         *
         * @param isConnected true：连接成功
         */
        void onConnectionChanged(boolean isConnected);
    }

}
