package com.melvaren.app.ui.product;

import static org.junit.Assert.assertEquals;
import static com.melvaren.app.ui.ScreenRun.started;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvaren.app.res.base.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * Today's top list (by gross profit, as the boss home's 今日毛利 needs the show_sales_top flag off)
 * ranks the products by today's bills: 5 teas sold at a profit of 1 before 2 colas.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SalesTopListActivityTest {

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void topListRanksTodaysProfit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        Unit piece = new Unit();
        piece.setName("个");
        store.getUnitService().insertUnit(piece);
        for (String name : new String[]{"Cola", "Tea"}) {
            Product product = new Product();
            product.name = name;
            product.unitUUID = piece.getUuid();
            store.getProductService().insertProductWithBeginningInfos(product, Collections.emptyList());
            ScreenRun.bill(store, product, 0, 10, 2);
            ScreenRun.bill(store, product, 1, name.equals("Tea") ? 5 : 2, 3);
        }
        AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        SalesTopListActivity.start(home);
        SalesTopListActivity top = Robolectric.buildActivity(SalesTopListActivity.class, started(home)).setup().get();

        RecyclerView list = (RecyclerView) top.findViewById(R.id.sale_top_list_rv);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Tea", text(list.getChildAt(0), R.id.item_product_name_tv));
        assertEquals("毛利5元", text(list.getChildAt(0), R.id.item_sales_amount_tv));
        assertEquals("Cola", text(list.getChildAt(1), R.id.item_product_name_tv));
        assertEquals("毛利2元", text(list.getChildAt(1), R.id.item_sales_amount_tv));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
