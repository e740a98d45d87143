package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.StoredValueCardBalance;

import java.util.List;

/**
 * 通讯录列表的presenter接口(ContactsListFragment)
 */
public interface IContactsListPresenter extends IPresenter {

    /**
     * 处理联系人列表
     *
     * @param contacts 联系人列表
     */
    void initContactList(List<Contacts> contacts);

    /**
     * 滚动到指定的字母位置
     *
     * @param letterIndex 字母的索引
     * @param contacts    联系人列表
     * @param sections    分组列表
     */
    void touchLetterChange(int letterIndex, List<Object> contacts, List<Object> sections);

    /**
     * 联系人的过滤 - 根据用户的搜索字段
     *
     * @param contactKey 字段
     */
    void searchContact(String contactKey);

    /**
     * 导入联系人
     */
    void importContact();

    /**
     * 初始化会员卡余额
     *
     * @param contactBalance 会员卡余额列表
     */
    void initCardBalance(List<StoredValueCardBalance> contactBalance);
}
