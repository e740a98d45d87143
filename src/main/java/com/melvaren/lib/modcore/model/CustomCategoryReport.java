/*
 * Holds the sales figures for one product category — name, sales total, profit total, profit ratio
 * and product count — and supports Parcel transport and copying.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商品类别对比
 */

public class CustomCategoryReport  implements Parcelable,Cloneable  {

    // 商品类别名称
    public String categoryName = "";
    // 商品类别销售额
    public double  totalSaleAmount = 0.0;
    // 商品类别利润额
    public double  totalProfitAmount = 0.0;
    // 商品类别利润率
    public double profitRatio = 0.0;
    // 商品类别商品数量
    public int productCount = 0;

    public CustomCategoryReport() {
    }

    /**
     * Reads name, sales, profit, ratio and count in the order writeToParcel writes them. The three
     * doubles must keep this order, or sales and profit values would be exchanged without any
     * error.
     */
    protected CustomCategoryReport(Parcel in) {
        categoryName = in.readString();
        totalSaleAmount = in.readDouble();
        totalProfitAmount = in.readDouble();
        profitRatio = in.readDouble();
        productCount = in.readInt();
    }

    public static final Creator<CustomCategoryReport> CREATOR = new Creator<CustomCategoryReport>() {
        @Override
        public CustomCategoryReport createFromParcel(Parcel in) {
            return new CustomCategoryReport(in);
        }

        @Override
        public CustomCategoryReport[] newArray(int size) {
            return new CustomCategoryReport[size];
        }
    };

    /**
     * Every field is a primitive or a String, so the shallow copy from Object.clone already yields
     * an independent object. The catch branch copies the same five fields by hand.
     */
    @Override
    public CustomCategoryReport clone() {
        CustomCategoryReport report = null;
        try {
            report = (CustomCategoryReport)super.clone();
        } catch (CloneNotSupportedException e) {
            report = new CustomCategoryReport();
            report.categoryName = this.categoryName;
            report.totalSaleAmount = this.totalSaleAmount;
            report.totalProfitAmount = this.totalProfitAmount;
            report.profitRatio = this.profitRatio;
            report.productCount = this.productCount;
        }
        return report;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(categoryName);
        dest.writeDouble(totalSaleAmount);
        dest.writeDouble(totalProfitAmount);
        dest.writeDouble(profitRatio);
        dest.writeInt(productCount);
    }
}
