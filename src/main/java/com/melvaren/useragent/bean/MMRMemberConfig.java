/*
 * Carries a user's membership limits and an end time as a Parcelable; the no-arg constructor gives
 * zero and empty defaults, and the Parcel constructor rebuilds every field.
 */
package com.melvaren.useragent.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MMRMemberConfig implements Parcelable {

    public String userId;
    public int bookType;
    public int bookCount;
    public int actorCount;
    public int machineCount;
    public int storeCount;

    /**
     * Held as a long, unlike the string end time in MMRMember.
     */
    public long endTime;

    public MMRMemberConfig() {
        this.userId = "";
        this.bookType = 0;
        this.bookCount = 0;
        this.actorCount = 0;
        this.machineCount = 0;
        this.storeCount = 0;
        this.endTime = 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes: userId, the five ints from bookType to
     * storeCount, then endTime as a long. Reordering either side shifts every later value.
     */
    protected MMRMemberConfig(Parcel in) {
        userId = in.readString();
        bookType = in.readInt();
        bookCount = in.readInt();
        actorCount = in.readInt();
        machineCount = in.readInt();
        storeCount = in.readInt();
        endTime = in.readLong();
    }

    public static final Creator<MMRMemberConfig> CREATOR = new Creator<MMRMemberConfig>() {
        @Override
        public MMRMemberConfig createFromParcel(Parcel in) {
            return new MMRMemberConfig(in);
        }

        @Override
        public MMRMemberConfig[] newArray(int size) {
            return new MMRMemberConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeInt(bookType);
        dest.writeInt(bookCount);
        dest.writeInt(actorCount);
        dest.writeInt(machineCount);
        dest.writeInt(storeCount);
        dest.writeLong(endTime);
    }

}
