/*
 * Runs take-out order operations for the current account book on an IntentService worker thread
 * and reports results back by local broadcast. Static start* helpers pack an action string and
 * extras into an explicit intent. onHandleIntent routes each intent by action to a handle* method.
 * That method checks the network and the UserManager session, takes the session's token and book
 * ID, calls OrderRequest, then adds EXTRA_RESULT and sometimes a message or order list to the same
 * intent and broadcasts it. Importing and returning platform orders also write local data, through
 * the content provider, ManifestDraft and ManifestService, then notify the manifest, inventory and
 * table-usage URIs.
 */
package com.melvaren.lib.modservice.service.takeout;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestInfo;
import com.melvaren.lib.modcore.model.ProductCondition;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modservice.operator.ManifestDraft;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.bean.takeout.OrderManifest;
import com.melvaren.useragent.takeout.OrderRequest;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类描述：外卖订单记录服务<br/>
 */

public class OrderService extends IntentService {
    /**
     * Handlers re-broadcast the intent they received, so these strings are also the actions of the
     * reply broadcasts; a receiver filtering on one of them gets that operation's replies.
     */
    private static final String ACTION_QUERY = "action.query";
    private static final String ACTION_CONFIRM = "action.confirm";
    private static final String ACTION_CANCEL = "action.cancel";
    private static final String ACTION_DELIVERING = "action.delivering";
    private static final String ACTION_DELIVERING_FINISH = "action.deliveringFinish";
    private static final String ACTION_DELIVERING_CANCEL = "action.deliveringCancel";
    private static final String ACTION_GET_NOT_DEAL_WITH_COUNT = "action.getNotDealWithCount";
    private static final String ACTION_PULL_COMPLETE_ORDER = "action.pullCompleteOrder";
    /**
     * Only the constant is compared in onHandleIntent, so this value is what both the by-ID
     * starter and its reply broadcast carry.
     */
    private static final String ACTION_QUERY_ORDERS = "action.queryOrderById";
    private static final String ACTION_INSERT_MANIFEST = "action.insertManifest";
    private static final String ACTION_BACK_MANIFEST = "action.backManifest";
    private static final String ACTION_AGREE_REFUND = "action.agreeRefund";
    private static final String ACTION_REJECT_REFUND = "action.rejectRefund";

    /**
     * Extra keys shared by request intents and replies: handlers read the request extras, then add
     * EXTRA_RESULT and, depending on the action, EXTRA_DESC, EXTRA_NOT_DEAL_WITH_ORDER_COUNT,
     * EXTRA_ORDER_LIST or EXTRA_MANIFEST to the same intent.
     */
    private static final String EXTRA_RESOURCE = "extra.resource";
    /**
     * Holds one order ID String for confirm, cancel, refund and delivery actions, but an ArrayList
     * of Strings for the by-ID query, so readers must use the getter that matches the action.
     */
    private static final String EXTRA_ORDER_ID = "extra.orderId";
    private static final String EXTRA_QUERY_LIMIT = "extra.queryLimit";
    private static final String EXTRA_QUERY_OFFSET = "extra.queryOffset";
    /**
     * Boolean success flag put on each reply; it is false when the network or session is missing
     * as well as when the remote request fails.
     */
    private static final String EXTRA_RESULT = "extra.result";
    private static final String EXTRA_REASON = "extra.reason";
    /**
     * Chinese user-facing message, added only by the refund, confirm, cancel, import and return
     * handlers.
     */
    private static final String EXTRA_DESC = "extra.desc";
    private static final String EXTRA_LOGISTICS_CODE_TYPE = "extra.logisticsCodeType";
    private static final String EXTRA_NOT_DEAL_WITH_ORDER_COUNT = "extra.notDealWithOrderCount";
    private static final String EXTRA_ORDER_LIST = "extra.orderList";
    /**
     * Carries the OrderManifest list in query and complete-order replies; the by-ID query reply
     * uses EXTRA_ORDER_LIST instead.
     */
    private static final String EXTRA_MANIFEST = "extra.manifest";
    private static final String EXTRA_ORDER_TYPE = "extra.orderType";
    /**
     * Read by the import handler with a default of false; when true and at least one order was
     * saved, the account book is synced after the import.
     */
    private static final String EXTRA_PUSH_NOW = "extra.pushNow";

    /**
     * 佣金科目
     */
    private static final String COMMISSION_ACCOUNT_QQ = "90DDE03F-F1A3-4E19-BD12-1858E8AB7CAC";
    /**
     * 在线支付默认收款账户
     */
    private static final String ONLINE_ACCOUNT = "27F795B4-3BC2-40F8-990A-5A34497AF08B";
    /**
     * 支付宝默认收款账户
     */
    private static final String ALIPAY_ACCOUNT = "669BE506-D17B-11E6-9340-A19064C3770E";

    /**
     * 货款账户
     */
    private static final String CASH_PAYMENT_ACCOUNT = "F6ACFB48-D17C-11E6-A280-9D908BF579D4";

    /**
     * The name given to IntentService labels its worker thread, on which queued intents are
     * handled one after another.
     */
    public OrderService() {
        super("OrderService");
    }

