/*
 * Serves the account URIs of one authority by sending each request, through a UriMatcher filled in
 * the constructor, to the AccountService of the current ServiceManager. Queries turn Account
 * objects into MatrixCursor rows: either one column per field in a fixed order, or a single
 * "Account" column holding the whole array as JSON. Writes count a service return code of 0 as
 * success, then report 1 or a URI and call notifyChange on the affected contract URIs; balance
 * changes also post a Manifest on the EventBus. Session lookup and locking are done by
 * BaseServiceProvider before any *Internal method here runs.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.melvaren.lib.modcore.AccountService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Account;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.cursor.SqlArgs;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AccountProvider extends BaseServiceProvider {

    /**
     * These codes are what the UriMatcher returns and what every *Internal switch branches on, so
     * they must stay distinct and must not equal UriMatcher.NO_MATCH (-1).
     */
    private final int codeAccount = 0;
    private final int codeAccountUuid = 1;
    private final int codeModifyBeginBalance = 2;
    private final int codeTransfer = 3;

    private final int codeAddCashSubAccount = 4;
    private final int codeExtraIncome = 5;
    private final int codeExtraExpense = 6;
    private final int codeCoupon = 7;

    /**
     * Filled once in the constructor and only read afterwards, by match and by deleteInternal.
     */
    private UriMatcher uriMatcher;

    public AccountProvider(Context context, String authority) {
        super(context);
        //用UriMather解读Uri
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Plain "account" is the list or edit target; query, update and insert each treat this
        // code differently.
        uriMatcher.addURI(authority, "account", codeAccount);
        // UriMatcher splits the pattern with String.split("/"), which drops trailing empty tokens,
        // so the trailing slash here does not change which URIs match.
        uriMatcher.addURI(authority, "account/transferAccount/", codeTransfer);
        uriMatcher.addURI(authority, "account/modifyAccountBeginBalance/", codeModifyBeginBalance);

        uriMatcher.addURI(authority, "account/addCashSubAccount", codeAddCashSubAccount);
        uriMatcher.addURI(authority, "account/coupon", codeCoupon);
        uriMatcher.addURI(authority, "account/extraIncome", codeExtraIncome);
        uriMatcher.addURI(authority, "account/extraExpense", codeExtraExpense);
        uriMatcher.addURI(authority, "account/extraExpense", codeExtraExpense);

        // The "*" matches any one path segment, so account/uuid/<uuid> carries the account UUID as
        // its last segment, which queryInternal and deleteInternal read back.
        uriMatcher.addURI(authority, "account/uuid/*", codeAccountUuid);
    }

    /**
     * MatrixCursor fills columns by position, so the order of these adds must match parseColumns
     * in queryInternal exactly; reordering or adding a getter here without changing that array
     * puts values under the wrong column names.
     */
    private void addAccountRow(Account account, MatrixCursor.RowBuilder row) {
        row.add(account.getAccountDomain());
        row.add(account.getAccountName());
        row.add(account.getAccountType());
        row.add(account.getAccountMemo());
        row.add(account.getAccountProperty());
        row.add(account.getAccountCode());
        row.add(account.getAccountCategoryPath());
        row.add(account.getBindGoodsSchema());
        row.add(account.getBindGoodsDomain());
        row.add(account.getBindGoodsName());
        row.add(account.getBindGoodsType());
        row.add(account.getBindGoodsUnit());
        row.add(account.getBindGoodsCode());
        row.add(account.getBalanceGoodsAmount());
        row.add(account.getBalanceGoodsPrice());
        row.add(account.getBalanceTime());
        row.add(account.getBalanceGoodsCurrency());
        row.add(account.getUuid());
        row.add(account.getAccountMark());
        row.add(account.getAccountCurrency());
        row.add(account.getAccountParentUUID());
    }

    // 匹配
    @Override
    public int match(Uri uri) {
        // Returns one of the code constants, or UriMatcher.NO_MATCH (-1) for an unknown URI, which
        // each switch below sends to its default branch.
        return uriMatcher.match(uri);
    }

    @Override
    protected int updateInternal(ServiceManager serviceManager, Uri uri,
                                 ContentValues values, String selection, String[] selectionArgs) {
        // Stays 0 when there is no ServiceManager, the URI is unknown or the service call fails; 1
        // means one change was applied.
        int result = 0;
        if (serviceManager != null) {
            AccountService as = serviceManager.getAccountService();
            switch (match(uri)) {
                case codeAccount:
                    // A null parse result skips the modify call, so update then reports 0.
                    Account account = ModelValues.parseAccount(values);
                    if (account != null) {
                        if (as.modifyAccount(account) == 0) {
                            result = 1;
                            context.getContentResolver().notifyChange(ProviderContracts.Accounts.getAccountUri(packageName), null);
                        }
                    }
                    break;
                case codeModifyBeginBalance:
                    // This code takes its arguments through selection and selectionArgs rather
                    // than ContentValues; SqlArgs pairs them into a JSONObject, and a missing key
                    // yields "" from optString or NaN from optDouble, which are passed on as they
                    // are.
                    JSONObject modifyBalance = SqlArgs.bindColumnValues(selection, selectionArgs);
                    String accountUUID = modifyBalance.optString("fromAccountUUID");
                    double transferAmount = modifyBalance.optDouble("transferAmount");
                    String remark = modifyBalance.optString("remark");
                    if (as.updateBeginningBalance(accountUUID, transferAmount, remark) == 0) {
                        result = 1;
                        // Both the transaction URI and the manifest URI are notified, so cursors
                        // registered on either are told to reload.
                        context.getContentResolver().notifyChange(ProviderContracts.Manifests.getAccountTransactionUri(packageName), null);
                        context.getContentResolver().notifyChange(ProviderContracts.Manifests.getManifestsUri(packageName), null);
                        // 投递单据事件, 打开着的账本页据此刷新余额
                        EventBus.getDefault().post(new Manifest());
                    }
                    break;
                case codeTransfer:
                    // Transfers read ContentValues instead; transferAmount must be present,
                    // because getAsDouble returns null for a missing key and unboxing that null
                    // into a double throws.
                    String fromAccountUUID = values.getAsString("fromAccountUUID");
                    String toAccountUUID = values.getAsString("toAccountUUID");
                    double amount = values.getAsDouble("transferAmount");
                    String remarks = values.getAsString("remark");
                    // A null or empty UUID on either side ends the case with result 0 before the
                    // service is called.
                    if (TextUtils.isEmpty(fromAccountUUID) || TextUtils.isEmpty(toAccountUUID)) {
                        break;
                    }
                    // The service takes the destination UUID first and the source UUID second.
                    if (as.transferBalance(toAccountUUID, fromAccountUUID, amount, remarks) == 0) {
                        result = 1;
                        context.getContentResolver().notifyChange(ProviderContracts.Manifests.getManifestsUri(packageName), null);
                        EventBus.getDefault().post(new Manifest());
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }


    @Override
    protected int deleteInternal(ServiceManager serviceManager, Uri uri, String where, String[] whereArgs) {
        // Only account/uuid/<uuid> can delete; every other URI returns 0.
        int result = 0;
        if (serviceManager != null) {
            switch (uriMatcher.match(uri)) {
                case codeAccountUuid:
                    AccountService as = serviceManager.getAccountService();
                    String lastPathSegment = uri.getLastPathSegment();
                    // The emptiness check comes first and short-circuits, so removeAccount never
                    // receives an empty UUID.
                    if (!TextUtils.isEmpty(lastPathSegment) && as.removeAccount(lastPathSegment) == 0) {
                        result = 1;
                        context.getContentResolver().notifyChange(ProviderContracts.Accounts.getAccountUri(packageName), null);
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    protected Cursor queryInternal(ServiceManager serviceManager, Uri uri, String[] projection,
                                   String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor result = null;

        if (serviceManager != null) {
            AccountService as = serviceManager.getAccountService();
            // Column names in the order addAccountRow adds values; the three JSON cases replace
            // this array with a single "Account" column.
            String[] parseColumns = {"AccountDomain", "AccountName",
                    "AccountType", "AccountMemo",
                    "AccountProperty", "AccountCode",
                    "AccountCategoryPath", "BindGoodsSchema",
                    "BindGoodsDomain", "BindGoodsName",
                    "BindGoodsType", "BindGoodsUnit",
                    "BindGoodsCode", "BalanceGoodsAmount",
                    "BalanceGoodsPrice", "BalanceTime",
                    "BalanceGoodsCurrency", "Uuid",
                    "AccountMark", "AccountCurrency",
                    "AccountParentUUID"
            };

            Account[] accountArray;
            switch (match(uri)) {
                case codeAccount:
                    accountArray = as.queryAccounts();
                    // An empty or null list returns null rather than an empty cursor, so callers
                    // must handle a null result.
                    if (accountArray != null && accountArray.length != 0) {
                        result = new MatrixCursor(parseColumns);
                        for (Account account : accountArray) {
                            addAccountRow(account, result.newRow());
                        }
                    } else {
                        return null;
                    }
                    break;
                case codeAccountUuid:
                    String lastPathSegment = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(lastPathSegment)) {
                        return null;
                    }

                    // When no account has this UUID the method returns null and this cursor is
                    // discarded.
                    result = new MatrixCursor(parseColumns);
                    Account account = as.queryAccountByUuid(lastPathSegment);
                    if (account == null) {
                        return null;
                    }
                    addAccountRow(account, result.newRow());
                    break;
                case codeExtraIncome:
                    // true asks for extra-income accounts and false, in the next case, for
                    // extra-expense ones; in both the result is one row whose only value is the
                    // whole array serialized by fastjson, so three accounts give one cell holding
                    // a JSON array of three objects.
                    accountArray = as.queryExtraIncomeExpenseAccounts(true);
                    parseColumns = new String[]{"Account"};
                    if (accountArray == null || accountArray.length == 0) {
                        return null;
                    }
                    result = new MatrixCursor(parseColumns);
                    result.newRow().add(JSON.toJSONString(accountArray));
                    break;
                case codeExtraExpense:
                    accountArray = as.queryExtraIncomeExpenseAccounts(false);
                    parseColumns = new String[]{"Account"};
                    if (accountArray == null || accountArray.length == 0) {
                        return null;
                    }
                    result = new MatrixCursor(parseColumns);
                    result.newRow().add(JSON.toJSONString(accountArray));
                    break;
                case codeCoupon:
                    // Coupon accounts use the same single-cell JSON layout.
                    accountArray = as.queryCouponAccounts();
                    parseColumns = new String[]{"Account"};
                    if (accountArray == null || accountArray.length == 0) {
                        return null;
                    }
                    result = new MatrixCursor(parseColumns);
                    result.newRow().add(JSON.toJSONString(accountArray));
                    break;
                default:
                    return null;
            }
            // Reached only when a cursor was built, since every other path has already returned;
            // registering the request URI lets the cursor be told to reload when a matching
            // notifyChange is sent.
            result.setNotificationUri(context.getContentResolver(), uri);
        }
        return result;
    }

    @Override
    protected Uri insertInternal(ServiceManager serviceManager, Uri uri, ContentValues values) {
        // Stays null on failure, on an unknown URI or when there is no ServiceManager.
        Uri result = null;

        if (serviceManager != null) {
            AccountService as = serviceManager.getAccountService();

            switch (match(uri)) {
                case codeAccount:
                    Account account = ModelValues.parseAccount(values);
                    if (as.insertAccount(account) == 0) {
                        // The id is read from the account after insertAccount reports success and
                        // becomes the last segment of the returned URI.
                        int id = account.getId();
                        context.getContentResolver().notifyChange(ProviderContracts.Accounts.getAccountUri(packageName), null);
                        result = ContentUris.withAppendedId(ProviderContracts.Products.getProductsDirUri(packageName), id);
                    }
                    break;
                case codeAddCashSubAccount:
                    //新增流水子科目
                    String accountName = null;
                    // A missing AccountName passes null and a missing beginningBalance passes 0 to
                    // the service.
                    double beginningBalance = 0;
                    if (values.containsKey("AccountName")) {
                        accountName = values.getAsString("AccountName");
                    }
                    if (values.containsKey("beginningBalance")) {
                        beginningBalance = values.getAsDouble("beginningBalance");
                    }
                    if (as.createCashSubAccount(accountName, beginningBalance) == 0) {
                        context.getContentResolver().notifyChange(ProviderContracts.Manifests.getManifestsUri(packageName), null);
                        // On success the request URI itself is returned, not a URI with an id.
                        result = uri;
                    }
                    break;
                case codeCoupon:
                    // The coupon sub-account takes only a name, or null when AccountName is
                    // absent.
                    if (as.createCouponSubAccount(values.containsKey("AccountName") ?
                            values.getAsString("AccountName") : null) == 0){
                    context.getContentResolver().notifyChange(ProviderContracts.Accounts.getCouponUri(packageName), null);
                    result = uri;
                }
                    break;
            }
        }
        return result;
    }

}
