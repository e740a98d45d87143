/*
 * Reports one book member's order count, sales amount and commission. It is parcelled with the
 * nested BookMember first, followed by the int and the two doubles.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 成员报表
 */
public class BookMemberReport implements Parcelable {
    /** 成员 */
    public BookMember bookMember;
    /** 成员下的订单数量 */
    public int orderCount;
    /** 成员下的订单销售额 */
    public double saleAmount;
    /** 成员下订单产生的佣金 */
    public double commissionAmount;

    /**
     * bookMember has no default, so it stays null until it is set.
     */
    public BookMemberReport() {
    }

    protected BookMemberReport(Parcel in) {
        // Reads the nested BookMember with its own class loader; a null member written by
        // writeParcelable reads back as null.
        bookMember = in.readParcelable(BookMember.class.getClassLoader());
        orderCount = in.readInt();
        saleAmount = in.readDouble();
        commissionAmount = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written first, so it must stay the first read in the Parcel constructor.
        dest.writeParcelable(bookMember, flags);
        dest.writeInt(orderCount);
        dest.writeDouble(saleAmount);
        dest.writeDouble(commissionAmount);
    }

    public static final Creator<BookMemberReport> CREATOR = new Creator<BookMemberReport>() {
        @Override
        public BookMemberReport createFromParcel(Parcel in) {
            return new BookMemberReport(in);
        }

        @Override
        public BookMemberReport[] newArray(int size) {
            return new BookMemberReport[size];
        }
    };
}
