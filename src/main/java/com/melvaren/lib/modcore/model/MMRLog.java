/*
 * A log record pairing a member, an int time and a description, parcelled in that order. The
 * member travels through writeParcelable, so the reader passes BookMember's class loader to
 * rebuild it. Null fields round-trip as null.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 操作日志实体
 */
public class MMRLog implements Parcelable {

    public BookMember bookMember;
    public int time;
    public String desc;

    public MMRLog() {

    }

    /**
     * Private, so instances come from a parcel only through CREATOR.
     */
    private MMRLog(Parcel in) {
        bookMember = in.readParcelable(BookMember.class.getClassLoader());
        time = in.readInt();
        desc = in.readString();
    }

    public static final Creator<MMRLog> CREATOR = new Creator<MMRLog>() {
        @Override
        public MMRLog createFromParcel(Parcel in) {
            return new MMRLog(in);
        }

        @Override
        public MMRLog[] newArray(int size) {
            return new MMRLog[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(bookMember, flags);
        dest.writeInt(time);
        dest.writeString(desc);
    }
}
