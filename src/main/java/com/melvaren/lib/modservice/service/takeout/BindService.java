/*
 * Handles takeout-platform binding work on a background worker: static helpers start the service
 * with one of four action strings, onHandleIntent dispatches each to a handler, and every handler
 * ends by rebroadcasting the same intent locally with its results added as extras. Each handler
 * needs network access and a current session, whose user token and book id are passed to the
 * remote API; without them the broadcast reports failure. syncData does the most work: it pulls
 * the platform's menu, merges units, categories, SKU types, SKU values and dishes into the local
 * book under the session write lock, then sends the updated dishes back and re-uploads dish
 * images.
 */
package com.melvaren.lib.modservice.service.takeout;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.melvaren.lib.common.io.FileUtils;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modcore.CategoryService;
import com.melvaren.lib.modcore.ProductService;
import com.melvaren.lib.modcore.SKUService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.UnitService;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.ProductCondition;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modcore.utils.BusinessUtils;
import com.melvaren.lib.modservice.cursor.TakeoutDataUtils;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.ImageManager;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.callback.UploadListener;
import com.melvaren.useragent.bean.takeout.TakeSyncBean;
import com.melvaren.useragent.bean.takeout.TakeoutBindBean;
import com.melvaren.useragent.request.QiniuFileManager;
import com.melvaren.useragent.takeout.BookApi;
import com.melvaren.useragent.takeout.DishApi;
import com.melvaren.useragent.takeout.TakeoutBindApi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 绑定
 */
public class BindService extends IntentService {

    private static final String TAG = "BindService";

    /**
     * 触发查询绑定平台信息
     *
     * @param context context
     */
    public static void queryBindInfo(Context context) {
        // Explicit intent to this service. The action string is what onHandleIntent matches, and
        // the same intent is later broadcast back, so listeners must register for this action to
        // get the result.
        Intent service = new Intent(context, BindService.class);
        service.setAction("action.queryTakeoutBindInfo");
        context.startService(service);
    }

    /**
     * 绑定平台
     *
     * @param context  context
     * @param resource 绑定的平台
     */
    public static void bindPlatform(Context context, int resource) {
        Intent service = new Intent(context, BindService.class);
        service.setAction("action.bindTakeoutPlatform");
        // resource selects the platform: 1 leads to the bindMeituan call and 2 to bindEleme. A
        // missing extra reads as 0, which matches neither and ends in a false result.
        service.putExtra("resource", resource);
        context.startService(service);
    }

    /**
     * 解绑平台
     *
     * @param context  context
     * @param resource 解绑的平台
     */
    public static void unbindPlatform(Context context, int resource) {
        Intent service = new Intent(context, BindService.class);
        // Only resource 1 has an unbind call below; any other value ends in a false result.
        service.setAction("action.unbindTakeoutPlatform");
        service.putExtra("resource", resource);
        context.startService(service);
    }

    /**
     * 绑定后同步
     *
     * @param context  context
     * @param resource resource
     */
    public static void syncAfterBind(Context context, int resource) {
        Intent service = new Intent(context, BindService.class);
        // The same resource value is sent to syncTakeout and is used as the key for the bind ids
        // and statuses written onto dishes.
        service.setAction("action.syncDataAfterBind");
        service.putExtra("resource", resource);
        context.startService(service);
    }