    /**
     * 取回第三方的订单
     */
    public static void startBackManifest(Context context) {
        // No extras are packed because handleBackManifest reads only the current session and what
        // the server returns.
        Intent intent = new Intent(context, OrderService.class);
        intent.setAction(ACTION_BACK_MANIFEST);
        context.startService(intent);
    }

    /**
     * 拉取外卖订单
     */
    public static void startQueryOrders(Context context, int orderType, int queryLimit, int queryOffset) {
        // orderType, queryLimit and queryOffset are passed unchanged to OrderRequest.queryOrders;
        // handleQuery reads any missing one as 0.
        Intent intent = new Intent(context, OrderService.class);
        intent.setAction(ACTION_QUERY);
        intent.putExtra(EXTRA_ORDER_TYPE, orderType);
        intent.putExtra(EXTRA_QUERY_LIMIT, queryLimit);
        intent.putExtra(EXTRA_QUERY_OFFSET, queryOffset);

        context.startService(intent);
    }

    /**
     * 接受退款
     */
    public static void startAgreeRefund(Context context, int resource, String orderId, int orderType) {
        // The reply keeps these extras and adds EXTRA_RESULT and EXTRA_DESC, whose text reports a
        // network error or a failed operation.
        Intent intent = new Intent(context, OrderService.class);
        intent.setAction(ACTION_AGREE_REFUND);
        intent.putExtra(EXTRA_RESOURCE, resource);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        intent.putExtra(EXTRA_ORDER_TYPE, orderType);

        context.startService(intent);
    }

    /**
     * 拒绝退款
     */
    public static void startRejectRefund(Context context, int resource, String orderId, String reason, int orderType) {
        // reason is sent as given to OrderRequest.rejectRefund; the reply is built the same way as
        // for agreeing to a refund.
        Intent intent = new Intent(context, OrderService.class);
        intent.setAction(ACTION_REJECT_REFUND);
        intent.putExtra(EXTRA_RESOURCE, resource);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        intent.putExtra(EXTRA_REASON, reason);
        intent.putExtra(EXTRA_ORDER_TYPE, orderType);

        context.startService(intent);
    }

    /**
     * 根据订单号查询多个订单
     */
    public static void startQueryOrderById(Context context, int resource, List<String> orderIdList) {
        Intent intent = new Intent(context, OrderService.class);
        intent.setAction(ACTION_QUERY_ORDERS);
        intent.putExtra(EXTRA_RESOURCE, resource);
        // Copying into a new ArrayList lets the IDs travel in the intent and be read back with
        // getStringArrayListExtra; later changes to the caller's list do not reach the service.
        intent.putExtra(EXTRA_ORDER_ID, new ArrayList<>(orderIdList));

        context.startService(intent);
    }

    /**
     * 把第三方平台的订单同步到流水
     */
    public static void startInsertManifest(Context context, boolean pushNow) {
        // pushNow decides whether the import handler also syncs the book after saving at least one
        // order.
        Intent intent = new Intent(context, OrderService.class);
        intent.setAction(ACTION_INSERT_MANIFEST);
        intent.putExtra(EXTRA_PUSH_NOW, pushNow);
        context.startService(intent);
    }

