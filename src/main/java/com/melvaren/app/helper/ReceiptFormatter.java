/*
 * Turns orders, refunds, recharges and card refunds into printer output: column-aligned text with
 * embedded control sequences from PrinterCommands for receipt printers, and LabelCommandBuilder
 * command bytes for label printers. Column widths are measured in GBK bytes, so an ASCII character
 * takes one column and a Chinese character two. buildReceiptBytes calls buildTemplateBody, which
 * walks a PrintTemplate's details in order and calls buildTableRows for the item table and
 * buildOrderNumberLine for the barcode; it then adds copy headers and an optional logo and encodes
 * the result as GBK. The class has no fields, but buildTemplateBody writes the recomputed item
 * total back into the Manifest it is given.
 */
package com.melvaren.app.helper;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.bean.ProductItemBean;
import com.melvaren.app.dialog.ByteUtils;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.dialog.PrintEncoder;
import com.melvaren.app.dialog.ProductSkuUtils;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.PrinterInfo;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.bean.PrintTemplate;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 销售单打印机格式化输出
 */
public class ReceiptFormatter {

    /**
     * Adds price × discount × count for each transaction, with no rounding. For example, price 10,
     * discount 0.8 and count 3 add 24. Negative counts lower the total, an empty array gives 0,
     * and a null array throws.
     */
    private static double computeTransactionsTotal(Manifest.ManifestTransaction[] modTransactions) {
        double total = 0;
        for (Manifest.ManifestTransaction transaction : modTransactions) {
            double unitPrice = transaction.getProductPrice() * transaction.getProductDiscount();
            total += unitPrice * transaction.getProductCount();
        }
        return total;
    }

    /**
     * 计算字符串GBK编码后的字节长度
     *
     * @param srcString 待计算的字符串
     * @return GBK编码后的字节长度
     */
    private static int getGbkLength(String srcString) {
        // Any exception, including the NullPointerException from a null string, is swallowed and
        // the length stays 0. measureGbkLength instead falls back to the character count. The GBK
        // width of "单号" is 4.
        int length = 0;
        try {
            length = srcString.getBytes("GBK").length;
        } catch (Exception ignored) {
            //no-op
        }
        return length;
    }

    /**
     * 构造交易项目规格
     */
    private static String buildSkuText(Manifest.ManifestTransaction transaction) {
        // The result is one leading space, then each non-empty SKU value followed by ";", then the
        // property followed by ";". SKU values "红" and "L" with property "少冰" give " 红;L;少冰;".
        // With no SKU values and no property the result is empty. If every SKU value is empty and
        // there is no property, the result is a single space.
        StringBuilder skuBuilder = new StringBuilder("");
        SKUValue[] skuValues = transaction.getSkuValues();
        if (skuValues != null && skuValues.length > 0) {
            // The leading space separates the spec from the product name when both are printed on
            // one line.
            skuBuilder.append(" ");
            for (SKUValue skuValue : skuValues) {
                String value = skuValue.getSkuValue();
                if (!TextUtils.isEmpty(value)) {
                    skuBuilder.append(value).append(";");
                }
            }
        } else if (!TextUtils.isEmpty(transaction.property)) {
            // A spec that holds only a property also needs the separating space.
            skuBuilder.append(" ");
        }
        if (!TextUtils.isEmpty(transaction.property)) {
            skuBuilder.append(transaction.property).append(";");
        }
        return skuBuilder.toString();
    }

    /**
     * 构造退单打印的文本
     *
     * @param bookName     账本名称
     * @param role         角色名
     * @param manifest     交易
     * @param modPrintInfo 打印机信息
     */
    public static String buildRefundReceipt(String bookName, String role, @NonNull Manifest manifest, @NonNull PrinterInfo modPrintInfo) {
        // Receipts are 30 columns wide when paperSize is 1 and 47 columns otherwise. The recharge
        // and card-refund builders use the same rule.
        final int lineWidth = modPrintInfo.paperSize == 1 ? 30 : 47;
        StringBuilder receiptBuilder = new StringBuilder();
        receiptBuilder.append(PrinterCommands.getStatusCommand(0)); // 靠左排列

        // 退单两字
        receiptBuilder.append(PrinterCommands.getTypeCommand(2));
        // Only the title is printed under type style 2; style 0 is restored before the shop name.
        receiptBuilder.append("退单").append("\n\n");

        // 商家名称
        receiptBuilder.append(PrinterCommands.getTypeCommand(0));
        if (StringUtils.isNotEmpty(bookName)) {
            receiptBuilder.append(bookName).append("\n\n");
        }

        // 时间
        receiptBuilder.append("时间: ").append(DateUtils.formatTimestampWithPattern((int) manifest.dateInSecond, "yyyy-MM-dd HH:mm:ss")).append("\n");
        // 单号
        receiptBuilder.append("单号: ").append(manifest.id).append("\n");
        // 开单人
        if (StringUtils.isNotEmpty(role)) {
            receiptBuilder.append("开单人: ").append(role).append("\n");
        }

        // A full-width row of dashes separates the header block from the item table.
        receiptBuilder.append(buildDivider(lineWidth));

        // 商品表格行
        List<String> tableHeaders = new ArrayList<>();
        tableHeaders.add("商品名称");
        tableHeaders.add("数量");
        tableHeaders.add("单价");
        tableHeaders.add("金额");
        // Four headers select style 0, so each spec stays on the same line as its product name.
        // isSample is false, so no (加)/(减) marks are added.
        StringBuilder tableRowsText = buildTableRows(tableHeaders, lineWidth, manifest.manifestTransactions, 0, false);
        receiptBuilder.append(tableRowsText);

        receiptBuilder.append(buildDivider(lineWidth));

        // 订单总计
        receiptBuilder.append("订单总计: ");
        String textTmp = "￥" + NumberUtils.formatAmount(manifest.amount);
        // The label "订单总计: " takes 10 columns, hence 5 * 2. The extra 1 covers "￥", which is one
        // char but two GBK columns. With width 47 and an ASCII amount "12.50", textTmp is 6 chars
        // (7 columns), so 30 spaces are added and 10 + 30 + 7 = 47 ends the amount on the last
        // column.
        appendRepeated(receiptBuilder, lineWidth - 5 * 2 - 1 - textTmp.length(), " ");
        receiptBuilder.append(textTmp).append("\n");

        // 退款金额
        receiptBuilder.append("退款金额: ");
        // The refund line shows finalAmount, while the total above shows amount; the padding rule
        // is the same.
        textTmp = "￥" + NumberUtils.formatAmount(manifest.finalAmount);
        appendRepeated(receiptBuilder, lineWidth - 5 * 2 - 1 - textTmp.length(), " ");
        receiptBuilder.append(textTmp).append("\n");

        receiptBuilder.append(buildDivider(lineWidth));

        // 备注
        receiptBuilder.append("备注: ").append("\n");
        // The 备注 label is printed even when there is no remark text.
        if (StringUtils.isNotEmpty(manifest.manifestRemark)) {
            receiptBuilder.append(manifest.manifestRemark).append("\n");
        }

        // 单号条形码
        receiptBuilder.append(" ").append("\n");
        // manifest.id must be non-null, because buildOrderNumberLine reads its length.
        receiptBuilder.append(buildOrderNumberLine(manifest.id, lineWidth)).append("\n");

        // 增加一个空行的切纸
        receiptBuilder.append(PrinterCommands.getEmptyTextB());

        return receiptBuilder.toString();
    }

