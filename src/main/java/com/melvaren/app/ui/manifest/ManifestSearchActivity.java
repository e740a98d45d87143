/*
 * Searches manifests by typed text or a scanned QR code, across three tabs. The selected tab's
 * position becomes searchType (0, 1 or 2). search turns the trimmed query and that type into a
 * Bundle of search string, manifest type and third-party type codes, and hands it to one
 * ManifestListFragment through screenManifest. onCreate builds the tabs and listeners and makes
 * sure the fragment exists before it asks the warehouse presenter for all warehouses, whose result
 * goes to the same fragment. A search starts from the keyboard search action, a scan result or a
 * tab change.
 */
package com.melvaren.app.ui.manifest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.WarehouseView;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.res.common.AppResources;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.ui.qrcode.ScanQRCodeActivity;
import com.melvaren.lib.common.io.KeyboardUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.modcore.model.Warehouse;

import java.util.List;

/**
 * 货单搜索页面
 */

public class ManifestSearchActivity extends BaseActivity implements WarehouseView {

    protected IWareHousePresenter warehousePresenter;

    private EditText searchEditText;
    private ImageView scanIcon;
    private TextView cancelText;
    private TabLayout tabLayout;

    /**
     * The result list used by search and showWarehouses; showSearchFragment sets it during
     * onCreate, before either of those can run.
     */
    private ManifestListFragment searchFragment;

    /**
     * Index of the selected tab; it starts at 0 to match the first tab, which initWidget selects.
     */
    private int searchType = 0;


    /**
     * Reuses a fragment already in the container, such as one the fragment manager restored after
     * recreation, before creating a new one, so the container does not get a second list. A new
     * fragment is built with the current searchType.
     */
    private void showSearchFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (searchFragment == null) {
            searchFragment = (ManifestListFragment) fragmentManager.findFragmentById(AppResources.IdRes2.search_manifest_fragment);
        }
        if (searchFragment == null) {
            searchFragment = ManifestListFragment.newInstance(searchType);
            fragmentManager.beginTransaction().add(AppResources.IdRes2.search_manifest_fragment, searchFragment).commit();
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ManifestSearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        tabLayout = (TabLayout) findViewById(AppResources.IdRes2.search_manifest_tl);
        searchEditText = (EditText) findViewById(AppResources.IdRes2.search_manifest_et);
        scanIcon = (ImageView) findViewById(AppResources.IdRes2.scan_search_iv);
        cancelText = (TextView) findViewById(AppResources.IdRes2.search_manifest_cancel_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        // The tabs are added before setListener attaches the selection listener, so selecting the
        // first tab here does not start a search.
        tabLayout.addTab(tabLayout.newTab().setText("货单"), true);
        tabLayout.addTab(tabLayout.newTab().setText("仓单"));
        tabLayout.addTab(tabLayout.newTab().setText("订单"));

        setTabMargin(tabLayout, DensityUtils.dp2px(mContext, 24));
    }

    /**
     * Gets the TabLayout's first child, the strip that holds the tab views, and gives each tab
     * whose layout params support margins equal left and right margins. requestLayout applies the
     * change. If the first child is not a ViewGroup, nothing changes.
     */
    private void setTabMargin(TabLayout tabLayout, int marginInPx) {
        View child = tabLayout.getChildAt(0);
        if (child instanceof ViewGroup) {
            ViewGroup modTabParent = (ViewGroup) child;
            for (int index = 0; index < modTabParent.getChildCount(); index++) {
                View modTab = modTabParent.getChildAt(index);
                ViewGroup.LayoutParams layoutParams = modTab.getLayoutParams();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) modTab.getLayoutParams()).leftMargin = marginInPx;
                    ((ViewGroup.MarginLayoutParams) modTab.getLayoutParams()).rightMargin = marginInPx;
                }
            }
            tabLayout.requestLayout();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 matches the one the scan icon passes to ScanQRCodeActivity. A non-empty
        // "extra.qrCode" result replaces the query text and runs a search at once.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String result = data.getStringExtra("extra.qrCode");
                    if (!TextUtils.isEmpty(result)) {
                        searchEditText.setText(result);
                        search();
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_search_manifest);
        findWidget();
        initWidget();
        setListener();

        showSearchFragment();

        // Runs after showSearchFragment so the fragment exists when showWarehouses passes the list
        // on.
        warehousePresenter.queryAllWareHouse();
    }


    @Override
    protected void setListener() {
        super.setListener();
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action is consumed; other actions return false and keep
                // their default handling.
                boolean consume = false;
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    //隐藏键盘
                    KeyboardUtils.hideKeyboard(mContext, searchEditText);
                    search();
                    consume = true;
                }
                return consume;
            }
        });

        scanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanQRCodeActivity.startForResult(ManifestSearchActivity.this, 1);
            }
        });

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The search runs 300 ms later through a Handler created on this thread; if the
                // query is empty it does nothing.
                searchType = tab.getPosition();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        search();
                    }
                }, 300);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        cancelText.setOnTouchListener(new TouchFeedbackListener());
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 调用对应的搜索策略搜索货单内容
     */
    private void search() {
        // The query is trimmed, so an empty or whitespace-only box does nothing, even when the
        // call comes from a tab change or the delayed Handler.
        String searchString = searchEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(searchString)) {
            Bundle bundle = new Bundle();
            bundle.putString("searchString", searchString);
            if (searchType == 0) {
                bundle.putInt("manifestType", 1);
                // For the first tab the third-party code depends on the device type; the other
                // tabs use fixed codes. A searchType outside 0 to 2 still sends a bundle that
                // holds only searchString.
                if (DeviceTypeChecker.isTypeTwo() || DeviceTypeChecker.isTypeOne()) {
                    bundle.putInt("thirdPartyType", 16384);
                } else {
                    bundle.putInt("thirdPartyType", 8192);
                }
            } else if (searchType == 1) {
                bundle.putInt("manifestType", 32);
                bundle.putInt("thirdPartyType", 8192);
            } else if (searchType == 2) {
                bundle.putInt("manifestType", 1);
                bundle.putInt("thirdPartyType", 4096);
            }
            searchFragment.screenManifest(bundle, searchType);
        }
    }

    @Override
    public void showWarehouse(Warehouse warehouse) {

    }

    @Override
    public void showWarehouses(List<Warehouse> warehouseList) {
        // Passes the warehouse list straight to the fragment; it relies on showSearchFragment
        // having set searchFragment in onCreate.
        searchFragment.showWarehouses(warehouseList);
    }

    @Override
    public void showWarehouseResult(boolean success, String msg) {

    }
}
