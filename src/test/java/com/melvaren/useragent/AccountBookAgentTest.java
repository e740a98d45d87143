package com.melvaren.useragent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.useragent.path.BookPathHelper;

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
        LocalStore.prepare(context);

        AccountBookAgent agent = UserManager.getInstance(context).getCurrentSession();

        assertNotNull(agent);
        assertEquals(LocalStore.BOOK_ID, agent.getCurrentBookId());
        ServiceManager store = agent.getCurrentServiceManager();
        assertNotNull(store);
        assertEquals(new BookPathHelper(context).getDatabasePath(LocalStore.USER_ID, LocalStore.BOOK_ID),
                store.getDatabasePath());
        assertNotNull(store.getWarehouseService().getWarehouses());
    }
}
