package com.melvaren.lib.modcore;

import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.UserInfo;

/**
 * 用户数据操作服务
 */
public class UserDataOpService {

    /**
     * Rejects a null or empty path at construction, so every native call in this class shares one
     * validated path.
     */
    public UserDataOpService(String dbPath) {
        if (dbPath == null || dbPath.length() == 0) {
            throw new RuntimeException("Invalid databasePath");
        }

        this.databasePath = dbPath;
    }

    //region native method

    /**
     * 添加联网账套信息。
     *
     * @param path          缓存数据库路径
     * @param booksId       账套识别码
     * @param booksUri      账套uri
     * @param roleUUID      角色UUID
     * @param status        状态值，具体参见{@link AccountBooksInfo}中4个静态常量
     * @param interHost     访问账套的内网地址
     * @return 结果码
     */
    private native int addAccountBooksInfo(String path,
                                           String booksId,
                                           String booksUri,
                                           String roleUUID,
                                           int status,
                                           String interHost,
                                           boolean isChain);

    /**
     * Unlike addAccountBooksInfo, this takes no status argument, so the stored state is decided on
     * the native side.
     */
    private native int addJoiningAccountBooksInfo(String path,
                                                  String accountBooksId,
                                                  String accountBooksUri,
                                                  String roleUUID,
                                                  String interHost,
                                                  boolean isChain);

    /**
     * 删除联网账套信息。
     *
     * @param path           缓存数据库路径
     * @param accountBooksId 账套的唯一识别码
     * @return 结果码
     */
    private native int deleteAccountBooksInfo(String path, String accountBooksId);

    /**
     * 查询联网账套信息。
     *
     * @param path           缓存数据库路径
     * @param accountBooksId 账套的唯一识别码
     * @return 若查询成功并且查询到结果，返回AccountBooksInfo对象，否则null
     */
    private native AccountBooksInfo queryAccountBooksInfoNative(String path, String accountBooksId);

    /**
     * 查询联网账套信息。
     *
     * @param path 缓存数据库路径
     * @return 若查询成功并且查询到结果，返回AccountBooksInfo数组对象，否则null
     */
    private native AccountBooksInfo[] queryAccountBooksInfoNative(String path);

    /**
     * 查询指定状态的联网账套信息。
     *
     * @param path   缓存数据库路径
     * @param status 状态值，具体参见{@link AccountBooksInfo}中4个静态常量
     * @return 若查询成功并且查询到结果，返回AccountBooksInfo数组对象，否则null
     */
    private native AccountBooksInfo[] queryAccountBooksInfoNative(String path, int status);

    /**
     * 查询处于链接状态下的账套信息。
     *
     * @param path 缓存数据库路径
     * @return 若处于链接状态下的查询成功并且查询到结果，返回AccountBooksInfo数组对象，否则null
     */
    private native AccountBooksInfo[] queryConnectedAccountBooksInfo(String path);

    /**
     * 添加或者修改用户信息。
     *
     * @param path      缓存数据库路径
     * @param userId    用户ID
     * @param token     用户token
     * @param nickname  用户昵称
     * @param phone     用户手机号
     * @param email     用户邮箱
     * @param avatarURL 用户头像图片URL
     * @param city      用户的城市
     * @param property  用户的职业
     * @return 结果码
     */
    private native int updateUserInfo(String path,
                                      String userId,
                                      String token,
                                      String nickname,
                                      String phone,
                                      String email,
                                      String avatarURL,
                                      String city,
                                      String property);

    /**
     * 设置联网账套信息处于连接状态。
     *
     * @param path           缓存数据库路径
     * @param accountBooksId 账套的唯一识别码
     * @return 结果码
     */
    private native int updateConnected(String path, String accountBooksId);

    /**
     * 修改联网账套信息。
     *
     * @param path          缓存数据库路径
     * @param booksId       账套识别码
     * @param booksUri      账套uri
     * @param status        状态值，具体参见{@link AccountBooksInfo}中4个静态常量
     * @param interHost     访问账套的内网地址
     * @return 结果码
     */
    private native int updateAccountBooksInfo(String path,
                                              String booksId,
                                              String booksUri,
                                              int status,
                                              String interHost,
                                              boolean isChain);

    /**
     * Takes no user id, so the query is scoped only by the database path.
     */
    private native UserInfo queryUserInfo(String path);

    //endregion

    /**
     * 添加账套信息。
     *
     * @param accountBooksInfo 账套信息实体
     * @return 结果码
     */
    public int insertAccountBooksInfo(AccountBooksInfo accountBooksInfo) {
        // isChain is read as a public field because the class shows no getter for it; the
        // remaining values go through getters in the order the native signature expects.
        return addAccountBooksInfo(databasePath,
                accountBooksInfo.getAccountBooksId(),
                accountBooksInfo.getAccountBooksUri(),
                accountBooksInfo.getRoleUUID(),
                accountBooksInfo.getStatus(),
                accountBooksInfo.getInterHost(),
                accountBooksInfo.isChain);
    }

