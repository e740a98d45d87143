package com.melvaren.useragent.bean.smallshop;

import java.util.ArrayList;
import java.util.List;

/**
 * 微商城交易
 */
public class SmallShopTransaction {
    /**
     * 1. id
     * 2. 账户ID
     * 3. 菜品名
     * 4. 单位
     * 5. entryid
     * 6. 单号(订单id)
     * 7. 商家id
     * 8. 订单创建时间
     * 9. 分类id
     * 10. 订单状态
     * 11. 菜品id
     * 12. 类目名
     * 13. 数量
     * 14. 商品单价（单价*分位数）   个
     * 15. 实际售价  元
     * 16. uuid     (唯一表示每次下单插入的数据)
     * 17. 备注
     * 18. 单位id
     * 19. 备注skuvalue
     * 20. 是否硬删除    0 否  1 是
     * 21. 是否逻辑删除  0 否  1 是
     * 22. 分位数
     * 23. 是否退款 0 否    1 是
     */
    // id
    public String entryId = "";
    // 类目名
    public String category = "";
    // 菜品名
    public String goods = "";
    // 单位
    public String unit = "";
    // 单位id
    public String unitId = "";
    // 菜品id
    public String goodsId = "";
    // 分类id
    public String categoryId = "";
    // 规格集合
    public List<String> skuValueIds = new ArrayList<>();
    public List<String> skuValueNames = new ArrayList<>();
    // 数量
    public double count = 0;
    // 商品单价（单价*分位数）   个
    public double price = 0.0d;
    // 实际售价  元
    public double realPrice = 0.0d;
    // 备注
    public String remark = "";
    // 分位数
    public int unitDigits = 0;
}
