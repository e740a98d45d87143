/*
 * Fetches one application's version record from the sync-manager service and maps the JSON reply
 * into an AppInfoResult. It returns null when the reply is empty or cannot be parsed.
 */
package com.melvaren.lib.httprequest;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.result.AppInfoResult;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionService extends RequestFactory {

    /**
     * 获取某应用的版本信息
     * @param appName 应用名称
     * @return AppInfoResult，请求失败或解析失败时为null
     */
    @Nullable
    public AppInfoResult getAppVersionInfo(String appName) {

        // The request client is stored in the inherited requestClient field. Its URL is built from
        // syncmanagerUrl, so ServerConfig.setEnvironment must have run first; before that call the
        // base is an empty string.
        requestClient = createTimeoutParams().url(ServerConfig.syncmanagerUrl + "upgrade/version?app=" + appName);
        String resultStr = requestClient.execute();

        if (!TextUtils.isEmpty(resultStr)) {
            try {
                JSONObject jsonObject = new JSONObject(resultStr);
                AppInfoResult appInfo = new AppInfoResult();
                appInfo.setAppName(jsonObject.getString("app"));
                appInfo.setVersionCode(jsonObject.getInt("versionCode"));
                appInfo.setVersionName(jsonObject.getString("versionName"));
                // The date key is read with optString, so a missing date yields an empty string.
                // The other keys are required, and a missing one throws JSONException, which ends
                // in the null return.
                appInfo.setReleaseDate(jsonObject.optString("date"));
                appInfo.setUrl(jsonObject.getString("url"));
                return appInfo;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
