/*
 * Holds the per-day series the histogram view draws, and builds it from profit reports or
 * purchase/shipment reports. Each amount report becomes one entry with a formatted date, a numeric
 * amount and an array of display strings. The factories size the array to the report's entry count
 * and fill it in report order. Detail strings are resolved from string resources through the
 * application object, so that object must exist before a factory runs. Both the outer object and
 * its entries are Parcelable, and each Parcel constructor reads fields back in the order
 * writeToParcel wrote them.
 */
package com.melvaren.app.jinchuhuo.widget.analysis;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.application.JCHApplication;
import com.melvaren.app.jinchuhuo.util.DateFormatUtil;
import com.melvaren.app.jinchuhuo.util.NumberFormatUtil;
import com.melvaren.lib.modcore.model.ProfitReport;
import com.melvaren.lib.modcore.model.PurchaseShipmentReport;

/**
 * 柱状图使用的报表数据
 */
public class AnalysisBean implements Parcelable {

    /**
     * Entries in display order; null until set, which hasData treats as no data.
     */
    private AnalysisOneDayBean[] oneDayBeans;

    public AnalysisBean() {
    }

    public AnalysisBean(Parcel in) {
        // Reads back the typed array written by writeToParcel using the nested entry's CREATOR, so
        // both sides must use the same entry type.
        oneDayBeans = in.createTypedArray(AnalysisOneDayBean.CREATOR);
    }

    public static final Creator CREATOR = new Creator<AnalysisBean>() {
        @Override
        public AnalysisBean createFromParcel(Parcel in) {
            return new AnalysisBean(in);
        }

        @Override
        public AnalysisBean[] newArray(int size) {
            return new AnalysisBean[size];
        }
    };

    /**
     * 通过长度创建一个 AnalysisBean
     *
     * @param size 长度
     * @return 创建的对象
     */
    public static AnalysisBean createWithSize(int size) {
        // Every slot gets a default entry (empty date, zero amount, one empty detail string), so
        // callers can index any position without null checks; size 0 gives an empty array, which
        // hasData reports as no data.
        AnalysisBean bean = new AnalysisBean();
        AnalysisBean.AnalysisOneDayBean[] beans = new AnalysisBean.AnalysisOneDayBean[size];
        bean.setOneDayBeans(beans);
        for (int i = 0; i < size; ++i) {
            beans[i] = new AnalysisBean.AnalysisOneDayBean();
        }
        return bean;
    }

    /**
     * 将 {@link com.melvaren.lib.modcore.model.ProfitReport} 转换为 AnalysisHistogramView
     * 所需要的数据
     *
     * @param profitReport 毛利报表
     * @return AnalysisBean
     */
    public static AnalysisBean fromProfitReport(ProfitReport profitReport) {
        // A null report yields a null bean, which hasData and the view's refresh treat as no data.
        if (profitReport == null) {
            return null;
        }

        AnalysisBean bean = new AnalysisBean();
        // The array length matches the report's entries and i advances once per entry, so every
        // slot is filled in report order.
        AnalysisOneDayBean[] beans = new AnalysisOneDayBean[profitReport.getAmountReports().length];
        bean.setOneDayBeans(beans);
        int i = 0;
        for (ProfitReport.AmountReport report : profitReport.getAmountReports()) {
            AnalysisOneDayBean oneDayBean = new AnalysisOneDayBean();
            oneDayBean.setDate(DateFormatUtil.formatDate(report.getTime()));
            oneDayBean.setAmount((float) report.getTotalAmount());
            // Two detail lines, gross profit amount with currency symbol and then profit rate; the
            // view draws them under the date in this order.
            oneDayBean.setDetails(new String[]{
                    formatGrossProfitAmount(report.getTotalProfit()),
                    formatGrossProfitRate(report.getProfitRate())
            });
            beans[i++] = oneDayBean;
        }
        return bean;
    }

