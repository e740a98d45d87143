/*
 * Talks to a cloud printer over one TCP socket that is opened in the constructor and kept until
 * close. activePrinter, triggerConnect and updateSetting each build a request packet from the
 * stored activation info and pass it to sendPacket. sendPacket writes the packet, reads replies
 * until one carries the expected response command, and maps that reply's result code to null for
 * success or to an error message. Activation encrypts with the manufacture code as key, while the
 * other two requests use the activation code.
 */
package com.melvaren.app.bean.printer;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.melvaren.useragent.result.CloudPrinterActiveInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.ParseException;

/**
 * 描述 // 连接到打印机的客户端
 */

public class CloudPrinterClient {

    private static final String TAG = "printer";

    private static final int DATA_LEN = 1024;

    private Socket mSocket;

    private OutputStream mOutputStream;

    private InputStream mInputStream;

    //唯一序列号
    private String mManufactureCode;

    //激活码
    private String mActiveCode;

    //绑定码
    private String mBindCode;

    //初始向量
    private String mIV;

    //服务器名
    private String mServerHost;

    //服务器IP
    private String mServerIp;

    //服务器端口号
    private int mServerPort;

    public CloudPrinterClient(String host, int port, CloudPrinterActiveInfo mActiveInfo)
            throws IOException {

        // Connects at once, so construction blocks, and it throws IOException if the printer
        // cannot be reached.
        mSocket = new Socket(host, port);
        // A read that waits more than 30 seconds throws SocketTimeoutException, which sendPacket
        // reports as a communication failure.
        mSocket.setSoTimeout(30 * 1000);
        mOutputStream = mSocket.getOutputStream();
        mInputStream = mSocket.getInputStream();
        this.mManufactureCode = mActiveInfo.manufactureCode;
        this.mActiveCode = mActiveInfo.activeCode;
        this.mBindCode = mActiveInfo.bindCode;
        this.mIV = mActiveInfo.iv;
        this.mServerHost = mActiveInfo.serverHost;
        this.mServerIp = mActiveInfo.serverIP;
        // A non-numeric port throws NumberFormatException, which is unchecked and is not wrapped.
        this.mServerPort = Integer.parseInt(mActiveInfo.serverPort);
    }

    /**
     * Always returns a 2048-byte buffer, whatever number of bytes arrived. parse relies on the
     * length header, not on the array length. While a read yields no bytes, it retries every 100
     * ms; end of stream throws IOException.
     */
    private byte[] receiveData() throws IOException {
        byte[] result = new byte[DATA_LEN + DATA_LEN];
        int readNum = mInputStream.read(result, 0, result.length);
        while (readNum <= 0) {
            if (readNum < 0) {
                throw new IOException("end of stream");
            }
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            readNum = mInputStream.read(result, 0, result.length);
        }

        return result;
    }

    /**
     * err is the caller's default failure message. It is returned unchanged when the printer
     * reports a failure code, and it is replaced by fixed messages for malformed replies, I/O
     * errors and parse errors. Result codes 0 and 2 both count as success and yield null.
     */
    private String sendPacket(ProtocolPacket packet, String err) {
        int waitCmd = 0;
        try {
            byte[] data = packet.getBytes();
            mOutputStream.write(data);
            mOutputStream.flush();
            Log.d(TAG, String.format("等待响应: 0x%X", packet.getRespCmd()));
            waitCmd = packet.getRespCmd();
            ProtocolPacket respPacket;

            // Replies carrying another command are dropped; parse leaves their data list empty.
            do {
                respPacket = ProtocolPacket.parse(receiveData(), packet);
            }
            while (waitCmd != respPacket.cmd);

            if (respPacket.dataList.size() != 2) {
                err = "响应内容不正确";
            }
            else {
                int resultCode = (Integer) respPacket.dataList.get(0);
                if (resultCode == 0 || resultCode == 2) {
                    err = null;
                }
                else if (TextUtils.isEmpty(err)) {
                    err = "操作失败";
                }
            }
        }
        catch (IOException e) {
            err = "通信失败";
        }
        catch (ParseException e) {
            // Every ParseException, including bad headers and failed decryption, is reported with
            // this printer-mismatch message and the awaited command.
            err = String.format("打印机不匹配: 0x%X", waitCmd);
        }

        return err;
    }

    /**
     * 激活打印机
     *
     * @return 若激活失败, 则返回对应的错误描述; 否则返回 null
     */
    @Nullable
    public String activePrinter() {
        AP01Packet activePacket = new AP01Packet(mManufactureCode, mIV);
        activePacket.setActiveCode(mActiveCode);

        return sendPacket(activePacket, "激活失败");
    }

    /**
     * Closing stops at the first IOException, which is only logged, and the socket field is not
     * cleared afterwards.
     */
    public void close() {
        if (null != mSocket) {
            try {
                mOutputStream.close();
                mInputStream.close();
                mSocket.close();
            }
            catch (IOException e) {
                Log.d(TAG, "socket close fail!!!");
            }
        }
    }

    /**
     * 触发云打印机重连服务器
     *
     * @return 若触发失败, 则返回对应的错误描述; 否则返回 null
     */
    @Nullable
    public String triggerConnect() {
        AP05Packet connectPacket = new AP05Packet(mActiveCode, mIV);
        return sendPacket(connectPacket, "触发失败");
    }

    /**
     * 更新打印机配置
     *
     * @param wifiAp     指定连接的 wifi ap
     * @param wifiSecret wifi ap 密码
     * @return 返回错误的描述, 若返回 null 则表示没有错误
     */
    @Nullable
    public String updateSetting(String wifiAp, String wifiSecret) {
        AP03Packet updatePacket = new AP03Packet(mActiveCode, mIV);

        updatePacket.setServerName(mServerHost);
        updatePacket.setServerIP(mServerIp);
        updatePacket.setServerPort(mServerPort);
        updatePacket.setWifiAP(wifiAp);
        updatePacket.setWifiPassword(wifiSecret);

        return sendPacket(updatePacket, "更新打印机配置失败");
    }

}
