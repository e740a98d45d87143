package com.melvaren.useragent.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 地址(省/市/区/街道)
 */
public class AddressBean implements Parcelable {

    public String id;
    public String name;

    public AddressBean(String id, String name) {
        this.id = id;
        this.name = name;
    }

    protected AddressBean(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    public static final Creator<AddressBean> CREATOR = new Creator<AddressBean>() {
        @Override
        public AddressBean createFromParcel(Parcel in) {
            return new AddressBean(in);
        }

        @Override
        public AddressBean[] newArray(int size) {
            return new AddressBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }
}
