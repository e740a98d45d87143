/*
 * Carries a binding state code and a sync count between components as a Parcel, writing both ints
 * in order and rebuilding them through CREATOR.
 */
package com.melvaren.useragent.bean.takeout;

import android.os.Parcel;
import android.os.Parcelable;

public class TakeoutBindBean implements Parcelable {

    //0:正常1:已经同步数据2:拒绝接单3:已经停业4:清理64:未绑定erp
    public int type;
    public int syncTimes;


    public TakeoutBindBean() {
    }

    protected TakeoutBindBean(Parcel in) {
        // Reads type and then syncTimes, the same order writeToParcel uses; swapping either side
        // would silently exchange the two values.
        this.type = in.readInt();
        this.syncTimes = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.syncTimes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TakeoutBindBean> CREATOR = new Creator<TakeoutBindBean>() {
        @Override
        public TakeoutBindBean createFromParcel(Parcel in) {
            return new TakeoutBindBean(in);
        }

        @Override
        public TakeoutBindBean[] newArray(int size) {
            return new TakeoutBindBean[size];
        }
    };
}
