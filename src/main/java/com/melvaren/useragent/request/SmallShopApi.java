/*
 * Wraps the small-shop endpoints under ServerConfig.shopMallUrl and ServerConfig.waimaiUrl. Each
 * method builds params with createParams, posts to one path, stores the response in the inherited
 * config field and converts it. A response succeeds when getStatus() is "success"; getData()
 * then carries the JSON payload, getErrorMessage() carries the server's message on failure, and
 * getCode() carries a numeric code. Results take three shapes: SmallShopResult objects, String
 * codes where "" means success, and lists. Every call overwrites config, so concurrent calls on
 * one instance share that field.
 */
package com.melvaren.useragent.request;

import android.text.TextUtils;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.useragent.bean.AddressBean;
import com.melvaren.useragent.bean.OpenSmallShopParamBean;
import com.melvaren.useragent.bean.smallshop.SmallShopOrder;
import com.melvaren.useragent.bean.smallshop.SmallShopProductItem;
import com.melvaren.useragent.result.SmallShopResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmallShopApi extends RequestFactory {

    /**
     * 注册成为商城的商家
     * @param bean OpenSmallShopBean
     * @param bookId bookId
     * @param adminId adminId
     * @param token token
     */
    public SmallShopResult registerMerchant(OpenSmallShopParamBean bean, String bookId, String adminId, String token) {
        // Maps each OpenSmallShopParamBean field onto the form key the endpoint expects, such as
        // detailAddress to "detail", phone to "tel" and shopMode to "shopModel".
        HttpClient httpParams = createParams();
        httpParams.putString("name", bean.shopName);
        httpParams.putString("openTime", bean.openTime);
        httpParams.putString("closedTime", bean.closedTime);
        httpParams.putString("provinceId", bean.provinceId);
        httpParams.putString("province", bean.province);
        httpParams.putString("cityId", bean.cityId);
        httpParams.putString("city", bean.city);
        httpParams.putString("districtId", bean.districtId);
        httpParams.putString("district", bean.district);
        httpParams.putString("streetId", bean.streetId);
        httpParams.putString("street", bean.street);
        httpParams.putString("detail", bean.detailAddress);
        httpParams.putString("manager", bean.manager);
        httpParams.putString("tel", bean.phone);
        httpParams.putInt("shopModel", bean.shopMode);
        httpParams.putString("bookId", bookId);
        httpParams.putString("adminId", adminId);
        httpParams.putString("token", token);

        config = httpParams.post(ServerConfig.shopMallUrl + "admin/regMerchant");

        SmallShopResult result = new SmallShopResult();

        // With a null response the result keeps its default state and no errorMsg is set.
        if (config != null) {
            if ("success".equals(config.getStatus())) {
                result.success = true;
            } else {
                result.success = false;
                result.errorMsg = config.getErrorMessage();
            }
        }
        return result;
    }

    /**
     * Sends the carrier and tracking number for an order; the result follows the same success and
     * errorMsg rules as registerMerchant.
     */
    public SmallShopResult deliverOrder(String token, String orderId, String deliveryCompany, String deliveryNum) {
        HttpClient http = createParams();
        http.putString("token", token);
        http.putString("orderId", orderId);
        http.putString("deliveryCompany", deliveryCompany);
        http.putString("deliveryNo", deliveryNum);

        config = http.post(ServerConfig.shopMallUrl + "order/deliveryOrder");

        SmallShopResult result = new SmallShopResult();

        if (config != null) {
            if ("success".equals(config.getStatus())) {
                result.success = true;
            } else {
                result.success = false;
                result.errorMsg = config.getErrorMessage();
            }
        }
        return result;
    }

    /**
     * @param cmd lock(锁定),free(空闲)change(变更餐台)
     */
    public String updateDeskStatus(String token, String bookId, long deskNum, String cmd, long changeDeskNum) {
        boolean check = !(!cmd.equals("lock") && cmd.equals("free") && cmd.equals("change"));

        // This message is returned unchanged when the token is empty or the command check fails;
        // otherwise "" means success and any other string is the server's message.
        String resultCode = "参数有误";

        if (TextUtils.isEmpty(token) || !check) {
            return resultCode;
        }

        HttpClient http = createParams();
        http.putString("token", token);
        http.putString("bookId", bookId);
        http.putString("desk", String.valueOf(deskNum));
        http.putString("cmd", cmd);
        // toDesk is sent only with the "change" command; for other commands changeDeskNum is
        // ignored.
        if (cmd.equals("change")) {
            http.putString("toDesk", String.valueOf(changeDeskNum));
        }

        config = http.post(ServerConfig.shopMallUrl + "admin/deskStatus");

        // Unlike registerMerchant, this reads config without a null check.
        if ("success".equals(config.getStatus())) {
            resultCode = "";
        } else {
            resultCode = config.getErrorMessage();
        }

        return resultCode;
    }

    /**
     * Returns the child regions under parentId as id and name pairs, so the payload
     * [{"id":"1","name":"A"}] gives one AddressBean("1","A"). The list is never null, a missing
     * field becomes "", and a parse error keeps the entries read so far.
     */
    public List<AddressBean> getAddressList(String parentId, String token) {
        HttpClient http = createParams();
        http.putString("parentId", parentId);
        http.putString("token", token);

        config = http.post(ServerConfig.shopMallUrl + "address/getAddressList");

        List<AddressBean> list = new ArrayList<>();

        if (config != null && "success".equals(config.getStatus())) {
            String addressList = config.getData();
            try {
                JSONArray array = new JSONArray(addressList);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject addressObj = array.getJSONObject(i);
                    String id = addressObj.optString("id", "");
                    String name = addressObj.optString("name", "");
                    list.add(new AddressBean(id, name));
                }
            } catch (JSONException ignore) {
            }
        }
        return list;
    }

    /**
     * 改变小商城营业模式
     * @param token 用户token
     * @param bookId 账套id
     * @param shopModel 营业模式
     * @return true，改变成功, false，改变失败
     */
    public boolean changeShopModel(String token, String bookId, int shopModel) {
        HttpClient http = createParams();
        http.putString("token", token);
        http.putString("bookId", bookId);
        http.putInt("shopModel", shopModel);

        config = http.post(ServerConfig.shopMallUrl + "admin/changeModel");
        // Success here is judged by getTimeout() being 10000, not by the "success" status that the
        // other calls check.
        return config.getCode() == 10000;
    }

    /**
     * Also sends appType from ServerConfig.getSourceType(). On success the payload's qrCode and
     * name fill qrCode and shopName, each "" when absent. A payload that is not a JSON object
     * turns the result into a failure with a local message. Server failures also copy getTimeout()
     * into errorCode.
     */
    public SmallShopResult getQrCode(String adminId, String bookId, String token) {
        HttpClient http = createParams();
        http.putString("adminId", adminId);
        http.putString("bookId", bookId);
        http.putString("token", token);
        http.putInt("appType", ServerConfig.getSourceType());

        config = http.post(ServerConfig.shopMallUrl + "admin/getQrCode");

        SmallShopResult result = new SmallShopResult();

        if (config != null) {
            if ("success".equals(config.getStatus())) {
                result.success = true;
                try {
                    JSONObject object = new JSONObject(config.getData());
                    result.qrCode = object.optString("qrCode", "");
                    result.shopName = object.optString("name", "");
                } catch (JSONException e) {
                    result.success = false;
                    result.errorMsg = "数据解析错误";
                }
            } else {
                result.success = false;
                result.errorCode = config.getCode();
                result.errorMsg = config.getErrorMessage();
            }
        }
        return result;
    }

    public String completeOrder(String token, String orderId) {
        // Returns "" on success, this message when token or orderId is empty, and otherwise the
        // server's message from getHost().
        String resultCode = "参数有误";

        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(orderId)) {
            return resultCode;
        }

        HttpClient http = createParams();
        http.putString("token", token);
        http.putString("orderId", orderId);

        config = http.post(ServerConfig.shopMallUrl + "order/completeOrder");

        if ("success".equals(config.getStatus())) {
            resultCode = "";
        } else {
            resultCode = config.getErrorMessage();
        }

        return resultCode;
    }

    public SmallShopResult syncShop(String bookId, String userId, String token) {
        // Posts to the waimai host rather than shopMallUrl; the result rules match
        // registerMerchant.
        HttpClient httpParams = createParams();
        httpParams.putString("bookId", bookId);
        httpParams.putString("userId", userId);
        httpParams.putString("token", token);
        httpParams.putInt("appType", ServerConfig.getSourceType());

        config = httpParams.post(ServerConfig.waimaiUrl + "shop/sync");

        SmallShopResult result = new SmallShopResult();

        if (config != null) {
            if ("success".equals(config.getStatus())) {
                result.success = true;
            } else {
                result.success = false;
                result.errorMsg = config.getErrorMessage();
            }
        }
        return result;
    }

    public List<SmallShopOrder> pullOrders(String bookId, String token) {
        // The return has three meanings: parsed orders when getTimeout() is 10000 and the payload
        // is non-empty, an empty list for 60002, and null for any other code or an empty payload.
        HttpClient http = createParams();
        http.putString("bookId", bookId);
        http.putString("token", token);
        http.putInt("appType", ServerConfig.getSourceType());

        config = http.post(ServerConfig.shopMallUrl + "order/pullOrder");

        List<SmallShopOrder> list = null;
        if (config.getCode() == 10000) {
            String orderList = config.getData();
            if (!TextUtils.isEmpty(orderList)) {
                // Uses fastjson rather than org.json to bind the array directly to SmallShopOrder
                // objects.
                list = com.alibaba.fastjson.JSONArray.parseArray(orderList, SmallShopOrder.class);
            }
        } else if (config.getCode() == 60002) {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * 上架sku
     * @param bookId 账套id
     * @param token token
     * @param skuList sku集合
     * @return 操作结果
     */
    public SmallShopResult putOnShelf(String bookId, String token, String skuList) {
        HttpClient httpParams = createParams();
        // skuList is passed through as a string the caller has already built.
        httpParams.putString("bookId", bookId);
        httpParams.putString("token", token);
        httpParams.putString("skuList", skuList);
        httpParams.putInt("appType", ServerConfig.getSourceType());

        config = httpParams.post(ServerConfig.waimaiUrl + "shop/putOn");

        SmallShopResult result = new SmallShopResult();

        if (config != null) {
            if ("success".equals(config.getStatus())) {
                result.success = true;
                // On success the raw payload is returned in result.data for the caller to parse.
                result.data = config.getData();
            } else {
                result.success = false;
                result.errorMsg = config.getErrorMessage();
            }
        }
        return result;
    }

    /**
     * 获取商品信息
     * @param bookId 账套Id
     * @param token token
     * @param goodsId 要查询的商品id
     */
    public ArrayList<SmallShopProductItem> getProductSummary(String bookId, String token, String goodsId) {
        // Builds one SmallShopProductItem per entry of the payload's "summary" array, using bindId
        // as itemId.
        HttpClient httpParams = createParams();
        httpParams.putString("bookId", bookId);
        httpParams.putString("token", token);
        httpParams.putString("goodsId", goodsId);

        config = httpParams.post(ServerConfig.waimaiUrl + "shop/summary");

        ArrayList<SmallShopProductItem> list = new ArrayList<>();

        // A failed or null response returns an empty list, while a parse error below returns null,
        // so callers can tell the two cases apart.
        if (config != null && "success".equals(config.getStatus())) {
            String productList = config.getData();
            JSONObject object;
            try {
                object = new JSONObject(productList);
                JSONArray summaryArray = object.optJSONArray("summary");

                // A missing "summary" array yields an empty list rather than an error.
                if (summaryArray != null) {
                    for (int i = 0; i < summaryArray.length(); i++) {
                        JSONObject summaryObj = summaryArray.getJSONObject(i);
                        SmallShopProductItem item = new SmallShopProductItem();
                        item.itemId = summaryObj.optLong("bindId", 0);
                        item.inventory = summaryObj.optInt("inventory", 0);
                        item.onShelf = summaryObj.optInt("onShelf", 0);
                        // Both prices are divided by 100, so 1250 becomes 12.5; missing values
                        // become 0.
                        item.price = summaryObj.optDouble("price", 0) / 100d;
                        item.salePrice = summaryObj.optDouble("salePrice", 0) / 100d;
                        list.add(item);
                    }
                }
            } catch (JSONException e) {
                list = null;
            }
        }
        return list;
    }

    /**
     * 取消无效订单
     * @param token           token
     * @param orderId         订单ID
     * @param cancelReason    取消原因
     * @return                "" : 取消成功
     */
    public String cancelOrder(String token, String orderId, String cancelReason) {
        // Has the same return rules as completeOrder; it also sends the reason text, which is not
        // checked for emptiness.
        String resultCode = "参数有误";

        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(orderId)) {
            return resultCode;
        }

        HttpClient http = createParams();
        http.putString("token", token);
        http.putString("orderId", orderId);
        http.putString("reason", cancelReason);

        config = http.post(ServerConfig.shopMallUrl + "order/cancelOrder");

        if ("success".equals(config.getStatus())) {
            resultCode = "";
        } else {
            resultCode = config.getErrorMessage();
        }

        return resultCode;
    }
}
