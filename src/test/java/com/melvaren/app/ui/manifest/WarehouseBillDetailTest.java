package com.melvaren.app.ui.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.counting.CountDetailActivity;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/**
 * Warehouse bills found on the search screen's warehouse tab open the detail screen of their
 * kind, which shows the bill.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WarehouseBillDetailTest {

    private Application app;
    private ServiceManager store;
    private ManifestService bills;
    private Product cola;
    private Product pack;
    private ProductUnit box;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Screens.ownerStore(app);
        store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        bills = store.getManifestService();
        cola = ScreenRun.product(store, ScreenRun.sale(store));
        pack = new Product();
        pack.name = "Pack";
        pack.unitUUID = cola.unitUUID;
        store.getProductService().insertProductWithBeginningInfos(pack, Collections.emptyList());
        Bom bom = new Bom();
        bom.productUUID = pack.uuid;
        bom.unitUUID = pack.unitUUID;
        bom.materialIDs = new long[]{store.getProductService().listSkuProductItems(cola.uuid)[0].itemId};
        bom.materialCounts = new double[]{2};
        assertEquals(0, store.getProductService().saveBom(new Bom[]{bom}));
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void transferShowsItsWarehouses() throws Exception {
        Warehouse north = new Warehouse();
        north.warehouseName = "North";
        store.getWarehouseService().insertWarehouse(north);
        long northId = store.getWarehouseService().getWarehouses()[1].warehouseID;
        String id = bills.generateManifestId(6);
        assertEquals(0, bills.transferManifest2(now(), id, 1, northId, new Manifest.ManifestTransaction[]{line(cola, 3)}, ""));

        Activity detail = open(id, MigrateDetailActivity.class);

        assertTrue(shows(detail, id));
        ScreenRun.waitFor(() -> shows(detail, "North"));
    }

    @Test
    public void countShowsItsId() throws Exception {
        CountingTransaction counted = new CountingTransaction();
        counted.productUUID = cola.uuid;
        counted.unitUUID = cola.unitUUID;
        counted.productCountAfter = 0.5;
        String id = bills.generateManifestId(8);
        assertEquals(0, bills.countingManifest2(id, now(), 1, new CountingTransaction[]{counted}, "", 42));

        Activity detail = open(id, CountDetailActivity.class);

        assertTrue(shows(detail, id));
        // the summary keeps the count's decimals: 8 colas counted as 0.5 are short by 7.5, not 7
        ScreenRun.waitFor(() -> shows(detail, "盘亏1种(数量7.5)"));
    }

    @Test
    public void assemblyShowsItsId() throws Exception {
        String id = bills.generateManifestId(9);
        assertEquals(0, bills.assemblingManifest2(id, 42, new Manifest.ManifestTransaction[]{cases(2)}, 1, ""));

        Activity detail = open(id, AssemblingDetailActivity.class);

        assertTrue(shows(detail, id));
    }

    @Test
    public void dismountShowsItsId() throws Exception {
        String assembly = bills.generateManifestId(9);
        assertEquals(0, bills.assemblingManifest2(assembly, 42, new Manifest.ManifestTransaction[]{cases(2)}, 1, ""));
        String id = bills.generateManifestId(7);
        assertEquals(0, bills.dismountManifest(id, 1, new Manifest.ManifestTransaction[]{cases(1)}, 42, ""));

        Activity detail = open(id, DismountingDetailActivity.class);

        assertTrue(shows(detail, id));
    }

    @Test
    public void manufacturingShowsItsId() throws Exception {
        String id = bills.generateManifestId(23);
        assertEquals(0, bills.insertManufacturingManifest2(id, now(), 0, new Manifest.ManifestTransaction[]{line(pack, 1)}, "", 0, ""));

        Activity detail = open(id, ManufacturingDetailActivity.class);

        assertTrue(shows(detail, id));
    }

    /** Searches the bill on the warehouse tab and taps its row. */
    private <T extends Activity> T open(String id, Class<T> kind) throws Exception {
        ManifestSearchActivity search = Robolectric.buildActivity(ManifestSearchActivity.class,
                new Intent(app, ManifestSearchActivity.class)).setup().get();
        ((EditText) search.findViewById(R.id.search_manifest_et)).setText(id);
        ((TabLayout) search.findViewById(R.id.search_manifest_tl)).getTabAt(1).select();
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        ListView list = (ListView) search.findViewById(R.id.manifest_list_lv);
        int[] row = {-1};
        ScreenRun.waitFor(() -> (row[0] = row(list, id)) >= 0);
        list.performItemClick(null, row[0], 0);
        Intent intent = ScreenRun.started(search);
        assertEquals(kind.getName(), intent.getComponent().getClassName());
        T detail = Robolectric.buildActivity(kind, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return detail;
    }

    private static int row(ListView list, String id) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Manifest && id.equals(((Manifest) item).getId())) {
                return i;
            }
        }
        return -1;
    }

    /** Whether a view of the screen, laid out as on a phone, shows the text. */
    public static boolean shows(Activity screen, String text) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 480, root.getMeasuredHeight());
        return contains(root, text);
    }

    private static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Cases of cola, an assist unit of 2 colas that the first call adds to the product. */
    private Manifest.ManifestTransaction cases(double count) {
        if (box == null) {
            box = new ProductUnit();
            box.goodsUUID = cola.uuid;
            box.unitUUID = ScreenRun.unit(store, "箱").getUuid();
            box.ratio = 2;
            assertEquals(0, store.getProductService().insertProductUnit(box));
        }
        Manifest.ManifestTransaction line = line(cola, count);
        line.setProductUnitUUID(box.unitUUID);
        return line;
    }

    private static Manifest.ManifestTransaction line(Product product, double count) {
        Manifest.ManifestTransaction line = new Manifest.ManifestTransaction();
        line.setProductUUID(product.uuid);
        line.setProductUnitUUID(product.unitUUID);
        line.setProductCount(count);
        line.setProductDiscount(1);
        line.warehouseID = 1;
        return line;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
