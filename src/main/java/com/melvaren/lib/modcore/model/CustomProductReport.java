/*
 * Holds one product's sales totals for a custom report: name, category, sale amount and quantity,
 * profit, its share of overall profit, and the unit with its precision. Instances cross Android
 * component boundaries as Parcels, so writeToParcel and the Parcel constructor must handle the
 * eight fields in the same order. clone gives an independent copy through Object.clone.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 自定义报表对应的产品类型
 */
public class CustomProductReport implements Parcelable, Cloneable {

    /**
     * 产品名
     */
    public String productName = "";

    /**
     * 分类名称
     */
    public String categoryName = "";

    /**
     * 商品销售总金额
     */
    public double totalSaleAmount = 0d;

    /**
     * 商品总销售数量
     */
    public double totalSaleCount = 0d;

    /**
     * 商品总销售利润
     */
    public double totalProfitAmount = 0d;

    /**
     * 商品利润占比 = totalProfitAmount / 商品总利润
     */
    public double profitRatio = 0d;

    /**
     * 商品单位名称
     */
    public String productUnit = "";

    /**
     * 商品单位精度
     */
    public int unitDigitsCount = 0;

    public CustomProductReport() {
    }

    /**
     * Rebuilds an instance from a Parcel filled by writeToParcel. Reads must follow the write
     * order exactly: two strings, four doubles, a string, then an int. Any mismatch shifts every
     * later value into the wrong field. A string that was null when written comes back null,
     * replacing the empty default.
     */
    protected CustomProductReport(Parcel in) {
        productName = in.readString();
        categoryName = in.readString();
        totalSaleAmount = in.readDouble();
        totalSaleCount = in.readDouble();
        totalProfitAmount = in.readDouble();
        profitRatio = in.readDouble();
        productUnit = in.readString();
        unitDigitsCount = in.readInt();
    }

    @SuppressWarnings("all")
    @Override
    public CustomProductReport clone() {

        CustomProductReport report;
        try {
            // Object.clone copies every field value. The String references are shared rather than
            // duplicated, and String is immutable, so later edits to either object do not affect
            // the other.
            report = (CustomProductReport) super.clone();
        } catch (CloneNotSupportedException e) {
            // Manual fallback copy. A field added to the class must also be added here and to both
            // Parcel methods, or the copy will hold its default value.
            report = new CustomProductReport();
            report.productName = this.productName;
            report.categoryName = this.categoryName;
            report.totalSaleAmount = this.totalSaleAmount;
            report.totalSaleCount = this.totalSaleCount;
            report.totalProfitAmount = this.totalProfitAmount;
            report.profitRatio = this.profitRatio;
            report.productUnit = this.productUnit;
            report.unitDigitsCount = this.unitDigitsCount;

        }

        return report;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.productName);
        dest.writeString(this.categoryName);
        dest.writeDouble(this.totalSaleAmount);
        dest.writeDouble(this.totalSaleCount);
        dest.writeDouble(this.totalProfitAmount);
        dest.writeDouble(this.profitRatio);
        dest.writeString(this.productUnit);
        dest.writeInt(this.unitDigitsCount);
    }

    /**
     * Android finds this public static field by the name CREATOR when unparcelling the type.
     * newArray supplies correctly typed arrays for Parcel array reads.
     */
    public static final Creator<CustomProductReport> CREATOR = new Creator<CustomProductReport>() {
        @Override
        public CustomProductReport createFromParcel(Parcel in) {
            return new CustomProductReport(in);
        }

        @Override
        public CustomProductReport[] newArray(int size) {
            return new CustomProductReport[size];
        }
    };
}
