/*
 * Drives a product form. Products and cuisines are loaded from the app's content provider through
 * CursorLoaders keyed 103, 117, 119 and 120, parsed with CursorModelParser and pushed to the
 * attached ProductFormView. mProductType, set by some queryProduct overloads, decides which
 * provider URIs loaders 103 and 117 query, so it has to be set before those loaders are created.
 * Product saving runs through an RxJava Observable, while unit lookup, unit saving and cuisine
 * updates run as AsyncTasks. SaveProductUnitTask works against the unit list that
 * QueryProductUnitTask left in mProductUnitDataList, so units are expected to be queried before
 * they are saved.
 */
package com.melvaren.app.presenter.impl.product;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.melvaren.app.callback.warehouse.ProductFormView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.product.IProductPresenter;
import com.melvaren.lib.modcore.ProductService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.ProductLocalSaver;
import com.melvaren.lib.modservice.exception.ServiceException;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts.Products;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 描述：商品表单界面的presenter实现
 */
public class ProductPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, IProductPresenter {

    /**
     * Bundle key for the uuid handed to loaders 117 and 120; onCreateLoader appends it to the base
     * URI as a path segment.
     */
    private static final String EXTRA_UUID = "extra.uuid";

    private ProductFormView mView;

    /**
     * Last product list delivered by loader 103; queryProductByBarCode searches only this cached
     * list, so it finds nothing before that loader has finished.
     */
    private List<Product> mProductList;
    /**
     * Cuisine list delivered by loader 119, which isProductNameDuplicate scans; it stays null
     * until that loader finishes.
     */
    private List<Cuisine> mCuisines;

    private QueryProductUnitTask mProductUnitTask;
    /**
     * Units of one product, stored by QueryProductUnitTask.onPostExecute; SaveProductUnitTask
     * compares the new items against it to choose update, insert or delete.
     */
    private List<ProductUnit> mProductUnitDataList;
    private SaveProductUnitTask mSaveUnitTask;
    private UpdateCuisineTask mUpdateCuisineTask;

    /**
     * Read in onCreateLoader: 2 switches loaders 103 and 117 to the dir and cuisine-by-id URIs,
     * any other value uses the products and single-product URIs.
     */
    private int mProductType = 1;

    /**
     * The view goes to the base class and is also kept as a ProductFormView for the form
     * callbacks.
     */
    public ProductPresenter(@NonNull ProductFormView view) {
        super(view);
        mView = view;
    }

    /**
     * Only the two product loaders are destroyed here; the cuisine loaders 119 and 120 are left to
     * the LoaderManager.
     */
    private void destroyLoader() {
        mLoaderManager.destroyLoader(103);
        mLoaderManager.destroyLoader(117);
    }

    /**
     * Matches on the set of SKU value uuids regardless of order by sorting both arrays in place
     * before Arrays.equals, so {"b","a"} matches an item holding {"a","b"}. The caller's array and
     * each item's skuUUIDs end up sorted. Returns null when the product has no items or none
     * match.
     */
    private ProductItem getProductItemBySkuUUIDs(Product product, String[] skuValueUUIDs) {
        Arrays.sort(skuValueUUIDs);
        if (product.productItems != null) {
            for (ProductItem productItem : product.productItems) {
                String[] uuids = productItem.skuUUIDs;
                Arrays.sort(uuids);
                if (Arrays.equals(skuValueUUIDs, uuids)) {
                    return productItem;
                }
            }
        }

        return null;
    }

