package com.melvaren.lib.modcore;

import android.support.annotation.NonNull;

import com.melvaren.lib.modcore.model.AccountTransaction;
import com.melvaren.lib.modcore.model.CardManifest;
import com.melvaren.lib.modcore.model.CountManifest;
import com.melvaren.lib.modcore.model.CounterPartyARAP;
import com.melvaren.lib.modcore.model.CounterPartyARAPReport;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.MMRLog;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestARAP;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modcore.model.ManifestInfo;
import com.melvaren.lib.modcore.model.PartReturnProduct;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.StoredValueCardBalance;

import java.util.List;

/**
 * Java front for native bill functions. Public methods add the database path and sometimes change
 * arguments before the native call. Several public names end in 2 only to avoid clashing with the
 * native overloads.
 */
public class ManifestService {

    private String databasePath;
    /**
     * Kept for the current user id, which the stored-value card methods read on every call.
     */
    private ServiceManager serviceManager;

    /**
     * Reads getDatabasePath up to three times. The path is saved only after it passes the
     * non-empty check.
     */
    public ManifestService(@NonNull ServiceManager serviceManager) {
        if (serviceManager.getDatabasePath() == null || serviceManager.getDatabasePath().length() == 0) {
            throw new RuntimeException("Invalid databasePath");
        }

        // The path is copied once. A later change of path in the ServiceManager does not reach
        // this instance.
        this.databasePath = serviceManager.getDatabasePath();
        this.serviceManager = serviceManager;
    }

    /**
     * 单据入库
     *
     * @param databasePath          数据库绝对路径
     * @param manifest              单据对象
     * @param manifestTransactions  单据项数组（MMRManifestTransaction）
     * @param grossCollection       应收
     * @param grossPayment          应付
     * @return 错误码
     */
    private native int insertManifest(String databasePath, ManifestInfo manifest, Manifest.ManifestTransaction[] manifestTransactions, double grossCollection, double grossPayment, String payDate, Payment[] payments, Fee[] fees);

    /**
     * 修改单据信息
     *
     * @param databasePath          数据库绝对路径
     * @param manifest              单据对象
     * @param manifestTransactions  单据项数组（MMRManifestTransaction）
     * @return 错误码
     */
    private native int updateManifest(String databasePath, ManifestInfo manifest, Manifest.ManifestTransaction[] manifestTransactions, double grossCollection, double grossPayment, String payDate, Payment[] payments, Fee[] fees);

    /**
     * 部分退货
     *
     * @param databasePath          数据库绝对路径
     * @param originManifestNo      原始流水号
     * @param returnManifestNo      退单流水号
     * @param type                  退单类型
     * @param returnWarehouseID     退货仓库
     * @param refundAmount          退款金额
     * @param products              退货商品
     * @param status                单据状态
     * @param memo                  备述
     * @param wechatOrderNumber     微信单号
     * @return 错误码
     */
    private native int partReturnManifest(String databasePath, int type, String originManifestNo, String returnManifestNo, long returnWarehouseID, double refundAmount, PartReturnProduct[] products, int status, String memo, String wechatOrderNumber);

    /**
     * 删除单据
     *
     * @param databasePath  数据库绝对路径
     * @param type          单据类型
     * @param manifestID    单据号码
     * @return 错误码
     */
    private native int deleteManifest(String databasePath, int type, String manifestID);

    /**
     * 拆卸产品
     *
     * @param databasePath  数据库绝对路径
     * @param manifestID    单据号码
     * @param parsingDetail 被拆产品明细
     * @return 错误码
     */
    private native int dismountingManifest(String databasePath, String manifestID, long warehouseId, Manifest.ManifestTransaction[] parsingDetail, long memberID, String memo);

    /**
     * 计算产品损耗
     *
     * @param databasePath      数据库绝对路径
     * @param manifestID        单据号码
     * @param warehouseID       仓库ID
     * @param memberID          店员ID
     * @param productTransaction     产品信息
     * @param memo              备述
     * @return 错误码
     */
    private native int countingProductWaste(String databasePath, String manifestID, long warehouseID, long memberID, CountingTransaction[] productTransaction, String memo, int type);

