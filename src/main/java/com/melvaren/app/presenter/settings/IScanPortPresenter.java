package com.melvaren.app.presenter.settings;

import com.melvaren.app.presenter.IPresenter;

/**
 * 端口扫描
 */

public interface IScanPortPresenter extends IPresenter {

    /**
     * 进行端口测试
     * @param times 扫描次数
     */
    void scanPort(int times);


    String next();

}
