package com.melvaren.app.presenter;

/**
 * 定义账本成员相关操作
 */
public interface IBookMemberPresenter extends IPresenter {
    /**
     * 加载所有账本成员
     */
    void loadAllBookMember();

    /**
     * 加载某一个账本成员信息
     * @param mobile 账本成员手机号
     */
    void loadOneBookMember(String mobile);

    /**
     * 将当前登录人升级为老板
     */
    void upgradeToBoss();
}
