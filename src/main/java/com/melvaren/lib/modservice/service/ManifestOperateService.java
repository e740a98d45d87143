/*
 * Keeps one in-progress bill draft for bound clients and turns it into saved sale, count,
 * receivable and payable, assembly and member-card bills. Clients bind through ManifestBinder and
 * pick a draft kind with a start method. They then edit it through the setters and the add and
 * remove methods, and end with a finish, complete or assemble method. Each start method replaces
 * the shared operation field, and finishManifest, finishAddManifest and finishOrderManifest set it
 * back to null on success. Draft edits are announced with local broadcasts, and saved data through
 * content URI change notifications. Returns and manufacturing arrive instead as started-service
 * intents from the static starters, handled in onStartCommand, which reply by rebroadcasting the
 * incoming intent with result extras.
 */
package com.melvaren.lib.modservice.service;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestARAP;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.cursor.ChangeCounter;
import com.melvaren.lib.modservice.exception.ServiceException;
import com.melvaren.lib.modservice.event.ContentNotifier;
import com.melvaren.lib.modservice.operator.CheckoutOperator;
import com.melvaren.lib.modservice.operator.ManifestDraft;
import com.melvaren.lib.modservice.operator.MemberCardOperator;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.provider.PendingMealStore;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Description: 单据操作服务
 */
public class ManifestOperateService extends BroadcastResultService {

    /**
     * The intent carries no action, so onStartCommand takes neither of its branches for it; it
     * suits binding, where onBind hands back the ManifestBinder.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ManifestOperateService.class);
    }

    /**
     * 发起退单动作
     *
     * @param context  上下文
     * @param manifest 原单
     * @param transNo  交易号
     */
    public static void startReturnManifest(Context context, Manifest manifest, String transNo) {
        // The action string and the extra.manifest key must match what onStartCommand and
        // handleReturnManifest read; the manifest travels as a Parcelable and is read back with
        // getParcelableExtra.
        Intent intent = new Intent(context, ManifestOperateService.class);
        intent.setAction("action.returnManifest");
        intent.putExtra("extra.manifest", manifest);
        intent.putExtra("extra.transNo", transNo);
        context.startService(intent);
    }

    public static void startProductManufacturing(Context context, Manifest manifest) {
        Intent intent = new Intent(context, ManifestOperateService.class);
        // Handled by handleProductManufacturing, which saves a new bill from this manifest's
        // transactions and rebroadcasts this same intent with extra.result and extra.resultDesc
        // added.
        intent.setAction("action.productManufacturing");
        intent.putExtra("extra.manifest", manifest);
        context.startService(intent);
    }