    /**
     * 保存用户信息。
     *
     * @param userInfo 用户信息实体
     * @return 结果码
     */
    public int saveUserInfo(UserInfo userInfo) {
        return updateUserInfo(databasePath,
                userInfo.getUserId(),
                userInfo.getToken(),
                userInfo.getNickname(),
                userInfo.getPhone(),
                userInfo.getEmail(),
                userInfo.getAvatarUrl(),
                userInfo.getCity(),
                userInfo.getJob());
    }

    /**
     * 删除联网账套信息。
     *
     * @param accountBooksId 账套的唯一识别码
     * @return 结果码
     */
    public int removeAccountBooksInfo(String accountBooksId) {
        return deleteAccountBooksInfo(databasePath, accountBooksId);
    }

    /**
     * 获取用户信息。
     *
     * @return 若查询成功并且查询到结果，返回UserInfo对象，否则null
     */
    public UserInfo getUserInfo() {
        return queryUserInfo(databasePath);
    }

    /**
     * 获得指定状态的账本数据
     *
     * @param status 账本状态，具体参见 {@link AccountBooksInfo}static字段
     * @return 账本列表
     */
    public AccountBooksInfo[] getAccountBooksByStatus(int status) {
        return queryAccountBooksInfoNative(databasePath, status);
    }

    /**
     * 查询账套信息，不存在时插入该账套信息。
     *
     * @param accountBooksInfo 需要对比的账本信息
     */
    public AccountBooksInfo findOrInsertAccountBooksInfo(AccountBooksInfo accountBooksInfo) {
        // Looks up by id first, so an id that is already stored is never inserted twice and the
        // stored copy wins over the argument.
        AccountBooksInfo info = queryAccountBooksInfoNative(databasePath, accountBooksInfo.getAccountBooksId());
        if (info != null) {
            return info;
        }

        // Reached only when the lookup returned null.
        int result = insertAccountBooksInfo(accountBooksInfo);
        // A result code of 0 is treated as success; on success the caller's own object is
        // returned, not one reread from the database.
        if (result == 0) {
            return accountBooksInfo;

        } else {
            // Null here means the insert failed, which is the same value a caller gets from a
            // failed query, so the two cases cannot be told apart.
            return null;
        }

    }

    /**
     * 查询联网账套信息。
     *
     * @param accountBooksId 账套的唯一识别码
     * @return 若查询成功并且查询到结果，返回AccountBooksInfo对象，否则null
     */
    public AccountBooksInfo getAccountBooksInfo(String accountBooksId) {
        return queryAccountBooksInfoNative(databasePath, accountBooksId);
    }

    public AccountBooksInfo[] getAllAccountBooksInfo() {
        return queryAccountBooksInfoNative(databasePath);
    }

    /**
     * 更新联网账套信息。
     *
     * @param accountBooksInfo 账套信息实体
     * @return 结果码
     */
    public int modifyAccountBooksInfo(AccountBooksInfo accountBooksInfo) {
        // The update passes no roleUUID, so a role change on the entity is not written by this
        // call.
        return updateAccountBooksInfo(databasePath,
                accountBooksInfo.getAccountBooksId(),
                accountBooksInfo.getAccountBooksUri(),
                accountBooksInfo.getStatus(),
                accountBooksInfo.getInterHost(),
                accountBooksInfo.isChain);
    }

    /**
     * 设置联网账套信息处于连接状态。
     *
     * @param accountBooksId 账套的唯一识别码
     * @return 结果码
     */
    public int setConnected(String accountBooksId) {
        return updateConnected(databasePath, accountBooksId);
    }

    /**
     * 查询处于链接状态下的账套信息。
     *
     * @return 若处于链接状态下的查询成功并且查询到结果，返回AccountBooksInfo数组对象，否则null
     */
    public AccountBooksInfo[] getConnectedAccountBooks() {
        return queryConnectedAccountBooksInfo(databasePath);
    }

    /**
     * 加入账本，添加加入账本的状态
     *
     * @param accountBooksInfo 需要加入的账本信息
     */
    public int joinAccountBooks(AccountBooksInfo accountBooksInfo) {
        // Carries the same fields as insertAccountBooksInfo except status.
        return addJoiningAccountBooksInfo(databasePath,
                accountBooksInfo.getAccountBooksId(),
                accountBooksInfo.getAccountBooksUri(),
                accountBooksInfo.getRoleUUID(),
                accountBooksInfo.getInterHost(),
                accountBooksInfo.isChain);
    }

    /**
     * 获取所有被禁用的账本。
     *
     * @return 账本列表
     */
    public AccountBooksInfo[] getDisabledAccountBooks() {
        // STATUS_DISABLE is a mutable static field, so this call uses whatever value that field
        // holds at the moment it runs.
        return getAccountBooksByStatus(AccountBooksInfo.STATUS_DISABLE);
    }
    
    /** 数据库路径 */
    private String databasePath;
}
