package com.melvaren.useragent.result;

/**
 * 云打印机激活信息
 */
public class CloudPrinterActiveInfo {

    public static final int ACTIVE_STATUS_ERROR = -1;
    public static final int ACTIVE_STATUS_HAS_ACTIVED = 2;

    public int activeStatus;
    public String msg = "";
    public String serverHost = "";
    public String serverIP = "";
    public String serverPort = "";
    public String manufactureCode = "";
    public String activeCode = "";
    public String bindCode = "";
    public String mac = "";
    public String iv = "";
}
