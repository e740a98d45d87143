/*
 * Activity that lists all warehouses in a swipe-menu list. Swiping a row reveals a delete action,
 * tapping a row opens WarehouseEditActivity for that warehouse, and the add menu item opens it in
 * create mode. onCreate asks the presenter for every warehouse. showWarehouses creates the adapter
 * on the first result and only replaces its data on later results. Deletion goes through the
 * presenter by warehouse ID, and its outcome is shown as a toast by showWarehouseResult.
 */
package com.melvaren.app.ui.warehouse;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.WarehouseView;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.generated.resources.AppResources;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.ui.warehouse.adapter.WarehouseListAdapter;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Warehouse;

import java.util.List;

/**
 * 仓库列表界面
 */

public class WarehouseListActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, WarehouseView {

    private SwipeMenuListView menuListView;
    private WarehouseListAdapter adapter;
    protected IWareHousePresenter presenter;

    public static void start(Context context){
        Intent intent = new Intent(context,WarehouseListActivity.class);
        context.startActivity(intent);
    }

    /**
     * Each row's swipe menu holds a single delete item with id 0. The click handler switches on
     * that id rather than on the index, so the two must match. The width is 70dp converted to
     * pixels.
     */
    private void initSwipeMenu(){
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);
                deleteItem.setBackground(AppResources.color.primary);
                deleteItem.setWidth(DensityUtils.dp2px(mContext, 70.0F));
                deleteItem.setTitle("删除");
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitleSize(18);
                deleteItem.setId(0);
                menu.addMenuItem(deleteItem);
            }
        };
        menuListView.setMenuCreator(creator);
        menuListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                SwipeMenuItem item = menu.getMenuItem(index);
                int id = item.getId();
                switch (id){
                    case 0:
                        // The ID is passed as a decimal string, so for example warehouseID 12
                        // becomes "12".
                        Warehouse warehouse = adapter.getWarehouse(position);
                        presenter.deleteWareHouse(String.valueOf(warehouse.warehouseID));
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void showWarehouse(Warehouse warehouse) {

    }

    @Override
    public void showWarehouses(List<Warehouse> warehouses) {
        // The adapter is created here on the first query result, so it does not exist until then;
        // later results update the data in the existing adapter.
        if(adapter == null){
            adapter = new WarehouseListAdapter(mContext);
            adapter.setWarehouses(warehouses);
            menuListView.setAdapter(adapter);
        }else{
            adapter.setWarehouses(warehouses);
        }
    }

    @Override
    public void showWarehouseResult(boolean flag, String info) {
        // Shows the presenter's message for the delete as a short toast.
        ToastUtils.showShortToast(mContext,info);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        menuListView = (SwipeMenuListView) findViewById(AppResources.IdRes2.warehouse_list_slv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // The swipe menu is configured during initWidget, before any data arrives.
        mTitleTv.setText("仓库");
        initSwipeMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_ware_house_list);

        findWidget();
        initWidget();
        setListener();

        // The query runs after setListener, so the list and its handlers are ready before results
        // come back through showWarehouses.
        presenter.queryAllWareHouse();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuRes.menu_add,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the edit screen for the tapped warehouse in edit mode.
        Warehouse warehouse = adapter.getWarehouse(position);
        WarehouseEditActivity.start(mContext,warehouse);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        // The add item opens the edit screen without a warehouse, which puts it in create mode.
        if(id == AppResources.IdRes2.menu_item_add){
            WarehouseEditActivity.start(mContext);
        }else{
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void setListener() {
        super.setListener();
        menuListView.setOnItemClickListener(this);
    }
}
