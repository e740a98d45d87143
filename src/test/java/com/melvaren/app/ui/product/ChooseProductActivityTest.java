package com.melvaren.app.ui.product;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.ownerStore;
import static com.melvaren.app.ui.Screens.productChooser;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.melvaren.app.bean.ChooseProductItem;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The choose-product screen (the inventory menu's transfer) lists a product that has no category
 * (as products pulled from the cloud come) under an untitled tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChooseProductActivityTest {

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void listsAProductWithoutCategory() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ownerStore(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        Product tea = new Product();
        tea.name = "绿茶";
        tea.unit = "瓶";
        tea.unitUUID = ServiceManager.generateUUID();
        assertEquals(0, store.getProductService().insertProductWithBeginningInfos(tea, new ArrayList<BeginningInventoryInfo>()));
        CheckoutActivityTest.bindManifestService(context);

        ChooseProductActivity choose = productChooser();
        ListView[] rows = new ListView[1];
        await(() -> (rows[0] = page(choose)) != null && rows[0].getAdapter() != null && rows[0].getAdapter().getCount() == 1);
        assertEquals("绿茶", ((ChooseProductItem) rows[0].getAdapter().getItem(0)).product.name);
    }

    /** The product list of the chooser's first category page, once shown. */
    private static ListView page(ChooseProductActivity choose) {
        for (Fragment fragment : choose.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChooseProductFragment && fragment.getView() != null) {
                return (ListView) fragment.getView();
            }
        }
        return null;
    }
}
