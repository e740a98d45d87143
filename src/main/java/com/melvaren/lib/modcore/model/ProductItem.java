/*
 * Represents one product line for list display and carries it across Parcels. It holds the goods,
 * unit and SKU names and UUIDs, five image name fields, price, barcode, sold-out state, unit data,
 * SKU values, a Takeout, the category and a warning threshold. Both constructors first set every
 * field to an empty or zero default. The Parcel constructor then overwrites those defaults with
 * values read in writeToParcel's order, starting with itemId. clone gives a copy whose arrays and
 * SKUValue elements are its own. getSkuValueDisplayName joins the SKU values into one label.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商品列表展示
 */
public class ProductItem implements Parcelable, Cloneable {

    public String goodsName;
    public String goodsUUID;
    public String unitUUID;
    public String goodsSkuUUID;
    public String[] skuUUIDs;
    public String imageName1;
    public String imageName2;
    public String imageName3;
    public String imageName4;
    public String imageName5;
    public double itemPrice;
    public double ratio;
    public String itemBarCode;
    public boolean hasSoldOut;
    public String unitName;
    public int unitDigits;
    public String productSkuValue;
    public SKUValue[] skuValues;
    public Takeout takeout;
    public String categoryUUID;
    public String categoryName;
    public double warningThreshold;
    /**
     * The no-argument constructor does not set itemId, so it starts at 0. It is the first value in
     * the Parcel format.
     */
    public long itemId;

    /**
     * Strings start empty, arrays start empty and takeout holds a new Takeout, so a default item
     * needs no null checks. hasSoldOut and itemId keep their false and 0 defaults.
     */
    public ProductItem() {
        this.goodsName = "";
        this.goodsUUID = "";
        this.unitUUID = "";
        this.goodsSkuUUID = "";
        this.skuUUIDs = new String[]{};
        this.imageName1 = "";
        this.imageName2 = "";
        this.imageName3 = "";
        this.imageName4 = "";
        this.imageName5 = "";
        this.itemPrice = 0.0;
        this.itemBarCode = "";
        this.ratio = 0.0;
        this.unitName = "";
        this.unitDigits = 0;
        this.productSkuValue = "";
        this.skuValues = new SKUValue[]{};
        this.takeout = new Takeout();
        this.categoryUUID = "";
        this.categoryName = "";
        this.warningThreshold = 0.0;
    }

    @Override
    public ProductItem clone() {
        // super.clone succeeds because the class implements Cloneable, giving a shallow copy. The
        // catch branch instead copies the scalar fields by hand onto a new instance.
        ProductItem productItem = new ProductItem();
        try {
            productItem = (ProductItem) super.clone();
        } catch (CloneNotSupportedException e) {
            productItem.goodsName = this.goodsName;
            productItem.goodsUUID = this.goodsUUID;
            productItem.unitUUID = this.unitUUID;
            productItem.goodsSkuUUID = this.goodsSkuUUID;
            productItem.imageName1 = this.imageName1;
            productItem.imageName2 = this.imageName2;
            productItem.imageName3 = this.imageName3;
            productItem.imageName4 = this.imageName4;
            productItem.imageName5 = this.imageName5;
            productItem.itemPrice = this.itemPrice;
            productItem.itemBarCode = this.itemBarCode;
            productItem.hasSoldOut = this.hasSoldOut;
            productItem.ratio = this.ratio;
            productItem.unitName = this.unitName;
            productItem.unitDigits = this.unitDigits;
            productItem.productSkuValue = this.productSkuValue;
            productItem.takeout = this.takeout;
            productItem.categoryUUID = this.categoryUUID;
            productItem.categoryName = this.categoryName;
            productItem.warningThreshold = this.warningThreshold;
        }
        // 数组需要克隆
        productItem.skuUUIDs = this.skuUUIDs.clone();
        // The array clone alone still points at the same SKUValue objects. The loop then replaces
        // each slot with that element's own clone, so editing a SKU value in the copy leaves the
        // original unchanged.
        productItem.skuValues = this.skuValues.clone();
        int len = this.skuValues.length;
        for (int i = 0; i < len; i++) {
            productItem.skuValues[i] = this.skuValues[i].clone();
        }
        // takeout is not cloned on either path, so the original and the copy share one Takeout.
        return productItem;
    }

