/*
 * Turns Android Cursor query results into this library's model objects. Most methods read a single
 * column whose text is JSON and hand it to fastjson. Three reading styles recur: take the first
 * row and parse its JSON as an array or a single object; walk every row and parse one JSON object
 * per row; or map named columns onto setters row by row. The copy methods instead fill holders and
 * lists passed in by the caller, and return 0 for success or 1 for failure. Several methods share
 * prepareRowsForRead, which rewinds the cursor so that a moveToNext loop starts at row 0. Every
 * method moves the cursor position, so callers should not rely on where it was before.
 */
package com.melvaren.lib.modservice.cursor;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.modcore.model.Account;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.AccountTransaction;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.BizOverview;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.CardDiscount;
import com.melvaren.lib.modcore.model.CardManifest;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.CountManifest;
import com.melvaren.lib.modcore.model.CounterPartyARAP;
import com.melvaren.lib.modcore.model.CounterPartyARAPReport;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.CustomCategoryReport;
import com.melvaren.lib.modcore.model.CustomCategoryReturnReport;
import com.melvaren.lib.modcore.model.CustomDetailReport;
import com.melvaren.lib.modcore.model.CustomProductReport;
import com.melvaren.lib.modcore.model.CustomProductReturnReport;
import com.melvaren.lib.modcore.model.CustomReport;
import com.melvaren.lib.modcore.model.CustomReportSummary;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.InventoryReport;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modcore.model.ProfitReport;
import com.melvaren.lib.modcore.model.PurchaseShipmentReport;
import com.melvaren.lib.modcore.model.QueueItem;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.StoredValueCardBalance;
import com.melvaren.lib.modcore.model.TableRegion;
import com.melvaren.lib.modcore.model.TableType;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.lib.modservice.bean.AccountTransactionBean;
import com.melvaren.useragent.result.CloudPrinterActiveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 利用cursor解析出各类model
 */
public class CursorModelParser {

    /**
     * 盘点单列表
     */
    public static List<CountManifest> parseCountManifests(Cursor cursor) {
        // The list stays empty unless the cursor is non-null, has a countManifest column and has
        // at least one row. In that case the whole list comes from the JSON array in the first
        // row, and any other rows are ignored. Here moveToFirst takes over from the rewind done by
        // prepareRowsForRead.
        List<CountManifest> countManifests = new ArrayList<>();
        if (prepareRowsForRead(cursor)) {
            int column = cursor.getColumnIndex("countManifest");
            if (column != -1 && cursor.moveToFirst()) {
                countManifests = JSONObject.parseArray(cursor.getString(column), CountManifest.class);
            }
        }

        return countManifests;
    }

