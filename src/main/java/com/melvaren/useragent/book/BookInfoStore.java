/*
 * Keeps the currently selected book in a lazily created, process-wide singleton and answers
 * whether one is selected and whether it is in shop mode.
 */
package com.melvaren.useragent.book;

import com.melvaren.lib.modcore.model.BookInfo;

/**
 * 获取店铺信息
 *
 */
@Deprecated
public class BookInfoStore {

    private static BookInfoStore instance;

    private BookInfo bookInfo;

    private BookInfoStore() {
    }

    public static BookInfoStore getInstance() {
        if (instance == null) {
            synchronized (BookInfoStore.class) {
                if (instance == null) {
                    instance = new BookInfoStore();
                }
            }
        }
        return instance;
    }

    public void setBookInfo(BookInfo bookInfo) {
        this.bookInfo = bookInfo;
    }

    public boolean isBookSelected() {
        return bookInfo != null;
    }

    /**
     * Also true when no book is set, because shopMode is read only on a non-null book.
     */
    public boolean isNotShopMode() {
        return bookInfo == null || bookInfo.shopMode == 0;
    }
}
