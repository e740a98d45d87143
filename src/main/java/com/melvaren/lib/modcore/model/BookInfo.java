package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 账本(店铺)基本信息
 */
public class BookInfo implements Parcelable {

    // 账本名称
    public String bookName = "";
    // 地址
    public String bookAddress = "";
    // 行业类型
    public String bookType = "";
    // 允许负库存
    public boolean enableNegativeInventory = false;
    // 店铺图片
    public String shopImageName = "";
    // 库存上限提醒
    public boolean alertHighInventory = false;
    // 库存下限提醒
    public boolean alertLowInventory = false;
    // 库存上限
    public double highInventoryValue = 0;
    // 库存下限
    public double lowInventoryValue = 0;
    // 账本状态
    public int bookStatus = 0;
    // 电话
    public String telephone = "";
    // 公告
    public String announcement = "";
    // 营业时间
    public String bizHours = "";
    // 店铺模式
    public int shopMode = 0;

    public BookInfo() {
    }

    protected BookInfo(Parcel in) {
        bookName = in.readString();
        bookAddress = in.readString();
        bookType = in.readString();
        enableNegativeInventory = in.readByte() != 0;
        shopImageName = in.readString();
        alertHighInventory = in.readByte() != 0;
        alertLowInventory = in.readByte() != 0;
        highInventoryValue = in.readDouble();
        lowInventoryValue = in.readDouble();
        bookStatus = in.readInt();
        telephone = in.readString();
        announcement = in.readString();
        bizHours = in.readString();
        shopMode = in.readInt();
    }

    public static final Creator<BookInfo> CREATOR = new Creator<BookInfo>() {
        @Override
        public BookInfo createFromParcel(Parcel in) {
            return new BookInfo(in);
        }

        @Override
        public BookInfo[] newArray(int size) {
            return new BookInfo[size];
        }
    };

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBookAddress() {
        return bookAddress;
    }

    public void setBookAddress(String bookAddress) {
        this.bookAddress = bookAddress;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public boolean isEnableNegativeInventory() {
        return enableNegativeInventory;
    }

    public String getShopImageName() {
        return shopImageName;
    }

    public boolean isAlertHighInventory() {
        return alertHighInventory;
    }

    public boolean isAlertLowInventory() {
        return alertLowInventory;
    }

    public double getHighInventoryValue() {
        return highInventoryValue;
    }

    public double getLowInventoryValue() {
        return lowInventoryValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bookName);
        dest.writeString(bookAddress);
        dest.writeString(bookType);
        dest.writeByte((byte) (enableNegativeInventory ? 1 : 0));
        dest.writeString(shopImageName);
        dest.writeByte((byte) (alertHighInventory ? 1 : 0));
        dest.writeByte((byte) (alertLowInventory ? 1 : 0));
        dest.writeDouble(highInventoryValue);
        dest.writeDouble(lowInventoryValue);
        dest.writeInt(bookStatus);
        dest.writeString(telephone);
        dest.writeString(announcement);
        dest.writeString(bizHours);
        dest.writeInt(shopMode);
    }
}
