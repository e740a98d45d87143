/*
 * Holds the service base URLs and client identity that the HTTP request code reads as shared
 * static state. setEnvironment picks one of three URL sets. A system property can then point every
 * service at a single host, and afterwards several URLs are copied into alias fields. init records
 * the app id, version, channel and token, and hands the first three to RequestFactory. Callers
 * should run setEnvironment before the first request, because most URLs start empty.
 */
package com.melvaren.lib.httprequest;

import com.melvaren.lib.common.http.RequestFactory;

/**
 * 配置路由
 */

public class ServerConfig {


    /**
     * These values select the URL set in setEnvironment. Only ENV_LOCAL and ENV_TEST are tested
     * explicitly, so ENV_ONLINE and any unknown number both select the online set.
     */
    public static int ENV_ONLINE = 0; //正式环境
    public static int ENV_LOCAL = 1;  //本地环境
    public static int ENV_TEST = 2;   //测试环境

    /**
     * These base URLs stay empty until setEnvironment assigns them. Most end with a slash, so
     * callers append relative paths directly, as AppVersionService does with upgrade/version.
     */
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
    /**
     * Unlike the other base URLs, these two start with a value, so cloud printing has an address
     * even before setEnvironment runs. Every branch of setEnvironment overwrites both.
     */
    public static String cloudPrintUrl = "http://192.168.1.135:8081/cloudprint/";                  //云打印服务
    public static String cloudPrintProvideUrl = "http://192.168.1.135:8089/provide/cloudprint/";   //厂商实现云打印接口
    public static String waimaiUrl = "";            //外卖服务器地址
    public static String paycenterUrl = "";
    public static String headOfficeUrl = "";        //总店后台
    /**
     * The environment branches do not touch the feedback URLs; only setLocalServer replaces them.
     */
    public static String feedbackUrl = "http://www.vendor.example/feedback/addfeedback.html";   //意见反馈
    public static String feedbackProjectUrl = "http://tsup.vendor.example:10680/api/v3/projects/8/"; //反馈附件及问题

    /**
     * These aliases are filled at the end of setEnvironment. Strings are immutable, so an alias
     * keeps the value copied at that moment, and assigning the source field later does not change
     * it.
     */
    public static String TEMPLATE_BASE_URL = "";          //打印模板, 即 cpProvideUrl
    public static String PRINTER_ACTIVATE_BASE_URL = "";  //云打印机激活, 即 cloudPrintProvideUrl
    public static String CLOUD_PRINT_BASE_URL = "";       //云打印绑定及自动接单, 即 cloudPrintUrl
    public static String MEMBER_BASE_URL = "";            //会员卡, 即 mmrCreditUrl
    public static String goodsServiceUrl = "";            //商品基础资料, 即 merchantsWebUrl

    /** 系统属性, 值为 host:port 时所有服务地址都指向该地址上的服务(本机的替身服务) */
    public static final String LOCAL_SERVER_PROPERTY = "melvaren.server";

    /**
     * init sets these fields. clientVersion and clientChannel hold the prefixed forms, not the raw
     * arguments.
     */
    public static String appId = "";
    public static String clientVersion = "";
    public static String clientChannel = "";
    public static String deviceToken = "";
    /**
     * isOwnBrand reads this flag. setOwnBrand stores only one of two values, and the default is
     * the public value.
     */
    public static String brand = "public";
    /**
     * The host of the selected book is stored and returned as given; nothing in this class uses it
     * to build URLs.
     */
    public static String bookInterHost = ""; //当前帐套的服务地址(interHost)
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
            paycenterUrl = "";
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

        String localServer = System.getProperty(LOCAL_SERVER_PROPERTY);
        if (localServer != null && localServer.length() > 0) {
            setLocalServer("http://" + localServer + "/");
        }

        // The aliases are copied after the override so that they also pick up the local-server
        // URLs. Moving these lines above the override would leave the aliases holding the branch
        // values.
        TEMPLATE_BASE_URL = cpProvideUrl;
        PRINTER_ACTIVATE_BASE_URL = cloudPrintProvideUrl;
        CLOUD_PRINT_BASE_URL = cloudPrintUrl;
        MEMBER_BASE_URL = mmrCreditUrl;
        goodsServiceUrl = merchantsWebUrl;
    }

    /**
     * Each URL is built as base plus a fixed relative path, so base must end with a slash, which
     * setEnvironment guarantees. payFinanceUrl uses pay/finance/, which keeps it distinct from
     * financeUrl's finance/.
     */
    private static void setLocalServer(String base) {
        financeUrl = base + "finance/";
        usermanagerUrl = base + "usermanager/";
        syncmanagerUrl = base + "syncmanager/";
        mmrCreditUrl = base + "mmr-credit/";
        dataWebUrl = base + "data-web/";
        merchantsWebUrl = base + "merchants-web/device/basedata/";
        windowListUrl = base + "mmr-window/window/list";
        payFinanceUrl = base + "pay/finance/";
        bindGetUrl = base + "provide/bind/get";
        proxyProviderUrl = base + "provider/";
        cpProvideUrl = base + "provide/";
        cloudPrintUrl = base + "cloudprint/";
        cloudPrintProvideUrl = base + "provide/cloudprint/";
        shopMallUrl = base + "mall/";
        waimaiUrl = base + "waimai/";
        paycenterUrl = base + "paycenter/";
        headOfficeUrl = base + "headoffice/";
        feedbackUrl = base + "feedback/addfeedback.html";
        feedbackProjectUrl = base + "api/v3/projects/8/";
    }

    /** 获取当前帐套的服务地址(interHost) */
    public static String getBookInterHost() {
        return bookInterHost;
    }

    /**
     * 选定帐套时，设为该帐套的服务地址(interHost)
     */
    public static void setBookInterHost(String bookInterHost) {
        ServerConfig.bookInterHost = bookInterHost;
    }

    public static int getSourceType() {
        return sourceType;
    }

    public static void setSourceType(int sourceType) {
        ServerConfig.sourceType = sourceType;
    }

    /**
     * Makes an exact, case-sensitive comparison with the own-brand value. Because equals is called
     * on the literal, the default public value, any other string and null all give false.
     */
    public static boolean isOwnBrand() {

        return  "vendor".equals(brand);
    }

    /**
     * Returns true when the user, sync or finance URL contains the private-network prefix, as all
     * three do in the local branch. Before setEnvironment runs, all three are empty and the result
     * is false. If any of these public fields is set to null from outside, this throws
     * NullPointerException.
     */
    public static boolean isLanEnvironment() {

        return  usermanagerUrl.contains("192.168")
                ||  syncmanagerUrl.contains("192.168")
                ||  financeUrl.contains("192.168");
    }

    /**
     * Maps the boolean onto the two brand strings.
     */
    public static void setOwnBrand(boolean isOwnBrand) {

        if (isOwnBrand) {
            brand = "vendor";
        } else {
            brand = "public";
        }

    }

    /**
     * These setters and isPrivateCloud are aliases that read or write the same brand flag.
     */
    public static void setMelvarenBrand(boolean isOwnBrand) {
        setOwnBrand(isOwnBrand);
    }

    /** 私有云即自有品牌("vendor"), 公有云即 "public" */
    public static boolean isPrivateCloud() {
        return isOwnBrand();
    }

    public static void setPrivateCloud(boolean isPrivateCloud) {
        setOwnBrand(isPrivateCloud);
    }

    /**
     * Prefixes version and channel with android- before storing them and passing them to
     * RequestFactory.setup, so a channel argument market becomes android-market everywhere. The
     * token is stored after setup and is not passed to it.
     */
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
