package com.melvaren.app.device;

import com.melvaren.app.presenter.IPresenter;

/**
 * MMRServer控制器接口
 */

public interface IMMRServerPresenter extends IPresenter {
    /**
     * 检测MMRServer服务状态
     */
    void checkStatus();

    /**
     * 启动服务
     */
    void startService();

    /**
     * 停止服务
     */
    void stopService();
}
