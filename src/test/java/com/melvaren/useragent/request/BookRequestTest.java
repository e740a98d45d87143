package com.melvaren.useragent.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.model.AccountBooksInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** A store created in the cloud is listed among the user's stores, against the stand-in sync manager. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BookRequestTest {

    @Rule
    public final TestRule server = new StubServerRule();

    @Test
    public void createdStoreIsListed() {
        new UserRequest().registerByName(null, "13800000003", "secret");
        String token = new UserRequest().login("13800000003", "secret", false).getUserInfo().getToken();
        BookRequest request = new BookRequest();

        AccountBooksInfo created = request.createBook(token);
        List<AccountBooksInfo> books = request.getConnectedBooks(token);

        assertNotNull(created);
        assertEquals(1, books.size());
        assertEquals(created.getAccountBooksId(), books.get(0).getAccountBooksId());
        assertEquals(AccountBooksInfo.STATUS_CONNECTING, books.get(0).getStatus());
    }
}
