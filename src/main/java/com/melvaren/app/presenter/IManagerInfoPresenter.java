package com.melvaren.app.presenter;

/**
 * 经营情况的presenter借口
 *
 */

public interface IManagerInfoPresenter extends IPresenter {

    /**
     * 加载分析数据
     */
    void loadAnalysisInfo();

}
