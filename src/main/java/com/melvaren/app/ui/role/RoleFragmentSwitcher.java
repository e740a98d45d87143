/*
 * Chooses and displays the role-specific fragment in the main container: cashiers get
 * RoleContentFragment tagged "accounting", storekeepers get WarehouseRoleFragment tagged
 * "warehouse", and everyone else gets ClerkMainFragment tagged "clerk". A non-null current
 * fragment is reused; otherwise one saved under the tag is looked up, and a new one is created
 * only if none is found. The chosen fragment is shown if already added, or else added with its
 * tag. It is returned so the caller can pass it back next time.
 */
package com.melvaren.app.ui.role;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.ui.main.ClerkMainFragment;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.useragent.RolePermissions;

/**
 * 角色服务Fragment切换器。
 */
public class RoleFragmentSwitcher implements MainActivity.FragmentSwitcher {

    @Override
    public BaseFragment showRoleFragment(FragmentManager fm, BaseFragment currentFragment, int containerId) {
        // A non-null current fragment is kept whatever the role; the role's tag is then used only
        // if it must be added.
        BaseFragment targetFragment = currentFragment;
        String targetFragmentTag;
        if (RolePermissions.isCashier()) {
            targetFragmentTag = "accounting";
            if (targetFragment == null) {
                // Finding by tag picks up a fragment the FragmentManager restored after
                // recreation, so a second copy is not added.
                BaseFragment accountingFragment = (RoleContentFragment) fm.findFragmentByTag(targetFragmentTag);
                if (accountingFragment == null) {
                    accountingFragment = new RoleContentFragment();
                }
                targetFragment = accountingFragment;
            }
        } else if (RolePermissions.isStorekeeper()) {
            targetFragmentTag = "warehouse";
            if (currentFragment == null) {
                BaseFragment warehouseFragment = (WarehouseRoleFragment) fm.findFragmentByTag(targetFragmentTag);
                if (warehouseFragment == null) {
                    warehouseFragment = new WarehouseRoleFragment();
                }
                targetFragment = warehouseFragment;
            }
        } else {
            targetFragmentTag = "clerk";
            if (targetFragment == null) {
                BaseFragment guideFragment = (ClerkMainFragment) fm.findFragmentByTag(targetFragmentTag);
                if (guideFragment == null) {
                    guideFragment = new ClerkMainFragment();
                }
                targetFragment = guideFragment;
            }
        }

        FragmentTransaction fmTransaction = fm.beginTransaction();
        if (targetFragment.isAdded()) {
            fmTransaction.show(targetFragment);
        } else {
            fmTransaction.add(containerId, targetFragment, targetFragmentTag);
        }
        // Allows committing after the state is saved instead of throwing; the change can then be
        // lost if the activity is restored.
        fmTransaction.commitAllowingStateLoss();

        return targetFragment;
    }
}
