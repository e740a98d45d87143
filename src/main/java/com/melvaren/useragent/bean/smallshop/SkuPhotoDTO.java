package com.melvaren.useragent.bean.smallshop;

/**
 * 微商城：商品规格图片信息
 */
public class SkuPhotoDTO {

    // uuid
    public String id;
    // 对应的skuid
    public String skuId;
    // 商家id
    public String merchantId;
    // 排序
    public int seq;
    // 图片地址
    public String url;
    // type=1 表示sku图片
    public int type;

}
