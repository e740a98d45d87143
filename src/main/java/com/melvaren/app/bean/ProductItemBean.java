/*
 * Pairs one product item with a quantity as a Parcelable. The item is written as a nested
 * Parcelable followed by the count as a double.
 */
package com.melvaren.app.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvaren.lib.modcore.model.ProductItem;

/**
 * 自定义的用于存储商品下的SKU等相关信息
 */

public class ProductItemBean implements Parcelable {

    public ProductItem productItem;

    public double count;


    public ProductItemBean(ProductItem productItem, double count) {
        this.productItem = productItem;
        this.count = count;
    }

    /**
     * Reads the item, then the count, matching writeToParcel.
     */
    protected ProductItemBean(Parcel in) {
        productItem = in.readParcelable(ProductItem.class.getClassLoader());
        count = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested item is written with the caller's flags and read back with ProductItem's
        // class loader.
        dest.writeParcelable(productItem, flags);
        dest.writeDouble(count);
    }

    public static final Creator<ProductItemBean> CREATOR = new Creator<ProductItemBean>() {
        @Override
        public ProductItemBean createFromParcel(Parcel in) {
            return new ProductItemBean(in);
        }

        @Override
        public ProductItemBean[] newArray(int size) {
            return new ProductItemBean[size];
        }
    };
}
