/*
 * Lists units of measure from the content provider, either for management or, after
 * startForSelect, for choosing one to return. Two cursor loaders fill the unit list and a product
 * list, and an optional cuisine query through the product presenter fills cuisineList via
 * showCuisines. isDeletable uses both lists to block deleting units that are still referenced.
 * Adding and editing happen in UnitModifyActivity, which receives the other unit names for its
 * duplicate check. In select mode, onActivityResult forwards the editor's result to this screen's
 * caller.
 */
package com.melvaren.app.ui.unit;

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

import com.melvaren.app.callback.warehouse.ProductFormView;
import com.melvaren.app.presenter.product.IProductPresenter;
import com.melvaren.app.res.common.AppResources;
import com.melvaren.app.ui.sku.TypeListActivity;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * 单位列表.
 */
public class UnitListActivity extends TypeListActivity implements LoaderManager.LoaderCallbacks, ProductFormView {

    /**
     * Parsed units in the same order as the displayed items, so a position indexes both.
     */
    private List<Unit> unitList;

    private IProductPresenter presenter;
    private List<Product> productList;
    /**
     * Stays null until showCuisines runs; while it is null, isDeletable skips the cuisine check.
     */
    private List<Cuisine> cuisineList;
    private final int loaderId = 1;

    /**
     * Returns every unit name except the given one, so a null name returns all names; returns null
     * before the units have loaded. The list is built as an ArrayList, which the casts at the call
     * sites rely on.
     */
    private List<String> getOtherUnitNames(String name) {
        if (unitList == null) return null;
        List<String> result = new ArrayList<>();
        for (Unit unit : unitList) {
            if (!unit.getName().equals(name)) {
                result.add(unit.getName());
            }
        }
        return result;
    }

