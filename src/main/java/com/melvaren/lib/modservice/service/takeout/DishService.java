/*
 * Runs takeout dish operations in the background: shelving, taking dishes off the shelf, deleting
 * them and querying their prices. Static starters pack an action and its extras into an Intent,
 * and onHandleIntent dispatches on that action on the IntentService worker thread, one intent at a
 * time. Each handler needs a network connection and a current session; it then calls DishApi with
 * the session token and book id. Only after a successful call are local provider rows updated. The
 * same intent then gets a boolean result extra and is sent as a local broadcast, so receivers can
 * match on the action strings.
 */
package com.melvaren.lib.modservice.service.takeout;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.cursor.TakeoutDataUtils;
import com.melvaren.lib.modservice.provider.ProviderContracts.Products;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.bean.takeout.DishesBean;
import com.melvaren.useragent.bean.takeout.SkuItem;
import com.melvaren.useragent.takeout.DishApi;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>说    明：外卖菜品相关操作服务
 */
public class DishService extends IntentService {

    /**
     * Tag for every Log.d call in this service.
     */
    private static final String TAG = "DishService";

    // 上架菜品
    private static final String ACTION_SHELVE = "action.shelve";
    // 下架菜品
    private static final String ACTION_PUT_OFF = "action.putOff";
    // 查询菜品价格
    private static final String ACTION_QUERY_DISH_PRICE = "action.queryDishPrice";
    // 删除菜品
    private static final String ACTION_DELETE = "action.delete";

    /**
     * EXTRA_DISHID_LIST carries different payloads per action: a String list for price queries,
     * and a Cuisine list for put-off and delete. EXTRA_RESULT and EXTRA_DISHE_BEAN are written by
     * the service onto the broadcast, not by callers.
     */
    private static final String EXTRA_CUISINE_LIST = "extra.cuisineList";
    private static final String EXTRA_SKUITEM_LIST = "extra.skuItemList";
    private static final String EXTRA_DISHID_LIST = "extra.dishIdList";
    private static final String EXTRA_DISHE_BEAN = "extra.dishBean";
    private static final String EXTRA_RESULT = "extra.result";
    private static final String EXTRA_RESOURCE = "extra.resource";

    /**
     * IntentService needs a no-argument constructor; the name is given to its worker thread.
     */
    public DishService() {
        super("DishService");
    }

    /**
     * The SKU list is copied because putParcelableArrayListExtra needs an ArrayList; a null
     * skuItemList throws NullPointerException in that copy constructor before the service is
     * started.
     */
    public static void startShelve(Context context, int resource, ArrayList<Cuisine> cuisineList, List<SkuItem> skuItemList) {
        Intent intent = new Intent(context, DishService.class);
        intent.setAction(ACTION_SHELVE);
        intent.putExtra(EXTRA_RESOURCE, resource);
        intent.putParcelableArrayListExtra(EXTRA_CUISINE_LIST, cuisineList);
        intent.putParcelableArrayListExtra(EXTRA_SKUITEM_LIST, new ArrayList<>(skuItemList));
        context.startService(intent);
    }

    /**
     * The id list is copied into an ArrayList for putStringArrayListExtra; resource selects the
     * platform whose prices are queried.
     */
    public static void startQueryDishPrice(Context context, int resource, List<String> dishIdList) {
        Intent intent = new Intent(context, DishService.class);
        intent.setAction(ACTION_QUERY_DISH_PRICE);
        intent.putStringArrayListExtra(EXTRA_DISHID_LIST, new ArrayList<>(dishIdList));
        intent.putExtra(EXTRA_RESOURCE, resource);
        context.startService(intent);
    }

    /**
     * The cuisines are stored under EXTRA_DISHID_LIST, which is the key putOffDishes reads back.
     */
    public static void startPutOff(Context context, ArrayList<Cuisine> cuisineList, int resource) {
        Intent intent = new Intent(context, DishService.class);
        intent.setAction(ACTION_PUT_OFF);
        intent.putParcelableArrayListExtra(EXTRA_DISHID_LIST, cuisineList);
        intent.putExtra(EXTRA_RESOURCE, resource);
        context.startService(intent);
    }

    /**
     * No resource extra is sent; deleteDishes gathers bind IDs for platforms 1 and 2 itself.
     */
    public static void startDelete(Context context, List<Cuisine> deleteCuisineList) {
        Intent intent = new Intent(context, DishService.class);
        intent.setAction(ACTION_DELETE);
        intent.putParcelableArrayListExtra(EXTRA_DISHID_LIST, new ArrayList<>(deleteCuisineList));
        context.startService(intent);
    }

