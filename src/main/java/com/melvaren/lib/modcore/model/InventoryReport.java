/*
 * Carries an inventory value report made of per-product rows, per-category rows and one grand
 * total, and passes it between Android components as a Parcelable. The outer class parcels the
 * product array, then the category array, then the total. Each nested row class parcels its own
 * fields and supplies its own CREATOR, so the arrays are rebuilt element by element on the
 * receiving side. Rates are stored exactly as given: no value here is computed, summed or
 * range-checked, so totals and shares agree only if whoever fills the report makes them agree.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:库存报表
 */
public class InventoryReport implements Parcelable {
    private ProductReport[] productReports = {};  // 根据商品统计的库存金额列表
    private CategoryReport[] categoryReports = {}; // 根据类别统计的库存金额列表
    private double totalInventoryAmount = 0;      // 总库存金额


    public ProductReport[] getProductReports() {
        return productReports;
    }

    /**
     * Stores the caller's array reference directly; null is accepted.
     */
    public void setProductReports(ProductReport[] productReports) {
        this.productReports = productReports;
    }

    public CategoryReport[] getCategoryReports() {
        return categoryReports;
    }

    public void setCategoryReports(CategoryReport[] categoryReports) {
        this.categoryReports = categoryReports;
    }

    public double getTotalInventoryAmount() {
        return totalInventoryAmount;
    }

    public void setTotalInventoryAmount(double totalInventoryAmount) {
        this.totalInventoryAmount = totalInventoryAmount;
    }

    /**
     * Android finds this public static field by name when unmarshalling. It delegates to the
     * protected constructor.
     */
    public static final Creator<InventoryReport> CREATOR = new Creator<InventoryReport>() {
        @Override
        public InventoryReport createFromParcel(Parcel in) {
            return new InventoryReport(in);
        }

        @Override
        public InventoryReport[] newArray(int size) {
            return new InventoryReport[size];
        }
    };

    public InventoryReport() {
    }

    /**
     * Reads the product rows, then the category rows, then the total, which is the same order
     * writeToParcel uses.
     */
    protected InventoryReport(Parcel in) {
        // Each row is built through the nested CREATOR. A null array written by writeTypedArray
        // comes back as null, not as the empty default.
        productReports = in.createTypedArray(ProductReport.CREATOR);
        categoryReports = in.createTypedArray(CategoryReport.CREATOR);
        totalInventoryAmount = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are handed to every row's writeToParcel.
        dest.writeTypedArray(productReports, flags);
        dest.writeTypedArray(categoryReports, flags);
        dest.writeDouble(totalInventoryAmount);
    }

    /**
     * One product's row: stock value, stock quantity, share, names, UUID and unit. It parcels
     * three doubles, four strings and one int, in a fixed order.
     */
    public static class ProductReport implements Parcelable {
        private double totalAmount = 0; // 合计（金额）
        private double totalCount = 0;  // 总库存（数量）
        private double rate = 0;        // 占比（0-1的数）
        private String productName = ""; // 商品名称

        /**
         * These category accessors sit above the field they use. Declaration order does not
         * matter, but categoryName is the second string in the parcel.
         */
        public String getCategoryName() {
            return categoryName;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        private String categoryName = ""; // 所属类别
        private String productUUID = ""; // 商品UUID

        private String unitName = ""; // 计量单位

        private int unitDigits = 0; // 计量单位小数位数

        /**
         * Returns the same instance as the static CREATOR field.
         */
        public static Creator<ProductReport> getCREATOR() {
            return CREATOR;
        }

        public double getTotalAmount(){
            return totalAmount;
        }

        public void setTotalAmount(double totalAmount){
            this.totalAmount = totalAmount;
        }

        public double getTotalCount(){
            return totalCount;
        }

        public void setTotalCount(double totalCount){
            this.totalCount = totalCount;
        }

        public double getRate(){
            return rate;
        }

        public void setRate(double rate){
            this.rate = rate;
        }

        /**
         * 获取商品名称.
         */
        public String getProductName() {
            return productName;
        }

        /**
         * 设置商品名称.
         */
        public void setProductName(String productName) {
            this.productName = productName;
        }

        /**
         * 获取商品UUID.
         */
        public String getProductUUID() {
            return productUUID;
        }

        /**
         * 设置商品UUID.
         */
        public void setProductUUID(String productUUID) {
            this.productUUID = productUUID;
        }

        public String getUnitName() {
            return unitName;
        }

        public void setUnitName(String unitName) {
            this.unitName = unitName;
        }

        public int getUnitDigits() {
            return unitDigits;
        }

        public void setUnitDigits(int unitDigits) {
            this.unitDigits = unitDigits;
        }

        public static final Creator<ProductReport> CREATOR = new Creator<ProductReport>() {
            @Override
            public ProductReport createFromParcel(Parcel in) {
                return new ProductReport(in);
            }

            @Override
            public ProductReport[] newArray(int size) {
                return new ProductReport[size];
            }
        };

        /**
         * Keeps the declared defaults: zero numbers, empty strings and zero digits.
         */
        public ProductReport() {

        }

        /**
         * The order must match writeToParcel: totalAmount, totalCount, rate, productName,
         * categoryName, productUUID, unitName, unitDigits.
         */
        protected ProductReport(Parcel in) {
            totalAmount = in.readDouble();
            totalCount = in.readDouble();
            rate = in.readDouble();
            productName = in.readString();
            categoryName = in.readString();
            productUUID = in.readString();
            unitName = in.readString();
            unitDigits = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Changing this order without changing the constructor would shift every later field
            // on read.
            dest.writeDouble(totalAmount);
            dest.writeDouble(totalCount);
            dest.writeDouble(rate);
            dest.writeString(productName);
            dest.writeString(categoryName);
            dest.writeString(productUUID);
            dest.writeString(unitName);
            dest.writeInt(unitDigits);
        }
    }

    /**
     * One category's row: value, share and name. categoryName has no initial value, so a new
     * instance returns null from getCategoryName until it is set.
     */
    public static class CategoryReport implements Parcelable {
        private double totalAmount =0 ; // 合计（金额数）
        private double rate = 0;        // 占比（0-1的数）
        private String categoryName; // 品类名字

        public double getTotalAmount(){
            return totalAmount;
        }
        public void setTotalAmount(double amount){
            totalAmount = amount;
        }

        public double getRate() {
            return rate;
        }

        public void setRate(double rate) {
            this.rate = rate;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        /**
         * Used by createTypedArray in the outer constructor to rebuild each category row.
         */
        public static final Creator<CategoryReport> CREATOR = new Creator<CategoryReport>() {
            @Override
            public CategoryReport createFromParcel(Parcel in) {
                return new CategoryReport(in);
            }

            @Override
            public CategoryReport[] newArray(int size) {
                return new CategoryReport[size];
            }
        };

        public CategoryReport() {
        }

        /**
         * Reads two doubles and then the name, the same order writeToParcel writes them. A null
         * name round-trips as null.
         */
        protected CategoryReport(Parcel in) {
            totalAmount = in.readDouble();
            rate = in.readDouble();
            categoryName = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(totalAmount);
            dest.writeDouble(rate);
            dest.writeString(categoryName);
        }
    }
}
