package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 外卖平台绑定信息(商品或规格项在平台1、平台2上的绑定ID和上架状态)
 */
public class Takeout implements Parcelable {

    // 平台1的绑定ID
    public String bindID1 = "";
    // 平台1的状态
    public int status1 = 0;
    // 平台2的绑定ID
    public String bindID2 = "";
    // 平台2的状态
    public int status2 = 0;
    // 餐盒数量
    public int boxNum = 0;
    // 餐盒单价
    public double boxPrice = 0;

    public Takeout() {
    }

    protected Takeout(Parcel in) {
        bindID1 = in.readString();
        status1 = in.readInt();
        bindID2 = in.readString();
        status2 = in.readInt();
        boxNum = in.readInt();
        boxPrice = in.readDouble();
    }

    public static final Creator<Takeout> CREATOR = new Creator<Takeout>() {
        @Override
        public Takeout createFromParcel(Parcel in) {
            return new Takeout(in);
        }

        @Override
        public Takeout[] newArray(int size) {
            return new Takeout[size];
        }
    };

    /**
     * @param resource 平台(1或2)，其他平台没有绑定ID
     */
    public String getBindID(int resource) {
        return resource == 1 ? bindID1 : resource == 2 ? bindID2 : "";
    }

    public void setBindID(int resource, String bindID) {
        if (resource == 1) {
            bindID1 = bindID;
        } else if (resource == 2) {
            bindID2 = bindID;
        }
    }

    public int getStatus(int resource) {
        return resource == 1 ? status1 : resource == 2 ? status2 : 0;
    }

    public void setStatus(int resource, int status) {
        if (resource == 1) {
            status1 = status;
        } else if (resource == 2) {
            status2 = status;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bindID1);
        dest.writeInt(status1);
        dest.writeString(bindID2);
        dest.writeInt(status2);
        dest.writeInt(boxNum);
        dest.writeDouble(boxPrice);
    }
}
