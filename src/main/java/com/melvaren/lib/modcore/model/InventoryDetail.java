/*
 * Holds the stock details of one product or SKU: names, identifiers, codes, prices, running
 * purchase and shipment figures, latest activity times and an array of per-SKU inventory entries.
 * It can be passed between Android components as a Parcelable. Values go in through the setters or
 * the two public fields. writeToParcel then flattens every field in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order. Any field added,
 * removed or moved must change both methods the same way, or every value after it lands in the
 * wrong field.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:SKU或是商品的库存详情
 */
public class InventoryDetail implements Parcelable {

    /**
     * Each String field starts empty, so a new object's getters do not return null. The setters
     * and the Parcel constructor store whatever they are given, so null can still end up here.
     */
    private String productName = "";
    private String productCategory = "";
    private String productUnit = "";
    private String productUUID = "";
    private String productCategoryUUID = "";
    private String productUnitUUID = "";
    private String productSKUUUID = "";
    private String productImageName = "";
    private String productRemark = "";
    private String productBarCode = "";
    private String productMerchantCode = "";

    /**
     * Starts as an empty array. setSkuInventories and getSkuInventories hand over the array
     * reference itself, so changes a caller makes to that array show up in this object.
     */
    private SKUInventory[] skuInventories = {};

    private double shipmentPrice;  // 销售价
    private double purchasesPrice; // 采购价
    private double averageCostPrice;
    private double currentTotalPurchasesCount;
    private double currentTotalShipmentCount;
    /**
     * Public field with no accessor. It is still parcelled, as the sixth of the seven doubles.
     */
    public double currentTotalCount;
    private double currentTotalPurchaseCost;
    /**
     * The two latest-activity times are plain ints carried with writeInt and readInt. No range
     * check is done here.
     */
    private int productLatestPurchaseTimeInSecond;
    private int productLatestShipmentTimeInSecond;
    private int unitDigitCount;
    /**
     * Public flag, parcelled as a single byte.
     */
    public boolean isUnitInvalid;


    public double getAverageCostPrice() {
        return averageCostPrice;
    }

    public double getCurrentTotalPurchaseCost() {
        return currentTotalPurchaseCost;
    }

    public double getCurrentTotalPurchasesCount() {
        return currentTotalPurchasesCount;
    }

    public double getCurrentTotalShipmentCount() {
        return currentTotalShipmentCount;
    }

    public String getProductBarCode() {
        return productBarCode;
    }

    public String getProductCategory() {
        return productCategory;
    }

    public String getProductCategoryUUID() {
        return productCategoryUUID;
    }

    public String getProductImageName() {
        return productImageName;
    }

    public int getProductLatestPurchaseTimeInSecond() {
        return productLatestPurchaseTimeInSecond;
    }

    public int getProductLatestShipmentTimeInSecond() {
        return productLatestShipmentTimeInSecond;
    }

