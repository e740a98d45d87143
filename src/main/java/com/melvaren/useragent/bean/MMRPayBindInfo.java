/*
 * Holds a binding id and three status codes, one each for merchant, Alipay and WeChat Pay, and
 * passes them through a Parcel; each code is meant to be one of the STATUS_ constants.
 */
package com.melvaren.useragent.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MMRPayBindInfo implements Parcelable {

    public static final int STATUS_ACTIVE = 0;
    public static final int STATUS_NOT_APPLY = 1;
    public static final int STATUS_REJECT = -1;
    public static final int STATUS_REVIEWING = 2;

    public String bindId;
    public int merchantStatus;
    public int aliPayStatus;
    public int weChatPayStatus;

    /**
     * A new object reports every channel as STATUS_NOT_APPLY (1) with an empty bindId. Without
     * this, the int default would be 0, which is STATUS_ACTIVE.
     */
    public MMRPayBindInfo() {
        this.bindId = "";
        this.merchantStatus = STATUS_NOT_APPLY;
        this.aliPayStatus = STATUS_NOT_APPLY;
        this.weChatPayStatus = STATUS_NOT_APPLY;
    }

    /**
     * Field order matches writeToParcel: bindId, then merchant, Alipay and WeChat Pay.
     */
    protected MMRPayBindInfo(Parcel in) {
        bindId = in.readString();
        merchantStatus = in.readInt();
        aliPayStatus = in.readInt();
        weChatPayStatus = in.readInt();
    }

    public static final Creator<MMRPayBindInfo> CREATOR = new Creator<MMRPayBindInfo>() {
        @Override
        public MMRPayBindInfo createFromParcel(Parcel in) {
            return new MMRPayBindInfo(in);
        }

        @Override
        public MMRPayBindInfo[] newArray(int size) {
            return new MMRPayBindInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bindId);
        dest.writeInt(merchantStatus);
        dest.writeInt(aliPayStatus);
        dest.writeInt(weChatPayStatus);
    }

}
