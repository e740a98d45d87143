package com.melvaren.app.dialog;

import android.text.TextUtils;

import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.SKUValue;

/**
 * 功能描述: 商品规格的显示文字
 */
public class ProductSkuUtils {

    /**
     * 规格值以"-"连接, 与 ProductItem.getSkuValueDisplayName 相同, 例如 "红色-XL".
     */
    public static String joinSkuValues(SKUValue[] skuValues) {
        StringBuilder builder = new StringBuilder();
        if (skuValues != null) {
            for (SKUValue skuValue : skuValues) {
                if (!TextUtils.isEmpty(skuValue.getSkuValue())) {
                    if (builder.length() > 0) {
                        builder.append("-");
                    }
                    builder.append(skuValue.getSkuValue());
                }
            }
        }
        return builder.toString();
    }

    public static String getSkuText(Manifest.ManifestTransaction transaction) {
        return joinSkuValues(transaction.getSkuValues());
    }

    public static String formatSku(Manifest.ManifestTransaction transaction) {
        return joinSkuValues(transaction.getSkuValues());
    }
}
