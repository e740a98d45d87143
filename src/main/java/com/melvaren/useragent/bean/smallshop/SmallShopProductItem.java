/*
 * Carries one product entry's stock, shelf flag and two prices, and can cross Android component or
 * process boundaries as a Parcel: writeToParcel flattens the five fields and CREATOR rebuilds them
 * through the protected constructor.
 */
package com.melvaren.useragent.bean.smallshop;

import android.os.Parcel;
import android.os.Parcelable;

public class SmallShopProductItem implements Parcelable {

    public long itemId;
    public int inventory;//库存
    public int onShelf;//0 :不上架1上架
    public double price;//销售价格
    public double salePrice;//促销价格

    public SmallShopProductItem() {
    }

    /*
     *
     * Parcelable
     */
    protected SmallShopProductItem(Parcel in) {
        // Reads must follow the exact types and order used in writeToParcel (a long, then two
        // ints, then two doubles); reordering either side shifts every later value.
        this.itemId = in.readLong();
        this.inventory = in.readInt();
        this.onShelf = in.readInt();
        this.price = in.readDouble();
        this.salePrice = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.itemId);
        dest.writeInt(this.inventory);
        dest.writeInt(this.onShelf);
        dest.writeDouble(this.price);
        dest.writeDouble(this.salePrice);
    }

    public static final Creator<SmallShopProductItem> CREATOR = new Creator<SmallShopProductItem>() {
        @Override
        public SmallShopProductItem createFromParcel(Parcel in) {
            return new SmallShopProductItem(in);
        }

        @Override
        public SmallShopProductItem[] newArray(int size) {
            return new SmallShopProductItem[size];
        }
    };

}
