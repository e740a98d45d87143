package com.melvaren.app.presenter.takeout;

import com.melvaren.app.presenter.IPresenter;

/**
 * PackageName:com.melvaren.app.presenter.takeout
 */
public interface IXiaoMiPushPresenter extends IPresenter {
    /**
     * 设置小米push account
     *
     * @param account 小米账号
     */
    void setXiaoMiPushAccount(String account);
}