    /**
     * Produces lineWidth dashes and a newline. A width of zero or less gives just the newline.
     */
    private static StringBuilder buildDivider(int lineWidth) {
        StringBuilder divider = new StringBuilder();
        for (int i = 0; i < lineWidth; i++) {
            divider.append("-");
        }
        return divider.append("\n");
    }

    /**
     * 构造模板
     *
     * @param modTemplate    打印模板
     * @param paperWidth     纸张宽度
     * @param shopName       店铺名称
     * @param headText       头部文字
     * @param modManifest    订单
     * @param transactions   交易项目
     * @param countDirection 是否标记加减
     * @return 排版后文本
     */
    private static StringBuilder buildTemplateBody(PrintTemplate modTemplate, int paperWidth, String shopName, String headText,
                                                   Manifest modManifest, Manifest.ManifestTransaction[] transactions, boolean countDirection) {
        // Each detail's position selects a section: 1 header fields, 2 table headers, 3 totals and
        // payments, 4 consignee fields, 5 footer text. Header, consignee and footer branches test
        // paragraph, the table and totals branches test detail.position. Both hold the same value,
        // because paragraph is updated to detail.position before the branches run. Callers must
        // pass a non-null template with non-null details.
        StringBuilder receiptBuilder = new StringBuilder();
        PrintTemplate.PrintDetail[] printDetailList = modTemplate.details;
        // A new formatter is created on each call and uses the device's default time zone.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

        // paragraph starts at 1, so a leading run of header details gets no divider above it.
        // Details are expected to be grouped by position, because every change of position prints
        // another divider.
        int paragraph = 1;
        List<String> tableHeaders = new ArrayList<>();
        for (int printDetailCount = 0; printDetailCount < printDetailList.length; printDetailCount++) {
            PrintTemplate.PrintDetail detail = printDetailList[printDetailCount];
            String dataKey = detail.dataKey;
            // content starts as the template default and each key may overwrite it. dataKeyName
            // stays empty unless a case sets it, and an empty name means the value prints without
            // a label.
            String dataKeyName = "", content = detail.defaultValue;

            if (detail.position != paragraph) {
                appendRepeated(receiptBuilder, paperWidth, "-");
                receiptBuilder.append("\n");
                paragraph = detail.position;
                // The footer section gets an extra blank line after its divider.
                if (paragraph == 5) {
                    receiptBuilder.append("\n");
                }
            }

            int valueLength;
            if (paragraph == 1) {
                switch (dataKey) {
                    // When headText is empty, this key keeps its template default and prints it
                    // without a label.
                    case "deliveryTime":
                        if (!TextUtils.isEmpty(headText)) {
                            dataKeyName = "预计送达";
                            content = headText;
                        }
                        break;
                    case "no":  // 单号
                        dataKeyName = detail.dataKeyName;
                        // When the manifest id is empty, the third-party order id is used instead.
                        content = modManifest.getId();
                        if (TextUtils.isEmpty(content)) {
                            content = modManifest.thirdPartOrderId;
                        }
                        valueLength = getGbkLength(dataKeyName);
                        // The room for the id is the paper width minus the label width minus one
                        // column for the colon. Only ids with exactly three dash-separated parts
                        // are shortened. At width 30 with label "单号" the limit is 25, so the
                        // 28-char id "AAAAAAAA-BBBBBBBBBBBBB-CCCCC" becomes "AAAAAAAA-***-CCCCC".
                        // Other ids are printed in full.
                        if (getGbkLength(content) > paperWidth - valueLength - 1) {
                            //如果单号长度长于纸张大小，则中间单号隐藏
                            String[] orderArray = content.split("-");
                            if (orderArray.length == 3) {
                                content = orderArray[0] + "-***-" + orderArray[2];
                            }
                        }
                        break;
                    case "time":    // 时间
                        dataKeyName = detail.dataKeyName;
                        // The 1000L literal keeps the seconds-to-milliseconds product in long
                        // arithmetic.
                        content = dateFormatter.format(new Date(modManifest.getDateInSecond() * 1000L));
                        break;
                    case "name":    // 开单人
                        dataKeyName = detail.dataKeyName;
                        content = modManifest.getOperator();
                        break;
                    case "customer":    // 客户名称
                        dataKeyName = detail.dataKeyName;
                        // Manifest type 0 prints the seller name; any other type prints the buyer
                        // name.
                        if (modManifest.getType() == 0) {
                            content = modManifest.getSellerName();
                        } else {
                            content = modManifest.getBuyerName();
                        }
                        break;
                    case "head":    // 头部文字
                        if (!TextUtils.isEmpty(headText)) {
                            content = headText + "\n";
                            // Type 2 and status 0 take effect only for this line, because both are
                            // reset to 0 after every header detail.
                            receiptBuilder.append(PrinterCommands.getTypeCommand(2));
                            receiptBuilder.append(PrinterCommands.getStatusCommand(0));
                        } else {
                            // An empty or null headText stays empty, so this key prints nothing.
                            content = headText;
                        }
                        break;
                    case "shop":    // 店铺名称
                        if (!TextUtils.isEmpty(shopName)) {
                            content = shopName + "\n";
                        } else {
                            content = shopName;
                        }
                        break;
                    case "company": // 厂商
                        content = detail.defaultValue;
                        // Type 2 and type 3 join the plate number with a fixed platform suffix,
                        // and type 1 uses a fixed shop name. Any other type keeps the template
                        // default.
                        if (modManifest.thirdPartType == 2) {
                            // 美团外卖
                            content = modManifest.getPlateNumber() + "美团外卖";
                        } else if (modManifest.thirdPartType == 3) {
                            // 饿了么
                            content = modManifest.getPlateNumber() + "饿了么";
                        } else if (modManifest.thirdPartType == 1) {
                            // 自有微店
                            content = "买卖人微商城";
                        }
                        if (!TextUtils.isEmpty(content)) {
                            content = content + "\n";
                            receiptBuilder.append(PrinterCommands.getTypeCommand(2));
                            // Unlike the head text, this line is emitted under status 1.
                            receiptBuilder.append(PrinterCommands.getStatusCommand(1));
                        }
                        break;
                    default:
                        // Unrecognised header keys print nothing, even when the template gives
                        // them a default value.
                        content = "";
                }
                // Header lines are not padded; they print as "label:value" or just the value.
                if (!TextUtils.isEmpty(content)) {
                    if (!dataKeyName.isEmpty()) {
                        receiptBuilder.append(dataKeyName).append(":");
                    }
                    receiptBuilder.append(content);
                    receiptBuilder.append("\n");
                }
                // Styles are reset after every header detail, whether or not it printed anything.
                receiptBuilder.append(PrinterCommands.getStatusCommand(0));
                receiptBuilder.append(PrinterCommands.getTypeCommand(0));
            } else if (detail.position == 2) {
                // 表格
                tableHeaders.add(detail.dataKeyName);
                // Consecutive position-2 details add their names as headers. The table is built
                // once, when the next detail has position 3 or when this is the last detail.
                if (printDetailCount == printDetailList.length - 1 || printDetailList[printDetailCount + 1].position == 3) {
                    int style = 0;
                    // Exactly two headers select style 1: each spec moves to its own line and the
                    // row ends at half the width.
                    if (tableHeaders.size() == 2) {
                        style = 1;
                    }
                    StringBuilder body = buildTableRows(tableHeaders, paperWidth, transactions, style, countDirection);
                    receiptBuilder.append(body);
                }
            } else if (detail.position == 3) {
                dataKeyName = detail.dataKeyName;
                // Position-3 details recompute the item total from all of the manifest's
                // transactions, not from the transactions parameter, and store it in
                // modManifest.amount.
                double transactionsTotal = computeTransactionsTotal(modManifest.getManifestTransactions());
                modManifest.amount = transactionsTotal;
                double total = transactionsTotal;
                // Only positive fees are added to the order total; negative fees are reported
                // under 优惠 instead.
                if (modManifest.fees != null && modManifest.fees.length > 0) {
                    for (Fee entry : modManifest.fees) {
                        if (entry.amount > 0) {
                            total += entry.amount;
                        }
                    }
                }
                switch (dataKey) {
                    case "total":   // 合计
                        dataKeyName = "订单总计";
                        content = "￥" + NumberUtils.formatDecimal(total, 2);
                        break;
                    case "discount":    // 折扣
                        dataKeyName = "折扣金额";
                        // The rate is rounded to a whole percent. A value of 100 means no
                        // discount, and the empty content suppresses the line. 0.9 prints as "9折"
                        // and 0.85 as "85折". The amount off is transactionsTotal × (1 − rate), so
                        // 200 at 0.9 shows 20 off.
                        int discount = (int) Math.round(modManifest.getDiscount() * 100);
                        if (discount == 100) {
                            content = "";
                            break;
                        } else if (discount % 10 == 0) {
                            discount /= 10;
                        }
                        content = discount + "折";
                        content += " -￥" + NumberUtils.formatAmount(transactionsTotal * (1 - modManifest.getDiscount()));
                        break;
                    case "cheap":   // 优惠
                        dataKeyName = "优惠金额";
                        StringBuilder cheapStringNameBuilder = new StringBuilder();
                        double cheapTotal = modManifest.getEraseAmount();
                        // Any non-zero erase amount, however small, puts "抹零" first in the list
                        // and starts cheapTotal at that amount. An exact zero starts it at 0.
                        if (!new BigDecimal(cheapTotal).equals(BigDecimal.ZERO)) {
                            cheapStringNameBuilder.append("抹零").append("/");
                        } else {
                            cheapTotal = 0;
                        }
                        // Each negative fee adds its absolute amount and its account name. An
                        // erase amount of 0.5 plus a fee of −3 named X gives "抹零/X" and 3.5.
                        for (Fee entry : modManifest.fees) {
                            if (entry.amount < 0) {
                                cheapTotal += Math.abs(entry.amount);
                                cheapStringNameBuilder.append(entry.accountName).append("/");
                            }
                        }
                        if (!TextUtils.isEmpty(cheapStringNameBuilder.toString())) {
                            // Removes the trailing "/" left by the last name appended.
                            cheapStringNameBuilder.deleteCharAt(cheapStringNameBuilder.length() - 1);
                            cheapStringNameBuilder.append(" -￥").append(NumberUtils.formatAmount(cheapTotal));
                            content = cheapStringNameBuilder.toString();
                        } else {
                            content = "";
                        }
                        break;
                    case "balance": // 少付
                        // The sign of lessAmount and manifest type 0 or 1 pick the label. Any
                        // other type keeps the template's own name.
                        if (modManifest.lessAmount < 0 && modManifest.type == 0) {
                            dataKeyName = "多付";
                        } else if (modManifest.lessAmount > 0 && modManifest.type == 0) {
                            dataKeyName = "少付";
                        } else if (modManifest.lessAmount > 0 && modManifest.type == 1) {
                            dataKeyName = "少收";
                        } else if (modManifest.lessAmount < 0 && modManifest.type == 1) {
                            dataKeyName = "多收";
                        }
                        double value = modManifest.lessAmount;
                        // The amount is negated before printing. lessAmount 5 with type 0 gives
                        // "少付 -￥5.00", and lessAmount −5 gives "多付 ￥5.00". That text becomes the
                        // content, under the label 结算差额. A zero difference prints nothing.
                        value = -value;
                        if (value == 0) {
                            content = "";
                        } else {
                            String lessAmountText = NumberUtils.formatDecimal(Math.abs(value), 2);
                            if (value < 0) {
                                content = dataKeyName + " -￥" + lessAmountText;
                            } else {
                                content = dataKeyName + " ￥" + lessAmountText;
                            }
                            dataKeyName = "结算差额";
                        }
                        break;
                    case "channel": // 支付方式
                        // Only templates named "外卖" fill this line; others keep the template
                        // default.
                        if ("外卖".equals(modTemplate.typeName)) {
                            dataKeyName = "支付方式";
                            content = modManifest.getManifestPayMethod();
                        }
                        break;
                    case "real":    // 收款
                        // Payment lines are appended directly to the receipt. content is left
                        // unchanged, so a non-empty template default is still printed by the
                        // generic step below.
                        StringBuilder offsetNameBuilder = new StringBuilder();
                        StringBuilder paymentBuilder = new StringBuilder();
                        double offsetTotal = 0;
                        for (Payment payment : modManifest.payments) {
                            // Zero and negative payments are skipped entirely.
                            if (payment.amount <= 0) {
                                continue;
                            }
                            // All payments whose code starts with "2000" are merged into one 核销
                            // line. Every other payment gets a line of its own.
                            if (payment.paymentCode.startsWith("2000")) {
                                // 核销金额
                                offsetNameBuilder.append(payment.paymentName).append("/");
                                offsetTotal += payment.amount;
                            } else {

                                // 实付金额／实收金额
                                String paymentName = payment.paymentName
                                        .replace("钱箱", "现金")
                                        .replace("支付宝民生账户", "支付宝")
                                        .replace("微信民生账户", "微信");
                                // Manifest type 0 uses 实付, any other type 实收. The two credit names
                                // override either.
                                String amountLabel = "实收金额:";
                                if (modManifest.type == 0) {
                                    amountLabel = "实付金额:";
                                }
                                if ("赊销".equals(paymentName) || "赊购".equals(paymentName)) {
                                    amountLabel = "赊账金额:";
                                }
                                String amountText = paymentName + " ￥" + NumberUtils.formatAmount(payment.amount);
                                paymentBuilder.append(amountLabel);
                                // No −1 here, because the label already contains its colon.
                                // "实收金额:" is 9 columns and "现金 ￥12.00" is 12, so width 47 gets 26
                                // spaces.
                                appendRepeated(paymentBuilder, paperWidth - getGbkLength(amountLabel + amountText), " ");
                                paymentBuilder.append(amountText);
                                paymentBuilder.append("\n");
                            }
                        }

                        if (!TextUtils.isEmpty(offsetNameBuilder.toString())) {
                            offsetNameBuilder.deleteCharAt(offsetNameBuilder.length() - 1);
                            offsetNameBuilder.append(" -￥").append(NumberUtils.formatAmount(offsetTotal));
                            String offsetLabel = "核销金额";
                            receiptBuilder.append(offsetLabel).append(":");
                            valueLength = getGbkLength(offsetLabel + offsetNameBuilder.toString());
                            // The −1 covers the colon appended apart from the measured label.
                            appendRepeated(receiptBuilder, paperWidth - valueLength - 1, " ");
                            receiptBuilder.append(offsetNameBuilder);
                            receiptBuilder.append("\n");
                        }
                        if (!TextUtils.isEmpty(paymentBuilder.toString())) {
                            receiptBuilder.append(paymentBuilder);
                        } else {
                            // When no positive non-offset payment exists, a zero line is printed.
                            // Both labels are 9 columns wide, so measuring with "实收金额:" also fits
                            // "实付金额:".
                            String zeroAmountText = "￥" + NumberUtils.formatFloat(0.0f);
                            if (modManifest.type == 1) {
                                receiptBuilder.append("实收金额:");
                            } else {
                                receiptBuilder.append("实付金额:");
                            }
                            appendRepeated(receiptBuilder, paperWidth - getGbkLength("实收金额:" + zeroAmountText), " ");
                            receiptBuilder.append(zeroAmountText);
                            receiptBuilder.append("\n");
                        }

                        // 消费后储值卡余额
                        if (modManifest.storeCardBalance >= 0) {
                            receiptBuilder.append("\n");
                            String balanceText = "消费后储值卡余额 ￥" + NumberUtils.formatAmount(modManifest.storeCardBalance);
                            appendRepeated(receiptBuilder, paperWidth - getGbkLength(balanceText), " ");
                            receiptBuilder.append(balanceText);
                            receiptBuilder.append("\n");
                        }
                        break;
                    case "memo":    // 备注
                        content = modManifest.getManifestRemark();
                        break;
                    case "deliveryAmount":  // 配送费
                    case "packageAmount":   // 打包费
                        // The fee is matched by comparing its account name with the detail's
                        // display name; the first match wins. With no fees or no match, the line
                        // shows a zero amount.
                        double fee = 0;
                        if (modManifest.fees != null) {
                            for (Fee feeEntry : modManifest.fees) {
                                if (feeEntry.accountName.equals(dataKeyName)) {
                                    fee = feeEntry.amount;
                                    break;
                                }
                            }
                        }
                        content = "￥" + NumberUtils.formatDecimal(fee, 2);
                        break;
                }
                if (!TextUtils.isEmpty(content)) {
                    // The remark is preceded by its own divider and is not padded.
                    if (dataKey.equals("memo")) {
                        appendRepeated(receiptBuilder, paperWidth, "-");
                        appendNewline(receiptBuilder);
                        receiptBuilder.append(dataKeyName);
                        receiptBuilder.append(":").append(content).append("\n");
                    } else if (dataKey.equals("qrCode")) {
                        // 二维码
                        receiptBuilder.append(PrinterCommands.getStatusCommand(1));
                        // "qrCode" matches no case in the switch above, so the template default
                        // value is the QR payload.
                        receiptBuilder.append("\n \n");
                        receiptBuilder.append(PrinterCommands.buildQrCommand(content));
                        receiptBuilder.append("\n \n");
                        receiptBuilder.append(PrinterCommands.getStatusCommand(0));
                    } else {
                        receiptBuilder.append(dataKeyName);
                        receiptBuilder.append(":");
                        // Right-aligns the content. The −1 covers the colon, so the last character
                        // lands on the final column.
                        appendRepeated(receiptBuilder, paperWidth - getGbkLength(dataKeyName + content) - 1, " ");
                        receiptBuilder.append(content);
                        receiptBuilder.append("\n");
                    }
                }
                // The order barcode follows the memo detail even when the remark is empty, except
                // for the two named template types.
                if (dataKey.equals("memo") && !"厨打小票".equals(modTemplate.typeName) && !"外卖".equals(modTemplate.typeName)) {
                    receiptBuilder.append(" ").append("\n");
                    receiptBuilder.append(buildOrderNumberLine(modManifest.id, paperWidth));
                }
            } else if (paragraph == 4) {

                // Consignee keys take the template's label. Unknown keys keep the template default
                // as content.
                dataKeyName = detail.dataKeyName;
                switch (dataKey) {
                    case "phone":   // 顾客电话
                        content = modManifest.consigneePhone;
                        break;
                    case "userName":    // 顾客昵称
                        content = modManifest.consigneeName;
                        break;
                    case "address": // 顾客地址
                        content = modManifest.consigneeAddress;
                        break;
                    default:
                        break;
                }
                if (!TextUtils.isEmpty(content)) {
                    // Consignee lines are wrapped between flag-on and flag-off commands, so the
                    // flag state does not carry over.
                    receiptBuilder.append(PrinterCommands.getFlagCommand(true));
                    receiptBuilder.append(dataKeyName);
                    receiptBuilder.append(":");
                    valueLength = getGbkLength(dataKeyName + content);
                    appendRepeated(receiptBuilder, paperWidth - valueLength - 1, " ");
                    receiptBuilder.append(content);
                    receiptBuilder.append("\n");
                    receiptBuilder.append(PrinterCommands.getFlagCommand(false));
                }
            } else if (paragraph == 5) {
                // 模板默认文字
                content = detail.defaultValue;
                // Footer text is emitted under status 1, then status 0 is restored.
                if (!TextUtils.isEmpty(content)) {
                    receiptBuilder.append(PrinterCommands.getStatusCommand(1));
                    receiptBuilder.append(content).append("\n");
                    receiptBuilder.append(PrinterCommands.getStatusCommand(0));
                }
            }
        }
        // The body ends with the same blank-line trailer as the fixed receipts. When
        // buildReceiptBytes repeats the body, each copy carries its own trailer.
        appendNewline(receiptBuilder);
        receiptBuilder.append(PrinterCommands.getEmptyTextB());
        return receiptBuilder;
    }