    @Override
    public boolean isProductNameDuplicate(String productName) {
        // Counts exact, case-sensitive name matches and stops at the second; a name counts as a
        // duplicate only when it occurs at least twice, so one match or a null mCuisines gives
        // false.
        int count = 0;
        if (mCuisines != null) {
            for (Cuisine cuisine : mCuisines) {
                if (cuisine.name.equals(productName)) {
                    count ++;
                    if (count > 1) break;
                }
            }
        }

        return count > 1;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String authority = mContext.getPackageName();
        Loader<Cursor> loader = null;
        // Loader ids: 103 lists products, 117 loads one product by uuid, 119 lists all cuisines,
        // 120 loads one cuisine by uuid; any other id gets a null loader.
        if (103 == id) {
            Uri productsUri = (mProductType == 2) ?
                    Products.getProductsDirUri(authority) : Products.getProductsUri(authority);
            if (mContext != null) {
                loader = new CursorLoader(mContext, productsUri, null, null, null, null);
            }
        } else if (117 == id) {
            Uri singleProductUri = (mProductType == 2) ?
                    Products.getCuisineByIdUri(authority) : Products.getProductUri(authority);

            if (mContext != null) {
                // args must carry EXTRA_UUID; with uuid "abc" the target is the base URI followed
                // by "/abc".
                Uri targetUri = Uri.withAppendedPath(singleProductUri, args.getString(EXTRA_UUID));
                loader = new CursorLoader(mContext, targetUri, null, null, null, null);
            }
        } else if (119 == id) {
            Uri cuisineUri = Products.getAllCuisineUri(mContext.getPackageName());
            loader = new CursorLoader(mContext, cuisineUri, null, null, null, null);
        } else if (120 == id) {
            Uri singleCuisineUri = Uri.withAppendedPath(Products.getCuisineByIdUri(mContext.getPackageName()), args.getString(EXTRA_UUID));
            loader = new CursorLoader(mContext, singleCuisineUri, null, null, null, null);
        }

        return loader;
    }

    @Override
    public void onDestroyView() {
        // Loaders go first so no more cursors are delivered; tasks still running check mView for
        // null before calling it.
        destroyLoader();
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (103 == loader.getId()) {
            mProductList = CursorModelParser.parseProducts(data);
            if (mView != null) {
                mView.showFormProducts(mProductList);
            }
        } else if (117 == loader.getId()) {
            // Single results are wrapped in a one-element list so the view receives the same shape
            // as the full query; unlike 103, this result is not cached.
            Product product = CursorModelParser.parseProduct(data);
            if (mView != null) {
                List<Product> products = new ArrayList<>();
                products.add(product);
                mView.showFormProducts(products);
            }
        } else if (119 == loader.getId()) {
            mCuisines = CursorModelParser.parseCuisines(data);
            if (mView != null) {
                mView.showCuisines(mCuisines);
            }
        } else if (120 == loader.getId()) {
            Cuisine cuisine = CursorModelParser.parseCuisine(data);
            List<Cuisine> cuisines = new ArrayList<>();
            cuisines.add(cuisine);
            // Like the other branches, the view is only updated while it is still attached.
            if (mView != null) {
                mView.showCuisines(cuisines);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void queryCuisine() {
        // Destroying first forces a fresh query on every call, because initLoader alone would
        // reuse an existing loader with this id and its last cursor.
        mLoaderManager.destroyLoader(119);
        mLoaderManager.initLoader(119, null, this);
    }

    @Override
    public void queryCuisine(String cuisineUUId) {
        // Same destroy-then-init step, so the new uuid in the bundle is used instead of an
        // existing loader's old arguments.
        mLoaderManager.destroyLoader(120);
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_UUID, cuisineUUId);
        mLoaderManager.initLoader(120, bundle, this);
    }

    @Override
    public void queryProduct(int prodType) {
        // The type is stored before initLoader so onCreateLoader reads the new value;
        // destroyLoader also drops loader 117.
        mProductType = prodType;
        destroyLoader();
        mLoaderManager.initLoader(103, null, this);
    }

    @Override
    public void queryProduct(String productUUId) {
        // This overload keeps the current mProductType, which is 1 until another query changes it.
        mLoaderManager.destroyLoader(117);
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_UUID, productUUId);
        mLoaderManager.initLoader(117, bundle, this);
    }

    @Override
    public void queryProduct(String productUUId, int productType) {
        // Set before initLoader, since onCreateLoader picks the URI from it when the loader is
        // created.
        mProductType = productType;
        mLoaderManager.destroyLoader(117);
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_UUID, productUUId);
        mLoaderManager.initLoader(117, bundle, this);
    }

    @Override
    public void queryProductByBarCode(@NonNull String barCode) {

        // Case-insensitive match against the cached list; only the first match is shown, and no
        // match or no cached list leaves the view unchanged.
        if (mView != null && mProductList != null) {
            for (Product product : mProductList) {
                if (barCode.equalsIgnoreCase(product.productBarCode)) {
                    List<Product> list = new ArrayList<>();
                    list.add(product);
                    mView.showFormProducts(list);
                    return;
                }
            }
        }

    }

