/*
 * Keeps manifest drafts in memory and carries out order returns, as an Android service that
 * clients start with intents and then drive through the binder. A start with a type or a
 * counterparty creates the current draft. A bound client then edits it through the delegating
 * getters and setters, parks it with saveDraft, reopens a parked copy with selectDraft, and
 * completes it with finishManifest or finishManifestARAP. Parked drafts of all users share one map
 * keyed by user key plus draft id, and saving or removing one broadcasts the new pending count.
 * Returns run on the start path and report back by rebroadcasting the start intent with result
 * extras.
 */
package com.melvaren.lib.modservice.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestARAP;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.draft.ManifestDraft;
import com.melvaren.lib.modservice.provider.ProviderUris;
import com.melvaren.useragent.AccountUserAgent;
import com.melvaren.useragent.UserAgent;
import com.melvaren.useragent.UserAgentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 生成订单服务
 */
public class AddManifestService extends Service {

    /**
     * Falls back to an empty string when the current agent is not an AccountUserAgent, so such
     * agents' drafts are keyed by draft id alone.
     */
    private String getUserKey() {
        UserAgent account = UserAgentManager.getInstance(this).getCurrentAgent();
        if (account instanceof AccountUserAgent) {
            AccountUserAgent ma = (AccountUserAgent) account;
            return ma.getUserKey();
        }
        return "";
    }

    /**
     * Carries no extras; if it is passed to startService, onStartCommand finds neither a type nor
     * a counterparty and stops the service.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, AddManifestService.class);
    }

    /**
     * 创建订单启动器
     *
     * @param context      上下文
     * @param manifestType 订单类型
     */
    public static void startForType(Context context, int manifestType) {
        Intent intent = new Intent(context, AddManifestService.class);
        intent.putExtra("extra.manifestType", manifestType);
        context.startService(intent);
    }

    /**
     * 创建进销订单启动器
     *
     * @param context      上下文
     * @param manifestType 订单类型
     */
    public static void startForCounterParty(Context context, int manifestType, String counterPartyUUID, ManifestARAP[] araps) {
        // A non-empty counterparty UUID sends onStartCommand down the counterparty branch, which
        // then reads the ARAP array from "extra.manifestARAPs".
        Intent intent = new Intent(context, AddManifestService.class);
        intent.putExtra("extra.manifestType", manifestType);
        intent.putExtra("extra.counterPartyUUID", counterPartyUUID);
        intent.putExtra("extra.manifestARAPs", araps);
        context.startService(intent);
    }

    /**
     * 退单启动器
     *
     * @param context  上下文
     * @param manifest 原订单
     */
    public static void startReturnManifest(Context context, Manifest manifest, String transNo) {
        Intent intent = new Intent(context, AddManifestService.class);
        // The action routes this start to handleReturnManifest instead of draft creation, and the
        // same intent, still carrying this action, is rebroadcast later as the result.
        intent.setAction("action.returnManifest");
        intent.putExtra("extra.manifest", manifest);
        intent.putExtra("extra.transNo", transNo);
        context.startService(intent);
    }

    /**
     * Parked drafts of every user, keyed by user key concatenated with draft id, so user "u1" and
     * draft "42" give "u142"; insertion order sets the order of getPendingManifests.
     */
    private LinkedHashMap<String, ManifestDraft> pendingDrafts = new LinkedHashMap<>();
    /**
     * The draft being edited. Every getDraft and setDraft method delegates to it, so it must be
     * non-null when they run; saveDraft, discardCurrentDraft and a successful finishManifest set
     * it to null.
     */
    private ManifestDraft currentDraft;
    private ManifestBinder binder;

