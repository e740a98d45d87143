/*
 * Routes a shop's print jobs. Template receipts and labels go to IPrinter devices found through
 * PrinterManager, and fixed-width text reports go out through BluetoothDeviceManager.
 * printByTemplate first adds the built-in and USB printers to the shared printerInfos list. It
 * then picks the entries whose template ids cover the request and builds data separately for each
 * printer, so each one gets only the items in its configured categories. The report methods lay
 * rows out on a 30-column grid and measure text in GBK bytes, so a Chinese character takes two
 * columns. init should run first: it sets the shop id that keys stored templates and the Context
 * the callback methods need, and a new shop id empties the printer list.
 */
package com.melvaren.app.device;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.bean.ProductItemBean;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.helper.ReceiptFormatter;
import com.melvaren.app.hal.IPrinter;
import com.melvaren.app.hal.PrinterCallback;
import com.melvaren.app.hal.PrinterManager;
import com.melvaren.app.hal.PrinterSettingCallback;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.InventoryReport;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.PrinterInfo;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.ProfitReport;
import com.melvaren.lib.modcore.model.PurchaseShipmentReport;
import com.melvaren.lib.modservice.bean.PrintTemplate;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every IPrinter.print call here except the one in printRaw passes this instance as the callback,
 * so connection, failure and completion events come back to the three overridden methods at the
 * end.
 */
public class DevicePrintManager implements PrinterCallback {

    /**
     * 实例
     */
    private static DevicePrintManager instance;

    private DevicePrintManager() {
        // for singleton
    }

    /**
     * Lazily creates the single instance; synchronized so two threads calling at once cannot
     * create two managers.
     */
    public static synchronized DevicePrintManager getInstance() {
        if (instance == null) {
            instance = new DevicePrintManager();
        }
        return instance;
    }

    /**
     * Key for the templates buildTemplate reads from AppPreferences; init clears printerInfos when
     * this changes, so the printer list belongs to one shop at a time.
     */
    private String shopId = "";

    /**
     * Passed to the template builders, label builder and manifest receipts; set through
     * setShopName.
     */
    private String shopName = "";

    /**
     * Read only by printManifest's receipt builders.
     */
    private String shopAddress = "";

    /**
     * Printer configurations that getPrintersForTemplate scans; filled by setPrinterInfos,
     * addPrinterInfo and the two register methods, and emptied when init sees a different shop.
     */
    private List<PrinterInfo> printerInfos = new ArrayList<>();

    /**
     * Starts with no referent, so the callback methods return early until init supplies an
     * application Context; the weak reference keeps this singleton from holding that Context in
     * memory.
     */
    private WeakReference<Context> contextRef = new WeakReference<>(null);

    /**
     * Optional listener; showConnectionChange forwards to it only while it is non-null.
     */
    private PrinterSettingCallback settingCallback;

    /**
     * Returns the built-in printer's stored configuration, or creates defaults from the device
     * with createPrinterInfo and saves them through AppPreferences so the next call finds the
     * stored entry instead.
     */
    private PrinterInfo loadPrinterInfo(@NonNull IPrinter printer) {
        PrinterInfo printerInfo = AppPreferences.getInnerPrinter();
        if (printerInfo == null) {
            printerInfo = createPrinterInfo(printer);
            AppPreferences.saveInnerPrinter(printerInfo);
        }
        return printerInfo;
    }

