package com.melvaren.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import android.widget.GridView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.account.CheckoutActivity;
import com.melvaren.app.ui.guidepage.ChooseRoleActivity;
import com.melvaren.app.ui.guidepage.ChooseStoreTypeActivity;
import com.melvaren.app.ui.guidepage.ClerkGuideActivity;
import com.melvaren.app.ui.guidepage.GuideStoreInfoActivity;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.order.PurchaseShipmentActivity;
import com.melvaren.app.ui.pay.CashPayActivity;
import com.melvaren.app.ui.product.ChooseProductFragment;
import com.melvaren.app.ui.qrcode.ScanQRCodeActivity;
import com.melvaren.app.ui.store.PhoneQrCodeActivity;
import com.melvaren.app.ui.main.SettingFragment;
import com.melvaren.app.ui.main.ShopHomeFragment;
import com.melvaren.app.ui.product.BeginInventoryActivity;
import com.melvaren.app.ui.product.MainAssistUnitActivity;
import com.melvaren.app.ui.product.ProductEditActivity;
import com.melvaren.app.ui.product.ProductListActivity;
import com.melvaren.app.ui.sku.TypeListActivity;
import com.melvaren.app.ui.unit.UnitListActivity;
import com.melvaren.app.ui.unit.UnitModifyActivity;
import com.melvaren.host.AppHost;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestInfo;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.path.BookPathHelper;
import com.melvaren.useragent.request.UserRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test host for the screens: a user signed in on the stand-in server, the intent a screen
 * started, and waiting for a result while the main looper runs and the services the app started
 * are run as the system would; bills of the store and the products, units, categories and
 * contacts they name.
 */
public class ScreenRun {

    /**
     * The local store's user signed in on the stand-in server: a silently registered user's token
     * is given to the current session. Returns the token.
     */
    public static String signIn(Context context) {
        String token = new UserRequest().getCurrentUser().getToken();
        UserManager.getInstance(context).getCurrentSession().getUserInfo().setToken(token);
        return token;
    }

    /** The owner's store of Screens.ownerStore with its user signed in on the stand-in server. */
    public static ServiceManager signedInOwnerStore(Context context) {
        Screens.ownerStore(context);
        signIn(context);
        return UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
    }

    /**
     * A user registered and logged in on the stand-in user server (phone 13800000001), the local
     * store's file made first as the app's start makes it. Returns the user's session.
     */
    public static AccountBookAgent loggedIn(Context context) {
        ServiceManager.openServiceManager(new BookPathHelper(context).getLocalDatabasePath(),
                ServerConfig.getSourceType()).closeDatabaseConnection();
        UserManager users = UserManager.getInstance(context);
        assertTrue(users.register("13800000001", "secret").isSuccess());
        assertTrue(users.login(context, "13800000001", "secret").isSuccess());
        return users.getCurrentSession();
    }

    /**
     * The main screen as a new user reaches it: registered and logged in on the stand-in server,
     * the store made by the guide pages (manager, the third store type, name and address), the
     * manifest's bound services answering as the system would. Returns the opened main screen.
     */
    public static MainActivity mainScreen(Context context) throws Exception {
        loggedIn(context);
        AppHost.bindServices(RuntimeEnvironment.getApplication());
        return guideStore("小王便利店");
    }

    /**
     * A store of the name made by the guide pages as the signed-in user makes one (manager, the
     * third store type, name and address). Returns the main screen it opens.
     */
    public static MainActivity guideStore(String name) throws Exception {
        Activity login = Robolectric.buildActivity(Activity.class).setup().get();
        ChooseRoleActivity.start(login);
        ChooseRoleActivity roles = Screens.next(login, ChooseRoleActivity.class);
        // the member config answer: not a member of the professional edition (a boss can't pick)
        waitFor(() -> shownAlert() != null);
        shownAlert().dismiss();
        roles.findViewById(R.id.guide_role_manager_iv).performClick();
        roles.findViewById(R.id.guide_role_next_bt).performClick();
        waitFor(() -> shadowOf(roles).peekNextStartedActivity() != null);
        ChooseStoreTypeActivity types = Screens.next(roles, ChooseStoreTypeActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !types.getSupportLoaderManager().hasRunningLoaders());
        RecyclerView grid = types.findViewById(R.id.guide_choose_type_rv);
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        types.findViewById(R.id.guide_choose_type_next_bt).performClick();
        waitFor(() -> shadowOf(types).peekNextStartedActivity() != null);
        GuideStoreInfoActivity info = Screens.next(types, GuideStoreInfoActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !info.getSupportLoaderManager().hasRunningLoaders());
        ((EditText) info.findViewById(R.id.guide_info_name_et)).setText(name);
        ((EditText) info.findViewById(R.id.guide_info_input_address_et)).setText("路1号");
        info.findViewById(R.id.guide_info_finish_bt).performClick();
        waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
        MainActivity main = Screens.next(info, MainActivity.class);
        // the role page, which hears every store creation's result, closes behind the main screen
        // as the guide's results close it on a device
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(roles);
        waitFor(() -> !main.getSupportLoaderManager().hasRunningLoaders());
        return main;
    }

