/*
 * Shows a QR code for the current account book with a countdown, and lays out the screen for one
 * of three entry modes read from the launching intent. onCreate raises the window to full
 * brightness, then runs findWidget, initWidget and setListener in that order, because each later
 * step uses views the earlier one looked up. initWidget picks the layout, binds the store name and
 * builds the first code. refreshQrCode rebuilds the content and passes it to showQrCode, which
 * creates the QR fragment and the countdown handler on its first call and afterwards only updates
 * them. onDestroy hands brightness back to the system.
 */
package com.melvaren.app.ui.qrcode;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.qrcode.QrCodeFragment;
import com.melvaren.app.res.main.ColorRes;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.util.QrCodeParser;

import java.lang.ref.WeakReference;

/**
 * 二维码页面
 */
public class QrCodeActivity extends BaseActivity implements View.OnClickListener {
    // 二维码Fragment
    private QrCodeFragment qrCodeFragment;

    /** 店铺名称 */
    protected TextView storeNameTv;
    /** 描述 */
    protected TextView descriptionTv;
    /** 类型 */
    protected TextView payTitleTv;
    /** 支付金额 */
    protected MoneyTextView payTv;
    /** 刷新按钮 */
    private View refreshView;
    /** 倒计时 */
    protected TextView timerTv;

    /**
     * Created on the first showQrCode call, so it is null until then. Later refreshes restart this
     * same handler.
     */
    private CountdownHandler countdownHandler;
    /**
     * Seconds shown before the code is marked invalid. Also used as the initial timer text.
     */
    protected int countdownSeconds = 120;

    /** 提示框 */
    protected Dialog dialog;


    private TextView inviteTv;
    private Button inviteButton;
    private String storeName = null;
    private ImageView tipsImage;
    /**
     * 页面的入口类型：
     *   1   查找会员
     *   2   店铺二维码
     *   其他 收款
     */
    private int entranceType;

    private Button scanButton;

