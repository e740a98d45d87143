/*
 * Holds one image's id, URL and default flag, and passes them between Android components as a
 * Parcelable. The parcel constructor reads the fields back in exactly the order writeToParcel
 * writes them: int, string, then byte.
 */
package com.melvaren.lib.modservice.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CrImageInfo implements Parcelable {

    /**
     * 图片ID
     * 类型：不可变
     * 长度：4
     */
    public int imageId = 0;

    /**
     * 图片URL
     * 类型：可变
     */
    public String imageUrl = "";

    /**
     * 是否是默认图片
     */
    public boolean isDefault = false;

    public CrImageInfo() {

    }


    public static final Parcelable.Creator<CrImageInfo> CREATOR = new Parcelable.Creator<CrImageInfo>() {
        @Override
        public CrImageInfo createFromParcel(Parcel source) {
            return new CrImageInfo(source);
        }

        @Override
        public CrImageInfo[] newArray(int size) {
            return new CrImageInfo[size];
        }
    };

    protected CrImageInfo(Parcel in) {
        this.imageId = in.readInt();
        this.imageUrl = in.readString();
        // The flag travels as a single byte, 1 for true and 0 for false, so any nonzero byte reads
        // back as true.
        this.isDefault = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.imageId);
        dest.writeString(this.imageUrl);
        dest.writeByte(this.isDefault ? (byte) 1 : (byte) 0);
    }

}
