/*
 * Builds the settings-update request (command 0xA2, reply 0xA3) that tells the printer which order
 * server and Wi-Fi network to use. Setters only store values. getBytes then rebuilds the payload
 * in a fixed field order and leaves framing and encryption to the base class, so every needed
 * setter must run before getBytes. Dotted IPv4 strings are packed into big-endian ints by
 * ipToBytesByReg followed by bytesToInt.
 */
package com.melvaren.app.bean.printer;

/**
 * 描述 //修改云打印机配置信息请求包
 */

public class AP03Packet extends ProtocolPacket {

    // 修改配置请求命令
    private final static int CMD_UPDATE_SETTINGS = 0xA2;
    // 修改配置响应命令
    public final static int CMD_RESP = 0xA3;
    // 服务器通讯方式枚举
    private final static int CONN_METHOD_TCP_NORMAL = 1;
    // wifi-ap 加密方式枚举: WPA2
    private final static int WIFI_SECURITY_WPA2 = 2;
    // 是否使用DHCP
    private boolean useDHCP = true;

    // 云打印机订单管理服务器 host 地址
    private String serverName;

    // 云打印机订单管理服务器 IP 地址
    private String serverIP;

    // 云打印机订单管理服务器通讯端口
    private int serverPort;

    // 云打印机设定的 wifi-ap
    private String wifiAP;

    // 云打印机设定的 wifi-password
    private String wifiPassword;

    // 云打印机设定的 wifi-security
    private int wifiSecurityType = WIFI_SECURITY_WPA2;

    // 云打印机 IP 地址
    private String Ip = "0.0.0.0";

    // 云打印机子网掩码
    private String mask = "0.0.0.0";

    // 云打印机网关地址
    private String gateWay = "0.0.0.0";

    /**
     * 构造器， 传进唯一序列号，初始向量。
     *
     * @param manufactureCode 唯一序列号
     * @param iv              初始向量
     */
    public AP03Packet(String manufactureCode, String iv) {
        cmd = CMD_UPDATE_SETTINGS;
        key = manufactureCode;
        this.iv = iv;
    }

    @Override
    public byte[] getBytes() {
        // The payload is rebuilt on every call, so calling getBytes twice does not duplicate
        // fields.
        dataList.clear();
        dataList.add(serverName);
        // serverIP has no default, so it must be set first or ipToBytesByReg throws
        // IllegalArgumentException.
        dataList.add(bytesToInt(ipToBytesByReg(serverIP)));
        dataList.add(serverPort);
        dataList.add(wifiAP);
        // Cast to Byte so the base class writes one byte here instead of four.
        dataList.add((byte) wifiSecurityType);
        dataList.add(wifiPassword);
        dataList.add(CONN_METHOD_TCP_NORMAL);
        dataList.add(bytesToInt(ipToBytesByReg(this.Ip)));
        dataList.add(bytesToInt(ipToBytesByReg(this.mask)));
        dataList.add(bytesToInt(ipToBytesByReg(this.gateWay)));
        return super.getBytes();
    }

    @Override
    public int getRespCmd() {
        return CMD_RESP;
    }

    /**
     * Combines four bytes big-endian, and the masks undo sign extension: {10, 0, 0, 1} gives
     * 0x0A000001, and a byte of 192 (stored as -64) still contributes exactly 0xC0.
     */
    public static int bytesToInt(byte[] bytes) {
        int addr = bytes[3] & 0xFF;

        addr |= (bytes[2] << 8) & 0xFF00;

        addr |= (bytes[1] << 16) & 0xFF0000;

        addr |= (bytes[0] << 24) & 0xFF000000;
        return addr;
    }

    /**
     * Fewer than four parts, a non-numeric part or a null address all end as
     * IllegalArgumentException. Parts after the fourth are ignored, and values above 255 wrap, so
     * 256 becomes 0.
     */
    public static byte[] ipToBytesByReg(String ipAddr) {
        byte[] ret = new byte[4];
        try {
            String[] ipArr = ipAddr.split("\\.");
            ret[0] = (byte) (Integer.parseInt(ipArr[0]) & 0xff);
            ret[1] = (byte) (Integer.parseInt(ipArr[1]) & 0xff);
            ret[2] = (byte) (Integer.parseInt(ipArr[2]) & 0xff);
            ret[3] = (byte) (Integer.parseInt(ipArr[3]) & 0xff);
        } catch (Exception e) {
            throw new IllegalArgumentException(ipAddr + " is invalid IP");
        }
        return ret;
    }

    public void setGateWay(String gateWay) {
        this.gateWay = gateWay;
    }

    public void setIp(String ip) {
        Ip = ip;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void setUseDHCP(boolean useDHCP) {
        this.useDHCP = useDHCP;
    }

    public void setWifiAP(String wifiAP) {
        this.wifiAP = wifiAP;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public void setWifiSecurityType(int wifiSecurityType) {
        this.wifiSecurityType = wifiSecurityType;
    }
}
