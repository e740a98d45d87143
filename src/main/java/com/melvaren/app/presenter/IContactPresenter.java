package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.Contacts;

/**
 * 交易人的数据接口
 */
public interface IContactPresenter extends IPresenter {
    /**
     * 加载交易人
     */
    void queryContacts();

    /**
     * 设置当前交易人
     */
    void selectMember(String contactId);

    /**
     * 搜素交易人
     */
    void queryContact(String realName);

    /**
     * 根据会员卡ID查询交易人
     */
    void queryContactByInternalCardId(long internalCardId);

    /**
     * 更新交易人
     */
    void updateContact(Contacts contact);

    /**
     * 删除交易人
     */
    void deleteContact(Contacts contact);
}
