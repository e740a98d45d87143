/*
 * Uploads one device location record to the data-web gps/collector endpoint as form-encoded
 * fields. It reports whether the reply code was 10000. The machine id and source string come from
 * ServerConfig, and in LAN environments a debug log line is written after the call.
 */
package com.melvaren.useragent.request;

import android.util.Log;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;

/**
 * @Description GPS上传的Request
 */
public class GpsCollectorRequest extends RequestFactory {

    /**
     * 调用接口进行GPS的上传，用于地图统计
     *
     * @param bookId    帐套ID
     * @param userId    用户ID
     * @param model     设备型号
     * @param country   国家
     * @param province  省份
     * @param city      城市
     * @param district  区县
     * @param street    街道
     * @param detail    街道详细地址
     * @param longitude 经度
     * @param latitude  纬度
     * @return 是否成功记录地址信息
     */
    public boolean collectGps(String bookId, String userId, String model, String country, String province,
                              String city, String district, String street, String detail, String longitude,
                              String latitude) {
        String url = ServerConfig.dataWebUrl + "gps/collector";

        // No token is sent. The record is identified by bookId, userId and ServerConfig.appId,
        // which goes out as machineId.
        HttpClient httpClient = createParams();
        httpClient.setFormEncoded(true);

        httpClient.putString("bookId", bookId);
        httpClient.putString("userId", userId);
        httpClient.putString("machineId", ServerConfig.appId);
        httpClient.putString("country", country);
        httpClient.putString("province", province);
        httpClient.putString("city", city);
        httpClient.putString("district", district);
        httpClient.putString("street", street);
        httpClient.putString("detail", detail);
        httpClient.putString("longitude", longitude);
        httpClient.putString("latitude", latitude);
        // source is deviceToken and clientVersion joined with no separator, e.g. "dev42" and "3.1"
        // give "dev423.1".
        httpClient.putString("source", ServerConfig.deviceToken + ServerConfig.clientVersion);
        httpClient.putString("model", model);

        response = httpClient.post(url);

        // Logging runs only when isLanEnvironment() is true. It happens after the post, so the
        // message can include the response code under the label success.
        if (ServerConfig.isLanEnvironment()) {
            String message = "bookId: " + bookId + " | userId: " + userId + " | machineId: " + ServerConfig.appId +
                    " | country: " + country + " | province: " + province + " | city: " + city +
                    " | district: " + district + " | street: " + street + " | detail: " + detail +
                    " | longitude: " + longitude + " | latitude: " + latitude +
                    " | source: " + ServerConfig.deviceToken + ServerConfig.clientVersion +
                    " | model: " + model + " | success: " + response.getCode();
            Log.d("GPSCollector", message);
        }

        // Any code other than 10000, including a failed request, returns false.
        return response.getCode() == 10000;
    }

}
