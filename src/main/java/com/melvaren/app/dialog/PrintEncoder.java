package com.melvaren.app.dialog;

import java.util.List;

/**
 * 功能描述: 标签打印指令的编码
 */
public class PrintEncoder {

    /**
     * 撕纸开关(SET TEAR)
     */
    public enum PrintSwitch {
        ON, OFF
    }

    public static byte[] encode(List<Byte> command) {
        byte[] data = new byte[command.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = command.get(i);
        }
        return data;
    }
}