    /**
     * Returns the shop's stored template for templateId, or a built-in default when none is
     * stored. Ids 0 to 5 have defaults: front-desk, kitchen, takeaway, checkout, label and
     * pre-settlement. Any other id gets a template holding only the id, with name and details
     * unset. Defaults are not saved here, so each call without a stored template builds a new one.
     */
    private PrintTemplate buildTemplate(int templateId) {

        PrintTemplate printTemplate = AppPreferences.getPrinterTemplate(shopId, templateId);
        if (printTemplate == null) {
            printTemplate = new PrintTemplate();
            printTemplate.id = templateId;

            // In every default below, each PrintDetail's first argument is 0, and entries are
            // listed in ascending order of the second argument: heading fields first, then item
            // columns, then totals and notes.
            switch (templateId) {
                // Kitchen ticket: heading, time, number, operator, then item name, quantity and
                // memo, with no prices or totals.
                case 1:
                    printTemplate.name = "厨打小票";
                    printTemplate.typeName = "厨打小票";
                    printTemplate.details = new PrintTemplate.PrintDetail[7];
                    printTemplate.details[0] = new PrintTemplate.PrintDetail(0, 1, "head", "", "");
                    printTemplate.details[1] = new PrintTemplate.PrintDetail(0, 1, "time", "时间", "");
                    printTemplate.details[2] = new PrintTemplate.PrintDetail(0, 1, "no", "单号", "");
                    printTemplate.details[3] = new PrintTemplate.PrintDetail(0, 1, "name", "开单人", "");
                    printTemplate.details[4] = new PrintTemplate.PrintDetail(0, 2, "dish", "菜品", "");
                    printTemplate.details[5] = new PrintTemplate.PrintDetail(0, 2, "num", "数量", "");
                    printTemplate.details[6] = new PrintTemplate.PrintDetail(0, 3, "memo", "备注", "");
                    break;
                // Front-desk receipt adds unit price, line amount and total to the kitchen fields.
                case 0:
                    printTemplate.name = "前台小票";
                    printTemplate.typeName = "前台小票";
                    printTemplate.details = new PrintTemplate.PrintDetail[10];
                    printTemplate.details[0] = new PrintTemplate.PrintDetail(0, 1, "head", "", "");
                    printTemplate.details[1] = new PrintTemplate.PrintDetail(0, 1, "time", "时间", "");
                    printTemplate.details[2] = new PrintTemplate.PrintDetail(0, 1, "no", "单号", "");
                    printTemplate.details[3] = new PrintTemplate.PrintDetail(0, 1, "name", "开单人", "");
                    printTemplate.details[4] = new PrintTemplate.PrintDetail(0, 2, "dish", "菜品", "");
                    printTemplate.details[5] = new PrintTemplate.PrintDetail(0, 2, "num", "数量", "");
                    printTemplate.details[6] = new PrintTemplate.PrintDetail(0, 2, "perAmount", "单价", "");
                    printTemplate.details[7] = new PrintTemplate.PrintDetail(0, 2, "amount", "金额", "");
                    printTemplate.details[8] = new PrintTemplate.PrintDetail(0, 3, "total", "合计", "");
                    printTemplate.details[9] = new PrintTemplate.PrintDetail(0, 3, "memo", "备注", "");
                    break;
                // Takeaway adds delivery and box fees, discount, deduction, payment method and
                // amount due, plus a fourth group with the recipient's phone, name and address.
                case 2:
                    printTemplate.name = "外卖";
                    printTemplate.typeName = "外卖";
                    printTemplate.details = new PrintTemplate.PrintDetail[18];
                    printTemplate.details[0] = new PrintTemplate.PrintDetail(0, 1, "title", "", "");// 001
                    printTemplate.details[1] = new PrintTemplate.PrintDetail(0, 1, "company", "", "");// 002
                    printTemplate.details[2] = new PrintTemplate.PrintDetail(0, 1, "time", "下单时间", "");// 003
                    printTemplate.details[3] = new PrintTemplate.PrintDetail(0, 1, "no", "单号", "");// 004
                    printTemplate.details[4] = new PrintTemplate.PrintDetail(0, 2, "dish", "菜品", "");// 005
                    printTemplate.details[5] = new PrintTemplate.PrintDetail(0, 2, "num", "数量", "");// 006
                    printTemplate.details[6] = new PrintTemplate.PrintDetail(0, 2, "perAmount", "单价", "");// 007
                    printTemplate.details[7] = new PrintTemplate.PrintDetail(0, 2, "amount", "金额", "");// 008
                    printTemplate.details[8] = new PrintTemplate.PrintDetail(0, 3, "deliveryAmount", "配送费", "");// 009
                    printTemplate.details[9] = new PrintTemplate.PrintDetail(0, 3, "packageAmount", "餐盒费", "");// 010
                    printTemplate.details[10] = new PrintTemplate.PrintDetail(0, 3, "total", "合计", "");// 011
                    printTemplate.details[11] = new PrintTemplate.PrintDetail(0, 3, "discount", "折扣", "");// 012
                    printTemplate.details[12] = new PrintTemplate.PrintDetail(0, 3, "cheap", "优惠", "");// 013
                    printTemplate.details[13] = new PrintTemplate.PrintDetail(0, 3, "channel", "支付方式", "");// 014
                    printTemplate.details[14] = new PrintTemplate.PrintDetail(0, 3, "real", "应收", "");// 015
                    printTemplate.details[15] = new PrintTemplate.PrintDetail(0, 4, "phone", "电话", "");// 016
                    printTemplate.details[16] = new PrintTemplate.PrintDetail(0, 4, "userName", "收货人", "");// 017
                    printTemplate.details[17] = new PrintTemplate.PrintDetail(0, 4, "address", "地址", "");// 018
                    break;
                // Checkout receipt adds the shop name, customer, payment, discount, deduction,
                // balance and amount received.
                case 3:
                    printTemplate.name = "收银小票";
                    printTemplate.typeName = "收银小票";
                    printTemplate.details = new PrintTemplate.PrintDetail[17];
                    printTemplate.details[0] = new PrintTemplate.PrintDetail(0, 1, "head", "", "");// 001
                    printTemplate.details[1] = new PrintTemplate.PrintDetail(0, 1, "shop", "店铺名称", "");// 002
                    printTemplate.details[2] = new PrintTemplate.PrintDetail(0, 1, "time", "日期", "");// 003
                    printTemplate.details[3] = new PrintTemplate.PrintDetail(0, 1, "no", "单号", "");// 004
                    printTemplate.details[4] = new PrintTemplate.PrintDetail(0, 1, "name", "开单人", "");// 005
                    printTemplate.details[5] = new PrintTemplate.PrintDetail(0, 1, "customer", "客户", "");// 006
                    printTemplate.details[6] = new PrintTemplate.PrintDetail(0, 2, "product", "商品名称", "");// 007
                    printTemplate.details[7] = new PrintTemplate.PrintDetail(0, 2, "num", "数量", "");// 008
                    printTemplate.details[8] = new PrintTemplate.PrintDetail(0, 2, "perAmount", "单价", "");// 009
                    printTemplate.details[9] = new PrintTemplate.PrintDetail(0, 2, "amount", "金额", "");// 010
                    printTemplate.details[10] = new PrintTemplate.PrintDetail(0, 3, "total", "总计", "");// 011
                    printTemplate.details[11] = new PrintTemplate.PrintDetail(0, 3, "channel", "支付", "");// 012
                    printTemplate.details[12] = new PrintTemplate.PrintDetail(0, 3, "discount", "折扣", "");// 013
                    printTemplate.details[13] = new PrintTemplate.PrintDetail(0, 3, "cheap", "优惠金额", "");// 014
                    printTemplate.details[14] = new PrintTemplate.PrintDetail(0, 3, "balance", "差额(少收,多收,以打印实际数据为准)", "");// 015
                    printTemplate.details[15] = new PrintTemplate.PrintDetail(0, 3, "real", "实收", "");// 016
                    printTemplate.details[16] = new PrintTemplate.PrintDetail(0, 3, "memo", "备注", "");// 017
                    break;
                // Pre-settlement bill uses the same ten fields, in the same order, as the
                // front-desk receipt.
                case 5:
                    printTemplate.name = "预结单";
                    printTemplate.typeName = "预结单";
                    printTemplate.details = new PrintTemplate.PrintDetail[10];
                    printTemplate.details[0] = new PrintTemplate.PrintDetail(0, 1, "head", "", "");
                    printTemplate.details[1] = new PrintTemplate.PrintDetail(0, 1, "time", "时间", "");
                    printTemplate.details[2] = new PrintTemplate.PrintDetail(0, 1, "no", "单号", "");
                    printTemplate.details[3] = new PrintTemplate.PrintDetail(0, 1, "name", "开单人", "");
                    printTemplate.details[4] = new PrintTemplate.PrintDetail(0, 2, "dish", "菜品", "");
                    printTemplate.details[5] = new PrintTemplate.PrintDetail(0, 2, "num", "数量", "");
                    printTemplate.details[6] = new PrintTemplate.PrintDetail(0, 2, "perAmount", "单价", "");
                    printTemplate.details[7] = new PrintTemplate.PrintDetail(0, 2, "amount", "金额", "");
                    printTemplate.details[8] = new PrintTemplate.PrintDetail(0, 3, "total", "合计", "");
                    printTemplate.details[9] = new PrintTemplate.PrintDetail(0, 3, "memo", "备注", "");
                    break;
                // Every label field sits in group 1; buildPrintData prints this template at a
                // fixed 40 by 30 size.
                case 4:
                    printTemplate.name = "标签";
                    printTemplate.typeName = "标签";
                    printTemplate.details = new PrintTemplate.PrintDetail[6];
                    printTemplate.details[0] = new PrintTemplate.PrintDetail(0, 1, "sign", "牌号", "");
                    printTemplate.details[1] = new PrintTemplate.PrintDetail(0, 1, "product", "", "");
                    printTemplate.details[2] = new PrintTemplate.PrintDetail(0, 1, "sku", "", "");
                    printTemplate.details[3] = new PrintTemplate.PrintDetail(0, 1, "amount", "金额:", "");
                    printTemplate.details[4] = new PrintTemplate.PrintDetail(0, 1, "time", "", "");
                    printTemplate.details[5] = new PrintTemplate.PrintDetail(0, 1, "shop", "", "");
                    break;
                // Unknown ids fall through with name and details unset, and the template is still
                // returned.
                default:
                    break;
            }
        }

        return printTemplate;
    }

