/*
 * Posts a token and account id to the finance service's account status endpoint. When the response
 * status is "success", it turns the response data into an AccountStatusResult. Any other status,
 * or data that cannot be parsed, gives null.
 */
package com.melvaren.useragent.request;

import android.support.annotation.Nullable;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.useragent.result.AccountStatusResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 账号状态相关的网络请求.
 */
public class AccountStatusRequest extends RequestFactory {

    /**
     * 查询账号状态.
     *
     * @param token  授权令牌.
     * @param bookId 账号编号.
     * @return 账号状态.
     */
    @Nullable
    public AccountStatusResult queryAccountStatus(String token, String bookId) {

        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bookId", bookId);

        response = httpClient.post(ServerConfig.financeUrl + "common/account/status");

        // Only a "success" status is parsed. A missing weixinSl key becomes -1 instead of failing
        // the parse. After the call, the reply is still held in the inherited response field.
        if ("success".equals(response.getStatus())) {
            try {
                JSONObject json = new JSONObject(response.getData());
                AccountStatusResult result = new AccountStatusResult();
                result.setWxAccountStatus(json.optInt("weixinSl", -1));
                return result;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
