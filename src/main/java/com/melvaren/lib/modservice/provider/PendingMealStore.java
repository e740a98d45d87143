/*
 * Keeps a list of pending meals for each account book, stored as a JSON array in ServicePrefs, and
 * merges newly added manifests into it. addPendingManifest and addPendingManifests go through
 * collectPendingMeals. That method loads the stored items, refreshes or creates an entry for each
 * given manifest and drops entries older than four hours. savePendingMeals then writes the list
 * back and posts an EventBusHolder on the default EventBus. The storage key is the current
 * session's book id; with no session or an empty id, nothing is read, written or posted.
 */
package com.melvaren.lib.modservice.provider;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.bean.PendingMealItem;
import com.melvaren.lib.modservice.event.EventBusHolder;
import com.melvaren.lib.modservice.cursor.ServicePrefs;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PendingMealStore {

    private static String getCurrentUserKey(Context context) {
        // Returns an empty string when there is no session, which callers take as "no storage".
        AccountBookAgent session = UserManager.getInstance(context).getCurrentSession();
        return session != null ? session.getCurrentBookId() : "";
    }

    private static List<PendingMealItem> collectPendingMeals(Context context, List<Manifest> manifests, String manifestId) {
        List<PendingMealItem> pendingMeals = new ArrayList<>();
        String key = getCurrentUserKey(context);
        if (!TextUtils.isEmpty(key)) {
            List<PendingMealItem> storedMeals = JSONArray.parseArray(ServicePrefs.getPendingMeals(context, key), PendingMealItem.class);
            // An empty stored string can parse to null, so it is normalised to an empty list.
            if (storedMeals == null) {
                storedMeals = new ArrayList<>();
            }

            Map<String, Manifest> manifestMap = new HashMap<>();
            if (manifests != null) {
                for (Manifest m : manifests) {
                    // Manifests are keyed by id; when two share an id, the later one replaces the
                    // earlier.
                    manifestMap.put(m.id, m);
                }
            }

            // Unix time in seconds, narrowed to int; checkoutTime is compared in the same unit.
            int current = (int) (System.currentTimeMillis() / 1000);

            for (PendingMealItem item : storedMeals) {
                if (manifestMap.size() > 0) {
                    // Each match is removed from the map, so after the loop only manifests with no
                    // stored item remain and become new entries; a matched item's checkoutTime is
                    // reset to now.
                    Manifest m = manifestMap.remove(item.manifestId);
                    if (m != null) {
                        item.checkoutTime = current;
                    }
                }

                // Keeps items checked out less than 14400 seconds (4 hours) ago, so an item from 5
                // hours ago is dropped. A non-empty manifestId also excludes that manifest's item;
                // addPendingManifests passes null, so only age filters there.
                if (current - item.checkoutTime < 4 * 3600 && (TextUtils.isEmpty(manifestId) || !item.manifestId.equals(manifestId))) {
                    pendingMeals.add(item);
                }
            }

            if (manifestMap.size() > 0) {
                for (Manifest m : manifestMap.values()) {
                    int count = 0;
                    for (Manifest.ManifestTransaction t : m.manifestTransactions) {
                        // Sums productCount over the manifest's transactions to get the total
                        // number of dishes.
                        count += t.productCount;
                    }
                    // Summary text gives the dish count and the final amount to two decimals, for
                    // example 3 dishes totalling 45.50.
                    String info = String.format(Locale.CHINA, "%d 份菜品，共计%.2f元", count, m.calculateFinalAmount());
                    pendingMeals.add(new PendingMealItem(m.getPlateNumber(), m.id, current, info));
                }
            }
        }
        return pendingMeals;
    }

    public static void addPendingManifest(Context context, Manifest manifest) {
        List<Manifest> manifests = new ArrayList<>();
        manifests.add(manifest);
        addPendingManifests(context, manifests);
    }

    public static void addPendingManifests(Context context, List<Manifest> manifests) {
        List<PendingMealItem> pendingMeals = collectPendingMeals(context, manifests, null);
        savePendingMeals(context, pendingMeals);
    }

    private static void savePendingMeals(Context context, List<PendingMealItem> pendingMeals) {
        String key = getCurrentUserKey(context);
        if (!TextUtils.isEmpty(key)) {
            ServicePrefs.savePendingMeals(context, key, JSONArray.toJSONString(pendingMeals));
            // The event is posted only when a key exists and the list was written.
            EventBus.getDefault().post(new EventBusHolder());
        }
    }

}