    public BindService() {
        // The name labels the IntentService worker thread.
        super("BindService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one intent at a time, so the
        // blocking network calls below are allowed and queued requests run in order. Matching
        // ignores case; an unknown or null action is dropped and nothing is broadcast.
        String action = intent.getAction();
        if ("action.bindTakeoutPlatform".equalsIgnoreCase(action)) {
            buildBindUrl(intent);
        } else if ("action.syncDataAfterBind".equalsIgnoreCase(action)) {
            syncData(intent);
        } else if ("action.queryTakeoutBindInfo".equalsIgnoreCase(action)) {
            queryBindList(intent);
        } else if ("action.unbindTakeoutPlatform".equalsIgnoreCase(action)) {
            buildUnbindUrl(intent);
        }
    }

    /**
     * Asks the server for a binding link and broadcasts it under extra.url with extra.result true.
     * No network, no session, an unsupported resource or an empty link all give extra.result false
     * and no extra.url.
     */
    private void buildBindUrl(Intent intent) {
        int resource = intent.getIntExtra("resource", 0);
        String url = "";
        if (NetworkUtils.isNetworkAvailable(BindService.this)) {
            AccountBookAgent session = UserManager.getInstance(BindService.this).getCurrentSession();
            if (session != null) {
                String userToken = session.getUserInfo().getToken();
                String bookId = session.getCurrentBookId();
                TakeoutBindApi takeoutBindApi = new TakeoutBindApi();

                //获取绑定链接
                if (resource == 1) {
                    // Resource 1 also sends the book's name, so it needs both the service manager
                    // and BookInfo; if either is null the link stays empty.
                    ServiceManager serviceManager = session.getCurrentServiceManager();
                    if (serviceManager != null) {
                        BookInfo bookInfo = serviceManager.getBookInfoService().getBookInfo();
                        if (bookInfo != null) {
                            url = takeoutBindApi.bindMeituan(userToken, bookId, bookInfo.getBookName());
                        }
                    }
                } else if (resource == 2) {
                    url = takeoutBindApi.bindEleme(userToken, bookId);
                }
            }
        }

        // Success depends only on a non-empty URL, so a null or empty string from the API both
        // count as failure.
        boolean result = !TextUtils.isEmpty(url);
        if (result) {
            intent.putExtra("extra.url", url);
        }
        intent.putExtra("extra.result", result);

        // The incoming intent is reused as the broadcast, so it keeps its action and resource
        // extra alongside the result.
        LocalBroadcastManager.getInstance(BindService.this).sendBroadcast(intent);
    }

    /**
     * 上传菜品图片到七牛
     */
    private void uploadCuisineImages(TakeSyncBean bean) {
        if (bean.imageMap == null || bean.imageMap.isEmpty()) {
            // 没有图片, 无需处理
            return;
        }

        // Keyed by URL, so a URL shared by several cuisines is downloaded only once, under the
        // image name of the last entry iterated.
        Map<String, String> nameUrlMappings = new HashMap<>();
        for (Map.Entry<Cuisine, String> entry : bean.imageMap.entrySet()) {
            String fileName = entry.getKey().getImageName();
            String fileUrl = entry.getValue();

            nameUrlMappings.put(fileUrl, fileName);
        }

        if (nameUrlMappings.isEmpty()) {
            // 不需要下载
            return;
        }

        Map<String, File> files = new HashMap<>();
        QiniuFileManager qiniuFileManager = new QiniuFileManager();

        for (Map.Entry<String, String> entry : nameUrlMappings.entrySet()) {
            String fileUrl = entry.getKey();
            String fileName = entry.getValue();
            // Each download gets a new cache file in the pictures directory.
            File file = FileUtils.createCacheFile("", Environment.DIRECTORY_PICTURES);

            boolean downloadRes = qiniuFileManager.downloadFile(file.getAbsolutePath(), fileUrl);
            Log.d(TAG, "downloadImageAndUploadToQiNiu: downloadRes = " + downloadRes);
            // Failed downloads are logged and dropped. Successful files are keyed by image name,
            // so two URLs with the same name leave only the later file.
            if (downloadRes) {
                files.put(fileName, file);
            }
        }

        if (files.isEmpty()) {
            // 图片都没有下载到本地
            return;
        }

        ImageManager imageManager = ImageManager.create(BindService.this);
        for (Map.Entry<String, File> entry : files.entrySet()) {
            String fileName = entry.getKey();
            File localFile = entry.getValue();
            if (imageManager != null) {
                // Each file is uploaded under the cuisine's image name. The listener only logs the
                // outcome, so upload failures never change the sync result.
                imageManager.uploadImageAs("", localFile, new UploadListener() {
                    @Override
                    public boolean onUploadFinished(boolean success, String fileName) {
                        Log.d(TAG, "onUploadFinished: 图片 " + fileName + " 上传到七牛的结果 : " + success);
                        return success;
                    }
                }, fileName);
            } else {
                Log.d(TAG, "downloadImageAndUploadToQiNiu: ImageManager为空");
            }
        }
    }

    /**
     * Same flow as buildBindUrl, but only resource 1 has an unbind call; any other resource ends
     * with extra.result false and no extra.url.
     */
    private void buildUnbindUrl(Intent intent) {
        int resource = intent.getIntExtra("resource", 0);
        String url = "";
        if (NetworkUtils.isNetworkAvailable(BindService.this)) {
            AccountBookAgent session = UserManager.getInstance(BindService.this).getCurrentSession();
            if (session != null) {
                String userToken = session.getUserInfo().getToken();
                String bookId = session.getCurrentBookId();
                TakeoutBindApi takeoutBindApi = new TakeoutBindApi();

                //获取解绑链接
                if (resource == 1) {
                    url = takeoutBindApi.unbindMeituan(userToken, bookId);
                }
            }
        }

        boolean result = !TextUtils.isEmpty(url);
        if (result) {
            intent.putExtra("extra.url", url);
        }
        intent.putExtra("extra.result", result);

        LocalBroadcastManager.getInstance(BindService.this).sendBroadcast(intent);
    }

    /**
     * Broadcasts the binding list under extra.takeoutBindList. The result is true whenever the API
     * returns a list, even an empty one, and false when it returns null or the call is skipped.
     */
    private void queryBindList(Intent intent) {
        ArrayList<TakeoutBindBean> bindList = null;
        if (NetworkUtils.isNetworkAvailable(BindService.this)) {
            AccountBookAgent session = UserManager.getInstance(BindService.this).getCurrentSession();
            if (session != null) {
                String userToken = session.getUserInfo().getToken();
                String bookId = session.getCurrentBookId();
                BookApi bookApi = new BookApi();
                bindList = bookApi.queryBinds(userToken, bookId);

            }
        }

        boolean result = bindList != null;
        if (result) {
            intent.putParcelableArrayListExtra("extra.takeoutBindList", bindList);
        }
        intent.putExtra("extra.result", result);

        LocalBroadcastManager.getInstance(BindService.this).sendBroadcast(intent);
    }

    /**
     * Imports the platform's menu into the local book after a bind and reports extra.result. No
     * network, no session or a null sync bean give false. An empty dish list counts as success and
     * returns early, without changing local data or uploading images.
     */
    private void syncData(Intent intent) {
        int resource = intent.getIntExtra("resource", 0);
        boolean result = false;
        if (NetworkUtils.isNetworkAvailable(BindService.this)) {
            AccountBookAgent session = UserManager.getInstance(BindService.this).getCurrentSession();
            if (session != null) {
                String userToken = session.getUserInfo().getToken();
                String bookId = session.getCurrentBookId();

                TakeoutBindApi takeoutBindApi = new TakeoutBindApi();
                TakeSyncBean bean = takeoutBindApi.syncTakeout(userToken, bookId, resource);

                if (bean != null) {
                    if (bean.cuisineList == null || bean.cuisineList.size() == 0) {
                        intent.putExtra("extra.result", true);
                        LocalBroadcastManager.getInstance(BindService.this).sendBroadcast(intent);
                        return;
                    }

                    // Collects local dishes whose takeout binding was updated. It is filled inside
                    // the locked block and sent to the server after the lock is released.
                    List<Cuisine> updateCuisineList = new ArrayList<>();
                    try {
                        // Holds the session write lock over all local reads and writes below. The
                        // finally block releases it even when a step throws, and any exception is
                        // caught and makes the result false.
                        session.lockWrite();

                        ServiceManager serviceManager = session.getCurrentServiceManager();
                        UnitService unitService = serviceManager.getUnitService();
                        Unit[] unitArray = unitService.getUnits();
                        List<Unit> newUnitList = bean.unitList;
                        List<Unit> addUnitList = new ArrayList<>();
                        // Units are matched by exact name. A match takes the local UUID, so new
                        // dishes point at the existing row; an unmatched unit gets a fresh UUID
                        // and is queued for one batch insert. After this loop every entry in
                        // bean.unitList has a UUID, which the new-dish step relies on.
                        for (Unit newUnit : newUnitList) {
                            boolean exist = false;
                            for (Unit unitKV : unitArray) {
                                if (newUnit.getName().equals(unitKV.getName())) {
                                    newUnit.setUuid(unitKV.getUuid());
                                    exist = true;
                                    break;
                                }
                            }
                            if (!exist) {
                                newUnit.setUuid(BusinessUtils.generateUUID());
                                addUnitList.add(newUnit);
                            }
                        }

                        if (addUnitList.size() > 0) {
                            Unit[] unitAdd = new Unit[addUnitList.size()];
                            unitService.insertUnits(addUnitList.toArray(unitAdd));
                        }

                        // 比对分类
                        CategoryService mCategoryService = serviceManager.getCategoryService();
                        Category[] categories = mCategoryService.queryCategories();
                        List<Category> newCategoryList = bean.categoryList;
                        List<Category> categoryAddList = new ArrayList<>();
                        // Categories use the same name-matching rule as units, so every entry in
                        // bean.categoryList has a UUID before the cuisine.type lookups below.
                        for (Category newCategory : newCategoryList) {
                            boolean exist = false;
                            for (Category categoryKV : categories) {
                                if (newCategory.getName().equals(categoryKV.getName())) {
                                    newCategory.setUuid(categoryKV.getUuid());
                                    exist = true;
                                    break;
                                }
                            }
                            if (!exist) {
                                newCategory.setUuid(BusinessUtils.generateUUID());
                                categoryAddList.add(newCategory);
                            }
                        }

                        if (categoryAddList.size() > 0) {
                            Category[] categoryAdd = new Category[categoryAddList.size()];
                            mCategoryService.insertCategories(categoryAddList.toArray(categoryAdd));
                        }


                        //添加规格
                        SKUService skuService = serviceManager.getSkuService();
                        SKUType[] skuTypes = skuService.listAllSkuTypes();
                        Map<String, List<SKUValue>> localSkuValueMap = new HashMap<>();
                        boolean skuTypeExist = false;
                        // There is no break, so if several local types share the platform type's
                        // name, the last one's UUID is kept. skuTypeExist later decides whether
                        // the platform type must be inserted.
                        for (SKUType skuType : skuTypes) {
                            if (skuType.getSkuTypeName().equals(bean.skuType.getSkuTypeName())) {
                                bean.skuType.setSkuTypeUUID(skuType.getSkuTypeUUID());
                                skuTypeExist = true;
                            }
                        }

                        SKUValue[] skuValues = skuService.listAllSkuValues();
                        if (skuValues != null) {
                            // Groups local SKU values by their text, because one text can exist
                            // under several types, for example Large under type A and under type
                            // B. The lookups below pick the entry whose type UUID fits.
                            for (SKUValue skuValue : skuValues) {
                                String value = skuValue.getSkuValue();

                                List<SKUValue> values = localSkuValueMap.get(value);
                                if (values == null) {
                                    values = new ArrayList<>();
                                    localSkuValueMap.put(value, values);
                                }

                                values.add(skuValue);
                            }
                        }


                        //比对菜品
                        ProductService productService = serviceManager.getProductService();
                        List<Cuisine> newCuisineList = bean.cuisineList;
                        Cuisine[] cuisineArray = productService.listCuisines(true, true, new ProductCondition());

                        // A platform dish matches a local one by exact name, skipping local
                        // multi-unit dishes. Only the first match is updated; unmatched dishes are
                        // inserted as new.
                        for (Cuisine cuisine : newCuisineList) {
                            boolean contain = false;
                            for (Cuisine localCuisine : cuisineArray) {
                                if (localCuisine.name.equals(cuisine.name) && !localCuisine.isMultiUnitEnable) {
                                    //已经存在了
                                    localCuisine.takeout.setBindID(resource, cuisine.takeout.getBindID(resource));
                                    localCuisine.takeout.setStatus(resource, cuisine.takeout.getStatus(resource));
                                    //更新skuValue
                                    if (!localCuisine.isSKUHidden) {
                                        // Each item of a dish with visible SKUs gets a new random
                                        // bind id, and its productSkuValue is rebuilt by joining
                                        // its values with dashes: values Large and Spicy give
                                        // -Large-Spicy, and substring(1) strips the first dash to
                                        // leave Large-Spicy.
                                        for (ProductItem productItem : localCuisine.productItems) {
                                            // 每个规格生成新的外卖绑定ID
                                            String barCode = BusinessUtils.generateUUID();
                                            productItem.takeout.setBindID(resource, barCode);

                                            String productSkuValue = "";
                                            for (SKUValue skuValue : productItem.skuValues) {
                                                productSkuValue = productSkuValue + "-" + skuValue.getSkuValue();
                                            }

                                            productItem.productSkuValue = productSkuValue.substring(1);
                                        }
                                    }
                                    // Saved locally now; the remote update for these dishes
                                    // happens after the lock, through updateCuisineList.
                                    productService.updateCuisineInfo(localCuisine);
                                    updateCuisineList.add(localCuisine);
                                    contain = true;
                                    break;
                                }
                            }
                            if (!contain) {
                                //不存在，需要添加
                                cuisine.uuid = BusinessUtils.generateUUID();
                                for (Unit newUnit : newUnitList) {
                                    if (newUnit.getName().equals(cuisine.unit)) {
                                        cuisine.unitUUID = newUnit.getUuid();
                                        break;
                                    }
                                }

                                for (Category category : newCategoryList) {
                                    if (category.getName().equals(cuisine.type)) {
                                        cuisine.categoryUUID = category.getUuid();
                                        break;
                                    }
                                }

                                if (!cuisine.isSKUHidden) {
                                    // skuUUID groups this dish's SKU links; each item is later
                                    // linked to one SKU value UUID under it.
                                    cuisine.skuUUID = BusinessUtils.generateUUID();
                                    ProductItem[] productItems = cuisine.productItems;
                                    // 是否所有新SkuValue在一个Type下
                                    boolean currentTypeExist = false;
                                    // 当前SkuType
                                    String currentSkuType = "";
                                    // 第一个规格值当前尝试的候选Type序号
                                    int candidateIndex = 0;
                                    // Searches for one local SKU type that already holds every
                                    // item's value. Candidates are taken in order from the first
                                    // item's matches, and each later item needs a value of the
                                    // same type, or the search restarts at item 0 with the next
                                    // candidate. Example: Large maps to types A and B, Small only
                                    // to B; A fails at Small, B passes both, so currentSkuType is
                                    // B. currentTypeExist becomes true only from a match on the
                                    // second or a later item.
                                    int i = 0;
                                    while (i < productItems.length) {
                                        List<SKUValue> tempCurrentValues = localSkuValueMap.get(productItems[i].productSkuValue);
                                        if (tempCurrentValues == null || tempCurrentValues.size() < 1) {
                                            currentTypeExist = false;
                                            currentSkuType = "";
                                            break;
                                        }
                                        if (i == 0) {
                                            if (candidateIndex >= tempCurrentValues.size()) {
                                                break;
                                            }

                                            currentSkuType = tempCurrentValues.get(candidateIndex).getSkuTypeUUID();
                                            i++;
                                            candidateIndex++;
                                        } else {
                                            boolean typeEqual = false;
                                            for (SKUValue tempSkuValue : tempCurrentValues) {
                                                if (currentSkuType.equals(tempSkuValue.getSkuTypeUUID())) {
                                                    typeEqual = true;
                                                    break;
                                                }
                                            }
                                            currentTypeExist = typeEqual;

                                            if (typeEqual) {
                                                i++;
                                            } else {
                                                // 换下一个候选Type重新比对
                                                currentSkuType = "";
                                                i = 0;
                                            }
                                        }
                                    }

                                    // Every item is tied to the new dish, then one SKU value is
                                    // chosen or created for it.
                                    for (ProductItem productItem : productItems) {
                                        productItem.goodsUUID = cuisine.uuid;
                                        SKUValue tempSkuValue = null;
                                        if (currentTypeExist) {
                                            // A shared type was found, so each item reuses its
                                            // existing value under currentSkuType and nothing is
                                            // inserted.
                                            List<SKUValue> tempCurrentValues = localSkuValueMap.get(productItem.productSkuValue);
                                            // 当前SKU存在于本地, 只需要绑定关系
                                            for (SKUValue skuValue : tempCurrentValues) {
                                                if (currentSkuType.equals(skuValue.getSkuTypeUUID())) {
                                                    tempSkuValue = skuValue;
                                                    break;
                                                }
                                            }
                                        } else {
                                            // 当前SKU不存在于本地, 需往本地插入
                                            if (!skuTypeExist) {
                                                // The platform type is inserted at most once per
                                                // sync. A return of 0 from insertSkuType is taken as
                                                // success and sets skuTypeExist; any other value
                                                // leaves it false, so the next item tries again with
                                                // a new UUID.
                                                bean.skuType.setSkuTypeUUID(BusinessUtils.generateUUID());
                                                if (skuService.insertSkuType(bean.skuType) != 0) {
                                                    //添加规格失败
                                                    skuTypeExist = false;
                                                } else {
                                                    skuTypeExist = true;
                                                }
                                            }

                                            List<SKUValue> tempCurrentValues = localSkuValueMap.get(productItem.productSkuValue);
                                            //添加规格属性
                                            tempSkuValue = new SKUValue(bean.skuType.getSkuTypeUUID(), productItem.productSkuValue);
                                            // Reuses a local value with the same text under the
                                            // platform type if one exists. Otherwise the value is
                                            // inserted and added to localSkuValueMap, so later
                                            // dishes with that text find it instead of inserting
                                            // it again.
                                            boolean skuValueExist = false;
                                            if (tempCurrentValues != null) {
                                                for (SKUValue localSkuValue : tempCurrentValues) {
                                                    if (tempSkuValue.getSkuTypeUUID().equals(localSkuValue.getSkuTypeUUID())) {
                                                        skuValueExist = true;
                                                        tempSkuValue.setSkuValueUUID(localSkuValue.getSkuValueUUID());
                                                        break;
                                                    }
                                                }
                                            }

                                            if (!skuValueExist) {
                                                tempSkuValue.setSkuValueUUID(BusinessUtils.generateUUID());
                                                skuService.insertSkuValue(tempSkuValue);

                                                // 把添加后的SkuValue更新到本地缓存
                                                if (tempCurrentValues == null) {
                                                    tempCurrentValues = new ArrayList<>();
                                                    localSkuValueMap.put(productItem.productSkuValue, tempCurrentValues);
                                                }

                                                tempCurrentValues.add(tempSkuValue);
                                            }
                                        }

                                        if (tempSkuValue != null) {
                                            // Links the value to the dish's SKU group and records
                                            // it as the item's only SKU UUID. An item left without
                                            // a value gets no link.
                                            skuService.insertGoodsSku(cuisine.skuUUID, tempSkuValue.getSkuValueUUID());
                                            productItem.skuUUIDs = new String[]{tempSkuValue.getSkuValueUUID()};
                                        }
                                    }
                                }

                                // The dish row is inserted last, with its items already carrying
                                // goodsUUID and, when SKUs are visible, skuUUIDs.
                                productService.insertCuisine(cuisine);
                            }

                        }

                        // Reached only when every dish was processed without an exception.
                        result = true;
                    } catch (Exception e) {
                        Log.d(TAG, "");
                        result = false;
                    } finally {
                        session.unlockWrite();

                    }

                    // 提交已更新的菜品
                    if (updateCuisineList.size() > 0) {
                        // Runs outside the lock and sends the locally updated dishes to the
                        // platform as one JSON payload. This also happens after an exception, for
                        // the dishes collected before it.
                        String updateCuisineJson = TakeoutDataUtils.buildDishJson(this, resource, updateCuisineList, null);
                        DishApi dishApi = new DishApi();
                        dishApi.putOnDishes(userToken, bookId, resource, updateCuisineJson);
                    }

                    // Image work also comes after the local import and does not affect result.
                    uploadCuisineImages(bean);
                }
            }
        }

        // A single final broadcast for every path except the early return for an empty dish list.
        intent.putExtra("extra.result", result);
        LocalBroadcastManager.getInstance(BindService.this).sendBroadcast(intent);
    }

}
