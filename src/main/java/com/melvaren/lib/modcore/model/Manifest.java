/*
 * Defines a Parcelable, cloneable document record for stock and money movements. It holds a head
 * with parties, payment details and totals, plus nested line items (ManifestTransaction), counting
 * lines, fees, payments and returned manifests, which may nest further. The Parcel constructor and
 * writeToParcel must stay in lockstep: each starts with the ManifestInfo part and then walks the
 * same fields in the same order, and returned manifests go through the same CREATOR recursively.
 * calculateFinalAmount and calculateUnpaidAmount derive totals from the stored fields without
 * writing them back, so finalAmount changes only when a caller assigns it. The plate-number
 * accessors read and rewrite a marker-tagged suffix of the inherited manifestRemark.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 进出货单
 */
public class Manifest extends ManifestInfo implements Parcelable, Cloneable {


    /**
     * Type codes for the inherited type field, read and written through getType and setType. Each
     * constant is a distinct int, and the value travels as a plain number through parcels, so
     * renumbering a constant changes how parcelled manifests are interpreted by the receiving
     * side.
     */
    public final static int TYPE_PURCHASES = 0;
    public final static int TYPE_SHIPMENT = 1;
    public final static int TYPE_PURCHASES_RETURN = 2;
    public final static int TYPE_SHIPMENT_RETURN = 3;
    public final static int TYPE_RECEIPT = 4;
    public final static int TYPE_PAYMENT = 5;
    //迁移
    public final static int TYPE_MIGRATE = 6;
    //拆配
    public final static int TYPE_DISMOUNTING = 7;
    //盘点
    public final static int TYPE_INVENTORY = 8;
    //组装
    public final static int TYPE_ASSEMBLING = 9;
    //盘盈
    public final static int TYPE_INVENTORY_PROFIT = 10;
    //盘亏
    public final static int TYPE_INVENTORY_LOSS = 11;
    //作废
    public final static int TYPE_ABANDON = 12;
    //删除
    public final static int TYPE_DELETE = 13;
    //期初
    public final static int TYPE_BEGINNING_BALANCE = 14;
    //转账
    public final static int TYPE_TRANSFER_ACCOUNT = 15;
    //修改余额
    public final static int TYPE_MODIFY_BALANCE = 16;
    //期初库存
    public final static int TYPE_BEGINNING_INVENTORY = 17;

    /**
     * 充值
     */
    public final static int TYPE_CARD_RECHARGE = 18;
    /**
     * 消费退款
     */
    public final static int TYPE_CARD_REFUND = 19;

    //额外收入
    public final static int TYPE_EXTRA_INCOME = 21;
    //额外支出
    public final static int TYPE_EXTRA_EXPENSES = 22;
    //生产
    public final static int TYPE_MANUFACTURING = 23;
    /**
     * 是否是退货单
     */
    public boolean isReturned;

    /**
     * 整单的商品总额
     * 进货单：产品的采购价*产品数量
     * 销售单：产品的售价*产品数量
     */
    public double amount = 0;
    /**
     * 整单折扣
     */
    public double discount = 1;
    /**
     * 进出货单子产品信息列表
     */
    public ManifestTransaction[] manifestTransactions = new ManifestTransaction[0];

    /**
     * Counting lines, parcelled right after manifestTransactions and array-cloned in clone like
     * the other arrays. The no-arg constructor does not reassign it, so it keeps the empty-array
     * default from this initializer.
     */
    public CountingTransaction[] countingTransactions = new CountingTransaction[0];

    /**
     * 入库单、销售退货单子产品信息列表
     */
    public Manifest[] returnManifests = new Manifest[0];

    /**
     * 抹零金额
     */
    public double eraseAmount;

    /**
     * 经办人
     */
    public int operatorId = 0;

    /**
     * 操作时间
     */
    public int operateTime = 0;

    /**
     * 购货方
     */
    public String buyerUUID = "";
    /**
     * 购货方名称
     */
    public String buyerName = "";

