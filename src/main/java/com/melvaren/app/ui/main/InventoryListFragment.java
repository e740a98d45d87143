/*
 * Shows the stock list for products, with summary money figures above it, filter popups (category,
 * material property, quantity status, sort order) and a search box that replaces the filter bar.
 * onCreateView looks up the views. onActivityCreated configures them and wires listeners. loadData
 * opens a loading dialog, requests this month's amounts and builds the popups. User actions go to
 * the presenter, which answers through showInventoryList, refreshInventoryList, showSkuBean,
 * showPurchaseAmount, showShipmentAmount and showMessage. Choosing one filter clears the others'
 * selections, and tapping a row hands its raw InventoryDetail to the selection listener.
 */
package com.melvaren.app.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;
import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.bean.PinYinInventoryDetail;
import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.ui.common.R;
import com.melvaren.app.ui.main.adapter.InventoryProductAdapter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.SearchView;
import com.melvaren.app.widget.SortClassificationPopup;
import com.melvaren.app.widget.SortTypePopup;
import com.melvaren.app.widget.SkuSortPopup;
import com.melvaren.app.widget.permission.MMRLinearLayout;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.KeyboardUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.listener.RoleChangeListener;

import org.greenrobot.eventbus.Subscribe;

import java.util.List;

/**
 * 显示商品状态的界面
 *
 */
public class InventoryListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, InventoryListPresenter.InventoryView, SortClassificationPopup.OnClassificationSelectListener, RoleChangeListener {

    ////////////////////////////////////////////////////////////////////////
    //
    //                              变量初始化
    //
    ////////////////////////////////////////////////////////////////////////

    private Dialog loadingDialog;

    // 商品分类
    private SortClassificationPopup categoryPopup;
    // 材料属性
    private SkuSortPopup skuPopup;
    // 数量状态
    private SortTypePopup statusPopup;
    // 排序
    private SortTypePopup sortPopup;

    InventoryListPresenter presenter;
    private InventoryProductAdapter adapter;
    private View rootView;
    // 是否选择库存的监听器
    private OnInventorySelectedListener listener;

    private MoneyTextView thisMonthPurchaseTv;
    private MoneyTextView thisMonthShipmentTv;
    private MoneyTextView totalInventoryAmountTv;
    private MoneyTextView inventoryAmountTv;

    private MMRLinearLayout priceHeadLayout;
    private MMRLinearLayout thisMonthPurchaseLayout;
    private MMRLinearLayout thisMonthShipmentLayout;
    private MMRLinearLayout myInventoryAmountLayout;
    private MMRLinearLayout cateringPriceLayout;

    // 搜索框
    private SearchView searchView;
    private View sortOutLayout;

    private View sortCategoryLayout;
    private View productCategoryLayout;
    private TextView productCategoryTv;
    private View sortLayout;
    private View skuLayout;
    private View countLayout;
    private View searchIconView;
    private TextView emptyTv;

    private AppBarLayout appBarLayout;
    // 刷新控件
    private SwipeRefreshLayout refreshLayout;
    // 记录列表
    private RecyclerView productRecyclerView;
    // 搜索框监听
    private SearchView.OnSearchViewClickListener searchListener = new SearchView.OnSearchViewClickListener() {

        // Leaving search mode brings back the filter bar, reruns the no-argument search to restore
        // the unfiltered list, and hides the soft keyboard.
        @Override
        public void cancelSearch() {
            sortOutLayout.setVisibility(View.VISIBLE);
            searchView.setVisibility(View.GONE);
            presenter.searchInventory();
            KeyboardUtils.hideKeyboard(activity, rootView);
        }

        @Override
        public void notifySearch(String text) {
            // Called for each search notification from the box; the typed text goes to the
            // two-argument search overload with an empty first argument.
            presenter.searchInventory("", text);
        }
    };


    ////////////////////////////////////////////////////////////////////////
    //
    //                              基本操作
    //
    ////////////////////////////////////////////////////////////////////////

