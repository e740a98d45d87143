package com.melvaren.app.ui.product;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.ownerStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvaren.app.bean.ChooseProductItem;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.Manifest.ManifestTransaction;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Products are found on the choose-product screen (the inventory menu's transfer) by text on its
 * search page, also once that page was built again, and by a scanned bar code on its scan page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProductSearchTest {

    @After
    public void tearDown() throws Exception {
        System.clearProperty("stub.zbar.code");
        closeStore();
    }

    @Test
    public void searchByTextAndByScannedBarCode() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        Unit bottle = ScreenRun.unit(store, "瓶");
        Category drinks = ScreenRun.category(store, "饮料");
        product(store, bottle, drinks, "绿茶", "6901");
        product(store, bottle, drinks, "可乐", "6902");
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        ManifestOperateService bill = CheckoutActivityTest.bindManifestService(context);

        ChooseProductActivity choose = Screens.productChooser();
        View searchButton = choose.findViewById(R.id.searchIv);
        searchButton.performClick();
        await(() -> {
            // the search page opens once the product list has loaded
            if (shadowOf(choose).peekNextStartedActivity() == null) {
                searchButton.performClick();
            }
            return shadowOf(choose).peekNextStartedActivity() != null;
        });
        Intent searchIntent = shadowOf(choose).peekNextStartedActivity();
        // opened with the phone held sideways, the search page is built again by the portrait lock
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<SearchProductActivity> searching = open(choose, SearchProductActivity.class);
        RuntimeEnvironment.setQualifiers("+port");
        SearchProductActivity search = searching.configurationChange().get();
        ListView results = search.findViewById(R.id.choose_product_search_result_lv);
        EditText input = search.findViewById(R.id.search_view_input_et);
        input.setText("6902");
        pause();
        await(() -> names(results).equals(list("可乐")));
        input.setText("绿");
        pause();
        await(() -> names(results).equals(list("绿茶")));
        shadowOf(results).performItemClick(0);
        shadowOf(choose).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        choose.findViewById(R.id.scanIv).performClick();
        ActivityController<ScanCodeBillingActivity> scanning = open(choose, ScanCodeBillingActivity.class);
        ScanCodeBillingActivity scan = scanning.get();
        // the camera is pointed at the code once the scan page has loaded the products
        Field task = AsyncTaskLoader.class.getDeclaredField("mTask");
        task.setAccessible(true);
        await(() -> {
            for (int id : new int[]{103, 104, 105}) {
                Loader<?> loader = scan.getSupportLoaderManager().getLoader(id);
                if (loader == null || task.get(loader) != null) {
                    return false;
                }
            }
            return true;
        });
        System.setProperty("stub.zbar.code", "6902");
        scanning.pause().resume();
        ListView lines = scan.findViewById(R.id.scan_product_lv);
        await(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 1);
        assertEquals(1, bill.getSavedManifestTransactions().size());
        ManifestTransaction line = bill.getSavedManifestTransactions().get(0);
        assertEquals("可乐", line.getProductName());
        assertEquals(1, line.getProductCount(), 0);
    }

    /** The search page waits for typing to pause before it filters. */
    private static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void product(ServiceManager store, Unit unit, Category category, String name, String barCode) {
        Product product = new Product();
        product.name = name;
        product.unit = unit.getName();
        product.unitUUID = unit.getUuid();
        product.type = category.name;
        product.categoryUUID = category.uuid;
        product.productBarCode = barCode;
        product.sellPrice = 3;
        BeginningInventoryInfo stock = new BeginningInventoryInfo();
        stock.warehouseId = store.getWarehouseService().getWarehouses()[0].warehouseID;
        stock.beginningCount = 10;
        stock.beginningPrice = 2;
        List<BeginningInventoryInfo> stocks = new ArrayList<>();
        stocks.add(stock);
        assertEquals(0, store.getProductService().insertProductWithBeginningInfos(product, stocks));
    }

    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(screen.getName() + " was not started", intent != null
                && screen.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static List<String> list(String... names) {
        List<String> list = new ArrayList<>();
        java.util.Collections.addAll(list, names);
        return list;
    }

    private static List<String> names(ListView rows) {
        ListAdapter adapter = rows.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((ChooseProductItem) adapter.getItem(i)).product.name);
        }
        return names;
    }
}
