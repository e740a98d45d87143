/*
 * Reads and writes book settings through native code. Every public method forwards the path held
 * since construction, plus its own arguments, to a private native method. insertBookInfo and
 * modifyBookInfo flatten a BookInfo into the same positional list, mixing getters with direct
 * reads of four fields. The class also stores and matches the local server host, and it handles
 * the shop mode and the return-reason list. The constructor is package-private, so only classes in
 * this package can create an instance.
 */
package com.melvaren.lib.modcore;

import com.melvaren.lib.modcore.model.BookInfo;

/**
 * 这个类提供了账本相关管理操作的方法
 *
 */
public class BookInfoService {

    /**
     * Null or empty paths are rejected with RuntimeException before any native call can run.
     */
    BookInfoService(String dbPath) {
        if (dbPath == null || dbPath.length() == 0)
            throw new RuntimeException("Invalid databasePath");
        this.databasePath = dbPath;
    }

    /**
     * 创建账本信息
     *
     * @param bookInfo 账本信息实体
     * @return 错误码，0为正常，非0为错误
     */
    public int insertBookInfo(BookInfo bookInfo) {
        // bookStatus, telephone, announcement and bizHours are read directly as fields rather than
        // through getters. The whole list is positional and must match addBookInfo, and
        // modifyBookInfo passes the identical list to updateBookInfo.
        return addBookInfo(databasePath, bookInfo.getBookName(), bookInfo.getBookAddress(), bookInfo.getBookType(),
                bookInfo.isEnableNegativeInventory(), bookInfo.getShopImageName(), bookInfo.isAlertHighInventory(),
                bookInfo.isAlertLowInventory(), bookInfo.getHighInventoryValue(), bookInfo.getLowInventoryValue(),
                bookInfo.bookStatus, bookInfo.telephone, bookInfo.announcement, bookInfo.bizHours);
    }

    /**
     * 设置本地服务器ip
     *
     * @param serverHost 设置本地服务器ip
     * @return rowID
     */
    public int setLocalServerHost(String serverHost) {
        return saveLocalServerHost(databasePath, serverHost);
    }

    /**
     * 新增或则更新退货原因
     *
     * @param array 退货原因列表
     * @return 错误号，0为正常，其他为错误
     */
    public int addReturnReasons(String[] array) {

        // The whole array goes to native code in a single call. The choice between adding and
        // updating is made in addOrUpdateReturnReason, not here.
        return addOrUpdateReturnReason(databasePath, array);
    }


    /**
     * 查询当前账本信息
     *
     * @return 当前账本信息，可能为空
     */
    public BookInfo getBookInfo() {
        // The native result is returned as is, so callers must null-check it before reading any
        // fields.
        return queryBookInfo(databasePath);
    }

    /**
     * 修改当前账本信息
     *
     * @param bookInfo 修改的账本
     * @return 错误码，0为正常，非0为错误
     */
    public int modifyBookInfo(BookInfo bookInfo) {

        // Uses the same argument order as insertBookInfo. No id is passed, so the native side
        // receives only the path and the field values.
        return updateBookInfo(databasePath, bookInfo.getBookName(), bookInfo.getBookAddress(), bookInfo.getBookType(),
                bookInfo.isEnableNegativeInventory(), bookInfo.getShopImageName(), bookInfo.isAlertHighInventory(),
                bookInfo.isAlertLowInventory(), bookInfo.getHighInventoryValue(), bookInfo.getLowInventoryValue(),
                bookInfo.bookStatus, bookInfo.telephone, bookInfo.announcement, bookInfo.bizHours);
    }

    /**
     * 获取本地服务器ip
     *
     * @return 本地服务器ip
     */
    public String getLocalServerHost() {
        return queryLocalServerHost(databasePath);
    }

    /**
     * 当前账本是不是本地服务的账本
     *
     * @param serverHost 本地服务器ip
     * @return true or false
     */
    public boolean isLocalServerHostMatch(String serverHost) {
        // The match is performed in native code; this method neither calls getLocalServerHost nor
        // caches a result.
        return isLocalServerHost(databasePath, serverHost);
    }

    /**
     * 获取账本模式
     *
     * @return 模式类型
     */
    public int getShopMode() {
        // Shop mode is a plain int, and this class defines no constants for it, so the values come
        // from the callers.
        return queryShopMode(databasePath);
    }

    /**
     * 修改商铺的模式
     *
     * @param shopMode 模式id
     */
    public int changeShopMode(int shopMode) {
        return updateShopMode(databasePath, shopMode);
    }

    /**
     * 获取当前账本退货原因列表
     *
     * @return 退货原因列表
     */
    public String[] getReturnReasons() {
        return queryReturnReason(databasePath);
    }

    /**
     * Although declared after the methods, this field is assigned only in the constructor, and
     * every native call receives it unchanged.
     */
    private String databasePath;

    /**
     * The parameter order of addBookInfo and updateBookInfo is the contract for both call sites,
     * so any change to it must be made in all four places together.
     */
    private native int addBookInfo(String databasePath, String bookName, String bookAddress,
                                   String bookType, boolean enableNegativeInventory,
                                   String shopImageName, boolean alertHighInventory,
                                   boolean alertLowInventory, double highInventoryValue,
                                   double lowInventoryValue, int bookStatus,
                                   String telephone, String announcement, String bizHours);

    private native BookInfo queryBookInfo(String databasePath);

    private native int updateBookInfo(String databasePath, String bookName, String bookAddress,
                                      String bookType, boolean enableNegativeInventory,
                                      String shopImageName, boolean alertHighInventory,
                                      boolean alertLowInventory, double highInventoryValue,
                                      double lowInventoryValue, int bookStatus,
                                      String telephone, String announcement, String bizHours);

    private native int saveLocalServerHost(String databasePath, String serverHost);

    private native String queryLocalServerHost(String databasePath);

    private native boolean isLocalServerHost(String databasePath, String serverHost);

    private native int queryShopMode(String databasePath);

    private native int updateShopMode(String databasePath, int shopMode);

    private native String[] queryReturnReason(String databasePath);

    private native int addOrUpdateReturnReason(String databasePath, String[] array);
}