    /**
     * 获取应收应付总金额
     *
     * @param databasePath                      数据库绝对路径
     * @param summary                           报告汇总
     * @param supplierAccountsReceivable        往来单位及其应收数组
     * @param retailersAccountsPayable          往来单位及其应付数组
     * @return 错误码
     */
    private native int calculateCounterPartyARAP(String databasePath, CounterPartyARAPReport summary, List<CounterPartyARAP> supplierAccountsReceivable, List<CounterPartyARAP> retailersAccountsPayable);

    /**
     * 获取应收总金额
     *
     * @param databasePath                      数据库绝对路径
     * @param accountsReceivable                往来单位及其应收数组
     * @param summary                           报告汇总
     * @return 错误码
     */
    private native int calculateCounterPartyAR(String databasePath, CounterPartyARAPReport summary, List<CounterPartyARAP> accountsReceivable);

    /**
     * 获取应付总金额
     *
     * @param databasePath                      数据库绝对路径
     * @param accountsPayable                   往来单位及其应付数组
     * @param summary                           报告汇总
     * @return 错误码
     */
    private native int calculateCounterPartyAP(String databasePath, CounterPartyARAPReport summary, List<CounterPartyARAP> accountsPayable);

    /**
     * 获取所有单据数量
     *
     * @param databasePath  数据库绝对路径
     * @return 单据数量
     */
    private native int calculateStashManifestCount(String databasePath, boolean filterExternal);

    /**
     * 获取所有单据
     *
     * @param databasePath  数据库绝对路径
     * @return 单据列表
     */
    private native Manifest[] queryStashManifestList(String databasePath, int page, int limit, ManifestCondition condition);

    /**
     * 检查单据一致性
     *
     * @param databasePath  数据库绝对路径
     * @return 错误码
     */
    private native int checkAndBalanceManifest(String databasePath);

    /**
     * 获取单据明细
     *
     * @param databasePath  数据库绝对路径
     * @param manifestID    单据流水号
     * @return 单据对象
     */
    private native Manifest queryManifest(String databasePath, String manifestID);

    /**
     * 获取盘点单据
     *
     * @param databasePath  数据库绝对路径
     * @param manifestId    单据流水号
     * @return 盘点单据对象
     */
    private native CountManifest queryCountManifest(String databasePath, String manifestId);

    /**
     * 获取所有流水明细/所有单据列表
     *
     * @param databasePath  数据库绝对路径
     * @param page          页码
     * @param limit         每页大小
     * @return 单据数组
     */
    private native Manifest[] queryAllManifestList(String databasePath, int page, int limit, ManifestCondition condition);

    /**
     * 获取往来单位流水明细
     *
     * @param databasePath  数据库绝对路径
     * @param counterPartyUuid 往来单位Uuid
     * @return 单据数组
     */
    private native Manifest[] queryManifestOfAccountReceivable(String databasePath, String counterPartyUuid);

    /**
     * 获取往来单位流水明细
     *
     * @param databasePath  数据库绝对路径
     * @param counterPartyUuid 往来单位Uuid
     * @return 单据数组
     */
    private native Manifest[] queryManifestOfAccountPayable(String databasePath, String counterPartyUuid);


    /**
     * 卡流水明细
     *
     * @param databasePath  数据库绝对路径
     * @return 卡流水
     */
    private native CardManifest[] queryAllCardManifest(String databasePath);

    /**
     * 卡余额明细
     *
     * @param databasePath  数据库绝对路径
     * @return 卡余额
     */
    private native StoredValueCardBalance[]queryAllCardBalance(String databasePath);

    /**
     * 查询卡流水明细
     *
     * @param databasePath  数据库绝对路径
     * @param cardId 卡UUID
     * @return 卡流水
     */
    private native CardManifest[] queryCardManifest(String databasePath, String  cardId);

    /**
     * 查询卡余额
     *
     * @param databasePath  数据库绝对路径
     * @param cardId 卡UUID
     * @return 卡余额
     */
    private native double queryStoredValueCardBalance(String databasePath, String  cardId);

