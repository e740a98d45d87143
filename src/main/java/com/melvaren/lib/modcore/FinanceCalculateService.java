package com.melvaren.lib.modcore;

import android.support.annotation.Nullable;

import com.melvaren.lib.modcore.model.AccountBalance;
import com.melvaren.lib.modcore.model.BizOverview;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.BookMemberReport;
import com.melvaren.lib.modcore.model.CustomCategoryReport;
import com.melvaren.lib.modcore.model.CustomCategoryReturnReport;
import com.melvaren.lib.modcore.model.CustomDetailReport;
import com.melvaren.lib.modcore.model.CustomProductReport;
import com.melvaren.lib.modcore.model.CustomProductReturnReport;
import com.melvaren.lib.modcore.model.CustomReport;
import com.melvaren.lib.modcore.model.CustomReportSummary;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.InventoryReport;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProfitReport;
import com.melvaren.lib.modcore.model.PurchaseShipmentReport;
import com.melvaren.lib.modcore.model.ShiftReport;
import com.melvaren.lib.modcore.model.TodaySummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Thin Java front over native report functions. Every call passes the database path fixed at
 * construction, so one instance always reads the same database file.
 */
public class FinanceCalculateService {

    private String databasePath;

    /**
     * Rejects a null or empty path here, so each native call below always gets a non-empty path.
     */
    public FinanceCalculateService(String databasePath) {
        // The null check must come first: length() on a null path would throw NullPointerException
        // instead of this message.
        if (databasePath == null || databasePath.length() == 0) {
            throw new RuntimeException("Invalid databasePath");
        }

        this.databasePath = databasePath;
    }

    /**
     * 计算今日营收与利润
     */
    private native TodaySummary calculateTodaySummary(String databasePath);

    /**
     * May return null, as the annotation declares. Callers must check before reading the summary.
     */
    @Nullable
    public TodaySummary getTodaySummary() {
        return calculateTodaySummary(databasePath);
    }

    /**
     * 获取商品、商品分类、往来单位的列表信息和统计数据
     *
     * @param startTime  开始时间【含】，秒
     * @param endTime    结束时间【含】，秒
     * @param summary    需要提取的统计信息
     * @param reportList 需要提取的分类、商品、往来单位列表
     */
    private native int calculateCustomSummaryReport(String databasePath, long startTime, long endTime, CustomReportSummary summary, List<CustomReport> reportList);

    /**
     * 获取商品、商品分类、往来单位的列表信息和统计数据
     *
     * @param startTime  开始时间【含】，秒
     * @param endTime    结束时间【含】，秒
     * @param summary    需要提取的统计信息
     * @param reportList 需要提取的分类、商品、往来单位列表
     */
    public int getCustomSummaryReport(long startTime, long endTime, CustomReportSummary summary, List<CustomReport> reportList) {
        // Returns an error code. Results are written into the caller's summary and reportList, so
        // both must be non-null containers. Both time bounds are inclusive and in seconds.
        return calculateCustomSummaryReport(databasePath, startTime, endTime, summary, reportList);
    }

    /**
     * 获取分类、商品详情、以及销售明细
     *
     * @param startTime  开始时间【含】，秒
     * @param endTime    结束时间【含】，秒
     * @param categoryId 二级分类主键
     * @return 错误代码
     */
    private native int calculateCustomDetailReport(String databasePath, long startTime, long endTime, String categoryId, CustomDetailReport detail, List<Manifest> manifestList, List<CustomCategoryReport> categoryList, List<CustomProductReport> productList);

    /**
     * 获取分类、商品详情、以及销售明细
     *
     * @param startTime       开始时间【含】，秒
     * @param endTime         结束时间【含】，秒
     * @param secondClassCode 二级分类主键
     * @param detail          详情
     * @param manifestList    销售明细
     * @param categoryList    分类列表
     * @param productList     商品列表
     * @return 错误代码
     */
    public int getCustomDetailReport(long startTime, long endTime, String secondClassCode, CustomDetailReport detail, List<Manifest> manifestList, List<CustomCategoryReport> categoryList, List<CustomProductReport> productList) {
        // The caller supplies the detail object and the three lists as containers for the native
        // code to fill. The int result is an error code, not a count.
        return calculateCustomDetailReport(databasePath, startTime, endTime, secondClassCode, detail, manifestList, categoryList, productList);
    }

