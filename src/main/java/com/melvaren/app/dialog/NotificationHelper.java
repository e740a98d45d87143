package com.melvaren.app.dialog;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * 功能描述: 通知栏消息
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "mmr";

    public static void showSimpleNotification(Context context, int id, String title, String text) {
        notify(context, id, builder(context, title, text));
    }

    public static void showNotification(Context context, PendingIntent intent, int id, String title, String text) {
        notify(context, id, builder(context, title, text).setContentIntent(intent).setAutoCancel(true));
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }

    private static NotificationCompat.Builder builder(Context context, String title, String text) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(title)
                .setContentText(text);
    }

    private static void notify(Context context, int id, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "mmr", NotificationManager.IMPORTANCE_LOW));
        }
        manager.notify(id, builder.build());
    }
}
