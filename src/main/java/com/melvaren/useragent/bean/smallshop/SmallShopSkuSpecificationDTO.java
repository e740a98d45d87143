package com.melvaren.useragent.bean.smallshop;

/**
 * 微商城：规格和规格属性
 */
public class SmallShopSkuSpecificationDTO {

    //    1.  id
//    2.  规格值
//    3.  规格名字
//    4.  sku_id
//    5.  uuid
//    6.  商家id
//    7.  valueId
    public Integer id;
    public String valueName; //规格值
    public String name;//规格名字
    public String skuId;//skuid
    public String valueId;//规格值id
    public String merchantId;
    public String bindId;
}
