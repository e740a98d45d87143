/*
 * Lists product categories and lets the shared list screen add, rename and delete them through the
 * category content provider. Two cursor loaders run side by side: loader 1 reads categories and
 * hands them to the list as CategoryItem rows, and loader 10 reads all products into the products
 * field. Deletion checks that product list first, so a category is removed only when no loaded
 * product refers to its uuid. Writes go straight to the ContentResolver, and the screen refreshes
 * when the category loader delivers again.
 */
package com.melvaren.app.jinchuhuo.ui.type;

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

import com.melvaren.app.jinchuhuo.ui.sku.BaseListActivity;
import com.melvaren.app.jinchuhuo.ui.sku.CategoryItem;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.helper.SkuDataHelper;
import com.melvaren.lib.modservice.provider.CategoryUris;
import com.melvaren.lib.modservice.provider.SkuUris;

import java.util.ArrayList;
import java.util.List;

public class CategoryListActivity extends BaseListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Filled only by loader 10 and read by isUnused, so until that loader delivers it is empty and
     * every category counts as unused.
     */
    protected List<Product> products;


    public static void start(Context context) {
        Intent intent = new Intent(context, CategoryListActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected String getPageName() {
        return "CategoryListActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be allocated before initLoaders, because onLoadFinished for loader 10 calls clear()
        // on it.
        products = new ArrayList<>();
        initLoaders();
    }

    @Override
    protected void initTitle() {
        titleView.setText("类型");
    }

    @Override
    protected String getTitleText() {
        return "类型";
    }

    @Override
    protected void onItemClick(CategoryItem item, int position) {

    }

    /**
     * An empty primeName means a new category; otherwise primeName is the name before editing and
     * newName is the entered one.
     */
    @Override
    protected void saveCategory(String primeName, String newName) {
        ContentValues cv = new ContentValues();
        cv.put("name", newName);

        ContentResolver cr = getContentResolver();

        if (TextUtils.isEmpty(primeName)) {
            cr.insert(CategoryUris.getContentUri(getPackageName()), cv);
        }
        else if (!primeName.equals(newName)) {  // 类型名字没有发生变化的时候就不去修改
            // The uuid of the existing row comes from the currently loaded items, looked up by the
            // old name; if no item matches, nothing is written.
            CategoryItem categoryItem = findCategoryItem(primeName);
            if (categoryItem != null) {
                cv.put("uuid", categoryItem.getUuid());
                cv.put("property", "");
                cv.put("memo", "");
                // No selection is passed, so the row is identified only by the uuid placed in the
                // values; property and memo are overwritten with empty strings.
                cr.update(CategoryUris.getContentUri(getPackageName()), cv, null, null);
            }
        }
    }

    @Override
    protected String deleteCategory(CategoryItem categoryItem) {
        String msg;
        boolean canDelete = isUnused(categoryItem);
        if (canDelete) {
            ContentResolver cr = getContentResolver();

            // Targets one row by appending the category uuid to the item URI.
            Uri uri = Uri.withAppendedPath(CategoryUris.getItemUri(getPackageName()), categoryItem.getUuid());

            cr.delete(uri, null, null);

            // An empty message tells the caller the delete went through; a non-empty one gives the
            // reason it was refused.
            msg = "";
        }
        else {
            msg = "\"" + categoryItem.getName() + "\"被其他商品使用,无法删除.";
        }
        return msg;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = null;

        // The ids match those started in initLoaders; any other id yields null.
        switch (id) {
            case 1:
                cursorLoader = new CursorLoader(context,
                        CategoryUris.getContentUri(getPackageName()),
                        null, null, null, null);
                break;

            case 10:
                cursorLoader = new CursorLoader(context,
                        SkuUris.getContentUri(getPackageName()),
                        null, null, null, null);
                break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 10:
                products.clear();
                List<Product> productList = SkuDataHelper.toProducts(cursor);
                products.addAll(productList);
                break;

            case 1:
                List<CategoryItem> list = new ArrayList<>();
                int uuidIndex = cursor.getColumnIndex("uuid");
                int nameIndex = cursor.getColumnIndex("name");
                // Reads every row from the start of the cursor and builds fresh items
                // with the third flag false; the whole list is replaced, not merged.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String name = cursor.getString(nameIndex);
                    String uuid = cursor.getString(uuidIndex);
                    CategoryItem categoryItem = new CategoryItem(name, uuid, false);
                    list.add(categoryItem);
                }
                setCategoryItems(list);
                break;
        }
    }

    /**
     * 校验商品
     */
    public boolean isUnused(CategoryItem ...categoryArray) {
        // Returns false at the first product whose category uuid equals the uuid of any given
        // category, and empty uuids on either side never match. For example, checking a category
        // with uuid u against products with categories u and v stops at the first product and
        // gives false, while an empty argument list gives true.
        boolean unused = true;
        for (CategoryItem category : categoryArray) {
            String categoryUUID = category.getUuid();
            for(Product product:products) {
                String type = product.getCategoryUUID();
                if (!TextUtils.isEmpty(categoryUUID) && !TextUtils.isEmpty(type) && categoryUUID.equals(type)) {
                    return false;
                }
            }
        }
        return unused;
    }

    /**
     * Both loaders report to this activity; calling initLoader again with the same ids reuses the
     * existing loaders instead of starting new queries.
     */
    protected void initLoaders() {
        getSupportLoaderManager().initLoader(1, null, this);
        getSupportLoaderManager().initLoader(10, null, this);
    }
}
