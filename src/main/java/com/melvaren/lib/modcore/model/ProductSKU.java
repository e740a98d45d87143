/*
 * Holds one SKU as a UUID string plus the array of SKUValue entries it combines, and passes it
 * between Android components through a Parcel. The Parcel constructor reads the fields back in the
 * order writeToParcel writes them, the UUID first and then the typed array, so the two methods
 * must change together.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:一个SKU的实体
 */

public class ProductSKU implements Parcelable {

    /**
     * 商品SKU的UUID
     */
    private String goodsSKUUUID = "";

    /**
     * SKU的取值
     */
    private SKUValue[] skuValues = new SKUValue[0];

    public ProductSKU() {
    }

    protected ProductSKU(Parcel in) {
        goodsSKUUUID = in.readString();
        // Rebuilds each element through SKUValue.CREATOR; if a null array was written,
        // createTypedArray returns null here instead of the empty default array.
        skuValues = in.createTypedArray(SKUValue.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(goodsSKUUUID);
        dest.writeTypedArray(skuValues, flags);
    }

    public static final Creator<ProductSKU> CREATOR = new Creator<ProductSKU>() {
        @Override
        public ProductSKU createFromParcel(Parcel in) {
            return new ProductSKU(in);
        }

        @Override
        public ProductSKU[] newArray(int size) {
            return new ProductSKU[size];
        }
    };

    public String getGoodsSKUUUID() {
        return goodsSKUUUID;
    }

    public SKUValue[] getSkuValues() {
        return skuValues;
    }

    public void setGoodsSKUUUID( String goodsSKUUUID ) {
        this.goodsSKUUUID = goodsSKUUUID;
    }

    public void setSkuValues( SKUValue[] skuValues ) {
        this.skuValues = skuValues;
    }
}
