/*
 * Carries one membership-card ledger entry, including a nested Contacts customer, through Android
 * Parcels. The parcel layout follows writeToParcel, not the field declaration order: payMethod and
 * operatorName go last, and the Parcel constructor mirrors that sequence. The customer is reached
 * through getCustomer and setCustomer rather than as a public field.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 会员卡流水
 */

public class CardManifest implements Parcelable {

    // 充值时的支付方式
    public String payMethod = "";
    // 操作人名称
    public String operatorName = "";

    // 会员卡流水uuid
    public String manifestID = "";
    // 会员卡流水金额
    public double amount = 0;
    // 会员卡流水类型
    public int manifestType;
    // 关联的会员卡uuid
    public String customUUID = "";
    // 会员卡流水时间
    public int manifestTimestamp;

    private Contacts customer = new Contacts();


    protected CardManifest(Parcel in) {
        manifestID = in.readString();
        amount = in.readDouble();
        manifestType = in.readInt();
        customUUID = in.readString();
        // Uses the Contacts class loader so the nested object's own CREATOR can be found. The
        // result is null if a null customer was written.
        customer = in.readParcelable(Contacts.class.getClassLoader());
        manifestTimestamp = in.readInt();
        payMethod = in.readString();
        operatorName = in.readString();
    }

    public static final Creator<CardManifest> CREATOR = new Creator<CardManifest>() {
        @Override
        public CardManifest createFromParcel(Parcel in) {
            return new CardManifest(in);
        }

        @Override
        public CardManifest[] newArray(int size) {
            return new CardManifest[size];
        }
    };

    public CardManifest() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(manifestID);
        dest.writeDouble(amount);
        dest.writeInt(manifestType);
        dest.writeString(customUUID);
        // Must stay in the same slot as the readParcelable call, between customUUID and
        // manifestTimestamp. Otherwise every later field is read from the wrong position.
        dest.writeParcelable(customer, flags);
        dest.writeInt(manifestTimestamp);
        dest.writeString(payMethod);
        dest.writeString(operatorName);
    }


    public Contacts getCustomer() {
        return customer;
    }

    public void setCustomer(Contacts customer) {
        this.customer = customer;
    }
}
