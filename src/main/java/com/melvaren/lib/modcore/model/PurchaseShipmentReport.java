/*
 * Bundles a purchase or shipment report into one Parcelable: a series of amounts with times,
 * per-product totals, per-category totals and an overall amount. The outer object writes its three
 * arrays with writeTypedArray and then the total, and each element is flattened by its nested
 * class's own writeToParcel; reading runs the same path through each nested CREATOR. The arrays
 * start empty rather than null, so a freshly built report parcels and returns zero-length arrays.
 * Each nested class keeps its own fixed field order, which its Parcel constructor must match.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:进/出货报表实体
 */

public class PurchaseShipmentReport implements Parcelable {

    /**
     * Amount series; each entry pairs an amount with a time held in a long. First in the parcel
     * layout.
     */
    private AmountReport[] amountReports = new AmountReport[0];

    /**
     * Per-product totals, second in the parcel layout.
     */
    private ProductReport[] productReports = new ProductReport[0];

    /**
     * Per-category totals, third in the parcel layout.
     */
    private CategoryReport[] categoryReports = new CategoryReport[0];

    /**
     * 总金额,进货/出货
     */
    private double totalAmount = 0;

    public PurchaseShipmentReport() {
    }

    /**
     * Reads the arrays as amount, product, category and then the total, which is the write order;
     * the getters and setters are declared in a different order, which does not matter because
     * only the parcel order is fixed.
     */
    protected PurchaseShipmentReport( Parcel in ) {
        amountReports = in.createTypedArray(AmountReport.CREATOR);
        productReports = in.createTypedArray(ProductReport.CREATOR);
        categoryReports = in.createTypedArray(CategoryReport.CREATOR);
        totalAmount = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // Each typed array is written as its length followed by its elements, so the reader can
        // rebuild it without knowing its size beforehand.
        dest.writeTypedArray(amountReports, flags);
        dest.writeTypedArray(productReports, flags);
        dest.writeTypedArray(categoryReports, flags);
        dest.writeDouble(totalAmount);
    }

    public static final Creator<PurchaseShipmentReport> CREATOR = new Creator<PurchaseShipmentReport>() {
        @Override
        public PurchaseShipmentReport createFromParcel( Parcel in ) {
            return new PurchaseShipmentReport(in);
        }

        @Override
        public PurchaseShipmentReport[] newArray( int size ) {
            return new PurchaseShipmentReport[size];
        }
    };

    /**
     * Returns the stored array itself, so changes the caller makes to its elements show in this
     * report.
     */
    public AmountReport[] getAmountReports() {
        return amountReports;
    }

    public CategoryReport[] getCategoryReports() {
        return categoryReports;
    }

    public ProductReport[] getProductReports() {
        return productReports;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setAmountReports( AmountReport[] amountReports ) {
        this.amountReports = amountReports;
    }

    public void setCategoryReports( CategoryReport[] categoryReports ) {
        this.categoryReports = categoryReports;
    }

    public void setProductReports( ProductReport[] productReports ) {
        this.productReports = productReports;
    }

    public void setTotalAmount( double totalAmount ) {
        this.totalAmount = totalAmount;
    }

    /**
     * One point of the amount series: an amount and a long time value, parceled as a double and
     * then a long.
     */
    public static class AmountReport implements Parcelable {

        /**
         * 进货/出货金额
         */
        public double totalAmount = 0;
        /**
         * 时间
         */
        public long time = 0;

        public AmountReport() {
        }

        protected AmountReport( Parcel in ) {
            totalAmount = in.readDouble();
            time = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel( Parcel dest, int flags ) {
            dest.writeDouble(totalAmount);
            dest.writeLong(time);
        }

        public static final Creator<AmountReport> CREATOR = new Creator<AmountReport>() {
            @Override
            public AmountReport createFromParcel( Parcel in ) {
                return new AmountReport(in);
            }

            @Override
            public AmountReport[] newArray( int size ) {
                return new AmountReport[size];
            }
        };
    }

    /**
     * Totals for one category: amount, count and name; the count is a double, so fractional
     * quantities pass through as written.
     */
    public static class CategoryReport implements Parcelable {
        /**
         * 进货/出货总额
         */
        public double totalAmount = 0;
        /**
         * 进货/出货总数
         */
        public double totalCount = 0;
        /**
         * 类别名称
         */
        public String categoryName = "";

        public CategoryReport() {
        }

        protected CategoryReport( Parcel in ) {
            totalAmount = in.readDouble();
            totalCount = in.readDouble();
            categoryName = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel( Parcel dest, int flags ) {
            dest.writeDouble(totalAmount);
            dest.writeDouble(totalCount);
            dest.writeString(categoryName);
        }

        public static final Creator<CategoryReport> CREATOR = new Creator<CategoryReport>() {
            @Override
            public CategoryReport createFromParcel( Parcel in ) {
                return new CategoryReport(in);
            }

            @Override
            public CategoryReport[] newArray( int size ) {
                return new CategoryReport[size];
            }
        };
    }

    /**
     * Totals for one product, with its name, UUID, unit name, decimal places for the unit and
     * category name; the seven fields are parceled in declaration order.
     */
    public static class ProductReport implements Parcelable {

        /**
         * 进货或出货总额
         */
        public double totalAmount = 0;
        /**
         * 进货或出货总数
         */
        public double totalCount = 0;
        /**
         * 商品名称
         */
        public String productName = "";
        /**
         * 商品uuid
         */
        public String productUUID = "";
        /**
         * 单位名称
         */
        public String unitName = "";
        /**
         * 位数
         */
        public int unitDigits = 0;
        /**
         * 商品类别
         */
        public String category = "";

        public ProductReport() {
        }

        /**
         * Reads the seven fields in declared order; the int unitDigits sits between strings, so a
         * misplaced read would shift every field after it.
         */
        protected ProductReport( Parcel in ) {
            totalAmount = in.readDouble();
            totalCount = in.readDouble();
            productName = in.readString();
            productUUID = in.readString();
            unitName = in.readString();
            unitDigits = in.readInt();
            category = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel( Parcel dest, int flags ) {
            dest.writeDouble(totalAmount);
            dest.writeDouble(totalCount);
            dest.writeString(productName);
            dest.writeString(productUUID);
            dest.writeString(unitName);
            dest.writeInt(unitDigits);
            dest.writeString(category);
        }

        public static final Creator<ProductReport> CREATOR = new Creator<ProductReport>() {
            @Override
            public ProductReport createFromParcel( Parcel in ) {
                return new ProductReport(in);
            }

            @Override
            public ProductReport[] newArray( int size ) {
                return new ProductReport[size];
            }
        };
    }


}
