/*
 * Holds a dish's original price, its id and its specification list, and passes them through a
 * Parcel; each SkuItem in the list is written and rebuilt by SkuItem's own parcel code.
 */
package com.melvaren.useragent.bean.takeout;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DishesBean implements Parcelable {
    public double price;// 品菜原价
    public String dishId;// 品菜id
    public List<SkuItem> skuItemList;// 品菜规格列表

    public DishesBean() {
    }

    protected DishesBean(Parcel in) {
        price = in.readDouble();
        dishId = in.readString();
        // createTypedArrayList pairs with writeTypedList and uses SkuItem.CREATOR to rebuild each
        // element; a null list on the writing side is read back as null.
        skuItemList = in.createTypedArrayList(SkuItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(price);
        dest.writeString(dishId);
        dest.writeTypedList(skuItemList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DishesBean> CREATOR = new Creator<DishesBean>() {
        @Override
        public DishesBean createFromParcel(Parcel in) {
            return new DishesBean(in);
        }

        @Override
        public DishesBean[] newArray(int size) {
            return new DishesBean[size];
        }
    };
}
