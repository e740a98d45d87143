/*
 * Holds one product category's share of a return report — name, amount, share of the total and
 * product count — for Parcel transport and copying.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Has the same shape as CustomCategoryReport but with amountRatio in place of the profit fields,
 * so its parcel layout has four fields, not five.
 */
public class CustomCategoryReturnReport  implements Parcelable,Cloneable  {

    // 商品类别名称
    public String categoryName = "";
    // 商品类别销售额
    public double  totalSaleAmount = 0.0;
    // 商品类别金额占比
    public double  amountRatio = 0.0;
    // 商品类别商品数量
    public int productCount = 0;

    public CustomCategoryReturnReport() {
    }

    /**
     * Reads categoryName, totalSaleAmount, amountRatio and productCount, matching the order in
     * writeToParcel.
     */
    protected CustomCategoryReturnReport(Parcel in) {
        categoryName = in.readString();
        totalSaleAmount = in.readDouble();
        amountRatio = in.readDouble();
        productCount = in.readInt();
    }

    public static final Creator<CustomCategoryReturnReport> CREATOR = new Creator<CustomCategoryReturnReport>() {
        @Override
        public CustomCategoryReturnReport createFromParcel(Parcel in) {
            return new CustomCategoryReturnReport(in);
        }

        @Override
        public CustomCategoryReturnReport[] newArray(int size) {
            return new CustomCategoryReturnReport[size];
        }
    };

    /**
     * A shallow copy is enough because every field is a primitive or a String. The copy can be
     * changed without touching the original.
     */
    @Override
    public CustomCategoryReturnReport clone() {
        CustomCategoryReturnReport report = null;
        try {
            report = (CustomCategoryReturnReport)super.clone();
        } catch (CloneNotSupportedException e) {
            report = new CustomCategoryReturnReport();
            report.categoryName = this.categoryName;
            report.totalSaleAmount = this.totalSaleAmount;
            report.amountRatio = this.amountRatio;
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
        dest.writeDouble(amountRatio);
        dest.writeInt(productCount);
    }
}
