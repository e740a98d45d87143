package com.melvaren.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.main.AnalysisFragment;
import com.melvaren.app.ui.product.ChooseProductActivity;
import com.melvaren.lib.modcore.PermissionService;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Test helper: opens the screen another screen started, and waits for loaders and tasks that run
 * on background threads to deliver to the main thread.
 */
public class Screens {

    /**
     * The local store of LocalStore with its user as the owner member, as creating the store
     * leaves it, and the rights of that role loaded as the main screen loads them at start.
     */
    public static void ownerStore(Context context) {
        LocalStore.prepare(context);
        PermissionService permissions = UserManager.getInstance(context).getCurrentSession()
                .getCurrentServiceManager().getPermissionService();
        BookMember owner = new BookMember();
        owner.setUserId(LocalStore.USER_ID);
        owner.setRoleUUID(permissions.createDefaultManagerRole());
        assertEquals(0, permissions.addMember(owner));
        RolePermissions.refreshRole(context);
    }

    /**
     * Closes the store after a screen test: loads still running in the background reopen the
     * store of this test when they end, so they are let finish before the release.
     */
    public static void closeStore() throws InterruptedException {
        Thread.sleep(300);
        // UserService saves the refreshed user on its own looper (MMRDataService's loops never end)
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[UserService]") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        UserManager.release();
    }

    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity(); // a permission request the screen made on its own
        }
        assertTrue(screen.getName() + " was not started: " + intent, intent != null
                && screen.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The fragment in an activity, as the main screen holds its tabs; returns the activity. */
    public static AppCompatActivity host(Fragment tab) {
        AppCompatActivity main = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        return main;
    }

    /** The screen an item of the analysis tab opens when it is clicked. */
    public static <T extends Activity> T analysis(int item, Class<T> screen) {
        AnalysisFragment tab = new AnalysisFragment();
        AppCompatActivity main = host(tab);
        tab.getView().findViewById(item).performClick();
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The product chooser as the inventory tab opens it. */
    public static ChooseProductActivity productChooser() {
        Activity inventoryTab = Robolectric.buildActivity(Activity.class).setup().get();
        ChooseProductActivity.launchType6(inventoryTab);
        return next(inventoryTab, ChooseProductActivity.class);
    }

    /** The key of a keyboard that shows the text, as the keyboards' digit keys have no id. */
    public static View key(View parent, String text) {
        if (parent instanceof TextView && text.contentEquals(((TextView) parent).getText())) {
            return parent;
        }
        if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                View found = key(((ViewGroup) parent).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The bills tab as the user finds a bill there: the type menu's entry picked (which lists the
     * bills again), then the bill's more button and the function of its menu. Returns nothing;
     * the function's screen or dialog follows.
     */
    public static void billFunction(Activity main, String type, String manifestId, String function) throws Exception {
        main.findViewById(R.id.normal_manifest_type_ll).performClick();
        ListView types = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        types.performItemClick(null, position(types.getAdapter(), type), 0);
        ListView bills = main.findViewById(R.id.manifest_list_lv);
        await(() -> row(bills, manifestId) >= 0);
        bills.getAdapter().getView(row(bills, manifestId), null, bills).findViewById(R.id.new_manifest_more_iv).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.bottom_function_lv) != null);
        ListView functions = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_function_lv);
        functions.performItemClick(null, position(functions.getAdapter(), function), 0);
    }

    private static int row(ListView bills, String manifestId) {
        ListAdapter adapter = bills.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Manifest && manifestId.equals(((Manifest) item).getId())) {
                return i;
            }
        }
        return -1;
    }

    private static int position(ListAdapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(adapter.getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.call());
    }
}
