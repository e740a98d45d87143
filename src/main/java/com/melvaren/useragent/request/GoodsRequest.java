/*
 * Fetches the product list for one account book from the goods service and maps each JSON entry
 * onto a Product. Entries whose bookId differs from the requested one are skipped. If nothing can
 * be read, the method returns an empty list rather than null.
 */
package com.melvaren.useragent.request;

import android.text.TextUtils;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.model.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 商品相关的网络请求.
 */
public class GoodsRequest extends RequestFactory {

    /**
     * 获取帐套中的商品信息.
     *
     * @param token  授权令牌.
     * @param bookId 帐套Id.
     * @return 商品信息列表.
     */
    public List<Product> getProducts(String token, String bookId) {
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", bookId);

        response = httpClient.post(ServerConfig.goodsServiceUrl + "goods");

        // No status check is made. Empty data skips parsing and returns the empty list.
        String data = response.getData();
        List<Product> productList = new ArrayList<>();

        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                JSONArray jsonArray = json.getJSONArray("goods");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Product product = new Product();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // bookId is dereferenced here, so a null bookId throws NullPointerException
                    // once the reply has at least one entry.
                    if (bookId.equals(jsonObject.optString("bookId"))) {
                        // optDouble gives NaN for a missing numeric field, so beginAmount,
                        // beginNum and goodsSellPrice may be NaN. Missing strings become empty.
                        product.setInventoryPrice(jsonObject.optDouble("beginAmount"));
                        product.setInventoryCount(jsonObject.optDouble("beginNum"));
                        product.productBarCode = jsonObject.optString("goodsBarCode");
                        product.categoryUUID = jsonObject.optString("goodsCategoryUuid");
                        product.memo = jsonObject.optString("goodsMemo");
                        product.productMerchantCode = jsonObject.optString("goodsMerchantCode");
                        product.name = jsonObject.optString("goodsName");
                        product.sellPrice = jsonObject.optDouble("goodsSellPrice");
                        //商品类型.
                        product.type = jsonObject.optString("goodsType");
                        product.unit = jsonObject.optString("goodsUnit");
                        product.unitUUID = jsonObject.optString("goodsUnitUuid");
                        product.uuid = jsonObject.optString("goodsUuid");
                        productList.add(product);
                    }
                }
            } catch (JSONException e) {
                // A JSON error partway through keeps the products already added, so the result may
                // be a partial list.
                e.printStackTrace();
            }
        }
        return productList;
    }
}
