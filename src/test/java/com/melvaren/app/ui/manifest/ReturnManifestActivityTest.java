package com.melvaren.app.ui.manifest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.lib.modservice.service.manifest.ReturnService;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Part of a sale is returned on the return screen: one of two items goes back into stock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ReturnManifestActivityTest {

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void partOfASaleIsReturned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalStore.prepare(app);
        ServiceManager store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        Product cola = ScreenRun.cola(store);
        ManifestOperateService service = Robolectric.buildService(ManifestOperateService.class).create().get();
        Manifest.ManifestTransaction line = CheckoutActivityTest.line(store, cola, 5, 2);
        ScreenRun.cashBill(store, service, 0, line, 10);
        line.productCount = 2;
        line.productPrice = 3;
        // The bill as the bill list hands it over.
        Manifest sale = store.getManifestService().getManifest(ScreenRun.cashBill(store, service, 1, line, 6).getId());
        Intent bind = new Intent(app, ReturnService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, ReturnService.class),
                Robolectric.buildService(ReturnService.class, bind).create().get().onBind(bind));

        ReturnManifestActivity screen = Robolectric.buildActivity(ReturnManifestActivity.class,
                new Intent(app, ReturnManifestActivity.class).putExtra("manifest", sale)).setup().get();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.return_manifest_product_rv);
        for (int i = 0; i < 100 && (rows.getAdapter() == null || rows.findViewHolderForAdapterPosition(0) == null); i++) {
            ShadowLooper.idleMainLooper();
            rows.measure(0, 0);
            rows.layout(0, 0, 480, 800);
            Thread.sleep(20);
        }
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        View countKeyboard = screen.findViewById(R.id.return_manifest_keyboard);
        Screens.key(countKeyboard, "1").performClick();
        countKeyboard.findViewById(R.id.keyboard_ok_tv).performClick();
        screen.findViewById(R.id.return_manifest_checkout_btn).performClick();
        screen.findViewById(R.id.return_manifest_bill_keyboard).findViewById(R.id.keyboard_ok_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_not_delete_confirm_tv).performClick();
        double stock = 0;
        for (int i = 0; i < 100 && stock != 4; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            stock = store.getFinanceCalculateService().getSingleProductInventoryInfo(cola.uuid, "", -1).currentTotalCount;
        }

        assertEquals(4, stock, 1e-9);
    }
}