    /**
     * 获取今日最佳销售商品
     *
     * @param bestSeller 销售信息
     * @return 错误码
     */
    private native int calculateTodayBestSeller(String databasePath, BookMember bestSeller, Double amount);

    /**
     * 获取今日最佳销售商品
     *
     * @param bestSeller 销售信息
     * @return 错误码
     */
    public int getTodayBestSeller(BookMember bestSeller, Double amount) {
        // Double is immutable in Java, so the native code cannot change the caller's amount
        // through this argument. Only bestSeller can carry a result back.
        return calculateTodayBestSeller(databasePath, bestSeller, amount);
    }

    /**
     * 获取今日采购金额和采购单数
     *
     * @param amount 采购金额
     * @param count  采购单数
     * @return 错误码
     */
    private native int calculateTodayPurchasesAmount(String databasePath, Double amount, Integer count);

    /**
     * 获取今日采购金额和采购单数
     *
     * @param amount 采购金额
     * @param count  采购单数
     * @return 错误码
     */
    public int getTodayPurchasesAmount(Double amount, Integer count) {
        // Double and Integer are immutable boxes. A caller reading amount or count after this call
        // still sees the values it passed in.
        return calculateTodayPurchasesAmount(databasePath, amount, count);
    }

    /**
     * 获取今日盈利计算
     *
     * @param todayLoss     利润差额
     * @param daysHourProfit 横坐标是日期，纵坐标是利润情况
     * @param lastSevenDaysProfitTop3 盈利最高的三天的具体柱状图信息
     * @return 错误码
     */
    private native int calculateTodayProfit(String databasePath, Double todayLoss, ArrayList<Double> daysHourProfit, ArrayList<Product> lastSevenDaysProfitTop3);

    /**
     * 获取今日盈利计算
     *
     * @param todayLoss     利润差额
     * @param daysHourProfit 横坐标是日期，纵坐标是利润情况
     * @param lastSevenDaysProfitTop3 盈利最高的三天的具体柱状图信息
     * @return 错误码
     */
    public int getTodayProfit(Double todayLoss, ArrayList<Double> daysHourProfit, ArrayList<Product> lastSevenDaysProfitTop3) {
        // todayLoss is an immutable Double, so any result comes back through the two lists. Those
        // lists must be mutable ArrayLists.
        return calculateTodayProfit(databasePath, todayLoss, daysHourProfit, lastSevenDaysProfitTop3);
    }

    /**
     * 获取销售额度最高的前三天的信息
     *
     * @param weekSalesAmountTop3 横坐标是日期，纵坐标是销售情况，单位是元
     * @param lastSevenDaysProfitTop3 横坐标是日期，纵坐标是利润，单位是元
     * @return 错误码
     */
    private native int calculateTodaySaleTop3(String databasePath, ArrayList<Double> weekSalesAmountTop3, ArrayList<Product> lastSevenDaysProfitTop3);

    /**
     * 获取销售额度最高的前三天的信息
     *
     * @param weekSalesAmountTop3 横坐标是日期，纵坐标是销售情况，单位是元
     * @param lastSevenDaysProfitTop3 横坐标是日期，纵坐标是利润，单位是元
     * @return 错误码
     */
    public int getTodaySaleTop3(ArrayList<Double> weekSalesAmountTop3, ArrayList<Product> lastSevenDaysProfitTop3) {
        // Both lists are passed through for the native code to fill. The return value is an error
        // code.
        return calculateTodaySaleTop3(databasePath, weekSalesAmountTop3, lastSevenDaysProfitTop3);
    }

    /**
     * warehouseId is passed as given. No Java-side check limits it to known warehouses.
     */
    private native InventoryDetail calculateSingleProductInventoryInfo(String databasePath, String productUuid, String skuUuid, long warehouseId);

    /**
     * 获取指定商品的库存详情
     *
     * @param productUuid 商品主键
     * @param skuUuid     库存SKU主键
     * @param warehouseId 仓库主键
     * @return 库存详情
     */
    public InventoryDetail getSingleProductInventoryInfo(String productUuid, String skuUuid, long warehouseId) {
        // Passes straight through. productUuid and skuUuid are not checked for null here.
        return calculateSingleProductInventoryInfo(databasePath, productUuid, skuUuid, warehouseId);
    }

    /**
     * 获取利润表
     *
     * @param startTime 开始时间（秒）
     * @param endTime   结束时间（秒）
     * @return 利润表
     */
    private native ProfitReport calculateProfitReportData(String databasePath, long startTime, long endTime);

