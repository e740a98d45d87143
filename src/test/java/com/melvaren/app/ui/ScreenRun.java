package com.melvaren.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestInfo;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.request.UserRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Test host for the screens: a user signed in on the stand-in server, the intent a screen
 * started, and waiting for a result while the main looper runs and the services the app started
 * are run as the system would; bills of the store.
 */
public class ScreenRun {

    /**
     * The local store's user signed in on the stand-in server: a silently registered user's token
     * is given to the current session. Returns the token.
     */
    public static String signIn(Context context) {
        String token = new UserRequest().getCurrentUser().getToken();
        UserManager.getInstance(context).getCurrentSession().getUserInfo().setToken(token);
        return token;
    }

    public static Intent started(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** A purchase of 10 colas at 2, then a sale of 2 at 3. */
    public static String sale(ServiceManager store) {
        Unit piece = new Unit();
        piece.setName("个");
        store.getUnitService().insertUnit(piece);
        Product cola = new Product();
        cola.name = "Cola";
        cola.unitUUID = piece.getUuid();
        store.getProductService().insertProductWithBeginningInfos(cola, Collections.emptyList());
        bill(store, cola, 0, 10, 2);
        return bill(store, cola, 1, 2, 3);
    }

    public static String bill(ServiceManager store, Product product, int type, double count, double price) {
        ManifestService bills = store.getManifestService();
        Manifest.ManifestTransaction line = new Manifest.ManifestTransaction();
        line.setProductUUID(product.uuid);
        line.setProductUnitUUID(product.unitUUID);
        line.setProductCount(count);
        line.setProductPrice(price);
        line.setProductDiscount(1);
        line.warehouseID = 1;
        Payment cash = new Payment();
        cash.paymentUUID = bills.getDefaultCashAccountUuid();
        cash.amount = count * price;
        ArrayList<Payment> payments = new ArrayList<>();
        payments.add(cash);
        ManifestInfo info = new ManifestInfo();
        info.type = type;
        info.id = bills.generateManifestId(type);
        assertEquals(0, bills.insertManifestWithPayments(info, new Manifest.ManifestTransaction[]{line}, 1, 0, "", payments, null));
        return info.id;
    }
}
