/*
 * A Parcelable record of one account ledger entry: document id, time and type, description,
 * amount, counterparty, operator and memo. All fields are public and default to empty or zero.
 * Parceling writes and reads them in a single fixed order.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 账户台账
 */
public class AccountTransaction implements Parcelable {
    /** 单据编号 */
    public String manifestId = "";
    /** 单据生成时间(unix时间戳) */
    public int manifestTime = 0;
    /** 单据类别 */
    public int manifestType = 0;
    /** 单据描述 */
    public String description = "";
    /** 涉及金额 */
    public double amount = 0;
    /** 供应商/客户 */
    public String counterPartyUUID = "";
    /** 操作人员的id */
    public long operatorID = 0L;
    /** 备注 */
    public String memo = "";

    /**
     * Reads follow writeToParcel's order exactly: string, int, int, string, double, string, long,
     * string. Changing one side alone misaligns every later field.
     */
    protected AccountTransaction(Parcel in) {
        manifestId = in.readString();
        manifestTime = in.readInt();
        manifestType = in.readInt();
        description = in.readString();
        amount = in.readDouble();
        counterPartyUUID = in.readString();
        // operatorID is a long, so it needs readLong; reading an int here would shift the memo
        // that follows.
        operatorID = in.readLong();
        memo = in.readString();
    }

    public AccountTransaction() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(manifestId);
        dest.writeInt(manifestTime);
        dest.writeInt(manifestType);
        dest.writeString(description);
        dest.writeDouble(amount);
        dest.writeString(counterPartyUUID);
        dest.writeLong(operatorID);
        dest.writeString(memo);
    }

    /**
     * Used by Android to rebuild AccountTransaction objects and arrays from a Parcel.
     */
    public static final Creator<AccountTransaction> CREATOR = new Creator<AccountTransaction>() {
        @Override
        public AccountTransaction createFromParcel(Parcel in) {
            return new AccountTransaction(in);
        }

        @Override
        public AccountTransaction[] newArray(int size) {
            return new AccountTransaction[size];
        }
    };
}
