/*
 * Edits a product's opening stock per warehouse, in one of three modes chosen by the launcher: SKU
 * value map (0), single product (1), or existing inventory records only (2). initWidget reads the
 * mode, the records and the edit flag from the intent, then asks the presenter for all warehouses.
 * showWarehouses builds one InventoryFragment tab per warehouse from the records carrying that
 * warehouse's id. The finish menu item collects the records back from every fragment, checks their
 * size, and returns them as the activity result, with each price divided by its count.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.WarehouseView;
import com.melvaren.app.view.sku.SkuValueMapView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.generated.res.R;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.ui.product.adapter.WarehousePagerAdapter;
import com.melvaren.lib.common.io.KeyboardUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.Warehouse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 商品期初库存
 */

public class BeginInventoryActivity extends BaseActivity implements WarehouseView, SkuValueMapView {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Filled by showWarehouses in the same order as the tabs. The finish menu reads every fragment
     * from it.
     */
    private List<InventoryFragment> fragments;  //库存页数
    //传递过来的数值
    private int navigatePosition;       //由哪里传递而来的
    /**
     * Records passed in by the caller. They are split by warehouse id when the pages are built.
     */
    private ArrayList<BeginningInventoryInfo> beginningInfos;
    private boolean isEdit;
    // sku商品的skuValueList
    private HashMap<String, List<SKUValue>> skuMap;
    // 非sku商品
    private Product product;

    protected IWareHousePresenter presenter;
    private View rootView;

