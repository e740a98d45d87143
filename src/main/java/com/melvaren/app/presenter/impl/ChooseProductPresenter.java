/*
 * Loads products (or set meals with products), categories, account-book settings and stock through
 * cursor loaders, and groups the products into a category-ordered map that the selection view
 * shows, with stock figures attached to each item. Product selections, barcode scans and edits are
 * turned into manifest transactions through the ManifestOperateService, after an optional stock
 * check for sales, and the view is then refreshed with counts and amounts. init must run before
 * any selection or loader callback, since most of those paths use the service without a null
 * check. The load methods start loaders 103, 105 and sometimes 104. Their callbacks set completion
 * flags, and updateAllProductToMapAndShow rebuilds the map only once all three flags are set, then
 * fills stock from the inventory cache or loader 102. The map and the cache are shared by the
 * loader callbacks, the view-facing methods and three AsyncTasks, whose map changes are posted
 * back through mHandler.
 */
package com.melvaren.app.presenter.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.melvaren.app.bean.ChooseProductItem;
import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.bean.TransactionBean;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.callback.ProductSelectView;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IChooseProductPresenter;
import com.melvaren.lib.common.io.PhoneValidator;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUInventory;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.cursor.SqlArgs;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 商品列表逻辑
 */
public class ChooseProductPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, IChooseProductPresenter {

    /**
     * Bundle keys read in onCreateLoader, where each becomes a "true"/"false" selection argument
     * for loader 103 or loader 122.
     */
    private static final String EXTRA_QUERY_PACKAGE_PRODUCT = "queryPackageProduct";
    private static final String EXTRA_QUERY_SALE_MATERIAL = "querySaleMaterial";
    private static final String EXTRA_QUERY_PRODUCT_ITEM = "queryProductItem";

    /**
     * Holds the manifest being edited, together with its type, warehouse and transactions; set by
     * init and read by nearly every method below.
     */
    private ManifestOperateService mManifestOpService;

    /**
     * Remembered by chooseDismountingProduct so that a later type 7 selection can pass it to
     * showProductSwap next to the assist product.
     */
    private Product mMainDismountingProduct;

    /**
     * Null when the constructor view does not implement ProductSelectView, and cleared in
     * onDestroyView, so most view calls test it first.
     */
    private ProductSelectView mView;

    /**
     * mCategoryList fixes the display order of groups; the linked map keys groups as
     * "type|categoryUUID" and its iteration order is the order the view receives; mInventoryCache
     * maps product UUID to unit UUID to stock detail.
     */
    private List<Category> mCategoryList;
    private LinkedHashMap<String, ArrayList<ChooseProductItem>> mCategoryToProductListMap = new LinkedHashMap<>();
    private Map<String, HashMap<String, InventoryDetail>> mInventoryCache = new HashMap<>();
    private List<Product> mProductList = new ArrayList<>();

    /**
     * Bound to the looper of the thread that builds the presenter; view updates and map changes
     * from background tasks are posted through it, and onDestroyView drops anything still queued.
     */
    private Handler mHandler = new Handler();

    /**
     * Kept only so onDestroyView can cancel a task that has not finished.
     */
    private QueryInventoryDetailTask mQueryInventoryDetailTask;
    private QuerySkuTask mQuerySkuTask;

    /**
     * Stays true until book info says otherwise, so sale stock checks are skipped until loader 104
     * delivers a setting that disables negative stock.
     */
    private boolean mBookInfoIsLoadFinished;
    private boolean mEnableNegativeInventory = true;

    /* 是否完成类目和商品的loader回调加载 */
    private boolean mProductIsLoadFinished;
    /**
     * Together with the product and book-info flags, this gates the rebuild in
     * updateAllProductToMapAndShow.
     */
    private boolean mCategoryIsLoadFinished;

    /**
     * Decides between the first full showChooseMap and the later showChooseMapUpdate after
     * stock-driven changes.
     */
    private boolean mIsFirstLoadComplete = false;

    /**
     * 1 代表加载商品，2 代表加载套餐和商品
     */
    private int mProductType = 1;

    /**
     * The base class receives every view; only a ProductSelectView is kept for the selection
     * callbacks.
     */
    public ChooseProductPresenter(@NonNull BaseView view) {
        super(view);
        if (view instanceof ProductSelectView) {
            this.mView = (ProductSelectView) view;
        }
    }

    //添加有库存记录，但是商品不存在的商品
    private void addAbnormalProduct(List<InventoryDetail> list) {

        // 数据刷新完成后，查看所有库存中多余的商品数据
        List<InventoryDetail> abnormities = new ArrayList<>();

        // Only details with a non-zero total count are examined; each one is either matched to a
        // loaded product or, if no product shares its UUID, collected for a separate query.
        for (InventoryDetail detail : list) {
            // 多余商品数据，即在已经查询到的商品列表中没有的商品
            if (detail.currentTotalCount != 0) {
                // Cleared as soon as any loaded product has the detail's UUID, whether or not its
                // unit still exists.
                boolean isAbnormity = true;

                for (Product product : mProductList) {
                    if (product.uuid.equalsIgnoreCase(detail.getProductUUID())) {
                        isAbnormity = false;

                        // 不存在的单位，重新添加
                        if (detail.isUnitInvalid) {
                            // The group key comes from the detail's own category fields, and a
                            // missing group is created and stored below.
                            String key = getCategoryKey(detail.getProductCategory(), detail.getProductCategoryUUID());
                            ArrayList<ChooseProductItem> chooseProductItems = mCategoryToProductListMap.get(key);
                            if (chooseProductItems == null) {
                                chooseProductItems = new ArrayList<>();
                            }

                            // The clone keeps the product in mProductList unchanged; switching
                            // multi-unit off makes the extra row stand for the detail's single
                            // unit.
                            Product clone = product.clone();
                            clone.isMultiUnitEnable = false;

                            ChooseProductItem chooseProductPair = new ChooseProductItem(clone);
                            chooseProductPair.stock = detail.currentTotalCount;
                            chooseProductPair.product.unit = detail.getProductUnit();
                            chooseProductPair.product.unitUUID = detail.getProductUnitUUID();

                            // Inserts after the last row of the same product, or at the front when
                            // there is none, and skips entirely when a row with the same unit
                            // exists; e.g. rows [A/u1, A/u2, B] with a detail for A/u3 give index
                            // 2, so the list becomes [A/u1, A/u2, A/u3, B].
                            int indexToAdd = 0;
                            for (int i = 0; i < chooseProductItems.size(); i++) {
                                if (chooseProductItems.get(i).product.uuid.equals(detail.getProductUUID())) {
                                    indexToAdd = i + 1;
                                    if (chooseProductItems.get(i).product.unitUUID.equals(detail.getProductUnitUUID())) {
                                        indexToAdd = -1;
                                        break;
                                    }
                                }
                            }

                            if (indexToAdd >= 0) {
                                chooseProductItems.add(indexToAdd, chooseProductPair);
                            }

                            // Needed because the list may have been created just above and is not
                            // yet in the map.
                            mCategoryToProductListMap.put(key, chooseProductItems);

                        }
                    }
                }

                // Stock exists for a product that the product loader did not return, so it is
                // looked up on its own in QueryOneProductTask.
                if (isAbnormity) {
                    abnormities.add(detail);
                }
            }
        }

        // With leftovers, display is left to QueryOneProductTask.onPostExecute; otherwise it is
        // posted here, first as a full show and later as an update.
        if (!abnormities.isEmpty()) {
            new QueryOneProductTask(abnormities).execute();

        } else {
            // 没有多余商品数据，则直接显示
            mHandler.post(() -> {
                if (mView != null) {
                    if (!mIsFirstLoadComplete) {
                        showProductList();
                        mIsFirstLoadComplete = true;
                    } else {
                        // 不是第一次显示时更新原列表数据
                        mView.showChooseMapUpdate(mCategoryToProductListMap);
                    }
                }
            });
        }
    }

