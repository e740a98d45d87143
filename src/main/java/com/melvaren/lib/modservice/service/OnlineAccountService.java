/*
 * Answers bind-info and account-status queries on a worker thread and sends each result back as a
 * local broadcast of the request intent. For bind info it first broadcasts the ServicePrefs entry
 * if that has a bind id and merchantStatus 0. It goes to the server only when one of the two pay
 * statuses is non-zero or the cache did not qualify. A server answer is broadcast and saved only
 * when it differs from what was already sent. Account status is a single AccountStatusRequest call
 * whose result object goes on the broadcast, null on failure.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.lib.common.http.RequestConfig;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modservice.cursor.ServicePrefs;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.bean.MMRPayBindInfo;
import com.melvaren.useragent.request.AccountStatusRequest;
import com.melvaren.useragent.request.CmbcPayRequest;
import com.melvaren.useragent.result.AccountStatusResult;

/**
 * 查询账号信息服务
 */
public class OnlineAccountService extends IntentService {

    private static final String ACTION_QUERY_ACCOUNT_STATUS = "action.queryAccountStatus";
    private static final String ACTION_QUERY_BIND_INFO = "action.queryBindInfo";

    public OnlineAccountService() {
        super("OnlineAccountService");
    }

    /**
     * 查询用户绑定数据
     *
     * @param context 上下文对象
     */
    public static void queryBindInfo(Context context) {
        Intent intent = new Intent(context, OnlineAccountService.class);
        intent.setAction(ACTION_QUERY_BIND_INFO);
        context.startService(intent);
    }

    /**
     * One request can produce two broadcasts, the cached one and then a changed server one, and
     * both have extra.result true.
     */
    private void handleBindInfo(Intent intent) {
        boolean ret = false;
        String resultDesc = "";
        UserManager manager = UserManager.getInstance(this);
        AccountBookAgent agent = manager.getCurrentSession();
        do {
            if (agent == null) {
                resultDesc = "请先登录示例账号";
                break;
            }

            String token = agent.getUserInfo().getToken();
            String userId = agent.getUserInfo().getUserId();
            String bookId = agent.getCurrentBookId();

            // 优化请求方案,先返回本地,然后再请求服务器
            boolean local;
            MMRPayBindInfo cacheInfo = ServicePrefs.getPayBindInfo(this, userId, bookId);
            if (!TextUtils.isEmpty(cacheInfo.bindId) && cacheInfo.merchantStatus == 0) {
                intent.putExtra("extra.result", true);
                intent.putExtra("extra.bindInfo", cacheInfo);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                // 微信和支付宝状态都为0时不再请求服务器
                if (cacheInfo.weChatPayStatus == 0 && cacheInfo.aliPayStatus == 0) {
                    return;
                }
                // local records that a success broadcast has already gone out, so later failures
                // return quietly instead of following a success with a failure.
                local = true;
            } else {
                local = false;
            }

            // 检查网络是否可用
            if (!NetworkUtils.isNetworkAvailable(this)) {
                // 已经返回过本地数据
                if (local) {
                    return;
                }
                resultDesc = "请打开网络";
                break;
            }

            CmbcPayRequest request = new CmbcPayRequest();

            MMRPayBindInfo bindInfo = request.queryPayBind(token, bookId, userId);
            if (bindInfo == null) {
                // 已经返回过本地数据
                if (local) {
                    return;
                }
                // A null server answer with no cached data is reported as failure with an empty
                // description.
                resultDesc = "";
                break;
            }

            // 与本地数据一致时不再通知
            if (local && bindInfo.bindId.equals(cacheInfo.bindId) && bindInfo.merchantStatus == cacheInfo.merchantStatus && bindInfo.weChatPayStatus == cacheInfo.weChatPayStatus && bindInfo.aliPayStatus == cacheInfo.aliPayStatus) {
                return;
            }

            ret = true;
            // 保存数据到本地
            intent.putExtra("extra.bindInfo", bindInfo);
            // The data is saved under the same userId and bookId key that
            // MsSettleService.resolveBindId reads.
            ServicePrefs.savePayBindInfo(this, userId, bookId, bindInfo);
            resultDesc = "";

        } while (false);

        // This is reached with ret false when there is no session, no network without cached data,
        // or a null server answer without cached data.
        intent.putExtra("extra.result", ret);
        intent.putExtra("extra.resultDesc", resultDesc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * 查询账号状态
     *
     * @param intent 意图
     */
    private void handleAccountStatus(Intent intent) {
        // With no session nothing is requested, and the broadcast carries a null result with an
        // empty description.
        AccountStatusResult result = null;
        String resultDesc = "";
        UserManager manager = UserManager.getInstance(this);
        AccountBookAgent agent = manager.getCurrentSession();
        if (agent != null) {
            String token = agent.getUserInfo().getToken();
            String bookId = agent.getCurrentBookId();

            AccountStatusRequest request = new AccountStatusRequest();

            result = request.queryAccountStatus(token, bookId);
            if (result == null) {
                RequestConfig config = request.getRequestConfig();
                String errorMessage = config.getMessage();
                resultDesc = TextUtils.isEmpty(errorMessage) ? "查询支付通道状态失败" : errorMessage;
            }

        }
        intent.putExtra("extra.result", result);
        intent.putExtra("extra.resultDesc", resultDesc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // No static starter is shown for ACTION_QUERY_ACCOUNT_STATUS, so that intent has to be
        // built with this action string.
        if (ACTION_QUERY_ACCOUNT_STATUS.equals(action)) {
            handleAccountStatus(intent);
        } else if (ACTION_QUERY_BIND_INFO.equals(action)) {
            handleBindInfo(intent);
        }
    }

}
