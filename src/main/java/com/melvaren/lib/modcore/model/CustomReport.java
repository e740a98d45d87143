/*
 * Carries the aggregated figures for one entry of a custom report, identified by customName and
 * customUUID. These cover sales, profit, returns, credit sales, received payments and net sales,
 * each with its share or per-order value. The class only stores these numbers; callers compute the
 * ratios and averages, such as returnAmountRatio and manifestReturnAmount, and assign them. The 19
 * fields are written to and read from a Parcel in a single fixed order that mixes doubles and
 * ints, so both methods must change together. clone is protected and builds its copy field by
 * field.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 自定义报表对应的实体【通用】
 */
public class CustomReport implements Parcelable {

    /**
     * 分类名
     */
    public String customName = "";

    /**
     * 分类UUID
     */
    public String customUUID = "";


    /**
     * 总销售额
     */
    public double totalSaleAmount = 0d;


    /**
     * 营业额占比
     */
    public double saleAmountRatio = 0d;


    /**
     * 总利润
     */
    public double totalProfitAmount = 0d;

    /**
     * 利润占比
     */
    public double profitRatio = 0d;
    /**
     * 客单价
     */
    public double perManifestAmount = 0d;

    /**
     * 订单数
     */
    public double totalManifestCount = 0d;

    /**
     * 退单金额
     */
    public double totalReturnAmount = 0d;

    /**
     * 退单的订单数
     */
    public int totalReturnManifestCount = 0;


    /**
     * 赊销金额 - 即可收账款
     */
    public double totalCreditSaleAmount = 0d;


    /**
     * 含有赊销的订单数
     */
    public int totalCreditSaleCount = 0;


    /**
     * 已收账款
     */
    public double totalARAmount = 0d;

    /**
     * 含有已收款的订单数
     */
    public int totalARCount = 0;


    /**
     * 净收入 ＝ 总销售额 － 总退货额
     */
    public double netSaleAmount = 0d;

    /**
     * 含有销售记录的订单数
     */
    public int netSaleManifestCount = 0;

    /**
     * 净营业额占比 = netSaleAmount / 总营业额
     */
    public double netSaleAmountRatio = 0d;

    /**
     * 退货额占比 = totalReturnAmount / 总营业额
     */
    public double returnAmountRatio = 0d;

    /**
     * 每订单退货金额 = totalReturnAmount / totalReturnManifestCount
     */
    public double manifestReturnAmount = 0d;


    public CustomReport() {
    }

    /**
     * Reads 19 fields in exactly the write order, including the type of each one.
     * totalManifestCount is a double, while totalReturnManifestCount, totalCreditSaleCount,
     * totalARCount and netSaleManifestCount are ints. Reading an int where a double was written
     * would misalign every later field. Strings written as null come back null instead of the
     * empty default.
     */
    protected CustomReport(Parcel in) {
        customName = in.readString();
        customUUID = in.readString();
        totalSaleAmount = in.readDouble();
        saleAmountRatio = in.readDouble();
        totalProfitAmount = in.readDouble();
        profitRatio = in.readDouble();
        perManifestAmount = in.readDouble();
        totalManifestCount = in.readDouble();
        totalReturnAmount = in.readDouble();
        totalReturnManifestCount = in.readInt();
        totalCreditSaleAmount = in.readDouble();
        totalCreditSaleCount = in.readInt();
        totalARAmount = in.readDouble();
        totalARCount = in.readInt();
        netSaleAmount = in.readDouble();
        netSaleManifestCount = in.readInt();
        netSaleAmountRatio = in.readDouble();
        returnAmountRatio = in.readDouble();
        manifestReturnAmount = in.readDouble();
    }

    /**
     * Protected, so only this package and subclasses can call it.
     */
    @Override
    protected CustomReport clone() {

        CustomReport newCustomReport;
        try {
            // CustomReport does not implement Cloneable, so Object.clone throws
            // CloneNotSupportedException here. The manual copy in the catch block is what the
            // method actually returns.
            newCustomReport = (CustomReport) super.clone();
        } catch (CloneNotSupportedException e) {
            // Copies all 19 fields one by one. A field added to the class but not listed here
            // would stay at its default in the copy.
            newCustomReport = new CustomReport();
            newCustomReport.customName = customName;
            newCustomReport.customUUID = customUUID;
            newCustomReport.totalSaleAmount = totalSaleAmount;
            newCustomReport.saleAmountRatio = saleAmountRatio;
            newCustomReport.totalProfitAmount = totalProfitAmount;
            newCustomReport.profitRatio = profitRatio;
            newCustomReport.perManifestAmount = perManifestAmount;
            newCustomReport.totalManifestCount = totalManifestCount;
            newCustomReport.totalReturnAmount = totalReturnAmount;
            newCustomReport.totalReturnManifestCount = totalReturnManifestCount;
            newCustomReport.totalCreditSaleAmount = totalCreditSaleAmount;
            newCustomReport.totalCreditSaleCount = totalCreditSaleCount;
            newCustomReport.totalARAmount = totalARAmount;
            newCustomReport.totalARCount = totalARCount;
            newCustomReport.netSaleAmount = netSaleAmount;
            newCustomReport.netSaleManifestCount = netSaleManifestCount;
            newCustomReport.netSaleAmountRatio = netSaleAmountRatio;
            newCustomReport.returnAmountRatio = returnAmountRatio;
            newCustomReport.manifestReturnAmount = manifestReturnAmount;
        }

        // Both paths yield a shallow copy, but every field is either a primitive or an immutable
        // String. Changing the copy never changes the original.
        return newCustomReport;
    }

    /**
     * Zero means the parcel holds no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the same order the Parcel constructor reads. For example, after totalReturnAmount
     * comes a double, totalReturnManifestCount follows as an int. Keeping these types aligned is
     * what lets the reader recover each value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.customName);
        dest.writeString(this.customUUID);
        dest.writeDouble(this.totalSaleAmount);
        dest.writeDouble(this.saleAmountRatio);
        dest.writeDouble(this.totalProfitAmount);
        dest.writeDouble(this.profitRatio);
        dest.writeDouble(this.perManifestAmount);
        dest.writeDouble(this.totalManifestCount);
        dest.writeDouble(this.totalReturnAmount);
        dest.writeInt(this.totalReturnManifestCount);
        dest.writeDouble(this.totalCreditSaleAmount);
        dest.writeInt(this.totalCreditSaleCount);
        dest.writeDouble(this.totalARAmount);
        dest.writeInt(this.totalARCount);
        dest.writeDouble(this.netSaleAmount);
        dest.writeInt(this.netSaleManifestCount);
        dest.writeDouble(this.netSaleAmountRatio);
        dest.writeDouble(this.returnAmountRatio);
        dest.writeDouble(this.manifestReturnAmount);
    }

    /**
     * Android locates this public static CREATOR field by name to recreate CustomReport objects
     * and typed arrays from a Parcel.
     */
    public static final Creator<CustomReport> CREATOR = new Creator<CustomReport>() {
        @Override
        public CustomReport createFromParcel(Parcel in) {
            return new CustomReport(in);
        }

        @Override
        public CustomReport[] newArray(int size) {
            return new CustomReport[size];
        }
    };
}
