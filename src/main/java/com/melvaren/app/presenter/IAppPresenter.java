/*
 * Exposes the app's version code, version name and debug flag to views.
 */
package com.melvaren.app.presenter;

public interface IAppPresenter extends IPresenter {

    /**
     * 获取版本号
     */
    int getAppVersionCode();

    /**
     * 获取版本名
     */
    String getAppVerName();

    /**
     * 是否开发中
     */
    boolean isDebug();


}
