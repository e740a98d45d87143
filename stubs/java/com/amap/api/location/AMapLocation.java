/* Stand-in for the AMap location SDK (com.amap.api.location): a position with its address parts. */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private String country = "";
    private String province = "";
    private String city = "";
    private String district = "";
    private String street = "";
    private String address = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Reads "latitude,longitude,country,province,city,district,street,address".
     */
    static AMapLocation parse(String value) {
        String[] parts = value.split(",", -1);
        AMapLocation location = new AMapLocation("lbs");
        location.setLatitude(Double.parseDouble(parts[0].trim()));
        location.setLongitude(Double.parseDouble(parts[1].trim()));
        location.country = parts.length > 2 ? parts[2] : "";
        location.province = parts.length > 3 ? parts[3] : "";
        location.city = parts.length > 4 ? parts[4] : "";
        location.district = parts.length > 5 ? parts[5] : "";
        location.street = parts.length > 6 ? parts[6] : "";
        location.address = parts.length > 7 ? parts[7] : "";
        return location;
    }
}
