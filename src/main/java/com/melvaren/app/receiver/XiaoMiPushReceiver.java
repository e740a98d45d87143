/*
 * Receives Xiaomi push SDK callbacks and hands each one, unchanged, to MMRHandlePushMsgService
 * through the matching static start method. That method wraps the callback's message in an Intent
 * and starts the IntentService. No callback inspects the message itself, so all parsing,
 * broadcasting and storing happen later on the service's worker thread, one intent at a time.
 */
package com.melvaren.app.receiver;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.melvaren.app.service.MMRHandlePushMsgService;

/**
 * Description:小米推送接收器
 */

public class XiaoMiPushReceiver extends PushMessageReceiver {

    private static final String TAG = "XiaoMiPushReceiver";

    /**
     * 接收客户端向服务器发送命令后的响应结果。
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage commandMessage) {
        // Each start method pairs its own action with the extra key its handler reads back, so
        // every callback must use the start method for its own event.
        MMRHandlePushMsgService.startCommandResult(context, commandMessage);
    }

    /**
     * 接收服务器发来的通知消息
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        MMRHandlePushMsgService.startNotificationArrived(context, message);
    }

    /**
     * 接收服务器发来的通知栏消息（用户点击通知栏时触发）
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        MMRHandlePushMsgService.startNotificationClicked(context, message);
    }

    /**
     * 接收服务器发来的透传消息
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        MMRHandlePushMsgService.startPassThroughMessage(context, message);
    }

    /**
     * 接收客户端向服务器发送注册命令后的响应结果
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage commandMessage) {
        MMRHandlePushMsgService.startRegisterResult(context, commandMessage);
    }
}