    /**
     * 构造条形码行
     *
     * @param orderId   订单号
     * @param lineWidth 纸张宽度
     */
    private static StringBuilder buildOrderNumberLine(String orderId, int lineWidth) {
        // Long ids keep only their last 19 characters at width 47 or more, and their last 14 on
        // narrower paper. A 22-char id at width 30 keeps its final 14. orderId must not be null.
        StringBuilder builder = new StringBuilder();

        builder.append(PrinterCommands.getStatusCommand(1));
        int offset = 19;
        if (lineWidth < 47) {
            offset = 14;
        }
        String orderNum = orderId;
        if (orderNum.length() - offset > 0) {
            // 单号过长时去掉前面部分
            orderNum = orderNum.substring(orderNum.length() - offset);
        }
        builder.append(PrinterCommands.buildBarcodeCommand(orderNum));
        builder.append(PrinterCommands.getStatusCommand(0));

        return builder;
    }

    /**
     * 构造表格
     *
     * @param tableHeaders   表头
     * @param paperWidth     纸张宽度
     * @param transactions   交易项目
     * @param countDirection 排版样式，为 1 时规格另起一行
     * @param isSample       是否标记加减
     */
    private static StringBuilder buildTableRows(List<String> tableHeaders, int paperWidth, Manifest.ManifestTransaction[]
            transactions, int countDirection, boolean isSample) {
        // The column end array holds the 0-based column where each cell ends. Column 0 ends with
        // the first header's width, the last column ends at the paper edge, and middle columns are
        // spread evenly. For 商品名称/数量/单价/金额 at 47, the step is round(39/3) = 13 and the ends are 7,
        // 20, 33 and 46.
        StringBuilder tableBuilder = new StringBuilder();
        int cellCount = tableHeaders.size();
        // With fewer than two headers the result is empty and does not even reset the type style.
        if (cellCount < 2) {
            return tableBuilder;
        }

        int[] cellEndGBKLengthArray = new int[cellCount];
        for (int cellIndex = 0; cellIndex < tableHeaders.size(); cellIndex++) {
            int startLength = getGbkLength(tableHeaders.get(0));
            if (cellIndex == 0) {
                cellEndGBKLengthArray[cellIndex] = startLength - 1;
            } else if (cellIndex == tableHeaders.size() - 1) {
                cellEndGBKLengthArray[cellIndex] = paperWidth - 1;
            } else {
                int widthTmp = (int) Math.round((double) (paperWidth - startLength) / (cellCount - 1));
                cellEndGBKLengthArray[cellIndex] = startLength + widthTmp * cellIndex - 1;
            }
        }
        // 表头
        String cell;
        for (int cellIndex = 0; cellIndex < tableHeaders.size(); cellIndex++) {
            cell = tableHeaders.get(cellIndex);
            if (cellIndex > 0) {
                // Right-aligns each header to its column end. 数量 after 商品名称 gets 20 − 4 − 7 = 9
                // spaces, so it ends at column 20.
                appendRepeated(tableBuilder, cellEndGBKLengthArray[cellIndex] - getGbkLength(cell) - cellEndGBKLengthArray[cellIndex - 1], " ");
            }
            tableBuilder.append(cell);
        }

        tableBuilder.append("\n");
        // Style 1 prints rows under type 2 and halves the second column's end. With two headers at
        // 47, that end moves from 46 to 23.
        if (countDirection == 1) {
            // 规格另起一行显示
            tableBuilder.append(PrinterCommands.getTypeCommand(2));
            cellEndGBKLengthArray[1] /= 2;
        }
        // 表格
        for (Manifest.ManifestTransaction transaction : transactions) {
            String skuText = buildSkuText(transaction);
            // nameAppendIndex is where the previous cell ended, and 0 means no cell has been
            // printed yet on this row.
            int nameAppendIndex = 0;
            int itemLineGBKPointer;
            for (int i = 0; i < tableHeaders.size(); i++) {
                cell = tableHeaders.get(i);
                String itemName = "";
                double unitPrice = transaction.getProductPrice() * transaction.getProductDiscount();
                double total = unitPrice * transaction.getProductCount();
                // By default a cell should end at its column end, so the next free column is that
                // end plus one.
                itemLineGBKPointer = cellEndGBKLengthArray[i] + 1;
                switch (cell) {
                    case "菜品":
                    case "商品名称":
                        StringBuilder builder = new StringBuilder();
                        // A positive count is marked (加), and zero or a negative count is marked
                        // (减).
                        if (isSample) {
                            if (transaction.getProductCount() > 0) {
                                builder.append("(加)");
                            } else {
                                builder.append("(减)");
                            }
                        }
                        builder.append(transaction.getProductName());
                        if (countDirection == 0) {
                            builder.append(skuText);
                        }
                        cell = builder.toString();
                        // The name cell is not padded; its own width becomes the pointer that the
                        // next cell is measured from.
                        itemLineGBKPointer = getGbkLength(cell);
                        break;
                    case "数量":
                        cell = NumberUtils.formatDecimal(transaction.getProductCount(), transaction.getUnitDigits()) + transaction.getProductUnit();
                        break;
                    case "单价":
                        cell = NumberUtils.formatDecimal(transaction.getProductPrice(), 2);
                        if (transaction.getProductDiscount() != 1) {
                            // A product discount of 0 is shown as a free item (赠品); whole tenths
                            // are shortened, so 0.8 prints as "8折" and 0.85 as "85折". The rate is
                            // rounded to the nearest point, so 0.29 prints as "29折".
                            int discount = (int) Math.round(transaction.getProductDiscount() * 100);
                            if (discount == 0) {
                                itemName = "(赠品)";
                            } else {
                                // The discount tag hangs past the column end: the pointer moves
                                // right by the tag's width, so the price digits still end at the
                                // column.
                                if (discount % 10 == 0) {
                                    discount /= 10;
                                }
                                itemName = "(" + discount + "折)";
                            }
                        }
                        cell += itemName;
                        itemLineGBKPointer += getGbkLength(itemName);
                        break;
                    case "金额":
                        cell = NumberUtils.formatDecimal(total, 2);
                        break;
                    default:
                        cell = "";
                        break;
                }
                // Spaces needed to right-align this cell after the previous one.
                int appendCount = itemLineGBKPointer - nameAppendIndex;
                appendCount -= getGbkLength(cell);
                if (appendCount > 0) {
                    appendRepeated(tableBuilder, appendCount, " ");
                } else {
                    // If the cell does not fit after the name, the row wraps and the cell is
                    // indented to end at its column. At width 47, a 30-column name leaves no room
                    // for 数量 ending at 20. A 1-char count therefore goes on a new line after 20
                    // spaces.
                    if (nameAppendIndex != 0) {
                        tableBuilder.append("\n");
                        appendCount = cellEndGBKLengthArray[i] - getGbkLength(cell);
                        appendRepeated(tableBuilder, appendCount + getGbkLength(itemName) + 1, " ");
                    }
                }
                tableBuilder.append(cell);
                if (i != tableHeaders.size() - 1) {
                    nameAppendIndex = itemLineGBKPointer;
                }
            }
            tableBuilder.append("\n");

            // In style 1, the spec goes on its own line under type 1, then type 2 is restored for
            // the next row.
            if (countDirection == 1 && !TextUtils.isEmpty(skuText)) {
                tableBuilder.append(PrinterCommands.getTypeCommand(1));
                tableBuilder.append(skuText).append("\n");
                tableBuilder.append(PrinterCommands.getTypeCommand(2));
            }

            // Materials print as "  + name(spec) ×count unit". materialCounts is read at the same
            // index as materials, so it must be at least as long. A blank line follows each
            // material list.
            ProductItem[] materialList = transaction.bom.materials;
            if (materialList.length > 0) {
                int materialIndex = 0;
                for (ProductItem materialItem : materialList) {
                    StringBuilder materialBuilder = new StringBuilder("");
                    SKUValue[] skuValues = materialItem.skuValues;
                    if (skuValues != null && skuValues.length > 0) {
                        materialBuilder.append("(");
                        materialBuilder.append(ProductSkuUtils.joinSkuValues(skuValues));
                        materialBuilder.append(")");
                    }
                    tableBuilder.append("  + ").append(materialItem.goodsName)
                            .append(materialBuilder.toString())
                            .append(" ×").append(NumberUtils.formatCount(transaction.bom.materialCounts[materialIndex]))
                            .append(materialItem.unitName).append("\n");
                    materialIndex++;
                }
                tableBuilder.append(" ").append("\n");
            }
        }
        // Restores type 0 so that later text is not printed in the table's style.
        return tableBuilder.append(PrinterCommands.getTypeCommand(0));
    }