    /**
     * sku商品期初库存
     */
    public static void startWithSkuMap(Activity activity, int requestCode, HashMap<String, List<SKUValue>> skuMap, ArrayList<BeginningInventoryInfo> infos, boolean isEdit) {
        Intent intent = new Intent(activity, BeginInventoryActivity.class);
        intent.putExtra("navigate.position", 0);
        intent.putExtra("extra.skuMap", skuMap);
        intent.putExtra("extra.beginInventoryInfo", infos);
        intent.putExtra("extra.isEdit", isEdit);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 非sku商品期初库存
     */
    public static void startWithProduct(Activity activity, int requestCode, Product product, ArrayList<BeginningInventoryInfo> infos, boolean isEdit) {
        Intent intent = new Intent(activity, BeginInventoryActivity.class);
        intent.putExtra("navigate.position", 1);
        intent.putExtra("extra.product", product);
        intent.putExtra("extra.beginInventoryInfo", infos);
        intent.putExtra("extra.isEdit", isEdit);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 按已有期初库存信息启动
     */
    public static void startWithInfos(Activity activity, int requestCode, ArrayList<BeginningInventoryInfo> infos, boolean isEdit) {
        Intent intent = new Intent(activity, BeginInventoryActivity.class);
        intent.putExtra("navigate.position", 2);
        intent.putExtra("extra.beginInventoryInfo", infos);
        intent.putExtra("extra.isEdit", isEdit);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 保存当前选择的期初库存数据（总成本换算为单价），并finish当前activity
     */
    private void saveAndFinish(ArrayList<BeginningInventoryInfo> infos) {
        // The launching intent is reused as the result. The caller therefore gets back its own
        // extras too, with the record list replaced under the same key.
        Intent result = getIntent();
        // Each record with a non-zero count has its price divided by that count in place. A price
        // of 50 over 10 units leaves 5.0. The objects changed are the ones the fragments returned.
        for (BeginningInventoryInfo info : infos) {
            if (info.beginningCount != 0) {
                info.beginningPrice = info.beginningPrice / info.beginningCount;
            }
        }
        result.putParcelableArrayListExtra("extra.beginInventoryInfo", infos);
        setResult(Activity.RESULT_OK, result);
        finish();
    }


    /**
     * 查找控件
     */
    @Override
    protected void findWidget() {
        super.findWidget();
        tabLayout = (TabLayout) findViewById(R.id.begin_inventory_tl);
        viewPager = (ViewPager) findViewById(R.id.begin_inventory_vp);
    }

    /**
     * 初始化控件
     */
    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("期初库存");
        fragments = new ArrayList<>();
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.font_main)
                , ContextCompat.getColor(this, R.color.primary));

        Intent intent = getIntent();
        // A missing mode falls back to 0, the SKU map mode.
        navigatePosition = intent.getIntExtra("navigate.position", 0);
        beginningInfos = intent.getParcelableArrayListExtra("extra.beginInventoryInfo");
        isEdit = intent.getBooleanExtra("extra.isEdit", false);
        // Here the edit flag only shows this reminder. It is also passed to every fragment when
        // the pages are built.
        if (isEdit) {
            ToastUtils.showShortToast(mContext, "期初库存不能编辑，请用盘点功能调整");
        }
        // Only the extra for the current mode is read. In mode 2, both skuMap and product stay
        // null.
        if (navigatePosition == 0) {
            skuMap = (HashMap<String, List<SKUValue>>) intent.getSerializableExtra("extra.skuMap");
        } else if (navigatePosition == 1) {
            product = intent.getParcelableExtra("extra.product");
        }
        // fragments must already exist before this call, because showWarehouses adds to it.
        presenter.queryAllWareHouse();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root view is kept in a field so onDestroy can hide the keyboard against it.
        rootView = View.inflate(mContext, R.layout.activity_begin_inventory, null);
        setContentView(rootView);

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Hides the soft keyboard before the window goes away, using the root view as the anchor.
        KeyboardUtils.hideKeyboard(mContext, rootView);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_finished) {
            // Records are collected from every page in tab order. The fragment method called
            // depends on the mode, matching how that page was created.
            final ArrayList<BeginningInventoryInfo> beginInventories = new ArrayList<>();
            if (navigatePosition == 0) {
                if (fragments != null) {
                    for (InventoryFragment fragment : fragments) {
                        beginInventories.addAll(fragment.onDateClick());
                    }
                }
            } else if (navigatePosition == 1) {
                if (fragments != null) {
                    for (InventoryFragment fragment : fragments) {
                        beginInventories.addAll(fragment.onTimeClick());
                    }

                }
            } else if (navigatePosition == 2) {
                if (fragments != null) {
                    for (InventoryFragment fragment : fragments) {
                        beginInventories.addAll(fragment.onAmountClick());
                    }
                }
            }

            Boolean hasNonPrice = false;

            // Count times price must not exceed 100000000000. For example, 1000 units at 200000000
            // gives 200000000000, which stops the save with a toast and leaves the screen open.
            for (BeginningInventoryInfo info : beginInventories) {
                double countResult = info.beginningCount * info.beginningPrice;
                if (countResult > 100000000000.00) {
                    ToastUtils.showShortToast(this, "请输入合理的期初库存！");
                    return true;
                }
                // A price of 0 marks that some item has no cost entered. It does not stop the
                // check of the remaining records.
                if (info.beginningPrice == 0) hasNonPrice = true;
            }

            // If any price is zero, the user is asked before saving. The first listener saves and
            // closes the screen. The second does nothing, leaving the page open for more input.
            if (hasNonPrice) {
                // A separate copy of the collected records is what the dialog's listener saves.
                final ArrayList<BeginningInventoryInfo> saveInfos = new ArrayList<>();
                saveInfos.addAll(beginInventories);
                DialogUtils.showTwoButtonDialog(this, null, "您有单品未录入期初总成本，录入期初总成本有利于成本统计", "好的", "暂不录入", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                saveAndFinish(saveInfos);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                return super.onOptionsItemSelected(item);
            } else {
                // When every price is filled in, the records are saved at once.
                saveAndFinish(beginInventories);
            }


            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void showWarehouse(Warehouse warehouse) {

    }

    @Override
    public void showSkuValueMap(HashMap<String, List<SKUValue>> skuValueMap) {
    }

    @Override
    public void showWarehouses(List<Warehouse> warehouses) {

        // pageTitle holds the warehouse for each page and is added to only together with
        // fragments, so page i and its warehouse stay paired.
        List<Warehouse> pageTitle = new ArrayList<>();
        InventoryFragment contentFragment;
        // Warehouses are walked in the order given, and that order becomes the tab order.
        for (int i = 0; i < warehouses.size(); i++) {
            Warehouse warehouse = warehouses.get(i);
            contentFragment = null;
            // Modes 0 and 1 give each page only the records whose warehouseId equals that
            // warehouse's id. A warehouse with no records gets an empty list.
            if (navigatePosition == 0) {
                ArrayList<BeginningInventoryInfo> infos = new ArrayList<>();
                for (BeginningInventoryInfo inventoryInfo : beginningInfos) {
                    if (warehouse.warehouseID == inventoryInfo.warehouseId) {
                        infos.add(inventoryInfo);
                    }
                }

                if (isEdit) {
                    // The first argument repeats the mode number to the fragment, and the edit
                    // flag is passed on unchanged.
                    contentFragment = InventoryFragment.newSkuInstance(0, warehouse, skuMap, infos, true);
                } else {
                    contentFragment = InventoryFragment.newSkuInstance(0, warehouse, skuMap, infos, false);
                }
            } else if (navigatePosition == 1) {
                ArrayList<BeginningInventoryInfo> infos = new ArrayList<>();
                for (BeginningInventoryInfo inventoryInfo : beginningInfos) {
                    if (warehouse.warehouseID == inventoryInfo.warehouseId) {
                        infos.add(inventoryInfo);
                    }
                }

                if (isEdit) {
                    contentFragment = InventoryFragment.newProductInstance(1, product, warehouse, infos, true);
                } else {
                    contentFragment = InventoryFragment.newProductInstance(1, product, warehouse, infos, false);
                }
            } else if (navigatePosition == 2) {
                // Mode 2 always gives a page at least one record. If there are no records at all,
                // or none for this warehouse, a record with zero count and zero price is added for
                // this warehouse.
                ArrayList<BeginningInventoryInfo> infos = new ArrayList<>();
                if (beginningInfos == null || beginningInfos.isEmpty()) {
                    BeginningInventoryInfo beginningInventoryInfo = new BeginningInventoryInfo();
                    beginningInventoryInfo.beginningPrice = 0.00;
                    beginningInventoryInfo.beginningCount = 0.00;
                    beginningInventoryInfo.warehouseId = warehouse.warehouseID;
                    infos.add(beginningInventoryInfo);
                } else {
                    for (BeginningInventoryInfo inventoryInfo : beginningInfos) {
                        if (warehouse.warehouseID == inventoryInfo.warehouseId) {
                            infos.add(inventoryInfo);
                        }
                    }
                    if (infos.isEmpty()) {
                        BeginningInventoryInfo beginningInventoryInfo = new BeginningInventoryInfo();
                        beginningInventoryInfo.beginningPrice = 0.00;
                        beginningInventoryInfo.beginningCount = 0.00;
                        beginningInventoryInfo.warehouseId = warehouse.warehouseID;
                        infos.add(beginningInventoryInfo);
                    }
                }
                if (isEdit) {
                    contentFragment = InventoryFragment.newInstance(2, infos, true);
                } else {
                    contentFragment = InventoryFragment.newInstance(2, infos, false);
                }
            }
            // This is null only when the mode is not 0, 1 or 2. Such a warehouse gets no tab.
            if (contentFragment != null) {
                fragments.add(contentFragment);
                pageTitle.add(warehouse);
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The adapter takes the fragments with their warehouses, and setupWithViewPager then
        // creates one tab per page.
        WarehousePagerAdapter mAdapter = new WarehousePagerAdapter(fragmentManager, fragments, pageTitle);
        // Every page is built, so the finish menu also reads the records of tabs never visited.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(mAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void showWarehouseResult(boolean isOK, String msg) {

    }
}
