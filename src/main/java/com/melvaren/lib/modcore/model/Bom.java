/*
 * Describes an assembled product: its goods id, product and unit UUIDs, SKU value UUIDs, and the
 * materials and quantities it uses. equals treats two Boms as the same when their ids match, or
 * failing that when their product UUID, unit UUID and SKU list all match. The material fields
 * never take part in equality. Parceling round-trips all seven fields, with ProductItem's CREATOR
 * rebuilding the materials array.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 组装件清单
 */
public class Bom implements Parcelable {

    //region member variable

    /** 商品定义ID */
    public long goodsItemID = 0L;
    /** 组装件UUID */
    public String productUUID = "";
    /** 商品库存单位编号 */
    public String unitUUID = "";
    /** 多规格组装件的值ID */
    public String[] skuValueUUIDList = {};

    /** 原材料定义ID */
    public long[] materialIDs = {};
    /** 每个原材料所使用的数量 */
    public double[] materialCounts = {};
    /** 本组装件所包含所有原材料{@link ProductItem} */
    public ProductItem[] materials = {};

    //endregion

    //region constructor

    public Bom() {
    }

    protected Bom(Parcel in) {
        goodsItemID = in.readLong();
        productUUID = in.readString();
        unitUUID = in.readString();
        skuValueUUIDList = in.createStringArray();
        materialIDs = in.createLongArray();
        materialCounts = in.createDoubleArray();
        // createTypedArray uses ProductItem.CREATOR to rebuild each element written by
        // writeTypedArray.
        materials = in.createTypedArray(ProductItem.CREATOR);
    }

    //endregion

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;

        } else if (obj == null || getClass() != obj.getClass()) {
            return false;

        } else {
            Bom bom = (Bom) obj;
            // A non-zero equal id settles equality at once. Otherwise the UUID fields decide.
            // Example: ids 5 and 5 are equal whatever their UUIDs; ids 0 and 7 with product "p",
            // unit "u" and SKUs ["s1"] on both sides are equal too; an empty productUUID on this
            // object makes them unequal.
            if (goodsItemID == 0L || goodsItemID != bom.goodsItemID) {
                if (productUUID.equals("") || !productUUID.equals(bom.productUUID)) {
                    return false;

                } else if (unitUUID.equals("") || !unitUUID.equals(bom.unitUUID)) {
                    return false;

                } else {
                    // SKU lists must have the same length and the same UUIDs in the same order;
                    // ["a","b"] and ["b","a"] are unequal.
                    int length = skuValueUUIDList.length;
                    if (length != bom.skuValueUUIDList.length) {
                        return false;

                    } else {
                        for (int i = 0; i < length; i++) {
                            if (!skuValueUUIDList[i].equals(bom.skuValueUUIDList[i])) {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Equal Boms may match by ID alone or by UUIDs alone, so no field can take part in the hash
     * without breaking the contract with {@link #equals(Object)}.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(goodsItemID);
        dest.writeString(productUUID);
        dest.writeString(unitUUID);
        dest.writeStringArray(skuValueUUIDList);
        dest.writeLongArray(materialIDs);
        dest.writeDoubleArray(materialCounts);
        // Paired with createTypedArray in the Parcel constructor; both sides must use the same
        // ProductItem type.
        dest.writeTypedArray(materials, flags);
    }

    public static final Creator<Bom> CREATOR = new Creator<Bom>() {
        @Override
        public Bom createFromParcel(Parcel in) {
            return new Bom(in);
        }

        @Override
        public Bom[] newArray(int size) {
            return new Bom[size];
        }
    };
}
