package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 账户(科目表中的一行)
 */
public class Account implements Parcelable {
    // 账户所属域
    private String accountDomain = "";
    // 账户名称
    public String accountName = "";
    // 账户类型
    private String accountType = "";
    // 备注
    private String accountMemo = "";
    // 属性(字符串型数据结构)
    private String accountProperty = "";
    // 科目代码
    public String accountCode = "";
    // 分类路径
    private String accountCategoryPath = "";
    // 绑定物品的结构
    private int bindGoodsSchema = 0;
    // 绑定物品所属域
    private String bindGoodsDomain = "";
    // 绑定物品名称
    private String bindGoodsName = "";
    // 绑定物品类型
    private String bindGoodsType = "";
    // 绑定物品单位
    private String bindGoodsUnit = "";
    // 绑定物品代码
    private String bindGoodsCode = "";
    // 期初数量
    private double balanceGoodsAmount = 0;
    // 期初单价
    private double balanceGoodsPrice = 0;
    // 期初时间(秒)
    private int balanceTime = 0;
    // 期初币种
    private String balanceGoodsCurrency = "";
    // 唯一标识符
    public String uuid = "";
    // 账户标记
    private int accountMark = 0;
    // 账户币种
    private int accountCurrency = 0;
    // 上级账户UUID
    private String accountParentUUID = "";

    public Account() {
    }

    protected Account(Parcel in) {
        accountDomain = in.readString();
        accountName = in.readString();
        accountType = in.readString();
        accountMemo = in.readString();
        accountProperty = in.readString();
        accountCode = in.readString();
        accountCategoryPath = in.readString();
        bindGoodsSchema = in.readInt();
        bindGoodsDomain = in.readString();
        bindGoodsName = in.readString();
        bindGoodsType = in.readString();
        bindGoodsUnit = in.readString();
        bindGoodsCode = in.readString();
        balanceGoodsAmount = in.readDouble();
        balanceGoodsPrice = in.readDouble();
        balanceTime = in.readInt();
        balanceGoodsCurrency = in.readString();
        uuid = in.readString();
        accountMark = in.readInt();
        accountCurrency = in.readInt();
        accountParentUUID = in.readString();
    }

    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    public int getId() {
        return uuid.hashCode();
    }

    public String getAccountDomain() {
        return accountDomain;
    }

    public void setAccountDomain(String accountDomain) {
        this.accountDomain = accountDomain;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAccountMemo() {
        return accountMemo;
    }

    public void setAccountMemo(String accountMemo) {
        this.accountMemo = accountMemo;
    }

    public String getAccountProperty() {
        return accountProperty;
    }

    public void setAccountProperty(String accountProperty) {
        this.accountProperty = accountProperty;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public String getAccountCategoryPath() {
        return accountCategoryPath;
    }

    public void setAccountCategoryPath(String accountCategoryPath) {
        this.accountCategoryPath = accountCategoryPath;
    }

    public int getBindGoodsSchema() {
        return bindGoodsSchema;
    }

    public void setBindGoodsSchema(int bindGoodsSchema) {
        this.bindGoodsSchema = bindGoodsSchema;
    }

    public String getBindGoodsDomain() {
        return bindGoodsDomain;
    }

    public void setBindGoodsDomain(String bindGoodsDomain) {
        this.bindGoodsDomain = bindGoodsDomain;
    }

    public String getBindGoodsName() {
        return bindGoodsName;
    }

    public void setBindGoodsName(String bindGoodsName) {
        this.bindGoodsName = bindGoodsName;
    }

    public String getBindGoodsType() {
        return bindGoodsType;
    }

    public void setBindGoodsType(String bindGoodsType) {
        this.bindGoodsType = bindGoodsType;
    }

    public String getBindGoodsUnit() {
        return bindGoodsUnit;
    }

    public void setBindGoodsUnit(String bindGoodsUnit) {
        this.bindGoodsUnit = bindGoodsUnit;
    }

    public String getBindGoodsCode() {
        return bindGoodsCode;
    }

    public void setBindGoodsCode(String bindGoodsCode) {
        this.bindGoodsCode = bindGoodsCode;
    }

    public double getBalanceGoodsAmount() {
        return balanceGoodsAmount;
    }

    public void setBalanceGoodsAmount(double balanceGoodsAmount) {
        this.balanceGoodsAmount = balanceGoodsAmount;
    }

    public double getBalanceGoodsPrice() {
        return balanceGoodsPrice;
    }

    public void setBalanceGoodsPrice(double balanceGoodsPrice) {
        this.balanceGoodsPrice = balanceGoodsPrice;
    }

    public int getBalanceTime() {
        return balanceTime;
    }

    public void setBalanceTime(int balanceTime) {
        this.balanceTime = balanceTime;
    }

    public String getBalanceGoodsCurrency() {
        return balanceGoodsCurrency;
    }

    public void setBalanceGoodsCurrency(String balanceGoodsCurrency) {
        this.balanceGoodsCurrency = balanceGoodsCurrency;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getAccountMark() {
        return accountMark;
    }

    public void setAccountMark(int accountMark) {
        this.accountMark = accountMark;
    }

    public int getAccountCurrency() {
        return accountCurrency;
    }

    public void setAccountCurrency(int accountCurrency) {
        this.accountCurrency = accountCurrency;
    }

    public String getAccountParentUUID() {
        return accountParentUUID;
    }

    public void setAccountParentUUID(String accountParentUUID) {
        this.accountParentUUID = accountParentUUID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountDomain);
        dest.writeString(accountName);
        dest.writeString(accountType);
        dest.writeString(accountMemo);
        dest.writeString(accountProperty);
        dest.writeString(accountCode);
        dest.writeString(accountCategoryPath);
        dest.writeInt(bindGoodsSchema);
        dest.writeString(bindGoodsDomain);
        dest.writeString(bindGoodsName);
        dest.writeString(bindGoodsType);
        dest.writeString(bindGoodsUnit);
        dest.writeString(bindGoodsCode);
        dest.writeDouble(balanceGoodsAmount);
        dest.writeDouble(balanceGoodsPrice);
        dest.writeInt(balanceTime);
        dest.writeString(balanceGoodsCurrency);
        dest.writeString(uuid);
        dest.writeInt(accountMark);
        dest.writeInt(accountCurrency);
        dest.writeString(accountParentUUID);
    }
}
