/*
 * Sends payment, refund and binding requests to the pay-finance service's cmbc endpoints as
 * form-encoded posts, converting yuan amounts to whole cents first. scanPay and refund start a
 * transaction, qrPay fetches a QR code, and queryPayResult and queryRefundResult ask for the
 * outcome by serial number. queryPayBind returns the bindId the other calls take. Each outcome is
 * mapped from the response code to a status string such as "success", "wait" or "error", and an
 * unmapped code gives null, so callers must treat null as its own case.
 */
package com.melvaren.useragent.request;

import android.text.TextUtils;
import android.util.Base64;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.useragent.bean.MMRPayBindInfo;
import com.melvaren.useragent.result.PayResult;
import com.melvaren.useragent.result.RefundResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * @Description 民生银行的相关请求类.
 */
public class CmbcPayRequest extends RequestFactory {

    /**
     * 扫码支付.
     *
     * @param token           授权令牌.
     * @param bindId          绑定安信号.
     * @param payType         交易类型.
     * @param amount          金额（以元为单位）.
     * @param authorizationNo 微信或支付宝返回授权码.
     * @param serialNo        流水号.
     * @param orderNote       商品描述.
     * @return 支付结果.
     */
    public PayResult scanPay(String token, String bindId, String payType, double amount,
                             String authorizationNo, String serialNo, String orderNote) {

        // The note is Base64-encoded with NO_WRAP, so no line breaks enter the form value.
        // getBytes() uses the platform default charset, and a null orderNote throws before any
        // request is made.
        byte[] encodedNote = Base64.encode(orderNote.getBytes(), Base64.NO_WRAP);
        String remark = new String(encodedNote);

        HttpClient httpClient = createParams();
        httpClient.setFormEncoded(true);
        httpClient.putString("source", "Android");
        httpClient.putString("selectTradeType", payType);
        // BigDecimal.valueOf works from the double's decimal string, so 0.29 becomes exactly 29
        // cents, whereas (int) (0.29 * 100) would give 28. intValue() drops anything beyond two
        // places, so 12.345 becomes 1234.
        httpClient.putInt("amount", BigDecimal.valueOf(amount).movePointRight(2).intValue());
        httpClient.putString("orderInfo", serialNo);
        httpClient.putString("orderId", authorizationNo);
        httpClient.putString("remark", remark);
        httpClient.putString("token", token);
        httpClient.putString("bindId", bindId);

        response = httpClient.post(ServerConfig.payFinanceUrl + "cmbc/scanPay");

        PayResult result = null;
        int code = response.getCode();
        // The checks run in order. An "exception" status, or code 31002 or 31003, maps to "wait".
        // Otherwise 10000 maps to "success", 30001 maps to "error", and any other code returns
        // null.
        if ("exception".equals(response.getStatus()) || code == 31002 ||
                code == 31003) {
            result = new PayResult();
            result.setPayStatus("wait");
        } else if (code == 10000) {
            result = new PayResult();
            result.setPayStatus("success");
        } else if (code == 30001) {
            result = new PayResult();
            result.setPayStatus("error");
        }
        return result;
    }

    /**
     * 支付退款.
     *
     * @param token      授权令牌.
     * @param bindId     绑定安信号.
     * @param amount     金额（以元为单位）.
     * @param serialNo   流水号.
     * @param orderNote 商品描述.
     * @return 退款结果.
     */
    public RefundResult refund(String token, String bindId, double amount, String serialNo, String orderNote) {

        HttpClient httpClient = createParams();
        httpClient.setFormEncoded(true);
        httpClient.putString("source", "Android");
        httpClient.putInt("orderAmount", BigDecimal.valueOf(amount).movePointRight(2).intValue());
        httpClient.putString("orderId", serialNo);
        // Unlike in scanPay, the note is sent as given without Base64 encoding, and the serial
        // number goes out as orderId.
        httpClient.putString("orderNote", orderNote);
        httpClient.putString("token", token);
        httpClient.putString("bindId", bindId);

        response = httpClient.post(ServerConfig.payFinanceUrl + "cmbc/refund");

        RefundResult result = null;

        // Only 10000 ("success") and 30003 ("wait") produce a result. Unlike in queryRefundResult,
        // an "exception" status is not turned into "wait" here, so a failed request returns null.
        if (response.getCode() == 10000) {
            result = new RefundResult();
            result.setRefundStatus("success");
        } else if (response.getCode() == 30003) {
            result = new RefundResult();
            result.setRefundStatus("wait");
        }

        return result;
    }

