/*
 * Builds the splash pages up front, one SplashFragment per page, each with its picture and three
 * text lines, and serves them to a FragmentPagerAdapter. The constructor stores the context and
 * page count before initPages runs, because initPages reads both. After construction the page list
 * is not changed, so getCount and getItem only read it.
 */
package com.melvaren.app.ui.loginsplash.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melvaren.app.res.common.AppResources;
import com.melvaren.app.ui.loginsplash.SplashFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页面的适配器
 */
public class SplashFragmentAdapter extends FragmentPagerAdapter {

    /** 引导页面数量 */
    private int pageCount;
    /**
     * Filled only by initPages during construction; its size, not pageCount, is what getCount
     * reports.
     */
    private List<SplashFragment> fragments = new ArrayList<>();

    private Context context;

    /**
     * pageConut is kept as spelled; counts below 2 still give one page and counts above 4 give
     * four.
     */
    public SplashFragmentAdapter(FragmentManager fm, Context context, int pageConut) {
        super(fm);
        this.context = context;
        this.pageCount = pageConut;
        // Must come after context and pageCount are set, since initPages calls context.getString
        // and tests pageCount.
        initPages();
    }

    private void initPages() {
        SplashFragment splashFragment1 = SplashFragment.newInstance(
                AppResources.DrawableRes2.login_pic1,
                context.getString(AppResources.StringRes.splash1_desc_title1),
                context.getString(AppResources.StringRes.splash1_desc_title2),
                context.getString(AppResources.StringRes.splash1_desc_title3));
        // The first page is added with no check, so a count of 0 or less still yields one page.
        fragments.add(splashFragment1);
        // Each later page needs a count of at least its own number; e.g. a count of 3 adds pages 1
        // to 3 and skips the fourth.
        if (pageCount >= 2) {
            SplashFragment splashFragment2 = SplashFragment.newInstance(
                    AppResources.DrawableRes2.login_pic2,
                    context.getString(AppResources.StringRes.splash2_desc_title1),
                    context.getString(AppResources.StringRes.splash2_desc_title2),
                    context.getString(AppResources.StringRes.splash2_desc_title3));
            fragments.add(splashFragment2);
        }
        if (pageCount >= 3) {
            SplashFragment splashFragment3 = SplashFragment.newInstance(
                    AppResources.DrawableRes2.login_pic3,
                    context.getString(AppResources.StringRes.splash3_desc_title1),
                    context.getString(AppResources.StringRes.splash3_desc_title2),
                    context.getString(AppResources.StringRes.splash3_desc_title3));
            fragments.add(splashFragment3);
        }
        if (pageCount >= 4) {
            SplashFragment splashFragment4 = SplashFragment.newInstance(
                    AppResources.DrawableRes2.login_pic4,
                    context.getString(AppResources.StringRes.splash4_desc_title1),
                    context.getString(AppResources.StringRes.splash4_desc_title2),
                    context.getString(AppResources.StringRes.splash4_desc_title3));
            fragments.add(splashFragment4);
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Positions past the list return null instead of throwing; e.g. with 2 pages, position 2
        // gives null.
        return position < fragments.size() ? fragments.get(position) : null;
    }
}