    /**
     * 查询预下单列表
     *
     * @param databasePath  数据库绝对路径
     * @param page         页码
     * @param limit          页大小
     * @return 预下单数组
     */
    private native Manifest[] queryPreInsertManifestList(String databasePath, int page, int limit, ManifestCondition condition);

    /**
     * 查询预下单
     *
     * @param databasePath  数据库绝对路径
     * @param manifestNo    单号
     * @return 预下单
     */
    private native Manifest queryPreInsertManifest(String databasePath, String manifestNo);

    /**
     * 生成单号
     *
     * @param databasePath  数据库绝对路径
     * @param type          类型
     * @return 单号
     */
    private native String createManifestID(String databasePath, int type);
    /**
     * Takes no type, unlike createManifestID. Return bill numbers come from their own generator.
     */
    private native String createReturnManifestID(String databasePath);

    /**
     * 检查单据是否已收付款
     *
     * @param databasePath  数据库绝对路径
     * @param manifestId          单据流水号
     * @param type          类型
     * @return true:已经收付款 false:未收付款或者处理中
     */
    private native boolean isManifestAlreadyARAP(String databasePath, String manifestId, int type);

    /**
     * 检查单据是否已线上支付
     *
     * @param databasePath  数据库绝对路径
     * @param manifestId          单据流水号
     * @param type          类型
     * @return true:已线上支付 false:未线上支付
     */
    private native boolean isManifestPayByOnline(String databasePath, String manifestId, int type);

    /**
     * 删除预下单数据
     *
     * @param databasePath  数据库绝对路径
     * @param manifestNo          流水号
     * @return 返回错误码
     */
    private native int deletePreInsertManifest(String databasePath, String manifestNo);

    /**
     * 查询现金账号
     *
     * @param databasePath  数据库绝对路径
     * @return 现金账号
     */
    private native String getDefaultCashRMBAccountUUID(String databasePath);

    /**
     * 查询微信账号
     *
     * @param databasePath  数据库绝对路径
     * @return 微信账号
     */
    private native String getWeiXinPayAccountUUID(String databasePath);

    /**
     * 查询微信经过招商银行的账号
     *
     * @param databasePath  数据库绝对路径
     * @return 微信经过招商银行账号
     */
    private native String getWeiXinPayViaCMBCAccountUUID(String databasePath);

    /**
     * 查询阿里经过招商银行的账号
     *
     * @param databasePath  数据库绝对路径
     * @return 阿里经过招商银行账号
     */
    private native String getAlipayViaCMBCAccountUUID(String databasePath);

    /**
     * 查询默认往来单位
     *
     * @param databasePath  数据库绝对路径
     * @return 默认往来单位
     */
    private native String getDefaultCustomUUID(String databasePath);

    /**
     * 查询箱费账户
     *
     * @param databasePath  数据库绝对路径
     * @return 箱费账户
     */
    private native String getBoxFeeAccountUUID(String databasePath);

    /**
     * 查询运费账户
     *
     * @param databasePath  数据库绝对路径
     * @return 运费账户
     */
    private native String getShippingFeeAccountUUID(String databasePath);

    /**
     * 初次预下单、或者断网后补齐收费信息
     *
     * @param databasePath          数据库绝对路径
     * @param manifestID            单号
     * @param bookMemberId          店员ID
     * @param transactions          成分
     * @param grossCollection       应收
     * @param grossPayment          应付
     * @param memo                  描述
     * @return 返回错误码
     */
    private native int preInsertOrUpdateManifest3(String databasePath, ManifestInfo manifest , Manifest.ManifestTransaction[] transactions, double grossCollection, double grossPayment, String memo, String manifestID, long bookMemberId, Fee[] fees);