    /** The alert dialog showing, if one is (the main screen's dialogs may be shown after it). */
    private static Dialog shownAlert() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    /** The product list as the settings tab's base settings open it, once loaded. */
    public static ProductListActivity productList(MainActivity main) throws Exception {
        main.findViewById(R.id.tab_settings_rb).performClick();
        ShadowLooper.idleMainLooper();
        fragment(main, SettingFragment.class).getView().findViewById(R.id.setting_fragment_more_base_settings_btn).performClick();
        MoreSettingActivity more = Screens.next(main, MoreSettingActivity.class);
        // its first item, 商品
        ((GridView) more.findViewById(R.id.more_setting_gv)).performItemClick(null, 0, 0);
        ProductListActivity list = Screens.next(more, ProductListActivity.class);
        ListView rows = list.findViewById(R.id.product_list_lv);
        Screens.await(() -> rows.getAdapter() != null);
        return list;
    }

    /**
     * A product added from the product list's add button: the name, price 3, a new category and
     * unit, and when count is not "0" that beginning stock at 2 each.
     */
    public static void addProduct(ProductListActivity list, String name, String count) throws Exception {
        ProductEditActivity editor = newProduct(list, name, count);
        shadowOf(editor).clickMenuItem(R.id.menu_item_finished);
        Screens.await(editor::isFinishing);
    }