    private static void appendNewline(StringBuilder builder) {
        builder.append("\n");
    }

    /**
     * Pads the text by half the free width: "二联" (4 columns) on 47 gets 21 spaces. Text wider than
     * the paper is appended with no padding and no newline.
     */
    private static void appendCentered(StringBuilder builder, int paperWidth, String text) {
        int valueLength = getGbkLength(text);
        if (valueLength > paperWidth) {
            builder.append(text);
        } else {
            appendRepeated(builder, (paperWidth - valueLength) / 2, " ");
            builder.append(text).append("\n");
        }
    }

    /**
     * 构建商品标签打印
     *
     * @param template     打印模板
     * @param width        标签宽度
     * @param lineHeight   行高
     * @param shopName     店铺名
     * @param modManifest  订单
     * @return 标签打印模板
     */
    public static byte[] buildPrintLabel(PrintTemplate template, int width, int lineHeight, String shopName, Manifest modManifest) {
        // The label size, gap, direction, reference point and print switch are set once; the
        // buffer is cleared before any label content is added.
        LabelCommandBuilder commandBuilder = new LabelCommandBuilder();
        commandBuilder.setSize(40, 30);
        commandBuilder.setGap(2);
        commandBuilder.setDirection(LabelCommandBuilder.PrintDirection.BACKWARD, LabelCommandBuilder.FontStyle.NORMAL);
        commandBuilder.setReference(0, 0);
        commandBuilder.setPrintSwitch(PrintEncoder.PrintSwitch.ON);
        commandBuilder.clearBuffer();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        String modifiedDate = formatter.format(new Date(modManifest.getDateInSecond() * 1000L));
        String signValue = modManifest.getPlateNumber();
        Manifest.ManifestTransaction[] modTransactions = modManifest.getManifestTransactions();
        // Returns null, not an empty array, when the manifest has no transactions.
        if (modTransactions == null) {
            return null;
        }
        // totalCount is an int, so the compound += truncates after each add: counts 1.5 and 2 give
        // (int)1.5 = 1, then 3. itemCount is the 1-based label number across all transactions.
        int itemCount = 1, totalCount = 0;
        for (Manifest.ManifestTransaction transaction : modTransactions) {
            totalCount += transaction.productCount;
        }

        for (Manifest.ManifestTransaction transaction : modTransactions) {
            String skuName = transaction.getProductName();
            String name = skuName;
            // A dash after the first character splits the name: "奶茶-大杯" gives name "奶茶" and spec
            // "(大杯)". Otherwise an ASCII or full-width bracket splits it and the spec keeps the
            // bracket: "拿铁（热）" gives "拿铁" and "（热）". An ASCII bracket past index 0 takes
            // precedence over a full-width one.
            int leftParenthesisIndex = skuName.indexOf("-");
            String skuValue = "";
            if (leftParenthesisIndex > 0) {
                name = skuName.substring(0, leftParenthesisIndex);
                if (leftParenthesisIndex + 1 < skuName.length()) {
                    skuValue += String.format(Locale.CHINA, "(%s)", skuName.substring(leftParenthesisIndex + 1));
                }
            } else {
                leftParenthesisIndex = skuName.indexOf("(");
                int fullWidthParenthesisIndex = skuName.indexOf("（"); //中文左括号
                if (leftParenthesisIndex > 0 || fullWidthParenthesisIndex > 0) {
                    if (leftParenthesisIndex <= 0) {
                        leftParenthesisIndex = fullWidthParenthesisIndex;
                    }
                    name = skuName.substring(0, leftParenthesisIndex);
                    skuValue += skuName.substring(leftParenthesisIndex);
                }
            }
            skuValue += buildSkuText(transaction);
            double unitPrice = transaction.getProductPrice() * transaction.getProductDiscount();
            double productCount = transaction.getProductCount();
            PrintTemplate.PrintDetail[] printDetailList = template.details;
            // Prints one label per piece. The loop runs while the index is below the count, so 2.5
            // prints 3 labels and a count of zero or less prints none.
            for (int pieceIndex = 0; pieceIndex < productCount; pieceIndex++) {
                // Each label restarts at x = width/5 and y = two thirds of a line: width 320 and
                // lineHeight 30 give (64, 20).
                int curX = width / 5;
                int curY = lineHeight * 2 / 3;
                int paragraph = 1;
                for (PrintTemplate.PrintDetail detail : printDetailList) {
                    // Only position-1 details are drawn on labels.
                    if (detail.position != paragraph) {
                        paragraph = detail.position;
                    }
                    String dataKey = detail.dataKey;
                    if (paragraph == 1) {
                        switch (dataKey) {
                            case "shop":
                                commandBuilder.addText(curX, curY, LabelCommandBuilder.CharsetType.SIMPLIFIED_CHINESE, LabelCommandBuilder.Rotation.ROTATION_0, LabelCommandBuilder.FontMultiplier.MUL_1, LabelCommandBuilder.FontMultiplier.MUL_1, shopName);
                                break;
                            case "product":
                                commandBuilder.addText(curX, curY, LabelCommandBuilder.CharsetType.SIMPLIFIED_CHINESE, LabelCommandBuilder.Rotation.ROTATION_0, LabelCommandBuilder.FontMultiplier.MUL_2, LabelCommandBuilder.FontMultiplier.MUL_2, name);
                                // Together with the step after the switch, the product name
                                // advances two lines. Unknown keys still advance one line.
                                curY += lineHeight;
                                break;
                            case "sku":
                                commandBuilder.addText(curX, curY, LabelCommandBuilder.CharsetType.SIMPLIFIED_CHINESE, LabelCommandBuilder.Rotation.ROTATION_0, LabelCommandBuilder.FontMultiplier.MUL_1, LabelCommandBuilder.FontMultiplier.MUL_1, skuValue);
                                break;
                            case "amount":
                                commandBuilder.addText(curX, curY, LabelCommandBuilder.CharsetType.SIMPLIFIED_CHINESE, LabelCommandBuilder.Rotation.ROTATION_0, LabelCommandBuilder.FontMultiplier.MUL_1, LabelCommandBuilder.FontMultiplier.MUL_1, " ￥ " + NumberUtils.formatPrice(unitPrice));
                                break;
                            case "sign":
                                String tempContent = signValue;
                                // The plate number is followed by this label's number out of the
                                // total. The third of five labels shows [3/5].
                                tempContent = String.format(Locale.CHINA, " %s     [%d/%d]", tempContent, itemCount, totalCount);

                                commandBuilder.addText(curX, curY, LabelCommandBuilder.CharsetType.SIMPLIFIED_CHINESE, LabelCommandBuilder.Rotation.ROTATION_0, LabelCommandBuilder.FontMultiplier.MUL_1, LabelCommandBuilder.FontMultiplier.MUL_1, tempContent);
                                break;
                            case "time":
                                commandBuilder.addText(curX, curY, LabelCommandBuilder.CharsetType.SIMPLIFIED_CHINESE, LabelCommandBuilder.Rotation.ROTATION_0, LabelCommandBuilder.FontMultiplier.MUL_1, LabelCommandBuilder.FontMultiplier.MUL_1, modifiedDate);
                                break;
                        }
                        curY += lineHeight;
                    }
                }

                // Each label is printed and the buffer is then cleared, so the next piece starts
                // from an empty buffer.
                commandBuilder.printLabel(1, 1);
                commandBuilder.clearBuffer();
                itemCount++;
            }
        }
        // The finish command is added once, after all labels.
        commandBuilder.addFinishCommand(2, 100);

        byte[] data = PrintEncoder.encode(commandBuilder.getCommand());
        // The Base64 encode-and-decode round trip returns bytes with the same content as data.
        return Base64.decode(Base64.encodeToString(data, Base64.DEFAULT), Base64.DEFAULT);
    }

