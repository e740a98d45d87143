/*
 * Lets the user pick products for a purchase (type 0) or sale manifest, with the manifest itself
 * held by a bound AddManifestService. onCreate binds the service and sets up views and listeners.
 * When the service connects, the type, title, cost and badge come from it and ProductPreloadTask
 * starts; updateTabs and showResultFragment both read productMap, so it must be filled before
 * either runs. Picking a product loads that product's transactions from the service into the
 * keyboard view, and the keyboard's added transactions go back to the service. Cart deletions also
 * go back to the service. Search text is debounced through messageHandler and filtered over
 * productMap into resultFragment.
 */
package com.melvaren.app.jinchuhuo.ui.product;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.base.BaseActivity;
import com.melvaren.app.jinchuhuo.common.util.ToastUtil;
import com.melvaren.app.jinchuhuo.util.AlertDialogHelper;
import com.melvaren.app.jinchuhuo.util.StringUtils;
import com.melvaren.app.jinchuhuo.ui.main.MainActivity;
import com.melvaren.app.jinchuhuo.ui.manifest.SaleManifestActivity;
import com.melvaren.app.jinchuhuo.ui.product.adapter.ChooseProductListener;
import com.melvaren.app.jinchuhuo.ui.product.adapter.ProductPagerAdapter;
import com.melvaren.app.jinchuhuo.widget.BadgeTextView;
import com.melvaren.app.jinchuhuo.widget.ManifestChangeListener;
import com.melvaren.app.jinchuhuo.widget.KeyboardListener;
import com.melvaren.app.jinchuhuo.widget.ProductKeyboardView;
import com.melvaren.app.jinchuhuo.widget.TabView;
import com.melvaren.app.jinchuhuo.widget.TouchFeedbackListener;
import com.melvaren.app.jinchuhuo.widget.shoppingcart.OnDeleteManifestListener;
import com.melvaren.app.jinchuhuo.widget.shoppingcart.ShoppingCartView;
import com.melvaren.app.jinchuhuo.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.service.AddManifestBinder;
import com.melvaren.lib.modservice.service.AddManifestService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 选择商品列表
 */