    /**
     * 拒绝退款
     */
    private void handleRejectRefund(Intent intent) {
        // result holds the EXTRA_RESOURCE value, 0 when absent, and is passed as the resource
        // argument of rejectRefund.
        int result = intent.getIntExtra(EXTRA_RESOURCE, 0);
        String orderId = intent.getStringExtra(EXTRA_ORDER_ID);
        String reason = intent.getStringExtra(EXTRA_REASON);
        // The network-error text is replaced only when the request runs and returns false, so a
        // missing session also replies with the network-error text.
        String info = "网络错误";
        boolean isSuccess = false;

        if (NetworkUtils.isNetworkAvailable(this)) {
            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent accountBookAgent = userManager.getCurrentSession();
            if (accountBookAgent != null) {
                String token = accountBookAgent.getUserInfo().getToken();
                String bookUUID = accountBookAgent.getCurrentBookId();
                isSuccess = (new OrderRequest()).rejectRefund(token, bookUUID, result, orderId, reason);
                if (!isSuccess) {
                    info = "拒绝退款失败";
                }
            }
        }

        intent.putExtra(EXTRA_RESULT, isSuccess);
        intent.putExtra(EXTRA_DESC, info);
        // Broadcasting the incoming intent keeps its action and the order ID and reason extras, so
        // a receiver can tell which order the reply is for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 将菜品信息复制到订单交易明细
     */
    private void fillTransactionFromCuisine(Manifest.ManifestTransaction manifestTransaction, Cuisine cuisine) {
        // Called after a platform transaction has matched a local cuisine by bind ID; it replaces
        // the platform's product identity with the local one, so getProductUUID afterwards returns
        // the cuisine's own UUID.
        manifestTransaction.setProductCategory(cuisine.type);
        manifestTransaction.setProductCategoryUUID(cuisine.categoryUUID);
        // Every imported line gets discount 1 regardless of the order; the order-level difference
        // between original price and total is booked as a separate fee by the import handler.
        manifestTransaction.setProductDiscount(1d);
        manifestTransaction.setProductName(cuisine.name);
        manifestTransaction.setProductUUID(cuisine.uuid);
        manifestTransaction.setProductUnit(cuisine.unit);
        manifestTransaction.setProductUnitUUID(cuisine.unitUUID);
        // Cleared because the caller has already turned a matching platform SKU into local SKU
        // value UUIDs via setSkuUUIDs.
        manifestTransaction.setProductSKUUUID("");
    }

    /**
     * 获取待处理数量
     */
    public static void startGetNotDealWithCount(Context context) {
        // The reply carries EXTRA_RESULT and EXTRA_NOT_DEAL_WITH_ORDER_COUNT.
        Intent service = new Intent(context, OrderService.class);
        service.setAction(ACTION_GET_NOT_DEAL_WITH_COUNT);
        context.startService(service);
    }

    public static void startConfirm(Context context, int resource, String orderId, int orderType) {
        // handleConfirm sends the resource and order ID to OrderRequest.confirmOrder and replies
        // with EXTRA_RESULT and EXTRA_DESC.
        Intent service = new Intent(context, OrderService.class);
        service.setAction(ACTION_CONFIRM);
        service.putExtra(EXTRA_RESOURCE, resource);
        service.putExtra(EXTRA_ORDER_ID, orderId);
        service.putExtra(EXTRA_ORDER_TYPE, orderType);
        context.startService(service);
    }

    public static void startCancel(Context context, int resource, String orderId, String reason, int orderType) {
        // handleCancel passes resource, order ID and reason to OrderRequest.cancelOrder and
        // replies with EXTRA_RESULT and EXTRA_DESC.
        Intent service = new Intent(context, OrderService.class);
        service.setAction(ACTION_CANCEL);
        service.putExtra(EXTRA_RESOURCE, resource);
        service.putExtra(EXTRA_ORDER_ID, orderId);
        service.putExtra(EXTRA_REASON, reason);
        service.putExtra(EXTRA_ORDER_TYPE, orderType);
        context.startService(service);
    }

    /**
     * 接受退款
     */
    private void handleAgreeRefund(Intent intent) {
        // Same flow as the reject handler: the network-error text remains unless the request runs
        // and fails, in which case it becomes the operation-failed text.
        boolean isSuccess = false;
        String info = "网络错误";
        // result is the EXTRA_RESOURCE value, defaulting to 0, and goes to agreeRefund as the
        // resource argument.
        int result = intent.getIntExtra(EXTRA_RESOURCE, 0);
        String orderId = intent.getStringExtra(EXTRA_ORDER_ID);

        if (NetworkUtils.isNetworkAvailable(this)) {
            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent accountBookAgent = userManager.getCurrentSession();
            if (accountBookAgent != null) {
                String token = accountBookAgent.getUserInfo().getToken();
                String bookUUID = accountBookAgent.getCurrentBookId();
                isSuccess = (new OrderRequest()).agreeRefund(token, bookUUID, result, orderId);
                if (!isSuccess) {
                    info = "操作失败";
                }
            }

        }
        intent.putExtra(EXTRA_RESULT, isSuccess);
        intent.putExtra(EXTRA_DESC, info);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static void startDelivering(Context context, int resource, String orderId, String logisticsCodeType, int orderType) {
        // handleDelivering reads resource, order ID and logistics code type and calls
        // OrderRequest.startDelivering.
        Intent service = new Intent(context, OrderService.class);
        service.setAction(ACTION_DELIVERING);
        service.putExtra(EXTRA_RESOURCE, resource);
        service.putExtra(EXTRA_ORDER_ID, orderId);
        service.putExtra(EXTRA_LOGISTICS_CODE_TYPE, logisticsCodeType);
        service.putExtra(EXTRA_ORDER_TYPE, orderType);
        context.startService(service);
    }

    public static void startDeliveringFinish(Context context, int resource, String orderId, String logisticsCodeType, int orderType) {
        // Handled by handleDeliveringFinish, which calls OrderRequest.finishDelivering with the
        // same three values.
        Intent service = new Intent(context, OrderService.class);
        service.setAction(ACTION_DELIVERING_FINISH);
        service.putExtra(EXTRA_RESOURCE, resource);
        service.putExtra(EXTRA_ORDER_ID, orderId);
        service.putExtra(EXTRA_LOGISTICS_CODE_TYPE, logisticsCodeType);
        service.putExtra(EXTRA_ORDER_TYPE, orderType);
        context.startService(service);
    }

    public static void startDeliveringCancel(Context context, int resource, String orderId, String logisticsCodeType, int orderType) {
        // Handled by handleDeliveringCancel, which calls OrderRequest.cancelDelivering with the
        // same three values.
        Intent service = new Intent(context, OrderService.class);
        service.setAction(ACTION_DELIVERING_CANCEL);
        service.putExtra(EXTRA_RESOURCE, resource);
        service.putExtra(EXTRA_ORDER_ID, orderId);
        service.putExtra(EXTRA_LOGISTICS_CODE_TYPE, logisticsCodeType);
        service.putExtra(EXTRA_ORDER_TYPE, orderType);
        context.startService(service);
    }

    /**
     * 插入外卖的订单
     */
    private void handleInsertManifest(Intent intent) {
        // isSuccess turns true once any order is saved and is not reset afterwards, so it reports
        // whether at least one order went in; it also gates the change notifications and the sync
        // below.
        boolean isSuccess = false;
        String info;
        if (NetworkUtils.isNetworkAvailable(this)) {
            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent accountBookAgent = userManager.getCurrentSession();
            if (accountBookAgent != null) {

                String token = accountBookAgent.getUserInfo().getToken();
                String uuid = accountBookAgent.getCurrentBookId();

                // Orders are fetched here rather than passed in, so each call imports whatever
                // pullCompleteOrders returns at that moment.
                List<OrderManifest> orderManifestList = (new OrderRequest()).pullCompleteOrders(token, uuid);

                //订单为空
                if (orderManifestList == null || orderManifestList.size() == 0) {
                    // Returning here skips the broadcast at the end of the method, so no reply is
                    // sent when there is nothing to import.
                    return;
                }

                ContentResolver contentResolver = getContentResolver();

                //获取所有商品
                List<Cuisine> cuisineList = new ArrayList<>();
                // Local cuisines are loaded once through the provider and reused for every order;
                // if the cursor is null the list stays empty and no transaction is matched.
                Uri uri = ProviderContracts.Products.getAllCuisineUri(getPackageName());
                Cursor cursor = contentResolver.query(uri, null, null, null, null);
                if (cursor != null) {
                    cuisineList = CursorModelParser.parseCuisines(cursor);
                    cursor.close();
                }

                //插入收货人
                Uri contactsUri = ProviderContracts.Contacts.getContactsAddOrUpdateByPhoneUri(getPackageName());

                // Each default starts empty and is set to its fixed account constant the first
                // time its payment branch runs, then reused for later orders in the same call.
                String defaultWeixinAccountUuid = "";
                String defaultAlipayAccountUuid = "";
                String defaultCashAccountUuid = "";

                for (OrderManifest orderManifest : orderManifestList) {

                    String name = orderManifest.manifest.consigneeName;
                    // Example: a consignee of "X(女士)" becomes name "X" with gender 1, "X(先生)"
                    // becomes "X" with gender 0, and a name with neither suffix keeps its whole
                    // text and gender 0.
                    int gender = 0;//性别，默认为0

                    //名字转换
                    if (name.contains("(先生)")) {
                        gender = 0;
                        name = name.substring(0, name.indexOf("(先生)"));
                    } else if (name.contains("(女士)")) {
                        gender = 1;
                        name = name.substring(0, name.indexOf("(女士)"));
                    }

                    String address = orderManifest.manifest.consigneeAddress;
                    String phone = orderManifest.manifest.consigneePhone;

                    Contacts contacts = new Contacts();
                    contacts.setName(name);
                    contacts.setPhone(phone);
                    contacts.setGender(gender);
                    // Each imported consignee is tagged with the single relationship "客户".
                    String[] relationships = {"客户"};
                    contacts.setRelationships(relationships);
                    contacts.address = address;
                    // The URI adds or updates a contact keyed by phone; the last path segment of
                    // the returned URI becomes the buyer UUID, and a null result leaves the buyer
                    // UUID empty.
                    Uri contactsResultUri = contentResolver.insert(contactsUri, ModelValues.toContactsValues(contacts));

                    if (contactsResultUri != null) {
                        String contactUUID = contactsResultUri.getLastPathSegment();
                        orderManifest.manifest.setBuyerUUID(contactUUID);
                    } else {
                        orderManifest.manifest.setBuyerUUID("");
                    }

                    Manifest manifest = orderManifest.manifest;
                    // resource selects which platform bind ID of each cuisine and product item is
                    // compared; it also selects the payment account below.
                    int resource = orderManifest.resource;
                    for (Manifest.ManifestTransaction manifestTransaction : manifest.getManifestTransactions()) {
                        for (Cuisine cuisine : cuisineList) {
                            // A transaction matches when the cuisine's bind ID for this order's
                            // platform equals the product UUID the platform sent.
                            if (cuisine.takeout.getBindID(resource).equals(manifestTransaction.getProductUUID())) {//包含了该菜品

                                // When SKUs are not hidden, the first product item whose bind ID
                                // equals the transaction's SKU UUID supplies its SKU value UUIDs,
                                // in the order of its skuValues.
                                if (!cuisine.isSKUHidden) {//其他类型
                                    for (ProductItem productItem : cuisine.productItems) {
                                        if (productItem.takeout.getBindID(resource).equals(manifestTransaction.getProductSKUUUID())) {//规格项
                                            String[] skuUUIdList = new String[productItem.skuValues.length];
                                            for (int i = 0; i < productItem.skuValues.length; i++) {
                                                skuUUIdList[i] = productItem.skuValues[i].getSkuValueUUID();
                                            }
                                            manifestTransaction.setSkuUUIDs(skuUUIdList);
                                            break;
                                        }
                                    }
                                }

                                // Runs for each matched cuisine whether or not an SKU item
                                // matched, and overwrites the product UUID, so the SKU lookup has
                                // to happen before this call.
                                fillTransactionFromCuisine(manifestTransaction, cuisine);
                            }
                        }
                    }

                    // A new draft per order: its resolveId gives the manifest ID, its secondary
                    // code is the box-fee account and its primary code the delivery-fee account.
                    ManifestDraft draft = new ManifestDraft(accountBookAgent, 1);

                    String manifestId = draft.resolveId();
                    manifest.setId(manifestId);

                    // Only nonzero fees are added; for example boxFee 2 with sendFee 0 gives a
                    // list holding just the box fee.
                    List<Fee> feeList = new ArrayList<>();
                    String boxFeeAccountUUID = draft.getSecondaryCode();
                    String sendFeeAccountUUID = draft.getPrimaryCode();

                    //餐盒费
                    if (orderManifest.boxFee != 0) {
                        Fee boxFee = new Fee();
                        boxFee.accountUUID = boxFeeAccountUUID;
                        boxFee.accountName = "餐盒费";
                        boxFee.amount = orderManifest.boxFee;
                        feeList.add(boxFee);
                    }

                    //配送费
                    if (orderManifest.sendFee != 0) {
                        Fee sendFee = new Fee();
                        sendFee.accountUUID = sendFeeAccountUUID;
                        sendFee.accountName = "配送费";
                        sendFee.amount = orderManifest.sendFee;
                        feeList.add(sendFee);
                    }

                    //折扣
                    if (orderManifest.originalPrice - orderManifest.total > 0d) {
                        // With originalPrice 50 and total 42, a fee of 8 is booked to
                        // COMMISSION_ACCOUNT_QQ; a total equal to or above the original price adds
                        // nothing.
                        Fee deDuctFee = new Fee();
                        deDuctFee.accountUUID = COMMISSION_ACCOUNT_QQ;//佣金
                        deDuctFee.amount = orderManifest.originalPrice - orderManifest.total;
                        feeList.add(deDuctFee);
                    }
                    draft.setFees(feeList);

                    //收款账号
                    if (orderManifest.payType == 1) {
                        // payType 1 pays into ONLINE_ACCOUNT; otherwise an order from resource 1
                        // pays into ALIPAY_ACCOUNT and any other order into CASH_PAYMENT_ACCOUNT,
                        // each set as the draft's single payment.
                        if (TextUtils.isEmpty(defaultWeixinAccountUuid)) {
                            defaultWeixinAccountUuid = ONLINE_ACCOUNT;
                        }
                        draft.setSinglePayment(defaultWeixinAccountUuid);
                    } else if (resource == 1) {
                        if (TextUtils.isEmpty(defaultAlipayAccountUuid)) {
                            defaultAlipayAccountUuid = ALIPAY_ACCOUNT;
                        }
                        draft.setSinglePayment(defaultAlipayAccountUuid);
                    } else {
                        if (TextUtils.isEmpty(defaultCashAccountUuid)) {
                            defaultCashAccountUuid = CASH_PAYMENT_ACCOUNT;
                        }
                        draft.setSinglePayment(defaultCashAccountUuid);
                    }


                    // The manifest and its transaction array are both handed to the draft; the
                    // transactions were already remapped to local products above.
                    draft.setManifest(manifest);

                    List<Manifest.ManifestTransaction> transactionCollection = Arrays.asList(manifest.getManifestTransactions());
                    draft.addTransactions(transactionCollection);

                    // submitPlain returns a Manifest on success; any other result is reported with
                    // the platform's display order ID, and the loop moves on to the next order.
                    Object obj = draft.submitPlain();
                    if (obj instanceof Manifest) {
                        isSuccess = true;
                    } else {
                        ErrorReporter.reportMessage("外卖货单保存失败：" + orderManifest.orderIdView);
                    }

                }//end-for

                if (isSuccess) {
                    // Notifying these URIs makes observers of manifests, inventory and table usage
                    // reload after the import.
                    contentResolver.notifyChange(ProviderContracts.Manifests.getManifestsUri(getPackageName()), null);
                    contentResolver.notifyChange(ProviderContracts.Inventory.getInventoryUri(getPackageName()), null);
                    contentResolver.notifyChange(ProviderContracts.TableUsage.getTableUsageUri(getPackageName()), null);

                    //同步到服务器
                    boolean pushNow = intent.getBooleanExtra(EXTRA_PUSH_NOW, false);
                    if (pushNow) {
                        // syncBook runs only after at least one order was saved and when the
                        // caller asked for pushNow.
                        accountBookAgent.syncBook(uuid);
                    }
                }

                // An empty message goes with the reply whenever a session existed, whether or not
                // any order was saved.
                info = "";

            } else {
                // Reached when the network is up but UserManager has no current session.
                info = "请重新登录";
            }
        } else {
            info = "请检查网络设置";
        }

        //将获取的结果返回给UI
        intent.putExtra(EXTRA_RESULT, isSuccess);
        intent.putExtra(EXTRA_DESC, info);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 退回从第三方平台拉取回来的流水
     */
    private void handleBackManifest(Intent intent) {

        // Returns third-party orders that the server lists, one by one through ManifestService,
        // inside the book's write lock.
        boolean isSuccess = false;
        String info;
        if (NetworkUtils.isNetworkAvailable(this)) {

            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent accountBookAgent = userManager.getCurrentSession();
            if (accountBookAgent != null) {

                String token = accountBookAgent.getUserInfo().getToken();
                String uuid = accountBookAgent.getCurrentBookId();
                List<ManifestInfo> manifestList = (new OrderRequest()).pullBackOrders(token, uuid);

                //订单为空
                if (manifestList == null || manifestList.size() <= 0) {
                    // As in the import handler, returning here skips the reply broadcast when the
                    // server lists nothing.
                    return;
                }

                //使用同步锁
                try {
                    // The write lock keeps the book's data from changing while orders are
                    // returned; the finally block releases it even if a return call throws.
                    accountBookAgent.lockWrite();
                    ManifestService manifestService = accountBookAgent.getCurrentServiceManager().getManifestService();
                    // isSuccess starts true and any nonzero return code turns it false, but the
                    // loop still handles every remaining order; with three orders where only the
                    // second fails, the other two are returned and the reply says false.
                    isSuccess = true;
                    //遍历取回，返回值非0表示失败
                    for (ManifestInfo manifestInfo : manifestList) {
                        int returnCode = manifestService.returnThirdPartyManifest(manifestInfo.thirdPartType, manifestInfo.thirdPartOrderId);
                        if (returnCode != 0) {
                            isSuccess = false;
                        }
                    }

                } finally {
                    accountBookAgent.unlockWrite();
                }

                //取回成功
                if (isSuccess) {
                    // Change notifications go out only when every return code was 0.
                    ContentResolver contentResolver = getContentResolver();
                    contentResolver.notifyChange(ProviderContracts.Manifests.getManifestsUri(getPackageName()), null);
                    contentResolver.notifyChange(ProviderContracts.Inventory.getInventoryUri(getPackageName()), null);
                    contentResolver.notifyChange(ProviderContracts.TableUsage.getTableUsageUri(getPackageName()), null);
                }
            }

            // The message is empty whenever the network was available, including when there was no
            // session.
            info = "";
        } else {
            info = "网络错误";
        }

        //将获取的结果返回给UI
        intent.putExtra(EXTRA_RESULT, isSuccess);
        intent.putExtra(EXTRA_DESC, info);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 拉取完成的订单
     */
    private void handlePullCompleteOrder(Intent intent) {

        boolean isSuccess = false;

        if (NetworkUtils.isNetworkAvailable(this)) {
            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent accountBookAgent = userManager.getCurrentSession();
            if (accountBookAgent != null) {
                String token = accountBookAgent.getUserInfo().getToken();
                String uuid = accountBookAgent.getCurrentBookId();

                // A null list means failure; an empty list still counts as success and is
                // attached. The cast requires the request to return an ArrayList.
                List<OrderManifest> orderManifestList = (new OrderRequest()).pullCompleteOrders(token, uuid);
                if (orderManifestList != null) {
                    isSuccess = true;
                    intent.putParcelableArrayListExtra(EXTRA_MANIFEST, (ArrayList<OrderManifest>) orderManifestList);
                }
            }
        }

        intent.putExtra(EXTRA_RESULT, isSuccess);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }


    /**
     * 根据订单号拉取多个订单
     */
    private void handleQueryOrderById(Intent intent) {
        int resource = intent.getIntExtra(EXTRA_RESOURCE, 0);
        // Reads the copied list written by startQueryOrderById; the resource defaults to 0 when
        // absent.
        ArrayList<String> orderIdList = intent.getStringArrayListExtra(EXTRA_ORDER_ID);

        boolean isSuccess = false;

        if (NetworkUtils.isNetworkAvailable(this)) {
            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent accountBookAgent = userManager.getCurrentSession();
            if (accountBookAgent != null) {
                String token = accountBookAgent.getUserInfo().getToken();
                String uuid = accountBookAgent.getCurrentBookId();

                // The whole ID list goes to the server in one request for the given platform.
                List<OrderManifest> orderManifestList = (new OrderRequest()).queryOrdersByIds(token, uuid, resource, orderIdList);
                if (orderManifestList != null) {
                    isSuccess = true;
                    intent.putParcelableArrayListExtra(EXTRA_ORDER_LIST, (ArrayList<OrderManifest>) orderManifestList);
                } else {
                    // The report includes the list's toString, naming each requested ID.
                    ErrorReporter.reportMessage("查询订单失败: " + orderIdList.toString());
                }
            }
        }

        intent.putExtra(EXTRA_RESULT, isSuccess);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void handleGetNotDealWithCount(Intent intent) {
        // Success here means only that a session existed; the count comes straight from
        // getOrderCount and stays 0 without network or session.
        boolean isSuccess = false;
        int count = 0;
        if (NetworkUtils.isNetworkAvailable(this)) {
            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent accountBookAgent = userManager.getCurrentSession();
            if (accountBookAgent != null) {
                String token = accountBookAgent.getUserInfo().getToken();
                String uuid = accountBookAgent.getCurrentBookId();

                count = (new OrderRequest()).getOrderCount(token, uuid);
                isSuccess = true;
            }
        }

        intent.putExtra(EXTRA_RESULT, isSuccess);
        intent.putExtra(EXTRA_NOT_DEAL_WITH_ORDER_COUNT, count);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void handleDelivering(Intent intent) {
        // The three delivery handlers share this shape: read resource, order ID and logistics code
        // type, call the matching OrderRequest method, and reply with EXTRA_RESULT only.
        boolean isSuccess = false;
        if (NetworkUtils.isNetworkAvailable(this)) {
            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent accountBookAgent = userManager.getCurrentSession();
            if (accountBookAgent != null) {
                String token = accountBookAgent.getUserInfo().getToken();
                String uuid = accountBookAgent.getCurrentBookId();
                int resource = intent.getIntExtra(EXTRA_RESOURCE, 0);
                String orderId = intent.getStringExtra(EXTRA_ORDER_ID);
                String logisticsCodeType = intent.getStringExtra(EXTRA_LOGISTICS_CODE_TYPE);

                isSuccess = (new OrderRequest()).startDelivering(token, uuid, resource, orderId, logisticsCodeType);
            }
        }
        intent.putExtra(EXTRA_RESULT, isSuccess);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void handleDeliveringFinish(Intent intent) {
        boolean isSuccess = false;
        if (NetworkUtils.isNetworkAvailable(this)) {
            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent accountBookAgent = userManager.getCurrentSession();
            if (accountBookAgent != null) {
                String token = accountBookAgent.getUserInfo().getToken();
                String uuid = accountBookAgent.getCurrentBookId();
                int resource = intent.getIntExtra(EXTRA_RESOURCE, 0);
                String orderId = intent.getStringExtra(EXTRA_ORDER_ID);
                String logisticsCodeType = intent.getStringExtra(EXTRA_LOGISTICS_CODE_TYPE);

                isSuccess = (new OrderRequest()).finishDelivering(token, uuid, resource, orderId, logisticsCodeType);
            }
        }
        intent.putExtra(EXTRA_RESULT, isSuccess);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void handleDeliveringCancel(Intent intent) {
        boolean isSuccess = false;
        if (NetworkUtils.isNetworkAvailable(this)) {
            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent accountBookAgent = userManager.getCurrentSession();
            if (accountBookAgent != null) {
                String token = accountBookAgent.getUserInfo().getToken();
                String uuid = accountBookAgent.getCurrentBookId();
                int resource = intent.getIntExtra(EXTRA_RESOURCE, 0);
                String orderId = intent.getStringExtra(EXTRA_ORDER_ID);
                String logisticsCodeType = intent.getStringExtra(EXTRA_LOGISTICS_CODE_TYPE);

                isSuccess = (new OrderRequest()).cancelDelivering(token, uuid, resource, orderId, logisticsCodeType);
            }
        }
        intent.putExtra(EXTRA_RESULT, isSuccess);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 处理查询外卖订单
     */
    private void handleQuery(Intent intent) {
        boolean isSuccess = false;

        if (NetworkUtils.isNetworkAvailable(this)) {

            // Missing extras read as 0 and are passed on unchanged.
            int orderType = intent.getIntExtra(EXTRA_ORDER_TYPE, 0);
            int queryLimit = intent.getIntExtra(EXTRA_QUERY_LIMIT, 0);
            int queryOffset = intent.getIntExtra(EXTRA_QUERY_OFFSET, 0);

            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent accountBookAgent = userManager.getCurrentSession();
            if (accountBookAgent != null) {
                String token = accountBookAgent.getUserInfo().getToken();
                String uuid = accountBookAgent.getCurrentBookId();

                List<OrderManifest> orderManifestList = (new OrderRequest()).queryOrders(token, uuid, orderType, queryLimit, queryOffset);

                // A null list fails the query and is reported below; an empty list succeeds and is
                // attached as is.
                if (orderManifestList != null) {

                    isSuccess = true;

                    // Maps each platform product bind ID to the local cuisine's category UUID, so
                    // order lines can show local categories.
                    Map<String, String> productCategoryMap = new HashMap<>();
                    try {
                        // The read lock covers only the product listing; the lines are rewritten
                        // after it is released, since they need only the finished map.
                        accountBookAgent.lockRead();

                        // Cuisines are read through the product service here, not through the
                        // content provider used by the import handler.
                        List<Cuisine> cuisineList = java.util.Arrays.asList(accountBookAgent.getCurrentServiceManager().getProductService().listCuisines(false, true, new ProductCondition()));

                        //按平台1和平台2的绑定ID记录商品分类
                        for (Cuisine cuisine : cuisineList) {
                            // Bind IDs of platforms 1 and 2 share one map, so if two cuisines use
                            // the same bind ID the later one in the list wins.
                            String productUUID = cuisine.takeout.getBindID(1);
                            if (!TextUtils.isEmpty(productUUID)) {
                                productCategoryMap.put(productUUID, cuisine.categoryUUID);
                            }

                            productUUID = cuisine.takeout.getBindID(2);
                            if (!TextUtils.isEmpty(productUUID)) {
                                productCategoryMap.put(productUUID, cuisine.categoryUUID);
                            }

                        }
                    } finally {
                        accountBookAgent.unlockRead();
                    }
                    //替换商品的分类UUID
                    for (OrderManifest orderManifest : orderManifestList) {
                        for (Manifest.ManifestTransaction manifestTransaction : orderManifest.manifest.manifestTransactions) {
                            // A line whose product UUID has no mapping, or maps to an empty
                            // category, keeps the category UUID the platform sent.
                            String categoryUUID = productCategoryMap.get(manifestTransaction.productUUID);
                            if (!TextUtils.isEmpty(categoryUUID)) {
                                manifestTransaction.productCategoryUUID = categoryUUID;
                            }
                        }
                    }

                    // The cast requires queryOrders to return an ArrayList; the lines attached
                    // here already carry the rewritten categories.
                    intent.putParcelableArrayListExtra(EXTRA_MANIFEST, (ArrayList<OrderManifest>) orderManifestList);

                } else {
                    ErrorReporter.reportMessage("拉取外卖订单失败 orderManifestList = null");
                }
            }
        }

        intent.putExtra(EXTRA_RESULT, isSuccess);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 接受订单
     */
    private void handleConfirm(Intent intent) {
        boolean isSuccess = false;
        // The network-error text remains unless confirmOrder runs and returns false, which
        // switches it to the order-not-accepted text.
        String info = "网络错误";
        if (NetworkUtils.isNetworkAvailable(this)) {
            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent accountBookAgent = userManager.getCurrentSession();
            if (accountBookAgent != null) {
                String token = accountBookAgent.getUserInfo().getToken();
                String uuid = accountBookAgent.getCurrentBookId();
                // Resource defaults to 0 when absent and goes to confirmOrder with the order ID.
                int resouce = intent.getIntExtra(EXTRA_RESOURCE, 0);
                String orderId = intent.getStringExtra(EXTRA_ORDER_ID);
                isSuccess = (new OrderRequest()).confirmOrder(token, uuid, resouce, orderId);
                if (!isSuccess) {
                    info = "接单失败";
                }
            }
        }

        intent.putExtra(EXTRA_RESULT, isSuccess);
        intent.putExtra(EXTRA_DESC, info);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 取消订单
     */
    private void handleCancel(Intent intent) {
        boolean isSuccess = false;
        // info is the cancel-failed text only when cancelOrder returns false; each other path puts
        // the network-error text on the reply.
        String info;
        if (NetworkUtils.isNetworkAvailable(this)) {
            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent accountBookAgent = userManager.getCurrentSession();
            if (accountBookAgent != null) {
                String token = accountBookAgent.getUserInfo().getToken();
                String uuid = accountBookAgent.getCurrentBookId();
                int resource = intent.getIntExtra(EXTRA_RESOURCE, 0);
                String orderId = intent.getStringExtra(EXTRA_ORDER_ID);
                String reason = intent.getStringExtra(EXTRA_REASON);
                isSuccess = (new OrderRequest()).cancelOrder(token, uuid, resource, orderId, reason);
                if (!isSuccess) {
                    info = "取消失败";
                } else {
                    info = "网络错误";
                }
            } else {
                info = "网络错误";
            }
        } else {
            info = "网络错误";
        }

        intent.putExtra(EXTRA_RESULT, isSuccess);
        intent.putExtra(EXTRA_DESC, info);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so handlers
     * may block on network and provider calls. Actions are compared ignoring case; a null or
     * unrecognised action matches no branch and the intent is dropped with no reply.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_QUERY.equalsIgnoreCase(action)) {
            handleQuery(intent);
        } else if (ACTION_CONFIRM.equalsIgnoreCase(action)) {
            handleConfirm(intent);
        } else if (ACTION_CANCEL.equalsIgnoreCase(action)) {
            handleCancel(intent);
        } else if (ACTION_DELIVERING.equalsIgnoreCase(action)) {
            handleDelivering(intent);
        } else if (ACTION_DELIVERING_FINISH.equalsIgnoreCase(action)) {
            handleDeliveringFinish(intent);
        } else if (ACTION_DELIVERING_CANCEL.equalsIgnoreCase(action)) {
            handleDeliveringCancel(intent);
        } else if (ACTION_GET_NOT_DEAL_WITH_COUNT.equalsIgnoreCase(action)) {
            handleGetNotDealWithCount(intent);
        } else if (ACTION_PULL_COMPLETE_ORDER.equalsIgnoreCase(action)) {
            handlePullCompleteOrder(intent);
        } else if (ACTION_QUERY_ORDERS.equalsIgnoreCase(action)) {
            handleQueryOrderById(intent);
        } else if (ACTION_INSERT_MANIFEST.equalsIgnoreCase(action)) {
            handleInsertManifest(intent);
        } else if (ACTION_BACK_MANIFEST.equalsIgnoreCase(action)) {
            handleBackManifest(intent);
        } else if (ACTION_AGREE_REFUND.equalsIgnoreCase(action)) {
            handleAgreeRefund(intent);
        } else if (ACTION_REJECT_REFUND.equalsIgnoreCase(action)) {
            handleRejectRefund(intent);
        }

    }

}
