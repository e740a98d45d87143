/*
 * Carries one business category's name, document count and total amount, and parcels them as
 * string, int, double.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 业务总结实体
 */
public class BizSummary implements Parcelable {
    /** 业务名称 */
    public String bizName = "";
    /** 生成单据数量 */
    public int count = 0;
    /** 涉及金额 */
    public double totalAmount = 0;

    /**
     * The read order string, int, double must match writeToParcel.
     */
    protected BizSummary(Parcel in) {
        bizName = in.readString();
        count = in.readInt();
        totalAmount = in.readDouble();
    }

    public BizSummary() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bizName);
        dest.writeInt(count);
        dest.writeDouble(totalAmount);
    }

    public static final Creator<BizSummary> CREATOR = new Creator<BizSummary>() {
        @Override
        public BizSummary createFromParcel(Parcel in) {
            return new BizSummary(in);
        }

        @Override
        public BizSummary[] newArray(int size) {
            return new BizSummary[size];
        }
    };
}
