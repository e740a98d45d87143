/*
 * Takes payments by scanned code, creates payment QR codes, polls payment results and issues
 * refunds, each on the IntentService worker thread, one intent at a time. The static starters put
 * an action and extras into an Intent and start the service. onStart runs first on the main thread
 * and sets or clears the querying flag, then onHandleIntent sends the intent by action to a
 * handler. Each handler checks the session and inputs, gets a bind id through resolveBindId and
 * calls CmbcPayRequest. It then sends the same Intent back through LocalBroadcastManager with
 * extra.result and extra.resultDesc added. A stop or any start that is not a result query clears
 * querying and interrupts the thread of the last query, so that query's pending result is dropped.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.melvaren.lib.common.http.RequestConfig;
import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modservice.cursor.ServicePrefs;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.bean.MMRPayBindInfo;
import com.melvaren.useragent.request.CmbcPayRequest;
import com.melvaren.useragent.result.PayResult;
import com.melvaren.useragent.result.RefundResult;

import java.util.Locale;

/**
 * 扫码收款、二维码收款及退款服务
 */
public class MsSettleService extends IntentService {

    /**
     * onHandleIntent has no branch for this action, so all of its effect comes from onStart
     * clearing querying and interrupting queryThread.
     */
    private static final String ACTION_STOP_WAITING = "action.stopQueryResult";
    private static final String ACTION_QR_CODE_PAY = "action.qrCodePay";
    private static final String ACTION_SCAN_PAY = "action.scanPay";
    private static final String ACTION_PAY_RESULT = "action.getPayResult";
    private static final String ACTION_REFUND = "action.refund";

    /**
     * Written on the main thread in onStart and read by the worker thread in handleQueryResult,
     * hence volatile. It is true only while the newest start was a result query.
     */
    private volatile boolean querying = false;
    /**
     * The worker thread that last ran handleQueryResult, kept so a later non-query start can
     * interrupt it; it stays set after the query ends.
     */
    private Thread queryThread = null;

    public MsSettleService() {
        super("MsSettleService");
    }

    /**
     * 停止正在等待的动作
     *
     * @param context 上下文对象
     */
    public static void stopQuery(Context context) {
        // The stop intent only has to reach onStart, because onHandleIntent ignores its action and
        // sends no broadcast for it.
        Intent intent = new Intent(context, MsSettleService.class);
        intent.setAction(ACTION_STOP_WAITING);
        context.startService(intent);
    }

    /**
     * 启动二位码支付
     *
     * @param context        上下文对象
     * @param tradeType      交易方式
     * @param manifestId     流水号
     * @param receivedAmount 收款金额
     */
    public static void startQrCodePay(Context context, int tradeType, String manifestId, double receivedAmount) {
        // These extra keys must match the ones read in handleQrCodePay. The same Intent, with
        // these extras still in it, is the one broadcast back.
        Intent intent = new Intent(context, MsSettleService.class);
        intent.putExtra("extra.TradeType", tradeType);
        intent.putExtra("extra.manifestId", manifestId);
        intent.putExtra("extra.amount", receivedAmount);
        intent.setAction(ACTION_QR_CODE_PAY);
        context.startService(intent);
    }

    /**
     * 启动扫码支付
     *
     * @param context        上下文对象
     * @param tradeType      交易方式
     * @param manifestId     流水号
     * @param receivedAmount 收款金额
     * @param qrCode         二维码
     */
    public static void startScanPay(Context context, int tradeType, String manifestId, double receivedAmount, String qrCode) {
        // In handleScanPay, tradeType 1 selects "API_WXSCAN" and any other value selects
        // "API_ZFBSCAN". The value -1 is the read default and is rejected there as missing.
        Intent intent = new Intent(context, MsSettleService.class);
        intent.putExtra("extra.TradeType", tradeType);
        intent.putExtra("extra.manifestId", manifestId);
        intent.putExtra("extra.amount", receivedAmount);
        intent.putExtra("extra.qrCode", qrCode);
        intent.setAction(ACTION_SCAN_PAY);
        context.startService(intent);
    }

