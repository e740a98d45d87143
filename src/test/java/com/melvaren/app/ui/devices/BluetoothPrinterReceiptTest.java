package com.melvaren.app.ui.devices;

import static org.junit.Assert.assertTrue;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.device.DevicePrintManager;
import com.melvaren.app.hal.PrinterManager;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.resource.R2;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Manifest;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

/**
 * A paired Bluetooth printer (Robolectric's Bluetooth shadows) is set up, connected from the
 * printer manager and gets the receipt of a sale over its SPP socket; the main screen's printer
 * connecting dialog is shown again when the screen is rebuilt while it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BluetoothPrinterReceiptTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void pairedPrinterPrintsTheSaleReceipt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        Shadows.shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        PrinterSettingActivity.startForBluetoothDevice(host, device);
        Activity setting = Robolectric.buildActivity(PrinterSettingActivity.class, started(host)).setup().get();
        Shadows.shadowOf(setting).clickMenuItem(R2.IdRes2.menu_item_save);
        waitFor(setting::isFinishing);
        PrinterManagerActivity.start(host);
        PrinterManagerActivity manager = Robolectric.buildActivity(PrinterManagerActivity.class, started(host)).setup().get();
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        manager.onPrinterConnectClick(store.getPrinterInfoService().listPrinters()[0]);
        waitFor(() -> PrinterManager.getInstance().getPrinter(device.getAddress()) != null);

        String saleId = ScreenRun.sale(store);
        Manifest manifest = store.getManifestService().getManifest(saleId);
        waitFor(() -> DevicePrintManager.getInstance().printByTemplate(3, manifest, null, null));

        InputStream printed = Shadows.shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        StringBuilder text = new StringBuilder();
        waitFor(() -> {
            byte[] buffer = new byte[4096];
            while (printed.available() > 0) {
                text.append(new String(buffer, 0, printed.read(buffer), "GBK"));
            }
            return text.indexOf(saleId) >= 0;
        });
        assertTrue(text.indexOf("6.00") >= 0);
    }

    @Test
    public void connectingDialogIsShownAgainWhenTheMainScreenIsRebuilt() throws Exception {
        MainActivity main = ScreenRun.mainScreen(RuntimeEnvironment.getApplication());
        PrinterInfo printer = new PrinterInfo();
        printer.printerType = 2;
        printer.mac = "00:11:22:AA:BB:CC";
        printer.name = "Counter";
        UserManager.getInstance(main).getCurrentSession().getCurrentServiceManager().getPrinterInfoService().savePrinter(printer);
        // "auto connect printers" on: the main screen opened again connects the saved printer
        AppPreferences.setKeyAutoConnectPrinter(true);
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> connectingDialog(again.get()) != null);
        // a font size change rebuilds the screen while the dialog shows
        again.recreate();
        waitFor(() -> connectingDialog(again.get()) != null);
    }

    /** The printer connecting dialog the screen shows, if it shows one. */
    private static Dialog connectingDialog(Activity screen) {
        DialogFragment shown = (DialogFragment) screen.getFragmentManager().findFragmentByTag("ConnectingDialog");
        return shown != null && shown.getDialog() != null && shown.getDialog().isShowing() ? shown.getDialog() : null;
    }
}
