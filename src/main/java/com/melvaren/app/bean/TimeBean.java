/*
 * Carries a begin time and an end time as two longs through a Parcelable. No relation between the
 * two is checked.
 */
package com.melvaren.app.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeBean implements Parcelable {

    public long beginTime;
    public long endTime;

    public TimeBean() {
    }

    public TimeBean(long beginTime, long endTime) {
        this.beginTime = beginTime;
        this.endTime = endTime;
    }

    /**
     * Reads beginTime before endTime, the order writeToParcel writes them, so the two values do
     * not swap.
     */
    protected TimeBean(Parcel in) {
        beginTime = in.readLong();
        endTime = in.readLong();
    }

    public static final Creator<TimeBean> CREATOR = new Creator<TimeBean>() {
        @Override
        public TimeBean createFromParcel(Parcel in) {
            return new TimeBean(in);
        }

        @Override
        public TimeBean[] newArray(int size) {
            return new TimeBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(beginTime);
        dest.writeLong(endTime);
    }
}
