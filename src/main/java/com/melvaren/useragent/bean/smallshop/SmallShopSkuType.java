/*
 * Holds one specification type of the small shop with its name, owner ids and its list of values.
 */
package com.melvaren.useragent.bean.smallshop;

import java.util.List;

/**
 * 微商城：规格类型
 */
public class SmallShopSkuType {

    //1. id
//    2. 规格名字
//    3. uuid
//    4. 商家id
    public String id;
    public String name;//规格名字

    public String merchantId;
    public String bindId;

    public List<SmallShopSkuItem> specificationValueDTOList;
}
