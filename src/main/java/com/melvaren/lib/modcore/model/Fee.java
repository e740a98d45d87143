/*
 * Pairs a fee amount with the account it is charged to, given by UUID and name. The three fields
 * go into a Parcel as accountUUID, amount, accountName, and the Parcel constructor reads them back
 * in that same order.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商品费用实体
 */
public class Fee implements Parcelable, Cloneable {
    /**
     * 费用关联的账户
     */
    public String accountUUID = "";

    /**
     * 费用
     */
    public double amount = 0;

    /**
     * 费用关联的账户名
     */
    public String accountName = "";

    public Fee() {
    }

    protected Fee(Parcel in) {
        accountUUID = in.readString();
        amount = in.readDouble();
        accountName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.accountUUID);
        dest.writeDouble(this.amount);
        dest.writeString(this.accountName);
    }

    /**
     * Android finds this field by the name CREATOR to turn Parcels back into Fee objects or Fee
     * arrays.
     */
    public static final Creator<Fee> CREATOR = new Creator<Fee>() {
        @Override
        public Fee createFromParcel(Parcel in) {
            return new Fee(in);
        }

        @Override
        public Fee[] newArray(int size) {
            return new Fee[size];
        }
    };
}
