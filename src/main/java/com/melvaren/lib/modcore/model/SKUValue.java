/*
 * Holds one value of an SKU, tagged with its type's UUID and its own UUID, plus the type and value
 * text, and parcels them in that order. ProductSKU keeps an array of these. Equality needs both
 * UUIDs to match, while hashing and getID use only the value UUID, and clone returns a separate
 * object holding the same four strings.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:一个SKU的其中一项取值
 */

public class SKUValue implements Parcelable,Cloneable {

    private String skuTypeUUID = "";

    private String skuValueUUID = "";

    private String skuType = "";

    private String skuValue = "";

    public SKUValue() {
    }

    /**
     * Sets only the type UUID and the value text; skuValueUUID and skuType keep their defaults
     * until their setters run.
     */
    public SKUValue(String skuTypeUUID,String skuValue) {
        this.skuTypeUUID = skuTypeUUID;
        this.skuValue = skuValue;
    }

    protected SKUValue( Parcel in ) {
        skuTypeUUID = in.readString();
        skuValueUUID = in.readString();
        skuType = in.readString();
        skuValue = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString(skuTypeUUID);
        dest.writeString(skuValueUUID);
        dest.writeString(skuType);
        dest.writeString(skuValue);
    }

    public static final Creator<SKUValue> CREATOR = new Creator<SKUValue>() {
        @Override
        public SKUValue createFromParcel( Parcel in ) {
            return new SKUValue(in);
        }

        @Override
        public SKUValue[] newArray( int size ) {
            return new SKUValue[size];
        }
    };

    public String getSkuType() {
        return skuType;
    }

    public String getSkuTypeUUID() {
        return skuTypeUUID;
    }

    public String getSkuValue() {
        return skuValue;
    }

    public String getSkuValueUUID() {
        return skuValueUUID;
    }

    public void setSkuType( String skuType ) {
        this.skuType = skuType;
    }

    public void setSkuTypeUUID( String skuTypeUUID ) {
        this.skuTypeUUID = skuTypeUUID;
    }

    public void setSkuValue( String skuValue ) {
        this.skuValue = skuValue;
    }

    public void setSkuValueUUID( String skuValueUUID ) {
        this.skuValueUUID = skuValueUUID;
    }

    @Override
    public SKUValue clone() {
        // super.clone copies the four String fields by reference, which is enough because String
        // is immutable.
        SKUValue value;
        try {
            value = (SKUValue) super.clone();
        } catch ( CloneNotSupportedException e ) {
            value = new SKUValue();
            value.skuTypeUUID = skuTypeUUID;
            value.skuValueUUID = skuValueUUID;
            value.skuType = skuType;
            value.skuValue = skuValue;
        }

        return value;
    }

    /**
     * 用skuValueUUID来获取ID
     * @return 用于定位SKU的ID
     */
    public int getID() {
        return skuValueUUID.hashCode();
    }

    /**
     * Uses only skuValueUUID, part of what equals compares, so equal values always hash alike;
     * values that share a value UUID under different types collide but are not equal.
     */
    @Override
    public int hashCode() {
        return skuValueUUID.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        SKUValue skuValue = (SKUValue) o;

        return skuTypeUUID.equals(skuValue.skuTypeUUID)&&skuValueUUID.equals(skuValue.skuValueUUID);

    }
}