    @Override
    public IBinder onBind(Intent intent) {
        // Created once and then handed to every client that binds.
        if (binder == null) {
            binder = new ManifestBinder(this);
        }

        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means there is no work to restore, so the service stops.
        if (intent == null) {
            stopSelf();
            return super.onStartCommand(null, START_FLAG_REDELIVERY, startId);
        }

        if ("action.returnManifest".equals(intent.getAction())) {
            handleReturnManifest(intent, startId);
            return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
        }

        int manifestType = intent.getIntExtra("extra.manifestType", -1);
        String counterPartyUUID = intent.getStringExtra("extra.counterPartyUUID");

        // -1 is the default when the type extra is absent; a start with neither a type nor a
        // counterparty has nothing to build.
        if (manifestType == -1 && TextUtils.isEmpty(counterPartyUUID)) {
            stopSelf();
            return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
        }

        UserAgent account = UserAgentManager.getInstance(this).getCurrentAgent();

        // 创建订单草稿
        if (TextUtils.isEmpty(counterPartyUUID)) {
            // A new start replaces the current draft without parking it, so its edits are lost
            // unless saveDraft ran first.
            currentDraft = new ManifestDraft(account, manifestType);
        } else {
            // getParcelableArrayExtra returns a Parcelable[], which cannot be cast to
            // ManifestARAP[] as a whole, so each element is cast into a new typed array.
            Parcelable[] araps = intent.getParcelableArrayExtra("extra.manifestARAPs");
            ManifestARAP[] manifestARAPs = new ManifestARAP[araps.length];
            int length = araps.length;
            for (int i = 0; i < length; i++) {
                manifestARAPs[i] = (ManifestARAP) araps[i];
            }
            currentDraft = new ManifestDraft(account, manifestType, counterPartyUUID, manifestARAPs);
        }

        return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
    }

    /**
     * 处理退单，如果是微信退单，会启动退款服务。
     *
     * @param intent  delivered intent
     * @param startId service start id
     */
    private void handleReturnManifest(Intent intent, int startId) {
        // Without the original manifest there is nothing to return, so only this start id is
        // stopped.
        Manifest manifest = intent.getParcelableExtra("extra.manifest");
        if (manifest == null) {
            stopSelf(startId);
            return;
        }

        String manifestId = manifest.getId();
        int manifestType = manifest.getType();
        double manifestAmount = manifest.calculateFinalAmount();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        ManifestService manifestService = UserAgentManager.getInstance(this).getCurrentAgent().getCore().getManifestService();
        // WeChat-paid manifests need a refund before the return is saved; all others are returned
        // directly below.
        if (manifestService.isWxPayManifest(manifest.getId(), manifest.getType())) {
            String transNo = intent.getStringExtra("extra.transNo");
            // The refund needs the payment transaction number; without it the failure is broadcast
            // at once and no refund starts.
            if (TextUtils.isEmpty(transNo)) {
                intent.putExtra("extra.result", false);
                intent.putExtra("extra.resultDesc", "请扫描支付单号");
                broadcastManager.sendBroadcast(intent);
            } else {
                // This return id ties the refund request to its result broadcast and is later
                // passed to returnWxManifest.
                final String accountKey = manifestService.createReturnId();

                // 开启微信退款服务
                IntentFilter filter = new IntentFilter("action.wxRefund");
                // Registered before the refund is started so that its result broadcast already has
                // a listener. The captured start intent is filled with result extras and
                // rebroadcast from here.
                broadcastManager.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent resultIntent) {
                        // One-shot receiver: it takes only the result of its own refund, found by
                        // the return id, and then removes itself.
                        if (!accountKey.equals(resultIntent.getStringExtra("extra.returnManifestId"))) {
                            return;
                        }
                        broadcastManager.unregisterReceiver(this);

                        // The return is saved only after the refund reports success; on refund
                        // failure the refund's own description is passed through.
                        if (resultIntent.getBooleanExtra("extra.result", false)) {
                            int result = manifestService.returnWxManifest(manifest.getType(), manifest.getId(), accountKey);
                            if (result == 0) {
                                intent.putExtra("extra.result", true);
                                getContentResolver().notifyChange(ProviderUris.getManifestUri(getPackageName()), null);
                            } else {
                                intent.putExtra("extra.result", false);
                                intent.putExtra("extra.resultDesc", "保存退单失败");
                            }
                        } else {
                            String resultDesc = resultIntent.getStringExtra("extra.resultDesc");
                            intent.putExtra("extra.result", false);
                            intent.putExtra("extra.resultDesc", resultDesc);
                        }

                        broadcastManager.sendBroadcast(intent);
                    }
                }, filter);

