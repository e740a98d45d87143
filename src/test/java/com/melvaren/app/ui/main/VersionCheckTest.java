package com.melvaren.app.ui.main;

import static com.melvaren.app.ui.ScreenRun.waitFor;
import static com.melvaren.app.ui.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modservice.service.IMService;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The main screen checks the app's version on Wi-Fi once the start's store upgrade has finished:
 * a newer version (200, the app is 1) on the server brings the update dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VersionCheckTest {

    @Rule
    public StubServerRule servers = new StubServerRule("200:2.0:http://127.0.0.1/app.apk");

    @After
    public void tearDown() throws Exception {
        Thread.sleep(300);
        UserManager.release();
    }

    @Test
    public void newerVersionOnWifiShowsTheUpdateDialog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a signed-in user's store enabled in the cloud, whose sync store the start's upgrade opens
        assertTrue(ScreenRun.loggedIn(context).migrateAccountBooks(context));
        // the main screen checks on Wi-Fi only (Robolectric's default network is mobile)
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the chat service the main screen binds, as the system would answer the bind
        IMService im = Robolectric.buildService(IMService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, IMService.class), im.onBind(null));
        Activity splash = Robolectric.buildActivity(Activity.class).setup().get();

        MainActivity.start(splash);
        next(splash, MainActivity.class);

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.update_dialog_title_tv) != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("检测到新版本(2.0)", ((TextView) update.findViewById(R.id.update_dialog_title_tv)).getText().toString());
    }
}
