package com.melvaren.useragent.bean.smallshop;

/**
 * 微商城：商品
 */
public class SmallShopGoods {
    //    1. id
//    2. 名字
//    3. 父分类id
//    4. 分类id
//    5. 分类名字
//    6. 单位id      -1 300  (当前是无)
//    7. 单位名字
//    8. 分位数
//    9. 属性
    public Integer id;
    public String name; //名字  必填
    public String categoryId; //分类id  必填
    public String pCategoryId; //父分类id  必填
    public String categoryName;//分类名字
    public String unitId;//单位id
    public String unitName;//单位名字
    public String unitDigit;//单位分位数
    public String properties;//属性 类型的列表  从0开始 和后台沟通对应的值为1  到时注意


    public String merchantId;  //商家id
    public String bindId;

}
