/*
 * Counts and sums the documents for one trading counterparty, once over all documents and once
 * excluding those not counted toward profit. Besides Parcel transport it offers two ways to copy:
 * clone returns a new object, and copyCustomDetailReport overwrites this existing instance. With
 * copyCustomDetailReport, callers that already hold a reference to the instance see the new
 * values.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 来往单位统计对象
 */

public class CustomDetailReport implements Parcelable,Cloneable {

    // 单据总数（包括不计入利润的）
    public int totalManifestCount = 0;
    // 单据总数（不包括不计入利润的）
    public int totalARAPManifestCount = 0;
    // 单据总金额（包括不计入利润的）
    public double totalManifestAmount = 0.0;
    // 单据总金额（不包括不计入利润的）
    public double  totalARAPManifestAmount = 0.0;

    public CustomDetailReport(){}

    protected CustomDetailReport(Parcel in) {
        totalManifestCount = in.readInt();
        totalARAPManifestCount = in.readInt();
        totalManifestAmount = in.readDouble();
        totalARAPManifestAmount = in.readDouble();
    }

    public static final Creator<CustomDetailReport> CREATOR = new Creator<CustomDetailReport>() {
        @Override
        public CustomDetailReport createFromParcel(Parcel in) {
            return new CustomDetailReport(in);
        }

        @Override
        public CustomDetailReport[] newArray(int size) {
            return new CustomDetailReport[size];
        }
    };

    /**
     * The shallow copy is independent of the original because all four fields are primitives.
     */
    @Override
    public CustomDetailReport clone() {
        CustomDetailReport report = null;
        try {
            report = (CustomDetailReport)super.clone();
        } catch (CloneNotSupportedException e) {
            report = new CustomDetailReport();
            report.totalManifestCount = this.totalManifestCount;
            report.totalARAPManifestCount = this.totalARAPManifestCount;
            report.totalManifestAmount = this.totalManifestAmount;
            report.totalARAPManifestAmount = this.totalARAPManifestAmount;
        }
        return report;
    }

    /**
     * Overwrites all four totals of this object with those of the given report, so report must not
     * be null. For example, copying a report with 12 documents and 3400.0 total into one holding 0
     * and 0.0 leaves this object at 12 and 3400.0.
     */
    public void copyCustomDetailReport(CustomDetailReport report){
        this.totalManifestCount = report.totalManifestCount;
        this.totalARAPManifestCount = report.totalARAPManifestCount;
        this.totalManifestAmount = report.totalManifestAmount;
        this.totalARAPManifestAmount = report.totalARAPManifestAmount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalManifestCount);
        dest.writeInt(totalARAPManifestCount);
        dest.writeDouble(totalManifestAmount);
        dest.writeDouble(totalARAPManifestAmount);
    }
}