    /**
     * 构造打印小票
     *
     * @param modTemplate     打印模板
     * @param bIncludeCounter 是否按数量逐件打印
     * @param width           纸张宽度
     * @param bookName        账本名称
     * @param modManifest     交易
     * @param dataTime        外卖专用配送时间
     * @param modTransactions 指定打印的交易项目，为空时使用订单全部项目
     * @return 格式化文本byte数组
     */
    public static byte[] buildReceiptBytes(PrintTemplate modTemplate, boolean bIncludeCounter, int width, String bookName,
                                           Manifest modManifest, String dataTime, Manifest.ManifestTransaction[] modTransactions) {
        // Zero width and a null manifest both give an empty array; modTemplate must not be null.
        if (width == 0) {
            return new byte[0];
        }
        if (modManifest == null) {
            return new byte[0];
        }
        // A non-empty modTransactions replaces the order's own transactions.
        Manifest.ManifestTransaction[] printTransactions = modManifest.manifestTransactions;
        if (modTransactions != null && modTransactions.length > 0) {
            printTransactions = modTransactions;
        }

        // 构造订单内容
        StringBuilder inBody = new StringBuilder();
        // The flag is true only when the caller supplied a non-empty subset. It is passed on as
        // the (加)/(减) marking flag.
        boolean isSameTransactions = printTransactions == modTransactions;
        if (bIncludeCounter) {
            // 按总数量生成
            for (Manifest.ManifestTransaction transaction : printTransactions) {
                // Per-piece mode truncates the count and drops its sign. Each transaction is
                // cloned with a count of +1 or −1, its body is built once and then repeated. A
                // count of −3 yields three bodies with count −1; a count of 0.5 yields none.
                int copyCount = Math.abs((int) transaction.productCount);
                Manifest.ManifestTransaction inTransaction = transaction.clone();
                inTransaction.productCount = transaction.productCount > 0 ? +1 : -1;
                StringBuilder templateBody = buildTemplateBody(modTemplate, width, bookName, dataTime, modManifest, new Manifest.ManifestTransaction[]{inTransaction}, isSameTransactions);
                for (int ignoredItemCount = 0; ignoredItemCount < copyCount; ignoredItemCount++) {
                    inBody.append(templateBody);
                }
            }
        } else {
            inBody.append(buildTemplateBody(modTemplate, width, bookName, dataTime, modManifest, printTransactions, isSameTransactions));
        }

        // 打印小票
        byte[] finalBytes = new byte[0];
        // The first "logo" detail turns the logo on. Its bytes come from the preference stored
        // under the book id and are Base64-decoded. An empty preference leaves the flag set but
        // adds no bytes.
        boolean printLogo = false;
        byte[] logoContent = null;
        PrintTemplate.PrintDetail[] printDetailList = modTemplate.details;
        for (PrintTemplate.PrintDetail entry : printDetailList) {
            if (entry.dataKey.equals("logo")) {
                printLogo = true;
                String logoStr = AppPreferences.getPrintLogo(String.valueOf(modTemplate.bookId));
                if (!TextUtils.isEmpty(logoStr)) {
                    logoContent = Base64.decode(logoStr, Base64.DEFAULT);
                }
                break;
            }
        }
        // Each copy is its header, then the logo if present, then the same body, appended to the
        // bytes so far. A copyCount of zero or less returns an empty array.
        for (int i = 1; i <= modTemplate.copyCount; i++) {
            StringBuilder headerBuilder = new StringBuilder();
            headerBuilder.append(PrinterCommands.getStatusCommand(0));
            if (modTemplate.copyCount != 1) {
                String copyLabel;
                // Copies one to four get written numerals; from five on the number is printed in
                // digits.
                switch (i) {
                    case 1:
                        copyLabel = "一联";
                        break;
                    case 2:
                        copyLabel = "二联";
                        break;
                    case 3:
                        copyLabel = "三联";
                        break;
                    case 4:
                        copyLabel = "四联";
                        break;
                    default:
                        copyLabel = i + "联";
                        break;
                }
                // The copy label is centred only when more than one copy is printed.
                appendCentered(headerBuilder, width, copyLabel);
                appendNewline(headerBuilder);
            }
            // Header and body text are encoded with ByteUtils.toGbkBytes, while the logo bytes are
            // inserted unchanged between them.
            byte[] header = ByteUtils.toGbkBytes(headerBuilder.toString());
            byte[] headerBytes = ByteUtils.concat(finalBytes, header);
            if (printLogo && logoContent != null) {
                headerBytes = ByteUtils.concat(headerBytes, logoContent);
            }
            byte[] bodyBytes = ByteUtils.toGbkBytes(inBody.toString());
            finalBytes = ByteUtils.concat(headerBytes, bodyBytes);
        }
        return finalBytes;
    }


