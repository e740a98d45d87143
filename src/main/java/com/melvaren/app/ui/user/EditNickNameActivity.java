/*
 * Lets the user edit a nickname and returns it to the caller through setResult. start passes the
 * current nickname in "extra.editNickName". The field is prefilled unless that value is
 * digits-only or contains "@". Saving rejects the same two cases.
 */
package com.melvaren.app.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.res.generated.AppResources;
import com.melvaren.lib.common.io.ToastUtils;

/**
 * 编辑用户昵称界面
 */
public class EditNickNameActivity extends BaseActivity {

    private EditText nickNameEditText;

    /**
     * 启动界面.
     *
     * @param activity 容器.
     * @param requestCode 请求码.
     * @param nickName 用户昵称.
     */
    public static void start(Activity activity, int requestCode, String nickName) {
        Intent intent = new Intent(activity, EditNickNameActivity.class);
        intent.putExtra("extra.editNickName",nickName);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        // Sets mContext to this activity before initWidget or any later step uses it.
        mContext = this;

        mTitleTv.setText("修改昵称");


        nickNameEditText = (EditText) findViewById(AppResources.IdRes2.activity_edit_name_et);

    }

    @Override
    protected void initWidget() {
        super.initWidget();

        // 用户昵称
        String nickname = getIntent().getStringExtra("extra.editNickName");
        if (nickname == null) {
            nickname = "";
        }

        boolean isNullOrId = TextUtils.isDigitsOnly(nickname) || nickname.contains("@");
        nickname = isNullOrId ? "" : nickname;
        nickNameEditText.setText(nickname);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_edit_nickname);
        // 找控件初始化
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(AppResources.MenuRes.menu_edit_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == AppResources.IdRes2.menu_item_save) {
            String nickName = nickNameEditText.getText().toString();
            // Applies the same rule as initWidget. An empty field also counts as digits-only, so
            // saving nothing shows this toast and the screen stays open.
            if (TextUtils.isDigitsOnly(nickName)) {
                ToastUtils.showShortToast(this, "昵称必须包含字母或中文");
            } else if (nickName.contains("@")) {
                ToastUtils.showShortToast(this, "您输入的是邮箱,请输入昵称");
            } else {
                // The launching intent is reused as the result, so the caller reads the new value
                // under the same "extra.editNickName" key it sent.
                Intent data = getIntent();
                data.putExtra("extra.editNickName", nickName);
                setResult(RESULT_OK, data);
                finish();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
