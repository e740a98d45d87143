/*
 * Routes manifest-related content URIs to the manifest service. Queries return MatrixCursors whose
 * cells hold JSON-serialized manifests, card data or count manifests, or single flags and numbers.
 * Update, delete and insert run service operations and turn their status codes into provider
 * results. Most service calls report success with 0, which update and delete map to 1. A success
 * then notifies the affected URIs, records one pending change through ChangeCounter and, on some
 * paths, posts an empty Manifest on the default EventBus. Operator display names are looked up
 * through the permission service and cached per instance in operatorNames, which
 * buildManifestCursor and the count-manifest query share.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.SKUService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.AccountTransaction;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.CountManifest;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.cursor.ChangeCounter;
import com.melvaren.lib.modservice.cursor.SqlArgs;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * 单据的provider
 */
public class ManifestProvider extends BaseServiceProvider {

    /**
     * Every entry point dispatches on this matcher, so the codes registered in the constructor are
     * the contract between callers and the switch statements below.
     */
    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Maps operator id to display name; getOperatorName fills it lazily, it lasts for the life of
     * the provider, and its entries are never removed.
     */
    private SparseArray<String> operatorNames = new SparseArray<>();

    public ManifestProvider(Context context, String packageName) {
        super(context);

        //单据
        //参见{@link ProviderContracts.Manifests}
        uriMatcher.addURI(packageName, "manifests", 1);
        // Code 1 is also registered for manifests/# at the end, so the bare list path and a paged
        // path reach the same branch.
        uriMatcher.addURI(packageName, "stash/manifests", 18);
        uriMatcher.addURI(packageName, "stash/manifest/count", 20);
        uriMatcher.addURI(packageName, "stash/manifest/*", 19);
        uriMatcher.addURI(packageName, "preInsert/manifests", 21);
        uriMatcher.addURI(packageName, "preInsert/manifest/*", 22);
        uriMatcher.addURI(packageName, "manifest/arAp/*", 8);
        uriMatcher.addURI(packageName, "manifest/return", 4);
        uriMatcher.addURI(packageName, "manifest/extraIncomeExpense", 9);
        uriMatcher.addURI(packageName, "manifest/accountTransaction", 17);

        //参见{@link ProviderContracts.Manifests}
        uriMatcher.addURI(packageName, "manifests/ap/*", 5);
        uriMatcher.addURI(packageName, "manifests/ar/*", 6);
        uriMatcher.addURI(packageName, "manifest/manifest/arAp", 7);

        uriMatcher.addURI(packageName, "manifest/allCardManifest", 10);
        uriMatcher.addURI(packageName, "manifest/allCardManifest/*", 11);
        uriMatcher.addURI(packageName, "manifest/cardBalance", 12);
        uriMatcher.addURI(packageName, "manifest/cardBalance/*", 13);
        uriMatcher.addURI(packageName, "manifest/refundStoredValueCard", 14);
        uriMatcher.addURI(packageName, "manifest/countManifest/*", 16);

        // Added after the literal manifest/... entries for the same ordering reason; registering
        // it earlier would send paths such as manifest/return or manifest/cardBalance to the
        // detail lookup.
        uriMatcher.addURI(packageName, "manifest/*", 2);

        //获取联系人名字
        uriMatcher.addURI(packageName, "manifest/name/*", 3);

        //参见{@link ProviderContracts.Manifests}
        uriMatcher.addURI(packageName, "manifests/#", 1);  //查询单据的路径为manifests/{#}
    }

    @NonNull
    private MatrixCursor buildManifestCursor(ServiceManager manager, Manifest[] manifests) {
        // Always has the manifest column, so a null array still yields a typed cursor with zero
        // rows.
        String[] columnNames = new String[]{"manifest"};
        MatrixCursor cursor = new MatrixCursor(columnNames);
        if (manifests != null) {
            for (Manifest manifest : manifests) {
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                // The operator name is set on the model before serializing, so the JSON carries a
                // readable name as well as the id.
                manifest.setOperator(getOperatorName(manager, manifest.getOperatorId()));
                Manifest[] returnManifests = manifest.returnManifests;  //查询退货单时会出现
                if(returnManifests != null && returnManifests.length > 0){
                    for(Manifest returnManifest : returnManifests){
                       // Nested return manifests are serialized inside their parent's JSON, so
                       // their operator names are filled too.
                       returnManifest.setOperator(getOperatorName(manager, returnManifest.getOperatorId()));
                    }
                }
                // One row per manifest, in array order.
                rowBuilder.add(JSONObject.toJSONString(manifest));
            }
        }

        return cursor;
    }