    // 检查销售，取货商品是否有过多的库存
    private boolean checkItemInventoryEnough(Manifest.ManifestTransaction transaction) {
        // Compares the transaction with the stock of the SKU entry whose SKU set equals the
        // transaction's SKUs; no cache entry or no matching SKU counts as zero stock.
        boolean isEnough = true;

        // 销售商品
        double productCount = transaction.getProductCount();

        // 查询商品库存
        InventoryDetail inventoryDetail = getInventoryFromCache(transaction.getProductUUID(), transaction.getProductUnitUUID());

        double inventoryCount = 0.00;
        if (inventoryDetail == null) {
            // 没有库存
            inventoryCount = 0.00;
        } else {
            // 查询当前sku正确的库存
            SKUInventory[] skuInventories = inventoryDetail.getSkuInventories();
            for (SKUInventory skuInventory : skuInventories) {
                if (compareSkuUUIDs(transaction.skuUUIDs, skuInventory.skuUUIDs)) {
                    inventoryCount = skuInventory.currentTotalCount;
                    break;
                }
            }
        }

        // A zero count always passes; e.g. a count of 3 against SKU stock 2 fails, while 2 against
        // 2 passes.
        if (productCount != 0.00 && productCount > inventoryCount) {
            // 库存不够
            isEnough = false;
        }

        return isEnough;
    }

    // 筛选库存不足的transactionBean集合
    private List<TransactionBean> checkProductInventory(List<TransactionBean> transactionBeans) {
        // 库存不足的商品列表
        List<TransactionBean> transactionBeansEnough = new ArrayList<>();

        // Despite the list's name, it collects the beans that are short of stock: those with no
        // stock text, and those whose count exceeds the parsed stock, e.g. stock "5" with a count
        // of 6.
        for (TransactionBean transactionBean : transactionBeans) {

            // 剩余库存
            if (!TextUtils.isEmpty(transactionBean.getCount())) {
                double inventoryCount = Double.valueOf(transactionBean.getCount());
                // 销售商品
                double productCount = transactionBean.getManifestTransaction().getProductCount();
                if (productCount != 0.00 && productCount > inventoryCount) {
                    // 库存不够
                    transactionBeansEnough.add(transactionBean);
                }
            } else {
                // 没有库存显示
                transactionBeansEnough.add(transactionBean);
            }
        }

        return transactionBeansEnough;
    }

    /**
     * Same test as checkItemInventoryEnough but against the product-unit total instead of one SKU
     * entry, so it suits products without SKUs.
     */
    private boolean checkProductInventoryEnough(Manifest.ManifestTransaction transaction) {
        boolean isEnough = true;
        // 销售商品
        double productCount = transaction.getProductCount();

        // 查询商品库存
        InventoryDetail inventoryDetail = getInventoryFromCache(transaction.getProductUUID(), transaction.getProductUnitUUID());

        double inventoryCount = 0.00;
        if (inventoryDetail != null) {
            inventoryCount = inventoryDetail.currentTotalCount;
        }

        if (productCount != 0.00 && productCount > inventoryCount) {
            // 库存不够
            isEnough = false;
        }

        return isEnough;
    }

    // 比较sku集合是否有相同的sku
    private boolean compareSkuUUIDs(String[] skuUUIDsOne, String[] skuUUIDsTwo) {
        // Set equality that ignores order and duplicates: {a,b} and {b,a} have equal sizes of 2
        // and stay at 2 after the union, giving true; {a,b} and {a,c} grow to 3, giving false.
        boolean isSame = false;
        Set<String> skuSetOne = new HashSet<>();
        Set<String> skuSetTwo = new HashSet<>();
        skuSetOne.addAll(Arrays.asList(skuUUIDsOne));
        skuSetTwo.addAll(Arrays.asList(skuUUIDsTwo));

        if (skuSetOne.size() == skuSetTwo.size()) {
            int addedCount = skuSetOne.size();
            skuSetOne.addAll(Arrays.asList(skuUUIDsTwo));
            // 结合添加后，大小不变，说明sku集合相同
            if (addedCount == skuSetOne.size()) {
                isSame = true;
            }
        }

        return isSame;
    }

    // 组合分类类型和分类id
    private static String getCategoryKey(String categoryType, String categoryId) {
        // Produces "type|id"; findMainAssistProductByDismounting recovers the id as the text after
        // the last "|".
        return String.format("%s|%s", categoryType, categoryId);
    }

    // 获取商品对应的库存
    private InventoryDetail getInventoryFromCache(String productUUID, String productUnitUUID) {
        // Returns null when either the product or its unit is missing from the cache, which
        // callers treat as zero stock.
        InventoryDetail inventoryDetail = null;
        if (mInventoryCache.containsKey(productUUID)) {
            HashMap<String, InventoryDetail> inventoryDetailMap = mInventoryCache.get(productUUID);
            if (inventoryDetailMap.containsKey(productUnitUUID)) {
                inventoryDetail = inventoryDetailMap.get(productUnitUUID);
            }
        }
        return inventoryDetail;
    }

    // 获取分类中的商品列表
    private ArrayList<ChooseProductItem> getProductList(String key) {
        return mCategoryToProductListMap.get(key);
    }

    // 根据管理类型初始化信息
    private void initView() {
        // Pushes the manifest header, amounts, count and saved transactions to the view; it does
        // nothing until both the view and the service are present.
        if (mView == null || mManifestOpService == null) {
            return;
        }
        // 设置管理类型
        final int type = mManifestOpService.getOperationType();

        // 初始化购买备注
        String remark = mManifestOpService.getManifestRemark();

        // 显示时间，inSeconds转成Millis
        long time = mManifestOpService.getOperationId() * 1000L;
        // 单据编号
        String number = mManifestOpService.getOrderNumber();

        long warehouseId = mManifestOpService.getWarehouseId();

        mView.showRecord(type, remark, time, number, warehouseId);

        double totalAmount = mManifestOpService.getTotalAmount();
        double paidAmount = mManifestOpService.getPaidAmount();

        mView.showAmounts(totalAmount, paidAmount);

        int count = mManifestOpService.getOperationStatus();

        mView.showCount(count);

        List<Manifest.ManifestTransaction> transactionList = mManifestOpService.getSavedManifestTransactions();

        mView.showTransactions(type, transactionList);
    }

    // 设置产品分类列表
    private void putProductList(String key, ArrayList<ChooseProductItem> productList) {
        mCategoryToProductListMap.put(key, productList);
    }

    /**
     * Scans every group in map order and returns every item whose name, barcode or merchant code
     * contains the text.
     */
    private ArrayList<ChooseProductItem> searchProductInternal(String searchText) {
        ArrayList<ChooseProductItem> searchResultList = new ArrayList<>();

        Collection<ArrayList<ChooseProductItem>> productListCollection = mCategoryToProductListMap.values();

        // For text made only of letters, names are matched against the first letters of the pinyin
        // form of the product name instead of the name itself.
        boolean isSearchPinyin = PhoneValidator.isLetters(searchText);

        for (ArrayList<ChooseProductItem> productList : productListCollection) {
            for (ChooseProductItem chooseProductPair : productList) {
                Product product = chooseProductPair.product;
                String name = isSearchPinyin ? chooseProductPair.getProductNamePinyinFirstWord() : product.getName();

                // 搜索内容包含在商品名中
                if (name.contains(searchText)
                        // 搜索内容包含在商品条码中
                        || product.getProductBarCode().contains(searchText)
                        // 搜索内容包含在商品简码中
                        || product.getProductMerchantCode().contains(searchText)) {
                    searchResultList.add(chooseProductPair);
                }
            }
        }

        return searchResultList;
    }

    /**
     * 显示商品列表, 在windowToken可用时调用
     */
    private void showProductList() {
        // Sends the shared map itself, so later in-place changes reach the same object the view
        // holds.
        if (mView == null) {
            return;
        }
        mView.showChooseMap(mCategoryToProductListMap);
    }