    /**
     * 查询支付结果
     *
     * @param context    上下文对象
     * @param manifestId 流水号
     */
    public static void queryPayResult(Context context, String manifestId) {
        // onStart sets querying before this intent waits in the queue, so a stop or any other
        // action sent later cancels the poll.
        Intent intent = new Intent(context, MsSettleService.class);
        intent.putExtra("extra.manifestId", manifestId);
        intent.setAction(ACTION_PAY_RESULT);
        context.startService(intent);
    }

    /**
     * 启动退款
     *
     * @param context          上下文对象
     * @param orderManifestId  订单流水号
     * @param returnManifestId 退货单流水号
     * @param amount           退款金额
     */
    public static void refundOrder(Context context, String orderManifestId, String returnManifestId, double amount) {
        // The third-party id is passed as an empty string, so handleRefund uses
        // bookId-orderManifestId as the refund order number.
        refundOrderWithReturn(context, orderManifestId, "", returnManifestId, amount);
    }

    /**
     * 启动退款
     *
     * @param context            上下文对象
     * @param orderManifestId    订单流水号
     * @param thirdPartManifesId 退款订单流水号
     * @param returnManifestId   退货单流水号
     * @param amount             退款金额
     */
    public static void refundOrderWithReturn(Context context, String orderManifestId, String thirdPartManifesId,
                                             String returnManifestId, double amount) {
        // extra.manifestId holds the order's manifest id here, the same key that the payment
        // starters use for the payment's own manifest id.
        Intent intent = new Intent(context, MsSettleService.class);
        intent.putExtra("extra.manifestId", orderManifestId);
        intent.putExtra("extra.thirdPartOrderId", thirdPartManifesId);
        intent.putExtra("extra.returnManifestId", returnManifestId);
        intent.putExtra("extra.amount", amount);
        intent.setAction(ACTION_REFUND);
        context.startService(intent);
    }

