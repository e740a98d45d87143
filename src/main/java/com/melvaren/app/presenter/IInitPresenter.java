package com.melvaren.app.presenter;

/**
 * 定义同步操作与定时器操作接口
 */
public interface IInitPresenter extends IPresenter {
    /**
     * 开始进行同步操作
     */
    void init();

    /**
     * 结束进行同步操作
     */
    void startExitSync();
}
