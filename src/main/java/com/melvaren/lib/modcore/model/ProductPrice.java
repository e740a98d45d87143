/*
 * Carries a price, with a customType code, for one goods, unit and SKU combination across Parcels.
 * The no-argument constructor sets nothing, so a new instance has null strings, a null array and
 * zero numbers.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商品价格
 */
public class ProductPrice implements Parcelable {

    public String goodsUUID;
    public String unitUUID;
    public String goodsSkuUUID;
    public String[] skuUUIDs;
    public double itemPrice;
    public int customType;

    public ProductPrice() {
    }

    /**
     * customType is read before itemPrice, mirroring writeToParcel rather than the declaration
     * order. Swapping them on only one side would misread both values.
     */
    protected ProductPrice(Parcel in) {
        this.goodsUUID = in.readString();
        this.unitUUID = in.readString();
        this.goodsSkuUUID = in.readString();
        this.skuUUIDs = in.createStringArray();
        this.customType = in.readInt();
        this.itemPrice = in.readDouble();
    }

    public static final Creator<ProductPrice> CREATOR = new Creator<ProductPrice>() {
        @Override
        public ProductPrice createFromParcel(Parcel in) {
            return new ProductPrice(in);
        }

        @Override
        public ProductPrice[] newArray(int size) {
            return new ProductPrice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.goodsUUID);
        dest.writeString(this.unitUUID);
        dest.writeString(this.goodsSkuUUID);
        // writeStringArray accepts a null skuUUIDs, and createStringArray then returns null.
        dest.writeStringArray(this.skuUUIDs);
        dest.writeInt(this.customType);
        dest.writeDouble(this.itemPrice);
    }
}
