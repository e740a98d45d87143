/*
 * Extends Product with a dish property string and Takeout data, writing both after the Product
 * fields in the parcel.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 菜品
 */

public class Cuisine extends Product implements Parcelable,Cloneable {

    // 菜品属性
    public String cuisineProperty = "";

    // 全部的外卖信息
    public Takeout takeout = new Takeout();


    public Cuisine() {
    }


    /**
     * super(in) must run first so the Product fields are consumed before cuisineProperty and
     * takeout. This mirrors writeToParcel, which calls super before writing its own two fields.
     */
    protected Cuisine(Parcel in) {
        super(in);
        cuisineProperty = in.readString();
        takeout = in.readParcelable(Takeout.class.getClassLoader());
    }

    /**
     * Parcel unmarshalling looks up CREATOR on the concrete class, so this one rebuilds a Cuisine.
     */
    public static final Creator<Cuisine> CREATOR = new Creator<Cuisine>() {
        @Override
        public Cuisine createFromParcel(Parcel in) {
            return new Cuisine(in);
        }

        @Override
        public Cuisine[] newArray(int size) {
            return new Cuisine[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(cuisineProperty);
        dest.writeParcelable(takeout, flags);
    }
}
