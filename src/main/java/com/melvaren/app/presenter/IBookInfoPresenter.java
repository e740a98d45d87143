package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.BookInfo;

/**
 * 账本信息相关操作
 */
public interface IBookInfoPresenter extends IPresenter {
    /**
     * 加载账本信息
     */
    void loadBookInfo();

    /**
     * 更新账本信息
     */
    void updateBookInfo(BookInfo bookInfo);

    /**
     * 更新店铺模式
     */
    void updateShopMode(int shopMode);

    /**
     * 判断当前登录人是不是老板
     * @return true : 老板 ; false :非老板
     */
    boolean isOwner();
}
