/*
 * Records one payment method used on an order as a Parcelable: its UUID, code, display name and
 * amount. equals identifies a payment by paymentUUID alone.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 付款信息
 */
public class Payment implements Parcelable {

    public String paymentUUID;
    public String paymentCode;
    public String paymentName;
    public double amount;

    /**
     * Reads three strings and then the amount, matching writeToParcel's order.
     */
    protected Payment(Parcel in) {
        this.paymentUUID = in.readString();
        this.paymentCode = in.readString();
        this.paymentName = in.readString();
        this.amount = in.readDouble();
    }

    public static final Creator<Payment> CREATOR = new Creator<Payment>() {
        @Override
        public Payment createFromParcel(Parcel in) {
            return new Payment(in);
        }

        @Override
        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };

    public Payment() {
        this.paymentUUID = "";
        this.paymentCode = "";
        this.paymentName = "";
        this.amount = 0.0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.paymentUUID);
        dest.writeString(this.paymentCode);
        dest.writeString(this.paymentName);
        dest.writeDouble(this.amount);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Payment) {
            // Code, name and amount are ignored, so two entries with the same paymentUUID and
            // different amounts are equal.
            return ((Payment) o).paymentUUID.equals(this.paymentUUID);
        }
        else {
            return false;
        }
    }
}
