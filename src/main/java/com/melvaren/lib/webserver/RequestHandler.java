/*
 * Turns requests received by the local API server into table locking, table changing, table
 * release, order pre-insertion and heartbeat handling. Before any of that, the request's "bid"
 * must equal the current session's book id. Each handler returns an empty JSONObject on success or
 * a String describing the failure. Change-table and pre-insert results are also broadcast locally
 * with action "action.printManifest" for printing. A static map records when each device last sent
 * a heartbeat and is pruned of entries older than 10 seconds whenever it is touched. MMRWebService
 * queries that map through isRecentDevice.
 */
package com.melvaren.lib.webserver;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.event.ContentNotifier;
import com.melvaren.lib.modservice.operator.ManifestDraft;
import com.melvaren.lib.modservice.operator.TableOperator;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 描述:处理请求对象的工具类
 * <p>
 *
 */

class RequestHandler {

    /**
     * Maps a device id to the System.currentTimeMillis of its last heartbeat. It is static, so
     * every RequestHandler instance shares it, and every access is synchronized on the map itself.
     */
    private static final HashMap<String, Long> recentDeviceTimes = new HashMap<>();
    private Context context;

    RequestHandler(@NonNull Context context) {
        this.context = context;
    }

    /**
     * 归并整理接收到的操作, 做出处理
     *
     * @param url        请求的路径
     * @param requestObj 请求的对象
     * @return JSONObject / String
     */
    @NonNull
    Object handleRequest(String url, JSONObject requestObj) {
        Object object;
        String bookId = requestObj.getString("bid");
        // The book check runs before URL dispatch, so a heartbeat from another book is rejected
        // and never recorded as a recent device.
        boolean isSameShop = isSameShop(bookId);
        if (!isSameShop) {
            return "收银机与店铺数据不匹配";
        }

        if ("/book/table/lock".equals(url)) {
            object = lockTable(requestObj);
        } else if ("/book/table/change".equals(url)) {
            object = changeTable(requestObj);
        } else if ("/book/table/release".equals(url)) {
            object = releaseTable(requestObj);
        } else if ("/book/manifest/preinsert".equals(url)) {
            object = preinsertManifest(requestObj);
        } else if ("/device/heartbeat".equals(url)) {
            object = handleHeartbeat(requestObj);
        } else {
            // An unknown path gets an empty JSONObject, which is the same value the handlers use
            // to signal success.
            object = new JSONObject();
        }
        return object;
    }

    /**
     * 锁台并返回情况
     */
    private Object lockTable(JSONObject requestObj) {
        TableUsage usage = new TableUsage();
        // fastjson's getLongValue gives 0 for a missing key, so an absent tableID is rejected by
        // the check below.
        usage.tableID = requestObj.getLongValue("tableID");
        if (usage.tableID <= 0) {
            return "请提供餐桌ID";
        }
        usage.orderID = requestObj.getString("orderID");
        usage.orderID = usage.orderID == null ? "" : usage.orderID;
        usage.operatorID = requestObj.getLongValue("operatorID");
        usage.numOfCustomer = requestObj.getIntValue("num");
        // Stored as whole seconds since the epoch, cast to int.
        usage.diningBeginTime = (int) (System.currentTimeMillis() / 1000);

        AccountBookAgent agent = UserManager.getInstance(context).getCurrentSession();
        TableOperator operator = new TableOperator(agent);
        // 返回锁台失败的原因, 成功时为空
        String desc = operator.lockTable(usage);
        if (TextUtils.isEmpty(desc)) {
            // Table usage listeners are notified only when the lock succeeded.
            ProviderContracts.notifyTableUsageChanged(context);
            return new JSONObject();
        }
        return desc;
    }

    /**
     * check 来客是否是本台方面的
     */
    private boolean isSameShop(String bookId) {
        UserManager userManager = UserManager.getInstance(context);
        AccountBookAgent agent = userManager.getCurrentSession();
        // A missing session or a missing "bid" counts as a different shop.
        return agent != null && bookId != null && bookId.equals(agent.getCurrentBookId());
    }

    /**
     * @param requestObj 来客传来的对象
     * @return JSONObject / String，如果是 JSONObject 则表示成功，否则是描述
     */
    private Object changeTable(JSONObject requestObj) {
        long tableID = requestObj.getLongValue("tableID");
        long oldTableID = requestObj.getLongValue("oldTableID");
        String manifestID = requestObj.getString("manifestID");
        // doPrint defaults to 1 when the key is absent; a present value prints only if it equals
        // exactly 1.
        int doPrint = requestObj.containsKey("doPrint") ?
                requestObj.getInteger("doPrint") : 1;

        if (tableID <= 0 || oldTableID <= 0) {
            return "请提供餐桌ID";
        }

        AccountBookAgent agent = UserManager.getInstance(context).getCurrentSession();
        TableOperator operator = new TableOperator(agent);

        // 如果换桌成功, 则提取订单打印所需信息
        Intent intent = operator.buildChangeTableIntent(tableID, oldTableID, manifestID);
        // The operator reports failure through "extra.desc" on the returned intent. On success
        // that same intent, with whatever extras the operator set, is what gets broadcast for
        // printing.
        String desc = intent.getStringExtra("extra.desc");
        if (!TextUtils.isEmpty(desc)) {
            return desc;
        }
        JSONObject object = new JSONObject();
        // 换桌需要刷新桌台帐簿
        ProviderContracts.notifyTableUsageChanged(context);

        // 判断台上是否安排打印
        boolean shouldPrint = doPrint == 1;

        intent.putExtra("extra.doPrint", shouldPrint);
        // The print broadcast is sent whether or not printing was requested; receivers decide from
        // "extra.doPrint".
        intent.setAction("action.printManifest");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);

