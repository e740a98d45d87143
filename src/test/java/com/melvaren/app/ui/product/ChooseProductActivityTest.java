package com.melvaren.app.ui.product;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static com.melvaren.app.ui.Screens.ownerStore;
import static com.melvaren.app.ui.Screens.productChooser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.melvaren.app.bean.ChooseProductItem;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The choose-product screen (the inventory menu's transfer) lists a product that has no category
 * (as products pulled from the cloud come) under an untitled tab. On a cash register, the first
 * product its scan page adds to the still-empty transfer stamps the transfer with the time and
 * leaves its warehouse alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChooseProductActivityTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        System.clearProperty("stub.zbar.code");
        closeStore();
    }

    @Test
    public void listsAProductWithoutCategory() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        Product tea = new Product();
        tea.name = "绿茶";
        tea.unit = "瓶";
        tea.unitUUID = ServiceManager.generateUUID();
        assertEquals(0, store.getProductService().insertProductWithBeginningInfos(tea, new ArrayList<BeginningInventoryInfo>()));
        CheckoutActivityTest.bindManifestService(context);

        ChooseProductActivity choose = productChooser();
        ListView[] rows = new ListView[1];
        await(() -> (rows[0] = page(choose)) != null && rows[0].getAdapter() != null && rows[0].getAdapter().getCount() == 1);
        assertEquals("绿茶", ((ChooseProductItem) rows[0].getAdapter().getItem(0)).product.name);
    }

    @Test
    public void cashRegisterScanKeepsTheWarehouse() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        DeviceTypeChecker.init("cashregister", 0);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        Product tea = new Product();
        tea.name = "绿茶";
        tea.unit = "瓶";
        tea.unitUUID = ServiceManager.generateUUID();
        tea.productBarCode = "6901";
        assertEquals(0, store.getProductService().insertProductWithBeginningInfos(tea, new ArrayList<BeginningInventoryInfo>()));
        Warehouse second = new Warehouse();
        second.warehouseName = "二号仓";
        assertEquals(0, store.getWarehouseService().insertWarehouse(second));
        long secondId = store.getWarehouseService().getWarehouses()[1].warehouseID;
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        // the camera keeps reading the code, once a second after each read
        System.setProperty("stub.zbar.code", String.join(";", Collections.nCopies(200, "6901")));
        ManifestOperateService bill = CheckoutActivityTest.bindManifestService(context);

        ChooseProductActivity choose = productChooser();
        await(() -> page(choose) != null && page(choose).getAdapter() != null && page(choose).getAdapter().getCount() == 1);
        // the transfer's source picked in the title's menu, which lists the second warehouse only
        choose.findViewById(R.id.titleLl).performClick();
        RecyclerView names = shadowOf(context).getLatestPopupWindow().getContentView().findViewById(R.id.pop_window_rv);
        names.measure(0, 0);
        names.layout(0, 0, 480, 800);
        names.getChildAt(0).performClick();
        choose.findViewById(R.id.scanIv).performClick();
        ScanCodeBillingActivity scan = next(choose, ScanCodeBillingActivity.class);
        ListView lines = scan.findViewById(R.id.scan_product_lv);
        await(() -> {
            // a read before the scan page has its products finds nothing; the next read a second later
            if (lines.getAdapter() == null || lines.getAdapter().getCount() == 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            return lines.getAdapter() != null && lines.getAdapter().getCount() == 1;
        });

        assertEquals("绿茶", bill.getSavedManifestTransactions().get(0).getProductName());
        assertEquals(secondId, bill.getWarehouseId());
        // getOperationId is the manifest's date, in seconds
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - bill.getOperationId()) < 60);
    }

    @Test
    public void tabModeOnTheEmptyChooserOfANewStore() throws Exception {
        ScreenRun.mainScreen(RuntimeEnvironment.getApplication());
        ChooseProductActivity choose = productChooser();
        await(() -> !choose.findViewById(R.id.checkoutBtn).isEnabled());
        assertTrue(choose.findViewById(R.id.tabModeIv).isShown());

        choose.findViewById(R.id.tabModeIv).performClick();
        assertTrue(choose.findViewById(R.id.choose_product_empty_rl).isShown());
    }

    /** The product list of the chooser's first category page, once shown. */
    private static ListView page(ChooseProductActivity choose) {
        for (Fragment fragment : choose.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChooseProductFragment && fragment.getView() != null) {
                return (ListView) fragment.getView();
            }
        }
        return null;
    }
}
