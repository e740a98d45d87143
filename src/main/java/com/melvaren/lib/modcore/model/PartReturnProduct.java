/*
 * Identifies one product line in a partial return by its product, unit and SKU UUIDs, together
 * with the quantity returned, and carries it across Parcels. equals treats two entries as the same
 * line when all three UUIDs match, whatever their counts.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 部分退货的商品信息
 */
public class PartReturnProduct implements Parcelable {

    public String productUUID;
    public String productUnitUUID;
    public String productSKUUUID;
    /**
     * A double, so fractional quantities are held as given.
     */
    public double productCount;

    protected PartReturnProduct(Parcel in) {
        this.productUUID = in.readString();
        this.productUnitUUID = in.readString();
        this.productSKUUUID = in.readString();
        this.productCount = in.readDouble();

    }

    public static final Creator<PartReturnProduct> CREATOR = new Creator<PartReturnProduct>() {
        @Override
        public PartReturnProduct createFromParcel(Parcel in) {
            return new PartReturnProduct(in);
        }

        @Override
        public PartReturnProduct[] newArray(int size) {
            return new PartReturnProduct[size];
        }
    };

    /**
     * All UUIDs default to empty strings, and equals calls equals on this object's three UUID
     * fields.
     */
    public PartReturnProduct() {
        this.productUUID = "";
        this.productUnitUUID = "";
        this.productSKUUUID = "";
        this.productCount = 0.0;
    }

    public PartReturnProduct(String productUUID, String productUnitUUID, String productSKUUUID, double productCount) {
        this.productUUID = productUUID;
        this.productUnitUUID = productUnitUUID;
        this.productSKUUUID = productSKUUUID;
        this.productCount = productCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.productUUID);
        dest.writeString(this.productUnitUUID);
        dest.writeString(this.productSKUUUID);
        dest.writeDouble(this.productCount);
    }

    @Override
    public boolean equals(Object o) {
        // Only the three UUIDs are compared and productCount is ignored. For example, lines of 1.0
        // and 3.0 for the same product, unit and SKU are equal.
        if (o instanceof PartReturnProduct) {
            return this.productUUID.equals(((PartReturnProduct) o).productUUID)
                    && this.productUnitUUID.equals(((PartReturnProduct) o).productUnitUUID)
                    && this.productSKUUUID.equals(((PartReturnProduct) o).productSKUUUID);
        }
        else {
            return false;
        }
    }
}
