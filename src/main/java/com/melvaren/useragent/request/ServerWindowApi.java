/*
 * Fetches the service-window list by posting the access token to ServerConfig.windowListUrl. Each
 * entry of the "list" array in the getToken() JSON becomes an MMRSrvWindow. The returned list is
 * never null and is empty when the payload is blank.
 */
package com.melvaren.useragent.request;

import android.text.TextUtils;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.useragent.bean.MMRSrvWindow;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务窗的网络api接口类
 */
public class ServerWindowApi extends RequestFactory {

    /**
     * 调用网络api获取服务窗列表
     */
    public ArrayList<MMRSrvWindow> getServerWindows(String accessToken) {
        ArrayList<MMRSrvWindow> srvWindows = new ArrayList<>();
        HttpClient httpClient = createParams();
        httpClient.putString("token", accessToken);
        // The response replaces the inherited config field and is used without a null check.
        config = httpClient.post(ServerConfig.windowListUrl);
        String data = config.getData();
        if (!TextUtils.isEmpty(data)){
            try {
                // name and serverHref are required and imgUrl is optional. A JSONException on any
                // entry stops parsing but keeps the windows already added, so a bad third entry
                // returns the first two.
                JSONObject object = new JSONObject(data);
                JSONArray listArray = object.getJSONArray("list");
                for (int i=0;i<listArray.length();i++){
                    MMRSrvWindow srv = new MMRSrvWindow();
                    JSONObject jsonObject = listArray.getJSONObject(i);
                    srv.windowName = jsonObject.getString("name");
                    srv.imageUrl = jsonObject.optString("imgUrl");
                    srv.serverHref = jsonObject.getString("serverHref");
                    srvWindows.add(srv);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return srvWindows;
    }
}
