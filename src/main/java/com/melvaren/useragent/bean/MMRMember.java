/*
 * Holds a user's membership record as a Parcelable, but only status and endTime cross the parcel,
 * and writeToParcel and the Parcel constructor must keep them in the same order.
 */
package com.melvaren.useragent.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MMRMember implements Parcelable {

    public String userId = "";
    public int level = 1;
    /**
     * Starts as STATUS_HASNT_PURCHASE, so a fresh object reads as never purchased rather than
     * normal or expired.
     */
    public int status = STATUS_HASNT_PURCHASE;
    public String endTime = "";
    public long endTimestamp = 0;

    /** 已过期 */
    public static final int STATUS_EXPIRED = -1;
    /** 正常 */
    public static final int STATUS_NORMAL = 0;
    /** 未开通 */
    public static final int STATUS_HASNT_PURCHASE = -2;

    public MMRMember() {
    }

    /**
     * Reads status, then endTime, the order writeToParcel writes them; userId, level and
     * endTimestamp keep their field defaults.
     */
    protected MMRMember(Parcel in) {
        status = in.readInt();
        endTime = in.readString();
    }

    public static final Creator<MMRMember> CREATOR = new Creator<MMRMember>() {
        @Override
        public MMRMember createFromParcel(Parcel in) {
            return new MMRMember(in);
        }

        @Override
        public MMRMember[] newArray(int size) {
            return new MMRMember[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeString(endTime);
    }

}
