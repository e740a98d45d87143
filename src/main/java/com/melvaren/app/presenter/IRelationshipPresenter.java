package com.melvaren.app.presenter;

/**
 * 用于联系人的处理
 */

public interface IRelationshipPresenter extends IPresenter {

    /**
     * 加载联系人
     *
     * @param isKeyword 关键字
     * @param card      卡号
     */
    void loadMoreContacts(String isKeyword, String card);

}
