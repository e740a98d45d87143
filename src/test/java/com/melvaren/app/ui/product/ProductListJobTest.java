package com.melvaren.app.ui.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.bean.ProductBean;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.EditActivity;
import com.melvaren.app.ui.MoreSettingActivity;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.account.CheckoutActivity;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.main.SettingFragment;
import com.melvaren.app.ui.main.ShopHomeFragment;
import com.melvaren.app.ui.order.PurchaseShipmentActivity;
import com.melvaren.app.ui.pay.CashPayActivity;
import com.melvaren.app.ui.sku.TypeListActivity;
import com.melvaren.app.ui.type.CategoryListActivity;
import com.melvaren.app.ui.unit.UnitListActivity;
import com.melvaren.app.ui.unit.UnitModifyActivity;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The product list as the settings tab opens it: a product added or edited from it shows in the
 * open list, and a product sold while the list is open is refused by its delete.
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
        MainActivity main = ScreenRun.mainScreen(RuntimeEnvironment.getApplication());
        ProductListActivity list = productList(main);
        ListView rows = list.findViewById(R.id.product_list_lv);

        addProduct(list, "可乐", "0");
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
        MainActivity main = ScreenRun.mainScreen(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        ProductListActivity list = productList(main);
        ListView rows = list.findViewById(R.id.product_list_lv);
        addProduct(list, "可乐", "10");
        Screens.await(() -> rows.getAdapter().getCount() == 2);

        // the list stays open while a sale of it is made from the home screen
        sell(main, "2");
        Screens.await(() -> !list.usedProductUuids.isEmpty());
        shadowOf(list).clickMenuItem(R.id.menu_item_edit);
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        list.findViewById(R.id.bottom_delete_tv).performClick();

        TextView refusal = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("\"可乐\" 有进出货记录,不能删除", refusal.getText().toString());
        assertEquals(1, store.getProductService().listAllProducts().length);
    }

    /**
     * A product added from the list's add button: name, price 3, a new category and unit, and the
     * beginning stock (count at 2 each) when the count is not 0.
     */
    private static void addProduct(ProductListActivity list, String name, String count) throws Exception {
        list.findViewById(R.id.bottom_add_ib).performClick();
        ProductEditActivity editor = Screens.next(list, ProductEditActivity.class);
        ((EditText) editor.findViewById(R.id.name_product_et)).setText(name);
        ((EditText) editor.findViewById(R.id.price_no_sku_et)).setText("3");
        editor.findViewById(R.id.category_product_ly).performClick();
        pickNew(editor, "饮料");
        editor.findViewById(R.id.unit_product_ly).performClick();
        pickNew(editor, "瓶");
        if (!"0".equals(count)) {
            editor.findViewById(R.id.begin_inventory_no_sku_ly).performClick();
            Intent asked = shadowOf(editor).peekNextStartedActivity();
            BeginInventoryActivity stock = Screens.next(editor, BeginInventoryActivity.class);
            Screens.await(() -> stock.findViewById(R.id.begin_inventory_rv) != null
                    && ((RecyclerView) stock.findViewById(R.id.begin_inventory_rv)).getChildCount() == 1);
            RecyclerView stockRows = stock.findViewById(R.id.begin_inventory_rv);
            ((EditText) stockRows.getChildAt(0).findViewById(R.id.size_begin_inventory_et)).setText(count);
            ((EditText) stockRows.getChildAt(0).findViewById(R.id.price_begin_inventory_et)).setText(String.valueOf(2 * Integer.parseInt(count)));
            shadowOf(stock).clickMenuItem(R.id.menu_item_finished);
            shadowOf(editor).receiveResult(asked, shadowOf(stock).getResultCode(), shadowOf(stock).getResultIntent());
        }
        shadowOf(editor).clickMenuItem(R.id.menu_item_finished);
        Screens.await(editor::isFinishing);
    }

    /** A sale of the home's first product: count typed on the product keyboard, paid in cash at checkout. */
    private static void sell(MainActivity main, String count) throws Exception {
        main.findViewById(R.id.tab_home_rb).performClick();
        ShadowLooper.idleMainLooper();
        ShopHomeFragment home = find(main, ShopHomeFragment.class);
        home.getView().findViewById(R.id.main_sale_btn).performClick();
        PurchaseShipmentActivity sale = Screens.next(main, PurchaseShipmentActivity.class);
        Screens.await(() -> {
            layout(sale);
            ChooseProductFragment products = find(sale, ChooseProductFragment.class);
            return products != null && products.getView() != null && ((ListView) products.getView()).getChildCount() > 0;
        });
        ((ListView) find(sale, ChooseProductFragment.class).getView()).getChildAt(0).findViewById(R.id.product_item_top_rl).performClick();
        Screens.await(() -> {
            layout(sale);
            return ((ListView) sale.findViewById(R.id.keyboard_sku_lv)).getChildCount() > 0;
        });
        Screens.key(sale.findViewById(R.id.keyboard), count).performClick();
        sale.findViewById(R.id.keyboard_ok_tv).performClick();
        ShadowLooper.idleMainLooper();
        sale.findViewById(R.id.checkoutBtn).performClick();
        CheckoutActivity checkout = Screens.next(sale, CheckoutActivity.class);
        ShadowLooper.idleMainLooper();
        checkout.findViewById(R.id.manifest_op_checkout_btn).performClick();
        CashPayActivity pay = Screens.next(checkout, CashPayActivity.class);
        ShadowLooper.idleMainLooper();
        pay.findViewById(R.id.keyboard_ok_tv).performClick();
        pay.findViewById(R.id.keyboard_ok_tv).performClick();
        ScreenRun.waitFor(checkout::isFinishing);
    }

    private static void layout(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /** The product list, as the settings tab's base settings open it. */
    private static ProductListActivity productList(MainActivity main) throws Exception {
        main.findViewById(R.id.tab_settings_rb).performClick();
        ShadowLooper.idleMainLooper();
        find(main, SettingFragment.class).getView().findViewById(R.id.setting_fragment_more_base_settings_btn).performClick();
        MoreSettingActivity more = Screens.next(main, MoreSettingActivity.class);
        GridView grid = more.findViewById(R.id.more_setting_gv);
        grid.performItemClick(null, 0, 0);
        ProductListActivity list = Screens.next(more, ProductListActivity.class);
        ListView rows = list.findViewById(R.id.product_list_lv);
        Screens.await(() -> rows.getAdapter() != null);
        return list;
    }

    /** In the category or unit list the editor opened, a new entry of the name is added and picked. */
    private static void pickNew(Activity editor, String name) throws Exception {
        Intent intent = shadowOf(editor).peekNextStartedActivity();
        TypeListActivity types = (TypeListActivity) Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), shadowOf(editor).getNextStartedActivity()).setup().get();
        types.findViewById(R.id.bottom_add_ib).performClick();
        if (types instanceof UnitListActivity) {
            UnitModifyActivity unit = Screens.next(types, UnitModifyActivity.class);
            ((EditText) unit.findViewById(R.id.unit_name_et)).setText(name);
            shadowOf(unit).clickMenuItem(R.id.menu_item_finished);
        } else {
            ShadowActivity.IntentForResult asked = shadowOf(types).getNextStartedActivityForResult();
            EditActivity edit = Robolectric.buildActivity(EditActivity.class, asked.intent).setup().get();
            ((EditText) edit.findViewById(R.id.activity_edit_et)).setText(name);
            edit.findViewById(R.id.common_title_function_tv).performClick();
            shadowOf(types).receiveResult(asked.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        }
        ListView rows = types.findViewById(R.id.type_list_lv);
        Screens.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        shadowOf(rows).performItemClick(0);
        assertTrue(types.isFinishing());
        shadowOf(editor).receiveResult(intent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
    }

    static <T extends Fragment> T find(AppCompatActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager().getFragments(), type);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) return (T) f;
            T child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) return child;
        }
        return null;
    }
}
