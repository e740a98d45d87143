/*
 * Holds the grand totals of a custom report: sale, return and net amounts, customer count,
 * per-order and per-customer averages, profit, credit sales, received payments, and the related
 * order counts. The derived values are set by callers, not computed here. For example, sales of
 * 500 and returns of 80 should give netSaleAmount 420, and dividing 500 across 10 customers should
 * give perCustomAmount 50. An existing instance can be updated in place with
 * copyCustomReportSummary, while clone makes a separate one. The 17 fields pass through a Parcel
 * in one fixed order.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 自定义账单的汇总
 */
public class CustomReportSummary implements Parcelable, Cloneable {

    /**
     * 总销售额
     */
    public double totalSaleAmount = 0d;

    /**
     * 总退货金额
     */
    public double totalReturnAmount = 0d;

    /**
     * 净收入额 = totalSaleAmount - totalReturnAmount
     */
    public double netSaleAmount = 0d;

    /**
     * 客户数量　
     */
    public int totalCustomCount = 0;

    /**
     * 客单价 = totalSaleAmount / 订单数
     */
    public double perManifestAmount = 0d;

    /**
     * 总利润额
     */
    public double totalProfitAmount = 0d;

    /**
     * 利润占比 = totalProfitAmount / 总利润
     */
    public double profitRatio = 0d;

    /**
     * 赊销 = 含有赊销额的订单的赊销总额
     */
    public double netCreditSaleAmount = 0d;

    /**
     * 已收账款 = 含有收款的订单的收款总额
     */
    public double totalARAmount = 0d;

    /**
     * 人均消费 = totalSaleAmount / totalCustomCount
     */
    public double perCustomAmount = 0d;

    /**
     * 销售记录的订单数
     */
    public int totalSaleManifestCount = 0;

    /**
     * 退货记录的订单数
     */
    public int totalReturnManifestCount = 0;

    /**
     * 净收入对应的订单数 = totalSaleManifestCount - totalReturnManifestCount
     */
    public int netSaleManifestCount = 0;

    /**
     * 含有赊销额度的订单数
     */
    public int netCreditSaleManifestCount = 0;

    /**
     * 含有收款过的订单数
     */
    public int aRManifestCount = 0;

    /**
     * 订单退货额 = totalReturnAmount / totalReturnManifestCount
     */
    public double manifestReturnAmount = 0d;

    /**
     * 退货订单数
     */
    public int manifestReturnCount = 0;

    public CustomReportSummary() {
    }

    /**
     * Reads the 17 fields in the order writeToParcel writes them. Counts such as totalCustomCount
     * are ints and amounts are doubles, so reordering or mistyping one read corrupts all that
     * follow.
     */
    protected CustomReportSummary(Parcel in) {
        totalSaleAmount = in.readDouble();
        totalReturnAmount = in.readDouble();
        netSaleAmount = in.readDouble();
        totalCustomCount = in.readInt();
        perManifestAmount = in.readDouble();
        totalProfitAmount = in.readDouble();
        profitRatio = in.readDouble();
        netCreditSaleAmount = in.readDouble();
        totalARAmount = in.readDouble();
        perCustomAmount = in.readDouble();
        totalSaleManifestCount = in.readInt();
        totalReturnManifestCount = in.readInt();
        netSaleManifestCount = in.readInt();
        netCreditSaleManifestCount = in.readInt();
        aRManifestCount = in.readInt();
        manifestReturnAmount = in.readDouble();
        manifestReturnCount = in.readInt();
    }

