/*
 * Answers read-only content queries for business figures and reports. The constructor maps each
 * path under the given authority to a numeric code, and queryInternal switches on that code, calls
 * the matching FinanceCalculateService method and packs the result into a MatrixCursor. Most
 * branches return one row whose cells are plain numbers or fastjson JSON strings, while the
 * gross-profit analysis spreads three report arrays across side-by-side rows. Arguments arrive as
 * URI query parameters, as the last path segment, or through selection and selectionArgs. Cursors
 * that reach the end of queryInternal are registered on the manifests URI, so observers re-query
 * when manifests change.
 */
package com.melvaren.lib.modservice.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.modcore.FinanceCalculateService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.AccountBalance;
import com.melvaren.lib.modcore.model.BizOverview;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.CustomCategoryReport;
import com.melvaren.lib.modcore.model.CustomCategoryReturnReport;
import com.melvaren.lib.modcore.model.CustomDetailReport;
import com.melvaren.lib.modcore.model.CustomProductReport;
import com.melvaren.lib.modcore.model.CustomProductReturnReport;
import com.melvaren.lib.modcore.model.CustomReport;
import com.melvaren.lib.modcore.model.CustomReportSummary;
import com.melvaren.lib.modcore.model.InventoryReport;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProfitReport;
import com.melvaren.lib.modcore.model.PurchaseShipmentReport;
import com.melvaren.lib.modcore.model.ShiftReport;
import com.melvaren.lib.modservice.cursor.SqlArgs;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 计算内容提供者。
 * <p>
 * 提供密集计算的查询。
 */
public class CalculateProvider extends BaseServiceProvider {

    /**
     * Maps each "calculate/..." path to the integer code that queryInternal switches on; codes do
     * not follow path order, e.g. todayShipmentManifest is 21 and todayOverview is 22.
     */
    private UriMatcher uriMatcher;

