/*
 * Manages per-account restriction records on the sync-manager service by data type and key: add,
 * list, enable, disable and delete. It also queries the terminal member configuration. Each method
 * builds its parameters with createParams(), posts, and judges the reply mostly by response code
 * 10000. The results differ in shape: add and enable return a three-way int, delete returns a
 * boolean, and disable returns only 0 or 2.
 */
package com.melvaren.useragent.request;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.useragent.bean.MMRMemberConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 权限相关的网络请求.
 */
public class ControlRequest extends RequestFactory {

    /**
     * 向服务器添加权限.
     *
     * @param token    授权令牌.
     * @param bookId   账号ID.
     * @param dataType 限制类型.
     * @param dataKey  数据关键字.
     * @param status   限制状态.
     * @return 操作结果.
     */
    public int addControl(String token, String bookId, int dataType, String dataKey, int status) {
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", bookId);
        httpClient.putInt("dataType", dataType);
        httpClient.putString("dataKey", dataKey);
        httpClient.putInt("status", status);

        response = httpClient.post(ServerConfig.syncmanagerUrl + "control/add");

        // Code 10000 gives 0, 20209 gives 1, and any other code, including a failed request, gives
        // 2.
        return response.getCode() == 10000 ? 0 : (response.getCode() == 20209 ? 1 : 2);
    }

    /**
     * 获取会员配置信息.
     *
     * @param token 授权令牌.
     * @return 会员配置信息.
     */
    @Nullable
    public MMRMemberConfig getMemberConfig(String token) {
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        // bookType comes from ServerConfig.getSourceType(), so the configuration returned depends
        // on the client's configured source type.
        httpClient.putInt("bookType", ServerConfig.getSourceType());

        response = httpClient.post(ServerConfig.syncmanagerUrl + "terminal/memberConfig");

        // Success is judged by code 10000, not by the status string. Missing counts and endTime
        // default to 0, and a JSON error in the data returns null.
        if (response.getCode() == 10000) {
            try {
                MMRMemberConfig config = new MMRMemberConfig();
                JSONObject json = new JSONObject(response.getData());
                config.userId = json.optString("userId");
                config.bookType = json.optInt("bookType", 0);
                config.bookCount = json.optInt("bookCount", 0);
                config.actorCount = json.optInt("actorCount", 0);
                config.machineCount = json.optInt("machineCount", 0);
                config.storeCount = json.optInt("storeCount", 0);
                config.endTime = json.optLong("endTime", 0);
                return config;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 从服务器获取权限信息.
     *
     * @param token    授权令牌.
     * @param bookId   账号ID.
     * @param dataType 限制类别.
     * @return 权限信息.
     */
    public List<Warehouse> getControlList(String token, String bookId, int dataType) {
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", bookId);
        httpClient.putInt("dataType", dataType);

        response = httpClient.post(ServerConfig.syncmanagerUrl + "control/get");

        // No status or code check is made here, so any non-empty data is parsed.
        String data = response.getData();
        List<Warehouse> warehouseList = new ArrayList<>();

        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                // getJSONArray, getString and getInt throw on a missing list or field. That
                // abandons the whole parse and returns null rather than a partial list.
                JSONArray jsonArray = json.getJSONArray("list");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String dataKey = jsonObject.getString("dataKey");
                    int status = jsonObject.getInt("status");
                    Warehouse warehouse = new Warehouse();
                    // dataKey must be a decimal number. A non-numeric key throws
                    // NumberFormatException, which is not caught here and propagates to the
                    // caller.
                    warehouse.warehouseID = Long.parseLong(dataKey);
                    warehouse.warehouseStatus = status;
                    warehouseList.add(warehouse);
                }
                return warehouseList;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Empty data or a JSON error gives null, while a reply with an empty list gives an empty
        // list, so callers must handle both.
        return null;
    }

    /**
     * 删除权限限制.
     *
     * @param token    授权令牌.
     * @param bookId   账号ID.
     * @param dataType 限制类别.
     * @param dataKey  数据关键字.
     * @return 结果状态.
     */
    public boolean deleteControl(String token, String bookId, int dataType, String dataKey) {
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", bookId);
        httpClient.putInt("dataType", dataType);
        httpClient.putString("dataKey", dataKey);

        response = httpClient.post(ServerConfig.syncmanagerUrl + "control/del");

        return response.getCode() == 10000;
    }

    /**
     * 启用权限限制.
     *
     * @param token    授权令牌.
     * @param bookId   账号ID.
     * @param dataType 限制类别.
     * @param dataKey  数据关键字.
     * @return 结果状态.
     */
    public int enableControl(String token, String bookId, int dataType, String dataKey) {
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", bookId);
        httpClient.putInt("dataType", dataType);
        httpClient.putString("dataKey", dataKey);

        response = httpClient.post(ServerConfig.syncmanagerUrl + "control/enable");

        // Uses the same mapping as addControl: 10000 gives 0, 20209 gives 1, and all other codes
        // give 2.
        return response.getCode() == 10000 ? 0 : (response.getCode() == 20209 ? 1 : 2);
    }

    /**
     * 关闭权限限制.
     *
     * @param token    授权令牌.
     * @param bookId   账号ID.
     * @param dataType 限制类别.
     * @param dataKey  数据关键字.
     * @return 结果状态.
     */
    public int disableControl(String token, String bookId, int dataType, String dataKey) {
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", bookId);
        httpClient.putInt("dataType", dataType);
        httpClient.putString("dataKey", dataKey);

        response = httpClient.post(ServerConfig.syncmanagerUrl + "control/disable");

        // Unlike in addControl and enableControl, code 20209 gets no value of its own here:
        // anything but 10000 returns 2.
        return response.getCode() == 10000 ? 0 : 2;
    }
}