    /*
     * 一键支付时支付失败，保存单据
     *
     * @param databasePath          数据库绝对路径
     * @param manifestTransactions  产品交易
     * @param type                  单据类型
     * @param warehouseId           仓库ID
     * @param memo                  订单备注
     * @param grossCollection       应收
     * @param grossPayment          应付
     * @return 返回错误码
     */
    private native int savePayErrorManifest(String databasePath, Manifest.ManifestTransaction[] manifestTransactions, int type, long warehouseId, String memo, double grossCollection, String wechatOrderNumber, double grossPayment, String errorMessage);

    /**
     * The last argument is a caller-supplied id. addIncomeExpenses passes its uuid here.
     */
    private native int insertIncomeExpenses(String databasePath, int type, double amount, long accountId, String counterPartyId, String memo, int result, String _incomeExpensesId);

    private native int updateIncomeExpenses(String databasePath, String incomeExpensesManifestId, int type, double amount, long accountId, String counterPartyId, String memo, int result, String payTime);

    /**
     * Changes only status, pay date and pay type. Line items are not touched.
     */
    private native int updateManifestStatus(String databasePath, String manifestId, int status, String payDate, String manifestPayType);

    private native int insertManufacturingManifest(String databasePath, String manifestId, long warehouseId, int type, Manifest.ManifestTransaction[] transactions, String memo, double creTime, String memberId);

    private native int countingManifest(String databasePath,String manifestId,long warehouseId,long bookMemberIdL, CountingTransaction[] countingTransactions, String remark,int status);

    private native int assemblingManifest(String databasePath,String manifestId,long bookMemberIdL, Manifest.ManifestTransaction[] manifestTransactions,long warehouseId, String remark);

    /**
     * creUserId and creTime are ints. The public wrapper narrows the user id and epoch seconds to
     * fit.
     */
    private native int refundStoredValueCard(String databasePath, String cardId, String manifestId, double amount, int creUserId, int creTime);

    private native int rechargeStoredValueCard(String databasePath, String account, String password, String customerId, double amount, int creUserId, int creTime, double fee);

    private native int manifestARAP(String databasePath, String manifestId, String payableFromPayment, int type, ManifestARAP[] arapArrays);

    /**
     * Time bounds are boxed Doubles, so callers may pass null.
     */
    private native int queryManifestPayByAccount(String databasePath, int mmrAccountType, int isManifestIncome, String accountId, Double beginTimeS,Double endTimeS, List<AccountTransaction> transactions);

    private native int returnManifest(String databasePath, int type, String manifestId, String newManifestId);

    private native int transferManifest(String databasePath,long fromId, String manifestId,long toId, long bookMemberIdLong,Manifest.ManifestTransaction[] transactions, String remark);

    private native int returnThirdPartManifest(String databasePath, int type, String manifestId);

    /**
     * A separate native from preInsertOrUpdateManifest3, with positional arguments instead of a
     * ManifestInfo.
     */
    private native int preInsertOrUpdateManifest(String databasePath, Manifest.ManifestTransaction[] manifestTransactions, int type, long warehouseId, String remark, double grossCollection, String customerRemark, double grossPayment, String manifestId, String transactionString, long bookMemberIdLong);


    private native MMRLog[] queryLog(String databasePath, int page, int limit);

    /*
    * return manifest with new id.
    * */
    public int returnManifestWithNewId(int type, String oldId) {
        // Makes a fresh return number each call. Calling this twice for the same bill creates two
        // different return numbers.
        String newID = createReturnManifestID(databasePath);
        return returnManifest(databasePath, type, oldId, newID);
    }

    /*
     * return complete manifest.
     * */
    public int returnManifest2(int type, String oldId, String newID) {
        // The caller provides the new id, so it must not already be in use.
        return returnManifest(databasePath,type,oldId,newID);
    }

    /*
    * return partial manifest.
    * */
    public int returnPartOfManifest(int type, String manifestNo, String returnManifestNo, long returnWarehouseID, double refundAmount, PartReturnProduct[] products, int status, String memo, String wechatOrderNumber) {
        // The argument order changes here: type goes first to match the native signature.
        return partReturnManifest(databasePath,type,manifestNo,returnManifestNo,returnWarehouseID,refundAmount,products,status,memo, wechatOrderNumber);
    }

