/*
 * Collects a courier company and a tracking number for a Manifest that the caller passes under
 * "extra.manifest", and hands it back. onCreate reads the parcelable, binds the views and installs
 * the submit handler. On submit, both fields are trimmed and checked in turn, written onto the
 * manifest, and returned with RESULT_OK under the same extra key before the screen finishes.
 */
package com.melvaren.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.res.main.AppResources.IdRes2;
import com.melvaren.app.res.main.AppResources.LayoutRes;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;

/**
 * 设置物流信息的 activity
 */
public class DeliverActivity extends BaseActivity {

    /**
     * manifest 实例
     */
    private Manifest manifest;

    private EditText companyEt;
    private EditText orderEt;
    private TextView submitTv;

    @Override
    protected void findWidget() {
        super.findWidget();
        companyEt = (EditText) findViewById(IdRes2.deliver_company_et);
        orderEt = (EditText) findViewById(IdRes2.deliver_order_et);
        submitTv = (TextView) findViewById(IdRes2.deliver_submit_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("快递信息");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_deliver);

        // The key must match the one the caller uses; the result is returned under the same key.
        manifest = getIntent().getParcelableExtra("extra.manifest");
        // A missing manifest shows an error toast and the activity finishes.
        if (manifest == null) {
            ToastUtils.showShortToast(mContext, "货单信息有误");
            finish();
        }

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void setListener() {
        super.setListener();

        submitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty, so "   " is rejected like
                // "".
                String company = companyEt.getText().toString().trim();
                if (company.isEmpty()) {
                    ToastUtils.showShortToast(mContext, "请填写快递公司");
                    return;
                }

                String order = orderEt.getText().toString().trim();
                if (order.isEmpty()) {
                    ToastUtils.showShortToast(mContext, "请填写快递单号");
                    return;
                }

                // These fields are written only after both checks pass, so a rejected submit
                // leaves the manifest unchanged.
                manifest.expressCompany = company;
                manifest.expressNumber = order;

                Intent intent = new Intent();
                // The updated manifest travels back only through this result intent; the caller
                // reads it from the data intent in onActivityResult.
                intent.putExtra("extra.manifest", manifest);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
