/*
 * Bundles the filters for a manifest search into one Parcelable: text, a date range, a time-of-day
 * window, an operator, an amount range and five sets of integer codes. The no-argument constructor
 * sets neutral defaults. The Parcel constructor and writeToParcel move the same thirteen fields in
 * one fixed order, so the two must be edited together.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 单据筛选条件
 */
public class ManifestCondition implements Parcelable {
    /**
     * Payment account codes 0 through 6. No code in this class reads them.
     */
    public static final int PAYMENT_CASH_RMB_ACCOUNT = 0;
    public static final int PAYMENT_CREDIT_BUYING_ACCOUNT = 1;
    public static final int PAYMENT_CREDIT_SALE_ACCOUNT = 2;
    public static final int PAYMENT_WEIXIN_PAY_ACCOUNT = 3;
    public static final int PAYMENT_ALI_PAY_ACCOUNT = 4;
    public static final int PAYMENT_STOREDCARD_PAY_ACCOUNT = 5;
    public static final int PAYMENT_PRE_INSERT_ACCOUNT = 6;

    public String searchText;
    public long beginDateTime;
    public long endDateTime;
    public long beginTimeOfDay;
    public long endTimeOfDay;
    public long operatorId;
    public double minAmount;
    public double maxAmount;
    public int[] manifestTypes;
    public int[] paymentAccounts;
    public int[] settleStatuses;
    public int[] thirdPartTypes;
    public int[] orderStatus;

    protected ManifestCondition(Parcel in) {
        this.searchText = in.readString();
        this.beginDateTime = in.readLong();
        this.endDateTime = in.readLong();
        this.beginTimeOfDay = in.readLong();
        this.endTimeOfDay = in.readLong();
        this.operatorId = in.readLong();
        this.minAmount = in.readDouble();
        this.maxAmount = in.readDouble();
        // createIntArray reads a length prefix and then that many ints. An array written as null
        // comes back as null, not as an empty array.
        this.manifestTypes = in.createIntArray();
        this.paymentAccounts = in.createIntArray();
        this.settleStatuses = in.createIntArray();
        this.thirdPartTypes = in.createIntArray();
        this.orderStatus = in.createIntArray();
    }

    public ManifestCondition() {
        searchText = "";
        beginDateTime = 0L;
        endDateTime = 0L;
        beginTimeOfDay = 0L;
        endTimeOfDay = 0L;
        operatorId = 0L;
        minAmount = 0.0;
        maxAmount = 0.0;
        // Filter arrays start empty rather than null, so a default condition round-trips through a
        // Parcel as empty arrays.
        manifestTypes = new int[]{};
        paymentAccounts = new int[]{};
        settleStatuses = new int[]{};
        // Unlike the other filter arrays, thirdPartTypes starts with one element holding 0, not
        // empty.
        thirdPartTypes = new int[]{0};
        orderStatus = new int[]{};
    }

    public static final Creator<ManifestCondition> CREATOR = new Creator<ManifestCondition>() {
        @Override
        public ManifestCondition createFromParcel(Parcel source) {
            return new ManifestCondition(source);
        }

        @Override
        public ManifestCondition[] newArray(int size) {
            return new ManifestCondition[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.searchText);
        dest.writeLong(this.beginDateTime);
        dest.writeLong(this.endDateTime);
        dest.writeLong(this.beginTimeOfDay);
        dest.writeLong(this.endTimeOfDay);
        dest.writeLong(this.operatorId);
        dest.writeDouble(this.minAmount);
        dest.writeDouble(this.maxAmount);
        dest.writeIntArray(this.manifestTypes);
        dest.writeIntArray(this.paymentAccounts);
        dest.writeIntArray(this.settleStatuses);
        dest.writeIntArray(this.thirdPartTypes);
        dest.writeIntArray(this.orderStatus);
    }
}
