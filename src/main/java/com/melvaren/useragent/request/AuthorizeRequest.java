/*
 * Wraps four sync-manager endpoints for QR-code login and authorization. Each call builds its
 * parameters with createParams() and adds a token plus a uuid. queryAuthorizeInfo and
 * queryScanLoginUid parse the response data when the status is "success", while scanLogin and
 * scanAuthorize look only at the response code. Every call overwrites the inherited response
 * field, so the last reply stays there for the caller to inspect.
 */
package com.melvaren.useragent.request;

import android.support.annotation.Nullable;
import android.util.Log;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.model.AccountBooksInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 二维码授权的请求.
 */
public class AuthorizeRequest extends RequestFactory {

    /**
     * 根据二维码查询授权信息.
     *
     * @param token 授权令牌.
     * @param uuid  随机字符串.
     * @return 授权信息.
     */
    @Nullable
    public AccountBooksInfo queryAuthorizeInfo(String token, String uuid) {
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("uuid", uuid);

        response = httpClient.post(ServerConfig.syncmanagerUrl + "machine/scanAuthorizeQuery");

        if ("success".equals(response.getStatus())) {
            try {
                JSONObject json = new JSONObject(response.getData());
                // getString throws when id, host or interHost is missing. Any missing key
                // therefore jumps to the catch block, which logs the raw data and falls through to
                // return null.
                String bookId = json.getString("id");
                String uri = json.getString("host");
                String intranetUri = json.getString("interHost");
                AccountBooksInfo info = new AccountBooksInfo();
                info.setAccountBooksId(bookId);
                info.setAccountBooksUri(uri);
                info.setInterHost(intranetUri);
                // isChain is optional: a missing key reads as 0 and gives false, and any non-zero
                // number gives true.
                info.isChain = (json.optInt("isChain") != 0);
                return info;
            } catch (JSONException e) {
                Log.i("AuthorizeRequest", "authorize fail. data: " + response.getData());
            }
        }
        return null;
    }

    /**
     * 根据二维码授权登录.
     *
     * @param token 授权令牌.
     * @param uuid  授权uuid.
     * @return 是否请求成功.
     */
    public boolean scanLogin(String token, String uuid) {
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        // Here the uuid is sent under the key "param", whereas the query methods send it as
        // "uuid".
        httpClient.putString("param", uuid);

        response = httpClient.post(ServerConfig.syncmanagerUrl + "machine/scanLogin");

        int code = response.getCode();
        // Both codes count as success. Every other code, including a failed request, returns
        // false.
        return 10000 == code || 20205 == code;
    }

    /**
     * 扫描生成二维码授权.
     *
     * @param token 授权令牌.
     * @param bid   账号Id.
     * @param uuid  授权uuid.
     * @return 是否请求成功.
     */
    public boolean scanAuthorize(String token, String bid, String uuid) {
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", bid);
        httpClient.putString("param", uuid);

        response = httpClient.post(ServerConfig.syncmanagerUrl + "machine/scanAuthorize");

        int code = response.getCode();
        return 10000 == code || 20205 == code;
    }

    /**
     * 查询扫码登录的用户编号.
     *
     * @param token 授权令牌.
     * @param uuid  授权uuid.
     * @return 用户编号, 失败时为空字符串.
     */
    public String queryScanLoginUid(String token, String uuid) {
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("uuid", uuid);

        response = httpClient.post(ServerConfig.syncmanagerUrl + "machine/scanLoginQuery");

        // uid starts as an empty string, so a non-success status or a reply without uid returns ""
        // rather than null. The JSONException is swallowed for the same reason.
        String uid = "";
        if ("success".equals(response.getStatus())) {
            try {
                JSONObject json = new JSONObject(response.getData());
                uid = json.getString("uid");
            } catch (JSONException ignored) {
            }
        }
        return uid;
    }
}
