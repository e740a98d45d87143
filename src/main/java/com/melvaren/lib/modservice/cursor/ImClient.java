/*
 * Wraps the NIM SDK for the app through static state, so one listener of each kind is shared
 * process-wide. initSdk initializes the SDK with options built here. login sends the credentials
 * and then reports them to the login listener. setMessageListener attaches or detaches two
 * observers that forward incoming text messages and peer-to-peer custom notifications. Both
 * observers read messageListener on each event, so swapping the listener redirects events without
 * re-registering. User info is looked up lazily through a delegating wrapper, while the status-bar
 * settings are fixed when the options are built.
 */
package com.melvaren.lib.modservice.cursor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modservice.bean.CustomNimUserInfo;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.uinfo.UserInfoProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * 云信-客户端
 */

public class ImClient {
    private static MessageListener messageListener = null;// 消息监听器
    private static LoginListener loginListener = null;// 登录监听器
    private static UserInfoProvider userInfoProvider;
    private static Class<? extends Activity> notificationActivity;
    private static int notificationIconId;

    public static LoginListener getLoginListener() {
        return loginListener;
    }

    // 初始化云信sdk
    public static void initSdk(Context context) {
        // Init runs only in the main process, whose name equals the package name, or in a process
        // whose name contains ":nim"; any other process of the app skips it.
        String processName = NetworkUtils.getCurrentProcessName(context);//获取当前进程名称
        if (processName.equals(context.getPackageName()) || processName.contains(":nim")) {
            NIMClient.init(context, null, buildSdkOptions());
        }
    }

    public static void setLoginListener(LoginListener listener) {
        ImClient.loginListener = listener;
    }

    public static void setMessageListener(MessageListener listener) {
        messageListener = listener;
        // Null unregisters both observers, so events stop reaching any listener; a non-null
        // listener registers both, and they read the current listener on every event.
        if (messageListener == null) {
            removeObservers();
        } else {
            NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(messageObserver, true);
            NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(notificationObserver, true);
        }
    }


    public static void setUserInfoProvider(UserInfoProvider infoProvider) {
        ImClient.userInfoProvider = infoProvider;
    }


    public static void login(String imAccount, String imToken) {
        LoginInfo info = new LoginInfo(imAccount, imToken);
        // The result of the login call is not awaited, so notifyLogin below fires with the same
        // account and token right after the request is sent, whatever the outcome.
        NIMClient.getService(AuthService.class).login(info);

        notifyLogin(imAccount, imToken);
    }

    /**
     * Passing false to each observe call unregisters the same observer objects that
     * setMessageListener registers.
     */
    public static void removeObservers() {
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(messageObserver, false);
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(notificationObserver, false);
    }

    // ************************************** 客户端通知 **********************************************

    // 客户端用户已经登录
    public static void notifyLogin(String imAccount, String imToken) {
        // Nothing happens when no login listener is set.
        if (loginListener != null) {
            loginListener.onLogin(imAccount, imToken);
        }
    }


    // **************************************** 发送消息 ******************************/

    // 发送自定义消息
    public static void sendNotification(String imAccount, String content) {
        CustomNotification notification = new CustomNotification();
        notification.setSessionId(imAccount);
        notification.setSessionType(SessionTypeEnum.P2P);
        notification.setContent(content);
        notification.setApnsText(content);// 推送内容
        // Delivery is not limited to online users, and the content set above also serves as the
        // push text for an offline recipient.
        notification.setSendToOnlineUserOnly(false);
        NIMClient.getService(MsgService.class).sendCustomNotification(notification);
    }


    //**************************************** IM消息 ***************************