                WxSettleService.startRefund(this, transNo, manifestId, accountKey, manifestAmount);
            }

            // WeChat manifests never reach the direct return below, whether or not a refund
            // started; their result comes either from the broadcast above or from the receiver.
            return;
        }

        // 0 means success and makes observers of the manifest URI reload; any other value is
        // reported with a failure description.
        int result = manifestService.returnManifest(manifestType, manifestId);
        if (result == 0) {
            intent.putExtra("extra.result", true);
            getContentResolver().notifyChange(ProviderUris.getManifestUri(getPackageName()), null);
        } else {
            intent.putExtra("extra.result", false);
            intent.putExtra("extra.resultDesc", "退单失败");
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * 找到指定草稿并作为当前草稿。
     *
     * @param draftId 草稿id
     */
    public boolean selectDraft(String draftId) {
        // The lookup uses the current user's key, so a draft parked by another user is not found
        // and false is returned.
        String userKey = getUserKey();
        ManifestDraft draft = pendingDrafts.get(userKey + draftId);
        if (draft != null) {
            // 保存当前草稿
            if (currentDraft != null && !currentDraft.getId().equals(draft.getId())) {
                saveDraft();
            }

            // Edits go to this copy, not to the parked draft, until saveDraft puts it back under
            // the same key; the return value reports whether copy produced a draft.
            currentDraft = draft.copy();
            return currentDraft != null;
        }

        return false;
    }

    /**
     * 删除草稿
     *
     * @param draftId 草稿id
     */
    public void removeDraft(String draftId) {
        // The pending count is broadcast even when no draft had that id.
        String userKey = getUserKey();
        pendingDrafts.remove(userKey + draftId);
        broadcastPendingChanged();
    }

    /**
     * 获取当前用户的草稿。
     *
     * @return 当前用户的草稿
     */
    public List<Manifest> getPendingManifests() {
        // Never null; empty when nothing is parked for the current user.
        List<Manifest> result = new ArrayList<>();
        if (!pendingDrafts.isEmpty()) {
            String userKey = getUserKey();
            for (Map.Entry<String, ManifestDraft> entry : pendingDrafts.entrySet()) {
                // The key must be exactly the current user key plus the draft's own id.
                if (entry.getKey().equals(userKey + entry.getValue().getId())) {
                    result.add(entry.getValue().toManifest());
                }
            }
        }
        return result;
    }

    /**
     * 清除备选草稿
     */
    public void clearPendingDrafts() {
        // Drops drafts of every user and sends no pending broadcast.
        if (pendingDrafts != null) {
            pendingDrafts.clear();
        }
    }

    /**
     * 保存当前草稿
     */
    public boolean saveDraft() {
        // Returns false and keeps the current draft when there is none or its id is empty.
        // Otherwise the draft is parked under user key plus id, overwriting any draft with that
        // key.
        if (currentDraft != null) {
            String userKey = getUserKey();
            String key = currentDraft.getId();
            if (!TextUtils.isEmpty(key)) {
                pendingDrafts.put(userKey + key, currentDraft);
                currentDraft = null; // 当保存草稿的时候舍弃当前草稿
                broadcastPendingChanged();
                return true;
            }
        }

        return false;
    }

    /**
     * 舍弃当前草稿
     */
    public void discardCurrentDraft() {
        currentDraft = null;
    }

    /**
     * Listeners of "action.pendingManifest" get the current user's pending count in
     * "extra.pendingSize".
     */
    public void broadcastPendingChanged() {
        Intent pendingIntent = new Intent("action.pendingManifest");
        putPendingSize(pendingIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pendingIntent);
    }

    private void putPendingSize(Intent intent) {
        List<Manifest> manifestList = getPendingManifests();
        // Equals the list size, 0 for an empty list.
        int pendingSize = manifestList != null && manifestList.size() > 0 ? manifestList.size() : 0;
        intent.putExtra("extra.pendingSize", pendingSize);
    }

    /**
     * This and the delegating getters and setters below need a current draft from onStartCommand
     * or selectDraft.
     */
    public int getDraftCount() {
        return currentDraft.getCount();
    }

    public int getDraftItemCount() {
        return currentDraft.getItemCount();
    }

    public double getDraftTotal() {
        return currentDraft.getTotal();
    }

    public double getDraftDiscount() {
        return currentDraft.getDiscount();
    }

    public double getDraftPayable() {
        return currentDraft.getPayable();
    }

    public double getDraftPaidAmount() {
        return currentDraft.getPaidAmount();
    }

    public double getDraftBalance() {
        return currentDraft.getBalance();
    }

    public long getDraftTime() {
        return currentDraft.getTime();
    }

    public List<Manifest.ManifestTransaction> getDraftTransactions() {
        return currentDraft.getTransactions();
    }

    public Contacts getDraftContacts() {
        return currentDraft.getContacts();
    }

    public String getDraftCode() {
        return currentDraft.getId();
    }

    public String getDraftNumber() {
        return currentDraft.getNumber();
    }

    public String getDraftTitle() {
        return currentDraft.getTitle();
    }

    public String getDraftLabel() {
        return currentDraft.getLabel();
    }

    public String getDraftRemark() {
        return currentDraft.getRemark();
    }

    public String getDraftSource() {
        return currentDraft.getSource();
    }

    public String getDraftStatus() {
        return currentDraft.getStatus();
    }

    public String getDraftOperator() {
        return currentDraft.getOperator();
    }

    public String getTransactionKey(Manifest.ManifestTransaction transaction) {
        return currentDraft.getTransactionKey(transaction);
    }

    /**
     * 设置草稿时间
     *
     * @param creationTime 单据时间
     */
    public void setDraftTime(long creationTime) {
        currentDraft.setTime(creationTime);
    }

    /**
     * 设置草稿单号
     *
     * @param manifestNumber 单号
     */
    public void setDraftNumber(String manifestNumber) {
        currentDraft.setNumber(manifestNumber);
    }

    /**
     * 设置草稿描述
     *
     * @param note 描述
     */
    public void setDraftNote(String note) {
        currentDraft.setNote(note);
    }

    /**
     * 设置草稿金额
     *
     * @param amount 草稿金额
     */
    public void setDraftAmount(double amount) {
        currentDraft.setAmount(amount);
    }

    /**
     * 设置草稿备注
     *
     * @param remark 草稿备注
     */
    public void setDraftRemark(String remark) {
        currentDraft.setRemark(remark);
    }

    /**
     * 设置草稿状态
     *
     * @param status 草稿状态
     */
    public void setDraftStatus(String status) {
        currentDraft.setStatus(status);
    }

    /**
     * 设置联系人
     *
     * @param contacts 联系人
     */
    public void setDraftContacts(Contacts contacts) {
        currentDraft.setContacts(contacts);
    }

    public void setDraftTransactions(List<Manifest.ManifestTransaction> transactions) {
        currentDraft.setTransactions(transactions);
    }

    public void addDraftTransaction(Manifest.ManifestTransaction transaction) {
        currentDraft.addTransaction(transaction);
    }

    public void removeDraftTransaction(Manifest.ManifestTransaction transaction) {
        currentDraft.removeTransaction(transaction);
    }

    /**
     * 添加商品到单据上
     *
     * @param product  商品
     * @param skuValue sku value
     * @return true if add successful
     */
    public boolean addProductSku(Product product, SKUValue skuValue) {
        // Returns the draft's own verdict on whether the SKU was added.
        return currentDraft.addProductSku(product, skuValue);
    }

    public List<Manifest.ManifestTransaction> buildTransactions(Product product, HashMap<String, List<SKUValue>> skuValueList) {
        return currentDraft.buildTransactions(product, skuValueList);
    }

    /**
     * 确定订单信息
     */
    public void confirmDraft() {
        // The draft stays current after confirmation, so it can still be finished or saved.
        currentDraft.confirm();
    }

    /**
     * Checks the whole map, so drafts parked by any user keep the service running.
     */
    public boolean stopIfNoPending() {
        if (pendingDrafts.isEmpty()) {
            stopSelf();
            return true;
        }
        return false;
    }

    /**
     * 完成订单
     *
     * @return 完成的订单
     */
    public Manifest finishManifest() {
        // When finish yields null the draft stays current and nothing is broadcast.
        Manifest draft = currentDraft.finish();
        if (draft != null) {
            // Removes the parked entry stored under user key plus id, which sends the pending
            // broadcast; the finished broadcast below carries the same count.
            removeDraft(draft.getId());
            currentDraft = null;

            Intent intent = new Intent("action.addManifestFinished");
            putPendingSize(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            getContentResolver().notifyChange(ProviderUris.getManifestUri(getPackageName()), null);
            return draft;
        }

        return null;
    }

    public boolean finishManifestARAP() {
        // Unlike finishManifest, success leaves the current draft set and any parked copy in
        // place, and observers of both the ARAP and counterparty URIs are told to reload.
        boolean result = currentDraft.finishARAP();
        if (!result) {
            return false;
        }

        Intent orderIntent = new Intent("action.manifestARAPFinished");
        LocalBroadcastManager.getInstance(this).sendBroadcast(orderIntent);

        getContentResolver().notifyChange(ProviderUris.getARAPUri(getPackageName()), null);
        getContentResolver().notifyChange(ProviderUris.getCounterPartyUri(getPackageName()), null);
        return true;
    }

    /**
     * Needs a current draft even though the inventory detail and transactions are passed in.
     */
    public Map<String, String> buildInventoryChanges(InventoryDetail inventoryDetail, List<Manifest.ManifestTransaction> transactions) {
        return currentDraft.buildInventoryChanges(inventoryDetail, transactions);
    }

    public String getCounterPartyUuid() {
        return currentDraft.getCounterPartyUuid();
    }

}
