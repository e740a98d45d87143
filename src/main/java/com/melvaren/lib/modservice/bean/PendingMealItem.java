/*
 * Holds a checkout time, plate number, manifest id and meal info as a Parcelable. It is built
 * empty, from those four values, or back from a parcel whose read order matches writeToParcel.
 */
package com.melvaren.lib.modservice.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PendingMealItem implements Parcelable {

    /**
     * 结账时间
     * 类型:可变
     */
    public int checkoutTime = 0;

    /**
     * 台号
     * 类型:可变
     */
    public String plateNumber = "";

    /**
     * 单据id
     * 类型:可变
     */
    public String manifestId = "";

    /**
     * 拍档信息
     * 类型:可变
     */
    public String mealInfo = "";

    public PendingMealItem() {

    }

    public static final Creator<PendingMealItem> CREATOR = new Creator<PendingMealItem>() {
        @Override
        public PendingMealItem createFromParcel(Parcel source) {
            return new PendingMealItem(source);
        }

        @Override
        public PendingMealItem[] newArray(int size) {
            return new PendingMealItem[size];
        }
    };

    /**
     * Reads the int checkoutTime first and then the three strings; this parcel order differs from
     * the four-argument constructor's parameter order.
     */
    protected PendingMealItem(Parcel in) {
        this.checkoutTime = in.readInt();
        this.plateNumber = in.readString();
        this.manifestId = in.readString();
        this.mealInfo = in.readString();
    }

    /**
     * Arguments come as plateNumber, manifestId, checkoutTime, mealInfo, so the int sits third
     * here though it is first in the parcel. Swapping the two adjacent string arguments still
     * compiles.
     */
    public PendingMealItem(String plateNumber, String manifestId, int checkoutTime, String mealInfo) {
        this.plateNumber = plateNumber;
        this.manifestId = manifestId;
        this.checkoutTime = checkoutTime;
        this.mealInfo = mealInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.checkoutTime);
        dest.writeString(this.plateNumber);
        dest.writeString(this.manifestId);
        dest.writeString(this.mealInfo);
    }

}