    /**
     * 发起新增单据
     *
     * @param manifestType 单据类型
     */
    public void startAddManifest(int manifestType) {
        // Any current draft is replaced, so its unsaved items are dropped. Both discount factors
        // go back to 1, meaning no discount, and the overlay flag is cleared before listeners of
        // action.addManifestStart reload from the new draft.
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        operation = new CheckoutOperator(agent, manifestType);
        this.discount = 1d;
        this.discountRate = 1d;
        this.overlayDiscountApplied = false;
        Intent intent = new Intent("action.addManifestStart");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Wraps the given bill for editing and keeps its stored discount as the manual factor, while
     * the overlay factor restarts at 1. It differs from startManifestCopy only in the boolean
     * handed to CheckoutOperator.
     */
    @WorkerThread
    public void startManifestEdit(@NonNull Manifest manifest) {
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        operation = new CheckoutOperator(agent, manifest, false);
        this.discount = manifest.getDiscount();
        this.discountRate = 1d;
        this.overlayDiscountApplied = false;
        Intent intent = new Intent("action.addManifestStart");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Same steps as startManifestEdit, except that CheckoutOperator receives true; the manifest's
     * discount again becomes the manual factor.
     */
    @WorkerThread
    public void startManifestCopy(Manifest manifest) {
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        operation = new CheckoutOperator(agent, manifest, true);
        this.discount = manifest.getDiscount();
        this.discountRate = 1d;
        this.overlayDiscountApplied = false;
        Intent intent = new Intent("action.addManifestStart");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A fresh draft of the manifest's type is built instead of wrapping the manifest, and only its
     * source warehouse and SKU values are copied in. The manifest's discount is stored in the
     * discount field alone and reaches the draft only when applyDiscount next runs.
     */
    @WorkerThread
    public void startManifestFromDraft(@NonNull Manifest manifest) {
        int type = manifest.getType();
        long sourceWarehouseId = manifest.sourceWarehouseID;
        this.discount = manifest.getDiscount();
        this.discountRate = 1d;
        this.overlayDiscountApplied = false;
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        operation = new CheckoutOperator(agent, type);
        operation.setSourceWarehouse(sourceWarehouseId);
        operation.loadSkuValues(manifest);
        Intent intent = new Intent("action.addManifestStart");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 设置单据方（往来单位）
     *
     * @param contacts 往来单位
     */
    public void setContacts(Contacts contacts) {
        // Without a draft the contact is ignored; with one, listeners get
        // action.counterPartyChanged rather than action.manifestChanged.
        if (operation != null) {
            operation.setContacts(contacts);
            generateCounterPartyChanged();
        }
    }

    // 开始卡流水操作
    public void startCounterPartyManifest(Contacts contacts, double amount) {
        // Builds a MemberCardOperator with type code 19. Unlike the checkout start methods, this
        // sends no start broadcast and leaves the discount fields as the previous draft left them.
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        MemberCardOperator operator = new MemberCardOperator(agent, 19);
        operator.setContacts(contacts);
        operator.setAmount(amount);
        this.operation = operator;

    }

    /**
     * 开始卡流水单据（消费）
     *
     * @param contacts   往来单位
     * @param amount     消费金额
     * @param serviceFee 服务费
     */
    public void startCounterPartyManifestWithDiscount(Contacts contacts, double amount, double serviceFee) {
        // The draft discount comes from the contact's own cardDiscount, not from the service's
        // discount fields; contacts must be non-null because that field is read directly. No start
        // broadcast is sent.
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        MemberCardOperator operator = new MemberCardOperator(agent);
        operator.setContacts(contacts);
        operator.setCardDiscount(contacts.cardDiscount);
        operator.setAmount(amount);
        operator.setServiceFee(serviceFee);
        this.operation = operator;
    }

    /**
     * 设置仓库
     *
     * @param warehouseId 仓库id
     */
    public void setWarehouseId(long warehouseId) {
        // Like the other setters in this class, a call made before any start method is a silent
        // no-op rather than an error.
        if (operation != null) {
            operation.setSourceWarehouse(warehouseId);
        }
    }

    /**
     * 设置客户跟客户代码
     *
     * @param counterPartyProviderId 客户id
     * @param code                   客户代码
     */
    public void setCustomerAndRemark(long counterPartyProviderId, String code) {
        if (operation != null) {
            operation.setRequestId(counterPartyProviderId);
            operation.setOrderCode(code);
        }
    }

    /**
     * 设置单据时间
     *
     * @param time 时间（秒）
     */
    public void setManifestTime(long time) {
        // Callers pass seconds, the same unit handleProductManufacturing derives with
        // System.currentTimeMillis() / 1000.
        if (operation != null) {
            operation.setDate(time);
        }
    }

    /**
     * 设置调出仓库
     *
     * @param warehouseId 调出仓库id
     */
    public void setSourceWarehouse(long warehouseId) {
        if (operation != null) {
            operation.setSourceWarehouse(warehouseId);
        }
    }

    /**
     * 设置支付金额
     */
    public void setPaymentAmount(double amount) {
        // No change broadcast follows, so listeners showing totals are not told of the new amount.
        if (operation != null) {
            operation.setRealPayAmount(amount);
        }
    }

    /**
     * @param id id
     */
    public void setTargetWarehouse(long id) {
        if (operation != null) {
            operation.setTargetWarehouse(id);
        }
    }

    public void setOrderRemark(String mobile) {
        if (operation != null) {
            operation.setPlateNumber(mobile);
        }
    }

    /**
     * 设置备注
     *
     * @param remark 备注
     */
    public void setTransactionRemark(String remark) {
        if (operation != null) {
            operation.setAppendedRemark(remark);
        }
    }

    /**
     * 设置备注或商品名称
     *
     * @param code 备注或商品名称
     */
    public void setManifestCode(String code) {
        if (operation != null) {
            operation.removeContaining(code);
            generateManifestChanged();
        }
    }

    /**
     * 设置手动折扣
     *
     * @param discount 折扣
     */
    public void applyManualDiscount(double discount) {
        // The erase amount is reset before the new factor goes in. Because applyDiscount is called
        // with false, the manual factor always combines with the current overlay factor: an
        // overlay of 0.8 and a manual 0.9 give a draft discount of 0.72.
        if (operation != null) {
            operation.resetEraseAmount();
            this.discount = discount;
            applyDiscount(false);
        }
    }

    /**
     * 设置折扣
     *
     * @param discount 折扣
     */
    public void applyOverlayDiscount(double discount, boolean overlay) {
        // The flag and factor are stored even when no draft exists. With overlay true the draft
        // gets this factor alone, for example 0.8 despite a manual 0.9; with false it gets the
        // product, 0.72.
        this.overlayDiscountApplied = true;
        this.discountRate = discount;
        applyDiscount(overlay);
    }

    /**
     * 获取商品对应的盘点记录
     *
     * @param product 商品
     * @return 盘点记录
     */
    public List<CountingTransaction> getCountingTransactions(InventoryDetail product) {
        // Without a draft a new empty list is returned, so callers can iterate without a null
        // check; the other list and map getters below follow the same pattern.
        return operation == null ? new ArrayList<CountingTransaction>()
                : operation.countingTransactionsFor(product);
    }

    /**
     * 添加盘点记录: the line goes back to the uncounted ones, out of the count bill's draft
     *
     * @param transaction 盘点记录
     */
    public void addCountingTransaction(CountingTransaction transaction) {
        if (operation != null) {
            operation.removeCounting(transaction);
            generateManifestChanged();
        }
    }

    /**
     * 添加盘点记录
     */
    public void addCountingTransactions(@NonNull List<CountingTransaction> list) {
        if (operation != null) {
            operation.addCounting(list);
            generateManifestChanged();
        }
    }

    /**
     * 移除盘点记录: the counted lines leave the uncounted ones and go into the count bill's draft
     */
    public void removeCountingTransactions(@NonNull List<CountingTransaction> list) {
        if (operation != null) {
            operation.addCounting(list);
            generateManifestChanged();
        }
    }

    /**
     * 生成单据
     *
     * @return 返回null说明生成失败
     */
    @Nullable
    @WorkerThread
    public Manifest finishManifest(boolean fromOutHouse) {

        // Null comes back both when no draft exists and when submission fails; only the failure
        // case still sends action.addManifestFinished, carrying extra.resultDesc when
        // submitDefault returned a String.
        if (operation == null) {
            return null;
        }

        // 如果使用叠加折扣，且折扣不为1，且折扣的结果和会员折（操作的折扣）不同，将叠加情况添加至备注
        if (overlayDiscountApplied && discountRate != 1 && operation.getDiscount() != discountRate) {
            // Example: a manual 0.9 and an overlay 0.8 combined by applyDiscount(false) give a
            // draft discount of 0.72, which differs from 0.8, so the remark reads 会员8折，现场9折. When
            // the overlay came in with overlay true, the draft discount equals discountRate and no
            // remark is added.
            String overlayRemark = String.format(Locale.CHINA, " 使用叠加折扣：会员%d折，现场%d折;", toDiscountPercent(discountRate), toDiscountPercent(discount));
            operation.appendRemark(overlayRemark);
        }

        // The result is either the saved Manifest or a String error message; anything else, null
        // included, leads to a broadcast with no extras and a null return.
        Object object = operation.submitDefault();

        Intent intent = new Intent("action.addManifestFinished");

        if (object instanceof Manifest) {
            // The draft is cleared only on success, so after a failure the caller can correct it
            // and call again.
            operation = null;
            if (fromOutHouse) {
                // Only a true fromOutHouse also records the saved bill in PendingMealStore.
                PendingMealStore.addPendingManifest(this, (Manifest) object);
            }
            // pendingCardBalance uses -1 as its empty value; only a strictly positive balance is
            // copied onto the saved bill, and it is then reset so it cannot attach to a later one.
            // A balance of 0 is neither copied nor reset.
            if (pendingCardBalance > 0) {
                ((Manifest) object).storeCardBalance = pendingCardBalance;
                pendingCardBalance = -1;
            }
            intent.putExtra("extra.manifest", (Manifest) object);
            ContentNotifier.notifyObjectChanged(this, object); // 添加单据
        } else if (object instanceof String) {
            intent.putExtra("extra.resultDesc", (String) object);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        return object instanceof Manifest ? (Manifest) object : null;
    }

    /**
     * 获取待处理的Manifest
     * @return 待结算单据
     */
    public Manifest getPendingManifest() {
        // Unlike finishManifest, this keeps the draft and sends no action.addManifestFinished; the
        // manifests URI is notified only when submitList returns a Manifest, and null is returned
        // otherwise.
        Manifest manifest = null;

        if (operation != null) {
            Object object = operation.submitList();
            manifest = object instanceof Manifest ? (Manifest) object : null;
            if (manifest != null) {
                generateManifestsChanged();
            }
        }

        return manifest;
    }

    /**
     * 调整应付应收金额
     */
    @WorkerThread
    public boolean finishManifestArap() {

        // Succeeds only when a draft exists and payAraps returns true. The draft is not cleared
        // here, unlike finishManifest, and on failure no broadcast or notification is sent at all.
        boolean success = false;
        if (operation != null && operation.payAraps()) {

            // 发送成功结果广播
            Intent intent = new Intent("action.manifestARAPFinished");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            ChangeCounter.addPendingChange(1);
            // After the broadcast and the pending-change count, the manifests URI, both ARAP
            // manifest URIs and the receivable and payable counterparty URIs are all notified.
            generateManifestsChanged();
            // 投递单据事件, 打开着的账本页据此刷新余额
            EventBus.getDefault().post(new Manifest());
            generateArapsChanged();
            generateCustomerChanged();
            generateSupplierListChanged();
            success = true;
        }
        return success;
    }

    /**
     * 完成新建单据
     *
     * @return true生成成功
     */
    public boolean completeAddManifest() {
        // updateManifest saves the edited draft; on success observers get the bill built by
        // buildManifest plus inventory and manifest URI changes. The draft is left in place, so
        // discardOperation is needed to drop it.
        boolean success = false;
        if (operation != null && operation.updateManifest()) {
            ContentNotifier.notifyObjectChanged(this, operation.buildManifest());
            Intent intent = new Intent("action.addManifestFinished");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            generateInventoriesChanged();
            generateManifestsChanged();
            success = true;
        }
        return success;
    }

    /**
     * 生成盘点单
     *
     * @return true生成成功
     */
    public boolean completeCountManifest() {
        // Same flow as completeAddManifest, but submitted through submitCountingAdd and announced
        // with the separate action.addCountManifestFinished.
        boolean success = false;
        if (operation != null && operation.submitCountingAdd()) {
            ContentNotifier.notifyObjectChanged(this, operation.buildManifest());
            // 发送单据添加完成广播
            Intent intent = new Intent("action.addCountManifestFinished");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            generateInventoriesChanged();
            generateManifestsChanged();
            success = true;
        }
        return success;
    }

    /**
     * Submits through submitCounting with the argument 1; every step after the submit matches
     * completeCountManifest.
     */
    public boolean completeCountManifestByType() {
        boolean success = false;
        if (operation != null && operation.submitCounting(1)) {
            ContentNotifier.notifyObjectChanged(this, operation.buildManifest());
            // 发送单据添加完成广播
            Intent intent = new Intent("action.addCountManifestFinished");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            generateInventoriesChanged();
            generateManifestsChanged();
            success = true;
        }
        return success;
    }

    /**
     * 开始盘点
     */
    public void startCountManifest() {
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        // Builds a plain ManifestDraft with type code 8; unlike the checkout start methods, it
        // does not reset the discount fields.
        operation = new ManifestDraft(agent, 8);
        // Counted in the default warehouse until the chooser picks another: warehouse 0 would read
        // the stock of all warehouses as 盘前, while the bill is saved in the default one.
        operation.setSourceWarehouse(1);
        Intent intent = new Intent("action.addCountManifestStart");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 开始应付应收单据
     *
     * @param manifestType   单据类型
     * @param counterPartyId 往来单位
     * @param araps          应付应收记录
     */
    public void startManifestArap(int manifestType, String counterPartyId, ManifestARAP[] araps) {
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        // No start broadcast is sent; the counterparty id and araps go straight into the draft,
        // which finishManifestArap later settles through payAraps.
        operation = new ManifestDraft(agent, manifestType, counterPartyId, araps);
    }

    /**
     * 商品对应的单位价格
     *
     * @param product 商品
     * @return 单位价格
     */
    public Map<String, Double> getProductPriceMap(Product product) {
        return operation == null ? new HashMap<String, Double>() : operation.itemPriceByKey(product);
    }

    /**
     * 对应sku操作记录
     *
     * @param product         商品
     * @param skuMap          商品对应sku
     * @param transactionList 商品对应的记录
     * @return 新的操作记录
     */
    public List<Manifest.ManifestTransaction> getManifestTransactionsForSku(
            Product product,
            HashMap<String, List<SKUValue>> skuMap,
            String transactionList) {

        // getManifestTransactions calls this with an empty transactionList argument.
        return operation == null ?
                new ArrayList<Manifest.ManifestTransaction>()
                : operation.buildTransactions(product, skuMap, transactionList);
    }

    /**
     * @param item            盘点对象
     * @param transactionList 操作记录
     * @return 新添加的盘点记录
     */
    public List<CountingTransaction> getCountingTransactionsForProduct(Product item,
                                                                       HashMap<String,
                                                                               List<SKUValue>> skuMap,
                                                                       InventoryDetail transactionList) {
        return operation == null ?
                new ArrayList<CountingTransaction>()
                : operation.buildCountingTransactions(item, skuMap, transactionList);
    }

    public String getTransactionDescription(CountingTransaction transaction) {
        return operation == null ? "" : operation.countingKey(transaction);
    }

    /**
     * 保存操作记录
     */
    public void saveOperation() {
        if (operation != null) {
            // finishOrderManifest later reads operation.getSnapshot() into its
            // extra.originManifest, so this is the step that feeds that extra.
            operation.takeSnapshot();
            generateManifestChanged();
        }
    }

    /**
     * 丢弃操作记录
     */
    public void discardOperation() {
        // The draft is dropped with no broadcast; the discount fields keep their values until a
        // checkout start method resets them.
        operation = null;
    }

    public List<Manifest.ManifestTransaction> getSavedManifestTransactions() {
        return operation == null ? new ArrayList<Manifest.ManifestTransaction>()
                : operation.listTransactions();
    }

    public List<CountingTransaction> getSavedCountingTransactions() {
        return operation == null ? new ArrayList<CountingTransaction>()
                : operation.listCountingTransactions();
    }

    /**
     * 选中的记录对应的商品SKU
     *
     * @param transactions 选中的记录
     */
    public void addManifestTransactionArray(Manifest.ManifestTransaction[] transactions) {
        if (operation != null) {
            // The selection is handed over without any change broadcast.
            operation.setSelected(transactions);
        }
    }

    /**
     * 更新操作记录
     */
    public void updateManifestTransactions(List<Manifest.ManifestTransaction> transactions) {
        if (operation != null) {
            // Passing true as the second argument to addTransactions is the only difference from
            // addManifestTransactions.
            operation.addTransactions(transactions, true);
            generateManifestChanged();
        }
    }

    /**
     * 添加操作记录
     *
     * @param transactions 新添的操作记录
     */
    public void addManifestTransactions(List<Manifest.ManifestTransaction> transactions) {
        if (operation != null) {
            operation.addTransactions(transactions);
            generateManifestChanged();
        }
    }

    public void addManifestTransaction(@NonNull Manifest.ManifestTransaction transaction) {
        if (operation != null) {
            operation.addTransaction(transaction);
            generateManifestChanged();
        }
    }

    /**
     * 删除单个记录
     *
     * @param transaction 商品记录
     */
    public void removeManifestTransaction(Manifest.ManifestTransaction transaction) {
        if (operation != null) {
            operation.removeTransaction(transaction);
            generateManifestChanged();
        }
    }

    /**
     * 删除多个记录
     *
     * @param transactions 商品记录
     */
    public void removeManifestTransactions(List<Manifest.ManifestTransaction> transactions) {
        if (operation != null) {
            operation.removeTransactions(transactions);
            generateManifestChanged();
        }
    }

    /**
     * 取消操作商品
     */
    public void cancelOperationItem() {
        if (operation != null) {
            // Only the erase amount is reset before action.manifestChanged is sent; the items
            // themselves are not touched here.
            operation.resetEraseAmount();
            generateManifestChanged();
        }
    }

    /**
     * 商品是否存在
     *
     * @param item 商品
     * @param sku  商品对应的sku
     */
    public boolean containsSku(@NonNull Product item, SKUValue sku) {
        return operation != null && operation.hasSku(item, sku);
    }

    public List<Manifest.ManifestTransaction> getManifestTransactions(Product item,
                                                                      HashMap<String, List<SKUValue>> skuMap) {
        return getManifestTransactionsForSku(item, skuMap, "");
    }

    public int getOperationType() {
        // Zero stands for no draft; createManifestObservable compares this value with 4 and 5, so
        // with no draft it takes the finishManifest path, which then returns null.
        return operation == null ? 0 : operation.getType();
    }

    /**
     * 获取操作状态
     */
    public int getOperationStatus() {
        // The transaction count, so 0 cannot tell "no draft" apart from a draft with no items.
        return operation == null ? 0 : operation.countTransactions();
    }

    /**
     * 获取单据总金额
     */
    public double getTotalAmount() {
        return operation == null ? 0 : operation.getTotal();
    }

    /**
     * 应付应收中用到已付或已收的金额
     */
    public double getPaidAmount() {
        return operation == null ? 0 : operation.getBalance();
    }

    /**
     * 获取抹零的金额
     *
     * @param number 抹零数
     */
    public double applyDiscountAmount(int number) {
        if (operation == null) {
            return 0;
        }

        // Whatever fractionDigits returns for the given digit count is handed back after
        // action.manifestChanged is sent; without a draft the result is 0 and no broadcast goes
        // out.
        double eraseAmount = operation.fractionDigits(number);
        generateManifestChanged();
        return eraseAmount;
    }

    /**
     * 设置抹零金额
     *
     * @param amount 金额
     */
    public void setEraseAmount(double amount) {
        if (operation != null) {
            operation.setEraseAmount(amount);
            generateManifestChanged();
        }
    }

    /**
     * 获取抹零金额
     */
    public double getOperationAmount() {
        return operation == null ? 0 : operation.getEraseAmount();
    }

    /**
     * 获取现金金额
     */
    public double getOwedAmount() {
        return operation == null ? 0 : operation.sumCashPayments();
    }

    /**
     * 获取最终金额
     */
    public double getFinalAmount() {
        return operation == null ? 0 : operation.getBalance();
    }

    /**
     * 获取折扣
     */
    public double getDiscountRate() {
        // One means no discount, matching the starting value of both discount factors.
        return operation == null ? 1d : operation.getDiscount();
    }

    public String getOperationCode() {
        return operation == null ? "" : operation.getPlateNumber();
    }

    public long getOperationId() {
        return operation == null ? 0 : operation.getDate();
    }

    public long getWarehouseId() {
        return operation == null ? 0 : operation.getSourceWarehouse();
    }

    public long getCounterPartyId() {
        return operation == null ? 0 : operation.getSourceWarehouse();
    }

    /**
     * Converts a rate to a "折" figure. The product with 100 is rounded, and whole tens are
     * divided by 10. For example, 0.8 gives 80 and then 8, 0.85 gives 85, and 0.57 gives 57.
     */
    private int toDiscountPercent(double discount) {
        // Rounding instead of casting guards against floating-point error: 0.57 * 100 is
        // 56.99999999999999, which a plain int cast would cut to 56.
        int discountPercent = (int) Math.round(discount * 100);
        return discountPercent % 10 == 0 ? discountPercent / 10 : discountPercent;
    }

    /**
     * With the flag true only discountRate reaches the draft and the manual factor is ignored;
     * otherwise the two multiply, as in 0.9 × 0.8 = 0.72. In this class applyOverlayDiscount is
     * the only caller that can pass true, by forwarding its overlay argument.
     */
    private void applyDiscount(boolean fromOutHouse) {
        if (operation != null) {
            if (fromOutHouse) {
                operation.setDiscount(this.discountRate);
            } else {
                operation.setDiscount(this.discount * this.discountRate);
            }
            generateManifestChanged();
        }
    }

    public void resetOverlayDiscount() {
        // With the overlay off the draft returns to the manual factor alone, since discount × 1 =
        // discount; if no overlay was applied nothing changes and no broadcast is sent.
        if (overlayDiscountApplied) {
            overlayDiscountApplied = false;
            discountRate = 1;
            applyDiscount(false);
        }
    }

    /**
     * 获取单据编号
     *
     * @return 编号
     */
    public String getOrderNumber() {
        return operation == null ? "" : operation.resolveId();
    }

    public boolean isInProgress() {
        // False without a draft.
        return operation != null && operation.isAlternate();
    }

    public String getManifestTitle() {
        return operation == null ? "" : operation.getPrimaryCode();
    }

    public List<Payment> getPayments() {
        return operation == null ? new ArrayList<Payment>() : operation.getPayments();
    }

    public String getManifestRemark() {
        return operation == null ? "" : operation.getRemark();
    }

    // 设置单据备注
    public void setManifestRemark(String remark) {
        if (operation != null) {
            operation.setSinglePayment(remark);
        }
    }

    /**
     * 设置单据设置
     *
     * @param key   添加备注或商品
     * @param value 值
     */
    public void setTransactionField(String key, String value) {
        if (operation != null) {
            operation.removeMatching(key, value);
            generateManifestChanged();
        }
    }

    /**
     * 商品的sku显示
     *
     * @param transaction 操作记录
     */
    public String getTransactionTitle(Manifest.ManifestTransaction transaction) {
        return operation == null ? "" : operation.keyOf(transaction);
    }

    /**
     * 获取备注或商品的sku显示
     *
     * @param transaction 操作记录
     */
    public String getTransactionSkuName(Manifest.ManifestTransaction transaction) {
        if (operation == null) {
            return "";
        }
        return operation.transactionKey(transaction, false);
    }

    /**
     * 获取商品记录与实际操作映射关系
     *
     * @param detail          库存记录
     * @param transactionList 商品记录
     * @return 记录映射关系
     */
    public Map<String, String> getTransactionSkuMap(InventoryDetail detail, List<Manifest
            .ManifestTransaction> transactionList) {
        return operation == null ? new HashMap<String, String>()
                : operation.mapInventoryToTransactions(detail, transactionList);
    }

    /**
     * 组装单据
     */
    public void assembleManifest(final boolean recycleFlow) {
        if (operation != null) {
            // clear() disposes any earlier assembly still waiting, so only the latest call's
            // result is broadcast; unlike dispose(), the CompositeDisposable remains usable for
            // the add below.
            disposables.clear();
            Disposable disposable = Observable.fromCallable(new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    // Runs on the io scheduler because of subscribeOn; the Boolean result is
                    // delivered on the Android main thread.
                    return operation.submitUpdate(recycleFlow);
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean success) throws Exception {
                    if (success) {
                        // The operation field is read again here on the main thread, after the io
                        // work finished, and the draft is not cleared on success. On failure
                        // listeners get action.assembleDismountError instead.
                        ContentNotifier.notifyObjectChanged(ManifestOperateService.this, operation.buildManifest());
                        Intent intent = new Intent("action.addManifestFinished");
                        LocalBroadcastManager.getInstance(ManifestOperateService.this).sendBroadcast(intent);

                        generateInventoriesChanged();
                        generateManifestsChanged();
                    } else {
                        Intent intent = new Intent("action.assembleDismountError");
                        LocalBroadcastManager.getInstance(ManifestOperateService.this).sendBroadcast(intent);
                    }
                }
            });
            disposables.add(disposable);
        }
    }

    /**
     * 清除支付方式
     */
    public void cancelAddManifest() {
        if (operation != null) {
            // Only the payments are cleared; the items stay, and listeners get
            // action.paymentChanged.
            operation.clearPayments();
            generatePaymentChanged();
        }
    }

    /**
     * 开始组装商品
     */
    public void startAssembleManifest() {
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        // Uses type code 23, the same code handleProductManufacturing passes to
        // generateManifestId.
        operation = new ManifestDraft(agent, 23);
        Intent intent = new Intent("action.productAssemble");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 清除操作记录
     */
    public void clearOperationItems() {
        if (operation != null) {
            // No broadcast follows, so listeners must refresh on their own.
            operation.clearAll();
        }
    }

    /**
     * 添加支付方式
     *
     * @param payment 支付方式
     */
    public void addPayment(Payment payment) {
        if (operation != null) {
            operation.addPayment(payment);
            generatePaymentChanged();
        }
    }

    /**
     * 零售单未完成的支付方式
     *
     * @param account 支付方式
     */
    public void setPaymentAccount(String account) {
        if (operation != null) {
            // Payments matching the given value are removed through removePaymentsByUUID, then
            // action.paymentChanged is sent.
            operation.removePaymentsByUUID(account);
            generatePaymentChanged();
        }
    }

    @Nullable
    public Manifest finishAddManifest() {

        if (operation == null) {
            return null;
        }

        // On success the draft is cleared, one pending change is counted and the manifests,
        // inventory and table usage URIs are notified. Unlike finishManifest, there is no
        // ContentNotifier call, no PendingMealStore entry and no card balance.
        Object object = operation.submitZeroFee();
        Intent intent = new Intent("action.addManifestFinished");
        if (object instanceof Manifest) {
            operation = null;
            intent.putExtra("extra.manifest", (Manifest) object);
            ChangeCounter.addPendingChange(1);
            generateManifestsChanged();
            generateInventoriesChanged();
            generateTableUsageChanged();
        } else if (object instanceof String) {
            intent.putExtra("extra.resultDesc", (String) object);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        return object instanceof Manifest ? (Manifest) object : null;
    }

    @Nullable
    public Manifest finishOrderManifest() {

        if (operation == null) {
            return null;
        }

        // submitWithFee has the same Manifest-or-String result contract as the other submit calls;
        // success marks the bill with the 下单 pay method.
        Object object = operation.submitWithFee();
        Intent intent = new Intent("action.addManifestFinished");
        if (object instanceof Manifest) {
            ((Manifest) object).setManifestPayMethod("下单");
            intent.putExtra("extra.manifest", (Manifest) object);

            // This must stay above operation = null, because the snapshot is read from the draft
            // that is about to be dropped.
            intent.putExtra("extra.originManifest", operation.getSnapshot());

            operation = null;
            ChangeCounter.addPendingChange(1);
            generateManifestsChanged();
            generateTableUsageChanged();
        } else if (object instanceof String) {
            intent.putExtra("extra.resultDesc", (String) object);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        return object instanceof Manifest ? (Manifest) object : null;
    }

    /**
     * 下单，非主收银机时交由主收银机处理
     *
     * @param printReceipt 打印凭证
     */
    @Nullable
    public Manifest payManifestOnline(boolean printReceipt) {
        if (operation == null) {
            return null;
        }
        Manifest manifest;
        String errorMsg = "";
        String ip = UserManager.getInstance(this).getCurrentSession().getCurrentServiceManager()
                .getBookInfoService().getLocalServerHost();
        String localIp = NetworkUtils.getLocalIpAddress(this);

        // 如果在线并且不是主收银机操作
        if (!TextUtils.isEmpty(localIp) && !ip.contains("//" + localIp + ":")) {
            // 从子收银机返回主收银机操作
            if (operation instanceof CheckoutOperator) {
                // A null result means the main register could not be reached: a toast is shown and
                // the bill is saved locally through finishOrderManifest. A Manifest is success,
                // and any other result is taken as the error text.
                Object object = ((CheckoutOperator) operation).checkout(printReceipt);
                if (object == null) {
                    ToastUtils.showShortToast(this, "无法连接至主收银机");
                    return finishOrderManifest();
                }
                if (object instanceof Manifest) {
                    manifest = (Manifest) object;
                } else {
                    errorMsg = (String) object;
                    manifest = null;
                }
            } else {
                // A draft that is not a CheckoutOperator gets no remote checkout; the broadcast
                // below then carries a null manifest and an empty resultDesc, and the draft is
                // kept.
                manifest = null;
            }
            if (manifest != null) {
                operation = null;
                manifest.setManifestPayMethod("下单");
            }
            // Here extra.manifest and extra.resultDesc are both always put, one of them null or
            // empty, while finishOrderManifest puts only the one that applies.
            Intent intent = new Intent("action.addManifestFinished");
            intent.putExtra("extra.manifest", manifest);
            intent.putExtra("extra.resultDesc", errorMsg);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            // Offline use shows a warning toast before the local save; when this device is the
            // main register, it saves locally with no toast.
            if (TextUtils.isEmpty(localIp)) {
                ToastUtils.showShortToast(this, "注意，当前处于离线状态");
            }
            manifest = finishOrderManifest();
        }
        return manifest;
    }

    /**
     * 生成退卡单，并处理卡余额
     *
     * @return 单据
     */
    public Observable<Manifest> createCardReturnObservable() {
        return Observable.create(new ObservableOnSubscribe<Manifest>() {
            @Override
            public void subscribe(ObservableEmitter<Manifest> emitter)
                    throws Exception {
                // A ServiceException thrown inside subscribe reaches the subscriber through
                // onError.
                if (operation == null) {
                    throw new ServiceException("退卡服务异常");
                }
                // finishManifest runs on the io scheduler; if it returns null, RxJava 2 turns the
                // null item into a NullPointerException error instead of emitting it.
                emitter.onNext(finishManifest(false));
                emitter.onComplete();
            }
        }).compose(new ObservableTransformer<Manifest, Manifest>() {
            @Override
            public Observable<Manifest> apply(Observable<Manifest> upstream) {
                return upstream.subscribeOn(Schedulers.io());
            }


        });
    }

    public Observable<Manifest> createManifestObservable(final boolean fromTable) {

        return Observable.create(new ObservableOnSubscribe<Manifest>() {
            @Override
            public void subscribe(ObservableEmitter<Manifest> emitter) throws Exception {
                // Types 4 and 5 go through finishManifestArap, which emits no item: the subscriber
                // sees only onComplete and learns of success from action.manifestARAPFinished.
                // Other types go through finishManifest with fromTable as its fromOutHouse
                // argument.
                int type = getOperationType();
                if (type != 4 && type != 5) {
                    emitter.onNext(finishManifest(fromTable));
                } else {
                    finishManifestArap();
                }
                emitter.onComplete();
            }

        }).compose(new ObservableTransformer<Manifest, Manifest>() {
            @Override
            public Observable<Manifest> apply(Observable<Manifest> observable) {
                return observable.subscribeOn(Schedulers.io());
            }
        });

    }

    /**
     * 获取联系人
     */
    @Nullable
    public Contacts getContacts() {
        // A new empty Contacts is returned when there is no draft.
        return operation == null ? new Contacts() : operation.getContacts();
    }

    public void setPendingCardBalance(double cardBalance) {
        // Must be set before finishManifest and be above 0 to be copied onto the saved bill;
        // finishManifest resets it to -1 once used.
        this.pendingCardBalance = cardBalance;
    }

    /**
     * Bound clients get the service instance itself and call its public methods directly on their
     * own thread; the WorkerThread annotations mark the ones meant for a background thread.
     */
    public class ManifestBinder extends Binder {

        public ManifestOperateService getService() {
            return ManifestOperateService.this;
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // The binder is created on the first bind and reused for later ones.
        if (binder == null) {
            binder = new ManifestBinder();
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        // Disposes a pending assembleManifest so its main-thread callback does not run after the
        // service is destroyed.
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips action handling and goes straight to the superclass.
        if (intent == null) {
            return super.onStartCommand(null, START_FLAG_REDELIVERY, startId);
        }
        String action = intent.getAction();
        // Only the two actions set by the static starters are handled here; any other action, or
        // none, passes straight to the superclass.
        if ("action.returnManifest".equals(action)) {
            handleReturnManifest(intent, startId);
        } else if ("action.productManufacturing".equals(action)) {
            handleProductManufacturing(intent, startId);
        }
        return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
    }

    @WorkerThread
    private void handleProductManufacturing(Intent intent, int startId) {
        // With no manifest, the start id is stopped and no result broadcast is sent.
        Manifest manifest = intent.getParcelableExtra("extra.manifest");
        if (manifest == null) {
            stopSelf(startId);
            return;
        }
        boolean result = false;
        String resultDesc = "";
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        // With no active session, the broadcast below still goes out with result false and an
        // empty resultDesc.
        if (agent != null) {
            int currentMemberId = 0;
            BookMember currentMember = agent.getCurrentMember();
            if (currentMember != null) {
                // The member id stays 0 when no member is set; otherwise getUserId must be a
                // numeric string for parseInt.
                currentMemberId = Integer.parseInt(currentMember.getUserId());
            }
            ManifestService service = agent.getCurrentServiceManager().getManifestService();

            try {
                // The write lock covers the insert, and unlockWrite in finally releases it even
                // when the insert throws.
                agent.lockWrite();

                // The new bill gets an id from generateManifestId(23), the current time in
                // seconds, the current member id, and the given manifest's transactions and
                // remark.
                int returnCode = service.insertManufacturingManifest2(
                        service.generateManifestId(23),
                        System.currentTimeMillis() / 1000,
                        currentMemberId,
                        manifest.manifestTransactions,
                        manifest.manifestRemark,
                        0,
                        "");
                // Zero is success; -15 and -14 map to the two specific messages below, and any
                // other code to the general failure text.
                if (returnCode == 0) {
                    result = true;
                    generateManifestsChanged();
                    generateInventoriesChanged();
                } else if (returnCode == -15) {
                    resultDesc = "零件库存不足";
                } else if (returnCode == -14) {
                    resultDesc = "生产失败，商品尚未录入零件";
                } else {
                    resultDesc = "生产失败";
                }
            } finally {
                agent.unlockWrite();
            }
        }

        // The incoming intent is reused as the result, so the broadcast keeps the
        // action.productManufacturing action and its extra.manifest.
        intent.putExtra("extra.result", result);
        intent.putExtra("extra.resultDesc", resultDesc);
        LocalBroadcastManager.getInstance(ManifestOperateService.this).sendBroadcast(intent);
    }

    private void handleReturnManifest(final Intent intent, final int startId) {

        // As in handleProductManufacturing, a missing manifest stops the start id with no result
        // broadcast.
        final Manifest manifest = intent.getParcelableExtra("extra.manifest");
        if (manifest == null) {
            stopSelf(startId);
            return;
        }

        final String oriManifestUUID = manifest.getId();
        final int oriManifestType = manifest.getType();

        // Computed up front so the final closures and the online refund request all use the same
        // amount.
        final double refundAmount = manifest.calculateFinalAmount();
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        AccountBookAgent accountBookAgent = UserManager.getInstance(this).getCurrentSession();
        final ManifestService manifestService = accountBookAgent.getCurrentServiceManager().getManifestService();

        // Bills paid online need an online refund before the database return; all others go
        // straight to returnManifestWithNewId.
        boolean isRefundCardRecharge = manifestService.isManifestPaidOnline(manifest.getId(), manifest.getType());
        if (isRefundCardRecharge) {
            // Generated before the refund so the same id goes to MsSettleService and later to
            // returnManifest2, tying the refund and the return together.
            final String refundCardManifestUUID = manifestService.generateReturnManifestId();

            IntentFilter filter = new IntentFilter();
            filter.addAction("action.refund");
            final BroadcastReceiver refundReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent refundIntent) {
                    // Unregistering on the first delivery means one refund reply is handled per
                    // return, and later action.refund broadcasts miss this receiver.
                    broadcastManager.unregisterReceiver(this);

                    refundIntent.getAction();
                    // The database return runs only after the refund reports success; a database
                    // failure at this point is reported as 保存退单失败 even though the refund reply was
                    // a success.
                    if (refundIntent.getBooleanExtra("extra.result", false)) {
                        boolean dbSuccess = (manifestService.returnManifest2(manifest.getType(), manifest.getId(),
                                refundCardManifestUUID) == 0);
                        if (dbSuccess) {
                            intent.putExtra("extra.result", true);
                            ChangeCounter.addPendingChange(1);
                            generateManifestsChanged();
                            generateInventoriesChanged();
                        } else {
                            intent.putExtra("extra.result", false);
                            intent.putExtra("extra.resultDesc", "保存退单失败");
                        }
                    } else {
                        String errorMsg = refundIntent.getStringExtra("extra.resultDesc");
                        intent.putExtra("extra.result", false);
                        intent.putExtra("extra.resultDesc", errorMsg);
                    }
                    // The original intent is rebroadcast, so listeners receive the result under
                    // action.returnManifest.
                    broadcastManager.sendBroadcast(intent);
                }
            };
            // Registered before the refund request is sent, so a reply cannot arrive while there
            // is no listener.
            broadcastManager.registerReceiver(refundReceiver, filter);

            // Only pay account codes starting with this prefix go to MsSettleService. Any other
            // code, empty or not, gets the "not supported" result right away, and the receiver
            // above is unregistered in that case, because no refund broadcast has been requested.
            String payAccountCode = manifest.payAccountCode;
            if (!TextUtils.isEmpty(payAccountCode)) {
                if (payAccountCode.startsWith("1002002")) {
                    // A thirdPartType of 1 chooses refundOrderWithReturn, which also gets
                    // thirdPartOrderId; other values use refundOrder.
                    if (manifest.thirdPartType == 1) {
                        MsSettleService.refundOrderWithReturn(this, oriManifestUUID, manifest.thirdPartOrderId, refundCardManifestUUID, refundAmount);
                    } else {
                        MsSettleService.refundOrder(this, oriManifestUUID, refundCardManifestUUID, refundAmount);
                    }
                } else {
                    broadcastManager.unregisterReceiver(refundReceiver);
                    intent.putExtra("extra.result", false);
                    intent.putExtra("extra.resultDesc", "暂不支持在线退款");
                    broadcastManager.sendBroadcast(intent);
                }
            } else {
                broadcastManager.unregisterReceiver(refundReceiver);
                intent.putExtra("extra.result", false);
                intent.putExtra("extra.resultDesc", "暂不支持在线退款");
                broadcastManager.sendBroadcast(intent);
            }
        } else {
            // Zero is success; any other code becomes the 退单失败 result.
            int result = manifestService.returnManifestWithNewId(oriManifestType, oriManifestUUID);
            if (result == 0) {
                intent.putExtra("extra.result", true);
                ChangeCounter.addPendingChange(1);
                generateManifestsChanged();
                generateInventoriesChanged();
            } else {
                intent.putExtra("extra.result", false);
                intent.putExtra("extra.resultDesc", "退单失败");
            }
            broadcastManager.sendBroadcast(intent);
        }

    }

    /**
     * These helpers notify provider URIs through the ContentResolver so cursor observers requery,
     * while the helpers further down send local broadcasts for draft listeners.
     */
    private void generateInventoriesChanged() {
        getContentResolver().notifyChange(ProviderContracts.Inventory.getInventoryUri(getPackageName()), null);
    }

    private void generateManifestsChanged() {
        getContentResolver().notifyChange(ProviderContracts.Manifests.getManifestsUri(getPackageName()), null);
    }

    private void generateTableUsageChanged() {
        getContentResolver().notifyChange(ProviderContracts.TableUsage.getTableUsageUri(getPackageName()), null);
    }

    /**
     * Both the receivable list URI and the combined ARAP URI are notified, since one settlement
     * can change either view.
     */
    private void generateArapsChanged() {
        getContentResolver().notifyChange(ProviderContracts.Manifests.getArManifestsUri(getPackageName()), null);
        getContentResolver().notifyChange(ProviderContracts.Manifests.getArApManifestUri(getPackageName()), null);
    }

    private void generateCounterPartyChanged() {
        Intent intent = new Intent("action.counterPartyChanged");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void generateCustomerChanged() {
        getContentResolver().notifyChange(ProviderContracts.CounterParties.getReceivableUri(getPackageName()), null);
    }

    private void generateSupplierListChanged() {
        getContentResolver().notifyChange(ProviderContracts.CounterParties.getPayableUri(getPackageName()), null);
    }

    private void generateManifestChanged() {
        Intent intent = new Intent("action.manifestChanged");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void generatePaymentChanged() {
        Intent intent = new Intent("action.paymentChanged");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private ManifestBinder binder;
    /**
     * Manual, on-site discount factor where 1 means none; set by the start methods and
     * applyManualDiscount.
     */
    private double discount;
    /**
     * Overlay factor where 1 means none; applyDiscount multiplies it with discount unless the
     * overlay flag passed in is true.
     */
    private double discountRate;
    /**
     * True from applyOverlayDiscount until resetOverlayDiscount or a checkout start method; only
     * then does finishManifest consider the overlay remark.
     */
    private boolean overlayDiscountApplied;
    /**
     * Holds at most the latest assembleManifest subscription, since each call clears it first.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Minus one means no card balance is pending.
     */
    private double pendingCardBalance = -1;

    /**
     * The single draft shared by all methods; null means none, and every getter then falls back to
     * a default value.
     */
    @Nullable
    private ManifestDraft operation;

}
