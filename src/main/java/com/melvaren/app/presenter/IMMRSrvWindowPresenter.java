package com.melvaren.app.presenter;

/**
 * 服务窗操作
 */
public interface IMMRSrvWindowPresenter extends IPresenter {

    /**
     * 查询服务窗列表.
     */
    void listServiceWindow();
}
