/*
 * Holds opening stock for one item in one warehouse: warehouse id, unit, SKU UUIDs, opening price
 * and count, plus a nested ProductSKU. The public fields default to zero, empty strings or an
 * empty array, and productSKU starts as a new object. Parceling round-trips all seven values in
 * one fixed order.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 期初库存
 */
public class BeginningInventoryInfo implements Parcelable {

    /** 仓库ID */
    public long warehouseId = 0L;
    /** 单位的UUID */
    public String unitUUID = "";
    /** 单位名称 */
    public String unitName = "";
    /** 规格UUID列表 */
    public String[] skuUUIDs = new String[0];
    /** 期初进价 */
    public double beginningPrice = 0.0;
    /** 期初数量 */
    public double beginningCount = 0.0;
    /** 商品规格实体 */
    private ProductSKU productSKU = new ProductSKU();

    //region constructor

    public BeginningInventoryInfo() {
    }

    protected BeginningInventoryInfo(Parcel in) {
        warehouseId = in.readLong();
        unitUUID = in.readString();
        unitName = in.readString();
        // createStringArray pairs with writeStringArray below and rebuilds the array with its
        // written length.
        skuUUIDs = in.createStringArray();
        beginningPrice = in.readDouble();
        beginningCount = in.readDouble();
        // Reads the nested ProductSKU using that class's loader; the result is null if null was
        // written.
        productSKU = in.readParcelable(ProductSKU.class.getClassLoader());
    }

    //endregion

    public ProductSKU getProductSKU() {
        return productSKU;
    }

    /**
     * Marked deprecated, but it still replaces the nested ProductSKU, including with null.
     */
    @Deprecated
    public void setProductSKU(ProductSKU productSKU) {
        this.productSKU = productSKU;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(warehouseId);
        dest.writeString(unitUUID);
        dest.writeString(unitName);
        dest.writeStringArray(skuUUIDs);
        dest.writeDouble(beginningPrice);
        dest.writeDouble(beginningCount);
        // Written last, so it must also be read last in the Parcel constructor.
        dest.writeParcelable(productSKU, flags);
    }

    public static final Creator<BeginningInventoryInfo> CREATOR = new Creator<BeginningInventoryInfo>() {
        @Override
        public BeginningInventoryInfo createFromParcel(Parcel in) {
            return new BeginningInventoryInfo(in);
        }

        @Override
        public BeginningInventoryInfo[] newArray(int size) {
            return new BeginningInventoryInfo[size];
        }
    };
}
