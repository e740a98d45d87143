/*
 * Edits the user's nickname and hands it back to the caller through the activity result. The
 * current name arrives under "extra.editNickName" and is shown only if it would pass the same
 * checks the save action applies. The save menu item validates the text, puts it back under that
 * key and finishes with RESULT_OK.
 */
package com.melvaren.app.jinchuhuo.ui.user;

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
 * 编辑用户的昵称的界面
 */
public class EditNickNameActivity extends BaseActivity {

    private EditText nickNameEt;

    @Override
    protected String getPageTitle() {
        return EditNickNameActivity.class.getSimpleName();
    }

    /**
     * The caller gets the edited name in onActivityResult for the given requestCode, under the
     * same extra key.
     */
    public static void start(Activity activity, int requestCode, String nickName) {
        Intent intent = new Intent(activity, EditNickNameActivity.class);
        intent.putExtra("extra.editNickName", nickName);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_nickname);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void initViews() {
        super.initViews();
        activity = this;
        titleTv.setText("修改昵称");
        nickNameEt = (EditText) findViewById(R.id.activity_edit_name_et);
    }

    @Override
    protected void initData() {
        super.initData();
        String nickName = getIntent().getStringExtra("extra.editNickName");
        // Null becomes an empty string so the checks below can call methods on it.
        if (nickName == null) {
            nickName = "";
        }
        if (TextUtils.isDigitsOnly(nickName)) {//是数字的话,就为空
            nickName = "";
        }
        if (nickName.contains("@")) {//如果是邮箱地址的话,也为空
            nickName = "";
        }
        nickNameEt.setText(nickName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the menu_item_save entry that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu_edit_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_save:
                //需要验证昵称是不是数字
                String nickName = nickNameEt.getText().toString();
                // The text is not trimmed, so leading or trailing spaces are saved as typed. Both
                // rejections return true to consume the tap and keep the page open.
                if (TextUtils.isDigitsOnly(nickName)) {
                    ToastUtil.showMessage(this, "昵称必须包含字母或中文");
                    return true;
                }
                if (nickName.contains("@")) {
                    ToastUtil.showMessage(this, "您输入的是邮箱,请输入昵称");
                    return true;
                }
                // Reuses the launching intent, replacing the original name with the edited one.
                Intent intent = getIntent();
                intent.putExtra("extra.editNickName", nickName);
                setResult(RESULT_OK, intent);
                finish();
                return true;
        }
        // Items other than save fall through to the base class.
        return super.onOptionsItemSelected(item);
    }
}
