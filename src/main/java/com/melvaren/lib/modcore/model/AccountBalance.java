/*
 * Holds one account's opening or closing balance, along with its name, UUID, code and parent
 * account. It implements Parcelable so it can travel inside Android Parcels. writeToParcel writes
 * five strings and then a double. The Parcel constructor reads the same fields in the same order,
 * and CREATOR calls that constructor when unparcelling.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 科目的期初期末余额
 */
public class AccountBalance implements Parcelable {

    /** 科目名称 */
    private String accountName = "";
    /** 科目的UUID */
    private String accountUUID = "";
    /** 父科目名称 */
    private String accountParentName = "";
    /** 父科目的UUID */
    private String accountParentUUID = "";
    /** 科目代码 */
    public String accountCode = "";
    /** 期初期末余额 */
    private double balance;

    public AccountBalance() {
    }

    /**
     * The read order must match writeToParcel exactly: five strings, then the double. Reordering
     * either side shifts every later field. A null string that was written reads back as null,
     * even though the field defaults are empty strings.
     */
    protected AccountBalance(Parcel in) {
        accountName = in.readString();
        accountUUID = in.readString();
        accountParentName = in.readString();
        accountParentUUID = in.readString();
        // accountCode is a public field with no getter or setter, but it is still carried through
        // the Parcel.
        accountCode = in.readString();
        balance = in.readDouble();
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountParentName() {
        return accountParentName;
    }

    public String getAccountParentUUID() {
        return accountParentUUID;
    }

    public String getAccountUUID() {
        return accountUUID;
    }

    public double getBalance() {
        return balance;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountParentName(String accountParentName) {
        this.accountParentName = accountParentName;
    }

    public void setAccountParentUUID(String accountParentUUID) {
        this.accountParentUUID = accountParentUUID;
    }

    public void setAccountUUID(String accountUUID) {
        this.accountUUID = accountUUID;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    @Override
    public int describeContents() {
        // Zero means the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountName);
        dest.writeString(accountUUID);
        dest.writeString(accountParentName);
        dest.writeString(accountParentUUID);
        dest.writeString(accountCode);
        dest.writeDouble(balance);
    }

    /**
     * Parcelable needs this static CREATOR to rebuild AccountBalance objects and arrays from a
     * Parcel.
     */
    public static final Creator<AccountBalance> CREATOR = new Creator<AccountBalance>() {
        @Override
        public AccountBalance createFromParcel(Parcel in) {
            return new AccountBalance(in);
        }

        @Override
        public AccountBalance[] newArray(int size) {
            return new AccountBalance[size];
        }
    };
}
