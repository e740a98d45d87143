/*
 * Supplies a fixed array of BaseFragment pages to a ViewPager through the state-saving pager base,
 * which keeps only saved state for pages that are off screen. Each tab title comes from the
 * fragment's own page name. The array entry is swapped for whatever fragment the base actually
 * instantiates.
 */
package com.melvaren.app.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.melvaren.app.base.BaseFragment;

/**
 * Description：适用于ViewPager的BaseFragment分页器，基于FragmentStatePagerAdapter.
 */

public class TabStatePagerAdapter extends FragmentStatePagerAdapter {

    private BaseFragment[] fragments;

    public TabStatePagerAdapter(FragmentManager fm, BaseFragment[] fragments) {
        super(fm);

        this.fragments = fragments;
    }

    public BaseFragment getFragment(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments[position].getPageName();
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);

        // 用实际实例化的Fragment替换数组中的引用
        if (item instanceof BaseFragment) {
            // After a state restore the base can return a fragment rebuilt from saved state.
            // Storing it here keeps getFragment and getPageTitle working on the live page.
            fragments[position] = (BaseFragment) item;
        }

        return item;
    }
}
