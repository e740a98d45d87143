/*
 * Edits or creates one category name and saves it through the content provider when the finish
 * menu item is tapped. initWidget takes the category from the "extra.category" extra or starts a
 * blank one. The save path then picks insert or update by whether that category has a uuid.
 */
package com.melvaren.app.ui.type;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.res.common.AppResources;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modservice.provider.ProviderContracts;

/**
 * 类型编辑.
 */

public class CategoryModifyActivity extends BaseActivity {
    private Category category;
    private EditText nameEditText;

    @Override
    protected void findWidget() {
        super.findWidget();
        nameEditText = (EditText) findViewById(AppResources.IdRes2.type_name_et);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("添加类型");

        // Without the extra a fresh Category is used, and the save step treats it as new unless it
        // carries a uuid.
        category = getIntent().getParcelableExtra("extra.category");
        if (category == null) {
            category = new Category();
        }
        nameEditText.setText(category.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_modify_category);
        // findWidget must run before initWidget, which writes into nameEditText.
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
        boolean consumed = true;
        switch (item.getItemId()) {
            case AppResources.IdRes2.menu_item_finished:
                String name = nameEditText.getText().toString();
                // An empty name keeps the screen open with a toast, and nothing is written.
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(this, "请输入分类名字", Toast.LENGTH_LONG).show();
                } else {
                    ContentValues values = new ContentValues();
                    values.put("name", name);

                    ContentResolver resolver = getContentResolver();
                    // No uuid means an insert with only the name. Otherwise the update carries the
                    // existing uuid, memo and property, so the row is matched and those fields are
                    // resent unchanged.
                    if (TextUtils.isEmpty(category.getUuid())) {
                        Uri uri = ProviderContracts.Categories.getCategoriesUri(getPackageName());
                        resolver.insert(uri, values);
                    } else {
                        values.put("uuid", category.getUuid());
                        values.put("memo", category.getMemo());
                        values.put("property", category.getProperty());
                        Uri uri = ProviderContracts.Categories.getCategoriesUri(getPackageName());
                        resolver.update(uri, values, null, null);
                    }

                    // Closes after either write; no result is set for the caller.
                    finish();
                }
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }
}
