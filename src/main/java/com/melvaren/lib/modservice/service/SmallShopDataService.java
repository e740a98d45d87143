/*
 * Keeps shop categories, units and SKU specifications in step between the remote shop service and
 * the local store. Static start methods pack a request into an Intent with one of nine actions,
 * and onHandleIntent dispatches it on the IntentService worker thread. Each handler then calls
 * SmallShopDataClient with the current account's merchant id and token. For categories and units,
 * a remote success is followed, under the account's lock, by the matching local write and a
 * content-change notification; SKU handlers only talk to the remote side. Each handler ends by
 * rebroadcasting the same Intent locally with a SmallShopResult under EXTRA_RESULT.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modservice.provider.ProviderContract;
import com.melvaren.useragent.bean.smallshop.SmallShopCategory;
import com.melvaren.useragent.bean.smallshop.SmallShopSkuItem;
import com.melvaren.useragent.bean.smallshop.SmallShopSkuType;
import com.melvaren.useragent.bean.smallshop.SmallShopUnit;
import com.melvaren.useragent.client.SmallShopDataClient;
import com.melvaren.useragent.AccountUserAgent;
import com.melvaren.useragent.UserAgent;
import com.melvaren.useragent.UserAgentManager;
import com.melvaren.useragent.result.SmallShopResult;

import java.util.ArrayList;

/**
 * Description: 小铺数据相关服务
 */
public class SmallShopDataService extends IntentService {

    public SmallShopDataService() {
        super("SmallShopDataService");
    }

    private static final String ACTION_ADD_CATEGORY = "action.addCategory";
    private static final String ACTION_UPDATE_CATEGORY = "action.updateCategory";
    private static final String ACTION_DELETE_CATEGORY = "action.deleteCategory";

    private static final String ACTION_ADD_SKU = "action.addSku";
    private static final String ACTION_UPDATE_SKU = "action.updateSku";
    private static final String ACTION_DELETE_SKU = "action.deleteSku";

    private static final String ACTION_ADD_UNIT = "action.addUnit";
    private static final String ACTION_UPDATE_UNIT = "action.updateUnit";
    private static final String ACTION_DELETE_UNIT = "action.deleteUnit";

    /**
     * The key is "result", not the "extra.result" used by the other services. The value may be
     * null when the current user agent is not an account agent.
     */
    public static final String EXTRA_RESULT = "result";

    /**
     * A SKU delete sends only the type uuid; add and update send the whole type plus its value
     * list under the next two keys.
     */
    private static final String EXTRA_SKU_TYPE_UUID = "extra.skuTypeUUID";
    private static final String EXTRA_SKU_TYPE = "extra.skuType";
    private static final String EXTRA_SKU_VALUE = "extra.skuValue";

    private static final String EXTRA_CATEGORY = "extra.category";
    private static final String EXTRA_CATEGORY_UUID = "extra.categoryUUID";

    private static final String EXTRA_UNIT_UUID = "extra.unitUUID";
    private static final String EXTRA_UNIT = "extra.unit";

    /**
     * Each start method builds an explicit Intent to this service. Requests queue and run one at a
     * time on the worker thread, in the order they were started.
     */
    public static void startAddCategory(Context context, Category category) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction(ACTION_ADD_CATEGORY);
        intent.putExtra(EXTRA_CATEGORY, category);

