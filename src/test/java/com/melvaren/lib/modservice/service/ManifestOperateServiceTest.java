package com.melvaren.lib.modservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase bill made through the bound ManifestOperateService is saved in the store and its
 * result is broadcast with the saved bill.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ManifestOperateServiceTest {

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void purchaseIsSavedAndBroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        Product product = new Product();
        product.name = "绿茶";
        product.unitUUID = ServiceManager.generateUUID();
        assertEquals(0, store.getProductService().insertProductWithBeginningInfos(product, new ArrayList<BeginningInventoryInfo>()));
        final List<Intent> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("action.addManifestFinished"));
        ManifestOperateService service = ((ManifestOperateService.ManifestBinder) Robolectric
                .buildService(ManifestOperateService.class).create().get()
                .onBind(ManifestOperateService.createIntent(context))).getService();

        service.startAddManifest(0);
        Manifest.ManifestTransaction line = new Manifest.ManifestTransaction();
        line.productUUID = product.uuid;
        line.productUnitUUID = product.unitUUID;
        line.productName = product.name;
        line.productCount = 2;
        line.productPrice = 5;
        line.warehouseID = store.getWarehouseService().getWarehouses()[0].warehouseID;
        service.addManifestTransaction(line);
        Payment cash = new Payment();
        cash.paymentUUID = store.getManifestService().getDefaultCashAccountUuid();
        cash.amount = 10;
        service.addPayment(cash);
        Manifest saved = service.finishManifest(false);
        ShadowLooper.idleMainLooper();

        assertNotNull(saved);
        assertEquals(1, results.size());
        Manifest broadcast = results.get(0).getParcelableExtra("extra.manifest");
        assertEquals(saved.getId(), broadcast.getId());
        Manifest stored = store.getManifestService().getManifest(saved.getId());
        assertNotNull(stored);
        assertEquals(0, stored.getType());
    }
}
