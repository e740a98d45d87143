package com.melvaren.app.hal.iccard;

import com.melvaren.app.bean.MMRCardData;

/**
 * Description:刷卡器结果返回接口
 */
public interface ICardOperateCallback {
    /**
     * 查询卡片
     */
    int OPT_GET_CARD = 0;

    /**
     * 初始化卡片
     */
    int OPT_INIT_CARD_INFO = 1;

    /**
     * 操作结果返回
     *
     * @param optType     操作类型
     * @param isSuccessed 是否成功
     * @param statusTip   状态提示
     * @param cardData    数据
     */
    void onOperateCardResult(int optType, boolean isSuccessed, String statusTip, MMRCardData cardData);
}
