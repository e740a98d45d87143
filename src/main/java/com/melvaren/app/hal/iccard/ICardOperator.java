package com.melvaren.app.hal.iccard;

import com.melvaren.app.bean.MMRCardData;
import com.melvaren.app.hal.UsbOperator;

/**
 * Description:刷卡器操作接口
 */
public interface ICardOperator extends UsbOperator {
    /**
     * 寻卡
     */
    void readCardInfo();

    /**
     * 初始化卡片
     *
     * @param cardData 卡数据
     */
    void initCard(MMRCardData cardData);

    /**
     * 取消操作
     */
    void cancelOperate();


    /**
     * 设置回调
     */
    void setOperateCallback(ICardOperateCallback callback);
}
