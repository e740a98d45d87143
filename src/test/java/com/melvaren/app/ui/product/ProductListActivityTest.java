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

import com.melvaren.app.bean.ProductBean;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The product list of the settings lists the store's products (grouped by category) and opens a
 * tapped product in the editor.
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
        Product product = new Product();
        product.name = "绿茶";
        product.unit = "瓶";
        product.unitUUID = ServiceManager.generateUUID();
        assertEquals(0, store.getProductService().insertProductWithBeginningInfos(product, new ArrayList<BeginningInventoryInfo>()));

        android.app.Activity settings = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ProductListActivity.start(settings);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.product_list_lv);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);

        // the category title, then the product
        ProductBean row = (ProductBean) rows.getAdapter().getItem(1);
        assertEquals("绿茶", row.product.getName());
        assertEquals("1种商品", ((android.widget.TextView) list.findViewById(R.id.bottom_count_tv)).getText().toString());
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(ProductEditActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(product.uuid.equals(((Product) edit.getParcelableExtra("extra.product")).getUuid()));
    }
}
