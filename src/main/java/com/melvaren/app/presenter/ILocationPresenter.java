package com.melvaren.app.presenter;

/**
 * 定位业务
 */
public interface ILocationPresenter extends IPresenter {

    /**
     * 定位请求
     * @param type 1:自己登录（设备不需要）  2:token登录（设备不需要） 3:上传订单（设备可能需要） 4:逻辑层初始化（设备需要） 5:验证码登录（设备不需要） 6:客户端启动（设备不需要） 7:需要绑定设备 8:设置页（设备可能需要） 9:开通页（设备不需要）
     */
    void requestLocation(int type);

    /**
     *当处于登录界面时，说明定位失败。以最简模式进行登录流程！
     */
    void requestLocationForce();

    /**
     * 上传地址
     * @param location 省市县
     * @param isAutoLocation 定位 || 手输
     */
    void uploadLocation(String location, boolean isAutoLocation);
}
