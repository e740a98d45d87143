package com.melvaren.app.ui.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.AboutActivity;
import com.melvaren.app.ui.MoreOperationActivity;
import com.melvaren.app.ui.ServiceListAdapter;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.feedback.FeedbackActivity;
import com.melvaren.app.ui.log.MMRLogActivity;
import com.melvaren.app.ui.log.MMRLogListActivity;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.MMRLog;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * Settings: return reasons edited into the store, feedback sent to the feedback server, the
 * private/public cloud switch of the about page, and the operation log list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private ServiceManager store;
    private Activity host;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Screens.ownerStore(context);
        store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws InterruptedException {
        Screens.closeStore();
    }

    @Test
    public void editsReturnReasons() throws Exception {
        assertEquals(0, store.getBookInfoService().addReturnReasons(new String[]{"破损", "过期"}));

        ReturnReasonActivity.start(host);
        ReturnReasonActivity screen = Robolectric.buildActivity(ReturnReasonActivity.class, started(host)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.reason_list_lv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.sku_value_item_delete_btn).performClick();
        shadowOf(list).populateItems();
        list.getChildAt(1).performClick();
        shadowOf(list).populateItems();
        ((EditText) list.getChildAt(1).findViewById(R.id.item_name_et)).setText("发错货");
        shadowOf(screen).clickMenuItem(R.id.menu_item_save);

        waitFor(screen::isFinishing);
        assertArrayEquals(new String[]{"过期", "发错货"}, store.getBookInfoService().getReturnReasons());
    }

    @Test
    public void sendsFeedback() throws Exception {
        File data = folder.newFolder();
        StubServer servers = new StubServer(data, null).start(0);
        System.setProperty(ServerConfig.LOCAL_SERVER_PROPERTY, "127.0.0.1:" + servers.getPort());
        ServerConfig.setEnvironment(ServerConfig.ENV_ONLINE);
        try {
            FeedbackActivity.start(host);
            FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class, started(host)).setup().get();
            ((EditText) screen.findViewById(R.id.feedback_phone_et)).setText("13800000000");
            ((EditText) screen.findViewById(R.id.feedback_content_et)).setText("打印机不出纸");
            screen.findViewById(R.id.feedback_commit_btn).performClick();

            waitFor(screen::isFinishing);
            String kept = new String(Files.readAllBytes(new File(data, "state.json").toPath()), StandardCharsets.UTF_8);
            assertTrue(kept, kept.contains("打印机不出纸"));
        } finally {
            servers.stop();
            System.clearProperty(ServerConfig.LOCAL_SERVER_PROPERTY);
        }
    }

    @Test
    public void switchesToThePrivateCloud() {
        DeviceTypeChecker.init("melvaren_private", 0);
        ServerConfig.setPrivateCloud(false);

        AboutActivity.start(host);
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, started(host)).setup().get();
        screen.findViewById(R.id.activity_about_change_server_ly).performClick();

        assertTrue(ServerConfig.isPrivateCloud());
        assertEquals("当前: 私有云", ((TextView) screen.findViewById(R.id.activity_about_server_tv)).getText().toString());
        screen.findViewById(R.id.activity_about_change_server_ly).performClick();
        assertFalse(ServerConfig.isPrivateCloud());
    }

    @Test
    public void listsTodaysOperations() throws Exception {
        String sale = ScreenRun.sale(store);
        assertEquals(0, store.getManifestService().deleteManifest2(1, sale));

        MoreOperationActivity.start(host, true);
        MoreOperationActivity more = Robolectric.buildActivity(MoreOperationActivity.class, started(host)).setup().get();
        GridView grid = (GridView) more.findViewById(R.id.more_operation_gv);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("操作日志".equals(((ServiceListAdapter.ServiceItem) grid.getAdapter().getItem(i)).name)) {
                grid.performItemClick(null, i, i);
            }
        }
        MMRLogActivity range = Robolectric.buildActivity(MMRLogActivity.class, started(more)).setup().get();
        range.findViewById(R.id.mmr_log_today_ll).performClick();
        MMRLogListActivity screen = Robolectric.buildActivity(MMRLogListActivity.class, started(range)).setup().get();

        ListView list = (ListView) screen.findViewById(R.id.logLv);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(sale, ((MMRLog) list.getAdapter().getItem(1)).desc);
    }
}