    /** The editor of the product list's add button, filled in as addProduct fills it, not saved yet. */
    public static ProductEditActivity newProduct(ProductListActivity list, String name, String count) throws Exception {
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
            View row = ((RecyclerView) stock.findViewById(R.id.begin_inventory_rv)).getChildAt(0);
            ((EditText) row.findViewById(R.id.size_begin_inventory_et)).setText(count);
            ((EditText) row.findViewById(R.id.price_begin_inventory_et)).setText(String.valueOf(2 * Integer.parseInt(count)));
            shadowOf(stock).clickMenuItem(R.id.menu_item_finished);
            shadowOf(editor).receiveResult(asked, shadowOf(stock).getResultCode(), shadowOf(stock).getResultIntent());
        }
        return editor;
    }

    /**
     * The product editor's kind switched to 主辅单位 and, on the assist unit screen it opens, one
     * assist unit of the name at the ratio, which the screen's 完成 saves and hands back.
     */
    public static void assistUnit(ProductEditActivity editor, String unit, String ratio) throws Exception {
        editor.findViewById(R.id.attribute_name_product_ly).performClick();
        View kinds = editor.findViewById(R.id.attribute_product_wsv);
        Screens.key(kinds, "主辅单位").performClick();
        kinds.findViewById(R.id.wheel_view_sure_tv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.main_assist_unit_info_ly).performClick();
        Intent asked = shadowOf(editor).peekNextStartedActivity();
        MainAssistUnitActivity units = Screens.next(editor, MainAssistUnitActivity.class);
        RecyclerView rows = units.findViewById(R.id.unit_assist_rv);
        Screens.await(() -> rows.getAdapter() != null);
        units.findViewById(R.id.add_assist_unit_iv).performClick();
        Screens.await(() -> {
            // the screen's stand-in layout leaves the list no height
            rows.measure(0, 0);
            rows.layout(0, 0, 480, 800);
            return rows.getChildCount() == 1;
        });
        rows.getChildAt(0).findViewById(R.id.assist_unit_ly).performClick();
        View wheel = units.findViewById(R.id.unit_change_wsv);
        Screens.key(wheel, unit).performClick();
        wheel.findViewById(R.id.wheel_view_sure_tv).performClick();
        ((EditText) rows.getChildAt(0).findViewById(R.id.size_main_unit_et)).setText(ratio);
        shadowOf(units).clickMenuItem(R.id.menu_item_finished);
        Screens.await(units::isFinishing);
        shadowOf(editor).receiveResult(asked, shadowOf(units).getResultCode(), shadowOf(units).getResultIntent());
    }

    /** In the category or unit list the product editor opened, a new entry of the name is added and picked. */
    @SuppressWarnings("unchecked")
    private static void pickNew(Activity editor, String name) throws Exception {
        Intent intent = shadowOf(editor).getNextStartedActivity();
        TypeListActivity types = (TypeListActivity) Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        types.findViewById(R.id.bottom_add_ib).performClick();
        if (types instanceof UnitListActivity) {
            UnitModifyActivity unit = Screens.next(types, UnitModifyActivity.class);
            ((EditText) unit.findViewById(R.id.unit_name_et)).setText(name);
            shadowOf(unit).clickMenuItem(R.id.menu_item_finished);
        } else {
            ShadowActivity.IntentForResult asked = shadowOf(types).getNextStartedActivityForResult();
            shadowOf(types).getNextStartedActivity();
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

    /** The fragment of the type in the activity, or in a fragment it holds. */
    public static <T extends Fragment> T fragment(AppCompatActivity activity, Class<T> type) {
        return fragment(activity.getSupportFragmentManager().getFragments(), type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                return (T) f;
            }
            T child = f.isAdded() ? fragment(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * A member of staff joins the current user's store as the app lets them: the store's QR code
     * as the settings' invite shows it, the staff registered and logged in on the stand-in server
     * on this device, the clerk guide page's scan reading that code. Returns the guide page, which
     * has opened the staff's main screen.
     */
    public static ClerkGuideActivity staffJoinsByQr(Context context, String phone) throws Exception {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        PhoneQrCodeActivity.startPhoneQrCode(settings, "小王便利店", 1);
        PhoneQrCodeActivity qr = Screens.next(settings, PhoneQrCodeActivity.class);
        String code = qr.getSupportFragmentManager().findFragmentById(R.id.encode_fragment).getArguments().getString("extra.qrCode");
        UserManager users = UserManager.getInstance(context);
        assertTrue(users.register(phone, "secret").isSuccess());
        assertTrue(users.login(context, phone, "secret").isSuccess());
        System.setProperty("stub.zbar.code", code);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Activity userGuide = Robolectric.buildActivity(Activity.class).setup().get();
        ClerkGuideActivity.start(userGuide);
        ClerkGuideActivity guide = Screens.next(userGuide, ClerkGuideActivity.class);
        guide.findViewById(R.id.guide_clerk_scan_tv).performClick();
        Intent scan = started(guide);
        ScanQRCodeActivity scanner = Robolectric.buildActivity(ScanQRCodeActivity.class, scan).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(guide).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        waitFor(guide::isFinishing);
        System.clearProperty("stub.zbar.code");
        return guide;
    }

    /** A staff member registered and logged in with the phone types the store's invitation code on the clerk guide page. */
    public static ClerkGuideActivity staffJoinsByCode(Context context, String phone, String code) throws Exception {
        UserManager users = UserManager.getInstance(context);
        assertTrue(users.register(phone, "secret").isSuccess());
        assertTrue(users.login(context, phone, "secret").isSuccess());
        Activity userGuide = Robolectric.buildActivity(Activity.class).setup().get();
        ClerkGuideActivity.start(userGuide);
        ClerkGuideActivity guide = Screens.next(userGuide, ClerkGuideActivity.class);
        ((EditText) guide.findViewById(R.id.guide_clerk_code_et)).setText(code);
        guide.findViewById(R.id.guide_clerk_activate_tv).performClick();
        waitFor(guide::isFinishing);
        return guide;
    }

    /** The main screen's + menu, 数据同步: the sync runs until its dialog closes. */
    public static void sync(MainActivity main) throws Exception {
        main.findViewById(R.id.fragment_main_title_add_iv).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView items = menu.getContentView().findViewById(R.id.pop_window_rv);
        items.measure(0, 0);
        items.layout(0, 0, 480, 800);
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            View item = items.findViewHolderForAdapterPosition(i).itemView;
            if (Screens.key(item, "数据同步") != null) {
                item.performClick();
            }
        }
        Dialog syncing = ShadowDialog.getLatestDialog();
        assertTrue(syncing.isShowing());
        waitFor(() -> !syncing.isShowing());
        assertEquals("同步成功", ShadowToast.getTextOfLatestToast());
    }

    public static Intent started(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** A purchase of 10 colas at 2, then a sale of 2 at 3. */
    public static String sale(ServiceManager store) {
        return sale(store, cola(store, unit(store, "个"), null));
    }

    /** A purchase of 10 of the product at 2, then a sale of 2 at 3; returns the sale's id. */
    public static String sale(ServiceManager store, Product product) {
        bill(store, product, 0, 10, 2);
        return bill(store, product, 1, 2, 3);
    }

    public static Unit unit(ServiceManager store, String name) {
        Unit unit = new Unit();
        unit.setName(name);
        store.getUnitService().insertUnit(unit);
        return unit;
    }

    public static Contacts contact(ServiceManager store, String name) {
        Contacts contact = new Contacts();
        contact.name = name;
        store.getContactsService().insertContacts(contact);
        return contact;
    }

    public static Category category(ServiceManager store, String name) {
        Category category = new Category();
        category.setName(name);
        store.getCategoryService().insertCategory(category);
        return category;
    }

    /** A cola of a unit id with no unit row, in no category, as the bill tests use it. */
    public static Product cola(ServiceManager store) {
        return cola(store, null, null);
    }

    /** A cola of the unit (none: an id with no row) and the category (none: null) in the store. */
    public static Product cola(ServiceManager store, Unit unit, Category category) {
        Product cola = new Product();
        cola.name = "Cola";
        cola.unitUUID = unit == null ? ServiceManager.generateUUID() : unit.getUuid();
        if (category != null) {
            cola.categoryUUID = category.getUuid();
        }
        store.getProductService().insertProductWithBeginningInfos(cola, Collections.emptyList());
        return cola;
    }

    /** The product of a bill's first line, as the bill names it. */
    public static Product product(ServiceManager store, String billId) {
        Manifest.ManifestTransaction line = store.getManifestService().getManifest(billId).manifestTransactions[0];
        Product product = new Product();
        product.uuid = line.productUUID;
        product.unitUUID = line.productUnitUUID;
        return product;
    }

    /**
     * The home screen's purchase or sale button (main_purchase_btn / main_sale_btn): the first
     * product row of the chooser taken at the count (and, if given, the price) typed on the
     * product keyboard, then the cart's checkout, which is returned.
     */
    public static CheckoutActivity homeBill(MainActivity main, int button, String count, String price) throws Exception {
        return homeBill(main, button, null, 0, 1, count, price);
    }

    /**
     * As homeBill, in the warehouse of the name picked on the screen's title (null: the one it
     * opens with), each of the chooser's first product rows (lines of them) taken in turn, one bill
     * line each, in its unit at the index of its chooser row's units (0: the row itself).
     */
    public static CheckoutActivity homeBill(MainActivity main, int button, String warehouse, int unit, int lines, String count,
                                            String price) throws Exception {
        main.findViewById(R.id.tab_home_rb).performClick();
        waitFor(() -> main.findViewById(button) != null && main.findViewById(button).isShown());
        main.findViewById(button).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null && (shadowOf(main).peekNextStartedActivity().getComponent() != null
                || shadowOf(main).getNextStartedActivity() == null)); // passes over a permission request
        PurchaseShipmentActivity screen = Screens.next(main, PurchaseShipmentActivity.class);
        if (warehouse != null) {
            waitFor(() -> screen.findViewById(R.id.titleTv).getTag() != null);
            screen.findViewById(R.id.titleLl).performClick();
            RecyclerView names = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.pop_window_rv);
            names.measure(0, 0);
            names.layout(0, 0, 480, 800);
            for (int i = 0; i < names.getChildCount(); i++) {
                if (Screens.key(names.getChildAt(i), warehouse) != null) {
                    names.getChildAt(i).performClick();
                }
            }
        }
        for (int row = 0; row < lines; row++) {
            int line = row;
            ListView[] products = new ListView[1];
            waitFor(() -> {
                layout(screen);
                for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                    if (f instanceof ChooseProductFragment && f.getView() != null && ((ListView) f.getView()).getChildCount() > line) {
                        products[0] = (ListView) f.getView();
                    }
                }
                return products[0] != null;
            });
            View product = products[0].getChildAt(row);
            if (unit > 0) {
                ((ViewGroup) product.findViewById(R.id.product_unit_info_container_ll)).getChildAt(unit).performClick();
            } else {
                product.findViewById(R.id.product_item_top_rl).performClick();
            }
            ListView rows = screen.findViewById(R.id.keyboard_sku_lv);
            waitFor(() -> {
                layout(screen);
                return rows.getChildCount() > 0;
            });
            View keyboard = screen.findViewById(R.id.keyboard);
            for (char c : count.toCharArray()) {
                Screens.key(keyboard, String.valueOf(c)).performClick();
            }
            if (price != null) {
                rows.getChildAt(0).findViewById(R.id.keyboard_sku_item_price_tv).performClick();
                for (char c : price.toCharArray()) {
                    Screens.key(keyboard, String.valueOf(c)).performClick();
                }
            }
            TextView cost = screen.findViewById(R.id.costTv);
            String before = cost.getText().toString();
            screen.findViewById(R.id.keyboard_ok_tv).performClick();
            waitFor(() -> !before.equals(cost.getText().toString()));
        }
        screen.findViewById(R.id.checkoutBtn).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        CheckoutActivity checkout = Screens.next(screen, CheckoutActivity.class);
        waitFor(() -> checkout.findViewById(R.id.manifest_op_checkout_btn) != null);
        return checkout;
    }

    /** Checkout's 收银 in cash: the cash screen's first OK fills in the amount due, the second pays it. */
    public static void cashPay(CheckoutActivity checkout) throws Exception {
        checkout.findViewById(R.id.manifest_op_checkout_btn).performClick();
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        CashPayActivity pay = Screens.next(checkout, CashPayActivity.class);
        ShadowLooper.idleMainLooper();
        pay.findViewById(R.id.keyboard_ok_tv).performClick();
        pay.findViewById(R.id.keyboard_ok_tv).performClick();
        waitFor(() -> pay.isFinishing() && checkout.isFinishing());
    }

    /** The screen laid out at a phone's size, so that its lists make their rows. */
    public static void layout(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /** A bill of the line paid in cash, made through the bill service as the screens make it. */
    public static Manifest cashBill(ServiceManager store, ManifestOperateService service, int type,
                                    Manifest.ManifestTransaction line, double amount) {
        service.startAddManifest(type);
        service.addManifestTransaction(line);
        Payment cash = new Payment();
        cash.paymentUUID = store.getManifestService().getDefaultCashAccountUuid();
        cash.amount = amount;
        service.addPayment(cash);
        return service.finishManifest(false);
    }

    /** A sale of the line to the contact on credit, the amount all owed; returns the sale's id. */
    public static String creditSale(ManifestService bills, Contacts contact, Manifest.ManifestTransaction line, double amount) {
        return paidBill(bills, 1, line, contact.getUuid(), "551C25F2-8DC2-44F1-89ED-852BF7DB8A6C", amount);
    }

    /** A bill of the type and line with the contact (or ""), paid to the account; returns its id. */
    public static String paidBill(ManifestService bills, int type, Manifest.ManifestTransaction line, String contactUuid,
                                  String account, double amount) {
        Payment payment = new Payment();
        payment.paymentUUID = account;
        payment.amount = amount;
        ArrayList<Payment> payments = new ArrayList<>();
        payments.add(payment);
        ManifestInfo info = new ManifestInfo();
        info.type = type;
        info.id = bills.generateManifestId(type);
        assertEquals(0, bills.insertManifestWithPayments(info, new Manifest.ManifestTransaction[]{line}, 1, 0,
                contactUuid, payments, null));
        return info.id;
    }

    public static String bill(ServiceManager store, Product product, int type, double count, double price) {
        ManifestService bills = store.getManifestService();
        Manifest.ManifestTransaction line = new Manifest.ManifestTransaction();
        line.setProductUUID(product.uuid);
        line.setProductUnitUUID(product.unitUUID);
        line.setProductCount(count);
        line.setProductPrice(price);
        line.setProductDiscount(1);
        line.warehouseID = 1;
        Payment cash = new Payment();
        cash.paymentUUID = bills.getDefaultCashAccountUuid();
        cash.amount = count * price;
        ArrayList<Payment> payments = new ArrayList<>();
        payments.add(cash);
        ManifestInfo info = new ManifestInfo();
        info.type = type;
        info.id = bills.generateManifestId(type);
        assertEquals(0, bills.insertManifestWithPayments(info, new Manifest.ManifestTransaction[]{line}, 1, 0, "", payments, null));
        return info.id;
    }
}
