/* Stand-in for the push client (com.push.sdk.client, a renamed Xiaomi MiPushClient.registerPush): registers with the push stand-in. */
package com.push.sdk.client;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;

public class PushClient {

    public static void register(Context context, String appId, String appKey) {
        MiPushClient.registerPush(context, appId, appKey);
    }
}
