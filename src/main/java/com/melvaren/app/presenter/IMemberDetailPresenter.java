package com.melvaren.app.presenter;

/**
 * 定义会员单据相关操作
 */
public interface IMemberDetailPresenter extends IPresenter {

    /**
     * 查询某个时间段的会员单据.
     *
     * @param id        会员id
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    void loadMemberDetailManifest(long id, long startTime, long endTime);

}
