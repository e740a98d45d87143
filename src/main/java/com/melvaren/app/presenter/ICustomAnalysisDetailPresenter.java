package com.melvaren.app.presenter;

/**
 * （自定义）查询分析模块
 */
public interface ICustomAnalysisDetailPresenter extends IPresenter {

    /**
     * 加载自定义日期明细流水
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param manifestType 事件
     */
    void loadCustomDetailReport(long startTime, long endTime, String manifestType);

    /**
     * 加载自定义日期的明细数据
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param productId 商品ID
     */
    void loadCustomReturnDetailReport(long startTime, long endTime, String productId);
}
