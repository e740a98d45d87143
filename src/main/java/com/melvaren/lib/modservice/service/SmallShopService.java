/*
 * Pulls pending orders for the current book from SmallShopApi, turns each order into a local
 * manifest, and broadcasts the outcome. pullAndSaveOrders checks the network, the session, the
 * service manager and the book's host list, then maps each order with buildManifest. Unpaid orders
 * go through saveOrderManifest, which locks the dining table locally or through CashierOperator
 * and then pre-inserts the manifest. Paid orders are inserted directly with a payment while the
 * write lock is held. The saved manifests return in list extras on the same intent, and one
 * content change notification is sent for the batch.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.AccountService;
import com.melvaren.lib.modcore.DiningTableService;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.event.ContentNotifier;
import com.melvaren.lib.modservice.api.BookApi;
import com.melvaren.lib.modservice.operator.CashierOperator;
import com.melvaren.lib.modservice.operator.TableOperator;
import com.melvaren.lib.modservice.provider.PendingMealStore;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.bean.smallshop.SmallShopOrder;
import com.melvaren.useragent.bean.smallshop.SmallShopTransaction;
import com.melvaren.useragent.request.SmallShopApi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SmallShopService extends IntentService {

    public SmallShopService() {
        super("SmallShopService");
    }

    public static void startPullOrders(Context context) {
        Intent intent = new Intent(context, SmallShopService.class);
        intent.setAction("action.pullAndSaveOrders");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        if ("action.pullAndSaveOrders".equals(action)) {
            pullAndSaveOrders(intent);
        }
    }

    private void pullAndSaveOrders(Intent intent) {
        // result starts false so that every early break broadcasts a failure. It is overwritten
        // only after the order loop has run.
        intent.putExtra("result", false);
        do {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                break;
            }

            AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
            if (agent == null) {
                break;
            }
            ServiceManager manager = agent.getCurrentServiceManager();
            if (manager == null) {
                break;
            }

            {
                //强制只有主机可以拉取微信订单
                String deviceList = manager.getBookInfoService().getLocalServerHost();
                // When the IP lookup returns an empty string, the host check below passes and the
                // pull continues. The pull stops only when the IP is non-empty and missing from
                // the list.
                String ip = NetworkUtils.getIpAddress(this);
                // Only a device whose IP appears in the book's device list (as "//ip:") may pull;
                // an empty device list also stops the pull.
                if (TextUtils.isEmpty(deviceList) || !TextUtils.isEmpty(ip) && !deviceList.contains("//" + ip + ":")) {
                    break;
                }
            }

            BookMember member = agent.getCurrentMember();

            // Without a current member the operator id is "0". buildManifest parses this string as
            // an int for every transaction, so a non-numeric userId makes that parse throw.
            String operator = member == null ? "0" : member.userId;

            String bookId = agent.getCurrentBookId();
            String accessToken = agent.getUserInfo().getToken();

            SmallShopApi smallShopApi = new SmallShopApi();
            List<SmallShopOrder> orders = smallShopApi.pullOrders(bookId, accessToken);
            if (orders == null) {
                String msg = smallShopApi.getLastResponse().getMessage();
                ToastUtils.showShortToast(this, TextUtils.isEmpty(msg) ? "网络异常，请检查网络" : msg);
                // A null list is a request failure and breaks out to broadcast a failure; an empty
                // list likewise broadcasts a failure.
                break;
            }
            if (orders.size() == 0) {
                break;
            }

            ManifestService manifestService = manager.getManifestService();
            DiningTableService diningTableService = manager.getDiningTableService();

            ArrayList<Manifest> items = new ArrayList<>();
            ArrayList<Manifest> preInsertItems = new ArrayList<>();
            boolean result = false;
            for (SmallShopOrder order : orders) {
                Manifest manifest = buildManifest(order, operator);
                // buildManifest fills in the order data only. The id from generateManifestId and
                // type 1 are set here, before the table lookup and the save.
                manifest.id = manifestService.generateManifestId(1);
                manifest.type = 1;

                //查询餐桌名称
                long tableId = Long.parseLong(order.desk);
                String tableName = order.desk;
                try {
                    // A read lock is enough for the lookup. It is released before either save
                    // path, and the paid path takes the write lock itself.
                    agent.lockRead();
                    DiningTable diningTable = diningTableService.queryDiningTableById(tableId);
                    if (diningTable != null) {
                        // Region and table names are joined with no separator, so region "A" and
                        // table "3" give the plate name "A3".
                        tableName = diningTable.regionName + diningTable.tableName;
                    }
                } finally {
                    agent.unlockRead();
                }
                manifest.setPlateNumber(tableName);

                //处理微信抹零
                double feeAmount = Integer.parseInt(order.realAmount);
                feeAmount -= Integer.parseInt(order.totalAmount);
                feeAmount = Math.abs(feeAmount / 100d);
                // The 0.001 threshold catches any difference of one cent or more and skips the
                // zero case without comparing doubles for exact equality.
                if (feeAmount > 0.001d) {
                    manifest.fees = new Fee[1];
                    manifest.fees[0] = new Fee();
                    manifest.fees[0].accountUUID = "90DDE03F-F1A3-4E19-BD12-1858E8AB7CAC";
                    manifest.fees[0].amount = -feeAmount;
                }

                //确定支付方式
                if (order.payType == 0) {
                    //最终的操作
                    manifest.manifestPayMethod = "下单";
                    // payType 0 is an unpaid order. It goes through the table-lock and pre-insert
                    // path and is added to preInsertItems only when that whole path succeeds.
                    manifest.hasManifestPayed = false;

                    boolean orderResult = saveOrderManifest(agent, manifestService, bookId,
                            accessToken, manifest, tableId, tableName);
                    if (orderResult) {
                        result = true;
                        preInsertItems.add(manifest);
                    }
                } else {
                    // These are the defaults for paid orders. Only payTypes 11 and 12 replace the
                    // receiving account, so any other nonzero payType keeps the default cash
                    // account, with no paymentName and no manifestPayMethod.
                    String receptAccountId = manifestService.getDefaultCashAccountUuid();
                    String manifestUUID = manifestService.getDefaultCustomUuid();

                    Payment[] payments = new Payment[1];
                    payments[0] = new Payment();
                    // Example: totalAmount "998" gives a payment of 9.98.
                    payments[0].amount = Integer.parseInt(order.totalAmount) / 100d;

                    AccountService accountService = manager.getAccountService();
                    //确定支付方式
                    if (order.payType == 11) {
                        manifest.manifestPayMethod = "微信";
                        // The account is inserted only when the has-check returns false, and this
                        // happens before the UUID lookup that follows it.
                        if (!accountService.hasWeiXinViaCMBCAccount()) {
                            accountService.insertWeiXinViaCMBCAccount("微信民生账户");
                        }

                        manifest.hasManifestPayed = true;
                        receptAccountId = manifestService.getWeiXinPayViaCmbcAccountUuid();
                        payments[0].paymentName = "微信";
                    } else if (order.payType == 12) {
                        manifest.manifestPayMethod = "支付宝";
                        if (!accountService.hasAlipayViaCMBCAccount()) {
                            accountService.insertAlipayViaCMBCAccount("支付宝民生账户");
                        }

                        manifest.hasManifestPayed = true;
                        receptAccountId = manifestService.getAlipayViaCmbcAccountUuid();
                        payments[0].paymentName = "支付宝";
                    }
                    //最终的操作
                    manifest.status = 8;
                    manifest.payments = payments;
                    try {
                        // The insert runs under the write lock, which the finally block releases.
                        // A return of 0 is success, and a failed insert is left out of items
                        // without stopping the loop.
                        agent.lockWrite();
                        int status = manifestService.insertManifestWithPaymentUUID(manifest,
                                manifest.manifestTransactions, manifest.discount, manifest.eraseAmount,
                                manifestUUID, receptAccountId, manifest.fees);
                        if (status == 0) {
                            result = true;
                            items.add(manifest);
                        }
                    } finally {
                        agent.unlockWrite();
                    }
                }
            }

            // When both lists have entries, the pre-inserted manifest is the one notified because
            // its assignment comes second. Only one change notification is sent for the whole
            // batch.
            Manifest tmpManifest = null;
            if (items.size() > 0) {
                // Only paid manifests that were inserted go to the pending meal store.
                // Pre-inserted unpaid ones are broadcast but are not stored there.
                PendingMealStore.addPendingManifests(this, items);
                intent.putParcelableArrayListExtra("extra.pullManifestList", items);
                tmpManifest = items.get(0);
            }

            if (preInsertItems.size() > 0) {
                intent.putParcelableArrayListExtra("extra.preInsertManifestList", preInsertItems);
                tmpManifest = preInsertItems.get(0);
            }

            if (tmpManifest != null) {
                ContentNotifier.notifyObjectChanged(this, tmpManifest);
            }
            // This is true if at least one order was saved by either path, even when other orders
            // failed.
            intent.putExtra("result", result);
        } while (false);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Locks the order's table and then pre-inserts the unpaid manifest, returning true only when
     * both steps succeed. deviceList is used without a null check, so this relies on
     * pullAndSaveOrders having already required a non-empty host list.
     */
    private boolean saveOrderManifest(AccountBookAgent agent, ManifestService manifestService,
                                      String bookId, String accessToken, Manifest manifest,
                                      long tableId, String tableName) {
        boolean result = false;

        //桌台锁定
        TableUsage tableUsage = new TableUsage();
        // Only the table id is set on the TableUsage used for the lock.
        tableUsage.tableID = tableId;

        boolean viaRemote = false;
        TableOperator tableOperator;
        String deviceList = agent.getCurrentServiceManager().getBookInfoService().getLocalServerHost();
        String ip = NetworkUtils.getIpAddress(this);
        // The work runs locally through TableOperator when this device's IP is empty or is listed
        // as "//ip:". Otherwise the lock goes through CashierOperator, and viaRemote makes the
        // pre-insert use BookApi as well.
        if (TextUtils.isEmpty(ip) || deviceList.contains("//" + ip + ":")) {
            if (TextUtils.isEmpty(ip)) {
                ToastUtils.showShortToast(this, "注意，当前处于离线状态");
            }
            tableOperator = new TableOperator(agent);
        } else {
            viaRemote = true;
            tableOperator = new CashierOperator(agent);
        }

        // An empty message means the lock succeeded. Any other text is the failure reason, which
        // is sent to the small-shop server in the else branch.
        String msg = tableOperator.lockTable(tableUsage);
        //远程操作，成功后不需要通知
        if (TextUtils.isEmpty(msg) && !(tableOperator instanceof CashierOperator)) {
            ProviderContracts.notifyTableUsageChanged(this);
        }

        //插入必须在成功后相继执行
        if (TextUtils.isEmpty(msg)) {

            // The table UUID is a fixed constant passed to both pre-insert paths together with the
            // table id.
            String receptTypeUUID = manifestService.getDefaultCustomUuid();
            String tableUUID = "F0927FBE-588F-11E6-B31F-01E295731657";

            // A pre-insert return of 0 is success. On failure the table lock taken above is freed,
            // so the table does not stay locked for an order that was never saved.
            if (!viaRemote) {//本地操作
                int ret = manifestService.preInsertManifest(manifest, manifest.getManifestTransactions(),
                        manifest.discount, manifest.eraseAmount, receptTypeUUID, tableUUID,
                        tableId, manifest.fees);
                result = (ret == 0);
                if (!result) {
                    tableOperator.freeTable(tableId, manifest.thirdPartOrderId);
                }
            } else {//远程操作
                BookApi bookApi = new BookApi();
                // The remote pre-insert sends the manifest to the hosts in deviceList, passing an
                // empty array for the second transaction set and narrowing dateInSecond to int. An
                // empty response string counts as success and any other text as failure.
                String manifestJson = bookApi.preinsertManifest(deviceList, bookId, manifest, manifest.fees,
                        manifest.manifestTransactions, new Manifest.ManifestTransaction[0],
                        manifest.type, (int) manifest.dateInSecond, manifest.id, manifest.discount,
                        manifest.manifestRemark, manifest.eraseAmount, receptTypeUUID,
                        tableUUID, tableId, tableName, true);
                result = TextUtils.isEmpty(manifestJson);
                if (!result) {
                    tableOperator.freeTable(tableId, manifest.thirdPartOrderId);
                }
            }
        } else {
            //lock失败后通知小店服务器做上报
            SmallShopApi smallShopApi = new SmallShopApi();
            // When the lock fails, no manifest is saved and the order is cancelled on the
            // small-shop server with the lock message as the reason, so result stays false.
            smallShopApi.cancelOrder(accessToken, manifest.thirdPartOrderId, msg);
        }
        return result;
    }

    /**
     * Copies an order's header and entries into a new Manifest. The id, type, plate name, fees and
     * payments are left for the caller to fill in.
     */
    private Manifest buildManifest(SmallShopOrder order, String operator) {
        Manifest manifest = new Manifest();
        manifest.thirdPartType = 1;
        manifest.thirdPartOrderId = order.id;
        manifest.status = order.status;
        long currentTimeMillis = System.currentTimeMillis();
        // The date is the current time in whole seconds, so 12,345 ms becomes 12.
        manifest.setDateInSecond(currentTimeMillis / 1000l);

        //联系人信息
        manifest.consigneeAddress = order.address;
        manifest.consigneeName = order.name;
        manifest.consigneePhone = order.phone;
        // The erase amount starts at 0 and the discount at 1, the same value each transaction's
        // discount is given below.
        manifest.setEraseAmount(0d);
        manifest.discount = 1d;

        manifest.expressCompany = order.deliveryCompany;
        manifest.expressNumber = order.deliveryNo;

        //订单备注
        manifest.setManifestRemark(order.remark);

        //交易信息
        List<SmallShopTransaction> transactions = order.entries;
        // A null or empty entries list leaves the manifest with no transactions set.
        if (transactions != null && transactions.size() > 0) {
            List<Manifest.ManifestTransaction> transList = new ArrayList<>();
            for (SmallShopTransaction bean : transactions) {
                Manifest.ManifestTransaction manifestTrans = new Manifest.ManifestTransaction();

                //设置分类信息
                manifestTrans.setProductCategory(bean.category);
                manifestTrans.setProductCategoryUUID(bean.categoryId);

                //设置单位信息
                manifestTrans.setProductUnit(bean.unit);
                manifestTrans.setProductUnitUUID(bean.unitId);
                manifestTrans.setUnitDigits(bean.unitDigits);

                //设置商品信息
                manifestTrans.setProductName(bean.goods);
                manifestTrans.setProductUUID(bean.goodsId);
                manifestTrans.setProductCount(bean.count);

                //设置商品折扣
                manifestTrans.setProductDiscount(1d);
                //设置商品价格
                BigDecimal decimal = BigDecimal.valueOf(bean.realPrice / (double) 100);
                // Prices arrive in cents and are rounded half-up to two places, so realPrice 1999
                // gives 19.99. BigDecimal.valueOf uses the double's shortest decimal string, so
                // the rounding works on 19.99 and not on its binary expansion.
                double price = decimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                manifestTrans.setProductPrice(price);

                // Missing SKU ids become an empty array, while missing SKU names leave skuValues
                // unset. The two lists are not paired by index here.
                String[] skuUUIDs = bean.skuValueIds != null ? bean.skuValueIds.toArray(new String[0]) : new String[0];
                manifestTrans.setSkuUUIDs(skuUUIDs);

                if (bean.skuValueNames != null) {
                    List<SKUValue> skuValueList = new ArrayList<>();
                    for (String n : bean.skuValueNames) {
                        SKUValue skuValue = new SKUValue();
                        skuValue.setSkuValue(n);
                        skuValueList.add(skuValue);
                    }
                    manifestTrans.setSkuValues(skuValueList.toArray(new SKUValue[0]));
                }
                // Every line of one order gets the same parsed operator id, and each line is
                // assigned warehouse 1.
                manifestTrans.setOperatorID(Integer.parseInt(operator));
                manifestTrans.warehouseID = 1;
                //交易备注
                manifestTrans.property = bean.remark;

                transList.add(manifestTrans);
            }
            Manifest.ManifestTransaction[] transArray = transList.toArray(new Manifest.ManifestTransaction[0]);
            manifest.setManifestTransactions(transArray);
        }

        return manifest;
    }

}
