/*
 * Checks on a background worker whether the current seller account is available, and reports the
 * answer by local broadcast. Callers start it with startCheckAvailable, and IntentService hands
 * the intent to onHandleIntent, which sends the check action to replyAvailability. The reply
 * reuses the incoming intent, so it carries the same action. Receivers registered with
 * LocalBroadcastManager for that action read a boolean result and a description extra.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.useragent.AccountManager;
import com.melvaren.useragent.SellerAccount;
import com.melvaren.useragent.UserAccount;

public class FinanceService extends IntentService {

    private static final String ACTION_CHECK_AVAILABLE = "action.checkAvailable";
    private static final String EXTRA_RESULT = "extra.result";
    private static final String EXTRA_RESULT_DESCRIPTION = "extra.resultDesc";

    public FinanceService() {
        super(FinanceService.class.getSimpleName());
    }

    public static void startCheckAvailable(Context context) {
        Intent intent = new Intent(context, FinanceService.class);
        intent.setAction(ACTION_CHECK_AVAILABLE);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Calling equals on the constant keeps a null action from throwing; any other action is
        // ignored and no reply is sent.
        if (ACTION_CHECK_AVAILABLE.equals(action)) {
            replyAvailability(intent);
        }
    }

    // Sends the request intent back as a local broadcast carrying the result and its description.
    private void replyAvailability(Intent intent) {
        boolean result = false;
        String resultDesc = "";

        // With no network, the reply is sent right away with false and a network message, and no
        // account lookup happens.
        if (!NetworkUtils.isNetworkConnected(this)) {
            resultDesc = "请打开网络";
            intent.putExtra(EXTRA_RESULT, result);
            intent.putExtra(EXTRA_RESULT_DESCRIPTION, resultDesc);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return;
        }

        AccountManager manager = AccountManager.getInstance(this);
        UserAccount accountBean = manager.getCurrentAccount();
        // instanceof is also false for a null account, so a missing or non-seller login gives
        // false with a login message.
        if (accountBean instanceof SellerAccount) {
            result = ((SellerAccount) accountBean).isAvailable();
        } else {
            resultDesc = "请先登录云铺账号";
        }

        // For a seller account the description stays empty, and the result is whatever isAvailable
        // returned.
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_RESULT_DESCRIPTION, resultDesc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
