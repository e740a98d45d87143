/*
 * Lets the user choose which SKU values a product has, grouped by SKU type, and returns the final
 * choice to the activity that started it. The product and its current values arrive through the
 * intent from start(). Loader 1 reads all SKU types, and loadSkuValues then queries each type's
 * values. Only the types that already have initial values are shown at first, with those values
 * pre-selected. The add button opens a wheel for adding other types. Taps toggle entries in
 * selectedSkuValues. Save diffs that map against the initial values, writes inserts and deletes to
 * the product-SKU-value provider, and returns the flattened selection with RESULT_OK.
 */
package com.melvaren.app.jinchuhuo.ui.product;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.widget.OnCompleteClickedListener;
import com.melvaren.app.jinchuhuo.widget.SkuViewGroup;
import com.melvaren.app.jinchuhuo.widget.TouchFeedbackListener;
import com.melvaren.app.jinchuhuo.widget.WheelSelectView;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.provider.ProductSkuValueContract;
import com.melvaren.lib.modservice.provider.SkuTypeContract;
import com.melvaren.lib.modservice.provider.SkuValueContract;
import com.melvaren.lib.modservice.util.CursorParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新增商品规格
 */
public class ProductAddSkuActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, OnCompleteClickedListener {
    /**
     * 持有对象
     */
    Product product;
    /**
     * Filled only through addSelectedValue and removeSelectedValue, either by pre-selection in
     * createSkuTypeView or by taps; flattened on save to build both the diff and the result extra.
     */
    Map<String, List<SKUValue>> selectedSkuValues; //保存用户选取的规格

    /*控件*/
    private View addSkuButton;
    /**
     * Holds one inflated section per SKU type, added in onLoadFinished and onItemSelected.
     */
    private LinearLayout skuContainer;
    /**
     * Lists type names in the same order as skuTypes, so a wheel position maps straight to an
     * index in skuTypes.
     */
    private WheelSelectView skuWheelSelect;

    /*辅助*/
    /**
     * 从本地加载的SKU类型
     */
    private List<SKUType> skuTypes;
    /**
     * 从本地加载的SKU属性值
     */
    private Map<String, List<SKUValue>> loadedSkuValues;
    /**
     * 初始显示的属性值
     */
    private Map<String, List<SKUValue>> initialSkuValues;
    /**
     * 新增的属性值
     */
    private List<SKUValue> addedSkuValues;
    /**
     * 删除的属性值
     */
    private List<SKUValue> removedSkuValues;
    /**
     * 已显示的类型UUID
     */
    private List<String> displayedTypeUuids;

    /**
     * Also serves as the loader owner through the LoaderCallbacks methods below; loader id 1 is
     * the only id used.
     */
    @Override
    protected String getPageName() {
        return "ProductAddSkuActivity";
    }

    @Override
    protected void findViews() {
        super.findViews();
        addSkuButton = findViewById(R.id.activity_product_add_sku_add);
        skuContainer = (LinearLayout) findViewById(R.id.activity_product_add_sku_container);
        skuWheelSelect = (WheelSelectView) findViewById(R.id.activity_product_add_sku_ws);
    }


    @Override
    protected void initData() {
        super.initData();
        initFields();
        // initFields must run first, because onLoadFinished reads initialSkuValues and
        // loadedSkuValues.
        getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        addSkuButton.setOnClickListener(this);
        skuWheelSelect.setOnCompleteClickedListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_product_add_sku_add:
                // The names are built from skuTypes at click time; before loader 1 finishes,
                // skuTypes is the empty list from initFields, so the wheel gets no items.
                skuWheelSelect.show();
                skuWheelSelect.setItems("类型", getSkuTypeNames(skuTypes));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_add_sku);
        findViews();
        initData();
        setListeners();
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
                //保存
                computeSkuChanges();
                saveSkuChanges();
                Intent intent = getIntent();
                // The cast holds because flattenSkuValues always returns an ArrayList. The result
                // goes into the launching intent under the same key start() used for input.
                intent.putParcelableArrayListExtra("extra_key_sku_value", (ArrayList<SKUValue>) flattenSkuValues(selectedSkuValues));
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Non-private so code outside this class can drop a value. List.remove uses equals and removes
     * only the first match. Nothing happens if the type UUID has no entry.
     */
    final void removeSelectedValue(String skuTypeUUID, SKUValue skuValue) {
        if (selectedSkuValues.containsKey(skuTypeUUID)) {
            List<SKUValue> selectedValues = selectedSkuValues.get(skuTypeUUID);
            selectedValues.remove(skuValue);
        }
    }


