/*
 * Supplies a view pager with a fixed set of OtherCashFragment pages held in the adapter's own
 * list. The page count and the page lookup both read that list, and FragmentStatePagerAdapter
 * creates and releases fragment state as pages move.
 */
package com.melvaren.app.ui.account.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melvaren.app.ui.account.OtherCashFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:账户界面的Fragment分页适配器
 */

public class AccountPagerAdapter extends FragmentStatePagerAdapter {

    private List<OtherCashFragment> fragments = new ArrayList<>();

    public AccountPagerAdapter(FragmentManager fm, List<OtherCashFragment> fragments) {
        super(fm);

        // Copies the caller's references, so later edits to the caller's list do not change the
        // page count.
        this.fragments.addAll(fragments);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
