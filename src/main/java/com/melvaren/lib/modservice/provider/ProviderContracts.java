package com.melvaren.lib.modservice.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.melvaren.lib.modservice.cursor.ChangeCounter;
import com.melvaren.lib.modservice.cursor.UriQueryParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Only static members and nested classes; it holds no instance state.
 */
public final class ProviderContracts {

    /**
     * 生成数据提供者的授权
     *
     * @param packageName 包名
     * @return 数据提供者的授权
     */
    public static String getAuthority(String packageName) {
        return packageName + ".provider.MMR";
    }

    public static void notifyAllChanged(Context context) {
        // Uses the running app's own package, so notifications target this app's provider
        // authority.
        String packageName = context.getPackageName();
        ContentResolver contentResolver = context.getContentResolver();
        // Notifies twenty collection URIs, each with a null observer so no registered observer is
        // skipped as the change's origin. Stash, preInsert, per-id and the remaining URIs in this
        // class are not notified here. Unlike notifyTableUsageChanged, this method does not call
        // ChangeCounter.
        contentResolver.notifyChange(Manifests.getManifestsUri(packageName), null);
        contentResolver.notifyChange(Inventory.getInventoryUri(packageName), null);
        contentResolver.notifyChange(Categories.getCategoriesUri(packageName), null);
        contentResolver.notifyChange(Products.getProductsUri(packageName), null);
        contentResolver.notifyChange(Products.getCuisineUri(packageName), null);
        contentResolver.notifyChange(Products.getAllCuisineUri(packageName), null);
        contentResolver.notifyChange(Products.getAllSellProductsUri(packageName), null);
        contentResolver.notifyChange(Units.getUnitsUri(packageName), null);
        contentResolver.notifyChange(Contacts.getContactsUri(packageName), null);
        contentResolver.notifyChange(BookMembers.getBookMembersUri(packageName), null);
        contentResolver.notifyChange(BookInfo.getBookInfoUri(packageName), null);
        contentResolver.notifyChange(Warehouses.getWarehousesUri(packageName), null);
        contentResolver.notifyChange(TableUsage.getTableUsageUri(packageName), null);
        contentResolver.notifyChange(Tables.getDiningTableUri(packageName), null);
        contentResolver.notifyChange(Tables.getTableRegionUri(packageName), null);
        contentResolver.notifyChange(Tables.getTableTypeUri(packageName), null);
        // 角色
        contentResolver.notifyChange(Roles.getRolesUri(packageName), null);
        // 多规格
        contentResolver.notifyChange(SkuTypes.getSkuTypesUri(packageName), null);
        contentResolver.notifyChange(SkuValues.getSkuValuesUri(packageName), null);
        // 会员折扣
        contentResolver.notifyChange(CardDiscounts.getUri(packageName), null);
    }

    public static void notifyTableUsageChanged(Context context) {
        String packageName = context.getPackageName();
        // Records one settings change in ChangeCounter before notifying; only the table usage
        // collection URI is notified.
        ChangeCounter.addSettingsChange(1);
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.notifyChange(TableUsage.getTableUsageUri(packageName), null);
    }

    /**
     * Manifest URIs; implementing BaseColumns gives this and the other nested classes that
     * implement it the standard _ID and _COUNT column names.
     */
    public static final class Manifests implements BaseColumns {

        /**
         * 获取数据表集合的Uri
         *
         * @param packageName 包名
         * @return 数据表集合的Uri
         */
        public static Uri getManifestsUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/manifests");
        }

        /**
         * 获取未成功上传草稿单的Uri
         *
         * @param packageName 包名
         * @param manifestId  单据id
         * @return 待上传的的Uri
         */
        public static Uri getStashManifestUri(String packageName, String manifestId) {
            // withAppendedPath takes manifestId as an already-encoded segment and adds it after
            // the trailing slash without doubling it, so id m1 gives .../stash/manifest/m1; a '/'
            // inside the id adds further path segments.
            return Uri.withAppendedPath(Uri.parse("content://" + getAuthority(packageName) + "/stash/manifest/"), manifestId);
        }

