/*
 * Holds a nested pager of NormalManifestFragment pages of types 2 to 5, or only type 2 when
 * DeviceTypeChecker.isTypeOne() is true, in which case the tab layout is hidden. onCreate builds
 * the page array and onCreateView attaches it to the ViewPager. Pages load lazily: page 0 through
 * loadData, the others when selected. After the pager is set up, the tab views receive equal left
 * and right margins of 12 dp converted to pixels.
 */
package com.melvaren.app.ui.manifest;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvaren.app.adapter.TabStatePagerAdapter;
import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.generated.resources.AppResources;
import com.melvaren.app.helper.DeviceTypeChecker;

/**
 * 新订单fragment（包含待发货、待收货、已完成）
 */
public class ShopManifestFragment extends BaseFragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private BaseFragment[] fragments;
    /**
     * Evaluated once when the instance is constructed; it decides both the page count and whether
     * tabs are shown.
     */
    private boolean isSingleTab = DeviceTypeChecker.isTypeOne();


    /**
     * 给tab设置margin
     *
     * @param tabLayout  目标tab
     * @param leftMargin 单边左右距离
     */
    private void applyTabMargins(TabLayout tabLayout, int leftMargin) {
        // The first child of the TabLayout is taken as the strip holding the tab views; if it is
        // not a ViewGroup, nothing changes.
        View slidingTabStrip = tabLayout.getChildAt(0);
        if (slidingTabStrip instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) slidingTabStrip;
            for (int i = 0; i < ((ViewGroup) slidingTabStrip).getChildCount(); i++) {
                View tabView = viewGroup.getChildAt(i);
                // The same value goes on both sides, so adjacent tabs end up twice the value
                // apart; requestLayout below applies the new margins.
                if (tabView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) tabView.getLayoutParams()).leftMargin = leftMargin;
                    ((ViewGroup.MarginLayoutParams) tabView.getLayoutParams()).rightMargin = leftMargin;
                }
            }

            tabLayout.requestLayout();
        }
    }


    public static ShopManifestFragment newInstance() {
        return new ShopManifestFragment();
    }

    private void initFragments() {
        if (this.fragments == null) {
            if (isSingleTab) {
                this.fragments = new BaseFragment[1];
                this.fragments[0] = NormalManifestFragment.newInstance(2);
            } else {
                // Positions 0 to 3 map to types 2 to 5, matching the names
                // NormalManifestFragment.getPageName returns for them.
                this.fragments = new BaseFragment[4];
                this.fragments[0] = NormalManifestFragment.newInstance(2);
                this.fragments[1] = NormalManifestFragment.newInstance(3);
                this.fragments[2] = NormalManifestFragment.newInstance(4);
                this.fragments[3] = NormalManifestFragment.newInstance(5);
            }
        }
    }

    private void setupViewPager() {
        TabStatePagerAdapter adapter = new TabStatePagerAdapter(getChildFragmentManager(), this.fragments);
        viewPager.setAdapter(adapter);
        if (!isSingleTab) {
            tabLayout.setupWithViewPager(viewPager);
            // A limit of 3 keeps up to three pages on each side of the current one, so all four
            // pages stay alive. With a single tab, the tab layout is hidden instead of linked.
            viewPager.setOffscreenPageLimit(3);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The position indexes the same array given to the adapter.
                BaseFragment fragment = fragments[position];
                if (fragment != null) {
                    fragment.lazyLoad();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public String getPageName() {
        return "订单";
    }

    @Override
    protected void loadData() {
        // Only page 0 is loaded here; the other pages load when selected.
        this.fragments[0].lazyLoad();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFragments();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.fragment_shop_manifest_list, container, false);

        tabLayout = (TabLayout) view.findViewById(AppResources.IdRes2.shop_manifest_type_tl);
        viewPager = (ViewPager) view.findViewById(AppResources.IdRes2.shop_manifest_vp);
        setupViewPager();
        // Runs after setupViewPager, so the tab views created from the adapter exist when their
        // margins are set.
        applyTabMargins(tabLayout, DensityUtils.dpToPx(activity, 12.0F));
        return view;

    }
}
