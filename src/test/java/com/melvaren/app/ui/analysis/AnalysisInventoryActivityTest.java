package com.melvaren.app.ui.analysis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.res.common.AppResources;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The inventory report, opened from the analysis tab, values the stock the bills leave at cost:
 * 10 colas (category 饮料) bought at 2, 2 sold, 8 left worth 16.00; when the pie chart has been
 * drawn, its slice shows the category with its products. A warehouse chosen in the title values
 * only its stock: 4 of the colas moved to a second warehouse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AnalysisInventoryActivityTest {

    private AnalysisInventoryActivity report;
    private TextView total;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        Product cola = ScreenRun.cola(store, ScreenRun.unit(store, "个"), ScreenRun.category(store, "饮料"));
        ScreenRun.sale(store, cola);
        Warehouse second = new Warehouse();
        second.warehouseName = "二号仓";
        store.getWarehouseService().insertWarehouse(second);
        Manifest.ManifestTransaction moved = new Manifest.ManifestTransaction();
        moved.setProductUUID(cola.uuid);
        moved.setProductUnitUUID(cola.unitUUID);
        moved.setProductCount(4);
        moved.setProductDiscount(1);
        moved.warehouseID = 1;
        assertEquals(0, store.getManifestService().transferManifest2(System.currentTimeMillis() / 1000,
                store.getManifestService().generateManifestId(6), 1, store.getWarehouseService().getWarehouses()[1].warehouseID,
                new Manifest.ManifestTransaction[]{moved}, ""));
        report = Screens.analysis(AppResources.IdRes.analysis_item_inventory, AnalysisInventoryActivity.class);

        total = (TextView) report.findViewById(AppResources.IdRes.analysis_inventory_current_amount_tv);
        waitFor(() -> total.getText().length() > 0);
    }

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void inventoryReportValuesTheStockLeft() throws Exception {
        assertEquals("16.00", total.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("饮料", ((TextView) report.findViewById(AppResources.IdRes.analysis_type_name_tv)).getText().toString());
        assertEquals("100.00%", ((TextView) report.findViewById(AppResources.IdRes.category_percent_tv)).getText().toString());
        ListView products = (ListView) report.findViewById(AppResources.IdRes.analysis_inventory_lv);
        View row = products.getAdapter().getView(0, null, products);
        assertEquals("Cola", ((TextView) row.findViewById(AppResources.IdRes2.item_inventory_analysis_product_name_tv)).getText().toString());
        assertEquals("8个", ((TextView) row.findViewById(AppResources.IdRes2.item_inventory_analysis_product_count_tv)).getText().toString());
        assertEquals("16.00", ((TextView) row.findViewById(AppResources.IdRes2.item_inventory_analysis_product_amount_mtv)).getText().toString());
    }

    @Test
    public void warehouseChosenInTheTitleValuesItsStock() throws Exception {
        report.findViewById(AppResources.IdRes.title_ware_house_ll).performClick();
        RecyclerView warehouses = (RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(AppResources.IdRes.pop_window_rv);
        warehouses.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        warehouses.layout(0, 0, 480, warehouses.getMeasuredHeight());
        warehouses.getChildAt(1).performClick();

        waitFor(() -> "8.00".equals(total.getText().toString()));
        assertEquals("二号仓", ((TextView) report.findViewById(AppResources.IdRes.center_title_tv)).getText().toString());
    }
}