    /**
     * 混合单据方法
     * 产品入库（混合单据）
     */
    public int insertManifestWithPaymentUUID(ManifestInfo manifest, Manifest.ManifestTransaction[] manifestTransactions, double grossCollection, double grossPayment, String memo, String paymentUUID, Fee[] fees) {
        // The native call always gets a fee array, empty when the caller passed none.
        if (fees == null) {
            fees = new Fee[0];
        }
        // Wraps a single payment account into a one-item array, with only paymentUUID set. The
        // other Payment fields keep their defaults.
        Payment[] payments = new Payment[1];
        payments[0] = new Payment();
        payments[0].paymentUUID = paymentUUID;

        // memo fills the native payDate slot. The argument is passed on by position, whatever its
        // name says.
        return insertManifest(databasePath, manifest, manifestTransactions, grossCollection, grossPayment, memo, payments, fees);
    }

    /**
     * 产品入库（多笔收支）
     */
    public int insertManifestWithPayments(ManifestInfo manifest, Manifest.ManifestTransaction[] manifestTransactions, double grossCollection, double grossPayment, String memo, List<Payment> paymentList, Fee[] fees) {
        if (fees == null) {
            fees = new Fee[0];
        }
        // Throws NullPointerException if paymentList is null; unlike fees, there is no null
        // default.
        Payment[] payments = paymentList.toArray(new Payment[paymentList.size()]);
        return insertManifest(databasePath, manifest, manifestTransactions, grossCollection, grossPayment, memo, payments, fees);
    }

    public int transferManifest2(long warehourseIdFrom, String memo, long warehouseIdTo, long memberID, Manifest.ManifestTransaction[] transactionDetails, String remark) {
        // memo fills the native manifestId slot, so the caller's memo value becomes the transfer
        // bill id.
        return transferManifest(databasePath,warehourseIdFrom,memo,warehouseIdTo,memberID,transactionDetails,remark);
    }

    public int deletePreInsertManifest2(String manifestNO) {
        return deletePreInsertManifest(databasePath, manifestNO);
    }

    public String getDefaultCustomUuid() {
        return getDefaultCustomUUID(databasePath);
    }

    public boolean isManifestAlreadyARAP2(String bizNo, int bizType) {
        return isManifestAlreadyARAP(databasePath, bizNo, bizType);
    }

    public boolean isManifestPaidOnline(String bizNo, int bizType) {
        return isManifestPayByOnline(databasePath, bizNo, bizType);
    }

    public boolean isManifestUnprocessed(String manifestNo, int manifestType) {
        // Unprocessed means neither settled nor paid online. This makes two native calls, and the
        // two results are not read atomically.
        return !isManifestAlreadyARAP2(manifestNo, manifestType) && !isManifestPaidOnline(manifestNo, manifestType);
    }

    public String generateManifestId(int type) {
        return createManifestID(databasePath, type);
    }

    public String generateReturnManifestId() {
        return createReturnManifestID(databasePath);
    }

    public int deleteManifest2(int type, String manifestNo) {
        return deleteManifest(databasePath, type, manifestNo);
    }

    public int updateManifestStatus2(String manifestNo, int status, String payDate, String manifestPayType) {
        return updateManifestStatus(databasePath, manifestNo, status, payDate, manifestPayType);
    }

    public int returnThirdPartyManifest(int type, String manifestNo) {
        return returnThirdPartManifest(databasePath,type,manifestNo);
    }

    public CountManifest getCountManifest(String id) {
        return queryCountManifest(databasePath,id);
    }

    public MMRLog[] getLog(int start, int limit) {
        // The first argument is passed as the native page parameter, whatever its name says.
        return queryLog(databasePath,start,limit);
    }

    /*
    * add income or expense manifest.
    * */
    public int addIncomeExpenses(int incomType, double amount, long cardId, String account, String remark, int incomeExpenseType, String uuid) {
        return insertIncomeExpenses(databasePath, incomType, amount, cardId, account, remark, incomeExpenseType, uuid);
    }