    /**
     * 将列表中的属性值分组统计，按{@link SKUValue#getSkuTypeUUID()}分组。
     *
     * @param skuValues 属性值列表
     */
    private Map<String, List<SKUValue>> groupByTypeUuid(List<SKUValue> skuValues) {
        // The input list must not be null. Values keep their input order within each type's list.
        // Example: [a(T1), b(T2), c(T1)] becomes {T1:[a,c], T2:[b]}.
        Map<String, List<SKUValue>> resultMap = new HashMap<>();
        for (SKUValue skuValue : skuValues) {
            String skuTypeUUID = skuValue.getSkuTypeUUID();
            if (resultMap.containsKey(skuTypeUUID)) {
                resultMap.get(skuTypeUUID).add(skuValue);
            } else {
                List<SKUValue> tempValues = new ArrayList<>();
                tempValues.add(skuValue);
                resultMap.put(skuTypeUUID, tempValues);
            }
        }
        return resultMap;
    }


    /**
     * 加载每个SKU类型下的所有属性值
     */
    private void loadSkuValues() {
        ContentResolver contentResolver = getContentResolver();
        for (SKUType skuType : skuTypes) {
            // The value URI for a type is the provider's type prefix with the type UUID appended.
            // One synchronous query runs per type.
            Uri uri = Uri.parse(SkuValueContract.getTypeUriPrefix(getPackageName()) + skuType.getSkuTypeUUID());
            Cursor c = contentResolver.query(uri, null, null, null, null);
            List<SKUValue> skuValues = CursorParser.parseSkuValues(c);
            for (SKUValue skuValue : skuValues) {
                // Each value is stamped with its type UUID and name. onLoadFinished reads the
                // header name from these, and the tap listener reads the type UUID from them.
                skuValue.setSkuTypeUUID(skuType.getSkuTypeUUID());
                skuValue.setSkuType(skuType.getSkuTypeName());
            }
            // Stored even when the list is empty. onLoadFinished skips empty lists, and
            // onItemSelected shows a header-only section for them.
            loadedSkuValues.put(skuType.getSkuTypeUUID(), skuValues);

            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * ui显示的选定的属性一定是来源于本地库中获取得到的，所以可以这样计算。
     */
    private void computeSkuChanges() {
        // Values are matched by value UUID, not object identity. Example: initial {A,B} and
        // selected {B,C} give added [C], unchanged [B] and removed [A].
        List<SKUValue> unchangedSkuValues = new ArrayList<>();

        List<SKUValue> currentSelectedSkuValues = flattenSkuValues(selectedSkuValues);
        //获取增加和不变的属性值
        List<SKUValue> initSkuValues = flattenSkuValues(initialSkuValues);
        for (SKUValue currentSelected : currentSelectedSkuValues) {
            boolean isAdded = true;
            for (SKUValue initSkuValue : initSkuValues) {
                if (currentSelected.getSkuValueUUID().equals(initSkuValue.getSkuValueUUID())) {
                    // Guards against counting an initial value twice when several selected entries
                    // share its UUID.
                    if (!unchangedSkuValues.contains(initSkuValue)) {
                        unchangedSkuValues.add(initSkuValue);
                    }
                    isAdded = false;
                }
            }
            if (isAdded) {
                addedSkuValues.add(currentSelected);
            }
        }
        //获取删除
        for (SKUValue initSkuValue : initSkuValues) {
            boolean isRemoved = true;
            for (SKUValue skuValuesIncludedByCurrentLoadedSKUType : unchangedSkuValues) {
                if (skuValuesIncludedByCurrentLoadedSKUType.getSkuValueUUID().equals(initSkuValue.getSkuValueUUID())) {
                    isRemoved = false;
                }
            }
            if (isRemoved) {
                removedSkuValues.add(initSkuValue);
            }
        }
    }

    /**
     * Each added value becomes one insert row pairing product.getSkuUUID() with the value UUID.
     * Each removed value becomes one delete, matched on the same pair through selection arguments.
     */
    private void saveSkuChanges() {
        //增加规格属性值
        ContentValues values = new ContentValues();
        ContentResolver contentResolver = getContentResolver();
        for (SKUValue added : addedSkuValues) {
            values.put("productSKUUUID", product.getSkuUUID());
            values.put("skuValueUUID", added.getSkuValueUUID());
            Uri uri = ProductSkuValueContract.getContentUri(getPackageName());
            contentResolver.insert(uri, values);
        }

        //删除规格属性值
        for (SKUValue removed : removedSkuValues) {
            values.put("productSKUUUID", product.getSkuUUID());
            values.put("skuValueUUID", removed.getSkuValueUUID());
            Uri uri = ProductSkuValueContract.getContentUri(getPackageName());
            contentResolver.delete(uri, "productSKUUUID = ? AND skuValueUUID = ? ", new String[]{product.getSkuUUID(), removed.getSkuValueUUID()});
        }
    }

    /**
     * 将Map集合中属性值列表依次展开为一个列表集合
     *
     * @param selectedSkuValues 选定的SKU值
     * @return 展开后的列表
     */
    private List<SKUValue> flattenSkuValues(Map<String, List<SKUValue>> selectedSkuValues) {
        // The order across types follows HashMap key iteration, so it is unspecified. Within a
        // type, the list order is kept.
        List<SKUValue> resultList = new ArrayList<>();
        for (String key : selectedSkuValues.keySet()) {
            resultList.addAll(selectedSkuValues.get(key));
        }

        return resultList;
    }

    /**
     * Creates the per-type list on first use. Duplicates are not checked, so toggling only works
     * because a view's selected state gates the add.
     */
    private void addSelectedValue(String skuTypeUUID, SKUValue skuValue) {
        if (selectedSkuValues.containsKey(skuTypeUUID)) {
            List<SKUValue> selectedValues = selectedSkuValues.get(skuTypeUUID);
            selectedValues.add(skuValue);
        } else {
            List<SKUValue> selectedValues = new ArrayList<>();
            selectedValues.add(skuValue);
            selectedSkuValues.put(skuTypeUUID, selectedValues);
        }
    }

    private String[] getSkuTypeNames(List<SKUType> skuTypes) {
        // Index i here matches index i in skuTypes, which onItemSelected relies on when it turns a
        // wheel position back into a type.
        String[] skuTypeNames = new String[skuTypes.size()];
        for (int i = 0; i < skuTypes.size(); i++) {
            skuTypeNames[i] = skuTypes.get(i).getSkuTypeName();
        }
        return skuTypeNames;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            // Any other id returns a null loader.
            case 1: //获取所有的SKU类型
                Uri uri = SkuTypeContract.getContentUri(getPackageName());
                loader = new CursorLoader(context, uri, null, null, null, null);
                break;
            default:
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 1:
                // The types are kept so the add-button wheel and onItemSelected can use them
                // later.
                skuTypes = CursorParser.parseSkuTypes(data);
                loadSkuValues();
                // Only types present in the initial values get a section here. The type UUID and
                // name come from the first loaded value, since loadSkuValues stamped both onto it.
                for (String str : initialSkuValues.keySet()) {
                    if (loadedSkuValues.containsKey(str) && loadedSkuValues.get(str).size() > 0) {
                        View skuTypeView = createSkuTypeView(loadedSkuValues.get(str).get(0).getSkuTypeUUID(),
                                loadedSkuValues.get(str).get(0).getSkuType(),//获取Sku Type
                                loadedSkuValues.get(str),
                                initialSkuValues.get(str));
                        skuContainer.addView(skuTypeView);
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

    /**
     * @param skuTypeUUID       sku类型UUID
     * @param skuValuesSelected 已选择的属性值
     * @param skuValues         某一SKU类型下的属性值
     * @param skuTypeName       sku类型名称
     */
    private View createSkuTypeView(String skuTypeUUID, String skuTypeName, final List<SKUValue> skuValues, List<SKUValue> skuValuesSelected) {
        // Builds one type section: a header with the type name, then one toggleable text view per
        // value. The type UUID is recorded in displayedTypeUuids even when there are no values, so
        // the wheel cannot add the same type twice.
        LayoutInflater inflater = LayoutInflater.from(this);
        View rootView = inflater.inflate(R.layout.item_product_sku, skuContainer, false);
        // This local SkuViewGroup hides the skuContainer field, so values added below go into this
        // section, not into the outer container.
        final SkuViewGroup skuContainer = (SkuViewGroup) rootView.findViewById(R.id.item_product_sku_vg);
        View addView = rootView.findViewById(R.id.item_product_sku_add);
        addView.setOnTouchListener(new TouchFeedbackListener());
        addView.setVisibility(View.GONE);
        TextView headerTv = (TextView) rootView.findViewById(R.id.item_product_sku_header);
        headerTv.setText(skuTypeName);
        displayedTypeUuids.add(skuTypeUUID);
        if (skuValues == null || skuValues.size() == 0) {
            return rootView;
        } else {
            LayoutInflater inflater1 = LayoutInflater.from(this);
            //add sku value
            for (int i = 0, len = skuValues.size(); i < len; i++) {
                final SKUValue value = skuValues.get(i);
                TextView skuValueView = (TextView) inflater1.inflate(R.layout.item_product_sku_tv_gray_and_red, skuContainer, false);
                skuValueView.setText(value.getSkuValue());
                skuContainer.addView(skuValueView);
                //处理默认选定
                if (skuValuesSelected != null)
                    for (SKUValue valueSelected : skuValuesSelected) {
                        // Pre-selection compares display text, not UUIDs, and records the loaded
                        // value rather than the initial one. The loaded value carries the type
                        // UUID and name set in loadSkuValues.
                        if (valueSelected.getSkuValue().equals(value.getSkuValue())) {
                            skuValueView.setSelected(true);
                            addSelectedValue(value.getSkuTypeUUID(), value);
                        }
                    }

                //sku点击事件
                skuValueView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setSelected(!v.isSelected());
                        // skuValues is non-empty in this branch, so index 0 is always present.
                        String skuTypeUUID = skuValues.get(0).getSkuTypeUUID();
                        if (v.isSelected()) {
                            addSelectedValue(skuTypeUUID, value);
                        } else {
                            // When the product has no UUID, deselection only updates the local
                            // map. Otherwise the tapped view and value are handed to
                            // RemoveSkuValueTask, and the map is not changed here.
                            if (TextUtils.isEmpty(product.getUuid())) {
                                removeSelectedValue(skuTypeUUID, value);
                            } else {
                                new RemoveSkuValueTask(ProductAddSkuActivity.this, v, skuTypeUUID, value).execute();
                            }
                        }
                    }
                });

            }
        }
        return rootView;
    }

    @Override
    public void onItemSelected(int position, String resultItem) {
        // Rejects positions outside skuTypes, such as -1 or any position while skuTypes is still
        // empty.
        if (position < 0 || position >= skuTypes.size()) {
            return;
        }
        SKUType skuType = skuTypes.get(position);
        if (!displayedTypeUuids.contains(skuType.getSkuTypeUUID())) {
            List<SKUValue> skuValues = loadedSkuValues.get(skuType.getSkuTypeUUID());
            // Passes no selected values, so a newly added section starts with nothing selected. A
            // type with no loaded values gets a null list and shows only its header.
            skuContainer.addView(createSkuTypeView(skuType.getSkuTypeUUID(), skuType.getSkuTypeName(), skuValues, null));
        }
    }

    private void initFields() {
        product = getIntent().getParcelableExtra("extra_key_product");
        // Groups the incoming values by type UUID, so onLoadFinished knows which sections to show
        // and the save diff has a baseline.
        initialSkuValues = groupByTypeUuid(getIntent().<SKUValue>getParcelableArrayListExtra("extra_key_sku_value"));
        loadedSkuValues = new HashMap<>();
        skuTypes = new ArrayList<>();
        selectedSkuValues = new HashMap<>();
        addedSkuValues = new ArrayList<>();
        removedSkuValues = new ArrayList<>();
        displayedTypeUuids = new ArrayList<>();
    }

    /**
     * 本地SKU属性值列表
     *
     * @param context  上下文对象
     * @param skuValue 所有的SKU属性值。其中包含着 {@link SKUValue#getSkuType()}、 {@link SKUValue#getSkuTypeUUID()}值
     */
    public static void start(Activity context, int requestCode, Product product, ArrayList<SKUValue> skuValue) {
        // The list should carry the type UUID and type name on each value, because groupByTypeUuid
        // keys on the type UUID.
        Intent intent = new Intent(context, ProductAddSkuActivity.class);
        intent.putExtra("extra_key_product", product);
        intent.putExtra("extra_key_sku_value", skuValue);
        context.startActivityForResult(intent, requestCode);
    }
}
