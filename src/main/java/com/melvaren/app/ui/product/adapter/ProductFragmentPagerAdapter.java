/*
 * Serves a caller-built list of InventoryDetailFragment pages with tab titles. fragments and
 * titles are parallel lists. The page count comes from fragments, so titles needs at least that
 * many entries, or getPageTitle throws IndexOutOfBoundsException.
 */
package com.melvaren.app.ui.product.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melvaren.app.ui.product.InventoryDetailFragment;

import java.util.List;

public class ProductFragmentPagerAdapter extends FragmentPagerAdapter {

    private List<InventoryDetailFragment> fragments;
    private List<String> titles;

    public ProductFragmentPagerAdapter(FragmentManager fm, List<InventoryDetailFragment> fragments, List<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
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
        return titles.get(position);
    }
}
