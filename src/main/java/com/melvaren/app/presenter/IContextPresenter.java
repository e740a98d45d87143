package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.UserInfo;

/**
 * 作用于AppCompatActivity的Presenter，方便获取一些类似于AccountBookInfo之类的全局参数
 */
@Deprecated
public interface IContextPresenter extends IPresenter {
    /**
     * 获取当前账本信息
     *
     * @return 账本信息
     */
    AccountBooksInfo getCurBookInfo();

    /**
     * 获取当前登录用户信息
     *
     * @return 用户信息
     */
    UserInfo getUserInfo();
}
