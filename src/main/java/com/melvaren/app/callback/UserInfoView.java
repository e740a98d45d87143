/*
 * Callbacks that show cloud account user info and dismiss the loading indicator.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.UserInfo;

/**
 * 云帐号信息接口调用
 */

public interface UserInfoView extends BaseView {
    void showUserInfo(UserInfo userInfo);
    void dismissLoading();
}
