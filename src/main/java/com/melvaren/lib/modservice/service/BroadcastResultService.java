/*
 * Sends the given intent as a local broadcast, with a success flag that is true exactly when the
 * error message is null or empty, plus that message.
 */
package com.melvaren.lib.modservice.service;

import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

public abstract class BroadcastResultService extends Service {

    protected void sendResult(Intent intent, String errMsg) {
        intent.putExtra("extra.result", TextUtils.isEmpty(errMsg));
        intent.putExtra("extra.resultDesc", errMsg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
