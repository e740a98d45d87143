package com.melvaren.app.presenter;

/**
 * 邀请新店员
 */
public interface IInviteBookMemberPresenter extends IPresenter {
    /**
     * 发送短信验证码
     * @param mobile 手机号码
     */
    void sendInviteMessageCode(String mobile);
}