    /*
    * get manifest paid by account with manifest status(paied or not paid)
    * */
    public int getManifestPayByAccount(int status, int order, String cardId, Double timeStart, Double timeEnd, @NonNull List<AccountTransaction> payments) {
        // The caller's list is emptied first, so results never mix with earlier contents. The list
        // must be mutable.
        payments.clear();
        return queryManifestPayByAccount(databasePath,status,order,cardId,timeStart,timeEnd,payments);
    }

    /*
    * update income or expense manifest.
    * */
    public int updateIncomeExpenses2(String incomeExpensesManifestId, int type, double amount, long cardId, String account, String memo, int incomeExpenseType, String payTime) {
        return updateIncomeExpenses(databasePath, incomeExpensesManifestId, type, amount, cardId, account, memo, incomeExpenseType, payTime);
    }

    /*
    * get all manifests list
    * */
    public Manifest[] getAllManifests(int page, int pageSize, ManifestCondition condition) {
        return queryAllManifestList(databasePath, page, pageSize, condition);
    }

    /*
    * get manifest by condition
    * */
    public Manifest[] getStashManifests(int page, int pageSize, ManifestCondition condition) {
        return queryStashManifestList(databasePath, page, pageSize, condition);
    }

    /*
    * balance manifests
    * */
    public int balanceManifests() {
        return checkAndBalanceManifest(databasePath);
    }

    /*
    * 获取所有预下单
    * */
    public Manifest[] getPreInsertManifests(int page, int pageSize, ManifestCondition condition) {
        // A null condition becomes a default ManifestCondition. Only this query does that; the
        // other list queries pass null through.
        if (condition == null) {
            condition = new ManifestCondition();
        }
        return queryPreInsertManifestList(databasePath, page, pageSize, condition);
    }

    /*
     * 获取单据明细
     * */
    public Manifest getManifest(String manifestId) {
        return queryManifest(databasePath, manifestId);
    }

    /*
     * 获取预下单
     * */
    public Manifest getPreInsertManifest(String manifestId) {
        return queryPreInsertManifest(databasePath, manifestId);
    }

    /*
     * 获取默认现金账户
     * */
    public String getDefaultCashAccountUuid() {
        return getDefaultCashRMBAccountUUID(databasePath);
    }

    /*
     * 获取默认的微信账户
     * */
    public String getWeiXinPayAccountUuid() {
        return getWeiXinPayAccountUUID(databasePath);
    }

    /*
     * 获取应收款明细
     * */
    public Manifest[] getAccountReceivableManifests(String supplierId) {
        return queryManifestOfAccountReceivable(databasePath, supplierId);
    }

    /*
     * 获取默认的微信账户经过招行
     * */

    public String getWeiXinPayViaCmbcAccountUuid() {
        return getWeiXinPayViaCMBCAccountUUID(databasePath);
    }

    /*
     * 获取进货款明细
     * */
    public Manifest[] getAccountPayableManifests(String supplierId) {
        return queryManifestOfAccountPayable(databasePath, supplierId);
    }

    /*
     * 获取默认的阿里账户经过招行
     * */
    public String getAlipayViaCmbcAccountUuid() {
        return getAlipayViaCMBCAccountUUID(databasePath);
    }

    public CardManifest [] getCardManifests(String cardUUID) {
        return queryCardManifest(databasePath, cardUUID);
    }

    public double getStoredValueCardBalance(String cardUUID) {
        return queryStoredValueCardBalance(databasePath, cardUUID);
    }

    public int refundStoredValueCard2(String cardUUID, String amount, double moneyDiff) {
        // The current user id must be a decimal string within int range. Otherwise parseInt throws
        // NumberFormatException before any native call.
        String currentUserIdS =  serviceManager.getCurrentUserId();
        int currentUserId = Integer.parseInt(currentUserIdS);
        // Epoch seconds are narrowed to int. They overflow once the value passes Integer.MAX_VALUE
        // (2147483647).
        int nowInt = (int)(System.currentTimeMillis()/1000);
        // The String amount fills the native manifestId slot, and moneyDiff becomes the refund
        // amount.
        return  refundStoredValueCard(databasePath, cardUUID,amount,moneyDiff,currentUserId,nowInt);
    }

