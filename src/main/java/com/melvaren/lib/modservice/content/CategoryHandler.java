/*
 * Serves category data for a content provider by matching URIs under the given authority to codes
 * and passing each request to the CategoryService taken from the ServiceManager. Updates modify
 * several categories from one ContentValues, deletes go by uuid, queries list all categories as
 * rows, and inserts build a category from values and return a URI ending in its new id. Every
 * successful write bumps the settings change counter through ChangeCounter.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.melvaren.lib.modcore.CategoryService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modservice.cursor.ChangeCounter;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;

/**
 * Description: 商品分类
 */
public class CategoryHandler extends BaseServiceProvider {

    /**
     * Maps paths under the constructor's authority to codes 1 to 4. Every method switches on these
     * codes, so a code changed here must also be changed in each switch.
     */
    private UriMatcher uriMatcher;

    public CategoryHandler(Context context, String type) {
        super(context);
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(type, "categories", 1);
        uriMatcher.addURI(type, "categories/item", 4);
        // A '#' segment matches only digits, so 'categories/item' gets code 4 and 'categories/12'
        // gets code 2.
        uriMatcher.addURI(type, "categories/#", 2);
        uriMatcher.addURI(type, "categories/uuid/*", 3);
    }

    /**
     * 是否匹配路径
     */
    @Override
    public int match(Uri uri) {
        return uriMatcher.match(uri);
    }

    @Override
    public int updateInternal(ServiceManager m, Uri uri, ContentValues values, String where, String[] args) {
        // Counts the categories that the service modified successfully. A URI other than code 1
        // leaves the count at 0.
        int result = 0;
        if (m != null) {
            CategoryService service = m.getCategoryService();
            switch (uriMatcher.match(uri)) {
                case 1:
                    String tail;
                    // Reads an indexed batch. Round 0 uses plain keys such as uuid and name, and
                    // round i uses uuid1, name1 and so on. The loop stops at the first index whose
                    // uuid key is missing. Example: the keys uuid, name, uuid1 and sortIndex1
                    // update two categories and the loop stops at uuid2. A uuid2 with no uuid1 is
                    // never read.
                    for (int i = 0; true; i++) {
                        tail = (i == 0) ? "" : String.valueOf(i);
                        // Each round uses a new Category, so only the fields whose keys are
                        // present are set on it.
                        Category category = new Category();
                        if (values.containsKey("uuid" + tail)) {
                            category.setUuid(values.getAsString("uuid" + tail));
                            if (values.containsKey("name" + tail)) {
                                category.setName(values.getAsString("name" + tail));
                            }
                            if (values.containsKey("memo" + tail)) {
                                category.setMemo(values.getAsString("memo" + tail));
                            }
                            if (values.containsKey("property" + tail)) {
                                category.setProperty(values.getAsString("property" + tail));
                            }
                            if (values.containsKey("sortIndex" + tail)) {
                                category.setSortIndex(values.getAsInteger("sortIndex" + tail));
                            }
                            // A service return of 0 means success. Other codes are skipped without
                            // stopping the batch.
                            if (service.modifyCategory(category) == 0) {
                                result++;
                            }
                        } else {
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Ticks the counter once per call, however many categories were modified.
            if (result > 0) {
                //刷新变更数据计数器
                ChangeCounter.addSettingsChange(1);
            }
        }
        return result;
    }

    @Override
    public int deleteInternal(ServiceManager m, Uri uri, String where, String[] args) {
        int result = 0;
        if (m != null) {
            CategoryService service = m.getCategoryService();
            switch (uriMatcher.match(uri)) {
                case 3:
                    String uuid = uri.getLastPathSegment();
                    if (service.isCategoryDeletable(uuid)) {
                        result = service.removeCategory(uuid);
                    } else {
                        // Returns -1003 to the caller when the service refuses the deletion, and
                        // no removal is attempted.
                        result = -1003;
                    }
                    break;
                default:
                    break;
            }
            // deleteCategory's return is treated as 0 on success; the counter goes up only when
            // the URI matched the delete route.
            if (result == 0 && uriMatcher.match(uri) == 3) {
                //刷新变更数据计数器
                ChangeCounter.addSettingsChange(1);
            }
        }
        return result;
    }

    @Override
    public Cursor queryInternal(ServiceManager m, Uri uri, String[] proj, String where, String[] args, String order) {
        // This zero-column cursor is the result for a null manager, an unmatched URI or a null
        // category list.
        Cursor cursor = new MatrixCursor(new String[]{});
        if (m == null) {
            cursor.setNotificationUri(context.getContentResolver(), uri);
            return cursor;
        }
        CategoryService service = m.getCategoryService();
        switch (uriMatcher.match(uri)) {
            case 1:
                Category[] categories = service.queryCategories();
                // A null list returns the empty cursor before the notification URI is set, unlike
                // the other empty results.
                if (categories != null) {
                    // Column order must match the order of the builder.add calls below. One row is
                    // added per category.
                    String[] columns = new String[]{"_id", "name", "memo", "property", "uuid", "sortIndex"};
                    MatrixCursor.RowBuilder builder;
                    MatrixCursor subCursor = new MatrixCursor(columns);
                    for (Category category : categories) {
                        builder = subCursor.newRow();
                        builder.add(category.getId());
                        builder.add(category.getName());
                        builder.add(category.getMemo());
                        builder.add(category.getProperty());
                        builder.add(category.getUuid());
                        builder.add(category.getSortIndex());
                    }
                    cursor = subCursor;
                } else
                    return cursor;
                break;
            default:
                break;
        }
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insertInternal(ServiceManager m, Uri uri, ContentValues values) {
        Uri result = null;
        if (m != null) {
            CategoryService service = m.getCategoryService();
            Category category;
            int id;
            switch (uriMatcher.match(uri)) {
                case 1:
                    // Only name, memo and property are read from values on this route. Uuid and
                    // sortIndex are not copied.
                    category = new Category();
                    if (values.containsKey("name")) {
                        category.setName(values.getAsString("name"));
                    }
                    if (values.containsKey("memo")) {
                        category.setMemo(values.getAsString("memo"));
                    }
                    if (values.containsKey("property")) {
                        category.setProperty(values.getAsString("property"));
                    }
                    if (service.insertCategory(category) == 0) {
                        //刷新变更数据计数器
                        ChangeCounter.addSettingsChange(1);
                        // Reads the id from the same object after insertCategory returns and
                        // appends it to the categories directory URI. For example, id 7 gives that
                        // URI ending in /7.
                        id = category.getId();
                        result = ContentUris.withAppendedId(ProviderContracts.Categories.getCategoriesDirUri(packageName), id);
                    }
                    break;
                case 4:
                    // Route 4 lets ModelValues build the whole category from values. On success it
                    // also notifies observers of the categories URI.
                    category = ModelValues.parseCategory(values);
                    if (service.insertCategory(category) == 0) {
                        //刷新变更数据计数器
                        ChangeCounter.addSettingsChange(1);
                        id = category.getId();
                        context.getContentResolver().notifyChange(ProviderContracts.Categories.getCategoriesUri(packageName), null);
                        result = ContentUris.withAppendedId(ProviderContracts.Categories.getCategoriesDirUri(packageName), id);
                    }
                default:
                    break;
            }
        }
        // Null when the manager is null, the URI matches neither insert route, or the service
        // returned a non-zero code.
        return result;
    }
}
