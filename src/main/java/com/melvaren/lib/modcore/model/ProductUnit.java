/*
 * Links a goods UUID to one of its units, with the unit's ratio to the base unit, its name and its
 * number of decimal places, and carries them across a Parcel. All fields are public and are
 * written and read in one fixed order: goodsUUID, unitUUID, ratio, unitName, unitDigits.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:商品和商品单位的关联关系实体
 */

public class ProductUnit implements Parcelable {

    /**
     * 商品UUID
     */
    public String goodsUUID;
    /**
     * 商品单位UUID
     */
    public String unitUUID;

    /**
     * 与基本单位的比例
     */
    public double ratio;
    /**
     * 商品单位名称
     */
    public String unitName;
    /**
     * 商品单位小数点位数
     */
    public int unitDigits;

    public ProductUnit() {
    }

    /**
     * Reads must mirror writeToParcel field for field; swapping two of the strings would load them
     * silently into the wrong fields, because a Parcel holds no field names.
     */
    protected ProductUnit(Parcel in) {
        goodsUUID = in.readString();
        unitUUID = in.readString();
        ratio = in.readDouble();
        unitName = in.readString();
        unitDigits = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(goodsUUID);
        dest.writeString(unitUUID);
        dest.writeDouble(ratio);
        dest.writeString(unitName);
        dest.writeInt(unitDigits);
    }

    public static final Creator<ProductUnit> CREATOR = new Creator<ProductUnit>() {
        @Override
        public ProductUnit createFromParcel( Parcel in ) {
            return new ProductUnit(in);
        }

        @Override
        public ProductUnit[] newArray( int size ) {
            return new ProductUnit[size];
        }
    };
}
