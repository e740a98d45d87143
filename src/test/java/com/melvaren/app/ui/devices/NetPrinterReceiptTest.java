package com.melvaren.app.ui.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.widget.EditText;

import com.melvaren.app.device.DevicePrintManager;
import com.melvaren.app.hal.PrinterManager;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.manifest.ManifestDetailActivity;
import com.melvaren.app.ui.resource.R2;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A network printer (a socket on 127.0.0.1 answering the ESC/POS status query) is saved from the
 * printer settings screen, listed by the printer manager, and gets the receipt of a sale; with
 * "print after purchase/sale" ticked, a purchase and a sale saved through checkout print by themselves;
 * a clerk's device, whose main screen has no boss home, prints a sale and shows the printer's drop;
 * a printer without a port is not saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NetPrinterReceiptTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private ServerSocket printer;

    @After
    public void tearDown() throws Exception {
        if (printer != null) {
            printer.close();
        }
        Screens.closeStore();
        // the app-wide printer service keeps the printers this test connected
        PrinterManager.getInstance().release();
    }

    @Test
    public void savedNetPrinterPrintsTheSaleReceipt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        // the main screen binds the print manager to the store before printers connect
        DevicePrintManager.getInstance().init(context,
                UserManager.getInstance(context).getCurrentSession().getCurrentBookId());
        savePrinter(Robolectric.buildActivity(Activity.class).setup().get());

        String saleId = ScreenRun.sale(UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager());
        Manifest manifest = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager()
                .getManifestService().getManifest(saleId);
        // true once the manager's reloaded list has the connected printer
        waitFor(() -> DevicePrintManager.getInstance().printByTemplate(3, manifest, null, null));

        waitFor(() -> received.toString("GBK").contains(saleId));
        assertTrue(received.toString("GBK").contains("6.00"));
    }

    @Test
    public void purchaseAndSalePrintOnceSavedThroughCheckout() throws Exception {
        MainActivity main = ScreenRun.mainScreen(RuntimeEnvironment.getApplication());
        ServiceManager store = UserManager.getInstance(main).getCurrentSession().getCurrentServiceManager();
        ScreenRun.cola(store, ScreenRun.unit(store, "瓶"), ScreenRun.category(store, "饮料"));
        savePrinter(main);

        // "print after purchase" and "print after sale" are ticked as the settings come
        billThroughCheckout(main, store, R.id.main_purchase_btn, 0);
        billThroughCheckout(main, store, R.id.main_sale_btn, 1);
    }

    @Test
    public void clerksDevicePrintsAndSurvivesTheDroppedPrinter() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenRun.mainScreen(context);
        // the clerk's own device: a fresh process, whose print manager no screen has bound yet
        java.lang.reflect.Field bound = DevicePrintManager.class.getDeclaredField("contextRef");
        bound.setAccessible(true);
        bound.set(DevicePrintManager.getInstance(), new java.lang.ref.WeakReference<Context>(null));
        MainActivity main = Screens.next(ScreenRun.staffJoinsByQr(context, "13800000009"), MainActivity.class);
        // a clerk's main screen shows the role's page, not the boss home
        waitFor(() -> main.findViewById(R.id.fragment_container).isShown());
        // as on a device, the main screen has bound the print manager before the user reaches the printers
        waitFor(() -> ((java.lang.ref.WeakReference<?>) bound.get(DevicePrintManager.getInstance())).get() != null);
        savePrinter(main);
        // the printers screen opened again: its list is the print manager's list
        PrinterManagerActivity.start(main);
        Robolectric.buildActivity(PrinterManagerActivity.class, started(main)).setup();

        String saleId = ScreenRun.sale(UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager());
        ManifestDetailActivity.start(main, saleId, 1);
        ManifestDetailActivity detail = Screens.next(main, ManifestDetailActivity.class);
        waitFor(() -> !detail.getSupportLoaderManager().hasRunningLoaders());
        // the print button is tapped till the reloaded list prints the receipt
        waitFor(() -> {
            if (!received.toString("GBK").contains(saleId)) {
                detail.findViewById(R2.IdRes.common_title_function_iv).performClick();
            }
            return received.toString("GBK").contains(saleId);
        });
        // nothing answers the printer's heartbeat: the connection drops, and the device says so
        waitFor(() -> ShadowToast.showedToast("打印机连接异常"));
    }

    @Test
    public void netPrinterWithoutAPortIsNotSaved() throws Exception {
        MainActivity main = ScreenRun.mainScreen(RuntimeEnvironment.getApplication());
        PrinterManagerActivity.start(main);
        PrinterManagerActivity manager = Robolectric.buildActivity(PrinterManagerActivity.class, started(main)).setup().get();
        manager.openNetPrinterPage();
        NetPrinterActivity net = Robolectric.buildActivity(NetPrinterActivity.class, started(manager)).setup().get();
        ((EditText) net.findViewById(R2.IdRes2.net_printer_name_et)).setText("Kitchen");
        ((EditText) net.findViewById(R2.IdRes2.net_printer_ip_et)).setText("127.0.0.1");
        ((EditText) net.findViewById(R2.IdRes2.net_printer_port_et)).setText("");
        net.onSaveClick();
        assertEquals("请输入端口号", ShadowToast.getTextOfLatestToast());
    }

    /** A bill of 2 at 3 from the home screen's button, paid in cash; waits for its receipt. */
    private void billThroughCheckout(MainActivity main, ServiceManager store, int button, int type) throws Exception {
        ScreenRun.cashPay(ScreenRun.homeBill(main, button, "2", "3"));
        ManifestCondition bills = new ManifestCondition();
        bills.manifestTypes = new int[]{type};
        Manifest saved = store.getManifestService().getAllManifests(0, 1, bills)[0];
        waitFor(() -> received.toString("GBK").contains(saved.id));
    }

    /** The network printer saved through the printer screens, opened from the screen. */
    private void savePrinter(Activity from) throws Exception {
        startPrinter();
        PrinterManagerActivity.start(from);
        PrinterManagerActivity manager = Robolectric.buildActivity(PrinterManagerActivity.class, started(from)).setup().get();
        manager.openNetPrinterPage();
        NetPrinterActivity net = Robolectric.buildActivity(NetPrinterActivity.class, started(manager)).setup().get();
        ((EditText) net.findViewById(R2.IdRes2.net_printer_name_et)).setText("Kitchen");
        ((EditText) net.findViewById(R2.IdRes2.net_printer_ip_et)).setText("127.0.0.1");
        ((EditText) net.findViewById(R2.IdRes2.net_printer_port_et)).setText(String.valueOf(printer.getLocalPort()));
        net.onSaveClick();
        Activity setting = Robolectric.buildActivity(PrinterSettingActivity.class, started(net)).setup().get();
        Shadows.shadowOf(setting).clickMenuItem(R2.IdRes2.menu_item_save);
        waitFor(setting::isFinishing);
        // the manager asked the system to turn Bluetooth on
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started(from).getAction());
    }

    /** The printer: keeps what it gets and answers the status query (GS a 15) with "online". */
    private void startPrinter() throws Exception {
        printer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    try (Socket client = printer.accept()) {
                        InputStream in = client.getInputStream();
                        byte[] buffer = new byte[4096];
                        int count;
                        while ((count = in.read(buffer)) > 0) {
                            synchronized (received) {
                                received.write(buffer, 0, count);
                            }
                            if (count >= 3 && buffer[count - 3] == 0x1D && buffer[count - 2] == 0x61 && buffer[count - 1] == 0x0F) {
                                client.getOutputStream().write(new byte[]{0x14, 0, 0, 0x0F});
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
