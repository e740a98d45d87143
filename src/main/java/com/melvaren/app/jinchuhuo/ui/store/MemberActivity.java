/*
 * Shows one book member's details, passed in as parcelable extras, and lets the user edit the
 * remark or delete the member. A remark edit goes out to EditActivity; the OK result is written
 * back to the member and saved through the book-member content provider. A delete goes to
 * UserService, and its outcome arrives later as "action.removeBookMember". onCreate must call
 * readIntent before initData and setListeners, because both dereference bookMember.
 */
package com.melvaren.app.jinchuhuo.ui.store;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.common.util.ToastUtil;
import com.melvaren.app.jinchuhuo.ui.EditActivity;
import com.melvaren.app.jinchuhuo.widget.LoadingDialogFactory;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.converter.ContentValuesConverter;
import com.melvaren.lib.modservice.service.UserService;
import com.melvaren.useragent.PermissionChecker;

/**
 * 成员信息界面,修改成员相关信息或删除成员.
 */
public class MemberActivity extends BaseActivity implements View.OnClickListener {
    // intent 附加数据
    private BookMember bookMember;
    /**
     * May be null; initData then shows an empty role name.
     */
    private Role role;
    /**
     * Used only to tell whether this member is the current user; may be null.
     */
    private UserInfo userInfo;
    /**
     * Holds the loading dialog from the delete click until a result action arrives.
     */
    private Dialog progressDialog = null;

    // View
    private TextView userIdText;
    private LinearLayout remarksLayout;
    private TextView remarksText;
    private TextView roleText;
    private LinearLayout phoneLayout;
    private TextView phoneText;
    private Button deleteButton;

    /**
     * 构造一个用于跳转MemberActivity的intent.
     *
     * @param activity 调用初始化方法的Activity
     * @return 构造完成的intent
     */
    public static Intent newIntent(Activity activity, BookMember bookMember, Role role, UserInfo userInfo) {
        // These keys must match the ones read in readIntent.
        Bundle bundle = new Bundle();
        Intent intent = new Intent(activity, MemberActivity.class);
        bundle.putParcelable("extra.book_member", bookMember);
        bundle.putParcelable("extra.role", role);
        bundle.putParcelable("extra.userInfo",userInfo);
        intent.putExtras(bundle);
        return intent;
    }


    /**
     * 接收由初始化方法传递的数据.
     */
    private void readIntent() {
        // 获取传递过来的Intent对象
        Intent intent = getIntent();
        if (intent != null) {
            //获取Intent携带的数据包
            bookMember = intent.getParcelableExtra("extra.book_member");
            role = intent.getParcelableExtra("extra.role");
            userInfo = intent.getParcelableExtra("extra.userInfo");

        }
    }

    /**
     * 显示成员昵称
     */
    private void showDisplayName() {

        // Fallback order: remark, then nickname, then user id. For example, an empty remark with
        // nickname "A" shows "A".
        String memberName = bookMember.getRemarks();
        // 优先显示备注名
        if (TextUtils.isEmpty(memberName)) {
            memberName = bookMember.getNickname();
            // 昵称为空,则显示成员user_id
            if (TextUtils.isEmpty(memberName)) {
                memberName = bookMember.getUserId();
            }
        }
        titleText.setText(memberName);
    }

