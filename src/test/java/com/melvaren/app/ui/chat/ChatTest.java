package com.melvaren.app.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.view.View;
import android.view.ViewGroup;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.chat.helper.ChatHelper;
import com.melvaren.app.ui.main.SettingFragment;
import com.melvaren.app.ui.main.adapter.MemberAdapter;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modservice.service.IMService;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;
import com.netease.nim.uikit.session.activity.P2PMessageActivity;
import com.netease.nimlib.sdk.NimMemory;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubserver.StubServer;

/**
 * Chat: the IM accounts of the store's members come from the sync server; a staff member tapped in
 * the settings tab opens a chat on that member's IM account, a message sent there is kept by the IM, and the chat's
 * member button opens that member.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChatTest {

    private static final String STAFF = "1002";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer servers;

    @After
    public void tearDown() throws InterruptedException {
        servers.stop();
        System.clearProperty(ServerConfig.LOCAL_SERVER_PROPERTY);
        Screens.closeStore();
    }

    @Test
    public void sendsAMessageToAStaffMember() throws Exception {
        File data = folder.newFolder();
        String member = "{\"type\":1,\"status\":0,\"role_uuid\":\"\"}";
        Files.write(new File(data, "state.json").toPath(), ("{\"tokens\":{\"t1\":\"" + LocalStore.USER_ID + "\"},"
                + "\"users\":{\"" + LocalStore.USER_ID + "\":{\"id\":\"" + LocalStore.USER_ID + "\",\"nickname\":\"老板\"}},"
                + "\"books\":{\"" + LocalStore.BOOK_ID + "\":{\"owner\":\"" + LocalStore.USER_ID + "\",\"status\":0}},"
                + "\"relations\":{\"" + LocalStore.BOOK_ID + "\":{\"" + LocalStore.USER_ID + "\":" + member + ",\""
                + STAFF + "\":" + member + "}}}").getBytes(StandardCharsets.UTF_8));
        servers = new StubServer(data, null).start(0);
        System.setProperty(ServerConfig.LOCAL_SERVER_PROPERTY, "127.0.0.1:" + servers.getPort());
        ServerConfig.setEnvironment(ServerConfig.ENV_ONLINE);
        Context context = RuntimeEnvironment.getApplication();
        Screens.ownerStore(context);
        UserManager.getInstance(context).getCurrentSession().getUserInfo().setToken("t1");
        UserManager.getInstance(context).getCurrentSession().refreshUserInfo();
        BookMember staff = new BookMember();
        staff.setUserId(STAFF);
        staff.setNickname("小李");
        assertEquals(0, UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager()
                .getPermissionService().addMember(staff));

        ServiceController<IMService> im = Robolectric.buildService(IMService.class).create().startCommand(0, 1);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, IMService.class), im.get().onBind(null));
        waitFor(() -> NimMemory.INSTANCE.getAccount() != null);
        ChatHelper.setup();
        SettingFragment tab = new SettingFragment();
        AppCompatActivity main = Screens.host(tab);
        tab.lazyLoad();
        RecyclerView members = (RecyclerView) tab.getView().findViewById(R.id.fragment_setting_member_view);
        waitFor(() -> members.getAdapter() != null && position(members) >= 0);
        MemberAdapter adapter = (MemberAdapter) members.getAdapter();
        MemberAdapter.MemberViewHolder row = adapter.createViewHolder(members, 0);
        adapter.bindViewHolder(row, position(members));
        row.itemView.findViewById(R.id.member_icon).performClick();

        String account = im.get().getMemberKey(STAFF);
        assertFalse(account.isEmpty());
        Intent open = started(main);
        assertEquals(P2PMessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(account, open.getStringExtra("account"));
        P2PMessageActivity chat = Robolectric.buildActivity(P2PMessageActivity.class, open).setup().get();
        EditText input = find(chat, EditText.class);
        input.setText("明天早点到");
        find(chat, Button.class).performClick();

        List<IMMessage> sent = NimMemory.INSTANCE.queryMessages(account);
        assertEquals(1, sent.size());
        assertEquals("明天早点到", sent.get(0).getContent());
        assertEquals(NimMemory.INSTANCE.getAccount(), sent.get(0).getFromAccount());

        find(chat, ImageView.class).performClick();
        assertEquals(STAFF, started(chat).getStringExtra("extra.userId"));
    }

    private static int position(RecyclerView members) {
        MemberAdapter adapter = (MemberAdapter) members.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (STAFF.equals(adapter.getMember(i).userId)) {
                return i;
            }
        }
        return -1;
    }

    /** The chat screen is built in code: its first view of the given kind. */
    private static <T extends View> T find(Activity screen, Class<T> kind) {
        return find((ViewGroup) screen.findViewById(android.R.id.content), kind);
    }

    private static <T extends View> T find(ViewGroup group, Class<T> kind) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (kind.isInstance(child)) {
                return kind.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, kind);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
