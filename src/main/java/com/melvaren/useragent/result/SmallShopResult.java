package com.melvaren.useragent.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 微店请求结果
 */
public class SmallShopResult implements Parcelable {

    public boolean success;
    public int errorCode;
    public String errorMsg = "";
    public String qrCode = "";
    public String shopName = "";
    public String data = "";

    public SmallShopResult() {
    }

    protected SmallShopResult(Parcel in) {
        success = in.readByte() != 0;
        errorCode = in.readInt();
        errorMsg = in.readString();
        qrCode = in.readString();
        shopName = in.readString();
        data = in.readString();
    }

    public static final Creator<SmallShopResult> CREATOR = new Creator<SmallShopResult>() {
        @Override
        public SmallShopResult createFromParcel(Parcel in) {
            return new SmallShopResult(in);
        }

        @Override
        public SmallShopResult[] newArray(int size) {
            return new SmallShopResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeInt(errorCode);
        dest.writeString(errorMsg);
        dest.writeString(qrCode);
        dest.writeString(shopName);
        dest.writeString(data);
    }
}
