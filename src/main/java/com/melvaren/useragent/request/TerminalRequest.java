/*
 * Posts membership requests to the user-manager terminal endpoints. addApplyInfo submits an
 * applicant's name, phone and region, and exchangeMember redeems an activation code for a device.
 * Both attach bookType from ServerConfig.getSourceType() and return true only for response code
 * 10000.
 */
package com.melvaren.useragent.request;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.useragent.bean.AddressBean;

/**
 * @Description 终端相关的网络请求.
 */
public class TerminalRequest extends RequestFactory {

    /**
     * 向服务器提交会员申请信息.
     *
     * @param token    授权令牌.
     * @param userName 姓名.
     * @param phoneNum 电话.
     * @param province 省份地址.
     * @param city     城市地址.
     * @param area     地区地址.
     * @return 请求是否成功.
     */
    public boolean addApplyInfo(String token, String userName, String phoneNum, AddressBean province,
                                AddressBean city, AddressBean area) {

        String url = ServerConfig.usermanagerUrl + "terminal/addApplyInfo";
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("name", userName);
        httpClient.putString("phone", phoneNum);
        // Each region is sent as an id and name pair. Province, city and area must therefore be
        // non-null, or a NullPointerException is thrown before the request is sent.
        httpClient.putString("provinceId", province.id);
        httpClient.putString("provinceName", province.name);
        httpClient.putString("cityId", city.id);
        httpClient.putString("cityName", city.name);
        httpClient.putString("areaId", area.id);
        httpClient.putString("areaName", area.name);
        httpClient.putInt("bookType", ServerConfig.getSourceType());

        response = httpClient.post(url);

        return 10000 == response.getCode();
    }

    /**
     * 使用激活码激活会员.
     *
     * @param deviceToken 设备号.
     * @param token       授权令牌.
     * @param code        激活码.
     * @return 请求是否成功.
     */
    public boolean exchangeMember(String deviceToken, String token, String code) {

        String url = ServerConfig.usermanagerUrl + "terminal/exchangeMember";
        HttpClient httpClient = createParams();
        // The device token is passed in by the caller rather than read from ServerConfig, and the
        // activation code is sent under the key coupon.
        httpClient.putString("device", deviceToken);
        httpClient.putString("token", token);
        httpClient.putString("coupon", code);
        httpClient.putInt("bookType", ServerConfig.getSourceType());

        response = httpClient.post(url);

        return 10000 == response.getCode();
    }
}
