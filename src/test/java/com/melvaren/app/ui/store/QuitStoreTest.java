package com.melvaren.app.ui.store;

import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.guidepage.ClerkGuideActivity;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.request.BookRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * A clerk who joined a store with an invitation code quits it from their own member screen: the
 * store no longer lists them and the store leaves the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class QuitStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer servers;

    @After
    public void tearDown() throws Exception {
        Thread.sleep(300);
        UserManager.release();
        servers.stop();
        System.clearProperty(ServerConfig.LOCAL_SERVER_PROPERTY);
    }

    @Test
    public void clerkQuitsTheStore() throws Exception {
        File data = folder.newFolder();
        servers = new StubServer(data, null).start(0);
        System.setProperty(ServerConfig.LOCAL_SERVER_PROPERTY, "127.0.0.1:" + servers.getPort());
        ServerConfig.setEnvironment(ServerConfig.ENV_ONLINE);
        Context context = RuntimeEnvironment.getApplication();
        // the owner's store made by the guide, with an invitation sent to the clerk's phone
        ScreenRun.mainScreen(context);
        UserManager users = UserManager.getInstance(context);
        AccountBookAgent owner = users.getCurrentSession();
        String ownerToken = owner.getUserInfo().getToken();
        String book = owner.getCurrentBookId();
        assertTrue(new BookRequest().inviteBySms(ownerToken, book, "13800000002"));
        String code = new String(Files.readAllBytes(new File(data, "state.json").toPath()), StandardCharsets.UTF_8)
                .replaceAll("(?s).*\"invites\":\\{\"(\\d{6})\".*", "$1");
        // the clerk joins with it from the clerk guide page; their main screen opens
        ClerkGuideActivity guide = ScreenRun.staffJoinsByCode(context, "13800000002", code);
        AccountBookAgent clerk = users.getCurrentSession();
        MainActivity main = Screens.next(guide, MainActivity.class);
        waitFor(() -> !main.getSupportLoaderManager().hasRunningLoaders());
        String me = clerk.getUserInfo().getUserId();
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();

        MemberActivity.startMemberActivity(settings, me);
        MemberActivity screen = Robolectric.buildActivity(MemberActivity.class, started(settings)).setup().get();
        Button quit = screen.findViewById(R.id.member_delete_btn);
        waitFor(() -> "退店".contentEquals(quit.getText()));
        quit.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        waitFor(() -> !clerk.listBookIds().contains(book));
        assertFalse(new BookRequest().getBookMembers(ownerToken, book).stream().anyMatch(m -> me.equals(m.getUserId())));
    }
}
