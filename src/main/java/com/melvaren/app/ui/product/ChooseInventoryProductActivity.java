/*
 * Lets the user pick products for counting, stock in/out and production orders. Once the manifest
 * service is bound, the presenter loads products grouped by key, and showChooseMap flattens them
 * into allItems and shows them in a ChooseProductFragment. The sort, stock, category, SKU and
 * keyword controls each rebuild the fragment's list from allItems, resetting the other popups so
 * that one criterion applies at a time. Tapping a product goes to the presenter, or, for manifest
 * type 23, to the BOM keyboard, which works with selectedBeans. The checkout button then opens
 * counting or checkout, or returns the updated Bom. Presenter callbacks such as showCount,
 * showRecord, showWarehouses and showPage keep the title, cart badge and keyboards in step.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.bean.ChooseProductItem;
import com.melvaren.app.bean.ProductItemBean;
import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.bean.TransactionBean;
import com.melvaren.app.callback.ProductSelectView;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.callback.WarehouseView;
import com.melvaren.app.callback.manifest.StocktakingTaskView;
import com.melvaren.app.view.sku.SkuView;
import com.melvaren.app.comparator.ProductStockComparator;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.dialog.PinyinUtils;
import com.melvaren.app.presenter.IChooseProductPresenter;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.presenter.countmanifest.ICreateCountPresenter;
import com.melvaren.app.presenter.sku.IProductSkuBeanPresenter;
import com.melvaren.app.resource.common.AppResources;
import com.melvaren.app.ui.EditActivity;
import com.melvaren.app.ui.account.CheckoutActivity;
import com.melvaren.app.ui.manifest.SaleManifestActivity;
import com.melvaren.app.ui.product.adapter.ChooseProductSkuAdapter;
import com.melvaren.app.widget.BadgeTextView;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.ProductKeyboardView;
import com.melvaren.app.widget.SearchView;
import com.melvaren.app.widget.SkuSortPopup;
import com.melvaren.app.widget.SortClassificationPopup;
import com.melvaren.app.widget.SortTypePopup;
import com.melvaren.app.widget.keyboard.CountingKeyboard;
import com.melvaren.app.widget.keyboard.ProductBomKeyboard;
import com.melvaren.app.widget.popup.CommunicationPopupWindow;
import com.melvaren.app.widget.shoppingcart.ShoppingCartView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.KeyboardUtils;
import com.melvaren.lib.common.io.ScreenUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.RolePermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 盘点、进出货及生产开单的商品选取界面
 */
