/*
 * Describes one stock row for an SKU value combination: its item ID, SKU and unit UUIDs, sale and
 * cost prices, running purchase, shipment and on-hand counts, redundant copies of the SKU value
 * text, unit name and SKU UUIDs, and a warning level. It crosses a Parcel as twelve fields in
 * declaration order, the constructor reading exactly what writeToParcel writes. Most fields are
 * public; productSkuValue is private and reached only through its getter and setter.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:SKU库存表实体(一个SKU的取值组合)
 */

public class SKUInventory implements Parcelable {

    public long itemId;

    /**
     * 序列号UUID(唯一确定一个SKU的标志)
     */
    public String productSKUUUID = "";

    /**
     * 商品单位UUID
     */
    public String unitUUID = "";

    /**
     * 出售价格
     */
    public double shipmentPrice = 0;

    /**
     * 进价
     */
    public double averageCostPrice = 0;

    /**
     * 当前总进货数
     */
    public double currentTotalPurchasesCount = 0;

    /**
     * 当前总出货数
     */
    public double currentTotalShipmentCount = 0;

    /**
     * 当前库存数
     */
    public double currentTotalCount = 0;

    /**
     * 商品SKU取值(冗余数据)
     */
    private String productSkuValue = "";

    /**
     * 商品单位名称(冗余数据)
     */
    public String unitName = "";

    /**
     * skuUUID 集合(冗余数据)
     */
    public String[] skuUUIDs = new String[0];

    /**
     * 库存预警值
     */
    public double warningValue = 0;

    public SKUInventory() {
    }

    /**
     * A field written as null comes back null here, not as the empty default set on its
     * declaration.
     */
    protected SKUInventory( Parcel in ) {
        itemId = in.readLong();
        productSKUUUID = in.readString();
        unitUUID = in.readString();
        shipmentPrice = in.readDouble();
        averageCostPrice = in.readDouble();
        currentTotalPurchasesCount = in.readDouble();
        currentTotalShipmentCount = in.readDouble();
        currentTotalCount = in.readDouble();
        productSkuValue = in.readString();
        unitName = in.readString();
        // createStringArray rebuilds the array that writeStringArray wrote, its length first and
        // then each string.
        skuUUIDs = in.createStringArray();
        warningValue = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The sequence here, a long, two strings, five doubles, two strings, a string array and a
     * double, is the parcel layout; a new field must go into the same position in both this method
     * and the Parcel constructor.
     */
    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeLong(itemId);
        dest.writeString(productSKUUUID);
        dest.writeString(unitUUID);
        dest.writeDouble(shipmentPrice);
        dest.writeDouble(averageCostPrice);
        dest.writeDouble(currentTotalPurchasesCount);
        dest.writeDouble(currentTotalShipmentCount);
        dest.writeDouble(currentTotalCount);
        dest.writeString(productSkuValue);
        dest.writeString(unitName);
        dest.writeStringArray(skuUUIDs);
        dest.writeDouble(warningValue);
    }

    public static final Creator<SKUInventory> CREATOR = new Creator<SKUInventory>() {
        @Override
        public SKUInventory createFromParcel( Parcel in ) {
            return new SKUInventory(in);
        }

        @Override
        public SKUInventory[] newArray( int size ) {
            return new SKUInventory[size];
        }
    };


    /**
     * Getters and setters cover only six fields; the rest are read and written directly as public
     * fields.
     */
    public double getAverageCostPrice() {
        return averageCostPrice;
    }

    public double getCurrentTotalPurchasesCount() {
        return currentTotalPurchasesCount;
    }

    public double getCurrentTotalShipmentCount() {
        return currentTotalShipmentCount;
    }

    public String getProductSKUUUID() {
        return productSKUUUID;
    }

    public String getProductSkuValue() {
        return productSkuValue;
    }

    public double getShipmentPrice() {
        return shipmentPrice;
    }

    public void setAverageCostPrice( double averageCostPrice ) {
        this.averageCostPrice = averageCostPrice;
    }

    public void setCurrentTotalPurchasesCount( double currentTotalPurchasesCount ) {
        this.currentTotalPurchasesCount = currentTotalPurchasesCount;
    }

    public void setCurrentTotalShipmentCount( double currentTotalShipmentCount ) {
        this.currentTotalShipmentCount = currentTotalShipmentCount;
    }

    public void setProductSKUUUID( String productSKUUUID ) {
        this.productSKUUUID = productSKUUUID;
    }

    public void setProductSkuValue( String productSkuValue ) {
        this.productSkuValue = productSkuValue;
    }

    public void setShipmentPrice( double shipmentPrice ) {
        this.shipmentPrice = shipmentPrice;
    }
}
