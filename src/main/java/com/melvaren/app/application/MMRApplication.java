/*
 * Sets up app-wide services when the process starts. attachBaseContext installs multidex. onCreate
 * initializes an IM SDK in every process; in the main process only, it then sets up channel and
 * device-type detection, crash reporting, the HTTP server config, presenters, analytics, a local
 * broadcast receiver, push, activity tracking, speech and hardware modules. The channel is
 * resolved first because device-type detection, crash reporting and the server config all take it.
 * The lifecycle callbacks fill ActivityStack, which the backup-result receiver reads to decide
 * whether to show a notification.
 */
package com.melvaren.app.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.channel.reader.core.ChannelInfo;
import com.channel.reader.core.ChannelReader;
import com.iflytek.cloud.SpeechUtility;
import com.melvaren.app.AppConfig;
import com.melvaren.app.dialog.DexClassFinder;
import com.melvaren.app.helper.AppState;
import com.melvaren.app.helper.CloudBackupNotifier;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.hal.IHal;
import com.melvaren.app.jinchuhuo.PayConstants;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.presenter.PresenterBinder;
import com.melvaren.app.presenter.impl.PresenterFactory;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.PackageUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.lib.common.logging.FlurryAnalytics;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.cursor.ImClient;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.util.QrCodeParser;
import com.push.sdk.client.PushClient;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * 应用的Application.
 */