    private String getOperatorName(ServiceManager manager, int operatorId) {

        String name;
        // Id 0 means no operator; it resolves to an empty string without touching the cache or the
        // permission service.
        if (operatorId == 0) {
            name = "";
        }
        else {
            name = operatorNames.get(operatorId);

            // On a cache miss, the member lookup falls back from remarks to nickname to phone to
            // user id and takes the first non-empty value.
            if (TextUtils.isEmpty(name)) {
                BookMember member = manager.getPermissionService().findMember(String.valueOf(operatorId));
                if (member != null) {
                    name = member.getRemarks();
                    if (TextUtils.isEmpty(name)) {
                        name = member.getNickname();
                        if (TextUtils.isEmpty(name)) {
                            name = member.getPhone();
                            if (TextUtils.isEmpty(name)) {
                                name = member.getUserId();
                            }
                        }
                    }
                }
                // Only non-empty names are cached, so an unresolved member is looked up again on
                // every call.
                if (!TextUtils.isEmpty(name)) {
                    operatorNames.put(operatorId, name);
                }
            }
        }

        return name;
    }

    @Override
    public int match(Uri uri) {
        return uriMatcher.match(uri);
    }

    @Override
    protected int updateInternal(ServiceManager manager, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;
        if (manager == null) {
            return result;
        }

        ManifestService manifestService = manager.getManifestService();  //单据service

        switch (uriMatcher.match(uri)) {

            //修改额外收支
            case 9: {
                // The default cash account is one side of every transfer built here; the other
                // side comes from values.
                final String defAccountUuid = manifestService.getDefaultCashAccountUuid();
                String fromAccountUuid;
                String toAccountUuid;

                //资金id
                String id;
                if (values.containsKey("id")) {
                    id = values.getAsString("id");
                }
                else {
                    // Every field is required on update: a missing id, type, account, time, amount
                    // or remark returns -1 before the service is called.
                    return -1;
                }

                //资金类型
                int type;
                if (values.containsKey("type")) {
                    type = values.getAsInteger("type");
                }
                else {
                    return -1;
                }

                //收支(账户间资金交易)
                if (type == 22
                        && values.containsKey("toAccountUUID")) {  //转入
                    //转出账户
                    fromAccountUuid = defAccountUuid;
                    //转入账户
                    toAccountUuid = values.getAsString("toAccountUUID");
                }
                //收支(账户间资金交易)
                else if (type == 21
                        && values.containsKey("fromAccountUUID")) {  //转入
                    //转出账户
                    fromAccountUuid = values.getAsString("fromAccountUUID");
                    //转入账户
                    toAccountUuid = defAccountUuid;
                }
                else {
                    // Type 22 needs toAccountUUID and moves money from the default account into
                    // it. Type 21 needs fromAccountUUID and moves money from it into the default
                    // account. Any other combination returns -1.
                    return -1;
                }

                //交易时间
                long operateTime;
                if (values.containsKey("operateTime")) {
                    operateTime = values.getAsLong("operateTime");
                }
                else {
                    return -1;
                }

                //交易金额
                double amount;
                if (values.containsKey("amount")) {
                    amount = values.getAsDouble("amount");
                }
                else {
                    return -1;
                }

                //备注
                String remark;
                if (values.containsKey("remark")) {
                    remark = values.getAsString("remark");
                }
                else {
                    return -1;
                }

                //操作者ID
                int operatorId = 0;
                if(manager.getCurrentMember() != null){
                    // The current member's user id is parsed as an int operator id; with no
                    // current member the id stays 0, which getOperatorName later shows as an empty
                    // name.
                    operatorId = Integer.parseInt(manager.getCurrentMember().getUserId());  //获取用户id
                }

                result = manifestService.updateIncomeExpenses2(id, type, amount, operateTime, fromAccountUuid, toAccountUuid, operatorId, remark);  //修改资金交易

                // Service status 0 means success and becomes 1, the count reported to the caller;
                // observers of the manifests and account transaction URIs are then notified.
                if (result == 0) {
                    result = 1;
                    context.getContentResolver().notifyChange(ProviderContracts.Manifests.getManifestsUri(packageName), null);  //通知
                    context.getContentResolver().notifyChange(ProviderContracts.Manifests.getAccountTransactionUri(packageName), null);  //通知
                    ChangeCounter.addPendingChange(1);
                    // The posted Manifest is empty and serves only as a change signal for EventBus
                    // subscribers.
                    EventBus.getDefault().post(new Manifest());
                }
                else {
                    //修改失败时交由父类处理
                    result = super.updateInternal(manager, uri, values, selection, selectionArgs);
                }
            }
            break;

            case 14: {  //会员储值卡退卡

                // Missing keys are not rejected here: they default to empty UUIDs and a zero
                // balance, and the service is called anyway. The keys must use the exact casing
                // customerUUid and paymentAccountUUid.
                String customerUuid = "";
                String paymentAccountUuid = "";
                double cardBalance = 0.00;

                //会员UUID
                if (values.containsKey("customerUUid")) {
                    customerUuid = values.getAsString("customerUUid");
                }
                //支付账户UUID
                if (values.containsKey("paymentAccountUUid")) {
                    paymentAccountUuid = values.getAsString("paymentAccountUUid");
                }
                //卡余额
                if (values.containsKey("amount")) {
                    cardBalance = values.getAsDouble("amount");
                }
                result = manifestService.refundStoredValueCard2(customerUuid, paymentAccountUuid, cardBalance);
                // A nonzero status is returned unchanged and nothing is notified.
                if (result == 0) {
                    result = 1;

                    ContentResolver resolver = context.getContentResolver();

                    // These URIs are built from context.getPackageName(), while the other branches
                    // use the packageName field.
                    resolver.notifyChange(ProviderContracts.Manifests.getAllCardManifestUri(context.getPackageName()), null);  //通知
                    resolver.notifyChange(ProviderContracts.Manifests.getCardBalanceUri(context.getPackageName()), null);  //通知

                    ChangeCounter.addPendingChange(1);
                }
            }
            break;

            default:
                // Codes without a branch here are handed to the base provider.
                result = super.updateInternal(manager, uri, values, selection, selectionArgs);
                break;
        }

        return result;
    }

