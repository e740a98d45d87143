package com.melvaren.app;

/***
 * 应用配置
 */

public final class AppConfig {

    /**
     * 微信AppId，在应用启动时设置
     */
    public static String wxAppId = "";

}
