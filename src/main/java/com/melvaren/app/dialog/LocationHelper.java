package com.melvaren.app.dialog;

import android.content.Context;
import android.location.LocationManager;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述: 定位工具, 每个监听者一个定位客户端
 */
public class LocationHelper {

    private static final Map<AMapLocationListener, AMapLocationClient> sClients = new HashMap<>();

    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static void requestLocation(Context context, AMapLocationListener listener) {
        AMapLocationClient client = sClients.get(listener);
        if (client == null) {
            client = new AMapLocationClient(context.getApplicationContext());
            client.setLocationOption(new AMapLocationClientOption().setOnceLocation(true).setNeedAddress(true));
            client.setLocationListener(listener);
            sClients.put(listener, client);
        }
        client.startLocation();
    }

    public static void stopLocation(AMapLocationListener listener) {
        AMapLocationClient client = sClients.remove(listener);
        if (client != null) {
            client.stopLocation();
            client.onDestroy();
        }
    }
}
