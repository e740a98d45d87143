/*
 * Turns a list of dishes into a JSON array string of takeout dish objects. Each dish carries its
 * own SKU list. Ids are the dish's or item's bind id for the given resource, and price and stock
 * are overlaid from the matching SkuItem when one exists. Any failure while building discards the
 * whole result and returns an empty string.
 */
package com.melvaren.lib.modservice.cursor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.useragent.ImageManager;
import com.melvaren.useragent.bean.takeout.SkuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TakeoutDataUtils {


    /**
     * 在线菜品列表生成。
     */
    public static String buildDishJson(Context ctx, int resource, List<Cuisine> dishList, ArrayList<SkuItem> skuItems) {
        String jsonStr = "";
        // A null dish list returns "" without building anything.
        if (dishList == null) {
            return jsonStr;
        }


        // Indexes the SKUs by skuId for lookup by bind id. If skuIds repeat, the later item
        // replaces the earlier one.
        Map<String, SkuItem> map = new HashMap<>();
        if (skuItems != null) {
            for (SkuItem item : skuItems) {
                map.put(item.skuId, item);
            }
        }

        // Any exception in this block, such as bad property JSON, a non-numeric stock value or
        // null items, is logged and leaves jsonStr as "". No partial array is returned.
        try {
            JSONArray dishArray = new JSONArray();
            for (Cuisine cuisine : dishList) {
                JSONObject dishObj = new JSONObject();
                dishObj.put("boxNum", cuisine.takeout.boxNum);
                dishObj.put("boxPrice", cuisine.takeout.boxPrice);
                dishObj.put("categoryName", cuisine.type);
                dishObj.put("id", cuisine.takeout.getBindID(resource));
                dishObj.put("imageUuid", cuisine.imageName);
                if (TextUtils.isEmpty(cuisine.imageName)) {
                    dishObj.put("image", "");
                } else {
                    // An ImageManager is created for each dish that has an image. When creation
                    // returns null, the image URL stays "".
                    ImageManager imageManager = ImageManager.create(ctx);
                    String url = "";
                    if (imageManager != null) {
                        url = imageManager.getImageUrl(cuisine.imageName);
                        Log.d("MMRTakeoutDataUtils", "generateDishJson: 图片的地址 : " + url);
                    } else {
                        Log.d("MMRTakeoutDataUtils", "generateDishJson: 图片的地址失败");
                    }
                    dishObj.put("image", url);
                }
                // isSoldOut and sequence are always the string "0", and price is sent as a string.
                dishObj.put("isSoldOut", "0");
                dishObj.put("name", cuisine.name);
                dishObj.put("price", String.valueOf(cuisine.sellPrice));

                if (!TextUtils.isEmpty(cuisine.cuisineProperty)) {
                    // cuisineProperty must be JSON array text. Any other text throws, and the
                    // whole result becomes "".
                    dishObj.put("properties", new JSONArray(cuisine.cuisineProperty));
                } else {
                    dishObj.put("properties", new JSONArray());
                }

                dishObj.put("remark", cuisine.memo);
                dishObj.put("resource", resource);
                dishObj.put("unitName", cuisine.unit);
                dishObj.put("sequence", "0");
                ProductItem[] productItems = cuisine.productItems;
                JSONArray skuArray = new JSONArray();
                // With SKUs hidden and multi-unit off, the dish itself becomes its single SKU. Its
                // price comes from the matching SkuItem, falling back to sellPrice. Its count is
                // "*" when there is no match or the stock is "*".
                if (cuisine.isSKUHidden && !cuisine.isMultiUnitEnable) {
                    //如果SKU不显示了，证明只有一个、
                    JSONObject skuObj = new JSONObject();
                    String productId = cuisine.takeout.getBindID(resource);
                    skuObj.put("barCode", cuisine.productBarCode);
                    skuObj.put("boxNum", cuisine.takeout.boxNum);
                    skuObj.put("boxPrice", cuisine.takeout.boxPrice);
                    skuObj.put("name", cuisine.unit);
                    skuObj.put("id", productId);
                    SkuItem item = map.get(productId);
                    if (item != null) {
                        skuObj.put("price", item.price);
                    } else {
                        skuObj.put("price", cuisine.sellPrice);
                    }
                    if (item != null && !item.stock.equals("*")) {
                        // Stock text such as "12" becomes 12.0.
                        skuObj.put("count", Double.parseDouble(item.stock));
                    } else {
                        skuObj.put("count", "*");
                    }

                    skuArray.put(skuObj);
                } else {
                    // Only product items whose bind id matches a SkuItem are added, so skus can
                    // end up empty. A null productItems array throws here.
                    for (ProductItem item : productItems) {
                        JSONObject skuObj = new JSONObject();
                        String id = item.takeout.getBindID(resource);
                        skuObj.put("barCode", item.itemBarCode);
                        skuObj.put("boxNum", item.takeout.boxNum);
                        skuObj.put("boxPrice", item.takeout.boxPrice);
                        skuObj.put("name", item.getSkuValueDisplayName());
                        skuObj.put("id", id);
                        SkuItem skuItem = map.get(id);
                        if (skuItem != null) {
                            skuObj.put("price", skuItem.price);
                            if (!skuItem.stock.equals("*")) {
                                skuObj.put("count", Double.parseDouble(skuItem.stock));
                            } else {
                                skuObj.put("count", "*");
                            }
                            skuArray.put(skuObj);
                        }
                    }
                }

                dishObj.put("skus", skuArray);
                dishArray.put(dishObj);
            }

            jsonStr = dishArray.toString();


        } catch (Exception e) {
            // 数据异常时返回空字符串
            Log.e("MMRTakeoutDataUtils", "generateDishJson: 菜品数据异常", e);
        }


        return jsonStr;
    }
}
