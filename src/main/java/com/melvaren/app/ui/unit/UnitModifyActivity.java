/*
 * Creates or edits one unit's name and decimal-digit setting and saves it through the content
 * provider. The caller passes the unit (or null for a new one) and the names of the other units.
 * Saving is refused for a duplicate or empty name. When launched with startForResult, the saved
 * unit's name and uuid are looked up and returned as the activity result.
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
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.res.common.AppResources;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * 单位编辑.
 */
public class UnitModifyActivity extends BaseActivity {
    private Unit unit;
    private EditText nameEditText;
    private CheckBox unitDigitCheckBox;
    /**
     * 0 when the checkbox is off and 2 when it is on; saved as decimalDigits.
     */
    private int digitMode = 0;
    /**
     * Names the entered name must not equal. It may be null, in which case no duplicates are
     * reported.
     */
    private List<String> duplicateNames; // 重复名单位表

    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Maps the checkbox to a digit count of 2 or 0.
            if (isChecked) {
                digitMode = 2;
            } else {
                digitMode = 0;
            }
        }
    };

    /**
     * Marks select mode before launching so the save step sets a result.
     */
    public static void startForResult(Activity activity,int requestCode, Unit unit, ArrayList<String> duplicateNames) {
        Intent intent = new Intent(activity, UnitModifyActivity.class);
        intent.putExtra("extra.unit", unit);
        intent.putStringArrayListExtra("extra.duplicate_names", duplicateNames);
        intent.putExtra("extra_key_select_mode", true);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Context context, Unit unit, ArrayList<String> duplicateNames) {
        Intent intent = new Intent(context, UnitModifyActivity.class);
        intent.putExtra("extra.unit", unit);
        intent.putStringArrayListExtra("extra.duplicate_names", duplicateNames);
        context.startActivity(intent);
    }

    /**
     * 检测传进来的名字是否重复
     *
     * @param name 传进来的名字
     * @return true 重复
     */
    private boolean isDuplicateName(String name) {
        // Exact, case-sensitive match against the list.
        return duplicateNames != null && duplicateNames.contains(name);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        nameEditText = (EditText) findViewById(AppResources.IdRes2.unit_name_et);
        unitDigitCheckBox = (CheckBox) findViewById(AppResources.IdRes2.activity_unit_add_unitDigit_cb);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("添加单位");
        unit = getIntent().getParcelableExtra("extra.unit");
        if (unit == null) {
            unit = new Unit();
        } else {
            // Any passed unit switches the title to editing.
            mTitleTv.setText("编辑单位");
        }

        // A unit with any nonzero digit count is shown checked and will be saved as 2.
        if (unit.getDecimalDigits() != 0) {
            unitDigitCheckBox.setChecked(true);
            digitMode = 2;
        }

        nameEditText.setText(unit.getName());

        duplicateNames = getIntent().getStringArrayListExtra("extra.duplicate_names");

        // The listener is attached only after the initial setChecked, so that call does not go
        // through it; digitMode is set directly above instead.
        setListener();
    }


    @Override
    protected void setListener() {
        unitDigitCheckBox.setOnCheckedChangeListener(checkedListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_modify_unit);
        findWidget();
        initWidget();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuRes.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case AppResources.IdRes2.menu_item_finished:
                String name = nameEditText.getText().toString();
                // A duplicate name is rejected first with a short toast, and the screen stays
                // open.
                if (isDuplicateName(name)) {
                    ToastUtils.showShortToastById(this, AppResources.StringRes.tip_duplicate_type_in);
                } else {
                    if (TextUtils.isEmpty(name)) {
                        Toast.makeText(this, "不能为空,请重新输入", Toast.LENGTH_LONG).show();
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("name", name);
                        values.put("decimalDigits", digitMode);
                        ContentResolver resolver = getContentResolver();
                        // An empty uuid means a new unit and an insert. Otherwise the update
                        // resends the unit's uuid, memo and property with the new name and digits.
                        if (TextUtils.isEmpty(unit.getUuid())) {
                            Uri uri = ProviderContracts.Units.getUnitsUri(getPackageName());
                            resolver.insert(uri, values);
                        } else {//编辑
                            values.put("uuid", unit.getUuid());
                            values.put("memo", unit.getMemo());
                            values.put("property", unit.getProperty());
                            Uri uri = ProviderContracts.Units.getUnitsUri(getPackageName());
                            resolver.update(uri, values, null, null);
                        }

                        if (getIntent().getBooleanExtra("extra_key_select_mode", false)) {
                            Intent data = getIntent();
                            data.putExtra("extra_key_select_unit_name", name);

                            // The saved row's uuid is found by scanning all units for the first
                            // exact name match. If no row matches, only the name is returned.
                            Cursor cursor = resolver.query(ProviderContracts.Units.getUnitsUri(getPackageName()), null, null, null, null);
                            if (cursor != null) {
                                while (cursor.moveToNext()) {
                                    if (name.equals(cursor.getString(cursor.getColumnIndex("name")))) {
                                        data.putExtra("extra_key_select_unit_uuid", cursor.getString(cursor.getColumnIndex("uuid")));
                                        break;
                                    }
                                }
                                if (!cursor.isClosed()) {
                                    cursor.close();
                                }
                            }
                            // In select mode the result is set whether or not the query returned a
                            // cursor.
                            setResult(RESULT_OK, data);
                        }

                        // Closes after saving in both modes.
                        finish();
                    }
                }
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }
}