    // 将所有商品重新放入map中进行显示
    private void updateAllProductToMapAndShow() {

        // Runs only after products, categories and book info have all arrived; loadCuisine sets
        // the book-info flag itself, so that path waits only for products and categories.
        if (!(mProductIsLoadFinished && mCategoryIsLoadFinished && mBookInfoIsLoadFinished)) {
            return;
        }

        if (mCategoryList != null && mProductList != null) {

            // Cleared so that a rebuild does not append products to rows from an earlier load.
            mCategoryToProductListMap.clear();

            // For types 7 and 9, which the comments describe as split and assembly, single-unit
            // products are removed from mProductList itself, so they stay out until loader 103
            // delivers again.
            int manifestType = mManifestOpService.getOperationType();

            // 拆分，组装商品进行中的列表逻辑
            if (9 == manifestType || 7 == manifestType) {
                // 移除仅单一商品单位商品数据
                Iterator<Product> iterator = mProductList.iterator();
                while (iterator.hasNext()) {
                    Product product = iterator.next();
                    if (!product.isMultiUnitEnable) {
                        iterator.remove();
                    }
                }
            }

            //  更新到分类map中为显示做准备
            for (Product product : mProductList) {
                // 如果商品为隐藏，则不显示
                if (!product.isGoodsHidden()) {
                    // Items are grouped under "type|categoryUUID", groups are created in the order
                    // products arrive, and hidden products get no row.
                    String productType = product.getType();
                    String categoryId = product.getCategoryUUID();
                    String categoryKey = getCategoryKey(productType, categoryId);

                    ArrayList<ChooseProductItem> productList = getProductList(categoryKey);

                    if (productList == null) {
                        productList = new ArrayList<>();

                        putProductList(categoryKey, productList);
                    }

                    ChooseProductItem chooseProductItem = new ChooseProductItem(product);

                    // Only in set-meal mode (type 2) is the SKU bean built up front from the
                    // product's items.
                    if (mProductType == 2) {
                        // 组装sku
                        chooseProductItem.generateSkuBeanFromProductItem();
                    }

                    productList.add(chooseProductItem);
                }
            }

            // 顺序排列商品分类组
            for (int i = 0; i < mCategoryList.size(); i++) {
                String categoryType = mCategoryList.get(i).getName();
                String categoryUUID = mCategoryList.get(i).getUuid();

                String key = getCategoryKey(categoryType, categoryUUID);
                if (mCategoryToProductListMap.containsKey(key)) {
                    putProductList(key,
                            mCategoryToProductListMap.remove(key));
                }
            }

            // Stock is attached in product mode, or in set-meal mode when negative stock is not
            // allowed; an empty cache triggers loader 102, otherwise the cache is applied at once.
            if (mProductType == 1 || (mProductType == 2 && !mEnableNegativeInventory)) {
                // 更新库存到map
                if (mInventoryCache.size() == 0) {
                    mLoaderManager.initLoader(102, null, this);
                } else {
                    updateInventoryDetailToMap();
                }
            }
        }

        // The product flag is reset after every rebuild, so that a later reload of the categories
        // waits for the products again. The category and book-info flags are kept: a reload of the
        // products alone (a product added) rebuilds the list with the categories already loaded.
        mProductIsLoadFinished = false;

        // For stocktaking (type 8) the first display waits for the stock load, which goes through
        // addAbnormalProduct.
        if (8 == mManifestOpService.getOperationType()) {
            // 盘点类型在库存加载完成后再显示
        } else {
            // Posted, so the view is drawn after the current loader callback returns.
            mHandler.post(this::showProductList);
        }

    }

    // 更新每个商品的库存并保存全部商品列表的数据集引用
    private void updateInventoryDetailToMap() {
        // 更新库存
        for (String key : mCategoryToProductListMap.keySet()) {

            // Each item's stock and unit map are reset first, so items of products with no cache
            // entry show 0 and an empty map.
            List<ChooseProductItem> productListData = mCategoryToProductListMap.get(key);

            for (ChooseProductItem chooseProductPair : productListData) {
                // 刷新显示总库存
                chooseProductPair.stock = 0;
                // 重置商品-单位库存map
                chooseProductPair.inventoryMap.clear();

                String productUUID = chooseProductPair.product.uuid;
                String unitUUDI = chooseProductPair.product.unitUUID;

                if (mInventoryCache.containsKey(productUUID)) {
                    HashMap<String, InventoryDetail> inventories = mInventoryCache.get(productUUID);
                    // 存在默认库存
                    if (inventories.containsKey(unitUUDI)) {
                        // The shown stock is the entry for the item's own unit; other units remain
                        // reachable only through inventoryMap.
                        chooseProductPair.stock = inventories.get(unitUUDI).currentTotalCount;
                    }
                    // 添加单位型的商品库存
                    chooseProductPair.inventoryMap = inventories;
                }
            }
        }
    }

    // 为pad平板更新单据时间为当前时间戳
    private void updateManifestTimeForPad() {
        // Runs only on cash-register devices and only while the manifest is still empty. The
        // current epoch seconds are written through setManifestTime.
        if (DeviceTypeChecker.isCashRegister()
                && mManifestOpService.getSavedManifestTransactions().isEmpty()) {
            // 仅pad平板，且未选择商品时可修改
            long time = System.currentTimeMillis() / 1000;
            mManifestOpService.setManifestTime(time);
        }
    }

    // 单据编辑完成，更新选择商品成功后
    private void updateView() {

        // Rebuilds each item's per-manifest state according to the manifest type, then refreshes
        // transactions, amounts and the count.
        if (mView == null || mManifestOpService == null) {
            return;
        }

        int type = mManifestOpService.getOperationType();
        List<Manifest.ManifestTransaction> transactionList = mManifestOpService.getSavedManifestTransactions();

        List<CountingTransaction> countingTransactions = mManifestOpService.getSavedCountingTransactions();

        // 更新显示商品已选数量
        for (String key : mCategoryToProductListMap.keySet()) {
            List<ChooseProductItem> productList = mCategoryToProductListMap.get(key);
            for (ChooseProductItem pair : productList) {
                String uuid = pair.product.uuid;

                // Types 6 and 7 sum the counts per unit, e.g. two transactions for unit u1 with
                // counts 2 and 3 give u1 → 5.
                if (type == 6 || 7 == type) {
                    // 获取已添加的商品数量列表
                    HashMap<String, Double> countMap = pair.chooseCountMap;
                    countMap.clear();

                    for (Manifest.ManifestTransaction transaction : transactionList) {
                        // 遍历已添加的商品列表
                        String productId = transaction.getProductUUID();
                        String productUnitUUID = transaction.getProductUnitUUID();

                        if (productId.equals(uuid)) {
                            double newCount = transaction.getProductCount();
                            double oldCount = 0.0;
                            // 存在则加上原有的数量，注意单位
                            if (countMap.containsKey(productUnitUUID)) {
                                oldCount = countMap.get(productUnitUUID);
                            }
                            newCount += oldCount;

                            countMap.put(productUnitUUID, newCount);
                        }
                    }
                } else if (8 == type) {
                    // Stocktaking groups the counting transactions by unit: matching transactions
                    // that follow one another with the same unit share one list, and a change of
                    // unit starts a new list.
                    HashMap<String, List<CountingTransaction>> countTransMap = pair.countTransMap;
                    countTransMap.clear();

                    List<CountingTransaction> tempCountTransList = null;

                    for (CountingTransaction transaction : countingTransactions) {
                        String productUUID = transaction.productUUID;
                        String unitUUID = transaction.unitUUID;
                        if (productUUID.equalsIgnoreCase(uuid)) {

                            if (tempCountTransList == null || !tempCountTransList.get(0).unitUUID.equals(unitUUID)) {
                                // 新建同类别sku商品列表
                                tempCountTransList = new ArrayList<>();
                            }
                            tempCountTransList.add(transaction);

                            countTransMap.put(unitUUID, tempCountTransList);
                        }
                    }

                } else if (9 == type) {
                    // Type 9 keeps every manifest transaction of this product, compared without
                    // regard to case.
                    List<Manifest.ManifestTransaction> transactionList1 = pair.transactionList;
                    transactionList1.clear();

                    for (Manifest.ManifestTransaction transaction : transactionList) {
                        String productId = transaction.getProductUUID();

                        if (pair.product.uuid.equalsIgnoreCase(productId)) {
                            transactionList1.add(transaction);
                        }
                    }

                }
            }
        }

        // 单据刷新信息，数量显示
        mView.showTransactions(type, transactionList);

        double totalAmount = mManifestOpService.getTotalAmount();

        double paidAmount = mManifestOpService.getPaidAmount();

        mView.showAmounts(totalAmount, paidAmount);
        int count;
        // For stocktaking the count shown is the number of counting transactions; other types use
        // the service's operation status.
        if (8 == type) {
            count = countingTransactions.size();
        } else {
            count = mManifestOpService.getOperationStatus();
        }
        mView.showCount(count);
    }

    @Override
    public void abandonThisPurchaseShipment() {
        // Discarding is left to the service, and the view is not refreshed here.
        if (mManifestOpService != null) {
            // 废弃当前单据
            mManifestOpService.discardOperation();
        }
    }

    @Override
    public void addManifestTransaction(List<Manifest.ManifestTransaction> transactionList) {
        // Forced by default, so this overload never runs the sale stock check.
        addManifestTransaction(transactionList, true);
    }

