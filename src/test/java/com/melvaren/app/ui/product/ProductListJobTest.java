package com.melvaren.app.ui.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.bean.ProductBean;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The product list as the settings tab opens it: a product added or edited from it shows in the
 * open list, and a product sold while the list is open is refused by its delete (the edit bar
 * shows in edit mode only).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProductListJobTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void addedAndEditedProductShowInTheOpenList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // location allowed, as the store guide asks
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = ScreenRun.mainScreen(app);
        ProductListActivity list = ScreenRun.productList(main);
        ListView rows = list.findViewById(R.id.product_list_lv);

        ScreenRun.addProduct(list, "可乐", "0");
        Screens.await(() -> rows.getAdapter().getCount() == 2);
        assertEquals("可乐", ((ProductBean) rows.getAdapter().getItem(1)).product.getName());

        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        ProductEditActivity editor = Screens.next(list, ProductEditActivity.class);
        EditText name = editor.findViewById(R.id.name_product_et);
        Screens.await(() -> "可乐".contentEquals(name.getText()));
        name.setText("雪碧");
        shadowOf(editor).clickMenuItem(R.id.menu_item_finished);
        Screens.await(editor::isFinishing);
        Screens.await(() -> "雪碧".equals(((ProductBean) rows.getAdapter().getItem(1)).product.getName()));
    }

    @Test
    public void productSoldWhileTheListIsOpenIsNotDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = ScreenRun.mainScreen(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        ProductListActivity list = ScreenRun.productList(main);
        ListView rows = list.findViewById(R.id.product_list_lv);
        ScreenRun.addProduct(list, "可乐", "10");
        Screens.await(() -> rows.getAdapter().getCount() == 2);

        // the list stays open while a sale of it is made from the home screen
        ScreenRun.cashPay(ScreenRun.homeBill(main, R.id.main_sale_btn, "2", null));
        Screens.await(() -> !list.usedProductUuids.isEmpty());
        // the edit bar (已选中, 全选, 删除) shows in edit mode only
        View delete = list.findViewById(R.id.bottom_delete_tv);
        assertFalse(delete.isShown());
        shadowOf(list).clickMenuItem(R.id.menu_item_edit);
        assertTrue(delete.isShown());
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        delete.performClick();

        TextView refusal = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("\"可乐\" 有进出货记录,不能删除", refusal.getText().toString());
        assertEquals(1, store.getProductService().listAllProducts().length);
    }
}
