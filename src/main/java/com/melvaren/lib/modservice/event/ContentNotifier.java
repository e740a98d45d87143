/*
 * Turns changed model objects into EventBus posts, ContentResolver change notifications and
 * ChangeCounter increments. notifyObjectChanged wraps one object in a list for notifyListChanged.
 * That method first collects URIs and events into sets, then posts the events, records a settings
 * change if needed, and finally notifies each distinct URI, using the app's package name as the
 * authority.
 */
package com.melvaren.lib.modservice.event;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.cursor.ChangeCounter;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is a helper class that posts change events and content change notifications for changed objects
 */
public class ContentNotifier {


    /**
     * Notifies the system that single objectChanged
     *
     * @param object one object changed
     */
    public static void notifyObjectChanged(Context context, Object object) {
        List<Object> objectList = new ArrayList<>();
        objectList.add(object);
        notifyListChanged(context, objectList);
    }

    public static void notifyListChanged(Context context, List<Object> objectList) {
        String authority = context.getPackageName();
        Set<Uri> uriSet = new HashSet<>();
        Set<Object> objectSet = new HashSet<>();
        Set<Class<?>> typeSet = new HashSet<>();
        // 默认事件总线
        org.greenrobot.eventbus.EventBus eventBus = org.greenrobot.eventbus.EventBus.getDefault();

        boolean hasSettingsChanged = false;
        // Walks the list from the end, so among several objects of one class the last in the list
        // is the one posted. For [Product a, Product b, Contacts c], c and b are posted, a is not,
        // and three URIs are notified.
        for (int i = objectList.size() - 1; i >= 0; i--) {
            Object object = objectList.get(i);

            if (object instanceof Product) {
                uriSet.add(ProviderContracts.Products.getProductsUri(authority));
                hasSettingsChanged = true;
            } else if (object instanceof BeginningInventoryInfo) {
                // 期初库存同步到了库存信息 刷新库存
                objectSet.add(new InventoryDetail());
                uriSet.add(ProviderContracts.Inventory.getInventoryUri(authority));
            } else if (object instanceof Contacts) {
                uriSet.add(ProviderContracts.Contacts.getContactsUri(authority));
                uriSet.add(ProviderContracts.Contacts.getContactRelationshipUri(authority));
                hasSettingsChanged = true;
            } else if (object instanceof Manifest) {
                // Counters are not deduplicated: each Manifest adds 2 pending changes, so three
                // manifests add 6 even though each of their URIs is notified once.
                ChangeCounter.addPendingChange(1);
                uriSet.add(ProviderContracts.Manifests.getManifestsUri(authority));
                // 更新了单子之后 刷新库存
                objectSet.add(new InventoryDetail());
                uriSet.add(ProviderContracts.Inventory.getInventoryUri(authority));
                uriSet.add(ProviderContracts.TableUsage.getTableUsageUri(authority));
                // 再计一次
                ChangeCounter.addPendingChange(1);
            }

            // Elements must not be null, since getClass() is called on each. Objects of classes
            // not matched above are still posted once per class.
            if (!typeSet.contains(object.getClass())) {
                // 投递更新事件
                objectSet.add(object);
                typeSet.add(object.getClass());
            }
        }

        // 所有事件收集完之后 投递事件
        for (Object object : objectSet) {
            eventBus.post(object);
        }

        // The settings change is counted once per call, however many Product or Contacts objects
        // arrived.
        if (hasSettingsChanged) {
            // 更新资料 插入一个标志
            ChangeCounter.addSettingsChange(1);
        }

        ContentResolver cr = context.getContentResolver();
        for (Uri uri : uriSet) {
            cr.notifyChange(uri, null);
            Log.d("notify", uri.toString());
        }

    }

}