        context.startService(intent);
    }

    /**
     * The values go as a parcelable list; handleSkuUpsert treats a missing type or list as a data
     * error.
     */
    public static void startAddSku(Context context, SKUType skuType, ArrayList<SKUValue> skuValues) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction(ACTION_ADD_SKU);
        intent.putExtra(EXTRA_SKU_TYPE, skuType);
        intent.putParcelableArrayListExtra(EXTRA_SKU_VALUE, skuValues);
        context.startService(intent);
    }

    public static void startAddUnit(Context context, Unit unit) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction(ACTION_ADD_UNIT);
        intent.putExtra(EXTRA_UNIT, unit);
        context.startService(intent);
    }

    public static void startDeleteCategory(Context context, String categoryUUID) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction(ACTION_DELETE_CATEGORY);
        intent.putExtra(EXTRA_CATEGORY_UUID, categoryUUID);
        context.startService(intent);
    }

    /**
     * Builds the remote category from the local one: name, uuid as bindId, and merchant id. It
     * adds the category remotely first and inserts it locally only after a remote success. A
     * non-zero local return code turns the result into a failure with message 添加失败, while zero
     * notifies observers of the category URI.
     */
    private void handleAddCategory(Intent intent) {
        Category category = intent.getParcelableExtra(EXTRA_CATEGORY);
        SmallShopResult result = null;
        UserAgent userAgent = UserAgentManager.getInstance(this).getCurrentUserAgent();

        if (userAgent instanceof AccountUserAgent) {
            AccountUserAgent acc = (AccountUserAgent) userAgent;
            String merchantId = acc.getMerchantId();
            String authCode = acc.getUserInfo().getToken();

            SmallShopDataClient smallShopDataClient = new SmallShopDataClient();

            SmallShopCategory smallShopCategory = new SmallShopCategory();

            smallShopCategory.name = category.name;
            smallShopCategory.bindId = category.uuid;
            smallShopCategory.merchantId = merchantId;

            // The network call happens before acc.lock(), so the lock covers only the local write
            // and is not held across the request.
            result = smallShopDataClient.addCategory(merchantId, authCode, JSON.toJSONString(smallShopCategory));

            ServiceManager serviceManager = acc.getServiceManager();
            acc.lock();
            // The finally block releases the lock even when the local category service throws.
            try {
                // With a null serviceManager, the remote success is reported as is, with no local
                // write and no notification.
                if (result.success && serviceManager != null) {
                    int res = serviceManager.getCategoryService().addCategory(category);
                    if (res != 0) {
                        result.success = false;
                        result.message = "添加失败";
                    } else {
                        // Observers of this app's category content URI, which is built from the
                        // package name, are told that the data changed so they can reload.
                        getContentResolver().notifyChange(ProviderContract.CategoryEntry.getContentUri(getPackageName()), null);
                    }
                }
            } finally {
                acc.unlock();
            }
        }

        intent.putExtra(EXTRA_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * requestMethod 1 adds and any other value updates; onHandleIntent passes 1 for add and 2 for
     * update. Each SKUValue becomes an item whose specificationId is the type's uuid. For example,
     * a type with uuid T and two values yields one bean holding two items that both point at T.
     */
    private void handleSkuUpsert(Intent intent, int requestMethod) {
        SmallShopResult result = null;

        SKUType skuType = intent.getParcelableExtra(EXTRA_SKU_TYPE);
        ArrayList<SKUValue> skuValues = intent.getParcelableArrayListExtra(EXTRA_SKU_VALUE);

        // A missing type or list gets a failed result "数据错误" with no network call. Valid data with
        // no account agent leaves the result null.
        if (skuType != null && skuValues != null) {

            UserAgent ua = UserAgentManager.getInstance(this).getCurrentUserAgent();
            if (ua instanceof AccountUserAgent) {
                AccountUserAgent userAgent = (AccountUserAgent) ua;
                String merchantId = userAgent.getMerchantId();
                String auth = userAgent.getUserInfo().getToken();

                SmallShopDataClient smallShopDataClient = new SmallShopDataClient();
                SmallShopSkuType skuTypeBean = new SmallShopSkuType();
                skuTypeBean.bindId = skuType.getSkuTypeUUID();
                skuTypeBean.merchantId = merchantId;
                skuTypeBean.name = skuType.getSkuTypeName();
                skuTypeBean.specificationValueDTOList = new ArrayList<>();

                for (SKUValue skuValue : skuValues) {
                    SmallShopSkuItem skuItem = new SmallShopSkuItem();
                    skuItem.bindId = skuValue.getSkuValueUUID();
                    skuItem.merchantId = merchantId;
                    skuItem.name = skuValue.getSkuValue();
                    skuItem.specificationId = skuType.getSkuTypeUUID();
                    skuTypeBean.specificationValueDTOList.add(skuItem);
                }

                // 1 为新增，其他为更新
                if (requestMethod == 1) {
                    // Unlike categories and units, the SKU outcome is neither written to the local
                    // store nor announced to content observers.
                    result = smallShopDataClient.addSku(merchantId, auth, JSON.toJSONString(skuTypeBean));
                } else {
                    result = smallShopDataClient.updateSku(merchantId, auth, JSON.toJSONString(skuTypeBean));
                }
            }
        } else {
            result = new SmallShopResult();
            result.success = false;
            result.message = "数据错误";
        }

        intent.putExtra(EXTRA_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static void startUpdateCategory(Context context, Category category) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction(ACTION_UPDATE_CATEGORY);
        intent.putExtra(EXTRA_CATEGORY, category);
        context.startService(intent);
    }

    public static void startUpdateSku(Context context, SKUType skuType, ArrayList<SKUValue> skuValues) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction(ACTION_UPDATE_SKU);
        intent.putExtra(EXTRA_SKU_TYPE, skuType);
        intent.putParcelableArrayListExtra(EXTRA_SKU_VALUE, skuValues);
        context.startService(intent);
    }

    public static void startUpdateUnit(Context context, Unit unit) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction(ACTION_UPDATE_UNIT);
        intent.putExtra(EXTRA_UNIT, unit);
        context.startService(intent);

    }

    public static void startDeleteUnit(Context context, String unitUUID) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction(ACTION_DELETE_UNIT);
        intent.putExtra(EXTRA_UNIT_UUID, unitUUID);
        context.startService(intent);

    }

    /**
     * Follows the same remote-then-local sequence as handleAddCategory, using updateCategory on
     * both sides. After a remote success, a non-zero local code becomes the failure message 更新失败.
     */
    private void handleUpdateCategory(Intent intent) {
        Category category = intent.getParcelableExtra(EXTRA_CATEGORY);
        SmallShopResult result = null;
        UserAgent userAgent = UserAgentManager.getInstance(this).getCurrentUserAgent();

        if (userAgent instanceof AccountUserAgent) {
            AccountUserAgent acc = (AccountUserAgent) userAgent;
            String merchantId = acc.getMerchantId();
            String authCode = acc.getUserInfo().getToken();

            SmallShopDataClient smallShopDataClient = new SmallShopDataClient();

            SmallShopCategory smallShopCategory = new SmallShopCategory();

            smallShopCategory.name = category.name;
            smallShopCategory.bindId = category.uuid;
            smallShopCategory.merchantId = merchantId;

            // The remote update must succeed before the local copy is touched, so a rejected
            // update leaves local data unchanged.
            result = smallShopDataClient.updateCategory(merchantId, authCode, JSON.toJSONString(smallShopCategory));

            ServiceManager serviceManager = acc.getServiceManager();
            acc.lock();
            try {
                if (result.success && serviceManager != null) {
                    int res = serviceManager.getCategoryService().updateCategory(category);
                    if (res != 0) {
                        result.success = false;
                        result.message = "更新失败";
                    } else {
                        getContentResolver().notifyChange(ProviderContract.CategoryEntry.getContentUri(getPackageName()), null);
                    }
                }
            } finally {
                acc.unlock();
            }
        }

        intent.putExtra(EXTRA_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static void startDeleteSku(Context context, String skuTypeUUID) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction(ACTION_DELETE_SKU);
        intent.putExtra(EXTRA_SKU_TYPE_UUID, skuTypeUUID);
        context.startService(intent);
    }

    /**
     * Sends only the uuid, both remotely and to the local delete. The local delete runs under the
     * lock only after a remote success, and a non-zero code becomes 删除失败.
     */
    private void handleDeleteCategory(Intent intent) {
        SmallShopResult result = null;
        String categoryUUID = intent.getStringExtra(EXTRA_CATEGORY_UUID);
        UserAgent userAgent = UserAgentManager.getInstance(this).getCurrentUserAgent();

        if (userAgent instanceof AccountUserAgent) {
            AccountUserAgent acc = (AccountUserAgent) userAgent;
            String merchantId = acc.getMerchantId();
            String authCode = acc.getUserInfo().getToken();

            SmallShopDataClient smallShopDataClient = new SmallShopDataClient();

            result = smallShopDataClient.deleteCategory(merchantId, authCode, categoryUUID);

            ServiceManager serviceManager = acc.getServiceManager();
            acc.lock();
            try {
                if (result.success && serviceManager != null) {
                    int res = serviceManager.getCategoryService().deleteCategory(categoryUUID);
                    if (res != 0) {
                        result.success = false;
                        result.message = "删除失败";
                    } else {
                        getContentResolver().notifyChange(ProviderContract.CategoryEntry.getContentUri(getPackageName()), null);
                    }
                }
            } finally {
                acc.unlock();
            }
        }

        intent.putExtra(EXTRA_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Maps the unit's decimal digits to the remote scale field; for example, a unit with 2 decimal
     * digits is sent with scale 2. The local add and the notification on the unit URI follow only
     * a remote success, and a non-zero local code gives 添加失败.
     */
    private void handleAddUnit(Intent intent) {
        Unit unit = intent.getParcelableExtra(EXTRA_UNIT);
        SmallShopResult result = null;
        UserAgent userAgent = UserAgentManager.getInstance(this).getCurrentUserAgent();

        if (userAgent instanceof AccountUserAgent) {
            AccountUserAgent acc = (AccountUserAgent) userAgent;
            String merchantId = acc.getMerchantId();
            String authCode = acc.getUserInfo().getToken();

            SmallShopDataClient smallShopDataClient = new SmallShopDataClient();

            SmallShopUnit unitBean = new SmallShopUnit();

            unitBean.name = unit.getName();
            unitBean.bindId = unit.getUuid();
            unitBean.scale = unit.getDecimalDigits();
            unitBean.merchantId = merchantId;

            result = smallShopDataClient.addUnit(merchantId, authCode, JSON.toJSONString(unitBean));

            ServiceManager serviceManager = acc.getServiceManager();
            acc.lock();
            try {
                if (result.success && serviceManager != null) {
                    int res = serviceManager.getUnitService().addUnit(unit);
                    if (res != 0) {
                        result.success = false;
                        result.message = "添加失败";
                    } else {
                        // Unit changes notify the unit content URI, not the category one.
                        getContentResolver().notifyChange(ProviderContract.UnitEntry.getContentUri(getPackageName()), null);
                    }
                }
            } finally {
                acc.unlock();
            }
        }
        intent.putExtra(EXTRA_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends the same fields as handleAddUnit but calls updateUnit on both sides. A remote failure
     * leaves local data unchanged, and a local failure becomes 更新失败.
     */
    private void handleUpdateUnit(Intent intent) {
        Unit unit = intent.getParcelableExtra(EXTRA_UNIT);
        SmallShopResult result = null;
        UserAgent userAgent = UserAgentManager.getInstance(this).getCurrentUserAgent();

        if (userAgent instanceof AccountUserAgent) {
            AccountUserAgent acc = (AccountUserAgent) userAgent;
            String merchantId = acc.getMerchantId();
            String authCode = acc.getUserInfo().getToken();

            SmallShopDataClient smallShopDataClient = new SmallShopDataClient();

            SmallShopUnit unitBean = new SmallShopUnit();
            unitBean.name = unit.getName();
            unitBean.bindId = unit.getUuid();
            unitBean.scale = unit.getDecimalDigits();
            unitBean.merchantId = merchantId;

            result = smallShopDataClient.updateUnit(merchantId, authCode, JSON.toJSONString(unitBean));

            ServiceManager serviceManager = acc.getServiceManager();
            acc.lock();
            try {
                if (result.success && serviceManager != null) {
                    int res = serviceManager.getUnitService().updateUnit(unit);
                    if (res != 0) {
                        result.success = false;
                        result.message = "更新失败";
                    } else {
                        getContentResolver().notifyChange(ProviderContract.UnitEntry.getContentUri(getPackageName()), null);
                    }
                }
            } finally {
                acc.unlock();
            }
        }
        intent.putExtra(EXTRA_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Deletes the unit remotely by uuid and then, only after a remote success, deletes it locally
     * under the lock. A non-zero local code becomes 删除失败.
     */
    private void handleDeleteUnit(Intent intent) {
        String unitUUID = intent.getStringExtra(EXTRA_UNIT_UUID);
        SmallShopResult result = null;

        UserAgent userAgent = UserAgentManager.getInstance(this).getCurrentUserAgent();

        if (userAgent instanceof AccountUserAgent) {
            AccountUserAgent acc = (AccountUserAgent) userAgent;
            String merchantId = acc.getMerchantId();
            String authCode = acc.getUserInfo().getToken();

            SmallShopDataClient smallShopDataClient = new SmallShopDataClient();

            result = smallShopDataClient.deleteUnit(merchantId, authCode, unitUUID);

            ServiceManager serviceManager = acc.getServiceManager();
            acc.lock();
            try {
                if (result.success && serviceManager != null) {
                    int res = serviceManager.getUnitService().deleteUnit(unitUUID);
                    if (res != 0) {
                        result.success = false;
                        result.message = "删除失败";
                    } else {
                        getContentResolver().notifyChange(ProviderContract.UnitEntry.getContentUri(getPackageName()), null);
                    }
                }
            } finally {
                acc.unlock();
            }
        }
        intent.putExtra(EXTRA_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Deletes remotely only, with no local write or notification. The result stays null when no
     * account agent is current.
     */
    private void handleDeleteSku(Intent intent) {
        SmallShopResult result = null;
        String skuTypeUUID = intent.getStringExtra(EXTRA_SKU_TYPE_UUID);


        UserAgent ua = UserAgentManager.getInstance(this).getCurrentUserAgent();
        if (ua instanceof AccountUserAgent) {
            AccountUserAgent userAgent = (AccountUserAgent) ua;
            String merchantId = userAgent.getMerchantId();
            String auth = userAgent.getUserInfo().getToken();

            SmallShopDataClient smallShopDataClient = new SmallShopDataClient();
            result = smallShopDataClient.deleteSku(merchantId, auth, skuTypeUUID);
        }

        intent.putExtra(EXTRA_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action maps to one handler, and add and update SKU share handleSkuUpsert with codes
        // 1 and 2. Unmatched actions produce no broadcast.
        String action = intent.getAction();

        if (action.equals(ACTION_ADD_CATEGORY)) {
            handleAddCategory(intent);
        } else if (action.equals(ACTION_UPDATE_CATEGORY)) {
            handleUpdateCategory(intent);
        } else if (action.equals(ACTION_DELETE_CATEGORY)) {
            handleDeleteCategory(intent);
        } else if (action.equals(ACTION_ADD_UNIT)) {
            handleAddUnit(intent);
        } else if (action.equals(ACTION_UPDATE_UNIT)) {
            handleUpdateUnit(intent);
        } else if (action.equals(ACTION_DELETE_UNIT)) {
            handleDeleteUnit(intent);
        } else if (action.equals(ACTION_ADD_SKU)) {
            handleSkuUpsert(intent, 1);
        } else if (action.equals(ACTION_UPDATE_SKU)) {
            handleSkuUpsert(intent, 2);
        } else if (action.equals(ACTION_DELETE_SKU)) {
            handleDeleteSku(intent);
        }
    }
}
