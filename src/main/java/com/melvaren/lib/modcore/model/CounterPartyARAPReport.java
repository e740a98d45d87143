/*
 * Aggregates receivable and payable totals for customers or suppliers: all-time outstanding AR and
 * AP, plus this month's newly created and settled amounts. The six values are private and are
 * exposed through getters and setters. They cross Android Parcels as six doubles in a fixed order
 * shared by writeToParcel and the Parcel constructor.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 客户或供应商总计实体对象
 */

public class CounterPartyARAPReport implements Parcelable {

    // 累计尚未收回的金额
    private double totalARAmount = 0;
    // 累计尚未支出的金额
    private double totalAPAmount = 0;
    // 本月产生的应收金额
    private double thisMonthARAmountNew = 0;
    // 本月收回的金额
    private double thisMonthARAmountPayed = 0;
    // 本月产生的应付账款
    private double thisMonthAPAmountNew = 0;
    // 本月支付的金额
    private double thisMonthAPAmountPayed = 0;

    /**
     * Leaves every amount at zero until the setters are called.
     */
    public CounterPartyARAPReport() {
    }

    /**
     * The parcel order puts totalAPAmount before totalARAmount, the reverse of the field
     * declarations. Because all six values are doubles, a mismatch here would not throw; it would
     * silently swap the AP and AR totals.
     */
    protected CounterPartyARAPReport(Parcel in) {
        totalAPAmount = in.readDouble();
        totalARAmount = in.readDouble();
        thisMonthARAmountNew = in.readDouble();
        thisMonthARAmountPayed = in.readDouble();
        thisMonthAPAmountNew = in.readDouble();
        thisMonthAPAmountPayed = in.readDouble();
    }

    public static final Creator<CounterPartyARAPReport> CREATOR = new Creator<CounterPartyARAPReport>() {
        @Override
        public CounterPartyARAPReport createFromParcel(Parcel in) {
            return new CounterPartyARAPReport(in);
        }

        @Override
        public CounterPartyARAPReport[] newArray(int size) {
            return new CounterPartyARAPReport[size];
        }
    };

    public double getThisMonthAPAmountNew() {
        return thisMonthAPAmountNew;
    }

    public double getThisMonthAPAmountPayed() {
        return thisMonthAPAmountPayed;
    }

    public double getThisMonthARAmountNew() {
        return thisMonthARAmountNew;
    }

    public double getThisMonthARAmountPayed() {
        return thisMonthARAmountPayed;
    }

    public double getTotalAPAmount() {
        return totalAPAmount;
    }

    public double getTotalARAmount() {
        return totalARAmount;
    }

    public void setThisMonthAPAmountNew(double thisMonthAPAmountNew) {
        this.thisMonthAPAmountNew = thisMonthAPAmountNew;
    }

    public void setThisMonthAPAmountPayed(double thisMonthAPAmountPayed) {
        this.thisMonthAPAmountPayed = thisMonthAPAmountPayed;
    }

    public void setThisMonthARAmountNew(double thisMonthARAmountNew) {
        this.thisMonthARAmountNew = thisMonthARAmountNew;
    }

    public void setThisMonthARAmountPayed(double thisMonthARAmountPayed) {
        this.thisMonthARAmountPayed = thisMonthARAmountPayed;
    }

    public void setTotalAPAmount(double totalAPAmount) {
        this.totalAPAmount = totalAPAmount;
    }

    public void setTotalARAmount(double totalARAmount) {
        this.totalARAmount = totalARAmount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this sequence identical to the constructor's reads. For example, if the writer put
        // AR first while the reader still took AP first, a report with 100 receivable and 40
        // payable would arrive as 40 receivable and 100 payable.
        dest.writeDouble(totalAPAmount);
        dest.writeDouble(totalARAmount);
        dest.writeDouble(thisMonthARAmountNew);
        dest.writeDouble(thisMonthARAmountPayed);
        dest.writeDouble(thisMonthAPAmountNew);
        dest.writeDouble(thisMonthAPAmountPayed);
    }
}