public class MMRApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can load
        // by the time onCreate runs.
        super.attachBaseContext(base);
        // 启用MultiDex
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This runs before the process check, so the IM SDK is initialized in every process of the
        // app; everything after the check runs only in the main process.
        ImClient.initSdk(this);
        if (!NetworkUtils.isMainProcess(this)) {
            return;
        }

        ToastUtils.setDebugEnabled(false);

        ChannelInfo channelInfo = ChannelReader.get(this);

        // 获取设备ID，版本名称，渠道名，应用名称
        String deviceId = NetworkUtils.getDeviceId(this);
        String versionName = PackageUtils.getVersionName(this);
        // A missing or empty channel falls back to "jch", so every later call receives a non-empty
        // channel.
        String channel = resolveChannel(channelInfo);
        String appName = getString(R.string.melvaren_app_name);

        // Initialized before the isDev and device-type checks that follow in this method.
        DeviceTypeChecker.init(channel, PayConstants.DEFAULT_STATUS.intValue());

        // 调试模式下标记为开发设备，否则初始化崩溃上报
        boolean debugMode = DeviceTypeChecker.isDev();
        ErrorReporter.setDebugMode(debugMode);
        // A development device is only flagged to the crash reporter. Full crash reporting, with
        // the channel attached, is set up only when isDev returns false.
        if (debugMode) {
            CrashReport.setIsDevelopmentDevice(this, true);
        } else {
            CrashReport.setIsDevelopmentDevice(this, false);
            CrashReport.initCrashReport(this, "BUGLY_APP_ID", false);

            CrashReport.setAppChannel(this, channel);
        }

        AppPreferences.init(this);

        // 初始化HTTP服务配置
        ServerConfig.init(deviceId, versionName, channel, appName);
        ServerConfig.setEnvironment(PayConstants.DEFAULT_TYPE.intValue());
        ServerConfig.setMelvarenBrand(PayConstants.DEFAULT_ENABLED.booleanValue());
        ServerConfig.setSourceType(PayConstants.DEFAULT_STATUS.intValue());

        // 设置二维码地址前缀
        if (DeviceTypeChecker.isCompatibleLower()) {
            QrCodeParser.setBaseUrl("http://www.qr.example/?qr=");
        }

        PresenterBinder.setPresenterFactory(new PresenterFactory(this));

        // 初始化第三方统计。
        FlurryAnalytics.init(this, resolveAnalyticsKey(channelInfo), false);

        // 注册接收云端同步账套是否成功的广播.
        registerPushReceiver();

        // 初始化推送
        if (DeviceTypeChecker.isTypeOne() || DeviceTypeChecker.isTypeTwo()) {
            if (!TextUtils.isEmpty("PUSH_APP_ID") && !TextUtils.isEmpty("PUSH_APP_KEY"))
            PushClient.register(this, "PUSH_APP_ID", "PUSH_APP_KEY");
        }

        // These callbacks push each created activity onto ActivityStack and remove it on destroy.
        // The backup receiver registered above relies on that list to tell whether any activity is
        // alive.
        registerActivityLifecycleCallbacks(new ProtectLifecycleCallbacks());

        AppConfig.wxAppId = "WX_APP_ID";

        // 科大讯飞语音初始化
        SpeechUtility.createUtility(this, "appid=IFLYTEK_APP_ID");

        // 初始化硬件模块.
        initHals();
        AppState.setState(false, "release");
    }

    /**
     * Finds IHal implementations through DexClassFinder and initializes each one with the
     * application context. Each class is created through its no-argument constructor. A failure in
     * one class is reported to the crash reporter and logged, and the loop goes on to the next
     * class.
     */
    private void initHals() {
        Context appContext = getApplicationContext();
        for (Class halClass : DexClassFinder.findImplClasses(appContext, IHal.class, "InitHal")) {
            try {
                IHal hal = (IHal) halClass.newInstance();
                hal.init(appContext);
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
                Log.e("InitHal", "init hal fail. class = " + halClass.getSimpleName() + "  exception = " + e.getMessage());
            }
        }
    }

    /**
     * 获得统计SDK的Key.
     * 内置Key可用时直接使用，否则从渠道信息的附加数据中读取.
     */
    private String resolveAnalyticsKey(ChannelInfo channelInfo) {
        // When the built-in key is empty or contains "xxxxx", the key is read from the channel
        // extras. For channel "jch" or null channel info it stays empty, and an empty result from
        // either path shows a "key not found" toast.
        String analyticsKey;
        if (!TextUtils.isEmpty("FLURRY_API_KEY") && !"FLURRY_API_KEY".contains("xxxxx")) {
            analyticsKey = "FLURRY_API_KEY";
        } else {
            analyticsKey = "";
            if (channelInfo != null && !"jch".equals(channelInfo.getChannel())) {
                analyticsKey = channelInfo.getExtras().get("flurryKey");
            }
            if (TextUtils.isEmpty(analyticsKey)) {
                ToastUtils.showLongToast(this, "key not found");
            }
        }
        return analyticsKey;
    }

    /**
     * @return 获得该APP的“渠道标识”
     */
    private String resolveChannel(ChannelInfo channelInfo) {
        String channel = null;
        if (channelInfo != null) {
            channel = channelInfo.getChannel();
        }
        // Null channel info and an empty channel name both give the default "jch".
        return TextUtils.isEmpty(channel) ? "jch" : channel;
    }

    /**
     * 注册接收云端同步账套是否成功的广播
     */
    private void registerPushReceiver() {
        LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(this);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("action.pushAllAccountBooks".equals(action)) {
                    // 收到云端备份结果通知
                    if (ActivityStack.getInstance().isEmpty()) {
                        // 没有存活的Activity
                        UserInfo userInfo = intent.getParcelableExtra("extra.userInfo");
                        // A result is shown only when the intent carries a logged-in user. A
                        // missing extra or a logged-out user skips it, and a missing result flag
                        // counts as failure.
                        if (userInfo != null && userInfo.isLogin()) {
                            boolean result = intent.getBooleanExtra("extra.result", false);
                            String message = intent.getStringExtra("extra.resultDescription");
                            CloudBackupNotifier.showBackupResult(MMRApplication.this, result, message);
                        }

                        // Runs whenever no activity is alive, whether or not a notification was
                        // shown.
                        UserManager.release();
                    } else {
                        // 仍有Activity存在
                        CloudBackupNotifier.cancelBackupNotification(MMRApplication.this);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.pushAllAccountBooks");
        // Registered through the local manager, so only broadcasts sent within this app's process
        // reach it.
        localManager.registerReceiver(broadcastReceiver, intentFilter);
    }
}
