/*
 * Frames, encrypts and parses the printer's binary protocol. A frame is a 4-byte version marker,
 * then a 4-byte length that counts the command word plus the content, then a 4-byte command, then
 * the content. The content is AES-encrypted with key and iv when both are non-empty. Subclasses
 * set cmd, key and iv, fill dataList and override getRespCmd, and getBytes serialises dataList in
 * order. parse reads a reply and decodes it only when its command equals the request's response
 * command: it decrypts with the request's key and iv, then reads a result-code int and a GBK
 * string.
 */
package com.melvaren.app.bean.printer;

import android.util.Log;

import com.melvaren.app.dialog.ByteUtils;
import com.melvaren.lib.common.crypto.AesCrypto;
import com.melvaren.lib.common.io.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 描述 // 通信协议包
 */

public class ProtocolPacket {

    // 协议版本及开始符
    private final static int PROTOCOL_VERSION = 0x09780001;
    // 最大数据报长度
    private final static int MAX_PACKET_LEN = 1023;

    public static final int CMD_UPDATE_SETTINGS = 0xA2;
    public static final int CMD_UPDATE_SETTINGS_RESP = 0xA3;
    public static final int CMD_NOTIFY_CONNECT = 0xA4;
    public static final int CMD_NOTIFY_CONNECT_RESP = 0xA5;

    // 解析出的数据包内容（已解密）
    protected byte[] rawData;

    // 通信协议命令号
    protected int cmd = 0;

    // 数据包的明文组成成分，可能是 Int 可能是 String
    protected List<Object> dataList = new ArrayList<>();

    // 加密key：统一序列号
    protected String key;

    // 初始向量
    protected String iv;


    /**
     * Standalone test: builds an activation packet, then prints every UDP datagram received on
     * port 9999 in an endless loop.
     */
    public static void main(String[] args) throws IOException {

        AP01Packet packet = new AP01Packet("3546546547654756", "hgfdjgfjhgfjhgjg");
        packet.setActiveCode("0e61aefcbef447d0");
        packet.getBytes();

        InetAddress address = InetAddress.getByName("192.168.1.36");
        DatagramSocket ds = new DatagramSocket(9999, address);
        DatagramPacket dp = new DatagramPacket(new byte[1024], 1024);
        while (true) {
            ds.receive(dp);
            String received = "receive: " + Arrays.toString(Arrays.copyOf(dp.getData(), dp.getLength()));
            System.out.println(received);
            Log.d("tag", received);
        }
    }

    public static ProtocolPacket parse(byte[] data, ProtocolPacket request) throws ParseException {
        // Fewer than 12 bytes cannot hold the version, the length and the command.
        if (data.length < 12) {
            throw new ParseException("非法数据", -1);
        }

        int version = ByteUtils.bytesToInt(data);
        if (PROTOCOL_VERSION != version) {
            throw new ParseException("协议版本不正确", 0);
        }

        // The length counts the 4-byte command too, so the content that follows is contentSize - 4
        // bytes; accepted values from 8 to 1023 mean 4 to 1019 content bytes.
        int contentSize = ByteUtils.bytesToIntAtOffset(data, 4);
        if (contentSize > MAX_PACKET_LEN) {
            throw new ParseException("数据包过长", 4);
        }

        if (contentSize < 8) {
            throw new ParseException("内容长度不足", 4);
        }

        ProtocolPacket packet = new ProtocolPacket();
        packet.cmd = ByteUtils.bytesToIntAtOffset(data, 8);

        // For any other command only cmd is filled in and dataList stays empty, which sendPacket
        // relies on to skip unrelated replies.
        if (packet.cmd == request.getRespCmd()) {

            String key = request.key;
            String iv = request.iv;

            // copyOfRange pads with zeros when data ends early; receiveData's 2048-byte buffer
            // always covers the largest frame, 12 + 1019 bytes.
            byte[] encryptData = Arrays.copyOfRange(data, 12, 12 + contentSize - 4);
            if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(iv)) {
                try {
                    packet.rawData = AesCrypto.decryptBytes(encryptData, key, iv);
                    packet.key = key;
                    packet.iv = iv;
                }
                catch (Exception e) {
                    throw new ParseException("解密失败", 12);
                }
            }
            else {
                packet.rawData = encryptData;
            }

            // The plaintext must hold a 4-byte result code and a 4-byte string length.
            if (packet.rawData == null || packet.rawData.length < 8) {
                throw new ParseException("内容长度不足", 12);
            }

            packet.dataList.add(ByteUtils.bytesToInt(packet.rawData));
            try {
                // The string starts at offset 8, so with a 20-byte plaintext strLen may be at most
                // 12.
                int strLen = ByteUtils.bytesToIntAtOffset(packet.rawData, 4);
                if (strLen < 0 || strLen > packet.rawData.length - 8) {
                    throw new ParseException("内容长度不正确", 16);
                }
                packet.dataList.add(new String(packet.rawData, 8, strLen, "GBK"));
            }
            catch (UnsupportedEncodingException e) {
                throw new ParseException("字符编码有问题", 16);
            }

        }

        return packet;
    }

    public byte[] getBytes() {
        byte[] result = null;
        try {
            // Content beyond 995 bytes overflows the buffer; the exception is caught and getBytes
            // returns null.
            ByteBuffer byteBuffer = ByteBuffer.allocate(995)
                    .order(ByteOrder.BIG_ENDIAN);

            for (Object data : dataList) {
                if (data instanceof Integer) {
                    byteBuffer.putInt((Integer) data);
                }
                else if (data instanceof String) {
                    byte[] strData = ((String) data).getBytes("GBK");
                    // The length prefix includes the trailing zero: "ab" is written as 00 00 00 03
                    // 61 62 00.
                    byteBuffer.putInt(strData.length + 1);
                    byteBuffer.put(strData);
                    byteBuffer.put((byte) 0);
                }
                else if (data instanceof Long) {
                    byteBuffer.putLong((Long) data);
                }
                else if (data instanceof Byte) {
                    // Values of any other type are skipped without error.
                    byteBuffer.put((Byte) data);
                }
            }

            // Copies out only the bytes actually written.
            byte[] contentData = new byte[byteBuffer.position()];
            byteBuffer.rewind();
            byteBuffer.get(contentData, 0, contentData.length);

            if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(iv)) {
                contentData = AesCrypto.encryptBytes(contentData, key, iv);
            }

            // With empty, unencrypted content, the length field is 4 and the whole frame is 12
            // bytes.
            result = ByteBuffer.allocate(12 + contentData.length)
                    .order(ByteOrder.BIG_ENDIAN)
                    .putInt(PROTOCOL_VERSION)
                    .putInt(4 + contentData.length)
                    .putInt(cmd)
                    .put(contentData)
                    .array();

        }
        catch (UnsupportedEncodingException e) {

        }
        catch (Exception e) {

        }
        return result;
    }

    /**
     * Returns the live list, so a caller's changes alter the next getBytes output.
     */
    public List<Object> getDataList() {
        return dataList;
    }

    public String getKey() {
        return key;
    }

    // 返回要等待的云打印机相应命令
    public int getRespCmd() {
        // parse decodes a reply only when its command equals this value, so the base class, which
        // waits for 0, gets undecoded replies.
        return 0;
    }

}