    public static void startForSelect(Activity activity, int requestCode, String name) {
        Intent intent = new Intent(activity, UnitListActivity.class);
        intent.putExtra("extra_key_select_name", name);
        intent.putExtra("extra_key_select_mode", true);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, UnitListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected String getUnitName() {
        return "单位";
    }

    /**
     * @return 删除失败的原因
     */
    @Override
    protected String deleteItem(TypeItem typeItem) {
        String errorMessage = "";
        if (isDeletable(typeItem)) {
            ContentResolver resolver = getContentResolver();
            // The remark holds the unit uuid, which is appended to the unit uri to address one
            // row.
            Uri itemUri = ProviderContracts.Units.getUnitUri(getPackageName());
            resolver.delete(Uri.withAppendedPath(itemUri, typeItem.getRemark()), null, null);
        } else {
            errorMessage = "\"" + typeItem.getName() + "\"被其他商品使用,无法删除.";
        }
        return errorMessage;
    }

    @Override
    public void onDeleteResult(boolean isSuccess, String errorMessage) {

    }

    /**
     * Loader 1 carries units and loader 2 carries products; other ids are ignored.
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 1:
                unitList = CursorModelParser.parseUnits(cursor);
                List<TypeItem> units = new ArrayList<>();
                for (Unit unit : unitList) {
                    units.add(new TypeItem(unit.getName(), unit.getUuid(), false, unit.getSortIndex()));
                    // In select mode the index of the row named like the preselected unit is kept
                    // as selectedPosition.
                    if (noSort && unit.getName().equals(selectedItemName)) {
                        selectedPosition = units.size() - 1;
                    }
                }
                setItems(units);
                break;
            case 2:
                // Cleared first so repeated deliveries replace the list rather than append to it.
                productList.clear();
                List<Product> productList1 = CursorModelParser.parseProducts(cursor);
                productList.addAll(productList1);
                break;
        }
    }

    @Override
    protected void editItem(TypeItem typeItem, int position) {
        // Select mode returns the tapped unit's name and uuid in the launching intent and closes
        // the screen.
        if (isSelectMode()) {
            Intent data = getIntent();
            data.putExtra("extra_key_select_unit_name", items.get(position).getName());
            data.putExtra("extra_key_select_unit_uuid", items.get(position).getRemark());
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        // Outside select mode the unit is opened for editing with all other names as the duplicate
        // list, so keeping its own name is allowed.
        UnitModifyActivity.start(this, unitList.get(position), (ArrayList<String>) getOtherUnitNames(unitList.get(position).getName()));
    }

    @Override
    protected void onNameResult(String oldName, String newName) {

    }

    @Override
    protected boolean onItemMove(int fromPosition, int toPosition) {
        boolean success = false;

        // Same algorithm as the category list: reorder unitList, then give the moved unit the
        // midpoint of its neighbours' sort indexes.
        Unit unit = unitList.get(fromPosition);
        unitList.remove(fromPosition);
        unitList.add(toPosition, unit);
        List<Unit> updateList = new ArrayList<>();

        int prevSortIndex = (toPosition == 0) ? 0 : unitList.get(toPosition - 1).getSortIndex();
        // At the last position next equals prev, so the midpoint equals prev and renumbering
        // follows.
        int nextSortIndex = (toPosition == unitList.size() - 1) ? prevSortIndex : unitList.get(toPosition + 1).getSortIndex();
        int sortIndex = (prevSortIndex + nextSortIndex) / 2;
        // A midpoint equal to either neighbour means no free integer lies between them, e.g. 2048
        // and 2049. In that case every unit from toPosition on gets prev plus 1024, prev plus
        // 2048, and so on.
        if (sortIndex == prevSortIndex || sortIndex == nextSortIndex) {
            for (int i = toPosition; i < unitList.size(); i++) {
                prevSortIndex += 1024;
                unit = unitList.get(i);
                unit.setSortIndex(prevSortIndex);
                updateList.add(unit);
            }
        } else {
            unit = unitList.get(toPosition);
            unit.setSortIndex(sortIndex);
            updateList.add(unit);
        }

        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        // Keys for the first unit are unsuffixed and later units append their index. decimalDigits
        // is sent in addition to the fields the category list sends.
        for (int i = 0; i < updateList.size(); i++) {
            String index = (i == 0) ? "" : String.valueOf(i);
            unit = updateList.get(i);
            values.put("uuid" + index, unit.getUuid());
            values.put("name" + index, unit.getName());
            values.put("decimalDigits" + index, unit.getDecimalDigits());
            values.put("memo" + index, unit.getMemo());
            values.put("property" + index, unit.getProperty());
            values.put("sortIndex" + index, unit.getSortIndex());
        }

        Uri uri = ProviderContracts.Units.getUnitsUri(getPackageName());
        int effected = resolver.update(uri, values, null, null);

        // Reports success only when every row sent was counted as updated.
        if (effected == updateList.size()) {
            success = true;
        }

        return success;
    }

    @Override
    public void showProductUnits(List<ProductUnit> unitList) {

    }

    @Override
    public void showCuisines(List<Cuisine> cuisineList) {
        this.cuisineList = cuisineList;
    }

    @Override
    public void showFormProducts(List<Product> productList) {

    }

    @Override
    public void setFavorite(Boolean isFavorite) {

    }

    @Override
    public void setEditable(boolean editable) {

    }

    /**
     * A unit is blocked if its name is the preselected one, if a product's unit uuid equals its
     * uuid, or if a cuisine's unitUUID matches it ignoring case. Any blocked item makes the result
     * false.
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
                String unitUUID = product.getUnitUUID();
                if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(unitUUID) && uuid.equals(unitUUID)) {
                    deletable = false;
                    break;
                }
            }

            if (cuisineList != null) {
                for (Cuisine cuisine : cuisineList) {
                    if (uuid.equalsIgnoreCase(cuisine.unitUUID)) {
                        deletable = false;
                        break;
                    }
                }

            }
        }

        return deletable;
    }

    @Override
    protected void addItem() {
        // In select mode the editor is started for a result with request code 0, so a newly added
        // unit can be passed back up.
        if (isSelectMode()) {
            UnitModifyActivity.startForResult(this, 0, null, (ArrayList<String>) getOtherUnitNames(null));
        } else {
            UnitModifyActivity.start(context, null, (ArrayList<String>) getOtherUnitNames(null));
        }
    }


    @Override
    protected void resetState() {
        // Select mode disables sorting.
        noSort = isSelectMode();
        selectedItemName = getIntent().getStringExtra("extra_key_select_name");

    }

    @Override
    protected void onInitData() {
        mTitleTv.setText("单位");
    }

    /**
     * initLoader reuses loaders already created under ids 1 and 2.
     */
    protected void updateSelectedCount() {
        getSupportLoaderManager().initLoader(1, null, this);
        getSupportLoaderManager().initLoader(2, null, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        productList = new ArrayList<>();
        updateSelectedCount();
        // The cuisine query runs only when the boolean resource enables it; its result arrives
        // later through showCuisines.
        if (getResources().getBoolean(AppResources.BoolRes.is_need_query_cuisine_for_unit_delete)) {
            presenter.queryCuisine();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1:
                return new CursorLoader(context, ProviderContracts.Units.getUnitsUri(getPackageName()),
                        null, null, null, null);
            case 2:
                return new CursorLoader(context, ProviderContracts.Products.getProductsUri(getPackageName()),
                        null, null, null, null);
        }

        // Unknown ids produce no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the add started from select mode. A confirmed result is copied into this
        // screen's intent and returned to its caller.
        switch (requestCode){
            case 0:
                if (resultCode == RESULT_OK && data != null) {
                    Intent intent = getIntent();
                    String name = data.getStringExtra("extra_key_select_unit_name");
                    String uuid = data.getStringExtra("extra_key_select_unit_uuid");
                    intent.putExtra("extra_key_select_unit_name",name);
                    intent.putExtra("extra_key_select_unit_uuid",uuid);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }
}
