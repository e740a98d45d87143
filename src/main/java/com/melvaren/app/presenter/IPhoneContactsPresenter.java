package com.melvaren.app.presenter;

/**
 * 查找手机通讯录与企业微信的交集
 */
public interface IPhoneContactsPresenter extends IPresenter {

    /**
     * 查询通讯录
     * @param contactsType 通讯录类型：1 客户  2 供应商
     */
    void queryPhoneContacts(int contactsType);
}
