/*
 * Lets the user set a product's assist units beside its fixed main unit, then saves them and
 * returns the updated product to the launching screen. On start it reads the product from the
 * intent and asks the unit presenter for every unit, which fills the wheel picker. It also asks
 * the product presenter for the stored product units; showProductUnits merges these with the
 * product's own non-main items into the swipeable list. Tapping a row opens the wheel, and the
 * picked unit goes to the row remembered in selectedPosition. A swipe delete may wait for an
 * inventory query, with canDelete and deletePosition carrying the decision to showDetails; the
 * finish menu validates, saves and hands back through setEditable.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.bean.PinYinInventoryDetail;
import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.callback.InventoryListView;
import com.melvaren.app.callback.UnitListView;
import com.melvaren.app.callback.warehouse.ProductFormView;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.resources.main.AppResources;
import com.melvaren.app.presenter.IInventoryPresenter;
import com.melvaren.app.presenter.IUnitPresenter;
import com.melvaren.app.presenter.product.IProductPresenter;
import com.melvaren.app.ui.product.adapter.AssistUnitAdapter;
import com.melvaren.app.widget.WheelSelectView;
import com.melvaren.lib.common.io.KeyboardUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modcore.model.Unit;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.yanzhenjie.recyclerview.swipe.Closeable;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置主单位辅单位
 */
