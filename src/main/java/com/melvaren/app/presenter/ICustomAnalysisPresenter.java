package com.melvaren.app.presenter;

/**
 * （自定义）查询分析模块
 */
public interface ICustomAnalysisPresenter extends IPresenter {

    /**
     * 加载自定义日期的汇总数据
     *
     * @param startTime 开始时间
     * @param endTime 结束时间
     */
    void loadCustomReportSummary(long startTime, long endTime);
}
