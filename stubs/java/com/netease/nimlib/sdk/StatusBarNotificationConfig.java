/* Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): notification settings (kept, not used). */
package com.netease.nimlib.sdk;

public class StatusBarNotificationConfig {

    public Class<? extends android.app.Activity> notificationEntrance;
    public int notificationSmallIconId;
    public String notificationSound;
    public int ledARGB;
    public int ledOnMs;
    public int ledOffMs;
}
