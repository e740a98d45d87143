/*
 * Exposes card discount records through a single content path. query returns all discounts as one
 * JSON cell, while insert, update and delete take a JSON array of CardDiscount objects, apply it
 * item by item through CardDiscountService and count the successes. Insert and update report their
 * own count and notify observers only when every item succeeded, and otherwise hand the request to
 * the base provider; delete falls back only when reading the payload fails. Insert and update
 * count a settings change on full success, and delete counts one whenever at least one removal
 * worked.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.modcore.CardDiscountService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.CardDiscount;
import com.melvaren.lib.modservice.cursor.ChangeCounter;
import com.melvaren.lib.modservice.cursor.SqlArgs;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.List;

public class CardDiscountProvider extends BaseServiceProvider {

    /**
     * Recognizes only the "cardDiscount" path, under code 0; every other URI goes to the
     * base-class behaviour or gets a null cursor.
     */
    private UriMatcher uriMatcher;

    public CardDiscountProvider(Context context, String authority) {
        super(context);
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "cardDiscount", 0);
    }

    @Override
    public int match(Uri uri) {
        return uriMatcher.match(uri);
    }

    @Override
    protected int updateInternal(ServiceManager serviceManager, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;
        if (serviceManager == null) {
            return result;
        }

        CardDiscountService cardDiscountService = serviceManager.getCardDiscountService();

        switch (uriMatcher.match(uri)) {
            case 0: {
                // Payload: the "CardDiscount" value must be a JSON array of CardDiscount objects,
                // which fastjson parses into a list.
                if (values.containsKey("CardDiscount")) {
                    List<CardDiscount> discountArrayList = JSONObject.parseArray(values.getAsString("CardDiscount"), CardDiscount.class);
                    if (discountArrayList != null) {
                        for (CardDiscount discount : discountArrayList) {
                            // A return value of 0 from modifyCardDiscount counts as a successful
                            // modification.
                            if (cardDiscountService.modifyCardDiscount(discount) == 0) {
                                result++;
                            }
                        }

                        // Success is all-or-nothing. Example: with 3 items of which 2 succeed, 2
                        // is not equal to 3, so the call goes to the base class while the two
                        // modified items stay modified. An empty array gives 0 == 0 and is
                        // reported as success, with a notification.
                        if (result == discountArrayList.size()) {
                            ChangeCounter.addSettingsChange(1);
                            context.getContentResolver().notifyChange(uri, null);
                            return result;
                        }
                    }
                }
                // Reached when the key is missing, parsing gives null, or some items failed; the
                // base class result replaces the local count.
                result = super.updateInternal(serviceManager, uri, values, selection, selectionArgs);
                break;
            }
            default: {
                result = super.updateInternal(serviceManager, uri, values, selection, selectionArgs);
            }
        }

        return result;
    }

    @Override
    protected int deleteInternal(ServiceManager serviceManager, Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        if (serviceManager == null) {
            return result;
        }

        CardDiscountService cardDiscountService = serviceManager.getCardDiscountService();

        switch (uriMatcher.match(uri)) {
            case 0: {

                // Selection and selectionArgs are bound into a JSON object, and the discount array
                // is expected as a string under "CardDiscount".
                org.json.JSONObject values = SqlArgs.bindColumnValues(selection, selectionArgs);

                // A missing key (org.json getString throws JSONException) or a null parse result
                // (NullPointerException in the loop) lands in the catch. Because case 0 has no
                // break, control then falls through to the default branch.
                try {

                    List<CardDiscount> discountArrayList = JSONObject.parseArray(
                            values.getString("CardDiscount"),
                            CardDiscount.class
                    );

                    for (CardDiscount discount : discountArrayList) {
                        String uuid = discount.UUID;
                        // Only entries that carry a UUID are removed, and a return value of 0 from
                        // removeCardDiscount counts as one removal.
                        if (!TextUtils.isEmpty(uuid)) {
                            if (cardDiscountService.removeCardDiscount(uuid) == 0) {
                                result++;
                            }
                        }
                    }

                    // Observers of the CardDiscounts URI are notified even when nothing was
                    // removed, but the settings change count moves only when at least one removal
                    // succeeded.
                    context.getContentResolver().notifyChange(
                            ProviderContracts.CardDiscounts.getUri(context.getPackageName()), null
                    );

                    if (result > 0) {
                        ChangeCounter.addSettingsChange(1);
                    }

                    return result;
                } catch (Exception ignored) {
                    // 解析失败时交给父类处理
                }
            }
            default: {
                result = super.deleteInternal(serviceManager, uri, selection, selectionArgs);
            }
        }

        return result;
    }

    @Override
    protected Cursor queryInternal(ServiceManager serviceManager, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns null rather than an empty cursor when the service manager is missing or the URI
        // does not match.
        MatrixCursor cursor = null;
        if (serviceManager == null) {
            return cursor;
        }

        CardDiscountService cardDiscountService = serviceManager.getCardDiscountService();

        switch (uriMatcher.match(uri)) {
            case 0: {
                CardDiscount[] cardDiscountList = cardDiscountService.queryCardDiscounts();
                // The entire discount array is serialized into a single cell of a single row.
                String values = JSONObject.toJSONString(cardDiscountList);

                cursor = new MatrixCursor(new String[]{"CardDiscount"});
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(values);

                // Only the URI from the last call stays registered, so the cursor watches the
                // CardDiscounts URI, which delete notifies; insert and update notify the request
                // URI instead.
                cursor.setNotificationUri(context.getContentResolver(), uri);
                cursor.setNotificationUri(context.getContentResolver(), ProviderContracts.CardDiscounts.getUri(context.getPackageName()));
            }
        }
        return cursor;
    }

    @Override
    protected Uri insertInternal(ServiceManager serviceManager, Uri uri, ContentValues values) {
        Uri resultUri;

        if (serviceManager == null) {
            return null;
        }

        CardDiscountService cardDiscountService = serviceManager.getCardDiscountService();

        switch (uriMatcher.match(uri)) {
            case 0: {
                if (values.containsKey("CardDiscount")) {
                    List<CardDiscount> discountArrayList = JSONObject.parseArray(values.getAsString("CardDiscount"), CardDiscount.class);
                    int result = 0;
                    if (discountArrayList != null) {

                        for (CardDiscount discount : discountArrayList) {
                            // A non-empty UUID returned by the service counts as a successful
                            // insert.
                            String resultUUID = cardDiscountService.insertCardDiscount(discount);
                            if (!TextUtils.isEmpty(resultUUID)) {
                                result++;
                            }
                        }

                        if (result == discountArrayList.size()) {
                            ChangeCounter.addSettingsChange(1);
                            context.getContentResolver().notifyChange(uri, null);
                            // On full success the count is appended to the request URI; for
                            // example, three inserted items on ".../cardDiscount" give
                            // ".../cardDiscount/3".
                            resultUri = Uri.withAppendedPath(uri, String.valueOf(result));
                            return resultUri;
                        }
                    }
                }

                // Reached when the key is missing, parsing gives null, or some inserts failed; the
                // items already inserted remain, and the base class decides the returned URI.
                resultUri = super.insertInternal(serviceManager, uri, values);
                return resultUri;
            }

            default: {
                resultUri = super.insertInternal(serviceManager, uri, values);
                return resultUri;
            }
        }


    }
}