    /**
     * 删除单据:删除单据时，用此单据的id来删除
     */
    @Override
    protected int deleteInternal(ServiceManager manager, Uri uri, String selection, String[] selectionArgs) {
        // Returned unchanged when the id or stash id is empty, which lets the caller tell a
        // missing key from a service status.
        int result = -1002;
        ManifestService manifestService = manager.getManifestService();

        switch (uriMatcher.match(uri)) {
            //删除单据
            case 1: {
                // The selection is expected to carry id and type keys; type is parsed from its
                // string form.
                org.json.JSONObject json = SqlArgs.bindColumnValues(selection, selectionArgs);
                String manifestUuid = json.optString("id");  //单据id
                int type = Integer.valueOf(json.optString("type"));

                if (!TextUtils.isEmpty(manifestUuid)) {
                    // Success 0 becomes 1, and any other status is returned as the service gave
                    // it; the notifications below run either way.
                    result = manifestService.deleteManifest2(type, manifestUuid);
                    if(result == 0){
                        result = 1;
                    }
                    context.getContentResolver().notifyChange(ProviderContracts.Manifests.getManifestsUri(packageName), null);  //通知
                    // Deleting a manifest is followed by notifying the inventory and account
                    // transaction observers as well as the manifest list.
                    context.getContentResolver().notifyChange(ProviderContracts.Inventory.getInventoryUri(packageName), null);  //通知
                    context.getContentResolver().notifyChange(ProviderContracts.Manifests.getAccountTransactionUri(packageName), null);  //通知
                    ChangeCounter.addPendingChange(1);
                    EventBus.getDefault().post(new Manifest());
                }
            }
            break;

            //删除挂单
            case 19: {
                // The stash id is the last path segment of stash/manifest/{id}.
                String stashId = uri.getLastPathSegment();
                if (!TextUtils.isEmpty(stashId)) {
                    result = manifestService.deletePreInsertManifest2(stashId);
                    if(result == 0){
                        result = 1;
                    }
                    //通知
                    context.getContentResolver().notifyChange(ProviderContracts.Manifests.getManifestsUri(packageName), null);  //通知
                    // Deleting a stash also notifies table usage observers.
                    context.getContentResolver().notifyChange(ProviderContracts.TableUsage.getTableUsageUri(packageName), null);  //通知
                    ChangeCounter.addPendingChange(1);
                }
            }
            break;

            default:
                // Unhandled codes report zero rows deleted.
                result = 0;
                break;
        }

        return result;
    }