        return object;
    }

    /**
     * 释放台位。
     *
     * @param requestObj 来客传来的对象
     * @return JSONObject / String，如果是 JSONObject 则表示成功，否则是描述
     */
    private Object releaseTable(JSONObject requestObj) {
        long tableId = requestObj.getLongValue("tableID");
        if (tableId <= 0) {
            return "请提供餐桌ID";
        }
        String thirdPartOrderId = requestObj.getString("thirdPartOrderID");

        AccountBookAgent agent = UserManager.getInstance(context).getCurrentSession();
        TableOperator tableOperator = new TableOperator(agent);
        // An empty message from freeTable means success.
        String errMsg = tableOperator.freeTable(tableId, thirdPartOrderId);
        if (TextUtils.isEmpty(errMsg)) {
            ProviderContracts.notifyTableUsageChanged(context);
            return new JSONObject();
        } else {
            return errMsg;
        }
    }

    /**
     * 预下单并打印
     *
     * @param requestObj 来客传来的对象
     * @return JSONObject / String，如果是 JSONObject 则表示成功，否则是描述
     */
    private Object preinsertManifest(JSONObject requestObj) {

        long tableId = requestObj.getLongValue("tableID");
        int doPrint = requestObj.containsKey("doPrint") ?
                requestObj.getInteger("doPrint") : 1;

        String tableName = requestObj.getString("tableName");

        JSONObject manifestObj = requestObj.getJSONObject("manifest");
        // The old transactions come from the top level of the request, not from inside "manifest".
        // They are parsed only after the order is submitted, and a missing array becomes an empty
        // list.
        JSONArray manifestTransUUIDObjs = requestObj.getJSONArray("oldTransactions");

        // 生成单据
        Object object;
        int manifestType = manifestObj.getIntValue("manifestType");

        AccountBookAgent agent = UserManager.getInstance(context).getCurrentSession();
        ManifestDraft draft = new ManifestDraft(agent, manifestType);

        // Without third-party fields the draft is given an empty order id and type 0.
        String thirdPartOrderId = manifestObj.containsKey("thirdPartOrderId") ?
                manifestObj.getString("thirdPartOrderId") : "";
        int thirdPartType = manifestObj.containsKey("thirdPartType") ?
                manifestObj.getIntValue("thirdPartType") : 0;
        draft.setThirdPart(thirdPartOrderId, thirdPartType);

        List<Fee> fees = new ArrayList<>();
        if (manifestObj.containsKey("fees")) {
            JSONArray feeArrayObj = manifestObj.getJSONArray("fees");
            for (int i = 0; i < feeArrayObj.size(); i++) {
                JSONObject feeObj = feeArrayObj.getJSONObject(i);
                Fee fee = new Fee();
                fee.accountName = feeObj.getString("accountName");
                fee.accountUUID = feeObj.getString("accountUUID");
                fee.amount = feeObj.getDoubleValue("amount");
                fees.add(fee);
            }
        }
        draft.setFees(fees);

        // The table id is passed to the draft as its request id.
        draft.setRequestId(tableId);
        draft.setDiscount(manifestObj.getDoubleValue("discount"));
        draft.setEraseAmount(manifestObj.getDoubleValue("eraseAmount"));
        draft.setId(manifestObj.getString("manifestID"));
        draft.setDate(manifestObj.getLongValue("manifestTime"));
        draft.setContactUUID(manifestObj.getString("partyUUID"));
        draft.setSinglePayment(manifestObj.getString("payAccountUUID"));
        draft.appendRemark(manifestObj.getString("remark"));

        JSONArray transactionObjs = manifestObj.getJSONArray("trans");
        List<Manifest.ManifestTransaction> transactions = parseTransactions(transactionObjs);
        draft.addTransactions(transactions, true);
        // Any result that is not a Manifest counts as a failure, and in that case nothing is
        // notified or broadcast.
        object = draft.submitWithFee();

        if (!(object instanceof Manifest)) {
            return "下单失败!请重试.";
        }
        Manifest manifest = (Manifest) object;

        ContentNotifier.notifyObjectChanged(context, object);

        List<Manifest.ManifestTransaction> oldTransactions = parseTransactions
                (manifestTransUUIDObjs);

        Intent intent = new Intent("action.printManifest");
        intent.putExtra("extra.manifest", manifest);
        intent.putParcelableArrayListExtra("extra.oldTransactions", (ArrayList<Manifest
                .ManifestTransaction>) oldTransactions);
        intent.putExtra("extra.tableName", tableName);
        intent.putExtra("extra.doPrint", doPrint == 1);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);

        return new JSONObject();
    }

    private List<Manifest.ManifestTransaction> parseTransactions(JSONArray transObjArray) {
        List<Manifest.ManifestTransaction> transactions;
        // A null array gives an empty list rather than null, so callers can add or broadcast the
        // result directly.
        if (transObjArray == null) {
            transactions = new ArrayList<>();
        } else {
            transactions = new ArrayList<>(transObjArray.size());
            for (int j = 0; j < transObjArray.size(); j++) {
                Manifest.ManifestTransaction trans = new Manifest.ManifestTransaction();
                JSONObject transObj = transObjArray.getJSONObject(j);
                trans.setOperatorID(transObj.getIntValue("operatorID"));
                trans.setProductCategory(transObj.getString("productCategory"));
                trans.setProductCategoryUUID(transObj.getString("productCategoryUUID"));
                trans.setProductCount(transObj.getDoubleValue("productCount"));
                trans.setProductDiscount(transObj.getDoubleValue("productDiscount"));
                trans.setProductImageName(transObj.getString("productImageName"));

                trans.setProductName(transObj.getString("productName"));
                trans.setProductPrice(transObj.getDoubleValue("productPrice"));

                trans.setProductUUID(transObj.getString("productUUID"));
                trans.setProductUnit(transObj.getString("productUnit"));
                trans.setProductUnitUUID(transObj.getString("productUnitUUID"));
                trans.setUnitDigits(transObj.getIntValue("unitDigits"));
                trans.warehouseID = transObj.getLongValue("warehouseID");

                // property is assigned only when the key is present; otherwise the transaction
                // keeps its own default.
                if (transObj.containsKey("property")) {
                    trans.property = transObj.getString("property");
                }

                // Each transaction must carry both "skuUUIDs" and "skuValues", because their size
                // is read without a null check.
                JSONArray skuUUIDsArray = transObj.getJSONArray("skuUUIDs");
                int skuUUIDsCount = skuUUIDsArray.size();
                String[] skuUUIDs = new String[skuUUIDsCount];
                for (int k = 0; k < skuUUIDsCount; k++) {
                    skuUUIDs[k] = skuUUIDsArray.getString(k);
                }
                trans.setSkuUUIDs(skuUUIDs);

                JSONArray skuValuesArray = transObj.getJSONArray("skuValues");
                int skuValuesCount = skuValuesArray.size();
                SKUValue[] skuValues = new SKUValue[skuValuesCount];
                for (int k = 0; k < skuValuesCount; k++) {
                    // Each element is turned back into a JSON string and parsed into an SKUValue
                    // by fastjson.
                    SKUValue skuValue = JSONObject.parseObject(skuValuesArray.getString(k),
                            SKUValue.class);
                    skuValues[k] = skuValue;
                }
                trans.setSkuValues(skuValues);

                transactions.add(trans);
            }
        }
        return transactions;
    }

    private Object handleHeartbeat(JSONObject requestObj) {
        // deviceId is the caller's user id; handleCheckStatus later compares the stored ids with
        // member user ids.
        String deviceId = requestObj.getString("deviceId");
        if (TextUtils.isEmpty(deviceId)) {
            return "参数有误";
        }
        long now = System.currentTimeMillis();

        // 登记当前收银机
        synchronized (recentDeviceTimes) {
            // 清理过期记录
            pruneRecentDevices();
            recentDeviceTimes.put(deviceId, now);
        }

        UserManager userManager = UserManager.getInstance(context);
        UserInfo info = userManager.getCurrentUserInfo();
        if (info == null) {
            return "无法获取主机信息";
        }

        String userId = info.getUserId();
        JSONObject object = new JSONObject();
        // The reply puts this host's user id under "deviceId". HeartbeatService and
        // handleCheckStatus treat a digit-only sendHeartbeat result as the main register's user
        // id.
        object.put("deviceId", userId);
        return object;
    }

    /**
     * Callers must hold the lock on recentDeviceTimes, and both callers here do.
     */
    private static void pruneRecentDevices() {
        long now = System.currentTimeMillis();
        // The keys are copied first so that entries can be removed without disturbing the map
        // iteration.
        Set<String> cachedDeviceIds = new HashSet<>(recentDeviceTimes.keySet());
        for (String deviceId : cachedDeviceIds) {
            Long cachedTime = recentDeviceTimes.get(deviceId);
            long interval = now - cachedTime;
            // 修剪超过 10 秒的记录
            if (interval > 10000) {
                recentDeviceTimes.remove(deviceId);
            }
        }
    }

    /**
     * Pruning before the lookup means true is returned only for a heartbeat received within the
     * last 10 seconds.
     */
    public static boolean isRecentDevice(String deviceId) {
        boolean result;
        synchronized (recentDeviceTimes) {
            pruneRecentDevices();
            result = recentDeviceTimes.containsKey(deviceId);
        }
        return result;
    }
}
