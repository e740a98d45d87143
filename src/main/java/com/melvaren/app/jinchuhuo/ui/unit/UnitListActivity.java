/*
 * Shows the unit list with a swipe-to-delete action and opens the edit screen for adding or
 * changing a unit. Loader 1 reads units, which become both the adapter's data and the units field
 * that click and swipe positions index into. Loader 2 reads all products into products. Before a
 * delete, isUnitUnused checks that no loaded product uses the unit's uuid; otherwise an alert
 * explains the refusal. Every launch of the edit screen also passes the names of the other units
 * so it can reject duplicates.
 */
package com.melvaren.app.jinchuhuo.ui.unit;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.base.BaseActivity;
import com.melvaren.app.jinchuhuo.common.util.DensityUtils;
import com.melvaren.app.jinchuhuo.common.util.ToastUtil;
import com.melvaren.app.jinchuhuo.helper.AlertDialogHelper;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modservice.helper.SkuDataHelper;
import com.melvaren.lib.modservice.provider.SkuUris;
import com.melvaren.lib.modservice.provider.UnitUris;

import java.util.ArrayList;
import java.util.List;

/**
 * 单位列表页
 */

public class UnitListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Id of the unit loader; the product loader uses the literal 2.
     */
    private final int loaderId = 1;

    private SwipeMenuListView listView;

    /**
     * Filled only by loader 2 and read by isUnitUnused; until that loader delivers it stays empty
     * and every unit passes the check.
     */
    private List<Product> products;

    UnitAdapter adapter;

    private SwipeMenuCreator menuCreator;

    /**
     * Replaced as a whole on each unit load; list positions from clicks and swipes index into it,
     * so it must be the same list that is given to the adapter.
     */
    List<Unit>units;



    public static void start(Context context) {
        Intent intent = new Intent(context, UnitListActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected String getPageName() {
        return "UnitListActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();
        listView = (SwipeMenuListView) findViewById(R.id.unit_list_lv);
    }


    /**
     * Runs on every unit load, so the menu creator and the menu click listener are rebuilt each
     * time the data changes.
     */
    private void initSwipeMenu(){
        menuCreator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create delete item
                SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                // set item background
                deleteItem.setBackground(R.color.primary);
                // set item width
                deleteItem.setWidth(DensityUtils.dpToPx(context, 70.0F));
                // set item title
                deleteItem.setTitle("删除");
                //set item title color
                deleteItem.setTitleColor(Color.WHITE);
                // set item title font size
                deleteItem.setTitleSize(18);
                deleteItem.setId(0);
                // add to menu
                menu.addMenuItem(deleteItem);

            }
        };
        listView.setMenuCreator(menuCreator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Only case 0 is handled; any other value falls through, and the click is still
                // reported as handled.
                switch (menu.getMenuItem(index).getId()) {
                    case 0:
                        // position indexes units, which matches the adapter built from the same
                        // list.
                        boolean canDelete=isUnitUnused(units.get(position));
                            if(canDelete){
                                // The delete task receives the Unit itself; the toast is shown
                                // right after the task is started.
                                new DeleteUnitTask(UnitListActivity.this).execute(units.get(position));
                                ToastUtil.showMessage(context, "删除成功");
                            }else{
                                String unitName=units.get(position).getName();
                                String title="删除"+unitName;
                                // The alert names the unit in quotes, and no delete takes place.
                                String alertContent="\""+unitName+"\""+"被商品使用,无法删除";
                                AlertDialogHelper.showAlert(context, title, alertContent);
                            }

                        break;
                }
                return true;
            }
        });
    }



    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Loader<Cursor> cursorLoader = null;

        // Unknown ids yield null.
        switch (i){
            case loaderId:
                cursorLoader = new CursorLoader(context,
                        UnitUris.getContentUri(getPackageName()),
                        null,null,null,null);
                break;
            case 2:
                cursorLoader = new CursorLoader(context,
                        SkuUris.getContentUri(getPackageName()),
                        null, null, null, null);
                break;
        }

        return cursorLoader;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case loaderId:
                // A new adapter is created instead of updating the old one, so each load resets
                // the list view.
                units= SkuDataHelper.toUnits(cursor);
                adapter=new UnitAdapter(this, this, units);
                listView.setAdapter(adapter);
                initSwipeMenu();
                // initSwipeMenu has already set this creator, so this call sets the same object
                // again.
                listView.setMenuCreator(menuCreator);
                break;
            case 2:
                products.clear();
                List<Product> productList = SkuDataHelper.toProducts(cursor);
                products.addAll(productList);
                break;
        }
    }


    /**
     * 校验商品
     */
    public boolean isUnitUnused(Unit ...unitArray) {
        // Stops at the first product whose unit uuid equals the uuid of any given unit, and empty
        // uuids never match. For example, a unit with uuid u checked against products using units
        // v and then u gives false at the second product.
        boolean unused = true;
        for (Unit unit : unitArray) {
            String itemUnitUUID = unit.getUuid();
            for(Product product:products) {
                String productUnitUUID = product.getUnitUUID();
                if (!TextUtils.isEmpty(itemUnitUUID) && !TextUtils.isEmpty(productUnitUUID) && itemUnitUUID.equals(productUnitUUID)) {
                    return false;
                }
            }
        }
        return unused;
    }


    @Override
    protected void initData() {
        super.initData();
        titleView.setText("单位");
        // Both lists must exist before the loaders start, because onLoadFinished for loader 2
        // clears products and the click handlers read units.
        units=new ArrayList<>();
        products=new ArrayList<>();
        getSupportLoaderManager().initLoader(loaderId, null, this);
        getSupportLoaderManager().initLoader(2, null, this);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_unit);
        initViews();
        initData();
        initListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The edit screen receives the clicked unit and the names of all other units, so keeping the
     * unit's own name is not flagged as a duplicate. The raw ArrayList cast holds because
     * getDuplicateNames builds an ArrayList.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        //跳转进入编辑页面
        UnitModifyActivity.start(this, units.get(position), (ArrayList)getDuplicateNames(units.get(position).getName()));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_item_add:
                // With null as the current name, no unit name equals it, so every existing name is
                // passed for checking the new unit.
                UnitModifyActivity.start(context, null,(ArrayList)getDuplicateNames(null));
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    //获取单位名称列表
    private List<String> getDuplicateNames(String currentName) {
        // Returns null only while units is null. Otherwise it returns every unit name not equal to
        // currentName, so all units sharing that name are left out; for example, names kg, box, kg
        // with currentName kg give [box].
        List<String> duplicateNames;
        if (units == null) {
            duplicateNames = null;
        } else {
            duplicateNames = new ArrayList<>();
            for (Unit unit : units) {
                if (!unit.getName().equals(currentName)) {
                    duplicateNames.add(unit.getName());
                }
            }
        }
        return duplicateNames;
    }
}
