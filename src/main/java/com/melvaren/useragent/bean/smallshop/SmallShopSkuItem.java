package com.melvaren.useragent.bean.smallshop;

/**
 * 微商城：规格属性
 */
public class SmallShopSkuItem {

    //    1. id
//    2. 规格id
//    3. 规格值名字
//    4. uuid
//    5. 商家id
    public Integer id;
    public String specificationId; //规格id
    public String name;//规格值名字

    public String merchantId;
    public String bindId;
}
