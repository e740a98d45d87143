/*
 * Stand-in for Xiaomi push (com.xiaomi.mipush.sdk): a broadcast carrying a MiPushMessage under
 * "message" (arrived, or clicked / pass-through by "type") or a MiPushCommandMessage under
 * "command" is handed to the receiver's callbacks.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("message");
        MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra("command");
        String type = intent.getStringExtra("type");
        if (message != null) {
            if ("clicked".equals(type)) {
                onNotificationMessageClicked(context, message);
            } else if ("passThrough".equals(type)) {
                onReceivePassThroughMessage(context, message);
            } else {
                onNotificationMessageArrived(context, message);
            }
        } else if (command != null) {
            if ("register".equals(command.getCommand())) {
                onReceiveRegisterResult(context, command);
            }
            onCommandResult(context, command);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
