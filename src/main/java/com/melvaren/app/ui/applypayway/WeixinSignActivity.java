/*
 * Form that binds an account name and a merchant number. It checks that both fields are filled,
 * shows a loading dialog and calls WxSettleService.bindAccount; the outcome arrives later as an
 * "action.bindWx" message that onMessageReceived handles. It also watches the system clipboard:
 * when data first loads and on each primary clip change, a plain-text clip of digits only fills
 * the merchant number field if that field is empty. The clipboard listener is added in
 * initListeners and removed in onDestroy.
 */
package com.melvaren.app.ui.applypayway;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.resources.generated.R;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.util.ToastUtils;
import com.melvaren.app.widget.LoadingDialog;
import com.melvaren.lib.modservice.service.WxSettleService;

public class WeixinSignActivity extends BaseActivity  implements ClipboardManager.OnPrimaryClipChangedListener,View.OnClickListener{
    private EditText accountNameEditText;
    private EditText partnerIdEditText;
    private TextView tipsTextView;
    private Button bindButton;
    /**
     * Kept so the result handler can dismiss it; each bind attempt replaces it.
     */
    private Dialog loadingDialog;

    private ClipboardManager clipboardManager;
    public static void launch(Context context) {
        Intent intent = new Intent(context, WeixinSignActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weixin_sign);
        // Must be assigned before initData and initListeners, which both use clipboardManager.
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void initViews() {
        super.initViews();
        accountNameEditText = (EditText) findViewById(R.id.weixin_sign_account_name_et);
        partnerIdEditText = (EditText) findViewById(R.id.weixin_sign_partner_id_et);
        tipsTextView = (TextView) findViewById(R.id.weixin_sign_tips_tv);
        bindButton = (Button) findViewById(R.id.weixin_sign_bind_btn);
    }

    @Override
    protected void initData() {
        super.initData();
        setToolbarTitle("账户绑定");
        // Prefills on open, e.g. a copied "1234567890" fills an empty merchant number field.
        pasteClipboardDigits();
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        tipsTextView.setOnClickListener(this);
        bindButton.setOnClickListener(this);
        clipboardManager.addPrimaryClipChangedListener(this);
    }
    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so the clipboard manager no longer calls back into this
        // activity once it is destroyed.
        clipboardManager.removePrimaryClipChangedListener(this);
        super.onDestroy();
    }

    @Override
    protected String getPageTitle() {
        return "微信-账户绑定";
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.weixin_sign_tips_tv) {
            WeixinSignTipsActivity.launch(activity);
        } else if (viewId == R.id.weixin_sign_bind_btn) {

            // Fields are checked in order, and the first empty one shows its toast and returns, so
            // only one message appears and no request is sent.
            String accountName = accountNameEditText.getText().toString();
            if (TextUtils.isEmpty(accountName)) {
                ToastUtils.show(activity, "请填写账户名称");
                return;
            }

            String partnerId = partnerIdEditText.getText().toString();
            if (TextUtils.isEmpty(partnerId)) {
                ToastUtils.show(activity, "请填写商户号");
                return;
            }

            // Dismisses any dialog from an earlier attempt, so only one loading dialog is tracked
            // and open at a time.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = LoadingDialog.show(activity, "绑定中..");
            WxSettleService.bindAccount(activity,accountName,partnerId);
        }
    }

    @Override
    protected String[] getActions() {
        return new String[]{"action.bindWx"};
    }

    @Override
    protected void onMessageReceived(Intent intent) {
        String action = intent.getAction();
        if ("action.bindWx".equals(action)) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            // A missing extra defaults to false and is handled as a failure, which shows
            // resultDesc in a toast.
            boolean result = intent.getBooleanExtra("extra.result", false);
            if (result) {
                DialogUtils.showAlertDialog(activity, "账户绑定", "绑定成功", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The page closes only after the user confirms the success dialog.
                        finish();
                    }
                });
            } else {
                String resultDesc = intent.getStringExtra("extra.resultDesc");
                ToastUtils.show(activity, resultDesc);
            }
        } else {
            // Actions other than binding go to the base class handling.
            super.onMessageReceived(intent);
        }
    }

    @Override
    public void onPrimaryClipChanged() {
        pasteClipboardDigits();
    }

    // 剪贴板中是纯数字且商户号为空时，自动填入商户号
    private void pasteClipboardDigits() {
        if (clipboardManager.hasPrimaryClip() && clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            // Only the first item of the clip is read.
            ClipData.Item item = clipboardManager.getPrimaryClip().getItemAt(0);
            CharSequence text = item.getText();
            String digits = text == null ? null : text.toString();


            // "12345" fills the field, while "12a45", an empty clip or a field that already has
            // text leaves it unchanged, so typed input is never overwritten.
            if (!TextUtils.isEmpty(digits) && TextUtils.isDigitsOnly(digits) && TextUtils.isEmpty(partnerIdEditText.getText().toString())) {
                partnerIdEditText.setText(digits);
            }
        }
    }
}