    /**
     * @return byte[] or null
     */
    @Nullable
    private Object buildPrintData(int templateId,
                                  @NonNull String shopName,
                                  @NonNull Manifest manifest,
                                  String deliveryName,
                                  Manifest.ManifestTransaction[] transactions,
                                  @NonNull PrinterInfo printerInfo) {

        PrintTemplate template = buildTemplate(templateId);
        if (template == null) {
            return null;
        }

        // Item lists are reassigned on the object clone() returns rather than on the caller's
        // manifest reference.
        Manifest assistant = manifest.clone();
        // A null transactions argument becomes an empty array so the length checks and the
        // formatter call below have an array to work with.
        if (transactions == null) {
            transactions = new Manifest.ManifestTransaction[0];
        }

        // Only the kitchen (1) and label (4) templates split combos into components and filter by
        // the printer's categories; every other template prints the manifest lines as given.
        if (templateId == 4 || templateId == 1) {
            assistant.manifestTransactions = expandBomMaterials(assistant.manifestTransactions);
            // Expanded even when transactions is empty; expandBomMaterials then returns a new
            // empty array.
            Manifest.ManifestTransaction[] bomChildProducts = expandBomMaterials(transactions);
            // Explicit transactions replace the manifest's own lines: the filtered transactions
            // are kept and the clone's list is emptied. Example: two combos, each holding 2 drinks
            // and 1 main, expand to a drink line with count 4 and a main line with count 2, and a
            // printer set only to the drinks category keeps just the drink line.
            if (transactions.length != 0) {
                transactions = filterByCategory(bomChildProducts, printerInfo.categoryUUIDs);
                assistant.manifestTransactions = new Manifest.ManifestTransaction[0];
                // 只要是可以套餐的商品，都会打印所有的子商品，然后根据分类进行过滤；
                // 不会出现套餐子商品过滤之后，父商品扔打印的情况。
                if (transactions.length == 0) {
                    // 如果商品列表为空,则不用打印
                    return null;
                }
            } else {
                // 如果商品列表为空,则不用打印
                assistant.manifestTransactions = filterByCategory(assistant.manifestTransactions, printerInfo.categoryUUIDs);
                // Returning null tells printByTemplate to skip this printer, so a printer with no
                // matching categories prints nothing for this order.
                if (assistant.manifestTransactions.length == 0) {
                    return null;
                }
            }
        }

        if (templateId == 4) {
            if (printerInfo.paperSize == 3) {
                // 标签尺寸固定为40x30
            }

            // The label size is passed as 40 and 30 whatever paperSize holds.
            return ReceiptFormatter.buildPrintLabel(template, 40, 30, shopName, assistant);
        } else {
            // Width stays 0 for any paperSize other than 1 or 2; createPrinterInfo sets 2 on cash
            // registers and 1 on other devices.
            int width = 0;
            if (printerInfo.paperSize == 1) {
                width = 30;
            } else if (printerInfo.paperSize == 2) {
                width = 47;
            }
            // Divided output applies only to the kitchen ticket, and only when the template's
            // isDivided flag is set.
            boolean isDivide = templateId == 1 && template.isDivided;
            return ReceiptFormatter.buildReceiptBytes(template, isDivide, width,
                    shopName, assistant, deliveryName, transactions);
        }

    }

    /**
     * 换行
     *
     * @param builder
     */
    private void appendNewLine(StringBuilder builder) {
        // Each line break the reports emit is a space followed by a newline.
        builder.append(" \n");
    }

    /**
     * 重复打印指定的字符串
     *
     * @param builder
     * @param count
     * @param str
     */
    private void appendRepeat(StringBuilder builder, int count, String str) {
        // A zero or negative count appends nothing, so a computed padding below one leaves the
        // text unpadded instead of failing.
        for (int i = 0; i < count; i++) {
            builder.append(str);
        }
    }

    /**
     * 刷新打印
     *
     * @param sb
     */
    private void flushReport(StringBuilder sb, BluetoothDeviceManager.PrintCallback callback) {
        // Report text goes to BluetoothDeviceManager rather than to the IPrinter devices used for
        // templates, and the caller's callback is handed on with it.
        BluetoothDeviceManager.getInstance().printText(sb.toString(), callback);
    }

    /**
     * 展开套餐中所包含的子商品
     */
    @NonNull
    private Manifest.ManifestTransaction[] expandBomMaterials(Manifest.ManifestTransaction[] manifestTransactions) {
        Manifest.ManifestTransaction[] result;
        // Null or empty input gives a new empty array, so callers never receive null.
        if (manifestTransactions == null || manifestTransactions.length == 0) {
            return new Manifest.ManifestTransaction[0];
        }
        List<Manifest.ManifestTransaction> list = new ArrayList<>();
        // Each transaction needs a non-null bom with a non-null materials array, and
        // materialCounts must be at least as long as materials; otherwise this loop throws.
        for (Manifest.ManifestTransaction transaction : manifestTransactions) {
            // 如果是套餐
            int materialSize = transaction.bom.materials.length;
            // A line whose bom has materials is replaced by one new line per material, and the
            // parent line itself is left out.
            if (materialSize > 0) {
                int index = 0;
                for (ProductItem p : transaction.bom.materials) {
                    // Only name, count, unit, category and SKU are copied to the new line; its
                    // other fields keep the defaults of a new ManifestTransaction.
                    Manifest.ManifestTransaction t = new Manifest.ManifestTransaction();
                    // 子商品名称
                    t.productName = p.goodsName;
                    // 该子商品在订单中的个数=订单中套餐个数*每个套餐的子商品个数
                    t.productCount = transaction.bom.materialCounts[index] * transaction.productCount;
                    // 子商品的单位
                    t.productUnit = p.unitName;
                    // 子商品的分类
                    t.productCategoryUUID = p.categoryUUID;
                    t.productCategory = p.categoryName;
                    // 子商品的sku
                    t.skuValues = p.skuValues;
                    list.add(t);
                    index++;
                }
            } else {
                // A line without materials is kept as the same object, not copied.
                list.add(transaction);
            }
        }
        // The output follows the input order, with each combo's materials placed where the combo
        // stood, in bom order.
        result = list.toArray(new Manifest.ManifestTransaction[0]);
        return result;
    }

    /**
     * 根据打印机上配置的商品分类过滤商品
     *
     * @param manifestTransactions 需要被过滤的源数据
     * @param printerCategoryUUIDs 打印机上配置的商品分类
     * @return 根据类别过滤后的数据
     */
    @NonNull
    private Manifest.ManifestTransaction[] filterByCategory(Manifest.ManifestTransaction[] manifestTransactions,
                                                            String[] printerCategoryUUIDs) {
        Manifest.ManifestTransaction[] result;
        // Null input gives an empty array rather than null.
        if (manifestTransactions == null) {
            return new Manifest.ManifestTransaction[0];
        } else if (printerCategoryUUIDs == null || printerCategoryUUIDs.length == 0) {
            // 如果没有设置需要打印的商品分类，则打印所有商品分类商品
            return manifestTransactions;
        }

        List<Manifest.ManifestTransaction> list = new ArrayList<>();
        // Kept lines stay in input order, and a line is added once even if its category id appears
        // more than once in the printer's list.
        for (Manifest.ManifestTransaction transaction : manifestTransactions) {
            // 当前商品的类别ID
            String uuid = transaction.getProductCategoryUUID();

            for (String categoryUUID : printerCategoryUUIDs) {
                // equals is called on the printer's id, so a line whose category id is null fails
                // to match and is dropped.
                if (categoryUUID.equals(uuid)) {
                    list.add(transaction);
                    break;
                }
            }
        }
        result = list.toArray(new Manifest.ManifestTransaction[0]);
        return result;
    }

