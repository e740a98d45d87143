package com.melvaren.app.dialog;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述: WiFi 信息
 */
public class WifiHelper {

    public static List<WifiConfiguration> getSavedNetworks(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> networks = wifiManager == null ? null : wifiManager.getConfiguredNetworks();
        return networks == null ? new ArrayList<WifiConfiguration>() : networks;
    }

    /**
     * 当前是否连接到名为 ssid 的WiFi (系统返回的名字带引号).
     */
    public static boolean isConnectedTo(Context context, String ssid) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        return info != null && info.getSSID() != null && info.getSSID().replace("\"", "").equals(ssid);
    }
}
