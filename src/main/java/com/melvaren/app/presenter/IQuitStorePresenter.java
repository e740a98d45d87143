package com.melvaren.app.presenter;

/**
 * 退出账本
 */
public interface IQuitStorePresenter extends IPresenter {

    /**
     * 退出账本
     */
    public void quitThisAccountBook();

    /**
     * app重启
     */
    public void restartApp();
}