    /**
     * 生成商品条码标签
     *
     * @param itemBeanList 商品列表
     * @return 标签打印模板
     */
    public static byte[] buildProductBarcodeLabels(List<ProductItemBean> itemBeanList) {
        // Uses the same label setup as buildPrintLabel, so the buffer is empty before the first
        // label.
        LabelCommandBuilder commandBuilder = new LabelCommandBuilder();
        commandBuilder.setSize(40, 30);
        commandBuilder.setGap(2);
        commandBuilder.setDirection(LabelCommandBuilder.PrintDirection.BACKWARD, LabelCommandBuilder.FontStyle.NORMAL);
        commandBuilder.setReference(0, 0);
        commandBuilder.setPrintSwitch(PrintEncoder.PrintSwitch.ON);
        commandBuilder.clearBuffer();
        for (ProductItemBean bean : itemBeanList) {
            double pieceCount = bean.count;
            // Prints one label per piece, so a count of 1.5 prints 2 labels.
            for (int i = 0; i < pieceCount; i++) {
                int x = 8;
                int y = 20;
                // The layout is fixed: text at y 20, 50 and 80, the barcode at 120 with height 40,
                // and the price at 200.
                commandBuilder.addText(x, y, LabelCommandBuilder.CharsetType.SIMPLIFIED_CHINESE, LabelCommandBuilder.Rotation.ROTATION_0, LabelCommandBuilder.FontMultiplier.MUL_1, LabelCommandBuilder.FontMultiplier.MUL_1, String.format("品名: %s", bean.productItem.goodsName));
                y += 30;

                // Dashes in the spec name become slashes, so "红-L" prints as "红/L".
                String formatValue = bean.productItem.getSkuValueDisplayName().replaceAll("-", "/");
                commandBuilder.addText(x, y, LabelCommandBuilder.CharsetType.SIMPLIFIED_CHINESE, LabelCommandBuilder.Rotation.ROTATION_0, LabelCommandBuilder.FontMultiplier.MUL_1, LabelCommandBuilder.FontMultiplier.MUL_1, String.format("规格: %s", formatValue));
                y += 30;

                commandBuilder.addText(x, y, LabelCommandBuilder.CharsetType.SIMPLIFIED_CHINESE, LabelCommandBuilder.Rotation.ROTATION_0, LabelCommandBuilder.FontMultiplier.MUL_1, LabelCommandBuilder.FontMultiplier.MUL_1, String.format("单位: %s", bean.productItem.unitName));
                y += 40;

                commandBuilder.addBarcode(x, y, LabelCommandBuilder.Symbology.CODE128, 40, LabelCommandBuilder.BarcodeType.EANBEL, LabelCommandBuilder.Rotation.ROTATION_0, bean.productItem.itemBarCode);
                y += 80;

                commandBuilder.addText(x, y, LabelCommandBuilder.CharsetType.SIMPLIFIED_CHINESE, LabelCommandBuilder.Rotation.ROTATION_0, LabelCommandBuilder.FontMultiplier.MUL_1, LabelCommandBuilder.FontMultiplier.MUL_1, String.format("RMB: %s", bean.productItem.itemPrice));
                commandBuilder.printLabel(1, 1);
                commandBuilder.clearBuffer();
            }
        }
        commandBuilder.addFinishCommand(2, 100);

        byte[] data = PrintEncoder.encode(commandBuilder.getCommand());
        return Base64.decode(Base64.encodeToString(data, Base64.DEFAULT), Base64.DEFAULT);
    }