    /**
     * 获取二维码交易数据.
     *
     * @param token     授权令牌.
     * @param bindId    绑定安信号.
     * @param payType   交易类型.
     * @param amount    金额（以元为单位）.
     * @param orderId   订单流水号.
     * @param orderNote 交易描述.
     * @return 二维码交易地址.
     */
    public String qrPay(String token, String bindId, String payType, double amount, String orderId, String orderNote) {

        HttpClient httpClient = createParams();
        httpClient.setFormEncoded(true);
        httpClient.putString("source", "Android");
        httpClient.putString("selectTradeType", payType);
        httpClient.putInt("amount", BigDecimal.valueOf(amount).movePointRight(2).intValue());
        httpClient.putString("orderInfo", orderNote);
        httpClient.putString("orderId", orderId);
        httpClient.putString("token", token);
        httpClient.putString("bindId", bindId);

        response = httpClient.post(ServerConfig.payFinanceUrl + "cmbc/qrPay");

        if ("success".equals(response.getStatus())) {
            String result = response.getData();
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject json = new JSONObject(result);
                    String qrCode = json.optString("qrCode");
                    // For API_ZFBQRCODE only, the last character of a non-empty qrCode is cut off,
                    // e.g. "abcd" becomes "abc". A one-character code becomes empty, and the
                    // method then returns null.
                    if (payType.equals("API_ZFBQRCODE") && !TextUtils.isEmpty(qrCode)) {
                        qrCode = qrCode.substring(0, qrCode.length() - 1);
                    }
                    if (!TextUtils.isEmpty(qrCode)) {
                        return qrCode;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // This line is reached on a non-success status, empty data, a JSON error or an empty
        // qrCode, so null covers every failure.
        return null;
    }

    /**
     * 查询绑定安信号.
     *
     * @param token 授权令牌.
     * @param bid   账号编号.
     * @param uid   用户编号.
     * @return 绑定信息.
     */
    public MMRPayBindInfo queryPayBind(String token, String bid, String uid) {

        HttpClient httpClient = createParams();
        httpClient.setFormEncoded(true);
        httpClient.putString("token", token);
        httpClient.putString("bid", bid);
        httpClient.putString("uid", uid);

        // This call posts to ServerConfig.bindGetUrl itself rather than to a payFinanceUrl path,
        // and it sends no source field.
        response = httpClient.post(ServerConfig.bindGetUrl);

        // The status is compared ignoring case here, so "SUCCESS" is also accepted.
        if ("success".equalsIgnoreCase(response.getStatus())) {
            String result = response.getData();
            if (!TextUtils.isEmpty(result)) {
                try {
                    MMRPayBindInfo bindInfo = new MMRPayBindInfo();
                    JSONObject json = new JSONObject(result);
                    bindInfo.bindId = json.optString("bindId");
                    // A missing merchant, weixin or ali key reads as 1. A missing bindId becomes
                    // an empty string through optString.
                    bindInfo.merchantStatus = json.optInt("merchant", 1);
                    bindInfo.weChatPayStatus = json.optInt("weixin", 1);
                    bindInfo.aliPayStatus = json.optInt("ali", 1);
                    return bindInfo;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * 查询二维码交易状态或结果.
     *
     * @param token      授权令牌.
     * @param bindId     绑定安信号.
     * @param serialNo 流水号.
     * @return 交易结果状态.
     */
    public PayResult queryPayResult(String token, String bindId, String serialNo) {

        HttpClient httpClient = createParams();
        httpClient.setFormEncoded(true);
        httpClient.putString("source", "Android");
        httpClient.putString("orderId", serialNo);
        httpClient.putString("token", token);
        httpClient.putString("bindId", bindId);

        response = httpClient.post(ServerConfig.payFinanceUrl + "cmbc/payRet");

        PayResult result = null;
        int code = response.getCode();
        // The order matches scanPay but the codes differ: "exception" or 31004 gives "wait", 10000
        // gives "success", and 31003 gives "fail_code_pay_twice". In scanPay, 31003 maps to "wait"
        // instead. Other codes give null.
        if ("exception".equals(response.getStatus()) || code == 31004) {
            result = new PayResult();
            result.setPayStatus("wait");
        } else if (code == 10000) {
            result = new PayResult();
            result.setPayStatus("success");
        } else if (code == 31003) {
            result = new PayResult();
            result.setPayStatus("fail_code_pay_twice");
        }

        return result;
    }

    /**
     * 查询退款结果或状态.
     *
     * @param token      授权令牌.
     * @param bindId     绑定安信号.
     * @param serialNo   流水号.
     * @return 退款结果状态.
     */
    public RefundResult queryRefundResult(String token, String bindId, String serialNo) {

        HttpClient httpClient = createParams();
        httpClient.setFormEncoded(true);
        httpClient.putString("source", "Android");
        httpClient.putString("orderId", serialNo);
        httpClient.putString("token", token);
        httpClient.putString("bindId", bindId);

        response = httpClient.post(ServerConfig.payFinanceUrl + "cmbc/refundRet");

        RefundResult result = null;

        // The code is checked before the status, so 10000 or 30003 decides the result even when
        // the status is "exception". Only an otherwise unmatched "exception" falls back to "wait",
        // and everything else returns null.
        if (response.getCode() == 10000) {
            result = new RefundResult();
            result.setRefundStatus("success");
        } else if (response.getCode() == 30003) {
            result = new RefundResult();
            result.setRefundStatus("wait");
        } else if ("exception".equals(response.getStatus())) {
            result = new RefundResult();
            result.setRefundStatus("wait");
        }
        return result;
    }

}
