/*
 * Serves a fixed array of fragments to a ViewPager, with page i showing fragments[i] titled
 * titles[i]. The page count comes from fragments alone, so titles needs at least as many entries.
 */
package com.melvaren.app.ui.product.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class ProductPagerAdapter extends FragmentPagerAdapter {

    private Fragment[] fragments;

    private String[] titles;

    public ProductPagerAdapter(FragmentManager fm, Fragment[] fragments, String[] titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
