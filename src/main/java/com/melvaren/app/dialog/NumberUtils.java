package com.melvaren.app.dialog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * 功能描述: 数字的格式化(金额, 数量, 百分比), 四舍五入
 */
public class NumberUtils {

    /**
     * 保留 digits 位小数(四舍五入), 例如 (2.5, 2) 为 "2.50"; 结果不含千分位, 可再解析.
     */
    public static String formatDecimal(double value, int digits) {
        return BigDecimal.valueOf(value).setScale(Math.max(digits, 0), RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 最多保留 digits 位小数, 去掉末尾的0, 例如 (2.50, 2) 为 "2.5", (3.0, 2) 为 "3".
     */
    private static String formatTrimmed(double value, int digits) {
        BigDecimal decimal = new BigDecimal(formatDecimal(value, digits)).stripTrailingZeros();
        return decimal.signum() == 0 ? "0" : decimal.toPlainString();
    }

    public static String format(double value) {
        return formatTrimmed(value, 2);
    }

    public static String format(double value, int digits) {
        return formatDecimal(value, digits);
    }

    public static String formatAmount(double amount) {
        return formatDecimal(amount, 2);
    }

    public static String formatPrice(double price) {
        return formatDecimal(price, 2);
    }

    public static String formatMoney(double amount) {
        return formatDecimal(amount, 2);
    }

    public static String formatTwoDecimals(double value) {
        return formatDecimal(value, 2);
    }

    public static String formatFloat(float value) {
        return formatDecimal(value, 2);
    }

    public static String formatWithDigits(double value, int digits) {
        return formatDecimal(value, digits);
    }

    public static String formatWithPrecision(double value, int digits) {
        return formatDecimal(value, digits);
    }

    public static String formatCount(double count) {
        return formatTrimmed(count, 4);
    }

    public static String formatCount(double count, int digits) {
        return formatDecimal(count, digits);
    }

    public static String formatNumber(double value) {
        return formatTrimmed(value, 4);
    }

    public static String formatNumber(double value, int digits) {
        return formatDecimal(value, digits);
    }

    public static String formatTrimmed(double value) {
        return formatTrimmed(value, 2);
    }

    /**
     * 比率转百分比文字, 例如 0.256 为 "25.60%".
     */
    public static String formatPercent(double rate) {
        return formatDecimal(rate * 100, 2) + "%";
    }

    public static String formatRatio(double ratio) {
        return formatPercent(ratio);
    }

    public static String formatProfitRate(double rate) {
        return formatPercent(rate);
    }

    /**
     * 带千分位, 例如 12345.6 为 "12,345.60".
     */
    public static String formatWithSeparator(double value) {
        return new DecimalFormat("#,##0.00").format(value);
    }

    public static double round(double value, int digits) {
        return Double.parseDouble(formatDecimal(value, digits));
    }

    /**
     * 向下取 digits 位小数, 例如 (1.239, 2) 为 1.23.
     */
    public static double floorToDecimals(double value, int digits) {
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.FLOOR).doubleValue();
    }

    public static boolean isZero(double value) {
        return value == 0;
    }

    /**
     * 左边补0到 length 位, 例如 (3, 2) 为 "03".
     */
    public static String padWithZeros(int value, int length) {
        StringBuilder builder = new StringBuilder(String.valueOf(value));
        while (builder.length() < length) {
            builder.insert(0, '0');
        }
        return builder.toString();
    }

    public static String removeCommas(String text) {
        return text == null ? null : text.replace(",", "");
    }

    public static String normalizeNumber(String text) {
        return removeCommas(text);
    }
}