    @Override
    public String getPageName() {
        return "库存";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is only taken from the host when it implements the interface; otherwise it
        // stays null until setListener, and row taps are ignored.
        if (activity instanceof OnInventorySelectedListener) {
            listener = (OnInventorySelectedListener) activity;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // onCreateView has already run by this lifecycle point, so every view field used by
        // initViews and bindListeners is set.
        super.onActivityCreated(savedInstanceState);
        initViews();
        bindListeners();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_inventory, container, false);
        refreshLayout = rootView.findViewById(R.id.inventory_refresh_layout);
        appBarLayout = rootView.findViewById(R.id.inventory_app_bar_layout);
        productRecyclerView = rootView.findViewById(R.id.inventory_product_lv);
        // Rows lay out top to bottom without reversal; the RecyclerView draws nothing until a
        // layout manager is set.
        productRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        emptyTv = rootView.findViewById(R.id.inventory_empty_tv);
        priceHeadLayout = rootView.findViewById(R.id.head_view_price_ll);
        myInventoryAmountLayout = rootView.findViewById(R.id.my_inventory_amount_ll);
        thisMonthPurchaseLayout = rootView.findViewById(R.id.this_month_purchase_amount_ll);
        thisMonthShipmentLayout = rootView.findViewById(R.id.this_month_shipment_amount_ll);
        cateringPriceLayout = rootView.findViewById(R.id.head_view_catering_price_ll);
        totalInventoryAmountTv = rootView.findViewById(R.id.total_inventory_amount_tv);
        inventoryAmountTv = rootView.findViewById(R.id.inventory_amount_tv);
        thisMonthPurchaseTv = rootView.findViewById(R.id.purchase_head_amount_tv);
        thisMonthShipmentTv = rootView.findViewById(R.id.shipment_amount_tv);

        sortOutLayout = rootView.findViewById(R.id.inventory_sort_out_ll);
        sortLayout = rootView.findViewById(R.id.inventory_sort_ll);
        sortCategoryLayout = rootView.findViewById(R.id.inventory_sort_category_ll);
        productCategoryLayout = rootView.findViewById(R.id.inventory_product_category_ll);
        productCategoryTv = rootView.findViewById(R.id.inventory_product_category_tv);
        skuLayout = rootView.findViewById(R.id.inventory_sku_ll);
        countLayout = rootView.findViewById(R.id.inventory_count_ll);
        searchIconView = rootView.findViewById(R.id.inventory_search_iv);
        searchView = rootView.findViewById(R.id.inventory_search_container);

        return rootView;
    }

    @Override
    protected void loadData() {
        // Kept in a field so showInventoryList can close this same dialog when the list arrives.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(activity);
        // 查询本月进货金额
        if (thisMonthPurchaseTv.getVisibility() == View.VISIBLE) {
            presenter.queryThisMonthPurchaseAmount();
        }
        // Amount queries are only sent for figures currently visible, so hidden summary sections
        // cost no request.
        if (thisMonthShipmentTv.getVisibility() == View.VISIBLE) {
            presenter.queryThisMonthShipmentAmount();
        }
        // The popups only exist from here on; before this, every show and reset helper sees null
        // fields and does nothing.
        initPopups();
    }

    @Override
    public void onDetach() {
        reset();
        super.onDetach();
    }

    @Override
    public void onRefresh() {
        // The presenter reports the sync result through showMessage, which is where the refresh
        // spinner stops.
        presenter.startSync();
    }

    @Override
    public void showMessage(@NonNull String result) {
        // The spinner stops for every result; an empty result counts as success and shows the
        // fixed success toast, while any other text is shown as the error.
        refreshLayout.setRefreshing(false);
        if (TextUtils.isEmpty(result)) {
            ToastUtils.showShortToast(activity, "同步成功");
        } else {
            ToastUtils.showShortToast(activity, result);
        }
    }

    private void bindListeners() {
        sortLayout.setOnClickListener(this);
        sortCategoryLayout.setOnClickListener(this);
        productCategoryLayout.setOnClickListener(this);
        skuLayout.setOnClickListener(this);
        countLayout.setOnClickListener(this);
        searchIconView.setOnClickListener(this);
        searchView.setOnSearchViewClickListener(searchListener);
        HorizontalDividerItemDecoration itemDecoration = new HorizontalDividerItemDecoration.Builder(activity).drawable(R.drawable.shape_gray_divider_horiziontal).build();
        productRecyclerView.addItemDecoration(itemDecoration);
        refreshLayout.setOnRefreshListener(this);
        // Registers for role changes so onRoleChanged can hide or show the summary header when
        // permissions change.
        RolePermissions.addRoleListener(this);
    }