    /**
     * Actions match case-insensitively; a null or unknown action matches nothing, so no work is
     * done and no broadcast is sent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_SHELVE.equalsIgnoreCase(action)) {
            shelveDishes(intent);
        } else if (ACTION_PUT_OFF.equalsIgnoreCase(action)) {
            putOffDishes(intent);
        } else if (ACTION_QUERY_DISH_PRICE.equalsIgnoreCase(action)) {
            queryDishPrices(intent);
        } else if(ACTION_DELETE.equalsIgnoreCase(action)){
            deleteDishes(intent);
        }
    }

    /**
     * Groups bind IDs by platform key before the cloud call. For example, a cuisine bound as "a"
     * on platform 1 and "b" on platform 2 gives {1:["a"], 2:["b"]}. A cuisine with no bind IDs
     * adds nothing to the map but is still deleted locally on success.
     */
    private void deleteDishes(Intent intent){
        ArrayList<Cuisine> cuisineList = intent.getParcelableArrayListExtra(EXTRA_DISHID_LIST);
        SparseArray<List<String>> idBindIdMap = new SparseArray<>();
        // 按平台 1、2 收集绑定 ID
        for (Cuisine cuisine : cuisineList) {
            collectBindId(idBindIdMap, cuisine, 1);
            collectBindId(idBindIdMap, cuisine, 2);
        }


        // Stays false when offline or without a session, so local rows are kept and the broadcast
        // reports failure.
        boolean isSuccess = false;

        // 1、接口请求云端批量删除
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(this);
        if (isNetworkAvailable) {
            // 2、一份的传输账本信息, 外带 null 检测
            AccountBookAgent spUtils = UserManager.getInstance(this).getCurrentSession();
            if (spUtils != null) {
                String uuid = spUtils.getUserInfo().getToken();
                String bookID = spUtils.getCurrentBookId();
                // 3、 接口请求云端删除菜品, 返回是否成功
                isSuccess = new DishApi().deleteDishes(uuid,bookID, idBindIdMap);
            }
        }

        //云端更新成功， 维护本地数据库
        if(isSuccess){
            // Each cuisine row is removed by its uuid appended to the by-id URI; the count is the
            // number of rows deleted, and only a count of 1 is logged.
            ContentResolver contentResolver = getContentResolver();
            Uri cuisineByIdUri = Products.getCuisineByIdUri(getPackageName());
            for (Cuisine cuisine : cuisineList) {
                int count = contentResolver.delete(Uri.withAppendedPath(cuisineByIdUri, cuisine.uuid), null, null);
                if(count == 1){
                    Log.d(TAG, "deleteCuisineList: 删除成功");
                }
            }
        }

        // The incoming intent is rebroadcast so the receiver sees the original action and extras
        // alongside the result.
        intent.putExtra(EXTRA_RESULT, isSuccess);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Creates the platform's list on first use; null or empty bind IDs are skipped, and duplicate
     * IDs are kept.
     */
    private void collectBindId(SparseArray<List<String>> bindIdsMap, Cuisine cuisine, int unionId){
        String bindID = cuisine.takeout.getBindID(unionId);
        if(!TextUtils.isEmpty(bindID)){
            List<String> ids = bindIdsMap.get(unionId);
            if(ids == null){
                ids = new ArrayList<>();
                bindIdsMap.put(unionId, ids);
            }
            ids.add(bindID);
        }
    }

    /**
     * A missing resource extra defaults to 0, which is then used as the platform key for status
     * and bind ID lookups.
     */
    private void shelveDishes(Intent intent) {
        int resource = intent.getIntExtra(EXTRA_RESOURCE, 0);
        List<Cuisine> cuisineList = intent.getParcelableArrayListExtra(EXTRA_CUISINE_LIST);
        ArrayList<SkuItem> skuItemList = intent.getParcelableArrayListExtra(EXTRA_SKUITEM_LIST);

        boolean isSuccess = false;

        // 1、 检测是否有网络, 无网络直接返回 false
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(this);
        if (isNetworkAvailable) {
            // 2、一份的传输账本信息, 外带 null 检测
            AccountBookAgent spUtils = UserManager.getInstance(this).getCurrentSession();
            if (spUtils != null) {
                String uuid = spUtils.getUserInfo().getToken();
                String bookID = spUtils.getCurrentBookId();
                // 3、 接口请求菜品上架, 返回是否成功
                DishApi dishApi = new DishApi();
                // The request body is built from the cuisines, the SKU list and the resource, and
                // is logged in full.
                String dishesJsStr = TakeoutDataUtils.buildDishJson(DishService.this, resource, cuisineList, skuItemList);
                Log.d(TAG, "dishesJsStr = " + dishesJsStr);
                isSuccess = dishApi.putOnDishes(uuid, bookID, resource, dishesJsStr);
            }
        }

        // 4、 维护本地数据库的菜品字段, 菜品定价就不用维护了
        if (isSuccess) {
            // a、 迭代菜品去改变其上架下架状态
            for (Cuisine cuisine : cuisineList) {
                // Status 0 is what a successful shelve writes for this platform; putOffDishes
                // writes 1.
                cuisine.takeout.setStatus(resource, 0);
                // 说明 SKU 有显示, 就要维护 SKU 同理
                if (!cuisine.isSKUHidden) {
                    // 维护 SKU
                    ProductItem[] productItems = cuisine.productItems;
                    // Marks only product items whose bind ID for this platform matches a shelved
                    // SKU id, ignoring case. Every SKU is compared with every product item; when
                    // isSKUHidden is set, only the cuisine-level status changes.
                    for (SkuItem skuItem : skuItemList) {
                        for (ProductItem productItem : productItems) {
                            // 找绑定关系一样的 SKU
                            if (skuItem.skuId.equalsIgnoreCase(productItem.takeout.getBindID(resource))) {
                                productItem.takeout.setStatus(resource, 0);
                            }
                        }
                    }
                }

                // b、 构造 providerUri 、 data 进行数据库维护, 直接改 status
                Uri cuisineUri = Products.getCuisineUri(getPackageName());
                ContentValues values = ModelValues.toCuisineValues(cuisine);
                ContentResolver contentResolver = getContentResolver();

                // c、 进行数据库存储
                int update = contentResolver.update(cuisineUri, values, null, null);
                if (update == 1) {
                    Log.d(TAG, "putOn: 更新成功");
                }
            }
        }

        intent.putExtra(EXTRA_RESULT, isSuccess);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Unlike delete, the bind IDs here are taken for one platform only and are not filtered, so
     * null or empty IDs are sent as they are.
     */
    private void putOffDishes(Intent intent) {
        ArrayList<Cuisine> cuisineList = intent.getParcelableArrayListExtra(EXTRA_DISHID_LIST);
        int resource = intent.getIntExtra(EXTRA_RESOURCE, 0);

        boolean isSuccess = false;
        List<String> bindIds = new ArrayList<>();
        for (Cuisine cuisine : cuisineList) {
            bindIds.add(cuisine.takeout.getBindID(resource));
        }
        // 1、接口请求云端批量下架
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(this);
        if (isNetworkAvailable) {
            // 2、一份的传输账本信息, 外带 null 检测
            AccountBookAgent bookAgent = UserManager.getInstance(this).getCurrentSession();
            // The service manager is read together with the session; the success loop uses it to
            // reload each cuisine.
            ServiceManager manager = bookAgent != null ? bookAgent.getCurrentServiceManager() : null;
            if (bookAgent != null) {
                String uuid = bookAgent.getUserInfo().getToken();
                String bookID = bookAgent.getCurrentBookId();
                // 3、 接口请求菜品下架, 返回是否成功
                isSuccess = new DishApi().putOffDishes(uuid, bookID, resource, bindIds);
            }
            // Local updates happen only inside the network branch and only after the cloud call
            // succeeds.
            if (isSuccess) {
                // 4、 维护本地数据库的菜品字段, 菜品定价就不用维护了
                for (Cuisine cuisine : cuisineList) {
                    // The stored cuisine is reloaded by uuid and its status is written onto that
                    // copy rather than the parcelled one; every product item is set to 1, not only
                    // the matched SKUs.
                    cuisine = manager.getProductService().findCuisine(cuisine.uuid);
                    // a、 迭代菜品去改变其上架下架状态
                    cuisine.takeout.setStatus(resource, 1);
                    ProductItem[] productItems = cuisine.productItems;
                    // productItems may be null on the reloaded cuisine, in which case only the
                    // cuisine status is saved.
                    if (productItems != null) {
                        for (ProductItem productItem : productItems) {
                            productItem.takeout.setStatus(resource, 1);
                        }
                    }
                        // b、 构造 providerUri 、 data 进行数据库维护, 直接改 status
                    Uri cuisineUri = Products.getCuisineUri(getPackageName());
                    ContentValues values = ModelValues.toCuisineValues(cuisine);
                    ContentResolver contentResolver = getContentResolver();

                        // c、 进行数据库存储
                    contentResolver.update(cuisineUri, values, null, null);
                }
            }
        }
        // The result is false unless the put-off API call returned true.
        intent.putExtra(EXTRA_RESULT, isSuccess);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The list starts empty, so offline or sessionless calls broadcast an empty list with false. A
     * null return from the API is broadcast as a null list, also with false.
     */
    private void queryDishPrices(Intent intent) {
        ArrayList<String> dishIdList = intent.getStringArrayListExtra(EXTRA_DISHID_LIST);
        int resource = intent.getIntExtra(EXTRA_RESOURCE, 0);

        boolean isSuccess = false;
        ArrayList<DishesBean> dishesBeanList = new ArrayList<>();
        // 1、判断有无网络
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(this);
        if (isNetworkAvailable) {
            // 2、一份的传输账本信息, 外带 null 检测
            AccountBookAgent spUtils = UserManager.getInstance(this).getCurrentSession();
            if (spUtils != null) {
                String uuid = spUtils.getUserInfo().getToken();
                String bookID = spUtils.getCurrentBookId();
                // 3、 接口查询菜品信息, 返回为空表示失败
                dishesBeanList = new DishApi().queryDishAbstracts(uuid, bookID, resource, dishIdList);
                isSuccess = dishesBeanList != null;
            }
        }
        intent.putExtra(EXTRA_RESULT, isSuccess);
        intent.putParcelableArrayListExtra(EXTRA_DISHE_BEAN, dishesBeanList);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