        /**
         * 获取数据表的Uri
         *
         * @param packageName 包名
         * @return 数据表的Uri
         */
        public static Uri getManifestDirUri(String packageName) {
            // Singular with a trailing slash, /manifest/, a different path from /manifests; Uri
            // equality compares the full string, so the two never equal each other.
            return Uri.parse("content://" + getAuthority(packageName) + "/manifest/");
        }

        public static Uri getStashManifestCountUri(String packageName) {
            // Shares the /stash/manifest/ prefix with getStashManifestUri, so calling that method
            // with the id "count" produces this same URI.
            return Uri.parse("content://" + getAuthority(packageName) + "/stash/manifest/count");
        }

        public static Uri getStashManifestsUri(String packageName) {
            // Plural stash path, separate from the singular /stash/manifest/ paths above.
            return Uri.parse("content://" + getAuthority(packageName) + "/stash/manifests");
        }

        public static Uri getPreInsertManifestsUri(String packageName) {
            // preInsert mirrors the main naming: the plural path has no trailing slash and the
            // singular one below does.
            return Uri.parse("content://" + getAuthority(packageName) + "/preInsert/manifests");
        }

        public static Uri getPreInsertManifestUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/preInsert/manifest/");
        }

        public static Uri getApManifestsUri(String packageName) {
            // Payable and receivable variants sit under the plural /manifests/ path and both end
            // with a slash.
            return Uri.parse("content://" + getAuthority(packageName) + "/manifests/ap/");
        }

        public static Uri getArManifestsUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/manifests/ar/");
        }

        public static Uri getArApManifestUri(String packageName) {
            // Unlike the ap and ar paths, this sits under the singular /manifest/.
            return Uri.parse("content://" + getAuthority(packageName) + "/manifest/arAp/");
        }

        /**
         * 获取所有会员单据
         *
         * @param packageName 包名
         * @return 所有会员单据的Uri
         */
        public static Uri getAllCardManifestUri(String packageName) {
            // The following builders also sit under /manifest/; only getCountManifestUri ends with
            // a slash.
            return Uri.parse("content://" + getAuthority(packageName) + "/manifest/allCardManifest");
        }

        public static Uri getCardBalanceUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/manifest/cardBalance");
        }

        public static Uri getCountManifestUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/manifest/countManifest/");
        }

        public static Uri getExtraIncomeExpenseUri(String packageName) {
            // /manifest/extraIncomeExpense is separate from the /account/extraIncome and
            // /account/extraExpense paths in Accounts.
            return Uri.parse("content://" + getAuthority(packageName) + "/manifest/extraIncomeExpense");
        }

        public static Uri getAccountTransactionUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/manifest/accountTransaction");
        }
    }

    public static final class Printers implements BaseColumns {

        /**
         * 获取打印机的Uri
         *
         * @param packageName 包名
         * @return 打印机的Uri
         */
        public static Uri getPrinterUri(String packageName) {
            // Base printer path; getActiveInfoUri extends /printer/activeinfo beneath it.
            return Uri.parse("content://" + getAuthority(packageName) + "/printer");
        }

        /**
         * 获取打印机激活状态表的Uri
         *
         * @param packageName 包名
         * @return 打印机激活状态表的Uri
         */

        public static Uri getActiveInfoUri(String packageName, String dirId, String printerId, String manifestId) {
            // Segments are appended as printerId, manifestId, dirId, which is not the parameter
            // order: dirId d, printerId p and manifestId m give .../printer/activeinfo/p/m/d. Each
            // value is taken as already encoded.
            Uri base = Uri.parse("content://" + getAuthority(packageName) + "/printer/activeinfo");
            Uri withCode = Uri.withAppendedPath(base, printerId);
            Uri withManifest = Uri.withAppendedPath(withCode, manifestId);
            return Uri.withAppendedPath(withManifest, dirId);
        }

    }

    public static final class CardDiscounts implements BaseColumns {

        /**
         * 获取会员折扣表的Uri
         *
         * @param packageName 包名
         * @return 会员折扣表的Uri
         */
        public static Uri getUri(String packageName) {
            // Named getUri like QueueItems.getUri, but builds the separate /cardDiscount path;
            // notifyAllChanged notifies this one but not the queue item path.
            return Uri.parse("content://" + getAuthority(packageName) + "/cardDiscount");
        }
    }

    public static final class QueueItems implements BaseColumns {

        /**
         * 获取排队项的Uri
         *
         * @param packageName 包名
         * @return 排队项的Uri
         */
        public static Uri getUri(String packageName) {
            // Single top-level path; no per-item variant is built here.
            return Uri.parse("content://" + getAuthority(packageName) + "/queueItem");
        }


    }

    public static final class Inventory implements BaseColumns {

        /**
         * 获取库存表的Uri
         *
         * @param packageName 包名
         * @return 库存表的Uri
         */
        public static Uri getInventoryUri(String packageName) {
            // Notified by notifyAllChanged together with the other collection URIs.
            return Uri.parse("content://" + getAuthority(packageName) + "/inventory");
        }
    }

    public static final class Categories implements BaseColumns {

        /**
         * 获取类别集合的Uri
         *
         * @param packageName 包名
         * @return 类别集合的Uri
         */
        public static Uri getCategoriesUri(String packageName) {
            // getCategoriesUri and getCategoriesDirUri differ only by the final slash, so they are
            // distinct Uri values.
            return Uri.parse("content://" + getAuthority(packageName) + "/categories");
        }

        /**
         * 获取类别集合的Uri
         *
         * @param packageName 包名
         * @return 类别集合的Uri
         */
        public static Uri getCategoriesDirUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/categories/");
        }

        /**
         * 获取类别的Uri
         *
         * @param packageName 包名
         * @return 类别的Uri
         */
        public static Uri getCategoryUri(String packageName) {
            // The per-item form /categories/uuid/ also ends in a slash.
            return Uri.parse("content://" + getAuthority(packageName) + "/categories/uuid/");
        }
    }

    public static final class Products implements BaseColumns {

        /**
         * 获取商品集合的Uri
         *
         * @param packageName 包名
         * @return 商品集合的Uri
         */
        public static Uri getProductsUri(String packageName) {
            // Plural /products path; getProductBomUri and getProductPackageUri below use the
            // singular /product instead.
            return Uri.parse("content://" + getAuthority(packageName) + "/products");
        }

        /**
         * 获取商品集合的Uri
         *
         * @param packageName 包名
         * @return 商品集合的Uri
         */
        public static Uri getProductsDirUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/products/");
        }

        /**
         * 获取商品的Uri
         *
         * @param packageName 包名
         * @return 商品的Uri
         */
        public static Uri getProductUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/products/uuid/");
        }

        /**
         * 获取被使用了的(不能删除的)商品的Uri
         *
         * @param packageName 包名
         * @return 被使用了的商品的Uri
         */
        public static Uri getUsedUri(String packageName) {
            // /products/used sits beneath the products collection path.
            return Uri.parse("content://" + getAuthority(packageName) + "/products/used");
        }

        //region 菜品

        /**
         * 获取菜品集合的Uri
         *
         * @param packageName 包名
         * @return 菜品集合的Uri
         */
        public static Uri getCuisineUri(String packageName) {
            // /cuisine, /allCuisine and /allSellProducts are three separate top-level paths, and
            // notifyAllChanged notifies all three.
            return Uri.parse("content://" + getAuthority(packageName) + "/cuisine");
        }

        /**
         * 获取菜品集合的Uri
         *
         * @param packageName 包名
         * @return 菜品集合的Uri
         */
        public static Uri getAllCuisineUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/allCuisine");
        }

        /**
         * 获取所有可售菜品(菜品、多规格、套餐)集合的Uri
         *
         * @param packageName 包名
         * @return 获取所有可售菜品(菜品、多规格、套餐)集合的Uri
         */
        public static Uri getAllSellProductsUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/allSellProducts");
        }

        /**
         * 获取已售罄菜品集合的Uri
         *
         * @param packageName 包名
         * @return 菜品集合的Uri
         */
        public static Uri getSoldOutCuisineUri(String packageName) {
            // The sold-out path sits beneath /cuisine; notifyAllChanged does not notify it
            // directly.
            return Uri.parse("content://" + getAuthority(packageName) + "/cuisine/soldOut");
        }

        /**
         * 获取菜品的Uri
         *
         * @param packageName 包名
         * @return 菜品的Uri
         */
        public static Uri getCuisineByIdUri(String packageName) {
            // Per-id form /cuisine/id/, ending with a slash.
            return Uri.parse("content://" + getAuthority(packageName) + "/cuisine/id/");
        }
        //endregion

        public static Uri getSkusUri(String packageName) {
            // /skus here and /skuItems/ below are separate paths; only the second ends with a
            // slash.
            return Uri.parse("content://" + getAuthority(packageName) + "/skus");
        }

        public static Uri getSecondaryUnitUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/secondaryUnit");
        }

        public static Uri getBeginningInventoryUri(String packageName) {
            // Ends with a slash, unlike most collection paths in this class.
            return Uri.parse("content://" + getAuthority(packageName) + "/beginningInventoryInfo/");
        }

        /**
         * 获取商品排序的Uri
         */
        public static Uri getProductsSortIndexUri(String packageName) {
            // Another path beneath /products alongside /products/used.
            return Uri.parse("content://" + getAuthority(packageName) + "/products/sortIndex");
        }

        /**
         * 获取多规格
         */
        public static Uri getSkuItemsUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/skuItems/");
        }

        public static Uri getProductBomUri(String packageName) {
            // Singular /product/bom/ with a trailing slash, while /product/package below has none.
            return Uri.parse("content://" + getAuthority(packageName) + "/product/bom/");
        }

        public static Uri getProductPackageUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/product/package");
        }
    }

    public static final class Units implements BaseColumns {

        /**
         * 获取单位集合的Uri
         *
         * @param packageName 包名
         * @return 单位集合的Uri
         */
        public static Uri getUnitsUri(String packageName) {
            // Same three-form pattern as Categories: the collection path, the same path with a
            // trailing slash, and /units/uuid/.
            return Uri.parse("content://" + getAuthority(packageName) + "/units");
        }

        /**
         * 获取单位集合的Uri
         *
         * @param packageName 包名
         * @return 单位集合的Uri
         */
        public static Uri getUnitsDirUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/units/");
        }

        /**
         * 获取单位的Uri
         *
         * @param packageName 包名
         * @return 单位的Uri
         */
        public static Uri getUnitUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/units/uuid/");
        }
    }


    public static final class Contacts implements BaseColumns {

        /**
         * 获取往来单位集合的Uri
         *
         * @param packageName 包名
         * @return 往来单位集合的Uri
         */
        public static Uri getContactsUri(String packageName) {
            // The collection path, notified by notifyAllChanged.
            return Uri.parse("content://" + getAuthority(packageName) + "/contacts");
        }

        public static Uri getRootUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/");
        }

        /**
         * 获取往来单位的Uri
         *
         * @param packageName 包名
         * @return 往来单位的Uri
         */
        public static Uri getContactUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/contacts/uuid/");
        }

        /**
         * 获取往来单位关系表的Uri
         *
         * @param packageName 包名
         * @return 往来单位关系表的Uri
         */
        public static Uri getContactRelationshipUri(String packageName) {
            // Sits beneath /contacts, next to the /contacts/uuid/ per-item form.
            return Uri.parse("content://" + getAuthority(packageName) + "/contacts/relationship");
        }

        /**
         * 获取按电话新增或更新往来单位的Uri
         *
         * @param packageName 包名
         * @return 按电话新增或更新往来单位的Uri
         */
        public static Uri getContactsAddOrUpdateByPhoneUri(String packageName) {
            // A top-level path, not under /contacts.
            return Uri.parse("content://" + getAuthority(packageName) + "/contactsAddOrUpdateByPhone");
        }
    }

    public static final class BookMembers implements BaseColumns {

        /**
         * 获取管理权限表的Uri
         *
         * @param packageName 包名
         * @return 管理权限表的Uri
         */
        public static Uri getBookMembersUri(String packageName) {
            // The collection path notified by notifyAllChanged; the slash and userId forms below
            // are not.
            return Uri.parse("content://" + getAuthority(packageName) + "/bookMembers");
        }


        /**
         * 获取收银的Uri
         *
         * @param packageName 包名
         * @return 获取收银员的Uri
         */
        public static Uri getCashRegistersUri(String packageName) {
            // A top-level /cashRegisters path, separate from /bookMembers.
            return Uri.parse("content://" + getAuthority(packageName) + "/cashRegisters");
        }

        /**
         * 获取管理权限表的Uri
         *
         * @param packageName 包名
         * @return 管理权限表的Uri
         */
        public static Uri getBookMembersDirUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/bookMembers/");
        }

        /**
         * 获取管理权限表的Uri
         *
         * @param packageName 包名
         * @return 管理权限表的Uri
         */
        public static Uri getBookMemberByUserUri(String packageName) {
            // Per-user form under /bookMembers/userId/, ending with a slash.
            return Uri.parse("content://" + getAuthority(packageName) + "/bookMembers/userId/");
        }

    }

    /**
     * Does not implement BaseColumns, unlike most sibling classes.
     */
    public static final class BookInfo {

        /**
         * 获取帐簿集合的Uri
         *
         * @param packageName 包名
         * @return 帐簿集合的Uri
         */
        public static Uri getBookInfoUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/bookInfo");
        }

        public static Uri getBookInfoPathUri(String packageName, String path) {
            return Uri.parse("content://" + getAuthority(packageName) + "/" + path);
        }
    }

    public static final class UserInfo {

        /**
         * 获取用户信息表的Uri
         *
         * @param packageName 包名
         * @return 用户信息表的Uri
         */
        public static Uri getUserInfoUri(String packageName) {
            // Not covered by notifyAllChanged.
            return Uri.parse("content://" + getAuthority(packageName) + "/userInfo");
        }

        public static final class AccountBookInfo {

            /**
             * 获取AccountBookInfo的Uri
             *
             * @param packageName 包名
             * @return AccountBookInfo的Uri
             */
            public static Uri getAccountBookInfoUri(String packageName) {
                // Nested inside UserInfo, but the path /accountBookInfo is top-level, not under
                // /userInfo.
                return Uri.parse("content://" + getAuthority(packageName) + "/accountBookInfo");
            }
        }
    }

    public static final class Warehouses implements BaseColumns {

        /**
         * 获取仓库集合的Uri
         *
         * @param packageName 包名
         * @return 仓库集合的Uri
         */
        public static Uri getWarehousesUri(String packageName) {
            // Plural collection path; the per-id form below uses the singular /warehouse/id/.
            return Uri.parse("content://" + getAuthority(packageName) + "/warehouses");
        }

        /**
         * 获取仓库
         *
         * @param packageName 包名
         * @return 仓库的Uri
         */
        public static Uri getWarehouseUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/warehouse/id/");
        }
    }

    public static final class TableUsage implements BaseColumns {

        /**
         * 获取桌台占用集合的Uri
         *
         * @param packageName 包名
         * @return 桌台占用集合的Uri
         */
        public static Uri getTableUsageUri(String packageName) {
            // The only URI that notifyTableUsageChanged notifies.
            return Uri.parse("content://" + getAuthority(packageName) + "/tableUsage");
        }

        /**
         * 获取桌台占用集合的Uri
         *
         * @param packageName 包名
         * @return 桌台占用集合的Uri
         */
        public static Uri getTableUsageByIdUri(String packageName, String id) {
            // The base has no trailing slash, so appendEncodedPath adds one: id t1 gives
            // .../tableUsage/t1. The id is not escaped.
            return Uri.withAppendedPath(Uri.parse("content://" + getAuthority(packageName) + "/tableUsage"), id);
        }
    }

    public static final class Tables implements BaseColumns {

        /**
         * 获取桌台类型的Uri
         *
         * @param packageName 包名
         * @return 桌台类型的Uri
         */
        public static Uri getTableTypeUri(String packageName) {
            // Table type, table region and dining table each have a collection path and an /id/
            // form; notifyAllChanged notifies only the three collection paths.
            return Uri.parse("content://" + getAuthority(packageName) + "/tableType");
        }


        /**
         * 获取桌台类型的Uri
         *
         * @param packageName 包名
         * @return 桌台类型的Uri(按照id单个查询)
         */
        public static Uri getTableTypeIdUri(String packageName) {
            // Per-id form, ending with a slash.
            return Uri.parse("content://" + getAuthority(packageName) + "/tableType/id/");
        }

        /**
         * 获取区域中的桌台的Uri
         *
         * @param packageName 包名
         * @return 获取区域中的桌台的Uri
         */
        public static Uri getTableRegionUri(String packageName) {
            // Region collection path.
            return Uri.parse("content://" + getAuthority(packageName) + "/tableRegion");
        }

        /**
         * 获取区域中的桌台的Uri
         *
         * @param packageName 包名
         * @return 获取区域中的桌台的Uri(按照id单个查询)
         */
        public static Uri getTableRegionIdUri(String packageName) {
            // Per-id form for regions.
            return Uri.parse("content://" + getAuthority(packageName) + "/tableRegion/id/");
        }


        /**
         * 获取所有桌台的Uri
         *
         * @param packageName 包名
         * @return 获取所有桌台的Uri
         */
        public static Uri getDiningTableUri(String packageName) {
            // Dining table collection path.
            return Uri.parse("content://" + getAuthority(packageName) + "/diningTable");
        }

        /**
         * 获取所有桌台的Uri
         *
         * @param packageName 包名
         * @return 获取所有桌台的Uri(按照id单个查询)
         */
        public static Uri getDiningTableIdUri(String packageName) {
            // Per-id form for dining tables.
            return Uri.parse("content://" + getAuthority(packageName) + "/diningTable/id/");
        }
    }

    public static final class Analysis implements BaseColumns {

        /**
         * 获取分析记录集合的Uri
         *
         * @param packageName 包名
         * @return 分析记录集合的Uri
         */
        public static Uri getAnalysisUri(String packageName) {
            // Not notified by notifyAllChanged.
            return Uri.parse("content://" + getAuthority(packageName) + "/analysis");
        }
    }

    public static final class Reports {
        // region 用户报表
        public static final String[] bookMemberReportColumns =
                new String[]{"bookMemberReport", "operator", "workBeginTime"};
        /**
         * Seventeen names in three blocks of five (amount, category, product: record count, label
         * or date, cash, profit, profit rate), followed by two totals.
         */
        public static final String[] reportSummaryColumns =
                new String[]{"mountRecordCount", "amountDate", "amountCash", "amountProfit", "amountProfitRate",
                        "categoryRecordCount", "categoryName", "categoryCash", "categoryProfit", "categoryProfitRate",
                        "productRecordCount", "productName", "productCash", "productProfit", "productProfitRate",
                        "totalAmount", "totalProfitRate"};

        public static Uri getUri(String packageName) {
            // Same root URI as Contacts.getRootUri; the date-range query below is meant to be
            // appended to such a string.
            return Uri.parse("content://" + getAuthority(packageName) + "/");
        }

        /**
         * The query keys written by buildDateRangeQuery, which parseLongParams can read back as
         * longs.
         */
        private static final String BEGINNING_DATE_IN_SECOND = "beginning_date_in_second";

        private static final String ENDING_DATE_IN_SECOND = "ending_date_in_second";

        public static String buildDateRangeQuery(long beginning, long ending) {
            StringBuilder sb = new StringBuilder();
            // Includes its own leading '?', so it belongs on a URI string that has no query yet;
            // for example, (100, 200) gives
            // ?beginning_date_in_second=100&ending_date_in_second=200.
            sb.append("?").append(BEGINNING_DATE_IN_SECOND).append("=").append(beginning);
            sb.append("&").append(ENDING_DATE_IN_SECOND).append("=").append(ending);
            return sb.toString();
        }

        /**
         * 将查询参数解析为长整型, 遇到无法解析的值时返回已解析的部分
         */
        public static Map<String, Long> parseLongParams(Uri uri) {
            Map<String, Long> params = new HashMap<>();
            // Which keys are kept before a failure depends on the iteration order of the map
            // returned by the parser.
            Map<String, String> stringMap = UriQueryParser.parseQueryParams(uri);
            for (String key : stringMap.keySet()) {
                String value = stringMap.get(key);
                try {
                    // A non-numeric or null value throws NumberFormatException. For example, with
                    // a=5 and b=x, a is kept only if it is visited before b.
                    Long longValue = Long.parseLong(value);
                    params.put(key, longValue);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return params;
                }
            }
            return params;
        }
        //endregion
    }

    public static final class Roles implements BaseColumns {

        /**
         * 获取角色集合的Uri
         *
         * @param packageName 包名
         * @return 获取角色集合的Uri
         */
        public static Uri getRolesUri(String packageName) {
            // Collection path notified by notifyAllChanged; the /roles/uuid/ form below is not.
            return Uri.parse("content://" + getAuthority(packageName) + "/roles");
        }

        /**
         * 获取单个角色集合的Uri
         *
         * @param packageName 包名
         * @return 单个角色集合的Uri
         */
        public static Uri getRoleUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/roles/uuid/");
        }
    }

    /**
     * All account paths share the /account prefix; none of them is notified by notifyAllChanged.
     */
    public static final class Accounts implements BaseColumns {
        /**
         * 获取账户集合的Uri
         *
         * @param packageName 包名
         * @return 账户集合的Uri
         */
        public static Uri getAccountUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/account");
        }

        /**
         * 获取账户记录表的Uri
         *
         * @param packageName 包名
         * @return 账户记录表的Uri
         */
        public static Uri getAccountUuidUri(String packageName) {
            // Per-item form /account/uuid/, ending with a slash.
            return Uri.parse("content://" + getAuthority(packageName) + "/account/uuid/");
        }

        /**
         * 获取修改账户期初余额的Uri
         *
         * @param packageName 包名
         * @return 账户记录表的Uri
         */
        public static Uri getBeginBalanceUri(String packageName) {
            // Ends with a slash, like the transfer path below; the sub-account, income, expense
            // and coupon paths do not.
            return Uri.parse("content://" + getAuthority(packageName) + "/account/modifyAccountBeginBalance/");
        }

        /**
         * 获取转账记录的Uri
         *
         * @param packageName 包名
         * @return 账户记录表的Uri
         */
        public static Uri getTransferAccountUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/account/transferAccount/");
        }

        /**
         * 现金账户添加子账户
         *
         * @param packageName 包名
         * @return 账户记录表的Uri
         */
        public static Uri getCashSubAccountUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/account/addCashSubAccount");
        }

        /**
         * 获取收入
         *
         * @param packageName 包名
         * @return 收入的uri
         */

        public static Uri getExtraIncomeUri(String packageName) {
            // /account/extraIncome and /account/extraExpense are two separate paths, while
            // Manifests uses the single /manifest/extraIncomeExpense.
            return Uri.parse("content://" + getAuthority(packageName) + "/account/extraIncome");
        }

        /**
         * 获取支出
         *
         * @param packageName 包名
         * @return 支出的uri
         */
        public static Uri getExtraExpenseUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/account/extraExpense");
        }

        /**
         * 获取红包(优惠券)账户
         *
         * @return uri
         */
        public static Uri getCouponUri(String packageName) {
            // Coupon path under /account, with no trailing slash.
            return Uri.parse("content://" + getAuthority(packageName) + "/account/coupon");
        }
    }

    /**
     * Does not implement BaseColumns; both paths are top-level rather than under /contacts.
     */
    public static final class CounterParties {
        /**
         * 获取往来单位应收(客户挂账)账款的Uri
         *
         * @param packageName 包名
         * @return 往来单位应收的Uri
         */
        public static Uri getReceivableUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/counterPartyAR");
        }

        /**
         * 获取往来单位应付(供应商挂账)账款的Uri
         *
         * @param packageName 包名
         * @return 往来单位应付的Uri
         */
        public static Uri getPayableUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/counterPartyAP");
        }
    }

    public static final class SkuTypes implements BaseColumns {

        /**
         * 获取规格类型集合的Uri
         *
         * @param packageName 包名
         * @return 获取规格类型集合的Uri
         */
        public static Uri getSkuTypesUri(String packageName) {
            // Same three-form pattern as Categories: collection, collection with a slash, and
            // /skuTypes/uuid/.
            return Uri.parse("content://" + getAuthority(packageName) + "/skuTypes");
        }

        public static Uri getSkuTypesDirUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/skuTypes/");
        }


        /**
         * 获取单个规格类型的Uri
         *
         * @param packageName 包名
         * @return 单个规格类型的Uri
         */
        public static Uri getSkuTypeUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/skuTypes/uuid/");
        }

    }

    public static final class SkuValues implements BaseColumns {

        /**
         * 获取规格值集合的Uri
         *
         * @param packageName 包名
         * @return 获取规格值集合的Uri
         */
        public static Uri getSkuValuesUri(String packageName) {
            // Collection path notified by notifyAllChanged; the slash, uuid, typeUUID and
            // productSKUUUID forms are not.
            return Uri.parse("content://" + getAuthority(packageName) + "/skuValues");
        }

        /**
         * 获取规格值集合的Uri
         *
         * @param packageName 包名
         * @return 获取规格值集合的Uri
         */
        public static Uri getSkuValuesDirUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/skuValues/");
        }

        /**
         * 获取单个规格值的Uri
         *
         * @param packageName 包名
         * @return 单个规格值的Uri
         */
        public static Uri getSkuValueUri(String packageName) {
            return Uri.parse("content://" + getAuthority(packageName) + "/skuValues/uuid/");
        }

        /**
         * 获取某种规格所有规格值的Uri
         *
         * @param packageName 包名
         * @return 某种规格所有规格值的Uri
         */
        public static Uri getSkuValuesByTypeUri(String packageName) {
            // Values of one spec type sit under /skuValues/typeUUID/, ending with a slash.
            return Uri.parse("content://" + getAuthority(packageName) + "/skuValues/typeUUID/");
        }

        /**
         * 获取菜品所有的规格值的Uri
         *
         * @param packageName 包名
         * @return 菜品所有的规格值的Uri
         */
        public static Uri getSkuValuesByProductUri(String packageName) {
            // Values for one product sit under /skuValues/productSKUUUID/, ending with a slash.
            return Uri.parse("content://" + getAuthority(packageName) + "/skuValues/productSKUUUID/");
        }
    }
}
