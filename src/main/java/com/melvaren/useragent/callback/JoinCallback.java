package com.melvaren.useragent.callback;

/**
 * 授权加入账本的进度回调
 */
public interface JoinCallback {

    /**
     * 已授权, 开始连接账本
     */
    void onConnect();

    /**
     * 账本已连接, 开始推送
     */
    void onPush();
}
