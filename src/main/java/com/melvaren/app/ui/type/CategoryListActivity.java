/*
 * Lists product categories from the content provider, either for management or, when launched
 * through startForSelect, for picking one and returning it to the caller. onCreate starts two
 * cursor loaders, one for categories and one for products. handleLoadResult turns the categories
 * into list items and keeps the products so isDeletable can refuse categories that products still
 * reference. Adds, renames, deletes and drag reordering are written straight back through the
 * ContentResolver. Select mode is carried in the launching intent by startForSelect, and
 * resetState copies it into noSort.
 */
package com.melvaren.app.ui.type;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.melvaren.app.ui.sku.TypeListActivity;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * 类别列表.
 */
public class CategoryListActivity extends TypeListActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Parsed categories in display order. Its indexes match the positions of the items built from
     * it, which onItemMove depends on.
     */
    private List<Category> categoryList;
    /**
     * Products from loader 10, refilled in place on every load; only isDeletable reads it, to find
     * categories still in use.
     */
    protected List<Product> productList;

    /**
     * Marks select mode in the intent so that resetState sees it; name is passed on as the
     * currently selected category name.
     */
    public static void startForSelect(Activity activity, int requestCode, String name) {
        Intent intent = new Intent(activity, CategoryListActivity.class);
        intent.putExtra("extra_key_select_name", name);
        intent.putExtra("extra_key_select_mode", true);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, CategoryListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected String getUnitName() {
        return "类型";
    }

    @Override
    protected String deleteItem(TypeItem typeItem) {
        // An empty string means the delete was issued; otherwise it holds the message to show.
        String errorMessage = "";
        if (isDeletable(typeItem)) {
            ContentResolver resolver = getContentResolver();

            Uri uri = ProviderContracts.Categories.getCategoryUri(getPackageName());
            // The item's remark holds the category uuid, which is appended to the category uri to
            // address a single row.
            resolver.delete(Uri.withAppendedPath(uri, typeItem.getRemark()), null, null);
        } else {
            errorMessage = "\"" + typeItem.getName() + "\"被其他商品使用,无法删除.";
        }
        return errorMessage;
    }

    /**
     * Loader 1 delivers categories and loader 10 delivers products; any other id is ignored.
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 1:
                categoryList = CursorModelParser.parseCategories(cursor);
                List<TypeItem> categories = new ArrayList<>();
                for (Category category : categoryList) {
                    // The uuid goes in as the remark, which delete, rename and selection read back
                    // later.
                    categories.add(new TypeItem(category.getName(), category.getUuid(), false, category.getSortIndex()));
                    // In select mode the row whose name matches the preselected name is recorded;
                    // for example, a match on the third category gives selectedPosition 2.
                    if (noSort && category.getName().equals(selectedItemName)) {
                        selectedPosition = categories.size() - 1;
                    }
                }
                setItems(categories);
                break;
            case 10:
                // Clearing first keeps the list from accumulating duplicates when the loader
                // delivers again.
                productList.clear();
                List<Product> productList1 = CursorModelParser.parseProducts(cursor);
                productList.addAll(productList1);
                break;
        }
    }

    @Override
    protected void editItem(TypeItem typeItem, int position) {
        // In select mode a tap returns the chosen name and uuid by reusing the launching intent as
        // result data, then closes the screen.
        if (isSelectMode()) {
            Intent data = getIntent();
            data.putExtra("extra_key_select_category_name", items.get(position).getName());
            data.putExtra("extra_key_select_category_uuid", items.get(position).getRemark());
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.editItem(typeItem, position);
        }
    }

    @Override
    protected void onNameResult(String oldName, String newName) {
        ContentValues values = new ContentValues();
        values.put("name", newName);
        ContentResolver resolver = getContentResolver();
        // An empty old name marks an add; anything else is a rename.
        if (TextUtils.isEmpty(oldName)) { // 添加
            Uri uri = ProviderContracts.Categories.getCategoriesUri(getPackageName());
            resolver.insert(uri, values);

            if (isSelectMode()) {
                Intent data = getIntent();
                data.putExtra("extra_key_select_category_name", newName);

                // The uuid of the new row is recovered by scanning all categories for the first
                // exact name match. If none matches, only the name is returned.
                Cursor cursor = resolver.query(ProviderContracts.Categories.getCategoriesUri(getPackageName()),
                        null, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        if (newName.equals(cursor.getString(cursor.getColumnIndex("name")))) {
                            data.putExtra("extra_key_select_category_uuid", cursor.getString(cursor.getColumnIndex("uuid")));
                            break;
                        }
                    }
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }

                    // The result is set and the screen closed only when the query returned a
                    // cursor.
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        } else { // 编辑
            // An unchanged name skips the write. Otherwise the row is located through the list
            // item holding the old name, and the update sends the new name and that item's uuid
            // with empty property and memo.
            if (!oldName.equals(newName)) {
                TypeItem typeItem = findItemByName(oldName);
                if (typeItem != null) {
                    values.put("uuid", typeItem.getRemark());
                    values.put("property", "");
                    values.put("memo", "");
                    Uri uri = ProviderContracts.Categories.getCategoriesUri(getPackageName());
                    resolver.update(uri, values, null, null);
                }
            }
        }
    }

    /**
     * The move is applied to categoryList first, then the moved category gets a sort index chosen
     * between its new neighbours.
     */
    @Override
    protected boolean onItemMove(int fromPosition, int toPosition) {
        boolean success = false;
        Category category = categoryList.get(fromPosition);
        categoryList.remove(fromPosition);
        categoryList.add(toPosition, category);
        List<Category> updateList = new ArrayList<>();

        // At the top the lower bound is 0; at the bottom next equals prev, which forces the
        // renumbering branch.
        int prevSortIndex = (toPosition == 0) ? 0 : categoryList.get(toPosition - 1).getSortIndex();
        int nextSortIndex = (toPosition == categoryList.size() - 1) ? prevSortIndex : categoryList.get(toPosition + 1).getSortIndex();
        // Example: neighbours 1024 and 3072 give 2048, so only the moved row changes. Neighbours
        // 1024 and 1025 give 1024, equal to prev, so every row from toPosition down is renumbered
        // 2048, 3072 and so on in steps of 1024.
        int sortIndex = (prevSortIndex + nextSortIndex) / 2;
        if (sortIndex == prevSortIndex || sortIndex == nextSortIndex) {
            for (int i = toPosition; i < categoryList.size(); i++) {
                prevSortIndex += 1024;
                category = categoryList.get(i);
                category.setSortIndex(prevSortIndex);
                updateList.add(category);
            }
        } else {
            category = categoryList.get(toPosition);
            category.setSortIndex(sortIndex);
            updateList.add(category);
        }

        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        // All rows go into one ContentValues. The first row uses plain keys and later rows add
        // their index as a suffix, e.g. name, name1, name2.
        for (int i = 0; i < updateList.size(); i++) {
            String index = (i == 0) ? "" : String.valueOf(i);
            category = updateList.get(i);
            values.put("name" + index, category.getName());
            values.put("uuid" + index, category.getUuid());
            values.put("memo" + index, category.getMemo());
            values.put("property" + index, category.getProperty());
            values.put("sortIndex" + index, category.getSortIndex());
        }

        Uri uri = ProviderContracts.Categories.getCategoriesUri(getPackageName());
        int effected = resolver.update(uri, values, null, null);

        // Success only when the reported row count equals the number of rows sent.
        if (effected == updateList.size()) {
            success = true;
        }
        return success;
    }

    /**
     * A category is blocked when its name is the preselected one or when any product's category
     * uuid equals its uuid; empty uuids never match. One blocked item makes the whole call false.
     */
    public boolean isDeletable(TypeItem... typeItem) {
        boolean deletable = true;

        for (TypeItem item : typeItem) {
            String uuid = item.getRemark();

            if (item.getName().equals(selectedItemName)) {
                deletable = false;
                break;
            }

            for (Product product : productList) {
                String categoryUUID = product.getCategoryUUID();
                if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(categoryUUID) && uuid.equals(categoryUUID)) {
                    deletable = false;
                    break;
                }
            }
        }

        return deletable;
    }

    @Override
    protected void resetState() {
        // Sorting is off in select mode.
        noSort = isSelectMode();
        selectedItemName = getIntent().getStringExtra("extra_key_select_name");
    }

    @Override
    protected void onInitData() {
        mTitleTv.setText("类型");
    }

    /**
     * initLoader reuses an existing loader with the same id rather than creating a new one.
     */
    protected void updateSelectedCount() {
        getSupportLoaderManager().initLoader(1, null, this);
        getSupportLoaderManager().initLoader(10, null, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        productList = new ArrayList<>();
        updateSelectedCount();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1:
                return new CursorLoader(context, ProviderContracts.Categories.getCategoriesUri(getPackageName()),
                        null, null, null, null);
            case 10:
                return new CursorLoader(context, ProviderContracts.Products.getProductsUri(getPackageName()),
                        null, null, null, null);
        }
        // Unknown ids get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }
}
