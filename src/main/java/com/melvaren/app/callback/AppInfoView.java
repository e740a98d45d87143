package com.melvaren.app.callback;

import com.melvaren.lib.httprequest.result.AppInfoResult;

/**
 * 应用信息调用，主要检测更新。
 */

public interface AppInfoView extends BaseView {

    /**
     * 显示应用信息
     *
     * @param appInfoResult 应用信息
     */
    void showAppInfo(AppInfoResult appInfoResult);

    /**
     * 显示更新对话框
     *
     * @param appInfoResult 应用信息
     * @param url           下载链接
     */
    void showUpdateDialog(AppInfoResult appInfoResult, String url);

    /**
     * 关闭对话框
     */
    void dismissDialog();
}
