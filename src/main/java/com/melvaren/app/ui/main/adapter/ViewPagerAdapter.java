/*
 * Pages through a fixed list of prebuilt views: instantiateItem adds the view at a position to the
 * container and returns that same view as the page key, and destroyItem removes it again. Because
 * the key is the view itself, isViewFromObject is a plain identity check.
 */
package com.melvaren.app.ui.main.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Description:ViewPager的adapter
 */

public class ViewPagerAdapter extends PagerAdapter {

    private List<View> pages;

    public ViewPagerAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view by position from the list, not the passed object; the two are the same
        // because instantiateItem returns the view.
        container.removeView(pages.get(position));
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position));
        // Returns the view itself as the page key, which is what isViewFromObject compares
        // against.
        return pages.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
