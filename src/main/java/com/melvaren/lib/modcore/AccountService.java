/*
 * Java front end to native account storage. Each public method forwards its arguments, preceded by
 * the database path fixed at construction, to a private native method and returns that result
 * unchanged. insertAccount and modifyAccount flatten an Account into a long positional argument
 * list. The other methods pass ids, amounts or names straight through. Most writes report an int
 * code, while the three insert-by-name methods return a boolean.
 */
package com.melvaren.lib.modcore;

import android.support.annotation.NonNull;

import com.melvaren.lib.modcore.model.Account;

/**
 * 这个类提供了账户相关操作的方法
 *
 */
public class AccountService {

    /**
     * The constructor sets this once, and every native call receives it as its first argument.
     */
    private String databasePath = null;

    /**
     * Only null and empty paths are rejected; nothing here opens or checks the file.
     */
    public AccountService(String dbPath) {
        if (dbPath == null || dbPath.length() == 0)
            throw new RuntimeException("Invalid databasePath");
        this.databasePath = dbPath;
    }

    /**
     * 添加账户
     *
     * @param acc 新添加的账户
     * @return 错误码，0为正常，非0为错误
     */
    public int insertAccount(@NonNull Account acc) {
        // The arguments are positional, and many share the type String or double, so their order
        // must match the native signature exactly. Swapping two getters still compiles but passes
        // values into the wrong parameters. @NonNull is only an annotation, so a null acc throws
        // NullPointerException at the first getter.
        return addAccount(databasePath, acc.getAccountDomain(), acc.getAccountName(), acc.getAccountType(),
                acc.getAccountMemo(), acc.getAccountProperty(), acc.getAccountCode(),
                acc.getAccountCategoryPath(), acc.getBindGoodsSchema(), acc.getBindGoodsDomain(),
                acc.getBindGoodsName(), acc.getBindGoodsType(), acc.getBindGoodsUnit(),
                acc.getBindGoodsCode(), acc.getBalanceGoodsAmount(), acc.getBalanceGoodsPrice(),
                acc.getBalanceTime(), acc.getBalanceGoodsCurrency(), acc.getAccountMark(),
                acc.getAccountCurrency(), acc.getAccountParentUUID());
    }

    /**
     * 通过账户UUID，删除账户实体
     *
     * @param uuid 账户id
     * @return 错误码，0为正常，非0为错误
     */
    public int removeAccount(String uuid) {
        return deleteAccount(databasePath, uuid);
    }

    /**
     * 根据参数，创建对应的现金子账户
     *
     * @param parentUuid 父节点id
     * @param openAmount 期初开账金额
     * @return 错误码，0为正常，非0为错误
     */
    public int createCashSubAccount(String parentUuid, double openAmount) {
        // openAmount becomes the native openingBalance argument. parentUuid names the account
        // under which the cash sub-account is created.
        return addCashSubAccount(databasePath, parentUuid, openAmount);
    }

    /**
     * 账户期初余额更新
     *
     * @param uuid           账户id
     * @param openingBalance 期初金额
     * @param memo           备注信息
     * @return 错误码，0为正常，非0为错误
     */
    public int updateBeginningBalance(String uuid, double openingBalance, String memo) {
        return modifyAccountBeginningBalance(databasePath, uuid, openingBalance, memo);
    }

    /**
     * 账户转账
     *
     * @param inAccountUUID  转入账户id
     * @param outAccountUUID 转出账户id
     * @param transferAmount 转账金额
     * @param description    备注
     * @return 错误码，0为正常，非0为错误
     */
    public int transferBalance(String inAccountUUID, String outAccountUUID,
                               double transferAmount, String description) {
        // The receiving account's id comes before the paying account's. Both are Strings, so the
        // compiler cannot catch them being swapped.
        return transferAccount(databasePath, inAccountUUID, outAccountUUID,
                transferAmount, description);
    }

    /**
     * 查询账户列表
     *
     * @return 账户列表
     */
    public Account[] queryAccounts() {
        // Calls the one-argument overload of queryAccountNative. queryAccountByUuid uses the
        // two-argument overload, which Java selects by arity.
        return queryAccountNative(databasePath);
    }

    /**
     * 查询额外的收入的支出账户
     *
     * @param type true 获取额外的收入账户
     * @return 账户列表
     */
    public Account[] queryExtraIncomeExpenseAccounts(boolean type) {
        // The flag is forwarded unchanged as the native incomeOrExpenditure parameter.
        return queryExtraIncomeExpenseAccount(databasePath, type);
    }