    /**
     * 获取利润表
     *
     * @param startTime 开始时间（秒）
     * @param endTime   结束时间（秒）
     * @return 利润表
     */
    public ProfitReport getProfitReportData(long startTime, long endTime) {
        // Start and end are in seconds, per the docs above. The bounds are not checked for order
        // on the Java side.
        return calculateProfitReportData(databasePath, startTime, endTime);
    }

    /**
     * 获取交班报表
     *
     * @param dateSecond   交易流水日期（秒）
     * @param shiftId      班次ID
     * @return 交易流水汇总表
     */
    private native ShiftReport calculateShiftReport(String databasePath, long dateSecond, int shiftId);

    /**
     * 获取交班报表
     *
     * @param dateSecond   交易流水日期（秒）
     * @param shiftId      班次ID
     * @return 交易流水汇总表
     */
    public ShiftReport getShiftReport(long dateSecond, int shiftId) {
        // dateSecond is in seconds. The shift is chosen by shiftId within that date.
        return calculateShiftReport(databasePath, dateSecond, shiftId);
    }

    /**
     * 获取店员报表
     *
     * @param year  年份
     * @param month 月份
     * @return 店员报表
     */
    private native BookMemberReport[] calculateBookMemberReport(String databasePath, int year, int month, Double box);

    /**
     * 获取店员报表
     *
     * @param year  年份
     * @param month 月份
     * @return 店员报表
     */
    public BookMemberReport[] getBookMemberReport(int year, int month, Double box) {
        // box is an immutable Double, so the caller cannot read back a value written to it. The
        // result comes only from the returned array.
        return calculateBookMemberReport(databasePath, year, month, box);
    }


    /**
     * 获取出货表
     *
     * @param year  年份
     * @param month 月份
     * @return 出货表
     */
    private native PurchaseShipmentReport calculateShipmentReportData(String databasePath, int year, int month);

    /**
     * 获取出货表
     *
     * @param year  年份
     * @param month 月份
     * @return 出货表
     */
    public PurchaseShipmentReport getShipmentReportData(int year, int month) {
        // Year and month are passed unchecked. Range checking, if any, happens in the native code.
        return calculateShipmentReportData(databasePath, year, month);
    }


    /**
     * Starts with an uppercase C, unlike the other natives. The native symbol name must match this
     * spelling exactly.
     */
    private native InventoryDetail[] CalculateAllProductInventoryInfo(String databasePath, long warehouseId);

    /**
     * 获取所有商品的库存详情
     *
     * @param warehouseId 仓库主键
     * @return 库存详情
     */
    public InventoryDetail[] getAllProductInventoryInfo(long warehouseId) {
        // Returns every product's inventory for the given warehouse in one array.
        return CalculateAllProductInventoryInfo(databasePath, warehouseId);
    }

    /**
     * 获取进货表
     *
     * @param year  年份
     * @param month 月份
     * @return 进货表
     */
    private native PurchaseShipmentReport calculatePurchaseReport(String databasePath, int year, int month);

    /**
     * 获取进货表
     *
     * @param year  年份
     * @param month 月份
     * @return 进货表
     */
    public PurchaseShipmentReport getPurchaseReport(int year, int month) {
        // Same result type as getShipmentReportData; only the native function differs.
        return calculatePurchaseReport(databasePath, year, month);
    }

    /**
     * Shared by getInventoryReportData and getCurrentInventoryReport. The two differ only in the
     * warehouseId they pass.
     */
    private native InventoryReport calculateInventoryReportData(String databasePath, long warehouseId);

    /**
     * 获取存货汇总表
     *
     * @param warehouseId 仓库主键
     * @return 存货汇总表
     */
    public InventoryReport getInventoryReportData(long warehouseId) {
        // Takes an explicit warehouse. For the current-stock report use getCurrentInventoryReport,
        // which passes -1.
        return calculateInventoryReportData(databasePath, warehouseId);
    }

    /**
     * 获取此刻存货汇总表
     *
     * @return 存货汇总表
     */
    public InventoryReport getCurrentInventoryReport() {
        // Passes -1 in place of a warehouse id. This is the only difference from
        // getInventoryReportData.
        return calculateInventoryReportData(databasePath, -1L);
    }

    /**
     * 获取账户统计
     *
     * @return 账户数组
     */
    private native AccountBalance[] calculateAccountBalance(String databasePath);

