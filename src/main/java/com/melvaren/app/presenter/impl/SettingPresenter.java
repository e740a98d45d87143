/*
 * Backs the settings screen: app update checks and downloads, the per-account-book data
 * preservation period, login and role queries, and APK installation. Update checks go out through
 * AppService, and their results come back as local broadcasts that onLocalReceive turns into view
 * calls. The account book id for the preservation setting comes from the current UserManager
 * session.
 */
package com.melvaren.app.presenter.impl;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.callback.AppInfoView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.ISettingPresenter;
import com.melvaren.lib.common.io.PackageUtils;
import com.melvaren.lib.httprequest.result.AppInfoResult;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.AppService;
import com.melvaren.sync.SyncAgentStrategy;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;

/**
 * 应用设置界面的presenter
 */

public class SettingPresenter extends AbsPresenter implements ISettingPresenter {

    private AppInfoView mView;

    public SettingPresenter(@NonNull AppInfoView view) {
        super(view);
        mView = view;
    }

    @Override
    public String[] registerLocalReceivers() {
        // Both actions are handled in onLocalReceive; any other action is passed to the base
        // class.
        return new String[]{"action.queryAppInfo", "action.downloadApp"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        final String action = intent.getAction();
        if ("action.queryAppInfo".equals(action)) {
            if (mView == null) {
                return;
            }
            //更新最后更新时间
            AppPreferences.saveLastCheckUpdateTime();
            // With the check time already saved, even a response with no newer version restarts
            // the 24-hour wait in checkAppInfo.
            AppInfoResult appInfo = intent.getParcelableExtra("extra.appInfo");
            if (appInfo != null && mContext != null) {
                int currentVersion = PackageUtils.getVersionCode(mContext);
                // An update is offered only for the android app name (in any case) with a higher
                // version code, e.g. 57 against an installed 56; every other case, including a
                // missing extra, dismisses the dialog.
                if (appInfo.getAppName().equalsIgnoreCase("android") &&
                        appInfo.getVersionCode() > currentVersion) {
                    mView.showAppInfo(appInfo);
                    return;
                }
            }
            mView.dismissDialog();
        } else if ("action.downloadApp".equals(action)) {
            if (mView == null) {
                return;
            }
            AppInfoResult appInfo = intent.getParcelableExtra("extra.appInfo");
            String filePath = intent.getStringExtra("extra.apkFilePath");
            // No update dialog is shown without an APK path.
            if (!TextUtils.isEmpty(filePath)) {
                mView.showUpdateDialog(appInfo, filePath);
            }
        } else {
            super.onLocalReceive(intent);
        }
    }

    @Override
    public void checkAppInfo() {
        //在24小时内不再请求版本更新
        int lastQueryTime = AppPreferences.getLastCheckUpdateTime();
        int now = (int) (System.currentTimeMillis() / 1000);
        // Times are in seconds, so the threshold is 86400: a last check at 1000 with now at 87400
        // triggers a query, while now at 87399 does not.
        if (now - lastQueryTime >= 60 * 60 * 24) {
            AppService.queryAppInfo(mContext, "android");
        }
    }

    @Override
    public void checkAppInfoImmediately() {
        // Skips the 24-hour throttle used by checkAppInfo.
        AppService.queryAppInfo(mContext, "android");
    }

    @Override
    public void downloadNewVersionApp(AppInfoResult result) {
        AppService.startDownload(mContext, result);
    }

    @Override
    public int getPreserveMonth() {
        String accountBookId = getCurrentBookId();
        // The setting is stored per account book, keyed by the current book id.
        return AppPreferences.getPreserveMonth(accountBookId);
    }

    @Override
    public void updatePreserveMonth(int preserveMonth) {
        // 保存缓存
        String accountBookId = getCurrentBookId();
        AppPreferences.savePreserveMonth(accountBookId, preserveMonth);
        // 通知同步服务
        SyncAgentStrategy.setPendingTaskId(preserveMonth);
    }

    @Override
    public boolean isLogin() {
        UserManager userManager = UserManager.getInstance(mContext);
        UserInfo userInfo = userManager.getCurrentUserInfo();
        // Being logged in requires both a current user record and its login flag.
        return userInfo != null && userInfo.isLogin();
    }

    @Override
    public boolean isOwner() {
        // Any role other than clerk counts as owner.
        return !RolePermissions.isClerk();
    }

    @Override
    public void installApk(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK lets the installer start even when mContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Returns the current book id, or an empty string when no session exists.
     */
    private String getCurrentBookId() {
        UserManager userManager = UserManager.getInstance(mContext);
        AccountBookAgent session = userManager.getCurrentSession();
        if (session != null) {
            return session.getCurrentBookId();
        }
        return "";
    }
}
