/*
 * Holds the filters for a product query as a Parcelable: search text, category and unit UUIDs, and
 * three int flags. Each flag holds FLAG_DEFAULT (-1) until it is set. The field comment gives 1 as
 * enabled and 0 as disabled for the multi-unit flag.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商品查询条件
 */
public class ProductCondition implements Parcelable {

    public static final int FLAG_DEFAULT = -1;
    //多单位状态，启用=1,禁用=0
    public static final int FLAG_ENABLE = 1;
    public static final int FLAG_DISABLE = 0;

    public String searchText;//搜索条件，商品名称或者商品条码
    public String categoryUUID;//商品类型的uuid
    public String unitUUID;//商品单位的uuid
    /**
     * These initializers set -1 before any constructor body runs. The no-argument constructor
     * keeps that value, while the Parcel constructor replaces it with the parcelled value.
     */
    public int multiUnitFlag = FLAG_DEFAULT;//商品多单位的条件
    public int skuFlag = FLAG_DEFAULT;//商品sku的条件
    public int saleFlag = FLAG_DEFAULT;

    public ProductCondition() {
        this.searchText = "";
        this.categoryUUID = "";
        this.unitUUID = "";
    }

    /**
     * Reads the three strings, then multiUnitFlag, skuFlag and saleFlag, in writeToParcel's order.
     */
    protected ProductCondition(Parcel in) {
        this.searchText = in.readString();
        this.categoryUUID = in.readString();
        this.unitUUID = in.readString();
        this.multiUnitFlag = in.readInt();
        this.skuFlag = in.readInt();
        this.saleFlag = in.readInt();
    }

    public static final Creator<ProductCondition> CREATOR = new Creator<ProductCondition>() {
        @Override
        public ProductCondition createFromParcel(Parcel in) {
            return new ProductCondition(in);
        }

        @Override
        public ProductCondition[] newArray(int size) {
            return new ProductCondition[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.searchText);
        dest.writeString(this.categoryUUID);
        dest.writeString(this.unitUUID);
        dest.writeInt(this.multiUnitFlag);
        dest.writeInt(this.skuFlag);
        dest.writeInt(this.saleFlag);
    }
}
