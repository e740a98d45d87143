/*
 * Builds the activation request: command 0xA0, keyed by manufacture code and IV, answered by 0xA1.
 */
package com.melvaren.app.bean.printer;

/**
 * 描述 //激活云打印机请求包
 */

public class AP01Packet extends ProtocolPacket {

    // 激活打印机请求命令
    private final static int CMD_ACTIVE = 0xA0;
    //激活打印机响应命令
    public final static int CMD_RESP = 0xA1;

    public AP01Packet(String manufactureCode, String iv) {
        cmd = CMD_ACTIVE;
        key = manufactureCode;
        this.iv = iv;
    }

    @Override
    public int getRespCmd() {
        return CMD_RESP;
    }

    /**
     * 设置激活码
     */
    public void setActiveCode(String activeCode) {
        // Clearing first leaves exactly one code on repeated calls.
        dataList.clear();
        dataList.add(activeCode);
    }
}