    @Override
    protected void onActionReceived(Intent intent) {
        super.onActionReceived(intent);
        // Any received action dismisses the loading dialog before the action is checked.
        if(progressDialog!=null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        if ("action.removeBookMember".equals(intent.getAction())) {
            // Re-enabled on both success and failure, so a failed delete can be retried.
            deleteButton.setEnabled(true);
            boolean result = intent.getBooleanExtra("extra.result", false);
            if (result) {
                ToastUtil.showToast(context, "删除成功");
                finish();
            }else {
                String resultDescription = intent.getStringExtra("extra.resultDescription");
                if(TextUtils.isEmpty(resultDescription)){
                    // Used when the service gives no failure description.
                    resultDescription = "删除失败,只有店长可以删除成员";
                }
                ToastUtil.showToast(context,resultDescription);

            }
        }
    }

    @Override
    protected String getPageName() {
        return "成员信息页面";
    }

    @Override
    protected void initViews() {
        super.initViews();

        userIdText = (TextView) findViewById(R.id.activity_member_user_id_tv);
        remarksLayout = (LinearLayout) findViewById(R.id.activity_member_remarks_ly);
        remarksText = (TextView) findViewById(R.id.activity_member_remarks_tv);
        roleText = (TextView) findViewById(R.id.activity_member_role_tv);
        phoneLayout = (LinearLayout) findViewById(R.id.activity_member_phone_ly);
        phoneText = (TextView) findViewById(R.id.activity_member_phone_tv);
        deleteButton = (Button) findViewById(R.id.member_delete_btn);
    }

    /**
     * 绑定数据,将数据绑定到具体的ui上.
     */
    @Override
    protected void initData() {
        super.initData();

        // Fails fast when the page was opened without the extras newIntent puts in.
        if (bookMember == null) {
            throw new IllegalArgumentException("BookMember对象不能为null.请使用MemberActivity.newIntent()来构造intent对象");
        }
        // 头部显示备注名或昵称
        showDisplayName();
        // user id
        userIdText.setText(bookMember.getUserId());
        // 备注
        remarksText.setText(bookMember.getRemarks());
        // 角色
        String roleName = "";
        if (role != null) {
            roleName = role.getRoleName();
        }
        roleText.setText(roleName);
        // Marks the role text as selected when the name equals the store-manager string resource.
        roleText.setSelected(getString(R.string.key_store_manager).equals(roleName));

        // 手机号
        phoneText.setText(bookMember.getPhone());

        //如果拥有店长权限,并且不是店长角色,则显示删除按钮
        if (PermissionChecker.isStoreManager() && !"店长".equals(roleName)) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * 设置界面所有组件的监听器.
     */
    @Override
    protected void setListeners() {
        super.setListeners();
        // 判断当前成员是否是自己
        boolean isMe = userInfo !=null && bookMember.getUserId().equals(userInfo.getUserId());
        // 判断会否拥有店主权限
        boolean isStoreManager = PermissionChecker.isStoreManager();
        // 如果当前成员是用户自己,或者用户拥有店长权限
        if (isMe || isStoreManager) {
            // Only the member themself or a store manager gets editable rows.
            remarksLayout.setOnClickListener(this);
            phoneLayout.setOnClickListener(this);
        }
        // Always attached. Visibility set in initData decides whether the button can be clicked.
        deleteButton.setOnClickListener(this);
    }

    /**
     * 接收来自其他Activity的数据并进行处理.
     *
     * @param requestCode 请求码
     * @param resultCode  返回码
     * @param data        数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 判断返回结果
        if (resultCode == RESULT_OK) {
            // Request code 0 stores the result as the remark and 1 as the phone. For any other
            // code, the member is written back unchanged.
            String result = data.getStringExtra("extra.result");
            switch (requestCode) {
                case 0:
                    remarksText.setText(result);
                    bookMember.setRemarks(result);
                    break;
                case 1:
                    phoneText.setText(result);
                    bookMember.setPhone(result);
                    break;
            }
            // Saves the whole member to the book-member URI with no selection arguments.
            ContentValues values = ContentValuesConverter.toContentValues(bookMember);
            Uri uri = com.melvaren.lib.modservice.provider.ProviderUris.bookMemberUri(getPackageName());
            getContentResolver().update(uri,values,null,null);
        } else {
            // Only non-OK results reach the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //跳转到更新成员备注名页面
            case R.id.activity_member_remarks_ly:
                //获取当前的成员备注名
                String memberRemarks = remarksText.getText().toString();
                //跳转到EditActivity
                EditActivity.startForResult(this, 0, memberRemarks, getString(R.string.memo), true);
                break;
            case R.id.member_delete_btn:
                progressDialog = LoadingDialogFactory.create(context);
                // Disabled until the removal result action arrives, which blocks duplicate
                // requests.
                deleteButton.setEnabled(false);
                UserService.removeBookMember(context,bookMember.getUserId());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);
        initViews();
        // Runs after initViews and before initData, which needs bookMember.
        readIntent();
        initData();
        setListeners();
    }

    @Override
    protected String[] getActions() {
        return new String[]{"action.removeBookMember"};
    }
}