    /**
     * Reads the JSON array in the warehouse column of the first row only. A null or empty cursor
     * returns the empty list created here.
     */
    public static List<Warehouse> parseWarehouses(Cursor cursor) {
        List<Warehouse> warehouses = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            int column = cursor.getColumnIndex("warehouse");
            warehouses = JSONArray.parseArray(cursor.getString(column), Warehouse.class);
        }
        return warehouses;
    }

    /**
     * Same first-row JSON-array pattern as parseWarehouses, reading the tableType column.
     */
    public static List<TableType> parseTableTypes(Cursor cursor) {
        List<TableType> tableTypes = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            int column = cursor.getColumnIndex("tableType");
            tableTypes = JSONArray.parseArray(cursor.getString(column), TableType.class);
        }

        return tableTypes;
    }

    /**
     * Same first-row JSON-array pattern as parseWarehouses, reading the tableRegion column.
     */
    public static List<TableRegion> parseTableRegions(Cursor cursor) {
        List<TableRegion> tableRegions = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            int column = cursor.getColumnIndex("tableRegion");
            tableRegions = JSONArray.parseArray(cursor.getString(column), TableRegion.class);
        }

        return tableRegions;
    }

    /**
     * Same first-row JSON-array pattern as parseWarehouses, reading the diningTable column.
     */
    public static List<DiningTable> parseDiningTables(Cursor cursor) {
        List<DiningTable> diningTableList = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            int column = cursor.getColumnIndex("diningTable");
            diningTableList = JSONArray.parseArray(cursor.getString(column), DiningTable.class);
        }

        return diningTableList;
    }

    /**
     * Unlike the array readers, each row carries one JSON object in the tableUsage column. A
     * cursor with 4 rows therefore yields 4 TableUsage entries in row order. A null cursor, or one
     * with no rows, gives an empty list.
     */
    public static List<TableUsage> parseTableUsages(Cursor cursor) {
        List<TableUsage> tableUsageList = new ArrayList<>();
        if (prepareRowsForRead(cursor)) {
            int column = cursor.getColumnIndex("tableUsage");
            while (cursor.moveToNext()) {
                tableUsageList.add(JSONObject.parseObject(cursor.getString(column), TableUsage.class));
            }
        }
        return tableUsageList;
    }

    /**
     * Returns a fresh empty InventoryReport when there is no cursor or no row, so callers get a
     * non-null default in that case. Otherwise the first row's inventoryReport JSON object
     * replaces it.
     */
    public static InventoryReport parseInventoryReport(Cursor cursor) {
        InventoryReport report = new InventoryReport();
        if (cursor != null && cursor.moveToFirst()) {
            int column = cursor.getColumnIndex("inventoryReport");
            report = JSONObject.parseObject(cursor.getString(column), InventoryReport.class);
        }

        return report;
    }

    /**
     * Same first-row JSON-array pattern, reading the column named Account with a leading capital,
     * spelled exactly as the lookup expects.
     */
    public static List<Account> parseAccounts(Cursor cursor) {
        List<Account> accounts = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            int column = cursor.getColumnIndex("Account");
            accounts = JSONArray.parseArray(cursor.getString(column), Account.class);
        }

        return accounts;
    }

    /**
     * Builds the bean from three columns of the first row. inAmount and outAmount are read as
     * doubles, and accountTransaction is parsed as a JSON array. With no row, the bean keeps its
     * default field values.
     */
    public static AccountTransactionBean parseAccountTransactionBean(Cursor cursor) {
        AccountTransactionBean bean = new AccountTransactionBean();
        if (cursor != null && cursor.moveToFirst()) {
            int columnOfInAmount = cursor.getColumnIndex("inAmount");
            int columnOfOutAmount = cursor.getColumnIndex("outAmount");
            int columnOfList = cursor.getColumnIndex("accountTransaction");
            bean.inAmount = cursor.getDouble(columnOfInAmount);
            bean.outAmount = cursor.getDouble(columnOfOutAmount);
            bean.accountTransactionList = JSONArray.parseArray(cursor.getString(columnOfList), AccountTransaction.class);
        }

        return bean;
    }

    /**
     * Same guarded pattern as parseCountManifests: the null cursor, the missing column and the
     * empty cursor all leave the empty list. It reads the bom column.
     */
    public static List<Bom> parseBoms(Cursor cursor) {
        List<Bom> boms = new ArrayList<>();
        if (prepareRowsForRead(cursor)) {
            int column = cursor.getColumnIndex("bom");
            if (column != -1 && cursor.moveToFirst()) {
                boms = JSONObject.parseArray(cursor.getString(column), Bom.class);
            }
        }
        return boms;
    }

    /**
     * Same guarded pattern as parseCountManifests, reading the JSON array in the queueItem column
     * of the first row.
     */
    public static List<QueueItem> parseQueueItems(Cursor cursor) {
        List<QueueItem> queueItems = new ArrayList<>();
        if (prepareRowsForRead(cursor)) {
            int column = cursor.getColumnIndex("queueItem");
            if (column != -1 && cursor.moveToFirst()) {
                queueItems = JSONObject.parseArray(cursor.getString(column), QueueItem.class);
            }
        }
        return queueItems;
    }

    /**
     * Parses the todayOverview JSON object of the first row. Returns an empty BizOverview when the
     * cursor is null, lacks the column or has no rows.
     */
    public static BizOverview parseBizOverview(Cursor cursor) {
        BizOverview bizOverview = new BizOverview();
        if (prepareRowsForRead(cursor)) {
            int column = cursor.getColumnIndex("todayOverview");
            if (column != -1 && cursor.moveToFirst()) {
                bizOverview = JSONObject.parseObject(cursor.getString(column), BizOverview.class);
            }
        }
        return bizOverview;
    }

    /**
     * cursor是否为null; 非null时将指针置于第一行之前{@link Cursor#moveToPosition(int)}
     */
    private static boolean prepareRowsForRead(Cursor cursor) {
        // Returns false only for a null cursor. An empty cursor still returns true, so callers
        // detect the absence of rows through their own moveToFirst or moveToNext result. Position
        // -1 is before the first row, so the first moveToNext lands on row 0.
        boolean accessible = false;
        if (cursor != null) {
            cursor.moveToPosition(-1);
            accessible = true;
        }
        return accessible;
    }

    /**
     * Fills caller-owned objects instead of returning new ones, so the caller's references stay
     * valid. The six totals are copied field by field into the given report. The receivable and
     * payable rows are appended with addAll, which keeps any entries already in the lists. Returns
     * 0 after reading the first row. Returns 1 when the cursor is null or empty, and in that case
     * nothing passed in is touched.
     */
    public static int copyCounterPartyARAP(Cursor cursor, @NonNull CounterPartyARAPReport counterPartyARAPReport, @NonNull List<CounterPartyARAP> arList, @NonNull List<CounterPartyARAP> apList) {
        int code = 1;
        if (cursor != null && cursor.moveToFirst()) {
            int columnReport = cursor.getColumnIndex("arapReport");
            int columnArList = cursor.getColumnIndex("arList");
            int columnApList = cursor.getColumnIndex("apList");

            // Parsed into a temporary object first because the caller's report instance is kept;
            // only its values change through the setters below.
            CounterPartyARAPReport newCounterPartyARAPReport = JSONObject.parseObject(cursor.getString(columnReport), CounterPartyARAPReport.class);
            counterPartyARAPReport.setThisMonthAPAmountNew(newCounterPartyARAPReport.getThisMonthAPAmountNew());
            counterPartyARAPReport.setThisMonthAPAmountPayed(newCounterPartyARAPReport.getThisMonthAPAmountPayed());
            counterPartyARAPReport.setThisMonthARAmountNew(newCounterPartyARAPReport.getThisMonthARAmountNew());
            counterPartyARAPReport.setThisMonthARAmountPayed(newCounterPartyARAPReport.getThisMonthARAmountPayed());
            counterPartyARAPReport.setTotalAPAmount(newCounterPartyARAPReport.getTotalAPAmount());
            counterPartyARAPReport.setTotalARAmount(newCounterPartyARAPReport.getTotalARAmount());

            // Appended in JSON array order after whatever the caller's list already holds; calling
            // twice with the same cursor would add every row twice.
            arList.addAll(JSONArray.parseArray(cursor.getString(columnArList), CounterPartyARAP.class));
            apList.addAll(JSONArray.parseArray(cursor.getString(columnApList), CounterPartyARAP.class));

            code = 0;
        }

        return code;
    }

    /**
     * Same fill-and-return-code contract as copyCounterPartyARAP. The detail summary is copied
     * into the given report through copyCustomDetailReport. The manifest, category and product
     * JSON arrays of the first row are appended to the three lists, with the product rows taken
     * from the customReport column. Returns 0 on success and 1 for a null or empty cursor.
     */
    public static int copyCustomDetailReport(Cursor cursor, @NonNull CustomDetailReport customDetailReport, @NonNull List<Manifest> manifestList, @NonNull List<CustomCategoryReport> categoryReports, @NonNull List<CustomProductReport> productReports) {
        int code = 1;
        if (cursor != null && cursor.moveToFirst()) {
            int columnDetail = cursor.getColumnIndex("customDetailReport");
            int columnManifest = cursor.getColumnIndex("manifest");
            int columnCategory = cursor.getColumnIndex("customCategoryReport");
            int columnProduct = cursor.getColumnIndex("customReport");

            CustomDetailReport tempReport = JSONObject.parseObject(cursor.getString(columnDetail), CustomDetailReport.class);
            customDetailReport.copyCustomDetailReport(tempReport);
            manifestList.addAll(JSONArray.parseArray(cursor.getString(columnManifest), Manifest.class));
            categoryReports.addAll(JSONArray.parseArray(cursor.getString(columnCategory), CustomCategoryReport.class));
            productReports.addAll(JSONArray.parseArray(cursor.getString(columnProduct), CustomProductReport.class));
            code = 0;
        }

        return code;
    }

    /**
     * Copies the first row's summary into the given holder and appends the customReport array to
     * the list. Returns 0 on success and 1 when the cursor is null or has no rows.
     */
    public static int copyCustomReportSummary(Cursor cursor, @NonNull CustomReportSummary customReportSummary, @NonNull List<CustomReport> customReportList) {
        int code = 1;
        if (cursor != null && cursor.moveToFirst()) {
            int columnSummary = cursor.getColumnIndex("customReportSummary");
            int columnReport = cursor.getColumnIndex("customReport");

            CustomReportSummary tempSummary = JSONObject.parseObject(cursor.getString(columnSummary), CustomReportSummary.class);
            customReportSummary.copyCustomReportSummary(tempSummary);
            customReportList.addAll(JSONArray.parseArray(cursor.getString(columnReport), CustomReport.class));
            code = 0;
        }

        return code;
    }

    @Nullable
    public static CloudPrinterActiveInfo parseCloudPrinterActiveInfo(Cursor cursor) {
        // The result is null for a null or empty cursor, as the annotation states. Otherwise it is
        // the activeInfo JSON object of the first row.
        CloudPrinterActiveInfo info = null;
        if (cursor != null) {
            int columnInfo = cursor.getColumnIndex("activeInfo");
            if (cursor.moveToFirst()) {
                info = JSONObject.parseObject(cursor.getString(columnInfo), CloudPrinterActiveInfo.class);
            }
        }

        return info;
    }

    /**
     * Mirrors copyCustomDetailReport but reads the return-report columns
     * customCategoryReturnReport and customProductReturnReport. The summary and manifest columns
     * are the same as in that method. Returns 0 on success and 1 for a null or empty cursor.
     */
    public static int copyCustomDetailReturnReport(Cursor cursor, @NonNull CustomDetailReport customDetailReport, @NonNull List<Manifest> manifestList, @NonNull List<CustomCategoryReturnReport> categoryReports, @NonNull List<CustomProductReturnReport> productReports) {
        int code = 1;
        if (cursor != null && cursor.moveToFirst()) {
            int columnDetail = cursor.getColumnIndex("customDetailReport");
            int columnManifest = cursor.getColumnIndex("manifest");
            int columnCategory = cursor.getColumnIndex("customCategoryReturnReport");
            int columnProduct = cursor.getColumnIndex("customProductReturnReport");

            CustomDetailReport tempReport = JSONObject.parseObject(cursor.getString(columnDetail), CustomDetailReport.class);
            customDetailReport.copyCustomDetailReport(tempReport);
            manifestList.addAll(JSONArray.parseArray(cursor.getString(columnManifest), Manifest.class));
            categoryReports.addAll(JSONArray.parseArray(cursor.getString(columnCategory), CustomCategoryReturnReport.class));
            productReports.addAll(JSONArray.parseArray(cursor.getString(columnProduct), CustomProductReturnReport.class));
            code = 0;
        }

        return code;
    }

    public static List<BeginningInventoryInfo> parseBeginningInventoryInfos(Cursor cursor) {
        List<BeginningInventoryInfo> infos = new ArrayList<>();
        if (prepareRowsForRead(cursor)) {
            int column = cursor.getColumnIndex("beginningInventoryInfoList");
            // When the beginningInventoryInfoList column exists, the list is parsed from the JSON
            // array in the first row; otherwise the empty list is returned.
            if (column != -1) {
                cursor.moveToFirst();
                infos = JSONArray.parseArray(cursor.getString(column), BeginningInventoryInfo.class);
            }
        }

        return infos;
    }

    /**
     * Reads one JSON object per row from the manifest column and collects them in row order. The
     * list is empty for a null cursor or one with no rows.
     */
    public static List<Manifest> parseManifests(Cursor cursor) {
        List<Manifest> manifests = new ArrayList<>();
        if (prepareRowsForRead(cursor)) {
            int column = cursor.getColumnIndex("manifest");
            while (cursor.moveToNext()) {
                manifests.add(JSONObject.parseObject(cursor.getString(column), Manifest.class));
            }
        }

        return manifests;
    }

    /**
     * Column indexes are looked up once before the loop and reused for every row. Each row becomes
     * one AccountBooksInfo. status is read as an int, bookInfo is parsed from embedded JSON, and
     * the other fields are copied as strings.
     */
    public static List<AccountBooksInfo> parseAccountBooksInfos(Cursor cursor) {
        List<AccountBooksInfo> infoList = new ArrayList<>();
        if (prepareRowsForRead(cursor)) {
            // 读取列
            int idColumn = cursor.getColumnIndex("accountBooksId");
            int nameColumn = cursor.getColumnIndex("accountBooksName");
            int roleUUIDColumn = cursor.getColumnIndex("roleUUID");
            int uriColumn = cursor.getColumnIndex("accountBooksUri");
            int statusColumn = cursor.getColumnIndex("status");
            int interHostColumn = cursor.getColumnIndex("interHost");
            int bookInfoColumn = cursor.getColumnIndex("bookInfo");

            // 填充bean
            while (cursor.moveToNext()) {
                AccountBooksInfo info = new AccountBooksInfo();
                info.setAccountBooksId(cursor.getString(idColumn));
                info.setAccountBookName(cursor.getString(nameColumn));
                info.setRoleUUID(cursor.getString(roleUUIDColumn));
                info.setAccountBooksUri(cursor.getString(uriColumn));
                info.setStatus(cursor.getInt(statusColumn));
                info.setInterHost(cursor.getString(interHostColumn));
                // bookInfo is a JSON object nested inside an otherwise column-mapped row, so it is
                // parsed separately with fastjson.
                info.setBookInfo(JSONObject.parseObject(cursor.getString(bookInfoColumn), BookInfo.class));

                infoList.add(info);
            }
        }
        return infoList;
    }

    /**
     * Maps the columns of each row directly onto a Unit. decimalDigits and sortIndex are read as
     * ints and the rest as strings. Rows are added in cursor order, so any ordering must come from
     * the query.
     */
    public static List<Unit> parseUnits(Cursor cursor) {
        List<Unit> units = new ArrayList<>();
        if (prepareRowsForRead(cursor)) {
            // 读取列
            int uuidColumn = cursor.getColumnIndex("uuid");
            int digitsColumn = cursor.getColumnIndex("decimalDigits");
            int nameColumn = cursor.getColumnIndex("name");
            int memoColumn = cursor.getColumnIndex("memo");
            int propertyColumn = cursor.getColumnIndex("property");
            int sortIndexColumn = cursor.getColumnIndex("sortIndex");

            while (cursor.moveToNext()) {
                Unit unit = new Unit();
                unit.setUuid(cursor.getString(uuidColumn));
                unit.setDecimalDigits(cursor.getInt(digitsColumn));
                unit.setName(cursor.getString(nameColumn));
                unit.setMemo(cursor.getString(memoColumn));
                unit.setProperty(cursor.getString(propertyColumn));
                unit.setSortIndex(cursor.getInt(sortIndexColumn));
                units.add(unit);
            }
        }

        return units;
    }

    /**
     * Same row-by-row column mapping as parseUnits, without the decimalDigits column.
     */
    public static List<Category> parseCategories(Cursor cursor) {
        List<Category> categories = new ArrayList<>();
        if (prepareRowsForRead(cursor)) {
            // 读取列
            int uuidColumn = cursor.getColumnIndex("uuid");
            int nameColumn = cursor.getColumnIndex("name");
            int memoColumn = cursor.getColumnIndex("memo");
            int propertyColumn = cursor.getColumnIndex("property");
            int sortIndexColumn = cursor.getColumnIndex("sortIndex");

            while (cursor.moveToNext()) {
                Category category = new Category();
                category.setUuid(cursor.getString(uuidColumn));
                category.setName(cursor.getString(nameColumn));
                category.setMemo(cursor.getString(memoColumn));
                category.setProperty(cursor.getString(propertyColumn));
                category.setSortIndex(cursor.getInt(sortIndexColumn));
                categories.add(category);
            }
        }

        return categories;
    }

    /**
     * Only the first row is read. An empty or null cursor returns a UserInfo with its default
     * field values.
     */
    public static UserInfo parseUserInfo(Cursor cursor) {
        UserInfo userInfo = new UserInfo();
        if (prepareRowsForRead(cursor)) {
            // 读取列
            int displayNameColumn = cursor.getColumnIndex("displayName");
            int isLoginColumn = cursor.getColumnIndex("isLogin");
            int userIdColumn = cursor.getColumnIndex("userId");
            int tokenColumn = cursor.getColumnIndex("token");
            int nicknameColumn = cursor.getColumnIndex("nickname");
            int phoneColumn = cursor.getColumnIndex("phone");
            int emailColumn = cursor.getColumnIndex("email");
            int avatarUrlColumn = cursor.getColumnIndex("avatarUrl");
            int cityColumn = cursor.getColumnIndex("city");
            int jobColumn = cursor.getColumnIndex("job");

            if (cursor.moveToFirst()) {
                userInfo.setDisplayName(cursor.getString(displayNameColumn));
                // isLogin is stored as text. Boolean.parseBoolean gives true for "true" in any
                // letter case and false for anything else, including null; for example, "1" gives
                // false.
                userInfo.setIsLogin(Boolean.parseBoolean(cursor.getString(isLoginColumn)));
                userInfo.setNickname(cursor.getString(nicknameColumn));
                userInfo.setUserId(cursor.getString(userIdColumn));
                userInfo.setToken(cursor.getString(tokenColumn));
                userInfo.setPhone(cursor.getString(phoneColumn));
                userInfo.setEmail(cursor.getString(emailColumn));
                userInfo.setAvatarUrl(cursor.getString(avatarUrlColumn));
                userInfo.setCity(cursor.getString(cityColumn));
                userInfo.setJob(cursor.getString(jobColumn));
            }
        }

        return userInfo;
    }

    /**
     * Reads the first row's purchaseShipmentReport JSON directly, without the null or empty checks
     * most methods here have. Callers therefore pass a cursor that has at least one row.
     */
    public static PurchaseShipmentReport parsePurchaseShipmentReport(Cursor cursor) {
        cursor.moveToFirst();
        int columnPurchase = cursor.getColumnIndex("purchaseShipmentReport");
        return JSON.parseObject(cursor.getString(columnPurchase), PurchaseShipmentReport.class);
    }

    /**
     * A null cursor gives an empty array rather than null.
     */
    public static BookMember[] parseBookMembers(Cursor cursor) {
        if (cursor == null) {
            return new BookMember[0];
        }
        // 将指针置于初始位置
        cursor.moveToPosition(-1);
        // The array is sized from getCount before reading, so each row can be stored at its own
        // position in the loop below.
        BookMember[] bookMembers = new BookMember[cursor.getCount()];
        // 获取cursor中各列的索引
        int userIdColumn = cursor.getColumnIndex("userId");
        int avatarUrlColumn = cursor.getColumnIndex("avatarUrl");
        int nicknameColumn = cursor.getColumnIndex("nickname");
        int roleColumn = cursor.getColumnIndex("roleUUID");
        int phoneColumn = cursor.getColumnIndex("phone");
        int provinceColumn = cursor.getColumnIndex("province");
        int cityColumn = cursor.getColumnIndex("city");
        int regionColumn = cursor.getColumnIndex("region");
        int streetColumn = cursor.getColumnIndex("street");
        int signatureColumn = cursor.getColumnIndex("signature");
        int remarksColumn = cursor.getColumnIndex("remarks");
        int postColumn = cursor.getColumnIndex("post");
        int starColumn = cursor.getColumnIndex("star");
        int emailColumn = cursor.getColumnIndex("email");
        int extensionPhoneColumn = cursor.getColumnIndex("extensionPhone");
        int weixinColumn = cursor.getColumnIndex("weixin");
        int qqColumn = cursor.getColumnIndex("qq");
        int typeColumn = cursor.getColumnIndex("type");

        while (cursor.moveToNext()) {
            BookMember bookMember = new BookMember();
            bookMember.setUserId(cursor.getString(userIdColumn));
            bookMember.setAvatarUrl(cursor.getString(avatarUrlColumn));
            bookMember.setNickname(cursor.getString(nicknameColumn));
            bookMember.setRoleUUID(cursor.getString(roleColumn));
            bookMember.setPhone(cursor.getString(phoneColumn));
            bookMember.setProvince(cursor.getString(provinceColumn));
            bookMember.setCity(cursor.getString(cityColumn));
            bookMember.setRegion(cursor.getString(regionColumn));
            bookMember.setStreet(cursor.getString(streetColumn));
            bookMember.setSignature(cursor.getString(signatureColumn));
            bookMember.setRemarks(cursor.getString(remarksColumn));
            bookMember.setPost(cursor.getString(postColumn));
            bookMember.setStar(cursor.getInt(starColumn));
            bookMember.setEmail(cursor.getString(emailColumn));
            bookMember.setExtensionPhone(cursor.getString(extensionPhoneColumn));
            bookMember.setWeixin(cursor.getString(weixinColumn));
            bookMember.setQq(cursor.getString(qqColumn));
            bookMember.setType(cursor.getInt(typeColumn));
            // 按当前cursor的位置存放
            bookMembers[cursor.getPosition()] = bookMember;
        }
        return bookMembers;
    }

    /**
     * Parses the bookMember JSON object of the first row. Returns a fresh BookMember when the
     * cursor is null, lacks the column or has no rows.
     */
    public static BookMember parseBookMember(Cursor cursor) {
        BookMember bookMember = new BookMember();
        if (prepareRowsForRead(cursor)) {
            int column = cursor.getColumnIndex("bookMember");
            if (column != -1 && cursor.moveToFirst()) {
                bookMember = JSONObject.parseObject(cursor.getString(column), BookMember.class);
            }
        }
        return bookMember;
    }

    /**
     * Returns null when the cursor has no rows or when any of the seventeen expected columns is
     * missing. Three reports share the same rows. The first row also carries the record counts and
     * grand totals, and row i holds the i-th amount, category and product entries side by side.
     */
    public static ProfitReport parseProfitReport(Cursor cursor) {
        if (!cursor.moveToFirst()) {
            return null;
        }
        final int columnOfAmountCount = cursor.getColumnIndex("mountRecordCount");
        final int columnOfReportTime = cursor.getColumnIndex("amountDate");
        final int columnOfTotalAmount = cursor.getColumnIndex("amountCash");
        final int columnOfTotalProfit = cursor.getColumnIndex("amountProfit");
        final int columnOfAmountProfitRate = cursor.getColumnIndex("amountProfitRate");
        final int columnOfCategoryCount = cursor.getColumnIndex("categoryRecordCount");
        final int columnOfCategoryName = cursor.getColumnIndex("categoryName");
        final int columnOfTotalCategoryAmount = cursor.getColumnIndex("categoryCash");
        final int columnOfTotalCategoryProfit = cursor.getColumnIndex("categoryProfit");
        final int columnOfCategoryProfitRate = cursor.getColumnIndex("categoryProfitRate");
        final int columnOfProductCount = cursor.getColumnIndex("productRecordCount");
        final int columnOfProductName = cursor.getColumnIndex("productName");
        final int columnOfTotalProductAmount = cursor.getColumnIndex("productCash");
        final int columnOfTotalProductProfit = cursor.getColumnIndex("productProfit");
        final int columnOfProductProfitRate = cursor.getColumnIndex("productProfitRate");
        final int columnOfTotalAll = cursor.getColumnIndex("totalAmount");
        final int columnOfTotalProfitRate = cursor.getColumnIndex("totalProfitRate");

        // 校验存在性
        boolean exist = columnOfAmountCount >= 0 && columnOfReportTime >= 0 && columnOfTotalAmount >= 0
                && columnOfCategoryCount >= 0 && columnOfCategoryName >= 0 && columnOfTotalCategoryAmount >= 0
                && columnOfProductCount >= 0 && columnOfProductName >= 0 && columnOfTotalProductAmount >= 0
                && columnOfTotalAll >= 0 && columnOfTotalProfit >= 0 && columnOfAmountProfitRate >= 0 && columnOfTotalCategoryProfit >= 0
                && columnOfCategoryProfitRate >= 0 && columnOfTotalProductProfit >= 0 && columnOfProductProfitRate >= 0 && columnOfTotalProfitRate >= 0;

        if (!exist) {
            return null;
        }

        ProfitReport report = new ProfitReport();
        // The counts come from the first row, since moveToFirst was called above, and they fix how
        // many rows each array takes.
        ProfitReport.AmountReport[] amountReports = new ProfitReport.AmountReport[cursor.getInt(columnOfAmountCount)];
        ProfitReport.CategoryReport[] categoryReports = new ProfitReport.CategoryReport[cursor.getInt(columnOfCategoryCount)];
        ProfitReport.ProductReport[] productReports = new ProfitReport.ProductReport[cursor.getInt(columnOfProductCount)];
        report.setAmountReports(amountReports);
        report.setCategoryReports(categoryReports);
        report.setProductReports(productReports);
        report.setTotalProfitValue(cursor.getDouble(columnOfTotalAll));
        report.setTotalProfitRate(cursor.getDouble(columnOfTotalProfitRate));

        // Rewinds so that the loop revisits the first row, whose per-row values are entries too.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // 记录索引
            int index = cursor.getPosition();

            // 获取amountReport数据
            if (amountReports.length > index) {
                ProfitReport.AmountReport amountReport = new ProfitReport.AmountReport();
                amountReport.setTime(cursor.getLong(columnOfReportTime));
                amountReport.setTotalAmount(cursor.getDouble(columnOfTotalAmount));
                amountReport.setTotalProfit(cursor.getDouble(columnOfTotalProfit));
                amountReport.setProfitRate(cursor.getDouble(columnOfAmountProfitRate));
                amountReports[index] = amountReport;
            }

            // 获取CategoryReport
            if (categoryReports.length > index) {
                ProfitReport.CategoryReport categoryReport = new ProfitReport.CategoryReport();
                categoryReport.setCategoryName(cursor.getString(columnOfCategoryName));
                categoryReport.setTotalAmount(cursor.getDouble(columnOfTotalCategoryAmount));
                categoryReport.setTotalProfit(cursor.getDouble(columnOfTotalCategoryProfit));
                categoryReport.setProfitRate(cursor.getDouble(columnOfCategoryProfitRate));
                categoryReports[index] = categoryReport;
            }

            // 获取ProductReport
            if (productReports.length > index) {
                ProfitReport.ProductReport productReport = new ProfitReport.ProductReport();
                productReport.setProductName(cursor.getString(columnOfProductName));
                productReport.setTotalAmount(cursor.getDouble(columnOfTotalProductAmount));
                productReport.setTotalProfit(cursor.getDouble(columnOfTotalProductProfit));
                productReport.setProfitRate(cursor.getDouble(columnOfProductProfitRate));
                productReports[index] = productReport;
            }
        }

        return report;
    }

    /**
     * A null cursor returns null here, unlike parseBookMembers, which returns an empty array. Each
     * row's role JSON object is stored at the array index equal to its row position.
     */
    public static Role[] parseRoles(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        // 将指针向前移动一位
        cursor.move(-1);

        Role[] roles = new Role[cursor.getCount()];

        // 获取cursor中各列的索引
        int roleColumn = cursor.getColumnIndex("role");

        while (cursor.moveToNext()) {
            Role role = JSONObject.parseObject(cursor.getString(roleColumn), Role.class);
            // 按当前cursor的位置存放
            roles[cursor.getPosition()] = role;
        }

        return roles;
    }

    /**
     * 解析规格信息
     */
    public static List<ProductItem> parseProductItems(Cursor cursor) {
        // Reads the JSON array in the productItem column of the first row. Returns an empty list
        // for a null or empty cursor.
        List<ProductItem> items = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            int column = cursor.getColumnIndex("productItem");
            items = JSONArray.parseArray(cursor.getString(column), ProductItem.class);
        }

        return items;
    }

    /**
     * 解析商品单位信息
     */
    public static List<ProductUnit> parseProductUnits(Cursor cursor) {
        // Reads the JSON array in the productUnit column of the first row. Returns an empty list
        // for a null or empty cursor.
        List<ProductUnit> units = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            int column = cursor.getColumnIndex("productUnit");
            units = JSONArray.parseArray(cursor.getString(column), ProductUnit.class);
        }

        return units;
    }

    /**
     * 解析菜品列表
     */
    public static List<Cuisine> parseCuisines(Cursor cursor) {
        // Besides the null and empty cases, a missing cuisine column also leaves the empty list in
        // place.
        List<Cuisine> cuisines = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            int column = cursor.getColumnIndex("cuisine");
            if (column >= 0) {
                cuisines = JSONArray.parseArray(cursor.getString(column), Cuisine.class);
            }
        }

        return cuisines;
    }

    /**
     * 解析单个菜品信息
     */
    public static Cuisine parseCuisine(Cursor cursor) {
        // Parses the first row's cuisine column as a single object, whereas parseCuisines reads it
        // as an array. Returns a fresh Cuisine for a null or empty cursor.
        Cuisine cuisine = new Cuisine();
        if (cursor != null && cursor.moveToFirst()) {
            int column = cursor.getColumnIndex("cuisine");
            cuisine = JSONObject.parseObject(cursor.getString(column), Cuisine.class);
        }

        return cuisine;
    }

    /**
     * Returns a fresh Product when the cursor is null, has no rows or lacks the product column.
     */
    public static Product parseProduct(Cursor cursor) {
        Product product = new Product();
        if (cursor != null && cursor.moveToFirst()) {
            int column = cursor.getColumnIndex("product");
            if (column >= 0) {
                product = JSONObject.parseObject(cursor.getString(column), Product.class);
            }
        }

        return product;
    }

    /**
     * 解析商品信息
     */
    public static List<Product> parseProducts(Cursor cursor) {
        // Here the first row's product column holds a JSON array, while parseProduct reads the
        // same column name as a single object.
        List<Product> products = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            int column = cursor.getColumnIndex("product");
            if (column >= 0) {
                products = JSONArray.parseArray(cursor.getString(column), Product.class);
            }
        }

        return products;
    }

    /**
     * 读取 SKU具体信息
     */
    public static List<SKUValue> parseSkuValues(Cursor cursor) {
        // Guarded by getCount rather than moveToFirst. Each row maps typeUUID, valueUUID, type and
        // value onto one SKUValue, all read as strings.
        List<SKUValue> skuValues = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0) {
            int columnOfTypeUUID = cursor.getColumnIndex("typeUUID");
            int columnOfValueUUID = cursor.getColumnIndex("valueUUID");
            int columnOfType = cursor.getColumnIndex("type");
            int columnOfValue = cursor.getColumnIndex("value");

            cursor.move(-1);
            while (cursor.moveToNext()) {
                SKUValue skuValue = new SKUValue();
                skuValue.setSkuTypeUUID(cursor.getString(columnOfTypeUUID));
                skuValue.setSkuValueUUID(cursor.getString(columnOfValueUUID));
                skuValue.setSkuType(cursor.getString(columnOfType));
                skuValue.setSkuValue(cursor.getString(columnOfValue));
                skuValues.add(skuValue);
            }
        }

        return skuValues;
    }

    /**
     * 读取sku种类信息
     */
    public static List<SKUType> parseSkuTypes(Cursor cursor) {
        // Each row gives one SKUType with a UUID, a name and an int sort index. An empty or null
        // cursor returns an empty list.
        List<SKUType> skuTypes = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0) {

            int columnOfUUID = cursor.getColumnIndex("skuTypeUUID");
            int columnOfName = cursor.getColumnIndex("skuTypeName");
            int columnOfSortIndex = cursor.getColumnIndex("skuSortIndex");

            cursor.move(-1);
            while (cursor.moveToNext()) {
                SKUType skuType = new SKUType();
                skuType.setSkuTypeUUID(cursor.getString(columnOfUUID));
                skuType.setSkuTypeName(cursor.getString(columnOfName));
                skuType.setSkuSortIndex(cursor.getInt(columnOfSortIndex));
                skuTypes.add(skuType);
            }
        }

        return skuTypes;
    }

    /**
     * Reads one JSON object per row from the inventoryDetail column, in row order. The list is
     * empty for a null cursor or one with no rows.
     */
    public static List<InventoryDetail> parseInventoryDetails(Cursor cursor) {
        List<InventoryDetail> detailList = new ArrayList<>();
        if (prepareRowsForRead(cursor)) {
            int column = cursor.getColumnIndex("inventoryDetail");
            while (cursor.moveToNext()) {
                detailList.add(JSONObject.parseObject(cursor.getString(column), InventoryDetail.class));
            }
        }

        return detailList;
    }

    /**
     * Reads the JSON array in the contacts column of the first row. Returns an empty list for a
     * null or empty cursor.
     */
    public static List<Contacts> parseContacts(Cursor cursor) {
        List<Contacts> contactsList = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            int column = cursor.getColumnIndex("contacts");
            contactsList = JSONArray.parseArray(cursor.getString(column), Contacts.class);
        }

        return contactsList;
    }

    /**
     * Returns null, not an empty object, when the cursor is null or has no rows.
     */
    public static BookInfo parseBookInfo(Cursor cursor) {
        BookInfo info = null;
        if (cursor != null && cursor.moveToFirst()) {
            int column = cursor.getColumnIndex("bookInfo");
            info = JSONObject.parseObject(cursor.getString(column), BookInfo.class);
        }

        return info;
    }

    /**
     * Same guarded first-row JSON-array pattern as parseCountManifests, reading the cardManifest
     * column.
     */
    public static List<CardManifest> parseCardManifests(Cursor cursor) {
        List<CardManifest> cardManifestList = new ArrayList<>();
        if (prepareRowsForRead(cursor)) {
            int column = cursor.getColumnIndex("cardManifest");
            if (column != -1 && cursor.moveToFirst()) {
                cardManifestList = JSONObject.parseArray(cursor.getString(column), CardManifest.class);
            }
        }
        return cardManifestList;
    }

    /**
     * Same guarded first-row JSON-array pattern as parseCountManifests, reading the cardBalance
     * column.
     */
    public static List<StoredValueCardBalance> parseStoredValueCardBalances(Cursor cursor) {
        List<StoredValueCardBalance> cardBalanceList = new ArrayList<>();
        if (prepareRowsForRead(cursor)) {
            int column = cursor.getColumnIndex("cardBalance");
            if (column != -1 && cursor.moveToFirst()) {
                cardBalanceList = JSONObject.parseArray(cursor.getString(column), StoredValueCardBalance.class);
            }
        }
        return cardBalanceList;
    }

    /**
     * Same guarded first-row JSON-array pattern as parseCountManifests, reading the CardDiscount
     * column, spelled with a leading capital.
     */
    public static List<CardDiscount> parseCardDiscounts(Cursor cursor) {
        List<CardDiscount> cardDiscountList = new ArrayList<>();
        if (prepareRowsForRead(cursor)) {
            int column = cursor.getColumnIndex("CardDiscount");
            if (column != -1 && cursor.moveToFirst()) {
                cardDiscountList = JSONObject.parseArray(cursor.getString(column), CardDiscount.class);
            }
        }

        return cardDiscountList;
    }
}
