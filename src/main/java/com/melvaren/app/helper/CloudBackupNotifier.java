/*
 * Posts, replaces and cancels a single cloud-backup notification, always under id 100000. Because
 * they share the id, the result notice replaces the progress notice, and cancelBackupNotification
 * removes whichever one is showing. Only the result notice has a tap action, and that action opens
 * the app's launcher activity.
 */
package com.melvaren.app.helper;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.app.dialog.NotificationHelper;

import java.util.List;

public class CloudBackupNotifier {

    /**
     * 在通知上显示“正在云备份”
     */
    public static void showBackupProgress(Context context) {
        String contentText = "正在为您的数据进行云备份...";
        NotificationHelper.showSimpleNotification(context, 100000, "", contentText);
    }

    /**
     * 显示云备份结果
     *
     * @param context   上下文
     * @param isSuccess 是否备份成功
     */
    public static void showBackupResult(Context context, boolean isSuccess, String msg) {
        String title = "";
        String contentText = "";

        // On failure the caller's msg is shown when it is non-empty; on success a fixed
        // confirmation text is used instead.
        if (!isSuccess) {
            if (TextUtils.isEmpty(msg)) {
                contentText = "";
            } else {
                contentText = msg;
            }
        } else {
            contentText = "您的数据已经存入云端妥善保管.";
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it with the
        // new intent's extras on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                buildLauncherIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationHelper.showNotification(context, pendingIntent, 100000, title, contentText);
    }

    /**
     * 取消通知栏
     *
     * @param context 上下文
     */
    public static void cancelBackupNotification(Context context) {
        NotificationHelper.cancelNotification(context, 100000);
    }

    @Nullable
    private static Intent buildLauncherIntent(Context context) {
        // Queries this package's own MAIN/LAUNCHER activities and takes the first one that
        // PackageManager returns.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(context.getPackageName());

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
        ResolveInfo resolveInfo = apps.iterator().next();

        Intent launcher = null;
        if (resolveInfo != null) {
            String packageName = resolveInfo.activityInfo.packageName;
            String className = resolveInfo.activityInfo.name;
            launcher = new Intent(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            // Setting an explicit component makes the tap open exactly that activity instead of
            // asking the system to resolve the intent again.
            launcher.setComponent(new ComponentName(packageName, className));
        }

        return launcher;
    }
}
