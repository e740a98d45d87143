/*
 * Runs app-update work on the IntentService worker thread, where queued intents are handled one at
 * a time. Static helpers pack a request into an Intent, and onHandleIntent branches on its action.
 * A version query fetches the app info and sends the same intent back as a local broadcast with
 * the result attached. A download request either reports an APK already in the public Downloads
 * folder or hands the download to the system DownloadManager.
 */
package com.melvaren.lib.modservice.service;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.lib.httprequest.AppVersionService;
import com.melvaren.lib.httprequest.result.AppInfoResult;

import java.io.File;

/**
 * App相关服务
 */

public class AppService extends IntentService {

    /**
     * Only this extra key has a constant. The other keys are literals, so the starter and the
     * handler must spell them the same way.
     */
    private static String appNameExtra = "extra.appName";

    public AppService() {
        super("AppService");
    }

    /**
     * 开始下载新版App
     *
     * @param context context
     * @param appInfo app信息
     */
    public static void startDownload(Context context, AppInfoResult appInfo) {
        Intent intent = new Intent(context, AppService.class);
        intent.setAction("action.downloadApp");
        intent.putExtra("extra.appInfo", appInfo);
        context.startService(intent);
    }

    /**
     * 检测App版本信息
     *
     * @param context context
     * @param appName App名
     */
    public static void queryAppInfo(Context context, String appName) {
        Intent intent = new Intent(context, AppService.class);
        intent.setAction("action.queryAppInfo");
        intent.putExtra(appNameExtra, appName);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("action.queryAppInfo".equals(action)) {
            String appName = intent.getStringExtra(appNameExtra);
            // An empty name ends the request without a broadcast, so listeners get no reply.
            if (!TextUtils.isEmpty(appName)) {
                AppVersionService appService = new AppVersionService();
                AppInfoResult appInfo = appService.getAppVersionInfo(appName);
                // The incoming intent is rebroadcast, so receivers tell the reply apart by its
                // action, action.queryAppInfo.
                intent.putExtra("extra.appInfo", appInfo);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } else if ("action.downloadApp".equals(action)) {
            AppInfoResult appInfo = intent.getParcelableExtra("extra.appInfo");
            if (appInfo != null) {
                // For example, app name Shop and version 1.2 give Shop-1.2.apk. The same name is
                // used to find an existing file and as the download target, so a finished download
                // is found on the next request.
                String fileName = appInfo.getAppName() + "-" + appInfo.getVersionName() + ".apk";
                File apkFile = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), fileName);
                // Only this branch broadcasts. Enqueuing a download sends no broadcast, and the
                // system notification marks completion instead.
                if (apkFile.exists()) {
                    intent.putExtra("extra.appInfo", appInfo);
                    intent.putExtra("extra.apkFilePath", apkFile.getAbsolutePath());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else {
                    Uri uri = Uri.parse(appInfo.getUrl());
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setVisibleInDownloadsUi(true);
                    request.setTitle(fileName);
                    request.setDescription("请点击安装最新版本");
                    request.setMimeType("application/vnd.android.package-archive");
                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                }
            }
        }
    }
}