    /**
     * 将 {@link PurchaseShipmentReport} 转换为 AnalysisHistogramView 所需要的数据
     *
     * @param report 进货报表/出货报表
     * @return AnalysisBean，如果报表为null则返回空
     */
    public static AnalysisBean fromPurchaseShipmentReport(PurchaseShipmentReport report) {
        if (report == null) {
            return null;
        }

        AnalysisBean bean = new AnalysisBean();
        AnalysisOneDayBean[] beans = new AnalysisOneDayBean[report.getAmountReports().length];
        bean.setOneDayBeans(beans);
        int i = 0;
        for (PurchaseShipmentReport.AmountReport report1 : report.getAmountReports()) {
            AnalysisOneDayBean oneDayBean = new AnalysisOneDayBean();
            oneDayBean.setDate(DateFormatUtil.formatDate(report1.getTime()));
            // Writes the field directly, so the double total is stored without passing through the
            // float-typed setter.
            oneDayBean.amount = report1.getTotalAmount();
            // A single detail line: the currency symbol followed by the formatted money amount of
            // the same value.
            oneDayBean.setDetails(new String[]{
                    formatAmount(oneDayBean.getAmount())
            });
            beans[i++] = oneDayBean;
        }
        return bean;
    }

    private static String formatGrossProfitAmount(double value) {
        // Produces "label : " followed by the currency string and the formatted money text, all
        // concatenated without further spacing.
        return getString(R.string.gross_profit_amount) + " : " + getString(R.string.RMB) +
                NumberFormatUtil.formatMoney(value);
    }

    private static String formatGrossProfitRate(double value) {
        return getString(R.string.gross_profit_rate) + " : " +
                NumberFormatUtil.formatRate(value);
    }

    private static String formatAmount(double value) {
        return getString(R.string.RMB) + NumberFormatUtil.formatMoney(value);
    }

    private static String getString(int id) {
        // Uses the static application instance instead of a view context, so the factories need no
        // Context argument but depend on that instance being set.
        return JCHApplication.application.getString(id);
    }

    /**
     * 是否有数据
     *
     * @param bean 被判断的对象
     * @return true 有数据，false 无数据
     */
    public static boolean hasData(AnalysisBean bean) {
        if (bean == null) {
            return false;
        }
        // True only for a non-null bean with a non-null, non-empty array; the entries themselves
        // are not checked.
        return bean.getOneDayBeans() != null &&
                bean.getOneDayBeans().length > 0;
    }

    public void setOneDayBeans(AnalysisOneDayBean[] oneDayBeans) {
        this.oneDayBeans = oneDayBeans;
    }

    public AnalysisOneDayBean[] getOneDayBeans() {
        return oneDayBeans;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(oneDayBeans, flags);
    }

    /**
     * One bar: the date shown in the floating text, the amount that sets the bar height, and the
     * detail lines drawn under the date.
     */
    public static class AnalysisOneDayBean implements Parcelable {
        private String date;
        private double amount;
        private String[] details;

        public AnalysisOneDayBean() {
            // Non-null defaults let drawing code use a default entry without hitting a null string
            // or array.
            this.date = "";
            this.amount = 0.0;
            this.details = new String[]{""};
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

        public void setDetails(String[] details) {
            this.details = details;
        }

        public String getDate() {
            return date;
        }

        public String[] getDetails() {
            return details;
        }

        /**
         * Reads date, amount, details in the same order writeToParcel writes them; changing the
         * order on one side only corrupts the read.
         */
        public AnalysisOneDayBean(Parcel in) {
            date = in.readString();
            amount = in.readDouble();
            details = in.createStringArray();
        }

        public static final Creator<AnalysisOneDayBean> CREATOR =
                new Creator<AnalysisOneDayBean>() {
                    @Override
                    public AnalysisOneDayBean createFromParcel(Parcel in) {
                        return new AnalysisOneDayBean(in);
                    }

                    @Override
                    public AnalysisOneDayBean[] newArray(int size) {
                        return new AnalysisOneDayBean[size];
                    }
                };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(date);
            dest.writeDouble(amount);
            dest.writeStringArray(details);
        }
    }

}