    /**
     * 创建一个打印机实体
     *
     * @param printer
     * @return PrinterInfo
     */
    private PrinterInfo createPrinterInfo(@NonNull IPrinter printer) {
        // Builds a default configuration from what the device reports; the printer id is stored as
        // mac, which getPrintersForTemplate later uses to look the device up again.
        PrinterInfo printerInfo = new PrinterInfo();
        printerInfo.model = printer.getPrinterModel();
        printerInfo.name = printer.getPrinterName();
        printerInfo.mac = printer.getPrinterId();
        printerInfo.printerType = printer.getPrinterType();
        // Cash registers get paper size 2, which buildPrintData turns into 47 columns; other
        // devices get 1, which becomes 30 columns.
        if (DeviceTypeChecker.isCashRegister()) {
            printerInfo.paperSize = 2;
        } else {
            printerInfo.paperSize = 1;
        }
        // New configurations default to the checkout (3), front-desk (0) and takeaway (2)
        // templates and, through an empty category list, to every category.
        printerInfo.templates = new int[]{3, 0, 2};
        printerInfo.categoryUUIDs = new String[0];
        return printerInfo;
    }

    /**
     * 获取所有所需要使用指定模板打印的打印机列表
     *
     * @param templateId 需要打印的模板类型
     * @return 打印机列表
     */
    private List<Pair<IPrinter, PrinterInfo>> getPrintersForTemplate(int templateId) {
        // Pairs each configured printer with the live device PrinterManager returns for its mac;
        // entries with no device found are left out of this job.
        List<Pair<IPrinter, PrinterInfo>> pairList = new ArrayList<>();
        PrinterManager manager = PrinterManager.getInstance();
        for (PrinterInfo info : printerInfos) {
            // An empty template list means the printer takes every template except the label
            // template 4.
            if (info.templates.length == 0) {
                // 如果没有指定模板，就代表所有模板都是使用该打印机进行打印
                // 价格标签不参与所有打印
                if (templateId == 4) {
                    continue;
                }

                // 如果当前打印机未被识别，就不添加到被打印列表中
                IPrinter printer = manager.getPrinter(info.mac);
                if (printer != null) {
                    pairList.add(new Pair<>(printer, info));
                }
            } else {
                // The break after a successful lookup stops the scan of this printer's template
                // ids, so a printer is added once even if its list repeats the id.
                for (int id : info.templates) {
                    // 如果当前需要使用该指定模板进行打印
                    if (id == templateId) {
                        // 如果当前打印机未被识别，就不添加到被打印列表中
                        IPrinter printer = manager.getPrinter(info.mac);
                        if (printer != null) {
                            pairList.add(new Pair<>(printer, info));
                            break;
                        }
                    }
                }
            }
        }
        return pairList;
    }

    /**
     * 注册本机打印机
     */
    private void registerInnerPrinter() {
        // Adds the built-in printer's stored configuration when the device has one; contains uses
        // PrinterInfo's equals to decide whether it is already listed.
        PrinterManager manager = PrinterManager.getInstance();
        IPrinter printer = manager.getInnerPrinter();
        if (printer != null) {
            PrinterInfo info = loadPrinterInfo(printer);
            // 避免重复添加
            if (!printerInfos.contains(info)) {
                printerInfos.add(info);
            }
        }
    }

    /**
     * 注册所有usb打印机
     */
    private void registerUsbPrinters() {
        // USB printers get new default configurations, not stored ones, on each call. When an
        // equal entry is already listed, that entry and its template and category settings are
        // kept instead.
        PrinterManager manager = PrinterManager.getInstance();
        List<IPrinter> usbPrinters = manager.listAllUSBPrinter();
        for (IPrinter printer : usbPrinters) {
            PrinterInfo info = createPrinterInfo(printer);
            // 避免重复添加
            if (!printerInfos.contains(info)) {
                printerInfos.add(info);
            }
        }
    }

