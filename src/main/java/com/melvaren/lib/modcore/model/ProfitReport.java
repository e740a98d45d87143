/*
 * Bundles one profit analysis: two overall totals plus three arrays of rows, keyed by time, by
 * category name and by product name. Each row type is a nested Parcelable holding an amount, a
 * profit and a profit rate, and the outer class writes the three arrays with writeTypedArray and
 * reads them back through each row type's CREATOR. Every value here is stored as given; nothing in
 * these classes derives a rate or total from the rows.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 利润分析表
 */

public class ProfitReport implements Parcelable {

    /**
     * Set only through setters or parcel reads; nothing in the class sums the row reports into
     * these totals.
     */
    private double totalProfitValue;
    private double totalProfitRate;

    /**
     * Each array holds a different breakdown of the same report: AmountReport rows carry a time,
     * CategoryReport rows a category name, ProductReport rows a product name.
     */
    private AmountReport[] amountReports;
    private CategoryReport[] categoryReports;
    private ProductReport[] productReports;

    /**
     * Starts each array as empty rather than null, so callers can loop over the getters' results
     * on a fresh report without a null check.
     */
    public ProfitReport() {
        amountReports = new AmountReport[0];
        categoryReports = new CategoryReport[0];
        productReports = new ProductReport[0];
        totalProfitValue = 0;
        totalProfitRate = 0;
    }

    public AmountReport[] getAmountReports() {
        return amountReports;
    }

    public CategoryReport[] getCategoryReports() {
        return categoryReports;
    }

    public ProductReport[] getProductReports() {
        return productReports;
    }

    public double getTotalProfitRate() {
        return totalProfitRate;
    }

    public double getTotalProfitValue() {
        return totalProfitValue;
    }

    /**
     * Stores the given array reference directly; passing null replaces the empty default, and the
     * getter then returns null.
     */
    public void setAmountReports(AmountReport[] amountReports) {
        this.amountReports = amountReports;
    }

    public void setCategoryReports(CategoryReport[] categoryReports) {
        this.categoryReports = categoryReports;
    }

    public void setProductReports(ProductReport[] productReports) {
        this.productReports = productReports;
    }

    public void setTotalProfitRate(double totalProfitRate) {
        this.totalProfitRate = totalProfitRate;
    }

    public void setTotalProfitValue(double totalProfitValue) {
        this.totalProfitValue = totalProfitValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three arrays go first and the two totals last, which differs from field declaration
        // order; only the match with the read order in ProfitReport(Parcel) matters.
        dest.writeTypedArray(this.amountReports, flags);
        dest.writeTypedArray(this.categoryReports, flags);
        dest.writeTypedArray(this.productReports, flags);
        dest.writeDouble(this.totalProfitValue);
        dest.writeDouble(this.totalProfitRate);
    }

    /**
     * Each CREATOR rebuilds one row type; an array written as null comes back as null rather than
     * as an empty array.
     */
    protected ProfitReport(Parcel in) {
        this.amountReports = in.createTypedArray(AmountReport.CREATOR);
        this.categoryReports = in.createTypedArray(CategoryReport.CREATOR);
        this.productReports = in.createTypedArray(ProductReport.CREATOR);
        this.totalProfitValue = in.readDouble();
        this.totalProfitRate = in.readDouble();
    }

    /**
     * Required by Android under exactly this name to rebuild ProfitReport instances from a parcel.
     */
    public static final Parcelable.Creator<ProfitReport> CREATOR = new Parcelable.Creator<ProfitReport>() {
        public ProfitReport createFromParcel(Parcel source) {
            return new ProfitReport(source);
        }

        public ProfitReport[] newArray(int size) {
            return new ProfitReport[size];
        }
    };

    /**
     * 报表——数额分析表
     */
    public static class AmountReport implements Parcelable {

        /**
         * Stored and parcelled as a long; the code gives no unit or time zone for it.
         */
        private long time;
        private double totalAmount;
        private double totalProfit;
        private double profitRate;

        /**
         * Leaves every field at 0, including time.
         */
        public AmountReport() {
        }

        public double getProfitRate() {
            return profitRate;
        }

        public long getTime() {
            return time;
        }

        public double getTotalAmount() {
            return totalAmount;
        }

        public double getTotalProfit() {
            return totalProfit;
        }

