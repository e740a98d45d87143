package com.melvaren.app.ui.role;

import static com.melvaren.app.ui.Screens.await;
import static com.melvaren.app.ui.Screens.closeStore;
import static com.melvaren.app.ui.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.lib.modcore.PermissionService;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Roles from the settings: a store manager edits the rights of the manager role, and the rights
 * the app checks change with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RoleActivityTest {

    private static final String MANAGER = "05A7D86A-99B7-11E5-A26A-6D60D60F6875";

    @After
    public void tearDown() throws Exception {
        closeStore();
    }

    @Test
    public void editedRightsTakeEffect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        PermissionService permissions = UserManager.getInstance(context).getCurrentSession()
                .getCurrentServiceManager().getPermissionService();
        BookMember me = new BookMember();
        me.setUserId(LocalStore.USER_ID);
        me.setRoleUUID(MANAGER);
        assertEquals(0, permissions.addMember(me));
        RolePermissions.refreshRole(context);
        assertTrue(RolePermissions.hasPermission(1));
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();

        RoleActivity.start(settings);
        RoleActivity roles = next(settings, RoleActivity.class);
        ListView list = roles.findViewById(R.id.role_lv);
        await(() -> row(list, MANAGER) >= 0);
        shadowOf(list).performItemClick(row(list, MANAGER));
        RolePermissionActivity edit = next(roles, RolePermissionActivity.class);
        ExpandableListView rights = edit.findViewById(R.id.role_permission_elv);
        // "进货" (purchase bills) off, and the whole "报表" (reports) group closed
        rights.getExpandableListAdapter().getChildView(0, 0, false, null, rights)
                .findViewById(R.id.role_permission_child_cb).performClick();
        int reports = rights.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2));
        rights.performItemClick(null, reports, 2);
        shadowOf(edit).clickMenuItem(R.id.menu_item_finished);

        await(edit::isFinishing);
        Role saved = permissions.findRole(MANAGER);
        assertFalse(saved.canAddPurchaseManifest);
        assertTrue(saved.canAddShipmentManifest);
        assertFalse(saved.displayProfitAnalysis);
        assertFalse(RolePermissions.hasPermission(1));
        assertFalse(RolePermissions.hasPermission(15));
        assertTrue(RolePermissions.hasPermission(2));
    }

    private static int row(ListView list, String roleUuid) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Role && roleUuid.equals(((Role) item).roleUUID)) {
                return i;
            }
        }
        return -1;
    }
}
