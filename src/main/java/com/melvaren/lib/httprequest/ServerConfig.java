package com.melvaren.lib.httprequest;

import com.melvaren.lib.common.http.RequestFactory;

/**
 * 配置路由
 */

public class ServerConfig {


    public static int ENV_ONLINE = 0; //正式环境
    public static int ENV_LOCAL = 1;  //本地环境
    public static int ENV_TEST = 2;   //测试环境

    public static String financeUrl = "";           //财务模块
    public static String usermanagerUrl = "";       //用户管理模块
    public static String syncmanagerUrl = "";       //数据同步模块
    public static String mmrCreditUrl = "";         //会员通模块
    public static String dataWebUrl = "";           //数据分析url
    public static String merchantsWebUrl = "";      //商品基础资料模块
    public static String windowListUrl = "";        //窗口列表
    public static String payFinanceUrl = "";        //支付中心
    public static String bindGetUrl = "";
    public static String proxyProviderUrl = "";
    public static String cpProvideUrl = "";
    public static String shopMallUrl = "";          //商城接口
    public static String cloudPrintUrl = "http://192.168.1.135:8081/cloudprint/";                  //云打印服务
    public static String cloudPrintProvideUrl = "http://192.168.1.135:8089/provide/cloudprint/";   //厂商实现云打印接口
    public static String waimaiUrl = "";            //外卖服务器地址
    public static String paycenterUrl = "";
    public static String headOfficeUrl = "";        //总店后台

    public static String appId = "";
    public static String clientVersion = "";
    public static String clientChannel = "";
    public static String deviceToken = "";
    public static String brand = "public";
    public static String authToken = ""; //当前员工登录token
    public static int sourceType = 0;

    /**
     * 设置服务环境
     *
     * @param env 0，为正式环境，1，为本地环境，2，为测试环境
     */
    public static void setEnvironment(int env) {

        if (ENV_LOCAL == env) {
            financeUrl = "http://192.168.1.9:8088/finance/";
            usermanagerUrl = "http://192.168.1.9:8088/usermanager/";
            syncmanagerUrl = "http://192.168.1.9:8088/syncmanager/";
            mmrCreditUrl = "http://192.168.1.9:8088/mmr-credit/";
            dataWebUrl = "http://192.168.1.52:8484/data-web/";//数据中心
            merchantsWebUrl = "http://192.168.1.15:8482/merchants-web/device/basedata/";
            windowListUrl = "http://192.168.1.52:8486/mmr-window/window/list";
            payFinanceUrl = "http://192.168.1.80:9380/finance/";
            bindGetUrl = "http://192.168.1.80:8080/provide/bind/get";
            proxyProviderUrl = "";
            cpProvideUrl = "http://192.168.1.15:8181/provide/";
            cloudPrintUrl = "http://192.168.1.135:8081/cloudprint/";
            cloudPrintProvideUrl = "http://192.168.1.135:8089/provide/cloudprint/";
            shopMallUrl = "http://192.168.1.15:8183/";
            waimaiUrl = "http://192.168.1.15:8185/";
            paycenterUrl = "http://192.168.1.9:8088/paycenter/";
            headOfficeUrl = "http://192.168.1.9:8088/headoffice/";
        } else if (ENV_TEST == env) {
            financeUrl = "http://203.0.113.10:8090/finance/";
            usermanagerUrl = "http://test.vendor.example/usermanager/";
            syncmanagerUrl = "http://203.0.113.10:8090/syncmanager/";
            mmrCreditUrl = "http://203.0.113.10:8090/mmr-credit/";
            dataWebUrl = "";//数据中心
            merchantsWebUrl = "";
            windowListUrl = "";
            payFinanceUrl = "http://pay.test.vendor.example/finance/";
            bindGetUrl = "http://cp.test.vendor.example/provide/bind/get";
            proxyProviderUrl = "http://proxy.test.vendor.example/provider/";
            cpProvideUrl = "http://cp.test.vendor.example/provide/";
            cloudPrintUrl = "http://print.test.vendor.example/cloudprint/";
            cloudPrintProvideUrl = "http://cp.test.vendor.example/provide/cloudprint/";
            shopMallUrl = "http://shop.test.vendor.example/";
            waimaiUrl = "http://proxy.test.vendor.example/";
            headOfficeUrl = "";
        } else {
            financeUrl = "http://finance.vendor-net.example/";
            usermanagerUrl = "http://passport.vendor.example/";
            syncmanagerUrl = "http://sc1.sync-host.example/";
            mmrCreditUrl = "http://qcd.vendor.example/";
            dataWebUrl = "http://dt.vendor-net.example/data/";//数据中心
            merchantsWebUrl = "http://cp.vendor.example/device/basedata/";
            windowListUrl = "http://fwc.vendor.example/window/list";
            payFinanceUrl = "http://pay.vendor.example/finance/";
            bindGetUrl = "http://cp.vendor.example/provide/bind/get";
            proxyProviderUrl = "http://waimai.vendor-net.example/provider/";
            cpProvideUrl = "http://cp.vendor.example/provide/";
            cloudPrintUrl = "http://print.vendor-net.example/cloudprint/";
            cloudPrintProvideUrl = "http://cp.vendor.example/provide/cloudprint/";
            shopMallUrl = "http://mall.vendor.example/";
            waimaiUrl = "http://waimai.vendor-net.example/";
            headOfficeUrl = "http://zb.vendor.example/";
        }
    }

    /** 获取当前员工登录token */
    public static String getAuthToken() {
        return authToken;
    }

    /**
     * 如果登录时，设置员工登录认证token，否则清空
     */
    public static void setAuthToken(String authToken) {
        ServerConfig.authToken = authToken;
    }

    public static int getSourceType() {
        return sourceType;
    }

    public static void setSourceType(int sourceType) {
        ServerConfig.sourceType = sourceType;
    }

    public static boolean isOwnBrand() {

        return  "vendor".equals(brand);
    }

    public static boolean isLanEnvironment() {

        return  usermanagerUrl.contains("192.168")
                ||  syncmanagerUrl.contains("192.168")
                ||  financeUrl.contains("192.168");
    }

    public static void setOwnBrand(boolean isOwnBrand) {

        if (isOwnBrand) {
            brand = "vendor";
        } else {
            brand = "public";
        }

    }

    public static void init(String appid,String version,String channel,String token) {
        //设置app_id
        appId = appid;
        //设置客户端版本号
        clientVersion = "android-" + version;
        //设置渠道号
        clientChannel = "android-" + channel;
        RequestFactory.setup(appId,clientVersion,clientChannel);
        deviceToken = token;
    }


}
