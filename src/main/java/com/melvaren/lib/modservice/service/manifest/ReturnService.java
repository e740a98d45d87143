/*
 * Holds the state of one partial return as a bound service: a cloned manifest, the selected
 * products, a remark, the refund amount and a payment id. It also carries out the return. Clients
 * get the instance through LocalBinder and call setManifest first. They then choose products with
 * selectAllProducts or updateReturnProduct, set the refund amount and call startRefund. Each state
 * change sends a local "action.returnManifestUpdate" broadcast, and startRefund reports its
 * outcome on "action.partReturnManifest". The return runs as an Rx chain: a payment refund through
 * MsSettleService answered by an "action.refund" broadcast, then a member-card refund, then the
 * local partial return under the book's write lock.
 */
package com.melvaren.lib.modservice.service.manifest;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.SKUService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Manifest.ManifestTransaction;
import com.melvaren.lib.modcore.model.PartReturnProduct;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.ProductSKU;
import com.melvaren.lib.modservice.ProductLocalSaver;
import com.melvaren.lib.modservice.api.MemberService;
import com.melvaren.lib.modservice.exception.ServiceException;
import com.melvaren.lib.modservice.event.ContentNotifier;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.MsSettleService;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 退货服务
 */

public class ReturnService extends BroadcastResultService {

    /**
     * Handed to every binding client; its getService returns this instance, so all clients share
     * the state below.
     */
    private LocalBinder binder = new LocalBinder();

    // 单据
    @Nullable
    private Manifest manifest = null;
    // 退货/款备注
    private String remark = "";
    // 退货商品
    private List<PartReturnProduct> returnProducts = new ArrayList<>();

    /**
     * Set only by callers through setRefundAmount and cleared by reset. The selection methods
     * return a computed amount but do not store it here. The payment refund, the member refund and
     * the local return all use this same value.
     */
    private double refundAmount = 0;
    /**
     * Empty means isDirectPayAccount decides from the manifest's pay account code; reset does not
     * clear it.
     */
    private String paymentId = "";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Records the partial return locally and returns the new child return manifest. Any error
     * leaves as a ServiceException whose message can be shown, and finally releases the write lock
     * on every path.
     */
    private Manifest requestPartReturn(AccountBookAgent bookAgent, String returnManifestId) {
        try {
            bookAgent.lockWrite();
            Manifest returnedManifest = null;
            ServiceManager serviceManager = bookAgent.getCurrentServiceManager();
            ManifestService manifestService = serviceManager.getManifestService();
            // Return time in whole seconds since the epoch.
            int returnTime = (int) (System.currentTimeMillis() / 1000);

            PartReturnProduct[] returnProductArray = returnProducts.toArray(new PartReturnProduct[0]);
            BookMember currentMember = bookAgent.getCurrentMember();
            // Member id is 0 when there is no current member. A non-numeric user id throws and
            // ends up as the generic failure below.
            int currentMemberId = currentMember == null ? 0 : Integer.parseInt(currentMember.getUserId());
            int result = manifestService.returnPartOfManifest(manifest.type, manifest.id, returnManifestId, returnTime,
                    refundAmount, returnProductArray, currentMemberId, remark, paymentId);

            // Result 0 is success. -22 has its own message, and any other code is shown inside the
            // message, e.g. 5 gives "退货失败（5)".
            if (result == -22) {
                throw new ServiceException("此单不支持部分退操作");
            } else if (result != 0) {
                throw new ServiceException("退货失败（" + result + ")");
            }

            // Reloads the original so this service's copy includes the new return, and later calls
            // to calculateTransList see it.
            manifest = manifestService.getManifest(manifest.id);

            Manifest.ManifestTransaction[] manifestTransactions;
            for (Manifest childReturned : manifest.returnManifests) {
                if (childReturned.id.equals(returnManifestId)) {
                    returnedManifest = childReturned;
                    // The original id is appended on a new line when the child already has a
                    // remark, e.g. "damaged" becomes "damaged", a CRLF, then "原单号: " and the id.
                    // This changes only the returned object.
                    if (StringUtils.isNotEmpty(returnedManifest.manifestRemark)) {
                        returnedManifest.manifestRemark += "\r\n";
                    }
                    returnedManifest.manifestRemark += "原单号: " + manifest.id;
                    manifestTransactions = returnedManifest.manifestTransactions;

                    SKUService skuService = serviceManager.getSkuService();
                    // Copies SKU values onto each returned transaction whose SKU is still found;
                    // the others keep theirs.
                    for (Manifest.ManifestTransaction manifestTransaction : manifestTransactions) {
                        ProductSKU productSKU = skuService.findGoodsSku(manifestTransaction.productSKUUUID);
                        if (productSKU != null) {
                            manifestTransaction.skuValues = productSKU.getSkuValues();
                        }
                    }
                    break;
                }
            }
            if (returnedManifest == null) {
                throw new ServiceException("无法查询到退货单");
            }
            return returnedManifest;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            ErrorReporter.reportError("部分退失败", e);
            throw new ServiceException("退货失败，请重新操作");
        } finally {
            bookAgent.unlockWrite();
        }
    }

