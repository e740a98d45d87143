package com.melvaren.lib.modservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.melvaren.app.ui.ScreenRun;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ModCoreDatabase;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.path.BookPathHelper;
import com.melvaren.useragent.request.BookRequest;
import com.melvaren.useragent.request.UserRequest;
import com.melvaren.useragent.storage.UserDirectories;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The database upgrade the main screen starts: a cloud store left by an older version (an older
 * version number, a table of a later version missing) is upgraded and kept, and the service
 * reports success.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DbUpgradeServiceTest {

    @Rule
    public final TestRule server = new StubServerRule();

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void olderStoreIsUpgradedAtStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserInfo user = new UserRequest().getCurrentUser();
        AccountBooksInfo book = new BookRequest().createBook(user.getToken());
        book.setStatus(AccountBooksInfo.STATUS_CONNECTED);
        BookPathHelper paths = new BookPathHelper(context);
        ModCoreDatabase profile = ModCoreDatabase.open(paths.getDatabasePath(user.getUserId()));
        assertEquals(0, profile.getUserDataOpService().saveUserInfo(user));
        assertEquals(0, profile.getUserDataOpService().insertAccountBooksInfo(book));
        profile.closeDatabaseConnection();
        UserDirectories.markActive(paths.getUserRootDir().getAbsolutePath(), user.getUserId());
        Unit box = new Unit();
        box.setName("箱");
        UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager().getUnitService().insertUnit(box);
        UserManager.release();
        String path = paths.getDatabasePath(user.getUserId(), book.getAccountBooksId());
        SQLiteDatabase old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("UPDATE t_meta SET value='20' WHERE key='db.version'");
        old.execSQL("DROP TABLE t_queue");
        old.close();
        final Intent[] finish = new Intent[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                finish[0] = intent;
            }
        }, new IntentFilter("action.upgradeFinish"));

        DbUpgradeService.start(context);

        ScreenRun.waitFor(() -> finish[0] != null);
        assertTrue(finish[0].getBooleanExtra("extra.result", false));
        SQLiteDatabase store = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(String.valueOf(ServiceManager.getCoreVersion()), text(store, "SELECT value FROM t_meta WHERE key='db.version'"));
        assertEquals("0", text(store, "SELECT COUNT(*) FROM t_queue"));
        assertEquals("箱", text(store, "SELECT name FROM t_unit WHERE uuid='" + box.getUuid() + "'"));
        store.close();
    }

    private static String text(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            assertTrue(sql, c.moveToFirst());
            return c.getString(0);
        }
    }
}
