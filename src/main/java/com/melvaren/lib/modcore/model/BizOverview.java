/*
 * Carries summary sales figures: amount shipped, amount received, gross profit, document count and
 * new-customer count. Parceling writes the three doubles and then the two ints.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 业务总概览
 */
public class BizOverview implements Parcelable {
    /** 销售额 */
    public double shipmentAmount;
    /** 销售收款 */
    public double receivedAmount;
    /** 销售利润 */
    public double grossProfit;

    /** 销售单据数量 */
    public int manifestCount;
    /** 新增客户 */
    public int customerCount;

    /**
     * Reads three doubles and then two ints, mirroring writeToParcel; reordering either side
     * corrupts the values.
     */
    protected BizOverview(Parcel in) {
        shipmentAmount = in.readDouble();
        receivedAmount = in.readDouble();
        grossProfit = in.readDouble();
        manifestCount = in.readInt();
        customerCount = in.readInt();
    }

    public BizOverview() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(shipmentAmount);
        dest.writeDouble(receivedAmount);
        dest.writeDouble(grossProfit);
        dest.writeInt(manifestCount);
        dest.writeInt(customerCount);
    }

    /**
     * Lets Android rebuild BizOverview objects and arrays from a Parcel.
     */
    public static final Creator<BizOverview> CREATOR = new Creator<BizOverview>() {
        @Override
        public BizOverview createFromParcel(Parcel in) {
            return new BizOverview(in);
        }

        @Override
        public BizOverview[] newArray(int size) {
            return new BizOverview[size];
        }
    };
}
