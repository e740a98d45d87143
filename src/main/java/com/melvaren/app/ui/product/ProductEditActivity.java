/*
 * Lets the user create a new product or edit an existing one, as one of three kinds: no
 * specification, multiple SKU specifications, or a main unit plus auxiliary units. It collects the
 * name, category, unit, price, barcode, opening stock, photos, materials and warning thresholds.
 * Detail screens are opened with request codes, and onActivityResult applies their results by
 * replacing the shared product object or the opening-stock list and refreshing the "entered"
 * labels. Loaded data arrives through view callbacks such as showFormProducts, showValues and
 * showBeginningInventory. Saving validates the form, prunes empty items, uploads new photos on a
 * background task and then hands everything to productPresenter.saveProduct.
 */
package com.melvaren.app.ui.product;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.FileView;
import com.melvaren.app.view.sku.SkuValueView;
import com.melvaren.app.callback.warehouse.BeginningInventoryView;
import com.melvaren.app.callback.warehouse.ProductFormView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.res.main.AppResources;
import com.melvaren.app.presenter.IPhotoPresenter;
import com.melvaren.app.presenter.product.IBeginningInventoryPresenter;
import com.melvaren.app.presenter.product.IProductPresenter;
import com.melvaren.app.presenter.sku.IProductSkuPresenter;
import com.melvaren.app.ui.product.adapter.PhotoGridAdapter;
import com.melvaren.app.ui.qrcode.ScanQRCodeActivity;
import com.melvaren.app.ui.type.CategoryListActivity;
import com.melvaren.app.ui.unit.UnitListActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.WheelSelectView;
import com.melvaren.lib.common.io.ImageUtils;
import com.melvaren.lib.common.io.KeyboardUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.utils.BusinessUtils;
import com.melvaren.useragent.ImageManager;
import com.melvaren.useragent.callback.UploadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the view for several callback interfaces and as the photo grid's click listener. Most
 * screen state lives in the fields below and is changed both by those callbacks and by
 * onActivityResult.
 */
