/*
 * Hosts the product-picking screen for several manifest types. Products arrive grouped by category
 * and are shown as pager pages, with either a top tab bar or a side list for switching. Picks go
 * to the chooser presenter, or for types 7, 9, 8 and 23 to the dismounting, assembling, counting
 * and BOM keyboards and their presenters. onCreate asks for warehouses and binds the manifest
 * service; bindService then starts the matching manifest, shows a loading dialog and requests
 * products, and showChooseMap or showChooseMapUpdate dismisses that dialog and builds the tabs.
 * currentPage is shared by the pager, tab bar, side list and grid popup, so every mode switch
 * keeps the same category.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.bean.ChooseProductItem;
import com.melvaren.app.bean.ProductItemBean;
import com.melvaren.app.bean.TransactionBean;
import com.melvaren.app.callback.MarkerView;
import com.melvaren.app.callback.ProductSelectView;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.callback.WarehouseView;
import com.melvaren.app.callback.manifest.StocktakingTaskView;
import com.melvaren.app.callback.product.ManifestDetailView;
import com.melvaren.app.callback.sku.InventoryDetailView;
import com.melvaren.app.callback.warehouse.BomView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.IChooseProductPresenter;
import com.melvaren.app.presenter.IManifestOpPresenter;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.presenter.assemblingmannifest.IAssemblingPresenter;
import com.melvaren.app.presenter.countmanifest.ICreateCountPresenter;
import com.melvaren.app.presenter.dismountingmanifest.IDismountingPresenter;
import com.melvaren.app.presenter.product.IProductBomPresenter;
import com.melvaren.app.res.generated.R;
import com.melvaren.app.ui.EditActivity;
import com.melvaren.app.ui.account.CheckoutActivity;
import com.melvaren.app.ui.manifest.SaleManifestActivity;
import com.melvaren.app.ui.product.adapter.ChooseProductSkuAdapter;
import com.melvaren.app.ui.product.adapter.ProductCategoryPagerAdapter;
import com.melvaren.app.ui.product.adapter.SideTypeAdapter;
import com.melvaren.app.widget.AssemblingKeyboard;
import com.melvaren.app.widget.BadgeTextView;
import com.melvaren.app.widget.DismountingKeyboard;
import com.melvaren.app.widget.GridPopup;
import com.melvaren.app.widget.HorizontalScrollViewPager;
import com.melvaren.app.widget.ProductDialogFragment;
import com.melvaren.app.widget.ProductKeyboardView;
import com.melvaren.app.widget.TabView;
import com.melvaren.app.widget.popup.CommunicationPopupWindow;
import com.melvaren.app.widget.keyboard.CountingKeyboard;
import com.melvaren.app.widget.keyboard.ProductBomKeyboard;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.shoppingcart.ShoppingCartView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.common.io.ScreenUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.book.BookInfoStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类 <code>ChooseProductActivity</code> 选择商品页面
 */
