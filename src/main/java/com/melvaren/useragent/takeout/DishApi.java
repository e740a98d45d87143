/*
 * Sends dish shelf and catalogue requests for a book to the proxy provider server and parses dish
 * summaries from its reply. Every method adds token and bid, posts to a dish path under
 * ServerConfig.proxyProviderUrl and treats only code 10000 as success, storing the response in the
 * inherited config field. Lists of ids go out as JSON array strings. deleteDishes first turns a
 * SparseArray of id lists into a JSON object through toJsonObject. queryDishAbstracts is the only
 * method that reads the reply body, building DishesBean objects with their SkuItem lists.
 */
package com.melvaren.useragent.takeout;

import android.util.SparseArray;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.useragent.bean.takeout.DishesBean;
import com.melvaren.useragent.bean.takeout.SkuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DishApi extends RequestFactory {

    /**
     * 上架食品
     *
     * @param token   用户token
     * @param bid     账本id
     * @param dishes  上架食品
     * @param reource 操作平台
     * @return 是否上架成功
     */
    public boolean putOnDishes(String token, String bid, int reource, String dishes) {
        HttpClient params = createParams();
        params.putString("token", token);
        params.putString("bid", bid);
        // The reource argument is sent under the key resource. dishes is passed as an already
        // serialised string, unlike putOffDishes, which builds its own JSON array.
        params.putInt("resource", reource);
        params.putString("dishes", dishes);
        String url = ServerConfig.proxyProviderUrl + "dish/putOn";
        config = params.post(url);
        int code = config.getCode();
        if (10000 == code) {
            return true;
        }
        return false;
    }

    /**
     * 下架食品
     *
     * @param token    用户token
     * @param bid      账本id
     * @param dishes   下架食品
     * @param resource 操作平台
     * @return 是否下架成功
     */
    public boolean putOffDishes(String token, String bid, int resource, List<String> dishes) {
        boolean putOff = false;
        try {
            HttpClient params = createParams();
            params.putString("token", token);
            params.putString("bid", bid);
            params.putInt("resource", resource);
            JSONArray dishArray = new JSONArray();
            for (int i = 0; i < dishes.size(); i++) {
                String item = dishes.get(i);
                dishArray.put(i,item);
            }
            String jsonDishes = dishArray.toString();
            // The ids go out under dishIds, not under a dishes key. A null list throws in the
            // loop, which is caught, and false is returned.
            params.putString("dishIds", jsonDishes);
            String url = ServerConfig.proxyProviderUrl + "dish/putOff";
            config = params.post(url);
            int code = config.getCode();
            if (10000 == code) {
                putOff = true;
            }
        } catch (Exception e) {
        }
        return putOff;
    }


    /**
     * Builds one JSON property per SparseArray entry, using the int key as a string and its id
     * list as an array, e.g. key 3 with ids "a" and "b" becomes {"3":["a","b"]}. A JSONException
     * makes it return null, which deleteDishes takes as a reason to send nothing.
     */
    private JSONObject toJsonObject(SparseArray<List<String>> skuIds) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (int i = 0; i < skuIds.size(); i++) {
                int key = skuIds.keyAt(i);
                // Reading get(key) after keyAt(i) returns the value at index i, because
                // SparseArray keys are unique.
                List<String> value = skuIds.get(key);
                JSONArray array = new JSONArray(value);
                jsonObject.put(String.valueOf(key), array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    public boolean deleteDishes(String token, String bid, SparseArray<List<String>> skuIds) {
        JSONObject dishesJson = toJsonObject(skuIds);
        boolean result = false;
        // When the object could not be built, the request is skipped and false is returned.
        if (dishesJson != null) {
            String dishes = dishesJson.toString();
            HttpClient params = createParams();
            params.putString("token", token);
            params.putString("bid", bid);
            params.putString("dishIds", dishes);
            String url = ServerConfig.proxyProviderUrl + "dish/delete";
            config = params.post(url);
            int code = config.getCode();
            if (10000 == code) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 查询食品摘要
     *
     * @param token   用户token
     * @param bid     账本id
     * @param skuIds  查询的食品id
     * @param reource 操作平台
     * @return 食品的摘要信息
     */
    public ArrayList<DishesBean> queryDishAbstracts(String token, String bid, int reource, List<String> skuIds) {
        // null means failure or a reply without a dishAbstracts array, while a present but empty
        // array gives an empty list.
        ArrayList<DishesBean> dishesBeanArrayList = null;
        String url = ServerConfig.proxyProviderUrl + "dish/abstracts";
        try {
            HttpClient params = createParams();
            params.putString("token", token);
            params.putString("bid", bid);
            JSONArray array = new JSONArray();
            for (int i = 0; i < skuIds.size(); i++) {
                String id = skuIds.get(i);
                array.put(i,id);
            }
            params.putString("dishIds", array.toString());
            params.putInt("resource", reource);
            config = params.post(url);
            int code = config.getCode();
            if (10000 == code) {
                String response = config.getBody();
                JSONObject jsonObject = new JSONObject(response);
                JSONArray abstracts = jsonObject.optJSONArray("dishAbstracts");
                if (abstracts != null) {
                    dishesBeanArrayList = new ArrayList<>();
                    for (int i = 0; i < abstracts.length(); i++) {
                        // optJSONObject gives null for an entry that is not an object; the price
                        // read on the next line then throws into the catch and the whole list is
                        // dropped.
                        JSONObject child = abstracts.optJSONObject(i);
                        DishesBean bean = new DishesBean();
                        // optDouble returns NaN for a missing price, so callers can see NaN rather
                        // than 0, and the same holds for SKU prices.
                        bean.price = child.optDouble("price");
                        bean.dishId = child.optString("dishId");
                        // Each dish gets its own SKU list even when the reply has no skuAbstracts,
                        // so skuItemList is never null on a returned bean.
                        bean.skuItemList = new ArrayList<>();
                        JSONArray skuAbstracts = child.optJSONArray("skuAbstracts");
                        if (skuAbstracts != null) {
                            for (int j = 0; j < skuAbstracts.length(); j++) {
                                JSONObject item = skuAbstracts.optJSONObject(j);
                                SkuItem skuItem = new SkuItem();
                                skuItem.price = item.optDouble("price");
                                skuItem.stock = item.optString("stock");
                                skuItem.skuId = item.optString("skuId");
                                bean.skuItemList.add(skuItem);
                            }
                        }
                        dishesBeanArrayList.add(bean);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including one partway through the loops, discards the beans already
            // built.
            dishesBeanArrayList = null;
        }
        return dishesBeanArrayList;
    }

}
