/*
 * Names one SKU type with a UUID, a display name and a sort index, and parcels the three in that
 * order. The name-only constructor leaves the UUID and index at their defaults, and getID derives
 * an int from the UUID.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:SKU类型
 */

public class SKUType implements Parcelable {

    /**
     * SKU类型UUID(唯一确定一个SKU类型)
     */
    private String skuTypeUUID = "";

    /**
     * SKU类型名称
     */
    private String skuTypeName = "";

    /**
     * 排序指数
     */
    private int skuSortIndex = 0;

    public SKUType() {
    }

    /**
     * Sets only the name; the UUID keeps its default until setSkuTypeUUID is called.
     */
    public SKUType(String skuTypeName) {
        this.skuTypeName = skuTypeName;
    }

    protected SKUType( Parcel in ) {
        skuTypeUUID = in.readString();
        skuTypeName = in.readString();
        skuSortIndex = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString(skuTypeUUID);
        dest.writeString(skuTypeName);
        dest.writeInt(skuSortIndex);
    }

    public static final Creator<SKUType> CREATOR = new Creator<SKUType>() {
        @Override
        public SKUType createFromParcel( Parcel in ) {
            return new SKUType(in);
        }

        @Override
        public SKUType[] newArray( int size ) {
            return new SKUType[size];
        }
    };

    /**
     * Returns the String hash of skuTypeUUID, so types with equal UUIDs share an ID, while
     * distinct UUIDs can still collide because a 32-bit hash is not unique.
     */
    public int getID() {
        return skuTypeUUID.hashCode();
    }

    public int getSkuSortIndex() {
        return skuSortIndex;
    }

    public String getSkuTypeName() {
        return skuTypeName;
    }

    public String getSkuTypeUUID() {
        return skuTypeUUID;
    }

    public void setSkuSortIndex( int skuSortIndex ) {
        this.skuSortIndex = skuSortIndex;
    }

    public void setSkuTypeName( String skuTypeName ) {
        this.skuTypeName = skuTypeName;
    }

    public void setSkuTypeUUID( String skuTypeUUID ) {
        this.skuTypeUUID = skuTypeUUID;
    }
}
