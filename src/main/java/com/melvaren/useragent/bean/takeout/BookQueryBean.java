/*
 * Holds a shop's open status and opening time text, and moves them through a Parcel: writeToParcel
 * writes them and CREATOR rebuilds them via the protected constructor.
 */
package com.melvaren.useragent.bean.takeout;

import android.os.Parcel;
import android.os.Parcelable;

public class BookQueryBean implements Parcelable{
    public int openStatus;//店铺状态(0:暂停营业，1:正常营业)
    public String openTime;// 营业时间


    public BookQueryBean() {
    }

    protected BookQueryBean(Parcel in) {
        // The read order must match writeToParcel, with the int status first and then the time
        // string, which comes back null if null was written.
        this.openStatus = in.readInt();
        this.openTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.openStatus);
        dest.writeString(this.openTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BookQueryBean> CREATOR = new Creator<BookQueryBean>() {
        @Override
        public BookQueryBean createFromParcel(Parcel in) {
            return new BookQueryBean(in);
        }

        @Override
        public BookQueryBean[] newArray(int size) {
            return new BookQueryBean[size];
        }
    };
}