    /**
     * 查询单据
     * 查询单据的路径为manifests/{#}
     * 返回当前搜索条件下第{#}页的单据集合
     */
    @Override
    public Cursor queryInternal(ServiceManager manager, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Column-less fallback cursor, used by unhandled codes and by lookups that find nothing.
        MatrixCursor cursor = new MatrixCursor(new String[] {});

        if (manager == null) {
            // Here the empty cursor observes the request URI itself, not the manifests URI used at
            // the end.
            cursor.setNotificationUri(context.getContentResolver(), uri);
            return cursor;
        }

        ManifestService manifestService = manager.getManifestService();  //单据接口

        int uriMatcherCode = uriMatcher.match(uri);  //读规则
        switch (uriMatcherCode) {
            case 1: {
                String pageStr = uri.getLastPathSegment();
                Manifest[] manifests = null;

                // A bare manifests path has the last segment "manifests", which is not all digits,
                // so manifests stays null and an empty manifest cursor is returned.
                if (TextUtils.isDigitsOnly(pageStr)) {
                    int page = Integer.parseInt(pageStr);
                    ManifestCondition condition = new ManifestCondition();
                    // Fixed page size: page 3 asks the service for the third page of 10 under the
                    // condition.
                    int pageSize = 10;
                    if (selection == null) {
                        manifests = manifestService.getAllManifests(page, pageSize, condition);  //查询所有
                    }
                    else {
                        // When any selection is given, only selectionArgs[0] is read, as a JSON
                        // ManifestCondition; the selection text itself is ignored.
                        condition = JSON.parseObject(selectionArgs[0], ManifestCondition.class);
                        manifests = manifestService.getAllManifests(page, pageSize, condition);  //查询jsonStr = selectionArgs[0]的条件对应的单据，需要提取jsonStr中的参数
                    }
                }
                cursor = buildManifestCursor(manager, manifests);
            }
            break;

            //根据单据UUID查询单据详情
            case 2: {

                String manifestUuid = uri.getLastPathSegment();  //查询单据详情时，uri的最后路径为{uuid}

                Manifest manifest = manifestService.getManifest(manifestUuid);  //查询单据详情
                if (manifest != null) {
                    // A manifest whose id differs from the requested UUID yields an empty typed
                    // cursor rather than the wrong record.
                    cursor = buildManifestCursor(manager, manifestUuid.equals(manifest.getId()) ? new Manifest[]{manifest} : null);
                }
                else {
                    // Returns without a notification URI, unlike the branches that break.
                    return cursor;
                }
            }
            break;

            //应付单
            case 5: {
                String contactUuid = uri.getLastPathSegment();
                Manifest[] arapManifests = null;
                // An empty contact segment skips the service and yields an empty manifest cursor.
                if (!TextUtils.isEmpty(contactUuid)) {
                    arapManifests = manifestService.getAccountPayableManifests(contactUuid);
                }
                cursor = buildManifestCursor(manager, arapManifests);
            }
            break;

            //应收单
            case 6: {
                String contactUuid = uri.getLastPathSegment();
                Manifest[] arapManifests = null;
                if (!TextUtils.isEmpty(contactUuid)) {
                    arapManifests = manifestService.getAccountReceivableManifests(contactUuid);
                }
                cursor = buildManifestCursor(manager, arapManifests);
            }
            break;

            case 10: {  //会员储值卡列表
                // The whole list is serialized into one cell, so callers read a single row and
                // parse the JSON array themselves.
                String cardManifests_json = JSONObject.toJSONString(manifestService.getAllCardManifests());

                String[] columnNames = new String[]{"cardManifest"};
                cursor = new MatrixCursor(columnNames);
                cursor.newRow().add(cardManifests_json);
            }
            break;

            case 11: {  //会员储值卡明细

                String contactUuid = uri.getLastPathSegment();

                String cardManifest_json = JSONObject.toJSONString(manifestService.getCardManifests(contactUuid));

                String[] columnNames = new String[]{"cardManifest"};
                cursor = new MatrixCursor(columnNames);
                cursor.newRow().add(cardManifest_json);
            }
            break;

            case 16: {  //根据盘点单UUID查询盘点单详情

                String manifestUuid = uri.getLastPathSegment();
                CountManifest countManifest = manifestService.getCountManifest(manifestUuid);
                if (countManifest == null) {  // the list reload after a count asks for a page offset, which names no count
                    break;
                }
                // The name comes from the same operator cache as manifest operators.
                countManifest.operator = getOperatorName(manager, countManifest.operatorID);

                //根据商品sku,查询规格组合名称
                final CountingTransaction[] countingTransactions = countManifest.countingTransactions;
                // Null transactions count as zero, so the SKU naming loop is skipped.
                int len = (countingTransactions == null ? 0 : countingTransactions.length);
                if (len > 0) {
                    SKUService skuService = manager.getSkuService();
                    for (CountingTransaction transaction : countingTransactions) {
                        String obligatSkuValue;
                        final SKUValue[] skuValues = skuService.findGoodsSku(transaction.productSKUUUID).getSkuValues();
                        len = skuValues.length;
                        if (len > 0) {
                            obligatSkuValue = "";
                            for (int i = 0; i < skuValues.length; i++) {
                                SKUValue skuValue = skuValues[i];
                                obligatSkuValue = obligatSkuValue + "-" + skuValue.getSkuValue();
                            }
                            // Same dash joining as elsewhere: values "Red" and "L" give "Red-L".
                            // When a SKU has no values, productSkuValue is left as it was.
                            transaction.productSkuValue = obligatSkuValue.substring(1);
                        }
                    }
                }

                // 创建countManifest相关的MatrixCursor
                String[] columnNames = new String[]{"countManifest"};
                cursor = new MatrixCursor(columnNames);
                // The count manifest is wrapped in a one-element array, so the cell holds a JSON
                // array rather than an object.
                cursor.newRow().add(JSON.toJSONString(new CountManifest[]{countManifest}));
            }
            break;

            //账户间资金交易
            case 17: {

                org.json.JSONObject json = SqlArgs.bindColumnValues(selection, selectionArgs);

                //分页查询页码
                int offset = json.optInt("offset");

                //账户UUID
                String accountUuid = json.optString("accountUUID");

                Double inAmount = 0.0;
                Double outAmount = 0.0;
                ArrayList<AccountTransaction> transactionList = new ArrayList<>();
                // The page size is 10 per offset; the service fills transactionList, and its
                // status decides whether a row is produced.
                int page_size = 10;

                //分页查询
                int result = manifestService.getManifestPayByAccount(offset, page_size, accountUuid, inAmount, outAmount, transactionList);

                String[] columnNames = new String[]{"inAmount", "outAmount", "accountTransaction"};
                // On a nonzero status the column-less empty cursor is kept, so callers see neither
                // columns nor rows.
                if (result == 0) {
                    cursor = new MatrixCursor(columnNames);
                    MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                    rowBuilder.add(inAmount);
                    rowBuilder.add(outAmount);
                    rowBuilder.add(JSON.toJSONString(transactionList));
                }
            }
            break;

            //查询待保存的独立单据
            case 18: {
                org.json.JSONObject json = SqlArgs.bindColumnValues(selection, selectionArgs);
                int offset = json.optInt("offset");  //分页查询页码
                String conditionJson = json.optString("manifestCondition");

                int page_size = 10;
                Manifest[] manifests = null;
                ManifestCondition condition = new ManifestCondition();
                // An empty or absent condition string keeps the default ManifestCondition.
                if (!TextUtils.isEmpty(conditionJson)) {
                    condition = JSON.parseObject(conditionJson, ManifestCondition.class);
                }
                manifests = manifestService.getStashManifests(offset, page_size, condition);  //需要提取conditionJson中的参数

                cursor = buildManifestCursor(manager, manifests);
            }
            break;

            //根据单据UUID查询预插入单据
            case 22: {
                String manifestUuid = uri.getLastPathSegment();  //查询预插入单据详情时，uri的最后路径为{uuid}

                Manifest manifest = manifestService.getPreInsertManifest(manifestUuid);  //查询预插入单据详情
                Manifest.ManifestTransaction[] transactions = manifest.getManifestTransactions();
                if(transactions != null && transactions.length > 0){
                    SKUService skuService = manager.getSkuService();
                    for (Manifest.ManifestTransaction transaction : transactions) {
                        // Each transaction receives its SKU values, so the serialized manifest
                        // includes the spec breakdown.
                        transaction.setSkuValues(skuService.findGoodsSku(transaction.getProductSKUUUID()).getSkuValues());
                    }
                }

                // Returns directly, skipping the notification URI set at the end of the method.
                return buildManifestCursor(manager, new Manifest[]{manifest});
            }

            //根据筛选条件查询预插入单据
            case 21: {
                org.json.JSONObject json = SqlArgs.bindColumnValues(selection, selectionArgs);
                int offset = json.optInt("offset");  //分页查询页码
                // Passed as the second argument of getPreInsertManifests, in the position where
                // the stash query passes its page size.
                int better = -1;
                String conditionJson = json.optString("manifestCondition");

                Manifest[] manifests = null;
                ManifestCondition condition = new ManifestCondition();
                if (!TextUtils.isEmpty(conditionJson)) {
                    condition = JSON.parseObject(conditionJson, ManifestCondition.class);
                }
                manifests = manifestService.getPreInsertManifests(offset, better, condition);
                cursor = buildManifestCursor(manager, manifests);
            }
            break;

            //挂单数量
            case 20: {
                // The stash count is requested with this flag off, and the count becomes the only
                // cell.
                boolean containsCountManifest = false;

                int result = manifestService.getStashManifestCount(containsCountManifest);
                String[] columnNames = new String[]{"stashManifestCount"};
                cursor = new MatrixCursor(columnNames);
                cursor.newRow().add(result);
                break;
            }

            case 12: {  //查询会员账户卡余额列表
                String balanceManifests_json = JSONObject.toJSONString(manifestService.getAllCardBalances());

                String[] columnNames = new String[]{"cardBalance"};
                cursor = new MatrixCursor(columnNames);
                cursor.newRow().add(balanceManifests_json);
            }
            break;

            case 13: {  //查询会员账户卡余额
                String contactUuid = uri.getLastPathSegment();

                double balanceManifest = manifestService.getStoredValueCardBalance(contactUuid);
                String[] columnNames = new String[]{"cardBalance"};
                cursor = new MatrixCursor(columnNames);
                // The balance is stored as its String.valueOf text; for example, 12.5 becomes
                // "12.5".
                cursor.newRow().add(String.valueOf(balanceManifest));
            }
            break;

            case 8: {

                String manifestInfo = uri.getLastPathSegment();
                // The last segment packs the uuid and type separated by a pipe, so "abc|3" gives
                // uuid "abc" and type 3.
                String uuid = manifestInfo.split("\\|")[0];
                int type = Integer.valueOf(manifestInfo.split("\\|")[1]);
                boolean isAlreadyArAp = manifestService.isManifestAlreadyARAP2(uuid, type);

                String[] columnNames = new String[]{"isAlreadyArAp"};
                cursor = new MatrixCursor(columnNames);
                cursor.newRow().add(isAlreadyArAp);
                // Returns without a notification URI.
                return cursor;
            }

            case 3:  //获取联系人名字(客户or供应商)
            case 7:    //应收应付单
            case 4:   //退货单
            // These codes are registered but return the column-less empty cursor here.
            default: {
                break;
            }
        }

        // Every branch that ends with break observes only the manifests URI.
        Uri notifyUri = ProviderContracts.Manifests.getManifestsUri(packageName);  //通知
        cursor.setNotificationUri(context.getContentResolver(), notifyUri);

        return cursor;
    }

