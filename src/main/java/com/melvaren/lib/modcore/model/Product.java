/*
 * Holds one sellable item's catalog, pricing, stock and display data as mostly public mutable
 * fields, with getter and setter pairs that only read or assign them. The no-arg constructor gives
 * every String field an empty string and gives the array, map and bom fresh instances, so a newly
 * built Product holds no null references. Instances are passed as a Parcelable: writeToParcel
 * flattens the fields in a fixed sequence, and the Parcel constructor, reached through CREATOR,
 * reads them back in that same sequence. clone() copies field values and then gives the copy its
 * own productItems array.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * 商品
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class Product implements Parcelable, Cloneable {
    /**
     * 套餐商品的领域名
     */
    public static final String GOODS_DOMAIN_PACKAGE = "套餐商品";

    /**
     * 类型——通用商品
     */
    public static final int TYPE_GENERAL = 1;

    /**
     * 类型——菜品
     */
    public static final int TYPE_CUISINE = 2;

    // Fields are public and also have accessors; since each setter is a plain assignment, writing
    // a field directly has the same effect as calling its setter.
    public String domain;
    public String name;
    public String type;
    public String memo;
    public String property;
    public String imageName;
    public String imageName2;
    public String imageName3;
    public String imageName4;
    public String imageName5;
    public String unit;
    public String code;
    public String categoryPath;
    public double sellPrice;
    public double lastPurchasePrice;
    public String currency;
    // Not set by the no-arg constructor, so it starts at 0 until a setter, direct write or parcel
    // read changes it.
    public int unitDigit;
    public boolean isGoodsHidden;
    public boolean isSKUHidden;
    // isMultiUnitEnable and hasSoldOut have no accessors in this class; they start false and
    // change only by direct field writes, cloning or parcel reads.
    public boolean isMultiUnitEnable;
    public boolean hasSoldOut;
    public String uuid;
    public String unitUUID;
    public String categoryUUID;
    public String skuUUID;
    public String productBarCode;
    public String productMerchantCode;
    // Unlike most fields these two are private, so outside code reaches them only through
    // getInventoryCount/setInventoryCount and getInventoryPrice/setInventoryPrice.
    private double inventoryCount;
    private double inventoryPrice;
    public int sortIndex;
    // Starts as an empty array rather than null; clone() depends on it being non-null, because it
    // calls productItems.clone().
    public ProductItem[] productItems;
    // Maps a String key to a Double price; it is parcelled as a whole with writeMap and read back
    // as a HashMap.
    public HashMap<String, Double> lastPurchasePriceMap;
    public boolean forSale;
    // Shared, not duplicated, between a Product and its clone, so changes made through one copy's
    // bom are seen by the other.
    public Bom bom;

    // Gives each reference field a non-null empty value so callers can call methods such as
    // uuid.hashCode() or productItems.clone() on a fresh instance without a null check.
    public Product() {
        domain = "";
        name = "";
        type = "";
        memo = "";
        property = "";
        imageName = "";
        imageName2 = "";
        imageName3 = "";
        imageName4 = "";
        imageName5 = "";
        unit = "";
        code = "";
        categoryPath = "";
        sellPrice = 0.00;
        lastPurchasePrice = 0.00;
        currency = "";
        uuid = "";
        unitUUID = "";
        categoryUUID = "";
        skuUUID = "";
        productBarCode = "";
        productMerchantCode = "";
        sortIndex = 0;
        productItems = new ProductItem[0];
        lastPurchasePriceMap = new HashMap<>();
        inventoryCount = 0;
        inventoryPrice = 0;
        forSale = false;
        bom = new Bom();
    }

    @Override
    public Product clone() {

        Product product;
        try {
            // Object.clone copies each field value as is, so at this point the copy shares the
            // map, bom, array and strings with the original; Product implements Cloneable, which
            // is what lets this call succeed.
            product = (Product) super.clone();
        } catch (CloneNotSupportedException e) {
            // Fallback copy: starts from the no-arg constructor and then assigns the fields one at
            // a time; bom is assigned the original's reference rather than a new Bom.
            product = new Product();
            product.domain = domain;
            product.name = name;
            product.type = type;
            product.memo = memo;
            product.property = property;
            product.imageName = imageName;
            product.imageName2 = imageName2;
            product.imageName3 = imageName3;
            product.imageName4 = imageName4;
            product.imageName5 = imageName5;
            product.unit = unit;
            product.code = code;
            product.categoryPath = categoryPath;
            product.sellPrice = sellPrice;
            product.lastPurchasePrice = lastPurchasePrice;
            product.currency = currency;
            product.unitDigit = unitDigit;
            product.isGoodsHidden = isGoodsHidden;
            product.isSKUHidden = isSKUHidden;
            product.isMultiUnitEnable = isMultiUnitEnable;
            product.hasSoldOut = hasSoldOut;
            product.uuid = uuid;
            product.unitUUID = unitUUID;
            product.categoryUUID = categoryUUID;
            product.skuUUID = skuUUID;
            product.productBarCode = productBarCode;
            product.productMerchantCode = productMerchantCode;
            product.inventoryCount = inventoryCount;
            product.inventoryPrice = inventoryPrice;
            product.sortIndex = sortIndex;
            product.forSale = forSale;
            product.bom = bom;
        }

        // Array clone is shallow: the copy gets a new array, so replacing an element in one copy
        // does not affect the other, but both arrays point at the same ProductItem objects. If
        // productItems is null, for example after a parcel that carried a null array, this line
        // throws NullPointerException.
        product.productItems = productItems.clone();

        return product;
    }

    /**
     * 获取 categoryPath
     *
     * @return categoryPath
     */
    public String getCategoryPath() {
        return categoryPath;
    }

    /**
     * 获取 categoryUUID
     *
     * @return categoryUUID
     */
    public String getCategoryUUID() {
        return categoryUUID;
    }

    /**
     * 获取 code
     *
     * @return code
     */
    public String getCode() {
        return code;
    }

    /**
     * 获取 currency
     *
     * @return currency
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * 获取 domain
     *
     * @return domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * 由 uuid 生成的标识符
     */
    public int getId() {
        // Derived from the uuid string, so two products with equal uuids always get the same id,
        // while different uuids can still share a hash. Throws NullPointerException if uuid has
        // been set to null.
        return uuid.hashCode();
    }

    /**
     * 获取 imageName
     *
     * @return imageName
     */
    public String getImageName() {
        return imageName;
    }

    public double getInventoryCount() {
        return inventoryCount;
    }

    public double getInventoryPrice() {
        return inventoryPrice;
    }

    /**
     * 获取 lastPurchasePrice
     *
     * @return lastPurchasePrice
     */
    public double getLastPurchasePrice() {
        return lastPurchasePrice;
    }

    /**
     * 获取 memo
     *
     * @return memo
     */
    public String getMemo() {
        return memo;
    }

    /**
     * 获取 name
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * 获得产品条码
     */
    public String getProductBarCode() {
        return productBarCode;
    }

    /**
     * 获取 productMerchantCode
     */
    public String getProductMerchantCode() {
        return productMerchantCode;
    }

    /**
     * 获取 property
     *
     * @return property
     */
    public String getProperty() {
        return property;
    }

    /**
     * 获取 sellPrice
     *
     * @return sellPrice
     */
    public double getSellPrice() {
        return sellPrice;
    }

    /**
     * 获取规格UUID
     */
    public String getSkuUUID() {
        return skuUUID;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    /**
     * 获取 type
     *
     * @return type
     */
    public String getType() {
        return type;
    }

    /**
     * 获取 unit
     *
     * @return unit
     */
    public String getUnit() {
        return unit;
    }

    /**
     * 获取 unitDigit
     *
     * @return unitDigit
     */
    public int getUnitDigit() {
        return unitDigit;
    }

    /**
     * 获取 unitUUID
     */
    public String getUnitUUID() {
        return unitUUID;
    }

    /**
     * 获取 uuid
     *
     * @return uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * 是否在售
     */
    public boolean isForSale() {
        return forSale;
    }

    /**
     * 获取 isGoodsHidden
     *
     * @return isGoodsHidden
     */
    public boolean isGoodsHidden() {
        return isGoodsHidden;
    }

    /**
     * 获取 isSKUHidden
     *
     * @return isSKUHidden
     */
    public boolean isSKUHidden() {
        return isSKUHidden;
    }

    /**
     * 设置 categoryPath
     */
    public void setCategoryPath(String categoryPath) {
        this.categoryPath = categoryPath;
    }

    /**
     * 设置 categoryUUID
     */
    public void setCategoryUUID(String categoryUUID) {
        this.categoryUUID = categoryUUID;
    }

    /**
     * 设置 code
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * 设置 currency
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * 设置 domain
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * 设置商品是否在售
     */
    public void setForSale(boolean forSale) {
        this.forSale = forSale;
    }

    /**
     * 设置 imageName
     */
    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    /**
     * 设置产品库存
     */
    public void setInventoryCount(double inventoryCount) {
        this.inventoryCount = inventoryCount;
    }

    /**
     * 设置 inventoryPrice
     */
    public void setInventoryPrice(double inventoryPrice) {
        this.inventoryPrice = inventoryPrice;
    }

    /**
     * 设置 isGoodsHidden
     */
    public void setIsGoodsHidden(boolean isGoodsHidden) {
        this.isGoodsHidden = isGoodsHidden;
    }

    /**
     * 设置 isGoodsHidden，同 setIsGoodsHidden
     */
    public void setIsGoodsHiden(boolean isGoodsHidden) {
        // Writes the same isGoodsHidden field as setIsGoodsHidden, so either name can be used by
        // callers.
        this.isGoodsHidden = isGoodsHidden;
    }

    /**
     * 设置 isSKUHidden
     */
    public void setIsSKUHidden(boolean isSKUHidden) {
        this.isSKUHidden = isSKUHidden;
    }

    /**
     * 设置 lastPurchasePrice
     */
    public void setLastPurchasePrice(double lastPurchasePrice) {
        this.lastPurchasePrice = lastPurchasePrice;
    }

    /**
     * 设置 memo
     */
    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * 设置 name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 设置商品条码
     */
    public void setProductBarCode(String productBarCode) {
        this.productBarCode = productBarCode;
    }

    /**
     * 设置 productMerchantCode
     */
    public void setProductMerchantCode(String productMerchantCode) {
        this.productMerchantCode = productMerchantCode;
    }

    /**
     * 设置 property
     */
    public void setProperty(String property) {
        this.property = property;
    }

    /**
     * 设置 sellPrice
     *
     * @param sellPrice 单位售价
     */
    public void setSellPrice(double sellPrice) {
        this.sellPrice = sellPrice;
    }

    /**
     * 设置规格UUID
     */
    public void setSkuUUID(String skuUUID) {
        this.skuUUID = skuUUID;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    /**
     * 设置 type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * 设置 unit
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * 设置 unitDigit
     */
    public void setUnitDigit(int unitDigit) {
        this.unitDigit = unitDigit;
    }

    /**
     * 设置 unitUUID
     */
    public void setUnitUUID(String unitUUID) {
        this.unitUUID = unitUUID;
    }

    /**
     * 设置 uuid
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel data has no field names, only position, so this write sequence must match the
        // read sequence in Product(Parcel) exactly; inserting, removing or reordering a write
        // without doing the same there shifts every later read onto the wrong bytes.
        dest.writeString(this.domain);
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeString(this.memo);
        dest.writeString(this.property);
        dest.writeString(this.imageName);
        dest.writeString(this.imageName2);
        dest.writeString(this.imageName3);
        dest.writeString(this.imageName4);
        dest.writeString(this.imageName5);
        dest.writeString(this.unit);
        dest.writeString(this.code);
        dest.writeString(this.categoryPath);
        dest.writeDouble(this.sellPrice);
        dest.writeDouble(this.lastPurchasePrice);
        dest.writeString(this.currency);
        dest.writeInt(this.unitDigit);
        // Each boolean is stored as one byte, 1 for true and 0 for false, matching the readByte()
        // != 0 checks on the read side.
        dest.writeByte(this.isGoodsHidden ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSKUHidden ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isMultiUnitEnable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasSoldOut ? (byte) 1 : (byte) 0);
        dest.writeString(this.uuid);
        dest.writeString(this.unitUUID);
        dest.writeString(this.categoryUUID);
        dest.writeString(this.skuUUID);
        dest.writeString(this.productBarCode);
        dest.writeString(this.productMerchantCode);
        dest.writeDouble(this.inventoryCount);
        dest.writeDouble(this.inventoryPrice);
        dest.writeInt(this.sortIndex);
        // Writes the array length followed by each element through its own writeToParcel; a null
        // array is written as a marker that reads back as null.
        dest.writeTypedArray(this.productItems, flags);
        // writeMap writes each key and value with its type tag, so the String keys and Double
        // values come back as the same types.
        dest.writeMap(this.lastPurchasePriceMap);
        dest.writeByte(this.forSale ? (byte) 1 : (byte) 0);
        // writeParcelable writes the Bom class name before its contents, which readParcelable uses
        // to rebuild the right type.
        dest.writeParcelable(this.bom, flags);
    }

    // Does not call the no-arg constructor, so the empty-string and empty-collection defaults are
    // not applied here: a String written as null reads back as null, and every field takes only
    // what the parcel holds.
    protected Product(Parcel in) {
        this.domain = in.readString();
        this.name = in.readString();
        this.type = in.readString();
        this.memo = in.readString();
        this.property = in.readString();
        this.imageName = in.readString();
        this.imageName2 = in.readString();
        this.imageName3 = in.readString();
        this.imageName4 = in.readString();
        this.imageName5 = in.readString();
        this.unit = in.readString();
        this.code = in.readString();
        this.categoryPath = in.readString();
        this.sellPrice = in.readDouble();
        this.lastPurchasePrice = in.readDouble();
        this.currency = in.readString();
        this.unitDigit = in.readInt();
        this.isGoodsHidden = in.readByte() != 0;
        this.isSKUHidden = in.readByte() != 0;
        this.isMultiUnitEnable = in.readByte() != 0;
        this.hasSoldOut = in.readByte() != 0;
        this.uuid = in.readString();
        this.unitUUID = in.readString();
        this.categoryUUID = in.readString();
        this.skuUUID = in.readString();
        this.productBarCode = in.readString();
        this.productMerchantCode = in.readString();
        this.inventoryCount = in.readDouble();
        this.inventoryPrice = in.readDouble();
        this.sortIndex = in.readInt();
        // ProductItem.CREATOR rebuilds each element and sizes the new array from the length stored
        // by writeTypedArray.
        this.productItems = in.createTypedArray(ProductItem.CREATOR);
        // readHashMap returns an untyped HashMap; the values keep the types written by writeMap,
        // so the field's Double value type holds for maps written by writeToParcel.
        this.lastPurchasePriceMap = in.readHashMap(HashMap.class.getClassLoader());
        this.forSale = in.readByte() != 0;
        // Bom's class loader is passed so the class name stored by writeParcelable can be resolved
        // to Bom.
        this.bom = in.readParcelable(Bom.class.getClassLoader());
    }

    // Android finds this public static field by the name CREATOR when it rebuilds a Product from a
    // parcel; newArray supplies correctly typed arrays for typed-array reads.
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
