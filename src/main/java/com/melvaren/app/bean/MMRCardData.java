/*
 * Carries five numeric card fields as a Parcelable. startTime is the only int; the other fields
 * are longs.
 */
package com.melvaren.app.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MMRCardData implements Parcelable {

    public long cardNo = 0;
    public int startTime = 0;
    public long bookId = 0;
    public long cellphone = 0;
    public long userId = 0;

    public MMRCardData() {
    }

    /**
     * Each read must use the same type and order as writeToParcel: long, int, long, long, long.
     * Reading startTime as a long would misalign every field after it.
     */
    protected MMRCardData(Parcel in) {
        cardNo = in.readLong();
        startTime = in.readInt();
        bookId = in.readLong();
        cellphone = in.readLong();
        userId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(cardNo);
        dest.writeInt(startTime);
        dest.writeLong(bookId);
        dest.writeLong(cellphone);
        dest.writeLong(userId);
    }

    public static final Creator<MMRCardData> CREATOR = new Creator<MMRCardData>() {
        @Override
        public MMRCardData createFromParcel(Parcel in) {
            return new MMRCardData(in);
        }

        @Override
        public MMRCardData[] newArray(int size) {
            return new MMRCardData[size];
        }
    };
}