    @Override
    public void addManifestTransaction(List<Manifest.ManifestTransaction> transactionList, boolean isForceStatus) {

        if (transactionList == null || transactionList.size() == 0) {
            return;
        }

        // Only the first transaction is checked for stock; when it passes, the whole list is
        // added.
        Manifest.ManifestTransaction transaction = transactionList.get(0);

        int manifestType = mManifestOpService.getOperationType();

        // The check runs for sales (type 1) when negative stock is disallowed and the call is not
        // forced; on shortage the view gets a single bean with empty stock text and nothing is
        // added.
        if (manifestType == 1 && !mEnableNegativeInventory
                // 非强制状态下，需要判断是否有库存
                && !isForceStatus) {
            if (!checkItemInventoryEnough((transaction))) {
                if (mView != null) {
                    TransactionBean transactionBean = new TransactionBean(transaction, "");
                    List<TransactionBean> transactionBeans = new ArrayList<>();
                    transactionBeans.add(transactionBean);
                    mView.showList(transactionBeans);
                }
                return;
            }
        }

        updateManifestTimeForPad();
        mManifestOpService.addManifestTransactions(transactionList);

        updateView();
    }

    @Override
    public void chooseDismountingProduct(Product assistProduct, Product mainProduct) {
        // The main product is stored before choosing the assist product with no SKU map, so the
        // no-SKU branch builds the list and type 7 then shows both products.
        mMainDismountingProduct = mainProduct;

        chooseProduct(assistProduct, (HashMap<String, List<SKUValue>>) null);
    }

    @Override
    public void chooseProduct(Product product, double count, double discount, double price) {

        // The service builds transactions for the product without SKUs; only the first one
        // receives the given count, discount and price and is added.
        List<Manifest.ManifestTransaction> transactions = mManifestOpService.getManifestTransactions(product, (HashMap<String, List<SKUValue>>) null);

        if (transactions != null && transactions.size() != 0) {
            Manifest.ManifestTransaction transaction = transactions.get(0);

            transaction.setProductCount(count);
            transaction.setProductDiscount(discount);
            transaction.setProductPrice(price);

            // 提交单据判断库存区别action方法
            if (mManifestOpService.getOperationType() == 1 &&
                    !mEnableNegativeInventory &&
                    !(product instanceof Cuisine)) {
                if (!checkProductInventoryEnough(transaction)) {
                    if (mView != null) {
                        TransactionBean transactionBean = new TransactionBean(transaction, "");
                        List<TransactionBean> transactionBeans = new ArrayList<>();
                        transactionBeans.add(transactionBean);
                        mView.showList(transactionBeans);
                    }
                    return;
                }
            }

            updateManifestTimeForPad();

            mManifestOpService.addManifestTransaction(transaction);
        }
    }

    @Override
    public void chooseProduct(Product product, HashMap<String, List<SKUValue>> skuMap) {
        chooseProduct(product, skuMap, "");
    }

    @Override
    public void chooseProduct(Product product, HashMap<String, List<SKUValue>> skuMap, String itemBarCode) {
        // Builds the transactions the service proposes for this product, SKU choice and item
        // barcode, wraps them for display and picks the view screen by manifest type.
        int type = mManifestOpService.getOperationType();

        List<Manifest.ManifestTransaction> transactions = mManifestOpService.getManifestTransactionsForSku(product, skuMap, itemBarCode);

        InventoryDetail inventoryDetailForShow = null;

        List<TransactionBean> displayList = new ArrayList<>();
        // 有sku的商品按sku组合进行显示
        if (skuMap == null || skuMap.isEmpty()) {
            // 无sku的商品处理
            for (Manifest.ManifestTransaction transaction : transactions) {
                // Without SKUs, each bean carries the product-unit stock formatted with the unit's
                // digit count, and zero when nothing is cached.
                double count = 0;
                inventoryDetailForShow = getInventoryFromCache(product.getUuid(), product.getUnitUUID());
                if (inventoryDetailForShow != null) {
                    count = inventoryDetailForShow.currentTotalCount;
                }
                // 库存数字操作，供显示使用
                String productStock = NumberUtils.format(count, product.unitDigit);

                TransactionBean transactionBean = new TransactionBean(transaction, productStock);

                displayList.add(transactionBean);
            }

        } else {
            // An empty InventoryDetail stands in when nothing is cached, so the SKU lookups below
            // always get an object.
            inventoryDetailForShow = getInventoryFromCache(product.getUuid(), product.getUnitUUID());
            if (inventoryDetailForShow == null) {
                inventoryDetailForShow = new InventoryDetail();
            }
            // 获取单据内sku属性的完整信息
            Map<String, String> skuNameMap = mManifestOpService.getTransactionSkuMap(inventoryDetailForShow, transactions);

            // 获取可以显示的sku集合
            Map<String, Double> skuPriceMap = mManifestOpService.getProductPriceMap(product);
            String unitUUID = product.unitUUID;
            HashMap<String, Double> lastPriceOfSKU = product.lastPurchasePriceMap;

            for (Manifest.ManifestTransaction transaction : transactions) {
                String skuKey = mManifestOpService.getTransactionSkuName(transaction);
                String skuShowName = skuNameMap.get(skuKey);
                // A SKU price already changed in this manifest replaces the price the transaction
                // came with.
                if (skuPriceMap.containsKey(skuKey)) {
                    // 已在新单据中修改了售价的进行覆盖
                    transaction.setProductPrice(skuPriceMap.get(skuKey));
                }
                // For type 0 the last purchase price is looked up under unitUUID + productSKUUUID,
                // e.g. "u1" + "s9" → "u1s9"; with no matching SKU entry the key is the unit UUID
                // alone.
                if (type == 0) {
                    // 取货挑选最后一次售价
                    String skuUUID = "";

                    // 修改配置--排序
                    String[] skuForTransactionSort = transaction.getSkuUUIDs();
                    if (skuForTransactionSort != null) {
                        // Both arrays are sorted in place so that Arrays.equals ignores order; the
                        // transaction's and the inventory's arrays therefore stay sorted
                        // afterwards.
                        Arrays.sort(skuForTransactionSort);
                    }

                    // 查找对应sku的uuid
                    for (SKUInventory skuInventory : inventoryDetailForShow.getSkuInventories()) {
                        String[] skuUUIDs = skuInventory.skuUUIDs;

                        if (skuUUIDs != null) {
                            Arrays.sort(skuUUIDs);
                        }

                        // 修改配置--是否相等
                        boolean isCompareEquals = Arrays.equals(skuForTransactionSort, skuUUIDs);

                        if (isCompareEquals) {
                            // 获取key值
                            skuUUID = skuInventory.getProductSKUUUID();
                            break;
                        }
                    }

                    Double lastPrice = lastPriceOfSKU.get(unitUUID + skuUUID);
                    if (lastPrice != null) {
                        transaction.setProductPrice(lastPrice);
                    }
                }

                TransactionBean transactionBean = new TransactionBean(transaction, skuShowName);
                displayList.add(transactionBean);
            }

        }

        // Stocktaking, swap (7) and update (9) each get their own screen with the stock detail;
        // every other type gets the bean list.
        if (8 == type) {
            mView.showSkuDetail(product, skuMap, inventoryDetailForShow);
        } else if (7 == type) {
            mView.showProductSwap(product, inventoryDetailForShow, mMainDismountingProduct);
        } else if (9 == type) {
            mView.showProductUpdate(product, inventoryDetailForShow);
        } else {
            mView.showPage(displayList, type);
        }
    }

