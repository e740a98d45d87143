/*
 * Carries a summary of one shipped product: its category and name plus a total count and total
 * amount. It moves between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must visit the fields in the same order, and the getters and setters give plain
 * access with no validation.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 出货单明细实体类
 */
public class ShipmentDetail implements Parcelable {
    // 商品类别
    private String productCategory;
    // 商品名称
    private String productName;
    // 总金额
    private double totalAmount;
    // 总数量
    private double totalCount;

    /**
     * Strings start null and both totals start at 0.0, since no field has a declared initial
     * value.
     */
    public ShipmentDetail() {
    }

    /**
     * Reads count before amount, the reverse of the field declarations, because that is the order
     * writeToParcel emits. Swapping the order on only one side would silently exchange the two
     * totals with no error raised.
     */
    protected ShipmentDetail(Parcel in) {
        productCategory = in.readString();
        productName = in.readString();
        totalCount = in.readDouble();
        totalAmount = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productCategory);
        dest.writeString(productName);
        dest.writeDouble(totalCount);
        dest.writeDouble(totalAmount);
    }

    public static final Creator<ShipmentDetail> CREATOR = new Creator<ShipmentDetail>() {
        @Override
        public ShipmentDetail createFromParcel(Parcel in) {
            return new ShipmentDetail(in);
        }

        @Override
        public ShipmentDetail[] newArray(int size) {
            return new ShipmentDetail[size];
        }
    };

    public String getProductCategory() {
        return productCategory;
    }

    public String getProductName() {
        return productName;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public double getTotalCount() {
        return totalCount;
    }

    public void setProductCategory(String productCategory) {
        this.productCategory = productCategory;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setTotalCount(double totalCount) {
        this.totalCount = totalCount;
    }
}