    private void initViews() {
        updateSummaryVisibility();
        searchView.setHint(R.string.hint_search_product_pinyin);
        productCategoryTv.setText("原料");
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light);
    }

    /**
     * 根据资源配置更新视图的显示
     */
    private void updateSummaryVisibility() {
        final Resources resources = getResources();
        // Each section is switched on or off by a boolean resource, so different resource
        // configurations can show different sections without code changes.
        if (resources.getBoolean(R.bool.show_catering_inventory_amount_ll)) {
            cateringPriceLayout.setVisibility(View.VISIBLE);
            // The catering layout gets the same permission code as the my-inventory layout.
            cateringPriceLayout.setCheckPermission(7);
        } else {
            cateringPriceLayout.setVisibility(View.GONE);
        }
        if (resources.getBoolean(R.bool.show_inventory_amount_ll)) {
            priceHeadLayout.setVisibility(View.VISIBLE);
            myInventoryAmountLayout.setCheckPermission(7);
            thisMonthPurchaseLayout.setCheckPermission(6);
            thisMonthShipmentLayout.setCheckPermission(8);
            // The check reads visibility right after setCheckPermission, so it reflects whatever
            // those calls applied; if all three rows end up GONE, the header is hidden even though
            // the resource allows it.
            if (myInventoryAmountLayout.getVisibility() == View.GONE && thisMonthPurchaseLayout.getVisibility() == View.GONE && thisMonthShipmentLayout.getVisibility() == View.GONE) {
                priceHeadLayout.setVisibility(View.GONE);
            } else {
                priceHeadLayout.setVisibility(View.VISIBLE);
            }
        } else {
            priceHeadLayout.setVisibility(View.GONE);
        }
        if (resources.getBoolean(R.bool.show_catering_inventory_amount_product_sort_category)) {
            productCategoryLayout.setVisibility(View.VISIBLE);
        } else {
            productCategoryLayout.setVisibility(View.GONE);
        }
        if (resources.getBoolean(R.bool.show_inventory_sort_sku)) {
            skuLayout.setVisibility(View.VISIBLE);
        } else {
            skuLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch highlights its trigger; the highlight is cleared by the dismiss listener
        // that the matching init method installs on the popup.
        int id = v.getId();
        if (id == R.id.inventory_sort_ll) {
            // 排序
            sortLayout.setSelected(true);
            showSortPopup();
        } else if (id == R.id.inventory_sort_category_ll) {
            // 按品类排序
            sortCategoryLayout.setSelected(true);
            showCategoryPopup();
        } else if (id == R.id.inventory_sku_ll) {
            // 按材料属性排序
            skuLayout.setSelected(true);
            showSkuPopup();
        } else if (id == R.id.inventory_count_ll) {
            // 按数量排序
            countLayout.setSelected(true);
            showStatusPopup();
        } else if (id == R.id.inventory_search_iv) {
            // 显示搜索框
            hideCategoryPopup();
            hideSkuPopup();
            resetStatusPopup();
            sortOutLayout.setVisibility(View.GONE);
            searchView.setVisibility(View.VISIBLE);
            searchView.setText("");
            requestSearchFocus();
        }
    }

    /**
     * 请求搜索框焦点
     */
    private void requestSearchFocus() {
        searchView.requestFocus();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The status and sort popups deliver clicks from a list with the same id, so isShowing
        // decides which popup the position belongs to.
        if (parent.getId() == R.id.sort_list_popup_window_lv) {
            if (statusPopup.isShowing()) {
                // 按数量排序的
                hideCategoryPopup();
                hideSkuPopup();
                hideSortPopup();
                // The position is both the popup's marked row and the status index passed to the
                // presenter.
                statusPopup.selectItem(position);
                statusPopup.dismiss();
                // 按数量状态搜索
                presenter.searchInventoryByStatus(position);
            } else if (sortPopup.isShowing()) {
                // 排序窗口的
                hideCategoryPopup();
                hideSkuPopup();
                resetStatusPopup();
                sortPopup.selectItem(position);
                sortPopup.dismiss();
                // The sort position goes to the presenter as the ordering index, after the other
                // filters are reset.
                presenter.orderBy(position);
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////
    //
    //                              库存操作
    //
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void showInventoryList(List<PinYinInventoryDetail> items) {
        // Every presenter delivery of a list closes the loading dialog opened in loadData,
        // including an empty list; refreshInventoryList does not, so a search result never closes it.
        DialogUtils.dismissDialog(loadingDialog);

        if (!items.isEmpty()) {
            // isShown also requires every ancestor to be visible, so the total is skipped when the
            // summary header is hidden.
            if (totalInventoryAmountTv.isShown() || inventoryAmountTv.isShown()) {
                // 如果当前总库存金额有显示的话
                double totalAmount = 0.0;
                for (PinYinInventoryDetail detail : items) {
                    InventoryDetail inventory = detail.getRawDetail();
                    // Only positive counts add to the total; for example, rows of 3 at average
                    // cost 2.5 and -1 at 4 give 7.5, because the negative row is skipped.
                    if (inventory.currentTotalCount > 0) {
                        totalAmount += inventory.currentTotalCount * inventory.getAverageCostPrice();
                    }
                }
                // Both money views receive the same figure from this single loop.
                totalInventoryAmountTv.setAmount(totalAmount);
                inventoryAmountTv.setAmount(totalAmount);
            }
            emptyTv.setVisibility(View.GONE);
            productRecyclerView.setVisibility(View.VISIBLE);
            appBarLayout.setVisibility(View.VISIBLE);
            // Pull-to-refresh is enabled only while the app bar is fully expanded (offset 0), so a
            // downward drag on a collapsed bar expands it instead of starting a sync.
            appBarLayout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
                if (verticalOffset >= 0) {
                    refreshLayout.setEnabled(true);
                } else {
                    refreshLayout.setEnabled(false);
                }
            });
            // The adapter is created on the first non-empty list only; later deliveries reuse it
            // through replaceItems, keeping the item-action listener.
            if (adapter == null) {
                adapter = new InventoryProductAdapter(activity, items);
                adapter.setOnItemActionListener(item -> {
                    // A null item or an absent selection listener makes the tap do nothing.
                    if (item != null && listener != null) {
                        listener.onInventorySelected(item.getRawDetail());
                    }
                });
                productRecyclerView.setAdapter(adapter);
            } else {
                adapter.replaceItems(items);
            }
        } else {
            // An empty result shows only the empty text and hides both the list and the app bar
            // with its summary.
            emptyTv.setVisibility(View.VISIBLE);
            productRecyclerView.setVisibility(View.GONE);
            appBarLayout.setVisibility(View.GONE);
        }
        // 在显示数据后需要将一些字段还原
        hideCategoryPopup();
        hideSkuPopup();
        resetStatusPopup();
        hideSortPopup();
    }

    /**
     * 重置排序窗口
     */
    private void hideSortPopup() {
        // Resets the sort popup to its last entry, the same default initSortPopup gives it.
        if (sortPopup != null) {
            sortPopup.selectLastItem();
        }
    }

    /**
     * 重置状态窗口
     */
    private void resetStatusPopup() {
        if (statusPopup != null) {
            // Index 0 is the status default set in initStatusPopup.
            statusPopup.selectItem(0);
        }
    }

    /**
     * 重置分类窗口
     */
    private void hideCategoryPopup() {
        if (categoryPopup != null) {
            categoryPopup.clearSelection();
        }
    }

    private void hideSkuPopup() {
        if (skuPopup != null) {
            skuPopup.clearSelection();
        }
    }

    @Override
    public void showPurchaseAmount(double amount) {
        // Receives the result of queryThisMonthPurchaseAmount.
        thisMonthPurchaseTv.setAmount(amount);
    }

    @Override
    public void showShipmentAmount(double amount) {
        // Receives the result of queryThisMonthShipmentAmount.
        thisMonthShipmentTv.setAmount(amount);
    }

    @Override
    public void refreshInventoryList(List<PinYinInventoryDetail> items) {
        // Updates rows in place only; before the first non-empty showInventoryList there is no
        // adapter and the list is dropped. The empty view and loading dialog are left untouched.
        if (adapter != null) {
            adapter.replaceItems(items);
        }
    }

    /**
     * 查询库存详情
     *
     * @param productId 商品id
     */
    void loadInventory(long productId) {
        // Package-private entry point that lets other classes in this package request a product's
        // inventory through the presenter.
        presenter.queryInventory(productId);
    }

    ////////////////////////////////////////////////////////////////////////
    //
    //                              监听库存详情的修改
    //
    ////////////////////////////////////////////////////////////////////////

    @Subscribe
    public void onInventoryChange(InventoryDetail inventory) {
        // Any inventory change event reloads the list with the argument -1L, then refreshes
        // whichever monthly amounts are visible, as loadData does.
        presenter.queryInventory(-1L);
        if (thisMonthPurchaseTv.getVisibility() == View.VISIBLE) {
            presenter.queryThisMonthPurchaseAmount();
        }
        if (thisMonthShipmentTv.getVisibility() == View.VISIBLE) {
            presenter.queryThisMonthShipmentAmount();
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //
    //                              按品类排序
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * 初始化所有的窗体
     */
    private void initPopups() {
        // Builds all four popups; after this, the show helpers no longer skip on null.
        initCategoryPopup();
        initSkuPopup();
        initStatusPopup();
        initSortPopup();
    }

    private void initSortPopup() {
        sortPopup = new SortTypePopup(activity);
        // Dismissing in any way clears the sort trigger's highlight set in onClick.
        sortPopup.setOnDismissListener(() -> sortLayout.setSelected(false));
        List<String> sorts = presenter.getOrderByList();
        // The last entry is the default selection; an empty order list would pass -1.
        sortPopup.setItems(sorts, sorts.size() - 1);
        sortPopup.setOnItemClickListener(this);
    }

    private void initStatusPopup() {
        statusPopup = new SortTypePopup(activity);
        // Dismissing clears the highlight on the quantity trigger.
        statusPopup.setOnDismissListener(() -> countLayout.setSelected(false));
        // Status options come from the presenter, with the first entry selected by default.
        statusPopup.setItems(presenter.getInventoryStatusList(), 0);
        statusPopup.setOnItemClickListener(this);
    }

    /**
     * 初始化sku窗口
     */
    private void initSkuPopup() {
        skuPopup = new SkuSortPopup(activity);
        skuPopup.setOnDismissListener(() -> skuLayout.setSelected(false));
        // Choosing a material clears the category, status and sort selections, then searches by
        // the chosen SkuBean, so only one filter applies at a time.
        skuPopup.setOnSkuSelectListener(bean -> {
            // 重置分类
            hideCategoryPopup();
            // 重置数量状态
            resetStatusPopup();
            hideSortPopup();
            // 搜索材料
            presenter.searchInventory(bean);
        });
    }

    /**
     * 初始化分类窗口
     */
    private void initCategoryPopup() {
        categoryPopup = new SortClassificationPopup(activity);
        // Dismissing clears the highlight on the category trigger.
        categoryPopup.setOnDismissListener(() -> sortCategoryLayout.setSelected(false));
        categoryPopup.setOnSelectListener(this);
    }

    private void showCategoryPopup() {
        if (categoryPopup != null) {
            // Categories are fetched again from the presenter on every open, so the popup reflects
            // the current list.
            categoryPopup.setClassifications(presenter.getCategoryList());
            categoryPopup.show(sortCategoryLayout);
        }
    }

    private void showSkuPopup() {
        if (skuPopup != null) {
            // The popup is not shown here; the presenter loads the SkuBean and calls showSkuBean,
            // which fills and opens it.
            presenter.querySkuBean();
        }
    }

    @Override
    public void showSkuBean(@NonNull SkuBean bean) {
        if (skuPopup != null) {
            // Checks for null because the presenter may answer before initPopups has created the
            // popup.
            skuPopup.setSkuBean(bean);
            skuPopup.show(skuLayout);
        }
    }

    private void showStatusPopup() {
        if (statusPopup != null) {
            // Opens the quantity-status popup below the count trigger; clicks return through
            // onItemClick.
            statusPopup.show(countLayout);
        }
    }

    private void showSortPopup() {
        if (sortPopup != null) {
            // Anchored to sortCategoryLayout, so the sort list opens below the category trigger.
            sortPopup.show(sortCategoryLayout);
        }
    }

    /**
     * 根据品类来过滤
     */
    @Override
    public void onClassificationSelected(int index, String classificationText) {
        // 重置sku
        hideSkuPopup();
        // 重置数量状态
        resetStatusPopup();
        hideSortPopup();
        // The category is searched by its display text; the index argument is not used.
        presenter.searchInventory(classificationText);
    }

    /**
     * Replaces any listener taken from the host activity in onAttach.
     */
    public void setListener(OnInventorySelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRoleChanged(Role role) {
        // Role changes are ignored unless the fragment is resumed. The header is hidden when the
        // role shows none of the three amounts; otherwise the resource boolean decides. Child
        // permission codes are not applied again here.
        if (isResumed()) {
            if (!(role.displayInventory || role.displayThisMonthPurchase || role.displayThisMonthShipment)) {
                priceHeadLayout.setVisibility(View.GONE);
            } else {
                if (getResources().getBoolean(R.bool.show_inventory_amount_ll)) {
                    priceHeadLayout.setVisibility(View.VISIBLE);
                } else {
                    priceHeadLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Callback for a tapped row; it receives the row's raw InventoryDetail rather than the pinyin
     * wrapper.
     */
    public interface OnInventorySelectedListener {
        void onInventorySelected(InventoryDetail inventory);
    }
}
