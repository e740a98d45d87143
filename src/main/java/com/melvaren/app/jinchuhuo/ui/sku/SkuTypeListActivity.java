/*
 * Lists SKU types read from a content provider and lets the user delete or rename a type, or open
 * its values for editing. onCreate passes loader id 1 and this activity to the loader manager.
 * onCreateLoader answers that id with a CursorLoader on the type content URI, and onLoadFinished
 * turns each row into a CategoryItem handed to setItems. Renames go through showEditDialog, which
 * checks the new name before saveSkuType inserts or updates through the ContentResolver.
 * getDeleteMessage performs the provider delete itself, and openSkuValueEdit starts
 * SkuValueEditActivity for the chosen type.
 */
package com.melvaren.app.jinchuhuo.ui.sku;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.util.DensityUtils;
import com.melvaren.app.jinchuhuo.common.util.ToastUtil;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modservice.provider.SkuTypeUris;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：规格类型列表
 */
public class SkuTypeListActivity extends BaseListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public static void start(Context context) {
        Intent intent = new Intent(context, SkuTypeListActivity.class);
        context.startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only id 1 is served, the same number passed in onCreate; any other id gets a null
        // loader.
        if (id == 1) {
            return new CursorLoader(context, SkuTypeUris.getContentUri(getPackageName()), null, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 1:
                List<CategoryItem> items = new ArrayList<>();
                // Column indexes are looked up once, before the loop; if a name does not match a
                // provider column, getColumnIndex returns -1.
                int indexUUID = data.getColumnIndex("skuTypeUUID");
                int indexName = data.getColumnIndex("skuTypeName");
                // Each load builds a new list that replaces the previous items through setItems
                // rather than appending to them.
                while (data.moveToNext()) {
                    String typeName = data.getString(indexName);
                    String typeUUID = data.getString(indexUUID);
                    CategoryItem item = new CategoryItem(typeName, typeUUID, false);
                    items.add(item);
                }
                setItems(items);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id 1 here must equal the id checked in onCreateLoader and onLoadFinished, or no rows
        // are ever shown.
        getSupportLoaderManager().initLoader(1, null, this);
    }

    /**
     * 初始化title
     */
    @Override
    protected void initTitle() {
        titleView.setText(R.string.sku);
    }

    @Override
    protected String getTitleText() {
        return "规格";
    }

    @Override
    protected void initMenuCreator() {
        // Each row gets two swipe entries, 70dp wide with white titles: openItem carries the 删除
        // (delete) title and is added to the menu before editItem (编辑), so it comes first.
        menuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(context);
                openItem.setId(0);
                openItem.setBackground(R.color.primary);
                openItem.setWidth(DensityUtils.dpToPx(context, 70));
                openItem.setTitle("删除");
                openItem.setTitleColor(Color.WHITE);
                openItem.setTitleSize(18);

                SwipeMenuItem editItem = new SwipeMenuItem(context);
                editItem.setId(1);
                editItem.setBackground(R.color.x_x_dark_gray);
                editItem.setWidth(DensityUtils.dpToPx(context, 70));
                editItem.setTitle("编辑");
                editItem.setTitleColor(Color.WHITE);
                editItem.setTitleSize(18);
                menu.addMenuItem(openItem);
                menu.addMenuItem(editItem);
            }
        };
    }

    /**
     * 打开规格值编辑
     *
     * @param item     规格类型
     * @param position 选择position
     */
    @Override
    protected void openSkuValueEdit(CategoryItem item, int position) {
        // Only the name and UUID are copied; SkuValueEditActivity uses the name for its title and
        // the UUID to query and save values.
        SKUType type = new SKUType(item.getName());
        type.setSkuTypeUUID(item.getUuid());
        SkuValueEditActivity.start(this, type);
    }

    /**
     * 保存数据
     *
     * @param name 修改之前
     * @param text 修改之后
     */
    @Override
    protected void saveSkuType(String name, String text) {
        ContentValues values = new ContentValues();
        values.put("skuTypeName", text);

        ContentResolver contentResolver = getContentResolver();
        // An empty old name means a new type, so only the name is inserted and the provider is
        // left to assign the UUID.
        if (TextUtils.isEmpty(name)) {
            contentResolver.insert(SkuTypeUris.getContentUri(getPackageName()), values);
        } else if (!name.equals(text)) {
            CategoryItem item = findItemByName(name);
            if (item != null) {
                values.put("skuTypeUUID", item.getUuid());
                values.put("skuTypeName", text);
                contentResolver.update(SkuTypeUris.getContentUri(getPackageName()), values, null, null);
            }
        }
    }

    /**
     * 删除一条数据
     */
    @Override
    protected String getDeleteMessage(CategoryItem type) {
        ContentResolver resolver = getContentResolver();
        // The type UUID is appended as a path segment of the delete URI, and the integer result is
        // checked as a status. Only -1003 yields a refusal text; any other result returns an empty
        // string.
        int result = resolver.delete(Uri.withAppendedPath(SkuTypeUris.getDeleteUri(getPackageName()), type.getUuid()),
                null, null);

        // 被商品引用时返回 -1003
        if (result == -1003) {
            String message = "\"" + type.getName() + "\"被其他商品使用,无法删除";
            return message;
        }
        return "";
    }

    /**
     * 重命名规格类型
     */
    @Override
    protected void renameItem(CategoryItem item, int position) {
        showEditDialog(item.getName());
    }

    /**
     * oldContentText must be non-null, because its length is used to put the cursor at the end of
     * the text.
     */
    private void showEditDialog(String oldContentText){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View dialogView = View.inflate(context,R.layout.dialog_edit,null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.dialog_edit_et);
        editText.setText(oldContentText);
        editText.setSelection(oldContentText.length());

        final View confirmTV = dialogView.findViewById(R.id.dialog_edit_confirm_tv);
        View cancleTv = dialogView.findViewById(R.id.dialog_edit_cancel_tv);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        confirmTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString();
                // An empty entry shows a toast and leaves the dialog open so the user can correct
                // it.
                if (TextUtils.isEmpty(text)) {
                    ToastUtil.showRes(SkuTypeListActivity.this, R.string.tip_empty_type_in);
                    return;
                }

                // This equality check must come before containsItemName, since the old name is
                // still in the list. Example: renaming "A" to "A" closes silently here instead of
                // reporting a duplicate.
                if (text.equals(oldContentText)) {
                    dialog.dismiss();
                    return;
                }

                // Example: renaming "A" to "B" when "B" already exists shows the duplicate toast
                // and keeps the dialog open. Renaming to an unused "C" saves and closes.
                if (!containsItemName(text)) {//修改的名称不存在
                    //保存修改的名称
                    saveSkuType(oldContentText, text);
                    dialog.dismiss();
                } else {//修改的名称已存在
                    ToastUtil.showRes(SkuTypeListActivity.this, R.string.tip_duplicate_type_in);
                }
            }
        });

        cancleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * 获取模块名称
     */
    @Override
    protected String getPageName() {
        return "SkuTypeListActivity";
    }
}
