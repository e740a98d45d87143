/*
 * Declares app version checks, and downloading and installing a newer APK. It also covers owner
 * and login queries and reading or updating an int preserve month.
 */
package com.melvaren.app.presenter;

import com.melvaren.lib.httprequest.result.AppInfoResult;

public interface ISettingPresenter extends IPresenter {

    void checkAppInfo();

    void checkAppInfoImmediately();

    void downloadNewVersionApp(AppInfoResult appInfoResult);

    void installApk(String fileUri);

    boolean isOwner();

    int getPreserveMonth();

    void updatePreserveMonth(int month);

    boolean isLogin();
}
