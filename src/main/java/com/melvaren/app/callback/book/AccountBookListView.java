/*
 * Contract for receiving account book entries, with a separate String identifier passed alongside
 * the AccountBooksInfo list in the same call.
 */
package com.melvaren.app.callback.book;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.AccountBooksInfo;

import java.util.List;

public interface AccountBookListView extends BaseView {

    /**
     * 显示账本列表
     */
    void showAccountBookList(String accountBookId, List<AccountBooksInfo> accountBooks);

}
