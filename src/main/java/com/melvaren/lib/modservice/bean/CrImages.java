/*
 * Bundles a list of image entries with a version number, user id and description so they can
 * travel as one Parcelable. The list is written through each CrImageInfo's own writeToParcel and
 * rebuilt through CrImageInfo.CREATOR, so both classes' field orders must stay in step.
 */
package com.melvaren.lib.modservice.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 画像信息集合
 */
public class CrImages implements Parcelable {

    /**
     * 画像信息表
     * 类型：可变
     */
    public List<CrImageInfo> imageInfoList = new ArrayList<>();

    /**
     * 画像排列数据的版本号
     * 类型：可变
     * 长度：4
     */
    public int version = -1;

    /**
     * 用户ID
     * 类型：不可变
     */
    public String userId = "";

    public String desc = "";

    public CrImages() {

    }

    public static final Parcelable.Creator<CrImages> CREATOR = new Parcelable.Creator<CrImages>() {
        @Override
        public CrImages createFromParcel(Parcel source) {
            return new CrImages(source);
        }

        @Override
        public CrImages[] newArray(int size) {
            return new CrImages[size];
        }
    };

    protected CrImages(Parcel in) {
        // The read order of list, version, userId, desc mirrors writeToParcel; moving one line
        // here without its partner there shifts every later field.
        this.imageInfoList = in.createTypedArrayList(CrImageInfo.CREATOR);
        this.version = in.readInt();
        this.userId = in.readString();
        this.desc = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.imageInfoList);
        dest.writeInt(this.version);
        dest.writeString(this.userId);
        dest.writeString(this.desc);
    }
}