    @Override
    public void chooseProduct(String barCode) {
        // Looks for the barcode first among the item barcodes of each product, then the product
        // barcode, walking groups in map order; the first match ends the search.
        List<ChooseProductItem> list = new ArrayList<>();

        // Set when the match needs no SKU choice, so one unit can be added to the manifest
        // straight away.
        boolean transactionEnable = false;// 条码是否可以直接添加商品到单据的开关

        for (ArrayList<ChooseProductItem> pairs : mCategoryToProductListMap.values()) {

            // 类目商品列表循环
            for (ChooseProductItem pair : pairs) {
                // 每轮循环参数
                SkuBean skuBean = pair.productSkuBean;
                boolean isSKUHidden = pair.product.isSKUHidden;
                boolean isMultiUnitEnable = pair.product.isMultiUnitEnable;
                ProductItem[] productItems = pair.product.productItems;
                String defaultUnitUUID = pair.product.unitUUID;

                // 商品类型且存在组合商品时进行额外判断处理
                if (productItems.length > 0) {
                    // 组合商品主进行商品品项循环
                    for (ProductItem productItem : productItems) {

                        if (!TextUtils.isEmpty(productItem.itemBarCode) && productItem.itemBarCode.equalsIgnoreCase(barCode)) {
                            // 商品品项符合添加
                            Product product = pair.product.clone();

                            HashMap<String, Double> lastPriceOfSKU = pair.product.lastPurchasePriceMap;

                            // The clone takes the item's price, and for multi-unit products also
                            // the item's unit, so the row in the map is left unchanged.
                            product.sellPrice = productItem.itemPrice;

                            // 商品是多单位时
                            if (isMultiUnitEnable) {
                                product.unitUUID = productItem.unitUUID;
                                product.unit = productItem.unitName;
                                product.unitDigit = productItem.unitDigits;

                                // Multi-unit last prices are keyed by unit UUID; a missing key
                                // gives 0.
                                if (lastPriceOfSKU.containsKey(productItem.unitUUID)) {
                                    product.lastPurchasePrice = lastPriceOfSKU.get(productItem.unitUUID);
                                } else {
                                    product.lastPurchasePrice = 0;
                                }
                            }


                            // 商品的sku未隐藏时
                            if (!isSKUHidden) {
                                // When SKUs are shown, the key is the default unit UUID plus the
                                // item's SKU UUID, and this price replaces the unit-based one set
                                // just above.
                                String skuUUID = defaultUnitUUID + productItem.goodsSkuUUID;
                                // 设置该价格
                                if (lastPriceOfSKU.containsKey(skuUUID)) {
                                    product.lastPurchasePrice = lastPriceOfSKU.get(skuUUID);
                                } else {
                                    product.lastPurchasePrice = 0;
                                }
                            }

                            SkuBean productSkuBean = new SkuBean();

                            // 商品的sku未隐藏且skuBean不空情况下执行
                            if (!isSKUHidden && !SkuBean.isEmpty(skuBean)) {
                                // Each SKU value becomes a one-element list under its SKU type;
                                // values whose type or value cannot be resolved are skipped, and a
                                // later value of the same type replaces the earlier one.
                                for (String skuUuid : productItem.skuUUIDs) {
                                    List<SKUValue> skuValueList = new ArrayList<>();

                                    String skuTypeUuid = skuBean.getSkuTypeUuidByValueUUID(skuUuid);

                                    SKUValue skuValue = skuBean.getSkuValueByValueUUID(skuUuid);

                                    if (TextUtils.isEmpty(skuTypeUuid) || skuValue == null) {
                                        continue;
                                    }

                                    // The list is stored before it is filled; the map holds the
                                    // same list object, so the value added next is still seen.
                                    productSkuBean.put(skuTypeUuid, skuValueList);

                                    skuValueList.add(skuValue);
                                }
                            }

                            ChooseProductItem chooseProductItem = new ChooseProductItem(product);
                            chooseProductItem.productSkuBean = productSkuBean;

                            InventoryDetail inventoryDetail = getInventoryFromCache(product.uuid, product.unitUUID);
                            if (inventoryDetail != null) {
                                chooseProductItem.stock = inventoryDetail.currentTotalCount;
                            }

                            // 处理完成后添加项目并进行通用主循环变量的重置
                            list.add(chooseProductItem);

                            // 一旦条码匹配成功终止所有循环
                            transactionEnable = true;
                            break;
                        }
                    }
                }

                // Stops scanning this product's barcode once one of its items matched.
                if (list.size() > 0) {
                    break;
                }

                // 扫描匹配商品条码
                if (!TextUtils.isEmpty(pair.product.getProductBarCode())
                        && pair.product.getProductBarCode().equalsIgnoreCase(barCode)) {
                    // 商品sku隐藏或为空时提交单据尝试，否则选择sku
                    if (isSKUHidden
                            || SkuBean.isEmpty(skuBean)) {
                        transactionEnable = true;
                    }

                    // 添加项目
                    list.add(pair);
                    break;
                }
            }

            if (list.size() > 0) {
                break;
            }

        }

        // Only exactly one match is used; the view always shows the selected item, and zero
        // matches clear the selection panel.
        if (list.size() == 1) {
            // 选出单个项目
            if (mView != null) {
                ChooseProductItem chooseProductItem = list.get(0);
                mView.showSelectedItem(chooseProductItem);

                // 条码尝试添加商品到单据判定
                if (transactionEnable) {
                    int type = mManifestOpService.getOperationType();
                    // 盘点、拆分、组装不可通过条码直接添加
                    if (8 != type && 7 != type && 9 != type) {
                        HashMap<String, List<SKUValue>> skuValueMap = null;
                        if (chooseProductItem.productSkuBean != null) {
                            skuValueMap = chooseProductItem.productSkuBean.getSkuMap();
                        }

                        List<Manifest.ManifestTransaction> transactionList =
                                mManifestOpService.getManifestTransactions(chooseProductItem.product, skuValueMap);

                        if (transactionList != null && transactionList.size() != 0) {
                            double count = transactionList.get(0).getProductCount();
                            count++;
                            transactionList.get(0).setProductCount(count);

                            // 销售需要判断库存是否够
                            if (type == 1 && !mEnableNegativeInventory) {
                                // On a sale shortage the view is told with a null list and nothing
                                // is added.
                                if (!checkProductInventoryEnough((transactionList.get(0)))) {
                                    mView.showList(null);
                                    return;
                                }
                            }

                            updateManifestTimeForPad();
                            // 直接提交单据
                            mManifestOpService.addManifestTransaction(transactionList.get(0));
                        }
                    }

                } else {
                    // 选择sku
                    mView.showChooseItem(chooseProductItem);
                }
            }
        } else {
            // 未选出项目，清空SkuPanel
            if (mView != null) {
                mView.showSelectedItem(null);
            }
        }
    }

    // 根据拆装明细查找同类目下的主商品以及库存中的辅助商品
    @Override
    public void findMainAssistProductByDismounting(Manifest.ManifestTransaction transaction) {
        // Finds the transaction's product by UUID inside the group whose key ends with the
        // transaction's category UUID, taking the text after the last "|" of "type|id" as the
        // category.
        boolean hasChanged = false;

        Product needChangedProduct = null;

        // 获取当前拆装的商品
        String productUUID = transaction.getProductUUID();

        String categoryUUID = transaction.getProductCategoryUUID();

        // 在同类目中查找当前商品
        for (Map.Entry<String, ArrayList<ChooseProductItem>> entry : mCategoryToProductListMap.entrySet()) {
            String categoryID = entry.getKey().substring(
                    entry.getKey().lastIndexOf("|") + 1);

            // 类目相同
            if (categoryID.equalsIgnoreCase(categoryUUID)) {
                for (ChooseProductItem pair : entry.getValue()) {
                    Product product = pair.product;
                    if (product.uuid.equalsIgnoreCase(productUUID)) {
                        needChangedProduct = product.clone();
                        hasChanged = true;
                        break;
                    }
                }
            }

            // 结束循环
            if (hasChanged) {
                break;
            }
        }

        // 默认商品项目
        Product assistProduct = null;

        // The assist product is built only from cached stock, using the average cost as its price;
        // without cached stock the view receives null for it.
        InventoryDetail inventoryDetail = getInventoryFromCache(transaction.getProductUUID(), transaction.getProductUnitUUID());

        // 存在库存时根据库存构建商品
        if (inventoryDetail != null) {
            assistProduct = new Product();
            assistProduct.uuid = inventoryDetail.getProductUUID();
            assistProduct.unit = inventoryDetail.getProductUnit();
            assistProduct.unitUUID = inventoryDetail.getProductUnitUUID();
            assistProduct.sellPrice = inventoryDetail.getAverageCostPrice();
            assistProduct.categoryUUID = inventoryDetail.getProductCategoryUUID();
            assistProduct.unitDigit = inventoryDetail.getUnitDigitCount();
            assistProduct.name = inventoryDetail.getProductName();
        }

        if (mView != null) {
            mView.showProductChange(needChangedProduct, assistProduct, transaction);
        }
    }

    // 查找被选中的商品项在分类map中的坐标以使用recyclerView进行滑动定位
    @Override
    public void findProductPosition(Product product) {
        // The category index counts keys before the product's key in map order; the item index
        // counts rows before the first row with the product's UUID, or equals the list size when
        // there is none.
        String key = getCategoryKey(product.getType(),
                product.getCategoryUUID());

        int categoryIndex = 0;
        int itemIndex = 0;

        for (String k : mCategoryToProductListMap.keySet()) {
            if (k.equals(key)) {
                break;
            }
            categoryIndex++;
        }

        for (ChooseProductItem chooseProductPair : mCategoryToProductListMap.get(key)) {
            if (chooseProductPair.product.getUuid().equals(product.getUuid())) {
                break;
            }
            itemIndex++;
        }

        if (mView != null) {
            mView.showRange(categoryIndex, itemIndex);
        }
    }

    @Override
    public int getManifestType() {
        return mManifestOpService.getOperationType();
    }

