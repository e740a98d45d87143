package com.melvaren.app.ui.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.service.ManifestOperateService;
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

/**
 * The bill screen lists a saved sale from the store, and tapping it opens its detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ManifestActivityTest {

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void savedBillIsListedAndOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalStore.prepare(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        Product tea = new Product();
        tea.name = "Tea";
        tea.unitUUID = ServiceManager.generateUUID();
        store.getProductService().insertProductWithBeginningInfos(tea, new ArrayList<BeginningInventoryInfo>());
        ManifestOperateService service = Robolectric.buildService(ManifestOperateService.class).create().get();
        service.startAddManifest(0);
        Manifest.ManifestTransaction line = new Manifest.ManifestTransaction();
        line.productUUID = tea.uuid;
        line.productUnitUUID = tea.unitUUID;
        line.productName = tea.name;
        line.productCount = 4;
        line.productPrice = 5;
        line.warehouseID = store.getWarehouseService().getWarehouses()[0].warehouseID;
        service.addManifestTransaction(line);
        Payment cash = new Payment();
        cash.paymentUUID = store.getManifestService().getDefaultCashAccountUuid();
        cash.amount = 20;
        service.addPayment(cash);
        service.finishManifest(false);
        // A logged-out owner has the clerk's role, whose list shows sales and their returns.
        service.startAddManifest(1);
        service.setWarehouseId(line.warehouseID);
        line.productCount = 1;
        line.productPrice = 8;
        service.addManifestTransaction(line);
        cash.amount = 8;
        service.addPayment(cash);
        Manifest saved = service.finishManifest(false);

        // The role of the store's owner, as the main screen loads it.
        RolePermissions.refreshRole(app);
        ManifestActivity screen = Robolectric.buildActivity(ManifestActivity.class,
                new Intent(app, ManifestActivity.class)).setup().get();
        ListView list = null;
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            list = (ListView) screen.findViewById(R.id.manifest_list_lv);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                break;
            }
            Thread.sleep(50);
        }
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Manifest && saved.getId().equals(((Manifest) item).getId())) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        list.performItemClick(null, position, 0);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(ManifestDetailActivity.class.getName(), detail.getComponent().getClassName());
        ManifestDetailActivity shown = Robolectric.buildActivity(ManifestDetailActivity.class, detail).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(shown.isFinishing());
    }
}
