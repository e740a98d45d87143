/*
 * Lets the user choose which SKU values a product carries, then hands that choice back to the
 * caller. It compares the choice with the values it arrived with and writes the difference to the
 * product-SKU table. The caller's values come in through start and are grouped by type UUID. The
 * type loader then fetches every type and each type's values, and draws one tag row for each type
 * that already had saved values. Taps on tags update currentSelection through selectValue and
 * deselectValue, and the wheel adds rows for further types. Saving runs computeChanges before
 * persistChanges, because persistChanges reads only the added and removed lists that
 * computeChanges fills.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.widget.OnWheelSelectListener;
import com.melvaren.app.widget.PressEffectTouchListener;
import com.melvaren.app.widget.TypeViewGroup;
import com.melvaren.app.widget.WheelSelectView;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.provider.ProductSkuContract;
import com.melvaren.lib.modservice.provider.SkuTypeContract;
import com.melvaren.lib.modservice.provider.SkuValueContract;
import com.melvaren.lib.modservice.util.CursorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductAddSkuActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, OnWheelSelectListener {

    private View addButton;

    private LinearLayout skuContainer;

    /**
     * Lists type names in the same order as skuTypes, so a picked index maps straight back to an
     * SKUType.
     */
    private WheelSelectView wheelSelectView;

    /**
     * 当前商品, 存在uuid说明正在编辑商品, 否则添加商品
     */
    Product product;

    /**
     * key:skuTypeUUID, value: sku
     */
    private Map<String, List<SKUValue>> allValuesByType;

    /**
     * key:skuTypeUUID, value: sku
     */
    private Map<String, List<SKUValue>> savedValuesByType;

    /**
     * key:skuTypeUUID, value: sku
     */
    Map<String, List<SKUValue>> currentSelection;

    /**
     * Filled by computeChanges with selected values whose value UUID matches no saved value;
     * persistChanges inserts a product link for each.
     */
    private List<SKUValue> addedSkuValues;
    /**
     * Filled by computeChanges with saved values that are no longer selected; persistChanges
     * deletes their links.
     */
    private List<SKUValue> removedSkuValues;

    /**
     * Replaced on each type load; its order sets both the wheel entries and the index that
     * onWheelSelected receives.
     */
    private List<SKUType> skuTypes;
    /**
     * Type UUIDs that already have a row on screen, added by createSkuTypeView so the wheel cannot
     * add the same type twice.
     */
    private List<String> shownTypeUUIDs;

    /**
     * The result comes back to the launching activity under requestCode, with the same extra key
     * now holding the selected values.
     */
    public static void start(Activity context, int requestCode, Product product, ArrayList<SKUValue> skuValues) {
        Intent intent = new Intent(context, ProductAddSkuActivity.class);
        intent.putExtra("extra_key_product", product);
        intent.putExtra("extra_key_sku_value", skuValues);
        context.startActivityForResult(intent, requestCode);
    }

    private void initData() {
        Intent intent = getIntent();
        product = intent.getParcelableExtra("extra_key_product");
        // Groups the incoming values so a type's previously linked values can be looked up by type
        // UUID; these form the baseline that computeChanges compares against.
        savedValuesByType = groupByTypeUUID(intent.<SKUValue>getParcelableArrayListExtra("extra_key_sku_value"));
        allValuesByType = new HashMap<>();
        skuTypes = new ArrayList<>();
        currentSelection = new HashMap<>();
        addedSkuValues = new ArrayList<>();
        removedSkuValues = new ArrayList<>();
        shownTypeUUIDs = new ArrayList<>();
    }

    @Override
    protected String getPageName() {
        return "ProductAddSkuActivity";
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        addButton = findViewById(R.id.activity_product_add_sku_add);
        skuContainer = (LinearLayout) findViewById(R.id.activity_product_add_sku_container);
        wheelSelectView = (WheelSelectView) findViewById(R.id.activity_product_add_sku_ws);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        setTitleText("添加商品规格");
        initData();
        // Loader id 1 is the one onCreateLoader builds and onDestroy tears down; its callback
        // draws the initial rows.
        getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    protected void setListener() {
        super.setListener();

        addButton.setOnClickListener(this);
        wheelSelectView.setOnWheelSelectListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_product_add_sku_add: {
                wheelSelectView.show();
                // Names come from skuTypes at tap time, so the wheel offers an empty list until
                // the type load has finished.
                wheelSelectView.setData("类型", toTypeNames(skuTypes));
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_add_sku);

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
    protected void onDestroy() {
        getSupportLoaderManager().destroyLoader(1);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_save: {

                // 算出改变的属性
                computeChanges();
                // 并保存到数据库
                persistChanges();
                // 并返回结果
                Intent intent = getIntent();
                // Reuses the launching intent as the result, so it still carries the product
                // extra; the value list replaces the one passed in, and its order follows HashMap
                // iteration over type UUIDs.
                intent.putParcelableArrayListExtra("extra_key_sku_value", (ArrayList<? extends Parcelable>) flattenValues(currentSelection));
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one row: a header with the type name, and a tag for each value. Tags whose text
     * matches a selected value start selected and are recorded in currentSelection. It marks
     * typeUUID as shown even when values is null or empty, and in that case returns the header
     * alone.
     */
    private View createSkuTypeView(final String typeUUID, String skuType, final List<SKUValue> values, List<SKUValue> selectedValues) {
        final View skuView = LayoutInflater.from(this).inflate(R.layout.item_product_sku, skuContainer, false);

        // 绘制标签
        final TypeViewGroup typeVg = (TypeViewGroup) skuView.findViewById(R.id.item_product_sku_vg);

        // 设置“+”按钮样式
        final View addSkuButton = skuView.findViewById(R.id.item_product_sku_add);
        addSkuButton.setOnTouchListener(new PressEffectTouchListener());
        // Hidden, so on this screen values can only be chosen, not created.
        addSkuButton.setVisibility(View.GONE);

        // 设置“规格”
        final TextView skuHeader = (TextView) skuView.findViewById(R.id.item_product_sku_header);
        skuHeader.setText(skuType);

        shownTypeUUIDs.add(typeUUID);

        if (values == null || values.size() == 0) {
            return skuView;
        }

        // 创建属性标签
        LayoutInflater inflater = LayoutInflater.from(this);
        int len = values.size();
        for (int i = 0; i < len; i++) {
            final SKUValue value = values.get(i);
            TextView skuValueTv = (TextView) inflater.inflate(R.layout.item_product_sku_tv_gray_and_red, typeVg, false);
            skuValueTv.setText(value.getSkuValue());
            typeVg.addView(skuValueTv);
            if (selectedValues != null) {
                for (SKUValue selectedValue : selectedValues) {
                    // Matching is by display text, not UUID, so the loaded value object goes into
                    // currentSelection rather than the saved one. A repeated text in
                    // selectedValues records the value twice.
                    if (selectedValue.getSkuValue().equals(value.getSkuValue())) {
                        skuValueTv.setSelected(true);
                        selectValue(value.getSkuTypeUUID(), value);
                    }
                }
            }

            skuValueTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setSelected(!view.isSelected());
                    // values is non-empty here because the early return handles the empty case,
                    // and every value in it shares the one type UUID stamped by loadSkuValues.
                    String typeUUID = values.get(0).getSkuTypeUUID();
                    if (view.isSelected()) {// 添加规格值
                        selectValue(typeUUID, value);
                    } else {
                        // 商品uuid不为空时, 交由后台任务处理
                        if (TextUtils.isEmpty(product.getUuid())) {
                            deselectValue(typeUUID, value);
                        } else {
                            new RemoveSkuValueTask(ProductAddSkuActivity.this, view, typeUUID, value).execute();
                        }
                    }
                }
            });
        }

        return skuView;
    }

    final void deselectValue(String typeUUID, SKUValue value) {
        // An absent type is ignored; for a present type, List.remove drops the first element equal
        // to value under SKUValue's equals.
        if (currentSelection.containsKey(typeUUID)) {
            List<SKUValue> currentValues = currentSelection.get(typeUUID);
            currentValues.remove(value);
        }
    }

    private void selectValue(String typeUUID, SKUValue value) {
        // Creates the list on first use of a type; nothing checks for duplicates, so a value
        // already present is added again.
        if (currentSelection.containsKey(typeUUID)) {
            currentSelection.get(typeUUID).add(value);
        } else {
            List<SKUValue> currentValues = new ArrayList<>();
            currentValues.add(value);
            currentSelection.put(typeUUID, currentValues);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        switch (id) {
            case 1:
                // Queries every SKU type with no filter or sort order, so skuTypes follows
                // whatever order the provider returns.
                Uri uri = SkuTypeContract.getContentUri(getPackageName());
                loader = new CursorLoader(context, uri, null, null, null, null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 1:
                skuTypes = CursorUtil.toSkuTypes(data);
                // Must run after skuTypes is set, since it iterates skuTypes to fill
                // allValuesByType; the loop below reads both.
                loadSkuValues();
                // Only types the product already had saved values for get a row here, and a saved
                // type with no values left in the store is skipped. Row content comes from the
                // loaded values; savedValuesByType only supplies the preselection.
                for (String typeUUID : savedValuesByType.keySet()) {
                    if (allValuesByType.containsKey(typeUUID)
                            && allValuesByType.get(typeUUID).size() > 0) {
                        skuContainer.addView(createSkuTypeView(
                                allValuesByType.get(typeUUID).get(0).getSkuTypeUUID(),
                                allValuesByType.get(typeUUID).get(0).getSkuType(),
                                allValuesByType.get(typeUUID),
                                savedValuesByType.get(typeUUID)));
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onWheelSelected(int which, String text) {
        // Ignores any index outside skuTypes.
        if (which >= 0 && which < skuTypes.size()) {
            SKUType skuType = skuTypes.get(which);
            if (!shownTypeUUIDs.contains(skuType.getSkuTypeUUID())) {
                // May be null if the type has no entry, which createSkuTypeView turns into a
                // header-only row.
                List<SKUValue> values = allValuesByType.get(skuType.getSkuTypeUUID());
                skuContainer.addView(createSkuTypeView(skuType.getSkuTypeUUID(), skuType.getSkuTypeName(), values, null));
            }
        }
    }

    private void loadSkuValues() {
        ContentResolver cr = getContentResolver();
        for (SKUType skuType : skuTypes) {
            // Builds the per-type URI by appending the type UUID to the type-filter URI, giving
            // one query per type.
            Uri uri = Uri.parse(SkuValueContract.getTypeFilterUri(getPackageName()) + skuType.getSkuTypeUUID());
            Cursor cursor = cr.query(uri, null, null, null, null);
            List<SKUValue> values = CursorUtil.toSkuValues(cursor);
            for (SKUValue value : values) {
                // Stamps each value with its type UUID and name, which createSkuTypeView and the
                // tag click handler rely on for grouping.
                value.setSkuTypeUUID(skuType.getSkuTypeUUID());
                value.setSkuType(skuType.getSkuTypeName());
            }
            allValuesByType.put(skuType.getSkuTypeUUID(), values);
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    private String[] toTypeNames(List<SKUType> skuTypes) {
        String[] types = new String[skuTypes.size()];
        for (int i = 0; i < skuTypes.size(); i++) {
            SKUType skuType = skuTypes.get(i);
            types[i] = skuType.getSkuTypeName();
        }
        return types;
    }

    /**
     * Buckets values by getSkuTypeUUID and keeps their order: [red(colour), S(size), blue(colour)]
     * yields colour→[red, blue] and size→[S].
     */
    private Map<String, List<SKUValue>> groupByTypeUUID(List<SKUValue> values) {
        Map<String, List<SKUValue>> map = new HashMap<>();
        for (SKUValue value : values) {
            String typeUUID = value.getSkuTypeUUID();
            if (map.containsKey(typeUUID)) {
                map.get(typeUUID).add(value);
            } else {
                List<SKUValue> currentValues = new ArrayList<>();
                currentValues.add(value);
                map.put(typeUUID, currentValues);
            }
        }
        return map;
    }

    /**
     * Concatenates the lists type after type, in the map's iteration order.
     */
    private List<SKUValue> flattenValues(Map<String, List<SKUValue>> map) {
        List<SKUValue> values = new ArrayList<>();
        for (String typeUUID : map.keySet()) {
            values.addAll(map.get(typeUUID));
        }
        return values;
    }

    /**
     * 将新增的规格值与商品规格的关联写入数据库, 并删除被移除的规格值的关联
     */
    private void persistChanges() {
        // One ContentValues is reused; each insert overwrites both keys, so no value carries over
        // from the previous row.
        ContentValues values = new ContentValues();
        ContentResolver cr = getContentResolver();
        for (SKUValue added : addedSkuValues) {
            values.put("productSKUUUID", product.getSkuUUID());
            values.put("skuValueUUID", added.getSkuValueUUID());
            cr.insert(ProductSkuContract.getContentUri(getPackageName()), values);
        }

        for (SKUValue removed : removedSkuValues) {
            values.put("productSKUUUID", product.getSkuUUID());
            values.put("skuValueUUID", removed.getSkuValueUUID());
            // Matches both the product SKU UUID and the value UUID, so only this product's link to
            // the value is deleted.
            cr.delete(ProductSkuContract.getContentUri(getPackageName()),
                    "productSKUUUID = ? AND skuValueUUID = ? ",
                    new String[]{product.getSkuUUID(), removed.getSkuValueUUID()});
        }
    }

    /**
     * Compares by value UUID. With saved {A, B} and current {B, C}, B goes to unchangedValues, C
     * to addedSkuValues and A to removedSkuValues.
     */
    private void computeChanges() {
        List<SKUValue> unchangedValues = new ArrayList<>();

        List<SKUValue> currentValues = flattenValues(currentSelection);
        List<SKUValue> savedValues = flattenValues(savedValuesByType);
        // 对比新保存的和之前持有的规格值，得出数据库中增加的规格值
        for (SKUValue newValue : currentValues) {
            boolean newValueMatchesNothing = true;
            for (SKUValue saved : savedValues) {
                if (newValue.getSkuValueUUID().equals(saved.getSkuValueUUID())) {
                    newValueMatchesNothing = false; // 新值至少和一个持有值匹配
                    // Keeps unchangedValues free of duplicates when several current values match
                    // the same saved one.
                    if (!unchangedValues.contains(saved)) {
                        unchangedValues.add(saved);
                    }
                }
            }
            if (newValueMatchesNothing) {
                addedSkuValues.add(newValue);
            }
        }

        // 得出数据库中需要移除的规格值
        for (SKUValue s : savedValues) {
            boolean isDropped = true;
            for (SKUValue unchanged : unchangedValues) {
                // 数据库中的规格，在未改变的集合中出现则保留
                if (unchanged.getSkuValueUUID().equals(s.getSkuValueUUID())) {
                    isDropped = false;
                }
            }
            // 之前数据库已经持有的规格，如果没有在未改变的集合中出现，则认为被删除
            if (isDropped) {
                removedSkuValues.add(s);
            }
        }
    }
}
