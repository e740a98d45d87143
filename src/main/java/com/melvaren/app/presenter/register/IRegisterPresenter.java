package com.melvaren.app.presenter.register;

import com.melvaren.app.presenter.IPresenter;

/**
 * 注册
 */
public interface IRegisterPresenter extends IPresenter {

    /**
     * 注册
     *
     * @param phone    手机号
     * @param code     验证码
     * @param password 密码
     */
    void register(String phone, String code, String password);

    /**
     * 获取注册验证码
     *
     * @param phone              手机号
     * @param isAudioCodeRequest 是否为语音获取验证码
     */
    void requestRegistCode(String phone, boolean isAudioCodeRequest);

}