    public int rechargeStoredValueCard2(String account, String password, String customerId, double amount, double fee) {
        String currentUserIdS =  serviceManager.getCurrentUserId();
        int currentUserId = Integer.parseInt(currentUserIdS);
        // Same int narrowing of epoch seconds as the refund method.
        int nowInt = (int)(System.currentTimeMillis()/1000);
        return  rechargeStoredValueCard(databasePath, account, password, customerId, amount, currentUserId, nowInt, fee);
    }

    public String getShippingFeeAccountUuid() {
        return getShippingFeeAccountUUID(databasePath);
    }

    public String getBoxFeeAccountUuid() {
        return getBoxFeeAccountUUID(databasePath);
    }

    public int manifestARAP2(String manifestNo, String payableCardUuid, String type, ManifestARAP[] arapArrays) {
        // type must be a decimal integer string. Anything else throws NumberFormatException.
        return manifestARAP(databasePath, manifestNo, payableCardUuid, Integer.parseInt(type), arapArrays);
    }

    public CardManifest[]getAllCardManifests() {
        return queryAllCardManifest(databasePath);
    }

    public StoredValueCardBalance[] getAllCardBalances() {
        return queryAllCardBalance(databasePath);
    }

    /*
     * 添加预下单
     *
     * @param bookMemberId 店员ID
     * @param manifestTransactions  成分
     * @param realMemo 单号
     * @return 返回错误码
     */
    public int preInsertManifest(ManifestInfo manifest ,Manifest.ManifestTransaction[] manifestTransactions, double grossCollection, double customerServiceRemark, String realPayCard, String realMemo, long bookMemberId, Fee[] fees) {
        // Same default as the insert methods: an empty fee array, never null.
        if (fees == null) {
            fees = new Fee[0];
        }

        // The arguments are passed on by position. customerServiceRemark lands in grossPayment,
        // realPayCard in memo, and realMemo in manifestID.
        return preInsertOrUpdateManifest3(databasePath,manifest, manifestTransactions,grossCollection,customerServiceRemark,realPayCard,realMemo,bookMemberId,fees);
    }

    /*
     * 更新单据
     *
     * @param manifestTransactions  成分
     * @return 返回错误码
     */
    public int updateManifestWithPayments(ManifestInfo info, Manifest.ManifestTransaction[] manifestTransactions, double grossCollection, double customerServiceRemark, String realPayCard, List<Payment> realCardPayment, Fee[] fees) {
        if (fees == null) {
            fees = new Fee[0];
        }
        // realCardPayment must be non-null. It is copied into an array before the native call.
        Payment[] payments = realCardPayment.toArray(new Payment[realCardPayment.size()]);
        // customerServiceRemark is passed on as grossPayment and realPayCard as payDate, by
        // position.
        return updateManifest(databasePath, info, manifestTransactions, grossCollection, customerServiceRemark, realPayCard, payments, fees);
    }

    /*
     * 一键支付时支付失败，保存单据
     *
     * @param manifestTransactions  产品交易
     * @return 返回错误码
     */
    public int savePayErrorManifest2(Manifest.ManifestTransaction[] manifestTransactions, int insertCardTradeType, long customerServiceRemark, String wechatOrderNumber, double grossCollection, String alipayOrderNumber, double customerId, String errorMessage) {
        // Positional passing: customerServiceRemark becomes warehouseId, wechatOrderNumber becomes
        // memo, alipayOrderNumber becomes the WeChat order number, and customerId becomes
        // grossPayment.
        return savePayErrorManifest(databasePath, manifestTransactions, insertCardTradeType, customerServiceRemark, wechatOrderNumber, grossCollection, alipayOrderNumber, customerId, errorMessage);
    }

    public int getCounterPartyAR(@NonNull CounterPartyARAPReport counterPartyARAPReport, @NonNull List<CounterPartyARAP> arapList) {
        return calculateCounterPartyAR(databasePath,counterPartyARAPReport,arapList);
    }

