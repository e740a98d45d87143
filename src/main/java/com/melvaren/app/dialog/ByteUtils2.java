package com.melvaren.app.dialog;

import java.io.UnsupportedEncodingException;

/**
 * 功能描述: 打印数据用的字节工具(拼接, GBK编码)
 */
public class ByteUtils2 {

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static byte[] toGbkBytes(String text) {
        try {
            return text.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }
}
