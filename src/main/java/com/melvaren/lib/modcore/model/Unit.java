/*
 * Describes a unit of measure by its name, memo, property string, identifier, sort position and
 * number of decimal digits. It passes between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor handle the six fields in the same order. getId derives an integer
 * from uuid alone, so two units with the same uuid share an id whatever their other fields hold.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 计量单位
 */
public class Unit implements Parcelable{

    // 小数位数
    private int decimalDigits = 0;
    // 名称或者描述
    private String name = "";
    // 备注
    private String memo = "";
    // 属性(字符串型数据结构)
    private String property = "";
    // 唯一标识符
    private String uuid = "";
    // 排序索引
    private int sortIndex = 0;

    public Unit() {
    }

    /**
     * Reads two ints and four strings in the order writeToParcel writes them. Reordering only one
     * side would misassign values, for example putting the memo into name.
     */
    protected Unit(Parcel in) {
        decimalDigits = in.readInt();
        name = in.readString();
        memo = in.readString();
        property = in.readString();
        uuid = in.readString();
        sortIndex = in.readInt();
    }

    /**
     * Required by the Parcelable contract: createFromParcel rebuilds one unit, and newArray
     * allocates an array of nulls.
     */
    public static final Creator<Unit> CREATOR = new Creator<Unit>() {
        @Override
        public Unit createFromParcel(Parcel in) {
            return new Unit(in);
        }

        @Override
        public Unit[] newArray(int size) {
            return new Unit[size];
        }
    };

    /**
     * Hashes only uuid, so units that have not been given a uuid all share the same id. A null
     * uuid, possible after setUuid(null) or after reading a parcel that carried null, makes this
     * throw NullPointerException.
     */
    public int getId() {
        return uuid.hashCode();
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public String getMemo() {
        return memo;
    }

    public String getName() {
        return name;
    }

    public String getProperty() {
        return property;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public String getUuid() {
        return uuid;
    }

    public void setDecimalDigits(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(decimalDigits);
        dest.writeString(name);
        dest.writeString(memo);
        dest.writeString(property);
        dest.writeString(uuid);
        dest.writeInt(sortIndex);
    }
}
