package com.melvaren.app.ui.devices;

import static org.junit.Assert.assertEquals;
import static com.melvaren.app.ui.ScreenRun.signIn;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melvaren.app.ui.resource.R2;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.model.PrinterInfo;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * A cloud printer's scanned code opens the printer manager, whose settings screen binds the
 * printer on the cloud print server before the store keeps it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CloudPrinterBindingTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void scannedCloudPrinterIsBoundAndKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        signIn(context);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        PrinterManagerActivity.start(host, "CP-0001");
        PrinterManagerActivity manager = Robolectric.buildActivity(PrinterManagerActivity.class, started(host)).setup().get();
        Intent[] settings = new Intent[1];
        waitFor(() -> (settings[0] = started(manager)) != null);
        Activity setting = Robolectric.buildActivity(PrinterSettingActivity.class, settings[0]).setup().get();
        Shadows.shadowOf(setting).clickMenuItem(R2.IdRes2.menu_item_save);
        waitFor(setting::isFinishing);

        PrinterInfo[] kept = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager()
                .getPrinterInfoService().listPrinters();
        assertEquals(1, kept.length);
        assertEquals(PrinterInfo.TYPE_CLOUD, kept[0].printerType);
        assertEquals("CP-0001", kept[0].bindID);
    }
}
