package com.melvaren.lib.modcore;

import com.melvaren.lib.modcore.model.Contacts;

/**
 * 这个类提供了往来单位相关操作的方法
 *
 */
public class ContactsService {

    /**
     * @param dbPath 数据路径
     */
    public ContactsService(String dbPath) {
        if (dbPath == null || dbPath.length() == 0)
            throw new RuntimeException("Invalid databasePath");
        this.databasePath = dbPath;
    }

    /**
     * 添加往来单位
     *
     * @param contacts 往来单位实体
     * @return 错误码，0为正常，非0为错误
     */
    public int insertContacts(Contacts contacts) {
        return addContacts(databasePath, contacts);
    }

    /**
     * 转换（转移）往来单位数据
     *
     * @param oriContacts 转移转入往来单位
     * @param desContacts 转移转出往来单位
     * @param exchange    转移比例
     * @return 错误码，0为正常，非0为错误
     */
    public int convertContacts(Contacts oriContacts, Contacts desContacts, double exchange) {
        return transform(databasePath, oriContacts, desContacts, exchange);
    }

    /**
     * 删除往来单位
     *
     * @param uuid 往来单位id
     * @return 错误码，0为正常，非0为错误
     */
    public int removeContacts(String uuid) {

        return deleteContacts(databasePath, uuid);
    }

    /**
     * 根据本地会员卡ID查询往来单位
     *
     * @param cardId 本地会员ID
     * @return 联系人信息
     */
    public Contacts queryContactsByCardId(long cardId) {
        return queryContactsByCardInternalID(databasePath, cardId);
    }

    /**
     * 查询本地往来单位
     *
     * @return 联系人列表
     */
    public Contacts[] getLocalContacts() {
        return queryLocalContacts(databasePath);
    }

    /**
     * 搜索往来单位
     *
     * @param location    分页的始位置
     * @param length      分页的单页最大长度
     * @param searchCriet 搜索条件
     * @param orderType   排序字段名称
     * @return 往来单位集合
     */
    public Contacts[] searchContacts(int location, int length, String searchCriet, String orderType) {
        return queryContacts(databasePath, location, length, searchCriet, orderType);
    }

    /**
     * 保存往来单位信息，由uuid进行区分，如果有，进行更新
     *
     * @param contacts 往来单位实体
     * @return rowID
     */
    public int saveContacts(Contacts contacts) {
        return addOrUpdateContacts(databasePath, contacts);

    }

    /**
     * 获取往来评级信息
     *
     * @return 往来评级列表
     */
    public String[] getAvailableRelationships() {
        return getAvailableRelationship(databasePath);
    }

    /**
     * 按手机号添加或更新往来单位
     *
     * @param contacts 往来单位
     */
    public String saveContactsByPhone(Contacts contacts) {
        return addOrUpdateContactsByPhone(databasePath, contacts);
    }

    /**
     * 查询往来单位，根据给定的UUID
     *
     * @param uuid 往来单位id
     * @return 往来单位
     */
    public Contacts queryContactsByUuid(String uuid) {
        return queryContactsByUUID(databasePath, uuid);
    }

    /**
     * 判断往来单位是不是可以删除
     *
     * @return true if 该往来单位可以删除，false else
     */
    public boolean isContactsDeletable(String uuid) {

        return isContactsCanBeDeleted(databasePath, uuid);
    }

    /**
     * 更新往来单位
     *
     * @param contacts 往来单位实体
     * @return 错误码，0为正常，非0为错误
     */
    public int modifyContacts(Contacts contacts) {
        return updateContacts(databasePath, contacts);
    }

    private String databasePath = null;

    private native int addContacts(String databasePath, Contacts contacts);

    private native int deleteContacts(String databasePath, String uuid);

    private native int updateContacts(String databasePath, Contacts contacts);

    private native Contacts[] queryLocalContacts(String databasePath);

    private native Contacts[] queryContacts(String databasePath,
                                            int locaction, int length, String searchCritt, String sortCrit);

    private native boolean isContactsCanBeDeleted(String databasePath, String unitName);

    private native int addOrUpdateContacts(String databasePath, Contacts contacts);

    private native String[] getAvailableRelationship(String databasePath);

    private native int transform(String databasePath,
                                 Contacts oriContacts, Contacts desContacts, double exchange);

    private native String addOrUpdateContactsByPhone(String databasePath, Contacts contacts);

    private native Contacts queryContactsByCardInternalID(String databasePath, long cardInternalID);

    private native Contacts queryContactsByUUID(String databasePath, String uuid);
}