    @Nullable
    private Manifest.ManifestTransaction findTransaction(PartReturnProduct returnProduct) {
        if (manifest != null) {
            Manifest.ManifestTransaction manifestTransaction;
            Manifest.ManifestTransaction[] transactions = manifest.manifestTransactions;
            for (Manifest.ManifestTransaction transaction : transactions) {
                manifestTransaction = transaction;
                if (returnProduct.productUUID.equals(manifestTransaction.productUUID)
                        && returnProduct.productUnitUUID.equals(manifestTransaction.productUnitUUID)
                        && returnProduct.productSKUUUID.equals(manifestTransaction.productSKUUUID)) {
                    return manifestTransaction;
                }
            }
        }
        return null;
    }

    /**
     * Refunds through the settlement service when the manifest was paid with a direct-pay account.
     * Otherwise it completes without emitting, so the concat in startRefund moves on. The result
     * comes back as a local broadcast.
     */
    private Observable<String> settleRefund(String returnManifestId) {
        return Observable.create((ObservableOnSubscribe<String>) emitter -> {
            if (!isDirectPayAccount()) {
                emitter.onComplete();
                return;
            }
            if (manifest == null) {
                throw new ServiceException("请选择要退的订单");
            }
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ReturnService.this);
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcastManager.unregisterReceiver(this);
                    boolean result = intent.getBooleanExtra("extra.result", false);
                    if (!result) {
                        String errMsg = intent.getStringExtra("extra.resultDesc");
                        if (TextUtils.isEmpty(errMsg)) {
                            errMsg = "退款失败";
                        }
                        // The failure is passed to the emitter so it reaches the stream's error
                        // handler.
                        emitter.onError(new ServiceException(errMsg));
                        return;
                    }
                    emitter.onNext(returnManifestId);
                    emitter.onComplete();
                }
            };
            // Registered before the refund request is sent, so an answer cannot arrive unheard.
            broadcastManager.registerReceiver(receiver, new IntentFilter("action.refund"));
            // Unregistered also when the stream ends or is disposed before a result arrives.
            emitter.setCancellable(() -> broadcastManager.unregisterReceiver(receiver));