    /**
     * 计算字符串GBK编码后的字节长度，不支持GBK时返回字符数
     *
     * @param srcString 待计算的字符串
     * @return GBK编码后的字节长度
     */
    private static int measureGbkLength(String srcString) {
        // Only an unsupported charset falls back to the character count; a null string still
        // throws.
        int length;
        try {
            length = srcString.getBytes("GBK").length;
        } catch (UnsupportedEncodingException ignored) {
            length = srcString.length();
        }
        return length;
    }

    /**
     * 构造充值单打印的文本
     *
     * @param bookName     账本名称
     * @param role         角色名
     * @param manifest     交易
     * @param modPrintInfo 打印机信息
     */
    public static String buildRechargeReceipt(String bookName, String role, @NonNull Manifest manifest, @NonNull PrinterInfo modPrintInfo) {
        // Same layout rules as the refund receipt, with a bonus line and a payment method line
        // added.
        final int lineWidth = modPrintInfo.paperSize == 1 ? 30 : 47;
        StringBuilder receiptBuilder = new StringBuilder();
        receiptBuilder.append(PrinterCommands.getStatusCommand(0)); // 靠左排列

        // 充值两字
        receiptBuilder.append(PrinterCommands.getTypeCommand(2));
        receiptBuilder.append("充值").append("\n\n");

        // 商家名称
        receiptBuilder.append(PrinterCommands.getTypeCommand(0));
        if (StringUtils.isNotEmpty(bookName)) {
            receiptBuilder.append(bookName).append("\n\n");
        }

        // 时间
        receiptBuilder.append("时间: ").append(DateUtils.formatTimestampWithPattern((int) manifest.dateInSecond, "yyyy-MM-dd HH:mm:ss")).append("\n");
        // 单号
        receiptBuilder.append("单号: ").append(manifest.id).append("\n");
        // 开单人
        if (StringUtils.isNotEmpty(role)) {
            receiptBuilder.append("开单人: ").append(role).append("\n");
        }

        receiptBuilder.append(buildDivider(lineWidth));

        // 充值会员
        int valueLength;
        // A null buyer name is printed as the text "null" by StringBuilder.append.
        receiptBuilder.append("会员: ").append(manifest.buyerName).append("\n");

        // 充值金额
        receiptBuilder.append("充值金额: ");
        String textTmp = "￥" + NumberUtils.formatAmount(manifest.finalAmount);
        appendRepeated(receiptBuilder, lineWidth - 5 * 2 - 1 - textTmp.length(), " ");
        receiptBuilder.append(textTmp).append("\n");

        // The amounts are compared as exact doubles. amount 120 with finalAmount 100 shows a bonus
        // of 20.
        if (manifest.finalAmount != manifest.amount) { // 金额有变化，相差金额为赠送金额
            receiptBuilder.append("赠送金额: ");
            textTmp = "￥" + NumberUtils.formatAmount(manifest.amount - manifest.finalAmount);
            appendRepeated(receiptBuilder, lineWidth - 5 * 2 - 1 - textTmp.length(), " ");
            receiptBuilder.append(textTmp).append("\n");
        }

        // 支付方式
        receiptBuilder.append("支付方式: ");
        String payMethod = manifest.manifestPayMethod;
        if ("钱箱".equals(payMethod)) {
            payMethod = "现金";
        }
        valueLength = measureGbkLength(payMethod);
        // The label takes 10 columns and the method is right-aligned to the edge. "现金" (4 columns)
        // at 47 gets 33 spaces.
        appendRepeated(receiptBuilder, lineWidth - 5 * 2 - valueLength, " ");
        receiptBuilder.append(payMethod).append("\n");

        receiptBuilder.append(buildDivider(lineWidth));

        // 备注
        receiptBuilder.append("备注: ").append("\n");
        if (StringUtils.isNotEmpty(manifest.manifestRemark)) {
            receiptBuilder.append(manifest.manifestRemark).append("\n");
        }

        // 单号条形码
        receiptBuilder.append(" ").append("\n");
        receiptBuilder.append(buildOrderNumberLine(manifest.id, lineWidth)).append("\n");

        // 增加一个空行的切纸
        receiptBuilder.append(PrinterCommands.getEmptyTextB());

        return receiptBuilder.toString();
    }

