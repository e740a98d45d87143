/*
 * Callbacks for editing book info: show it, report an error, and lock or unlock editing.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.BookInfo;

/**
 * 账本编辑接口调用
 */

public interface BookInfoEditView extends BaseView {
    void showBookInfo(BookInfo bookInfo);
    void showError(String message);
    void setEditable(boolean editable);
}