    private static Observer<List<IMMessage>> messageObserver = new Observer<List<IMMessage>>() {

        @Override
        public void onEvent(List<IMMessage> list) {
            handleTextMessages(list);
        }

        // Keeps only text messages, in batch order, and hands their contents over as one list;
        // other types are dropped, and the listener still gets an empty list when a batch has no
        // text. Example: [text "hi", image, text "ok"] yields ["hi", "ok"].
        public void handleTextMessages(List<IMMessage> list) {
            if (messageListener != null) {
                List<String> texts = new ArrayList<>();
                for (IMMessage message : list) {
                    if (message.getMsgType() == MsgTypeEnum.text) {
                        texts.add(message.getContent());
                    }
                }
                messageListener.onTextMessages(texts);
            }
        }
    };


    /**
     * Forwards custom notifications; it is registered and removed together with messageObserver.
     */
    private static Observer<CustomNotification> notificationObserver = new Observer<CustomNotification>() {

        @Override
        public void onEvent(CustomNotification customNotification) {
            handleP2PNotification(customNotification);
        }

        public void handleP2PNotification(CustomNotification notification) {
            // Only P2P-session notifications are forwarded, and only while a message listener is
            // set; all others are dropped.
            if (messageListener != null && notification.getSessionType() == SessionTypeEnum.P2P) {
                messageListener.onCustomNotification(notification.getContent());
            }
        }
    };


    //************************************  构造网易云信的配置项 ********************************

    private static SDKOptions buildSdkOptions() {
        SDKOptions options = new SDKOptions();

        options.appKey = "YOUR_NIM_APP_KEY";
        options.statusBarNotificationConfig = buildStatusBarConfig();

        // Delegates to whatever userInfoProvider holds at call time, so the provider can be set
        // after initSdk. With none set it answers null bitmaps, icon id 0, display name "未知" and a
        // CustomNimUserInfo for the account named "未知".
        UserInfoProvider uip = new UserInfoProvider() {
            @Override
            public Bitmap getAvatarForMessageNotifier(String account) {
                return userInfoProvider != null ? userInfoProvider.getAvatarForMessageNotifier(account) : null;
            }

            @Override
            public int getDefaultIconResId() {
                return userInfoProvider != null ? userInfoProvider.getDefaultIconResId() : 0;
            }

            @Override
            public String getDisplayNameForMessageNotifier(String account, String sessionId, SessionTypeEnum sessionType) {
                return userInfoProvider != null ? userInfoProvider.getDisplayNameForMessageNotifier(account, sessionId, sessionType) : "未知";
            }

            @Override
            public Bitmap getTeamIcon(String tid) {
                return userInfoProvider != null ? userInfoProvider.getTeamIcon(tid) : null;
            }

            @Override
            public UserInfo getUserInfo(String account) {
                return userInfoProvider != null ? userInfoProvider.getUserInfo(account) : new CustomNimUserInfo(account, "未知", null);
            }
        };

        options.userInfoProvider = uip;
        return options;
    }

    // 配置通知栏
    private static StatusBarNotificationConfig buildStatusBarConfig() {
        StatusBarNotificationConfig config = new StatusBarNotificationConfig();

        // The entrance activity and small icon are applied only when set, leaving the config
        // defaults otherwise; both are read once, when initSdk builds the options.
        if (notificationActivity != null) {
            config.notificationEntrance = notificationActivity;
        }

        if (notificationIconId != 0) {
            config.notificationSmallIconId = notificationIconId;
        }

        // 通知声音的URI
        config.notificationSound = "android.resource://com.netease.nim.demo/raw/msg";
        // The LED shows green, on for 1000 ms and off for 1500 ms in each cycle.
        config.ledARGB = Color.GREEN;
        config.ledOnMs = 1000;
        config.ledOffMs = 1500;

        return config;
    }

    // *************************************** 接口事件 **********************************************


    public interface MessageListener {
        /**
         * Called once per received batch with that batch's text contents.
         */
        void onTextMessages(List<String> contentList);

        /**
         * Called with the content string of a P2P custom notification.
         */
        void onCustomNotification(String orderJson);
    }

    public interface LoginListener {
        void onLogin(String imAccount, String imToken);

        void onLocalNoAccount();
    }
}
