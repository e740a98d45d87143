/*
 * Represents one transaction record as a flat set of 30 fields grouped by prefix: transaction,
 * account, product and order. Each group mixes text, integer codes and numbers. Every field starts
 * as an empty string or zero and is reached only through plain getters and setters. Records cross
 * Android component boundaries through the Parcelable contract, where writeToParcel and the Parcel
 * constructor must handle the fields in identical order. getId combines transId and transSide into
 * an integer used to tell records apart, and the product quantity is stored in productCount but
 * exposed as productAmount.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 交易
 */
public class Transaction implements Parcelable {

    /**
     * Together with transSide this feeds getId, so changing either value changes the record's id.
     */
    private String transId = "";
    private int transSide = 0;
    private String transMemo = "";
    private String transProperty = "";//map

    private int transTime = 0;
    private int transBaltype = 0;

    private int accountSchema = 0;
    private String accountDomain = "";
    private String accountName = "";
    private String accountType = "";
    private String accountMemo = "";
    private String accountProperty = "";//map
    private String accountCode = "";

    private int productSchema = 0;
    private String productDomain = "";
    private String productName = "";
    private String productType = "";
    private String productMemo = "";
    private String productProperty = "";//map
    private double productCount = 0.00;//-> productAmount
    private double productDiscount = 0.00;
    private String productUnit = "";
    private double productPrice = 0.00;
    private String productCurrency = "";
    private String productCode = "";

    private int orderSchema = 0;
    private int orderType = 0;
    private String orderId = "";
    private int orderStatus = 0;
    private String orderRelativeId = "";


    /**
     * Leaves every field at its declared default: empty strings, 0 for the integer codes and 0.00
     * for the numeric product values.
     */
    public Transaction() {
        super();
    }

    /**
     * Reads fields positionally in exactly the order writeToParcel writes them. The types must
     * line up as well, since reading an int where a string was written would misalign every later
     * field.
     */
    protected Transaction(Parcel in) {
        // Strings written as null come back null, so after a round trip a field may hold null
        // rather than its empty-string default.
        transId = in.readString();
        transSide = in.readInt();
        transMemo = in.readString();
        transProperty = in.readString();
        transTime = in.readInt();
        transBaltype = in.readInt();
        accountSchema = in.readInt();
        accountDomain = in.readString();
        accountName = in.readString();
        accountType = in.readString();
        accountMemo = in.readString();
        accountProperty = in.readString();
        accountCode = in.readString();
        productSchema = in.readInt();
        productDomain = in.readString();
        productName = in.readString();
        productType = in.readString();
        productMemo = in.readString();
        productProperty = in.readString();
        // The product doubles are read as count, discount, then price, with unit read between
        // discount and price, following the write order rather than grouping the numbers.
        productCount = in.readDouble();
        productDiscount = in.readDouble();
        productUnit = in.readString();
        productPrice = in.readDouble();
        productCurrency = in.readString();
        productCode = in.readString();
        orderSchema = in.readInt();
        orderType = in.readInt();
        orderId = in.readString();
        orderStatus = in.readInt();
        orderRelativeId = in.readString();
    }

