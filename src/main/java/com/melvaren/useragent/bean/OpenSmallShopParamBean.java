/*
 * Bundles the parameters for opening a small shop: name, opening and closing times, a four-level
 * region address, manager, phone and a shop mode. Each region level is stored as an id string and
 * a name string side by side. Both public constructors hand their values to setShopParam, so every
 * field is assigned in one place. The protected Parcel constructor and writeToParcel move the same
 * fifteen values in one fixed order. The class has no no-arg constructor.
 */
package com.melvaren.useragent.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class OpenSmallShopParamBean implements Parcelable {

    public String shopName;
    public String openTime;
    public String closedTime;
    public String provinceId;
    public String province;
    public String cityId;
    public String city;
    public String districtId;
    public String district;
    public String streetId;
    public String street;
    public String detailAddress;
    public String manager;
    public String phone;
    /**
     * Defaults to 0. The fourteen-argument constructor also passes 0 explicitly, so only the
     * fifteen-argument one can set another mode.
     */
    public int shopMode = 0;

    /**
     * Reads fourteen strings and then one int, in the order writeToParcel writes them. Moving a
     * field on one side only shifts every value after it; for example, swapping province and
     * provinceId would store each in the other's field.
     */
    protected OpenSmallShopParamBean(Parcel in) {
        shopName = in.readString();
        openTime = in.readString();
        closedTime = in.readString();
        provinceId = in.readString();
        province = in.readString();
        cityId = in.readString();
        city = in.readString();
        districtId = in.readString();
        district = in.readString();
        streetId = in.readString();
        street = in.readString();
        detailAddress = in.readString();
        manager = in.readString();
        phone = in.readString();
        shopMode = in.readInt();
    }

    /**
     * Shorthand for the full constructor with shopMode fixed at 0.
     */
    public OpenSmallShopParamBean(String shopName, String openTime, String closedTime, String provinceId,
                                  String province, String cityId, String city, String districtId,
                                  String district, String streetId, String street, String detailAddress,
                                  String manager, String phone) {
        setShopParam(shopName, openTime, closedTime, provinceId, province, cityId, city,
                districtId, district, streetId, street, detailAddress, manager, phone, 0);
    }

    /**
     * Takes the same fields plus shopMode and hands them unchanged to setShopParam.
     */
    public OpenSmallShopParamBean(String shopName, String openTime, String closedTime, String provinceId,
                                  String province, String cityId, String city, String districtId,
                                  String district, String streetId, String street, String detailAddress,
                                  String manager, String phone, int shopMode) {
        setShopParam(shopName, openTime, closedTime, provinceId, province, cityId, city,
                districtId, district, streetId, street, detailAddress, manager, phone, shopMode);
    }

    /**
     * Shared by both constructors, so a new field is assigned here once, then added to the Parcel
     * constructor and writeToParcel. Values are stored as given; nulls are not checked.
     */
    private void setShopParam(String shopName, String openTime, String closedTime, String provinceId,
                              String province, String cityId, String city, String districtId,
                              String district, String streetId, String street, String detailAddress,
                              String manager, String phone, int shopMode) {
        this.shopName = shopName;
        this.openTime = openTime;
        this.closedTime = closedTime;
        this.provinceId = provinceId;
        this.province = province;
        this.cityId = cityId;
        this.city = city;
        this.districtId = districtId;
        this.district = district;
        this.streetId = streetId;
        this.street = street;
        this.detailAddress = detailAddress;
        this.manager = manager;
        this.phone = phone;
        this.shopMode = shopMode;
    }

    public static final Creator<OpenSmallShopParamBean> CREATOR = new Creator<OpenSmallShopParamBean>() {
        @Override
        public OpenSmallShopParamBean createFromParcel(Parcel in) {
            return new OpenSmallShopParamBean(in);
        }

        @Override
        public OpenSmallShopParamBean[] newArray(int size) {
            return new OpenSmallShopParamBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes shopMode last, as an int after the fourteen strings, matching the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(shopName);
        dest.writeString(openTime);
        dest.writeString(closedTime);
        dest.writeString(provinceId);
        dest.writeString(province);
        dest.writeString(cityId);
        dest.writeString(city);
        dest.writeString(districtId);
        dest.writeString(district);
        dest.writeString(streetId);
        dest.writeString(street);
        dest.writeString(detailAddress);
        dest.writeString(manager);
        dest.writeString(phone);
        dest.writeInt(shopMode);
    }

}
