/*
 * Talks to the proxy provider's bind endpoints. syncTakeout downloads a platform's menu and
 * converts it into local SKU values, categories, units and cuisines, while the bind and unbind
 * methods return an address taken from the reply. The type argument of syncTakeout is sent as
 * resource and also keys the status and bind id stored on each cuisine and product item. Every
 * call posts token and bid, stores the response in the inherited config field and treats only code
 * 10000 as success; otherwise the address methods return an empty string.
 */
package com.melvaren.useragent.takeout;

import android.text.TextUtils;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.useragent.bean.takeout.TakeSyncBean;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeoutBindApi extends RequestFactory {

    /**
     * Returns null when the code is not 10000 or any field fails to parse, and a fresh
     * TakeSyncBean when the reply's sync value is positive. Otherwise it returns the filled bean.
     * Array entries are read with getJSONObject and getString, so a single malformed entry aborts
     * the whole sync.
     */
    public TakeSyncBean syncTakeout(String token, String bid, int type) {
        TakeSyncBean take = new TakeSyncBean();
        // The image map pairs each Cuisine object created below with the image value from its
        // reply entry.
        take.imageMap = new HashMap<>();
        HttpClient params = createParams();
        params.putString("token", token);
        params.putString("bid", bid);
        params.putInt("resource", type);
        String url = ServerConfig.proxyProviderUrl + "bind/sync";
        config = params.post(url);
        int code = config.getCode();
        if (10000 == code) {
            try {
                String content = config.getBody();
                JSONObject object = new JSONObject(content);
                int sync = object.optInt("sync");
                if (sync > 0) {
                    // This returns a new bean rather than take, so none of the lists or the image
                    // map filled below are set on it by this method.
                    return new TakeSyncBean();
                }
                // All SKU values from the reply share one type named 未分类规格, which is set on
                // skuType and on each value so the two match.
                take.skuType = new SKUType();
                take.skuType.setSkuTypeName("未分类规格");
                take.skuValueList = new ArrayList<>();
                JSONArray skusArray = object.optJSONArray("skus");
                if (skusArray != null) {
                    for (int i = 0; i < skusArray.length(); i++) {
                        JSONObject optObject = skusArray.getJSONObject(i);
                        SKUValue value = new SKUValue();
                        String skuValueName = optObject.getString("name");
                        value.setSkuValue(skuValueName);
                        value.setSkuType("未分类规格");
                        take.skuValueList.add(value);
                    }
                }
                take.categoryList = new ArrayList<>();
                JSONArray caseArray = object.optJSONArray("categories");
                if (caseArray != null) {
                    for (int i = 0; i < caseArray.length(); i++) {
                        JSONObject optObject = caseArray.getJSONObject(i);
                        Category category = new Category();
                        // The category name is read from newName; getString throws if it is
                        // absent.
                        category.setName(optObject.getString("newName"));
                        take.categoryList.add(category);
                    }
                }

                take.unitList = new ArrayList<>();
                JSONArray unitArray = object.optJSONArray("units");
                if (unitArray != null) {
                    for (int i = 0; i < unitArray.length(); i++) {
                        JSONObject optObject = unitArray.getJSONObject(i);
                        String unitName = optObject.getString("unitName");
                        Unit unit = new Unit();
                        unit.setName(unitName);
                        take.unitList.add(unit);
                    }
                }

                take.cuisineList = new ArrayList<>();
                JSONArray cuisinesArray = object.optJSONArray("dishes");
                if (cuisinesArray != null) {
                    for (int i = 0; i < cuisinesArray.length(); i++) {
                        JSONObject optObject = cuisinesArray.getJSONObject(i);
                        Cuisine cuisine = new Cuisine();
                        // The dish is linked to its category by name through cuisine.type, with an
                        // empty string when no name is given.
                        cuisine.type = optObject.optString("categoryName", "");
                        int status = optObject.optInt("isSoldOut");
                        String bindId = optObject.optString("id", "");
                        // The sold-out flag and bind id are stored against the platform type
                        // passed in, not against a fixed platform.
                        cuisine.takeout.setStatus(type, status);
                        cuisine.takeout.setBindID(type, bindId);
                        // imageUuid becomes the cuisine's image name, while the separate image
                        // value goes only into the image map below.
                        cuisine.imageName = optObject.optString("imageUuid", "");
                        String imageName = optObject.optString("image");
                        cuisine.name = optObject.optString("name", "");
                        String price = optObject.optString("price", "");
                        // Price, boxNum and boxPrice arrive as strings. A missing or empty value
                        // leaves the field's default, while a non-numeric value throws and aborts
                        // the sync.
                        if (!TextUtils.isEmpty(price)) {
                            cuisine.sellPrice = Double.parseDouble(price);
                        }
                        cuisine.memo = optObject.optString("remark", "");
                        cuisine.unit = optObject.optString("unitName");
                        JSONArray propertyArray = optObject.optJSONArray("properties");
                        if (propertyArray != null) {
                            // Properties are kept as the raw JSON array text, or as an empty
                            // string when absent.
                            cuisine.cuisineProperty = propertyArray.toString();
                        } else {
                            cuisine.cuisineProperty = "";
                        }
                        String boxNum = optObject.optString("boxNum", "");
                        if (!TextUtils.isEmpty(boxNum)) {
                            cuisine.takeout.boxNum = Integer.parseInt(boxNum);
                        }
                        String boxPrice = optObject.optString("boxPrice", "");
                        if (!TextUtils.isEmpty(boxPrice)) {
                            cuisine.takeout.boxPrice = Double.parseDouble(boxPrice);
                        }
                        JSONArray skuArray = optObject.optJSONArray("skus");
                        cuisine.isMultiUnitEnable = false;
                        // With zero or one SKU the dish is shown without SKUs. A single SKU's
                        // barcode and box values replace the dish-level ones read above; an absent
                        // boxPrice keeps the dish-level value.
                        if (skuArray == null || skuArray.length() <= 0) {
                            cuisine.isSKUHidden = true;
                        } else if (skuArray.length() == 1) {
                            cuisine.isSKUHidden = true;
                            JSONObject item = skuArray.getJSONObject(0);
                            cuisine.productBarCode = item.optString("barCode", "");
                            // optInt gives 0 when the single SKU has no boxNum, so in that case
                            // the dish-level boxNum read earlier becomes 0.
                            cuisine.takeout.boxNum = item.optInt("boxNum");
                            cuisine.takeout.boxPrice = item.optDouble("boxPrice", cuisine.takeout.boxPrice);
                        } else {
                            // With two or more SKUs, each becomes a ProductItem in reply order,
                            // e.g. three SKUs give an array of three items.
                            cuisine.isSKUHidden = false;
                            ProductItem[] productArray = new ProductItem[skuArray.length()];
                            for (int j = 0; j < productArray.length; j++) {
                                ProductItem productItem = new ProductItem();
                                JSONObject sku = skuArray.getJSONObject(j);
                                productItem.itemBarCode = sku.optString("barCode", "");
                                // A SKU without a price parses the empty default, which throws and
                                // makes the whole method return null.
                                productItem.itemPrice = Double.parseDouble(sku.optString("price", ""));
                                productItem.takeout.boxNum = sku.optInt("boxNum");
                                productItem.takeout.boxPrice = sku.optDouble("boxPrice", cuisine.takeout.boxPrice);
                                String skuId = sku.optString("id");
                                // Each item copies the cuisine's status for this platform, because
                                // sold-out state is read here only per dish; its own bind id is
                                // the SKU's id.
                                productItem.takeout.setStatus(type, cuisine.takeout.getStatus(type));
                                productItem.takeout.setBindID(type, skuId);
                                productItem.productSkuValue = sku.optString("name", "");
                                productArray[j] = productItem;
                            }
                            cuisine.productItems = productArray;
                        }
                        take.cuisineList.add(cuisine);

                        // Only cuisines with both an imageUuid and an image value get a map entry.
                        if (!TextUtils.isEmpty(cuisine.imageName) && !TextUtils.isEmpty(imageName)) {
                            take.imageMap.put(cuisine, imageName);
                        }
                    }
                }
                return take;
            } catch (Exception e) {
                // any malformed field makes the whole sync fail
            }
        }
        // Reached on a non-10000 code or after any exception during parsing.
        return null;
    }

    /**
     * 美团外卖解绑接口
     *
     * @param token 用户token
     * @param bid   账本id
     * @return 授权地址
     */
    public String unbindMeituan(String token, String bid) {
        // Starts as an empty string and is returned unchanged when the code is not 10000 or the
        // body cannot be parsed. optString also gives an empty string when url is missing.
        String url = "";
        HttpClient params = createParams();
        params.putString("token", token);
        params.putString("bid", bid);
        String httpUrl = ServerConfig.proxyProviderUrl + "bind/mtUnbind";
        config = params.post(httpUrl);
        int code = config.getCode();
        if (10000 == code) {
            String content = config.getBody();
            try {
                JSONObject object = new JSONObject(content);
                url = object.optString("url");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * 饿了么绑定
     *
     * @param token 用户token
     * @param bid   账本id
     * @return 授权地址
     */
    public String bindEleme(String token, String bid) {
        // Follows the same flow as unbindMeituan with the elmBind path, but only JSONException is
        // caught here.
        String url = "";
        HttpClient params = createParams();
        params.putString("token", token);
        params.putString("bid", bid);
        String httpUrl = ServerConfig.proxyProviderUrl + "bind/elmBind";
        config = params.post(httpUrl);
        int code = config.getCode();
        if (10000 == code) {
            String content = config.getBody();
            try {
                JSONObject json = new JSONObject(content);
                url = json.optString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * 美团外卖绑定
     *
     * @param token 用户token
     * @param bid   账本id
     * @param bName 店铺名称
     * @return 授权地址
     */
    public String bindMeituan(String token, String bid, String bName) {
        String url = "";
        HttpClient params = createParams();
        params.putString("token", token);
        params.putString("bid", bid);
        // bName is sent only with the Meituan bind; the Eleme bind takes no shop name.
        params.putString("bName", bName);
        String httpUrl = ServerConfig.proxyProviderUrl + "bind/mtBind";
        config = params.post(httpUrl);
        int code = config.getCode();
        if (10000 == code) {
            String content = config.getBody();
            try {
                JSONObject json = new JSONObject(content);
                url = json.optString("url");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return url;
    }

}
