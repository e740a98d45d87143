package com.melvaren.app.dialog;

import android.text.TextUtils;

import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述: 商品(菜品)的价格区间与属性
 */
public class ProductUtils {

    /**
     * 各规格售价的区间, 例如 "￥8.00~￥12.00"; 没有规格或价格相同时只显示一个价格.
     */
    public static String getPriceRangeText(Product product, int digits) {
        double min = product.sellPrice;
        double max = product.sellPrice;
        if (product.productItems != null && product.productItems.length > 0) {
            min = Double.MAX_VALUE;
            max = -Double.MAX_VALUE;
            for (ProductItem item : product.productItems) {
                min = Math.min(min, item.itemPrice);
                max = Math.max(max, item.itemPrice);
            }
        }
        String minText = NumberUtils.formatDecimal(min, digits);
        if (min == max) {
            return "￥" + minText;
        }
        return "￥" + minText + "~￥" + NumberUtils.formatDecimal(max, digits);
    }

    /**
     * 菜品属性 JSON, 形如 [{"name":"辣度","values":["微辣","中辣"]}], 转为 属性名 -> 属性值列表.
     */
    public static Map<String, List<String>> parsePropertyValues(String properties) {
        Map<String, List<String>> propertyMap = new LinkedHashMap<>();
        if (TextUtils.isEmpty(properties)) {
            return propertyMap;
        }
        try {
            JSONArray array = new JSONArray(properties);
            for (int i = 0; i < array.length(); i++) {
                JSONObject property = array.getJSONObject(i);
                JSONArray values = property.optJSONArray("values");
                List<String> valueList = new ArrayList<>();
                for (int j = 0; values != null && j < values.length(); j++) {
                    valueList.add(values.getString(j));
                }
                propertyMap.put(property.optString("name"), valueList);
            }
        } catch (JSONException e) {
            propertyMap.clear();
        }
        return propertyMap;
    }
}
