package com.melvaren.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Description：锁屏后需要再次输入保护密码, 收到广播时回调 onProtect
 */
public class ProtectReceiver extends BroadcastReceiver {

    public static final IntentFilter FILTER = new IntentFilter(Intent.ACTION_SCREEN_OFF);

    @Override
    public void onReceive(Context context, Intent intent) {
        onProtect();
    }

    public void onProtect() {
    }
}
