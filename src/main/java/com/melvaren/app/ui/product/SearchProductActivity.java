/*
 * Lets the user filter a product list handed over by the caller and returns the tapped item as the
 * activity result. Only an int travels in the Intent: start parks the list in the static
 * pendingChooseItems map under the caller's hashCode, and initWidget removes it again. Every
 * notification from the SearchView reruns filterProducts over allItems and swaps the adapter's
 * items. The last query lives in the static keyword, so a later opening starts already filtered
 * unless the search was cancelled.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.bean.ChooseProductItem;
import com.melvaren.app.module.resource.AppResources;
import com.melvaren.app.ui.product.adapter.ChooseProductAdapter;
import com.melvaren.app.widget.SearchView;
import com.melvaren.lib.common.io.PhoneValidator;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.modcore.model.Product;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 选择商品搜索。
 */
public class SearchProductActivity extends BaseActivity {

    /**
     * 所有商品列表的key。通过key获取列表。
     */
    private final static String KEY_EXTRA_CHOOSE_ITEM_LIST = "extra_choose_item_list_key";

    /**
     * 商品类型。
     */
    private final static String KEY_EXTRA_MANIFEST_TYPE = "extra_manifest_type";

    /**
     * 搜索词。
     */
    private static String keyword = "";

    /**
     * 列表的集合。
     */
    private static HashMap<Integer, ArrayList<ChooseProductItem>> pendingChooseItems = new HashMap<>();

    /**
     * 搜索框。
     */
    private SearchView searchView;

    /**
     * 结果列表。
     */
    private ListView resultListView;

    /**
     * 商品列表。
     */
    private ArrayList<ChooseProductItem> allItems;

    /**
     * 列表适配器。
     */
    private ChooseProductAdapter adapter;

    /**
     * 启动选择商品搜索界面。
     *
     * @param activity         启动activity。
     * @param requestCode      请求码。
     * @param manifestType     商品显示的类型。
     * @param allProductToBuys 所有商品。
     */
    public static void start(Activity activity, int requestCode, int manifestType, ArrayList<ChooseProductItem> allProductToBuys) {

        // 以启动方的hashCode为key。
        int key = activity.hashCode();
        Intent intent = new Intent(activity, SearchProductActivity.class);
        intent.putExtra(KEY_EXTRA_MANIFEST_TYPE, manifestType);
        // Only the key goes into the Intent; the list object itself stays in the static map until
        // the new screen takes it.
        intent.putExtra(KEY_EXTRA_CHOOSE_ITEM_LIST, key);
        // Launching twice from the same activity before the first launch consumes its entry
        // replaces the pending list, so only the latest one is shown.
        pendingChooseItems.put(key, allProductToBuys);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 监听搜索框回调。
     */
    private SearchView.OnSearchViewClickListener searchListener = new SearchView.OnSearchViewClickListener() {

        @Override
        public void cancelSearch() {
            // Clearing the static keyword here stops the next opening from prefiltering. Leaving
            // through a selection, the back key or the cancel menu keeps the keyword.
            keyword = "";
            finish();
        }

        @Override
        public void notifySearch(String query) {
            // Stored before filtering so initWidget can restore the same query and results when
            // the screen is built again.
            keyword = query;
            ArrayList<ChooseProductItem> filtered = filterProducts(query);
            adapter.setItems(filtered);
        }
    };

    /**
     * 从商品列表中筛选出与关键字匹配的商品列表。
     *
     * @param query 关键字，可以是名称，可以是条形码，可以是商家编码，也可以是名称的首字母缩写。
     * @return 筛选后的列表。
     */
    private ArrayList<ChooseProductItem> filterProducts(String query) {
        ArrayList<ChooseProductItem> list = new ArrayList<>();

        // When PhoneValidator.isAllLetters accepts the query, it is matched against
        // getProductNamePinyinFirstWord instead of the product name. Digits or mixed text are
        // matched against the name.
        boolean choosePinyin = PhoneValidator.isAllLetters(query);

        for (ChooseProductItem item : allItems) {
            Product product = item.product;

            String key = choosePinyin ? item.getProductNamePinyinFirstWord() : product.getName();

            // Barcode and merchant code are checked in both modes, and contains is case-sensitive.
            // An empty query matches every item, because every string contains the empty string.
            // Matches keep the order of allItems.
            if (key.contains(query) || product.getProductBarCode().contains(query)
                    || product.getProductMerchantCode().contains(query)) {
                list.add(item);
            }
        }

        return list;
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        searchView = (SearchView) findViewById(AppResources.IdRes2.search_product_search_view);
        resultListView = (ListView) findViewById(AppResources.IdRes2.choose_product_search_result_lv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        // The cancel menu item replaces the up arrow as the way out.
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(false);
        }

        searchView.applyTheme();
        searchView.setHint(AppResources.StringRes.hint_search_product);

        Intent intent = getIntent();
        int manifestType = intent.getIntExtra(KEY_EXTRA_MANIFEST_TYPE, 0);
        int chooseListKey = intent.getIntExtra(KEY_EXTRA_CHOOSE_ITEM_LIST, 0);

        // remove consumes the parked list so the static map no longer holds it. An entry already
        // consumed is the list the screen kept through a configuration change; a missing key
        // without one, as the default 0, falls back to an empty list.
        allItems = pendingChooseItems.remove(chooseListKey);
        if (allItems == null) {
            allItems = (ArrayList<ChooseProductItem>) getLastCustomNonConfigurationInstance();
        }
        if (allItems == null) {
            allItems = new ArrayList<>();
        }

        ArrayList<ChooseProductItem> list = allItems;
        // A keyword left from a previous search prefilters the first list and is echoed into the
        // search box.
        if (StringUtils.isNotEmpty(keyword)) {
            list = filterProducts(keyword);
            searchView.setText(keyword);
        }

        // manifestType is passed to the adapter unchanged and is 0 when the extra is absent.
        adapter = new ChooseProductAdapter(this, manifestType, list);

        resultListView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_search_product);

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return allItems;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuRes.menu_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasHandled = false;

        // Cancel behaves like the back key rather than returning a product, and it leaves the
        // stored keyword untouched.
        if (item.getItemId() == AppResources.IdRes2.menu_item_cancel) {
            onBackPressed();
            hasHandled = true;
        } else {
            hasHandled = super.onOptionsItemSelected(item);
        }

        return hasHandled;
    }

    @Override
    protected void setListener() {
        super.setListener();

        searchView.setOnSearchViewClickListener(searchListener);

        resultListView.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes the adapter's current, possibly filtered list, not allItems.
            ChooseProductItem item = adapter.getChooseItem(position);

            Intent intent = new Intent();
            // The chosen item goes back under this key; the caller reads it in onActivityResult
            // for the request code it passed to start.
            intent.putExtra("extra_key_search_product", item);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
    }
}
