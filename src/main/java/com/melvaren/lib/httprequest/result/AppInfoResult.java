/*
 * Holds one application version record and implements Parcelable so that it can travel between
 * Android components. writeToParcel and the Parcel constructor handle the five fields in the same
 * fixed order.
 */
package com.melvaren.lib.httprequest.result;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInfoResult implements Parcelable {

    private String appName; // 应用的名称
    private int versionCode; //当前版本号
    private String versionName; //当前版本名
    private String releaseDate; //应用发布日期
    private String url; //包的下载路径（全路径）

    /**
     * String fields start as empty strings, so a newly built object returns non-null values;
     * versionCode defaults to 0.
     */
    public AppInfoResult() {
        appName = "";
        versionName = "";
        releaseDate = "";
        url = "";
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setAppName(String name) {
        appName = name;
    }

    public String getAppName() {
        return appName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setReleaseDate(String date) {
        releaseDate = date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format. The Parcel constructor reads appName, versionCode,
        // versionName, releaseDate and url in exactly this order, so adding or reordering a field
        // needs the same change in both places.
        dest.writeString(this.appName);
        dest.writeInt(this.versionCode);
        dest.writeString(this.versionName);
        dest.writeString(this.releaseDate);
        dest.writeString(this.url);
    }

    /**
     * A string written as null reads back as null here, unlike the empty defaults set by the
     * no-arg constructor.
     */
    protected AppInfoResult(Parcel in) {
        this.appName = in.readString();
        this.versionCode = in.readInt();
        this.versionName = in.readString();
        this.releaseDate = in.readString();
        this.url = in.readString();
    }

    /**
     * Parcelable requires this public static CREATOR, which Android uses to rebuild single
     * instances and arrays.
     */
    public static final Parcelable.Creator<AppInfoResult> CREATOR = new Parcelable.Creator<AppInfoResult>() {
        @Override
        public AppInfoResult createFromParcel(Parcel source) {return new AppInfoResult(source);}

        @Override
        public AppInfoResult[] newArray(int size) {return new AppInfoResult[size];}
    };
}
