package com.melvaren.useragent.bean.smallshop;

/**
 * 微商城：单位
 */
public class SmallShopUnit {

    //单位id
    public Integer id;
    //单位名字
    public String name;
    //分位数   精确到的小数位数
    public Integer scale;
    //微商城id   bindId    填写该微商城
    public String merchantId;
    public String bindId;
}