        public void setProfitRate(double profitRate) {
            this.profitRate = profitRate;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public void setTotalAmount(double totalAmount) {
            this.totalAmount = totalAmount;
        }

        public void setTotalProfit(double totalProfit) {
            this.totalProfit = totalProfit;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // time is declared first but written last; the read side in AmountReport(Parcel)
            // follows this write order, not the declaration order.
            dest.writeDouble(this.totalAmount);
            dest.writeDouble(this.totalProfit);
            dest.writeDouble(this.profitRate);
            dest.writeLong(this.time);
        }

        /**
         * Reads the three doubles then the long in the same sequence writeToParcel wrote them.
         */
        protected AmountReport(Parcel in) {
            this.totalAmount = in.readDouble();
            this.totalProfit = in.readDouble();
            this.profitRate = in.readDouble();
            this.time = in.readLong();
        }

        /**
         * Used by ProfitReport(Parcel) through createTypedArray to rebuild each AmountReport row.
         */
        public static final Parcelable.Creator<AmountReport> CREATOR = new Parcelable.Creator<AmountReport>() {
            public AmountReport createFromParcel(Parcel source) {
                return new AmountReport(source);
            }

            public AmountReport[] newArray(int size) {
                return new AmountReport[size];
            }
        };
    }

    /**
     * 报表——分类分析表
     */
    public static class CategoryReport implements Parcelable {

        /**
         * The no-arg constructor does not set this, so it stays null until setCategoryName is
         * called.
         */
        private String categoryName;
        private double totalAmount;
        private double totalProfit;
        private double profitRate;

        public CategoryReport() {
        }

        public String getCategoryName() {
            return categoryName;
        }

        public double getProfitRate() {
            return profitRate;
        }

        public double getTotalAmount() {
            return totalAmount;
        }

        public double getTotalProfit() {
            return totalProfit;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        /**
         * Stored as given; nothing here ties profitRate to totalProfit and totalAmount.
         */
        public void setProfitRate(double profitRate) {
            this.profitRate = profitRate;
        }

        public void setTotalAmount(double totalAmount) {
            this.totalAmount = totalAmount;
        }

        public void setTotalProfit(double totalProfit) {
            this.totalProfit = totalProfit;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The name is written after the three doubles; a null name is allowed by writeString
            // and reads back as null.
            dest.writeDouble(this.totalAmount);
            dest.writeDouble(this.totalProfit);
            dest.writeDouble(this.profitRate);
            dest.writeString(this.categoryName);
        }

        /**
         * Reads values back in the same sequence as writeToParcel, doubles first and the name
         * last.
         */
        protected CategoryReport(Parcel in) {
            this.totalAmount = in.readDouble();
            this.totalProfit = in.readDouble();
            this.profitRate = in.readDouble();
            this.categoryName = in.readString();
        }

        /**
         * Used by ProfitReport(Parcel) to rebuild CategoryReport rows.
         */
        public static final Parcelable.Creator<CategoryReport> CREATOR = new Parcelable.Creator<CategoryReport>() {
            public CategoryReport createFromParcel(Parcel source) {
                return new CategoryReport(source);
            }

            public CategoryReport[] newArray(int size) {
                return new CategoryReport[size];
            }
        };
    }

    /**
     * 报表——商品分析表
     */
    public static class ProductReport implements Parcelable {

        private double totalAmount;
        private double totalProfit;
        private double profitRate;
        /**
         * Null until setProductName is called, since the no-arg constructor sets nothing.
         */
        private String productName;

        public ProductReport() {
        }

        public String getProductName() {
            return productName;
        }

        public double getProfitRate() {
            return profitRate;
        }

        public double getTotalAmount() {
            return totalAmount;
        }

        public double getTotalProfit() {
            return totalProfit;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        /**
         * Stored as given; no check keeps it consistent with totalProfit and totalAmount.
         */
        public void setProfitRate(double profitRate) {
            this.profitRate = profitRate;
        }

        public void setTotalAmount(double totalAmount) {
            this.totalAmount = totalAmount;
        }

        public void setTotalProfit(double totalProfit) {
            this.totalProfit = totalProfit;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Same layout as CategoryReport: three doubles, then the name as a String.
            dest.writeDouble(this.totalAmount);
            dest.writeDouble(this.totalProfit);
            dest.writeDouble(this.profitRate);
            dest.writeString(this.productName);
        }

        /**
         * The read sequence must stay aligned with writeToParcel above, or the name and amounts
         * would be read from the wrong positions.
         */
        protected ProductReport(Parcel in) {
            this.totalAmount = in.readDouble();
            this.totalProfit = in.readDouble();
            this.profitRate = in.readDouble();
            this.productName = in.readString();
        }

        /**
         * Used by ProfitReport(Parcel) to rebuild ProductReport rows.
         */
        public static final Parcelable.Creator<ProductReport> CREATOR = new Parcelable.Creator<ProductReport>() {
            public ProductReport createFromParcel(Parcel source) {
                return new ProductReport(source);
            }

            public ProductReport[] newArray(int size) {
                return new ProductReport[size];
            }
        };
    }
}
