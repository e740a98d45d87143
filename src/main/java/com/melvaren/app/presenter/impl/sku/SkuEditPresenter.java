/*
 * Edits one SKU type and its values. loadSkuValue sets the type and, when the type already has a
 * UUID, loads its values through a CursorLoader. The loaded values are kept in mSkuValueList, and
 * their names, together with the type name, are recorded in mOldValueNameMap as the baseline for
 * detecting edits. Values the user adds go to mNewSkuValueList, and the view always receives the
 * loaded values followed by the new ones. save rejects duplicate value texts, writes the type,
 * updates changed loaded values and inserts new ones, then finishes the view.
 */
package com.melvaren.app.presenter.impl.sku;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.melvaren.app.view.sku.SkuNameView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.sku.ISkuEditPresenter;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.utils.BusinessUtils;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Description: 规格编辑
 *
 */

public class SkuEditPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, ISkuEditPresenter {

    /**
     * Loader id that the loader callbacks use to recognise this presenter's value load.
     */
    private static final int LOAD_SKU_VALUE = 107;

    @Nullable
    private SkuNameView mView;

    /**
     * Set by loadSkuValue and read by addSkuValue, onCreateLoader and the save methods, so
     * loadSkuValue must be called first.
     */
    private SKUType mSKUType;

    private List<SKUValue> mSkuValueList = new ArrayList<>();
    private List<SKUValue> mNewSkuValueList = new ArrayList<>();
    /**
     * Maps each loaded value UUID to its text as read, plus the type UUID to the type name, all in
     * one map.
     */
    private HashMap<String, String> mOldValueNameMap = new HashMap<>();