    /**
     * A count of zero or less appends nothing, so overlong text is never cut, only left unpadded.
     */
    private static void appendRepeated(StringBuilder builder, int count, String text) {
        for (int i = 0; i < count; i++) {
            builder.append(text);
        }
    }

    /**
     * 构造退卡单文本
     *
     * @param shopName     账本名称
     * @param role         角色名
     * @param manifest     交易
     * @param modPrintInfo 打印机信息
     */
    public static String buildRefundCardReceipt(String shopName, String role, @NonNull Manifest manifest, @NonNull PrinterInfo modPrintInfo) {
        // Unlike the other fixed receipts, this one prints neither an order number nor a barcode.
        final int itemListMaxLen = modPrintInfo.paperSize == 1 ? 30 : 47;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(PrinterCommands.getStatusCommand(0)); // 靠左排列

        // 退卡两字
        stringBuilder.append(PrinterCommands.getTypeCommand(2));
        stringBuilder.append("退卡").append("\n\n");

        // 商家名称
        stringBuilder.append(PrinterCommands.getTypeCommand(0));
        if (StringUtils.isNotEmpty(shopName)) {
            stringBuilder.append(shopName).append("\n\n");
        }

        // 时间
        stringBuilder.append("时间: ").append(DateUtils.formatTimestampWithPattern((int) manifest.dateInSecond, "yyyy-MM-dd HH:mm:ss")).append("\n");
        // 开单人
        if (StringUtils.isNotEmpty(role)) {
            stringBuilder.append("开单人: ").append(role).append("\n");
        }

        stringBuilder.append(buildDivider(itemListMaxLen));

        // 会员
        int valueLength;
        stringBuilder.append("会员: ").append(manifest.buyerName).append("\n");

        // 退卡金额
        stringBuilder.append("退卡金额: ");
        // Both the card-refund line and the actual-refund line show finalAmount.
        String textTmp = "￥" + NumberUtils.formatAmount(manifest.finalAmount);
        appendRepeated(stringBuilder, itemListMaxLen - 5 * 2 - 1 - textTmp.length(), " ");
        stringBuilder.append(textTmp).append("\n");

        // 实退金额
        stringBuilder.append("实退金额: ");
        textTmp = "￥" + NumberUtils.formatAmount(manifest.finalAmount);
        // The width is measured on the raw method name before the cash rename; both names are 4
        // columns. The 12 covers the 10-column label, the separating space and the extra column of
        // "￥". At 47 with 现金 and "30.00": 25 spaces, and 10 + 25 + 4 + 1 + 7 = 47.
        valueLength = measureGbkLength(manifest.manifestPayMethod);
        appendRepeated(stringBuilder, itemListMaxLen - 6 * 2 - valueLength - textTmp.length(), " ");

        String payMethod = manifest.manifestPayMethod;
        if ("钱箱".equals(payMethod)) {
            payMethod = "现金";
        }
        stringBuilder.append(payMethod).append(" ");
        stringBuilder.append(textTmp).append("\n");

        stringBuilder.append(buildDivider(itemListMaxLen));

        // 备注
        stringBuilder.append("备注: ").append("\n");
        if (StringUtils.isNotEmpty(manifest.manifestRemark)) {
            stringBuilder.append(manifest.manifestRemark).append("\n");
        }

        // The receipt ends with the blank-line trailer and no barcode.
        return stringBuilder.append(PrinterCommands.getEmptyTextB()).toString();
    }

}
