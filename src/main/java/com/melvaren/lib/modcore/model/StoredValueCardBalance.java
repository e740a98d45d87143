/*
 * Holds the stored-value card totals for one card holder: the holder's name and UUID, the total
 * amount stored and the total amount spent, parceled in that order. The two totals are kept as
 * separate fields, and no remaining-balance field is stored.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:储值卡余额实体表
 */

public class StoredValueCardBalance implements Parcelable {

    /**
     * 持卡人名称
     */
    public String ownerName = "";

    /**
     * 持卡人UUID
     */
    public String ownerUUID = "";

    /**
     * 总储值金额
     */
    public double incomeBalance = 0;

    /**
     * 总消费金额
     */
    public double outcomeBalance = 0;

    public StoredValueCardBalance() {
    }

    /**
     * Reads two strings and then two doubles, matching writeToParcel; the two doubles are told
     * apart only by position, so swapping them on one side would exchange the stored and spent
     * totals.
     */
    protected StoredValueCardBalance( Parcel in ) {
        ownerName = in.readString();
        ownerUUID = in.readString();
        incomeBalance = in.readDouble();
        outcomeBalance = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString(ownerName);
        dest.writeString(ownerUUID);
        dest.writeDouble(incomeBalance);
        dest.writeDouble(outcomeBalance);
    }

    public static final Creator<StoredValueCardBalance> CREATOR = new Creator<StoredValueCardBalance>() {
        @Override
        public StoredValueCardBalance createFromParcel( Parcel in ) {
            return new StoredValueCardBalance(in);
        }

        @Override
        public StoredValueCardBalance[] newArray( int size ) {
            return new StoredValueCardBalance[size];
        }
    };
}