    /**
     * Required by the Parcelable contract: createFromParcel rebuilds one transaction through the
     * Parcel constructor, and newArray allocates an array of nulls for typed-array unmarshalling.
     */
    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };

    /**
     * 从{@link #transId},{@link #transSide}生成一个hash code，作为{@code id}判断某些东西是否相同。
     *
     * @return hash code
     */
    public int getId() {
        // Concatenates the id string with the side number before hashing; for example, transId
        // "T5" with transSide 1 hashes the string "T51". A null transId becomes "null" in the
        // concatenation, so this call does not throw. Different pairs can form the same string,
        // such as "T5" with side 12 and "T51" with side 2, and distinct strings can share a hash,
        // so equal ids do not guarantee identical pairs.
        return (transId + transSide).hashCode();
    }

    public String getAccountCode() {
        return accountCode;
    }

    public String getAccountDomain() {
        return accountDomain;
    }

    public String getAccountMemo() {
        return accountMemo;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountProperty() {
        return accountProperty;
    }

    public int getAccountSchema() {
        return accountSchema;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderRelativeId() {
        return orderRelativeId;
    }


    public int getOrderSchema() {
        return orderSchema;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public int getOrderType() {
        return orderType;
    }

    /**
     * Returns the productCount field: the quantity is exposed under the productAmount name.
     */
    public double getProductAmount() {
        return productCount;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProductCurrency() {
        return productCurrency;
    }

    public double getProductDiscount() {
        return productDiscount;
    }

    public String getProductDomain() {
        return productDomain;
    }

    public String getProductMemo() {
        return productMemo;
    }

    public String getProductName() {
        return productName;
    }

    public double getProductPrice() {
        return productPrice;
    }

    public String getProductProperty() {
        return productProperty;
    }

    public int getProductSchema() {
        return productSchema;
    }

    public String getProductType() {
        return productType;
    }

    public String getProductUnit() {
        return productUnit;
    }

    public int getTransBaltype() {
        return transBaltype;
    }

    public String getTransId() {
        return transId;
    }

    public String getTransMemo() {
        return transMemo;
    }

    public String getTransProperty() {
        return transProperty;
    }


    public int getTransSide() {
        return transSide;
    }

    public int getTransTime() {
        return transTime;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public void setAccountDomain(String accountDomain) {
        this.accountDomain = accountDomain;
    }

    public void setAccountMemo(String accountMemo) {
        this.accountMemo = accountMemo;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountProperty(String accountProperty) {
        this.accountProperty = accountProperty;
    }

    public void setAccountSchema(int accountSchema) {
        this.accountSchema = accountSchema;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderRelativeId(String orderRelativeId) {
        this.orderRelativeId = orderRelativeId;
    }

    public void setOrderSchema(int orderSchema) {
        this.orderSchema = orderSchema;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    /**
     * Stores into productCount, the field read back by getProductAmount and parceled as the first
     * of the three product doubles.
     */
    public void setProductAmount(double productCount) {
        this.productCount = productCount;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductCurrency(String productCurrency) {
        this.productCurrency = productCurrency;
    }

    public void setProductDiscount(double productDiscount) {
        this.productDiscount = productDiscount;
    }

    public void setProductDomain(String productDomain) {
        this.productDomain = productDomain;
    }

    public void setProductMemo(String productMemo) {
        this.productMemo = productMemo;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductPrice(double productPrice) {
        this.productPrice = productPrice;
    }

    public void setProductProperty(String productProperty) {
        this.productProperty = productProperty;
    }

    public void setProductSchema(int productSchema) {
        this.productSchema = productSchema;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setProductUnit(String productUnit) {
        this.productUnit = productUnit;
    }

    public void setTransBaltype(int transBaltype) {
        this.transBaltype = transBaltype;
    }

    /**
     * Changing transId here, or transSide through setTransSide, changes what getId returns for
     * this object afterwards.
     */
    public void setTransId(String transId) {
        this.transId = transId;
    }

    public void setTransMemo(String transMemo) {
        this.transMemo = transMemo;
    }

    public void setTransProperty(String transProperty) {
        this.transProperty = transProperty;
    }

    public void setTransSide(int transSide) {
        this.transSide = transSide;
    }

    public void setTransTime(int transTime) {
        this.transTime = transTime;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the transaction group first, then account, product and order, ignoring flags. A new
     * field must be written here and read at the same position in the Parcel constructor, or every
     * later field shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transId);
        dest.writeInt(transSide);
        dest.writeString(transMemo);
        dest.writeString(transProperty);
        dest.writeInt(transTime);
        dest.writeInt(transBaltype);
        dest.writeInt(accountSchema);
        dest.writeString(accountDomain);
        dest.writeString(accountName);
        dest.writeString(accountType);
        dest.writeString(accountMemo);
        dest.writeString(accountProperty);
        dest.writeString(accountCode);
        dest.writeInt(productSchema);
        dest.writeString(productDomain);
        dest.writeString(productName);
        dest.writeString(productType);
        dest.writeString(productMemo);
        dest.writeString(productProperty);
        // The product doubles are written as count, discount, then price, with unit written
        // between discount and price.
        dest.writeDouble(productCount);
        dest.writeDouble(productDiscount);
        dest.writeString(productUnit);
        dest.writeDouble(productPrice);
        dest.writeString(productCurrency);
        dest.writeString(productCode);
        dest.writeInt(orderSchema);
        dest.writeInt(orderType);
        dest.writeString(orderId);
        dest.writeInt(orderStatus);
        dest.writeString(orderRelativeId);
    }
}
