package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 仓库
 */
public class Warehouse implements Parcelable {

    // 仓库ID
    public long warehouseID = 0;
    // 仓库名称
    public String warehouseName = "";
    // 仓库地址
    public String warehouseAddr = "";
    // 联系人UUID
    public String contactUUID = "";
    // 备注
    public String warehouseRemarks = "";
    // 仓库状态
    public int warehouseStatus = 0;

    public Warehouse() {
    }

    protected Warehouse(Parcel in) {
        warehouseID = in.readLong();
        warehouseName = in.readString();
        warehouseAddr = in.readString();
        contactUUID = in.readString();
        warehouseRemarks = in.readString();
        warehouseStatus = in.readInt();
    }

    public static final Creator<Warehouse> CREATOR = new Creator<Warehouse>() {
        @Override
        public Warehouse createFromParcel(Parcel in) {
            return new Warehouse(in);
        }

        @Override
        public Warehouse[] newArray(int size) {
            return new Warehouse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(warehouseID);
        dest.writeString(warehouseName);
        dest.writeString(warehouseAddr);
        dest.writeString(contactUUID);
        dest.writeString(warehouseRemarks);
        dest.writeInt(warehouseStatus);
    }
}
