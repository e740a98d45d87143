/*
 * A Parcelable pair of a numeric id and a name. Both fields default to 0 and "" when the
 * no-argument constructor is used.
 */
package com.melvaren.app.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CommonMetaBean implements Parcelable {

    public long uuid = 0;
    public String name = "";

    public CommonMetaBean() {
    }

    public CommonMetaBean(long id, String name) {
        uuid = id;
        this.name = name;
    }

    /**
     * Private, so unparcelling goes only through CREATOR. It reads the id and then the name, the
     * same order writeToParcel uses.
     */
    private CommonMetaBean(Parcel in) {
        uuid = in.readLong();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uuid);
        dest.writeString(name);
    }

    public static final Creator<CommonMetaBean> CREATOR = new Creator<CommonMetaBean>() {
        @Override
        public CommonMetaBean createFromParcel(Parcel in) {
            return new CommonMetaBean(in);
        }

        @Override
        public CommonMetaBean[] newArray(int size) {
            return new CommonMetaBean[size];
        }
    };
}
