/*
 * Supplies a fixed array of BaseFragment pages to a ViewPager and takes each tab title from the
 * fragment's own page name. It keeps the array in step with the fragments the FragmentManager
 * actually attaches.
 */
package com.melvaren.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.melvaren.app.base.BaseFragment;

/**
 * Description：适用于ViewPager的BaseFragment分页器.
 */

public class TabPagerAdapter extends FragmentPagerAdapter {

    private BaseFragment[] fragments;

    public TabPagerAdapter(FragmentManager fm, BaseFragment[] fragments) {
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
    public long getItemId(int position) {
        // The item ID goes into the tag under which the fragment manager keeps the page. Deriving
        // it from the class name lets a page re-created after a restore be found again by its
        // class.
        return getFragment(position).getClass().getName().hashCode();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments[position].getPageName();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);

        // 用实际实例化的Fragment替换数组中的引用
        if (item instanceof BaseFragment) {
            // Without this step, getFragment could return the array's unattached instance after a
            // restore instead of the live page.
            fragments[position] = (BaseFragment) item;
        }

        return item;
    }
}
