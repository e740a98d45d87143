/*
 * Summarises what one trading counterparty still owes — its UUID, unpaid balance and number of
 * unpaid documents — and carries it through Android Parcels.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 来往应收未收对象
 */

public class CounterPartyARAP implements Parcelable {

    // 交易对象唯一标识
    public String counterPartyUUID = "";
    // 未收余额
    public double amount = 0;
    // 此交易对象未收总单量
    public int manifestCount;


    /**
     * Reads UUID, amount and manifestCount in the same order writeToParcel writes them.
     */
    protected CounterPartyARAP(Parcel in) {
        counterPartyUUID = in.readString();
        amount = in.readDouble();
        manifestCount = in.readInt();
    }

    public static final Creator<CounterPartyARAP> CREATOR = new Creator<CounterPartyARAP>() {
        @Override
        public CounterPartyARAP createFromParcel(Parcel in) {
            return new CounterPartyARAP(in);
        }

        @Override
        public CounterPartyARAP[] newArray(int size) {
            return new CounterPartyARAP[size];
        }
    };

    public CounterPartyARAP() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * amount and counterPartyUUID are also public fields, so these getters and setters are one of
     * two routes to the same values. manifestCount has no accessor and is read through its field.
     */
    public double getAmount() {
        return amount;
    }

    public String getCounterPartyUUID() {
        return counterPartyUUID;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCounterPartyUUID(String counterPartyUUID) {
        this.counterPartyUUID = counterPartyUUID;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(counterPartyUUID);
        dest.writeDouble(amount);
        dest.writeInt(manifestCount);
    }
}
