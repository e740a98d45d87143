/*
 * Form for adding or editing a unit: a name plus a checkbox that switches decimal digits between 0
 * and 2. It starts from the Unit in "extra.unit", or a blank one, and from the list of names it
 * must not reuse; start supplies both. On the finish menu item the name is checked against that
 * list and for emptiness. A new row is then inserted when the unit has no uuid, or the existing
 * row is updated, after which the screen closes.
 */
package com.melvaren.app.jinchuhuo.ui.unit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.base.BaseActivity;
import com.melvaren.app.jinchuhuo.common.util.ToastUtil;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modservice.provider.UnitUris;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加编辑单位页面
 */
public class UnitModifyActivity extends BaseActivity {

    private EditText nameEditText;

    private Unit unit;

    private CheckBox unitDigitCheckBox;

    /**
     * Only ever 0 or 2 here; this is the value written as decimalDigits on save.
     */
    int decimalDigits=0;

    private List<String> duplicateNames;

    /**
     * Keeps decimalDigits in step with the checkbox once the initial state has been set.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                decimalDigits=2;

            }else {
                decimalDigits=0;
            }
        }
    };

    /**
     * unit may be null for a new unit; duplicateNames may be null, which turns the duplicate check
     * off.
     */
    public static void start(Context context, Unit unit, ArrayList<String> duplicateNames){
        Intent intent=new Intent(context,UnitModifyActivity.class);
        intent.putExtra("extra.unit", unit);
        intent.putStringArrayListExtra("extra.duplicate_names", duplicateNames);
        context.startActivity(intent);
    }

    @Override
    protected String getPageName() {
        return "UnitModifyActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();
        nameEditText=(EditText)findViewById(R.id.unit_name_et);
        unitDigitCheckBox=(CheckBox)findViewById(R.id.activity_unit_add_unitDigit_cb);
    }

    @Override
    protected void initData() {
        super.initData();
        titleView.setText("添加单位");
        unit= getIntent().getParcelableExtra("extra.unit");
        if(unit==null){
            unit=new Unit();
        }
        // Any non-zero stored value checks the box and becomes 2; for example, a unit stored with
        // 3 digits is saved back with 2. The field is set directly here rather than through the
        // checkbox listener, which initData attaches only at its end.
        if(unit.getDecimalDigits()!=0){
            unitDigitCheckBox.setChecked(true);
            decimalDigits=2;
        }
        nameEditText.setText(unit.getName());
        duplicateNames=getIntent().getStringArrayListExtra("extra.duplicate_names");
        initListeners();
    }

    @Override
    protected void initListeners() {
        unitDigitCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_unit);
        initViews();
        initData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_item_finished:
                String name = nameEditText.getText().toString();
                // The duplicate test runs before the empty test and uses exact string equality, so
                // names that differ only in case or spacing pass.
                if(isDuplicateName(name)){
                    ToastUtil.showMessageRes(this, R.string.tip_duplicate_type_in);
                }
                else {
                    if (TextUtils.isEmpty(name)) {
                        Toast.makeText(this, "不能为空,请重新输入", Toast.LENGTH_LONG).show();
                    }
                    else {
                        ContentValues cv = new ContentValues();
                        cv.put("name",name);
                        // Taken from the field, not read again from the checkbox.
                        cv.put("decimalDigits", decimalDigits);

                        ContentResolver cr =getContentResolver();

                        if(TextUtils.isEmpty(unit.getUuid())){
                            cr.insert(UnitUris.getContentUri(getPackageName()),cv);
                        }
                        else {
                            cv.put("uuid",unit.getUuid());
                            // Memo and property carry over from the loaded unit; no selection is
                            // passed, so the row is identified by the uuid placed in the values.
                            cv.put("memo",unit.getMemo());
                            cv.put("property",unit.getProperty());
                            cr.update(UnitUris.getContentUri(getPackageName()),cv,null,null);
                        }
                        // Reached only after a write, so a rejected name keeps the screen open.
                        finish();
                    }
                }
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    //判断添加单位时候,是否存在重复单位
    private boolean isDuplicateName(String name) {
        return duplicateNames != null && duplicateNames.contains(name);
    }

}
