/*
 * Represents one inventory stock-count record with its per-product CountingTransaction lines, and
 * supports both Parcel transport and copying. writeToParcel and the Parcel constructor share one
 * field sequence, and the line array goes through as a typed array built with
 * CountingTransaction.CREATOR. clone produces a copy whose line array is separate from the
 * original's, while the line objects inside it are shared.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 库存盘点流水
 */
public class CountManifest implements Parcelable,Cloneable {

    /**
     * Starts from Object.clone's field-by-field shallow copy, and the catch branch builds the same
     * shallow copy by hand. Either way the transactions array is then replaced by its clone. As a
     * result, copy.countingTransactions[0] = x leaves the original untouched, but
     * copy.countingTransactions[0].productCountAfter = 5 shows in both, because the elements are
     * the same objects.
     */
    @Override
    public CountManifest clone() {
        CountManifest countManifest = null;
        try {
            countManifest = (CountManifest)super.clone();
        } catch (CloneNotSupportedException e) {
            countManifest = new CountManifest();
            countManifest.manifestID = this.manifestID ;
            countManifest.countingProduct = this.countingProduct;
            countManifest.manifestTimestamp = this.manifestTimestamp;
            countManifest.countingPrice = this.countingPrice;
            countManifest.warehouseName = this.warehouseName;
            countManifest.warehouseID = this.warehouseID ;
            countManifest.manifestRemark = this.manifestRemark;
            countManifest.operatorID = this.operatorID;
            countManifest.operator = this.operator;

        }
        countManifest.countingTransactions = countingTransactions.clone();
        return countManifest;
    }

    // 操作人名称
    public String operator = "";
    // 操作人id
    public int operatorID = 0;
    // 盘点商品数量
    public int countingProduct = 0;
    // 库存盘点流水唯一标识
    public String manifestID = "";
    // 仓库id
    public long warehouseID = 0;
    // 盘点总金额
    public double countingPrice = 0;
    // 盘点明细
    public CountingTransaction[] countingTransactions = new CountingTransaction[0];
    // 仓库名称
    public String warehouseName = "";
    // 商品盘点时间
    public long manifestTimestamp = 0;
    // 核算备注
    public String manifestRemark = "";



    public CountManifest() {
    }


    protected CountManifest(Parcel in) {
        manifestID = in.readString();
        countingProduct = in.readInt();
        manifestTimestamp = in.readLong();
        countingPrice = in.readDouble();
        warehouseName = in.readString();
        warehouseID = in.readLong();
        // createTypedArray depends on writeTypedArray having written the length first and then
        // each element through CountingTransaction's own writeToParcel.
        countingTransactions = in.createTypedArray(CountingTransaction.CREATOR);
        manifestRemark = in.readString();
        operatorID = in.readInt();
        operator = in.readString();
    }

    public static final Creator<CountManifest> CREATOR = new Creator<CountManifest>() {
        @Override
        public CountManifest createFromParcel(Parcel in) {
            return new CountManifest(in);
        }

        @Override
        public CountManifest[] newArray(int size) {
            return new CountManifest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(manifestID);
        dest.writeInt(countingProduct);
        dest.writeLong(manifestTimestamp);
        dest.writeDouble(countingPrice);
        dest.writeString(warehouseName);
        dest.writeLong(warehouseID);
        dest.writeTypedArray(countingTransactions, flags);
        dest.writeString(manifestRemark);
        dest.writeInt(operatorID);
        dest.writeString(operator);
    }


}
