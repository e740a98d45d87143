/*
 * Describes one order as a Parcelable: its ID, status, type, timestamp and remark, its third-party
 * order link, and its courier and consignee details. Status and thirdPartType are plain ints taken
 * from the two constant groups declared first. Every field is a primitive or a String, so the
 * shallow copy from Object.clone is fully independent. The Parcel constructor must read the twelve
 * fields in the same order writeToParcel writes them.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 订单信息
 */
public class ManifestInfo implements Parcelable, Cloneable {
    // 订单状态，正常=0，就餐中=2，派送中=3，待接收=4，待评价=6，已完成=8，已取消=9
    public static final int STATUS_NORMAL = 0;
    /**
     * Status codes skip 1, 5 and 7. The constructor starts status at STATUS_NORMAL (0).
     */
    public static final int STATUS_EATING = 2;
    public static final int STATUS_TO_DELIVER = 3;
    public static final int STATUS_TO_RECEIVE = 4;
    public static final int STATUS_TO_COMMENT = 6;
    public static final int STATUS_COMPLETED = 8;
    public static final int STATUS_CANCEL = 9;

    // 第三方订单类型
    public static final int THIRD_TYPE_MMR = 1;
    /**
     * Third-party types start at 1, so the default thirdPartType of 0 matches none of these
     * constants.
     */
    public static final int THIRD_TYPE_MEITUAN = 2;
    public static final int THIRD_TYPE_ELE = 3;
    public static final int THIRD_TYPE_BAIDU = 4;
    public static final int THIRD_TYPE_EFENGSHE = 5;

    public String id;
    public int status;
    public int type;
    public long dateInSecond;
    public String manifestRemark;
    public String thirdPartOrderId;
    public int thirdPartType;
    public String expressCompany;//快递公司
    public String expressNumber;//快递单号
    public String consigneeName;//收货人姓名
    public String consigneePhone;//收货人手机号
    public String consigneeAddress;//收货人地址

    /**
     * Every String field starts empty instead of null, so callers can call String methods on any
     * field of a default instance without a null check.
     */
    public ManifestInfo() {
        id = "";
        status = STATUS_NORMAL;
        type = 0;
        dateInSecond = 0L;
        manifestRemark = "";
        thirdPartOrderId = "";
        thirdPartType = 0;
        expressCompany = "";
        expressNumber = "";
        consigneeName = "";
        consigneePhone = "";
        consigneeAddress = "";
    }

    /**
     * The order matches writeToParcel: id, status, type, dateInSecond, manifestRemark,
     * thirdPartOrderId, thirdPartType, then the five courier and consignee strings.
     */
    protected ManifestInfo(Parcel in) {
        this.id = in.readString();
        this.status = in.readInt();
        this.type = in.readInt();
        this.dateInSecond = in.readLong();
        this.manifestRemark = in.readString();
        this.thirdPartOrderId = in.readString();
        this.thirdPartType = in.readInt();
        this.expressCompany = in.readString();
        this.expressNumber = in.readString();
        this.consigneeName = in.readString();
        this.consigneePhone = in.readString();
        this.consigneeAddress = in.readString();
    }

    public static final Creator<ManifestInfo> CREATOR = new Creator<ManifestInfo>() {
        @Override
        public ManifestInfo createFromParcel(Parcel source) {
            return new ManifestInfo(source);
        }

        @Override
        public ManifestInfo[] newArray(int size) {
            return new ManifestInfo[size];
        }
    };

    /**
     * This stays protected and declares the checked CloneNotSupportedException, so callers must
     * handle it. Because the class implements Cloneable, Object.clone does not throw it here.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.status);
        dest.writeInt(this.type);
        dest.writeLong(this.dateInSecond);
        dest.writeString(this.manifestRemark);
        dest.writeString(this.thirdPartOrderId);
        dest.writeInt(this.thirdPartType);
        dest.writeString(this.expressCompany);
        dest.writeString(this.expressNumber);
        dest.writeString(this.consigneeName);
        dest.writeString(this.consigneePhone);
        dest.writeString(this.consigneeAddress);
    }
}
