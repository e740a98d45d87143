/*
 * Holds one dish specification with its price, stock text, id, value name and on-sale flag, and
 * supports both Parcel transfer and field copying through clone.
 */
package com.melvaren.useragent.bean.takeout;

import android.os.Parcel;
import android.os.Parcelable;

public class SkuItem implements Parcelable, Cloneable {
    //    {"price":100,"stock":"100","skuId":36790843,"skuValueName":"（默认)","isTakeOn":false}
//    {"price":20,"stock":"15","skuId":36790884,"skuValueName":"你好吗","isTakeOn":false}]
    public double price;// 规格价格
    public String stock; // 美团---美团做限量
    public String skuId; // 规格id
    public String skuValueName;// 规格value值
    public boolean isTakeOn;// 在售状态(true:在售，false:不在售)

    public SkuItem() {
    }

    protected SkuItem(Parcel in) {
        price = in.readDouble();
        stock = in.readString();
        skuId = in.readString();
        skuValueName = in.readString();
        // The on-sale flag is sent as one byte, 1 for true and 0 for false.
        isTakeOn = in.readByte() != 0;
    }

    @Override
    public SkuItem clone() {
        SkuItem skuItem = new SkuItem();
        // super.clone gives a field-for-field copy; since every field is a primitive or a String,
        // the copy and the original share no mutable state. The new SkuItem made above is kept
        // only if super.clone throws, and then the five fields are copied into it by hand.
        try {
            skuItem = (SkuItem) super.clone();
        } catch (Exception e) {
            skuItem.price = price;
            skuItem.stock = stock;
            skuItem.skuId = skuId;
            skuItem.skuValueName = skuValueName;
            skuItem.isTakeOn = isTakeOn;
        }

        return skuItem;
    }

    public static final Creator<SkuItem> CREATOR = new Creator<SkuItem>() {
        @Override
        public SkuItem createFromParcel(Parcel in) {
            return new SkuItem(in);
        }

        @Override
        public SkuItem[] newArray(int size) {
            return new SkuItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(price);
        dest.writeString(stock);
        dest.writeString(skuId);
        dest.writeString(skuValueName);
        dest.writeByte((byte) (isTakeOn ? 1 : 0));
    }
}
