package com.melvaren.app.ui.product;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static com.melvaren.app.ui.Screens.ownerStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stock detail opened from the inventory list reads the product's stock in the list's
 * warehouse from the native core: after a purchase of 3 at 4.5 it shows 3 on hand worth 13.5; a
 * unit's row of a multi-unit product shows the stock the tab lists for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProductDetailActivityTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void detailShowsStockComputedAfterPurchase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        Product product = new Product();
        product.name = "绿茶";
        product.unit = "瓶";
        product.unitUUID = ServiceManager.generateUUID();
        assertEquals(0, store.getProductService().insertProductWithBeginningInfos(product, new ArrayList<BeginningInventoryInfo>()));
        Warehouse warehouse = store.getWarehouseService().getWarehouses()[0];
        ManifestOperateService bills = ((ManifestOperateService.ManifestBinder) Robolectric
                .buildService(ManifestOperateService.class).create().get()
                .onBind(ManifestOperateService.createIntent(context))).getService();
        Manifest.ManifestTransaction line = new Manifest.ManifestTransaction();
        line.productUUID = product.uuid;
        line.productUnitUUID = product.unitUUID;
        line.productName = product.name;
        line.productCount = 3;
        line.productPrice = 4.5;
        line.warehouseID = warehouse.warehouseID;
        assertNotNull(ScreenRun.cashBill(store, bills, 0, line, 13.5));

        // the row the inventory list hands over names the product and its unit
        InventoryDetail row = new InventoryDetail();
        row.setProductUUID(product.uuid);
        row.setProductUnitUUID(product.unitUUID);
        row.setProductName(product.name);
        Activity inventoryTab = Robolectric.buildActivity(Activity.class).setup().get();
        ProductDetailActivity.start(inventoryTab, row, warehouse.warehouseID,
                new ArrayList<>(Arrays.asList(store.getWarehouseService().getWarehouses())));
        ProductDetailActivity detail = next(inventoryTab, ProductDetailActivity.class);

        TextView count = detail.findViewById(R.id.product_detail_count_tv);
        TextView worth = detail.findViewById(R.id.product_detail_total_price_tv);
        await(() -> "3".contentEquals(count.getText()));
        assertEquals("13.50", worth.getText().toString().replace("¥", "").trim());
    }

    /**
     * 啤酒 in 瓶 with cases of 12 (箱), each unit holding its own stock: after buying 2 箱 the
     * inventory tab lists 瓶 at 0 and 箱 at 2, and after buying 5 瓶 the 箱 row's detail reads 2
     * as the tab does.
     */
    @Test
    public void unitRowsOfTheTabAgreeWithTheirDetail() throws Exception {
        MainActivity main = ScreenRun.mainScreen(RuntimeEnvironment.getApplication());
        ProductListActivity list = ScreenRun.productList(main);
        ScreenRun.addProduct(list, "啤酒", "0");
        ScreenRun.unit(UserManager.getInstance(main).getCurrentSession().getCurrentServiceManager(), "箱");
        ListView products = list.findViewById(R.id.product_list_lv);
        // the category's title row, then 啤酒
        await(() -> products.getAdapter().getCount() == 2);
        products.performItemClick(products.getAdapter().getView(1, null, products), 1, 1);
        ProductEditActivity editor = next(list, ProductEditActivity.class);
        await(() -> ((TextView) editor.findViewById(R.id.price_no_sku_et)).length() > 0);
        ScreenRun.assistUnit(editor, "箱", "12");
        editor.finish();
        list.finish();
        ScreenRun.cashPay(ScreenRun.homeBill(main, R.id.main_purchase_btn, null, 1, 1, "2", "30"));
        tab(main, "[0, 2]");

        ScreenRun.cashPay(ScreenRun.homeBill(main, R.id.main_purchase_btn, "5", "2"));
        tab(main, "[5, 2]").getChildAt(1).performClick();
        TextView count = next(main, ProductDetailActivity.class).findViewById(R.id.product_detail_count_tv);
        await(() -> "2".contentEquals(count.getText()));
    }

    /** The main screen's inventory tab shown again, its list once its rows show the stocks. */
    private static RecyclerView tab(MainActivity main, String stocks) throws Exception {
        main.findViewById(R.id.tab_home_rb).performClick();
        main.findViewById(R.id.tab_inventory_rb).performClick();
        RecyclerView rows = main.findViewById(R.id.inventory_product_lv);
        await(() -> {
            ScreenRun.layout(main);
            return stocks.equals(stocks(rows));
        });
        return rows;
    }

    private static String stocks(RecyclerView rows) {
        List<CharSequence> stocks = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            stocks.add(((TextView) rows.getChildAt(i).findViewById(R.id.item_inventory_stock_tv)).getText());
        }
        return stocks.toString();
    }
}
