/*
 * Edits the values that belong to one SKU type passed in the intent. onCreate binds the views,
 * reads the type and registers loader 0, whose CursorLoader queries values by the type UUID.
 * onLoadFinished copies each row into skuValues and only then builds the list and its adapter. The
 * footer adds blank rows, and a swipe delete removes a row once the provider allows it. The save
 * menu item rejects duplicate texts and otherwise calls saveValues, which inserts new values and
 * updates known ones. The swipe handler indexes skuValues by row position and saveValues walks it,
 * so it must stay in row order.
 */
package com.melvaren.app.jinchuhuo.ui.sku;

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
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.base.BaseActivity;
import com.melvaren.app.jinchuhuo.common.util.DensityUtils;
import com.melvaren.app.jinchuhuo.common.util.ToastUtil;
import com.melvaren.app.jinchuhuo.helper.AlertDialogHelper;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.provider.ProviderUris;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 功能：商品规格修改(添加/修改)
 */
public class SkuValueEditActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Read from the intent in loadIntentData. It supplies the title, the query UUID and the
     * typeUUID for new rows, so it must be set before anything else in initData runs.
     */
    SKUType skuType;
    /**
     * 规格条目
     */
    ArrayList<SKUValue> skuValues;
    /**
     * Created empty in loadIntentData; saveValues sends an update only for values whose UUID is in
     * this set.
     */
    Set<String> existingUuids;
    private SwipeMenuListView listView;
    private SwipeMenuCreator menuCreator;
    SkuValueAdapter adapter;
    private View footerView;

    public static void start(Context context, SKUType skuType) {
        Intent intent = new Intent(context, SkuValueEditActivity.class);
        intent.putExtra("extra_value_sku_type", skuType);
        context.startActivity(intent);
    }

    /**
     * 获取传递过来的数据
     */
    private void loadIntentData() {
        // The key must match the one used in start, or skuType is null and setTitleFromType fails.
        skuType = getIntent().getParcelableExtra("extra_value_sku_type");
        existingUuids = new HashSet<>();
        skuValues = new ArrayList<>();
    }

    /**
     * 设置Title
     */
    private void setTitleFromType() {
        titleView.setText(skuType.getSkuTypeName());
    }

    /**
     * 初始化list
     */
    private void initList() {
        // Called from onLoadFinished, after skuValues is filled. The footer is added before
        // setAdapter, which older ListView versions require.
        initMenu();
        listView.addFooterView(footerView);
        adapter = new SkuValueAdapter(this,activity);
        listView.setAdapter(adapter);
    }

    /**
     * 设置menu
     */
    private void initMenu() {
        menuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(activity);
                deleteItem.setBackground(R.color.primary);
                deleteItem.setWidth(DensityUtils.dpToPx(activity, 70));
                deleteItem.setTitle("删除");
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitleSize(18);

                // set item
                menu.addMenuItem(deleteItem);
            }
        };

        listView.setMenuCreator(menuCreator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // position indexes skuValues directly, so the adapter's rows must be in the same
                // order as the list.
                final SKUValue skuValue = skuValues.get(position);
                String skuValueUUID = skuValue.getSkuValueUUID();
                // A row without a UUID exists only in memory and is dropped without touching the
                // provider. A stored value is deleted at once, not when the user saves.
                if (!TextUtils.isEmpty(skuValueUUID)) {
                    Uri uri = Uri.parse(ProviderUris.getDeleteUri(getPackageName()) + skuValueUUID);
                    //被商品关联的规格值不可删除
                    int result = getContentResolver().delete(uri, null, null);
                    // -1003 means the value is still in use: a tip dialog names it, the handler
                    // returns early, and the row stays in skuValues.
                    if (result == -1003) {//规格值已被商品关联
                        String title = "删除" + skuType.getSkuTypeName();
                        String message = "\"" + skuValue.getSkuValue() + "\"被商品使用,无法删除";
                        AlertDialogHelper.showTipDialog(activity, title, message);
                        return false;
                    }
                }
                skuValues.remove(position);
                adapter.notifyDataSetChanged();
                return false;
            }
        });
    }

    /**
     * 判断是否有重复的规格值
     */
    private boolean hasDuplicateValues() {
        // Compares every pair once. Example: ["S","M","S"] matches at i=0, j=2 and returns true.
        // Two blank rows added from the footer also count as duplicates, because "" equals "".
        if (skuValues != null) {
            int count = skuValues.size();
            for (int i = 0; i < count; i++) {
                for (int j = i + 1; j < count; j++) {
                    if (skuValues.get(i) != null && skuValues.get(i).getSkuValue().equals(skuValues.get(j).getSkuValue())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 保存修改
     */
    private void saveValues() {
        // One ContentValues is reused and cleared for each row, so keys from a previous row never
        // carry into the next write.
        ContentValues values = new ContentValues();
        ContentResolver contentResolver = getContentResolver();
        Uri uri = ProviderUris.getContentUri(getPackageName());
        for (SKUValue skuValue : skuValues) {
            String skuValueUUID = skuValue.getSkuValueUUID();
            // New rows have no UUID. They are inserted with the parent type's UUID only when their
            // text is non-empty, so blank rows are skipped.
            if (TextUtils.isEmpty(skuValueUUID) && !TextUtils.isEmpty(skuValue.getSkuValue())) {
                values.clear();
                values.put("value", skuValue.getSkuValue());
                values.put("valueUUID", "");
                values.put("type", "");
                values.put("typeUUID", skuType.getSkuTypeUUID());

                contentResolver.insert(uri, values);
            } else if (existingUuids.contains(skuValueUUID)) {
                values.clear();
                values.put("value", skuValue.getSkuValue());
                values.put("valueUUID", skuValue.getSkuValueUUID());
                values.put("type", skuValue.getSkuType());
                values.put("typeUUID", skuValue.getSkuTypeUUID());

                contentResolver.update(uri, values, null, null);
            }
        }
    }

    /**
     * 创造cursorLoader
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            // The type UUID is appended directly to the query-by-type URI string.
            Uri uri = Uri.parse(ProviderUris.getQueryByTypeUri(activity.getPackageName()).toString() + skuType.getSkuTypeUUID());
            return new CursorLoader(activity, uri, null, null, null, null);

        }
        return null;
    }

    /**
     * cursorLoader创造完成
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0:
                // A null or empty cursor skips the copy but still reaches initList, so the list
                // shows only the footer.
                if (data != null && data.getCount() > 0) {
                    //商品对应的规格数据
                    int indexUUID = data.getColumnIndex("valueUUID");
                    int indexValue = data.getColumnIndex("value");

                    data.moveToPosition(-1);
                    while (data.moveToNext()) {
                        SKUValue item = new SKUValue();
                        // Only the valueUUID and value columns are read, so each item takes its
                        // type UUID and name from skuType.
                        item.setSkuTypeUUID(skuType.getSkuTypeUUID());
                        String uuid = data.getString(indexUUID);
                        existingUuids.add(uuid);
                        item.setSkuValueUUID(uuid);
                        item.setSkuType(skuType.getSkuTypeName());
                        String value = data.getString(indexValue);
                        item.setSkuValue(value);
                        skuValues.add(item);
                    }
                }
                initList();
                break;
            default:
                break;
        }
    }

    /**
     * 销毁Cursor Loader
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * 获取模块名称
     */
    @Override
    protected String getPageName() {
        return "SkuValueEditActivity";
    }

    /**
     * 绑定控件
     */
    @Override
    protected void bindViews() {
        super.bindViews();
        listView = (SwipeMenuListView) findViewById(R.id.sku_list_lv);
        // The footer is inflated against listView without being attached, so its layout params fit
        // the list. initList attaches it later.
        footerView = LayoutInflater.from(this).inflate(R.layout.activity_edit_sku_footer, listView, false);
    }

    /**
     * 加载数据
     */
    @Override
    protected void initData() {
        super.initData();
        loadIntentData();
        setTitleFromType();
        // Id 0 must match the id handled in onCreateLoader and onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * 设置监听
     */
    @Override
    protected void setListeners() {
        super.setListeners();
        // footerView is created in bindViews, so this must run after it.
        footerView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_sku_add_property: //添加属性
                // The new row has no UUID yet, so it is stored only if saveValues finds non-empty
                // text in it.
                skuValues.add(new SKUValue(skuType.getSkuTypeUUID(),""));
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sku);
        // The order matters: bindViews creates the list and footer, initData reads the type and
        // starts loading, and setListeners needs the footer.
        bindViews();
        initData();
        setListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_save:
                // If duplicates are found, the screen stays open with a toast. Otherwise the
                // values are written and the activity finishes.
                if (hasDuplicateValues()) {
                    ToastUtil.showText(this,"输入有重复的属性，请修改后再保存！");
                } else {
                    saveValues();
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
