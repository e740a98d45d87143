package com.melvaren.useragent;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.melvaren.lib.modcore.ModCoreDatabase;
import com.melvaren.lib.modcore.UserDataOpService;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.path.BookPathHelper;
import com.melvaren.useragent.storage.UserDirectories;

/**
 * Test setup: a user kept on the device without a login, with one connected store, as the
 * profile database holds them after a first start.
 */
public class LocalStore {

    public static final String USER_ID = "1001";
    public static final String BOOK_ID = "2001";

    public static void prepare(Context context) {
        BookPathHelper paths = new BookPathHelper(context);
        ModCoreDatabase profile = ModCoreDatabase.open(paths.getDatabasePath(USER_ID));
        UserDataOpService userData = profile.getUserDataOpService();
        UserInfo user = new UserInfo();
        user.setUserId(USER_ID);
        assertEquals(0, userData.saveUserInfo(user));
        AccountBooksInfo book = new AccountBooksInfo();
        book.setAccountBooksId(BOOK_ID);
        book.setStatus(AccountBooksInfo.STATUS_CONNECTED);
        assertEquals(0, userData.insertAccountBooksInfo(book));
        profile.closeDatabaseConnection();
        UserDirectories.markActive(paths.getUserRootDir().getAbsolutePath(), USER_ID);
    }
}
