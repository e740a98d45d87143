/*
 * Carries one return record across components as a Parcelable: its id, return number, refund
 * amount, remark and returned products. The Parcel constructor reads the fields in the same order
 * that writeToParcel writes them, and CREATOR is the entry point the platform uses to rebuild
 * instances and arrays.
 */
package com.melvaren.lib.modservice.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvaren.lib.modcore.model.PartReturnProduct;

public class ReturnManifestBean implements Parcelable {

    /** 退货流水ID **/
    public int returnId = 0;
    /** 退货流水单号 **/
    public String returnNo = "";
    /** 退款金额 **/
    public double returnAmount = 0;
    /** 备注 **/
    public String remark = "";
    /** 退货商品信息 **/
    public PartReturnProduct[] products = new PartReturnProduct[0];

    public ReturnManifestBean(int returnId, String returnNo, double returnAmount, String remark, PartReturnProduct[] products) {
        this.returnId = returnId;
        this.returnNo = returnNo;
        this.returnAmount = returnAmount;
        this.remark = remark;
        this.products = products;
    }

    /**
     * Reads must mirror writeToParcel exactly (int, string, double, string, typed array). Changing
     * the order on one side only would shift every later field.
     */
    protected ReturnManifestBean(Parcel in) {
        returnId = in.readInt();
        returnNo = in.readString();
        returnAmount = in.readDouble();
        remark = in.readString();
        // Products are rebuilt element by element through PartReturnProduct.CREATOR, which matches
        // the writeTypedArray call on the writing side.
        products = in.createTypedArray(PartReturnProduct.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(returnId);
        dest.writeString(returnNo);
        dest.writeDouble(returnAmount);
        dest.writeString(remark);
        // The flags are passed on so that each product is written under the same parcel flags as
        // this bean.
        dest.writeTypedArray(products, flags);
    }

    public static final Creator<ReturnManifestBean> CREATOR = new Creator<ReturnManifestBean>() {
        @Override
        public ReturnManifestBean createFromParcel(Parcel in) {
            return new ReturnManifestBean(in);
        }

        @Override
        public ReturnManifestBean[] newArray(int size) {
            return new ReturnManifestBean[size];
        }
    };
}
