/*
 * Feeds a ViewPager with one inventory fragment per page and titles each page with the warehouse
 * at the same index. Both lists are copied at construction. The page count follows the fragments,
 * and a page with no matching warehouse gets a fixed fallback title.
 */
package com.melvaren.app.ui.product.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melvaren.app.ui.product.InventoryFragment;
import com.melvaren.lib.modcore.model.Warehouse;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 仓库适配器
 */

public class WarehousePagerAdapter extends FragmentPagerAdapter {

    private List<Warehouse> warehouses = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * 构造方法
     *
     * @param fragmentManager fragment manager
     */
    public WarehousePagerAdapter(FragmentManager fragmentManager, @NonNull List<InventoryFragment> fragments
            , List<Warehouse> warehouses) {
        super(fragmentManager);

        this.fragments.addAll(fragments);
        this.warehouses.addAll(warehouses);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Covers pages beyond the warehouse list, for example a third page when only two
        // warehouses were given.
        if (position >= warehouses.size()) {
            return "未知仓库";
        }
        return warehouses.get(position).warehouseName;
    }
}
