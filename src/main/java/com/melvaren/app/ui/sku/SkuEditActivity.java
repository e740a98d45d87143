/*
 * Screen for creating or editing one SKU type: its name is typed into a text field, and its values
 * are shown in a list whose footer adds a new empty value. Opened without an extra, it starts from
 * a blank SKUType; otherwise it uses the one passed by startEdit. The name field writes straight
 * into the held SKUType. Loading, adding, removing and saving values go through the presenter,
 * which calls back into showSkuValues, showName and showHint. onCreate must resolve skuType before
 * the widget setup, since the title and name field are filled from it.
 */
package com.melvaren.app.ui.sku;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.sku.ISkuEditPresenter;
import com.melvaren.app.resource.common.R;
import com.melvaren.app.ui.sku.adapter.SkuValueAdapter;
import com.melvaren.app.view.sku.SkuNameView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.List;

/**
 * 创建Activity：{@link #start(Context)}
 */
public class SkuEditActivity extends BaseActivity implements TextWatcher, View.OnClickListener, SkuNameView, SkuValueAdapter.OnDeleteListener {

    private ISkuEditPresenter presenter;

    private EditText nameEdit;

    private ListView skuListView;

    private View footerView;

    private SkuValueAdapter adapter;

    /**
     * The type being edited. It is never null after onCreate, and its name follows every edit of
     * nameEdit.
     */
    private SKUType skuType;

    private LinearLayout titleLayout;

    /**
     * 启动添加sku activity
     *
     * @param context 上下文
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SkuEditActivity.class);
        context.startActivity(intent);
    }

    /**
     * 启动编辑sku activity
     *
     * @param context     上下文
     * @param skuTypeItem 要编辑的sku类型
     */
    public static void startEdit(Context context, SKUType skuTypeItem) {
        Intent intent = new Intent(context, SkuEditActivity.class);
        // The key must match the one read in onCreate, or the screen opens as a new type.
        intent.putExtra("extra_value_sku_type", skuTypeItem);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sku);
        // A missing extra means add mode: a fresh SKUType with no name, so the title reads as
        // adding.
        skuType = getIntent().getParcelableExtra("extra_value_sku_type");
        if (skuType == null) {
            skuType = new SKUType();
        }
        findWidget();
        initWidget();
        // Listeners are attached only after initWidget has prefilled the name, so the prefill does
        // not pass through afterTextChanged.
        setListener();
        presenter.loadSkuValue(skuType);
    }

    @Override
    protected void setListener() {
        super.setListener();
        nameEdit.addTextChangedListener(this);
        footerView.setOnClickListener(this);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        nameEdit = (EditText) findViewById(R.id.sku_edit_type_name_et);
        skuListView = (ListView) findViewById(R.id.sku_list_lv);
        // Inflated with the list as parent but not attached, so it gets list layout params. It is
        // added as a footer only when values first arrive.
        footerView = LayoutInflater.from(this).inflate(R.layout.activity_edit_sku_footer, skuListView, false);
        titleLayout = (LinearLayout) findViewById(R.id.sku_type_title_ly);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        updateTitleAndName();
        // Puts the cursor after any prefilled name.
        nameEdit.setSelection(nameEdit.getText().length());
        if (getResources().getBoolean(R.bool.sku_type_edit_title_visible)) {
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            titleLayout.setVisibility(View.GONE);
        }

    }

    private void updateTitleAndName() {
        String name = skuType.getSkuTypeName();
        // With no name the field stays empty. Otherwise the title becomes the name followed by the
        // edit suffix, and the field is prefilled.
        if (TextUtils.isEmpty(name)) {
            mTitleTv.setText("添加规格");
        } else {
            mTitleTv.setText(name + "编辑");
            nameEdit.setText(name);
        }
    }

    @Override
    public void showSkuValues(List<SKUValue> skuValues) {
        // On the first call the footer is added before the adapter is set and the delete listener
        // is wired. Later calls only swap the data inside the existing adapter.
        if (adapter == null) {
            skuListView.addFooterView(footerView);
            adapter = new SkuValueAdapter(mContext, skuValues);
            skuListView.setAdapter(adapter);
            adapter.setOnDeleteListener(this);
        } else {
            adapter.setSkuValues(skuValues);
        }
    }

    @Override
    public void onDelete(SKUValue skuValue) {
        presenter.removeSkuValue(skuValue);
    }

    @Override
    public void showName(String name) {
        DialogUtils.showAlertDialog(mContext, "删除规格属性", name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.menu_item_save) {
            // Saving is delegated to the presenter. In both branches the item is still passed on
            // to the superclass.
            presenter.save();
            result = super.onOptionsItemSelected(item);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit is copied into the held SKUType, the same instance that was given to
        // presenter.loadSkuValue.
        skuType.setSkuTypeName(s.toString());
    }

    @Override
    public void onClick(View v) {
        // Only the footer gets this listener. A click on it asks the presenter to add a value with
        // an empty name.
        if (v.getId() == R.id.activity_sku_add_property) {
            presenter.addSkuValue("");
        }

    }

    @Override
    public void showHint(String hint) {
        ToastUtils.showShortToast(this, hint);
    }
}
