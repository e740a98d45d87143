/*
 * Holds one product's return totals for a custom report: returned amount and quantity, that
 * amount's share of all returns, and the unit with its precision. The returns reuse the totalSale
 * field names. The class travels between Android components as a Parcel, with seven fields written
 * and read back in one fixed order. clone yields an independent copy.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 自定义退货产品报表
 */
public class CustomProductReturnReport implements Parcelable, Cloneable {

    /**
     * 商品名称
     */
    public String productName = "";

    /**
     * 商品分类名称
     */
    public String categoryName = "";

    /**
     * 商品总退货金额
     */
    public double totalSaleAmount = 0d;

    /**
     * 商品总退货数量
     */
    public double totalSaleCount = 0d;

    /**
     * 商品总退货金额占比 = totalSaleAmount / 商品总退货金额
     */
    public double amountRatio = 0d;

    /**
     * 商品单位
     */
    public String productUnit = "";

    /**
     * 单位精度
     */
    public int unitDigitsCount = 0;

    public CustomProductReturnReport() {
    }

    /**
     * Reads fields in the order writeToParcel writes them: name, category, three doubles, unit,
     * precision. Changing one side without the other silently misassigns values. For example,
     * amountRatio would receive the unit's bytes if a double were dropped.
     */
    protected CustomProductReturnReport(Parcel in) {
        productName = in.readString();
        categoryName = in.readString();
        totalSaleAmount = in.readDouble();
        totalSaleCount = in.readDouble();
        amountRatio = in.readDouble();
        productUnit = in.readString();
        unitDigitsCount = in.readInt();
    }

    @SuppressWarnings("all")
    @Override
    public CustomProductReturnReport clone() {

        CustomProductReturnReport report;

        try {
            // The class implements Cloneable, so Object.clone copies all seven field values.
            // Shared String references cannot change afterwards.
            report = (CustomProductReturnReport) super.clone();
        } catch (CloneNotSupportedException e) {
            // Hand-written copy used only if Object.clone throws. It must list the same fields as
            // the Parcel methods.
            report = new CustomProductReturnReport();
            report.productName = this.productName;
            report.categoryName = this.categoryName;
            report.totalSaleAmount = this.totalSaleAmount;
            report.totalSaleCount = this.totalSaleCount;
            report.amountRatio = this.amountRatio;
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
        dest.writeDouble(this.amountRatio);
        dest.writeString(this.productUnit);
        dest.writeInt(this.unitDigitsCount);
    }

    /**
     * CREATOR is the field name Android's Parcel machinery looks up for this type. Each
     * unparcelled object comes from the protected Parcel constructor.
     */
    public static final Creator<CustomProductReturnReport> CREATOR = new
            Creator<CustomProductReturnReport>() {
                @Override
                public CustomProductReturnReport createFromParcel(Parcel in) {
                    return new CustomProductReturnReport(in);
                }

                @Override
                public CustomProductReturnReport[] newArray(int size) {
                    return new CustomProductReturnReport[size];
                }
            };
}
