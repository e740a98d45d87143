package com.melvaren.lib.modservice.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.useragent.request.BookRequest;
import com.melvaren.useragent.request.UserRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A member card recharged and then paid with, its balance kept by the stand-in member service. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MemberServiceTest {

    @Rule
    public final TestRule server = new StubServerRule();

    @Test
    public void rechargeThenConsume() {
        new UserRequest().registerByName(null, "13800000004", "secret");
        String token = new UserRequest().login("13800000004", "secret", false).getUserInfo().getToken();
        String bookId = new BookRequest().createBook(token).getAccountBooksId();
        MemberService service = new MemberService();
        Contacts member = new Contacts();
        member.name = "Wang";
        member.phone = "13900000001";
        member.cardID = "C001";

        assertTrue(service.createMemberWithDeposit(token, bookId, member, 50) instanceof Contacts);
        assertEquals("", service.rechargeMemberCard(token, bookId, member, "T1", 3000, 500, ""));
        Object paid = service.payByMemberCard(token, bookId, member, "T2", 2000, 0, "");
        Object refused = service.payByMemberCard(token, bookId, member, "T3", 9000, 0, "");

        assertEquals(65.0, (Double) paid, 0.001);
        assertTrue(refused instanceof String);
        assertEquals(65.0, service.getMemberBalance(token, bookId, member.phone, member.cardID), 0.001);
    }
}
