/*
 * Lists the store's products and lets the user search, filter and delete them. Five cursor
 * loaders, ids 1 to 5, fill the product list, the used product ids, the category map, the unit
 * names and the SKU type names. onLoadFinished then starts ProductLoadTask (SKU values) or
 * SkuTypeLoadTask. The master list products feeds the adapter: the category/unit popups and the
 * SKU popup each build filteredProducts, which excludes the other filter, and the search box
 * filters products by name or pinyin. Edit mode adds checkboxes for bulk delete, and swipe gives
 * single delete. Both refuse a product found in usedProductUuids.
 */
package com.melvaren.app.ui.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.bean.ProductBean;
import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.product.adapter.ProductListAdapter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.SkuSortPopup;
import com.melvaren.app.widget.SortClassificationPopup;
import com.melvaren.lib.common.io.PhoneValidator;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own loader callback, click listener and list item listener. onCreate must run
 * initViews, initData and bindListeners in that order, because each step reads views or data that
 * the step before it set.
 */
public class ProductListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * 分类对应表 ｛uuid：name｝
     */
    private LinkedHashMap<String, String> categoryNames;
    /**
     * 单位名称列表
     */
    private List<String> unitNames;
    /**
     * 被出入货使用了的商品的uuid列表
     */
    Set<String> usedProductUuids;
    /**
     * 商品数据，包含商品bean和是否被选中。
     */
    List<ProductBean> products;

    /**
     * The SKU set handed to the SKU popup. initData makes it an empty SkuBean, and while
     * SkuBean.isEmpty reports it empty the SKU filter button only shows a toast.
     */
    SkuBean skuFilter;

    /**
     * The last SKU picked in the popup. It is kept in a field so it can still be applied when the
     * pick has to wait for ProductLoadTask.
     */
    SkuBean selectedSku;
    /**
     * 按分类、单位或规格筛选后可显示的商品列表
     */
    List<ProductBean> filteredProducts;
    /**
     * "全部" means no filter. filterByCategoryAndUnit compares against it with equals, and
     * applySkuFilter writes it back into both fields.
     */
    String unitFilter = "全部";
    String categoryFilter = "全部";

    /**
     * 不能删除的商品名称
     */
    private String blockedProductName;
    /**
     * 全选按钮是否可点击变成取消全选
     */
    private boolean selectAllPending = true;
    /**
     * 为true时点击菜单进入编辑模式（显示商品前的复选框）
     */
    private boolean editMode = true;
    /**
     * Built by LoadingDialogHelper.showLoadingDialog on first need and then reused with show().
     * onDestroy dismisses it so no showing window outlives the activity.
     */
    Dialog loadingDialog;
    /**
     * Set when the SKU filter button is tapped while skuTypeLoadTask is still running, instead of
     * opening the popup at once.
     */
    boolean skuLoadPending = false;
    /**
     * Set when a SKU is picked while productLoadTask is running. The pick waits in selectedSku
     * instead of being applied at once.
     */
    boolean skuApplyPending = false;

    View sortSkuView;
    SkuSortPopup skuPopup;
    View sortUnitView;
    private SortClassificationPopup unitPopup;
    View sortCategoryView;
    private SortClassificationPopup categoryPopup;
    SwipeMenuListView productListView;
    private RelativeLayout bottomEditLayout;
    private TextView selectedCountView;
    private TextView selectAllView;
    private TextView deleteView;
    private RelativeLayout bottomAddLayout;
    private TextView countView;
    private ImageButton addButton;
    private View sortContainer;
    private View searchContainer;
    private View queryView;
    private EditText searchEdit;
    private View searchDeleteView;
    private View searchCancelView;
    /**
     * Created once by the first product load, and its data list is swapped by setData.
     * setAllSelected, the delete button and updateSelectedCount all act on getData(), so they
     * cover only the rows currently shown.
     */
    ProductListAdapter productAdapter;
    private SwipeMenuCreator swipeMenuCreator;

    /**
     * Stays null until loader 5 delivers its cursor, and is replaced each time that loader
     * delivers.
     */
    private SkuTypeLoadTask skuTypeLoadTask;
    /**
     * Recreated and started on every product load (loader 1). The SKU popup checks whether it is
     * still running before it applies a choice.
     */
    ProductLoadTask productLoadTask;


    /**
     * Live search: each edit filters the full product list, ignoring any category, unit or SKU
     * filter. Clearing the text shows every product.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every character change, including the setText("") calls made by the clear
            // and cancel buttons, so those calls also reset the adapter to products.
            String nameCondition = s.toString();
            if (TextUtils.isEmpty(nameCondition)) {
                productAdapter.setProducts(products);
            } else {
                List<ProductBean> filtered = filterByName(nameCondition);
                productAdapter.setProducts(filtered);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 搜索商品列表并过滤
     */
    private List<ProductBean> filterByName(String chars) {
        // Always returns a new list, even when nothing matches. When PhoneValidator.isLetters accepts
        // the text, it is matched as a substring of each product's pinyin; any other text is
        // matched against the product name. For example, typing "ap" keeps a product whose pinyin
        // contains "ap". Products with an empty pinyin or name are skipped, not matched.
        List<ProductBean> list = new ArrayList<>();
        if (PhoneValidator.isLetters(chars)) {
            for (ProductBean info : products) {
                String searchPinyin = info.getProductNamePinyinFirstWords();
                if (TextUtils.isEmpty(searchPinyin)) {
                    continue;
                }

                if (searchPinyin.contains(chars)) {
                    list.add(info);
                }
            }
        } else {
            for (ProductBean info : products) {
                String searchName = info.product.getName();
                if (TextUtils.isEmpty(searchName)) {
                    continue;
                }

                if (searchName.contains(chars)) {
                    list.add(info);
                }
            }
        }
        return list;
    }

    /**
     * 对列表中的数据按照规格进行过滤
     */
    private List<ProductBean> filterBySku(SkuBean skuBean) {
        // Products without a SKU are always left out. The rest are kept when their SkuBean.matches
        // the chosen SKU.
        List<ProductBean> list = new ArrayList<>();
        for (ProductBean info : products) {
            SkuBean sku = info.productSkuBean;
            if (sku == null) {
                continue;
            }
            if (sku.containAtLeastOneCombo(skuBean)) {
                list.add(info);
            }
        }
        return list;
    }

    /**
     * 按分类和单位过滤
     */
    private List<ProductBean> filterByCategoryAndUnit(String filterCategory, String filterUnit) {
        // When the category is "全部" the result is the products list itself, not a copy. The
        // category step looks up each product's category uuid in categoryNames and compares names,
        // so an unknown uuid gives null and the product is dropped. The unit step then narrows
        // that result by exact unit string. For example, category "全部" with unit "kg" returns a
        // new list holding only the products whose unit equals "kg".
        List<ProductBean> list;
        //分类为全部时包含全部商品
        if ("全部".equals(filterCategory)) {
            list = products;
        } else {
            list = new ArrayList<>();
            for (ProductBean info : products) {
                String categoryUUID = info.product.getCategoryUUID();
                String categoryName = categoryNames.get(categoryUUID);
                if (!TextUtils.isEmpty(categoryName)) {
                    if (categoryName.equals(filterCategory)) {
                        list.add(info);
                    }
                }
            }
        }
        //单位筛选
        if (!"全部".equals(filterUnit)) {
            List<ProductBean> filtered = new ArrayList<>();
            for (ProductBean info : list) {
                String unit = info.product.getUnit();
                if (!TextUtils.isEmpty(unit)) {
                    if (unit.equals(filterUnit)) {
                        filtered.add(info);
                    }
                }
            }
            list = filtered;
        }
        return list;
    }

    /**
     * 设置数量显示
     */
    private void setCount(int count) {
        // Shows the total number of loaded products, not the number left after filtering.
        countView.setText(count + "种商品");
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ProductListActivity.class);
        context.startActivity(intent);
    }

    protected String getPageName() {
        return "ProductListActivity";
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        productListView = (SwipeMenuListView) findViewById(R.id.product_list_lv);
        bottomEditLayout = (RelativeLayout) findViewById(R.id.bottom_edit_rl);
        selectedCountView = (TextView) findViewById(R.id.bottom_select_count_tv);
        selectAllView = (TextView) findViewById(R.id.bottom_select_all_tv);
        deleteView = (TextView) findViewById(R.id.bottom_delete_tv);
        bottomAddLayout = (RelativeLayout) findViewById(R.id.bottom_add_rl);
        countView = (TextView) findViewById(R.id.bottom_count_tv);
        addButton = (ImageButton) findViewById(R.id.bottom_add_ib);
        sortContainer = findViewById(R.id.product_list_sort_container);
        sortCategoryView = findViewById(R.id.product_list_sort_category_ll);
        sortUnitView = findViewById(R.id.product_list_sort_unit_ll);
        sortSkuView = findViewById(R.id.product_list_sort_sku_ll);
        searchContainer = findViewById(R.id.product_list_search_container);
        queryView = findViewById(R.id.product_list_query_iv);
        searchEdit = (EditText) findViewById(R.id.common_search_et);
        searchDeleteView = findViewById(R.id.common_search_delete_iv);
        searchCancelView = findViewById(R.id.common_search_cancel_tv);
    }

    @Override
    protected void initWidget() {
        // Needs the title and searchEdit, so it runs after findWidget.
        super.initWidget();
        setTitle("商品");
        searchEdit.setHint(R.string.hint_search_product_pinyin);

        // Reuses the lists if they already exist and empties them, so later loads start from a
        // clean state.
        if (products == null) {
            products = new ArrayList<>();
        }
        products.clear();

        if (usedProductUuids == null) {
            usedProductUuids = new HashSet<>();
        }
        usedProductUuids.clear();

        skuFilter = new SkuBean();

        // The ids 1 to 5 passed here are the ones that onCreateLoader and onLoadFinished switch
        // on. An id without a case there gets no loader.
        getSupportLoaderManager().initLoader(1, null, this);
        getSupportLoaderManager().initLoader(2, null, this);
        getSupportLoaderManager().initLoader(3, null, this);
        getSupportLoaderManager().initLoader(4, null, this);
        getSupportLoaderManager().initLoader(5, null, this);//商品的多规格数据
    }

    @Override
    protected void setListener() {
        // Must run after findWidget; every view bound here is assumed to be non-null.
        super.setListener();
        productListView.setOnItemClickListener(this);
        selectAllView.setOnClickListener(this);
        addButton.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        sortCategoryView.setOnClickListener(this);
        sortUnitView.setOnClickListener(this);
        sortSkuView.setOnClickListener(this);
        queryView.setOnClickListener(this);
        searchEdit.addTextChangedListener(searchWatcher);
        searchDeleteView.setOnClickListener(this);
        searchCancelView.setOnClickListener(this);
    }

    /**
     * 设置全选或者全不选
     */
    private void setAllSelected(boolean allSelected) {
        // The label shows the action the next tap will do: after selecting all it reads "取消全选",
        // otherwise "全选".
        if (allSelected) {
            selectAllView.setText("取消全选");
        } else {
            selectAllView.setText("全选");
        }
        // Only the rows in the adapter's current data change, so products hidden by a filter or
        // search keep their selection.
        for (ProductBean info : productAdapter.getAllProducts()) {
            info.isChecked = allSelected;
        }
        productAdapter.notifyDataSetInvalidated();//通知数据已失效
        updateSelectedCount();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The delete, filter and search cases each rely on the loaders
        // having already run.
        switch (v.getId()) {
            case R.id.bottom_select_all_tv:
                // selectAllPending toggles on each tap, so taps alternate between selecting and
                // clearing every shown row.
                if (selectAllPending) {
                    setAllSelected(true);
                    selectAllPending = false;
                } else {
                    setAllSelected(false);
                    selectAllPending = true;
                }
                break;
            case R.id.bottom_delete_tv:
                //删除选中的商品
                int count = 0;
                boolean canDelete = true;
                // The first selected product that has stock records stops the scan, and canDelete
                // sets blockedProductName. Because canDelete then stays false, nothing is deleted:
                // the delete is all or nothing.
                for (ProductBean product : productAdapter.getAllProducts()) {
                    if (product.isChecked) {
                        count++;
                        canDelete = canDelete(product);
                        if (!canDelete) {
                            break;
                        }
                    }
                }
                if (canDelete) {
                    // Starts one ProductDeleteTask per selected row. The success toast appears as
                    // soon as the tasks are started, not after they finish.
                    for (ProductBean info : productAdapter.getAllProducts()) {
                        if (info.isChecked) {

                            new ProductDeleteTask(ProductListActivity.this).execute(info);
                        }
                    }
                    // count is zero only when no row was selected, so the toast asks the user to
                    // select first.
                    if (count != 0) {
                        ToastUtils.showShortToast(mContext, "删除成功");
                    } else {
                        ToastUtils.showShortToast(mContext, "请先选择商品,再进行删除");
                    }

                } else {
                    showCannotDeleteTip();
                }
                break;
            case R.id.bottom_add_ib:
                ProductEditActivity.start(mContext, null);
                break;

            case R.id.product_list_sort_category_ll:
                sortCategoryView.setSelected(true);
                showCategoryPopup();
                break;
            case R.id.product_list_sort_unit_ll:
                sortUnitView.setSelected(true);
                showUnitPopup();
                break;
            case R.id.product_list_sort_sku_ll:
                // With no SKU data the button shows a tip and returns before it is marked
                // selected.
                if (SkuBean.isEmpty(skuFilter)) {
                    ToastUtils.showShortToastById(ProductListActivity.this, R.string.tip_no_sku);
                    return;
                }
                sortSkuView.setSelected(true);
                // While skuTypeLoadTask is running, the popup is not shown; the request is
                // recorded in skuLoadPending and a loading dialog is displayed. This reads
                // skuTypeLoadTask without a null check, so it expects loader 5 to have finished.
                if (skuTypeLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    skuLoadPending = true;
                    if (loadingDialog == null) {
                        loadingDialog = LoadingDialogHelper.showLoadingDialog(ProductListActivity.this);
                    } else {
                        loadingDialog.show();
                    }
                } else {
                    showSkuPopup();
                }
                break;
            case R.id.product_list_query_iv:
                // Opening search hides the filter bar and shows all products, so search always
                // starts from the full list.
                searchContainer.setVisibility(View.VISIBLE);
                sortContainer.setVisibility(View.GONE);
                productAdapter.setProducts(products);
                break;
            case R.id.common_search_delete_iv:
                searchEdit.setText("");
                break;
            case R.id.common_search_cancel_tv:
                // Clearing the text first makes the watcher reset the list to products. Only then
                // are the filtered rows restored, so the filter result wins.
                searchEdit.setText("");
                searchContainer.setVisibility(View.GONE);
                sortContainer.setVisibility(View.VISIBLE);
                //重新显示带有分类/单位/规格过滤的数据（unit*category*sku）
                if (filteredProducts == null) {
                    filteredProducts = products;
                }
                productAdapter.setProducts(filteredProducts);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_product);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // cancel(false) only marks the tasks as cancelled and does not interrupt them. This stops
        // their results from being used after the activity is gone.
        if (skuTypeLoadTask != null && skuTypeLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
            skuTypeLoadTask.cancel(false);
        }
        if (productLoadTask != null && productLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
            productLoadTask.cancel(false);
        }
        if (loadingDialog != null && loadingDialog.isShowing())
        	loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's checkbox visibility decides the action: a visible checkbox means edit mode, so
        // the tap toggles selection; otherwise it opens the product editor for that product.
        // Category title rows of the adapter carry no product.
        if (!(productAdapter.getItem(position) instanceof ProductBean)) {
            return;
        }
        ProductBean product = (ProductBean) productAdapter.getItem(position);
        if (((CheckBox) view.findViewById(R.id.product_select_cb)).getVisibility() == View.VISIBLE) {
            product.isChecked = !product.isChecked;
            productAdapter.notifyDataSetInvalidated();//通知数据已失效
            updateSelectedCount();
        } else {
            ProductEditActivity.start(ProductListActivity.this, product.product);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_item_edit:
                // editMode is true while not editing; it means the next tap enters edit mode. It
                // is flipped here, while the adapter gets the opposite value.
                if (editMode) {
                    item.setTitle(getString(R.string.cancel));
                    editMode = false;
                    //编辑模式：默认不选中,底部栏显示全选 删除按钮
                    productAdapter.setEditMode(true);
                    bottomEditLayout.setVisibility(View.VISIBLE);
                    bottomAddLayout.setVisibility(View.GONE);
                } else {
                    item.setTitle(getString(R.string.edit));
                    editMode = true;
                    productAdapter.setEditMode(false);
                    bottomEditLayout.setVisibility(View.GONE);
                    bottomAddLayout.setVisibility(View.VISIBLE);
                }
                //不管是编辑模式中还是结束编辑，都重置选择
                for (ProductBean bean : products) {
                    bean.isChecked = false;
                }
                selectAllPending = true;
                selectAllView.setText("全选");//全不选状态下全选按钮可点击
                productAdapter.notifyDataSetInvalidated();//通知数据已失效
                updateSelectedCount();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * 显示分类列表
     */
    private void showCategoryPopup() {
        // Built once. Its items are a snapshot of categoryNames values taken at first open, so
        // "全部" comes first because of the LinkedHashMap order. A later category reload does not
        // change the popup.
        if (categoryPopup == null) {
            categoryPopup = new SortClassificationPopup(this);
            List<String> categories = new ArrayList<>(categoryNames.values());
            categoryPopup.setClassifications(categories);
            categoryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    sortCategoryView.setSelected(false);
                }
            });
            categoryPopup.setOnSelectListener(new SortClassificationPopup.OnClassificationSelectListener() {
                @Override
                public void onClassificationSelected(int position, String content) {
                    //分类和规格筛选二者间存在依赖，互斥
                    if (skuPopup != null) {
                        skuPopup.clearSelection();
                    }
                    categoryFilter = content;
                    filteredProducts = filterByCategoryAndUnit(categoryFilter, unitFilter);
                    productAdapter.setProducts(filteredProducts);
                }
            });
        }

        categoryPopup.show(sortContainer);
    }

    /**
     * 显示单位列表
     */
    private void showUnitPopup() {
        // Built once with the unitNames list; "全部" is its first entry, so picking it removes the
        // unit filter.
        if (unitPopup == null) {
            unitPopup = new SortClassificationPopup(this);

            unitPopup.setClassifications(unitNames);

            unitPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    sortUnitView.setSelected(false);
                }
            });
            unitPopup.setOnSelectListener(new SortClassificationPopup.OnClassificationSelectListener() {
                @Override
                public void onClassificationSelected(int position, String content) {
                    //分类和规格筛选二者间存在依赖，互斥
                    if (skuPopup != null) {
                        skuPopup.clearSelection();
                    }
                    unitFilter = content;
                    filteredProducts = filterByCategoryAndUnit(categoryFilter, unitFilter);
                    productAdapter.setProducts(filteredProducts);
                }
            });
        }
        unitPopup.show(sortContainer);
    }

    final void showSkuPopup() {
        // Built once and bound to skuFilter. A pick is applied at once unless productLoadTask is
        // still running; in that case it is held in selectedSku with skuApplyPending set and the
        // loading dialog shown.
        if (skuPopup == null) {
            skuPopup = new SkuSortPopup(this);
            skuPopup.setSkuBean(skuFilter);
            skuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    sortSkuView.setSelected(false);
                }
            });
            skuPopup.setOnSkuSelectListener(new SkuSortPopup.OnSkuSelectListener() {

                @Override
                public void onSkuSelected(SkuBean skuBean) {
                    selectedSku = skuBean;
                    if (productLoadTask != null && productLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
                        if (loadingDialog == null) {
                            loadingDialog = LoadingDialogHelper.showLoadingDialog(ProductListActivity.this);
                        } else {
                            loadingDialog.show();
                        }
                        skuApplyPending = true;
                    } else {
                        applySkuFilter(selectedSku);
                    }
                }
            });
        }
        skuPopup.show(sortContainer);
    }

    void applySkuFilter(SkuBean selectedSku) {
        //规格筛选后显示全部分类和全部单位的数据
        categoryFilter = "全部";
        unitFilter = "全部";
        if (categoryPopup != null) {
            categoryPopup.clearSelection();
        }
        if (unitPopup != null) {
            unitPopup.clearSelection();
        }


        // An empty SKU means all products, using the same list and not a copy. Otherwise a new
        // filtered list is built.
        if (SkuBean.isEmpty(selectedSku)) {
            filteredProducts = products;
        } else {
            filteredProducts = filterBySku(selectedSku);
        }
        productAdapter.setProducts(filteredProducts);
    }

    private void initSwipeMenu() {
        // Called after every product load, so a new creator is built each time and set on the list
        // view. Each swipe shows a single delete item labelled "删除".
        swipeMenuCreator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);
                deleteItem.setBackground(R.color.primary);
                deleteItem.setWidth(DensityUtils.dpToPx(mContext, 70.0F));
                deleteItem.setTitle("删除");
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitleSize(18);
                deleteItem.setId(0);
                menu.addMenuItem(deleteItem);
            }
        };

        productListView.setMenuCreator(swipeMenuCreator);
        productListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Case 0 deletes the product in the swiped row after the same stock-record check
                // used by the bulk delete.
                switch (menu.getMenuItem(index).getId()) {
                    case 0:
                        ProductBean item = (ProductBean) productAdapter.getItem(position);
                        if (canDelete(item)) {
                            new ProductDeleteTask(ProductListActivity.this).execute(item);
                            ToastUtils.showShortToast(mContext, "删除成功");
                        } else {
                            showCannotDeleteTip();
                        }
                        productListView.smoothCloseMenu();
                        break;

                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * 判断是否可以删除
     */
    public boolean canDelete(ProductBean... items) {
        // Checks the items in order and returns false at the first one whose uuid is in
        // usedProductUuids, recording its name for showCannotDeleteTip. No items returns true. The
        // result depends on loader 2 having filled the set.
        for (ProductBean item : items) {
            String uuid = item.product.getUuid();
            if (usedProductUuids.contains(uuid)) {
                blockedProductName = item.product.getName();
                return false;
            }
        }
        return true;
    }

    public void showCannotDeleteTip() {
        // Uses the name from the latest failed canDelete call, so it must be called after
        // canDelete returns false.
        DialogUtils.showAlertDialog(mContext, "", "\"" + blockedProductName + "\" 有进出货记录,不能删除");
    }

    /**
     * 更新选中计数
     */
    final void updateSelectedCount() {
        // Counts selected rows in the adapter's current data only, matching what the bottom bar
        // can act on.
        int count = 0;
        for (ProductBean info : productAdapter.getAllProducts()) {
            if (info.isChecked) count++;

        }
        selectedCountView.setText("已选中" + count + "种");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each id maps to one content provider URI: products, used products, categories, units and
        // product SKU details. An id without a case returns null.
        CursorLoader loader = null;
        switch (id) {
            case 1:
                loader = new CursorLoader(mContext, ProviderContracts.Products.getProductsUri(getPackageName()), null, null, null, null);
                break;
            case 2:
                Uri uri = ProviderContracts.Products.getUsedUri(getPackageName());
                loader = new CursorLoader(mContext, uri, null, null, null, null);
                break;
            case 3:
                loader = new CursorLoader(mContext, ProviderContracts.Categories.getCategoriesUri(getPackageName()), null, null, null, null);
                break;
            case 4:
                loader = new CursorLoader(mContext, ProviderContracts.Units.getUnitsUri(getPackageName()), null, null, null, null);
                break;
            case 5:
                loader = new CursorLoader(mContext, ProviderContracts.SkuTypes.getSkuTypesUri(getPackageName()), null, null, null, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Loads finish independently, so each case fills only its own structure, and filters may
        // run before all of them are ready.
        switch (loader.getId()) {
            case 1:
                // products is cleared and refilled in place. The adapter and filteredProducts may
                // hold this same list, so they see the new rows without being reassigned.
                if (products.size() != 0) {
                    products.clear();
                }
                for (Product info : CursorModelParser.parseProducts(data)) {
                    ProductBean product = new ProductBean(info, false);
                    products.add(product);
                }
                // The edit mode is read before the adapter is touched and set again afterwards, so
                // a reload during editing keeps the checkboxes.
                boolean editMode = productAdapter != null ? productAdapter.getEditMode() : false;
                if (productAdapter == null) {
                    productAdapter = new ProductListAdapter(ProductListActivity.this, new LinkedHashMap<String, List<ProductBean>>());
                    if (categoryNames != null) {
                        productAdapter.setCategoryNames(categoryNames);
                    }
                    productListView.setAdapter(productAdapter);
                }
                // The adapter groups the rows by category, so it is handed the reloaded list.
                productAdapter.setProducts(products);
                productAdapter.setEditMode(editMode);
                initSwipeMenu();
                productListView.setMenuCreator(swipeMenuCreator);
                setCount(products.size());
                // Only the first load points filteredProducts at products. A filtered copy made
                // earlier is kept unchanged by later reloads.
                if (filteredProducts == null) {
                    filteredProducts = products;
                }

                productLoadTask = new ProductLoadTask(ProductListActivity.this);
                productLoadTask.execute();
                break;
            case 2:
                //获取被使用了的商品的uuid
                int uuidIndex = data.getColumnIndex("uuid");
                while (data.moveToNext()) {
                    String uuid = data.getString(uuidIndex);
                    usedProductUuids.add(uuid);
                }

                break;
            case 3:
                // A new map is built on each load. Its first entry maps the empty key to "全部", so
                // the category popup lists that choice first.
                categoryNames = new LinkedHashMap<>();
                categoryNames.put("", "全部");

                int categoryName = data.getColumnIndex("name");
                int categoryUUID = data.getColumnIndex("uuid");
                while (data.moveToNext()) {
                    String categoryNamePo = data.getString(categoryName);
                    String categoryUUIDPo = data.getString(categoryUUID);
                    categoryNames.put(categoryUUIDPo, categoryNamePo);
                }
                // The adapter titles its category groups with these names.
                if (productAdapter != null) {
                    productAdapter.setCategoryNames(categoryNames);
                }
                break;
            case 4:
                // "全部" is put first so the unit popup offers a no-filter choice before the real
                // unit names.
                unitNames = new ArrayList<>();
                unitNames.add("全部");
                int index = data.getColumnIndex("name");
                while (data.moveToNext()) {
                    String name = data.getString(index);
                    unitNames.add(name);
                }
                break;
            case 5:
                // Maps skuTypeUUID to skuTypeName. A repeated uuid keeps the name from its last
                // row. The map is handed to a new SkuTypeLoadTask, which replaces the field.
                Map<String, String> typeNames = new HashMap<>();
                int uuid = data.getColumnIndex("skuTypeUUID");
                int name = data.getColumnIndex("skuTypeName");
                while (data.moveToNext()) {
                    typeNames.put(data.getString(uuid), data.getString(name));
                }
                skuTypeLoadTask = new SkuTypeLoadTask(ProductListActivity.this, typeNames);
                skuTypeLoadTask.execute();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