    /**
     * 销货方
     */
    public String sellerUUID = "";
    /**
     * 销货方名称
     */
    public String sellerName = "";


    /**
     * 往来金额
     */
    public double arapAmount = 0;

    /**
     * 支付账户代码
     */
    public String payAccountCode = "";

    /**
     * 是否已付款
     */
    public boolean hasManifestPayed = false;

    /**
     * 支付方式
     */
    public String manifestPayMethod = "";

    /**
     * 具体支付方式下的具体支付明细
     */
    public Payment[] payments = new Payment[0];

    /**
     * 往来ID
     */
    public String arapOrderID = "";

    /***
     * 预存款余额
     */
    public double storeCardBalance = -1;

    /**
     * 往来备注
     */
    public String arapRemark = "";

    /**
     * 来单时间
     */
    public int arapTime = 0;

    /**
     * 操作员
     */
    public String operator = "";

    /**
     * 利润额
     */
    public double profitAmount = 0;

    /**
     * 利润率
     */
    public double profitRatio = 0;

    /**
     * 源仓库id（迁移使用）
     */
    public long sourceWarehouseID = 0;
    /**
     * 目标仓库id（迁移使用）
     */
    public long targetWarehouseID = 0;

    /**
     * 折让金额
     * @see #calculateFinalAmount()
     */
    public double lessAmount = 0;
    /**
     * 附加费用
     * @see #calculateFinalAmount()
     */
    public Fee[] fees = new Fee[0];
    /**
     * 单据实收金额
     * @see #amount
     * @see #discount
     * @see #eraseAmount
     * @see #calculateFinalAmount()
     */
    public double finalAmount = 0;

    /**
     * Rebuilds a manifest from a parcel. The superclass reads its own fields first because
     * writeToParcel writes them first. Every read below must match the type and position of the
     * corresponding write, or later fields are read from the wrong offset.
     */
    protected Manifest(Parcel in) {
        super(in);
        isReturned = in.readByte() != 0;
        amount = in.readDouble();
        discount = in.readDouble();
        // createTypedArray expects the writer to have used writeTypedArray, and a null array
        // written on the other side comes back as null rather than empty.
        manifestTransactions = in.createTypedArray(ManifestTransaction.CREATOR);
        countingTransactions = in.createTypedArray(CountingTransaction.CREATOR);
        // Returned manifests are rebuilt with this class's own CREATOR, so nested returns, and
        // their nested returns, are read recursively in the same layout.
        returnManifests = in.createTypedArray(Manifest.CREATOR);
        eraseAmount = in.readDouble();
        operatorId = in.readInt();
        operateTime = in.readInt();
        buyerUUID = in.readString();
        buyerName = in.readString();
        sellerUUID = in.readString();
        sellerName = in.readString();
        arapAmount = in.readDouble();
        hasManifestPayed = in.readByte() != 0;
        payAccountCode = in.readString();
        manifestPayMethod = in.readString();
        payments = in.createTypedArray(Payment.CREATOR);
        arapOrderID = in.readString();
        arapRemark = in.readString();
        arapTime = in.readInt();
        operator = in.readString();
        // profitRatio precedes profitAmount here and in writeToParcel, so the two must keep the
        // same order on both sides.
        profitRatio = in.readDouble();
        profitAmount = in.readDouble();
        sourceWarehouseID = in.readLong();
        targetWarehouseID = in.readLong();
        lessAmount = in.readDouble();
        fees = in.createTypedArray(Fee.CREATOR);
        finalAmount = in.readDouble();
        storeCardBalance = in.readDouble();
    }

    /**
     * Parcelable factory used by createTypedArray for returnManifests and when unparcelling a
     * Manifest. newArray only allocates a null-filled array of the given size.
     */
    public static final Creator<Manifest> CREATOR = new Creator<Manifest>() {
        @Override
        public Manifest createFromParcel(Parcel in) {
            return new Manifest(in);
        }

        @Override
        public Manifest[] newArray(int size) {
            return new Manifest[size];
        }
    };

