package com.melvaren.app.ui.account;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modservice.provider.ProviderContracts;

/**
 * 新建现金账户
 */
public class CreateAccountCashActivity extends BaseActivity implements View.OnClickListener {

    private EditText nameEt;
    private EditText balanceEt;
    private Button completeBt;

    public static void start(Context context) {
        context.startActivity(new Intent(context, CreateAccountCashActivity.class));
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        nameEt = (EditText) findViewById(R.id.create_account_cash_name_et);
        balanceEt = (EditText) findViewById(R.id.create_account_cash_balance_et);
        completeBt = (Button) findViewById(R.id.create_account_cash_complete_bt);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("新建现金账户");
    }

    @Override
    protected void setListener() {
        super.setListener();
        completeBt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String name = nameEt.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showShortToast(this, "请输入账户名称");
            return;
        }
        String balance = balanceEt.getText().toString().trim();
        ContentValues values = new ContentValues();
        values.put("AccountName", name);
        values.put("beginningBalance", TextUtils.isEmpty(balance) ? 0 : Double.parseDouble(balance));
        Uri result = getContentResolver().insert(ProviderContracts.Accounts.getCashSubAccountUri(getPackageName()), values);
        if (result == null) {
            ToastUtils.showShortToast(this, "保存失败");
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_cash);
        findWidget();
        initWidget();
        setListener();
    }
}