public class ChooseInventoryProductActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ServiceBindingView, WarehouseView, StocktakingTaskView, ProductSelectView,
        SkuView, ChooseProductSkuAdapter.SkuPreselectFilter, ChooseProductFragment.ProductSelectListener,
        CountingKeyboard.OnCountingOkListener, ProductBomKeyboard.OnConfirmListener, SortClassificationPopup.OnClassificationSelectListener,ShoppingCartView.OnDeleteManifestListener {

    private TextView titleView;
    private View backView;
    private ImageView scanView, searchIconView, tabModeView;
    private LinearLayout titleLayout;

    private CommunicationPopupWindow warehousePopup;

    /**
     * Full, unfiltered list from the last showChooseMap call. Every filter and sort copies from
     * it, so filters never stack on each other. While it is null, all filter methods return
     * without doing anything.
     */
    private ArrayList<ChooseProductItem> allItems;

    /**
     * Last count reported by showCount. A value above 0 makes a warehouse change ask for
     * confirmation, and for type 8 a value of 0 blocks checkout.
     */
    private int cartCount;
    private View cartView;
    /**
     * Created lazily on the first positive count. Whether it is shown is what the back, cart and
     * checkout handlers use to judge that the cart holds items.
     */
    private BadgeTextView cartBadge;

    private MoneyTextView costView;

    private TextView checkoutButton, emptyAddButton;

    private TextView productCountView;


    private View sortLayout, sortOutLayout, categoryLayout, skuLayout;

    private SearchView searchContainer;
    protected IWareHousePresenter warehousePresenter;
    protected ICreateCountPresenter countPresenter;
    protected IServicePresenter servicePresenter;
    private int manifestType;// 货单类型
    protected IChooseProductPresenter chooseProductPresenter;
    private ChooseProductFragment itemListFragment;
    private View countLayout, searchButton;

    private View rootView, remarkView;
    private ProductKeyboardView productKeyboard;
    private CountingKeyboard countingKeyboard;
    private ProductBomKeyboard bomKeyboard; // 生产开单键盘
    // 原料Bom信息
    private Bom bom;
    private RelativeLayout emptyLayout;

    private Dialog loadingDialog;
    private boolean isFirstActivity;//是否为首个页面，用于返回时的确认提示
    /**
     * Read from isNavigateFromPending; when true, back never asks to confirm leaving.
     */
    private boolean fromPending;
    protected IProductSkuBeanPresenter skuBeanPresenter;
    /**
     * Stays -1 unless the intent supplies extra_key_waste_type. A value of 0 or 1 switches the
     * counting keyboard and the type 8 checkout into their waste variants.
     */
    private int wasteType = -1;//报损入库

    /**
     * 启动生产开单的原料选择页
     *
     * @param activity 来源的Activity
     * @param req      请求码
     * @param bom      原料Bom信息
     */
    public static void launch(Activity activity, int req, Bom bom) {
        // Type 23 without extra.chooseProductType, so showItems and bindService fall back to type
        // 1, and bindService loads through loadProductAndItems.
        Intent intent = new Intent(activity, ChooseInventoryProductActivity.class);
        intent.putExtra("extra_key_manifest_type", 23);
        intent.putExtra("extra_key_Bom", bom);
        intent.putExtra("extra_key_is_first_activity", true);
        activity.startActivityForResult(intent, req);
    }

    /**
     * 启动生产开单的原料选择页,并指定商品选取类型
     *
     * @param activity 来源Activity
     * @param req      请求码
     * @param bom      原料Bom信息
     * @param type     商品选取类型
     */
    public static void launchWithType(Activity activity, int req, Bom bom, int type) {
        Intent intent = new Intent(activity, ChooseInventoryProductActivity.class);
        intent.putExtra("extra_key_manifest_type", 23);
        intent.putExtra("extra_key_Bom", bom);
        // A type of 2 makes bindService call loadCuisineAndSaleProducts(false); any other value
        // loads products and items.
        intent.putExtra("extra.chooseProductType", type);
        intent.putExtra("extra_key_is_first_activity", true);
        activity.startActivityForResult(intent, req);
    }

    /**
     * 根据是否有备注来控制备注按钮的状态
     */
    private void updateRemarkState(String umark) {
        // A null remark also counts as empty, so the button is deselected.
        if (TextUtils.isEmpty(umark)) {
            remarkView.setSelected(false);
        } else {
            remarkView.setSelected(true);
        }
    }

    /**
     * @param chooseProductItems 显示商品列表
     */
    private void showItems(ArrayList<ChooseProductItem> chooseProductItems) {
        final int size = chooseProductItems.size();
        if (size != 0) {
            // Each call with a non-empty list adds a new fragment into fragment_choose_list and
            // replaces itemListFragment. After that, the filters only swap that fragment's adapter
            // data.
            int extraValue = getIntent().getIntExtra("extra.chooseProductType", 1);
            itemListFragment = ChooseProductFragment.newInstance(chooseProductItems, manifestType, extraValue);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(AppResources.IdRes2.fragment_choose_list, itemListFragment);
            transaction.commit();
            checkoutButton.setEnabled(true);
            costView.setEnabled(true);
        } else {
            // With nothing to show, the empty layout appears and checkout and cost are disabled.
            // Clerks also lose the add-product button.
            emptyLayout.setVisibility(View.VISIBLE);
            checkoutButton.setEnabled(false);
            if (RolePermissions.isClerk()) {
                emptyAddButton.setVisibility(View.GONE);
            }
            checkoutButton.setEnabled(false);
            costView.setEnabled(false);
        }
    }

    /**
     * 分类
     */
    private SortClassificationPopup categoryPopup;

    private void showCategoryPopup() {
        if (categoryPopup != null) {
            categoryPopup.show(categoryLayout);
        }
    }

    /**
     * Type indices follow the order of the count popup items: 0 is all, 1 is stock above zero, 2
     * is exactly zero and 3 is below zero. Any other index leaves usableProducts empty, so the
     * list is cleared. For stocks 5, 0 and -2, type 1 keeps only the 5.
     */
    private void filterByStock(int type) {
        if (allItems == null || itemListFragment == null) {
            return;
        }
        ArrayList<ChooseProductItem> usableProducts = new ArrayList<>();
        if (type == 0) {
            usableProducts.addAll(allItems);
        } else if (type == 2) {
            //零库存
            for (ChooseProductItem usableItem : allItems) {
                if (usableItem.stock == 0) {
                    usableProducts.add(usableItem);
                }
            }
        } else if (type == 3) {
            // 负库存
            for (ChooseProductItem usableItem : allItems) {
                if (usableItem.stock < 0) {
                    usableProducts.add(usableItem);
                }
            }
        } else if (type == 1) {
            //正库存
            for (ChooseProductItem usableItem : allItems) {
                if (usableItem.stock > 0) {
                    usableProducts.add(usableItem);
                }
            }
        }

        itemListFragment.setupAdapter(usableProducts);
    }

    /**
     * An empty selection restores all items. Otherwise an item is kept only if its own SKU bean
     * contains at least one combination of the selected one. Items without a SKU bean are always
     * dropped here.
     */
    private void filterBySku(SkuBean skuBean) {
        if (allItems == null || itemListFragment == null) {
            return;
        }
        ArrayList<ChooseProductItem> usableProducts = new ArrayList<>();
        if (SkuBean.isEmpty(skuBean)) {
            usableProducts.addAll(allItems);
        } else {
            for (ChooseProductItem chooseProductItem : allItems) {
                SkuBean productSkuBean = chooseProductItem.productSkuBean;
                if (productSkuBean != null && productSkuBean.containAtLeastOneCombo(skuBean)) {
                    usableProducts.add(chooseProductItem);
                }
            }
        }

        itemListFragment.setupAdapter(usableProducts);
    }

    /**
     * The dialog warns that the cart will be emptied. Only the confirm button updates the title
     * and passes the new warehouse ID to the presenter; cancel leaves both as they were.
     */
    private void confirmWarehouseSwitch(final Warehouse warehouse) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View dialogView = inflater.inflate(AppResources.LayoutRes.dialog_manifest_delete_view, null);
        builder.setView(dialogView);
        TextView contentTv = (TextView) dialogView.findViewById(AppResources.IdRes2.dialog_not_delete_tv);
        contentTv.setText("切换仓库将清空购物车!");
        TextView cancelTv = (TextView) dialogView.findViewById(AppResources.IdRes2.dialog_not_delete_cancel_tv);
        TextView confirmTv = (TextView) dialogView.findViewById(AppResources.IdRes2.dialog_not_delete_confirm_tv);
        final AlertDialog alertDialog = builder.create();
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                titleView.setText(warehouse.warehouseName);
                chooseProductPresenter.setWarehouse(warehouse.warehouseID);
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Keeps items whose product type equals the chosen classification exactly. Items with a null
     * or empty type never match, so they disappear under every category.
     */
    private void filterByType(String type) {
        if (allItems == null || itemListFragment == null) {
            return;
        }
        ArrayList<ChooseProductItem> usableProducts = new ArrayList<>();
        for (ChooseProductItem chooseProductItem : allItems) {
            String productType = chooseProductItem.product.type;
            if (!TextUtils.isEmpty(productType) && productType.equals(type)) {
                usableProducts.add(chooseProductItem);
            }
        }

        itemListFragment.setupAdapter(usableProducts);
    }

    private void showSkuPopup() {
        if (skuPopup != null) {
            skuPopup.show(skuLayout);
        }
    }

    /**
     * Sorts a copy, so allItems keeps the presenter's order for later filters. Only 0 and 1 pick a
     * comparator; 2 and any other value leave the copy in its original order, which is how '不排序'
     * works.
     */
    private void sortItems(int type) {
        if (allItems == null || itemListFragment == null) {
            return;
        }
        ArrayList<ChooseProductItem> sortedCartItems = new ArrayList<>();
        sortedCartItems.addAll(allItems);
        ProductStockComparator productStockComparator = null;
        if (type == 0) {//库存从高到低
            productStockComparator = new ProductStockComparator(false);
        } else if (type == 1) {//库存从低到高
            productStockComparator = new ProductStockComparator(true);
        }
        if (productStockComparator != null) {
            Collections.sort(sortedCartItems, productStockComparator);
        }
        itemListFragment.setupAdapter(sortedCartItems);
    }

    /**
     * Cancelling restores the sort bar, hides the search box, passes an empty keyword to show
     * every item again and hides the soft keyboard. Each text change re-filters from allItems.
     */
    private SearchView.OnSearchViewClickListener searchListener = new SearchView.OnSearchViewClickListener() {
        @Override
        public void cancelSearch() {
            sortOutLayout.setVisibility(View.VISIBLE);
            searchContainer.setVisibility(View.GONE);
            filterByKeyword("");
            KeyboardUtils.hideSoftInput(mContext, rootView);
        }

        @Override
        public void notifySearch(String keyword) {
            filterByKeyword(keyword);
        }
    };

    /**
     * A product matches if its name, its full pinyin or its pinyin initials contain the keyword.
     * contains is case-sensitive, so the keyword has to match the case PinyinUtils returns. An
     * empty keyword shows all items.
     */
    private void filterByKeyword(String keyword) {
        if (allItems == null || itemListFragment == null) {
            return;
        }

        ArrayList<ChooseProductItem> usableProducts = new ArrayList<>();
        if (TextUtils.isEmpty(keyword)) {
            usableProducts.addAll(allItems);
        } else {
            for (ChooseProductItem chooseProductItem : allItems) {
                String name = chooseProductItem.product.name;
                String pinyin = PinyinUtils.getPinyin(name);
                String pinyinFirstLetters = PinyinUtils.getPinyinInitials(name);
                if (name.contains(keyword) || pinyin.contains(keyword) || pinyinFirstLetters.contains(keyword)) {
                    usableProducts.add(chooseProductItem);
                }
            }
        }

        itemListFragment.setupAdapter(usableProducts);
    }

    /**
     * Category names come from the map keys. Each key is split on '|' with limit -1 and its first
     * segment is used, so 'Drinks|12' gives 'Drinks' and a key without '|' is used whole. Keys
     * that share a first segment each add their own entry. The list is reversed from the key set's
     * iteration order before it goes to the popup. An empty map leaves the popup unchanged.
     */
    private void updateCategoryList(Map<String, ArrayList<ChooseProductItem>> chooseProductMap) {
        Set<String> keySet = chooseProductMap.keySet();
        List<String> keys = new ArrayList<>(keySet);
        if (keys.size() != 0) {
            List<String> productTypes = new ArrayList<>();
            for (String key : keys) {
                String[] split = key.split("\\|", -1);
                String type = split[0];
                productTypes.add(type);
            }

            Collections.reverse(productTypes);
            categoryPopup.setClassifications(productTypes);
        }
    }

    private void showCountPopup() {
        if (countPopup != null) {
            countPopup.show(countLayout);
        }
    }

    private void showSortPopup() {
        if (sortPopup != null) {
            // The sort popup is anchored to categoryLayout, while its dismiss listener deselects
            // sortLayout.
            sortPopup.show(categoryLayout);
        }
    }

    /**
     * 仓库选择
     */
    private List<Warehouse> warehouses;

    /**
     * Names are added in the same order as warehouses, so a popup position indexes straight back
     * into that list. If showRecord has already set warehouseId, the title shows the matching
     * name; otherwise showRecord sets it later.
     */
    private void setupWarehousePopup() {
        List<String> names = new ArrayList<>();
        if (warehouses != null) {
            for (Warehouse warehouse : warehouses) {
                if (warehouse.warehouseID == warehouseId) {
                    titleView.setText(warehouse.warehouseName);
                }
                names.add(warehouse.warehouseName);
            }
        }

        warehousePopup = new CommunicationPopupWindow(mContext, null, names, false);
        warehousePopup.setBackground(AppResources.DrawableRes2.maillist_add_center);
        warehousePopup.setItemSelectListener(new CommunicationPopupWindow.OnItemSelectListener() {
            @Override
            public boolean onClick(int position, String content) {
                Warehouse warehouse = warehouses.get(position);
                // Confirmation is needed only when the pick differs from the current warehouse and
                // the cart has items. Picking the current warehouse, or any warehouse while the
                // cart is empty, switches at once.
                if ((warehouse.warehouseID != warehouseId) && (cartCount > 0)) {
                    confirmWarehouseSwitch(warehouse);
                } else {
                    titleView.setText(warehouse.warehouseName);
                    chooseProductPresenter.setWarehouse(warehouse.warehouseID);
                }
                return true;
            }
        });
        warehousePopup.setDismissCallback(new CommunicationPopupWindow.OnDismissCallback() {
            @Override
            public void onDismiss() {
                titleLayout.setSelected(false);
            }
        });
    }

    /**
     * Must run after findWidget, because the dismiss listeners deselect layout views. It must also
     * run before any sort or filter click, because the show methods skip null popups.
     */
    private void setupPopups() {
        setupSkuPopup();
        setupCategoryPopup();
        setupCountPopup();
        setupSortPopup();
    }

    private SortTypePopup sortPopup;

    private void setupSortPopup() {
        sortPopup = new SortTypePopup(this);
        sortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                sortLayout.setSelected(false);
            }
        });

        List<String> items = new ArrayList<>();
        items.add("库存从高到低");
        items.add("库存从低到高");
        items.add("不排序");
        // sortIndex starts at 2, so '不排序' is marked at first, matching the unsorted list the
        // fragment starts with.
        sortPopup.setItems(items, sortIndex);


        sortPopup.setOnItemClickListener(this);
    }

    private SortTypePopup countPopup;

    private void setupCountPopup() {
        countPopup = new SortTypePopup(this);
        countPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                countLayout.setSelected(false);
            }
        });

        List<String> items = new ArrayList<>();
        items.add("全部");
        items.add("正库存");
        items.add("零库存");
        items.add("负库存");
        // filterIndex starts at 0, which marks '全部'.
        countPopup.setItems(items, filterIndex);
        countPopup.setOnItemClickListener(this);
    }

    /**
     * 类别选择
     */
    private void setupCategoryPopup() {
        categoryPopup = new SortClassificationPopup(this);
        categoryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                categoryLayout.setSelected(false);
            }
        });

        categoryPopup.setOnSelectListener(this);
    }

    private SkuSortPopup skuPopup;

    private void setupSkuPopup() {
        skuPopup = new SkuSortPopup(this);
        // The SKU query starts only after skuPopup exists, so the showSku callback has a popup to
        // fill.
        skuBeanPresenter.querySkuTypeAndSkuValue();

        skuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                skuLayout.setSelected(false);
            }
        });

        skuPopup.setOnSkuSelectListener(new SkuSortPopup.OnSkuSelectListener() {
            @Override
            public void onSkuSelected(SkuBean sku) {
                // Picking a SKU first resets the sort, category and stock popups, because
                // filterBySku starts from allItems and ignores them.
                dismissSortPopup();
                dismissCategoryPopup();
                dismissCountPopup();
                filterBySku(sku);
            }
        });
    }

    /**
     * These reset helpers only change a popup's marked choice; none of them re-filters or re-sorts
     * the list.
     */
    private void dismissSortPopup() {
        if (sortPopup != null) {
            sortPopup.selectLastItem();
        }
    }

    private void dismissCategoryPopup() {
        if (categoryPopup != null) {
            categoryPopup.clearSelection();
        }
    }

    private void dismissSkuPopup() {
        if (skuPopup != null) {
            skuPopup.clearSelection();
        }
    }

    private void dismissCountPopup() {
        if (countPopup != null) {
            countPopup.selectLastItem();
        }
    }

    /**
     * Index into the sort popup items. For clerks, onItemClick stores it shifted by 2.
     */
    private int sortIndex = 2;
    private int filterIndex = 0;

    /**
     * Only canConfirm acts; the other callbacks are left empty.
     */
    private ProductKeyboardView.KeyboardListener keyboardListener = new ProductKeyboardView.KeyboardListener() {
        @Override
        public void onDelete() {

        }

        @Override
        public void onDiscountSet(double discount) {

        }

        @Override
        public void onClose() {

        }

        @Override
        public void onClear() {

        }

        @Override
        public void onInputChanged(int type, String input) {

        }

        @Override
        public boolean canConfirm(List<TransactionBean> transactions) {
            // An empty transaction list can always be confirmed without asking the presenter.
            // Otherwise the result of the presenter's updateProduct decides.
            if (transactions.isEmpty()) {
                return true;
            }

            return chooseProductPresenter.updateProduct(transactions);
        }
    };

    /**
     * Raw materials chosen for the BOM, keyed by product item ID, so putting an item again
     * replaces its entry. Seeded from the Bom in initWidget, handed to the BOM keyboard with the
     * candidate items, and turned back into the Bom arrays at checkout.
     */
    private HashMap<Long, ProductItemBean> selectedBeans = new HashMap<>();

    /**
     * Called once the fragment's adapter exists, so the counts seeded from the Bom can be drawn
     * into it.
     */
    public void onProductAdapterReady() {
        if (selectedBeans.size() > 0) {
            itemListFragment.updateChosenCounts(selectedBeans);
        }
    }

    /**
     * Confirmation from the BOM keyboard. The label shows the number of distinct items in
     * selectedBeans, so three entries give '已选择3个单品', and the fragment redraws its chosen counts.
     * An empty map changes nothing on screen.
     */
    @Override
    public void onConfirm() {
        int size = selectedBeans.size();
        if (size > 0) {
            String productCount = String.format(Locale.getDefault(), "已选择%d个单品", size);
            productCountView.setText(productCount);

            if (itemListFragment != null) {
                itemListFragment.updateChosenCounts(selectedBeans);
                itemListFragment.onDateClick();
            }
        }
    }

    @Override
    public void showAmounts(double cost, double nocost) {
        costView.setAmount(cost);
    }

    @Override
    public void showCount(int count) {
        cartCount = count;
        // Type 8 shows the count as text, since its cart icon is hidden. Other types use a red
        // badge that is built once and then shown or hidden.
        if (manifestType == 8) {
            String productCount = String.format(Locale.getDefault(), "已选择%d个单品", count);
            productCountView.setText(productCount);
        } else {
            if (count > 0) {
                if (cartBadge == null) {
                    cartBadge = new BadgeTextView(this, cartView);
                    cartBadge.setBadgeResource(AppResources.DrawableRes2.bg_badge_red);
                    cartBadge.setBadgePosition(2);
                    cartBadge.setTextSize(11.0f);
                    cartBadge.setGravity(Gravity.CENTER);
                }

                if (!cartBadge.isShown()) {
                    cartBadge.show();
                }

                cartBadge.setText(String.valueOf(count));
            } else {
                if (cartBadge != null) {
                    cartBadge.hide();
                }
            }
        }
    }

    /**
     * Only end is passed to the fragment's selectPosition; start is ignored.
     */
    @Override
    public void showRange(int start, int end) {
        itemListFragment.selectPosition(end);
    }

    /**
     * Resets the sort, stock and SKU popups, then filters by the category name; the index is not
     * used.
     */
    @Override
    public void onClassificationSelected(int index, String classification) {
        dismissSortPopup();
        dismissCountPopup();
        dismissSkuPopup();
        filterByType(classification);
    }

    /**
     * ID of the warehouse in use. It stays 0 until showRecord or showChooseMapUpdate sets it, and
     * it is compared with a picked warehouse to decide whether the switch needs confirmation.
     */
    private long warehouseId = 0;

    /**
     * Overwrites manifestType with the record's type. The title is updated here only if the
     * warehouses have already arrived; setupWarehousePopup covers the opposite order.
     */
    @Override
    public void showRecord(int type, String receivable, long customerId, String remark, long warehouseId) {
        this.manifestType = type;
        this.warehouseId = warehouseId;
        if (warehouses != null) {
            for (Warehouse warehouse : warehouses) {
                if (warehouse.warehouseID == warehouseId) {
                    titleView.setText(warehouse.warehouseName);
                }
            }
        }
        updateRemarkState(remark);
    }

    @Override
    public void showTransactions(int type, List<Manifest.ManifestTransaction> transactions) {
        // Only type 8 refreshes the fragment here; other types ignore the transactions.
        if (8 == type) {
            if (itemListFragment != null) {
                itemListFragment.onDateClick();
            }
        }
    }

    /**
     * The item's SKU selection, if any, is passed on as a map. Type 23 opens the BOM keyboard
     * instead of asking the presenter.
     */
    @Override
    public void onProductChosen(ChooseProductItem item) {
        SkuBean skuBean = item.productSkuBean;
        HashMap<String, List<SKUValue>> skuSelection = null;
        if (skuBean != null) {
            skuSelection = skuBean.getSkuMap();
        }

        if (manifestType == 23) {
            // 原料: 在生产开单键盘中选择单品
            Product product = item.product;
            ProductItem[] productItems = product.productItems;
            List<ProductItem> productItemList = new ArrayList<>();
            if (skuSelection == null || skuSelection.isEmpty()) {
                // 未选SKU时显示全部单品
                List<ProductItem> items = Arrays.asList(item.product.productItems);
                productItemList.addAll(items);
            } else {
                // 只显示符合所选SKU的单品
                int length = productItems.length;
                // A product item matches only if every one of its SKU values is in the chosen SKU
                // bean, and an item with no SKU values stays matched. With Red and L chosen, an
                // item valued Red+L is kept and one valued Red+M is dropped.
                for (int i = 0; i < length; i++) {
                    ProductItem productItem = productItems[i];
                    SKUValue[] skuValues = productItem.skuValues;
                    boolean isMatched = true;
                    int count = skuValues.length;
                    for (int j = 0; j < count; j++) {
                        SKUValue skuValue = skuValues[j];
                        if (!item.productSkuBean.contains(skuValue)) {
                            isMatched = false;
                            break;
                        }
                    }
                    if (isMatched) {
                        productItemList.add(productItem);
                    }
                }
            }

            bomKeyboard.setTitleName(product.name);
            bomKeyboard.setProductItems(productItemList, selectedBeans);
            bomKeyboard.bindShadowClick();
        } else {
            chooseProductPresenter.chooseProduct(item.product, skuSelection);
        }
    }

    /**
     * Works on a clone, so the listed product keeps its own values. The clone takes its unit, unit
     * digits and price from the item at index. Its last purchase price is looked up by that unit's
     * UUID and falls back to 0 when none is recorded.
     */
    @Override
    public void onProductChosenAt(ChooseProductItem item, int index) {
        Product product = item.product.clone();
        HashMap<String, Double> lastPurchasePriceMap = item.product.lastPurchasePriceMap;
        ProductItem productItem = item.product.productItems[index];
        product.unitUUID = productItem.unitUUID;
        product.unit = productItem.unitName;
        product.unitDigit = productItem.unitDigits;
        product.sellPrice = productItem.itemPrice;
        if (lastPurchasePriceMap.containsKey(product.unitUUID)) {
            product.lastPurchasePrice = lastPurchasePriceMap.get(product.unitUUID);
        } else {
            product.lastPurchasePrice = 0;
        }

        // For type 23 the BOM keyboard is limited to this one item. Otherwise the presenter gets
        // the per-unit product with no SKU selection.
        if (manifestType == 23) {
            List<ProductItem> productItems = new ArrayList<>();
            productItems.add(productItem);
            String productName = product.name;
            bomKeyboard.setTitleName(productName);
            bomKeyboard.setProductItems(productItems, selectedBeans);
            bomKeyboard.bindShadowClick();
        } else {
            chooseProductPresenter.chooseProduct(product, null);
        }
    }

    @Override
    public void showSku(SkuBean skuBean) {
        skuPopup.setSkuBean(skuBean);
    }

    @Override
    public void showProduct(Product product, InventoryDetail inventoryDetail) {
    }

    @Override
    public void showProductSwap(Product originalProduct, InventoryDetail inventoryDetail, Product newProduct) {
    }

    @Override
    public void showProductChange(Product product, Product newProduct, Manifest.ManifestTransaction manifestTransaction) {

    }

    /**
     * Passes the product, SKU selection and inventory detail to the counting presenter, and does
     * nothing when that presenter is null.
     */
    @Override
    public void showSkuDetail(Product product, HashMap<String, List<SKUValue>> skuSelection, InventoryDetail inventoryDetail) {
        if (countPresenter != null) {
            countPresenter.chooseCountProduct(product, skuSelection, inventoryDetail);
        }
    }


    @Override
    public void showWarehouse(Warehouse warehouse) {

    }

    /**
     * Runs once the manifest service is bound. The counting presenter is set up first for type 8,
     * or an assembly manifest is started for type 23. Only then is the product presenter
     * initialised and the product load started, whose result arrives in showChooseMap.
     */
    @Override
    public void bindService(@NonNull BroadcastResultService service) {
        ManifestOperateService manifestOperateService = (ManifestOperateService) service;
        // 绑定服务成功
        Intent intent = getIntent();
        // The type 8 check reads the intent again, while the type 23 checks use the field, which
        // showRecord may have replaced.
        int manifestType = intent.getIntExtra("extra_key_manifest_type", -1);
        if (manifestType == 8) {
            countPresenter.initManifestService(manifestOperateService);
            countPresenter.startCountingService();
        } else if (this.manifestType == 23) {
            // 生产开单
            manifestOperateService.startAssembleManifest();
        }
        chooseProductPresenter.init(manifestOperateService);
        if (this.manifestType == 23) {
            // For type 23, extra type 2 loads with loadCuisineAndSaleProducts(false) and every
            // other value with loadProductAndItems. All other manifest types load products with
            // inventory.
            int extraValue = intent.getIntExtra("extra.chooseProductType", 1);
            if (extraValue == 2) {
                chooseProductPresenter.loadCuisineAndSaleProducts(false);
            } else {
                chooseProductPresenter.loadProductAndItems();
            }
        } else {
            chooseProductPresenter.loadProductAndInventory();
        }
    }

    @Override
    public void showCountResult(String number, long recordId) {

    }

    /**
     * Keeps only warehouses whose status is 0 and whose ID is not 1, then rebuilds the popup. A
     * later call therefore replaces both the list and the popup.
     */
    @Override
    public void showWarehouses(List<Warehouse> warehouses) {
        this.warehouses = new ArrayList<>();
        for (Warehouse wh : warehouses) {
            if (wh.warehouseStatus == 0 && wh.warehouseID != 1) {
                this.warehouses.add(wh);
            }
        }
        setupWarehousePopup();
    }

    @Override
    public void showChooseList(List<ChooseProductItem> items, int method) {

    }

    /**
     * Dismisses the loading dialog, then flattens the map's lists in key-set order into allItems
     * before showing them. The category popup is filled from the same keys.
     */
    @Override
    public void showChooseMap(Map<String, ArrayList<ChooseProductItem>> listMap) {
        showRetry();
        ArrayList<ChooseProductItem> items = new ArrayList<>();
        Set<String> keySet = listMap.keySet();
        for (String key : keySet) {
            ArrayList<ChooseProductItem> chooseProductItems = listMap.get(key);
            items.addAll(chooseProductItems);
        }
        allItems = items;
        showItems(items);

        updateCategoryList(listMap);
    }

    @Override
    public void showWarehouseResult(boolean success, String msg) {

    }

    /**
     * The fragment's SKU adapter asks this whether to pre-mark a value; the answer comes from the
     * presenter's current selection.
     */
    @Override
    public boolean shouldPreselect(Product product, SKUValue skuValue) {
        return chooseProductPresenter.isSkuValueSelected(product, skuValue);
    }


    @Override
    public void showChooseItem(ChooseProductItem chooseProductItem) {

    }

    @Override
    public void showProductUpdate(Product product, InventoryDetail inventoryDetail) {

    }

    /**
     * Hands the transactions to the product keyboard and shows it. Confirmation later goes through
     * keyboardListener.canConfirm.
     */
    @Override
    public void showPage(List<TransactionBean> transactionBeans, int inventoryType) {
        productKeyboard.setTransactions(transactionBeans, inventoryType);
        productKeyboard.showKeyboard();
    }

    /**
     * Takes the warehouse from the presenter, so later switch checks compare against the one now
     * loaded. The map argument is not used; only the fragment's onDateClick is called.
     */
    @Override
    public void showChooseMapUpdate(Map<String, ArrayList<ChooseProductItem>> chooseProductMap) {
        warehouseId = chooseProductPresenter.getWarehouse();
        // 数据已经更新,更新对应的Fragment
        if (itemListFragment != null) {
            itemListFragment.onDateClick();
        }
    }

    /**
     * The screen closes only when isCart is true; the message is ignored.
     */
    @Override
    public void onCommitResult(boolean isCart, String s) {
        if (isCart) {
            finish();
        }
    }

    @Override
    public void showSelectedItem(@Nullable ChooseProductItem chooseProductItem) {

    }

    @Override
    public void showAddedItems(List<ChooseProductItem> itemList) {

    }

    @Override
    public void onDeleteCountResult(boolean isCart, String s) {
        if (isCart) {
            finish();
        }
    }

    /**
     * Dismisses any earlier loading dialog before opening a new one, so two are never stacked and
     * loadingDialog holds the visible one.
     */
    @Override
    public void showEmpty() {
        showRetry();
        loadingDialog = LoadingDialogHelper.showLoadingDialog(this);
    }

    /**
     * Builds a stock-shortage message from the first transaction only, so a non-null list must
     * hold at least one element. For values Red and L the builder holds '; Red; L'. Removing the
     * first character leaves ' Red; L', and the dialog reads 'Shirt Red; L 库存不足'.
     */
    @Override
    public void showList(List<TransactionBean> list) {
        if (list != null) {
            TransactionBean transactionBean = list.get(0);
            Manifest.ManifestTransaction manifestTransaction = transactionBean.getManifestTransaction();
            StringBuilder transactionName = new StringBuilder(manifestTransaction.getProductName());
            SKUValue[] skuValues = manifestTransaction.getSkuValues();
            if (skuValues != null && skuValues.length != 0) {
                StringBuilder skuValueBuilder = new StringBuilder();
                for (SKUValue skuValue : skuValues) {
                    skuValueBuilder.append("; ").append(skuValue.getSkuValue());
                }
                // Any appended value makes the length at least 2, so this holds whenever the loop
                // has run at least once.
                if (skuValueBuilder.length() > 1) {
                    skuValueBuilder.deleteCharAt(0);
                }
                transactionName.append(skuValueBuilder);
            }
            AlertDialog dialog = DialogUtils.showDialogWithButtonListener(mContext, "", transactionName.toString() + " 库存不足", "确定", null);
            dialog.show();
        }
    }


    /**
     * Closes the loading dialog. showChooseMap, showEmpty and onDestroy call it too, so the dialog
     * is not left open.
     */
    @Override
    public void showRetry() {
        DialogUtils.dismissDialog(loadingDialog);
    }

    @Override
    public void showPendingTransactions(List<CountingTransaction> transactions) {

    }

    @Override
    public void showCountedTransactions(List<CountingTransaction> transactions) {

    }

    @Override
    public void onOk() {

    }

    /**
     * Only looks up views. State is set in initWidget and listeners in setListener, which onCreate
     * calls after this.
     */
    @Override
    protected void findWidget() {
        super.findWidget();
        backView = findViewById(AppResources.IdRes2.backIv);
        titleView = (TextView) findViewById(AppResources.IdRes2.titleTv);
        titleLayout = (LinearLayout) findViewById(AppResources.IdRes2.titleLl);
        scanView = (ImageView) findViewById(AppResources.IdRes2.scanIv);
        searchIconView = (ImageView) findViewById(AppResources.IdRes2.searchIv);
        tabModeView = (ImageView) findViewById(AppResources.IdRes2.tabModeIv);
        costView = (MoneyTextView) findViewById(AppResources.IdRes2.costTv);
        checkoutButton = (TextView) findViewById(AppResources.IdRes2.checkoutBtn);
        emptyLayout = (RelativeLayout) findViewById(AppResources.IdRes2.choose_product_empty_rl);
        emptyAddButton = (TextView) findViewById(AppResources.IdRes2.choose_product_empty_add_bt);


        sortOutLayout = findViewById(AppResources.IdRes2.inventory_sort_out_ll);
        sortLayout = findViewById(AppResources.IdRes2.inventory_sort_ll);
        categoryLayout = findViewById(AppResources.IdRes2.inventory_sort_category_ll);
        skuLayout = findViewById(AppResources.IdRes2.inventory_sku_ll);
        countLayout = findViewById(AppResources.IdRes2.inventory_count_ll);
        searchButton = findViewById(AppResources.IdRes2.inventory_search_iv);
        searchContainer = (SearchView) findViewById(AppResources.IdRes2.inventory_search_container);
        remarkView = findViewById(AppResources.IdRes2.remarkBtn);
        cartView = findViewById(AppResources.IdRes2.shoppingCartIv);
        productCountView = (TextView) findViewById(AppResources.IdRes2.productCountTv);

        countingKeyboard = (CountingKeyboard) findViewById(AppResources.IdRes2.keyboard_manifest_inventory_view);
        productKeyboard = (ProductKeyboardView) findViewById(AppResources.IdRes2.keyboard_view);
        bomKeyboard = (ProductBomKeyboard) findViewById(AppResources.IdRes2.keyboard_product_assemble_view);

    }

    /**
     * Empty lists are ignored. Otherwise the keyboard title comes from the first transaction, and
     * the whole list is loaded into the counting keyboard.
     */
    @Override
    public void showAdjustedTransactions(List<CountingTransaction> transactions) {
        if (!transactions.isEmpty()) {
            String productName = transactions.get(0).productName;
            countingKeyboard.setProductName(productName);
            countingKeyboard.setTransactions(transactions);
            countingKeyboard.bindShadowClick();
        }
    }

    /**
     * The adjusted counting transactions go to the counting presenter when it exists.
     */
    @Override
    public void onConfirm(List<CountingTransaction> countingTransactionList) {
        if (countPresenter != null) {
            countPresenter.updateCountManifest(countingTransactionList);
        }
    }

    /**
     * Reads the launch extras, sets up the bottom bar for the manifest type and builds the popups.
     * It then starts the warehouse query and the service binding, whose callbacks fill the screen.
     */
    @Override
    protected void initWidget() {
        super.initWidget();
        searchIconView.setVisibility(View.GONE);
        tabModeView.setVisibility(View.GONE);
        scanView.setVisibility(View.VISIBLE);
        scanView.setImageResource(AppResources.DrawableRes2.icon_scan_billing);

        Intent intent = getIntent();
        fromPending = intent.getBooleanExtra("isNavigateFromPending", false);
        // Defaults to true, so a caller that omits the extra still gets the leave confirmation.
        isFirstActivity = intent.getBooleanExtra("extra_key_is_first_activity", true);
        manifestType = intent.getIntExtra("extra_key_manifest_type", -1);
        wasteType =intent.getIntExtra("extra_key_waste_type", -1);//获取报损类型

        bom = intent.getParcelableExtra("extra_key_Bom");
        if (manifestType == 23) {
            scanView.setVisibility(View.GONE); // 扫码开单不显示
            // The Bom must be present and must name its finished product by item ID or by UUID;
            // otherwise an error toast is shown and the screen closes.
            if ((bom == null) || ((bom.goodsItemID == 0) && TextUtils.isEmpty(bom.productUUID))) {
                // 成品没选择
                ToastUtils.showShortToast(mContext, "原料数据错误");
                finish();
            } else {
                int length = bom.materials.length;
                if (length > 0) {
                    selectedBeans.clear();
                    // materials and materialCounts are read at the same index, so materialCounts
                    // must be at least as long as materials. Each material becomes a
                    // ProductItemBean keyed by its item ID, and a repeated ID keeps the last
                    // count.
                    for (int i = 0; i < length; i++) {
                        ProductItemBean productItemBean = new ProductItemBean(bom.materials[i], bom.materialCounts[i]);
                        selectedBeans.put(bom.materials[i].itemId, productItemBean);
                    }
                }
            }
        }

        // Types other than 8 and 23 show the cart, cost and remark with a '结账' button. Types 8 and
        // 23 show only the selected count with '确定'.
        if (manifestType != 8 && manifestType != 23) {
            productCountView.setVisibility(View.GONE);
            cartView.setVisibility(View.VISIBLE);
            costView.setVisibility(View.VISIBLE);
            remarkView.setVisibility(View.VISIBLE);
            checkoutButton.setText("结账");
        } else {
            // 盘点 或 生产
            cartView.setVisibility(View.GONE);
            costView.setVisibility(View.GONE);
            remarkView.setVisibility(View.GONE);
            productCountView.setVisibility(View.VISIBLE);
            checkoutButton.setText("确定");
        }
        if (wasteType==0||wasteType==1){
            countingKeyboard.setProductCountWaste(true);
        }
        // Popups are built before the presenters are called, so callbacks such as showSku and
        // showChooseMap find them ready.
        setupPopups();

        warehousePresenter.queryAllWareHouse();

        servicePresenter.bindManifestOpService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the scan screen launched from scanIv, 2 is the remark editor opened from
        // remarkBtn, and 3 returns a searched product. Requests 1 and 3 both ask the presenter to
        // find the returned product's position.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK && data != null) {
                    // 从扫码页面返回
                    ChooseProductItem productItem = data.getParcelableExtra("extra_sku_product");
                    chooseProductPresenter.findProductPosition(productItem.product);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    Bundle retBundle = data.getExtras();
                    if (retBundle != null) {
                        // A missing result string falls back to an empty string, which deselects
                        // the remark button.
                        String remark = retBundle.getString("extra.result", "");
                        updateRemarkState(remark);
                        // 更新数据
                        chooseProductPresenter.updateRemark(remark);
                    }
                }
                break;
            case 3:
                if (resultCode == RESULT_OK && data != null) {
                    ChooseProductItem productItem = data.getParcelableExtra("extra_key_search_product");
                    chooseProductPresenter.findProductPosition(productItem.product);
                }
                break;
        }
    }

    /**
     * Back first closes whichever keyboard is open, checking the counting, BOM and product
     * keyboards in that order. Only when none is open does it try to leave.
     */
    @Override
    public void onBackPressed() {
        if (countingKeyboard.isShown()) {
            countingKeyboard.hide();
        } else if (bomKeyboard.isShown()) {
            bomKeyboard.hide();
        } else if (productKeyboard != null && productKeyboard.getVisibility() == View.VISIBLE) {
            productKeyboard.setVisibility(View.GONE);
        } else {
            // Leaving asks for confirmation only when the cart badge is visible, this is the first
            // screen and it was not opened from pending. The wording uses '进货' when the
            // presenter's manifest type is 0 and '出货' otherwise.
            if (cartBadge != null && cartBadge.isShown() && !fromPending && isFirstActivity) {
                String title;
                if (chooseProductPresenter.getManifestType() == 0) {
                    title = "进货";
                } else {
                    title = "出货";
                }
                AlertDialog builder = DialogUtils.showTwoButtonDialog(mContext, "",
                    "您有未完成的货单,是否结束本次" + title + "?", "继续" + title, "结束", null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Calls the superclass directly, so the confirmation is not asked
                            // again.
                            ChooseInventoryProductActivity.super.onBackPressed();
                        }
                    });
                builder.show();

            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == AppResources.IdRes2.titleLl) {
            // warehouses and warehousePopup are both set once showWarehouses runs. The popup is
            // centred horizontally: on a 1080-px screen with 600-px content, the x offset is (1080
            // - 600) / 2 = 240.
            if (warehouses != null) {
                int width = ScreenUtils.getScreenWidth(mContext);
                int contentWidth = warehousePopup.getContentWidth();
                warehousePopup.showAt((View) titleLayout.getParent(), (width - contentWidth) / 2, 0);
            }
        } else if (viewId == AppResources.IdRes2.backIv) {
            onBackPressed();
        } else if (viewId == AppResources.IdRes2.scanIv) {
            //启动扫码开单
            ScanCodeBillingActivity.launch(this, 1);
        }

        if (viewId == AppResources.IdRes2.choose_product_empty_add_bt) {
            //启动新建商品页面
            ProductEditActivity.start(this, null);
        }


        // View IDs are distinct, so only one of these separate checks matches per click.
        if (viewId == AppResources.IdRes2.inventory_sort_ll) {
            sortLayout.setSelected(true);
            showSortPopup();
        } else if (viewId == AppResources.IdRes2.inventory_sort_category_ll) {
            categoryLayout.setSelected(true);
            showCategoryPopup();
        } else if (viewId == AppResources.IdRes2.inventory_sku_ll) {
            skuLayout.setSelected(true);
            showSkuPopup();
        } else if (viewId == AppResources.IdRes2.inventory_count_ll) {
            countLayout.setSelected(true);
            showCountPopup();
        } else if (viewId == AppResources.IdRes2.inventory_search_iv) {
            // Opening search resets the stock, SKU and category popups and filterIndex, because
            // the keyword filter starts again from allItems.
            dismissCountPopup();
            dismissSkuPopup();
            dismissCategoryPopup();
            filterIndex = 0;
            sortOutLayout.setVisibility(View.GONE);
            searchContainer.setVisibility(View.VISIBLE);
            searchContainer.setText("");
            searchContainer.requestFocus();
        } else if (viewId == AppResources.IdRes2.checkoutBtn) {
            // Type 8 needs at least one counted item. Waste types 0 and 1 then open the waste
            // counting variant, and all other types open plain counting.
            if (8 == manifestType) {
                if (cartCount == 0) {
                    ToastUtils.showLongToast(mContext, getString(AppResources.StringRes.toast_choose_product_list_add_null));
                } else {
                    //判断是否是报损入库
                    if (wasteType==0||wasteType==1){
                        SaleManifestActivity.startWasteCounting(mContext);
                    } else {
                        SaleManifestActivity.startCounting(mContext);
                    }
                }
            } else if (23 == manifestType) {
                // The BOM result is rebuilt from selectedBeans. Values are copied in map order,
                // and the i-th ID, count and item come from the same bean, so the three arrays
                // stay aligned. The Bom is returned with RESULT_OK and the screen closes.
                int length = selectedBeans.size();
                if (length == 0) {
                    ToastUtils.showLongToast(mContext, getString(AppResources.StringRes.toast_choose_product_list_add_null));
                } else {
                    ProductItemBean[] itemArr = new ProductItemBean[length];
                    selectedBeans.values().toArray(itemArr);
                    long[] materialIDs = new long[length];
                    double[] materialCounts = new double[length];
                    ProductItem[] productItems = new ProductItem[length];
                    for (int i = 0; i < length; i++) {
                        ProductItemBean productItemBean = itemArr[i];
                        materialIDs[i] = productItemBean.productItem.itemId;
                        materialCounts[i] = productItemBean.count;
                        productItems[i] = productItemBean.productItem;
                    }
                    bom.materialIDs = materialIDs;
                    bom.materialCounts = materialCounts;
                    bom.materials = productItems;
                    Intent intent = new Intent();
                    intent.putExtra("extra_key_Bom", bom);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                // For other types, a visible badge means the cart has items to check out.
                if (cartBadge != null && cartBadge.isShown()) {
                    CheckoutActivity.start(mContext);
                } else {
                    ToastUtils.showLongToast(mContext, getString(AppResources.StringRes.toast_choose_product_list_add_null));
                }
            }
        } else if (viewId == AppResources.IdRes2.shoppingCartIv) {
            // The sale manifest screen opens only while the badge is visible; otherwise the tap
            // does nothing.
            if (cartBadge != null && cartBadge.isShown()) {
                SaleManifestActivity.start(mContext);
            }
        } else if (viewId == AppResources.IdRes2.remarkBtn) {
            String remark = chooseProductPresenter.getRemark();
            // Opened with request code 2, whose result onActivityResult stores as the new remark.
            EditActivity.start(this, 2, remark, "备注", true);
        }
    }

    /**
     * The root view is kept so the soft keyboard can be hidden when search is cancelled. Views are
     * found, then initialised, then wired, since each step needs the one before.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = LayoutInflater.from(this).inflate(AppResources.LayoutRes.activity_choose_inventory_product, null);
        setContentView(rootView);
        findWidget();
        initWidget();
        setListener();
    }

    /**
     * Dismisses the loading dialog before the window goes away.
     */
    @Override
    protected void onDestroy() {
        showRetry();
        super.onDestroy();
    }

    /**
     * The stock and sort popups share one list view ID, so the handler tells them apart by which
     * popup is showing. countPopup is used without a null check, which relies on setupPopups
     * having run.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == AppResources.IdRes2.sort_list_popup_window_lv) {
            if (countPopup.isShowing()) {
                dismissSkuPopup();
                dismissCategoryPopup();
                dismissSortPopup();
                filterIndex = position;
                countPopup.selectItem(filterIndex);
                filterByStock(filterIndex);
                countPopup.dismiss();
            }

            if (sortPopup != null && sortPopup.isShowing()) {
                dismissCountPopup();
                dismissSkuPopup();
                dismissCategoryPopup();
                sortIndex = position;
                sortPopup.selectItem(sortIndex);
                if (RolePermissions.isClerk()) {
                    // For clerks, the stored index is shifted by 2. Picking '库存从高到低' (0) then
                    // sorts with 2 and '库存从低到高' (1) with 3, and neither picks a comparator, so the
                    // list keeps its original order.
                    sortIndex = sortIndex + 2;
                }
                sortItems(sortIndex);

                sortPopup.dismiss();
            }
        }
    }

    /**
     * Clickable views route to onClick and share one touch-feedback listener. Search text changes
     * go to searchListener, and each keyboard reports back through this activity.
     */
    @Override
    protected void setListener() {
        super.setListener();
        TouchFeedbackListener listener = new TouchFeedbackListener();
        backView.setOnClickListener(this);
        backView.setOnTouchListener(listener);
        scanView.setOnClickListener(this);
        scanView.setOnTouchListener(listener);

        remarkView.setOnClickListener(this);
        remarkView.setOnTouchListener(listener);
        checkoutButton.setOnClickListener(this);
        checkoutButton.setOnTouchListener(listener);
        cartView.setOnClickListener(this);
        cartView.setOnTouchListener(listener);

        productKeyboard.setOnKeyBoardListener(keyboardListener);
        countingKeyboard.setOnClickOkListener(this);
        bomKeyboard.setOnConfirmListener(this);

        emptyAddButton.setOnClickListener(this);
        titleLayout.setOnClickListener(this);
        sortLayout.setOnClickListener(this);
        categoryLayout.setOnClickListener(this);
        skuLayout.setOnClickListener(this);
        countLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchContainer.setOnSearchViewClickListener(searchListener);
    }
}
