/*
 * Records one change to a balance: the amount that changed, the document type that caused it, and
 * the document timestamp. Getters and setters expose these private fields. Parceling writes
 * amount, type and time in that order, and the Parcel constructor reads them back the same way.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商品科目余额的变化记录
 */
public class BalanceChangeRecord implements Parcelable {
    /** 变化的金额 */
    private double amount = 0.0;

    /** 交易类型 */
    private int manifestType = 0;

    /** 交易时间戳 */
    private int manifestTime = 0;

    //region constructor

    public BalanceChangeRecord() {

    }

    /**
     * The order is double, int, int. manifestType and manifestTime are both ints, so swapping
     * their reads would fail silently, with each value landing in the other field.
     */
    protected BalanceChangeRecord(Parcel in) {
        amount = in.readDouble();
        manifestType = in.readInt();
        manifestTime = in.readInt();
    }

    //endregion

    //region getter and setter

    /**
     * 获取发生交易的时间戳
     */
    public int getManifestTime() {
        return manifestTime;
    }

    /**
     * 获取交易的类型
     */
    public int getManifestType() {
        return manifestType;
    }

    /**
     * 获取变化的金额
     */
    public double getAmount() {
        return amount;
    }

    public void setManifestType(int manifestType) {
        this.manifestType = manifestType;
    }

    public void setManifestTime(int manifestTime) {
        this.manifestTime = manifestTime;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    //endregion

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor; any field added here must be read there
        // at the same position.
        dest.writeDouble(amount);
        dest.writeInt(manifestType);
        dest.writeInt(manifestTime);
    }

    /**
     * Needed by Parcelable to rebuild BalanceChangeRecord objects and arrays from a Parcel.
     */
    public static final Creator<BalanceChangeRecord> CREATOR = new Creator<BalanceChangeRecord>() {
        @Override
        public BalanceChangeRecord createFromParcel(Parcel in) {
            return new BalanceChangeRecord(in);
        }

        @Override
        public BalanceChangeRecord[] newArray(int size) {
            return new BalanceChangeRecord[size];
        }
    };
}