public class ChooseProductActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, MarkerView, ServiceBindingView, WarehouseView, ManifestDetailView, StocktakingTaskView,
        InventoryDetailView, BomView, ProductSelectView, ChooseProductSkuAdapter.SkuPreselectFilter,
        ChooseProductFragment.SkuCountListener, ChooseProductFragment.ProductSelectListener,
        AssemblingKeyboard.AssemblingKeyboardListener, DismountingKeyboard.DismountClickListener,
        TabView.OnTabItemClickListener, ProductDialogFragment.CuisineSpecListener,
        CommunicationPopupWindow.OnItemSelectListener, CountingKeyboard.OnCountingOkListener,
        ProductBomKeyboard.OnConfirmListener, ShoppingCartView.OnDeleteManifestListener {

    /**
     * 以isNavigateFromPending方式启动
     *
     * @param context 上下文
     */
    public static void launchFromPending(Context context) {
        // The pending flag is read back in initWidget; onBackPressed uses it to skip the
        // unfinished-manifest prompt. NEW_TASK lets a non-Activity context start this screen.
        Intent intent = new Intent(context, ChooseProductActivity.class);
        intent.putExtra("isNavigateFromPending", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 启动
     *
     * @param context 上下文
     */
    public static void launch(Context context, boolean isFirstActivity) {
        launchWithItem(context, isFirstActivity, null);
    }

    /**
     * NEW_TASK is added only when this screen starts a flow, so a screen opened from inside the
     * app stays in the caller's task.
     */
    public static void launchWithItem(Context context, boolean isFirstActivity, ChooseProductItem selectedItem) {
        Intent intent = new Intent(context, ChooseProductActivity.class);
        intent.putExtra("extra_key_is_first_activity", isFirstActivity);
        intent.putExtra("extra_sku_product", selectedItem);
        if (isFirstActivity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 启动
     *
     * @param context 上下文
     */
    public static void launchType6(Context context) {
        // Each typed launcher stores its type under the key initWidget and bindService read and
        // marks the screen as first, so back asks before leaving with items.
        Intent intent = new Intent(context, ChooseProductActivity.class);
        intent.putExtra("extra_key_manifest_type", 6);
        intent.putExtra("extra_key_is_first_activity", true);
        context.startActivity(intent);
    }

    /**
     * 盘点启动
     *
     * @param context 上下文
     */
    public static void launchType8(Context context) {
        Intent intent = new Intent(context, ChooseProductActivity.class);
        intent.putExtra("extra_key_manifest_type", 8);
        intent.putExtra("extra_key_is_first_activity", true);
        context.startActivity(intent);
    }

    /**
     * 启动
     *
     * @param context 上下文
     */
    public static void launchType7(Context context) {
        Intent intent = new Intent(context, ChooseProductActivity.class);
        intent.putExtra("extra_key_manifest_type", 7);
        intent.putExtra("extra_key_is_first_activity", true);
        context.startActivity(intent);
    }

    /**
     * 启动
     *
     * @param context 上下文
     */
    public static void launchType9(Context context) {
        Intent intent = new Intent(context, ChooseProductActivity.class);
        intent.putExtra("extra_key_manifest_type", 9);
        intent.putExtra("extra_key_is_first_activity", true);
        context.startActivity(intent);
    }

    /**
     * 生产启动
     *
     * @param context 上下文
     */
    public static void launchType23(Context context) {
        Intent intent = new Intent(context, ChooseProductActivity.class);
        intent.putExtra("extra_key_manifest_type", 23);
        intent.putExtra("extra_key_is_first_activity", true);
        context.startActivity(intent);
    }

    /**
     * Holds the title bar; it is hidden along with the pager when the category map is empty.
     */
    private LinearLayout menuLayout;

    private TabView typeTabView;
    private ListView sideTabList;
    private SideTypeAdapter sideTabAdapter;
    private CommunicationPopupWindow warehouseMenuDialog;
    private View backView;
    private TextView titleText;
    private LinearLayout titleLayout;
    private ImageView scanView;
    private ImageView searchView;
    private ImageView tabModeView;
    private MoneyTextView costView;
    private TextView checkoutButton;
    private TextView productCountText;
    /**
     * Has one page per category; its scrolling is turned off in side-list mode, where the list
     * alone changes pages.
     */
    private HorizontalScrollViewPager productViewPager;
    private ProductCategoryPagerAdapter pagerAdapter;
    // 空界面
    private RelativeLayout emptyLayout;
    private TextView emptyAddButton;
    /**
     * Quantity keyboard for ordinary picks; showPage fills and opens it, and onBackPressed closes
     * it before leaving.
     */
    private ProductKeyboardView productKeyboard;
    private View shoppingCartView;
    /**
     * Created lazily by showCount on the first positive count and never cleared, so a null or
     * hidden badge means the cart is empty; onBackPressed and the checkout and cart clicks rely on
     * this.
     */
    private BadgeTextView cartBadge;
    private View remarkView;
    private View bottomLayout;

    private View typeTabContainer;
    private View tabDivider;
    private View gridButton;
    private GridPopup sideTabGridDialog;
    /**
     * Counting keyboard, filled by showAdjustedTransactions and confirmed through onConfirm(List).
     */
    private CountingKeyboard countingKeyboard;
    private DismountingKeyboard dismountingKeyboard;
    // 拼装键盘
    private AssemblingKeyboard assemblingKeyboard;
    // 生产键盘
    private ProductBomKeyboard bomKeyboard;
    protected IServicePresenter servicePresenter;
    protected IChooseProductPresenter chooseProductPresenter;
    protected IWareHousePresenter wareHousePresenter;
    protected ICreateCountPresenter countPresenter;
    protected IDismountingPresenter dismountingPresenter;
    protected IAssemblingPresenter assemblingPresenter;
    protected IManifestOpPresenter manifestOpPresenter;
    protected IProductBomPresenter productBomPresenter;
    // 弹出dialog
    private Dialog progressDialog;
    // 规格dialog
    private ProductDialogFragment skuSelectDialog;

    /**
     * All items from every category flattened by collectItems; used to search and to resolve
     * product UUIDs for type 9.
     */
    private ArrayList<ChooseProductItem> chooseProductItems;
    /**
     * Last count passed to showCount; checkout for types 7, 8 and 9 and warehouse switching test
     * it against zero.
     */
    private int selectedCount;
    /**
     * Index of the shown category page, kept in step by page, tab, side-list and grid callbacks so
     * a mode switch reselects it.
     */
    private int currentPage;
    // 是否从pending界面进入
    private boolean isNavigateFromPending;
    private boolean isCuisineMode;
    private TableUsage tableUsage;
    /**
     * False only in cuisine mode without a selected book; it then routes checkout to pre-ordering
     * and the cart to the table-usage manifest view.
     */
    private boolean canPlaceOrder;
    // 第一个activity
    private boolean isFirstActivity;

    // 单据类型
    private int manifestType;

    private List<Warehouse> warehouses;
    /**
     * Zero until showRecord or showChooseMapUpdate supplies the current warehouse;
     * setupWarehouseMenu and onClick(int, String) compare against it.
     */
    private long warehouseId = 0L;
    /**
     * Keyed by product UUID and filled in showTransactions for type 9; entries are only added,
     * never removed, in this class.
     */
    private Map<String, Product> productMap;
    private InventoryDetail inventoryDetail;
    /**
     * Keyed by product item id; passed to the BOM keyboard with the listed items and read by
     * onConfirm() to collect counts above zero.
     */
    private HashMap<Long, ProductItemBean> productItemBeanMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be found before initWidget and setListener touch them. The warehouse query
        // and service binding come last, because their callbacks fill the title and product data.
        super.onCreate(savedInstanceState);
        // 设置页面布局
        setContentView(R.layout.activity_choose_product);
        // 查找控件
        findWidget();
        // 初始化
        initWidget();
        // 设置监听
        setListener();
        wareHousePresenter.queryAllWareHouse();
        // 绑定服务
        servicePresenter.bindManifestOpService();
    }


    @Override
    protected void findWidget() {
        super.findWidget();
        menuLayout = (LinearLayout) findViewById(R.id.menuLl);
        // 标题控件
        backView = findViewById(R.id.backIv);
        titleText = (TextView) findViewById(R.id.titleTv);
        titleLayout = (LinearLayout) findViewById(R.id.titleLl);
        scanView = (ImageView) findViewById(R.id.scanIv);
        searchView = (ImageView) findViewById(R.id.searchIv);
        tabModeView = (ImageView) findViewById(R.id.tabModeIv);
        productViewPager = (HorizontalScrollViewPager) findViewById(R.id.choose_product_fragment_vp);
        costView = (MoneyTextView) findViewById(R.id.costTv);
        checkoutButton = (TextView) findViewById(R.id.checkoutBtn);
        emptyLayout = (RelativeLayout) findViewById(R.id.choose_product_empty_rl);
        emptyAddButton = (TextView) findViewById(R.id.choose_product_empty_add_bt);
        productKeyboard = (ProductKeyboardView) findViewById(R.id.keyboard_view);
        // 顶部标签
        typeTabView = (TabView) findViewById(R.id.choose_product_type_tab);
        remarkView = findViewById(R.id.remarkBtn);
        shoppingCartView = findViewById(R.id.shoppingCartIv);
        sideTabList = (ListView) findViewById(R.id.choose_product_side_tab);
        bottomLayout = findViewById(R.id.relativeLayout_bottom);
        typeTabContainer = findViewById(R.id.choose_product_type_tab_container);
        gridButton = findViewById(R.id.choose_product_type_grid_btn);
        tabDivider = findViewById(R.id.tabDivider);
        countingKeyboard = (CountingKeyboard) findViewById(R.id.keyboard_manifest_inventory_view);
        productCountText = (TextView) findViewById(R.id.productCountTv);

        dismountingKeyboard = (DismountingKeyboard) findViewById(R.id.dismounting_kb);

        // 拼装键盘
        assemblingKeyboard = (AssemblingKeyboard) findViewById(R.id.assembling_kb);
        // 生产键盘
        bomKeyboard = (ProductBomKeyboard) findViewById(R.id.keyboard_product_manufacturing_view);
    }

    /**
     * The switch is applied only on confirm; cancel leaves the title and warehouse as they were.
     */
    private void showWarehouseSwitchDialog(final Warehouse warehouse) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View dialogView = View.inflate(mContext, R.layout.dialog_manifest_delete_view, null);
        builder.setView(dialogView);
        TextView contentText = (TextView) dialogView.findViewById(R.id.dialog_not_delete_tv);
        contentText.setText("切换仓库将清空购物车!");
        TextView cancelButton = (TextView) dialogView.findViewById(R.id.dialog_not_delete_cancel_tv);
        TextView confirmButton = (TextView) dialogView.findViewById(R.id.dialog_not_delete_confirm_tv);
        final AlertDialog dialog = builder.create();
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                titleText.setText(warehouse.warehouseName);
                chooseProductPresenter.setWarehouse(warehouse.warehouseID);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Menu entries keep the order of warehouses, so the index returned in onClick(int, String)
     * maps straight back to a Warehouse.
     */
    private void setupWarehouseMenu() {
        List<String> data = new ArrayList<>();
        if (warehouses != null) {
            for (Warehouse warehouse : warehouses) {
                if (warehouse.warehouseID == warehouseId) {
                    titleText.setText(warehouse.warehouseName);
                }
                data.add(warehouse.warehouseName);
            }
        }
        // A new popup is built on every warehouse refresh, replacing the old one.
        warehouseMenuDialog = new CommunicationPopupWindow(mContext, null, data, false);
        warehouseMenuDialog.setItemSelectListener(this);
        warehouseMenuDialog.setBackground(R.drawable.maillist_add_center);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        productMap = new HashMap<>();
        Intent intent = getIntent();
        isNavigateFromPending = intent.getBooleanExtra("isNavigateFromPending", false);
        // Defaults to true, so a launch without this extra is treated as the first screen.
        isFirstActivity = intent.getBooleanExtra("extra_key_is_first_activity", true);
        // 初始化单据类型
        manifestType = intent.getIntExtra("extra_key_manifest_type", -1);
        isCuisineMode = intent.getBooleanExtra("extra.chooseCuisine", false);
        tableUsage = intent.getParcelableExtra("extra.tableUsage");
        if (isCuisineMode) {
            // In cuisine mode orders can be placed directly only after a book is selected; in
            // every other mode they always can. bindService may still change isCuisineMode later.
            canPlaceOrder = BookInfoStore.getInstance().isBookSelected();
        } else {
            canPlaceOrder = true;
        }
        // 是否使用侧边栏显示商品分类
        boolean isKeyChooseProductMode = AppPreferences.isKeyChooseProductMode();
        // The saved mode decides which category control is shown. tabModeView's selected state
        // mirrors it, and onPageScrolled reads that state.
        if (isKeyChooseProductMode) {
            // 显示侧边栏listview
            typeTabContainer.setVisibility(View.GONE);
            sideTabList.setVisibility(View.VISIBLE);
            // 不可滑动ViewPager
            productViewPager.setCanScroll(false);
        } else {
            // 显示顶部tabview
            sideTabList.setVisibility(View.GONE);
            typeTabContainer.setVisibility(View.VISIBLE);
            // 可滑动ViewPager
            productViewPager.setCanScroll(true);
        }
        scanView.setImageResource(R.drawable.icon_scan_billing);
        searchView.setVisibility(View.VISIBLE);
        searchView.setImageResource(R.drawable.icon_search);
        tabModeView.setVisibility(View.VISIBLE);
        tabModeView.setSelected(isKeyChooseProductMode);
        // Type 23 hides the whole bottom bar and the scan button, since its picks go to the BOM
        // keyboard instead of a cart.
        if (manifestType == 23) {
            bottomLayout.setVisibility(View.GONE);
            scanView.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            scanView.setVisibility(View.VISIBLE);
        }
        // Types 6, 7, 8 and 9 show a selected-count label and a confirm caption instead of the
        // cart, amount and remark; showCount uses the same type set.
        if (manifestType == 6 || manifestType == 8 || manifestType == 7 || manifestType == 9) {
            shoppingCartView.setVisibility(View.GONE);
            costView.setVisibility(View.GONE);
            remarkView.setVisibility(View.GONE);
            productCountText.setVisibility(View.VISIBLE);
            checkoutButton.setText("确定");
        } else {
            productCountText.setVisibility(View.GONE);
            shoppingCartView.setVisibility(View.VISIBLE);
            costView.setVisibility(View.VISIBLE);
            remarkView.setVisibility(View.VISIBLE);
            checkoutButton.setText("结账");
        }

        // Cuisine mode overrides either caption set just above.
        if (isCuisineMode) {
            checkoutButton.setText("下单");
        }
        // 初始化初始页面
        currentPage = 0;
    }

    @Override
    protected void setListener() {
        super.setListener();
        TouchFeedbackListener touchFeedbackListener = new TouchFeedbackListener();
        backView.setOnClickListener(this);
        backView.setOnTouchListener(touchFeedbackListener);
        // Switching warehouses by tapping the title is enabled only when the boolean resource
        // allows it, so the menu popup is never opened otherwise.
        if (getResources().getBoolean(R.bool.choose_product_change_warehouse)) {
            titleLayout.setOnClickListener(this);
        }
        scanView.setOnClickListener(this);
        scanView.setOnTouchListener(touchFeedbackListener);
        tabModeView.setOnClickListener(this);
        tabModeView.setOnTouchListener(touchFeedbackListener);
        // 侧边商品分类列表监听
        sideTabList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Side-list picks move the pager without animation; onPageSelected then updates
                // currentPage.
                sideTabAdapter.setSelectedPosition(position);
                productViewPager.setCurrentItem(position, false);
            }
        });
        checkoutButton.setOnClickListener(this);
        checkoutButton.setOnTouchListener(touchFeedbackListener);
        typeTabView.setOnTabItemClickListener(this);
        productKeyboard.setOnKeyBoardListener(keyboardListener);
        emptyAddButton.setOnClickListener(this);
        // 备注按钮
        remarkView.setOnClickListener(this);
        remarkView.setOnTouchListener(touchFeedbackListener);
        // 购物车按钮
        shoppingCartView.setOnClickListener(this);
        shoppingCartView.setOnTouchListener(touchFeedbackListener);
        // 搜索商品
        searchView.setOnClickListener(this);
        searchView.setOnTouchListener(touchFeedbackListener);
        gridButton.setOnClickListener(this);
        countingKeyboard.setOnClickOkListener(this);
        dismountingKeyboard.setClickListener(this);
        assemblingKeyboard.setKeyboardListener(this);
        bomKeyboard.setOnConfirmListener(this);
    }

    @Override
    public void onBackPressed() {
        // Open overlays close in this order (counting, dismounting, BOM, then product keyboard)
        // before any exit is considered, so back first dismisses whatever is on top.
        if (countingKeyboard.isShown()) {
            countingKeyboard.hide();
        } else if (dismountingKeyboard.isShown()) {
            dismountingKeyboard.hide();
        } else if (bomKeyboard.isShown()) {
            bomKeyboard.hide();
        } else if (productKeyboard != null && productKeyboard.getVisibility() == View.VISIBLE) {
            // 关闭键盘
            productKeyboard.setVisibility(View.GONE);
        } else if (cartBadge != null && cartBadge.isShown() && !isNavigateFromPending && isFirstActivity) {
            // 提示用户是否结束
            String action;
            // Manifest type 0 is worded as stock-in and any other type as stock-out in the prompt.
            int type = chooseProductPresenter.getManifestType();
            if (type == 0) {
                action = "进货";
            } else {
                action = "出货";
            }
            DialogUtils.showTwoButtonDialog(mContext, "", "您有未完成的货单,是否结束本次" + action + "?", "继续" +
                            action, "结束", null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the end button leaves, calling the superclass directly so this
                            // check does not run again.
                            ChooseProductActivity.super.onBackPressed();
                        }
                    }).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes match the launches in onClick: 1 for scanning, 2 for the remark editor, 3
        // for search.
        switch (requestCode) {
            case 1:
                // 扫码返回
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // 扫码选中商品
                    ChooseProductItem chooseProductItem = data.getParcelableExtra("extra_sku_product");
                    // Both scan and search results go through findProductPosition, which answers
                    // through showRange to scroll to the product.
                    chooseProductPresenter.findProductPosition(chooseProductItem.product);
                }
                break;
            case 2:
                // 备注
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        String remark = bundle.getString("extra.result", "");
                        // The remark button's selected state shows whether a remark exists; an
                        // empty result clears it.
                        updateRemarkState(remark);
                        chooseProductPresenter.updateRemark(remark);
                    }
                }
                break;
            case 3:
                // 搜索商品
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // 搜索选中商品
                    ChooseProductItem chooseProductItem = data.getParcelableExtra("extra_key_search_product");
                    chooseProductPresenter.findProductPosition(chooseProductItem.product);
                }
                break;
        }
    }

    private void updateRemarkState(String remark) {
        if (TextUtils.isEmpty(remark)) {
            remarkView.setSelected(false);
        } else {
            remarkView.setSelected(true);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.choose_product_empty_add_bt) {
            // 跳添加商品界面(新增商品界面)
            ProductEditActivity.start(ChooseProductActivity.this, null);
        } else if (viewId == R.id.checkoutBtn) {
            // Types 7, 8 and 9 refuse checkout with a toast when nothing is selected; type 6 opens
            // the manifest screen regardless of count.
            if (7 == manifestType) {
                if (selectedCount == 0) {
                    ToastUtils.showLongToast(mContext, getString(R.string.toast_choose_product_list_add_null));
                } else {
                    SaleManifestActivity.launchType7(mContext);
                }
            } else if (9 == manifestType) {
                if (selectedCount == 0) {
                    ToastUtils.showLongToast(mContext, getString(R.string.toast_choose_product_list_add_null));
                } else {
                    SaleManifestActivity.launchType9(mContext);
                }
            } else if (manifestType == 6) {
                SaleManifestActivity.launch(mContext);
            } else if (8 == manifestType) {
                //盘点
                if (selectedCount == 0) {
                    ToastUtils.showLongToast(mContext, getString(R.string.toast_choose_product_list_add_null));
                } else {
                    SaleManifestActivity.launchType8(mContext);
                }
            } else {
                // 跳结算界面
                // BadgeTextView可能尚未创建
                if (cartBadge != null && cartBadge.isShown()) {
                    // A cuisine order that cannot be placed directly is pre-inserted behind a
                    // loading dialog instead of opening checkout; type 0 always goes to checkout.
                    if (!canPlaceOrder && manifestType != 0) {
                        // 执行预下单操作
                        progressDialog = LoadingDialogHelper.showLoadingDialog(this, "正在下单");
                        manifestOpPresenter.preInsertManifest(true);
                    } else {
                        CheckoutActivity.launch(mContext);
                    }
                } else {
                    ToastUtils.showLongToast(mContext, getString(R.string.toast_choose_product_list_add_null));
                }
            }
        } else if (viewId == R.id.shoppingCartIv) {
            // The cart opens only when the badge shows items; without a book selected, the table
            // usage is passed along.
            if (cartBadge != null && cartBadge.isShown()) {
                if (!canPlaceOrder) {
                    SaleManifestActivity.launchWithTableUsage(mContext, tableUsage);
                } else {
                    SaleManifestActivity.launch(mContext);
                }
            }
        } else if (viewId == R.id.choose_product_type_grid_btn) {
            // The grid popup exists only after showTabs has run with at least one category.
            sideTabGridDialog.show((View) v.getParent(), currentPage);
        } else if (viewId == R.id.backIv) {
            onBackPressed();
        } else if (viewId == R.id.scanIv) {
            // 扫描页面
            ScanCodeBillingActivity.launch(ChooseProductActivity.this, 1);
        } else if (viewId == R.id.searchIv) {
            // 搜索界面
            // 需要传递的java bean: ChooseProductItem
            if (chooseProductItems != null) {
                SearchProductActivity.start(ChooseProductActivity.this, 3, getManifestType(),
                        chooseProductItems);
            }
        } else if (viewId == R.id.tabModeIv && sideTabAdapter != null) {
            // 侧边商品分类模式与顶部商品分类模式切换
            if (sideTabList.getVisibility() == View.GONE) {
                // 侧边分类模式
                // 首先要更新配置文件
                AppPreferences.setKeyChooseProductMode(true);
                // 隐藏顶部tab控件
                typeTabContainer.setVisibility(View.GONE);
                // 显示出listview
                sideTabList.setVisibility(View.VISIBLE);
                tabModeView.setSelected(true);
                // 更新侧边tab列表的状态
                sideTabAdapter.setSelectedPosition(currentPage);
                sideTabList.setSelection(currentPage);
                // 设置ViewPager不可滑动
                productViewPager.setCanScroll(false);
            } else {
                // 顶部分类模式
                // 首先要更新配置文件
                AppPreferences.setKeyChooseProductMode(false);
                sideTabList.setVisibility(View.GONE);
                typeTabContainer.setVisibility(View.VISIBLE);
                tabModeView.setSelected(false);
                // 更新tab状态
                typeTabView.setSelectedIndex(currentPage);
                // 设置ViewPager可滑动
                productViewPager.setCanScroll(true);
            }
        } else if (viewId == R.id.remarkBtn) {
            // 备注按钮
            EditActivity.start(ChooseProductActivity.this,
                    2, chooseProductPresenter.getRemark(), "备注", true);
        } else if (viewId == R.id.titleLl) {
            // 切换仓库
            if (warehouses != null) {
                // Centers the popup horizontally: for a 1080-pixel screen and a 600-pixel popup, x
                // = (1080 - 600) / 2 = 240.
                int screenWidth = ScreenUtils.getScreenWidth(mContext);
                int dialogWidth = warehouseMenuDialog.getContentWidth();
                warehouseMenuDialog.showAt((View) titleLayout.getParent(), (screenWidth - dialogWidth) / 2, 0);
            }
        }
    }

    private void showTabs(Map<String, ArrayList<ChooseProductItem>> map) {
        // Tab order follows the map's key order, and pager page i uses the same map, so tab i and
        // page i match.
        List<String> tabList = new ArrayList<>(map.keySet());
        // With no categories, the screen shows the empty layout and turns off checkout; clerks
        // also lose the add-product button.
        if (tabList.size() == 0) {
            // 无数据 显示空界面
            emptyLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
            typeTabContainer.setVisibility(View.GONE);
            // 设置结算按钮为禁用
            checkoutButton.setEnabled(false);
            if (RolePermissions.isClerk()) {
                emptyAddButton.setVisibility(View.GONE);
            }
            productViewPager.setVisibility(View.GONE);
            tabDivider.setVisibility(View.GONE);
            checkoutButton.setEnabled(false);
            costView.setEnabled(false);
            return;
        }

        List<String> tabs = new ArrayList<>();
        for (String category : tabList) {
            // Only the text before the first '|' becomes the tab label, so a key like "Drinks|3"
            // shows as "Drinks"; a key without '|' is shown whole.
            tabs.add(category.split("\\|", -1)[0]);
        }
        // 显示tabview
        typeTabView.setTabContents(tabs);
        // 准备侧边listview tab
        sideTabAdapter = new SideTypeAdapter(mContext, tabs);
        sideTabList.setAdapter(sideTabAdapter);
        // 创建grid dialog
        sideTabGridDialog = new GridPopup(mContext, tabs);
        sideTabGridDialog.setOnItemSelectedListener(new GridPopup.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                currentPage = position;
                productViewPager.setCurrentItem(position, false);
            }
        });
        // 显示viewpager; what the empty screen hid is shown again (a product added from it)
        emptyLayout.setVisibility(View.GONE);
        menuLayout.setVisibility(View.VISIBLE);
        // Restores the controls the empty screen hid, with the tab container obeying the saved
        // side-list mode.
        typeTabContainer.setVisibility(AppPreferences.isKeyChooseProductMode() ? View.GONE : View.VISIBLE);
        tabDivider.setVisibility(View.VISIBLE);
        productViewPager.setVisibility(View.VISIBLE);
        typeTabView.setVisibility(View.VISIBLE);

        // Key 2 is passed in cuisine mode and 1 otherwise; showPage passes the same choice to the
        // product keyboard.
        int key = 1;
        if (isCuisineMode) {
            key = 2;
        }

        pagerAdapter = new ProductCategoryPagerAdapter(getSupportFragmentManager(), map, manifestType, key);
        productViewPager.setAdapter(pagerAdapter);
        productViewPager.addOnPageChangeListener(this);
        // Reopens the remembered category, which stays 0 unless it was changed before the map
        // arrived.
        productViewPager.setCurrentItem(currentPage, false);
        checkoutButton.setEnabled(true);
        costView.setEnabled(true);
    }

    private void collectItems(Map<String, ArrayList<ChooseProductItem>> map) {
        // Rebuilt from scratch each time, in category order; a product listed in several
        // categories appears once per category.
        chooseProductItems = new ArrayList<>();
        for (List<ChooseProductItem> list : map.values()) {
            chooseProductItems.addAll(list);
        }
    }

    private ProductKeyboardView.KeyboardListener keyboardListener = new ProductKeyboardView.KeyboardListener() {
        @Override
        public void onInputChanged(int sequence, String text) {
        }

        @Override
        public void onDiscountSet(double discount) {
        }

        @Override
        public void onDelete() {
        }

        @Override
        public void onClear() {
        }

        @Override
        public void onClose() {

        }

        @Override
        public boolean canConfirm(List<TransactionBean> transactions) {
            // An empty list confirms at once without asking the presenter; otherwise the
            // presenter's update result decides whether the keyboard accepts.
            if (transactions.isEmpty()) {
                return true;
            }
            return chooseProductPresenter.updateProduct(transactions);
        }
    };

    @Override
    public void showAmounts(double amount, double paidAmount) {
        costView.setAmount(amount);
    }

    @Override
    public void showCount(int count) {
        // The count is stored even when no badge is used, because checkout and warehouse switching
        // test selectedCount.
        selectedCount = count;
        if (manifestType == 6 || manifestType == 8 || 7 == manifestType || 9 == manifestType) {
            productCountText.setText(String.format("已选择%d个单品", count));
        } else {
            if (count > 0) {
                // The badge is anchored to the cart view the first time a positive count arrives,
                // then shown or hidden on later counts.
                if (cartBadge == null) {
                    cartBadge = new BadgeTextView(this, shoppingCartView);
                    cartBadge.setBadgeResource(R.drawable.bg_badge_red);
                    cartBadge.setBadgePosition(2);
                    cartBadge.setTextSize(11);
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

    @Override
    public void showRange(int page, int position) {
        // Answer to findProductPosition: page is the category index and position the item within
        // it. This relies on showTabs having created sideTabAdapter and pagerAdapter.
        currentPage = page;
        // 切换page
        productViewPager.setCurrentItem(currentPage, false);
        // 切换tab
        sideTabAdapter.setSelectedPosition(currentPage);
        // Gets the fragment for the page from the adapter so it can scroll to and select the item.
        ChooseProductFragment fragment = (ChooseProductFragment) pagerAdapter
                .instantiateItem(productViewPager, currentPage);
        fragment.selectPosition(position);
    }

    @Override
    public void showRecord(int manifestType, String number, long recordId, String remark, long warehouseId) {
        // The service's record replaces the launch type and warehouse, and the title is set to
        // that warehouse's name if it is already loaded.
        this.manifestType = manifestType;
        this.warehouseId = warehouseId;
        if (warehouses != null) {
            for (Warehouse warehouse : warehouses) {
                if (warehouse.warehouseID == warehouseId) {
                    titleText.setText(warehouse.warehouseName);
                }
            }
        }
        updateRemarkState(remark);
    }

    @Override
    public void removeTransaction(long productId) {

    }

    /**
     * Asks the presenter rather than the manifestType field, so the answer reflects the bound
     * service's manifest.
     */
    public int getManifestType() {
        return chooseProductPresenter.getManifestType();
    }


    @Override
    public void showTransactions(List<Manifest.ManifestTransaction> manifestTransactions) {

    }

    @Override
    public void removeManifest(long keyID) {

    }

    @Override
    public void showTransactions(int type, List<Manifest.ManifestTransaction> transactions) {
        // For types 6, 7 and 8, the pages only drop their cached state. Type 9 first maps each
        // transaction's product UUID to a loaded product, matching case-insensitively, so the
        // pages can show those products.
        if ((type == 6 || type == 8 || type == 7) && pagerAdapter != null) {
            pagerAdapter.release();
        } else if (9 == type && pagerAdapter != null) {
            for (Manifest.ManifestTransaction transaction : transactions) {
                String productUUID = transaction.getProductUUID();
                if (!productMap.containsKey(productUUID)) {
                    for (ChooseProductItem item : chooseProductItems) {
                        // Only the first matching item is kept for each UUID, and UUIDs already in
                        // productMap are not searched again.
                        if (item.product.uuid.equalsIgnoreCase(productUUID)) {
                            productMap.put(productUUID, item.product);
                            break;
                        }
                    }
                }
            }
            pagerAdapter.updateProducts(productMap);
            pagerAdapter.release();
        } else {
            // Only cuisine-mode type-1 transactions reach the pages; other types are not passed on
            // here.
            if (isCuisineMode && type == 1 && pagerAdapter != null) {
                pagerAdapter.updateTransactions(transactions);
            }
        }
    }

    @Override
    public void showBomError(String remark) {
        // do nothing
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // ignore
    }

    @Override
    public void showChooseList(List<ChooseProductItem> list, int type) {
        // ignore
    }

    @Override
    public void showCountedTransactions(List<CountingTransaction> list) {

    }

    @Override
    public void showChooseItem(ChooseProductItem chooseProductItem) {
        // ignore
    }

    @Override
    public void showSelectedItem(ChooseProductItem item) {

    }

    @Override
    public void showAddedItems(List<ChooseProductItem> items) {

    }

    @Override
    public void showChooseMapUpdate(Map<String, ArrayList<ChooseProductItem>> map) {
        // Dismisses the loading dialog before refreshing.
        showRetry();
        warehouseId = chooseProductPresenter.getWarehouse();
        //传递数据
        if (pagerAdapter == null) {
            // The empty screen was shown: the product added from it brings the tabs.
            showTabs(map);
            collectItems(map);
        } else {
            // Type 9 pages also get the UUID map that showTransactions filled.
            if (9 == manifestType) {
                pagerAdapter.updateProducts(productMap);
            }
            pagerAdapter.release();
        }
    }

    @Override
    public void showGroupedTransactions(List<Manifest.ManifestTransaction> transactions, ArrayMap<String, List<Manifest.ManifestTransaction>> groupedTransactions) {
    }

    @Override
    public void setManifestEditable(boolean editable) {

    }

    @Override
    public void onSaveResult(boolean success, String error) {
        if (success) {
            ToastUtils.showShortToast(mContext, "生产成功");
        } else {
            ToastUtils.showShortToast(mContext, error);
        }
    }

    @Override
    public void onDeleteCountResult(boolean success, String error) {

    }

    @Override
    public void showEmpty() {
        // Closes any earlier loading dialog first, so progressDialog always tracks the one
        // currently shown.
        showRetry();
        progressDialog = LoadingDialogHelper.showLoadingDialog(this);
    }

    @Override
    public void showError(String error) {
        ToastUtils.showShortToast(mContext, error);
    }

    @Override
    public void showRetry() {
        DialogUtils.dismissDialog(progressDialog);
    }

    @Override
    public void bindService(@NonNull BroadcastResultService resultService) {
        // 管理服务初始化
        ManifestOperateService service = (ManifestOperateService) resultService;
        // 获取单据类型
        int type = getIntent().getIntExtra("extra_key_manifest_type", -1);
        if (type == -1) {
            type = service.getOperationType();
        }
        // Each typed flow starts its manifest before chooseProductPresenter is given the service.
        // Types 8, 7 and 9 each go through their own presenter.
        if (type == 6) {
            // 初始化单据
            service.startAddManifest(6);
        } else if (type == 8) {
            // 初始化盘点单据
            countPresenter.initManifestService(service);
            countPresenter.startCountingService();
        } else if (type == 7) {
            // 初始化拆装单据
            dismountingPresenter.initManifestService(service);
            dismountingPresenter.startDismountingManifest();
        } else if (type == 9) {
            // 初始化拼装单据
            assemblingPresenter.initManifestService(service);
            assemblingPresenter.startAssemblingManifest();
        } else if (manifestType == 23) {
            service.startAssembleManifest();
        }
        chooseProductPresenter.init(service);
        // The loading dialog opened here stays up until a showChooseMap or showChooseMapUpdate
        // callback calls showRetry.
        showEmpty();
        // Cuisine mode is recomputed here from the device check and type 1, replacing the value
        // initWidget read from the intent; canPlaceOrder keeps its initWidget value.
        isCuisineMode = DeviceTypeChecker.isTypeOne() && type == 1;
        // Cuisine mode loads dishes and sale products and also readies manifestOpPresenter for
        // pre-ordering. Type 23 loads products with their items, and every other type loads
        // products with inventory.
        if (isCuisineMode) {
            chooseProductPresenter.loadCuisineAndSaleProducts(true);
            manifestOpPresenter.init(service);
        } else if (manifestType == 23) {
            chooseProductPresenter.loadProductAndItems();
        } else {
            isCuisineMode = false;
            chooseProductPresenter.loadProductAndInventory();
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // tabModeView is selected only in side-list mode; the top tab bar follows scroll offsets
        // only when it is visible.
        if (!tabModeView.isSelected()) {
            // 非侧边分类列表模式
            typeTabView.onPageScrolled(position, positionOffset);
        }
        currentPage = position;
    }

    /**
     * Tab-bar clicks jump the pager directly and record the page.
     */
    @Override
    public void onItemClick(View itemView, int position) {
        productViewPager.setCurrentItem(position, false);
        currentPage = position;
    }

    @Override
    public void onProductChosen(ChooseProductItem chooseProductItem) {
        // 选择商品
        this.selectedItem = chooseProductItem;
        // Stays null when the pick carries no SKU bean; both the sold-out check and the type-23
        // filter treat null as no SKU choice.
        HashMap<String, List<SKUValue>> skuMap = null;
        if (chooseProductItem.productSkuBean != null) {
            skuMap = chooseProductItem.productSkuBean.getSkuMap();
        }
        // 若点餐模式 检查商品是否已经售罄
        if (isCuisineMode) {
            Product product = chooseProductItem.product;
            // A product with a single unit and hidden SKUs is checked as a whole against its
            // sold-out flag.
            if (!product.isMultiUnitEnable && product.isSKUHidden) {
                if (product.hasSoldOut) {
                    String message = product.name + "已沽清" + "，请重新选择";
                    DialogUtils.showDialogWithButtonListener(mContext, "", message, "确定", null).show();
                    return;
                }
            } else if (!product.isSKUHidden() && skuMap != null) {
                // 循环sku组合,依次比对
                List<List<SKUValue>> skuValueList = buildSkuCombinations(new ArrayList<>(skuMap.values()));
                List<String> keys = new ArrayList<>();
                for (int i = 0; i < skuValueList.size(); i++) {
                    List<SKUValue> childLists = skuValueList.get(i);
                    String key = "";
                    for (int j = 0; j < childLists.size(); j++) {
                        SKUValue childItem = childLists.get(j);
                        key += childItem.getSkuValueUUID();
                    }
                    keys.add(key);
                }
                for (ProductItem productItem : product.productItems) {
                    if (productItem.hasSoldOut) {
                        SKUValue[] skuValues = productItem.skuValues;
                        if (skuValues == null || skuValues.length == 0) {
                            // Items without SKU values have no key to match and are skipped.
                            continue;
                        }
                        String key = "";
                        for (SKUValue skuValue : skuValues) {
                            key += skuValue.getSkuValueUUID();
                        }
                        if (keys.contains(key)) {
                            StringBuilder builder = new StringBuilder(product.name);
                            StringBuilder sku = new StringBuilder();
                            for (SKUValue skuValue : skuValues) {
                                sku.append("; ").append(skuValue.getSkuValue());
                            }
                            // Removes the leading ';' and keeps the space, so for "Tea" with
                            // values "Large" and "Hot" the message starts "Tea Large; Hot".
                            if (sku.length() > 1) sku.deleteCharAt(0);
                            builder.append(sku);
                            DialogUtils.showDialogWithButtonListener(mContext, "", builder + "已沽清，请重新选择", "确定", null).show();
                            return;
                        }
                    }
                }
            }
        }
        // Type 23 never adds to the cart here. It opens the BOM keyboard with the matching product
        // items, and the counts go into productItemBeanMap, which onConfirm reads later.
        if (manifestType == 23) {
            // 筛选出的商品规格SKU必须包含在已选中的SKU中
            Product product = chooseProductItem.product;
            List<ProductItem> productItems = new ArrayList<>();
            if (skuMap != null && !skuMap.isEmpty()) {
                for (ProductItem item : product.productItems) {
                    SKUValue[] skuValueList = item.skuValues;
                    boolean contain = true;
                    // An item is kept only if every one of its SKU values is among the chosen
                    // ones; an item with no SKU values is always kept.
                    for (SKUValue skuValue : skuValueList) {
                        if (chooseProductItem.productSkuBean.contains(skuValue)) {
                            continue;
                        }
                        contain = false;
                        break;
                    }
                    if (contain) {
                        productItems.add(item);
                    }
                }
            } else {
                // With no SKU choice, all of the product's items are offered.
                productItems.addAll(Arrays.asList(chooseProductItem.product.productItems));
            }
            bomKeyboard.setTitleName(product.name);
            bomKeyboard.setProductItems(productItems, productItemBeanMap);
            bomKeyboard.bindShadowClick();
        } else {
            chooseProductPresenter.chooseProduct(chooseProductItem.product, skuMap);
        }
    }

    @Override
    public void onPriceChanged(ChooseProductItem item, double actualPrice) {
        Product product = item.product;
        // A price change adds one unit at the new actual price, with the product's sell price
        // passed alongside.
        chooseProductPresenter.chooseProduct(product, actualPrice, 1.0d, product.getSellPrice());
    }

    @Override
    public void onProductChosenAt(ChooseProductItem item, int position) {
        selectedItem = item;
        // 切换商品规格
        Product product = item.product.clone();
        // 切换当前商品的基本单位的最近采购价
        HashMap<String, Double> lastPurchasePriceMap = item.product.lastPurchasePriceMap;
        ProductItem productItem = item.product.productItems[position];
        product.unitUUID = productItem.unitUUID;
        product.unit = productItem.unitName;
        product.unitDigit = productItem.unitDigits;
        product.sellPrice = productItem.itemPrice;
        // The last purchase price is looked up by the chosen unit's UUID and becomes 0 when that
        // unit has none.
        if (lastPurchasePriceMap.containsKey(product.unitUUID)) {
            product.lastPurchasePrice = lastPurchasePriceMap.get(product.unitUUID);
        } else {
            product.lastPurchasePrice = 0;
        }
        // The sold-out check uses the chosen item, after the clone has been prepared.
        if (isCuisineMode && productItem.hasSoldOut) {
            String message = product.name + "已沽清" + "，请重新选择";
            DialogUtils.showDialogWithButtonListener(mContext, "", message, "确定", null).show();
            return;
        }
        if (7 == manifestType) {
            // 拆装单据
            chooseProductPresenter.chooseDismountingProduct(product, item.product);
        } else if (23 == manifestType) {
            // Type 23 opens the BOM keyboard for just the chosen item, the same way
            // onProductChosen does for SKU-filtered items.
            List<ProductItem> productItems = new ArrayList<>();
            productItems.add(productItem);
            String dishName = product.name;
            bomKeyboard.setTitleName(dishName);
            bomKeyboard.setProductItems(productItems, productItemBeanMap);
            bomKeyboard.bindShadowClick();
        } else {
            chooseProductPresenter.chooseProduct(product, null);
        }
    }

    /**
     * Takes one list per SKU group. itemCount, the product of the group sizes (2 and 3 give 6),
     * sets how many lists are returned, and each list receives one value per group. An empty group
     * makes itemCount 0, so the result is empty.
     */
    private List<List<SKUValue>> buildSkuCombinations(List<List<SKUValue>> skuValueList) {
        // 生成各组sku值的全部组合
        int itemCount = 1;
        for (int i = 0; i < skuValueList.size(); i++) {
            itemCount *= skuValueList.get(i).size();
        }
        List<List<SKUValue>> resultList = new ArrayList<>();
        int size = skuValueList.size();
        int dev = 1;
        for (int i = 0; i < size; i++) {
            List<SKUValue> valueList = skuValueList.get(i);
            int ings = valueList.size();
            for (int j = 0; j < itemCount; j++) {
                List<SKUValue> tempLists;
                // The first group creates the result lists; later groups append to the same list
                // at index j.
                if (i == 0) {
                    tempLists = new ArrayList<>();
                    resultList.add(tempLists);
                } else {
                    tempLists = resultList.get(j);
                }
                // For the first group dev is 1, so the index is j % ings and two values alternate
                // across the lists. dev then grows by each group's size before the next group is
                // read.
                tempLists.add(valueList.get((i * size + j) / dev % ings));
            }
            dev *= ings;
        }
        return resultList;
    }

    @Override
    public void onProductRemoved(final ChooseProductItem item) {
        // One spec dialog is created and reused; onSpecsConfirmed and showPage's cuisine branch
        // report back through it.
        if (skuSelectDialog == null) {
            skuSelectDialog = ProductDialogFragment.newInstance();
            skuSelectDialog.setOnSpecListener(this);
        }
        skuSelectDialog.setProductItem(item);
        // The isAdded check stops a second show while the dialog is already attached.
        if (!skuSelectDialog.isAdded()) {
            skuSelectDialog.show(getSupportFragmentManager(), item.product.name);
        }
    }

    /**
     * Set by onProductChosen and onProductChosenAt; onConfirm() reads it to know which product's
     * items to manufacture.
     */
    private ChooseProductItem selectedItem;

    @Override
    public void onConfirm(Manifest.ManifestTransaction transaction) {
        dismountingPresenter.updateTransaction(transaction);
    }

    @Override
    public void showInventoryChange(Manifest.ManifestTransaction transaction, InventoryDetail detail, Product product) {
        // Fills the dismounting keyboard with the transaction and stock and opens it; the
        // keyboard's confirm comes back through onConfirm(ManifestTransaction).
        dismountingKeyboard.setProductName(product.name);
        dismountingKeyboard.setDismountData(transaction, detail, product);
        dismountingKeyboard.bindShadowClick();
    }

    @Override
    public void showProduct(Product product, InventoryDetail detail) {

    }

    @Override
    public void showProductSwap(Product targetProduct, InventoryDetail detail, Product baseProduct) {
        // Zero or negative stock, or no detail at all, blocks dismounting. Otherwise the target's
        // price is set to the average cost before it reaches the presenter.
        if (detail == null || detail.currentTotalCount <= 0) {
            ToastUtils.showShortToast(mContext, "负库存单品及零库存商品不支持拆装功能");
            return;
        }
        targetProduct.sellPrice = detail.getAverageCostPrice();
        dismountingPresenter.chooseDismountProduct(targetProduct, detail, baseProduct);
    }

    @Override
    public void showProductChange(Product product, Product sourceProduct, Manifest.ManifestTransaction transition) {

    }

    @Override
    public void onCommitResult(boolean success, String error) {
        // The screen closes only when the commit succeeds; a failure leaves it open without a
        // message.
        if (success) {
            finish();
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onConfirm(List<CountingTransaction> transactions) {
        // Counting results are forwarded only when a counting presenter exists.
        if (countPresenter != null) {
            // 更新transition到盘点单据service
            countPresenter.updateCountManifest(transactions);
        }
    }

    @Override
    public void showWarehouseResult(boolean success, String error) {

    }

    public void onScannerReset() {

    }

    @Override
    public void showWarehouses(List<Warehouse> warehouseList) {
        warehouses = new ArrayList<>();
        // Only warehouses with status 0 and an ID other than 1 are offered in the switch menu.
        for (Warehouse warehouse : warehouseList) {
            if (warehouse.warehouseStatus == 0 && warehouse.warehouseID != 1) {
                this.warehouses.add(warehouse);
            }
        }
        setupWarehouseMenu();
    }

    @Override
    public void showWarehouse(Warehouse warehouse) {
    }

    @Override
    public boolean shouldPreselect(Product product, SKUValue value) {
        // The SKU adapter preselects a value when the presenter reports it as already chosen for
        // that product.
        return chooseProductPresenter.isSkuValueSelected(product, value);
    }

    @Override
    public void showSkuDetail(Product product, HashMap<String, List<SKUValue>> skuMap, InventoryDetail detail) {
        if (countPresenter != null) {
            countPresenter.chooseCountProduct(product, skuMap, detail);
        }
    }

    @Override
    public void onSpecsConfirmed(Product product, HashMap<String, List<SKUValue>> checkedMap, String specsRemark) {
        chooseProductPresenter.chooseProduct(product, checkedMap, specsRemark);
    }

    @Override
    public void showProductTransactions(Product product, List<Manifest.ManifestTransaction> transactions) {
        assemblingKeyboard.setTitle(product.name);
        // Uses the detail stored by showProductUpdate, so the assembling keyboard shows the stock
        // of the product most recently accepted there.
        assemblingKeyboard.setProduct(product, inventoryDetail, transactions);
        assemblingKeyboard.bindShadowClick();
    }

    @Override
    public void showBoms(List<Bom> boms) {
    }

    @Override
    public void showPage(List<TransactionBean> beanList, int type) {
        // In cuisine mode, a type-1 result goes to the spec dialog, not the keyboard.
        // skuSelectDialog must already exist, which onProductRemoved ensures.
        if (isCuisineMode && type == 1) {
            // 显示点餐spec
            if (beanList != null && beanList.size() > 0) {
                skuSelectDialog.setSpecsComplete(true);
                TransactionBean bean = beanList.get(0);
                final Manifest.ManifestTransaction transaction = bean.getManifestTransaction();
                skuSelectDialog.setTransaction(transaction);
            }
        } else {
            // The product keyboard gets mode 2 in cuisine mode and 1 otherwise, as the pager
            // adapter does in showTabs.
            int mode = isCuisineMode ? 2 : 1;
            productKeyboard.setTransactionsWithMode(beanList, type, mode);
            productKeyboard.showKeyboard();
        }
    }

    @Override
    public void showList(List<TransactionBean> beanList) {
        // 库存不足
        if (beanList != null) {
            // Closes an open spec dialog first so the stock warning is not hidden behind it.
            if (skuSelectDialog != null && skuSelectDialog.getDialog() != null && skuSelectDialog.getDialog().isShowing()) {
                skuSelectDialog.dismiss();
            }
            // 库存不足 弹窗提示
            Manifest.ManifestTransaction transaction = beanList.get(0).getManifestTransaction();
            StringBuilder builder = new StringBuilder(transaction.getProductName());
            SKUValue[] skuValues = transaction.getSkuValues();
            if (skuValues != null && skuValues.length != 0) {
                StringBuilder skuBuilder = new StringBuilder();
                for (SKUValue skuValue : skuValues) {
                    skuBuilder.append("; ").append(skuValue.getSkuValue());
                }
                // 切掉第一个分号
                if (skuBuilder.length() > 1) skuBuilder.deleteCharAt(0);
                builder.append(skuBuilder);
            }

            DialogUtils.showDialogWithButtonListener(mContext, "",
                    builder.toString() + " 库存不足", "确定", null).show();
        }
    }

    @Override
    public void onTransactionsConfirmed(ArrayList<Manifest.ManifestTransaction> list, boolean notAddCart) {
        // Only single-transaction lists are handled: a count of zero removes the transaction, and
        // anything else adds it. Lists of any other size do nothing.
        if (list.size() == 1) {
            if (list.get(0).getProductCount() == 0) {
                chooseProductPresenter.removeManifestTransaction(list.get(0));
            } else {
                chooseProductPresenter.addManifestTransaction(list, notAddCart);
            }
        }
    }

    @Override
    public void showCountResult(String number, long recordId) {

    }

    @Override
    public void onOk() {

    }

    @Override
    public void showPendingTransactions(List<CountingTransaction> transactions) {

    }

    @Override
    public void onConfirm() {
        // Nothing happens until a product has been picked. Only items with a count above zero are
        // manufactured, and an all-zero selection only shows a toast.
        if (selectedItem != null) {
            List<ProductItemBean> beans = new ArrayList<>();
            for (ProductItem productItem : selectedItem.product.productItems) {
                ProductItemBean bean = productItemBeanMap.get(productItem.itemId);
                if (bean != null && bean.count > 0.0) {
                    beans.add(bean);
                }
            }
            if (beans.size() > 0) {
                productBomPresenter.manufacturingProduct(selectedItem.product, beans);
            } else {
                ToastUtils.showShortToast(mContext, "请选择生产数量");
            }
        }
    }

    @Override
    public void showAdjustedTransactions(List<CountingTransaction> transactions) {
        // The counting keyboard opens only for a non-empty list and takes its title from the first
        // transaction.
        if (!transactions.isEmpty()) {
            String productName = transactions.get(0).productName;
            countingKeyboard.setProductName(productName);
            countingKeyboard.setTransactions(transactions);
            countingKeyboard.bindShadowClick();
        }
    }

    @Override
    public void onComplete(List<Manifest.ManifestTransaction> transactions) {
        assemblingPresenter.updateTransList(transactions);
    }

    @Override
    public void showChooseMap(Map<String, ArrayList<ChooseProductItem>> map) {
        // The initial product map closes the loading dialog from bindService, builds the tabs and
        // flattens the items for search.
        showRetry();
        showTabs(map);
        collectItems(map);
    }

    @Override
    protected void onDestroy() {
        // Dismissing a loading dialog that is still showing before super.onDestroy keeps it from
        // outliving the activity window.
        showRetry();
        super.onDestroy();
    }

    @Override
    public boolean onClick(int tag, String value) {
        // The tag is the index of the tapped entry, valid because setupWarehouseMenu lists
        // warehouses in this order.
        Warehouse warehouse = warehouses.get(tag);
        // Moving to a different warehouse with items selected needs confirmation; picking the
        // current one, or any warehouse with nothing selected, applies at once.
        if (warehouse.warehouseID != warehouseId && selectedCount > 0) {
            showWarehouseSwitchDialog(warehouse);
        } else {
            titleText.setText(warehouse.warehouseName);
            chooseProductPresenter.setWarehouse(warehouse.warehouseID);
        }
        // Returns true for every selection.
        return true;
    }

    @Override
    public void showProductUpdate(Product product, InventoryDetail detail) {
        // 拼装
        if (detail == null || detail.currentTotalCount <= 0) {
            ToastUtils.showShortToast(mContext, "负库存单品及零库存单品不支持拼装功能");
            return;
        }
        // 设置拼装成本
        inventoryDetail = detail;
        product.sellPrice = detail.getAverageCostPrice();
        assemblingPresenter.chooseProduct(product);
    }

}