    @SuppressWarnings("all")
    @Override
    public CustomReportSummary clone() {
        CustomReportSummary newCustomReportSummary;
        try {
            // Succeeds because the class implements Cloneable. Every field is a primitive, so the
            // copy shares nothing with the original.
            newCustomReportSummary = (CustomReportSummary) super.clone();
        } catch (CloneNotSupportedException e) {
            // Manual copy used only if Object.clone throws. It lists the same 17 fields as
            // copyCustomReportSummary and the Parcel methods.
            newCustomReportSummary = new CustomReportSummary();
            newCustomReportSummary.totalSaleAmount = this.totalSaleAmount;
            newCustomReportSummary.totalReturnAmount = this.totalReturnAmount;
            newCustomReportSummary.netSaleAmount = this.netSaleAmount;
            newCustomReportSummary.totalCustomCount = this.totalCustomCount;
            newCustomReportSummary.perManifestAmount = this.perManifestAmount;
            newCustomReportSummary.totalProfitAmount = this.totalProfitAmount;
            newCustomReportSummary.profitRatio = this.profitRatio;
            newCustomReportSummary.netCreditSaleAmount = this.netCreditSaleAmount;
            newCustomReportSummary.totalARAmount = this.totalARAmount;
            newCustomReportSummary.perCustomAmount = this.perCustomAmount;
            newCustomReportSummary.totalSaleManifestCount = this.totalSaleManifestCount;
            newCustomReportSummary.totalReturnManifestCount = this.totalReturnManifestCount;
            newCustomReportSummary.netSaleManifestCount = this.netSaleManifestCount;
            newCustomReportSummary.netCreditSaleManifestCount = this.netCreditSaleManifestCount;
            newCustomReportSummary.aRManifestCount = this.aRManifestCount;
            newCustomReportSummary.manifestReturnAmount = this.manifestReturnAmount;
            newCustomReportSummary.manifestReturnCount = this.manifestReturnCount;
        }
        return newCustomReportSummary;
    }

    /**
     * Overwrites every field of this instance with the argument's values, so code already holding
     * this reference sees the new totals without receiving a new object. This is the in-place
     * alternative to clone. The argument must not be null, since the first field read would throw
     * NullPointerException. Passing this instance itself leaves every value unchanged. A field
     * added to the class has to be added here too, or it will keep its old value after the copy.
     */
    public void copyCustomReportSummary(CustomReportSummary newCustomReportSummary) {

        this.totalSaleAmount = newCustomReportSummary.totalSaleAmount;
        this.totalReturnAmount = newCustomReportSummary.totalReturnAmount;
        this.netSaleAmount = newCustomReportSummary.netSaleAmount;
        this.totalCustomCount = newCustomReportSummary.totalCustomCount;
        this.perManifestAmount = newCustomReportSummary.perManifestAmount;
        this.totalProfitAmount = newCustomReportSummary.totalProfitAmount;
        this.profitRatio = newCustomReportSummary.profitRatio;
        this.netCreditSaleAmount = newCustomReportSummary.netCreditSaleAmount;
        this.totalARAmount = newCustomReportSummary.totalARAmount;
        this.perCustomAmount = newCustomReportSummary.perCustomAmount;
        this.totalSaleManifestCount = newCustomReportSummary.totalSaleManifestCount;
        this.totalReturnManifestCount = newCustomReportSummary.totalReturnManifestCount;
        this.netSaleManifestCount = newCustomReportSummary.netSaleManifestCount;
        this.netCreditSaleManifestCount = newCustomReportSummary.netCreditSaleManifestCount;
        this.aRManifestCount = newCustomReportSummary.aRManifestCount;
        this.manifestReturnAmount = newCustomReportSummary.manifestReturnAmount;
        this.manifestReturnCount = newCustomReportSummary.manifestReturnCount;
    }

    /**
     * No file descriptors are written, hence zero.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order and types here define the parcel layout that the Parcel constructor reads back.
     * For example, totalCustomCount is written as an int between two doubles, and the reader must
     * match it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.totalSaleAmount);
        dest.writeDouble(this.totalReturnAmount);
        dest.writeDouble(this.netSaleAmount);
        dest.writeInt(this.totalCustomCount);
        dest.writeDouble(this.perManifestAmount);
        dest.writeDouble(this.totalProfitAmount);
        dest.writeDouble(this.profitRatio);
        dest.writeDouble(this.netCreditSaleAmount);
        dest.writeDouble(this.totalARAmount);
        dest.writeDouble(this.perCustomAmount);
        dest.writeInt(this.totalSaleManifestCount);
        dest.writeInt(this.totalReturnManifestCount);
        dest.writeInt(this.netSaleManifestCount);
        dest.writeInt(this.netCreditSaleManifestCount);
        dest.writeInt(this.aRManifestCount);
        dest.writeDouble(this.manifestReturnAmount);
        dest.writeInt(this.manifestReturnCount);
    }

    /**
     * Android requires this public static CREATOR field to rebuild CustomReportSummary objects and
     * arrays from a Parcel.
     */
    public static final Creator<CustomReportSummary> CREATOR = new Creator<CustomReportSummary>() {
        @Override
        public CustomReportSummary createFromParcel(Parcel in) {
            return new CustomReportSummary(in);
        }

        @Override
        public CustomReportSummary[] newArray(int size) {
            return new CustomReportSummary[size];
        }
    };
}