    @Override
    public void queryProductUnitByProductUUid(String uuid) {
        // An AsyncTask instance runs only once, so each call builds a new one; a call made while
        // one is RUNNING is dropped, not queued.
        if (mProductUnitTask == null || mProductUnitTask.getStatus() != AsyncTask.Status.RUNNING) {
            mProductUnitTask = new QueryProductUnitTask();
            String[] param = new String[1];
            param[0] = uuid;
            mProductUnitTask.execute(param);
        }
    }

    @Override
    public void saveMainAssistUnit(Product product, ProductItem[] productItems, String generateUUid) {
        if (mSaveUnitTask == null || mSaveUnitTask.getStatus() != AsyncTask.Status.RUNNING) {
            // Same running guard as the unit query; the task holds mContext only weakly.
            mSaveUnitTask = new SaveProductUnitTask(mContext, product, productItems, generateUUid);
            mSaveUnitTask.execute();
        }
    }

    @Override
    public void saveProduct(final Product newProduct, final List<BeginningInventoryInfo> beginningInfos, final List<Bom> boms, final boolean isUpdate) {

        // No save is attempted while no view is attached.
        if (mView == null) {
            return;
        }

        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            ProductLocalSaver localSaver = new ProductLocalSaver(mContext);
            localSaver.runLocal((ServiceManager manager) -> {
                ProductService productService = manager.getProductService();
                int saveProductResult;
                // isUpdate sends the product to saveProduct on both the product service and the
                // local saver; otherwise both get the insert with beginning inventory. Only the
                // service result is checked.
                if (isUpdate) {
                    saveProductResult = productService.saveProduct(newProduct);
                    localSaver.saveProduct(newProduct);
                } else {
                    saveProductResult = productService.insertProductWithBeginningInfos(newProduct, beginningInfos);
                    localSaver.insertProductWithBeginningInfos(newProduct, beginningInfos);
                }

                // -26：条码重复
                if (saveProductResult == -26) {
                    throw new ServiceException("保存失败，条码重复");
                } else if (saveProductResult < 0) {
                    // Any other negative result fails with a generic message, while zero or
                    // positive counts as saved. If the ServiceException reaches the subscriber,
                    // its message is what the view shows.
                    throw new ServiceException("保存商品失败");
                }

                if (boms != null && boms.size() > 0) {
                    // BOMs are saved only after the product succeeded, and any result other than 0
                    // counts as failure.
                    int result = productService.saveBom(boms.toArray(new Bom[boms.size()]));
                    if (result != 0) {
                        // The product itself is already saved, so a BOM failure is reported as
                        // the only message and "保存成功" is not emitted after it.
                        emitter.onNext("原料或子件保存失败, 请重新编辑");
                        return null;
                    }
                }
                
                emitter.onNext("保存成功");
                return null;
            });
        }).compose(applySchedulers())
                .subscribe(object -> {
                    if (mView != null) {
                        // Each emitted message reaches the view as a successful result.
                        mView.onDeleteResult(true, (String) object);
                    }
                }, throwable -> {
                    // Fallback text for errors other than ServiceException, so the view gets only
                    // the fixed text or a ServiceException message.
                    String msg = "保存商品失败";
                    if (throwable instanceof ServiceException) {
                        msg = throwable.getMessage();
                    }

                    if (mView != null) {
                        mView.onDeleteResult(false, msg);
                    }
                });
    }

    @Override
    public void setProductAttributeSkuBarCode(Product product, List<List<SKUValue>> groups, List<String> skuPriceItems) {
        // Rebuilds product.productItems from groups: group i pairs with skuPriceItems.get(i), here
        // holding bar codes, so both lists must be index-aligned. Existing items matching no group
        // are dropped. Example: groups [[red,L],[blue,L]] with codes ["123",""] and no existing
        // items yield one new item for red/L.
        List<ProductItem> productItems = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            List<SKUValue> skuValues = groups.get(i);
            String[] skuValueUUIDs = new String[skuValues.size()];

            for (int j = 0; j < skuValues.size(); j++) {
                skuValueUUIDs[j] = skuValues.get(j).getSkuValueUUID();
            }

            ProductItem productItem = getProductItemBySkuUUIDs(product, skuValueUUIDs);
            // With no existing item and an empty bar code, no item is added for that group.
            if (productItem == null) {
                String skuBarCode = skuPriceItems.get(i);
                if (!TextUtils.isEmpty(skuBarCode)) {
                    productItem = new ProductItem();
                    productItem.goodsUUID = product.uuid;
                    productItem.skuUUIDs = skuValueUUIDs;
                    productItem.itemBarCode = skuBarCode;
                    productItem.unitUUID = product.unitUUID;
                }
            } else {
                // A matched item is kept and takes the new code even when it is empty, so its bar
                // code can be cleared.
                productItem.itemBarCode = skuPriceItems.get(i);
            }

            if (productItem != null) productItems.add(productItem);
        }

        // The whole array is replaced; matched items are the same objects as before, now updated.
        product.productItems = productItems.toArray(new ProductItem[0]);
    }

    @Override
    public void setProductAttributeSkuPrice(Product product, List<List<SKUValue>> groups, List<Double> skuPriceItems) {
        // Same rebuild as the bar-code variant, pairing group i with the price at index i.
        List<ProductItem> productItems = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            List<SKUValue> skuValues = groups.get(i);
            String[] skuValueUUIDs = new String[skuValues.size()];

            for (int j = 0; j < skuValues.size(); j++) {
                skuValueUUIDs[j] = skuValues.get(j).getSkuValueUUID();
            }

            ProductItem productItem = getProductItemBySkuUUIDs(product, skuValueUUIDs);
            // A new item is only built for a non-zero price; a zero price for an unmatched group
            // adds no entry to the result.
            if (productItem == null) {
                Double skuPrice = skuPriceItems.get(i);
                // The Double is unboxed for the comparison; a price of 0.0 for an unmatched group
                // creates no item.
                if (skuPrice != 0) {
                    productItem = new ProductItem();
                    productItem.goodsUUID = product.uuid;
                    productItem.skuUUIDs = skuValueUUIDs;
                    productItem.itemPrice = skuPrice;
                    productItem.unitUUID = product.unitUUID;
                }
            } else {
                // A matched item keeps its place even when the new price is zero.
                productItem.itemPrice = skuPriceItems.get(i);
            }

            if (productItem != null) productItems.add(productItem);
        }

        product.productItems = productItems.toArray(new ProductItem[0]);
    }

    @Override
    public void updateCuisineList(List<Cuisine> cuisineList) {
        // Same single-running guard; a list passed while an update runs is ignored.
        if (mUpdateCuisineTask == null || mUpdateCuisineTask.getStatus() != AsyncTask.Status.RUNNING) {
            mUpdateCuisineTask = new UpdateCuisineTask(cuisineList);
            mUpdateCuisineTask.execute();
        }
    }


    class QueryProductUnitTask extends AsyncTask<String, Void, List<ProductUnit>> {

        @Override
        protected List<ProductUnit> doInBackground(String... params) {
            // params[0] is the product uuid supplied by queryProductUnitByProductUUid.
            String productUUid = params[0];
            List<ProductUnit> result = new ArrayList<>();

            if (mContext != null) {
                Uri uri = Products.getSecondaryUnitUri(mContext.getPackageName());
                // All secondary units are read and then filtered in memory by goodsUUID, compared
                // case-insensitively.
                Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
                List<ProductUnit> productUnits = CursorModelParser.parseProductUnits(cursor);
                if (cursor != null) cursor.close();
                for (ProductUnit productUnit : productUnits) {
                    if (productUnit.goodsUUID.equalsIgnoreCase(productUUid)) {
                        result.add(productUnit);
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<ProductUnit> productUnits) {

            // Stored on the main thread before the view is notified; a later query for another
            // product replaces it, and SaveProductUnitTask reads whichever list is stored last.
            mProductUnitDataList = productUnits;
            super.onPostExecute(productUnits);

            if (mView != null) {
                mView.showProductUnits(productUnits);
            }
        }
    }


    class UpdateCuisineTask extends AsyncTask<Void , Void, Boolean> {

        private List<Cuisine> cuisineList;

        UpdateCuisineTask(List<Cuisine> cuisineList) {
            this.cuisineList = cuisineList;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Each cuisine is a separate update on the products dir URI with no selection; each
            // must report exactly one row, the first other count returns false, and earlier
            // updates stay written. An empty list gives true.
            Uri uri = Products.getProductsDirUri(mContext.getPackageName());
            ContentResolver contentResolver = mContext.getContentResolver();
            for (Cuisine cuisine : cuisineList) {
                ContentValues contentValues = ModelValues.toCuisineValues(cuisine);
                int result = contentResolver.update(uri, contentValues, null, null);
                if (result != 1) {
                    return false;
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (mView != null) {
                // The Boolean outcome is reported through setFavorite.
                mView.setFavorite(result);
            }
        }
    }


    private class SaveProductUnitTask extends AsyncTask<Void, Void, Boolean> {

        private Product mProduct;
        /**
         * Held weakly so a pending task does not keep the context alive.
         */
        private WeakReference<Context> mContextWeakReference;
        private ProductItem[] mNewProductItems;
        private String mGenerateUUid;

        SaveProductUnitTask(Context context, Product product, ProductItem[] productItems, String generateUUid) {
            mContextWeakReference = new WeakReference<>(context);
            mProduct = product;
            mNewProductItems = productItems;
            mGenerateUUid = generateUUid;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Context context = mContextWeakReference.get();
            if (context == null) {
                // A collected context reports success without writing anything.
                return true;
            }

            ContentResolver contentResolver = context.getContentResolver();
            // Without a finished unit query, no unit matches, so every item is inserted and none
            // deleted.
            List<ProductUnit> unitDataList = mProductUnitDataList != null ? mProductUnitDataList : new ArrayList<ProductUnit>();

            for (ProductItem productItem : mNewProductItems) {
                String newProductUnitUuid = productItem.unitUUID;

                ProductUnit productUnit = null;
                // Uses mProductUnitDataList as filled by a finished QueryProductUnitTask for
                // this product, or no units if none has finished; it is only assigned in that
                // task's onPostExecute.
                for (ProductUnit itemUnit : unitDataList) {
                    String itemUuid = itemUnit.unitUUID;

                    // An empty unit uuid never matches. The matched cached unit takes the item's
                    // ratio in place, so mProductUnitDataList reflects the new ratio too.
                    if (!TextUtils.isEmpty(newProductUnitUuid) && newProductUnitUuid.equalsIgnoreCase(itemUuid)) {
                        productUnit = itemUnit;
                        productUnit.ratio = productItem.ratio;
                        break;
                    }
                }

                if (productUnit != null) {
                    ContentValues cv = ModelValues.toProductUnitValues(productUnit);
                    Uri uri = Products.getSecondaryUnitUri(context.getPackageName());
                    // Only a negative count counts as failure; updating zero rows still passes.
                    int result = contentResolver.update(uri, cv, null, null);
                    if (result < 0) {
                        return false;
                    }
                } else {
                    ProductUnit dataUnit = new ProductUnit();
                    // A product without a uuid links its new units to generateUUid from the caller
                    // instead.
                    if (TextUtils.isEmpty(mProduct.uuid)) {
                        dataUnit.goodsUUID = mGenerateUUid;
                    } else {
                        dataUnit.goodsUUID = mProduct.uuid;
                    }
                    dataUnit.unitUUID = productItem.unitUUID;
                    dataUnit.ratio = productItem.ratio;
                    dataUnit.unitName = productItem.unitName;

                    ContentValues cv = ModelValues.toProductUnitValues(dataUnit);
                    Uri uri = Products.getSecondaryUnitUri(context.getPackageName());
                    // A null insert result stops the task with false; writes already made stay.
                    Uri result = contentResolver.insert(uri, cv);
                    if (result == null) {
                        return false;
                    }
                }
            }


            // Second pass: each cached unit whose unitUUID appears in no new item is deleted,
            // comparing case-insensitively.
            for (ProductUnit productUnit : unitDataList) {
                boolean isDeleted = true;

                String dataProductUnitUuid = productUnit.unitUUID;

                for (ProductItem productItem : mNewProductItems) {
                    if (dataProductUnitUuid.equalsIgnoreCase(productItem.unitUUID)) {
                        isDeleted = false;
                        break;
                    }
                }

                if (!isDeleted) {
                    continue;
                }

                if (contentResolver.delete(Products.getSecondaryUnitUri(context.getPackageName()),
                        "uuid = ? , unitUUID = ? ", new String[]{productUnit.goodsUUID, productUnit.unitUUID}) < 0) {

                    return false;
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (mView != null) {
                // The save outcome is passed to setEditable.
                mView.setEditable(result);
            }
        }
    }
}
