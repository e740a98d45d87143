/*
 * Pairs a contact with the balance of the stored-value card bound to it, so both travel together
 * in one Parcelable. Each part is written as a nested Parcelable and read back with its own class
 * loader. Setters and getters give plain access to the two references.
 */
package com.melvaren.app.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.StoredValueCardBalance;

/**
 * 描述：联系人绑定交易卡的余额
 */

public class ContactCardBalance implements Parcelable {

    /**
     * 联系人
     */
    private Contacts mContacts;
    /**
     * 交易卡信息
     */
    private StoredValueCardBalance mCardBalance;

    public void setContacts(Contacts contacts) {
        mContacts = contacts;
    }

    public void setCardBalance(StoredValueCardBalance cardBalance) {
        mCardBalance = cardBalance;
    }

    public Contacts getContacts() {
        return mContacts;
    }

    public StoredValueCardBalance getCardBalance() {
        return mCardBalance;
    }

    public ContactCardBalance() {
    }

    /**
     * Order must match writeToParcel: contact first, then card balance. readParcelable returns
     * null where null was written, so either part may come back null.
     */
    protected ContactCardBalance(Parcel in) {
        this.mContacts = in.readParcelable(Contacts.class.getClassLoader());
        this.mCardBalance = in.readParcelable(StoredValueCardBalance.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable also accepts null, writing a marker that readParcelable turns back into
        // null.
        dest.writeParcelable(this.mContacts, flags);
        dest.writeParcelable(this.mCardBalance, flags);
    }

    public static final Creator<ContactCardBalance> CREATOR = new Creator<ContactCardBalance>() {
        @Override
        public ContactCardBalance createFromParcel(Parcel source) {
            return new ContactCardBalance(source);
        }

        @Override
        public ContactCardBalance[] newArray(int size) {
            return new ContactCardBalance[size];
        }
    };

}