    /**
     * 获取账户统计
     *
     * @return 账户数组
     */
    public AccountBalance[] getAccountBalances() {
        // Returns the native array as is, with no copying or filtering.
        return calculateAccountBalance(databasePath);
    }

    /**
     * 获取单据数量
     *
     * @return 数量
     */
    private native int calculateTodayShipmentManifest(String databasePath);

    /**
     * 获取单据数量
     *
     * @return 数量
     */
    public int getTodayShipmentManifestCount() {
        // Returns a count, not an error code, unlike most int results in this class.
        return calculateTodayShipmentManifest(databasePath);
    }

    /**
     * 获取今日销售额和销售单数
     *
     * @param revenue  销售额
     * @param voucher  销售单数
     * @return 错误码
     */
    private native int calculateTodayShipmentAmount(String databasePath, Double revenue, Integer voucher);

    /**
     * 获取今日销售额和销售单数
     *
     * @param revenue  销售额
     * @param voucher  销售单数
     * @return 错误码
     */
    public int getTodayShipmentAmount(Double revenue, Integer voucher) {
        // revenue and voucher are immutable boxes, so values written by native code do not reach
        // the caller through them.
        return calculateTodayShipmentAmount(databasePath, revenue, voucher);
    }


    /**
     * 获取分类、商品详情、以及销售退货明细
     *
     * @param _startTime  开始时间【含】，秒
     * @param _endTime    结束时间【含】，秒
     * @param secondClassCode 二级分类主键
     * @return 错误代码
     */
    private native int calculateCustomReturnDetailReport(String databasePath, long _startTime, long _endTime, String secondClassCode, CustomDetailReport detail, List<Manifest> manifestList, List<CustomCategoryReturnReport> categoryList, List<CustomProductReturnReport> productList);


    /**
     * 获取商品、商品分类、往来单位的列表信息和统计数据(包含退货单据)
     *
     * @param _startTime  开始时间【含】，秒
     * @param _endTime    结束时间【含】，秒
     * @param _secondClassCode 二级分类主键
     * @param detail 详情
     * @param manifestList 需要提取的分类、商品、往来单位列表
     */
    public int getCustomReturnDetailReport(long _startTime, long _endTime, String _secondClassCode, CustomDetailReport detail, List<Manifest> manifestList, List<CustomCategoryReturnReport> categoryList, List<CustomProductReturnReport> productList) {
        // Same shape as getCustomDetailReport, but the lists hold return-report types and the
        // inclusive time bounds are in seconds.
        return calculateCustomReturnDetailReport(databasePath, _startTime, _endTime, _secondClassCode, detail, manifestList, categoryList, productList);
    }


    /**
     * 获取本月毛利
     *
     * @return 本月毛利
     */
    private native double calculateThisMonthGrossProfit(String databasePath);

    /**
     * 获取本月毛利
     *
     * @return 本月毛利
     */
    public double getThisMonthGrossProfit() {
        // Returns a plain double, so failure cannot be told apart from a real value.
        return calculateThisMonthGrossProfit(databasePath);
    }


    /**
     * 获取总存货余额
     *
     * @return 总存货余额
     */
    private native double calculateTotalInventoryAmount(String databasePath, long _warehouseId);

    /**
     * 获取总存货余额
     *
     * @return 总存货余额
     */
    public double getTotalInventoryAmount(long _warehouseId) {
        // The result covers the warehouse given by _warehouseId only.
        return calculateTotalInventoryAmount(databasePath, _warehouseId);
    }

    /*
    * 获取本月采购金额
    * */
    private native double calculateThisMonthPurchaseAmount(String databasePath);

    /**
     * The month is decided inside the native code. The caller gives no date.
     */
    public double getThisMonthPurchaseAmount(){
        return calculateThisMonthPurchaseAmount(databasePath);
    }

    /*
    * 获取本月销售额
    * */
    private native double calculateThisMonthShipmentAmount(String databasePath);

    /**
     * Like the purchase total above: a raw double with no error code.
     */
    public double getThisMonthShipmentAmount(){
        return calculateThisMonthShipmentAmount(databasePath);
    }

    /*
    * 获取业务总览概况
    * */
    private native BizOverview calculateBizOverview(String databasePath);

    /**
     * Overview object comes straight from native code; its nullability is not declared.
     */
    public BizOverview getBizOverview() {return calculateBizOverview(databasePath);}
}
