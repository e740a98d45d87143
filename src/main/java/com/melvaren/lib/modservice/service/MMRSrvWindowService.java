/*
 * Looks up the service windows of the logged-in account on the IntentService worker thread and
 * broadcasts the outcome locally on the same Intent. A boolean result and a text description
 * explain failures: no network, no account agent, or an empty list. On success, the window list is
 * attached as a parcelable array list.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.useragent.bean.MMRSrvWindow;
import com.melvaren.useragent.AccountUserAgent;
import com.melvaren.useragent.UserAgent;
import com.melvaren.useragent.UserAgentManager;

import java.util.ArrayList;

public class MMRSrvWindowService extends IntentService {

    public MMRSrvWindowService() {
        super("MMRSrvWindowService");
    }

    private static final String ACTION_LIST_SERVICE_WINDOW = "action.listServiceWindow";

    public static final String EXTRA_SRV_WINDOW_LIST = "extra.srvWindowList";
    public static final String EXTRA_RESULT = "extra.result";
    /**
     * The description is left empty on success and when the list is empty; only the network and
     * login cases fill it.
     */
    public static final String EXTRA_RESULT_DESC = "extra.resultDesc";

    public static void start(Context context) {
        Intent intent = new Intent(context, MMRSrvWindowService.class);
        intent.setAction(ACTION_LIST_SERVICE_WINDOW);
        context.startService(intent);
    }

    /**
     * 获取当前账号的服务窗列表并广播结果
     */
    private void queryServiceWindows(Intent intent) {
        // Outcomes: no network gives false with "请打开网络"; a non-account agent gives false with
        // "请先登录星云账号"; an empty list gives false with an empty description; a non-empty list gives
        // true with the list attached.
        boolean result = false;
        String resultDesc = "";

        if (NetworkUtils.isNetworkAvailable(this)) {
            UserAgent userAgent = UserAgentManager.getInstance(this).getCurrentUserAgent();
            if (userAgent instanceof AccountUserAgent) {
                ArrayList<MMRSrvWindow> serviceWindowArrayList = ((AccountUserAgent) userAgent).getSrvWindowList();
                if (serviceWindowArrayList.size() > 0) {
                    result = true;
                    // The list extra is set only on success, so receivers should read it only when
                    // EXTRA_RESULT is true.
                    intent.putParcelableArrayListExtra(EXTRA_SRV_WINDOW_LIST, serviceWindowArrayList);
                } else {
                    result = false;
                }
            } else {
                resultDesc = "请先登录星云账号";
            }
        } else {
            resultDesc = "请打开网络";
        }

        // Both keys are always written before broadcasting, so receivers never have to deal with a
        // missing result or description.
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_RESULT_DESC, resultDesc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_LIST_SERVICE_WINDOW.equals(intent.getAction())) {
            queryServiceWindows(intent);
        }
    }
}
