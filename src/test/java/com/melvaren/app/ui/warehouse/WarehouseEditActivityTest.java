package com.melvaren.app.ui.warehouse;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.key;
import static com.melvaren.app.ui.Screens.next;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.product.ProductListActivity;
import com.melvaren.lib.httprequest.StubServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A warehouse made from the inventory tab's menu (新建仓库), its box left as it opens, is open:
 * the tab's warehouse picker offers it, and the tab's figures stay those of the warehouse it is titled with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WarehouseEditActivityTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void newWarehouseIsOfferedByTheInventoryTab() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity main = ScreenRun.mainScreen(context);
        ProductListActivity list = ScreenRun.productList(main);
        ScreenRun.addProduct(list, "面包", "10");
        list.finish();
        main.findViewById(R.id.tab_inventory_rb).performClick();
        await(() -> main.findViewById(R.id.right_function_iv) != null && main.findViewById(R.id.right_function_iv).isShown());

        main.findViewById(R.id.right_function_iv).performClick();
        RecyclerView menu = popupList();
        item(menu, "新建仓库").performClick();
        WarehouseEditActivity edit = next(main, WarehouseEditActivity.class);
        WarehouseListActivityTest.saveSecondWarehouse(edit);
        await(edit::isFinishing);

        // the picker as the tab rebuilds it once the new warehouse is saved
        await(() -> {
            main.findViewById(R.id.title_ware_house_ll).performClick();
            return item(popupList(), "二号仓") != null;
        });
        assertNotNull(item(popupList(), "默认仓库"));

        // with 4 bought into it, the tab titled 默认仓库 shows 默认仓库's 10
        ScreenRun.cashPay(ScreenRun.homeBill(main, R.id.main_purchase_btn, "二号仓", 0, 1, "4", "3"));
        main.findViewById(R.id.tab_inventory_rb).performClick();
        TextView title = main.findViewById(R.id.center_title_tv);
        RecyclerView rows = main.findViewById(R.id.inventory_product_lv);
        await(() -> {
            ScreenRun.layout(main);
            return "默认仓库".contentEquals(title.getText()) && rows.getChildCount() == 1
                    && "10".contentEquals(((TextView) rows.getChildAt(0).findViewById(R.id.item_inventory_stock_tv)).getText());
        });
    }

    /** The row of a popup's list that shows the text. */
    public static View item(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (key(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static RecyclerView popupList() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_window_rv);
    }
}
