/*
 * Turns profit and purchase/shipment reports into per-day chart entries and lets the result pass
 * between Android components as a Parcelable. Each factory walks the report's amount reports in
 * order and fills one AnalysisOneDayBean per report with a formatted date, an amount and display
 * labels. Both factories return null when given a null report. The outer object holds only the
 * array, and each day bean writes its own three fields.
 */
package com.melvaren.app.widget.analysis;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.lib.modcore.model.ProfitReport;
import com.melvaren.lib.modcore.model.PurchaseShipmentReport;

/**
 * 分析界面 数据实体类
 * 调用AnalysisBean.createEmptyBeans(int n)填充空数据
 */
public class AnalysisBean implements Parcelable {
    /**
     * Starts as an empty array rather than null, so a bean built with the no-arg constructor
     * passes length checks; setBeans can still replace it with null, which hasBeans guards
     * against.
     */
    private AnalysisOneDayBean[] beans = new AnalysisOneDayBean[0];

    public AnalysisBean() {
    }

    protected AnalysisBean(Parcel in) {
        beans = in.createTypedArray(AnalysisOneDayBean.CREATOR);
    }

    public static AnalysisBean createEmptyBeans(int n) {
        AnalysisBean bean = new AnalysisBean();

        // The array is attached before its slots are filled, and the bean holds this same
        // reference, so the loop below still populates the bean's array. A negative n throws
        // NegativeArraySizeException, and an n of 0 yields a bean that hasBeans reports as empty.
        AnalysisOneDayBean[] beans = new AnalysisOneDayBean[n];
        bean.setBeans(beans);

        for (int i = 0; i < n; i++) {
            beans[i] = new AnalysisOneDayBean();
        }
        return bean;
    }

    public static AnalysisBean fromProfitReport(ProfitReport profitReport) {
        AnalysisBean result = null;
        if (profitReport != null) {
            result = new AnalysisBean();
            ProfitReport.AmountReport[] amountReports = profitReport.getAmountReports();

            // Sized to the report count, so the output matches the report array one to one in
            // order and length; an empty report gives an empty, non-null array.
            AnalysisBean.AnalysisOneDayBean[] beans = new AnalysisBean.AnalysisOneDayBean[amountReports.length];
            result.setBeans(beans);

            int index = 0;

            for (ProfitReport.AmountReport amountReport : amountReports) {
                AnalysisBean.AnalysisOneDayBean bean = new AnalysisBean.AnalysisOneDayBean();
                bean.setDate(DateUtils.formatDate((int) amountReport.getTime()));
                // setAmount takes a float, so the total passes through float before it is stored
                // in the double field.
                bean.setAmount((float) amountReport.getTotalAmount());
                // Profit days carry two labels, gross profit then profit rate, while
                // purchase/shipment days carry one, so the label count differs by report type.
                String[] labels = {formatGrossProfit(amountReport.getTotalProfit()), formatProfitRate(amountReport.getProfitRate())};
                bean.setLabels(labels);
                beans[index] = bean;
                index++;
            }
        }
        return result;
    }

    /**
     * Returns null for a null report. Each day's single label is built from the full double
     * amount, so the label matches the stored value.
     */
    public static AnalysisBean fromPurchaseShipmentReport(PurchaseShipmentReport purchaseShipmentReport) {
        AnalysisBean result = null;
        if (purchaseShipmentReport != null) {
            result = new AnalysisBean();
            PurchaseShipmentReport.AmountReport[] amountReports = purchaseShipmentReport.getAmountReports();

            AnalysisBean.AnalysisOneDayBean[] beans = new AnalysisBean.AnalysisOneDayBean[amountReports.length];
            result.setBeans(beans);

            int index = 0;

            for (PurchaseShipmentReport.AmountReport amountReport : amountReports) {
                AnalysisBean.AnalysisOneDayBean bean = new AnalysisBean.AnalysisOneDayBean();
                bean.setDate(DateUtils.formatDate((int) amountReport.time));
                bean.amount = amountReport.totalAmount;
                String[] labels = {formatAmount(bean.getAmount())};
                bean.setLabels(labels);
                beans[index] = bean;
                index++;
            }
        }
        return result;
    }

    private static String formatGrossProfit(double grossProfit) {
        return "毛利金额 : " + "￥" + NumberUtils.formatMoney(grossProfit);
    }

    /**
     * Returns false for a null bean, a null array or a zero-length array, and true otherwise.
     */
    public static boolean hasBeans(AnalysisBean bean) {
        return bean != null && bean.getBeans() != null && bean.getBeans().length > 0;
    }

    private static String formatProfitRate(double profitRate) {
        return "毛利率 : " + NumberUtils.formatPercent(profitRate);
    }

    private static String formatAmount(double amount) {
        return "￥" + NumberUtils.formatMoney(amount);
    }

    public void setBeans(AnalysisOneDayBean[] beans) {
        this.beans = beans;
    }

    public AnalysisOneDayBean[] getBeans() {
        return beans;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes a length prefix and then each element through its own writeToParcel; the
        // protected constructor reads it back with the nested CREATOR, and this array is the outer
        // bean's only parcelled state.
        dest.writeTypedArray(this.beans, flags);
    }

    public static final Creator<AnalysisBean> CREATOR = new Creator<AnalysisBean>() {
        @Override
        public AnalysisBean createFromParcel(Parcel source) {
            return new AnalysisBean(source);
        }

        @Override
        public AnalysisBean[] newArray(int size) {
            return new AnalysisBean[size];
        }
    };

    /**
     * 每天的聚合数据
     */
    public static class AnalysisOneDayBean implements Parcelable {
        private String date = "";
        private double amount = 0;
        /**
         * Defaults to one empty label, so a fresh bean from createEmptyBeans still yields one
         * label.
         */
        private String[] labels = {""};

        public AnalysisOneDayBean() {
        }

        protected AnalysisOneDayBean(Parcel in) {
            this.date = in.readString();
            this.amount = in.readDouble();
            this.labels = in.createStringArray();
        }

        public double getAmount() {
            return amount;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setLabels(String[] labels) {
            this.labels = labels;
        }

        public String getDate() {
            return date;
        }

        public String[] getLabels() {
            return labels;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Parcel data is positional, so this order (date, amount, labels) must match the reads
            // in the Parcel constructor.
            dest.writeString(this.date);
            dest.writeDouble(this.amount);
            dest.writeStringArray(this.labels);
        }

        public static final Creator<AnalysisOneDayBean> CREATOR = new Creator<AnalysisOneDayBean>() {
            @Override
            public AnalysisOneDayBean createFromParcel(Parcel source) {
                return new AnalysisOneDayBean(source);
            }

            @Override
            public AnalysisOneDayBean[] newArray(int size) {
                return new AnalysisOneDayBean[size];
            }
        };
    }

}