    /**
     * 设置屏幕亮度
     */
    private void setScreenBrightness(float value) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // A value from 0 to 1 overrides the brightness for this window only. A negative value, as
        // passed in onDestroy, returns to the user's setting.
        params.screenBrightness = value;
        window.setAttributes(params);
    }

    /**
     * 根据入口类型设置界面
     */
    private void clearDetail() {
        // Entry 1 (finding a member) and entry 2 (store code) hide the amount and the scan button
        // and show the tips image. Only entry 1 also changes the description text. Any other value
        // gives the payment layout.
        if (entranceType == 1) {
            mTitleTv.setText(ColorRes.StringRes.find_member);

            payTv.setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
            tipsImage.setVisibility(View.VISIBLE);
            payTitleTv.setVisibility(View.GONE);
            descriptionTv.setText(ColorRes.StringRes.show_qr_code_to_member);
        } else if (entranceType == 2) {
            mTitleTv.setText(ColorRes.StringRes.store_qr_code);

            payTv.setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
            tipsImage.setVisibility(View.VISIBLE);
            payTitleTv.setVisibility(View.GONE);
        } else {
            payTv.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.VISIBLE);
            tipsImage.setVisibility(View.GONE);
            payTitleTv.setVisibility(View.VISIBLE);
        }
        updateInviteViews();
        mToolbar.setBackgroundResource(ColorRes.DrawableRes.join_store_bg);
    }

    private void updateInviteViews() {
        if (entranceType == 1) {
            inviteTv.setVisibility(View.VISIBLE);
            inviteButton.setVisibility(View.VISIBLE);
        } else {
            inviteTv.setVisibility(View.GONE);
            inviteButton.setVisibility(View.GONE);
        }
    }

    /**
     * 绑定数据到界面
     */
    private void bindStoreInfo() {
        storeNameTv.setText(storeName);
        // Shows the full count before the handler starts ticking.
        timerTv.setText(countdownSeconds + "s");

        // The refresh listener is attached here rather than in setListener, so refreshing works as
        // soon as initWidget has run.
        refreshView.setOnClickListener(this);
        refreshView.setOnTouchListener(new TouchFeedbackListener());
    }


    /**
     * 获取二维码需要展示的内容
     */
    private String getQrContent() {
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        if (agent != null) {
            // With no current session the content is an empty string instead of null. The store's
            // members are read under its read lock, as a sync applying a snapshot rewrites them.
            agent.lockRead();
            try {
                return QrCodeParser.buildBookQrUrl(agent.getCurrentServiceManager(), agent.getUserInfo(), agent.getCurrentBookId());
            } finally {
                agent.unlockRead();
            }
        }
        return "";
    }


    /**
     * 刷新二维码
     */
    protected void refreshQrCode() {
        String token = getQrContent();
        showQrCode(token);
    }

    /**
     * fragment replace
     * @param fragment current fragment
     * @param id cover id
     */
    protected void replaceFragment(Fragment fragment, int id) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(id, fragment);
        // commit only schedules the replacement, so the fragment is not yet attached when this
        // returns.
        transaction.commit();
    }

    /**
     * 显示二维码
     * @param content 二维码明文
     */
    protected void showQrCode(String content) {
        // The first call creates the fragment from the content and starts the countdown. Later
        // calls update the fragment in place and restart the countdown only when the fragment
        // reports success. A failed refresh therefore leaves the running timer as it is and shows
        // a toast.
        if (qrCodeFragment == null) {
            qrCodeFragment = QrCodeFragment.newInstance(content);
            replaceFragment(qrCodeFragment, ColorRes.IdRes.encode_fragment);
            countdownHandler = new CountdownHandler(timerTv);
            countdownHandler.startCountdown(countdownSeconds);
        } else {
            if (qrCodeFragment.showQrCode(content)) {
                countdownHandler.startCountdown(countdownSeconds);
            } else {
                ToastUtils.showShortToast(mContext, "二维码刷新失败");
            }
        }
    }

    /** 扫描键点击 */
    protected void onScanButtonClick() {

    }

    /** 邀请键点击 */
    protected void onInviteClick() {

    }

    @Override
    protected void findWidget() {
        super.findWidget();
        storeNameTv = (TextView) findViewById(ColorRes.IdRes.activity_qr_code_store_name_tv);
        descriptionTv = (TextView) findViewById(ColorRes.IdRes.activity_qr_code_description_tv);
        payTitleTv = (TextView) findViewById(ColorRes.IdRes.activity_qr_code_pay_title_tv);
        payTv = (MoneyTextView) findViewById(ColorRes.IdRes.activity_qr_code_pay_tv);
        refreshView = findViewById(ColorRes.IdRes.activity_qr_code_refresh);
        timerTv = (TextView) findViewById(ColorRes.IdRes.activity_qr_code_timer);

        inviteTv = (TextView) findViewById(ColorRes.IdRes.title_qr_code_invite_tv);
        inviteButton = (Button) findViewById(ColorRes.IdRes.function_invite_btn);

        tipsImage = (ImageView) findViewById(ColorRes.IdRes.tips_iv);

        scanButton = (Button) findViewById(ColorRes.IdRes.function_scan_btn);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // 获取bundle
        Intent intent = getIntent();
        storeName = intent.getStringExtra("key_value_store_name");
        // A missing entrance type defaults to 1, the member-finding layout.
        entranceType = intent.getIntExtra("key_value_entrance_type", 1);

        clearDetail();
        bindStoreInfo();
        refreshQrCode();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ColorRes.IdRes.activity_qr_code_refresh) {
            refreshQrCode();
        } else if (id == ColorRes.IdRes.function_invite_btn) {
            onInviteClick();
        } else if (id == ColorRes.IdRes.function_scan_btn) {
            onScanButtonClick();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ColorRes.LayoutRes.activity_qr_code);
        // Full brightness holds for the life of the activity and is released in onDestroy.
        setScreenBrightness(1.0F);

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 恢复亮度
        setScreenBrightness(-1.0F);
    }

    @Override
    protected void setListener() {
        super.setListener();
        inviteButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
    }

    /**
     * 二维码倒计时
     */
    static class CountdownHandler extends Handler {
        /**
         * Held weakly so the handler does not keep the timer view alive. Once the view is
         * collected, the next tick removes pending messages and the countdown stops.
         */
        WeakReference<TextView> viewRef;
        int remainingSeconds = 0;

        public CountdownHandler(TextView view) {
            this.viewRef = new WeakReference<>(view);
        }

        public void startCountdown(int seconds) {
            removeMessages(0);
            remainingSeconds = seconds;
            sendEmptyMessage(0);
        }

        @Override
        public void handleMessage(Message msg) {
            TextView view = viewRef.get();
            if (view == null) {
                removeMessages(0);
            } else {
                if (remainingSeconds >= 0) {
                    view.setText(remainingSeconds + "s");
                } else {
                    view.setText(ColorRes.StringRes.qr_code_is_invalid);
                }
                if (remainingSeconds >= 0) {
                    --remainingSeconds;
                    sendEmptyMessageDelayed(0, 1000L);
                }
            }
        }
    }

}
