/*
 * Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the in-memory IM behind every service.
 * Messages and notifications are kept per session; those addressed to the signed-in account are
 * handed to the observers on the main thread.
 */
package com.netease.nimlib.sdk;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NimMemory implements AuthService, MsgService, MsgServiceObserve {

    public static final NimMemory INSTANCE = new NimMemory();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, List<IMMessage>> messages = new ConcurrentHashMap<>();
    private final List<CustomNotification> notifications = new CopyOnWriteArrayList<>();
    private final List<Observer<List<IMMessage>>> messageObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<CustomNotification>> notificationObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<IMMessage>> revokeObservers = new CopyOnWriteArrayList<>();
    private volatile LoginInfo loginInfo;

    private NimMemory() {
    }

    @Override
    public void login(LoginInfo info) {
        loginInfo = info;
    }

    public String getAccount() {
        LoginInfo info = loginInfo;
        return info == null ? null : info.getAccount();
    }

    @Override
    public void sendMessage(final IMMessage message, boolean resend) {
        history(message.getSessionId()).add(message);
        if (message.getSessionId().equals(getAccount())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Observer<List<IMMessage>> observer : messageObservers) {
                        observer.onEvent(Collections.singletonList(message));
                    }
                }
            });
        }
    }

    @Override
    public void sendCustomNotification(final CustomNotification notification) {
        notifications.add(notification);
        if (notification.getSessionId() != null && notification.getSessionId().equals(getAccount())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Observer<CustomNotification> observer : notificationObservers) {
                        observer.onEvent(notification);
                    }
                }
            });
        }
    }

    @Override
    public void clearChattingHistory(String account, SessionTypeEnum sessionType) {
        messages.remove(account);
    }

    public List<IMMessage> queryMessages(String account) {
        return new ArrayList<>(history(account));
    }

    private List<IMMessage> history(String account) {
        List<IMMessage> list = messages.get(account);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            messages.put(account, list);
        }
        return list;
    }

    @Override
    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        observe(messageObservers, observer, register);
    }

    @Override
    public void observeCustomNotification(Observer<CustomNotification> observer, boolean register) {
        observe(notificationObservers, observer, register);
    }

    @Override
    public void observeRevokeMessage(Observer<IMMessage> observer, boolean register) {
        observe(revokeObservers, observer, register);
    }

    private static <T> void observe(List<T> observers, T observer, boolean register) {
        observers.remove(observer);
        if (register) {
            observers.add(observer);
        }
    }
}
