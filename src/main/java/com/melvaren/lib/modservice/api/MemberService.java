/*
 * Wraps the member card endpoints. Each request builds a fresh HttpClient from createParams(),
 * adds token and bookId plus call-specific fields, sends it to a path under
 * ServerConfig.MEMBER_BASE_URL, and stores the reply in the inherited response field. Only a
 * status of exactly "success" counts as success. Because the reply lives in that shared field,
 * getMemberBalance can reread what queryMember fetched, and calls on one instance overwrite each
 * other's reply. Failures come back as a user-facing String, with a fixed fallback when the server
 * message is empty, or as null. For the password, refund and recharge calls an empty String means
 * success.
 */
package com.melvaren.lib.modservice.api;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.model.Contacts;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberService extends RequestFactory {

    /**
     * 根据手机/会员卡号查询会员
     *
     * @param token 后台标识
     * @param bookId 店铺id
     * @param phone 手机号
     * @param cardId 会员卡号
     */
    public Contacts queryMember(String token, String bookId, String phone, String cardId) {
        // Sends both phone and card number. The result is null when the status is not success, or
        // when cellphone, memberId or name is missing, since getString throws for those. cardId
        // uses optString and becomes an empty string when absent.
        HttpClient params = createParams();
        params.addParam("token", token);
        params.addParam("bookId", bookId);

        params.addParam("mCellphone", phone);
        params.addParam("mCardId", cardId);

        String url = ServerConfig.MEMBER_BASE_URL + "inter/terminal/memberSelect";
        response = params.request(url);

        Contacts contacts = null;
        if ("success".equals(response.getStatus())) {
            try {
                JSONObject json = new JSONObject(response.getBody());
                contacts = new Contacts();
                contacts.cardID = json.optString("cardId");
                contacts.phone = json.getString("cellphone");
                // Members get a uuid of "WEB-" plus the server memberId, e.g. memberId 42 gives
                // "WEB-42"; createMemberWithDeposit builds the same form.
                contacts.uuid = "WEB-" + json.getString("memberId");
                contacts.name = json.getString("name");
                // Every member found here is tagged with the single relationship 客户.
                String[] relationships = new String[1];
                relationships[0] = "客户";
                contacts.relationships = relationships;
            } catch (JSONException e) {
                contacts = null;
            }
        }
        return contacts;
    }

    /**
     * 会员创建
     *
     * @param token 后台标识
     * @param bookId 店铺id
     * @param contacts Contacts
     * @return success：会员信息 error：错误信息
     */
    public Object createMember(String token, String bookId, Contacts contacts) {
        // Delegates with a deposit of 0, so the request carries mAmount 0 and keeps the same
        // result convention: the filled-in Contacts, an error String, or null.
        return createMemberWithDeposit(token, bookId, contacts, 0);
    }

    /**
     * 储值会员创建
     *
     * @param token 后台标识
     * @param bookId 店铺id
     * @param contacts Contacts
     * @param deposit 充值金额
     * @return success：会员信息 error：错误信息
     */
    public Object createMemberWithDeposit(String token, String bookId, Contacts contacts, double deposit) {
        // The passed Contacts is changed in place: on success its uuid is set and the same object
        // is returned. Callers must test the Object with instanceof: Contacts on success, a String
        // on a non-success status, and null when a success body lacks memberId or cannot be
        // parsed.
        HttpClient params = createParams();
        params.addParam("token", token);
        params.addParam("bookId", bookId);

        params.addParam("mCellphone", contacts.phone);
        params.addParam("mRealName", contacts.name);
        params.addParam("mCardId", contacts.cardID);

        // A cardInternalID of 0 is sent as an empty string rather than "0"; every call here that
        // sends mCardInnerId follows the same rule.
        if (contacts.cardInternalID == 0) {
            params.addParam("mCardInnerId", "");
        } else {
            params.addParam("mCardInnerId", String.valueOf(contacts.cardInternalID));
        }

        // The deposit is turned into an integer count of hundredths, and rounding absorbs floating
        // error. For example, 0.1 gives 10.000000000000002, which Math.round turns into 10, and
        // 12.5 gives 1250.
        params.addParam("mAmount", (int) Math.round(deposit * 100));

        // Creation always sends a fixed 0 extra amount and an empty trade number.
        params.addParam("mExtraAmount", 0);
        params.addParam("mTradeNo", "");

        String url = ServerConfig.MEMBER_BASE_URL + "inter/terminal/memberCreate";
        response = params.request(url);

        Object object = null;
        if ("success".equals(response.getStatus())) {
            try {
                JSONObject json = new JSONObject(response.getBody());
                String uuid = "WEB-" + json.getString("memberId");
                contacts.uuid = uuid;
                object = contacts;
            } catch (JSONException e) {
                object = null;
            }
        } else {
            String errorMessage = null;
            errorMessage = response.getMessage();
            // A null or empty server message falls back to a fixed retry text, so a failure always
            // yields a non-empty String.
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = "创建失败，请重试";
            }
            object = errorMessage;
        }
        return object;
    }

    /**
     * 会员卡支付
     *
     * @param token 后台标识
     * @param bookId 店铺id
     * @param contacts 会员卡信息
     * @param tradeNo 订单号
     * @param money 支付金额
     * @param discount 折扣金额
     * @param password 备注
     * @return success：订单后会员卡余额 error：错误信息
     */
    public Object payByMemberCard(String token, String bookId, Contacts contacts, String tradeNo, int money, int discount, String password) {
        // money and discount are sent as given, with no scaling. The password argument goes out as
        // memo, while the card password comes from contacts.password as mPassword. Returns a
        // Double balance on success, otherwise an error String.
        HttpClient params = createParams();
        params.addParam("token", token);
        params.addParam("bookId", bookId);

        params.addParam("mCellphone", contacts.phone);
        params.addParam("mCardId", contacts.cardID);

        if (contacts.cardInternalID == 0) {
            params.addParam("mCardInnerId", "");
        } else {
            params.addParam("mCardInnerId", String.valueOf(contacts.cardInternalID));
        }

        params.addParam("mAmount", money);
        params.addParam("mDiscountAmount", discount);
        params.addParam("mTradeNo", tradeNo);
        params.addParam("memo", password);
        params.addParam("mPassword", contacts.password);

        String url = ServerConfig.MEMBER_BASE_URL + "inter/terminal/memberConsume";
        response = params.request(url);
        Object object = null;
        // A success status with an empty body is treated as a failure and returns the server
        // message or the fallback text.
        if ("success".equals(response.getStatus()) && !TextUtils.isEmpty(response.getBody())) {
            com.alibaba.fastjson.JSONObject json = JSON.parseObject(response.getBody());
            // getIntValue yields 0 when cardAmount is missing, and the value is scaled back by
            // 100, e.g. 1250 becomes 12.5.
            double cardAmount = json.getIntValue("cardAmount") / 100.0;
            object = cardAmount;
        } else {
            String errorMessage = response.getMessage();
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = "扣款失败，请重试";
            }
            object = errorMessage;
        }
        return object;
    }

    /**
     * 修改会员密码
     *
     * @param token 后台标识
     * @param bookId 店铺id
     * @param contacts 会员信息
     * @param oldPassword 原密码
     */
    public String updateMemberPassword(String token, String bookId, Contacts contacts, String oldPassword) {
        // contacts.password is sent as mPassword next to oldPassword as mOldPassword. The body is
        // never read: the result is empty on success and a non-empty message otherwise.
        HttpClient params = createParams();
        params.addParam("token", token);
        params.addParam("bookId", bookId);

        params.addParam("mCellphone", contacts.phone);
        params.addParam("mCardId", contacts.cardID);

        params.addParam("mPassword", contacts.password);
        params.addParam("mOldPassword", oldPassword);

        if (contacts.cardInternalID == 0) {
            params.addParam("mCardInnerId", "");
        } else {
            params.addParam("mCardInnerId", String.valueOf(contacts.cardInternalID));
        }

        String url = ServerConfig.MEMBER_BASE_URL + "inter/terminal/memberPassword";
        response = params.request(url);
        String result = null;
        if ("success".equals(response.getStatus())) {
            result = "";
        } else {
            result = response.getMessage();
            if (TextUtils.isEmpty(result)) {
                result = "更新失败，请重试";
            }
        }
        return result;
    }

    /**
     * 退款会员卡
     *
     * @param token 后台标识
     * @param bookId 店铺id
     * @param contacts 会员信息
     * @param tradeNo 订单号
     * @param payTradeNo 支付订单号
     * @param money 退款金额
     * @param password 备注
     */
    public String refundMemberCard(String token, String bookId, Contacts contacts, String tradeNo, String payTradeNo, int money, String password) {
        // Sends money unscaled as mAmount, payTradeNo as mPayTradeNo and the password argument as
        // memo. Returns an empty String on success and a non-empty message otherwise.
        HttpClient params = createParams();
        params.addParam("token", token);
        params.addParam("bookId", bookId);

        params.addParam("mCellphone", contacts.phone);
        params.addParam("mCardId", contacts.cardID);

        if (contacts.cardInternalID == 0) {
            params.addParam("mCardInnerId", "");
        } else {
            params.addParam("mCardInnerId", String.valueOf(contacts.cardInternalID));
        }

        params.addParam("mAmount", money);
        params.addParam("mTradeNo", tradeNo);
        params.addParam("mPayTradeNo", payTradeNo);
        params.addParam("memo", password);

        String url = ServerConfig.MEMBER_BASE_URL + "inter/terminal/memberRefund";
        response = params.request(url);
        String result = null;
        if ("success".equals(response.getStatus())) {
            result = "";
        } else {
            result = response.getMessage();
            if (TextUtils.isEmpty(result)) {
                result = "退款失败，请重试";
            }
        }
        return result;
    }

    /**
     * 根据手机号/卡号查询会员信息
     *
     * @param token 应用后台标识
     * @param bookId 店铺id
     * @param phone 手机号
     * @param cardId 卡号
     * @return 会员卡余额 单位：元
     */
    public double getMemberBalance(String token, String bookId, String phone, String cardId) {
        // The result is 0 both when the query fails and when the body has no numeric cardAmount,
        // so a zero balance and a failure look the same to the caller.
        double balance = 0.0d;
        // queryMember leaves its raw reply in response
        queryMember(token, bookId, phone, cardId);
        // This reads the body even when queryMember returned null, so a missing name or memberId
        // there does not stop cardAmount from being read here.
        if ("success".equals(response.getStatus())) {
            JSONObject json = null;
            try {
                json = new JSONObject(response.getBody());
                // cardAmount is divided by 100, e.g. 1250 gives 12.5. getDouble also accepts a
                // numeric string.
                balance = json.getDouble("cardAmount") / 100;
            } catch (JSONException e) {
                balance = 0;
            }
        }
        return balance;
    }

    /**
     * 会员卡充值
     *
     * @param token 应用后台标识
     * @param bookId 店铺id
     * @param contacts 会员信息
     * @param tradeNo 交易流水号
     * @param money 充值金额
     * @param extraAmount 附加金额
     * @param password 备注
     */
    public String rechargeMemberCard(String token, String bookId, Contacts contacts, String tradeNo, int money, int extraAmount, String password) {
        // Sends money and extraAmount unscaled, tradeNo as mTradeNo and the password argument as
        // memo. Returns an empty String on success or a non-empty message.
        HttpClient params = createParams();
        params.addParam("token", token);
        params.addParam("bookId", bookId);

        params.addParam("mCellphone", contacts.phone);
        params.addParam("mCardId", contacts.cardID);

        if (contacts.cardInternalID == 0) {
            params.addParam("mCardInnerId", "");
        } else {
            params.addParam("mCardInnerId", String.valueOf(contacts.cardInternalID));
        }

        params.addParam("mAmount", money);
        params.addParam("mExtraAmount", extraAmount);
        params.addParam("mTradeNo", tradeNo);
        params.addParam("memo", password);

        String url = ServerConfig.MEMBER_BASE_URL + "inter/terminal/memberRecharge";
        response = params.request(url);

        String errorMessage = null;
        if ("success".equals(response.getStatus())) {
            errorMessage = "";
        } else {
            errorMessage = response.getMessage();
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = "充值失败，请重试";
            }
        }

        return errorMessage;
    }

}