    /**
     * Registers every supported path for the given authority; the analysisInventory path ends in a
     * "*" segment that matches any single segment, and queryInternal reads that segment as a
     * warehouse id.
     */
    public CalculateProvider(Context context, String authority) {
        super(context);
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "calculate", 1);
        uriMatcher.addURI(authority, "calculate/todayPurchases", 2);
        uriMatcher.addURI(authority, "calculate/todayShipment", 3);
        uriMatcher.addURI(authority, "calculate/todayShipmentManifest", 21);
        uriMatcher.addURI(authority, "calculate/todayProfit", 4);
        uriMatcher.addURI(authority, "calculate/todaySale", 5);
        uriMatcher.addURI(authority, "calculate/todayBestSeller", 6);
        uriMatcher.addURI(authority, "calculate/thisMonthPurchaseAmount", 7);
        uriMatcher.addURI(authority, "calculate/thisMonthShipmentAmount", 8);
        uriMatcher.addURI(authority, "calculate/totalInventoryAmount", 9);
        uriMatcher.addURI(authority, "calculate/thisMonthGrossProfit", 10);
        uriMatcher.addURI(authority, "calculate/manageInfo", 11);
        uriMatcher.addURI(authority, "calculate/analysisPurchase", 12);
        uriMatcher.addURI(authority, "calculate/analysisShipment", 13);
        uriMatcher.addURI(authority, "calculate/analysisGrossProfit", 14);
        uriMatcher.addURI(authority, "calculate/analysisInventory/*", 15);
        uriMatcher.addURI(authority, "calculate/accountBalance", 16);
        uriMatcher.addURI(authority, "calculate/customSummary", 17);
        uriMatcher.addURI(authority, "calculate/customDetail", 18);
        uriMatcher.addURI(authority, "calculate/customReturnDetail", 19);
        uriMatcher.addURI(authority, "calculate/turnOverReport", 20);
        uriMatcher.addURI(authority, "calculate/todayOverview", 22);
    }

    /**
     * Uses the same matcher as queryInternal, so unregistered paths give UriMatcher.NO_MATCH (-1).
     */
    @Override
    public int match(Uri uri) {
        return uriMatcher.match(uri);
    }

    @Override
    public Cursor queryInternal(ServiceManager serviceManager, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Default result: a cursor with no columns and no rows. It is returned when the service
        // manager is missing or when a branch finds nothing to report.
        MatrixCursor cursor = new MatrixCursor(new String[]{});

        if (serviceManager == null) {
            return cursor;
        }

        FinanceCalculateService financeCalculateService = serviceManager.getFinanceCalculateService();

        // Each branch replaces cursor with one shaped for its own data. Branches that bail out
        // return the empty default at once and so skip the notification URI set at the end.
        switch (uriMatcher.match(uri)) {

            case 22: {
                BizOverview overview = financeCalculateService.getBizOverview();

                if (overview == null) {
                    return cursor;
                }

                // The whole overview object goes into one text cell as fastjson JSON, so a reader
                // must parse it back into the same model shape.
                cursor = new MatrixCursor(new String[]{"todayOverview"});
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(JSON.toJSONString(overview));
                break;
            }

            case 21: {

                // A plain integer count stored in a one-column, one-row cursor.
                int shipmentManifest = financeCalculateService.getTodayShipmentManifestCount();
                cursor = new MatrixCursor(new String[]{"todayShipmentManifest"});
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(shipmentManifest);
                break;
            }

            // Combined dashboard row: today's purchase and shipment amounts, with null passed
            // where the other branches pass a trend holder, plus this month's gross profit.
            case 1: {

                // 今日
                // #今日进货
                Double purchaseAmount = new Double(0);
                financeCalculateService.getTodayPurchasesAmount(purchaseAmount, null);

                // #今日出货
                Double shipmentAmount = new Double(0);
                financeCalculateService.getTodayShipmentAmount(shipmentAmount, null);

                // #本月毛利润
                double thisMonthGrossProfit = financeCalculateService.getThisMonthGrossProfit();

                // Values are added below in exactly this column order, so changing one list
                // without the other puts figures under the wrong names.
                String[] columns = new String[]{"todayPurchasesAmount", "thisMonthGrossProfit", "todayShipmentAmount"};
                cursor = new MatrixCursor(columns);
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(purchaseAmount);
                rowBuilder.add(thisMonthGrossProfit);
                rowBuilder.add(shipmentAmount);
                break;
            }

            // Same purchase call as code 1, but a trend holder is passed so the second column can
            // carry the trend value.
            case 2: {

                // #今日进货
                Double purchaseAmount = new Double(0);
                Integer todayPurchasesTrend = new Integer(0);
                financeCalculateService.getTodayPurchasesAmount(purchaseAmount, todayPurchasesTrend);

                String[] columns = new String[]{"todayPurchasesAmount", "todayPurchasesTrend"};
                cursor = new MatrixCursor(columns);
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(purchaseAmount);
                rowBuilder.add(todayPurchasesTrend);
                break;
            }
            // Shipment counterpart of code 2: the same amount-plus-trend call, written to two
            // columns.
            case 3: {
                // #今日出货
                Double shipmentAmount = new Double(0);
                Integer todayShipmentTrend = new Integer(0);
                financeCalculateService.getTodayShipmentAmount(shipmentAmount, todayShipmentTrend);

                String[] columns = new String[]{"todayShipmentAmount", "todayShipmentTrend"};
                cursor = new MatrixCursor(columns);
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(shipmentAmount);
                rowBuilder.add(todayShipmentTrend);
                break;
            }

            // The service receives an amount holder and two lists. Each list is written as a JSON
            // array string so that a single row can hold it next to the number.
            case 4: {
                // todayProfit 当日营业额

                Double todayProfitValue = new Double(0);
                ArrayList<Double> todayProfitTopList = new ArrayList<>();
                ArrayList<Product> todayProductTopList = new ArrayList<>();

                financeCalculateService.getTodayProfit(todayProfitValue, todayProfitTopList, todayProductTopList);

                String[] columns = new String[]{"todayProfit", "todayProfitTopList", "todayProductTopList"};
                cursor = new MatrixCursor(columns);
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(todayProfitValue);
                rowBuilder.add(JSON.toJSONString(todayProfitTopList));
                rowBuilder.add(JSON.toJSONString(todayProductTopList));
                break;

            }

            // Top sales for today: the service receives a value list and a product list, and each
            // goes out as a JSON array string in its own column.
            case 5: {
                // #今日畅销 List<Double> List<Product>

                ArrayList<Double> todaySaleTopList = new ArrayList<>();
                ArrayList<Product> todayProductTopList = new ArrayList<>();

                financeCalculateService.getTodaySaleTop3(todaySaleTopList, todayProductTopList);

                String[] columns = new String[]{"todaySaleTopList", "todayProductTopList"};
                cursor = new MatrixCursor(columns);
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(JSON.toJSONString(todaySaleTopList));
                rowBuilder.add(JSON.toJSONString(todayProductTopList));
                break;
            }

            // The service receives a member object and an amount holder; the member is stored as
            // JSON, the amount as a number.
            case 6: {
                // #今日最佳销售员 BookMember

                BookMember todayBestSeller = new BookMember();
                Double todayBestAmount = new Double(0);

                financeCalculateService.getTodayBestSeller(todayBestSeller, todayBestAmount);

                String[] columns = new String[]{"todayBestSeller", "todayBestAmount"};
                cursor = new MatrixCursor(columns);
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(JSON.toJSONString(todayBestSeller));
                rowBuilder.add(todayBestAmount);

                break;

            }

            // The monthly totals (codes 7, 8 and 10) each come back as a single numeric cell named
            // after the path.
            case 7: {
                // 本月进货
                double thisMonthPurchaseAmount = financeCalculateService.getThisMonthPurchaseAmount();
                String[] columns = new String[]{"thisMonthPurchaseAmount"};
                cursor = new MatrixCursor(columns);
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(thisMonthPurchaseAmount);
                break;
            }
            case 8: {
                double thisMonthShipmentAmount = financeCalculateService.getThisMonthShipmentAmount();
                String[] columns = new String[]{"thisMonthShipmentAmount"};
                cursor = new MatrixCursor(columns);
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(thisMonthShipmentAmount);
                break;
            }
            case 9: {
                // Selection and selectionArgs are bound into a JSON object. optLong yields 0 when
                // "warehouseId" is absent, and that 0 is passed to the service unchanged.
                org.json.JSONObject args = SqlArgs.bindColumnValues(selection, selectionArgs);
                long warehouseId = args.optLong("warehouseId");
                double totalInventoryAmount = financeCalculateService.getTotalInventoryAmount(warehouseId);
                String[] columns = new String[]{"totalInventoryAmount"};
                cursor = new MatrixCursor(columns);
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(totalInventoryAmount);
                break;
            }

            case 10: {
                double thisMonthGrossProfit = financeCalculateService.getThisMonthGrossProfit();
                String[] columns = new String[]{"thisMonthGrossProfit"};
                cursor = new MatrixCursor(columns);
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(thisMonthGrossProfit);
                break;
            }

            case 12: {
                // parseLongParams reads numeric parameters from the URI. A null map or one with
                // fewer than two entries yields the empty cursor.
                Map<String, Long> params = ProviderContracts.Reports.parseLongParams(uri);
                if (params == null || params.size() < 2) {
                    return cursor;
                }

                long beginningDate = params.get("beginning_date_in_second");
                long endingDate = params.get("ending_date_in_second");

                // The second-based bounds are cast to int for this call, unlike the profit report
                // (code 14), which receives them as long.
                PurchaseShipmentReport purchaseShipmentReport = financeCalculateService.getPurchaseReport((int) beginningDate, (int) endingDate);

                cursor = new MatrixCursor(new String[]{"purchaseShipmentReport"});
                cursor.addRow(new Object[]{JSONObject.toJSONString(purchaseShipmentReport)});

                break;
            }

            // Same parameter handling as code 12. The shipment report is returned under the same
            // column name, "purchaseShipmentReport".
            case 13: {
                Map<String, Long> params = ProviderContracts.Reports.parseLongParams(uri);
                if (params == null || params.size() < 2) {
                    return cursor;
                }

                long beginningDate = params.get("beginning_date_in_second");
                long endingDate = params.get("ending_date_in_second");

                PurchaseShipmentReport purchaseShipmentReport = financeCalculateService.getShipmentReportData((int) beginningDate, (int) endingDate);

                cursor = new MatrixCursor(new String[]{"purchaseShipmentReport"});
                cursor.addRow(new Object[]{JSONObject.toJSONString(purchaseShipmentReport)});

                break;
            }
            // Flattens the profit report's amount, category and product arrays into one cursor so
            // that all three can be read in a single query.
            case 14: {
                Map<String, Long> params = ProviderContracts.Reports.parseLongParams(uri);
                if (params == null || params.size() < 2) {
                    return cursor;
                }
                long beginningDateInSecond = params.get("beginning_date_in_second");
                long endingDateInSecond = params.get("ending_date_in_second");
                ProfitReport profitReport = financeCalculateService.getProfitReportData(beginningDateInSecond, endingDateInSecond);
                if (profitReport != null) {
                    // Each row holds, in order: the amount array size and one amount entry (time,
                    // amount, profit, rate); the category array size and one category entry (name,
                    // amount, profit, rate); the product array size and one product entry (name,
                    // amount, profit, rate); then the overall profit value and rate. That is 17
                    // values, which must line up with reportSummaryColumns.
                    cursor = new MatrixCursor(ProviderContracts.Reports.reportSummaryColumns);
                    int amountReportSize = profitReport.getAmountReports().length;
                    int productReportSize = profitReport.getProductReports().length;
                    int categoryReportSize = profitReport.getCategoryReports().length;
                    // The row count is the length of the longest array. Example: 3 amount, 5
                    // product and 2 category entries give 5 rows; rows 3 and 4 get zero amount
                    // blocks, and rows 2 to 4 get blank category blocks.
                    int lastIndex = amountReportSize > productReportSize ? amountReportSize : productReportSize;
                    lastIndex = lastIndex > categoryReportSize ? lastIndex : categoryReportSize;

                    // The size columns repeat on every row, so a reader can tell real entries (row
                    // index below the size) from padding.
                    for (int i = 0; i < lastIndex; i++) {
                        MatrixCursor.RowBuilder addRow = cursor.newRow();
                        addRow.add(amountReportSize);
                        if (amountReportSize > i) {
                            addRow.add(profitReport.getAmountReports()[i].getTime());
                            addRow.add(profitReport.getAmountReports()[i].getTotalAmount());
                            addRow.add(profitReport.getAmountReports()[i].getTotalProfit());
                            addRow.add(profitReport.getAmountReports()[i].getProfitRate());
                        } else {
                            // Padding for rows past the end of the amount array keeps the column
                            // positions fixed.
                            addRow.add(0);
                            addRow.add(0);
                            addRow.add(0);
                            addRow.add(0);
                        }

                        addRow.add(categoryReportSize);
                        if (categoryReportSize > i) {
                            addRow.add(profitReport.getCategoryReports()[i].getCategoryName());
                            addRow.add(profitReport.getCategoryReports()[i].getTotalAmount());
                            addRow.add(profitReport.getCategoryReports()[i].getTotalProfit());
                            addRow.add(profitReport.getCategoryReports()[i].getProfitRate());
                        } else {
                            // Padding for rows past the category array: an empty name and zero
                            // figures.
                            addRow.add("");
                            addRow.add(0);
                            addRow.add(0);
                            addRow.add(0);
                        }

                        addRow.add(productReportSize);
                        if (productReportSize > i) {
                            addRow.add(profitReport.getProductReports()[i].getProductName());
                            addRow.add(profitReport.getProductReports()[i].getTotalAmount());
                            addRow.add(profitReport.getProductReports()[i].getTotalProfit());
                            addRow.add(profitReport.getProductReports()[i].getProfitRate());
                        } else {
                            addRow.add("");
                            addRow.add(0);
                            addRow.add(0);
                            addRow.add(0);
                        }

                        // The report-wide totals repeat on every row, so any single row is enough
                        // to read them.
                        addRow.add(profitReport.getTotalProfitValue());
                        addRow.add(profitReport.getTotalProfitRate());
                    }
                } else {
                    return cursor;
                }
                break;
            }
            case 15: {
                // An empty segment becomes warehouse id -1. A non-numeric segment makes
                // Long.parseLong throw NumberFormatException, which is not caught here.
                String segment = uri.getLastPathSegment();
                long warehouseId = !TextUtils.isEmpty(segment) ? Long.parseLong(segment) : -1;
                InventoryReport inventoryReport = financeCalculateService.getInventoryReportData(warehouseId);
                if (inventoryReport == null) {
                    return cursor;
                }

                cursor = new MatrixCursor(new String[]{"inventoryReport"});
                MatrixCursor.RowBuilder addRow = cursor.newRow();
                addRow.add(JSONObject.toJSONString(inventoryReport));
                break;
            }

            case 16: {
                AccountBalance[] accountBalances = financeCalculateService.getAccountBalances();

                if (accountBalances == null) {
                    return cursor;
                }

                // The balances are copied into a growable list because the list returned by
                // Arrays.asList is fixed-size, and a system cash entry may be appended below.
                List<AccountBalance> list = accountBalances.length == 0 ? new ArrayList<AccountBalance>() : new ArrayList<AccountBalance>(Arrays.asList(accountBalances));
                boolean hasSystemCashAccount = false;
                // An account counts as the system cash account when its name is contained in
                // "现金账户", so both "现金" and "现金账户" match. The OR keeps the flag true once any entry
                // has matched.
                for (AccountBalance balance : list) {
                    hasSystemCashAccount = "现金账户".contains(balance.getAccountName()) || hasSystemCashAccount;
                }

                // When nothing matched, a synthetic "现金" entry is appended with the manifest
                // service's default cash account UUID; its other fields keep the defaults of a new
                // AccountBalance.
                if (!hasSystemCashAccount) {
                    String systemCashAccountUUID = serviceManager.getManifestService().getDefaultCashAccountUuid();

                    AccountBalance balance = new AccountBalance();
                    balance.setAccountUUID(systemCashAccountUUID);
                    balance.setAccountName("现金");
                    list.add(balance);
                }

                // One row per account in these six columns. accountCode is read directly as a
                // field, and the other values come from getters.
                cursor = new MatrixCursor(new String[]{"accountName", "accountUUID",
                        "accountParentName", "accountParentUUID", "accountCode", "balance"});

                for (AccountBalance balance : list) {
                    MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                    rowBuilder.add(balance.getAccountName());
                    rowBuilder.add(balance.getAccountUUID());
                    rowBuilder.add(balance.getAccountParentName());
                    rowBuilder.add(balance.getAccountParentUUID());
                    rowBuilder.add(balance.accountCode);
                    rowBuilder.add(balance.getBalance());
                }

                break;
            }
            case 17: {

                long startTime = 0;
                long endTime = 0;

                // Only selection is checked for null. When it is set, selectionArgs must hold the
                // start and end times as numeric strings at indexes 0 and 1; otherwise both stay
                // 0. A non-numeric value makes Long.valueOf throw.
                if (selection != null) {
                    startTime = Long.valueOf(selectionArgs[0]);
                    endTime = Long.valueOf(selectionArgs[1]);
                }

                CustomReportSummary summary = new CustomReportSummary();
                ArrayList<CustomReport> customReports = new ArrayList<>();

                int checkTime = financeCalculateService.getCustomSummaryReport(
                        startTime,
                        endTime,
                        summary,
                        customReports
                );

                // Only a return value of 0 from the service leads to output. The summary and the
                // list passed in are then serialized; any other value yields the empty cursor.
                if (checkTime == 0) {
                    cursor = new MatrixCursor(new String[]{"customReportSummary", "customReport"});

                    MatrixCursor.RowBuilder rowBuilder = cursor.newRow();

                    rowBuilder.add(JSON.toJSONString(summary));
                    rowBuilder.add(JSONArray.toJSONString(customReports));
                } else {
                    return cursor;
                }

                break;
            }
            case 18: {

                // Uses the same argument convention as code 17, plus a third selection argument,
                // the customer UUID, which defaults to "".
                long startTime = 0;
                long endTime = 0;
                String customUuid = "";

                if (selection != null) {
                    startTime = Long.valueOf(selectionArgs[0]);
                    endTime = Long.valueOf(selectionArgs[1]);
                    customUuid = selectionArgs[2];
                }

                CustomDetailReport detailReport = new CustomDetailReport();
                List<Manifest> manifestList = new ArrayList<>();
                ArrayList<CustomCategoryReport> categoryReports = new ArrayList<>();
                ArrayList<CustomProductReport> productReports = new ArrayList<>();

                int checkTime = financeCalculateService.getCustomDetailReport(
                        startTime, endTime,
                        customUuid,
                        detailReport, manifestList,
                        categoryReports, productReports
                );

                if (checkTime == 0) {
                    // Operator ids on the manifests are replaced with display names before
                    // serialization, so the manifest JSON carries readable names.
                    for (Manifest manifest : manifestList) {
                        manifest.setOperator(getMemberDisplayName(serviceManager, manifest.getOperatorId()));
                    }
                    // Four JSON cells, in column order: the detail object, the manifest array, the
                    // category array and the product array.
                    cursor = new MatrixCursor(new String[]{
                            "customDetailReport", "manifest", "customCategoryReport", "customReport"
                    });
                    MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                    rowBuilder.add(JSON.toJSONString(detailReport));
                    rowBuilder.add(JSONArray.toJSONString(manifestList));
                    rowBuilder.add(JSONArray.toJSONString(categoryReports));
                    rowBuilder.add(JSONArray.toJSONString(productReports));
                } else {
                    return cursor;
                }

                break;
            }
            case 19: {

                // Return-goods variant of code 18, with the same arguments and operator naming but
                // return-specific category and product report types and column names.
                long startTime = 0;
                long endTime = 0;
                String customUuid = "";

                if (selection != null) {
                    startTime = Long.valueOf(selectionArgs[0]);
                    endTime = Long.valueOf(selectionArgs[1]);
                    customUuid = selectionArgs[2];
                }

                CustomDetailReport detailReport = new CustomDetailReport();
                List<Manifest> manifestList = new ArrayList<>();
                ArrayList<CustomCategoryReturnReport> categoryReports = new ArrayList<>();
                ArrayList<CustomProductReturnReport> productReports = new ArrayList<>();

                int checkTime = financeCalculateService.getCustomReturnDetailReport(
                        startTime, endTime,
                        customUuid,
                        detailReport, manifestList,
                        categoryReports, productReports
                );

                if (checkTime == 0) {
                    for (Manifest manifest : manifestList) {
                        manifest.setOperator(getMemberDisplayName(serviceManager, manifest.getOperatorId()));
                    }
                    cursor = new MatrixCursor(new String[]{
                            "customDetailReport", "manifest", "customCategoryReturnReport", "customProductReturnReport"
                    });
                    MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                    rowBuilder.add(JSON.toJSONString(detailReport));
                    rowBuilder.add(JSONArray.toJSONString(manifestList));
                    rowBuilder.add(JSONArray.toJSONString(categoryReports));
                    rowBuilder.add(JSONArray.toJSONString(productReports));
                } else {
                    return cursor;
                }

                break;
            }
            case 20: {
                // Shift report for the current member, covering activity since the recorded login
                // time. Without a current member, the result is the empty cursor.
                BookMember curMember = serviceManager.getCurrentMember();

                int lastLoginTime = serviceManager.getLoginTime();

                if (curMember == null) {
                    return cursor;
                }

                // The member's user id is parsed as a long; a blank id becomes -1, and a
                // non-numeric one throws NumberFormatException.
                ShiftReport shiftReport = financeCalculateService.getShiftReport(
                        !TextUtils.isEmpty(curMember.getUserId()) ? Long.valueOf(curMember.getUserId()) : -1, lastLoginTime);

                if (shiftReport == null) {
                    return cursor;

                }
                // Three cells: the shift report JSON, the member JSON and the login time, which
                // must match bookMemberReportColumns in that order.
                cursor = new MatrixCursor(ProviderContracts.Reports.bookMemberReportColumns);

                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(JSONObject.toJSONString(shiftReport));
                rowBuilder.add(JSONObject.toJSONString(curMember));
                rowBuilder.add(lastLoginTime);
                break;
            }
        }

        // Registers the cursor on the manifests URI, so observers re-query when a manifest change
        // is notified. This also applies to the empty default when no branch matched.
        cursor.setNotificationUri(context.getContentResolver(), ProviderContracts.Manifests.getManifestsUri(packageName));
        return cursor;
    }

    /**
     * Turns a member id into display text by taking the first non-empty value among remarks,
     * nickname, phone and user id. Id 0 or an unknown member gives "". Example: a member with no
     * remarks but a nickname set shows the nickname.
     */
    private String getMemberDisplayName(ServiceManager serviceManager, int id) {
        String userDisplayName = "";
        if (id != 0) {
            BookMember member = serviceManager.getPermissionService().findMember(String.valueOf(id));
            if (member != null) {
                userDisplayName = member.getRemarks();
                if (TextUtils.isEmpty(userDisplayName)) {
                    userDisplayName = member.getNickname();
                    if (TextUtils.isEmpty(userDisplayName)) {
                        userDisplayName = member.getPhone();
                        if (TextUtils.isEmpty(userDisplayName)) {
                            userDisplayName = member.getUserId();
                        }
                    }
                }
            }
        }
        return userDisplayName;
    }

}