    /**
     * Measures text in GBK bytes, which the reports treat as printed columns: an ASCII character
     * counts 1 and a Chinese character 2, so "AB" measures 2 and "分类" measures 4. Any exception,
     * including one from null content, yields 0.
     */
    private int getGbkLength(String content) {
        try {
            return content.getBytes("GBK").length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void init(@NonNull Context context, @NonNull String shopId) {
        // Switching to another shop discards the printers configured for the previous one; calling
        // init again with the same shop keeps them.
        if (!this.shopId.equals(shopId)) {
            printerInfos.clear();
            this.shopId = shopId;
        }

        // The application Context replaces any earlier one, so the callbacks can show toasts and
        // send broadcasts without retaining an Activity.
        contextRef = new WeakReference<>(context.getApplicationContext());
    }

    /**
     * Prints refund, recharge and card-refund receipts on the printers set up for the checkout
     * template. It scans only printers already listed; unlike printByTemplate, it does not
     * register the built-in and USB printers first.
     */
    public void printManifest(Manifest manifest) {
        if (manifest == null) {
            return;
        }

        List<Pair<IPrinter, PrinterInfo>> printerInfoList = getPrintersForTemplate(3);

        if (printerInfoList.isEmpty()) {
            return;
        }

        for (Pair<IPrinter, PrinterInfo> info : printerInfoList) {
            String msg = "";

            // Types 2 and 3 share the refund receipt, while 18 and 19 have their own. Any other
            // type leaves msg empty, so nothing is sent.
            switch (manifest.type) {
                case 2:
                case 3:
                    // The receipt is built for each printer because each builder takes that
                    // printer's PrinterInfo.
                    msg = ReceiptFormatter.buildRefundReceipt(shopName, shopAddress, manifest, info.second);
                    break;
                case 18:
                    msg = ReceiptFormatter.buildRechargeReceipt(shopName, shopAddress, manifest, info.second);
                    break;
                case 19:
                    msg = ReceiptFormatter.buildRefundCardReceipt(shopName, shopAddress, manifest, info.second);
                    break;
                default:
                    break;
            }

            if (StringUtils.isNotEmpty(msg)) {
                IPrinter printer = info.first;
                printer.print(msg, this);
            }
        }
    }

    /**
     * An entry equal to printerInfo is removed before the add, so it is replaced and moves to the
     * end of the list; the empty-list branch gives the same result.
     */
    public void addPrinterInfo(PrinterInfo printerInfo) {
        if (printerInfo != null) {
            if (printerInfos.size() == 0) {
                printerInfos.add(printerInfo);
            } else {
                printerInfos.remove(printerInfo);
                printerInfos.add(printerInfo);
            }
        }
    }

    /**
     * Builds a 30-column text report with amount, gross profit and margin for each product, then
     * sends it over Bluetooth. It returns without printing when there are no product rows.
     * Otherwise amountReports must hold at least one entry, since its first and last times give
     * the date range.
     */
    public void printProfitByProduct(ProfitReport profitReport, BluetoothDeviceManager.PrintCallback callback) {
        StringBuilder sb = new StringBuilder();
        ProfitReport.AmountReport[] amountReports = profitReport.getAmountReports();
        ProfitReport.ProductReport[] productReports = profitReport.getProductReports();
        if (productReports == null || productReports.length <= 0) {
            return;
        }
        // Report times are seconds and are multiplied into milliseconds for Date.
        long start = amountReports[0].getTime() * 1000L;
        long end = amountReports[amountReports.length - 1].getTime() * 1000L;
        String startTime = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(new Date(start));
        String endTime = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(new Date(end));
        sb.append(startTime).append("-").append(endTime);
        appendNewLine(sb);

        sb.append("毛利分析-按商品名称清单");
        appendNewLine(sb);
        appendRepeat(sb, 30, "*");
        appendNewLine(sb);
        sb.append("分类      金额    毛利  毛利率");
        appendNewLine(sb);

        for (ProfitReport.ProductReport pr : productReports) {
            String productName = pr.getProductName();
            double amount = pr.getTotalAmount();
            double profit = pr.getTotalProfit();
            double profitRate = pr.getProfitRate() * 100;

            // This is the name's width minus one, so the comparison below effectively checks the
            // full width against the amount's start column.
            int productNameWidth = getGbkLength(productName) - 1;

            // Each *Width value below is the column after which that text starts, so the amount
            // ends at column 14, the profit at 22 and the rate at 30.
            String totalAmount = "￥" + NumberUtils.formatWithSeparator(Double.parseDouble(NumberUtils.formatDecimal(amount, 2)));
            int totalAmountWidth = 14 - getGbkLength(totalAmount);

            String totalProfit = "￥" + NumberUtils.formatWithSeparator(Double.parseDouble(NumberUtils.formatDecimal(profit, 2)));
            int totalProfitWidth = 22 - getGbkLength(totalProfit);

            // Reparsing turns the rate text into Java's Double.toString form, so 12.5 prints as
            // 12.5% and 12 as 12.0%.
            String profitRateStr = Double.parseDouble(NumberUtils.formatDecimal(profitRate, 1)) + "%";
            int profitWidth = 30 - getGbkLength(profitRateStr);

            sb.append(productName);
            // Example: name "AB" (width 2) and an amount measuring 7 give totalAmountWidth 7.
            // Since 2 is not above 7, 7-1-1=5 spaces follow and the amount ends at column 14. A
            // name wider than 7 instead pushes the amount to a new line behind 7 spaces.
            if (productNameWidth + 1 > totalAmountWidth) {
                appendNewLine(sb);
                appendRepeat(sb, totalAmountWidth, " ");
            } else {
                appendRepeat(sb, totalAmountWidth - productNameWidth - 1, " ");
            }


            sb.append(totalAmount);

            //  空格补齐位数13
            if (totalProfitWidth < 15) {
                appendNewLine(sb);
                appendRepeat(sb, totalProfitWidth, " ");
            } else {
                appendRepeat(sb, totalProfitWidth - 13 - 1, " ");
            }
            sb.append(totalProfit);

            // 空格补齐位数21
            if (profitWidth < 23) {
                appendNewLine(sb);
                appendRepeat(sb, profitWidth, " ");
            } else {
                appendRepeat(sb, profitWidth - 21 - 1, " ");
            }

            sb.append(profitRateStr);

            appendNewLine(sb);
        }
        appendRepeat(sb, 30, "*");
        appendNewLine(sb);

        sb.append("区间内毛利合计");

        // The label 区间内毛利合计 measures 14, so padding of 30 minus width minus 14 ends the total at
        // column 30; 毛利率 below measures 6 and is handled the same way.
        String profit = "￥" + NumberUtils.formatDecimal(profitReport.getTotalProfitValue(), 2);
        int textWidth = getGbkLength(profit);
        int padding = 30 - textWidth - 14;
        appendRepeat(sb, padding, " ");
        sb.append(profit);

        appendNewLine(sb);

        sb.append("毛利率");

        String rate = NumberUtils.formatDecimal(profitReport.getTotalProfitRate() * 100, 2) + "%";
        textWidth = getGbkLength(rate);
        padding = 30 - textWidth - 6;
        appendRepeat(sb, padding, " ");
        sb.append(rate);

        appendNewLine(sb);
        // Three line breaks leave blank lines after the last figure.
        appendNewLine(sb);
        appendNewLine(sb);

        flushReport(sb, callback);
    }

    public void setShopName(@NonNull String shopName) {
        this.shopName = shopName;
    }

    /**
     * Lists each day's non-zero amount under the caller's title and column heading, then the sum.
     * Zero-amount days are skipped, but the date range still runs from the first entry to the
     * last.
     */
    public void printPurchaseByDate(String title, String columnStr, PurchaseShipmentReport shipmentReport,
                                    BluetoothDeviceManager.PrintCallback callback) {
        StringBuilder sb = new StringBuilder();
        PurchaseShipmentReport.AmountReport[] amountReports = shipmentReport.getAmountReports();
        if (amountReports == null || amountReports.length <= 0) {
            return;
        }
        int length = amountReports.length;
        long start = amountReports[0].time * 1000L;
        long end = amountReports[length - 1].time * 1000L;

        sb.append(title);
        appendNewLine(sb);

        String startTime = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(new Date(start));
        String endTime = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(new Date(end));
        sb.append(startTime).append("-").append(endTime)
                .append("\n");
        appendRepeat(sb, 30, "-");
        appendNewLine(sb);
        sb.append("日期");
        // 日期 measures 4, so the caller's column heading starts after column 22.
        appendRepeat(sb, 18, " ");
        sb.append(columnStr);
        appendNewLine(sb);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        double totalFund = 0;
        for (PurchaseShipmentReport.AmountReport amountReport : amountReports) {
            double amount = amountReport.totalAmount;
            if (amount != 0) {
                long line = amountReport.time * 1000L;
                String date = format.format(new Date(line));
                sb.append(date);

                totalFund += amount;
                String amountStr = "￥" + NumberUtils.formatWithSeparator(Double.parseDouble(NumberUtils.formatDecimal(amount, 2)));
                int amountWidth = getGbkLength(amountStr);
                // Dates print as 10 ASCII characters, so 20 minus the amount's width ends the
                // amount at column 30; an amount measuring 8 gets 12 spaces.
                appendRepeat(sb, 20 - amountWidth, " ");
                sb.append(amountStr);
                appendNewLine(sb);
            }
        }
        appendRepeat(sb, 30, "-");
        appendNewLine(sb);
        sb.append("区间内合计");
        // The total sums only the printed rows. 区间内合计 measures 10, so padding of 16 minus width
        // ends the total at column 26.
        String totalStr = "￥" + NumberUtils.formatDecimal(totalFund, 2);
        int totalWidth = getGbkLength(totalStr);
        appendRepeat(sb, 16 - totalWidth, " ");
        sb.append(totalStr);

        appendNewLine(sb);
        appendNewLine(sb);
        appendNewLine(sb);

        flushReport(sb, callback);
    }

    /**
     * Prints count and amount per product under the caller's title. It returns when there are no
     * product rows; otherwise amountReports must hold at least one entry, for the date range.
     */
    public void printPurchaseByProduct(String title, String productName, String columnStr,
                                       PurchaseShipmentReport profitReport, BluetoothDeviceManager.PrintCallback callback) {

        StringBuilder sb = new StringBuilder();
        PurchaseShipmentReport.ProductReport[] productReports = profitReport.getProductReports();
        PurchaseShipmentReport.AmountReport[] amountReports = profitReport.getAmountReports();

        if (productReports == null || productReports.length <= 0) {
            return;
        }
        sb.append(title);
        appendNewLine(sb);
        long start = amountReports[0].time * 1000L;
        long end = amountReports[profitReport.getAmountReports().length - 1].time * 1000L;
        String startTime = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(new Date(start));
        String endTime = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(new Date(end));
        sb.append(startTime).append("-").append(endTime)
                .append("\n");
        appendRepeat(sb, 30, "-");
        appendNewLine(sb);
        sb.append(String.format("%s    数量      %s", productName, columnStr));
        appendNewLine(sb);

        double totalFund = 0;

        for (PurchaseShipmentReport.ProductReport productReport : productReports) {
            String name = productReport.productName;
            double totalCount = productReport.totalCount;
            double totalAmount = productReport.totalAmount;
            totalFund += totalAmount;

            String countStr = NumberUtils.formatDecimal(totalCount, 0);

            String amountStr = "￥" + NumberUtils.formatWithSeparator(Double.parseDouble(NumberUtils.formatDecimal(totalAmount, 2)));
            int amountWidth = getGbkLength(amountStr);

            int nameWidth = getGbkLength(name) - 1;
            // The count ends at column 16 and the amount at column 30; each width value is the
            // column after which that text starts.
            int totalCountWidth = 16 - getGbkLength(countStr);
            int totalAmountWidth = 30 - amountWidth;

            sb.append(name);
            // Example: a name measuring 6 and count "12" give totalCountWidth 14, so 14-5-1=8
            // spaces and 6+8+2=16. A name as wide as the start column or wider moves the count to
            // a new line after 14 spaces.
            if (nameWidth + 1 < totalCountWidth) {
                appendRepeat(sb, totalCountWidth - nameWidth - 1, " ");
            } else {
                appendNewLine(sb);
                appendRepeat(sb, totalCountWidth, " ");
            }
            sb.append(countStr);

            // The amount must start after column 16: a start column of 17 or more pads by
            // totalAmountWidth-16, and anything less wraps the amount to its own line indented to
            // end at 30.
            if (totalAmountWidth < 17) {
                appendNewLine(sb);
                appendRepeat(sb, totalAmountWidth, " ");
            } else {
                appendRepeat(sb, totalAmountWidth - 16, " ");
            }
            sb.append(amountStr);

            appendNewLine(sb);
        }
        appendRepeat(sb, 30, "-");
        appendNewLine(sb);
        sb.append("区间内合计");
        String totalStr = "￥" + NumberUtils.formatDecimal(totalFund, 2);
        int totalWidth = getGbkLength(totalStr);
        appendRepeat(sb, 16 - totalWidth, " ");
        sb.append(totalStr);

        appendNewLine(sb);
        appendNewLine(sb);
        appendNewLine(sb);

        flushReport(sb, callback);
    }

    /**
     * Replaces the contents rather than the list object; a null argument makes addAll throw after
     * the list has already been cleared.
     */
    public void setPrinterInfos(List<PrinterInfo> printerInfos) {
        this.printerInfos.clear();
        this.printerInfos.addAll(printerInfos);
    }

    /**
     * Prints an inventory summary for one category: its total amount, that total's share of
     * inventoryCount, then one row per product with count, amount and rate. Rows use the
     * profit-report columns ending at 14, 22 and 30.
     */
    public void printInventory(List<InventoryReport.ProductReport> productReportList, String inventoryCount,
                               BluetoothDeviceManager.PrintCallback callback) {
        StringBuilder sb = new StringBuilder();
        if (productReportList == null || productReportList.size() <= 0) {
            return;
        }
        sb.append("库存分析");
        appendNewLine(sb);
        // The category heading comes from the first entry only.
        sb.append("分类:").append(productReportList.get(0).getCategoryName());
        appendNewLine(sb);
        double fundTotal = 0;
        for (InventoryReport.ProductReport productReport : productReportList) {
            fundTotal += productReport.getTotalAmount();
        }

        String fundTotalStr = NumberUtils.formatDecimal(fundTotal, 2);

        sb.append("金额:").append(fundTotalStr);
        appendNewLine(sb);
        // inventoryCount must parse as a number: null or non-numeric text throws, and zero gives
        // an infinite or NaN share. Example: a fundTotal of 250 against "1000" gives pro = 25.
        double pro = fundTotal / Double.parseDouble(inventoryCount) * 100;
        sb.append("占比:").append(NumberUtils.formatDecimal(pro, 2)).append("%");
        appendNewLine(sb);
        appendRepeat(sb, 30, "*");
        appendNewLine(sb);
        sb.append("名称      数量    金额    占比");
        appendNewLine(sb);

        for (InventoryReport.ProductReport productReport : productReportList) {
            String productName = productReport.getProductName();
            String totalCount = NumberUtils.formatDecimal(productReport.getTotalCount(), 0);

            String totalAmount = "￥" + NumberUtils.formatWithSeparator(Double.parseDouble(NumberUtils.formatDecimal(productReport.getTotalAmount(), 2)));

            String profitRateStr = NumberUtils.formatWithSeparator(Double.parseDouble(NumberUtils.formatDecimal(productReport.getRate() * 100, 2))) + "%";

            int productNameWidth = getGbkLength(productName) - 1;
            int totalCountWidth = 14 - getGbkLength(totalCount);
            int totalAmountWidth = 22 - getGbkLength(totalAmount);
            int profitWidth = 30 - getGbkLength(profitRateStr);

            sb.append(productName);
            if (productNameWidth + 1 > totalCountWidth) {
                appendNewLine(sb);
                appendRepeat(sb, totalCountWidth, " ");
            } else {
                appendRepeat(sb, totalCountWidth - productNameWidth - 1, " ");
            }
            sb.append(totalCount);

            //  空格补齐位数13
            if (totalAmountWidth < 15) {
                appendNewLine(sb);
                appendRepeat(sb, totalAmountWidth, " ");
            } else {
                appendRepeat(sb, totalAmountWidth - 13 - 1, " ");
            }
            sb.append(totalAmount);

            // 空格补齐位数21
            if (profitWidth < 23) {
                appendNewLine(sb);
                appendRepeat(sb, profitWidth, " ");
            } else {
                appendRepeat(sb, profitWidth - 21 - 1, " ");
            }

            sb.append(profitRateStr);

            appendNewLine(sb);
        }
        appendRepeat(sb, 30, "*");
        appendNewLine(sb);
        // inventoryCount is printed as passed in, not reformatted.
        sb.append("当前库存:").append(inventoryCount);

        appendNewLine(sb);
        appendNewLine(sb);
        appendNewLine(sb);

        flushReport(sb, callback);
    }

    /**
     * @return true success
     */
    public synchronized boolean printByTemplate(int templateId, Manifest manifest, String deliveryName, Manifest.ManifestTransaction[]
            transactions) {

        // Registration runs on every call, so built-in and USB printers present at the time of
        // this job are included. Because the method is synchronized, two calls on this manager
        // never build and send at the same time.
        registerInnerPrinter();

        registerUsbPrinters();

        List<Pair<IPrinter, PrinterInfo>> printerInfoList = getPrintersForTemplate(templateId);

        boolean result = false;

        for (Pair<IPrinter, PrinterInfo> printerPair : printerInfoList) {

            IPrinter printer = printerPair.first;
            PrinterInfo printerInfo = printerPair.second;
            // Data is built per printer because the item filter follows that printer's categories
            // and the receipt width follows its paper size.
            Object data = buildPrintData(templateId, shopName, manifest, deliveryName, transactions, printerInfo);
            if (data != null) {
                // The formatter may return text or bytes, and each type goes to the matching print
                // overload with this instance as callback.
                if (data instanceof String) {
                    printer.print((String) data, this);

                } else if (data instanceof byte[]) {
                    printer.print((byte[]) data, this);
                }
                // Becomes true once any printer gets data; it stays false when no printer matched
                // or every build returned null.
                result = true;
            }
        }

        return result;
    }

    /**
     * 打印商品条码标签，
     *
     * @return 未能打印的错误信息
     */
    public String printProductLabels(List<ProductItemBean> itemList) {
        // A null or empty list prints nothing and returns the empty string, the same result as a
        // successful run.
        if (itemList != null && !itemList.isEmpty()) {

            // Only printers that list template 4 explicitly qualify, since getPrintersForTemplate
            // skips catch-all printers for labels.
            List<Pair<IPrinter, PrinterInfo>> printerInfoList = getPrintersForTemplate(4);

            if (printerInfoList.isEmpty()) {
                return "暂无可用的标签打印机";
            }

            for (Pair<IPrinter, PrinterInfo> printerPair : printerInfoList) {
                // The label bytes are rebuilt for each printer; a null result skips that printer
                // without returning an error message.
                byte[] labels = ReceiptFormatter.buildProductBarcodeLabels(itemList);
                if (labels != null) {
                    printerPair.first.print(labels, this);
                }
            }
        }

        // 如果返回空就代表打印没有错误
        return "";
    }

    /**
     * Same layout as printProfitByProduct, with one row per category instead of per product. It
     * returns without printing when there are no category rows; otherwise amountReports must be
     * non-empty for the date range.
     */
    public void printProfitByCategory(ProfitReport profitReport, BluetoothDeviceManager.PrintCallback callback) {
        StringBuilder sb = new StringBuilder();
        ProfitReport.AmountReport[] amountReports = profitReport.getAmountReports();
        ProfitReport.CategoryReport[] categoryReports = profitReport.getCategoryReports();
        if (categoryReports == null || categoryReports.length <= 0) {
            return;
        }
        long start = amountReports[0].getTime() * 1000L;
        long end = amountReports[amountReports.length - 1].getTime() * 1000L;
        String startTime = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(new Date(start));
        String endTime = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(new Date(end));

        sb.append(startTime).append("-").append(endTime);
        appendNewLine(sb);

        sb.append("毛利分析-按商品分类清单");
        appendNewLine(sb);
        appendRepeat(sb, 30, "*");
        appendNewLine(sb);
        sb.append("分类      金额    毛利  毛利率");
        appendNewLine(sb);

        for (ProfitReport.CategoryReport cr : categoryReports) {
            String categoryName = cr.getCategoryName();
            double amount = cr.getTotalAmount();
            double profit = cr.getTotalProfit();
            double profitRate = cr.getProfitRate() * 100;

            // The name width uses the GBK length, so Chinese category names count as 2 each when
            // aligning.
            int productNameWidth = getGbkLength(categoryName) - 1;

            String totalAmount = "￥" + NumberUtils.formatWithSeparator(Double.parseDouble(NumberUtils.formatDecimal(amount, 2)));
            int totalAmountWidth = 14 - getGbkLength(totalAmount);

            String totalProfit = "￥" + NumberUtils.formatWithSeparator(Double.parseDouble(NumberUtils.formatDecimal(profit, 2)));
            int totalProfitWidth = 22 - getGbkLength(totalProfit);

            String profitRateStr = Double.parseDouble(NumberUtils.formatDecimal(profitRate, 1)) + "%";
            int profitWidth = 30 - getGbkLength(profitRateStr);

            sb.append(categoryName);
            if (productNameWidth + 1 > totalAmountWidth) {
                appendNewLine(sb);
                appendRepeat(sb, totalAmountWidth, " ");
            } else {
                appendRepeat(sb, totalAmountWidth - productNameWidth - 1, " ");
            }


            sb.append(totalAmount);

            //  空格补齐位数13
            if (totalProfitWidth < 15) {
                appendNewLine(sb);
                appendRepeat(sb, totalProfitWidth, " ");
            } else {
                appendRepeat(sb, totalProfitWidth - 13 - 1, " ");
            }
            sb.append(totalProfit);

            // 空格补齐位数21
            if (profitWidth < 23) {
                appendNewLine(sb);
                appendRepeat(sb, profitWidth, " ");
            } else {
                appendRepeat(sb, profitWidth - 21 - 1, " ");
            }

            sb.append(profitRateStr);

            appendNewLine(sb);
        }
        appendRepeat(sb, 30, "*");
        appendNewLine(sb);

        sb.append("区间内毛利合计");

        String profit = "￥" + NumberUtils.formatDecimal(profitReport.getTotalProfitValue(), 2);
        int textWidth = getGbkLength(profit);
        int padding = 30 - textWidth - 14;
        appendRepeat(sb, padding, " ");
        sb.append(profit);

        appendNewLine(sb);

        sb.append("毛利率");

        String rate = NumberUtils.formatDecimal(profitReport.getTotalProfitRate() * 100, 2) + "%";
        textWidth = getGbkLength(rate);
        padding = 30 - textWidth - 6;
        appendRepeat(sb, padding, " ");
        sb.append(rate);

        appendNewLine(sb);
        appendNewLine(sb);
        appendNewLine(sb);

        flushReport(sb, callback);
    }

    public void setShopAddress(@NonNull String shopAddress) {
        this.shopAddress = shopAddress;
    }

    /**
     * Prints count and amount per category on the same scheme as printPurchaseByProduct, except
     * that the count column ends at 18 instead of 16.
     */
    public void printPurchaseByCategory(String title, String columnStr, String productName,
                                        PurchaseShipmentReport profitReport, BluetoothDeviceManager.PrintCallback callback) {

        StringBuilder sb = new StringBuilder();

        PurchaseShipmentReport.CategoryReport[] categoryReports = profitReport.getCategoryReports();
        PurchaseShipmentReport.AmountReport[] amountReports = profitReport.getAmountReports();

        if (categoryReports == null || categoryReports.length <= 0) {
            return;
        }
        sb.append(title);
        appendNewLine(sb);
        long start = amountReports[0].time * 1000L;
        long end = amountReports[profitReport.getAmountReports().length - 1].time * 1000L;
        String startTime = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(new Date(start));
        String endTime = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(new Date(end));
        sb.append(startTime).append("-").append(endTime)
                .append("\n");


        appendRepeat(sb, 30, "-");
        appendNewLine(sb);

        // In this header the column heading comes first and the productName argument last.
        sb.append(String.format("%s  品类分类    %s", columnStr, productName));

        appendNewLine(sb);

        double totalFund = 0;

        for (PurchaseShipmentReport.CategoryReport categoryReport : categoryReports) {
            String type = categoryReport.categoryName;
            double totalCount = categoryReport.totalCount;
            double totalAmount = categoryReport.totalAmount;

            totalFund += totalAmount;

            String countStr = NumberUtils.formatDecimal(totalCount, 0);

            String amountStr = "￥" + NumberUtils.formatWithSeparator(Double.parseDouble(NumberUtils.formatDecimal(totalAmount, 2)));
            int amountWidth = getGbkLength(amountStr);

            int nameWidth = getGbkLength(type) - 1;
            // Example: count "5" gives 17, and a category measuring 4 gets 17-3-1=13 spaces, so
            // 4+13+1=18.
            int totalCountWidth = 18 - getGbkLength(countStr);
            int totalAmountWidth = 30 - amountWidth;

            sb.append(type);
            if (nameWidth + 1 < totalCountWidth) {
                appendRepeat(sb, totalCountWidth - nameWidth - 1, " ");
            } else {
                appendNewLine(sb);
                appendRepeat(sb, totalCountWidth, " ");
            }
            sb.append(countStr);

            // The amount must start after column 18, so a start column below 19 wraps it to its
            // own line indented to end at 30.
            if (totalAmountWidth < 19) {
                appendNewLine(sb);
                appendRepeat(sb, totalAmountWidth, " ");
            } else {
                appendRepeat(sb, totalAmountWidth - 18, " ");
            }
            sb.append(amountStr);

            appendNewLine(sb);
        }
        appendRepeat(sb, 30, "-");
        appendNewLine(sb);
        sb.append("区间内合计");
        String totalStr = "￥" + NumberUtils.formatDecimal(totalFund, 2);
        int totalWidth = getGbkLength(totalStr);
        appendRepeat(sb, 16 - totalWidth, " ");
        sb.append(totalStr);

        appendNewLine(sb);
        appendNewLine(sb);
        appendNewLine(sb);

        flushReport(sb, callback);
    }

    /**
     * One row per entry in amountReports with date, amount, profit and rate; unlike
     * printPurchaseByDate, days with a zero amount still print.
     */
    public void printProfitByDate(ProfitReport profitReport, BluetoothDeviceManager.PrintCallback callback) {
        StringBuilder sb = new StringBuilder();
        ProfitReport.AmountReport[] amountReports = profitReport.getAmountReports();

        if (amountReports == null || amountReports.length <= 0) {
            return;
        }
        long start = amountReports[0].getTime() * 1000L;
        long end = amountReports[profitReport.getAmountReports().length - 1].getTime() * 1000L;
        String startTime = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(new Date(start));
        String endTime = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(new Date(end));
        sb.append(startTime).append("-").append(endTime).append("\n");

        sb.append("毛利分析-按交易日期清单");
        appendNewLine(sb);
        appendRepeat(sb, 30, "*");
        appendNewLine(sb);
        sb.append("日期      金额    毛利  毛利率");
        appendNewLine(sb);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        for (ProfitReport.AmountReport amountReport : amountReports) {
            long time = amountReport.getTime() * 1000L;
            double totalAmount = amountReport.getTotalAmount();
            double totalProfit = amountReport.getTotalProfit();
            double profitRate = amountReport.getProfitRate() * 100;

            String date = format.format(new Date(time));
            String amountStr = NumberUtils.formatDecimal(totalAmount, 2);
            double amount = Double.parseDouble(amountStr);
            double profit = Double.parseDouble(NumberUtils.formatDecimal(totalProfit, 2));

            String totalAmountStr = "￥" + NumberUtils.formatWithSeparator(amount);

            String totalProfitStr = "￥" + NumberUtils.formatWithSeparator(profit);

            // Unlike the other profit reports, the rate text is used as formatDecimal returns it,
            // without reparsing.
            String profitRateStr = NumberUtils.formatDecimal(profitRate, 1) + "%";


            int totalAmountWidth = 14 - getGbkLength(totalAmountStr);
            int totalProfitWidth = 22 - getGbkLength(totalProfitStr);
            int profitWidth = 30 - getGbkLength(profitRateStr);

            sb.append(date);
            // A date is 10 characters, so the amount could share the line only if it started at
            // column 12 or later. Since ￥ alone measures 2, any amount text measuring 3 or more
            // gives a start column of 11 or less and goes on its own line, ending at column 14.
            if (totalAmountWidth < 12) {
                appendNewLine(sb);
                appendRepeat(sb, totalAmountWidth, " ");
            } else {
                appendRepeat(sb, totalAmountWidth - date.length() - 1, " ");
            }


            sb.append(totalAmountStr);

            //  空格补齐位数13
            if (totalProfitWidth < 15) {
                appendNewLine(sb);
                appendRepeat(sb, totalProfitWidth, " ");
            } else {
                // From here on, profit and rate follow the same column rules as
                // printProfitByProduct, ending at 22 and 30.
                appendRepeat(sb, totalProfitWidth - 13 - 1, " ");
            }
            sb.append(totalProfitStr);


            // 空格补齐位数21
            if (profitWidth < 23) {
                appendNewLine(sb);
                appendRepeat(sb, profitWidth, " ");
            } else {
                appendRepeat(sb, profitWidth - 21 - 1, " ");
            }

            sb.append(profitRateStr);

            appendNewLine(sb);
        }
        appendRepeat(sb, 30, "*");
        appendNewLine(sb);

        sb.append("区间内毛利合计");

        String profit = "￥" + NumberUtils.formatDecimal(profitReport.getTotalProfitValue(), 2);
        int textWidth = getGbkLength(profit);
        int padding = 30 - textWidth - 14;
        appendRepeat(sb, padding, " ");
        sb.append(profit);

        appendNewLine(sb);

        sb.append("毛利率");

        String rate = NumberUtils.formatDecimal(profitReport.getTotalProfitRate() * 100, 2) + "%";
        textWidth = getGbkLength(rate);
        padding = 30 - textWidth - 6;
        appendRepeat(sb, padding, " ");
        sb.append(rate);

        appendNewLine(sb);
        appendNewLine(sb);
        appendNewLine(sb);

        flushReport(sb, callback);
    }

    /**
     * @return true if success
     */
    public boolean printRaw(String msg) {
        // Sends the text unchanged to every printer PrinterManager lists, with no template or
        // category filter and no callback, so no toast follows. true means only that at least one
        // printer was listed.
        List<IPrinter> printerList = PrinterManager.getInstance().getPrinterList();
        if (printerList.size() == 0) {
            return false;
        } else {
            for (IPrinter printer : printerList) {
                printer.print(msg, null);
            }
            return true;
        }
    }

    @Override
    public void showConnectionChange(IPrinter printer, boolean isOnline) {
        // Every change is forwarded to settingCallback before the offline check, so it also hears
        // when a printer comes back online.
        if (settingCallback != null) {
            settingCallback.showConnectionChange(printer, isOnline);
        }

        // On going offline it shows a toast and sends action.printerWarning through
        // LocalBroadcastManager, with a message naming the printer; both steps need the Context
        // from init.
        if (!isOnline) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            ToastUtils.showShortToast(context, "打印机连接异常");
            Intent intent = new Intent("action.printerWarning");
            intent.putExtra("extra.warningText", "[" + printer.getPrinterName() + "]打印机连接异常，请检查并重启打印机！");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public void showPrintFailed(String deviceName) {
        // Without a Context from init, the failure is dropped silently.
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        ToastUtils.showShortToast(context, deviceName + "打印失败！");

        // The same warning action as a connection loss is broadcast locally, carrying the device
        // name in its text.
        Intent intent = new Intent("action.printerWarning");
        intent.putExtra("extra.warningText", "[" + deviceName + "]打印失败！");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        ToastUtils.showShortToast(context, "[" + deviceName + "] 打印失败，正在重打..");
    }

    @Override
    public void showPrintFinished(String deviceName) {
        // Only a toast is shown on completion; no broadcast is sent.
        if (contextRef.get() == null) {
            return;
        }
        ToastUtils.showShortToast(contextRef.get(), "[" + deviceName + "] 打印完成");
    }

}
