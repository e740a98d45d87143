/*
 * Sends the reconnect-trigger request, command 0xA4 with an empty payload, and waits for 0xA5.
 */
package com.melvaren.app.bean.printer;

/**
 * 描述 //触发云打印机重连服务器请求包
 */

public class AP05Packet extends ProtocolPacket {

    public AP05Packet(String manufactureCode, String iv) {
        cmd = CMD_NOTIFY_CONNECT;
        key = manufactureCode;
        this.iv = iv;
    }

    @Override
    public int getRespCmd() {
        return CMD_NOTIFY_CONNECT_RESP;
    }
}
