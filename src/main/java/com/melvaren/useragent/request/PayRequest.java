/*
 * Sends payment calls under ServerConfig.financeUrl: charging a customer's scanned auth code,
 * querying a charge, refunding it and binding a merchant id to a book. Each method builds params
 * with createParams, posts them, stores the reply in the inherited response field and parses its
 * data with org.json. Amounts are sent to the server in whole cents. Charge amounts that come back
 * are divided by 100, while the refund fee is kept as returned.
 */
package com.melvaren.useragent.request;

import android.support.annotation.Nullable;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.useragent.result.PayResult;
import com.melvaren.useragent.result.RefundResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

public class PayRequest extends RequestFactory {

    /**
     * Looks up a charge by trade number and transaction id. totalFee in the reply is in cents, so
     * 1250 becomes an amount of 12.5. Returns null on a non-success status or a parse failure.
     */
    @Nullable
    public PayResult queryPayOrder(String token, String accountBooksId, String payNo, String outTransactionId) {

        HttpClient params = createParams();
        params.put("token", token);
        params.put("bindId", accountBooksId);
        params.put("transId", outTransactionId);
        params.put("tradeNo", payNo);

        response = params.request(ServerConfig.financeUrl + "weixin/sl/micropay/orderquery");

        if ("success".equals(response.getStatus())) {
            try {
                JSONObject result = new JSONObject(response.getData());

                PayResult payResult = new PayResult();
                payResult.setTradeNo(result.getString("tradeNo"));
                payResult.setPayStatus(result.getString("payStatus"));

                double fee = result.getDouble("totalFee");
                payResult.setAmount(fee / 100.0);

                return payResult;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return null;
    }

    @Nullable
    public PayResult payByAuthCode(String token, String accountBooksId, String barcode, String outTransactionId, double totalFee,
                                   String goodsName) {
        HttpClient params = createParams();
        params.put("token", token);
        params.put("bindId", accountBooksId);
        params.put("authCode", barcode);
        // 商品名称超过13个字符时截取前13个字符并拼接".."
        if (goodsName.length() > 13) {
            // For example, a 20-character name is sent as 15 characters: the first 13 plus the two
            // dots.
            goodsName = goodsName.substring(0, 13) + "..";
        }
        params.put("goodsName", goodsName);
        params.put("transId", outTransactionId);

        // Whole cents from the decimal value, so 0.29 gives 29; fractions of a cent are dropped.
        int totalFeeCent = BigDecimal.valueOf(totalFee).movePointRight(2).intValue();
        params.put("totalFee", totalFeeCent);

        response = params.request(ServerConfig.financeUrl + "weixin/sl/micropay/pay");
        PayResult payResult = null;
        // Three outcomes follow: a parsed result on "success"; a "wait" result on "exception" or
        // on unreadable success data; and null only for any other status.
        if ("success".equals(response.getStatus())) {
            try {
                JSONObject result = new JSONObject(response.getData());

                payResult = new PayResult();
                payResult.setPayStatus(result.getString("payStatus"));

                double fee = result.getDouble("totalFee");
                payResult.setAmount(fee / 100.0);

                // tradeNo uses optString, so a reply without it still succeeds with an empty trade
                // number, while payStatus and totalFee are required.
                payResult.setTradeNo(result.optString("tradeNo"));
            } catch (JSONException e) {
                // Unreadable success data gets the same result as the exception status: status
                // "wait", with no amount or trade number set.
                payResult = new PayResult();
                payResult.setPayStatus("wait");
            }
        } else if ("exception".equals(response.getStatus())) {
            // 异常时按等待状态处理
            payResult = new PayResult();
            payResult.setPayStatus("wait");
        }

        return payResult;
    }

    @Nullable
    public RefundResult refund(String token, String accountBooksId, String payNo, String outTransactionId,
                               String returnOutTransactionId, double refundFee) {
        HttpClient params = createParams();
        params.put("token", token);
        params.put("bindId", accountBooksId);
        params.put("tradeNo", payNo);
        params.put("payTransId", outTransactionId);
        params.put("refundTransId", returnOutTransactionId);

        // Converted to cents the same way as totalFee in payByAuthCode.
        int refundFeeCent = BigDecimal.valueOf(refundFee).movePointRight(2).intValue();
        params.put("refundFee", refundFeeCent);
        response = params.request(ServerConfig.financeUrl + "weixin/sl/micropay/refund");

        if ("success".equals(response.getStatus())) {
            try {
                JSONObject result = new JSONObject(response.getData());

                RefundResult refundResult = new RefundResult();

                refundResult.setRefundStatus(result.getString("refundStatus"));
                // refundFee keeps the integer cents value from the reply and is not divided by 100
                // as the charge amounts are.
                refundResult.setRefundFee(result.getInt("refundFee"));
                refundResult.setRefundNo(result.getString("refundNo"));
                refundResult.setManifestId(result.getString("payTransId"));
                refundResult.setReturnManifestId(result.getString("refundTransId"));

                return refundResult;
            } catch (JSONException e) {
                // A missing reply field prints the trace and returns null, as for a non-success
                // status.
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * 绑定微信商户
     *
     * @param token 用户token
     * @param accountBooksId 账套id
     * @param mchId 商户id
     * @return 是否绑定成功
     */
    public boolean bindWeixinAccount(String token, String accountBooksId, String mchId) {
        HttpClient params = createParams();
        params.put("token", token);
        params.put("bindId", accountBooksId);
        params.put("mchid", mchId);

        response = params.request(ServerConfig.financeUrl + "weixin/sl/account/bind");

        // Only the status string decides the result; the numeric code is not checked.
        return "success".equals(response.getStatus());
    }
}