public class ChooseProductActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        ChooseProductListener, ProductAdapterListener, ManifestChangeListener, OnDeleteManifestListener {

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a Context that is not an Activity.
     */
    public static void start(Context context, int manifestType) {
        Intent intent = new Intent(context, ChooseProductActivity.class);
        intent.putExtra("manifestType", manifestType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; onResume and onBackPressed
     * check it for null before use.
     */
    AddManifestService manifestService;
    /**
     * Started once the service connects and cancelled without interrupting in onDestroy.
     */
    ProductPreloadTask preloadTask;
    private ViewPager viewPager;
    private TabView tabView;
    private BadgeTextView badgeView;
    private RelativeLayout emptyLayout;
    private View headerView;

    private MoneyTextView costView;
    private TextView addToManifestButton;
    private TextView emptyAddButton;
    private ProductKeyboardView keyboardView;
    private View cartButton;
    private ShoppingCartView cartView;
    private View tabDividerView;
    private View tabContainer;
    private View searchButton;
    private View searchView;
    private EditText searchEditText;
    private View searchDeleteButton;
    private View searchCancelButton;
    private View searchResultView;
    private ProductPagerAdapter pagerAdapter;

    /**
     * Copied from the service on connection; 0 means purchase and any other value is treated as
     * sale by onBackPressed, while updateTitle only handles 0 and 1.
     */
    int manifestType;

    /**
     * Products grouped by type key; its keys drive the tabs and its values are the pool that
     * search filters.
     */
    Map<String, ArrayList<ChooseProductFragment.ChooseProductItem>> productMap;
    /**
     * Maps each type key in productMap to the label shown on its tab.
     */
    Map<String, String> typeNameMap;
    /**
     * Every item from productMap in one list, built by showResultFragment and shown when the
     * search key is empty.
     */
    ArrayList<ChooseProductFragment.ChooseProductItem> allItems;

    WeakReference<Dialog> dialogRef;
    /**
     * Fragment in the search result container; messageHandler skips searches while it is null.
     */
    ChooseProductFragment resultFragment;




    /**
     * Both actions named in getActionFilters close this screen.
     */
    @Override
    protected void handleAction(Intent intent) {
        String action = intent.getAction();
        if ("action.addManifestFinished".equals(action)) {
            finish();
        } else if ("action.pendingManifest".equals(action)) {
            finish();
        }
    }

    @Override
    protected String getPageName() {
        return "ChooseProductActivity";
    }

    /**
     * Runs only after bindService succeeds in onCreate, so every view field is set before any
     * service callback can touch them.
     */
    @Override
    protected void initViews() {
        super.initViews();
        viewPager = (ViewPager) findViewById(R.id.choose_product_fragment_vp);
        costView = (MoneyTextView) findViewById(R.id.choose_product_cost_value_tv);
        addToManifestButton = (TextView) findViewById(R.id.choose_product_add_to_manifest_btn);
        emptyLayout = (RelativeLayout) findViewById(R.id.choose_product_empty_rl);
        emptyAddButton = (TextView) findViewById(R.id.choose_product_empty_add_bt);
        keyboardView = (ProductKeyboardView) findViewById(R.id.keyboard_view);
        tabView = (TabView) findViewById(R.id.choose_product_type_tab);
        cartButton = findViewById(R.id.choose_product_shopping_cart);
        cartView = (ShoppingCartView) findViewById(R.id.shopping_cart_lv);
        headerView = findViewById(R.id.choose_product_header);
        tabContainer = findViewById(R.id.choose_product_type_tab_container);
        searchButton = findViewById(R.id.choose_product_search_btn);
        searchView = findViewById(R.id.choose_product_search_view);
        searchEditText = (EditText) findViewById(R.id.common_search_et);
        searchCancelButton = findViewById(R.id.common_search_cancel_tv);
        searchDeleteButton = findViewById(R.id.common_search_delete_iv);
        searchResultView = findViewById(R.id.choose_product_search_result_view);
        tabDividerView = findViewById(R.id.tab_divider);
    }

    /**
     * The null check keeps a typeNameMap that was already filled rather than replacing it.
     */
    @Override
    protected void initData() {
        super.initData();
        if (typeNameMap == null) {
            typeNameMap = new HashMap<>();
        }
        searchEditText.setHint(R.string.hint_search_product);
    }

    /**
     * One TouchFeedbackListener instance is shared by all buttons given touch feedback.
     */
    @Override
    protected void initListeners() {
        super.initListeners();
        TouchFeedbackListener touchListener = new TouchFeedbackListener();
        addToManifestButton.setOnClickListener(this);
        addToManifestButton.setOnTouchListener(touchListener);
        tabView.setOnTabItemClickListener(this);
        keyboardView.setOnKeyBoardListener(keyboardListener);
        emptyAddButton.setOnClickListener(this);
        cartButton.setOnClickListener(this);
        cartView.setOnDeleteManifestListener(this);
        cartButton.setOnTouchListener(touchListener);
        searchButton.setOnClickListener(this);
        searchCancelButton.setOnClickListener(this);
        searchDeleteButton.setOnClickListener(this);
        searchDeleteButton.setOnTouchListener(touchListener);
        searchEditText.addTextChangedListener(searchWatcher);
    }

    /**
     * With at least one pending transaction a confirm dialog is shown instead of leaving at once.
     * Its end button stops the service before running the default back behaviour; type 0 words the
     * prompt as purchase and any other type as sale.
     */
    @Override
    public void onBackPressed() {
        if (manifestService != null && manifestService.getTransactionCount() != 0) {
            String typeName;
            if (manifestService.getManifestType() == 0) {
                typeName = "进货";
            } else {
                typeName = "出货";
            }
            AlertDialogHelper.createDialog(context, "", "您有未完成的货单,是否结束本次" + typeName + "?",
                    "继续" + typeName,
                    "结束", null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    manifestService.stopSelf();
                    ChooseProductActivity.super.onBackPressed();
                }
            }).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The cart opens only when the service holds at least one transaction; the add button likewise
     * needs one before opening SaleManifestActivity, and otherwise shows a toast.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_product_shopping_cart:
                if (cartView.getVisibility() == View.VISIBLE) {
                    cartView.setVisibility(View.GONE);
                } else {
                    if (manifestService.getTransactionCount() > 0) {
                        List<Manifest.ManifestTransaction> manifestTransactions = manifestService.getTransactions();
                        cartView.setManifests(manifestTransactions, manifestType);
                        cartView.show();
                    }
                }
                break;
            case R.id.choose_product_add_to_manifest_btn:
                if (manifestService.getTransactionCount() > 0) {
                    // 跳转出货单
                    SaleManifestActivity.start(context);
                } else {
                    ToastUtil.show(context, getString(R.string.toast_choose_product_list_add_null));
                }
                break;
            case R.id.choose_product_empty_add_bt:
                // Opens MainActivity on tab index 4.
                MainActivity.startWithTab(this, 4);
                break;
            // Entering search hides the tabs and pager and shows the search bar and result view;
            // cancel reverses exactly these four visibility changes.
            case R.id.choose_product_search_btn:
                searchView.setVisibility(View.VISIBLE);
                tabContainer.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                searchResultView.setVisibility(View.VISIBLE);
                break;
            case R.id.common_search_delete_iv:
                // Clearing the text fires searchWatcher, so after the debounce delay the full item
                // list is shown again.
                searchEditText.setText("");
                break;
            case R.id.common_search_cancel_tv:
                // Clearing first means a pending search reshows every item instead of leaving a
                // filtered list behind.
                searchEditText.setText("");
                searchView.setVisibility(View.GONE);
                tabContainer.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                searchResultView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * If the bind fails the activity finishes without setting up views. onServiceConnected is
     * delivered later on the main thread, so views and listeners are ready when it first uses
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_product);
        boolean isOk = bindService(AddManifestService.createIntent(context), serviceConnection, Context.BIND_AUTO_CREATE);
        if (!isOk) {
            finish();
        } else {
            initViews();
            initData();
            initListeners();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending debounced search so handleMessage cannot run after the views are gone.
        messageHandler.removeCallbacksAndMessages(null);
        unbindService(serviceConnection);
        if (preloadTask != null) {
            // cancel(false) lets a running preload finish its current work rather than
            // interrupting the thread.
            preloadTask.cancel(false);
            preloadTask = null;
        }
        super.onDestroy();
    }

    /**
     * Re-reads cost and transaction count each time the screen returns to the foreground; skipped
     * until the service has connected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (manifestService != null) {
            refreshCost();
            refreshBadge();
        }
    }

    /**
     * The connection's order matters: manifestType must be read before updateTitle, and the
     * preload starts only once the service is known.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            manifestService = ((AddManifestBinder) service).getService();
            // A binder that yields no service leaves nothing to work with, so the screen closes.
            if (manifestService == null) {
                finish();
            } else {
                manifestType = manifestService.getManifestType();
                updateTitle();
                refreshCost();
                refreshBadge();
                preloadTask = new ProductPreloadTask(ChooseProductActivity.this);
                preloadTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            manifestService = null;
        }
    };

    /**
     * Receives edits made on the keyboard view and writes them into the service.
     */
    private KeyboardListener keyboardListener = new KeyboardListener() {
        @Override
        public void onTransactionsAdded(List<Manifest.ManifestTransaction> transactions) {
            // 先移除该商品已有的记录
            Manifest.ManifestTransaction newTransaction = transactions.get(0);
            // Only the first transaction's product UUID is cleared, so the list must be non-empty.
            // Clearing first makes re-entry for a product replace its old transactions rather than
            // add to them.
            String productUUID = newTransaction.getProductUUID();
            manifestService.removeProductTransactions(productUUID);
            // 更新services
            manifestService.addTransactions(transactions);
            // 更新成本和徽章
            refreshCost();
            refreshBadge();
        }

        @Override
        public void onKeyInput(int type, String keyValue) {

        }

        @Override
        public void onDelete() {

        }

        @Override
        public void onClear() {

        }

        @Override
        public void onConfirm() {

        }

        @Override
        public void onAmountInput(double amount) {

        }
    };


    /**
     * A type other than 0 or 1 leaves the title as it was.
     */
    final void updateTitle() {
        if (manifestType == 0) {
            titleView.setText(getString(R.string.choose_product_purchase));
        } else if (manifestType == 1) {
            titleView.setText(getString(R.string.choose_product_sale));
        }
    }

    /**
     * Shows the service's running total amount for all transactions.
     */
    final void refreshCost() {
        double totalProfit = manifestService.getTotalAmount();
        costView.setAmount(totalProfit);
    }

    /**
     * The badge is created lazily on the cart button the first time the count is above zero. After
     * that it is shown or hidden but never recreated; with 3 transactions it reads "3".
     */
    final void refreshBadge() {
        int itemCount = manifestService.getTransactionCount();
        if (itemCount > 0) {
            if (badgeView == null) {
                badgeView = new BadgeTextView(this, cartButton);
                badgeView.setBadgeColor(getResources().getColor(R.color.primary));
                badgeView.setBadgePosition(2);
            }
            if (!badgeView.isShown()) {
                badgeView.show();
            }
            badgeView.setText(String.valueOf(itemCount));
        } else {
            if (badgeView != null) {
                badgeView.hide();
            }
        }
    }

    /**
     * Runs the search on the main thread after the debounce delay. An empty key shows every
     * product. A search that runs before the preload has built resultFragment and productMap is
     * ignored.
     */
    Handler messageHandler = new Handler() {
        // msg.obj is the CharSequence passed in by searchWatcher.onTextChanged.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (resultFragment == null || productMap == null) {
                return;
            }
            CharSequence text = (CharSequence) msg.obj;
            String key = text.toString();
            if (TextUtils.isEmpty(key)) {
                resultFragment.showProducts(allItems);
            } else {
                ArrayList<ChooseProductFragment.ChooseProductItem> filteredList = filterProducts(key);
                resultFragment.showProducts(filteredList);
            }
        }
    };

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Debounces typing. Each change removes any pending message and schedules a new one 700 ms
        // out, so typing "a" then "b" 200 ms later runs one search, at 900 ms, for "ab".
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            messageHandler.removeCallbacksAndMessages(null);
            Message msg = messageHandler.obtainMessage(0);
            msg.obj = s;
            messageHandler.sendMessageDelayed(msg, 700);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Collects items from every productMap list whose text contains key, as a case-sensitive
     * substring match. Pinyin-style input is matched against the item's pinyin search key, and
     * other input against the product name; both branches also match barcode and merchant code.
     * Barcode and merchant code must be non-null. A key "123" matches barcode "6901234".
     */
    private ArrayList<ChooseProductFragment.ChooseProductItem> filterProducts(String key) {
        ArrayList<ChooseProductFragment.ChooseProductItem> filteredProducts = new ArrayList<>();
        Collection<ArrayList<ChooseProductFragment.ChooseProductItem>> products = productMap.values();
        if (StringUtils.isPinyinInput(key)) {
            for (ArrayList<ChooseProductFragment.ChooseProductItem> productList : products) {
                for (ChooseProductFragment.ChooseProductItem item : productList) {
                    Product product = item.product;
                    String pinyin = item.getSearchKey();
                    String barcode = product.getProductBarCode();
                    String code = product.getProductMerchantCode();
                    if (pinyin.contains(key) || barcode.contains(key) || code.contains(key)) {
                        filteredProducts.add(item);
                    }
                }
            }
        } else {
            for (ArrayList<ChooseProductFragment.ChooseProductItem> productList : products) {
                for (ChooseProductFragment.ChooseProductItem item : productList) {
                    Product product = item.product;
                    String productName = product.getName();
                    String barcode = product.getProductBarCode();
                    String code = product.getProductMerchantCode();
                    if (productName.contains(key) || barcode.contains(key) || code.contains(key)) {
                        filteredProducts.add(item);
                    }
                }
            }
        }
        return filteredProducts;
    }

    /**
     * Tab labels follow productMap's key order looked up through typeNameMap and then reversed; a
     * key with no name gives a null label. An empty map shows the empty layout, hides the header,
     * pager and divider, and disables the add button and cost.
     */
    final void updateTabs() {
        List<String> typeList = new ArrayList<>(productMap.keySet());
        if (typeList.size() != 0) {
            List<String> typeNameList = new ArrayList<>();
            for (String type : typeList) {
                typeNameList.add(typeNameMap.get(type));
            }
            Collections.reverse(typeNameList);
            tabView.setTabContents(typeNameList);
            // 显示viewpager
            viewPager.setVisibility(View.VISIBLE);
            tabView.setVisibility(View.VISIBLE);
            // 生成适配器及fragment
            pagerAdapter = new ProductPagerAdapter(getSupportFragmentManager(), productMap, manifestType);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(this);
            // Keeps up to five pages on each side of the current one alive.
            viewPager.setOffscreenPageLimit(5);
            // 启用货单按钮和金额
            addToManifestButton.setEnabled(true);
            costView.setEnabled(true);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            tabDividerView.setVisibility(View.GONE);
            // 禁用货单按钮和金额
            addToManifestButton.setEnabled(false);
            costView.setEnabled(false);
        }
    }

    /**
     * allItems is rebuilt from productMap's values in key-set order and passed to a new result
     * fragment, which replaces whatever the result container held.
     */
    final void showResultFragment() {
        // 预备候选的商品
        allItems = new ArrayList<>();
        Set<String> keys = productMap.keySet();
        for (String key : keys) {
            allItems.addAll(productMap.get(key));
        }
        resultFragment = ChooseProductFragment.newInstance(allItems, manifestType);
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        //传入fragment
        fm.replace(R.id.choose_product_search_result_view, resultFragment);
        //完成事务
        fm.commit();
    }

    @Override
    protected String[] getActionFilters() {
        return new String[]{
                "action.addManifestFinished",
                "action.pendingManifest"
        };
    }

    @Override
    public void onPageSelected(int position) {
        // 没有处理选择时的滚动过程
    }

    /**
     * Feeds the pager's scroll position to the tab view so its indicator tracks the swipe.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        tabView.setScrollOffset(position, positionOffset);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 没有处理滚动状态改变
    }

    /**
     * A tab's position is used directly as the pager page index.
     */
    @Override
    public void onTabItemClick(View view, int pos) {
        viewPager.setCurrentItem(pos);
    }

    /**
     * An item without a SKU passes a null SKU map, so the service looks up the product alone. The
     * keyboard is then loaded with that product's current transactions.
     */
    @Override
    public void onProductChosen(ChooseProductFragment.ChooseProductItem item) {
        HashMap skuMap = null;
        if (item.sku != null) {
            skuMap = item.sku.getSkuMap();
        }
        List<Manifest.ManifestTransaction> updatedTransactions = manifestService.getProductTransactions(item.product, skuMap);
        // 更新keyboard
        keyboardView.setTransactions(updatedTransactions, manifestType);
        keyboardView.refresh();
    }

    /**
     * A null or empty list changes nothing; otherwise each transaction is removed from the service
     * and the totals are redrawn once.
     */
    @Override
    public void onTransactionsDeleted(List<Manifest.ManifestTransaction> newTransactions) {
        if (newTransactions == null || newTransactions.size() == 0) {
            return;
        }
        for (Manifest.ManifestTransaction transaction : newTransactions) {
            manifestService.removeTransaction(transaction);
        }
        // 更新成本和badge
        refreshCost();
        refreshBadge();
    }

    /**
     * Answers from the service's current manifest, so the result follows any add or delete made
     * through the keyboard or cart.
     */
    @Override
    public boolean isProductChosen(Product product, SKUValue sku) {
        return manifestService.containsProduct(product, sku);
    }

}
