/*
 * One screen edits either the sale prices or the barcodes of a product; the launcher's boolean
 * extra picks which. It handles a single-spec product (a main unit plus other units) or a
 * multi-spec one (SKU combinations). initWidget reads the product and the optional SKU map from
 * the Intent, puts the product-level value into the shared field commonEt, and builds a
 * PriceBarCodeAdapter for the per-row values. The shared value can be copied into unfilled rows.
 * Scans come back with request code 0 for the shared field and 1 for a row. The finish menu item
 * validates, writes the values into the product (through the presenter for SKUs) and returns it.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.view.sku.SkuValueMapView;
import com.melvaren.app.callback.warehouse.ProductFormView;
import com.melvaren.app.module.resource.AppResources;
import com.melvaren.app.presenter.product.IProductPresenter;
import com.melvaren.app.presenter.sku.ISkuValuePresenter;
import com.melvaren.app.ui.product.adapter.PriceBarCodeAdapter;
import com.melvaren.app.ui.qrcode.ScanQRCodeActivity;
import com.melvaren.lib.common.io.KeyboardUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modcore.model.SKUValue;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 商品的出售价格、商品条码页面。
 */
public class SellPriceBarcodeActivity extends BaseActivity implements View.OnClickListener,
        View.OnFocusChangeListener, TextView.OnEditorActionListener,
        ProductFormView, SkuValueMapView,
        PriceBarCodeAdapter.OnPositionClickListener {

    /**
     * 判断是否是单位出售价格或者条形码页面，true:出售价格；false:条形码。
     */
    private static final String NAVIGATE_FROM_SELL_PRICE = "navigateFromSellPrice";

    /**
     * 是否为多规格商品。
     */
    private static final String NAVIGATE_SKU = "navigateSku";

    /**
     * 启动页面出售价格（单规格商品）。
     *
     * @param from        从那个页面启动。
     * @param requestCode 请求码。
     * @param product     当前商品。
     */
    public static void launchSellPrice(Activity from, int requestCode, Product product) {
        Intent intent = new Intent(from, SellPriceBarcodeActivity.class);
        // The two flags select the mode: price or barcode, single-spec or SKU. initWidget treats a
        // missing flag as false.
        intent.putExtra(NAVIGATE_FROM_SELL_PRICE, true);
        intent.putExtra(NAVIGATE_SKU, false);
        intent.putExtra("extra.product", product);
        from.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动页面出售价格（多规格商品）。
     *
     * @param from           从那个页面启动。
     * @param requestCode    请求码。
     * @param product        当前商品。
     * @param skuPropertyMap 多规格商品的信息。
     */
    public static void launchSellPrice(Activity from, int requestCode, Product product, HashMap<String, List<SKUValue>> skuPropertyMap) {
        Intent intent = new Intent(from, SellPriceBarcodeActivity.class);
        intent.putExtra(NAVIGATE_FROM_SELL_PRICE, true);
        intent.putExtra(NAVIGATE_SKU, true);
        intent.putExtra("extra.product", product);
        // When NAVIGATE_SKU is true, initWidget builds the SKU composition from this map, so the
        // flag and the map are always sent together.
        intent.putExtra("extra.skuMap", skuPropertyMap);
        from.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动条形码页面（单规格商品）。
     *
     * @param from        从那个页面启动。
     * @param requestCode 请求码。
     * @param product     当前商品。
     */
    public static void launchBarcode(Activity from, int requestCode, Product product) {
        Intent intent = new Intent(from, SellPriceBarcodeActivity.class);
        // Same product extra as the price launchers; only the mode flag differs.
        intent.putExtra(NAVIGATE_FROM_SELL_PRICE, false);
        intent.putExtra(NAVIGATE_SKU, false);
        intent.putExtra("extra.product", product);
        from.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动条形码页面（多规格商品）。
     *
     * @param from           从那个页面启动。
     * @param requestCode    请求码。
     * @param product        当前商品。
     * @param skuPropertyMap 多规格商品的信息。
     */
    public static void launchBarcode(Activity from, int requestCode, Product product, HashMap<String, List<SKUValue>> skuPropertyMap) {
        Intent intent = new Intent(from, SellPriceBarcodeActivity.class);
        intent.putExtra(NAVIGATE_FROM_SELL_PRICE, false);
        intent.putExtra(NAVIGATE_SKU, true);
        intent.putExtra("extra.product", product);
        intent.putExtra("extra.skuMap", skuPropertyMap);
        from.startActivityForResult(intent, requestCode);
    }

    /**
     * 当前activity的根控件，用于隐藏软键盘。
     */
    private View rootView;
    /**
     * 商品基本信息的Presenter。
     */
    private IProductPresenter productPresenter;
    /**
     * 商品sku信息的Presenter。
     */
    private ISkuValuePresenter skuValuePresenter;
    /**
     * sku组成的集合。
     */
    private List<List<SKUValue>> skuComposition;
    /**
     * 当前商品信息。
     */
    private Product product;
    /**
     * 主单位信息。
     */
    private ProductItem mainItem;
    /**
     * 解释文本说明。
     */
    private TextView explainTv;
    /**
     * 标题。
     */
    private TextView commonTitleTv;
    /**
     * 输入框。
     */
    private EditText commonEt;
    /**
     * 扫描键。
     */
    private ImageView scanIv;
    /**
     * 列表控件。
     */
    private RecyclerView listRv;
    /**
     * 列表适配器。
     */
    private PriceBarCodeAdapter adapter;

    /**
     * 是否为出售价格页面。
     */
    private boolean fromSellPrice;
    /**
     * 是否为多规格商品。
     */
    private boolean skuMode;
    /**
     * 扫描了了那个位置条码时使用。
     */
    private int scanTargetIndex;

    /**
     * 将统一输入的值填入列表中未填写的项。
     */
    private void applyInputToAll() {
        // Trimmed shared input. In price mode it must parse as a double; empty or non-numeric
        // input throws, the exception is printed and no row changes.
        String defaultInput = commonEt.getText().toString().trim();
        if (fromSellPrice) {
            try {
                double defaultValue = Double.parseDouble(defaultInput);
                List<Double> prices = adapter.getPrices();
                boolean changed = false;
                for (int i = 0; i < prices.size(); i++) {
                    // Only rows still at 0 count as unfilled. With input 9.5 and prices [0, 12,
                    // 0], the rows become [9.5, 12, 9.5].
                    if (prices.get(i) == 0) {
                        prices.set(i, defaultValue);
                        changed = true;
                    }
                }
                // The list goes back to the adapter only when at least one row actually changed.
                if (changed) {
                    adapter.setPrices(prices);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            List<String> barCodes = adapter.getBarCodes();
            boolean changed = false;
            for (int i = 0; i < barCodes.size(); i++) {
                // Null or empty barcodes count as unfilled. The trimmed input replaces them even
                // when the input is itself empty.
                if (TextUtils.isEmpty(barCodes.get(i))) {
                    barCodes.set(i, defaultInput);
                    changed = true;
                }
            }
            if (changed) {
                adapter.setBarCodes(barCodes);
            }
        }
    }

    @Override
    public void onDeleteResult(boolean success, String msg) {

    }

    @Override
    public void onPositionClick(int itemIndex) {
        // The keyboard is hidden before the scanner opens. The row index is remembered because the
        // scanned code arrives only later, in onActivityResult under request code 1.
        KeyboardUtils.hideSoftInput(mContext, rootView);
        scanTargetIndex = itemIndex;
        ScanQRCodeActivity.startForResult(SellPriceBarcodeActivity.this, 1);
    }

    @Override
    public void setFavorite(Boolean favorite) {

    }

    @Override
    public void setEditable(boolean close) {

    }

    @Override
    public void showSkuValueMap(HashMap<String, List<SKUValue>> skuValueMap) {

    }

    /**
     * 完成操作。
     */
    private void finishWithProduct() {
        // The launching Intent is reused as the result. The caller therefore gets back its own
        // extras, the mode flags and any SKU map, together with the edited product under the same
        // key.
        Intent intent = getIntent();
        intent.putExtra("extra.product", product);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    @Override
    protected void findWidget() {
        super.findWidget();
        explainTv = (TextView) findViewById(AppResources.IdRes2.title_explain_tv);
        commonTitleTv = (TextView) findViewById(AppResources.IdRes2.title_common_tv);
        commonEt = (EditText) findViewById(AppResources.IdRes2.price_bar_code_common_et);
        scanIv = (ImageView) findViewById(AppResources.IdRes2.scan_common_iv);
        listRv = (RecyclerView) findViewById(AppResources.IdRes2.single_rv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listRv.setLayoutManager(layoutManager);
        // Dividers are inset by the activity's horizontal margin on the left and run to the right
        // edge.
        float dimenPadding = getResources().getDimension(AppResources.dimen.activity_horizontal_margin);
        HorizontalDividerItemDecoration decoration = new HorizontalDividerItemDecoration.Builder(mContext)
                .drawable(AppResources.DrawableRes2.divider_horizontal_shape)
                .margin((int) dimenPadding, 0)
                .build();
        listRv.addItemDecoration(decoration);
        Intent intent = getIntent();
        // Missing extras fall back to barcode mode for a single-spec product.
        fromSellPrice = intent.getBooleanExtra(NAVIGATE_FROM_SELL_PRICE, false);
        skuMode = intent.getBooleanExtra(NAVIGATE_SKU, false);
        product = intent.getParcelableExtra("extra.product");
        if (fromSellPrice) {
            // 显示相关标题。
            mTitleTv.setText("\u51fa\u552e\u4ef7");
            commonEt.setHint("\uffe50.00");
            scanIv.setVisibility(View.GONE);
            // A zero price leaves the field empty so the hint shows. Any other price is written
            // with String.valueOf, so a stored 8 appears as 8.0.
            if (product.sellPrice == 0) {
                commonEt.setText("");
            } else {
                commonEt.setText(String.valueOf(product.sellPrice));
            }

            if (skuMode) {
                HashMap<String, List<SKUValue>> skuPropertyMap = (HashMap<String, List<SKUValue>>) intent.getSerializableExtra("extra.skuMap");
                // 多规格
                skuComposition = new ArrayList<>(skuPropertyMap.values());
                skuComposition = skuValuePresenter.calculateSkuValueComposition(skuComposition);
                explainTv.setText("\u6ce8:\u5982\u5355\u54c1\u51fa\u552e\u4ef7\u4e00\u81f4,\u5f55\u5165\u7edf\u4e00\u51fa\u552e\u4ef7\u5373\u53ef");
                commonTitleTv.setText("\u7edf\u4e00\u51fa\u552e\u4ef7");
                explainTv.setVisibility(View.VISIBLE);
                // In SKU mode the adapter gets the composition and the full productItems array,
                // with no main unit taken out.
                adapter = new PriceBarCodeAdapter(mContext, fromSellPrice, skuMode, product, skuComposition, product.productItems);
            } else {
                explainTv.setVisibility(View.GONE);
                // 设置"1主单位"标题。
                ArrayList<ProductItem> productItems = new ArrayList<>();
                for (ProductItem productItem : product.productItems) {
                    if (!productItem.unitUUID.equals(product.unitUUID)) {
                        productItems.add(productItem);
                    } else {
                        mainItem = productItem;
                    }
                }
                String unit = product.unit;
                // The unit name is formatted into the shared field's title. The price title puts a
                // 1 before it, so a unit named box gives 1box followed by the fixed suffix; the
                // barcode title omits the 1.
                commonTitleTv.setText(String.format(Locale.CHINA, "1%s(\u4e3b\u5355\u4f4d)", unit));
                adapter = new PriceBarCodeAdapter(mContext, fromSellPrice, skuMode, product, null, productItems.toArray(new ProductItem[productItems.size()]));
            }
        } else {
            // Barcode mode switches the shared field to plain text input and shows the scan button
            // that price mode hides.
            commonEt.setInputType(InputType.TYPE_CLASS_TEXT);
            mTitleTv.setText("\u6761\u7801");
            commonEt.setHint("\u8bf7\u8f93\u5165\u6216\u626b\u63cf\u6761\u7801");
            scanIv.setVisibility(View.VISIBLE);

            // A null or empty product barcode leaves the field empty so the hint shows.
            if (TextUtils.isEmpty(product.productBarCode)) {
                commonEt.setText("");
            } else {
                commonEt.setText(product.productBarCode);
            }
            if (skuMode) {
                HashMap<String, List<SKUValue>> skuPropertyMap = (HashMap<String, List<SKUValue>>) intent.getSerializableExtra("extra.skuMap");
                // 多规格
                skuComposition = new ArrayList<>(skuPropertyMap.values());
                skuComposition = skuValuePresenter.calculateSkuValueComposition(skuComposition);
                explainTv.setText("\u6ce8:\u5982\u5355\u54c1\u6761\u7801\u4e00\u81f4,\u5f55\u5165\u4e3b\u6761\u7801\u5373\u53ef");
                commonTitleTv.setText("\u4e3b\u6761\u7801");
                adapter = new PriceBarCodeAdapter(mContext, fromSellPrice, skuMode, product, skuComposition, product.productItems);
            } else {
                explainTv.setVisibility(View.GONE);
                // 编辑主规格信息，主要是商品条形码。
                ArrayList<ProductItem> productItems = new ArrayList<>();
                for (ProductItem productItem : product.productItems) {
                    if (!productItem.unitUUID.equals(product.unitUUID)) {
                        productItems.add(productItem);
                    } else {
                        mainItem = productItem;
                    }
                }

                String unit = product.unit;
                commonTitleTv.setText(String.format(Locale.CHINA, "%s(\u4e3b\u5355\u4f4d)", unit));
                adapter = new PriceBarCodeAdapter(mContext, fromSellPrice, skuMode, product, null, productItems.toArray(new ProductItem[productItems.size()]));
            }
            // Only barcode mode wires row clicks to the scanner; price rows get no click listener
            // here.
            adapter.setOnPositionClickListener(this);
        }

        if (adapter != null) {
            listRv.setAdapter(adapter);
        }
    }

    @Override
    public void showFormProducts(List<Product> products) {

    }

    @Override
    public void showProductUnits(List<ProductUnit> units) {

    }

    @Override
    public void showCuisines(List<Cuisine> cuisines) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 comes from the scan button and fills the shared field. Code 1 comes from a row
        // click and writes into the row stored in scanTargetIndex. A cancelled result or one
        // without data changes nothing.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String code = data.getStringExtra("extra.qrCode");
                commonEt.setText(code);
            }
        } else if (1 == requestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String code = data.getStringExtra("extra.qrCode");
                if (adapter != null) {
                    adapter.setBarCode(scanTargetIndex, code);
                }
            }
        } else {
            // Any other request code is left to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.IdRes2.scan_common_iv) {
            KeyboardUtils.hideSoftInput(mContext, rootView);
            // Request code 0 routes the scanned code to the shared field.
            ScanQRCodeActivity.startForResult(this, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated by hand so rootView can be kept as the view used for hiding the
        // soft keyboard.
        rootView = View.inflate(mContext, AppResources.LayoutRes.activity_sell_price_bar_code, null);
        setContentView(rootView);

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuRes.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // 关闭软键盘
        KeyboardUtils.hideSoftInput(mContext, rootView);
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean hasHandled = false;
        // The done key copies the shared input into unfilled rows in every mode and leaves the
        // shared field itself as typed.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            applyInputToAll();
            hasHandled = true;
        }
        return hasHandled;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus copies only in SKU mode and only when the field is non-empty. For
        // single-spec products the copy therefore happens only through the done key.
        if (!hasFocus && !TextUtils.isEmpty(commonEt.getText().toString().trim()) && skuMode) {
            applyInputToAll();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasHandled = false;
        int itemId = item.getItemId();
        if (itemId == AppResources.IdRes2.menu_item_finished) {
            // The trimmed shared input becomes the product-level price or barcode.
            String defaultInput = commonEt.getText().toString().trim();
            // 价格or条形码
            if (fromSellPrice) {
                // Empty input resets the price to 0. Non-numeric input is printed and leaves
                // sellPrice at the value the product arrived with.
                if (TextUtils.isEmpty(defaultInput)) {
                    product.sellPrice = 0.0;
                } else {
                    try {
                        double defaultValue = Double.parseDouble(defaultInput);
                        product.sellPrice = defaultValue;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // 是否为多规格
                if (skuMode) {
                    if (adapter != null) {
                        List<Double> prices = adapter.getPrices();
                        // With a shared price, every row at or below 0 takes it: a shared 5 with
                        // rows [0, 7, -1] gives [5, 7, 5].
                        if (product.sellPrice != 0) {
                            for (int i = 0, size = prices.size(); i < size; i++) {
                                if (prices.get(i) <= 0) {
                                    prices.set(i, product.sellPrice);
                                }
                            }
                        }

                        // 未输入统一售价时，所有单品都必须有售价。
                        boolean hasZeroPrice = false;
                        // Without a shared price, a single zero row shows a toast and keeps the
                        // screen open. Returning true consumes the menu tap without finishing.
                        if (product.sellPrice == 0) {
                            for (double price : prices) {
                                if (price == 0) {
                                    hasZeroPrice = true;
                                    break;
                                }
                            }

                            if (hasZeroPrice) {
                                ToastUtils.showShortToast(mContext, "\u8bf7\u8f93\u5165\u7edf\u4e00\u552e\u4ef7\u6216\u6240\u6709\u5355\u54c1\u552e\u4ef7");
                                return true;
                            }
                        }

                        // 设置单品价格。
                        productPresenter.setProductAttributeSkuPrice(product, skuComposition, prices);
                    }
                } else if (adapter != null) {
                    // A single-spec product needs a main-unit price before the other units are
                    // checked.
                    if (product.sellPrice == 0) {
                        ToastUtils.showShortToast(mContext, "\u8bf7\u8f93\u5165\u4e3b\u5355\u4f4d\u7684\u51fa\u552e\u4ef7");
                        return true;
                    }
                    // 单品的主规格值保存
                    ProductItem[] productItems = adapter.getProductItems();
                    // Rebuilds the product's item array with the main unit first, priced from the
                    // shared field, followed by the adapter's other units.
                    List<ProductItem> items = new ArrayList<>();
                    if (mainItem != null) {
                        mainItem.itemPrice = product.sellPrice;
                        items.add(mainItem);
                    }
                    if (productItems != null && productItems.length > 0) {
                        Collections.addAll(items, productItems);
                    }
                    // The array is replaced before the check below. A failed check leaves it
                    // rebuilt, and the next finish rebuilds it again from mainItem and the
                    // adapter.
                    product.productItems = items.toArray(new ProductItem[items.size()]);

                    // Every unit, the main one included, needs a nonzero price. The first zero
                    // shows a toast naming that unit and keeps the screen open.
                    for (ProductItem productItem : product.productItems) {
                        if (productItem.itemPrice == 0) {
                            ToastUtils.showShortToast(mContext, "\u8bf7\u8f93\u5165\u8f85\u5355\u4f4d" + productItem.unitName + "\u7684\u51fa\u552e\u4ef7");
                            return true;
                        }

                    }
                }
            } else {
                // Barcodes are not validated, so an empty shared input clears the product barcode.
                product.productBarCode = defaultInput;
                // 有无多规格
                if (skuMode) {
                    // For SKUs the per-row barcodes go to the presenter together with the
                    // composition built in initWidget.
                    if (adapter != null) {
                        List<String> barCodes = adapter.getBarCodes();
                        // 设置条形码
                        productPresenter.setProductAttributeSkuBarCode(product, skuComposition, barCodes);
                    }
                } else if (adapter != null) {
                    // 设置商品条形码，单品的主规格值保存
                    ProductItem[] productItems = adapter.getProductItems();
                    // Same rebuild as for prices: the main item comes first carrying the shared
                    // barcode, then the adapter's units.
                    List<ProductItem> items = new ArrayList<>();
                    if (mainItem != null) {
                        mainItem.itemBarCode = product.productBarCode;
                        items.add(mainItem);
                    }
                    if (productItems != null && productItems.length > 0) {
                        Collections.addAll(items, productItems);
                    }
                    product.productItems = items.toArray(new ProductItem[items.size()]);
                }
            }
            // Reached only when every check above passed, so the caller never receives a product
            // that failed validation.
            finishWithProduct();
            hasHandled = true;
        } else {
            hasHandled = super.onOptionsItemSelected(item);
        }
        return hasHandled;
    }

    @Override
    protected void setListener() {
        super.setListener();

        // The shared field sends both the done key and focus loss to this activity, and both lead
        // to applyInputToAll.
        scanIv.setOnClickListener(this);
        commonEt.setOnEditorActionListener(this);
        commonEt.setOnFocusChangeListener(this);
    }
}