    public int getCounterPartyAP(@NonNull CounterPartyARAPReport counterPartyARAPReport, @NonNull List<CounterPartyARAP> apList) {
        return calculateCounterPartyAP(databasePath,counterPartyARAPReport,apList);
    }

    public int getCounterPartyARAP(@NonNull CounterPartyARAPReport counterPartyARAPReport, @NonNull List<CounterPartyARAP> arList, @NonNull List<CounterPartyARAP> apList) {
        // The report is filled into the summary and the two lists. The first list is passed as
        // receivables and the second as payables.
        return calculateCounterPartyARAP(databasePath,counterPartyARAPReport,arList,apList);
    }

    public int getStashManifestCount(boolean filterExternal) {
        return calculateStashManifestCount(databasePath,filterExternal);
    }

    /*
    * 保存预下单
    *
    * @param manifestTransactions  成分
    * @return 返回错误码
    */
    public int preInsertOrUpdateManifest2(Manifest.ManifestTransaction[] manifestTransactions, int type, long warehouseId, String remark, double grossCollection, String customerRemark, double grossPayment, String manifestId, String transactionString, long bookMemberIdLong) {
        return preInsertOrUpdateManifest(databasePath, manifestTransactions, type, warehouseId, remark, grossCollection, customerRemark, grossPayment, manifestId, transactionString, bookMemberIdLong);
    }

    /**
     * 盘点
     *
     * @param manifestId            单据号码
     * @param warehouseId           仓库ID
     * @param bookMemberId          店员ID
     * @param countingTransactions  产品信息
     * @return 错误码
     */
    public int countingManifest2(String manifestId, long warehouseId, long bookMemberId, CountingTransaction[] countingTransactions, String remark, int status) {
        return countingManifest(databasePath, manifestId, warehouseId, bookMemberId, countingTransactions, remark, status);
    }

    /**
     * 组装
     *
     * @param memo                  单据号码
     * @param shopMemberId          店员ID
     * @param productTransaction    产品信息
     * @return 错误码
     */
    public int assemblingManifest2(String memo, long shopMemberId, Manifest.ManifestTransaction[] productTransaction, long fromWarehouseId, String remark) {
        // memo is passed as the bill id and remark as the memo text.
        return assemblingManifest(databasePath, memo, shopMemberId, productTransaction, fromWarehouseId, remark);
    }

    /**
     * 产品入库(生产)
     *
     * @param manifestId            单据号码
     * @param warehouseId           仓库ID
     * @param productTransaction    产品信息
     * @param memo                  备述
     * @param creTime               创建时间
     * @param memberId              店员ID
     * @return 错误码
     */
    public int insertManufacturingManifest2(String manifestId, long warehouseId, int type, Manifest.ManifestTransaction[] productTransaction, String memo, double creTime, String memberId) {
        // creTime is a double and memberId a string, unlike the long member ids used elsewhere.
        return insertManufacturingManifest(databasePath, manifestId, warehouseId, type, productTransaction, memo, creTime, memberId);
    }

    /*
    * 拆卸产品
    *
    * @param manifestId            单据号码
    * @param warehouseId           仓库ID
    * @param productTransaction    产品信息
    * @param memberId              店员ID
    * @param memo                  备述
    * @return 错误码
    */
    public int dismountManifest(String manifestId, long warehouseId, Manifest.ManifestTransaction[] productTransaction, long memberId, String memo) {
        return dismountingManifest(databasePath, manifestId, warehouseId, productTransaction, memberId, memo);
    }

    /*
    * 计算产品损耗
    *
    * @param manifestId            单据号码
    * @param warehouseId           仓库ID
    * @param memberId              店员ID
    * @param productTransaction    产品信息
    * @param remark                备述
    * @return 错误码
    */
    public int countProductWaste(String manifestId, long warehouseId, long memberId, CountingTransaction[] productTransaction, String remark, int status) {
        // status fills the native type parameter.
        return countingProductWaste(databasePath, manifestId, warehouseId, memberId, productTransaction, remark, status);
    }
}
