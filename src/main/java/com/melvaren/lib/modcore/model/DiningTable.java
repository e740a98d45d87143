/*
 * Describes a dining table: its id, name, memo, sort position, and the type and region it belongs
 * to. The type and region names are carried alongside their ids so the table can be shown without
 * a further lookup. The class passes between Android components as a Parcel, with eight fields
 * written and read in a fixed order.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 餐桌
 */
public class DiningTable implements Parcelable {

    /**
     * 餐桌标识
     */
    public long tableID = 0L;

    /**
     * 餐桌名称
     */
    public String tableName = "";

    /**
     * 备注
     */
    public String memo = "";

    /**
     * 关联的餐桌类型ID
     */
    public long typeID = 0L;

    /**
     * 排序字段
     */
    public int sortIndex = 0;

    /**
     * 关联的餐桌区域
     */
    public long regionID = 0L;

    /**
     * 餐桌类型名
     */
    public String typeName = "";

    /**
     * 餐桌区域名
     */
    public String regionName = "";

    public DiningTable() {
    }

    /**
     * Reads a long, two strings, a long, an int, a long and two strings, mirroring writeToParcel.
     * The longs and the int differ in size, so any mismatch misreads everything after it.
     */
    protected DiningTable(Parcel in) {
        tableID = in.readLong();
        tableName = in.readString();
        memo = in.readString();
        typeID = in.readLong();
        sortIndex = in.readInt();
        regionID = in.readLong();
        typeName = in.readString();
        regionName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.tableID);
        dest.writeString(this.tableName);
        dest.writeString(this.memo);
        dest.writeLong(this.typeID);
        dest.writeInt(this.sortIndex);
        dest.writeLong(this.regionID);
        dest.writeString(this.typeName);
        dest.writeString(this.regionName);
    }

    /**
     * CREATOR is the name Android looks up to rebuild DiningTable objects and typed arrays from a
     * Parcel.
     */
    public static final Creator<DiningTable> CREATOR = new Creator<DiningTable>() {
        @Override
        public DiningTable createFromParcel(Parcel in) {
            return new DiningTable(in);
        }

        @Override
        public DiningTable[] newArray(int size) {
            return new DiningTable[size];
        }
    };

}
