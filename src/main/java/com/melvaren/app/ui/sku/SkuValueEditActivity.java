/*
 * Edits the list of values that belong to one SKU type, which is passed in the intent. Loader 0
 * queries that type's values and turns each row into an SKUValue held in skuValues. Only after
 * that load does it attach the footer and the adapter. The footer appends blank values, a swipe
 * action deletes a value from the provider at once, and the save menu rejects duplicate texts
 * before inserting new values and updating known ones.
 */
package com.melvaren.app.ui.sku;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.util.DialogUtil;
import com.melvaren.app.util.DisplayUtil;
import com.melvaren.app.util.ToastUtil;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.provider.SkuValueContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 规格值编辑activity
 */
public class SkuValueEditActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * 主要是为实现滑动删除属性, 类似item可以滑动删除
     */
    private SwipeMenuListView listView;
    /**
     * Inflated against listView in findWidget and clicked to add a blank value; setupList adds it
     * as the list footer.
     */
    private View footerView;

    /**
     * Read from the intent; its type UUID and name drive the query, the title, the loaded values
     * and every new value.
     */
    SKUType skuType;

    /**
     * Backing data for the list: loaded values in query order, followed by values added from the
     * footer. Swipe deletion removes entries by position.
     */
    ArrayList<SKUValue> skuValues;
    /**
     * UUIDs whose values saveValues updates rather than inserts.
     */
    Set<String> savedUUIDs;

    SkuValueAdapter adapter;
    private SwipeMenuCreator menuCreator;

    /**
     * 启动activity
     *
     * @param context context
     * @param skuType 规格类型
     */
    public static void start(Context context, SKUType skuType) {
        // Launched without a request code, so no result comes back; changes reach other screens
        // only through the provider.
        Intent starter = new Intent(context, SkuValueEditActivity.class);
        starter.putExtra("extra_value_sku_type", skuType);
        context.startActivity(starter);
    }

    private void initData() {
        skuType = getIntent().getParcelableExtra("extra_value_sku_type");
        savedUUIDs = new HashSet<>();
        skuValues = new ArrayList<>();
    }

    private void showSkuTypeName() {
        titleView.setText(skuType.getSkuTypeName());
    }

    private void setupList() {
        setupListListeners();
        // 自定义footerView
        // ListView要在 setAdapter之前addFooterView
        listView.addFooterView(footerView);
        // Created only after the load finishes, so the adapter's first draw already has the loaded
        // values; later changes to skuValues are pushed with notifyDataSetChanged.
        adapter = new SkuValueAdapter(this, context);
        listView.setAdapter(adapter);
    }

    private void setupListListeners() {
        // step 1. create a MenuCreator
        menuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                // set item background
                deleteItem.setBackground(R.color.primary);
                // set item width
                deleteItem.setWidth(DisplayUtil.dpToPx(context, 70));
                // set item title
                deleteItem.setTitle("删除");
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // set item title fontsize
                deleteItem.setTitleSize(18);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        listView.setMenuCreator(menuCreator);

        // step 2. 处理点击操作
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // 先从数据库中删除
                SKUValue skuValue = skuValues.get(position);
                String skuValueUUID = skuValue.getSkuValueUUID();
                // A value without a UUID was never stored, so it is only dropped from the list.
                if (!TextUtils.isEmpty(skuValueUUID)) {
                    ContentResolver cr = getContentResolver();
                    // 删除sku
                    Uri uri = Uri.parse(SkuValueContract.getItemUri(getPackageName()) + skuValueUUID);
                    int result = cr.delete(uri, null, null);
                    // -1003: 规格值被商品使用
                    if (result == -1003) {
                        // 弹出提示
                        String title = "删除" + skuType.getSkuTypeName();
                        String message = "\"" + skuValue.getSkuValue() + "\"被商品使用,无法删除";
                        DialogUtil.showMessage(context, title, message);
                        // On that code the list is left as it was; any other result lets the row
                        // be removed below.
                        return false;
                    }
                }
                // 然后继续移除
                skuValues.remove(position);
                adapter.notifyDataSetChanged();
                return false;
            }
        });
    }

    /**
     * Compares every pair by text, so ["Red", "Blue", "Red"] returns true at i = 0, j = 2. Two new
     * blank rows also count as equal and block the save until one is filled in or removed.
     */
    private boolean hasDuplicateValues() {
        if (skuValues != null) {
            int size = skuValues.size();
            for (int i = 0; i < size; i++) {
                for (int j = i + 1; j < size; j++) {
                    if (skuValues.get(i) != null && skuValues.get(i).getSkuValue().equals(skuValues.get(j).getSkuValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 保存规格值，本质上是插入或者更新
     */
    private void saveValues() {
        ContentValues contentValues = new ContentValues();
        ContentResolver cr = getContentResolver();
        Uri uri = SkuValueContract.getContentUri(getPackageName());
        for (SKUValue value : skuValues) {
            String skuValueUUID = value.getSkuValueUUID();
            // A new value is inserted with only its text and type UUID, and empty strings for
            // valueUUID and type. Blank new rows are skipped.
            if (TextUtils.isEmpty(skuValueUUID) && !TextUtils.isEmpty(value.getSkuValue())) {
                contentValues.clear();
                contentValues.put("value", value.getSkuValue());
                contentValues.put("valueUUID", "");
                contentValues.put("type", "");
                contentValues.put("typeUUID", skuType.getSkuTypeUUID());
                cr.insert(uri, contentValues);
            } else if (savedUUIDs.contains(skuValueUUID)) {
                contentValues.clear();
                contentValues.put("value", value.getSkuValue());
                contentValues.put("valueUUID", value.getSkuValueUUID());
                contentValues.put("type", value.getSkuType());
                contentValues.put("typeUUID", value.getSkuTypeUUID());
                cr.update(uri, contentValues, null, null);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        switch (id) {
            case 0:
                // Appends the type UUID to the type-filter URI, so only this type's values come
                // back.
                Uri uri = Uri.parse(SkuValueContract.getTypeFilterUri(context.getPackageName()).toString() + skuType.getSkuTypeUUID());
                loader = new CursorLoader(context, uri, null, null, null, null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0:
                // A null or empty cursor still reaches setupList, so the list and its footer
                // appear even when the type has no values.
                if (data != null && data.getCount() > 0) {
                    // 拿到查询结果
                    int skuValueUUIDIdx = data.getColumnIndex("valueUUID");
                    int skuValueIdx = data.getColumnIndex("value");
                    data.moveToPosition(-1);
                    while (data.moveToNext()) {
                        SKUValue skuValue = new SKUValue();
                        // Type fields come from skuType rather than the cursor; each row supplies
                        // only the value UUID and the text.
                        skuValue.setSkuTypeUUID(skuType.getSkuTypeUUID());
                        skuValue.setSkuValueUUID(data.getString(skuValueUUIDIdx));
                        savedUUIDs.add(skuValue.getSkuValueUUID());
                        skuValue.setSkuType(skuType.getSkuTypeName());
                        skuValue.setSkuValue(data.getString(skuValueIdx));
                        skuValues.add(skuValue);
                    }
                }
                setupList();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    protected String getPageName() {
        return "SkuValueEditActivity";
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        listView = (SwipeMenuListView) findViewById(R.id.sku_list_lv);
        footerView = LayoutInflater.from(this).inflate(R.layout.activity_edit_sku_footer, listView, false);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        initData();
        showSkuTypeName();
        // Loader id 0 matches the case handled in onCreateLoader and onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void setListener() {
        super.setListener();

        footerView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_sku_add_property:
                // A blank value with this type's UUID and no value UUID, so saveValues inserts it
                // once text has been entered.
                skuValues.add(new SKUValue(skuType.getSkuTypeUUID(), ""));
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_sku);

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_save, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_item_save:
                // Duplicates stop the save and keep the screen open; otherwise the values are
                // written and the activity closes.
                if (hasDuplicateValues()) {
                    ToastUtil.show(this, "输入有重复的属性，请修改后再保存！");
                } else {
                    saveValues();
                    finish();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
