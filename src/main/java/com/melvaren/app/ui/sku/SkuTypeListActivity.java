/*
 * Lists all SKU types from the content provider and lets the user add, edit, rename, delete and
 * reorder them, on top of the list handling in TypeListActivity. A CursorLoader started in
 * onCreate feeds loadSkuTypes, which rebuilds two parallel lists. skuTypes holds full SKUType
 * objects for reordering, and the TypeItems passed to setItems drive the display, each carrying
 * the type UUID in its remark. Adding and editing open SkuEditActivity. Renames and moves are
 * written back through ContentResolver updates keyed by UUID, and deletes go to a per-type URI.
 */
package com.melvaren.app.ui.sku;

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

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.melvaren.app.dialog.DisplayUtils;
import com.melvaren.app.resource.common.R;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建Activity：{@link #start(Context)}
 */
public class SkuTypeListActivity extends TypeListActivity implements LoaderManager.LoaderCallbacks {

    private static final int LOADER_ID_SKU_TYPE = 1;

    /**
     * Matches the displayed list position for position. It is rebuilt on each load and reordered
     * in place by onItemMove.
     */
    private List<SKUType> skuTypes;

    /**
     * 启动Activity
     *
     * @param context 上下文
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SkuTypeListActivity.class);
        context.startActivity(intent);
    }

    /**
     * 获得列表类型的名称
     * @return 类型名称
     */
    @Override
    protected String getUnitName() {
        return "规格";
    }

    @Override
    protected void addItem() {
        SkuEditActivity.start(context);
    }

    @Override
    protected void editItem(TypeItem typeItem, int position) {
        // Only the name and the UUID, taken from the remark, are carried over; no sort index is
        // set here.
        SKUType skuType = new SKUType(typeItem.getName());
        skuType.setSkuTypeUUID(typeItem.getRemark());
        SkuEditActivity.startEdit(this, skuType);
    }

    @Override
    protected boolean onItemMove(int fromPosition, int toPosition) {
        boolean result;
        // The item is moved in the local list first, so its new neighbours are read at their
        // updated positions.
        SKUType from = skuTypes.get(fromPosition);
        skuTypes.remove(fromPosition);
        skuTypes.add(toPosition, from);
        List<SKUType> resultSkuTypes = new ArrayList<>();

        // The new sort index goes midway between the new neighbours. At the top, 0 is the lower
        // bound; at the bottom, the lower bound is reused, which always forces renumbering.
        // Example: neighbours 1024 and 2048 give 1536, and only the moved item is written.
        // Neighbours 1024 and 1025 give 1024, equal to the lower bound, so renumbering runs.
        int startIndex = toPosition == 0 ? 0 : skuTypes.get(toPosition - 1).getSkuSortIndex();
        int endIndex = toPosition == (skuTypes.size() - 1) ? startIndex : skuTypes.get(toPosition + 1).getSkuSortIndex();
        int currentIndex = (startIndex + endIndex) / 2;
        if (currentIndex == startIndex || currentIndex == endIndex) {
            // 相邻排序值之间没有空隙，从当前位置起依次以1024为间隔重新分配排序值
            int index = toPosition;
            // Renumbering covers the moved item and every item after it, counting up from the
            // lower neighbour. For example, after 1024 the moved item gets 2048 and the next gets
            // 3072. Items above are left unchanged.
            while (index < skuTypes.size()) {
                startIndex = 1024 + startIndex;
                SKUType temp = skuTypes.get(index);
                temp.setSkuSortIndex(startIndex);
                resultSkuTypes.add(temp);
                index++;
            }
        } else {
            SKUType temp = skuTypes.get(toPosition);
            temp.setSkuSortIndex(currentIndex);
            resultSkuTypes.add(temp);
        }

        ContentResolver contentResolver = getContentResolver();
        ContentValues values = new ContentValues();
        // All changed types go into one ContentValues. The first uses bare column names; later
        // ones append their list index, such as skuTypeName1 and skuTypeName2.
        for (int i = 0; i < resultSkuTypes.size(); i++) {
            String temp = String.valueOf(i == 0 ? "" : i);
            SKUType skuType = resultSkuTypes.get(i);
            values.put("skuTypeUUID" + temp, skuType.getSkuTypeUUID());
            values.put("skuTypeName" + temp, skuType.getSkuTypeName());
            values.put("skuSortIndex" + temp, skuType.getSkuSortIndex());
        }
        Uri uri = ProviderContracts.SkuTypes.getSkuTypesUri(getPackageName());
        int updateCount = contentResolver.update(uri, values, null, null);
        // The move counts as successful only if the provider reports one updated row per changed
        // type.
        if (updateCount == resultSkuTypes.size()) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    protected void onNameResult(String lastName, String newName) {
        ContentValues values = new ContentValues();
        values.put("skuTypeName", newName);

        ContentResolver contentResolver = getContentResolver();
        // An empty previous name means a new type, which is inserted with only its name. An
        // unchanged name writes nothing.
        if (TextUtils.isEmpty(lastName)) {
            Uri uri = ProviderContracts.SkuTypes.getSkuTypesUri(getPackageName());
            contentResolver.insert(uri, values);
        } else if (!lastName.equals(newName)) {
            // The UUID is found through the item's previous name. If no item matches, the rename
            // is dropped.
            TypeItem typeItem = findItemByName(lastName);
            if (typeItem != null) {
                values.put("skuTypeUUID", typeItem.getRemark());
                values.put("skuTypeName", newName);
                Uri uri = ProviderContracts.SkuTypes.getSkuTypesUri(getPackageName());
                contentResolver.update(uri, values, null, null);
            }
        }
    }

    @Override
    protected void createMenuCreator() {
        menuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Builds one swipe action, a delete button 70dp wide with white title text, under
                // id 0.
                int width = DisplayUtils.dp2px(context, 70.0F);
                int textSize = DisplayUtils.sp2px(context, 6.0F);

                SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                deleteItem.setId(0);
                deleteItem.setBackground(R.color.primary);
                deleteItem.setWidth(width);
                deleteItem.setTitle("删除");
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitleSize(textSize);
                menu.addMenuItem(deleteItem);
            }
        };
    }

    @Override
    protected String deleteItem(TypeItem typeItem) {
        String erroeMsg = "";
        // Deletes by appending the type UUID to the single-type URI. A result of -1003 produces
        // the in-use message naming the type; any other result returns an empty string.
        int deleteCount = getContentResolver().delete(Uri.withAppendedPath(ProviderContracts.SkuTypes.getSkuTypeUri(getPackageName()), typeItem.getRemark()), null, null);
        if (deleteCount == -1003) {
            erroeMsg = "\"" + typeItem.getName() + "\"被其他商品使用,无法删除";
        }
        return erroeMsg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the loader whose results arrive in onLoadFinished and then loadSkuTypes.
        getSupportLoaderManager().initLoader(LOADER_ID_SKU_TYPE, null, this);
    }

    @Override
    protected void onInitData() {
        mTitleTv.setText(R.string.sku);
        emptyView.setText("暂无规格");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_ID_SKU_TYPE:
                // A null projection and selection with no sort order: every column of every SKU
                // type.
                loader = new CursorLoader(context, ProviderContracts.SkuTypes.getSkuTypesUri(getPackageName()), null, null, null, null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        loadSkuTypes(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * 加载sku type
     */
    public void loadSkuTypes(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {
            case LOADER_ID_SKU_TYPE:
                // Clearing rather than replacing keeps the same list instance.
                if (skuTypes != null) {
                    skuTypes.clear();
                } else {
                    skuTypes = new ArrayList<>();
                }

                List<TypeItem> typeItems = new ArrayList<>();

                // Column positions are looked up once per cursor, not per row.
                int skuIdIndex = data.getColumnIndex("skuTypeUUID");
                int skuNameIndex = data.getColumnIndex("skuTypeName");
                int skuSortIndex = data.getColumnIndex("skuSortIndex");

                while (data.moveToNext()) {

                    String skuName = data.getString(skuNameIndex);
                    String skuId = data.getString(skuIdIndex);
                    int sortIndex = data.getInt(skuSortIndex);

                    SKUType skuType = new SKUType();
                    skuType.setSkuTypeUUID(skuId);
                    skuType.setSkuTypeName(skuName);
                    skuType.setSkuSortIndex(sortIndex);

                    skuTypes.add(skuType);
                    // The UUID becomes the TypeItem remark, which editItem, onNameResult and
                    // deleteItem read back.
                    typeItems.add(new TypeItem(skuName, skuId, false, sortIndex));
                }

                // Replaces the displayed items with the freshly built list.
                setItems(typeItems);
                break;
            default:
                break;
        }
    }
}