    /**
     * 添加单据
     */
    @Override
    public Uri insertInternal(ServiceManager manager, Uri uri, ContentValues values) {

        // Without a manager no insert happens and null is returned.
        if (manager == null) {
            return null;
        }

        ManifestService manifestService = manager.getManifestService();

        Uri resultUri = null;

        switch (uriMatcher.match(uri)) {
            //保存单据
            case 1: {

                // Saving through this path does nothing and returns null.
                return null;
            }

            //单据退货
            case 4:
            {
                // Missing keys default to type 0 and an empty id.
                int type = values.containsKey("type")?values.getAsInteger("type"):0;
                String id = values.containsKey("id")?values.getAsString("id"):"";

                int result = manifestService.returnManifestWithNewId(type,id);
                // Manifests observers are notified even when the return fails; only a non-negative
                // result counts as a change and yields a URI.
                context.getContentResolver().notifyChange(ProviderContracts.Manifests.getManifestsUri(packageName), null);  //通知
                if(result >= 0){
                    ChangeCounter.addPendingChange(1);
                    resultUri = ProviderContracts.Manifests.getManifestsUri(packageName);
                }
            }
            break;

            //账户间资金交易
            case 9: {

                final String defAccountUuid = manifestService.getDefaultCashAccountUuid();
                String fromAccountUuid;
                String toAccountUuid;

                // Unlike the update path, missing fields here default to zero or empty values, and
                // only the type and account keys can reject the request.
                int type = values.containsKey("type") ? values.getAsInteger("type") : 0;

                //收支(账户间资金交易)
                if (type == 22
                        && values.containsKey("toAccountUUID")) {  //转入
                    //转出账户
                    fromAccountUuid = defAccountUuid;
                    //转入账户
                    toAccountUuid = values.getAsString("toAccountUUID");
                }
                //收支(账户间资金交易)
                else if (type == 21
                        && values.containsKey("fromAccountUUID")) {  //转入
                    //转出账户
                    fromAccountUuid = values.getAsString("fromAccountUUID");
                    //转入账户
                    toAccountUuid = defAccountUuid;
                }
                else {
                    // Returns null when the type is not 21 or 22 or the matching account key is
                    // absent.
                    return null;
                }

                //交易时间
                long operateTime = values.containsKey("operateTime") ? values.getAsLong("operateTime") : 0;

                //交易金额
                double amount = values.containsKey("amount") ? values.getAsDouble("amount") : 0;

                //备注
                String remark = values.containsKey("remark") ? values.getAsString("remark") : "";

                //操作者ID
                int operatorId_v12 = 0;
                if(manager.getCurrentMember() != null){
                    operatorId_v12 = Integer.parseInt(manager.getCurrentMember().getUserId());  //获取用户id
                }

                // Same status convention as update: 0 is success.
                int result = manifestService.addIncomeExpenses(type, amount, operateTime, fromAccountUuid, toAccountUuid, operatorId_v12, remark);  //新增资金交易

                if (result == 0) {
                    ChangeCounter.addPendingChange(1);
                    context.getContentResolver().notifyChange(ProviderContracts.Manifests.getManifestsUri(packageName), null);  //通知
                    context.getContentResolver().notifyChange(ProviderContracts.Manifests.getAccountTransactionUri(packageName), null);  //通知
                    // 投递单据事件, 打开着的账本页据此刷新余额
                    EventBus.getDefault().post(new Manifest());

                    // On success the caller gets the extra income and expense URI; otherwise
                    // resultUri stays null.
                    resultUri = ProviderContracts.Manifests.getExtraIncomeExpenseUri(packageName);
                }
            }
            break;

            default:
                // Unhandled codes insert nothing.
                return null;
        }

        return resultUri;
    }
}
