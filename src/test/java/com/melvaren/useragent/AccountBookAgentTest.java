package com.melvaren.useragent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.melvaren.lib.modcore.ModCoreDatabase;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.UserDataOpService;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.path.BookPathHelper;
import com.melvaren.useragent.storage.UserDirectories;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A user kept on the device without a login (no phone, no password) gets back its store at start:
 * UserManager reopens the last active user and AccountBookAgent opens the store's own database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountBookAgentTest {

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void localStoreOpensWithoutLogin() {
        Context context = RuntimeEnvironment.getApplication();
        BookPathHelper paths = new BookPathHelper(context);
        ModCoreDatabase profile = ModCoreDatabase.open(paths.getDatabasePath("1001"));
        UserDataOpService userData = profile.getUserDataOpService();
        UserInfo user = new UserInfo();
        user.setUserId("1001");
        assertEquals(0, userData.saveUserInfo(user));
        AccountBooksInfo book = new AccountBooksInfo();
        book.setAccountBooksId("2001");
        book.setStatus(AccountBooksInfo.STATUS_CONNECTED);
        assertEquals(0, userData.insertAccountBooksInfo(book));
        profile.closeDatabaseConnection();
        UserDirectories.markActive(paths.getUserRootDir().getAbsolutePath(), "1001");

        AccountBookAgent agent = UserManager.getInstance(context).getCurrentSession();

        assertNotNull(agent);
        assertEquals("2001", agent.getCurrentBookId());
        ServiceManager store = agent.getCurrentServiceManager();
        assertNotNull(store);
        assertEquals(paths.getDatabasePath("1001", "2001"), store.getDatabasePath());
        assertNotNull(store.getWarehouseService().getWarehouses());
    }
}
