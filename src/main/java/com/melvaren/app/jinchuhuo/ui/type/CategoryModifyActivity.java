/*
 * Single form for creating or renaming a product category. It opens with the Category passed under
 * "extra.category", or a blank one, and shows its name in the text field. Choosing the finish menu
 * item checks that the name is not empty. It then inserts a new row when the category has no uuid,
 * or updates the existing one, and closes the screen.
 */
package com.melvaren.app.jinchuhuo.ui.type;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.base.BaseActivity;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modservice.provider.CategoryUris;

public class CategoryModifyActivity extends BaseActivity {


    private EditText nameEditText;


    private Category category;


    @Override
    protected String getPageName() {
        return "CategoryModifyActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();
        nameEditText = (EditText) findViewById(R.id.type_name_et);
    }

    @Override
    protected void initData() {
        super.initData();
        titleView.setText("添加类型");
        // A missing extra falls back to a new Category, whose empty uuid later selects the insert
        // path.
        category = getIntent().getParcelableExtra("extra.category");
        if (category == null) {
            category = new Category();
        }
        nameEditText.setText(category.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_category);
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
                String typeName = nameEditText.getText().toString();
                // An empty name only shows a toast; the screen stays open and nothing is written.
                if (TextUtils.isEmpty(typeName)) {
                    Toast.makeText(this, "请输入分类名字", Toast.LENGTH_LONG).show();
                }
                else {
                    ContentValues cv = new ContentValues();
                    cv.put("name", typeName);

                    ContentResolver cr = getContentResolver();

                    if (TextUtils.isEmpty(category.getUuid())) {
                        //创建
                        cr.insert(CategoryUris.getContentUri(getPackageName()), cv);
                    }
                    else {
                        //更新
                        cv.put("uuid", category.getUuid());
                        // Memo and property are copied from the loaded category so the update
                        // carries them unchanged; no selection is given, so the row is identified
                        // by the uuid in the values.
                        cv.put("memo", category.getMemo());
                        cv.put("property", category.getProperty());

                        cr.update(CategoryUris.getContentUri(getPackageName()), cv, null, null);
                    }
                    // Runs after either write, so the screen closes only once a non-empty name has
                    // been saved.
                    finish();
                }
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
