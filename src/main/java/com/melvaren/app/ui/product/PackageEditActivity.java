/*
 * Edits or creates a set-meal product (套餐): its name, price, bar code, visibility, memo, up to
 * five photos and its BOM, the list of member items with counts. initWidget reads the optional
 * product extra. For an existing package it asks packagePresenter for the full product, which
 * returns through showProductList and showProduct, and bomPresenter then supplies the BOM through
 * showBoms. A photo change goes through onPhotoClick, the permission check, the popup,
 * photoPresenter's capture or pick, onActivityResult, cropping and finally showExportedFile.
 * Saving validates the form and hands the shared product, bom and photoMap to SaveProductTask,
 * which uploads new photos and then writes through the ContentResolver.
 */
package com.melvaren.app.ui.product;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.FileView;
import com.melvaren.app.callback.warehouse.BomView;
import com.melvaren.app.callback.warehouse.ProductSelectView;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.res.base.AppResources;
import com.melvaren.app.presenter.IPhotoPresenter;
import com.melvaren.app.presenter.product.IPackagePresenter;
import com.melvaren.app.presenter.product.IProductBomPresenter;
import com.melvaren.app.ui.product.adapter.PhotoGridAdapter;
import com.melvaren.app.ui.qrcode.ScanQRCodeActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.PopupMenu;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.common.io.KeyboardUtils;
import com.melvaren.lib.common.io.ImageUtils;
import com.melvaren.lib.common.io.ScreenUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.utils.BusinessUtils;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.ImageManager;
import com.melvaren.useragent.callback.UploadListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PackageEditActivity extends BaseActivity implements View.OnClickListener, FileView, ProductSelectView,
        BomView, PhotoGridAdapter.PhotoClickListener {

    private View rootView;

    private RecyclerView photoRecyclerView;
    private EditText productNameEt;
    private EditText priceEt;
    private EditText barCodeEt;      // 商品编号
    private CheckBox statusCheckBox;  // 商品状态
    private EditText remarkEt;

    private RelativeLayout bomTitleLayout;
    private LinearLayout bomContainer;

    private ImageView addSubItemIv;
    private ImageView scanBarCodeIb;

    // 套餐图片
    private SparseArray<Object> photoMap = new SparseArray<>();
    /**
     * Built by loadPhotos, which runs again for an existing package once showProduct arrives, so
     * the adapter is replaced rather than created once.
     */
    private PhotoGridAdapter photoAdapter;
    /**
     * Set by onPhotoClick before the permission and popup flow, and read later by showExportedFile
     * to decide which slot the cropped file fills.
     */
    private int currentPhotoPosition;   // 图片点击位置

    private SaveProductTask saveTask;   // 保存任务
    protected IPackagePresenter packagePresenter;  // 套餐Presenter
    protected IProductBomPresenter bomPresenter;        // BomPresenter
    protected IPhotoPresenter photoPresenter;      // 处理图片获取和裁剪工作的Presenter

    private PopupMenu photoDialog;    // 拍照或者手机相册
    /**
     * Screen width in pixels, set in initWidget; used both as the crop size and as the compression
     * limit.
     */
    private int photoMaxSize;         // 图片最大边长
    private Product product;          // 套餐
    private Bom bom;                  // 套餐内容
    /**
     * Only set when initWidget creates a new package; onOptionsItemSelected uses its presence to
     * choose the insert path and to give the product this UUID.
     */
    private String productUuid;       // 商品的UUID

    /*
     * 加载商品图片
     */
    private void loadPhotos() {
        // The adapter receives only the non-empty image names, in slot order, so an empty slot
        // leaves no gap in the grid.
        ArrayList<String> imageUrlList = new ArrayList<>();

        // Each filled slot gets a String entry in photoMap; SaveProductTask uploads only File
        // entries, so String entries count as already stored.
        if (!TextUtils.isEmpty(product.imageName)) {
            imageUrlList.add(product.imageName);
            photoMap.put(0, product.imageName);
        }
        if (!TextUtils.isEmpty(product.imageName2)) {
            imageUrlList.add(product.imageName2);
            photoMap.put(1, product.imageName);
        }
        if (!TextUtils.isEmpty(product.imageName3)) {
            imageUrlList.add(product.imageName3);
            photoMap.put(2, product.imageName);
        }
        if (!TextUtils.isEmpty(product.imageName4)) {
            imageUrlList.add(product.imageName4);
            photoMap.put(3, product.imageName);
        }
        if (!TextUtils.isEmpty(product.imageName5)) {
            imageUrlList.add(product.imageName5);
            photoMap.put(4, product.imageName);
        }

        // Photos scroll horizontally; for a new package the list is empty.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        photoRecyclerView.setLayoutManager(layoutManager);
        photoAdapter = new PhotoGridAdapter(mContext, imageUrlList);
        photoAdapter.setPhotoClickListener(this);
        photoRecyclerView.setAdapter(photoAdapter);
    }

    /**
     * 启动套餐编辑
     *
     * @param activity        activity
     * @param productProducts 套餐信息, 如果为{@code null}, 生成新的UUID，新建套餐
     */
    public static void start(Activity activity, final Product productProducts) {
        Intent intent = new Intent(activity, PackageEditActivity.class);
        intent.putExtra("extra.product", productProducts);
        activity.startActivity(intent);
    }

    /*
     * 显示套餐内容
     */
    private void showBom(Bom bom) {
        // Also replaces the field, so a later save uses this BOM; materials and materialCounts are
        // read by the same index and must have the same length.
        this.bom = bom;
        ProductItem[] productItems = this.bom.materials;
        double[] materialCounts = this.bom.materialCounts;
        double totalPrice = 0;  // 总价
        bomContainer.removeAllViews();
        // An empty BOM hides the title row but still resets the price hint to a total of 0.
        if (productItems.length == 0) {
            bomTitleLayout.setVisibility(View.GONE);
        } else {
            bomTitleLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < productItems.length; ++i) {
                // Worked example: items priced 12.5 × 2 and 8 × 1 give a total of 33, which is
                // shown only as the price hint, so a typed price always takes precedence.
                totalPrice += productItems[i].itemPrice * materialCounts[i];
                addBomItemView(productItems[i], materialCounts[i], bomContainer);
            }
        }
        priceEt.setHint(String.format(Locale.CHINA, "子件售价合计:￥%s", NumberUtils.formatTrimmed(totalPrice)));
    }

    /**
     * 显示商品信息
     *
     * @param productProduct 商品
     */
    private void showProduct(Product productProduct) {
        // The product returned by the presenter replaces the one from the intent, so the save
        // writes the fields of this instance.
        product = productProduct;

        productNameEt.setText(product.getName());
        barCodeEt.setText(product.getProductBarCode());
        // The switch is checked when the goods are not hidden, so its meaning is the inverse of
        // isGoodsHidden.
        priceEt.setText(NumberUtils.formatTwoDecimals(product.sellPrice));
        statusCheckBox.setChecked(!product.isGoodsHidden);
        remarkEt.setText(product.memo);

        loadPhotos();

        ProductItem[] productItems = product.productItems;
        // The BOM is looked up by the first product item's itemId; a product with no items never
        // triggers the BOM query, so bom stays null and saving is refused.
        if (productItems.length > 0) {
            ProductItem productItem = productItems[0];
            bomPresenter.queryBom(String.valueOf(productItem.itemId));
        }
    }

    /**
     * 向容器中添加套餐里的单品信息
     *
     * @param productItem 商品
     * @param count       数量
     * @param parent      容器
     */
    private void addBomItemView(ProductItem productItem, double count, ViewGroup parent) {
        View itemView = LayoutInflater.from(this).inflate(AppResources.layout.item_package_bom, parent, false);
        ImageView productIconIv = (ImageView) itemView.findViewById(AppResources.id.product_icon_iv);
        TextView nameTv = (TextView) itemView.findViewById(AppResources.id.product_name_tv);
        TextView skuTv = (TextView) itemView.findViewById(AppResources.id.product_sku_tv);
        TextView countTv = (TextView) itemView.findViewById(AppResources.id.product_count_tv);

        StringBuilder skuBuilder = new StringBuilder();
        SKUValue[] skuValues = productItem.skuValues;
        // Each SKU value is followed by ";", so values Red and L read "Red;L;"; an item with no
        // SKU values shows 无规格 instead.
        for (SKUValue skuValue : skuValues) {
            skuBuilder.append(skuValue.getSkuValue()).append(";");
        }
        if (skuBuilder.length() != 0) {
            skuTv.setText(skuBuilder.toString());
        } else {
            skuTv.setText("无规格");
        }
        nameTv.setText(productItem.goodsName);
        // The count is shown as × followed by NumberUtils.formatTrimmed of the count and then the
        // unit name.
        countTv.setText(String.format(Locale.CHINA, "×%s%s", NumberUtils.formatTrimmed(count), productItem.unitName));
        AvatarUtils.loadImage(mContext, productItem.imageName1, productIconIv, AppResources.drawable.icon_manifest_product_default);
        parent.addView(itemView);
    }

    /*
     * 检测、申请权限
     */
    private void requestPhotoPermission() {
        // Camera permission is asked first and storage second, each with its own request code (2
        // and 3); the popup opens only when both are already granted.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(PackageEditActivity.this, new String[]{Manifest.permission.CAMERA}, 2);
        } else if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(PackageEditActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else {
            showPhotoDialog();
        }
    }

    /*
     * 显示选择图片的方式
     */
    private void showPhotoDialog() {
        // The popup is created lazily and reused, so the listener is attached once; item 2, 取消,
        // does nothing.
        if (photoDialog == null) {
            photoDialog = new PopupMenu(PackageEditActivity.this);
            List<String> pathList = new ArrayList<>();
            pathList.add("拍照");
            pathList.add("从手机相册获取");
            pathList.add("取消");
            photoDialog.setItems(pathList);
            photoDialog.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public void onItemSelected(int parentItem, String value) {
                    if (parentItem == 0) {
                        photoPresenter.capturePhoto();
                    } else if (parentItem == 1) {
                        photoPresenter.pickPhoto();
                    }
                }
            });
        }
        photoDialog.show(rootView);
    }

    @Override
    public void onPhotoClick(int position) {
        // The keyboard is hidden first so it does not cover the popup that may follow.
        KeyboardUtils.hideKeyboard(mContext, rootView);
        currentPhotoPosition = position;

        requestPhotoPermission();
    }

    @Override
    public void showImportedFile(File file) {
        // Imported and shared files are both only cropped here; the slot is filled later, when the
        // cropped file comes back through showExportedFile.
        photoPresenter.cutPhoto(file, photoMaxSize);
    }

    @Override
    public void showProductList(List<Product> products) {
        // Only a single match is treated as the requested package; any other count leaves the form
        // as it is.
        if (products.size() == 1) {
            showProduct(products.get(0));
        }
    }

    @Override
    public void onSaveResult(boolean result, String error) {

    }

    @Override
    public void showExportedFile(File file) {
        //--------------- add new or replace --------------------
        photoMap.put(currentPhotoPosition, file);

        //----------压缩图片-----------
        String filePath = file.getAbsolutePath();
        // The cropped image is compressed back into the same file with photoMaxSize and a 200 *
        // 1024 limit before display, so the upload later reads the compressed file.
        ImageUtils.compressImage(filePath, photoMaxSize, 200 * 1024, file);

        // Entries of photoMap become File objects here, replacing any stored name; this is what
        // later marks the slot for upload.
        photoAdapter.replacePhoto(currentPhotoPosition, file);
        photoRecyclerView.smoothScrollToPosition(currentPhotoPosition);
    }

    @Override
    public void showSharedFile(File file) {
        photoPresenter.cutPhoto(file, photoMaxSize);
    }


    @Override
    public void showBoms(List<Bom> boms) {
        // Shows the BOM only when exactly one matches; a null or multi-item result is ignored.
        if (boms != null && boms.size() == 1) {
            showBom(boms.get(0));
        }
    }

    @Override
    public void showBomError(String error) {

    }

    @Override
    public void showFileError(String error) {
        ToastUtils.showShortToast(mContext, error);
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        productNameEt = (EditText) findViewById(AppResources.id.package_product_name_et);
        photoRecyclerView = (RecyclerView) findViewById(AppResources.id.package_product_photo_rv);
        priceEt = (EditText) findViewById(AppResources.id.package_product_price_et);
        statusCheckBox = (CheckBox) findViewById(AppResources.id.status_package_product_cb);

        bomTitleLayout = (RelativeLayout) findViewById(AppResources.id.package_product_title_rl);
        bomContainer = (LinearLayout) findViewById(AppResources.id.package_product_bom_container);

        addSubItemIv = (ImageView) findViewById(AppResources.id.add_sub_item_iv);
        barCodeEt = (EditText) findViewById(AppResources.id.package_product_bar_code_et);
        scanBarCodeIb = (ImageView) findViewById(AppResources.id.scan_bar_code_ib);
        remarkEt = (EditText) findViewById(AppResources.id.package_product_remark_et);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        // Must run before any photo is cropped, because every cutPhoto and compress call reads it.
        photoMaxSize = ScreenUtils.getScreenWidth(this);
        //------------------------- 编辑已存在的套餐信息 ----------------------------------
        product = getIntent().getParcelableExtra("extra.product");
        // No product extra means a new package: a fresh UUID is generated and an empty BOM is tied
        // to it, so the BOM already carries the product UUID when saved.
        if (product == null) {
            setTitle("新建套餐");
            productUuid = BusinessUtils.generateUUID();
            product = new Product();
            bom = new Bom();
            bom.productUUID = productUuid;

            // Called directly because no presenter query follows for a new package; the edit path
            // calls it from showProduct instead.
            loadPhotos();
        } else {
            // The form stays empty until packagePresenter answers through showProductList.
            setTitle("修改套餐");
            // 查询套餐信息
            packagePresenter.queryPackageProductById(product.uuid);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        KeyboardUtils.hideKeyboard(mContext, rootView);
        switch (requestCode) {
            // A BOM chosen in the item picker arrives under extra_key_Bom and replaces the current
            // one in full.
            case 1:
                if (resultCode == RESULT_OK && data != null) {
                    bom = data.getParcelableExtra("extra_key_Bom");
                    // 显示商品
                    showBom(bom);
                }
                break;
            // Request code 4 matches ScanQRCodeActivity.startForResult in onClick; the scanned
            // text overwrites the bar code field.
            case 4:
                if (resultCode == RESULT_OK && data != null) {
                    String barCode = data.getStringExtra("extra.qrCode");
                    barCodeEt.setText(barCode);
                }
                break;
            // 图片获取和裁剪的结果交给photoPresenter处理
            case 1001:
            case 1003:
            case 1004:
            case 1006:
            case 6709:
                // Every other photo request code goes to photoPresenter, which later reports back
                // through showImportedFile, showSharedFile or showFileError.
                if (photoPresenter != null) {
                    photoPresenter.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == AppResources.id.add_sub_item_iv) {
            // The current bom is passed along, so the picker can start from the items already
            // chosen.
            ChooseInventoryProductActivity.launchWithType(this, 1, bom, 2);
        } else if (viewId == AppResources.id.scan_bar_code_ib) {
            // 条形码
            ScanQRCodeActivity.startForResult(this, 4);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // rootView is kept because the keyboard helper and the photo popup both anchor to it.
        rootView = View.inflate(mContext, AppResources.layout.activity_edit_package, null);
        setContentView(rootView);

        // Order matters: initWidget uses views found by findWidget, and setListener attaches to
        // them.
        findWidget();
        initWidget();
        setListener();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(AppResources.menu.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // Checks run in order name, price, BOM content, and only the first failure is shown as a
        // toast.
        if (item.getItemId() == AppResources.id.menu_item_finished) {
            // 保存套餐信息
            String productName = productNameEt.getText().toString();
            // Only the price is trimmed; a blank or non-numeric price stops the save, and any
            // other text is passed to Double.parseDouble.
            String price = priceEt.getText().toString().trim();

            if (TextUtils.isEmpty(productName)) {
                ToastUtils.showShortToast(mContext, "请输入套餐名称");
            } else if (TextUtils.isEmpty(price)) {
                ToastUtils.showShortToast(mContext, "请输入套餐售价");
            } else if (!isNumber(price)) {
                ToastUtils.showShortToast(mContext, "请输入正确的套餐售价");
            } else if (bom == null || bom.materialIDs.length == 0) {
                ToastUtils.showShortToast(mContext, "请设置套餐内容");
            } else {
                // Form values are written into the shared product before the task starts, so
                // SaveProductTask reads them from that same instance.
                product.name = productName;
                product.sellPrice = Double.parseDouble(price);
                product.productBarCode = barCodeEt.getText().toString();
                product.isGoodsHidden = !statusCheckBox.isChecked();
                product.memo = remarkEt.getText().toString();

                // isUpdate is true only when initWidget generated productUuid, that is for a new
                // package; SaveProductTask receives it as isNew and takes the insert path.
                boolean isUpdate = !TextUtils.isEmpty(productUuid);
                if (isUpdate) {
                    product.uuid = productUuid;
                }

                // A save already running is not started twice, so repeated taps do not insert
                // twice.
                if (saveTask == null || saveTask.getStatus() != AsyncTask.Status.RUNNING) {
                    saveTask = new SaveProductTask(this, product, bom, photoMap, isUpdate);
                    saveTask.execute();
                }

                // Returns true once the input passes validation, even when a running task meant no
                // new one was started.
                ret = true;
            }

        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private static boolean isNumber(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected void setListener() {
        addSubItemIv.setOnTouchListener(new TouchFeedbackListener());
        addSubItemIv.setOnClickListener(this);
        scanBarCodeIb.setOnClickListener(this);
    }

    /*
     * 保存套餐
     */
    private static class SaveProductTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Loading dialog shown from onPreExecute to onPostExecute; its text depends on whether any
         * photos need uploading.
         */
        private Dialog progressDialog = null;
        /**
         * The static task keeps only a weak reference, so the activity can be collected while the
         * save runs; every step checks it for null.
         */
        private WeakReference<Activity> activityRef;

        /**
         * These are the activity's own objects, not copies: upload callbacks write the new URLs
         * into this product.
         */
        private Product product;
        private Bom bom;
        private SparseArray<Object> photos;
        private boolean isNew;

        /**
         * Counts File entries still waiting for their upload callback; doInBackground polls it
         * until it reaches zero.
         */
        private int pendingUploads = 0;

        public SaveProductTask(Activity activity, Product product, Bom bom, SparseArray<Object> photos, boolean isNew) {
            activityRef = new WeakReference<>(activity);

            this.product = product;
            this.bom = bom;
            this.photos = photos;
            this.isNew = isNew;
        }

        @Override
        protected void onPreExecute() {

            Context context = activityRef.get();

            // Only File entries count; stored name strings need no upload.
            pendingUploads = 0;
            for (int index = 0; index < photos.size(); ++index) {
                Object photo = photos.valueAt(index);
                if (photo instanceof File) {
                    pendingUploads++;
                }
            }

            if (pendingUploads > 0) {
                // Worked example: one new photo gives pendingUploads 1 and the 正在上传套餐图片 message;
                // no new photos give 正在保存.
                progressDialog = LoadingDialogHelper.showLoadingDialog(context, "正在上传套餐图片");
            } else {
                progressDialog = LoadingDialogHelper.showLoadingDialog(context, "正在保存");
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            for (int index = 0; index < photos.size(); ++index) {
                Object photo = photos.valueAt(index);
                if (photo instanceof File) {
                    final int photoIndex = photos.keyAt(index);

                    // The slot's current name is passed as the upload target, so an existing slot
                    // reuses its name; a new slot passes whatever the product holds, possibly
                    // null.
                    String photoUrl = getPhotoUrl(photoIndex);

                    // If the activity is gone, the wait is cancelled by setting the counter to 0,
                    // and the later save step returns false for the same reason.
                    Context context = activityRef.get();
                    if (context == null) {
                        pendingUploads = 0;
                        break;
                    }

                    ImageManager imageManager = ImageManager.create(context);
                    if (imageManager != null) {
                        imageManager.uploadImage(photoUrl, (File) photo, new UploadListener() {
                            @Override
                            public boolean onUploadFinished(boolean success, String url) {
                                // The URL returned by the upload is written into the same slot
                                // even when success is false, then the counter drops by one.
                                setPhotoUrl(photoIndex, url);
                                pendingUploads -= 1;
                                return success;
                            }
                        });
                    } else {
                        // Without an ImageManager the photo is skipped but still counted as done,
                        // so the wait below can end.
                        pendingUploads -= 1;
                    }
                }
            }

            // Blocks the background thread, checking once a second, until every upload callback
            // has run.
            while (pendingUploads > 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Starts true, and each provider call below may turn it false.
            boolean ret = true;
            // 执行保存
            Context context = activityRef.get();
            if (context == null) {
                ret = false;
            } else {
                ContentResolver contentResolver = context.getContentResolver();
                if (isNew) {    // 新建套餐
                    Uri productUri = ProviderContracts.Products.getProductPackageUri(context.getPackageName());
                    // A new package is inserted with product and BOM together in one call, and a
                    // null Uri means failure.
                    Uri result = contentResolver.insert(productUri, ModelValues.toProductBomValues(product, bom));
                    ret = result != null;
                } else {        // 修改套餐
                    Uri productsUri = ProviderContracts.Products.getProductsUri(context.getPackageName());
                    // The update passes an empty list as the second argument and no selection, and
                    // it succeeds only if exactly one row changed.
                    ContentValues productValues = ModelValues.toProductInventoryValues(product, new ArrayList());
                    int count = contentResolver.update(productsUri, productValues, null, null);
                    ret = count == 1;  // 修改套餐成功
                    if (ret) {         // 插入最新的套餐内容
                        // The BOM is written only after the product update succeeded, as a
                        // one-item list insert into the BOM Uri.
                        Uri productBomUri = ProviderContracts.Products.getProductBomUri(context.getPackageName());
                        productValues.clear();

                        List<Bom> bomList = new ArrayList<>();
                        bomList.add(bom);
                        Uri result = contentResolver.insert(productBomUri, ModelValues.toBomListValues(bomList));
                        ret = result != null;
                    }
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The dialog is dismissed even if the activity is gone; the toast and finish need a
            // live activity.
            DialogUtils.dismissDialog(progressDialog);
            Activity activity = activityRef.get();
            if (activity != null) {
                if (result) {
                    ToastUtils.showShortToast(activity, "保存成功");
                    activity.finish();
                } else {
                    ToastUtils.showShortToast(activity, "保存失败");
                }
            }
        }

        /**
         * Slots 0 to 4 map to imageName to imageName5; any other index returns null.
         */
        private String getPhotoUrl(int index) {
            switch (index) {
                case 0:
                    return product.imageName;
                case 1:
                    return product.imageName2;
                case 2:
                    return product.imageName3;
                case 3:
                    return product.imageName4;
                case 4:
                    return product.imageName5;
                default:
                    return null;
            }
        }

        /**
         * Mirror of getPhotoUrl; an index outside 0 to 4 is ignored.
         */
        private void setPhotoUrl(int index, String url) {
            switch (index) {
                case 0:
                    product.imageName = url;
                    break;

                case 1:
                    product.imageName2 = url;
                    break;

                case 2:
                    product.imageName3 = url;
                    break;

                case 3:
                    product.imageName4 = url;
                    break;

                case 4:
                    product.imageName5 = url;
                    break;

                default:
                    break;
            }
        }

    }

}
