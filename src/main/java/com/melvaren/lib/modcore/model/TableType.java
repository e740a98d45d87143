/*
 * Holds a table type's long ID, type name and sort index, parceled as a long, a string and an int.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:桌台类型实体
 */

public class TableType implements Parcelable {

    /**
     * 桌台类型ID
     */
    public long typeID = 0;

    /**
     * 桌台类型
     */
    public String deskType = "";

    /**
     * 排列序号
     */
    public int sortIndex = 0;

    public TableType() {
    }

    /**
     * The read order mirrors writeToParcel; CREATOR calls this constructor, so a change to either
     * side must be made to both.
     */
    protected TableType( Parcel in ) {
        typeID = in.readLong();
        deskType = in.readString();
        sortIndex = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeLong(typeID);
        dest.writeString(deskType);
        dest.writeInt(sortIndex);
    }

    /**
     * newArray lets the Parcel code build arrays of TableType, as createTypedArray does when
     * reading a typed array.
     */
    public static final Creator<TableType> CREATOR = new Creator<TableType>() {
        @Override
        public TableType createFromParcel( Parcel in ) {
            return new TableType(in);
        }

        @Override
        public TableType[] newArray( int size ) {
            return new TableType[size];
        }
    };
}
