/*
 * Holds one membership-card discount rule (amount bounds, discount value, status, and
 * creator/updater ids and times) and moves it across Android Parcels. writeToParcel and the Parcel
 * constructor handle the nine fields in one fixed order, so the two must change together. CREATOR
 * is the entry point the platform uses to rebuild instances.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 会员卡折扣实体
 */

public class CardDiscount implements Parcelable {

    // 会员卡折扣uuid
    public String UUID = "";
    // 会员卡折扣状态
    public int status = 0;
    // 消费金额上限
    public double amountUpper = 0;
    // 消费金额下限
    public double amountLower = 0;
    // 折扣
    public double discount = 0;
    // 创建人id
    public int createOperatorID = 0;
    // 更新人id
    public int modifyOperatorID = 0;
    // 创建时间
    public int createTime = 0;
    // 更新时间
    public int modifyTime = 0;


    public CardDiscount() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. If two reads of the same
     * type were swapped, such as amountUpper and amountLower, their values would be exchanged
     * silently instead of failing.
     */
    protected CardDiscount(Parcel in) {
        UUID = in.readString();
        status = in.readInt();
        amountUpper = in.readDouble();
        amountLower = in.readDouble();
        discount = in.readDouble();
        createOperatorID = in.readInt();
        modifyOperatorID = in.readInt();
        createTime = in.readInt();
        modifyTime = in.readInt();
    }


    public static final Creator<CardDiscount> CREATOR = new Creator<CardDiscount>() {
        @Override
        public CardDiscount createFromParcel(Parcel in) {
            return new CardDiscount(in);
        }

        @Override
        public CardDiscount[] newArray(int size) {
            // Returns an array of nulls of the requested length; for example, size 3 gives three
            // empty slots for the platform to fill.
            return new CardDiscount[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(UUID);
        dest.writeInt(status);
        dest.writeDouble(amountUpper);
        dest.writeDouble(amountLower);
        dest.writeDouble(discount);
        dest.writeInt(createOperatorID);
        dest.writeInt(modifyOperatorID);
        dest.writeInt(createTime);
        dest.writeInt(modifyTime);
    }
}
