package com.melvaren.useragent.bean.smallshop;

/**
 * 微商城：分类和品牌
 */
public class SmallShopCategory {
    public String id;
    public String name;    //名字

    public String merchantId;
    public String bindId;
    public String parentId;    //父分类id 0 为根分类   -1 为品牌
}
