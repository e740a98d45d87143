package com.melvaren.app.presenter;

/**
 * 查询分析模块——账本成员统计
 */
public interface IAnalysisBookMemberPresenter extends IPresenter {

    /**
     * 加载账本成员统计数据
     *
     * @param year  年份
     * @param month 月份
     */
    void loadBookMemberReport(int year, int month, Double calculate);
}