    /**
     * 进行扫码支付
     *
     * @param intent 意图
     */
    private void handleScanPay(Intent intent) {

        // The do { } while (false) block lets each check break out to the single broadcast at the
        // end, with ret and resultDesc already set.
        boolean ret = false;
        String resultDesc;

        do {

            // 检查网络是否可用
            if (!NetworkUtils.isNetworkAvailable(this)) {
                resultDesc = "请打开网络";
                break;
            }

            // 用户是否登录
            AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
            if (agent == null) {
                resultDesc = "请先登录示例账号";
                break;
            }

            String token = agent.getUserInfo().getToken();
            String userId = agent.getUserInfo().getUserId();
            String bookId = agent.getCurrentBookId();

            String qrCode = intent.getStringExtra("extra.qrCode");
            String manifestId = intent.getStringExtra("extra.manifestId");
            double amount = intent.getDoubleExtra("extra.amount", 0);
            // -1 is returned when the extra is absent, and the check below treats it as missing.
            int tradeType = intent.getIntExtra("extra.TradeType", -1);

            if (TextUtils.isEmpty(qrCode) || TextUtils.isEmpty(manifestId) || tradeType == -1) {
                resultDesc = "参数不完整";
                break;
            }

            // Amounts below one cent are rejected, and that includes the 0 default when
            // extra.amount is absent.
            if (amount < 0.01) {
                resultDesc = "收款金额不正确";
                break;
            }

            CmbcPayRequest request = new CmbcPayRequest();

            // 获取绑定id
            String bindId = resolveBindId(token, userId, bookId, request);

            // The server-side order number is bookId-manifestId, so book 12 with manifest 345
            // gives "12-345". handleQueryResult and handleRefund rebuild the same string to find
            // this payment.
            String thirdPartManifest = bookId + "-" + manifestId;

            /* 发起扫码支付请求 */
            PayResult payResult = null;
            // With no bind id no request is sent. payResult stays null, and the failure path below
            // reports it.
            if (!TextUtils.isEmpty(bindId)) {
                String method = tradeType == 1 ? "API_WXSCAN" : "API_ZFBSCAN";
                payResult = request.scanPay(token, bindId, method, amount, thirdPartManifest, manifestId, qrCode);
            }

            // 查询支付结果,一秒钟查一次,最多查30次
            int queryCount = 1;
            // The first "wait" comes from scanPay itself. Each pass sleeps 1 s and then queries
            // again, so queryCount runs from 1 to 30 over 30 queries. On the pass where queryCount
            // is 31, the loop sets payResult to null and stops, about 31 s after the request.
            while (payResult != null && "wait".equalsIgnoreCase(payResult.getPayStatus())) {
                try {
                    // An interrupt, which onStart sends to queryThread for any start that is not a
                    // query, only cuts this sleep short, and polling goes on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.d("MsSettleService", "thread sleep exception");
                }
                if (queryCount > 30) {
                    payResult = null;
                    break;
                }
                payResult = request.queryPayResult(token, bindId, thirdPartManifest);
                queryCount++;
            }

            if (payResult == null) {
                // The last server message kept in the request's config is preferred over the
                // generic text. queryCount is added to the broadcast so receivers can see how long
                // it polled.
                String error = request.getRequestConfig().getMessage();
                intent.putExtra("extra.queryCount", queryCount);
                resultDesc = TextUtils.isEmpty(error) ? "网络错误,请重试" : error;
                ErrorReporter.reportMessage(String.format(Locale.CHINA, "扫码支付失败，重试%d次，服务器返回%s", queryCount, resultDesc));
                break;
            }

            // The status is compared ignoring case here, but the switch below matches it exactly.
            if ("success".equalsIgnoreCase(payResult.getPayStatus())) {
                ret = true;
                resultDesc = "收款成功";
                break;
            }

            // 检查状态
            switch (payResult.getPayStatus()) {
                case "error":
                    resultDesc = "收款出错了";
                    ErrorReporter.reportMessage(String.format(Locale.CHINA, "扫码支付失败，重试%d次，服务器返回%s", queryCount, resultDesc));
                    break;
                case "fail_code_expire":
                    resultDesc = "二维码已过期";
                    ErrorReporter.reportMessage(String.format(Locale.CHINA, "扫码支付失败，重试%d次，服务器返回%s", queryCount, resultDesc));
                    break;
                case "fail":
                    resultDesc = "收款失败,请重试";
                    ErrorReporter.reportMessage(String.format(Locale.CHINA, "扫码支付失败，重试%d次，服务器返回%s", queryCount, resultDesc));
                    break;
                case "fail_no_money":
                    resultDesc = "对方余额不足";
                    ErrorReporter.reportMessage(String.format(Locale.CHINA, "扫码支付失败，重试%d次，服务器返回%s", queryCount, resultDesc));
                    break;
                case "fail_code_invalid":
                    resultDesc = "二维码无效";
                    ErrorReporter.reportMessage(String.format(Locale.CHINA, "扫码支付失败，重试%d次，服务器返回%s", queryCount, resultDesc));
                    break;
                case "fail_code_pay_twice":
                    resultDesc = "重复支付了";
                    ErrorReporter.reportMessage(String.format(Locale.CHINA, "扫码支付失败，重试%d次，服务器返回%s", queryCount, resultDesc));
                    break;
                default:
                    // For a status the switch does not know, the config message is shown only when
                    // the config code is not "success". Otherwise a generic try-later text is
                    // used.
                    RequestConfig config = request.getRequestConfig();
                    String message;
                    if (!"success".equals(config.getCode())) {
                        message = config.getMessage();
                    } else {
                        message = null;
                    }
                    resultDesc = TextUtils.isEmpty(message) ? "收款异常,请稍候再试" : message;
                    ErrorReporter.reportMessage(String.format(Locale.CHINA, "扫码支付失败，重试%d次，服务器返回%s", queryCount, resultDesc));
                    break;
            }

        } while (false);

        // The request intent itself is rebroadcast, so receivers get back the action and every
        // input extra along with the outcome.
        intent.putExtra("extra.result", ret);
        intent.putExtra("extra.resultDesc", resultDesc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * 获取qr码
     *
     * @param intent 意图
     */
    private void handleQrCodePay(Intent intent) {

        boolean ret = false;
        // resultDesc starts empty, so a successful QR request is broadcast with an empty
        // description.
        String resultDesc = "";

        do {

            // 检查网络是否可用
            if (!NetworkUtils.isNetworkAvailable(this)) {
                resultDesc = "请打开网络";
                break;
            }

            // 用户是否登录
            AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
            if (agent == null) {
                resultDesc = "请先登录示例账号";
                break;
            }

            String token = agent.getUserInfo().getToken();
            String userId = agent.getUserInfo().getUserId();
            String bookId = agent.getCurrentBookId();

            String manifestId = intent.getStringExtra("extra.manifestId");
            double amount = intent.getDoubleExtra("extra.amount", 0);
            int tradeType = intent.getIntExtra("extra.TradeType", -1);

            // Only the amount is checked before the request.
            if (amount < 0.01) {
                resultDesc = "收款金额不正确";
                break;
            }

            CmbcPayRequest request = new CmbcPayRequest();

            // 获取bindId
            String bindId = resolveBindId(token, userId, bookId, request);

            String thirdPartManifest = bookId + "-" + manifestId;

            // The same bookId-manifestId string fills both order-number arguments. tradeType 1
            // picks "API_WXQRCODE" and any other value picks "API_ZFBQRCODE".
            String encodedCode = request.qrPay(token, bindId, tradeType == 1 ? "API_WXQRCODE" : "API_ZFBQRCODE", amount, thirdPartManifest, thirdPartManifest);
            // An empty code is the only failure signal, and the config message becomes the
            // description as it is.
            if (TextUtils.isEmpty(encodedCode)) {
                RequestConfig config = request.getRequestConfig();
                resultDesc = config.getMessage();
                break;
            }

            ret = true;
            // The code content goes back under extra.qrCode, the same key that the scan-pay intent
            // uses for its input code.
            intent.putExtra("extra.qrCode", encodedCode);

        } while (false);

        intent.putExtra("extra.result", ret);
        intent.putExtra("extra.resultDesc", resultDesc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * 查询支付结果
     *
     * @param intent 意图
     */
    private void handleQueryResult(Intent intent) {

        // The structure mirrors handleScanPay, but this poll has no attempt limit and ends only by
        // status, null result, stop or interrupt.
        boolean ret = false;
        String resultDesc = "";

        do {

            // 检查网络是否可用
            if (!NetworkUtils.isNetworkAvailable(this)) {
                resultDesc = "请打开网络";
                break;
            }

            // 用户是否登录
            AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
            if (agent == null) {
                resultDesc = "请先登录示例账号";
                break;
            }

            String token = agent.getUserInfo().getToken();
            String userId = agent.getUserInfo().getUserId();
            String bookId = agent.getCurrentBookId();

            String manifestId = intent.getStringExtra("extra.manifestId");
            if (TextUtils.isEmpty(manifestId)) {
                resultDesc = "参数不完整";
                break;
            }

            CmbcPayRequest request = new CmbcPayRequest();

            String bindId = resolveBindId(token, userId, bookId, request);

            String thirdPartManifest = bookId + "-" + manifestId;

            // 查询间隔从6秒逐次缩短,最短1秒
            long wait = 6000;
            PayResult payResult;
            // The first query runs at once, and a sleep follows every query, including the one
            // whose status ends the loop. So the outcome is broadcast one interval after it was
            // fetched.
            do {
                payResult = request.queryPayResult(token, bindId, thirdPartManifest);
                try {
                    Thread.sleep(wait);
                    wait -= 1500;
                    if (wait < 1000) {
                        wait = 1000;
                    }
                } catch (InterruptedException e) {
                    // onStart clears querying before it interrupts, so after this break the final
                    // check normally drops the broadcast.
                    break;
                }
            } while (querying && (payResult != null && "wait".equalsIgnoreCase(payResult.getPayStatus())));

            if (payResult == null) {
                RequestConfig config = request.getRequestConfig();
                resultDesc = config.getMessage();
                if (TextUtils.isEmpty(resultDesc)) {
                    resultDesc = "网络错误,请重试";
                }
                break;
            }

            if ("success".equalsIgnoreCase(payResult.getPayStatus())) {
                ret = true;
                resultDesc = "收款成功";
                break;
            }

            // 检查状态
            switch (payResult.getPayStatus()) {
                case "fail":
                    resultDesc = "收款失败,请重试";
                    break;
                case "fail_no_money":
                    resultDesc = "对方余额不足";
                    break;
                case "fail_code_expire":
                    resultDesc = "二维码已过期";
                    break;
                case "fail_code_invalid":
                    resultDesc = "二维码无效";
                    break;
                case "error":
                    resultDesc = "收款出错了";
                    break;
                case "fail_code_pay_twice":
                    resultDesc = "重复支付了";
                    break;
                default:
                    // An unknown status uses the config message only when the config code is not
                    // "success". Otherwise a generic try-later text is used.
                    RequestConfig config = request.getRequestConfig();
                    String message;
                    if (!"success".equals(config.getCode())) {
                        message = config.getMessage();
                    } else {
                        message = null;
                    }
                    resultDesc = TextUtils.isEmpty(message) ? "收款异常,请稍候再试" : message;
                    break;
            }

        } while (false);

        // No broadcast is made if a stop or other action cleared querying. Thread.interrupted()
        // also clears an interrupt that came after the last sleep; when querying is false it is
        // not reached, and onHandleIntent clears the flag before the next query.
        if (querying && !Thread.interrupted()) {
            intent.putExtra("extra.result", ret);
            intent.putExtra("extra.resultDesc", resultDesc);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * 处理退款请求
     *
     * @param intent 意图
     */
    private void handleRefund(Intent intent) {

        // Unlike the payment handlers, this one makes no network check before the request.
        boolean ret = false;
        String errorMessage;

        UserManager manager = UserManager.getInstance(this);
        AccountBookAgent agent = manager.getCurrentSession();

        do {
            if (agent == null) {
                errorMessage = "请先登录示例账号";
                break;
            }

            String token = agent.getUserInfo().getToken();
            String userId = agent.getUserInfo().getUserId();
            String bookId = agent.getCurrentBookId();

            String manifestId = intent.getStringExtra("extra.manifestId");
            // This is empty when the refund was started through refundOrder.
            String thirdPartManifest = intent.getStringExtra("extra.thirdPartOrderId");
            String returnManifestId = intent.getStringExtra("extra.returnManifestId");

            double amount = intent.getDoubleExtra("extra.amount", 0);
            if (TextUtils.isEmpty(manifestId) || TextUtils.isEmpty(returnManifestId)) {
                errorMessage = "参数不完整";
                break;
            }

            if (amount < 0.01) {
                errorMessage = "退款金额不正确";
                break;
            }

            CmbcPayRequest request = new CmbcPayRequest();

            // 获取bindId
            String bindId = resolveBindId(token, userId, bookId, request);

            // When no third-party id was given, the refund falls back to bookId-manifestId, the
            // order number built when the payment was made.
            String newManifestId = bookId + "-" + manifestId;
            if (TextUtils.isEmpty(thirdPartManifest)) {
                thirdPartManifest = newManifestId;
            }

            // The return manifest id goes into the refund description with the "退款-" prefix.
            RefundResult result = request.refund(token, bindId, amount, thirdPartManifest, "退款-" + returnManifestId);

            // 等待2分钟,查询结果
            int queryCount = 120;
            while (queryCount > 0 && (result != null && "wait".equalsIgnoreCase(result.getRefundStatus()))) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.d("MsSettleService", "thread sleep exception");
                }
                result = request.queryRefundResult(token, bindId, thirdPartManifest);
                queryCount--;
            }

            if (result == null) {
                errorMessage = request.getRequestConfig().getMessage();
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = "网络错误,请重试";
                }
                break;
            }

            if ("success".equalsIgnoreCase(result.getRefundStatus())) {
                ret = true;
                errorMessage = "退款成功";
                break;
            }

            // 检查状态
            switch (result.getRefundStatus()) {
                case "fail":
                    errorMessage = "退款失败";
                    break;
                case "error":
                    errorMessage = "退款出错了";
                    break;
                default:
                    // The config message is used only when the config code is not "success".
                    // Otherwise a generic refund try-later text is used.
                    RequestConfig config = request.getRequestConfig();
                    String message;
                    if (!"success".equals(config.getCode())) {
                        message = config.getMessage();
                    } else {
                        message = null;
                    }
                    errorMessage = TextUtils.isEmpty(message) ? "退款异常,请稍候再试" : message;
                    break;
            }

        } while (false);

        // The original intent is broadcast with the outcome, even when no user was logged in.
        intent.putExtra("extra.result", ret);
        intent.putExtra("extra.resultDesc", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Any action other than the four handled here, including the stop action, does nothing on
        // the worker thread.
        String action = intent.getAction();

        if (ACTION_QR_CODE_PAY.equals(action)) {
            handleQrCodePay(intent);
        } else if (ACTION_SCAN_PAY.equals(action)) {
            handleScanPay(intent);
        } else if (ACTION_PAY_RESULT.equals(action)) {
            // Recorded before handling starts, so onStart on the main thread can interrupt this
            // thread's sleep. onStart also interrupts it for a stop or other action that comes
            // after an earlier query has ended, so that stale interrupt is cleared here first.
            queryThread = Thread.currentThread();
            Thread.interrupted();
            handleQueryResult(intent);
        } else if (ACTION_REFUND.equals(action)) {
            handleRefund(intent);
        }

    }

    @Override
    public void onStart(Intent intent, int startId) {
        // onStart runs on the main thread as each start arrives, before the intent waits in the
        // queue. So querying reflects the newest start even while an older intent is still being
        // handled.
        String action = intent.getAction();
        if (ACTION_PAY_RESULT.equals(action)) {
            // A new query start sets querying again, so a query that is still running keeps its
            // broadcast too.
            querying = true;
        } else {
            querying = false;
            if (queryThread != null) {
                queryThread.interrupt();
            }
        }
        // super.onStart is what queues the intent for onHandleIntent, so it is called for every
        // action, the stop action included.
        super.onStart(intent, startId);
    }

    /**
     * Prefers the bind id cached in ServicePrefs and asks the server only when that is empty. If
     * the server returns null, the empty cached value is returned. The server answer is not
     * written back here; OnlineAccountService.handleBindInfo saves it under the same userId and
     * bookId.
     */
    private String resolveBindId(String token, String userId, String bookId, CmbcPayRequest request) {
        MMRPayBindInfo bindInfo = ServicePrefs.getPayBindInfo(this, userId, bookId);
        String bindId = bindInfo.bindId;
        if (TextUtils.isEmpty(bindId)) {
            bindInfo = request.queryPayBind(token, bookId, userId);
            if (bindInfo != null) {
                bindId = bindInfo.bindId;
            }
        }
        return bindId;
    }
}