    public SkuEditPresenter(@NonNull SkuNameView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void addSkuValue(String name) {
        //如果规格名称未填写
        if (TextUtils.isEmpty(mSKUType.getSkuTypeName())) {
            if (mView != null) {
                mView.showHint("请输入规格名称");
            }
            return;
        }
        //保存规格
        if (TextUtils.isEmpty(mSKUType.getSkuTypeUUID())) {
            // The type is saved first when it has no UUID, so the new value below gets the UUID
            // the provider assigned to the type.
            saveSkuType();
        }

        //增加属性列表
        SKUValue skuValue = new SKUValue(mSKUType.getSkuTypeUUID(), "");
        // A new value starts with empty text and a locally generated UUID, and it is not written
        // until save.
        skuValue.setSkuValueUUID(BusinessUtils.generateUUID());

        mNewSkuValueList.add(skuValue);

        if (mView != null) {
            List<SKUValue> skuValues = new ArrayList<>();
            skuValues.addAll(mSkuValueList);
            skuValues.addAll(mNewSkuValueList);
            mView.showSkuValues(skuValues);
        }

    }

    @Override
    public void loadSkuValue(SKUType skuType) {
        this.mSKUType = skuType;

        // An empty UUID means the type is not yet stored, so there is nothing to load and only the
        // values added in this editing run are shown.
        if (TextUtils.isEmpty(mSKUType.getSkuTypeUUID())) {
            if (mView != null) {
                mView.showSkuValues(mNewSkuValueList);
            }
        } else {
            mLoaderManager.initLoader(LOAD_SKU_VALUE, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == LOAD_SKU_VALUE) {
            Uri uri = Uri.withAppendedPath(
                    ProviderContracts.SkuValues.getSkuValuesByTypeUri(mContext.getPackageName()),
                    mSKUType.getSkuTypeUUID());

            loader = new CursorLoader(mContext, uri, null, null, null, null);
        }
        return loader;
    }

    @Override
    public void onDestroyView() {
        mLoaderManager.destroyLoader(LOAD_SKU_VALUE);

        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOAD_SKU_VALUE: {
                // Each delivery rebuilds the loaded list and the baseline map from the cursor
                // alone, while mNewSkuValueList is kept.
                mSkuValueList = new ArrayList<>();
                mOldValueNameMap.clear();
                if (cursor != null) {
                    int valueUUIDIndex = cursor.getColumnIndex("valueUUID");
                    int valueIndex = cursor.getColumnIndex("value");

                    // Rewinds before reading, because a loader can deliver a cursor that has
                    // already been iterated.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        SKUValue skuValue = new SKUValue();
                        skuValue.setSkuTypeUUID(mSKUType.getSkuTypeUUID());
                        skuValue.setSkuType(mSKUType.getSkuTypeName());

                        skuValue.setSkuValueUUID(cursor.getString(valueUUIDIndex));
                        skuValue.setSkuValue(cursor.getString(valueIndex));
                        mSkuValueList.add(skuValue);

                        mOldValueNameMap.put(skuValue.getSkuValueUUID(), skuValue.getSkuValue());
                    }
                }

                // The type name is recorded under its UUID, so saveSkuType can tell whether the
                // name was edited since loading.
                mOldValueNameMap.put(mSKUType.getSkuTypeUUID(), mSKUType.getSkuTypeName());

                if (mView != null) {
                    List<SKUValue> skuValues = new ArrayList<>();
                    skuValues.addAll(mSkuValueList);
                    skuValues.addAll(mNewSkuValueList);
                    mView.showSkuValues(skuValues);
                }
            }
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void removeSkuValue(@NonNull SKUValue value) {
        if (mView != null) {
            //已经存在数据库的规格项需要保存数据库中删除
            String uuid = value.getSkuValueUUID();
            // New values also carry generated UUIDs, so membership in mNewSkuValueList, not the
            // UUID, decides whether a value was ever stored.
            if (!TextUtils.isEmpty(uuid) && !mNewSkuValueList.contains(value)) {
                Uri uri = ProviderContracts.SkuValues.getSkuValueUri(mContext.getPackageName());
                Uri valueUri = Uri.withAppendedPath(uri, uuid);
                int row = mContext.getContentResolver().delete(valueUri, null, null);
                // Only a delete result of -1003 triggers the message naming the value. Any other
                // result passes without a message, and the displayed list is not changed here.
                if (row == -1003) {
                    String text = "\"" + value.getSkuValue() + "\"被商品使用,无法删除";
                    if (mView != null) {
                        mView.showName(text);
                    }
                }
            } else {
                mNewSkuValueList.remove(value);
                List<SKUValue> skuValues = new ArrayList<>();
                skuValues.addAll(mSkuValueList);
                skuValues.addAll(mNewSkuValueList);
                mView.showSkuValues(skuValues);
            }
        }
    }

    @Override
    public void save() {
        if (mView != null) {
            // Checked before any write, so a duplicate leaves the provider untouched.
            if (isSkuValueDuplicate()) {
                mView.showHint("输入有重复的属性，请修改后再保存！");
                return;
            }
            // Once the loader is destroyed, no further onLoadFinished can rebuild mSkuValueList or
            // mOldValueNameMap while the writes below run.
            mLoaderManager.destroyLoader(LOAD_SKU_VALUE);
            //保存规格
            boolean succeed = saveSkuType();
            if (!succeed) {
                mView.showHint("保存规格失败");
                return;
            }
            //保存规格属性改动的项目
            saveSkuValueChanged();
            if (mView != null) {
                mView.finish();
            }
        }
    }

    /**
     * 判断新设置的规格属性是否重复
     */
    private boolean isSkuValueDuplicate() {
        if (mSkuValueList != null) {
            List<SKUValue> allValues = new ArrayList<>(mSkuValueList);
            allValues.addAll(mNewSkuValueList);
            int size = allValues.size();

            // Compares every pair of loaded and new values by exact text. For "Red", "Blue",
            // "Red", the pair at positions 0 and 2 returns true.
            for (int i = 0; i < size; i++) {
                for (int j = i + 1; j < size; j++) {
                    String value1 = allValues.get(i).getSkuValue();
                    String value2 = allValues.get(j).getSkuValue();
                    if (value1.equals(value2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 规格不存在则保存，规格名称改变则更新。
     */
    private boolean saveSkuType() {
        //名称未填写
        if (TextUtils.isEmpty(mSKUType.getSkuTypeName())) {
            return false;
        }

        //需要操作规格表
        ContentValues values = new ContentValues();
        values.put("skuTypeName", mSKUType.getSkuTypeName());
        String uuid = mSKUType.getSkuTypeUUID();

        Uri uri;

        // Without a UUID the type is inserted, and its new UUID is taken from the last path
        // segment of the URI the provider returns. A null URI fails the save.
        if (TextUtils.isEmpty(uuid)) {
            uri = mContext.getContentResolver().insert(ProviderContracts.SkuTypes.getSkuTypesUri(mContext.getPackageName()), values);
            if (uri == null) {
                return false;
            }
            uuid = uri.getLastPathSegment();
            mSKUType.setSkuTypeUUID(uuid);
        } else {
            //判断规格名称是否更新
            String oldSkuTypeName = mOldValueNameMap.get(uuid);
            if (!mSKUType.getSkuTypeName().equals(oldSkuTypeName)) {
                ContentResolver resolver = mContext.getContentResolver();
                values.put("skuTypeUUID", uuid);
                // The UUID goes in the values rather than in a selection, and success means at
                // least one row changed.
                int rows = resolver.update(ProviderContracts.SkuTypes.getSkuTypesUri(mContext.getPackageName()), values, null, null);
                return rows != 0;
            }
        }

        return true;
    }

    /**
     * 保存规格属性的修改。
     * 规格属性已存在于数据库中，且name不为空且和旧值不同。需要完成更新
     * 从来没有保存过的属性则保存。
     */
    private void saveSkuValueChanged() {

        ContentValues values = new ContentValues();
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = ProviderContracts.SkuValues.getSkuValuesUri(mContext.getPackageName());
        //已保存的需要进行判断是否更新
        for (SKUValue value : mSkuValueList) {
            String valueUUID = value.getSkuValueUUID();
            String currentValue = value.getSkuValue();
            // A blank edited text is skipped, so clearing a loaded value's text leaves its stored
            // text unchanged.
            String oldValue = mOldValueNameMap.get(valueUUID);
            //编辑结果过为空，则忽略该修改
            if (TextUtils.isEmpty(currentValue)) {
                continue;
            }

            // Only values whose text differs from the loaded text are updated, and the update
            // result is not checked.
            if (!currentValue.equals(oldValue)) {
                values.clear();
                values.put("value", value.getSkuValue());
                values.put("valueUUID", value.getSkuValueUUID());
                values.put("type", value.getSkuType());
                values.put("typeUUID", value.getSkuTypeUUID());

                resolver.update(uri, values, null, null);
            }
        }

        //保存新的
        for (SKUValue value : mNewSkuValueList) {
            // Each new value is inserted under the type UUID held by mSKUType, which save has just
            // stored. Insert results are not checked.
            values.clear();
            values.put("value", value.getSkuValue());
            values.put("valueUUID", value.getSkuValueUUID());
            values.put("type", "");
            values.put("typeUUID", mSKUType.getSkuTypeUUID());

            resolver.insert(uri, values);
        }
    }

}