    public boolean isReturned() {
        return isReturned;
    }

    public void setReturned(boolean returned) {
        isReturned = returned;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public ManifestTransaction[] getManifestTransactions() {
        return manifestTransactions;
    }

    public void setManifestTransactions(ManifestTransaction[] manifestTransactions) {
        this.manifestTransactions = manifestTransactions;
    }


    public double getEraseAmount() {
        return eraseAmount;
    }

    public void setEraseAmount(double eraseAmount) {
        this.eraseAmount = eraseAmount;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public int getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(int operateTime) {
        this.operateTime = operateTime;
    }

    public String getBuyerUUID() {
        return buyerUUID;
    }

    public void setBuyerUUID(String buyerUUID) {
        this.buyerUUID = buyerUUID;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getSellerUUID() {
        return sellerUUID;
    }

    public void setSellerUUID(String sellerUUID) {
        this.sellerUUID = sellerUUID;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public double getArapAmount() {
        return arapAmount;
    }

    public void setArapAmount(double arapAmount) {
        this.arapAmount = arapAmount;
    }

    public boolean isHasManifestPayed() {
        return hasManifestPayed;
    }

    public void setHasManifestPayed(boolean hasManifestPayed) {
        this.hasManifestPayed = hasManifestPayed;
    }

    public String getManifestPayMethod() {
        return manifestPayMethod;
    }

    public void setManifestPayMethod(String manifestPayMethod) {
        this.manifestPayMethod = manifestPayMethod;
    }

    public String getArapOrderID() {
        return arapOrderID;
    }

    public void setArapOrderID(String arapOrderID) {
        this.arapOrderID = arapOrderID;
    }

    public String getArapRemark() {
        return arapRemark;
    }

    public void setArapRemark(String arapRemark) {
        this.arapRemark = arapRemark;
    }

    public int getArapTime() {
        return arapTime;
    }

    public void setArapTime(int arapTime) {
        this.arapTime = arapTime;
    }

    /**
     * id, type, dateInSecond and manifestRemark are not declared in this class, so these accessors
     * expose fields inherited from ManifestInfo.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getDateInSecond() {
        return dateInSecond;
    }

    public void setDateInSecond(long dateInSecond) {
        this.dateInSecond = dateInSecond;
    }

    public String getManifestRemark() {
        return manifestRemark;
    }

    public void setManifestRemark(String manifestRemark) {
        this.manifestRemark = manifestRemark;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    @Override
    public int describeContents() {
        // 0 reports no special contents such as file descriptors in the parcelled data.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ManifestInfo fields first so that super(in) in the Parcel constructor reads
        // them back before the fields of this class.
        super.writeToParcel(dest, flags);
        // Booleans go out as a single byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        dest.writeByte((byte) (isReturned ? 1 : 0));
        dest.writeDouble(amount);
        dest.writeDouble(discount);
        // Typed arrays are written with each element's own writeToParcel, so returnManifests
        // recurses into this method for each returned manifest.
        dest.writeTypedArray(manifestTransactions, flags);
        dest.writeTypedArray(countingTransactions, flags);
        dest.writeTypedArray(returnManifests, flags);
        dest.writeDouble(eraseAmount);
        dest.writeInt(operatorId);
        dest.writeInt(operateTime);
        dest.writeString(buyerUUID);
        dest.writeString(buyerName);
        dest.writeString(sellerUUID);
        dest.writeString(sellerName);
        dest.writeDouble(arapAmount);
        dest.writeByte((byte) (hasManifestPayed ? 1 : 0));
        dest.writeString(payAccountCode);
        dest.writeString(manifestPayMethod);
        dest.writeTypedArray(payments, flags);
        dest.writeString(arapOrderID);
        dest.writeString(arapRemark);
        dest.writeInt(arapTime);
        dest.writeString(operator);
        dest.writeDouble(profitRatio);
        dest.writeDouble(profitAmount);
        dest.writeLong(sourceWarehouseID);
        dest.writeLong(targetWarehouseID);
        dest.writeDouble(lessAmount);
        dest.writeTypedArray(fees, flags);
        dest.writeDouble(finalAmount);
        // storeCardBalance is the last field written. Any added field must be written and read at
        // matching positions in both this method and the Parcel constructor.
        dest.writeDouble(storeCardBalance);
    }

    /**
     * 计算应收应付额
     * amount * discount - eraseAmount - lessAmount + fees
     * @return 应收应付额
     */
    public double calculateFinalAmount() {
        // Sums every fee's amount before applying the formula. With no fees the sum is zero, and a
        // fee with a negative amount lowers the total.
        double feeAmount = 0;
        for (Fee fee : fees) {
            feeAmount += fee.amount;
        }
        // Example: amount 100, discount 0.9, eraseAmount 0.5, lessAmount 2 and fees of 1 and 2
        // give 100*0.9 - 0.5 - 2 + 3 = 90.5. The discount multiplies only the goods amount, not
        // the fees, and the result is returned without being stored in finalAmount.
        return amount * discount - eraseAmount - lessAmount + feeAmount;
    }

    /**
     * 计算未付金额，扣除退货单的未付金额
     * @return 未付金额
     */
    public double calculateUnpaidAmount() {
        // Stays zero when no payment carries one of the two codes below, so a manifest without
        // such a payment contributes nothing of its own.
        double unpaidAmount = 0;

        // 取第一笔往来类支付的金额
        for (Payment payment : payments) {
            // Only the first payment whose code exactly equals one of these two fixed strings
            // counts; the break ignores any later matches.
            if (payment.paymentCode.equals("1122001")
                    || payment.paymentCode.equals("2202001")) {
                unpaidAmount = payment.amount;
                break;
            }
        }
        // returnManifests can be null after unparcelling a null array or after direct assignment,
        // so it is checked before iterating.
        if (returnManifests != null) {

            for (Manifest m : returnManifests) {
                // Each returned manifest is evaluated recursively with its own payments and
                // returns, and its result is subtracted. Example: a matching payment of 200 with
                // returns whose unpaid amounts are 30 and 20 gives 200 - 30 - 20 = 150. The result
                // goes negative when the returns exceed the payment.
                unpaidAmount -= m.calculateUnpaidAmount();
            }
        }
        return unpaidAmount;
    }

    /**
     * Reassigns the same defaults as the field initializers, so both ways of building a manifest
     * start identical. storeCardBalance starts at -1 rather than 0, and fields not listed, such as
     * countingTransactions, keep their initializer values.
     */
    public Manifest() {
        discount = 1;
        manifestTransactions = new ManifestTransaction[0];
        returnManifests = new Manifest[0];
        operateTime = 0;
        buyerUUID = "";
        buyerName = "";
        sellerUUID = "";
        sellerName = "";
        arapAmount = 0;
        payAccountCode = "";
        manifestPayMethod = "";
        payments = new Payment[0];
        arapOrderID = "";
        arapRemark = "";
        arapTime = 0;
        operator = "";
        profitRatio = 0;
        profitAmount = 0;
        sourceWarehouseID = 0;
        targetWarehouseID = 0;
        storeCardBalance = -1;
        lessAmount = 0;
        fees = new Fee[0];
        finalAmount = 0;
    }

    @Override
    public Manifest clone() {
        Manifest copy = null;
        try {
            // super.clone produces a shallow field-by-field copy, so every array and object
            // reference initially points to the same instance as in the original.
            copy = (Manifest) super.clone();
        } catch (CloneNotSupportedException e) {
            // The fallback builds a fresh manifest and copies scalar and string fields through
            // setters and direct assignment, then falls through to the shared array copying below.
            copy = new Manifest();
            copy.setId(id);
            copy.setType(type);
            copy.setReturned(isReturned);
            copy.setDateInSecond(dateInSecond);
            copy.setAmount(amount);
            copy.setDiscount(discount);
            copy.setManifestRemark(manifestRemark);
            copy.setEraseAmount(eraseAmount);
            copy.setOperatorId(operatorId);
            copy.setOperateTime(operateTime);
            copy.setBuyerUUID(buyerUUID);
            copy.setBuyerName(buyerName);
            copy.setSellerUUID(sellerUUID);
            copy.setSellerName(sellerName);
            copy.setArapAmount(arapAmount);
            copy.setHasManifestPayed(hasManifestPayed);
            copy.setManifestPayMethod(manifestPayMethod);
            copy.profitAmount = profitAmount;
            copy.profitRatio = profitRatio;
            copy.sourceWarehouseID = sourceWarehouseID;
            copy.targetWarehouseID = targetWarehouseID;
            copy.lessAmount = lessAmount;
            copy.finalAmount = finalAmount;
            copy.storeCardBalance = storeCardBalance;
        }
        // Each array is cloned, so adding or replacing entries in the copy's arrays leaves the
        // original's arrays untouched. Array clone is shallow, though, so the elements themselves,
        // including line items, fees, payments and returned manifests, are shared with the
        // original.
        copy.setManifestTransactions(manifestTransactions.clone());
        copy.countingTransactions = countingTransactions.clone();
        copy.returnManifests = returnManifests.clone();
        copy.fees = fees.clone();
        copy.payments = payments.clone();

        return copy;
    }

    /**
     * One line item of a manifest, holding product identity, unit and SKU keys, quantity and
     * pricing, plus SKU values and a Bom. It is parcelled inside the manifest's
     * manifestTransactions array and compared by its product, unit and SKU keys in equals.
     */
    public static class ManifestTransaction implements Parcelable, Cloneable {

        /**
         * 产品域
         */
        public String productDomain = "";
        /**
         * 产品类别
         */
        public String productCategory = "";
        /**
         * 产品名
         */
        public String productName = "";
        /**
         * 产品单位
         */
        public String productUnit = "";

        /**
         * Image name copied from Product.getImageName in setProduct and parcelled with the other
         * product fields.
         */
        public String productImageName = "";

        /**
         * Warehouse of this line; setProduct leaves it unchanged.
         */
        public long warehouseID = 0;
        /**
         * 交易唯一标识
         */
        public String transactionUUID = "";
        /**
         * 产品单位Uuid
         */
        public String productUnitUUID = "";
        /**
         * 产品Uuid
         */
        public String productUUID = "";
        /**
         * 产品类别Uuid
         */
        public String productCategoryUUID = "";
        /**
         * SKU Uuid
         */
        public String productSKUUUID = "";

        /**
         * SKU值映射关系UUid
         */
        public String[] skuUUIDs = new String[0];

        /**
         * 进出货数量
         */
        public double productCount = 0.0;

        /**
         * 商品单品折扣
         */
        public double productDiscount = 1.0;

        /**
         * 进出货产品价格
         */
        public double productPrice = 0.0;

        /**
         * 商品实际售价
         */
        public double productRealPrice = 0;

        /**
         * 单位精度
         */
        public int unitDigits = 0;

        /**
         * Operator id of this line, kept separately from the manifest-level operatorId.
         */
        public int operatorID = 0;
        /**
         * 操作时间
         */
        public int operateTimestamp = 0;

        /**
         * 交易时间
         */
        public int transTime = 0;

        /**
         * sku数据
         */
        public SKUValue[] skuValues = new SKUValue[0];

        /**
         * 除SKU外的属性字符
         */
        public String property = "";

        /**
         * 配方对象
         */
        public Bom bom = new Bom();

        /**
         * Reads fields in exactly the order writeToParcel writes them. skuUUIDs uses the
         * string-array pair and bom is read as a nested Parcelable, so the two methods must change
         * together.
         */
        protected ManifestTransaction(Parcel in) {
            productDomain = in.readString();
            productCategory = in.readString();
            productName = in.readString();
            productUnit = in.readString();
            productImageName = in.readString();
            warehouseID = in.readLong();
            transactionUUID = in.readString();
            productUnitUUID = in.readString();
            productUUID = in.readString();
            productCategoryUUID = in.readString();
            productSKUUUID = in.readString();
            skuUUIDs = in.createStringArray();
            productCount = in.readDouble();
            productDiscount = in.readDouble();
            productPrice = in.readDouble();
            productRealPrice = in.readDouble();
            unitDigits = in.readInt();
            operatorID = in.readInt();
            operateTimestamp = in.readInt();
            transTime = in.readInt();
            skuValues = in.createTypedArray(SKUValue.CREATOR);
            property = in.readString();
            // readParcelable is given the class loader that loaded Bom so it can find the class. A
            // null bom written by writeParcelable comes back as null, not as a new Bom.
            bom = in.readParcelable(Bom.class.getClassLoader());
        }

        /**
         * Used by the manifest's Parcel constructor, through createTypedArray, to rebuild each
         * line item.
         */
        public static final Creator<ManifestTransaction> CREATOR = new Creator<ManifestTransaction>() {
            @Override
            public ManifestTransaction createFromParcel(Parcel in) {
                return new ManifestTransaction(in);
            }

            @Override
            public ManifestTransaction[] newArray(int size) {
                return new ManifestTransaction[size];
            }
        };

        /**
         * Leaves every field at its initializer default: empty strings and arrays, zero counts and
         * prices, discount 1.0 and a new Bom.
         */
        public ManifestTransaction() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order here defines the layout read back by the Parcel constructor above.
            dest.writeString(productDomain);
            dest.writeString(productCategory);
            dest.writeString(productName);
            dest.writeString(productUnit);
            dest.writeString(productImageName);
            dest.writeLong(warehouseID);
            dest.writeString(transactionUUID);
            dest.writeString(productUnitUUID);
            dest.writeString(productUUID);
            dest.writeString(productCategoryUUID);
            dest.writeString(productSKUUUID);
            dest.writeStringArray(skuUUIDs);
            dest.writeDouble(productCount);
            dest.writeDouble(productDiscount);
            dest.writeDouble(productPrice);
            dest.writeDouble(productRealPrice);
            dest.writeInt(unitDigits);
            dest.writeInt(operatorID);
            dest.writeInt(operateTimestamp);
            dest.writeInt(transTime);
            dest.writeTypedArray(skuValues, flags);
            dest.writeString(property);
            // Written last, matching the final read in the Parcel constructor.
            dest.writeParcelable(bom, flags);
        }

        /**
         * Copies the display and key fields of a product into this line. productDomain,
         * warehouseID, SKU keys, skuValues, quantity and prices are left as they were, so setting
         * a product does not reset an existing count or price.
         */
        public void setProduct(Product p) {
            this.productCategory = p.getType();
            this.productName = p.getName();
            this.productUnit = p.getUnit();
            this.productImageName = p.getImageName();
            this.productUnitUUID = p.getUnitUUID();
            this.productUUID = p.getUuid();
            this.productCategoryUUID = p.getCategoryUUID();
            this.unitDigits = p.getUnitDigit();
        }


        public double getProductCount() {
            return productCount;
        }

        public void setProductCount(double productCount) {
            this.productCount = productCount;
        }

        public double getProductPrice() {
            return productPrice;
        }

        public void setProductPrice(double productPrice) {
            this.productPrice = productPrice;
        }

        public String getProductCategory() {
            return productCategory;
        }

        public void setProductCategory(String productCategory) {
            this.productCategory = productCategory;
        }

        public String getProductName() {
            return productName;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public int getOperateTimestamp() {
            return operateTimestamp;
        }

        public void setOperateTimestamp(int operateTimestamp) {
            this.operateTimestamp = operateTimestamp;
        }

        public int getOperatorID() {
            return operatorID;
        }

        public void setOperatorID(int operatorID) {
            this.operatorID = operatorID;
        }

        public String getProductUnit() {
            return productUnit;
        }

        public void setProductUnit(String productUnit) {
            this.productUnit = productUnit;
        }

        public String getProductImageName() {
            return productImageName;
        }

        public void setProductImageName(String productImageName) {
            this.productImageName = productImageName;
        }


        public String getTransactionUUID() {
            return transactionUUID;
        }

        public void setTransactionUUID(String transactionUUID) {
            this.transactionUUID = transactionUUID;
        }

        public String getProductUnitUUID() {
            return productUnitUUID;
        }

        public void setProductUnitUUID(String productUnitUUID) {
            this.productUnitUUID = productUnitUUID;
        }

        public String getProductUUID() {
            return productUUID;
        }

        public void setProductUUID(String productUUID) {
            this.productUUID = productUUID;
        }

        public String getProductCategoryUUID() {
            return productCategoryUUID;
        }

        public void setProductCategoryUUID(String productCategoryUUID) {
            this.productCategoryUUID = productCategoryUUID;
        }

        public String getProductSKUUUID() {
            return productSKUUUID;
        }

        public void setProductSKUUUID(String productSKUUUID) {
            this.productSKUUUID = productSKUUUID;
        }

        public int getUnitDigits() {
            return unitDigits;
        }

        public void setUnitDigits(int unitDigits) {
            this.unitDigits = unitDigits;
        }

        public String[] getSkuUUIDs() {
            return skuUUIDs;
        }

        public void setSkuUUIDs(String[] skuUUIDs) {
            this.skuUUIDs = skuUUIDs;
        }


        public double getProductDiscount() {
            return productDiscount;
        }

        public void setProductDiscount(double productDiscount) {
            this.productDiscount = productDiscount;
        }

        public double getProductRealPrice() {
            return productRealPrice;
        }

        public void setProductRealPrice(double productRealPrice) {
            this.productRealPrice = productRealPrice;
        }

        public SKUValue[] getSkuValues() {
            return skuValues;
        }

        public void setSkuValues(SKUValue[] skuValues) {
            this.skuValues = skuValues;
        }

        @Override
        public ManifestTransaction clone() {
            ManifestTransaction copy = null;
            try {
                // super.clone copies every field shallowly, including bom, which stays shared with
                // the original on this path.
                copy = (ManifestTransaction) super.clone();
            } catch (CloneNotSupportedException e) {
                copy = new ManifestTransaction();

                copy.productDomain = productDomain;

                copy.setProductCategory(productCategory);
                copy.setProductName(productName);
                copy.setProductUnit(productUnit);
                copy.setProductImageName(productImageName);
                copy.warehouseID = warehouseID;
                copy.setTransactionUUID(transactionUUID);
                copy.setProductUnitUUID(productUnitUUID);
                copy.setProductUUID(productUUID);
                copy.setProductCategoryUUID(productCategoryUUID);
                copy.setProductSKUUUID(productSKUUUID);
                copy.setProductCount(productCount);
                copy.setProductDiscount(productDiscount);
                copy.setProductPrice(productPrice);
                copy.setProductRealPrice(productRealPrice);
                copy.bom = bom;
            }

            // The copy gets its own skuUUIDs array. Strings are immutable, so a shallow array
            // clone fully separates the two.
            copy.setSkuUUIDs(skuUUIDs.clone());
            copy.setSkuValues(skuValues.clone());
            // Replaces each SKU value in the cloned array with its own clone, so editing a SKU
            // value on the copy does not change the original. The cloned array has the same length
            // as skuValues, so the indices line up.
            for (int i = 0; i < skuValues.length; i++) {
                copy.skuValues[i] = skuValues[i].clone();
            }
            return copy;
        }

        @Override
        public boolean equals(Object obj) {
            // Two lines are equal when the product, unit and SKU keys all match. Count, price,
            // discount, property and warehouse are ignored, so two lines for the same product,
            // unit and SKU at different prices compare equal, and list lookups such as indexOf
            // find a line by these keys alone.
            if (obj instanceof ManifestTransaction
                    && ((ManifestTransaction) obj).productUUID.equals(productUUID)
                    && ((ManifestTransaction) obj).productUnitUUID.equals(productUnitUUID)
                    && (((ManifestTransaction) obj).productSKUUUID.equals(productSKUUUID))) {
                return true;
            }
            return false;
        }

        /**
         * Joins the SKU values in array order and then the property, each prefixed by a semicolon.
         * Example: SKU values Red and XL with property Cotton build ;Red;XL;Cotton and return
         * Red;XL;Cotton. With no SKU values and an empty or null property, the result is an empty
         * string.
         */
        public String getSKUAndPropertyDesc() {
            StringBuilder desc = new StringBuilder();
            for (SKUValue skuValue : skuValues) {
                desc.append(";");
                desc.append(skuValue.getSkuValue());
            }
            // A null or empty property adds nothing, so no trailing separator appears.
            if (this.property != null && !this.property.isEmpty()) {
                desc.append(";");
                desc.append(this.property);
            }
            // 去掉开头的分隔符
            if (desc.length() > 1) {
                desc.delete(0, 1);
            }
            return desc.toString();
        }
    }

    /**
     * 获取车牌号
     * @return 车牌号，没有时为空串
     */
    public String getPlateNumber(){
        // Starts empty, so a null, empty or unmarked remark yields an empty string.
        String plateNumber = "";
        if(manifestRemark != null && !manifestRemark.equals("")){
            // lastIndexOf picks the last marker when the remark contains more than one, matching
            // setPlateNumber, which replaces text from the last marker onward.
            int index = manifestRemark.lastIndexOf(" 牌号：");
            if(index >= 0){
                // The marker is four characters, a space followed by three, so index+4 starts
                // right after it. Example: in a remark of Deliver followed by the marker and
                // AB123, the marker sits at index 7 and substring(11) returns AB123. Everything
                // after the marker is returned, including any later text.
                plateNumber = manifestRemark.substring(index+4);
            }
        }

        return plateNumber;
    }

    /**
     * 设置车牌号
     * @param plateNumber 车牌号
     */
    public void setPlateNumber(String plateNumber){
        // Rebuilds the remark as the text before the last plate marker plus a fresh marker and
        // plate, so the plate always sits at the end, where getPlateNumber expects it.
        StringBuilder remarkBuilder = new StringBuilder();
        if(manifestRemark != null && manifestRemark.length() != 0){
            int index = manifestRemark.lastIndexOf(" 牌号：");
            // Index 0 means the remark starts with the marker, so nothing is kept. A positive
            // index keeps the prefix and drops the old marker and plate, and a missing marker
            // keeps the whole remark.
            if(index > 0){
                remarkBuilder.append(manifestRemark.substring(0,index));
            }else if (index < 0){
                remarkBuilder.append(manifestRemark);
            }
        }
        // A null or empty plate appends nothing, which strips any existing plate. Example: Deliver
        // plus the marker and AB123, given plate CD9, becomes Deliver plus the marker and CD9. A
        // null remark given plate CD9 becomes the marker and CD9 alone, starting with the marker's
        // space.
        if(plateNumber != null && plateNumber.length() !=0 ){
            remarkBuilder.append(" 牌号：").append(plateNumber);
        }
        // Always assigns, so a null remark becomes an empty string even when no plate is given.
        manifestRemark = remarkBuilder.toString();

    }

}
