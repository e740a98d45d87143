/*
 * Describes one product line of a stock count: the item's identity and unit data, its quantity and
 * average price before and after counting, and the resulting total. setProduct fills the identity
 * fields from a Product, while counts and prices are set separately through the public fields. The
 * object travels through Parcels inside CountManifest's typed array. clone gives a copy with its
 * own SKU id array, so the copy can be edited apart from its source.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 盘点流水明细
 */

public class CountingTransaction implements Parcelable,Cloneable {

    /**
     * Makes a shallow copy through Object.clone, with a field-by-field fallback in the catch
     * branch. The fallback leaves out productSKUUUIDs because the line after the try/catch
     * replaces that array in both paths.
     */
    @Override
    public CountingTransaction clone() {
        CountingTransaction transaction = null;
        try {

            transaction = (CountingTransaction) super.clone();
        } catch (CloneNotSupportedException e) {
             transaction = new CountingTransaction();
             transaction.productUUID = this.productUUID;
             transaction.productName = this.productName;
             transaction.productCountBefore = this.productCountBefore;
             transaction.averagePriceBefore = this.averagePriceBefore;
             transaction.productCountAfter = this.productCountAfter;
             transaction.averagePriceAfter = this.averagePriceAfter;
             transaction.totalAmount = this.totalAmount;
             transaction.productCategoryUUID = this.productCategoryUUID;
             transaction.productCategory = this.productCategory;
             transaction.unitUUID = this.unitUUID;
             transaction.productUnit = this.productUnit;
             transaction.productImageName = this.productImageName;
             transaction.warehouseID = this.warehouseID;
             transaction.productSKUUUID = this.productSKUUUID;
             transaction.unitDigits = this.unitDigits;
             transaction.productSkuValue = this.productSkuValue;

        }
        // Cloning the String array gives the copy its own array. Since String values cannot
        // change, this field becomes fully independent between copy and original.
        transaction.productSKUUUIDs = productSKUUUIDs.clone();
        return transaction;
    }

    // 商品uuid
    public String productUUID = "";
    // 商品名称
    public String productName = "";
    // 商品skuuuid
    public String[] productSKUUUIDs = new String[0];
    // 盘点前数量
    public double productCountBefore = 0;
    // 盘点前均价
    public double averagePriceBefore = 0;
    // 盘点后数量
    public double productCountAfter = 0;
    // 盘点后均价
    public double averagePriceAfter = 0;

    // 计算后的总价
    public double totalAmount = 0;

    // 商品种类uuid
    public String productCategoryUUID = "";
    // 商品种类名称
    public String productCategory = "";
    // 商品单位uuid
    public String unitUUID = "";
    // 商品单位
    public String productUnit = "";
    /**
     * Filled by setProduct from getImageName, and carried in the parcel right after productUnit.
     */
    public String productImageName = "";
    // 仓库id
    public long warehouseID = 0;
    // skuuuid
    public String productSKUUUID = "";
    // 商品单位小数点位数
    public int unitDigits = 0;
    // 此sku的规格值
    public String productSkuValue = "";

    public CountingTransaction() {
    }


    protected CountingTransaction(Parcel in) {
        productUUID = in.readString();
        productName = in.readString();
        // createStringArray pairs with writeStringArray, which writes the length before the
        // elements. A null array written on the other side comes back as null here.
        productSKUUUIDs = in.createStringArray();
        productCountBefore = in.readDouble();
        averagePriceBefore = in.readDouble();
        productCountAfter = in.readDouble();
        averagePriceAfter = in.readDouble();
        totalAmount = in.readDouble();
        productCategoryUUID = in.readString();
        productCategory = in.readString();
        unitUUID = in.readString();
        productUnit = in.readString();
        productImageName = in.readString();
        warehouseID = in.readLong();
        productSKUUUID = in.readString();
        unitDigits = in.readInt();
        productSkuValue = in.readString();
    }

    public static final Creator<CountingTransaction> CREATOR = new Creator<CountingTransaction>() {
        @Override
        public CountingTransaction createFromParcel(Parcel in) {
            return new CountingTransaction(in);
        }

        @Override
        public CountingTransaction[] newArray(int size) {
            return new CountingTransaction[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productUUID);
        dest.writeString(productName);
        dest.writeStringArray(productSKUUUIDs);
        dest.writeDouble(productCountBefore);
        dest.writeDouble(averagePriceBefore);
        dest.writeDouble(productCountAfter);
        dest.writeDouble(averagePriceAfter);
        dest.writeDouble(totalAmount);
        dest.writeString(productCategoryUUID);
        dest.writeString(productCategory);
        dest.writeString(unitUUID);
        dest.writeString(productUnit);
        dest.writeString(productImageName);
        dest.writeLong(warehouseID);
        dest.writeString(productSKUUUID);
        dest.writeInt(unitDigits);
        dest.writeString(productSkuValue);
    }

    /**
     * Copies only the identity fields: uuid, name, category uuid, category name (taken from
     * getType), unit uuid and name, image, sku uuid and unit digits. Counts, average prices,
     * totalAmount, warehouseID, productSKUUUIDs and productSkuValue keep their current values.
     * product must not be null, because its getters are called directly.
     */
    public void setProduct(Product product){
        this.productUUID = product.getUuid();
        this.productName = product.getName();
        this.productCategoryUUID = product.getCategoryUUID();
        this.productCategory = product.getType();
        this.unitUUID = product.getUnitUUID();
        this.productUnit = product.getUnit();
        this.productImageName = product.getImageName();
        this.productSKUUUID = product.getSkuUUID();
        this.unitDigits = product.getUnitDigit();

    }



}
