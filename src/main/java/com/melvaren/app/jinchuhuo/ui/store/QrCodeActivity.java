/*
 * Displays a QR code for a text passed in the intent, using an EncodeFragment and a 120-second
 * countdown. When the current user agent is a QrCodeUserAgent, tapping refresh fetches new text
 * from it and re-renders the code. The countdown restarts only when the render succeeds. An
 * entrance type of 1 switches the title and description to find-member mode. readIntent must run
 * before initData, which uses encodeText, storeName and entranceType.
 */
package com.melvaren.app.jinchuhuo.ui.store;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.common.util.ToastUtil;
import com.melvaren.app.jinchuhuo.widget.LoadingDialogFactory;
import com.melvaren.app.jinchuhuo.widget.TouchFeedbackListener;
import com.melvaren.useragent.QrCodeUserAgent;
import com.melvaren.useragent.UserAgent;
import com.melvaren.useragent.UserAgentManager;

/**
 * 展示二维码.
 */
public class QrCodeActivity extends BaseActivity implements View.OnClickListener {

    // intent附加数据.
    private String encodeText = null; // 待编码的文字;
    private String storeName = null; // 显示用户的小店名称;
    private TextView storeNameText; // 显示小店的名称;
    private TextView descriptionText; // 描述;
    /**
     * Same default as readIntent, so a missing extra means the store QR code page.
     */
    private int entranceType = 2; // 入口: 查找成员 -> 1; 其他显示小店二维码;
    private View refreshView; // 刷新视图;

    // 倒数计时.
    private TextView timerText;
    private QrCodeCountdown countdown;

    // 二维码碎片.
    private EncodeFragment encodeFragment;
    private Dialog loadingDialog;

    /**
     * 构造一个用于跳转该Activity的Intent对象.
     *
     * @param activity   调用初始化方法的Activity
     * @param encodeText 该二维码需要显示的文字
     * @param storeName  该二维码所属的小店名称
     * @param entranceType 入口来源
     * @return 构造完成的intent对象
     */
    public static Intent newIntent(Activity activity, String encodeText, String storeName, int entranceType) {
        // These keys must match the ones read in readIntent.
        Bundle bundle = new Bundle();
        bundle.putString("to_encode_text", encodeText);
        bundle.putString("key_value_store_name", storeName);
        bundle.putInt("key_value_entrance_type", entranceType);
        Intent intent = new Intent(activity, QrCodeActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * 接收由初始化跳转方法传递的数据.
     */
    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // 获取需要编码的文字
            encodeText = intent.getStringExtra("to_encode_text");
            // 获取小店名称
            storeName = intent.getStringExtra("key_value_store_name");
            // 入口
            entranceType = intent.getIntExtra("key_value_entrance_type", 2);
        }
    }

    /**
     * 设置标题.
     */
    private void setupTitle() {
        // Any value other than 1 shows the store QR code title.
        if (entranceType == 1) {
            titleText.setText(R.string.find_member);
        } else {
            titleText.setText(R.string.store_qr_code);
        }
        titleBar.setBackgroundResource(R.color.join_store_bg);
    }

    /**
     * 设置显示说明的文本.
     */
    private void setupDescription() {
        // For any other entrance type, the layout's own description text stays.
        if (entranceType == 1) {
            descriptionText.setText(R.string.show_qr_code_to_member);
        }
    }

    /**
     * 刷新显示的二维码.
     */
    private void refreshQrCode() {
        // The first call creates the dialog through the factory. Later calls re-show the kept
        // instance.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogFactory.create(this);
        }else {
            loadingDialog.show();
        }
        // On a failed refresh, the countdown is not restarted and a toast is shown instead.
        boolean result= encodeFragment.refresh(encodeText);
        if(result) countdown.start(120);
        else{
            ToastUtil.showToast(context,"二维码刷新失败");
        }
        if(loadingDialog!=null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * 初始化界面内容.
     */
    private void initContent() {
        storeNameText.setText(storeName);
        // Matches the 120 seconds passed to the countdown in initData.
        timerText.setText("120s");
        refreshView.setOnClickListener(this);
        refreshView.setOnTouchListener(new TouchFeedbackListener());
    }

    /**
     * Replaces whatever fragment currently sits in the container resId.
     */
    protected void replaceFragment(Fragment fragment, int resId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(resId, fragment);
        transaction.commit();
    }

    @Override
    protected String getPageName() {
        return "二维码";
    }

    @Override
    protected void initViews() {
        super.initViews();
        storeNameText = (TextView) findViewById(R.id.activity_qr_code_store_name_tv);
        descriptionText = (TextView) findViewById(R.id.activity_qr_code_description_tv);
        refreshView = findViewById(R.id.activity_qr_code_refresh);
        timerText = (TextView) findViewById(R.id.activity_qr_code_timer);
    }

    /**
     * 初始化数据.
     */
    @Override
    protected void initData() {
        super.initData();

        // 生成相应的二维码
        encodeFragment = EncodeFragment.newInstance(encodeText);
        // The fragment is created with the text from the intent and placed in
        // R.id.encode_fragment.
        replaceFragment(encodeFragment, R.id.encode_fragment);

        // 倒数计时
        countdown = new QrCodeCountdown(timerText);
        // The countdown starts once here. Refreshes restart it through refreshQrCode.
        countdown.start(120);
        setupTitle();
        initContent();
        setupDescription();
    }

    @Override
    protected void setListeners() {
        super.setListeners();
    }

    //刷新二维码
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_qr_code_refresh:
                UserAgentManager userAgentManager = UserAgentManager.getInstance(this);
                UserAgent userAgent = userAgentManager.getUserAgent();
                // With any other agent type, the click does nothing.
                if(userAgent instanceof QrCodeUserAgent){
                    encodeText = ((QrCodeUserAgent) userAgent).getQrText();
                    refreshQrCode();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);

        // Read first so the intent values are set before initViews and initData.
        readIntent();
        initViews();
        initData();
    }
}
