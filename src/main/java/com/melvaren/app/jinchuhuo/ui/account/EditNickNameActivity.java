/*
 * Screen for editing a nickname and returning it to the caller in the extra.editNickName result
 * extra. The incoming value is shown only if it looks like a nickname, and the save menu item
 * applies the same rules to the new text before finishing with RESULT_OK.
 */
package com.melvaren.app.jinchuhuo.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.base.util.ToastUtil;

/**
 * 编辑昵称
 */
public class EditNickNameActivity extends BaseActivity {

    private EditText nickNameEt;

    public static void start(Activity activity, int reqCode, String nickName) {
        Intent intent = new Intent(activity, EditNickNameActivity.class);
        intent.putExtra("extra.editNickName", nickName);
        activity.startActivityForResult(intent, reqCode);
    }

    @Override
    protected String getPageName() {
        return "EditNickNameActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();
        context = this;
        titleTv.setText("修改昵称");
        nickNameEt = (EditText) findViewById(R.id.activity_edit_name_et);
    }

    @Override
    protected void initData() {
        super.initData();
        String nickName = getIntent().getStringExtra("extra.editNickName");
        // A missing extra is treated as empty.
        if (nickName == null) {
            nickName = "";
        }
        if (TextUtils.isDigitsOnly(nickName) || nickName.contains("@")) {
            nickName = "";
        }
        nickNameEt.setText(nickName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_nickname);
        initViews();
        initData();
        initListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_save:
                String newNikeName = nickNameEt.getText().toString();
                // TextUtils.isDigitsOnly is true for an empty string, so saving an empty field
                // shows this message too.
                if (TextUtils.isDigitsOnly(newNikeName)) {
                    ToastUtil.show(this, "昵称必须包含字母或中文");
                } else if (newNikeName.contains("@")) {
                    ToastUtil.show(this, "您输入的是邮箱,请输入昵称");
                } else {
                    // The starting intent is reused as result data, carrying the new name under
                    // the same extra key it arrived with.
                    Intent data = getIntent();
                    data.putExtra("extra.editNickName", newNikeName);
                    setResult(RESULT_OK, data);
                    finish();
                }
                // The save item is always consumed, even when validation fails and the screen
                // stays open.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
