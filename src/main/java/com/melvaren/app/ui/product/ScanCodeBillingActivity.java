/*
 * Runs a camera barcode screen that feeds scanned codes and picked products into a manifest and
 * lists its lines, with the flow chosen by billingType, which the showRecord callback sets. Types
 * 7, 8 and 9 send selections to the dismounting, counting and assembling presenters and edit lines
 * in their own pop-up keyboards. Other types show plain manifest lines with a price and a cart
 * badge. bindService starts the presenters once the manifest service is bound, and they answer
 * through the many view callbacks here. The scanner runs while the activity is resumed with camera
 * permission, is stopped while the dismounting or assembling keyboard is open, and is restarted
 * when a keyboard confirms, completes or cancels.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.bean.ChooseProductItem;
import com.melvaren.app.bean.PinYinInventoryDetail;
import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.bean.TransactionBean;
import com.melvaren.app.callback.InventoryListView;
import com.melvaren.app.callback.ProductSelectView;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.callback.manifest.StocktakingTaskView;
import com.melvaren.app.callback.product.ManifestDetailView;
import com.melvaren.app.callback.sku.InventoryDetailView;
import com.melvaren.app.callback.warehouse.ProductFormView;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.IChooseProductPresenter;
import com.melvaren.app.presenter.IInventoryPresenter;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.assemblingmannifest.IAssemblingPresenter;
import com.melvaren.app.presenter.countmanifest.ICreateCountPresenter;
import com.melvaren.app.presenter.dismountingmanifest.IDismountingPresenter;
import com.melvaren.app.presenter.product.IProductPresenter;
import com.melvaren.app.resource.base.R;
import com.melvaren.app.service.SoundPlayService;
import com.melvaren.app.ui.EditActivity;
import com.melvaren.app.ui.account.CheckoutActivity;
import com.melvaren.app.ui.counting.adapter.CountingTransactionAdapter;
import com.melvaren.app.ui.manifest.SaleManifestActivity;
import com.melvaren.app.ui.manifest.adapter.ManifestDetailAdapter;
import com.melvaren.app.ui.manifest.adapter.GroupedManifestDetailAdapter;
import com.melvaren.app.widget.AssemblingKeyboard;
import com.melvaren.app.widget.BadgeTextView;
import com.melvaren.app.widget.DismountingKeyboard;
import com.melvaren.app.widget.ProductKeyboardView;
import com.melvaren.app.widget.barcodeview.ZBarPartScannerView;
import com.melvaren.app.widget.keyboard.CountingKeyboard;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.dm7.barcodescanner.zbar.Result;

public class ScanCodeBillingActivity extends BaseActivity implements View.OnClickListener, SwipeMenuListView
        .OnMenuItemClickListener, ServiceBindingView, ManifestDetailView, StocktakingTaskView,
        InventoryDetailView, ProductFormView, ProductSelectView, InventoryListView, CountingTransactionAdapter
        .OnItemMenuClickListener, AssemblingKeyboard.AssemblingKeyboardListener, DismountingKeyboard.DismountClickListener,
        ProductKeyboardView.KeyboardListener, ZBarPartScannerView.ScannerResultListener, CountingKeyboard.OnCountingOkListener {

    /**
     * Request code for the remark edit in EditActivity; onActivityResult matches on it to pick up
     * the edited text.
     */
    private static final int REQUEST_CODE_EDIT_ACTIVITY_0 = 0;

    private ImageView backButton;
    private View remarkButton;
    private TextView checkoutButton;
    private TextView emptyHintView;
    private SwipeMenuListView listView;
    private ZBarPartScannerView scannerView;
    private View chooseProductButton;

    private View cartIconView; // 购物车图标
    private BadgeTextView badgeView; // 购物车角标
    private TextView priceTitleView;  // 金额title
    private MoneyTextView costView;  // 金额
    private TextView countView;
    private LinearLayout manifestLayout;
    private LinearLayout inventoryManifestLayout;
    private CountingTransactionAdapter countingAdapter; // 盘点单据适配器

    private ManifestDetailAdapter manifestAdapter;

    /**
     * Read from the "extra_key_as_first_activity" extra in onCreate. When true, this screen is the
     * entry point: the choose-product button is shown, back asks before leaving unfinished lines,
     * and a chosen SKU item opens ChooseProductActivity instead of being returned as a result.
     */
    private boolean isFirstActivity = false;

    /**
     * Manifest kind set by showRecord, and 0 until then. Type 7 drives the dismounting presenter,
     * 8 the counting presenter and 9 the assembling presenter. Type 6 hides prices like those
     * three but keeps the plain manifest list.
     */
    private int billingType;

    private ProductKeyboardView keyboardView;
    private CountingKeyboard countingKeyboard;
    private DismountingKeyboard dismountingKeyboard;
    private AssemblingKeyboard assemblingKeyboard;

    /**
     * Line groups for type 9. Each key is passed to queryProduct as a product UUID, and list rows
     * map to keys by position through keyAt. The map is created in initWidget and refilled in
     * place by showGroupedTransactions.
     */
    private ArrayMap<String, List<Manifest.ManifestTransaction>> manifestGroups;

    /**
     * Starts the screen without the first-activity extra, so isFirstActivity stays false and a
     * chosen SKU item goes back through setResult.
     */
    public static void launch(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ScanCodeBillingActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == R.id.checkoutBtn) {
            // Types 7, 8 and 9 go straight to the matching SaleManifestActivity and close this
            // screen, without the empty-list check the other types get.
            if (7 == billingType) {
                SaleManifestActivity.launchType7(mContext);
                finish();
            }else if(9 == billingType){
                SaleManifestActivity.launchType9(mContext);
                finish();
            }
            else if (8 == billingType) {
                SaleManifestActivity.launchType8(mContext);
                finish();
            } else {
                // Other types need at least one line before checkout. Type 6 opens the sale
                // manifest and the rest open the checkout screen. In both cases this screen stays
                // open.
                int size = manifestTransactions.size();
                if (size != 0) {
                    if (billingType == 6) {
                        SaleManifestActivity.launchType6(mContext);
                    }else{
                        CheckoutActivity.launch(mContext);
                    }
                } else {
                    ToastUtils.showLongToast(mContext, getString(R.string.toast_choose_product_list_add_null));
                }
            }
        } else if (viewId == R.id.scan_code_billing_back_btn) {
            onBackPressed();

        } else if (viewId == R.id.scan_code_choose_product_btn) {
            // Opens the product picker. If the cart badge is showing, meaning showCount last saw a
            // positive count, the type-6 sale manifest is launched as well.
            ChooseProductActivity.launch(this,false);
            if (badgeView != null ) {
                if(badgeView.isShown()) {
                    SaleManifestActivity.launchType6(mContext);
                }
            }

        } // 购物车 和 跳转到选择商品
        else if (viewId == R.id.shoppingCartIv) {
            // The cart icon only reacts while the badge is visible, and showCount keeps that
            // visibility in step with the line count.
            if (badgeView != null) {
                if (badgeView.isShown()) {
                    SaleManifestActivity.launchType6(mContext);
                }
            }

        } else if (viewId == R.id.remarkBtn) {
            // Opens EditActivity with the presenter's current remark. The edited text comes back
            // through onActivityResult under REQUEST_CODE_EDIT_ACTIVITY_0.
            EditActivity.start(this, REQUEST_CODE_EDIT_ACTIVITY_0, chooseProductPresenter.getRemark(), "备注", true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_EDIT_ACTIVITY_0:
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The edited text comes under "extra.result", defaulting to empty. The
                        // remark button is marked selected only when the text is non-empty, and
                        // the presenter stores the same text.
                        String s = extras.getString("extra.result", "");
                        updateRemarkButton(s);
                        chooseProductPresenter.updateRemark(s);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPermissionGranted(String[] permission) {
        super.onPermissionGranted(permission);
        // The scanner is started here, once the camera permission is granted, and not directly in
        // onResume.
        startScanner();
    }

    @Override
    protected AlertDialog onPermissionDenied(String[] permission) {
        // Without the camera this screen has nothing to scan, so it shows a toast and closes.
        ToastUtils.showShortToast(mContext, "扫码开单需要相机权限");
        finish();
        return null;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Asked again on every resume because onPause stops the scanner. The scanner only restarts
        // through onPermissionGranted.
        requestPermission("android.permission.CAMERA", "扫描二维码需要相机权限,请您授权允许");
    }

    @Override
    public void onBackPressed() {
        // 优先退出键盘
        if (dismountingKeyboard.isShown()) {
            // Open keyboards are closed one at a time, in the order dismounting, assembling,
            // counting, before back can leave the screen.
            dismountingKeyboard.hide();
        } else if (assemblingKeyboard.isShown()) {
            assemblingKeyboard.hide();
        } else if (countingKeyboard.isShown()) {
            countingKeyboard.hide();
        } else {
            // As the entry screen with lines still pending, back asks for confirmation instead of
            // closing at once.
            if (isFirstActivity) {
                if (manifestTransactions != null && manifestTransactions.size() > 0) {
                    // Manifest type 0 labels the action as stock-in (进货) and any other type as
                    // stock-out (出货). The label appears both in the message and in the continue
                    // button.
                    int type = chooseProductPresenter.getManifestType();
                    final String actionTip;
                    if (type == 0) {
                        actionTip = "进货";
                    } else {
                        actionTip = "出货";
                    }
                    DialogUtils.showTwoButtonDialog(mContext, "", "您有未完成的货单," + "是否结束本次" + actionTip + "?",
                            "继续" + actionTip, "结束", null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Calls the superclass directly so this override's keyboard
                                    // and dialog checks do not run a second time. Only this button
                                    // is given a listener; the other gets null.
                                    ScanCodeBillingActivity.super.onBackPressed();
                                }
                            }).show();

                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void showSelectedItem(ChooseProductItem chooseProductItem) {
        // Receives the product matched by a scan or a pick, and null when nothing matched.
        if (null != chooseProductItem) {
            if (8 == billingType) {
                // Counting passes the product and its SKU map to the presenter. The map is null
                // when the item has no SKU bean.
                ToastUtils.showShortToast(mContext, chooseProductItem.product.getName());
                HashMap skuMap = null;
                if (null != chooseProductItem.productSkuBean) {
                    skuMap = chooseProductItem.productSkuBean.getSkuMap();
                }
                chooseProductPresenter.chooseProduct(chooseProductItem.product, skuMap);
            } else if(7 == billingType){
                // For dismounting the product is kept for showFormProducts, and stock at or below
                // zero is refused. Otherwise pendingQueryState is set to 1, so the queried
                // product's unit is then checked against this one.
                selectedProduct = chooseProductItem.product;
                if (chooseProductItem.stock <= 0) {
                    ToastUtils.showShortToast(mContext,"负库存及零库存单品不支持拆装");
                }else{
                    pendingQueryState = 1;
                    productPresenter.queryProduct(chooseProductItem.product.uuid);
                }
            }
            else if (9 == billingType) {
                  // For assembling no stock check happens here; showDetails refuses stock at or
                  // below zero after the inventory query.
                  productPresenter.queryProduct(chooseProductItem.product.uuid);

            } else {
                ToastUtils.showShortToast(mContext, chooseProductItem.product.getName());
                // For other types the matching line is highlighted in the list by its product
                // UUID.
                manifestAdapter.setSelectedUuid(chooseProductItem.product.getUuid());
            }
        } else {
            ToastUtils.showShortToast(mContext, "未搜到相关商品");
        }
    }

    @Override
    public void showChooseList(List<ChooseProductItem> list, int type) {

    }

    @Override
    public void showProductUnits(List<ProductUnit> productUnits) {

    }

    @Override
    public void showCuisines(List<Cuisine> cuisines) {

    }

    @Override
    public void showSearchResults(List<PinYinInventoryDetail> list) {

    }

    @Override
    public void onClose() {

        // Hides the product keyboard that showPage made visible.
        keyboardView.setVisibility(View.GONE);
    }

    @Override
    public void onInputChanged(int which, String content) {

    }

    @Override
    public void onClear() {

    }

    @Override
    public void onDelete() {

    }

    @Override
    public void onOk() {

    }

    @Override
    public void onDiscountSet(double discountRatio) {

    }

    @Override
    public void showSku(SkuBean skuBean) {

    }

    @Override
    public void showSkuDetail(Product product, HashMap<String, List<SKUValue>> map, InventoryDetail invDetail) {
        if (countPresenter != null) {
            // Hands the SKU detail to the counting presenter, if one is set.
            countPresenter.chooseCountProduct(product,map,invDetail);
        }
    }

    @Override
    public void showChooseItem(ChooseProductItem chooseProductItem) {
        // The intent is only used when this screen was opened for a result. As the entry screen,
        // the item goes to ChooseProductActivity instead.
        Intent intent = new Intent();
        intent.putExtra("extra_sku_product", chooseProductItem);

        if (isFirstActivity) {
            ChooseProductActivity.launchWithItem(this, false, chooseProductItem);
        } else {
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void showChooseMap(Map<String, ArrayList<ChooseProductItem>> listMap) {
        // Flattens every group into one list, in the map's value order, and hands it to loadSku.
        ArrayList<ChooseProductItem> list = new ArrayList<>();
        Collection<ArrayList<ChooseProductItem>> values = listMap.values();
        for (ArrayList<ChooseProductItem> value : values) {
            list.addAll(value);
        }

        chooseProductPresenter.loadSku(list);
    }

    @Override
    public void bindService(@NonNull BroadcastResultService resultService) {
        // The bound service is cast to ManifestOperateService, and this one instance is shared by
        // the product presenter and the type-specific presenter.
        ManifestOperateService service = (ManifestOperateService) resultService;
        chooseProductPresenter.init(service);
        chooseProductPresenter.loadProductAndInventory();
        // billingType is read at this moment, so a type-specific presenter is only set up if
        // showRecord has already set the type. With any other value, only the product and
        // inventory load runs.
        if (8 == billingType) {
            countPresenter.initManifestService(service);
            countPresenter.listAllCountTransaction();
            // Counting shows the inventory title row in place of the manifest title row.
            inventoryManifestLayout.setVisibility(View.VISIBLE);
            manifestLayout.setVisibility(View.GONE);
        } else if(7 == billingType) {
            dismountingPresenter.initManifestService(service);
            dismountingPresenter.listAllDismountingManifest();

        }else if(9 == billingType){
            assemblingPresenter.initManifestService(service);
            assemblingPresenter.listAllAssemblingTransList();
        }
    }

    @Override
    public void onConfirm(Manifest.ManifestTransaction modifiedTransaction) {
        // The dismounting keyboard's edited line is saved, and the scanner that
        // showInventoryChange stopped is started again.
        dismountingPresenter.updateTransaction(modifiedTransaction);
        startScanner();
    }

    @Override
    public void onComplete(List<Manifest.ManifestTransaction> transactions) {
        // The assembling keyboard's whole list is handed to the presenter, and the scanner that
        // showDetails stopped is started again.
        assemblingPresenter.updateTransList(transactions);

        startScanner();
    }

    @Override
    public boolean canConfirm(List<TransactionBean> transactions) {
        // An empty list confirms at once without asking the presenter. Otherwise the presenter's
        // update result is returned.
        if (transactions.size() <= 0) {
            return true;
        }
        return chooseProductPresenter.updateManifestTransaction(transactions);
    }

    @Override
    public void showPage(List<TransactionBean> transactionBeen, int trigger) {
        // Shows the product keyboard with the given lines and the trigger value. onClose hides it
        // again.
        keyboardView.setVisibility(View.VISIBLE);
        keyboardView.setTransactions(transactionBeen, trigger);
        keyboardView.showKeyboard();
    }

    @Override
    public void setEditable(boolean enable) {

    }

    @Override
    public void onCommitResult(boolean success, String message) {

    }

    @Override
    public void setRefreshing(boolean refreshing) {

    }

    @Override
    public void showError(String message) {
        ToastUtils.showShortToast(mContext, message);
    }

    @Override
    public void showGroupedTransactions(List<Manifest.ManifestTransaction> transactions, ArrayMap<String,
            List<Manifest.ManifestTransaction>> groupMap) {
        // The map is cleared first so groups from an earlier call never linger. A new adapter is
        // built on each non-empty call, always over this same map.
        manifestGroups.clear();
        if (groupMap != null && groupMap.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyHintView.setVisibility(View.GONE);
            checkoutButton.setEnabled(true);
            // The cast selects the putAll overload that takes a SimpleArrayMap. ArrayMap matches
            // both that overload and the Map overload, so without the cast the call would be
            // ambiguous.
            manifestGroups.putAll((SimpleArrayMap) groupMap);
            GroupedManifestDetailAdapter adapter = new GroupedManifestDetailAdapter(mContext, manifestGroups, listView);
            listView.setAdapter(adapter);
        } else {
            listView.setVisibility(View.GONE);
            emptyHintView.setVisibility(View.VISIBLE);
            checkoutButton.setEnabled(false);
        }
    }

    @Override
    public void showTransactions(List<Manifest.ManifestTransaction> transactions) {

    }

    @Override
    public void showAddedItems(List<ChooseProductItem> items) {
    }

    /**
     * Lines shown for the plain types and for type 7. The same instance backs manifestAdapter,
     * which is why showTransactions refills it in place. showProductTransactions replaces it for
     * assembling.
     */
    private List<Manifest.ManifestTransaction> manifestTransactions;
    /**
     * The line being edited or deleted. showProduct reads its SKU values, so it must be set before
     * that callback arrives.
     */
    private Manifest.ManifestTransaction selectedTransaction;
    /**
     * The product chosen for dismounting or assembling. showFormProducts pairs it with the queried
     * product, and showDetails titles the keyboard with it.
     */
    private Product selectedProduct;
    protected IServicePresenter servicePresenter;
    protected IChooseProductPresenter chooseProductPresenter;
    protected IProductPresenter productPresenter;
    protected ICreateCountPresenter countPresenter;
    protected IDismountingPresenter dismountingPresenter;
    protected IAssemblingPresenter assemblingPresenter;
    protected IInventoryPresenter inventoryPresenter;

    private int pendingQueryState; // 为 1 时需校验所选商品是否为主单位

    @Override
    public void showTransactions(int type, List<Manifest.ManifestTransaction> transactions) {
        // Counting and assembling show their lines through other callbacks, so this callback
        // ignores them.
        if(8 != billingType && 9 != billingType){
            // Reverses the caller's list in place so the last line comes first: [a, b, c] is shown
            // as [c, b, a].
            Collections.reverse(transactions);
            // The adapter is built once over manifestTransactions. Later calls clear and refill
            // that same list, so notifyDataSetChanged sees the new content.
            if (manifestAdapter == null) {
                manifestTransactions = new ArrayList<>();
                manifestTransactions.addAll(transactions);
                manifestAdapter = new ManifestDetailAdapter(mContext, manifestTransactions, type, listView);
                listView.setAdapter(manifestAdapter);
            } else {
                manifestTransactions.clear();
                manifestTransactions.addAll(transactions);
                manifestAdapter.notifyDataSetChanged();
            }

            int size = manifestTransactions.size();
            // An empty result hides the list, shows the hint and disables checkout. Otherwise the
            // reverse happens.
            if (size == 0) {
                listView.setVisibility(View.GONE);
                emptyHintView.setVisibility(View.VISIBLE);
                checkoutButton.setEnabled(false);
            } else {
                emptyHintView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                checkoutButton.setEnabled(true);
            }
        }
    }

    @Override
    public void removeTransaction(long id) {

    }

    @Override
    public void removeManifest(long id) {

    }

    @Override
    public void onDeleteResult(boolean success, String message) {

    }

    @Override
    public void showRetry() {

    }

    @Override
    public void showEmpty() {

    }

    @Override
    public void showPendingTransactions(List<CountingTransaction> transactions) {

    }

    /**
     * Replaced as a whole by showCountedTransactions. Menu positions and the duplicate check in
     * showAdjustedTransactions index into it.
     */
    private List<CountingTransaction> countingTransactions; // 盘点单品列表

    @Override
    public void showCountedTransactions(List<CountingTransaction> transactions) {
        listView.smoothCloseMenu(); // 关闭 上一次打开的删除按钮
        // Kept by reference, so onMenuItemClick and showAdjustedTransactions see the same list the
        // adapter shows.
        countingTransactions = transactions;// 替换 盘点单品列表
        if (transactions != null && !transactions.isEmpty()) { // 显示盘点的 单品列表
            listView.setVisibility(View.VISIBLE);
            emptyHintView.setVisibility(View.GONE);
            checkoutButton.setEnabled(true);
            countView.setText(String.format(Locale.CHINA, "已选择%d个单品", transactions.size()));
        } else {
            listView.setVisibility(View.GONE);
            emptyHintView.setVisibility(View.VISIBLE);
            checkoutButton.setEnabled(false);
            countView.setText("已选择0个单品");
        }
        // The adapter is built once, with profit shown and this activity as its item-menu
        // listener. Later calls only swap in the new list.
        if (countingAdapter == null) {
            countingAdapter = new CountingTransactionAdapter(mContext, transactions, true);
            countingAdapter.setShowProfit(true);
            countingAdapter.setOnItemMenuClickListener(this);
            listView.setAdapter(countingAdapter);
        } else {
            countingAdapter.setTransactions(transactions);
        }
    }
    @Override
    public void showRecord(int type, String remark, long count, String remarkBtnState, long cost){
        billingType = type;
        // Types 6 to 9 hide price, cart and remark, show a count, and relabel checkout as "确定".
        // Every other type shows the price row, cart and remark button.
        if (billingType != 6 && 8 != billingType && 7 != billingType && 9 != type) {
            countView.setVisibility(View.GONE);
            cartIconView.setVisibility(View.VISIBLE);
            costView.setVisibility(View.VISIBLE);
            remarkButton.setVisibility(View.VISIBLE);
            priceTitleView.setVisibility(View.VISIBLE);
            updateRemarkButton(remarkBtnState);
        } else {
            checkoutButton.setText("确定");
            priceTitleView.setVisibility(View.GONE);
            cartIconView.setVisibility(View.GONE);
            costView.setVisibility(View.GONE);
            remarkButton.setVisibility(View.GONE);
            countView.setVisibility(View.VISIBLE);
        }
    }

    private void updateRemarkButton(String remark) {
        // The selected state is the only mark that a remark exists. Null or empty text counts as
        // no remark.
        if (TextUtils.isEmpty(remark)) {
            remarkButton.setSelected(false);
        } else {
            remarkButton.setSelected(true);
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        // Views are looked up here, before initWidget and setListener use them.
        backButton = (ImageView) findViewById(R.id.scan_code_billing_back_btn);
        scannerView = (ZBarPartScannerView) findViewById(R.id.scan_code_billing_scanner);
        costView = (MoneyTextView) findViewById(R.id.costTv);
        priceTitleView = (TextView) findViewById(R.id.transaction_title_price_tv);
        cartIconView = findViewById(R.id.shoppingCartIv);
        remarkButton = findViewById(R.id.remarkBtn);
        checkoutButton = (TextView) findViewById(R.id.checkoutBtn);
        emptyHintView = (TextView) findViewById(R.id.scan_list_hint_tv);
        listView = (SwipeMenuListView) findViewById(R.id.scan_product_lv);
        keyboardView = (ProductKeyboardView) findViewById(R.id.keyboard_view);
        chooseProductButton = findViewById(R.id.scan_code_choose_product_btn);
        countView = (TextView) findViewById(R.id.productCountTv);
        manifestLayout = (LinearLayout) findViewById(R.id.title_scan_manifest_ly);
        inventoryManifestLayout = (LinearLayout) findViewById(R.id.title_scan_manifest_inventory_ly);
        countingKeyboard = (CountingKeyboard) findViewById(R.id.scan_inventory_kb);
        dismountingKeyboard = (DismountingKeyboard) findViewById(R.id.dismounting_kb);
        assemblingKeyboard = (AssemblingKeyboard) findViewById(R.id.assembling_kb);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // The choose-product button is shown only when this screen is the entry point.
        if (isFirstActivity) {
            chooseProductButton.setVisibility(View.VISIBLE);
        } else {
            chooseProductButton.setVisibility(View.GONE);
        }

        initSwipeMenu();

        // The scanner starts with the flash off.
        scannerView.setFlash(false);

        // Created here so it exists before onCreate binds the service and showGroupedTransactions
        // can fill it.
        manifestGroups = new ArrayMap<>();
    }

    @Override
    public void setFavorite(Boolean isFavorite) {

    }

    @Override
    public void setManifestEditable(boolean editable) {

    }

    @Override
    public void showProductUpdate(Product product, InventoryDetail detail) {

    }

    @Override
    public void showFormProducts(List<Product> products) {
        // Acts only on exactly one product. Empty or multiple results are ignored.
        if (products.size() == 1) {
            Product product = products.get(0);
            if (7 == billingType) {
                // State 1 comes from showSelectedItem and is reset here. A product whose unit UUID
                // equals the selected one, ignoring case, is refused as a main-unit product. For
                // example, "u1" against "u1" gives the toast, while "u1" against "u2" goes on to
                // chooseDismountingProduct.
                if (1 == pendingQueryState) {
                    pendingQueryState = 0;
                    if (selectedProduct.unitUUID.equalsIgnoreCase(product.unitUUID)) {
                        ToastUtils.showShortToast(mContext, "不支持主单位商品的拆装");
                    }else{
                        chooseProductPresenter.chooseDismountingProduct(selectedProduct, product);
                    }
                }else{
                    // Any other state, such as after showProductChange, skips the unit check.
                    chooseProductPresenter.chooseDismountingProduct(selectedProduct, product);
                }
            } else if(9 == billingType){
               // Assembling passes the queried product to its presenter.
               assemblingPresenter.chooseProduct(product);
            }
        }
    }

    @Override
    public void showTotalA(double subtotal) {

    }

    @Override
    public void showTotalB(double subtotal) {

    }

    @Override
    public void showTotalC(double subtotal) {

    }

    @Override
    public void onDeleteCountResult(boolean result, String message) {

    }


    @Override
    protected void setListener() {

        // One feedback listener is shared by the checkout and remark buttons.
        TouchFeedbackListener touchFeedbackListener = new TouchFeedbackListener();
        checkoutButton.setOnTouchListener(touchFeedbackListener);
        backButton.setOnClickListener(this);
        listView.setOnMenuItemClickListener(this);
        checkoutButton.setOnClickListener(this);
        cartIconView.setOnClickListener(this);
        remarkButton.setOnClickListener(this);
        remarkButton.setOnTouchListener(touchFeedbackListener);
        keyboardView.setOnKeyBoardListener(this);
        chooseProductButton.setOnClickListener(this);

        countingKeyboard.setOnClickOkListener(this);

        dismountingKeyboard.setClickListener(this);
        assemblingKeyboard.setKeyboardListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code_billing);
        // The entry flag is read before initWidget, which uses it for the choose-product button.
        isFirstActivity = getIntent().getBooleanExtra("extra_key_as_first_activity", false);

        // The views are found, set up and given listeners first, and the service is bound last so
        // its callbacks find the widgets ready.
        findWidget();
        initWidget();
        setListener();

        servicePresenter.bindManifestOpService();
    }

    private void initSwipeMenu() {
        // Each row gets two items. Ids 0 (edit) and 1 (delete) are what onMenuItemClick switches
        // on, and each item is 70 dp wide.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem editItem = new SwipeMenuItem(mContext);
                editItem.setId(0);
                editItem.setBackground(R.color.x_dark_gray);
                editItem.setWidth(DensityUtils.dip2px(mContext, 70.0F));
                editItem.setIcon(R.drawable.swipe_more_edit);
                menu.addMenuItem(editItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);
                deleteItem.setId(1);
                deleteItem.setBackground(R.color.x_dark_gray);
                deleteItem.setWidth(DensityUtils.dip2px(mContext, 70.0F));
                deleteItem.setIcon(R.drawable.swipe_more_delete);
                menu.addMenuItem(deleteItem);
            }
        };

        listView.setMenuCreator(creator);
    }

    @Override
    public void showLetters(List<String> letters) {

    }

    @Override
    public void showCountResult(String productName, long totalCount) {

    }

    @Override
    public void showPinYinList(List<PinYinInventoryDetail> pinYinList) {

    }

    @Override
    public void showDetail(PinYinInventoryDetail detail) {

    }

    @Override
    public void showAdjustedTransactions(List<CountingTransaction> transactions) {
        // 仅处理单个商品, 且该商品不在盘点单品列表中时才添加
        if (transactions.size() == 1) {
            // Duplicates are matched by product name, ignoring case, so an already counted "Apple"
            // blocks a new "apple" line.
            CountingTransaction transaction = transactions.get(0);
            boolean hasRepeatProduct = false;
            for (CountingTransaction countingTransaction : countingTransactions) {
                if (transaction.productName.equalsIgnoreCase(countingTransaction.productName)) {// 不添加重复单品
                    hasRepeatProduct = true;
                    break;
                }
            }
            if (!hasRepeatProduct) {
                countPresenter.updateCountManifest(transactions);
            }
        }
    }

    @Override
    public void showChooseMapUpdate(Map<String, ArrayList<ChooseProductItem>> chooseMap) {

    }

    @Override
    public void showAmounts(double totalPrice, double totalCost) {
        // Only the total price is shown; the total cost is not used.
        costView.setAmount(totalPrice);
    }

    @Override
    public void showCount(int count) {

        // Types 6, 7 and 9 show the count as text. Counting keeps the text set by
        // showCountedTransactions, and every other type uses the cart badge.
        if (billingType == 6|| 7 == billingType || 9 == billingType) {
            countView.setText(String.format("已选择%d个单品", count));
        }  else if (8 != billingType) {
            if (count > 0) {
                // The badge is created on the first positive count, attached to the cart icon, and
                // kept for reuse. A count of zero hides it.
                if (badgeView == null) {
                    badgeView = new BadgeTextView(this, cartIconView);
                    badgeView.setBadgeColor(getResources().getColor(R.color.primary));
                    badgeView.setBadgePosition(2);
                }
                if (!badgeView.isShown()) {
                    badgeView.show();
                }
                badgeView.setText(String.valueOf(count));
            } else {
                if (badgeView != null) {
                    badgeView.hide();
                }
            }
        }
    }


    @Override
    public void showRange(int step, int colCount) {

    }
    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        // Any open row menu is closed first. The id tells edit (0) from delete (1).
        listView.smoothCloseMenu();
        int id = menu.getMenuItem(index).getId();
        switch (id) {
            case 0:
            {
                if(8 == billingType){
                    // The position is checked against the counting list, and the counting keyboard
                    // is opened for this one line only.
                    if (position < countingTransactions.size()) {
                        CountingTransaction transaction = countingTransactions.get(position);
                        countingKeyboard.setProductName(transaction.productName);
                        List<CountingTransaction> list = new ArrayList<>();
                        Collections.addAll(list, transaction);
                        countingKeyboard.setTransactions(list);
                        countingKeyboard.bindShadowClick();
                    }
                    break;
                }else if(7 == billingType){
                    Manifest.ManifestTransaction ta = manifestTransactions.get(position);
                    // Dismounting asks the presenter to find the main and assist products for this
                    // line.
                    chooseProductPresenter.findMainAssistProductByDismounting(ta);
                    break;
                }else if(9 == billingType){
                    // Assembling rows follow the order of manifestGroups, so the key at this
                    // position is queried as a product UUID.
                    String key = manifestGroups.keyAt(position);
                    productPresenter.queryProduct(key);
                    break;
                }
                // Kept for showProduct, which reads this line's SKU values when the
                // presenter replies.
                selectedTransaction = manifestTransactions.get(position);

                // A product carrying only the line's UUID, name and unit fields is enough for the
                // inventory lookup.
                Product product = new Product();
                product.setUuid(selectedTransaction.getProductUUID());
                product.setName(selectedTransaction.getProductName());
                product.setUnitUUID(selectedTransaction.getProductUnitUUID());
                product.setUnit(selectedTransaction.getProductUnit());
                chooseProductPresenter.loadInventoryDetail(product);
                break;
            }

            case 1:
            {
                if(8 == billingType){
                   // The position is checked against the counting list before the line is removed
                   // through the counting presenter.
                   if(position < countingTransactions.size()){
                      CountingTransaction transaction = countingTransactions.get(position);
                      if (countPresenter != null) {
                          countPresenter.removeCountTransaction(transaction);
                      }
                   }
                   break;
                }else if (7 == billingType) {
                    Manifest.ManifestTransaction ta = manifestTransactions.get(position);
                    dismountingPresenter.removeTransaction(ta);
                    break;
                }else if(9 == billingType){
                    // Deleting an assembling row removes the whole group of lines stored under
                    // that key.
                    String key = manifestGroups.keyAt(position);
                    List<Manifest.ManifestTransaction> list = manifestGroups.get(key);
                    assemblingPresenter.deleteTransList(list);
                    break;
                }
                // Plain types remove the line locally and refresh the adapter before telling the
                // presenter, so the row disappears at once.
                selectedTransaction = manifestTransactions.get(position);
                manifestTransactions.remove(position);
                manifestAdapter.notifyDataSetChanged();
                chooseProductPresenter.removeManifestTransaction(selectedTransaction);
                break;
            }
        }
        return true;
    }

    @Override
    public void onItemMenuClick(int position, CountingTransaction countingTransaction) {
        // The adapter's item button opens the swipe menu for that row, the same as a swipe does.
        listView.smoothOpenMenu(position);
    }

    @Override
    public void showDetails(List<InventoryDetail> details, String filters) {
        // Only the first detail's current total count is checked. A null or empty list is refused
        // with the same message as stock at or below zero.
        if(null != details && !details.isEmpty()){
            InventoryDetail detail = details.get(0);
            if (detail.currentTotalCount <= 0) {
                ToastUtils.showShortToast(mContext,"负库存单品及零库存单品不支持拼装功能");
            }else {
                // The scanner is stopped so scans can't arrive while the keyboard is open.
                // onComplete restarts it.
                stopScanner();
                // The title and product come from selectedProduct, and the lines from
                // manifestTransactions, both stored by showProductTransactions.
                assemblingKeyboard.setTitle(selectedProduct.name);
                assemblingKeyboard.setProduct(selectedProduct, detail, manifestTransactions);
                assemblingKeyboard.bindShadowClick();
            }
        }else {
            ToastUtils.showShortToast(mContext,"负库存单品及零库存单品不支持拼装功能");
        }
    }

    @Override
    public void showProductChange(Product current, Product updated, Manifest.ManifestTransaction transaction) {
        // Keeps the line and the updated product, then queries the current product. For type 7,
        // showFormProducts pairs the reply with the updated product.
        selectedTransaction = transaction;
        selectedProduct = updated;
        productPresenter.queryProduct(current.uuid);
    }

    @Override
    public void showInventoryChange(Manifest.ManifestTransaction transaction, InventoryDetail detail, Product product) {
        selectedTransaction = transaction;
        // Opens the dismounting keyboard for this line and stops the scanner until a keyboard
        // callback starts it again.
        listView.smoothCloseMenu();
        dismountingKeyboard.setProductName(product.name);
        dismountingKeyboard.setDismountData(selectedTransaction, detail, product);
        dismountingKeyboard.bindShadowClick();
        stopScanner();
    }

    @Override
    public void showProduct(Product product, InventoryDetail detail) {

        // Reads selectedTransaction set by the edit menu. Its SKU values are rebuilt into a map,
        // which is null when the line has none.
        SKUValue[] skuValues = selectedTransaction.getSkuValues();
        HashMap skuMap = null;
        if (skuValues != null) {
            SkuBean skuBean = SkuBean.newSkuBean(Arrays.asList(skuValues));
            skuMap = skuBean.getSkuMap();
        }
        chooseProductPresenter.chooseProduct(product, skuMap);
    }


    @Override
    public void showProductSwap(Product current, InventoryDetail detail, Product swapped) {
        // Hands the swap on to the dismounting presenter.
        dismountingPresenter.chooseDismountProduct(current, detail, swapped);
    }

    @Override
    public void showProductTransactions(Product product, List<Manifest.ManifestTransaction> transactions) {
        // Stores the product and lines for showDetails, then queries inventory for the product's
        // unit in the first line's warehouse. With no lines, no query is made.
        selectedProduct = product;
        manifestTransactions = transactions;
        if (transactions != null && !transactions.isEmpty()) {
            Manifest.ManifestTransaction transaction = transactions.get(0);
            inventoryPresenter.queryInventory(product.uuid, product.unitUUID, transaction.warehouseID);
        }
    }

    @Override
    public void showList(List<TransactionBean> transactionBeanList) {
        // A null list means there is not enough stock, so only a toast is shown.
        if (transactionBeanList == null) {
            ToastUtils.showShortToast(mContext, "库存不足");
            return;
        }
        Manifest.ManifestTransaction transaction = transactionBeanList.get(0).getManifestTransaction();
        // Example: name "Shirt" with values "Red" and "L" builds "; Red; L", and dropping the
        // first character gives "Shirt Red; L" in the dialog.
        StringBuilder builder = new StringBuilder(transaction.getProductName());
        SKUValue[] skuValues = transaction.getSkuValues();
        if (skuValues != null && skuValues.length != 0) {
            StringBuilder builderSKU = new StringBuilder();
            for (SKUValue skuValue : skuValues) {
                builderSKU.append("; ").append(skuValue.getSkuValue());
            }
            if (builderSKU.length() > 1) {
                builderSKU.deleteCharAt(0);
            }
            builder.append(builderSKU);
        }
        DialogUtils.showDialogWithButtonListener(mContext, "", builder.toString() + " 库存不足", "确定", null).show();
    }

    /**
     * A field, so the same instance posted by onScanResult can be removed in stopScanner.
     */
    private final Runnable resumeScannerRunnable = new Runnable() {
        @Override
        public void run() {
            scannerView.resume();
        }
    };

    private void stopScanner() {
        // Cancels the delayed resume from onScanResult, so the scanner does not restart after
        // being stopped.
        scannerView.removeCallbacks(resumeScannerRunnable);
        scannerView.stop();
        // With the handler cleared, no results arrive until startScanner sets it again.
        scannerView.setResultHandler(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops the camera, and onResume asks for permission again.
        stopScanner();
    }

    @Override
    public void onScanResult(Result rawResult) {
        // Plays a sound and sends the scanned text to the presenter. The camera resumes after 1000
        // ms unless stopScanner cancels it first.
        SoundPlayService.playSound(this, 0);
        chooseProductPresenter.chooseProduct(rawResult.getContents());
        scannerView.postDelayed(resumeScannerRunnable, 1000);
    }

    @Override
    public void onScannerReset() {
        // A scanner reset simply starts scanning again.
        startScanner();
    }

    private void startScanner() {
        // The handler is set before start so the first result reaches onScanResult.
        scannerView.setResultHandler(this);
        scannerView.start();
    }

    @Override
    public void onCancel() {
        // Cancelling a keyboard starts the scanner again.
        startScanner();
    }

    @Override
    public void onConfirm(List<CountingTransaction> transactions) {
        // The counting keyboard's lines are saved when a counting presenter is set.
        if(null != countPresenter) {
            countPresenter.updateCountManifest(transactions);
        }
    }
}