            String originalManifestId = manifest.id;
            // Orders of third-party type 1 are refunded together with their third-party order id.
            if (manifest.thirdPartType == 1) {
                MsSettleService.refundOrderWithReturn(
                        ReturnService.this, originalManifestId, manifest.thirdPartOrderId, returnManifestId, refundAmount);
            } else {
                MsSettleService.refundOrder(
                        ReturnService.this, originalManifestId, returnManifestId, refundAmount);
            }
        });
    }

    /**
     * Refunds through the member card when the counterparty is a web member and a payment carries
     * the member-card payment UUID; otherwise it completes without emitting. A refund larger than
     * that payment, or an error text from the member service, fails the stream.
     */
    private Observable<String> webMemberRefund(final String returnManifestId) {
        return Observable.create((ObservableOnSubscribe<String>) emitter -> {
            // 判断是不是会员支付
            if (manifest == null) {
                throw new ServiceException("请选择要退的订单");
            }
            Contacts counterParty = getCounterParty();
            if (counterParty == null || !counterParty.isWebMember()) {
                emitter.onComplete();
                return;
            }
            Payment[] payments = manifest.payments;
            // Each payment with that UUID gets its own refund and emits the return id; the stream
            // completes once, after the loop.
            for (Payment payment : payments) {
                if ("E064DDCC-E13A-4D27-8B31-61E6DA3B00DA".equals(payment.paymentUUID)) {
                    if (payment.amount < refundAmount) {
                        throw new ServiceException("退款金额大于支付金额");
                    }
                    // 使用会员支付时，通过会员账户退款
                    ProductLocalSaver saver = new ProductLocalSaver<>(ReturnService.this);
                    final Contacts memberContacts = (Contacts) saver.runLocal(serviceManager ->
                            serviceManager.getContactsService().queryContactsByUuid(counterParty.uuid));
                    saver.runRemote((bookId, token) -> {
                        MemberService memberService = new MemberService();
                        // Amount in fen. BigDecimal.valueOf keeps the decimal form, so 12.34
                        // becomes 1234. Digits past the second decimal are dropped, so 12.345 also
                        // gives 1234.
                        int amountInFen = BigDecimal.valueOf(refundAmount).movePointRight(2).intValue();
                        String result = memberService.refundMemberCard(
                                token, bookId, memberContacts, returnManifestId, manifest.id, amountInFen, remark);

                        if (!TextUtils.isEmpty(result)) {
                            throw new ServiceException(result);
                        }
                        emitter.onNext(returnManifestId);
                        return "";
                    });
                }
            }
            emitter.onComplete();
        });
    }

    @Nullable
    public Contacts getCounterParty() {
        if (manifest == null) {
            ErrorReporter.reportMessage("getCounterPartyUUID: ReturnService中Manifest为null");
            return null;
        }
        Contacts contacts = new Contacts();
        if (manifest.type == 1) {
            contacts.uuid = manifest.buyerUUID;
            contacts.name = manifest.buyerName;
        } else {
            contacts.uuid = manifest.sellerUUID;
            contacts.name = manifest.sellerName;
        }
        return contacts;
    }

    /**
     * Maps manifest type 1 to 3 and type 2 to 2. Any other type, or no manifest, gives -1 and is
     * reported.
     */
    public int getManifestType() {
        if (manifest == null) {
            ErrorReporter.reportMessage("getManifestType: ReturnService中Manifest为null");
            return -1;
        }
        if (manifest.type == 1) {
            return 3;
        } else if (manifest.type == 2) {
            return 2;
        } else {
            ErrorReporter.reportMessage("getManifestType: unknown manifest type");
            return -1;
        }
    }

    /**
     * 计算可退转账目列表
     *
     * @return 可退转账目列表
     */
    public List<ManifestTransaction> calculateTransList() {
        List<ManifestTransaction> canReturnList;
        if (manifest == null) {
            ErrorReporter.reportMessage("calculateTransList: ReturnService中Manifest为null");
            return new ArrayList<>();
        }
        canReturnList = new ArrayList<>(manifest.manifestTransactions.length);
        Manifest.ManifestTransaction[] manifestTransactions = manifest.manifestTransactions;
        ManifestTransaction oldTransaction;
        ManifestTransaction cacheTransaction;
        for (ManifestTransaction transaction : manifestTransactions) {
            oldTransaction = transaction;
            cacheTransaction = oldTransaction.clone();
            canReturnList.add(cacheTransaction);
        }
        for (Manifest returnManifest : manifest.returnManifests) {
            for (ManifestTransaction returnTransaction : returnManifest.manifestTransactions) {
                int index = canReturnList.indexOf(returnTransaction);
                if (index >= 0 && index < canReturnList.size()) {
                    cacheTransaction = canReturnList.get(index);
                    if (Double.compare(cacheTransaction.productCount, returnTransaction.productCount) == 1) {
                        cacheTransaction.productCount -= returnTransaction.productCount;
                    } else {
                        canReturnList.remove(index);
                    }
                }
            }
        }
        return canReturnList;
    }

    /**
     * 选择所有可退商品
     *
     * @return 退货金额
     */
    public double selectAllProducts() {
        returnProducts.clear();
        List<ManifestTransaction> canReturnList = calculateTransList();
        PartReturnProduct returnProduct;
        for (ManifestTransaction canReturn : canReturnList) {
            returnProduct = new PartReturnProduct();
            returnProduct.productUUID = canReturn.productUUID;
            returnProduct.productUnitUUID = canReturn.productUnitUUID;
            returnProduct.productSKUUUID = canReturn.productSKUUUID;
            returnProduct.productCount = canReturn.productCount;
            returnProducts.add(returnProduct);
        }
        broadcastUpdate();
        return calculateRefundAmount();
    }

    /**
     * 更新选择商品信息。
     * 如果原有商品已被选择，则删除已选择商品。如果count不为0，则添加选择商品
     *
     * @param returnProduct 商品
     */
    public double updateReturnProduct(PartReturnProduct returnProduct) {
        returnProducts.remove(returnProduct);
        if (Double.compare(returnProduct.productCount, 0) != 0) {
            returnProducts.add(returnProduct);
        }
        broadcastUpdate();
        return calculateRefundAmount();
    }

    /**
     * Copies the list so callers cannot change the selection; the entries themselves are the same
     * objects.
     */
    public List<PartReturnProduct> getReturnProducts() {
        List<PartReturnProduct> partReturnProducts = new ArrayList<>();
        partReturnProducts.addAll(returnProducts);
        return partReturnProducts;
    }

    /**
     * 计算总退货金额
     *
     * @return 退货金额
     */
    public double calculateRefundAmount() {
        if (manifest == null) {
            return 0;
        }
        double productTotal = 0;
        boolean isAllProductReturned = manifest.returnManifests.length == 0
                && returnProducts.size() == manifest.manifestTransactions.length;
        for (PartReturnProduct returnProduct : returnProducts) {
            Manifest.ManifestTransaction frontTransaction = findTransaction(returnProduct);
            if (frontTransaction != null) {
                productTotal += frontTransaction.productRealPrice * returnProduct.productCount;
                double count = frontTransaction.productCount;
                if (Double.compare(count, returnProduct.productCount) != 0) {
                    isAllProductReturned = false;
                }
            } else {
                return 0;
            }
        }

        return isAllProductReturned ? manifest.calculateFinalAmount() : productTotal;
    }

    /**
     * Keeps a clone so later edits by the caller do not reach this service, and clears the
     * previous selection.
     */
    public void setManifest(@NonNull Manifest manifest) {
        this.manifest = manifest.clone();
        reset();
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
        broadcastUpdate();
    }

    public void setRefundAmount(double refundAmount) {
        this.refundAmount = refundAmount;
        broadcastUpdate();
    }

    /**
     * 执行退货
     */
    public void startRefund() {
        // The checks run in order, and each failure is reported on this same action. A non-null
        // refundTask means a return is still running.
        Intent intent = new Intent("action.partReturnManifest");
        if (refundTask != null) {
            sendResult(intent, "退货中，请稍候..");
            return;
        }
        if (manifest == null) {
            sendResult(intent, "请选择要退的货单");
            return;
        }

        if (returnProducts.isEmpty()) {
            sendResult(intent, "请选择要退的商品");
            return;
        }
        // new BigDecimal keeps the exact double, so only an amount of exactly zero stops here.
        BigDecimal amount = new BigDecimal(refundAmount);
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            sendResult(intent, "请输入退款金额");
            return;
        }
        final AccountBookAgent bookAgent = UserManager.getInstance(ReturnService.this).getCurrentSession();
        if (bookAgent == null) {
            sendResult(intent, "初始化失败");
            return;
        }
        ServiceManager serviceManager = bookAgent.getCurrentServiceManager();
        if (serviceManager == null) {
            sendResult(intent, "数据初始化失败");
            return;
        }
        ManifestService manifestService = serviceManager.getManifestService();
        // Generated once and used by the payment refund, the member refund and the local return,
        // tying all three to the same return manifest.
        final String returnManifestId = manifestService.generateReturnManifestId();

        // Payment refund and member refund run one after the other, then the return id is emitted
        // as a default. The payment refund's result arrives on the main thread, so the steps after
        // it go back to a background scheduler; the result is delivered on the main thread.
        refundTask = Observable.concat(settleRefund(returnManifestId).observeOn(io.reactivex.schedulers.Schedulers.io()),
                        webMemberRefund(returnManifestId))
                .last(returnManifestId)
                .map((Function<String, Manifest>) s -> requestPartReturn(bookAgent, returnManifestId))
                .doFinally((io.reactivex.functions.Action) () -> refundTask = null)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(manifest -> {
                    // 退货成功
                    reset();
                    // This manifest is the child return manifest from requestPartReturn, not the
                    // field. The reset above has already broadcast an update with the cleared
                    // selection.
                    intent.putExtra("extra.manifest", manifest);
                    sendResult(intent, "");
                    // 通知需要重载内容界面
                    ContentNotifier.notifyObjectChanged(ReturnService.this, manifest);
                }, throwable -> {
                    // 服务返回错误消息
                    String errMsg = throwable instanceof ServiceException
                            ? throwable.getMessage() : "部分退失败，请重新操作";
                    sendResult(intent, errMsg);
                });
    }

    /**
     * Clears the selection, remark and amount but keeps the manifest and payment id.
     */
    public void reset() {
        remark = "";
        returnProducts.clear();
        refundAmount = 0;
        broadcastUpdate();
    }

    /**
     * Sent with an empty message, so listeners see a true result flag.
     */
    private void broadcastUpdate() {
        Intent intent = new Intent("action.returnManifestUpdate");
        sendResult(intent, "");
    }

    /**
     * With no payment id, the prefix of the manifest's pay account code decides. With a payment
     * id, only the two payment UUIDs listed count as direct pay.
     */
    private boolean isDirectPayAccount() {
        if (manifest == null) {
            return false;
        }
        if (TextUtils.isEmpty(paymentId)) {
            return manifest.payAccountCode.startsWith("1002002");
        }
        switch (paymentId) {
            case "F1FAF402-2FEA-11E7-906A-1FB504DB3698":
            case "F96FF930-2FEA-11E7-906A-1FB504DB3698":
                return true;
            default:
                return false;
        }
    }

    /**
     * Lets clients in the same process reach this instance after binding.
     */
    public class LocalBinder extends Binder {
        public ReturnService getService() {
            return ReturnService.this;
        }
    }

    /**
     * Non-null while a return chain is subscribed; doFinally clears it when the chain ends or is
     * disposed.
     */
    private Disposable refundTask;

}
