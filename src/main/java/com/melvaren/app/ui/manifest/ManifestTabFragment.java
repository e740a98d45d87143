/*
 * Hosts the manifest screen as a tab pager whose pages depend on the device type. Type-two devices
 * get one NormalManifestFragment of type 0; others get types 0 and 1 plus a nested
 * ShopManifestFragment. onCreate builds the page array before onCreateView wires it into the
 * ViewPager and TabLayout, so the array is ready when the adapter is created. Pages load lazily:
 * page 0 through loadData, and each other page when it becomes the selected page. The search icon
 * opens ManifestSearchActivity, and on type-two devices the tab frame is hidden and a plain title
 * is shown instead.
 */
package com.melvaren.app.ui.manifest;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.adapter.TabStatePagerAdapter;
import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.generated.resources.AppResources;
import com.melvaren.app.helper.DeviceTypeChecker;

public class ManifestTabFragment extends BaseFragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ImageView searchImage;
    private FrameLayout tabFrame;

    private TabStatePagerAdapter pagerAdapter;
    private BaseFragment[] fragments;
    private TextView takeoutTitle;

    /**
     * 初始化子页面
     */
    private void initFragments() {
        // The null check keeps an existing page array if onCreate runs again on the same instance,
        // so pages are not rebuilt.
        if (this.fragments == null) {
            // The page count chosen here must agree with the visibility set at the end of
            // onCreateView, which uses the same check: one page with hidden tabs, or three pages
            // with visible tabs.
            if (DeviceTypeChecker.isTypeTwo()) {
                this.fragments = new BaseFragment[1];
                this.fragments[0] = NormalManifestFragment.newInstance(0);
            } else {
                this.fragments = new BaseFragment[3];
                this.fragments[0] = NormalManifestFragment.newInstance(0);
                this.fragments[1] = NormalManifestFragment.newInstance(1);
                this.fragments[2] = ShopManifestFragment.newInstance();
            }

        }
    }

    /**
     * 显示Tab
     */
    private void setupViewPager() {
        this.pagerAdapter = new TabStatePagerAdapter(getChildFragmentManager(), this.fragments);
        this.viewPager.setAdapter(this.pagerAdapter);
        // A limit of 2 keeps up to two pages on each side of the current one alive, so with three
        // pages none is destroyed while swiping between them.
        this.viewPager.setOffscreenPageLimit(2);
        this.tabLayout.setupWithViewPager(this.viewPager);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The position indexes the same array the adapter was built from, so page and
                // fragment always match.
                BaseFragment fragment = fragments[position];
                if (fragment != null) {
                    fragment.lazyLoad();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void loadData() {
        // The page listener only lazy-loads pages as they are selected, so page 0, which is shown
        // first, is loaded here directly.
        this.fragments[0].lazyLoad();
        this.viewPager.setCurrentItem(0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFragments();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.fragment_new_manifest_list, container, false);

        this.tabLayout = (TabLayout) view.findViewById(AppResources.IdRes2.manifest_type_tab_layout);
        this.viewPager = (ViewPager) view.findViewById(AppResources.IdRes2.manifest_list_view_pager);
        this.searchImage = (ImageView) view.findViewById(AppResources.IdRes2.manifest_search_iv);
        this.tabFrame = (FrameLayout) view.findViewById(AppResources.IdRes2.manifest_tab_fl);
        this.takeoutTitle = (TextView) view.findViewById(AppResources.IdRes2.title_for_takeout);
        this.searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManifestSearchActivity.start(ManifestTabFragment.this.activity);
            }
        });
        // Must come after the view lookups above, since it uses viewPager and tabLayout, and
        // relies on onCreate having filled the page array.
        setupViewPager();
        if (DeviceTypeChecker.isTypeTwo()) {
            tabFrame.setVisibility(View.GONE);
            takeoutTitle.setVisibility(View.VISIBLE);
        } else {
            tabFrame.setVisibility(View.VISIBLE);
            takeoutTitle.setVisibility(View.GONE);
        }
        return view;
    }
}