    /**
     * Defaults are assigned first and then overwritten by the reads below. The read order must
     * match writeToParcel exactly, beginning with itemId.
     */
    protected ProductItem(Parcel in) {
        this.goodsName = "";
        this.goodsUUID = "";
        this.unitUUID = "";
        this.goodsSkuUUID = "";
        this.skuUUIDs = new String[]{};
        this.imageName1 = "";
        this.imageName2 = "";
        this.imageName3 = "";
        this.imageName4 = "";
        this.imageName5 = "";
        this.itemPrice = 0.0;
        this.itemBarCode = "";
        this.ratio = 0.0;
        this.unitName = "";
        this.unitDigits = 0;
        this.productSkuValue = "";
        this.skuValues = new SKUValue[]{};
        this.takeout = new Takeout();
        this.categoryUUID = "";
        this.categoryName = "";
        this.warningThreshold = 0.0;
        this.itemId = in.readLong();
        this.goodsName = in.readString();
        this.goodsUUID = in.readString();
        this.unitUUID = in.readString();
        this.goodsSkuUUID = in.readString();
        this.skuUUIDs = in.createStringArray();
        this.imageName1 = in.readString();
        this.imageName2 = in.readString();
        this.imageName3 = in.readString();
        this.imageName4 = in.readString();
        this.imageName5 = in.readString();
        this.itemPrice = in.readDouble();
        this.itemBarCode = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false. Any non-zero byte reads as
        // true.
        this.hasSoldOut = in.readByte() != 0;
        this.ratio = in.readDouble();
        this.unitName = in.readString();
        this.unitDigits = in.readInt();
        this.productSkuValue = in.readString();
        // createTypedArray rebuilds each element through SKUValue.CREATOR, pairing with
        // writeTypedArray.
        this.skuValues = in.createTypedArray(SKUValue.CREATOR);
        this.takeout = in.readParcelable(Takeout.class.getClassLoader());
        this.categoryUUID = in.readString();
        this.categoryName = in.readString();
        this.warningThreshold = in.readDouble();

    }

    public static final Parcelable.Creator<ProductItem> CREATOR = new Creator<ProductItem>() {
        @Override
        public ProductItem createFromParcel(Parcel in) {
            return new ProductItem(in);
        }

        @Override
        public ProductItem[] newArray(int size) {
            return new ProductItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.itemId);
        dest.writeString(this.goodsName);
        dest.writeString(this.goodsUUID);
        dest.writeString(this.unitUUID);
        dest.writeString(this.goodsSkuUUID);
        dest.writeStringArray(this.skuUUIDs);
        dest.writeString(this.imageName1);
        dest.writeString(this.imageName2);
        dest.writeString(this.imageName3);
        dest.writeString(this.imageName4);
        dest.writeString(this.imageName5);
        dest.writeDouble(this.itemPrice);
        dest.writeString(this.itemBarCode);
        dest.writeByte((byte) (this.hasSoldOut ? 1 : 0));
        dest.writeDouble(this.ratio);
        dest.writeString(this.unitName);
        dest.writeInt(this.unitDigits);
        dest.writeString(this.productSkuValue);
        dest.writeTypedArray(this.skuValues, flags);
        dest.writeParcelable(this.takeout, flags);
        dest.writeString(this.categoryUUID);
        dest.writeString(this.categoryName);
        dest.writeDouble(this.warningThreshold);
    }

    public String getSkuValueDisplayName() {
        String displayName = "";
        // The null and empty guard leaves the result as an empty string for an item with no SKU
        // values.
        if (this.skuValues != null && this.skuValues.length > 0) {
            for (SKUValue skuValue : this.skuValues) {
                displayName += "-";
                displayName += skuValue.getSkuValue();
            }
            // Each value is prefixed with "-", so the leading dash is dropped here. For example,
            // values "Red" and "L" build "-Red-L", and the method returns "Red-L".
            displayName = displayName.substring(1);
        }
        return displayName;
    }

}
