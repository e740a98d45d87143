/*
 * Reads 4-byte integers from byte arrays in either byte order and copies byte ranges; bytesToInt
 * and bytesToIntAtOffset are big-endian shortcuts over bytesToIntWithEndian. For the printers,
 * concat joins two arrays and toGbkBytes encodes text as GBK.
 */
package com.melvaren.app.dialog;

import java.io.UnsupportedEncodingException;

/**
 * 功能描述: 提供对byte[]一些操作或转换的工具
 */

public class ByteUtils {

    /**
     * 按大端字节序将字节数组转换为一个int整型
     *
     * @param bytes 字节数组
     * @return 数组（大端字节序）4个字节组合的整型
     */
    public static int bytesToInt(byte[] bytes) {
        return bytesToIntAtOffset(bytes, 0);
    }

    /**
     * 按大端字节序将字节数组从偏移位置 offset 开始的 4
     * 字节数据转换为整型
     *
     * @param bytes  包含数据的字节数组
     * @param offset 字节数组中数据的起始偏移地址
     * @return 字节数组（大端字节序）4个字节组合的整型
     */
    public static int bytesToIntAtOffset(byte[] bytes, int offset) {
        return bytesToIntWithEndian(bytes, offset, true);
    }

    /**
     * 按指定字节序将字节数组转换为整型数据
     *
     * @param bytes      字节数组，包含数据
     * @param offset     字节数组中数据的起始偏移地址
     * @param bigEndian  true 大端字节序， false 小端字节序
     * @return 字节数组（按指定字节序）4个字节组合的整型
     */
    public static int bytesToIntWithEndian(byte[] bytes, int offset, boolean bigEndian) {
        // Big-endian walks forward from offset, little-endian walks back from offset+3; there is
        // no bounds check, so offset+4 must not exceed the array length. E.g. {01,02,03,04} reads
        // 0x01020304 big-endian and 0x04030201 little-endian.
        int addr = bigEndian ? offset : (offset + 4 - 1);
        int inc = bigEndian ? 1 : -1;
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Masking with 0xFF stops sign extension, so a byte of -1 adds 0xFF instead of setting
            // every high bit.
            value = (value << 8) | (bytes[addr + i * inc] & 0xFF);
        }
        return value;
    }

    /**
     * 提取字节数组中指定范围内的数据，并返回到另一个字节数组中。
     *
     * @param array   来源字节数组
     * @param offset  起始偏移地址（含）
     * @param length  长度
     * @return 提取的数据
     */
    public static byte[] subBytes(byte[] array, int offset, int length) {
        byte[] tmpBytes = new byte[0];
        // Null input, a negative offset or length, or a range past the end gives an empty array
        // instead of throwing.
        if (array != null && offset >= 0 && length >= 0 && (offset + length) <= array.length) {
            tmpBytes = new byte[length];
            for (int i = 0; i < length; i++) {
                tmpBytes[i] = array[offset + i];
            }
        }
        return tmpBytes;
    }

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