    public String getProductMerchantCode() {
        return productMerchantCode;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductRemark() {
        return productRemark;
    }

    public String getProductSKUUUID() {
        return productSKUUUID;
    }

    public String getProductUUID() {
        return productUUID;
    }

    public String getProductUnit() {
        return productUnit;
    }

    public String getProductUnitUUID() {
        return productUnitUUID;
    }

    public double getPurchasesPrice() {
        return purchasesPrice;
    }

    public double getShipmentPrice() {
        return shipmentPrice;
    }

    /**
     * Returns the stored array, not a copy.
     */
    public SKUInventory[] getSkuInventories() {
        return skuInventories;
    }

    public int getUnitDigitCount() {
        return unitDigitCount;
    }

    public void setAverageCostPrice(double averageCostPrice) {
        this.averageCostPrice = averageCostPrice;
    }

    public void setCurrentTotalPurchaseCost(double currentTotalPurchaseCost) {
        this.currentTotalPurchaseCost = currentTotalPurchaseCost;
    }

    public void setCurrentTotalPurchasesCount(double currentTotalPurchasesCount) {
        this.currentTotalPurchasesCount = currentTotalPurchasesCount;
    }

    public void setCurrentTotalShipmentCount(double currentTotalShipmentCount) {
        this.currentTotalShipmentCount = currentTotalShipmentCount;
    }

    public void setProductBarCode(String productBarCode) {
        this.productBarCode = productBarCode;
    }

    public void setProductCategory(String productCategory) {
        this.productCategory = productCategory;
    }

    public void setProductCategoryUUID(String productCategoryUUID) {
        this.productCategoryUUID = productCategoryUUID;
    }

    public void setProductImageName(String productImageName) {
        this.productImageName = productImageName;
    }

    public void setProductLatestPurchaseTimeInSecond(int productLatestPurchaseTimeInSecond) {
        this.productLatestPurchaseTimeInSecond = productLatestPurchaseTimeInSecond;
    }

    public void setProductLatestShipmentTimeInSecond(int productLatestShipmentTimeInSecond) {
        this.productLatestShipmentTimeInSecond = productLatestShipmentTimeInSecond;
    }

    public void setProductMerchantCode(String productMerchantCode) {
        this.productMerchantCode = productMerchantCode;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductRemark(String productRemark) {
        this.productRemark = productRemark;
    }

    public void setProductSKUUUID(String productSKUUUID) {
        this.productSKUUUID = productSKUUUID;
    }

    public void setProductUUID(String productUUID) {
        this.productUUID = productUUID;
    }

    public void setProductUnit(String productUnit) {
        this.productUnit = productUnit;
    }

    public void setProductUnitUUID(String productUnitUUID) {
        this.productUnitUUID = productUnitUUID;
    }

    public void setPurchasesPrice(double purchasesPrice) {
        this.purchasesPrice = purchasesPrice;
    }

    public void setShipmentPrice(double shipmentPrice) {
        this.shipmentPrice = shipmentPrice;
    }

    /**
     * Stores the given reference as is. If null is stored, writeTypedArray writes it as a null
     * array and the receiving side gets null back instead of the empty default.
     */
    public void setSkuInventories(SKUInventory[] skuInventories) {
        this.skuInventories = skuInventories;
    }

    public void setUnitDigitCount(int unitDigitCount) {
        this.unitDigitCount = unitDigitCount;
    }

    /**
     * Android looks up this public static field by name to unmarshal the class. createFromParcel
     * delegates to the protected constructor, and newArray returns an array of the requested size
     * whose slots are all null.
     */
    public static final Creator<InventoryDetail> CREATOR = new Creator<InventoryDetail>() {
        @Override
        public InventoryDetail createFromParcel(Parcel in) {
            return new InventoryDetail(in);
        }

        @Override
        public InventoryDetail[] newArray(int size) {
            return new InventoryDetail[size];
        }
    };

    /**
     * Leaves every field at its declared default: empty strings, an empty SKU array, zero numbers
     * and false.
     */
    public InventoryDetail() {
    }

    /**
     * Must read in exactly the order writeToParcel writes: eleven strings, the SKU array, seven
     * doubles, three ints, then one byte. For example, swapping shipmentPrice and purchasesPrice
     * here alone would silently exchange the two prices on every round trip.
     */
    protected InventoryDetail(Parcel in) {
        productName = in.readString();
        productCategory = in.readString();
        productUnit = in.readString();
        productUUID = in.readString();
        productCategoryUUID = in.readString();
        productUnitUUID = in.readString();
        productSKUUUID = in.readString();
        productImageName = in.readString();
        productRemark = in.readString();
        productBarCode = in.readString();
        productMerchantCode = in.readString();
        // Reads the element count first, then builds each entry through SKUInventory.CREATOR. A
        // count of -1, written for a null array, yields null.
        skuInventories = in.createTypedArray(SKUInventory.CREATOR);
        shipmentPrice = in.readDouble();
        purchasesPrice = in.readDouble();
        averageCostPrice = in.readDouble();
        currentTotalPurchasesCount = in.readDouble();
        currentTotalShipmentCount = in.readDouble();
        currentTotalCount = in.readDouble();
        currentTotalPurchaseCost = in.readDouble();
        productLatestPurchaseTimeInSecond = in.readInt();
        productLatestShipmentTimeInSecond = in.readInt();
        unitDigitCount = in.readInt();
        // Any nonzero byte reads as true. writeToParcel only ever emits 1 or 0.
        isUnitInvalid = in.readByte() != 0;
    }


    @Override
    public int describeContents() {
        // Zero means no special objects such as file descriptors are flagged in the contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sequence of writes below is the wire format that the Parcel constructor mirrors.
        dest.writeString(productName);
        dest.writeString(productCategory);
        dest.writeString(productUnit);
        dest.writeString(productUUID);
        dest.writeString(productCategoryUUID);
        dest.writeString(productUnitUUID);
        dest.writeString(productSKUUUID);
        dest.writeString(productImageName);
        dest.writeString(productRemark);
        dest.writeString(productBarCode);
        dest.writeString(productMerchantCode);
        // Passes the same flags down to each SKUInventory's own writeToParcel.
        dest.writeTypedArray(skuInventories, flags);
        dest.writeDouble(shipmentPrice);
        dest.writeDouble(purchasesPrice);
        dest.writeDouble(averageCostPrice);
        dest.writeDouble(currentTotalPurchasesCount);
        dest.writeDouble(currentTotalShipmentCount);
        dest.writeDouble(currentTotalCount);
        dest.writeDouble(currentTotalPurchaseCost);
        dest.writeInt(productLatestPurchaseTimeInSecond);
        dest.writeInt(productLatestShipmentTimeInSecond);
        dest.writeInt(unitDigitCount);
        // A true flag is written as 1 and false as 0.
        dest.writeByte((byte) (isUnitInvalid ? 1 : 0));
    }


}