    /**
     * 修改账户信息（除期初余额）
     *
     * @param acc 修改的账户
     * @return 错误码，0为正常，非0为错误
     */
    public int modifyAccount(@NonNull Account acc) {
        // Uses the same list as insertAccount, with acc.getUuid() inserted between
        // balanceGoodsCurrency and accountMark. Keep both lists in step with their native
        // signatures.
        return updateAccount(databasePath, acc.getAccountDomain(), acc.getAccountName(), acc.getAccountType(),
                acc.getAccountMemo(), acc.getAccountProperty(), acc.getAccountCode(),
                acc.getAccountCategoryPath(), acc.getBindGoodsSchema(), acc.getBindGoodsDomain(),
                acc.getBindGoodsName(), acc.getBindGoodsType(), acc.getBindGoodsUnit(),
                acc.getBindGoodsCode(), acc.getBalanceGoodsAmount(), acc.getBalanceGoodsPrice(),
                acc.getBalanceTime(), acc.getBalanceGoodsCurrency(), acc.getUuid(), acc.getAccountMark(),
                acc.getAccountCurrency(), acc.getAccountParentUUID());
    }

    /**
     * 根据UUID查询指定的账户
     *
     * @param uuid 账户id
     * @return 账户
     */
    public Account queryAccountByUuid(String uuid) {
        return queryAccountNative(databasePath, uuid);
    }

    /**
     * 查询所有优惠券
     *
     * @return 优惠券列表
     */
    public Account[] queryCouponAccounts() {
        return queryCouponAccountNative(databasePath);
    }

    /**
     * 创建优惠券账户信息
     *
     * @param uuid 优惠券信息
     * @return 错误码，0为正常，非0为错误
     */
    public int createCouponSubAccount(String uuid) {
        // The argument is passed as the native parentUuid parameter.
        return addCouponSubAccount(databasePath, uuid);
    }

    /**
     * 判断该账本是否存在微信到招行账户的信息
     *
     * @return true if 存在，false else
     */
    public boolean hasWeiXinViaCMBCAccount() {
        // These existence checks return the native boolean directly, and nothing is cached on the
        // Java side.
        return isWeiXinViaCMBCAccountExist(databasePath);
    }

    /**
     * 判断该账本是否存在支付宝到招行账户的信息
     *
     * @return true if 存在,false else
     */
    public boolean hasAlipayViaCMBCAccount() {
        return isAlipayViaCMBCAccountExist(databasePath);
    }

    /**
     * Unlike insertAccount, these methods return a boolean rather than an error code, so callers
     * must test for true or false, not for 0.
     */
    public boolean insertWeixinAccount(String accountName) {
        return addWeixinAccount(databasePath, accountName);
    }

    public boolean insertWeiXinViaCMBCAccount(String accountName) {
        return addWeiXinViaCMBCAccount(databasePath, accountName);
    }

    public boolean insertAlipayViaCMBCAccount(String accountName) {
        return addAlipayViaCMBCAccount(databasePath, accountName);
    }

    /**
     * The native declarations must keep these names, parameter types and order, because JNI binds
     * each method by class, name and signature. Renaming or reordering them breaks that binding.
     */
    private native int addAccount(String databasePath,
                                  String accountDomain, String accountName, String accountType, String accountMemo,
                                  String accountProperty, String accountCode, String accountCategoryPath,
                                  int bindGoodsSchema, String bindGoodsDomain, String bindGoodsName, String bindGoodsType,
                                  String bindGoodsUnit, String bindGoodsCode, double balanceGoodsAmount,
                                  double balanceGoodsPrice, int balanceTime, String balanceGoodsCurrency,
                                  int accountMark, int accountCurrency, String accountParentUUID);

    private native int deleteAccount(String databasePath, String accountUUID);

    private native int updateAccount(String databasePath,
                                     String accountDomain, String accountName, String accountType, String accountMemo,
                                     String accountProperty, String accountCode, String accountCategoryPath,
                                     int bindGoodsSchema, String bindGoodsDomain, String bindGoodsName, String bindGoodsType,
                                     String bindGoodsUnit, String bindGoodsCode, double balanceGoodsAmount,
                                     double balanceGoodsPrice, int balanceTime, String balanceGoodsCurrency, String accountUUID,
                                     int accountMark, int accountCurrency, String accountParentUUID);

    /**
     * This method is overloaded: the path-only form lists every account, and the form with a UUID
     * returns a single account.
     */
    private native Account[] queryAccountNative(String databasePath);

    private native Account queryAccountNative(String databasePath, String accountUUID);

    private native int transferAccount(String databasePath, String inAccountUUID,
                                       String outAccountUUID, double transferAmount, String description);

    private native int modifyAccountBeginningBalance(String databasePath,
                                                     String accountUUID, double openingBalance, String memo);

    private native Account[] queryExtraIncomeExpenseAccount(String databasePath, boolean incomeOrExpenditure);

    private native Account[] queryCouponAccountNative(String databasePath);

    private native int addCouponSubAccount(String databasePath, String parentUuid);

    private native int addCashSubAccount(String databasePath, String uuid, double openingBalance);

    private native boolean isWeiXinViaCMBCAccountExist(String databasePath);

    private native boolean isAlipayViaCMBCAccountExist(String databasePath);

    private native boolean addWeixinAccount(String databasePath, String accountName);

    private native boolean addWeiXinViaCMBCAccount(String databasePath, String accountName);

    private native boolean addAlipayViaCMBCAccount(String databasePath, String accountName);

}
