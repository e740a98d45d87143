package com.melvaren.app.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.account.CheckoutActivity;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.app.ui.pay.CashPayActivity;
import com.melvaren.app.ui.product.ChooseProductFragment;
import com.melvaren.lib.modcore.FinanceCalculateService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.AccountBalance;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * The purchase / shipment screen as the home screens open it (a new bill started in the manifest
 * service, then PurchaseShipmentActivity.launcher.start): a product row is tapped, count and
 * price typed on the product keyboard, and the bill saved through checkout and cash payment. A
 * sale past the stock stays out of the cart unless the store allows negative stock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PurchaseShipmentActivityTest {

    private Application app;
    private ServiceManager store;
    private ManifestOperateService service;
    private Product cola;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LocalStore.prepare(app);
        store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        Unit piece = new Unit();
        piece.setName("piece");
        store.getUnitService().insertUnit(piece);
        // The product editor requires a category and a unit.
        Category drinks = new Category();
        drinks.setName("Drinks");
        store.getCategoryService().insertCategory(drinks);
        cola = new Product();
        cola.name = "Cola";
        cola.type = drinks.getName();
        cola.categoryUUID = drinks.getUuid();
        cola.unitUUID = piece.getUuid();
        store.getProductService().insertProductWithBeginningInfos(cola, new ArrayList<BeginningInventoryInfo>());
        service = CheckoutActivityTest.bindManifestService(app);
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void cashPurchaseRaisesStockAndCost() throws Exception {
        // What the home screens' startNewPurchase does before opening the screen.
        service.startAddManifest(0);
        PurchaseShipmentActivity screen = open();

        chooseFirstProduct(screen);
        screen.findViewById(R.id.keyboard_five_tv).performClick();
        ListView rows = screen.findViewById(R.id.keyboard_sku_lv);
        rows.getChildAt(0).findViewById(R.id.keyboard_sku_item_price_tv).performClick();
        screen.findViewById(R.id.keyboard_two_tv).performClick();
        screen.findViewById(R.id.keyboard_ok_tv).performClick();
        Screens.await(() -> service.getSavedManifestTransactions().size() == 1);

        screen.findViewById(R.id.checkoutBtn).performClick();
        CheckoutActivity checkout = Screens.next(screen, CheckoutActivity.class);
        Screens.await(() -> checkout.findViewById(R.id.manifest_op_checkout_btn) != null);
        checkout.findViewById(R.id.manifest_op_checkout_btn).performClick();
        CashPayActivity pay = Screens.next(checkout, CashPayActivity.class);
        ShadowLooper.idleMainLooper();
        // The first OK fills in the amount due, the second pays it.
        pay.findViewById(R.id.keyboard_ok_tv).performClick();
        pay.findViewById(R.id.keyboard_ok_tv).performClick();
        Screens.await(screen::isFinishing);

        FinanceCalculateService figures = store.getFinanceCalculateService();
        assertEquals(5, figures.getSingleProductInventoryInfo(cola.uuid, "", -1).currentTotalCount, 1e-9);
        assertEquals(2, figures.getSingleProductInventoryInfo(cola.uuid, "", -1).getAverageCostPrice(), 1e-9);
        assertEquals(-10, cash(), 1e-9);
    }

    @Test
    public void saleBeyondStockStaysOutOfTheCart() throws Exception {
        service.startAddManifest(1);
        PurchaseShipmentActivity screen = open();

        chooseFirstProduct(screen);
        screen.findViewById(R.id.keyboard_three_tv).performClick();
        screen.findViewById(R.id.keyboard_ok_tv).performClick();

        // The book does not allow negative stock: the stock warning shows and the cart stays empty.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof AlertDialog && warning.isShowing());
        assertEquals(0, service.getSavedManifestTransactions().size());
    }

    @Test
    public void saleBeyondStockIsTakenWhenTheStoreAllowsNegativeStock() throws Exception {
        BookInfo info = store.getBookInfoService().getBookInfo();
        info.enableNegativeInventory = true;
        assertEquals(0, store.getBookInfoService().modifyBookInfo(info));
        service.startAddManifest(1);
        PurchaseShipmentActivity screen = open();

        chooseFirstProduct(screen);
        screen.findViewById(R.id.keyboard_three_tv).performClick();
        screen.findViewById(R.id.keyboard_ok_tv).performClick();

        Screens.await(() -> service.getSavedManifestTransactions().size() == 1);
        assertEquals(3, service.getSavedManifestTransactions().get(0).getProductCount(), 1e-9);
    }

    private PurchaseShipmentActivity open() throws Exception {
        // The home screens start it from their activity.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseShipmentActivity.launcher.start(home);
        Intent intent = shadowOf(home).getNextStartedActivity();
        PurchaseShipmentActivity screen = Robolectric.buildActivity(PurchaseShipmentActivity.class, intent).setup().get();
        Screens.await(() -> {
            layout(screen);
            for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof ChooseProductFragment && f.getView() != null
                        && ((ListView) f.getView()).getChildCount() > 0) {
                    return true;
                }
            }
            return false;
        });
        return screen;
    }

    private void chooseFirstProduct(PurchaseShipmentActivity screen) throws Exception {
        for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChooseProductFragment) {
                ((ListView) f.getView()).getChildAt(0).findViewById(R.id.product_item_top_rl).performClick();
            }
        }
        Screens.await(() -> {
            layout(screen);
            ListView rows = screen.findViewById(R.id.keyboard_sku_lv);
            return rows.getChildCount() > 0;
        });
    }

    private static void layout(PurchaseShipmentActivity screen) {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    private double cash() {
        for (AccountBalance balance : store.getFinanceCalculateService().getAccountBalances()) {
            if (balance.getAccountUUID().equals(store.getManifestService().getDefaultCashAccountUuid())) {
                return balance.getBalance();
            }
        }
        return Double.NaN;
    }
}
