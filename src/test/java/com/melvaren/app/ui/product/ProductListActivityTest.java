package com.melvaren.app.ui.product;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.ownerStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.bean.ProductBean;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestInfo;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The product list of the settings lists the store's products (grouped by category) and opens a
 * tapped product in the editor; in edit mode it deletes a ticked product that no bill uses and
 * refuses one that a bill uses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProductListActivityTest {

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void listsTheStoreProductsAndOpensOneInTheEditor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        Product product = product(store, "绿茶");

        android.app.Activity settings = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ProductListActivity.start(settings);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.product_list_lv);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);

        // the category title, then the product
        ProductBean row = (ProductBean) rows.getAdapter().getItem(1);
        assertEquals("绿茶", row.product.getName());
        assertEquals("1种商品", ((TextView) list.findViewById(R.id.bottom_count_tv)).getText().toString());
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(ProductEditActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(product.uuid.equals(((Product) edit.getParcelableExtra("extra.product")).getUuid()));
    }

    @Test
    public void deletesAnUnusedProductAndRefusesOneInABill() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        product(store, "绿茶");
        Product cola = product(store, "可乐");
        ManifestService bills = store.getManifestService();
        Manifest.ManifestTransaction line = new Manifest.ManifestTransaction();
        line.setProductUUID(cola.uuid);
        line.setProductUnitUUID(cola.unitUUID);
        line.setProductCount(2);
        line.setProductPrice(3);
        line.warehouseID = store.getWarehouseService().getWarehouses()[0].warehouseID;
        Payment cash = new Payment();
        cash.paymentUUID = bills.getDefaultCashAccountUuid();
        cash.amount = 6;
        ManifestInfo info = new ManifestInfo();
        info.id = bills.generateManifestId(0);
        assertEquals(0, bills.insertManifestWithPayments(info, new Manifest.ManifestTransaction[]{line}, 1, 0, "",
                new ArrayList<>(Collections.singletonList(cash)), null));

        android.app.Activity settings = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ProductListActivity.start(settings);
        ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.product_list_lv);
        // the list learns which products have bills once it has loaded
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3
                && list.usedProductUuids.contains(cola.uuid));
        shadowOf(list).clickMenuItem(R.id.menu_item_edit);

        tap(rows, "绿茶");
        list.findViewById(R.id.bottom_delete_tv).performClick();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        await(() -> rows.getAdapter().getCount() == 2);
        assertEquals(1, store.getProductService().listAllProducts().length);

        tap(rows, "可乐");
        list.findViewById(R.id.bottom_delete_tv).performClick();
        TextView refusal = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("\"可乐\" 有进出货记录,不能删除", refusal.getText().toString());
        assertEquals(cola.uuid, store.getProductService().listAllProducts()[0].uuid);
    }

    private static Product product(ServiceManager store, String name) {
        Product product = new Product();
        product.name = name;
        product.unit = "瓶";
        product.unitUUID = ServiceManager.generateUUID();
        assertEquals(0, store.getProductService().insertProductWithBeginningInfos(product, new ArrayList<BeginningInventoryInfo>()));
        return product;
    }

    /** Taps the named product's row (in edit mode the tap ticks it). */
    private static void tap(ListView rows, String name) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof ProductBean && name.equals(((ProductBean) row).product.getName())) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
