/*
 * Shows SKU values grouped by SKU type in one list and their combinations in a second list, both
 * fed from the same grouping. A caller starts it for a result, passing a list of SKU values.
 * onCreate looks up the two lists, then initWidget reads the values back, groups them by type uuid
 * and hands that one map to both adapters. The finish menu item returns RESULT_OK with no data. An
 * add click coming from the type adapter closes the screen without setting a result.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.module.res.R;
import com.melvaren.app.ui.product.adapter.SkuChooseAdapter;
import com.melvaren.app.ui.product.adapter.SkuCombinationAdapter;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件描述：  制定规格详情
 */

public class SkuChooseDetailActivity extends BaseActivity implements SkuChooseAdapter.OnAddClickListener {
    private RecyclerView typeRecyclerView;
    private RecyclerView combinationRecyclerView;

    /**
     * Copies into an ArrayList because putParcelableArrayListExtra accepts only that type; the
     * caller's list itself is not changed.
     */
    public static void start(Activity activity, int requestCode, List<SKUValue> skuValues) {
        Intent intent = new Intent(activity, SkuChooseDetailActivity.class);

        ArrayList<SKUValue> skuValueArrayList = new ArrayList<>();
        skuValueArrayList.addAll(skuValues);
        intent.putParcelableArrayListExtra("extra.skuValue", skuValueArrayList);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sku_choose_detail);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        typeRecyclerView = (RecyclerView) findViewById(R.id.type_sku_rv);
        combinationRecyclerView = (RecyclerView) findViewById(R.id.combination_sku_rv);
    }

    /**
     * 根据不同的规格类型对规格值进行分组
     */
    private Map<String, List<SKUValue>> groupBySkuType(List<SKUValue> list) {

        // Keys follow HashMap order, not input order, while values keep their input order within
        // each type. For example, values A1, B1, A2 with types A and B give A mapped to [A1, A2]
        // and B mapped to [B1].
        Map<String, List<SKUValue>> map = new HashMap<>();
        for (SKUValue value : list) {
            String skuTypeUUID = value.getSkuTypeUUID();
            List<SKUValue> valueList;
            if (map.containsKey(skuTypeUUID)) {
                valueList = map.get(skuTypeUUID);
            } else {
                valueList = new ArrayList<>();
            }
            valueList.add(value);
            // Putting back an existing list stores the same list again; only a newly created list
            // actually needs this put.
            map.put(skuTypeUUID, valueList);
        }
        return map;
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("规格选择");

        Intent intent = getIntent();
        // Reads back the list under the key that start wrote.
        List<SKUValue> skuValues = intent.getParcelableArrayListExtra("extra.skuValue");
        Map<String, List<SKUValue>> skuTypeListMap = groupBySkuType(skuValues);

        float marginLeft = getResources().getDimension(R.dimen.activity_horizontal_margin);
        HorizontalDividerItemDecoration lineDecoration = new HorizontalDividerItemDecoration.Builder(mContext)
                .drawable(R.drawable.divider_horizontal_shape)
                .margin((int) marginLeft, 0)
                .build();
        // The same decoration instance is attached to both lists.
        typeRecyclerView.addItemDecoration(lineDecoration);
        combinationRecyclerView.addItemDecoration(lineDecoration);

        // Each RecyclerView gets its own layout manager, since one layout manager can only be
        // attached to a single RecyclerView.
        LinearLayoutManager typeLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager
                .VERTICAL, false);
        LinearLayoutManager comLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager
                .VERTICAL, false);

        typeRecyclerView.setLayoutManager(typeLayoutManager);
        combinationRecyclerView.setLayoutManager(comLayoutManager);

        SkuChooseAdapter typeAdapter = new SkuChooseAdapter(mContext, skuTypeListMap, this);
        typeRecyclerView.setAdapter(typeAdapter);

        // The combination list is built from the same grouped map as the type list.
        SkuCombinationAdapter combinationAdapter = new SkuCombinationAdapter(mContext, skuTypeListMap);
        combinationRecyclerView.setAdapter(combinationAdapter);
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.menu_item_finished) {
            // The result carries no intent data, so the caller only learns that the user
            // confirmed.
            setResult(Activity.RESULT_OK);
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Called from SkuChooseAdapter when its add action is used. Finishing without setResult gives
     * the caller RESULT_CANCELED.
     */
    @Override
    public void onAddClick() {
        finish();
    }
}
