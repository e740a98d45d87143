/*
 * Runs WeChat payment requests for the current logged-in book on the IntentService worker thread:
 * binding a merchant account, collecting a payment from a scanned code, and refunding a payment.
 * Each request arrives as an intent whose action picks the handler. The handler reads its inputs
 * from extras and calls PayRequest with a remote account id built from the book id and the book's
 * WeChat pay account UUID. It then turns the outcome into a boolean and a message. The result goes
 * back into the same intent under "extra.result" and "extra.resultDesc" and is sent as a local
 * broadcast, so listeners register for the request's own action. Binding also stores the account
 * locally under the book's write lock.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.melvaren.lib.common.http.RequestConfig;
import com.melvaren.lib.modcore.AccountService;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.request.PayRequest;
import com.melvaren.useragent.result.PayResult;
import com.melvaren.useragent.result.RefundResult;

/**
 * 描述：微信接入
 */
public class WxSettleService extends IntentService {

    /**
     * Set by the first start command this instance handles and never cleared in this class;
     * onStart uses it to let only that first command through.
     */
    private boolean started = false;

    public WxSettleService() {
        super("WxSettleService");
    }

    /**
     * While this instance lives, only the first start command is queued for onHandleIntent. Any
     * later command calls stopSelf with its own start id and is dropped, so it gets no result
     * broadcast.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (started) {
            stopSelf(startId);
        } else {
            started = true;
            super.onStart(intent, startId);
        }
    }

    /**
     * Runs on the worker thread. An action other than the three below is ignored and gets no
     * broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("action.bindWx".equals(action)) {
            bindWxAccount(intent);
        } else if ("action.wxPay".equals(action)) {
            handleWxPay(intent);
        } else if ("action.wxRefund".equals(action)) {
            handleWxRefund(intent);
        }
    }


    /**
     * Binds the merchant id to the remote account and, on success, adds the named account locally.
     * No session, an empty account name or merchant id, or a failed remote call each leave the
     * result false with a message. A successful bind leaves the message empty.
     */
    private void bindWxAccount(Intent intent) {
        boolean result = false;
        String resultDesc = "";
        AccountBookAgent bookAgent = UserManager.getInstance(this).getCurrentSession();
        if (bookAgent != null) {
            String token = bookAgent.getUserInfo().getToken();
            String bookId = bookAgent.getCurrentBookId();
            String accountName = intent.getStringExtra("extra.accountName");
            String mchId = intent.getStringExtra("extra.mchId");
            if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(mchId)) {
                resultDesc = "您填写的信息不完整,请补充后重试";
            } else {
                ServiceManager serviceManager = bookAgent.getCurrentServiceManager();
                AccountService accountService = serviceManager.getAccountService();
                ManifestService manifestService = serviceManager.getManifestService();
                String accountExternalId = manifestService.getWeiXinPayAccountUuid();
                PayRequest payRequest = new PayRequest();
                // The remote account id joins the book id and the WeChat pay account UUID with an
                // underscore, e.g. book "b1" and UUID "u1" give "b1_u1"; the pay and refund
                // handlers build it the same way.
                result = payRequest.bindWeixinAccount(token, bookId + "_" + accountExternalId, mchId);
                if (result) {
                    try {
                        // The local insert and the book sync run under the write lock, which
                        // finally releases even if either throws. The sync runs whether or not the
                        // insert succeeded.
                        bookAgent.lockWrite();
                        result = accountService.insertWeixinAccount(accountName);
                        if (!result) {
                            resultDesc = "保存微信账户失败";
                        }
                        bookAgent.syncCurrentBook();
                    } finally {
                        bookAgent.unlockWrite();
                    }
                } else {
                    // A failed bind shows the server message from the request's config, or a fixed
                    // retry text when that message is empty.
                    resultDesc = payRequest.getRequestConfig().getMessage();
                    if (TextUtils.isEmpty(resultDesc)) {
                        resultDesc = "绑定失败,请重试";
                    }
                }
            }
        } else {
            resultDesc = "请先登录示例商户账号";
        }
        intent.putExtra("extra.result", result);
        intent.putExtra("extra.resultDesc", resultDesc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Collects a payment by authorization code and waits for its final status. Rejects a missing
     * code or manifest id and any amount under 0.01. A missing amount extra reads as 0 and is
     * rejected, and so is 0.005.
     */
    private void handleWxPay(Intent intent) {
        boolean result = false;
        String resultDesc;
        AccountBookAgent bookAgent = UserManager.getInstance(this).getCurrentSession();
        if (bookAgent != null) {
            String token = bookAgent.getUserInfo().getToken();
            String bookId = bookAgent.getCurrentBookId();
            String qrCode = intent.getStringExtra("extra.qrCode");
            String manifestId = intent.getStringExtra("extra.manifestId");
            double payAmount = intent.getDoubleExtra("extra.amount", 0);
            if (TextUtils.isEmpty(qrCode) || TextUtils.isEmpty(manifestId)) {
                resultDesc = "参数不完整";
            } else if (payAmount < 0.01) {
                resultDesc = "收款金额不正确";
            } else {
                ServiceManager serviceManager = bookAgent.getCurrentServiceManager();
                ManifestService manifestService = serviceManager.getManifestService();
                String accountExternalId = manifestService.getWeiXinPayAccountUuid();
                String accountId = bookId + "_" + accountExternalId;
                String bookName = serviceManager.getBookInfoService().getBookInfo().getBookName();

                PayRequest payRequest = new PayRequest();
                PayResult payResult = payRequest.payByAuthCode(
                        token, accountId, qrCode, manifestId, payAmount, bookName);

                // The trade number comes from the first answer only and is reused for every status
                // query.
                String tradeNo = payResult == null ? "" : payResult.getTradeNo();
                // Polls once per second for as long as each answer says "wait" in any letter case.
                // The loop ends when a query returns null or another status. An interrupted sleep
                // is only logged, and polling goes on.
                while (payResult != null && "wait".equalsIgnoreCase(payResult.getPayStatus())) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.d("WxSettleService", "thread sleep exception");
                    }
                    payResult = payRequest.queryPayOrder(token, accountId, tradeNo, manifestId);
                }

                // Null means no usable answer. The request config message is shown, or a network
                // error text when that message is empty.
                if (payResult == null) {
                    resultDesc = payRequest.getRequestConfig().getMessage();
                    if (TextUtils.isEmpty(resultDesc)) {
                        resultDesc = "网络错误,请重试";
                    }
                } else {
                    String payStatus = payResult.getPayStatus();
                    if ("success".equalsIgnoreCase(payStatus)) {
                        result = true;
                        resultDesc = "收款成功";
                    } else {
                        // The status is mapped first to a code and then the code to a message.
                        // Unlike the success check above, these case labels match only the exact
                        // lower-case strings. E.g. "fail_no_money" gives code 1 and the
                        // insufficient-balance text.
                        int failType;
                        switch (payStatus) {
                            case "fail":
                                failType = 0;
                                break;
                            case "fail_no_money":
                                failType = 1;
                                break;
                            case "error":
                                failType = 4;
                                break;
                            case "fail_code_expire":
                                failType = 2;
                                break;
                            case "fail_code_invalid":
                                failType = 3;
                                break;
                            default:
                                failType = -1;
                        }
                        switch (failType) {
                            case 0:
                                resultDesc = "收款失败,请重试";
                                break;
                            case 1:
                                resultDesc = "对方余额不足";
                                break;
                            case 4:
                                resultDesc = "收款出错了";
                                break;
                            case 2:
                                resultDesc = "二维码已过期";
                                break;
                            case 3:
                                resultDesc = "二维码无效";
                                break;
                            default:
                                // An unlisted status shows the request config message when the
                                // config status is not "success". Otherwise, or when that message
                                // is empty, a generic try-later text is used.
                                RequestConfig requestConfig = payRequest.getRequestConfig();
                                if (!"success".equals(requestConfig.getStatus())) {
                                    resultDesc = requestConfig.getMessage();
                                } else {
                                    resultDesc = null;
                                }
                                if (TextUtils.isEmpty(resultDesc)) {
                                    resultDesc = "收款异常,请稍候再试";
                                }
                        }
                    }
                }
            }
        } else {
            resultDesc = "请先登录示例商户账号";
        }
        intent.putExtra("extra.result", result);
        intent.putExtra("extra.resultDesc", resultDesc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Refunds an earlier payment in a single call, with no polling. Needs a trade number, a
     * manifest id and a return manifest id, and the same 0.01 minimum amount as payment.
     */
    private void handleWxRefund(Intent intent) {
        boolean result = false;
        String resultDesc;
        AccountBookAgent bookAgent = UserManager.getInstance(this).getCurrentSession();
        if (bookAgent != null) {
            String token = bookAgent.getUserInfo().getToken();
            String bookId = bookAgent.getCurrentBookId();
            String transNO = intent.getStringExtra("extra.transNO");
            String manifestId = intent.getStringExtra("extra.manifestId");
            String returnManifestId = intent.getStringExtra("extra.returnManifestId");
            double payAmount = intent.getDoubleExtra("extra.amount", 0);
            if (TextUtils.isEmpty(transNO) || TextUtils.isEmpty(manifestId)
                    || TextUtils.isEmpty(returnManifestId)) {
                resultDesc = "参数不完整";
            } else if (payAmount < 0.01) {
                resultDesc = "退款金额不正确";
            } else {
                ServiceManager serviceManager = bookAgent.getCurrentServiceManager();
                ManifestService manifestService = serviceManager.getManifestService();
                String accountExternalId = manifestService.getWeiXinPayAccountUuid();
                String accountId = bookId + "_" + accountExternalId;

                PayRequest payRequest = new PayRequest();
                RefundResult refundResult = payRequest.refund(token, accountId,
                        transNO, manifestId, returnManifestId, payAmount);

                if (refundResult == null) {
                    resultDesc = payRequest.getRequestConfig().getMessage();
                    if (TextUtils.isEmpty(resultDesc)) {
                        resultDesc = "网络错误,请重试";
                    }
                } else {
                    String refundStatus = refundResult.getRefundStatus();
                    if ("success".equalsIgnoreCase(refundStatus)) {
                        result = true;
                        resultDesc = "退款成功";
                    } else {
                        int failType;
                        // Only "fail" and "error" have their own messages; any other non-success
                        // status goes through the same config-message fallback as payments.
                        switch (refundStatus) {
                            case "fail":
                                failType = 0;
                                break;
                            case "error":
                                failType = 1;
                                break;
                            default:
                                failType = -1;
                        }
                        switch (failType) {
                            case 0:
                                resultDesc = "退款失败";
                                break;
                            case 1:
                                resultDesc = "退款出错了";
                                break;
                            default:
                                RequestConfig requestConfig = payRequest.getRequestConfig();
                                if (!"success".equals(requestConfig.getStatus())) {
                                    resultDesc = requestConfig.getMessage();
                                } else {
                                    resultDesc = null;
                                }
                                if (TextUtils.isEmpty(resultDesc)) {
                                    resultDesc = "退款异常,请稍候再试";
                                }
                        }
                    }
                }
            }
        } else {
            resultDesc = "请先登录示例商户账号";
        }
        intent.putExtra("extra.result", result);
        intent.putExtra("extra.resultDesc", resultDesc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
