/*
 * Stand-in for the AMap location SDK (com.amap.api.location): there is no location service, so
 * startLocation reports, on the main thread, the position given by the system property
 * "stub.amap.location" ("latitude,longitude,country,province,city,district,street,address"), and
 * nothing when it is not set.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {

    private final List<AMapLocationListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;

    public AMapLocationClient(Context context) {
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void startLocation() {
        final String value = System.getProperty("stub.amap.location");
        started = true;
        if (value == null || value.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                AMapLocation location = AMapLocation.parse(value);
                for (AMapLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }

    public void stopLocation() {
        started = false;
    }


    public void onDestroy() {
        started = false;
        listeners.clear();
    }
}