public class ProductEditActivity extends BaseActivity
        implements View.OnClickListener, FileView, BeginningInventoryView, ProductFormView, SkuValueView, PhotoGridAdapter.PhotoClickListener {

    private EditText nameEt;
    private RecyclerView photoRecyclerView;
    private LinearLayout categoryLy;
    private TextView categoryTv;
    private LinearLayout unitLy;
    private TextView unitTv;
    private EditText merchantCodeEt;
    private LinearLayout attributeNameLy;
    private TextView attributeNameTv;
    private LinearLayout noSkuInfoLy;
    private EditText noSkuPriceEt;
    private TextView noSkuBeginInventoryTv;
    private EditText noSkuBarCodeEt;
    private ImageButton scanBarCodeButton;
    private LinearLayout skuInfoLy;
    private LinearLayout skuNameLy;
    private TextView skuNameTv;
    private LinearLayout priceSkuLy;
    private TextView priceSkuTv;
    private LinearLayout beginInventorySkuLy;
    private TextView beginInventorySkuTv;
    private LinearLayout barCodeSkuLy;
    private TextView barCodeSkuTv;
    private LinearLayout majorAuxiliaryUnitLy;
    private LinearLayout mainAssistUnitLy;
    private TextView nameMajorAuxiliaryUnitTv;
    private LinearLayout priceMainAssistLy;
    private TextView priceMainAssistTv;
    private LinearLayout beginInventoryMainAssistLy;
    private TextView beginInventoryMainAssistTv;
    private LinearLayout barCodeMainAssistLy;
    private TextView barCodeMainAssistTv;
    private EditText remarkEt;
    private CheckBox statusCb;
    private WheelSelectView attributeWheelView;
    private LinearLayout noSkuBeginInventoryLy;
    private LinearLayout materialEntryLy;
    private LinearLayout warningThresholdLy;

    /**
     * 商品属性
     */
    private int productType;
    /**
     * Labels for the type wheel, indexed the same way as productType: 0 is no specification, 1 is
     * multiple specifications and 2 is main and auxiliary units. switchProductType uses the chosen
     * index both to pick the label and to set the product flags.
     */
    private String[] attributeNames;

    /**
     * The product being edited. Several child screens return an edited copy that replaces it
     * wholesale, so values held only in views (name, category, unit, code, memo, status) are
     * copied into it just before saving in SaveProductTask.onPreExecute.
     */
    private Product product;
    /**
     * True when a product was passed in. It is forwarded to the opening-stock screens and to
     * saveProduct to tell editing apart from adding.
     */
    private boolean isExistingProduct;

    /**
     * Type of the product as loaded, derived in showFormProducts; for a new product it keeps its
     * default of 0. switchProductType compares the chosen type against it to decide whether to
     * restore or discard the item list.
     */
    private int originalProductType;//记录商品原始状态
    /**
     * Clone of the loaded item array. It is restored when the user switches back to the original
     * type, and set to null when the SKU screen reports that its data was cleared.
     */
    private ProductItem[] originalProductItems;//记录当前商品表对应的商品单品信息

    /**
     * Stays null until the material screen (request 15) returns a list. It is passed unchanged to
     * that screen and to saveProduct.
     */
    private ArrayList<Bom> bomList;//组合商品和原料列表

    /**
     * sku默认的值对象列表
     */
    private List<SKUValue> skuValues = new ArrayList<>();
    /**
     * sku按类型分组
     */
    private Map<String, List<SKUValue>> skuValuesByType = new HashMap<>();
    /**
     * Opening-stock rows. They are replaced by loadBeginningInventory results and by the three
     * opening-stock screens (requests 9 to 11), and cleared on a type switch.
     */
    private List<BeginningInventoryInfo> beginningInventoryInfos = new ArrayList<>();
    /**
     * Created afresh by every initPhotos call; showExportedFile replaces single positions in it.
     */
    private PhotoGridAdapter photoAdapter;
    /**
     * One entry per photo position, keys 0 to 4, prefilled with null in initWidget. A null entry
     * means empty, a String is an existing image name, and a File is a new local picture that
     * SaveProductTask uploads. Because every key is present, size() is 5 and index i equals key i.
     */
    private SparseArray<Object> photoFiles = new SparseArray<>(5);
    /**
     * Kept so that a tap on finish while a save is still running does not start a second task.
     */
    private SaveProductTask saveTask;
    /**
     * Display width in pixels, measured once in initWidget. It is the target width when cropping
     * and compressing photos.
     */
    private int screenWidth;

    private PopupWindow photoPopup;
    private View rootView;
    /**
     * Position the user tapped in the photo grid. The cropped result is stored and shown at this
     * position once it arrives.
     */
    private int selectedPhotoIndex;
    /**
     * Loading dialog opened in SaveProductTask.onPreExecute and dismissed in onDeleteResult.
     */
    private Dialog progressDialog;

    /**
     * Not assigned in this class. photoPresenter must already be non-null when onCreate runs,
     * because it is called there before the layout is inflated.
     */
    protected IProductPresenter productPresenter;
    protected IProductSkuPresenter skuPresenter;
    protected IBeginningInventoryPresenter beginningInventoryPresenter;
    protected IPhotoPresenter photoPresenter;

    /**
     * Opens the editor. Passing a null product opens it in add mode, because initWidget builds a
     * fresh product when the extra is missing.
     */
    public static void start(Context context, Product product) {
        Intent intent = new Intent(context, ProductEditActivity.class);
        intent.putExtra("extra.product", product);
        context.startActivity(intent);
    }

    /**
     * Lets the photo presenter restore its state before any view exists, then wires widgets in the
     * order find, initialise, listen. initWidget needs the found views and may already start a
     * product query.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        photoPresenter.onCreate(savedInstanceState);

        // Kept as rootView because the photo popup anchors to it and every keyboard-hiding call
        // uses it.
        rootView = View.inflate(mContext, AppResources.LayoutRes.activity_edit_product, null);
        setContentView(rootView);

        findWidget();
        initWidget();
        setListener();
    }

    /**
     * The photo presenter writes its state into the bundle before the base class saves it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        photoPresenter.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Looks up every widget. The no-specification, SKU and main/auxiliary groups all exist in the
     * layout, and updateProductTypeViews decides which one is visible.
     */
    @Override
    protected void findWidget() {
        super.findWidget();

        nameEt = (EditText) findViewById(AppResources.IdRes2.name_product_et);
        photoRecyclerView = (RecyclerView) findViewById(AppResources.IdRes2.photos_product_rv);
        categoryLy = (LinearLayout) findViewById(AppResources.IdRes2.category_product_ly);
        categoryTv = (TextView) findViewById(AppResources.IdRes2.category_product_tv);
        unitLy = (LinearLayout) findViewById(AppResources.IdRes2.unit_product_ly);
        unitTv = (TextView) findViewById(AppResources.IdRes2.unit_product_tv);
        merchantCodeEt = (EditText) findViewById(AppResources.IdRes2.merchant_code_product_et);
        attributeNameLy = (LinearLayout) findViewById(AppResources.IdRes2.attribute_name_product_ly);
        attributeNameTv = (TextView) findViewById(AppResources.IdRes2.attribute_name_product_tv);

        noSkuInfoLy = (LinearLayout) findViewById(AppResources.IdRes2.no_sku_info_ly);
        noSkuPriceEt = (EditText) findViewById(AppResources.IdRes2.price_no_sku_et);
        noSkuBeginInventoryTv = (TextView) findViewById(AppResources.IdRes2.begin_inventory_no_sku_tv);
        noSkuBarCodeEt = (EditText) findViewById(AppResources.IdRes2.bar_code_no_sku_et);
        scanBarCodeButton = (ImageButton) findViewById(AppResources.IdRes2.scan_bar_code_no_sku_ib);

        skuInfoLy = (LinearLayout) findViewById(AppResources.IdRes2.sku_info_ly);
        skuNameLy = (LinearLayout) findViewById(AppResources.IdRes2.sku_name_ly);
        skuNameTv = (TextView) findViewById(AppResources.IdRes2.sku_name_tv);
        priceSkuLy = (LinearLayout) findViewById(AppResources.IdRes2.price_sku_ly);
        priceSkuTv = (TextView) findViewById(AppResources.IdRes2.price_sku_tv);
        beginInventorySkuLy = (LinearLayout) findViewById(AppResources.IdRes2.begin_inventory_sku_ly);
        beginInventorySkuTv = (TextView) findViewById(AppResources.IdRes2.begin_inventory_sku_tv);
        barCodeSkuLy = (LinearLayout) findViewById(AppResources.IdRes2.bar_code_sku_ly);
        barCodeSkuTv = (TextView) findViewById(AppResources.IdRes2.bar_code_sku_tv);

        majorAuxiliaryUnitLy = (LinearLayout) findViewById(AppResources.IdRes2.major_auxiliary_unit_info_ly);
        mainAssistUnitLy = (LinearLayout) findViewById(AppResources.IdRes2.main_assist_unit_info_ly);
        nameMajorAuxiliaryUnitTv = (TextView) findViewById(AppResources.IdRes2.name_major_auxiliary_unit_tv);
        priceMainAssistLy = (LinearLayout) findViewById(AppResources.IdRes2.price_main_assist_ly);
        priceMainAssistTv = (TextView) findViewById(AppResources.IdRes2.price_main_assist_tv);
        beginInventoryMainAssistLy = (LinearLayout) findViewById(AppResources.IdRes2.begin_inventory_main_assist_ly);
        beginInventoryMainAssistTv = (TextView) findViewById(AppResources.IdRes2.begin_inventory_major_auxiliary_tv);
        barCodeMainAssistLy = (LinearLayout) findViewById(AppResources.IdRes2.bar_code_main_assist_ly);
        barCodeMainAssistTv = (TextView) findViewById(AppResources.IdRes2.bar_code_main_assist_tv);

        remarkEt = (EditText) findViewById(AppResources.IdRes2.remark_product_et);
        statusCb = (CheckBox) findViewById(AppResources.IdRes2.status_product_cb);
        attributeWheelView = (WheelSelectView) findViewById(AppResources.IdRes2.attribute_product_wsv);
        noSkuBeginInventoryLy = (LinearLayout) findViewById(AppResources.IdRes2.begin_inventory_no_sku_ly);
        materialEntryLy = (LinearLayout) findViewById(AppResources.IdRes2.material_entry_ly);
        warningThresholdLy = (LinearLayout) findViewById(AppResources.IdRes2.warning_threshold_ly);
    }

    /**
     * Sets up the title, the type wheel and the screen width, then chooses add or edit mode from
     * the intent extra.
     */
    @Override
    protected void initWidget() {
        super.initWidget();

        mTitleTv.setText("添加商品");
        mTitleTv.setTextColor(Color.WHITE);

        attributeNames = new String[]{"无规格", "多规格", "主辅单位"};
        attributeWheelView.setData("请选择商品属性", attributeNames);
        // The width measured here is later passed to cutPhoto and compressImage.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Point outSize = new Point();
        wm.getDefaultDisplay().getSize(outSize);
        screenWidth = outSize.x;
        // All five keys are filled so that every photo position exists. SaveProductTask relies on
        // keys 0 to 4 to map entries to the five image-name fields.
        for (int i = 0; i < 5; i++) {
            photoFiles.put(i, null);
        }
        // Without a product extra this is add mode: the new product starts visible, with SKUs
        // hidden and multiple units off (type 0), and with a fresh UUID. With an extra, only its
        // UUID is used to query the stored product, and the views are filled later in
        // showFormProducts.
        product = getIntent().getParcelableExtra("extra.product");
        if (product == null) {
            product = new Product();
            mTitleTv.setText(AppResources.StringRes.add_product);
            statusCb.setChecked(true);
            product.isSKUHidden = true;
            product.isMultiUnitEnable = false;
            product.uuid = BusinessUtils.generateUUID();
            initPhotos();
            isExistingProduct = false;
        } else {
            productPresenter.queryProduct(product.getUuid());
            isExistingProduct = true;
        }
    }

    /**
     * Uses the queried product only when exactly one match comes back; any other count leaves the
     * screen unchanged. The item array is cloned so that later replacement of product.productItems
     * does not change the remembered originals. The original type is derived with the same
     * priority as updateProductTypeViews: multi-unit first, then hidden SKU, otherwise multiple
     * specifications.
     */
    @Override
    public void showFormProducts(List<Product> list) {
        if (list.size() == 1) {
            product = list.get(0);
            originalProductItems = product.productItems.clone();
            if (product.isMultiUnitEnable) {
                originalProductType = 2;
            } else if (product.isSKUHidden) {
                originalProductType = 0;
            } else {
                originalProductType = 1;
            }
            fillViews();
        }
    }

    @Override
    public void showProductUnits(List<ProductUnit> list) {
    }

    /**
     * Receives the product's SKU values, shows them joined by slashes and regroups them by type.
     * For values Red, Blue and Large the label reads Red/Blue/Large. With no values the label
     * keeps its previous text. The list is kept as skuValues and later cast to ArrayList when the
     * SKU screen is opened.
     */
    @Override
    public void showValues(List<SKUValue> values) {
        skuValues = values;
        StringBuilder sb = new StringBuilder();
        for (SKUValue skuValue : values) {
            sb.append(skuValue.getSkuValue()).append("/");
        }
        // Drops the trailing slash; the length check avoids a negative substring end on an empty
        // builder.
        if (sb.length() > 0) {
            String skuNames = sb.substring(0, sb.length() - 1);
            skuNameTv.setText(skuNames);
        }

        groupSkuValuesByType(skuValues);
    }

    /**
     * Last step of the photo flow. The cropped file is recorded at the tapped position so that
     * saving uploads it, compressed in place against the screen width, then shown in the grid and
     * scrolled into view at the same position.
     */
    @Override
    public void showExportedFile(File file) {
        photoFiles.put(selectedPhotoIndex, file);
        //压缩
        ImageUtils.compressImage(file.getAbsolutePath(), screenWidth, 204800L, file);
        photoAdapter.replacePhoto(selectedPhotoIndex, file);
        photoRecyclerView.smoothScrollToPosition(selectedPhotoIndex);
    }

    /**
     * A newly captured or picked image is first cropped to the screen width; the cropped file
     * comes back through showExportedFile.
     */
    @Override
    public void showImportedFile(File file) {
        if (photoPresenter != null) {
            photoPresenter.cutPhoto(file, screenWidth);
        }
    }

    /**
     * Shared images follow the same crop path as imported ones.
     */
    @Override
    public void showSharedFile(File file) {
        if (photoPresenter != null) {
            photoPresenter.cutPhoto(file, screenWidth);
        }
    }

    @Override
    public void showFileError(String errorMessage) {
        ToastUtils.showShortToast(mContext, errorMessage);
    }

    @Override
    public void setEditable(boolean editable) {
    }

    @Override
    public void showCuisines(List<Cuisine> list) {
    }

    @Override
    public void showSelectedValue(@Nullable SKUValue value) {

    }

    @Override
    public void setFavorite(Boolean isFavorite) {
    }

    public void setBeginningCountEditable(boolean editable) {

    }

    /**
     * Stores the list and updates only the opening-stock label of the current type; with
     * productType 1, for example, only the SKU label changes. It is also called with the emptied
     * list after a type switch and with the lists returned by the opening-stock screens.
     */
    @Override
    public void showBeginningInventory(@NonNull List<BeginningInventoryInfo> list) {
        this.beginningInventoryInfos = list;
        if (productType == 0) {
            setBeginInventoryStatus(noSkuBeginInventoryTv);
        } else if (productType == 1) {
            setBeginInventoryStatus(beginInventorySkuTv);
        } else if (productType == 2) {
            setBeginInventoryStatus(beginInventoryMainAssistTv);
        }
    }

    /**
     * Closes the loading dialog and shows the message. The screen finishes only on success.
     */
    @Override
    public void onDeleteResult(boolean success, String message) {
        DialogUtils.dismissDialog(progressDialog);
        ToastUtils.showShortToast(mContext, message);
        if (success) {
            finish();
        }
    }

    /**
     * Copies a loaded product into the common fields. updateProductTypeViews then sets productType
     * from the flags, and this must happen before the type branch below. Every type loads its
     * opening stock. SKU products also load their SKU values. SKU and main/auxiliary products only
     * show whether prices and barcodes exist, because the details are edited in child screens.
     */
    private void fillViews() {
        mTitleTv.setText(AppResources.StringRes.edit_product);
        nameEt.setText(product.getName());
        categoryTv.setText(product.getType());
        unitTv.setText(product.getUnit());
        remarkEt.setText(product.getMemo());
        merchantCodeEt.setText(product.getProductMerchantCode());
        statusCb.setChecked(!product.isGoodsHidden());
        updateProductTypeViews();
        if (productType == 0) {
            noSkuBarCodeEt.setText(product.productBarCode);
            // String.valueOf on the double shows a price of 12 as 12.0.
            noSkuPriceEt.setText(String.valueOf(product.sellPrice));
            beginningInventoryPresenter.loadBeginningInventory(product.getUuid());
        } else if (1 == productType) {
            skuPresenter.loadProductSku(product.getSkuUUID());
            beginningInventoryPresenter.loadBeginningInventory(product.getUuid());
            setPriceStatus(priceSkuTv, product.productItems);
            setBarCodeStatus(barCodeSkuTv, product.productItems);
        } else if (2 == productType) {
            beginningInventoryPresenter.loadBeginningInventory(product.getUuid());
            setAuxUnitNames(product.productItems);
            setPriceStatus(priceMainAssistTv, product.productItems);
            setBarCodeStatus(barCodeMainAssistTv, product.productItems);
        }
        initPhotos();
    }

    /**
     * Builds the grid from the product's up to five image names, skipping empty ones. It also
     * records a String entry in photoFiles at the index of each non-empty name, so those entries
     * are not uploaded unless replaced by a File.
     */
    private void initPhotos() {
        ArrayList<String> photoNames = new ArrayList<>();
        if (!TextUtils.isEmpty(product.imageName)) {
            photoNames.add(product.imageName);
            photoFiles.put(0, product.imageName);
        }
        if (!TextUtils.isEmpty(product.imageName2)) {
            photoNames.add(product.imageName2);
            photoFiles.put(1, product.imageName2);
        }
        if (!TextUtils.isEmpty(product.imageName3)) {
            photoNames.add(product.imageName3);
            photoFiles.put(2, product.imageName3);
        }
        if (!TextUtils.isEmpty(product.imageName4)) {
            photoNames.add(product.imageName4);
            photoFiles.put(3, product.imageName4);
        }
        if (!TextUtils.isEmpty(product.imageName5)) {
            photoNames.add(product.imageName5);
            photoFiles.put(4, product.imageName5);
        }
        // Horizontal list. A new adapter replaces any earlier one, so the second call, from
        // fillViews, rebuilds the grid for the loaded product.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        photoRecyclerView.setLayoutManager(layoutManager);
        photoAdapter = new PhotoGridAdapter(mContext, photoNames);
        photoAdapter.setPhotoClickListener(this);
        photoRecyclerView.setAdapter(photoAdapter);
    }

    /**
     * Shows the "entered" text when any opening-stock row has a non-zero count. An empty list, or
     * counts that are all zero, leave the label empty.
     */
    private void setBeginInventoryStatus(TextView beginInventoryTv) {
        boolean isRecorded = false;
        for (BeginningInventoryInfo info : beginningInventoryInfos) {
            if (info.beginningCount != 0.0) {
                isRecorded = true;
                break;
            }
        }
        if (isRecorded) {
            beginInventoryTv.setText("已录入");
        } else {
            beginInventoryTv.setText("");
        }
    }

    /**
     * A barcode counts as entered if the product has one or, failing that, any item has one. A
     * null item array counts as no item barcodes.
     */
    private void setBarCodeStatus(TextView barCodeTv, ProductItem[] productItems) {
        boolean hasCode = !TextUtils.isEmpty(product.productBarCode);
        if (!hasCode && productItems != null) {
            for (ProductItem item : productItems) {
                if (!TextUtils.isEmpty(item.itemBarCode)) {
                    hasCode = true;
                    break;
                }
            }
        }
        if (hasCode) {
            barCodeTv.setText("已录入");
        } else {
            barCodeTv.setText("");
        }
    }

    /**
     * The label stays empty only when the product price and every item price are zero. For
     * example, a product price of 0 with one item at 3.5 shows "entered".
     */
    private void setPriceStatus(TextView priceTv, ProductItem[] productItems) {
        boolean hasPrice = false;
        if (productItems != null) {
            for (ProductItem item : productItems) {
                if (item.itemPrice != 0.0) {
                    hasPrice = true;
                    break;
                }
            }
        }
        if (product.sellPrice == 0.0 && !hasPrice) {
            priceTv.setText("");
        } else {
            priceTv.setText("已录入");
        }
    }

    /**
     * Lists the units of items other than the product's main unit, separated by slashes. With main
     * unit box and items for box, pack and piece, the label reads pack/piece. The equals call
     * needs every item to have a non-null unitUUID.
     */
    private void setAuxUnitNames(ProductItem[] productItems) {
        StringBuilder sb = new StringBuilder();
        if (productItems != null) {
            for (ProductItem productItem : productItems) {
                if (!productItem.unitUUID.equals(product.unitUUID)) {
                    sb.append(productItem.unitName).append("/");
                }
            }
        }
        if (sb.length() > 0) {
            String auxUnitNames = sb.substring(0, sb.length() - 1);
            nameMajorAuxiliaryUnitTv.setText(auxUnitNames);
        } else {
            nameMajorAuxiliaryUnitTv.setText("");
        }
    }

    /**
     * Derives productType from the two product flags: multi-unit first, then hidden SKU, otherwise
     * multiple specifications. It shows the matching group and blanks the text of the others so
     * values from a previous type are not left on screen. Code that branches on productType after
     * the flags change must call this first.
     */
    private void updateProductTypeViews() {
        if (product.isMultiUnitEnable) {
            productType = 2;
            attributeNameTv.setText("主辅单位");
            majorAuxiliaryUnitLy.setVisibility(View.VISIBLE);
            skuInfoLy.setVisibility(View.GONE);
            noSkuInfoLy.setVisibility(View.GONE);
            noSkuPriceEt.setText("");
            noSkuBarCodeEt.setText("");
            noSkuBeginInventoryTv.setText("");
            skuNameTv.setText("");
            priceSkuTv.setText("");
            barCodeSkuTv.setText("");
            beginInventorySkuTv.setText("");
        } else if (product.isSKUHidden) {
            productType = 0;
            attributeNameTv.setText("无规格");
            majorAuxiliaryUnitLy.setVisibility(View.GONE);
            skuInfoLy.setVisibility(View.GONE);
            noSkuInfoLy.setVisibility(View.VISIBLE);
            skuNameTv.setText("");
            priceSkuTv.setText("");
            barCodeSkuTv.setText("");
            beginInventorySkuTv.setText("");
            nameMajorAuxiliaryUnitTv.setText("");
            priceMainAssistTv.setText("");
            barCodeMainAssistTv.setText("");
            beginInventoryMainAssistTv.setText("");
        } else {
            productType = 1;
            attributeNameTv.setText("多规格");
            majorAuxiliaryUnitLy.setVisibility(View.GONE);
            skuInfoLy.setVisibility(View.VISIBLE);
            noSkuInfoLy.setVisibility(View.GONE);
            noSkuPriceEt.setText("");
            noSkuBarCodeEt.setText("");
            noSkuBeginInventoryTv.setText("");
            nameMajorAuxiliaryUnitTv.setText("");
            priceMainAssistTv.setText("");
            barCodeMainAssistTv.setText("");
            beginInventoryMainAssistTv.setText("");
        }
    }

    /**
     * Asks for confirmation because switching wipes the previous type's data. The message names
     * both the new and the old type, and declining changes nothing.
     */
    private void switchProductType(final int index, String typeName) {
        String oldType = "";
        switch (productType) {
            case 0:
                oldType = "无规格";
                break;
            case 1:
                oldType = "多规格";
                break;
            case 2:
                oldType = "主辅单位";
                break;
            default:
                break;
        }
        String message = "是否切换到【" + typeName + "】商品,一经修改,【" + oldType + "】数据将全部清除";
        DialogUtils.showTwoButtonDialog(mContext, "请确定商品信息修改", message, "是", "否",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On confirm, switching away from the loaded type empties the items and
                        // switching back restores the remembered ones. For a product loaded as
                        // multiple specifications with three items, choosing main/auxiliary units
                        // leaves zero items, and choosing multiple specifications again brings the
                        // three back. The uniform price and barcode are reset either way.
                        productType = index;
                        if (productType != originalProductType) {
                            product.productItems = new ProductItem[0];
                        } else {
                            product.productItems = originalProductItems;
                        }
                        //清空零售参考售价
                        product.sellPrice = 0.0;
                        // 清空条码
                        product.productBarCode = "";
                        attributeNameTv.setText(attributeNames[index]);
                        // The flags must match the index because updateProductTypeViews recomputes
                        // productType from them. Index 2 sets both flags true, and the multi-unit
                        // check resolves that to type 2.
                        if (index == 0) {
                            product.isMultiUnitEnable = false;
                            product.isSKUHidden = true;
                        } else if (index == 1) {
                            product.isMultiUnitEnable = false;
                            product.isSKUHidden = false;
                            // Existing SKU values are reloaded only when a SKU UUID is already
                            // known; otherwise one is created when the SKU row is tapped.
                            if (!TextUtils.isEmpty(product.getSkuUUID())) {
                                skuPresenter.loadProductSku(product.getSkuUUID());
                            }
                        } else if (index == 2) {
                            product.isMultiUnitEnable = true;
                            product.isSKUHidden = true;
                        }
                        updateProductTypeViews();
                        // Opening stock never survives a switch. Passing the emptied list
                        // refreshes the new type's label to empty.
                        beginningInventoryInfos.clear();
                        showBeginningInventory(beginningInventoryInfos);
                    }
                }, null);
    }

    /**
     * Asks for camera access first, then storage. Each grant comes back here through
     * onRequestPermissionsResult, so the two requests run one after the other and the popup opens
     * only once both are held. Request codes 13 and 14 tell the two answers apart.
     */
    private void checkPermissionsThenPickPhoto() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    13);
        } else if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    14);
        } else {
            showPhotoPopup();
        }
    }

    /**
     * Shows the take, pick and cancel sheet at the bottom and dims the activity window to half
     * opacity while it is open. The dismiss listener restores full opacity, so every way of
     * closing the sheet, including the buttons handled in onClick, undims the window.
     */
    private void showPhotoPopup() {
        final View contentView = View.inflate(mContext, AppResources.LayoutRes.dialog_choose_photo, null);
        Button takePhotoButton = (Button) contentView.findViewById(AppResources.IdRes2.take_photo_bt);
        Button pickPhotoButton = (Button) contentView.findViewById(AppResources.IdRes2.pick_photo_bt);
        Button cancelButton = (Button) contentView.findViewById(AppResources.IdRes2.choose_photo_cancel_bt);
        takePhotoButton.setOnClickListener(this);
        pickPhotoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        photoPopup = new PopupWindow(mContext);
        photoPopup.setContentView(contentView);
        photoPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        photoPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        photoPopup.setFocusable(true);
        photoPopup.setAnimationStyle(AppResources.StyleRes.choose_photo_style);
        ColorDrawable dw = new ColorDrawable(0x33112233);
        photoPopup.setBackgroundDrawable(dw);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);

        // A release whose y is above the content view's top dismisses the popup. Returning false
        // leaves the event unconsumed.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int height = contentView.getTop();
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP && event.getY() < height) {
                    photoPopup.dismiss();
                }
                return false;
            }
        });
        photoPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        photoPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Remembers the tapped position before the permission check, because the cropped photo reaches
     * showExportedFile later and is stored at that position.
     */
    @Override
    public void onPhotoClick(int position) {
        KeyboardUtils.hideKeyboard(mContext, rootView);
        selectedPhotoIndex = position;
        checkPermissionsThenPickPhoto();
    }

    /**
     * Routes results by the request codes used in onClick. Codes 4 to 8 and 16 replace the whole
     * product with the edited copy, 9 to 11 replace the opening-stock list, 12 handles the SKU
     * screen, 1 the barcode scan, 2 and 3 unit and category, 15 the materials, and the photo codes
     * go to the photo presenter. A result code of -1 equals RESULT_OK; any other result changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        KeyboardUtils.hideKeyboard(mContext, rootView);
        switch (requestCode) {
            case 4:
                if (RESULT_OK == resultCode) {
                    product = data.getParcelableExtra("extra.product");
                    setPriceStatus(priceSkuTv, product.productItems);
                }
                break;
            case 5:
                if (RESULT_OK == resultCode) {
                    product = data.getParcelableExtra("extra.product");
                    setBarCodeStatus(barCodeSkuTv, product.productItems);
                }
                break;
            case 6:
                if (RESULT_OK == resultCode) {
                    product = data.getParcelableExtra("extra.product");
                    setAuxUnitNames(product.productItems);
                }
                break;
            case 7:
                if (RESULT_OK == resultCode) {
                    product = data.getParcelableExtra("extra.product");
                    setPriceStatus(priceMainAssistTv, product.productItems);
                }
                break;
            case 8:
                if (RESULT_OK == resultCode) {
                    product = data.getParcelableExtra("extra.product");
                    setBarCodeStatus(barCodeMainAssistTv, product.productItems);
                }
                break;
            case 9:
                if (RESULT_OK == resultCode) {
                    beginningInventoryInfos = data.getParcelableArrayListExtra("extra.beginInventoryInfo");
                    showBeginningInventory(beginningInventoryInfos);
                }
                break;
            case 10:
                if (RESULT_OK == resultCode) {
                    beginningInventoryInfos = data.getParcelableArrayListExtra("extra.beginInventoryInfo");
                    showBeginningInventory(beginningInventoryInfos);
                }
                break;
            case 11:
                if (RESULT_OK == resultCode) {
                    beginningInventoryInfos = data.getParcelableArrayListExtra("extra.beginInventoryInfo");
                    showBeginningInventory(beginningInventoryInfos);
                }
                break;
            case 12:
                if (RESULT_OK == resultCode) {
                    // When the SKU screen reports cleared data, all items and their labels are
                    // dropped and the originals forgotten, so a later type switch cannot restore
                    // old items.
                    boolean clearData = data.getBooleanExtra("extra.clearProductData", false);
                    product = data.getParcelableExtra("extra_key_product");
                    if (clearData) {
                        product.productItems = new ProductItem[0];
                        barCodeSkuTv.setText("");
                        beginInventorySkuTv.setText("");
                        priceSkuTv.setText("");
                        originalProductItems = null;
                    }
                    // Reloads values for the possibly new SKU UUID; showValues then relabels and
                    // regroups them.
                    skuPresenter.loadProductSku(product.getSkuUUID());
                }
                break;
            case 1:
                // Only the no-specification barcode field is filled from the scan; it is read into
                // the product when saving.
                if (RESULT_OK == resultCode && data != null) {
                    String barCode = data.getStringExtra("extra.qrCode");
                    noSkuBarCodeEt.setText(barCode);
                }
                break;
            case 15:
                if (RESULT_OK == resultCode) {
                    bomList = data.getParcelableArrayListExtra("extra.bomList");
                }
                break;
            case 16:
                if (RESULT_OK == resultCode) {
                    product = data.getParcelableExtra("extra.product");
                }
                break;
            case 2:
                if (resultCode == RESULT_OK && data != null) {
                    String unitName = data.getStringExtra("extra_key_select_unit_name");
                    String unitUUID = data.getStringExtra("extra_key_select_unit_uuid");
                    // Both the label and the product are updated because validateInput reads the
                    // label while checkMainUnitSelected reads product.unit.
                    unitTv.setText(unitName);
                    product.setUnitUUID(unitUUID);
                    product.unit = unitName;
                }
                break;
            case 3:
                if (resultCode == RESULT_OK && data != null) {
                    String categoryName = data.getStringExtra("extra_key_select_category_name");
                    String categoryUUID = data.getStringExtra("extra_key_select_category_uuid");
                    categoryTv.setText(categoryName);
                    product.setCategoryUUID(categoryUUID);
                    product.setType(categoryName);
                }
                break;
            // Codes belonging to the photo presenter's capture, pick and crop flow.
            case 1001:
            case 1003:
            case 1004:
            case 1006:
            case 6709:
                if (photoPresenter != null) {
                    photoPresenter.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Back first closes the type wheel if it is showing, and leaves the screen only when the wheel
     * is hidden.
     */
    @Override
    public void onBackPressed() {
        if (attributeWheelView.isShown()) {
            attributeWheelView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles every row and popup button. Rows that open child screens check prerequisites first:
     * SKU rows need grouped SKU values, and main/auxiliary rows need a main unit, plus at least
     * one item for price, barcode and stock. Child screens get copies of the SKU map and the stock
     * list, and the request code passed decides how onActivityResult applies the answer.
     */
    @Override
    public void onClick(View v) {
        KeyboardUtils.hideKeyboard(mContext, rootView);
        int viewId = v.getId();
        if (viewId == AppResources.IdRes2.attribute_name_product_ly) {
            attributeWheelView.show();
            // Preselects the current type, so confirming without moving the wheel triggers no
            // switch.
            attributeWheelView.setCurrentItem(productType);
        } else if (viewId == AppResources.IdRes2.category_product_ly) { // 商品分类
            CategoryListActivity.startForSelect(this, 3, categoryTv.getText().toString());
        } else if (viewId == AppResources.IdRes2.unit_product_ly) { // 商品单位
            UnitListActivity.startForSelect(this, 2, unitTv.getText().toString());
        } else if (viewId == AppResources.IdRes2.take_photo_bt) {
            if (photoPopup != null && photoPopup.isShowing()) {
                photoPopup.dismiss();
            }
            if (photoPresenter != null) {
                photoPresenter.capturePhoto();
            }
        } else if (viewId == AppResources.IdRes2.pick_photo_bt) {
            if (photoPopup != null && photoPopup.isShowing()) {
                photoPopup.dismiss();
            }
            if (photoPresenter != null) {
                photoPresenter.pickPhoto();
            }
        } else if (viewId == AppResources.IdRes2.choose_photo_cancel_bt) {
            if (photoPopup != null && photoPopup.isShowing()) {
                photoPopup.dismiss();
            }
        } else if (viewId == AppResources.IdRes2.sku_name_ly) {
            // A product without a SKU UUID gets one here so the SKU screen has a key. The cast
            // needs skuValues to be an ArrayList, which holds for the initial list and must hold
            // for any list passed to showValues.
            if (TextUtils.isEmpty(product.getSkuUUID())) {
                product.setSkuUUID(BusinessUtils.generateUUID());
                skuPresenter.loadProductSku(product.getSkuUUID());
            }
            ProductSkuActivity.start(this, 12, product, (ArrayList<SKUValue>) skuValues);
        } else if (viewId == AppResources.IdRes2.scan_bar_code_no_sku_ib) {
            ScanQRCodeActivity.startForResult(this, 1);
        } else if (viewId == AppResources.IdRes2.main_assist_unit_info_ly) {
            if (!checkMainUnitSelected()) {
                MainAssistUnitActivity.start(this, 6, product);
            }
        } else if (viewId == AppResources.IdRes2.price_sku_ly) {
            if (!checkSkuSelected()) {
                HashMap<String, List<SKUValue>> map = new HashMap<>(skuValuesByType);
                SellPriceBarcodeActivity.launchSellPrice(this, 4, product, map);
            }
        } else if (viewId == AppResources.IdRes2.price_main_assist_ly) {
            if (!checkMainUnitSelected() && !checkAuxUnitSelected()) {
                SellPriceBarcodeActivity.launchSellPrice(this, 7, product);
            }
        } else if (viewId == AppResources.IdRes2.bar_code_main_assist_ly) {
            if (!checkMainUnitSelected() && !checkAuxUnitSelected()) {
                SellPriceBarcodeActivity.launchBarcode(this, 8, product);
            }
        } else if (viewId == AppResources.IdRes2.bar_code_sku_ly) {
            if (!checkSkuSelected()) {
                HashMap<String, List<SKUValue>> map = new HashMap<>(skuValuesByType);
                SellPriceBarcodeActivity.launchBarcode(this, 5, product, map);
            }
        } else if (viewId == AppResources.IdRes2.begin_inventory_sku_ly) {
            if (!checkSkuSelected()) {
                HashMap<String, List<SKUValue>> map = new HashMap<>(skuValuesByType);
                ArrayList<BeginningInventoryInfo> infos = new ArrayList<>(beginningInventoryInfos);
                // The flag tells the stock screen whether the product already exists.
                if (isExistingProduct) {
                    BeginInventoryActivity.startWithSkuMap(this, 9, map, infos, true);
                } else {
                    BeginInventoryActivity.startWithSkuMap(this, 9, map, infos, false);
                }
            }
        } else if (viewId == AppResources.IdRes2.begin_inventory_main_assist_ly) {
            if (!checkMainUnitSelected() && !checkAuxUnitSelected()) {
                ArrayList<BeginningInventoryInfo> infos = new ArrayList<>(beginningInventoryInfos);
                if (isExistingProduct) {
                    BeginInventoryActivity.startWithProduct(this, 10, product, infos, true);
                } else {
                    BeginInventoryActivity.startWithProduct(this, 10, product, infos, false);
                }
            }
        } else if (viewId == AppResources.IdRes2.begin_inventory_no_sku_ly) {
            // The no-specification stock screen needs no prerequisite check.
            ArrayList<BeginningInventoryInfo> infos = new ArrayList<>(beginningInventoryInfos);
            if (isExistingProduct) {
                BeginInventoryActivity.startWithInfos(this, 11, infos, true);
            } else {
                BeginInventoryActivity.startWithInfos(this, 11, infos, false);
            }
        } else if (viewId == AppResources.IdRes2.material_entry_ly) {
            // Materials and thresholds require a valid form first. The current name is copied into
            // the product because otherwise it is only taken from the view when saving.
            if (validateInput()) {
                product.name = nameEt.getText().toString();
                ProductBomActivity.start(this, 15, product, bomList);
            }
        } else if (viewId == AppResources.IdRes2.warning_threshold_ly) {
            if (validateInput()) {
                product.name = nameEt.getText().toString();
                WarningThresholdActivity.start(this, 16, product);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuRes.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Finish button. It validates the form, moves the no-specification price and barcode into the
     * product, prunes items and fills their owner UUID. It then makes the first photo entry a file
     * when it names a local product image, and finally starts the save task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == AppResources.IdRes2.menu_item_finished) {
            if (!validateInput()) {
                return true;
            }
            if (productType == 0) {
                String priceStr = noSkuPriceEt.getText().toString();
                // Commas are removed before parsing, so 1,234.5 becomes 1234.5. If parsing still
                // fails, the exception is only logged and the product keeps its earlier price.
                priceStr = NumberUtils.removeCommas(priceStr);
                product.productBarCode = noSkuBarCodeEt.getText().toString().trim();
                try {
                    double sellPrice = Double.parseDouble(priceStr);
                    product.sellPrice = sellPrice;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // 自动去掉没填写的数据
            if (product.productItems != null) {
                // For the two non-unit types, items with neither a price nor a barcode are
                // dropped; main/auxiliary items are kept as they are. Given items priced 5, priced
                // 0 with a barcode, and priced 0 with no barcode, only the last is removed.
                if (productType != 2) {
                    List<ProductItem> items = new ArrayList<>();
                    Collections.addAll(items, product.productItems);
                    for (Iterator<ProductItem> iterator = items.iterator();
                         iterator.hasNext(); ) {
                        ProductItem pi = iterator.next();
                        if (pi.itemPrice == 0
                                && TextUtils.isEmpty(pi.itemBarCode)) {
                            iterator.remove();
                        }
                    }
                    ProductItem[] result = new ProductItem[items.size()];
                    product.productItems = items.toArray(result);
                }
                // Items built in child screens may lack an owning product; blank goods UUIDs are
                // filled with this product's UUID.
                for (int i = 0; i < product.productItems.length; i++) {
                    ProductItem pi = product.productItems[i];
                    if (TextUtils.isEmpty(pi.goodsUUID)) {
                        pi.goodsUUID = product.uuid;
                    }
                }
            }
            // An existing first image whose name starts with product_ is turned into a File in the
            // pictures directory, so the save task uploads it like a new photo. If that directory
            // is unavailable, the method returns without saving.
            Object photoFile = photoFiles.get(0);
            if (photoFile instanceof String) {
                String imageName = product.getImageName();
                if (imageName.startsWith("product_")) {
                    File picturesDir = ImageUtils.getPicturesDir(mContext);
                    if (picturesDir == null) {
                        return true;
                    }
                    File imageFile = new File(picturesDir, imageName);
                    photoFiles.put(0, imageFile);
                }
            }

            // A new task starts only when none is running, so repeated taps during a save do not
            // save twice.
            if (saveTask == null || saveTask.getStatus() != AsyncTask.Status.RUNNING) {
                saveTask = new SaveProductTask();
                saveTask.execute();
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * 验证输入信息
     *
     * @return true-信息有效, false-信息有误
     */
    private boolean validateInput() {
        // Checks name, category and unit in that order and shows a toast for the first one
        // missing, then applies the type-specific price rule. Category and unit are read from the
        // labels, not from the product.
        boolean isValid = false;
        String categoryName = categoryTv.getText().toString();
        String name = nameEt.getText().toString();
        String unit = unitTv.getText().toString();

        if (TextUtils.isEmpty(name)) {
            ToastUtils.showShortToast(mContext, "请输入商品名称");
        } else if (TextUtils.isEmpty(categoryName)) {
            ToastUtils.showShortToast(mContext, "请选择商品类型");
        } else if (TextUtils.isEmpty(unit)) {
            ToastUtils.showShortToast(mContext, "请选择商品单位");
        } else {
            if (productType == 0) {
                String noSkuPrice = noSkuPriceEt.getText().toString().trim();
                if (TextUtils.isEmpty(noSkuPrice)) {
                    ToastUtils.showShortToast(mContext, "请输入出售价");
                    return isValid;
                }
            } else if (1 == productType) {
                // For multiple specifications, either the uniform price or every item price must
                // be non-zero. A null item array fails, while an empty array passes because no
                // item is checked.
                if (product.sellPrice == 0) {
                    if (product.productItems == null) {
                        ToastUtils.showShortToast(mContext, "请输入统一售价或所有单品售价");
                        return isValid;
                    } else {
                        for (ProductItem item : product.productItems) {
                            if (item.itemPrice == 0) {
                                ToastUtils.showShortToast(mContext, "请输入统一售价或所有单品售价");
                                return isValid;
                            }
                        }
                    }
                }
            } else if (2 == productType) {
                // Main/auxiliary products need a main unit price on the product itself, which a
                // type switch resets to 0.
                if (product.sellPrice == 0) {
                    ToastUtils.showShortToast(mContext, "请在售价一栏中输入主单位的售价");
                    return isValid;
                }
            }

            isValid = true;
        }
        return isValid;

    }

    /**
     * Codes 13 and 14 answer the camera and storage requests from checkPermissionsThenPickPhoto. A
     * grant re-runs that check to ask for the next permission or open the popup. Any other code
     * belongs to the photo presenter.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (13 == requestCode) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissionsThenPickPhoto();
            } else {
                ToastUtils.showShortToast(mContext, "请您授权允许示例应用使用相机");
            }
        } else if (14 == requestCode) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissionsThenPickPhoto();
            } else {
                ToastUtils.showShortToast(mContext, "请您在应用管理或权限管理中授权读写外部存储空间的权限");
            }
        } else {
            photoPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onPermissionGranted(String[] permissions) {
        super.onPermissionGranted(permissions);
    }

    /**
     * Registers this activity for all row clicks. The popup buttons are registered separately each
     * time the popup is built.
     */
    @Override
    protected void setListener() {
        super.setListener();

        categoryLy.setOnClickListener(this);
        unitLy.setOnClickListener(this);
        attributeNameLy.setOnClickListener(this);
        scanBarCodeButton.setOnClickListener(this);
        skuNameLy.setOnClickListener(this);
        mainAssistUnitLy.setOnClickListener(this);
        priceMainAssistLy.setOnClickListener(this);
        priceSkuLy.setOnClickListener(this);
        barCodeMainAssistLy.setOnClickListener(this);
        barCodeSkuLy.setOnClickListener(this);
        beginInventoryMainAssistLy.setOnClickListener(this);
        beginInventorySkuLy.setOnClickListener(this);
        noSkuBeginInventoryLy.setOnClickListener(this);
        materialEntryLy.setOnClickListener(this);
        warningThresholdLy.setOnClickListener(this);

        attributeWheelView.setOnCompleteClickedListener(new WheelSelectView.OnCompleteClickListener() {
            @Override
            public void onComplete(int index, String data) {
                // Choosing the current type does nothing; any other index goes through the
                // confirmation in switchProductType.
                if (index != productType) {
                    switchProductType(index, data);
                }
            }
        });
    }

    /**
     * 检查sku是否为空
     */
    private boolean checkSkuSelected() {
        // Returns true, after a toast, when no SKU values are grouped; callers continue only on
        // false.
        boolean isEmpty = true;
        if (skuValuesByType == null || skuValuesByType.isEmpty()) {
            ToastUtils.showShortToast(mContext, "请先选择规格");
        } else {
            isEmpty = false;
        }
        return isEmpty;
    }

    /**
     * sku类型分组
     */
    private void groupSkuValuesByType(List<SKUValue> list) {
        // Rebuilds the map from scratch, and values of the same type share one list in arrival
        // order. Red and Blue of type color plus Large of type size give color mapped to Red and
        // Blue, and size mapped to Large.
        skuValuesByType.clear();
        for (SKUValue value : list) {
            String type = value.getSkuType();
            if (skuValuesByType.containsKey(type)) {
                skuValuesByType.get(type).add(value);
            } else {
                List<SKUValue> values = new ArrayList<>();
                values.add(value);
                skuValuesByType.put(type, values);
            }
        }
    }

    /**
     * 检查辅单位是否为空
     */
    private boolean checkAuxUnitSelected() {
        // Returns true with a toast when there are no items, which for main/auxiliary products
        // means no auxiliary unit has been set yet.
        boolean isEmpty = true;
        if (product.productItems == null || product.productItems.length == 0) {
            ToastUtils.showShortToast(mContext, "请先选择辅单位");
        } else {
            isEmpty = false;
        }
        return isEmpty;
    }

    /**
     * 检查主单位是否为空
     */
    private boolean checkMainUnitSelected() {
        // Returns true with a toast when the product has no main unit name. That name comes from
        // the unit picker (request 2) or from the loaded product.
        boolean isEmpty = false;
        if (TextUtils.isEmpty(product.unit)) {
            ToastUtils.showShortToast(mContext, "请先选择主单位");
            isEmpty = true;
        }
        return isEmpty;
    }

    /**
     * Saves in three phases. onPreExecute copies the remaining form fields into the product and
     * counts photos to upload, on the UI thread. doInBackground starts one upload per new photo
     * and polls until every upload has reported. onPostExecute hands the product, stock list and
     * materials to the presenter.
     */
    private class SaveProductTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Number of uploads not yet reported. It is incremented in onPreExecute and decremented by
         * each upload callback, or directly when no image manager can be created.
         */
        private int pendingUploads = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String typeName = categoryTv.getText().toString();
            String name = nameEt.getText().toString();
            String unitName = unitTv.getText().toString();
            String merchantCode = merchantCodeEt.getText().toString();
            String memo = remarkEt.getText().toString();
            boolean isGoodsHidden = !statusCb.isChecked();

            product.setType(typeName);
            product.setName(name);
            product.setUnit(unitName);
            product.setProductMerchantCode(merchantCode);
            product.setMemo(memo);
            product.setIsGoodsHiden(isGoodsHidden);

            for (int i = 0; i < photoFiles.size(); i++) {
                Object photoFile = photoFiles.valueAt(i);
                if (photoFile instanceof File) {
                    pendingUploads++;
                }
            }

            // The dialog text depends on whether any photo will be uploaded.
            if (pendingUploads > 0) {
                progressDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在上传商品图片");
            } else {
                progressDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在保存..");
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Because every key from 0 to 4 exists, get(i) reads photo position i. Only File
            // entries are uploaded, each under that position's current image name, which may be
            // null for a new position.
            for (int i = 0; i < photoFiles.size(); i++) {
                Object photoFile = photoFiles.get(i);
                if (photoFile instanceof File) {
                    String photoName = getPhotoName(i);
                    ImageManager imageManager = ImageManager.create(mContext);
                    if (imageManager != null) {
                        final int index = i;
                        imageManager.uploadImage(photoName, (File) photoFile, new UploadListener() {
                            @Override
                            public boolean onUploadFinished(boolean success, String photoName) {
                                // The name reported by the upload is written into the matching
                                // image field before the counter drops, so the product carries it
                                // when the wait loop ends.
                                setPhotoName(index, photoName);
                                pendingUploads--;
                                return success;
                            }
                        });
                    } else {
                        // Without an image manager the photo is skipped but still counted down, so
                        // the wait loop can end.
                        pendingUploads--;
                    }
                }
            }

            // 等待上传结束
            while (pendingUploads > 0) {
                // Polls once a second. An interrupt is only logged, and the loop keeps waiting.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        /**
         * Maps positions 0 to 4 onto imageName through imageName5; any other index gives null.
         */
        private String getPhotoName(int i) {
            String photoName = null;
            if (i == 0) {
                photoName = product.getImageName();
            } else if (i == 1) {
                photoName = product.imageName2;
            } else if (i == 2) {
                photoName = product.imageName3;
            } else if (i == 3) {
                photoName = product.imageName4;
            } else if (i == 4) {
                photoName = product.imageName5;
            }
            return photoName;
        }

        /**
         * Writes a name back into the image field for positions 0 to 4; any other index is
         * ignored.
         */
        private void setPhotoName(int i, String photoName) {
            if (i == 0) {
                product.imageName = photoName;
            } else if (i == 1) {
                product.imageName2 = photoName;
            } else if (i == 2) {
                product.imageName3 = photoName;
            } else if (i == 3) {
                product.imageName4 = photoName;
            } else if (i == 4) {
                product.imageName5 = photoName;
            }
        }

        /**
         * Runs on the UI thread after every upload has reported, so the product holds the returned
         * names when it is passed to saveProduct with the current stock list, the materials list
         * (possibly null) and the add/edit flag.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            productPresenter.saveProduct(product, beginningInventoryInfos, bomList, isExistingProduct);
        }
    }
}
