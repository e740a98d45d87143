/*
 * Holds a table region's long ID, name and sort index, and carries them across a Parcel as a long,
 * a string and an int in that order.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:区域标识实体
 */

public class TableRegion implements Parcelable {

    /**
     * 区域标识ID
     */
    public long regionID = 0;

    /**
     * 区域标识名称
     */
    public String regionName = "";

    /**
     * 排列序号
     */
    public int sortIndex = 0;

    public TableRegion() {
    }

    /**
     * Must read the same long, string and int sequence that writeToParcel writes, or every later
     * field is read from the wrong position.
     */
    protected TableRegion( Parcel in ) {
        regionID = in.readLong();
        regionName = in.readString();
        sortIndex = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeLong(regionID);
        dest.writeString(regionName);
        dest.writeInt(sortIndex);
    }

    public static final Creator<TableRegion> CREATOR = new Creator<TableRegion>() {
        @Override
        public TableRegion createFromParcel( Parcel in ) {
            return new TableRegion(in);
        }

        @Override
        public TableRegion[] newArray( int size ) {
            return new TableRegion[size];
        }
    };
}
