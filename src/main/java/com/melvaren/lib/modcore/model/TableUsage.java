package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:桌台使用(开台)记录
 */
public class TableUsage implements Parcelable {

    /**
     * 桌台ID
     */
    public long tableID = 0;

    /**
     * 桌台名称
     */
    public String tableName = "";

    /**
     * 区域名称
     */
    public String regionName = "";

    /**
     * 货单号
     */
    public String orderID = "";

    /**
     * 就餐人数
     */
    public int numOfCustomer = 0;

    /**
     * 操作员ID
     */
    public long operatorID = 0;

    /**
     * 开餐时间(秒)
     */
    public int diningBeginTime = 0;

    /**
     * 结束时间(秒)，0为尚在就餐
     */
    public int diningEndTime = 0;

    public TableUsage() {
    }

    protected TableUsage(Parcel in) {
        tableID = in.readLong();
        tableName = in.readString();
        regionName = in.readString();
        orderID = in.readString();
        numOfCustomer = in.readInt();
        operatorID = in.readLong();
        diningBeginTime = in.readInt();
        diningEndTime = in.readInt();
    }

    public static final Creator<TableUsage> CREATOR = new Creator<TableUsage>() {
        @Override
        public TableUsage createFromParcel(Parcel in) {
            return new TableUsage(in);
        }

        @Override
        public TableUsage[] newArray(int size) {
            return new TableUsage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(tableID);
        dest.writeString(tableName);
        dest.writeString(regionName);
        dest.writeString(orderID);
        dest.writeInt(numOfCustomer);
        dest.writeLong(operatorID);
        dest.writeInt(diningBeginTime);
        dest.writeInt(diningEndTime);
    }
}
