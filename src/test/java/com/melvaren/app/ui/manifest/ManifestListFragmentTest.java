package com.melvaren.app.ui.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.ScreenRun;
import com.melvaren.app.ui.Screens;
import com.melvaren.app.ui.account.CheckoutActivity;
import com.melvaren.app.ui.account.CheckoutActivityTest;
import com.melvaren.app.ui.manifest.adapter.ManifestAdapter;
import com.melvaren.app.ui.pay.CashPayActivity;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modcore.model.Product;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bill list of the bill screen: its type menu and the search screen narrow it, and a row's
 * more-menu deletes the bill, returns it whole, or copies or edits it through checkout; a return
 * past the stock and a delete before a stock count are refused. A row bound to a bill of a type
 * without a tag keeps nothing of the bill the row showed before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ManifestListFragmentTest {

    private Application app;
    private ServiceManager store;
    private Product cola;
    private String purchaseId;
    private String saleId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Screens.ownerStore(app);
        store = UserManager.getInstance(app).getCurrentSession().getCurrentServiceManager();
        saleId = ScreenRun.sale(store);
        cola = ScreenRun.product(store, saleId);
        purchaseId = bills(0)[0].getId();
    }

    @After
    public void tearDown() throws Exception {
        Screens.closeStore();
    }

    @Test
    public void typeMenuListsPurchasesOnly() throws Exception {
        ManifestActivity screen = Robolectric.buildActivity(ManifestActivity.class,
                new Intent(app, ManifestActivity.class)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.manifest_list_lv);
        ScreenRun.waitFor(() -> shown(list).size() == 2);

        screen.findViewById(R.id.normal_manifest_type_ll).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView types = (ListView) popup.getContentView();
        types.performItemClick(null, position(types.getAdapter(), "进货单"), 0);
        ScreenRun.waitFor(() -> shown(list).size() == 1);

        assertEquals(purchaseId, shown(list).get(0).getId());
    }

    @Test
    public void filterListsUnreceivedSalesOnly() throws Exception {
        Contacts ann = ScreenRun.contact(store, "Ann");
        String credit = creditSale(ann);
        ManifestActivity screen = listScreen();
        ListView list = (ListView) screen.findViewById(R.id.manifest_list_lv);
        ScreenRun.waitFor(() -> shown(list).size() == 3);

        screen.findViewById(R.id.normal_manifest_filter_ll).performClick();
        View filter = shadowOf(app).getLatestPopupWindow().getContentView();
        filter.findViewById(R.id.all_credit_state_cb).performClick();
        filter.findViewById(R.id.not_receive_credit_state_cb).performClick();
        filter.findViewById(R.id.confirm_tv).performClick();
        ScreenRun.waitFor(() -> shown(list).size() == 1);

        assertEquals(credit, shown(list).get(0).getId());
    }

    @Test
    public void searchFindsBillById() throws Exception {
        ManifestSearchActivity screen = Robolectric.buildActivity(ManifestSearchActivity.class,
                new Intent(app, ManifestSearchActivity.class)).setup().get();
        EditText search = (EditText) screen.findViewById(R.id.search_manifest_et);
        search.setText(saleId);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = (ListView) screen.findViewById(R.id.manifest_list_lv);
        ScreenRun.waitFor(() -> shown(list).size() == 1);

        assertEquals(saleId, shown(list).get(0).getId());
    }

    @Test
    public void deleteRemovesBill() throws Exception {
        ManifestActivity screen = listScreen();
        more(screen, saleId, "删除订单");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_not_delete_confirm_tv).performClick();
        ScreenRun.waitFor(() -> bills(1).length == 0);

        assertEquals(10, stock(), 1e-9);
    }

    @Test
    public void wholeReturnOfSaleRestocks() throws Exception {
        ManifestActivity screen = listScreen();
        more(screen, saleId, "整单退单");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_not_delete_confirm_tv).performClick();
        ScreenRun.waitFor(() -> store.getManifestService().getManifest(saleId).isReturned());

        assertEquals(10, stock(), 1e-9);
    }

    @Test
    public void purchaseReturnTakesStockOut() throws Exception {
        String second = ScreenRun.bill(store, cola, 0, 5, 2);
        ManifestActivity screen = listScreen();
        more(screen, second, "整单退单");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_not_delete_confirm_tv).performClick();
        ScreenRun.waitFor(() -> store.getManifestService().getManifest(second).isReturned());

        assertEquals(8, stock(), 1e-9);
    }

    @Test
    public void purchaseReturnPastStockIsRefused() throws Exception {
        ManifestActivity screen = listScreen();
        more(screen, purchaseId, "整单退单");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_not_delete_confirm_tv).performClick();
        // Two of the ten are sold: the return would leave the stock below zero.
        ScreenRun.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("退单失败"));

        assertFalse(store.getManifestService().getManifest(purchaseId).isReturned());
        assertEquals(8, stock(), 1e-9);
    }

    @Test
    public void billBeforeAStockCountIsNotDeleted() throws Exception {
        CountingTransaction counted = new CountingTransaction();
        counted.productUUID = cola.uuid;
        counted.unitUUID = cola.unitUUID;
        counted.productCountAfter = 8;
        ManifestService bills = store.getManifestService();
        assertEquals(0, bills.countingManifest2(bills.generateManifestId(8), System.currentTimeMillis() / 1000, 1,
                new CountingTransaction[]{counted}, "", 42));
        ManifestActivity screen = listScreen();
        more(screen, saleId, "删除订单");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_not_delete_confirm_tv).performClick();
        ScreenRun.waitFor(() -> "盘点后无法删除历史货单".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(1, bills(1).length);
    }

    @Test
    public void copyMakesASecondSale() throws Exception {
        CheckoutActivityTest.bindManifestService(app);
        ManifestActivity screen = listScreen();
        more(screen, saleId, "复制订单");
        payInCash(screen);

        assertEquals(2, bills(1).length);
        assertEquals(6, stock(), 1e-9);
    }

    @Test
    public void editRewritesTheSameBill() throws Exception {
        CheckoutActivityTest.bindManifestService(app);
        ManifestActivity screen = listScreen();
        more(screen, saleId, "编辑订单");
        payInCash(screen);

        assertEquals(1, bills(1).length);
        assertEquals(saleId, bills(1)[0].getId());
        assertEquals(8, stock(), 1e-9);
    }

    /**
     * A bill of a type the list has no tag for (a cash adjustment), bound to the row the sale was
     * shown in as the list recycles rows, keeps neither the sale's amount nor its 出货 tag.
     */
    @Test
    public void otherTypeRowKeepsNothingOfTheSale() throws Exception {
        assertEquals(0, store.getAccountService().updateBeginningBalance(
                store.getManifestService().getDefaultCashAccountUuid(), 50, ""));
        Manifest adjustment = bills(16)[0];
        ManifestActivity screen = listScreen();
        ListView list = (ListView) screen.findViewById(R.id.manifest_list_lv);
        ManifestAdapter adapter = new ManifestAdapter(screen, new ArrayList<>(Arrays.asList(
                store.getManifestService().getManifest(saleId), adjustment)), 0);
        View row = adapter.getView(row(adapter, saleId), null, list);
        TextView tag = row.findViewById(R.id.new_manifest_type_tv);
        TextView title = row.findViewById(R.id.new_manifest_title_tv);
        assertEquals("出货", tag.getText().toString());
        assertEquals("+6", title.getText().toString());

        adapter.getView(row(adapter, adjustment.getId()), row, list);
        assertEquals("", tag.getText().toString());
        assertEquals("", title.getText().toString());
    }

    /** The bill opened for copy or edit goes through checkout and is paid in cash. */
    private void payInCash(ManifestActivity screen) throws Exception {
        SaleManifestActivity bill = Robolectric.buildActivity(SaleManifestActivity.class, next(screen)).setup().get();
        ScreenRun.waitFor(() -> bill.findViewById(R.id.sale_manifest_lv) != null);
        bill.findViewById(R.id.sale_manifest_checkout_btn).performClick();
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, next(bill)).setup().get();
        ShadowLooper.idleMainLooper();
        checkout.findViewById(R.id.manifest_op_checkout_btn).performClick();
        CashPayActivity pay = Robolectric.buildActivity(CashPayActivity.class, next(checkout)).setup().get();
        ShadowLooper.idleMainLooper();
        pay.findViewById(R.id.keyboard_ok_tv).performClick();
        pay.findViewById(R.id.keyboard_ok_tv).performClick();
        ScreenRun.waitFor(checkout::isFinishing);
    }

    /** The screen an activity started, as it or the application started it. */
    private Intent next(Activity from) throws Exception {
        Intent[] started = new Intent[1];
        ScreenRun.waitFor(() -> (started[0] = ScreenRun.started(from)) != null
                || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** A sale of one cola to the customer, all of it owed. */
    private String creditSale(Contacts customer) {
        ManifestService bills = store.getManifestService();
        Manifest.ManifestTransaction line = new Manifest.ManifestTransaction();
        line.setProductUUID(cola.uuid);
        line.setProductUnitUUID(cola.unitUUID);
        line.setProductCount(1);
        line.setProductPrice(3);
        line.setProductDiscount(1);
        line.warehouseID = 1;
        return ScreenRun.creditSale(bills, customer, line, 3);
    }

    private ManifestActivity listScreen() throws Exception {
        ManifestActivity screen = Robolectric.buildActivity(ManifestActivity.class,
                new Intent(app, ManifestActivity.class)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.manifest_list_lv);
        ScreenRun.waitFor(() -> shown(list).size() >= 2);
        return screen;
    }

    /** Taps the row's more icon and picks a function of the bottom menu. */
    private static void more(ManifestActivity screen, String manifestId, String function) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.manifest_list_lv);
        ListAdapter adapter = list.getAdapter();
        int row = row(adapter, manifestId);
        assertTrue(row >= 0);
        adapter.getView(row, null, list).findViewById(R.id.new_manifest_more_iv).performClick();
        ScreenRun.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.bottom_function_lv) != null);
        ListView functions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_function_lv);
        functions.performItemClick(null, position(functions.getAdapter(), function), 0);
    }

    /** The position of the bill's row, or -1. */
    private static int row(ListAdapter adapter, String manifestId) {
        int row = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Manifest && manifestId.equals(((Manifest) item).getId())) {
                row = i;
            }
        }
        return row;
    }

    private static String text(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) {
            all.append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static int position(ListAdapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(adapter.getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    private static List<Manifest> shown(ListView list) {
        List<Manifest> shown = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Manifest) {
                shown.add((Manifest) adapter.getItem(i));
            }
        }
        return shown;
    }

    private Manifest[] bills(int type) {
        ManifestCondition condition = new ManifestCondition();
        condition.manifestTypes = new int[]{type};
        return store.getManifestService().getAllManifests(0, 10, condition);
    }

    private double stock() {
        return store.getFinanceCalculateService().getSingleProductInventoryInfo(cola.uuid, "", -1).currentTotalCount;
    }
}
