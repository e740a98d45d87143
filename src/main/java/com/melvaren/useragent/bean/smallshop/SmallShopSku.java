package com.melvaren.useragent.bean.smallshop;

import java.util.List;

/**
 * 微商城：规格信息
 */
public class SmallShopSku {
    // 1. id
    // 2. 菜品id
    // 3. 库存
    // 4. 是否上架    0 否 1 是
    // 5. 销售价
    // 6. 促销价
    // 7. skuValueId+   分隔
    // 8. uuid
    // 9. 商家id
    public Integer id;
    public String goodsId;  //菜品id
    public Double inventory; //库存
    public Integer onShelf;// 是否上架    0 否 1 是
    public Double price;    //销售价
    public Double salePrice; //促销价

    public int discountType;//使用的规格id

    public String merchantId;
    public String bindId;


    public List<SmallShopSkuSpecificationDTO> skuSpecificationDTOList;

    public List<SkuPhotoDTO> skuPhotoDTOList;

    public SmallShopGoods goods;
}
