/* Stand-in for the AMap location SDK (com.amap.api.location): options of a location request. */
package com.amap.api.location;

public class AMapLocationClientOption {

    private boolean onceLocation;
    private boolean needAddress = true;

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }
}
