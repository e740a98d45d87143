package com.melvaren.lib.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.melvaren.app.ui.ScreenRun.signIn;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.melvaren.app.generated.res.R;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestInfo;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modservice.api.BookApi;
import com.melvaren.app.ui.pos.CashRegisterManagerActivity;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.Collections;

/**
 * Cash registers: the manager screen lists the store's registers, this device starts the main
 * register's LAN server and records its address in the store, and a sub register's bill sent
 * through BookApi (to 127.0.0.1) is saved in the store and handed on for printing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CashRegisterLanTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() {
        MMRWebService.stop(RuntimeEnvironment.getApplication());
        UserManager.release();
    }

    @Test
    public void mainRegisterTakesASubRegistersBill() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        signIn(context);
        try (ServerSocket socket = new ServerSocket(0)) {
            ApiServer.port = socket.getLocalPort();
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        CashRegisterManagerActivity.start(host);
        CashRegisterManagerActivity screen = Robolectric.buildActivity(CashRegisterManagerActivity.class, started(host)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.cash_register_smlv);
        waitFor(() -> list.getAdapter() != null);

        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        MMRWebService.launch(screen);
        waitFor(() -> store.getBookInfoService().getLocalServerHost().endsWith(":" + ApiServer.port));

        Unit piece = new Unit();
        piece.setName("份");
        store.getUnitService().insertUnit(piece);
        Product noodles = new Product();
        noodles.name = "Noodles";
        noodles.unitUUID = piece.getUuid();
        store.getProductService().insertProductWithBeginningInfos(noodles, Collections.emptyList());
        Manifest.ManifestTransaction line = new Manifest.ManifestTransaction();
        line.setProductUUID(noodles.uuid);
        line.setProductUnitUUID(noodles.unitUUID);
        line.setProductName(noodles.name);
        line.setProductCount(1);
        line.setProductPrice(12);
        line.setProductDiscount(1);
        line.setSkuUUIDs(new String[0]);
        line.warehouseID = 1;
        String id = store.getManifestService().generateManifestId(0);
        Manifest[] printed = new Manifest[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                printed[0] = intent.getParcelableExtra("extra.manifest");
            }
        }, new IntentFilter("action.printManifest"));
        String error = new BookApi().preinsertManifest("http://127.0.0.1:" + ApiServer.port, LocalStore.BOOK_ID,
                new ManifestInfo(), null, new Manifest.ManifestTransaction[]{line}, null, 0,
                (int) (System.currentTimeMillis() / 1000), id, 1, "", 0, "", "", 0, "", false);

        assertEquals("", error);
        waitFor(() -> printed[0] != null);
        Manifest saved = store.getManifestService().getPreInsertManifest(printed[0].getId());
        assertNotNull(saved);
        assertEquals(12, saved.amount, 0.001);
    }
}
