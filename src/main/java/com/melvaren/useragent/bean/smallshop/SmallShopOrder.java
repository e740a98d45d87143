package com.melvaren.useragent.bean.smallshop;

import java.util.ArrayList;
import java.util.List;

/**
 * 微商城订单
 */
public class SmallShopOrder {
    // 微商城默认的支付类型
    public static final int NOT_PAY = 0;
    public static final int PAY_MS_WECHAT = 11;
    public static final int PAY_MS_ALI = 12;
    public static final int PAY_CASH = 21;


    /**
     * 1. id
     * 2. 账户ID
     * 3. 微商城名字
     * 4. 联系人
     * 5. 联系电话
     * 6. 联系地址
     * 7. 物流公司
     * 8. 物流单号
     * 9. 配送费
     * 10. 商品数量
     * 11. 实际金额
     * 12. 实收金额
     * 13. 支付方式    11、 12、 21
     * 14. 状态    待付款  0   无效订单     -1
     * 待发货   1
     * 待收货   2
     * 待评价   3
     * 订单完成 4
     * 交易关闭 5
     * <p>
     * 14  16  17  18  19
     * 15. 退货退款状态     没有  0
     * 退货中  1
     * 已退货  2
     * 拒绝退货  3
     * 售后订单   -1 、 -2
     * <p>
     * 交易关闭 10
     * <p>
     * 2 3
     * 16. 投诉状态      没有  0
     * 投诉中  1 2(投诉中)
     * 已处理  3
     * 历史订单 11
     * <p>
     * 0 1
     * 17. 是否删除 0 否   1 是
     * 18. 取消(拒绝)  理由
     * 19. 备注
     * 20. erp是否已拉单    0 没有     1 已经拉取
     * 21. 订单类型        0  普通订单  1  挂银单
     * 22. 门牌号
     * 23. 商家id
     * 24. uuid
     * 25. 创建时间
     */
    // id
    public String id = "";
    // 账户ID
    public String accountId = "";
    // 微商城名字
    public String shopName = "";
    // 联系人
    public String name = "";
    // 联系电话
    public String phone = "";
    // 联系地址
    public String address = "";
    // 物流公司
    public String deliveryCompany = "";
    // 物流单号
    public String deliveryNo = "";
    // 配送费
    public String deliveryAmount = "";
    // 商品数量
    public int count = 0;
    // 实际金额
    public String totalAmount = "";
    // 实收金额
    public String realAmount = "";
    // 支付方式    11、 12、 21
    public int payType = 0;
    // 14. 状态    待付款  0   无效订单     -1
    // 待发货   1
    // 待收货   2
    // 待评价   3
    // 订单完成 4
    // 交易关闭 5
    public int status = 0;
    // 15. 退货退款状态     没有  0
    // 退货中  1
    // 已退货  2
    // 拒绝退货  3
    // 售后订单   -1 、 -2
    // 交易关闭 10
    //  2 3
    public int refundStatus = 0;
    //  16. 投诉状态      没有  0
    // 投诉中  1 2(投诉中)
    // 已处理  3
    // 历史订单 11
    //  0 1
    public int complaintStatus = 0;
    // 是否删除 0 否   1 是
    public int deleted = 0;
    // 取消(拒绝)  理由
    public String cancelReason = "";
    // 备注
    public String remark = "";
    // erp是否已拉单    0 没有     1 已经拉取
    public int erpPullStatus = 0;
    // 订单类型        0  普通订单  1  挂银单
    public int orderType = 0;
    // 门牌号
    public String desk = "";
    // 商家id
    public String merchantId = "";
    // uuid
    public String bindId = "";
    // 创建时间
    public long createTime = 0L;

    // entry
    public List<SmallShopTransaction> entries = new ArrayList<>();

}