public class MainAssistUnitActivity extends BaseActivity implements View.OnClickListener, UnitListView, ProductFormView,
        InventoryListView, AssistUnitAdapter.OnUnitClickListener, WheelSelectView.OnCompleteClickListener,
        SwipeMenuItemClickListener {

    private ImageView addAssistUnitIv;
    private TextView mainUnitTv;
    private SwipeMenuRecyclerView assistUnitRv;
    private WheelSelectView unitWheelSelectView;
    /**
     * Adapter row whose unit the wheel is editing; set in onUnitClick and read in
     * onComplete.
     */
    private int selectedPosition;
    private View rootView;
    /**
     * Units in the same order as the wheel's names, so a wheel index can be mapped back to its
     * Unit.
     */
    private List<Unit> units;
    private AssistUnitAdapter adapter;
    private Product product;
    // 商品没有uuid时使用的uuid
    private String generatedUuid;

    protected IUnitPresenter unitPresenter;
    protected IProductPresenter productPresenter;
    protected IInventoryPresenter inventoryPresenter;

    private View assistUnitLineView;
    /**
     * Row to remove once the inventory check completes, kept because the answer arrives later in
     * showDetails.
     */
    private int deletePosition;
    /**
     * Reset to true for each delete swipe; showDetails clears it when the unit still holds stock.
     */
    private boolean canDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = View.inflate(mContext, AppResources.LayoutRes.activity_main_assist_unit, null);
        setContentView(rootView);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        mainUnitTv = (TextView) findViewById(AppResources.IdRes.unit_main_tv);
        assistUnitRv = (SwipeMenuRecyclerView) findViewById(AppResources.IdRes.unit_assist_rv);
        addAssistUnitIv = (ImageView) findViewById(AppResources.IdRes.add_assist_unit_iv);
        unitWheelSelectView = (WheelSelectView) findViewById(AppResources.IdRes.unit_change_wsv);
        assistUnitLineView = findViewById(AppResources.IdRes.assist_unit_line_view);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("主辅单位");
        // Loads every unit for the wheel; the answer comes back through showUnits.
        unitPresenter.loadAllUnit();
        // 主辅单位
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        assistUnitRv.setLayoutManager(layoutManager);
        initSwipeMenu();

        Intent intent = getIntent();
        // The product must be present in the intent, since its unit and uuid are read right below.
        product = intent.getParcelableExtra("extra.product");
        generatedUuid = intent.getStringExtra("extra.generateUUid");

        mainUnitTv.setText(product.unit);

        // A product without a uuid falls back to the uuid passed as extra.generateUUid, which is
        // also used for new rows in showProductUnits.
        if (!TextUtils.isEmpty(product.uuid)) {
            productPresenter.queryProductUnitByProductUUid(product.uuid);
        } else {
            productPresenter.queryProductUnitByProductUUid(generatedUuid);
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        addAssistUnitIv.setOnClickListener(this);
        unitWheelSelectView.setOnCompleteClickedListener(this);
        assistUnitRv.setSwipeMenuItemClickListener(this);
    }

    @Override
    public void showUnits(List<Unit> result) {
        // The Unit objects are kept because the wheel only receives names and onComplete looks
        // the unit up again by index.
        units = result;
        List<String> units = new ArrayList<>();
        for (Unit unit : result) {
            units.add(unit.getName());
        }
        unitWheelSelectView.setData("单位", units.toArray(new String[units.size()]));
    }

    private void initSwipeMenu() {
        SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
                // The 70dp delete button width is converted to pixels for the current screen
                // density.
                int width = DensityUtils.dp2px(mContext, 70.0F);
                SwipeMenuItem deleteItem = new SwipeMenuItem(mContext)
                        .setBackgroundDrawable(null)
                        .setBackgroundDrawable(AppResources.DrawableRes.selector_delete_item)
                        .setImage(AppResources.DrawableRes.swipe_more_delete)
                        .setWidth(width)
                        .setHeight(-1);
                rightMenu.addMenuItem(deleteItem);
            }
        };
        assistUnitRv.setSwipeMenuCreator(mSwipeMenuCreator);
    }

    @Override
    public void showProductUnits(List<ProductUnit> productUnits) {
        // Builds the row list from the product's items minus the one for the main unit, since the
        // main unit is shown separately in mainUnitTv.
        ProductItem[] items = product.productItems;
        List<ProductItem> existItems = new ArrayList<>();
        for (int i = 0; items != null && i < items.length; i++) {
            ProductItem item = items[i];
            // Matches on unit uuid, so an item whose unitUUID equals product.unitUUID is dropped;
            // null on both sides counts as equal.
            if (!TextUtils.equals(item.unitUUID, product.unitUUID)) {
                existItems.add(item);
            }
        }
        // 所有的可添加出去的辅单位
        List<ProductItem> result = existItems;
        if (productUnits != null) {
            for (ProductUnit unit : productUnits) {
                String unitName = unit.unitName;
                boolean count = false;
                for (ProductItem item : result) {
                    String existUnitName = item.unitName;
                    // A stored unit counts as already present only when its name is non-empty and
                    // equals an existing row's name ignoring case; an empty name never matches, so
                    // such a unit is always added.
                    if (!(TextUtils.isEmpty(unitName) || !unitName.equalsIgnoreCase(existUnitName))) {
                        count = true;
                        break;
                    }
                }
                // Example: existing rows "Box" and "Case" with stored units "box" and "Bag" add
                // only a new "Bag" row, which takes the unit uuid, name and ratio from the stored
                // unit.
                if (!count) {
                    ProductItem item = new ProductItem();
                    if (TextUtils.isEmpty(product.uuid)) {
                        item.goodsUUID = generatedUuid;
                    } else {
                        item.goodsUUID = product.uuid;
                    }
                    item.unitUUID = unit.unitUUID;
                    item.unitName = unit.unitName;
                    item.ratio = unit.ratio;
                    result.add(item);
                }
            }
        }
        // The divider line is hidden when there are no assist rows to separate.
        if (result.isEmpty()) {
            assistUnitLineView.setVisibility(View.GONE);
        } else {
            assistUnitLineView.setVisibility(View.VISIBLE);
        }

        // The adapter is created only here, after the query answers; the click, delete and save
        // paths all use it.
        adapter = new AssistUnitAdapter(mContext, product, result);
        adapter.setListener(this);
        assistUnitRv.setAdapter(adapter);
    }

    @Override
    public void onUnitClick(int position, String name) {
        KeyboardUtils.hideSoftInput(mContext, rootView);
        // Remembers which row asked, because the wheel reports only its own index back to
        // onComplete.
        selectedPosition = position;
        // An empty row name starts the wheel at its first entry; otherwise the wheel jumps to the
        // row's current unit.
        if (TextUtils.isEmpty(name)) {
            unitWheelSelectView.setCurrentItem(0);
        } else {
            unitWheelSelectView.setCurrentItem(name);
        }
        unitWheelSelectView.show();
    }

    @Override
    public void onComplete(int position, String unitUuid) {
        // position is a wheel index, valid because units and the wheel data were built in the same
        // order in showUnits.
        Unit unit = units.get(position);
        adapter.setUnit(selectedPosition, unit);
    }

    @Override
    public void onClick(View v) {
        KeyboardUtils.hideSoftInput(mContext, rootView);
        if (v.getId() == AppResources.IdRes.add_assist_unit_iv) {
            adapter.addItem();
        }
    }

    @Override
    public void onItemClick(Closeable swipeMenuBridge, int position, int direction, int menuPosition) {
        // The open swipe menu is closed before anything else, whether or not the row is then
        // removed.
        swipeMenuBridge.smoothCloseMenu();
        // The delete item is the only entry in the right menu, and only a menuPosition of -1
        // starts the inventory check.
        if (menuPosition == -1) {
            canDelete = true;
            deletePosition = position;
            String goodsUuid = product.uuid;
            // A product without a uuid is deleted straight away, since there is no stored
            // inventory to query.
            if (!TextUtils.isEmpty(goodsUuid)){
                String unitUuid = "";
                List<ProductItem> items =  adapter.getItems();
                // The row's unit uuid is found by comparing its name to every known unit, ignoring
                // case; the first match wins.
                if (items != null && position < items.size()){
                    for (Unit unit : units){
                        ProductItem item = items.get(position);
                        if (unit.getName().equalsIgnoreCase(item.unitName)){
                            unitUuid = unit.getUuid();
                            break;
                        }
                    }
                }
                if (!TextUtils.isEmpty(unitUuid)){
                    // The delete now waits: showDetails receives the inventory and makes the final
                    // call to deleteAssistUnit.
                    inventoryPresenter.queryInventory(goodsUuid, unitUuid, -1L);
                    return;
                }
            }
        }
        // Reached when no inventory query was sent, such as an unsaved product or a row whose name
        // matched no known unit.
        deleteAssistUnit();
    }

    @Override
    public void onDeleteResult(boolean isSuccess, String unitUuid) {

    }

    /**
     * Removes the row remembered in deletePosition unless showDetails found stock, in which case a
     * toast explains the refusal.
     */
    private void deleteAssistUnit(){
        if (canDelete) {
            adapter.removeItem(deletePosition);
        } else {
            ToastUtils.showShortToast(mContext, "该辅单位存在库存,不能进行删除");
        }
    }

    @Override
    public void showFormProducts(List<Product> formList) {

    }

    @Override
    public void onBackPressed() {
        // Back first hides an open unit wheel and only leaves the screen when the wheel is already
        // hidden.
        if (unitWheelSelectView.getVisibility() == View.VISIBLE){
            unitWheelSelectView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuRes.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.IdRes.menu_item_finished) {
            if (adapter != null){
                List<ProductItem> items = adapter.getItems();
                List<String> existUnitName = new ArrayList<>();
                // Checks run in order and stop at the first failing row with a toast: empty name,
                // then a name repeated from an earlier row (exact string match), then a name equal
                // to the main unit ignoring case, then a ratio below 1.
                for (ProductItem itemModel : items){
                    String unitName = itemModel.unitName;
                    if (TextUtils.isEmpty(unitName)){
                        ToastUtils.showShortToast(mContext, "当前存在未选择的单位,请先进行选择");
                        return true;
                    } else if (existUnitName.contains(unitName)){
                        ToastUtils.showShortToast(mContext, "当前存在相同的单位,请重新选择");
                        return true;
                    } else if (unitName.equalsIgnoreCase(product.unit)){
                        ToastUtils.showShortToast(mContext, "辅单位不能与主单位相同,请重新选择");
                        return true;
                    } else if (itemModel.ratio < 1){
                        ToastUtils.showShortToast(mContext, "主辅单位换算比例需大于1,请重新设置");
                        return true;
                    }
                    existUnitName.add(unitName);

                }
                // Only the assist rows are sent; the main unit's item is added back in setEditable
                // after a successful save.
                ProductItem[] itemModels = items.toArray(new ProductItem[items.size()]);
                // 需要保存出来主单位, 辅单位
                productPresenter.saveMainAssistUnit(product, itemModels, generatedUuid);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setFavorite(Boolean success) {

    }

    @Override
    public void setEditable(boolean success) {
        if (success) {
            ToastUtils.showShortToast(mContext, "添加成功");
            // Appends a ratio 1 item for the main unit, filled from the product's own price,
            // barcode, images and digits, so product.productItems again holds the main unit along
            // with the assist units.
            List<ProductItem> productItems = adapter.getItems();
            ProductItem productItem = new ProductItem();
            productItem.unitUUID = product.unitUUID;
            productItem.itemPrice = product.sellPrice;
            productItem.goodsUUID = product.uuid;
            productItem.unitName = product.unit;
            productItem.imageName1 = product.imageName;
            productItem.imageName2 = product.imageName2;
            productItem.imageName3 = product.imageName3;
            productItem.imageName4 = product.imageName4;
            productItem.imageName5 = product.imageName5;
            productItem.itemBarCode = product.productBarCode;
            productItem.unitDigits = product.unitDigit;
            productItem.ratio = 1;
            productItems.add(productItem);
            ProductItem[] items = productItems.toArray(new ProductItem[productItems.size()]);
            product.productItems = items;
            // The launching intent is reused as the result, with the updated product under the
            // same extra.product key that start wrote.
            Intent data = getIntent();
            data.putExtra("extra.product", product);
            setResult(RESULT_OK, data);
            finish();
        } else {
            ToastUtils.showShortToast(mContext, "添加失败");
        }
    }

    /**
     * Required by the implemented view interfaces; of the inventory callbacks this screen acts
     * only on showDetails.
     */
    @Override
    public void showTotalA(double totalA) {

    }

    @Override
    public void showTotalB(double totalB) {

    }

    @Override
    public void showTotalC(double totalC) {

    }

    @Override
    public void showDetail(PinYinInventoryDetail productInventory) {

    }

    @Override
    public void showCuisines(List<Cuisine> enumCuisineList) {

    }

    @Override
    public void showPinYinList(List<PinYinInventoryDetail> pinYinList) {

    }

    @Override
    public void showLetters(List<String> letterList) {

    }

    @Override
    public void showSku(SkuBean skuBean) {

    }

    @Override
    public void showSearchResults(List<PinYinInventoryDetail> pinYinInventoryDetails) {

    }

    @Override
    public void showDetails(List<InventoryDetail> details, String unitUuid) {
        // Sums currentTotalCount over all details; only a total above 0 blocks the delete, so
        // counts of 3 and -3 (total 0) still allow it.
        if (details != null){
            double totalQuantity = 0;
            for (InventoryDetail detail : details){
                totalQuantity += detail.currentTotalCount;
            }
            if (totalQuantity > 0){
                canDelete = false;
            }
        }
        // Runs even when details is null, in which case canDelete stays true from the swipe and
        // the row is removed.
        deleteAssistUnit();
    }

    public static void start(Activity activity, int requestCode, Product product) {
        Intent intent = new Intent(activity, MainAssistUnitActivity.class);
        intent.putExtra("extra.product", product);
        // The product's own uuid is passed as the generated uuid, so both extras come from the
        // same product.
        intent.putExtra("extra.generateUUid", product.uuid);
        activity.startActivityForResult(intent, requestCode);
    }


}
