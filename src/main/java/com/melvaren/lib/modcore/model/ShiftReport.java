/*
 * Holds a shift handover summary: the day's handover record count, the cash balance, and the count
 * and total of cash and of online payments, all primitive fields. It parcels the six fields in
 * declaration order, alternating int and double, and the Parcel constructor, placed after
 * writeToParcel, reads them back in the same order.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:交班信息实体
 */

public class ShiftReport implements Parcelable, Cloneable {
    /**
     * 当日的交班记录数
     */
    public int todayManifestCount = 0;

    /**
     * 现金结余
     */
    public double cashBoxBalance = 0.0d;

    /**
     * 现金支付记录数
     */
    public int countOfCashBox = 0;

    /**
     * 现金支付总金额
     */
    public double amountOfCashBox = 0.0d;

    /**
     * 在线支付记录数
     */
    public int countOfPayOnline = 0;

    /**
     * 在线支付总金额
     */
    public double amountOfPayOnline = 0.0d;

    public ShiftReport(){}

    /**
     * super.clone copies every field, and since all six are primitives the copy shares nothing
     * with the original; the method is protected, so only this class, its subclasses and its
     * package can call it.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.todayManifestCount);
        dest.writeDouble(this.cashBoxBalance);
        dest.writeInt(this.countOfCashBox);
        dest.writeDouble(this.amountOfCashBox);
        dest.writeInt(this.countOfPayOnline);
        dest.writeDouble(this.amountOfPayOnline);
    }

    protected ShiftReport(Parcel in) {
        this.todayManifestCount = in.readInt();
        this.cashBoxBalance = in.readDouble();
        this.countOfCashBox = in.readInt();
        this.amountOfCashBox = in.readDouble();
        this.countOfPayOnline = in.readInt();
        this.amountOfPayOnline = in.readDouble();
    }

    public static final Creator<ShiftReport> CREATOR = new Creator<ShiftReport>() {
        @Override
        public ShiftReport createFromParcel(Parcel source) {
            return new ShiftReport(source);
        }

        @Override
        public ShiftReport[] newArray(int size) {
            return new ShiftReport[size];
        }
    };
}