    @Override
    public String getRemark() {
        return mManifestOpService.getManifestRemark();
    }

    @Override
    public long getWarehouse() {
        return mManifestOpService.getWarehouseId();
    }

    @Override
    public void init(@NonNull ManifestOperateService manifestOpService) {

        // Must be called before the selection and loader paths, which use the service without
        // checking it.
        this.mManifestOpService = manifestOpService;

        initView();
    }

    @Override
    public boolean isSkuValueSelected(Product product, SKUValue skuValue) {
        // False until init has supplied a service.
        return mManifestOpService != null
                && mManifestOpService.containsSku(product, skuValue);
    }

    @Override
    public void loadCuisine() {
        // Set-meal mode with negative stock allowed; book info is marked loaded without loader
        // 104, and with these settings no stock is loaded, so the rebuild waits only for products
        // and categories.
        mProductType = 2;
        // 允许负库存
        mEnableNegativeInventory = true;
        mBookInfoIsLoadFinished = true;

        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_QUERY_PRODUCT_ITEM, true);
        //加载套餐
        mLoaderManager.initLoader(103, bundle, this);
        //加载商品类目
        mLoaderManager.initLoader(105, null, this);
    }

    @Override
    public void loadCuisineAndSaleProducts(boolean shouldLoadPackage) {
        // Unlike loadCuisine, loader 104 runs here, so disallowing negative stock in the book info
        // makes the rebuild load stock as well.
        mProductType = 2;

        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_QUERY_PACKAGE_PRODUCT, shouldLoadPackage);
        bundle.putBoolean(EXTRA_QUERY_PRODUCT_ITEM, true);

        //加载商品和套餐
        mLoaderManager.initLoader(103, bundle, this);
        //加载商品类目
        mLoaderManager.initLoader(105, null, this);
        // 加载账簿信息--负库存
        mLoaderManager.initLoader(104, null, this);

    }

    @Override
    public void loadInventoryDetail(Product product) {
        // Cached stock is shown directly only when it holds SKU entries; a missing entry or one
        // without SKU stock is queried again in the background.
        if (mView == null) return;

        // 判断有无缓存
        InventoryDetail inventoryDetail = getInventoryFromCache(product.getUuid(), product.getUnitUUID());

        if (inventoryDetail == null || inventoryDetail.getSkuInventories().length == 0) {

            // 加载库存
            mQueryInventoryDetailTask = new QueryInventoryDetailTask(mContext, product);
            mQueryInventoryDetailTask.execute();
        } else {

            mView.showProduct(product, inventoryDetail);
        }
    }

    @Override
    public void loadProductAndInventory() {
        // Same loaders and arguments as loadProductAndItems; the product URI for loader 103
        // follows mProductType, which is 1 unless set.
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_QUERY_PRODUCT_ITEM, true);

        mLoaderManager.initLoader(103, bundle, this);
        // 加载商品类目
        mLoaderManager.initLoader(105, null, this);
        // 加载账簿信息--负库存
        mLoaderManager.initLoader(104, null, this);

    }

    @Override
    public void loadProductAndItems() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_QUERY_PRODUCT_ITEM, true);

        //加载商品
        mLoaderManager.initLoader(103, bundle, this);
        //加载商品类目
        mLoaderManager.initLoader(105, null, this);
        // 加载账簿信息--负库存
        mLoaderManager.initLoader(104, null, this);

    }

    @Override
    public void loadSku(List<ChooseProductItem> productList) {
        loadSku(productList, 0);
    }

    /**
     * 查询sku
     */
    @Override
    public void loadSku(List<ChooseProductItem> displayProducts, int showCode) {

        // The task holds the activity and view weakly, and onDestroyView cancels it with
        // interruption.
        mQuerySkuTask = new QuerySkuTask(displayProducts, showCode, mActivity, mView);

        mQuerySkuTask.execute();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader = null;

        // Loader 102 asks for the current warehouse's stock, with a second argument of "true" only
        // for stocktaking (type 8).
        if (id == 102) {
            // 加载库存信息
            String packageName = mContext.getPackageName();

            // 最新库存
            long warehouseID = mManifestOpService.getWarehouseId();
            boolean isCheck = (mManifestOpService != null) &&
                    mManifestOpService.getOperationType() == 8;

            String selection = "warehouseId = ? , checkUnitValid= ?";
            String[] args1 = new String[]{String.valueOf(warehouseID), String.valueOf(isCheck)};

            cursorLoader = new CursorLoader(mContext,
                    ProviderContracts.Inventory.getInventoryUri(packageName),
                    null, selection, args1, null);

        } else if (id == 103) {
            String packageName = mContext.getPackageName();

            // Both flags are "false" when no bundle is given; the products URI or the
            // sell-products URI is chosen by mProductType, and any other value leaves the loader
            // null.
            boolean shouldQueryPackage = false;
            boolean shouldQueryProductItem = false;

            if (args != null) {
                shouldQueryProductItem = args.getBoolean(EXTRA_QUERY_PRODUCT_ITEM, false);
                shouldQueryPackage = args.getBoolean(EXTRA_QUERY_PACKAGE_PRODUCT, false);
            }

            String selection = SqlArgs.buildAssignmentList(new String[]{
                    "isQueryProductItem",
                    "isQueryPackageProduct"});
            String[] selectionArgs = new String[]
                    {
                            String.valueOf(shouldQueryProductItem),
                            String.valueOf(shouldQueryPackage)
                    };

            // 加载商品信息
            if (mProductType == 1) {
                cursorLoader = new CursorLoader(mContext,
                        ProviderContracts.Products.getProductsUri(packageName), null, selection, selectionArgs, null);
            } else if (mProductType == 2) {
                // 加载商品信息- 新方法
                cursorLoader = new CursorLoader(mContext,
                        ProviderContracts.Products.getAllSellProductsUri(packageName), null, selection, selectionArgs, null);
            }

        } else if (id == 105) {
            String packageName = mContext.getPackageName();
            // 加载分类信息
            cursorLoader = new CursorLoader(mContext,
                    ProviderContracts.Categories.getCategoriesUri(packageName), null, null, null, null);

        } else if (id == 104) {
            String packageName = mContext.getPackageName();
            // 加入账簿信息
            cursorLoader = new CursorLoader(mContext,
                    ProviderContracts.BookInfo.getBookInfoUri(packageName), null, null, null, null);
        } else if (id == 122) {
            String packageName = mContext.getPackageName();

            boolean shouldQueryPackage = false;
            boolean shouldQueryAssistProduct = false;

            if (args != null) {
                shouldQueryAssistProduct = args.getBoolean(EXTRA_QUERY_SALE_MATERIAL, false);
                shouldQueryPackage = args.getBoolean(EXTRA_QUERY_PACKAGE_PRODUCT, false);
            }

            String selection = SqlArgs.buildAssignmentList(new String[]{
                    "isQuerySaleMaterial",
                    "isQueryPackageProduct"});
            String[] selectionArgs = new String[]
                    {
                            String.valueOf(shouldQueryAssistProduct),
                            String.valueOf(shouldQueryPackage)
                    };

            cursorLoader = new CursorLoader(mContext, ProviderContracts.Products.getProductsUri(packageName),
                    null, selection, selectionArgs, null);
        }

        return cursorLoader;
    }

    @Override
    public void onDestroyView() {
        // Queued runnables are dropped first, so none reach the view after it is gone; the
        // inventory task is cancelled without interruption and the SKU task with interruption.
        mHandler.removeCallbacksAndMessages(null);

        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(102);
            mLoaderManager.destroyLoader(103);
            mLoaderManager.destroyLoader(105);
            mLoaderManager.destroyLoader(104);
        }

        mView = null;

        if (mQueryInventoryDetailTask != null && mQueryInventoryDetailTask.getStatus() != AsyncTask.Status.FINISHED) {
            mQueryInventoryDetailTask.cancel(false);
        }

        if (mQuerySkuTask != null && mQuerySkuTask.getStatus() != AsyncTask.Status.FINISHED) {
            mQuerySkuTask.cancel(true);
        }

        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        int loaderId = loader.getId();

        if (loaderId == 102) {
            // 库存加载完成
            List<InventoryDetail> inventoryDetailList = CursorModelParser.parseInventoryDetails(cursor);

            if (mInventoryCache != null) {
                mInventoryCache.clear();
            } else {
                mInventoryCache = new HashMap<>();
            }

            for (InventoryDetail inventoryDetail : inventoryDetailList) {
                if (!mInventoryCache.containsKey(inventoryDetail.getProductUUID())) {
                    mInventoryCache.put(inventoryDetail.getProductUUID(), new HashMap<String, InventoryDetail>());
                }
                mInventoryCache.get(inventoryDetail.getProductUUID()).put(inventoryDetail.getProductUnitUUID(), inventoryDetail);
            }

            // 更新库存到商品-单位对
            updateInventoryDetailToMap();

            // Stocktaking first adds rows for stock with no matching product row and then shows
            // the list; other types refresh the existing display.
            if (8 == mManifestOpService.getOperationType()) {
                // 先添加每一条库存包含的无效商品单位，再显示
                addAbnormalProduct(inventoryDetailList);
            } else {
                // 刷新显示列表
                mHandler.post(() -> {
                    if (mView != null) {
                        mView.showChooseMapUpdate(mCategoryToProductListMap);
                    }
                });
            }

        } else if (loaderId == 103) {
            // 商品和服务加载完成

            if (cursor != null) {

                if (mProductList == null) {
                    mProductList = new ArrayList<>();
                }

                mProductList.clear();

                // In set-meal mode the set meals are listed before the products, which fixes their
                // order inside each group.
                if (mProductType == 2) {
                    // 加入套餐
                    List<Cuisine> cuisines = CursorModelParser.parseCuisines(cursor);
                    mProductList.addAll(cuisines);
                }

                // 加入商品
                List<Product> products = CursorModelParser.parseProducts(cursor);
                mProductList.addAll(products);

                mProductIsLoadFinished = true;

                // 更新到map
                updateAllProductToMapAndShow();
            }

        } else if (loaderId == 105) {
            // Categories are kept even after a rebuild, so a later product reload can rebuild
            // without waiting for them.
            mCategoryList = CursorModelParser.parseCategories(cursor);
            mCategoryIsLoadFinished = true;
            updateAllProductToMapAndShow();
        } else if (loaderId == 104) {
            // A null result leaves the flag unset, so the rebuild keeps waiting for book info.
            BookInfo bookInfo = CursorModelParser.parseBookInfo(cursor);
            // 初始化负库存
            if (bookInfo != null) {
                mEnableNegativeInventory = bookInfo.enableNegativeInventory;
                mBookInfoIsLoadFinished = true;

                updateAllProductToMapAndShow();
            }

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLocalReceive(Intent intent) {
        // Start re-reads the header, finish closes the view, and a manifest change refreshes
        // counts and amounts.
        String action = intent.getAction();
        if ("action.addManifestStart".equals(action)) {
            initView();
        } else if ("action.addManifestFinished".equals(action)) {
            if (mView != null) {
                mView.finish();
            }
        }  else if ("action.manifestChanged".equals(action)) {
            updateView();
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        // The actions handled in onLocalReceive.
        return new String[]{"action.addManifestStart",
                "action.addManifestFinished",
                "action.manifestChanged"};
    }

    @Override
    public void removeManifestTransaction(Manifest.ManifestTransaction transaction) {
        mManifestOpService.removeManifestTransaction(transaction);
    }

    @Override
    public void removeProduct(String productUUID) {
        mManifestOpService.setManifestCode(productUUID);
    }

    @Override
    public void searchProduct(String searchText) {
        if (mView == null) {
            return;
        }

        // Empty text lists all items of every group in map order; otherwise the search results are
        // shown.
        if (TextUtils.isEmpty(searchText)) {
            // 搜索字符为空则显示全部包含分类的商品列表
            List<ChooseProductItem> chooseProductItems = new ArrayList<>();

            List<List<ChooseProductItem>> map = new ArrayList<>(mCategoryToProductListMap.values());

            for (List<ChooseProductItem> items : map) {
                chooseProductItems.addAll(items);
            }

            mView.showAddedItems(chooseProductItems);
        } else {
            ArrayList<ChooseProductItem> searchResultList = searchProductInternal(searchText);
            mView.showAddedItems(searchResultList);
        }
    }

    @Override
    public void setProductType(int productType) {
        mProductType = productType;
    }

    @Override
    public void setWarehouse(long warehouseID) {
        // On a change the current manifest is saved, the source warehouse is switched, and loader
        // 102 is destroyed before being started again, so stock is loaded anew for the new
        // warehouse.
        if (mManifestOpService.getWarehouseId() != warehouseID) { // 仓库发生变化
            // 保存当前单据
            mManifestOpService.saveOperation();
            mManifestOpService.setSourceWarehouse(warehouseID);
            // 加载库存
            mLoaderManager.destroyLoader(102);
            mLoaderManager.initLoader(102, null, this);
        }

    }

    @Override
    public boolean updateManifestTransaction(List<TransactionBean> transactionBeans) {
        boolean success = false;
        // An empty list counts as success; with a sale shortage the short beans are shown and
        // false is returned; otherwise only the first bean's transaction is added.
        if (transactionBeans.isEmpty()) {
            return true;
        } else {

            if (mManifestOpService.getOperationType() == 1 && !mEnableNegativeInventory) {
                List<TransactionBean> productForSaleEnough = checkProductInventory(transactionBeans);

                if (productForSaleEnough.size() != 0) {
                    if (mView != null) {
                        mView.showList(productForSaleEnough);
                    }
                    return success;
                }
            }

            Manifest.ManifestTransaction manifestTransaction = transactionBeans.get(0).getManifestTransaction();

            updateManifestTimeForPad();
            mManifestOpService.addManifestTransaction(manifestTransaction);

            updateView();
            success = true;
        }
        return success;
    }

    @Override
    public boolean updateProduct(List<TransactionBean> transactionBeans) {
        boolean success;
        if (transactionBeans.isEmpty()) {
            success = true;
        } else {
            int manifestType = mManifestOpService.getOperationType();

            // Type 6, and sales with negative stock disallowed, reject the whole update when any
            // bean is short.
            if (6 == manifestType ||
                    (manifestType == 1 && !mEnableNegativeInventory)) {

                // 判断库存是否够选择的数量,并筛选出来并显示
                List<TransactionBean> productEnough = checkProductInventory(transactionBeans);

                // 有库存不够的展示后返回，没有则继续处理
                if (productEnough.size() != 0) {
                    if (mView != null) {
                        mView.showList(productEnough);
                    }
                    return false;
                }
            }

            List<Manifest.ManifestTransaction> transactions = TransactionBean.toTransactionList(transactionBeans);

            // The first transaction's product and unit are handed to setTransactionField before
            // every transaction is added, and the view is not refreshed here.
            String productID = transactions.get(0).getProductUUID();
            String productUnitUUID = transactions.get(0).getProductUnitUUID();

            mManifestOpService.setTransactionField(productID, productUnitUUID);
            mManifestOpService.addManifestTransactions(transactions);
            success = true;
        }
        return success;
    }

    @Override
    public void updateRemark(String remark) {
        // Null or empty text is stored as an empty remark.
        if (mManifestOpService != null) {
            if (TextUtils.isEmpty(remark)) {
                mManifestOpService.setTransactionRemark("");
            } else {
                mManifestOpService.setTransactionRemark(remark);
            }
        }
    }

    /**
     * 展示库存中存在但是列表中却没有的商品
     */
    private class QueryOneProductTask extends AsyncTask<Void, Void, Void> {

        /**
         * Copies the list, so later changes to the caller's list do not affect the task.
         */
        private List<InventoryDetail> mDetailList = new ArrayList<>();

        public QueryOneProductTask(List<InventoryDetail> list) {
            mDetailList.addAll(list);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Each product is queried by UUID off the main thread, while every map change is
            // posted to the handler.
            ContentResolver contentResolver = mContext.getContentResolver();

            // 存在库存，不存在商品列表中的异常商品
            for (InventoryDetail inventoryDetail : mDetailList) {
                Cursor cursor = contentResolver.query(Uri.withAppendedPath(
                        ProviderContracts.Products.getProductUri(mContext.getPackageName())
                        , inventoryDetail.getProductUUID()), null, null, null, null);
                if (cursor != null) {
                    Product product = CursorModelParser.parseProduct(cursor);
                    cursor.close();

                    String categoryType = product.getType();
                    String categoryUUID = product.getCategoryUUID();

                    // The shared map is changed on the main thread, where it is also read.
                    mHandler.post(() -> {
                    // The key is built the same way as getCategoryKey, from the product's type and
                    // category UUID.
                    ArrayList<ChooseProductItem> items = mCategoryToProductListMap.get(categoryType + "|" + categoryUUID);
                    if (items == null) {
                        items = new ArrayList<>();
                    }

                    ChooseProductItem theCanChangeProduct = null;

                    // A row with the same product and unit only receives the stock figures;
                    // otherwise a new row for the detail's unit is appended to the group.
                    for (ChooseProductItem chooseProductItem : items) {
                        if (chooseProductItem.product.uuid.equalsIgnoreCase(inventoryDetail.getProductUUID())
                                && chooseProductItem.product.unitUUID.equals(inventoryDetail.getProductUnitUUID())) {
                            theCanChangeProduct = chooseProductItem;

                            theCanChangeProduct.product.unit = inventoryDetail.getProductUnit();
                            theCanChangeProduct.product.unitUUID = inventoryDetail.getProductUnitUUID();
                            theCanChangeProduct.stock = inventoryDetail.currentTotalCount;
                        }
                    }

                    if (theCanChangeProduct == null) {
                        ChooseProductItem chooseProductItem = new ChooseProductItem(product);

                        chooseProductItem.product.unit = inventoryDetail.getProductUnit();
                        chooseProductItem.product.unitUUID = inventoryDetail.getProductUnitUUID();
                        chooseProductItem.stock = inventoryDetail.currentTotalCount;
                        items.add(chooseProductItem);
                    }

                    mCategoryToProductListMap.put(categoryType + "|" + categoryUUID, items);
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The handler runs these in posting order, so the map changes posted in doInBackground
            // are applied before this display runs.
            super.onPostExecute(aVoid);
            // 刷新显示列表
            if (mView != null) {
                mHandler.post(() -> {
                    if (!mIsFirstLoadComplete) {
                        showProductList();
                    }
                    if (mView != null) {
                        mView.showChooseMapUpdate(mCategoryToProductListMap);
                    }
                    mIsFirstLoadComplete = true;
                });
            }

        }
    }

    // 查询规格信息--------------------------------------------------------------------------------------------------
    private static class QuerySkuTask extends AsyncTask<Void, Void, Void> {

        private List<ChooseProductItem> productItemList;
        private WeakReference<AppCompatActivity> activityWeakReference;
        private WeakReference<ProductSelectView> viewWeakReference;

        /**
         * Returned to the view with the list, so it can tell which caller asked for the load.
         */
        private int showCode = 0;

        public QuerySkuTask(List<ChooseProductItem> productItems, int code,
                            AppCompatActivity activity, ProductSelectView productSelectView) {
            this.productItemList = productItems;
            this.showCode = code;
            activityWeakReference = new WeakReference<>(activity);
            viewWeakReference = new WeakReference<>(productSelectView);
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppCompatActivity activity = activityWeakReference.get();
            // Stops when the activity is gone or the task was cancelled, and later also when the
            // view is gone.
            if (isCancelled() || activity == null) {
                return null;
            }

            ContentResolver contentResolver = activity.getContentResolver();

            String packageName = activity.getPackageName();

            Uri productUri;

            Uri skuValuesUri = ProviderContracts.SkuValues.getSkuValuesByProductUri(packageName);

            for (ChooseProductItem chooseProductPair : productItemList) {
                if (chooseProductPair.product instanceof Cuisine) {
                    // 查询套餐
                    productUri = ProviderContracts.Products.getCuisineByIdUri(packageName);
                } else {
                    // 查询商品uri
                    productUri = ProviderContracts.Products.getProductUri(packageName);
                }

                ProductSelectView view = viewWeakReference.get();
                if (view != null && !isCancelled()) {

                    // Products with hidden SKUs and a single unit need neither the full product
                    // nor SKU values, so they are skipped.
                    if (chooseProductPair.product.isSKUHidden()
                            && !chooseProductPair.product.isMultiUnitEnable) {
                        // sku隐藏同时无多单位，不执行查询
                        continue;
                    }
                } else {
                    return null;
                }

                // 加载整个product项目----------------
                Uri uri = Uri.parse(productUri + chooseProductPair.product.uuid);

                Cursor cursor = contentResolver.query(uri, null, null, null, null);

                if (cursor != null) {
                    Product product;

                    if (chooseProductPair.product instanceof Cuisine) {
                        product = CursorModelParser.parseCuisine(cursor);
                    } else {
                        product = CursorModelParser.parseProduct(cursor);
                    }
                    cursor.close();

                    // 默认单位相同则采用，不同单位时保持原有的单位
                    if (product.unitUUID.equals(chooseProductPair.product.unitUUID)) {
                        chooseProductPair.product = product;
                    } else {
                        product.unit = chooseProductPair.product.unit;
                        product.unitUUID = chooseProductPair.product.unitUUID;

                        chooseProductPair.product = product;
                    }
                }

                // The SKU bean is replaced only when the SKU query returns a cursor; otherwise the
                // earlier bean stays.
                if (!chooseProductPair.product.isSKUHidden) {
                    // 本商品sku未隐藏，进行sku查询
                    Cursor cursor1 = contentResolver.query(Uri.parse(skuValuesUri + chooseProductPair.product.getSkuUUID()),
                            null, null, null, null);

                    if (cursor1 != null) {
                        // sku信息存在则添加修改后的skuBean，否则使用原有的skuBean
                        chooseProductPair.productSkuBean =
                                SkuBean.newSkuBean(CursorModelParser.parseSkuValues(cursor1));
                        cursor1.close();

                    }

                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The list, now updated in place, goes back to the view only if it still exists.
            ProductSelectView view = viewWeakReference.get();
            if (view != null) {
                view.showChooseList(productItemList, showCode);
            }
        }
    }

    // 查询商品库存-------------------------------------------------------------------------------------------------
    private class QueryInventoryDetailTask extends AsyncTask<Void, Void, InventoryDetail> {

        private Context context;
        private Product product;

        public QueryInventoryDetailTask(Context context, Product product) {
            this.context = context;
            this.product = product;
        }

        @Override
        protected InventoryDetail doInBackground(Void... params) {
            // 单一商品查询库存
            long warehouseId = mManifestOpService.getWarehouseId();
            String[] args =
                    new String[]
                            {
                                    product.getUuid(),
                                    product.getUnitUUID(),
                                    String.valueOf(warehouseId)
                            };
            String packageName = context.getPackageName();
            String selection = "uuid=?, unitUUID=?, warehouseId=?";
            Cursor cursor = context.getContentResolver().query(
                    ProviderContracts.Inventory.getInventoryUri(packageName), null, selection, args, null
            );

            List<InventoryDetail> inventoryList = CursorModelParser.parseInventoryDetails(cursor);
            if (cursor != null) {
                cursor.close();
            }

            return (inventoryList != null && inventoryList.size() > 0) ? inventoryList.get(0) : null;
        }

        @Override
        protected void onPostExecute(InventoryDetail inventoryDetail) {
            // showRetry runs whenever the view exists, and the cache and product display follow
            // only for a found detail.
            if (mView != null) {
                mView.showRetry();
                if (inventoryDetail != null) {

                    // 查询到的库存详情更新到map缓存中，有则覆盖
                    if (!mInventoryCache.containsKey(product.uuid)) {
                        mInventoryCache.put(product.uuid, new HashMap<String, InventoryDetail>());
                    }

                    // 多单位且无指定单位的商品，按单位拆分库存缓存
                    if (TextUtils.isEmpty(product.unitUUID) && product.isMultiUnitEnable) {
                        for (SKUInventory skuInventory : inventoryDetail.getSkuInventories()) {
                            if (skuInventory.skuUUIDs == null || skuInventory.skuUUIDs.length > 0) {
                                continue;
                            }

                            InventoryDetail detail = new InventoryDetail();

                            detail.setProductName(inventoryDetail.getProductName());
                            detail.setProductCategory(inventoryDetail.getProductCategory());
                            detail.setProductCategoryUUID(inventoryDetail.getProductCategoryUUID());
                            detail.setProductUUID(inventoryDetail.getProductUUID());
                            detail.setProductUnitUUID(skuInventory.unitUUID);
                            detail.setProductUnit(skuInventory.unitName);
                            detail.setUnitDigitCount(inventoryDetail.getUnitDigitCount());
                            detail.currentTotalCount = skuInventory.currentTotalCount;

                            mInventoryCache.get(product.uuid).put(skuInventory.unitUUID, detail);
                        }

                    } else {
                        // 商品带单位直接使用
                        mInventoryCache.get(product.uuid).put(product.unitUUID, inventoryDetail);
                    }

                    // 显示商品和库存详情
                    mView.showProduct(product, inventoryDetail);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // A task started after the view is gone is cancelled before it runs; otherwise the
            // view shows its empty state while loading.
            if (mView == null) {
                cancel(false);
            } else {
                mView.showEmpty();

                super.onPreExecute();
            }

        }
    }
}
