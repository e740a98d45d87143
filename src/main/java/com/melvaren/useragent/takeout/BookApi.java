/*
 * Wraps the book endpoints of the proxy provider server. Each method gets a parameter set from
 * createParams, adds token and bid plus its own fields, and posts them to
 * ServerConfig.proxyProviderUrl followed by a book path. It then reads the reply code, and only
 * 10000 counts as success; any other code yields false, null or the method's default. Each call
 * overwrites the inherited config field with its own response, so a later read of config sees only
 * the most recent call.
 */
package com.melvaren.useragent.takeout;

import android.text.TextUtils;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.useragent.bean.takeout.BookQueryBean;
import com.melvaren.useragent.bean.takeout.TakeoutBindBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookApi extends RequestFactory {

    /**
     * Returns a bean with openStatus and openTime read from the reply's bookInfo object. It
     * returns null when the code is not 10000, when the body is empty or when parsing fails. A
     * reply without bookInfo throws inside the try on the next read and also ends as null.
     */
    public BookQueryBean queryBook(String token, String bid) {
        BookQueryBean queryBean = null;
        HttpClient params = createParams();
        params.putString("token", token);
        params.putString("bid", bid);
        String url = ServerConfig.proxyProviderUrl+"book/queryBook";
        // The response goes into the inherited config field, so getCode and getBody below read
        // this call's reply.
        config = params.post(url);
        int code = config.getCode();
        if (10000 == code) {
            try {
                String jsonRes = config.getBody();
                if (!TextUtils.isEmpty(jsonRes)) {
                    JSONObject json = new JSONObject(jsonRes);
                    JSONObject bookInfo = json.optJSONObject("bookInfo");
                    BookQueryBean bean = new BookQueryBean();
                    // optInt and optString fall back to 0 and an empty string for a missing key,
                    // so a returned bean can carry defaulted fields.
                    bean.openStatus = bookInfo.optInt("openStatus");
                    bean.openTime = bookInfo.optString("openTime");
                    // queryBean is assigned only after both fields are read, so a failure midway
                    // never returns a half-filled bean.
                    queryBean = bean;
                }
            } catch (Exception e) {
                // an unreadable response leaves the result null
            }
        }
        return queryBean;
    }

    /**
     * 账本注册
     *
     * @param token    用户token
     * @param bid      账本id
     * @param bName    店铺名称
     * @param bAddress 店铺地址
     * @param latitude 纬度
     * @param lunggitude 经度
     * @return 注册成功
     */
    public boolean registerBook(String token, String bid, String bName, String bAddress,String latitude,String lunggitude,String phone) {
        HttpClient params = createParams();
        params.putString("token", token);
        params.putString("bid", bid);
        params.putString("bName", bName);
        params.putString("bAddress", bAddress);
        params.putString("latitude",latitude);
        // The lunggitude argument is sent under the key longitude, and phone, which the doc
        // comment does not list, is sent as given.
        params.putString("longitude",lunggitude);
        params.putString("phone",phone);
        String url = ServerConfig.proxyProviderUrl + "book/register";
        config = params.post(url);
        int code = config.getCode();
        // Registration success rests on the code alone; the reply body is not read.
        if (10000 == code) {
            return true;
        }
        return false;
    }

    /**
     * 是否接单
     *
     * @param token        用户token
     * @param bid          账本id
     * @param autoReceive true  接单
     *                    false 不接单
     * @return 设置是否成功
     */
    public boolean setAutoReceive(String token, String bid, boolean autoReceive) {
        HttpClient params = createParams();
        params.putString("token", token);
        params.putString("bid", bid);
        // The flag travels as an integer: true becomes status 1, false becomes 0.
        params.putInt("status", autoReceive ? 1 : 0);
        String url = ServerConfig.proxyProviderUrl + "book/autoReceive";
        config = params.post(url);
        int code = config.getCode();
        if (10000 == code) {
            return true;
        }
        return false;
    }


    /**
     * 是否自动接单
     *
     * @param token 用户token
     * @param bid   账本id
     * @return 是否自动接单
     */
    public boolean queryAutoReceive(String token, String bid) {
        boolean auto = false;
        HttpClient params = createParams();
        params.putString("token", token);
        params.putString("bid", bid);
        String url = ServerConfig.proxyProviderUrl + "book/queryAuto";
        config = params.post(url);
        int code = config.getCode();
        if (10000 == code) {
            try {
                String content = config.getBody();
                JSONObject object = new JSONObject(content);
                // Any nonzero auto value counts as enabled, e.g. 2 gives true, and a missing key
                // reads as 0, giving false. A failed request or an unparsable body also returns
                // false.
                int autoValue = object.optInt("auto");
                auto = autoValue != 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return auto;
    }

    /**
     * 账本营业时间
     *
     * @param token   用户token
     * @param bid     账本id
     * @param openHour 营业时间
     * @return 是否设置成功
     */
    public boolean setBookTime(String token, String bid, String openHour) {
        String url = ServerConfig.proxyProviderUrl + "book/setTime";
        HttpClient params = createParams();
        params.putString("token", token);
        params.putString("bid", bid);
        // openHour is passed through unchanged under the key time; its format is not checked here.
        params.putString("time", openHour);
        config = params.post(url);
        int code = config.getCode();
        if (10000 == code) {
            return true;
        }
        return false;
    }

    /**
     * 账本打烊或者营业
     *
     * @param token     用户token
     * @param bid       账本id
     * @param operating true  营业
     *                  false 打烊
     * @return 是否操作成功
     */
    public boolean operateBook(String token, String bid, boolean operating) {
        String url = ServerConfig.proxyProviderUrl + "book/operate";
        HttpClient params = createParams();
        params.putString("token", token);
        params.putString("bid", bid);
        // true is sent as operate 1 (open) and false as 0 (closed).
        params.putInt("operate", operating ? 1 : 0);
        config = params.post(url);
        int code = config.getCode();
        if (10000 == code) {
            return true;
        }
        return false;
    }

    /**
     * 获取绑定数据
     *
     * @param token 用户token
     * @param bid   账本id
     * @return 绑定店铺信息
     */
    public ArrayList<TakeoutBindBean> queryBinds(String token, String bid) {
        // null means the request failed or the reply could not be parsed, while an empty list
        // means success with no binds.
        ArrayList<TakeoutBindBean> takeoutBindBeanArrayList = null;
        HttpClient params = createParams();
        params.putString("token", token);
        params.putString("bid", bid);
        String url = ServerConfig.proxyProviderUrl + "book/binds";
        config = params.post(url);
        int code = config.getCode();
        if (10000 == code) {
            try {
                // The list is created before parsing, so a reply with an empty binds array returns
                // an empty list rather than null.
                takeoutBindBeanArrayList = new ArrayList<>();
                String content = config.getBody();
                JSONObject json = new JSONObject(content);
                // getJSONArray throws when binds is missing, which sends control to the catch and
                // makes the result null.
                JSONArray binds = json.getJSONArray("binds");
                for (int i = 0; i < binds.length(); i++) {
                    JSONObject object = binds.getJSONObject(i);
                    TakeoutBindBean bean = new TakeoutBindBean();
                    // A missing type defaults to 0 and a missing syncTimes to 1.
                    bean.type = object.optInt("type", 0);
                    bean.syncTimes = object.optInt("syncTimes", 1);
                    takeoutBindBeanArrayList.add(bean);
                }
            } catch (Exception e) {
                // Resetting to null discards any beans added before the failure, so callers never
                // receive a partial list.
                takeoutBindBeanArrayList = null;
            }
        }
        return takeoutBindBeanArrayList;
    }

}
