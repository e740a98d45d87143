/*
 * Shows a store's QR code, built from the current store user agent, with a 120-second countdown
 * that a refresh tap restarts. onCreate reads the store name and entrance type from the intent
 * before views and data are set up, because initData uses both. If the content is empty, the
 * activity finishes at once. Otherwise it installs a QrCodeFragment, starts CountdownHandler and
 * sets the title, description and invite views by entrance type. Entrance type 1 shows an invite
 * button that opens the phone contact list.
 */
package com.melvaren.app.ui.store;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.fragment.QrCodeFragment;
import com.melvaren.app.resources.generated.R;
import com.melvaren.app.ui.contacts.PhoneContactListActivity;
import com.melvaren.app.util.ToastUtils;
import com.melvaren.app.widget.LoadingDialog;
import com.melvaren.app.widget.TouchFeedbackListener;
import com.melvaren.useragent.StoreUserAgent;
import com.melvaren.useragent.UserAgentForPost;
import com.melvaren.useragent.UserAgentManager;
import com.melvaren.useragent.util.QrCodeUtils;

import java.lang.ref.WeakReference;

/**
 * 展示二维码
 * 入口区别：1-邀请成员入口，2-普通加入门店入口
 */
public class QrCodeActivity extends BaseActivity implements View.OnClickListener {
    // Intent 的额外数据：邀请入口、商铺名称
    private static final String KEY_VALUE_ENTRANCE_TYPE = "key_value_entrance_type";
    /**
     * Key for the store name shown above the code.
     */
    private static final String KEY_VALUE_STORE_NAME = "key_value_store_name";
    // 入口标识
    private static final int ENTRANCE_INVITE_MEMBER = 1;
    /**
     * Default when the extra is missing; any value other than 1 behaves as this normal entrance.
     */
    private static final int ENTRANCE_NORMAL = 2;

    private TextView storeNameTextView;
    private TextView descriptionTextView;
    private TextView timerTextView;
    private View refreshView;
    private QrCodeFragment qrCodeFragment;
    private Dialog loadingDialog;
    /**
     * Drives the per-second timer text; restarted on each successful refresh.
     */
    private CountdownHandler countdownHandler;
    private TextView inviteTitleTextView;
    private Button inviteMessageButton;
    /**
     * Rebuilt from the current user agent on each refresh request.
     */
    private String qrContent = null;
    private String storeName = null;
    private int entranceType = ENTRANCE_NORMAL;

    public static void launch(Context context, String storeName, int entranceType) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_VALUE_STORE_NAME, storeName);
        bundle.putInt(KEY_VALUE_ENTRANCE_TYPE, entranceType);
        Intent intent = new Intent(context, QrCodeActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        // Must run before initViews and initData, which read storeName and entranceType.
        readExtrasFromIntent();
        initViews();
        initData();
        initListeners();
    }

    private void readExtrasFromIntent() {
        Intent intent = getIntent();
        // With no intent, storeName stays null and entranceType stays ENTRANCE_NORMAL.
        if (intent != null) {
            storeName = intent.getStringExtra(KEY_VALUE_STORE_NAME);
            entranceType = intent.getIntExtra(KEY_VALUE_ENTRANCE_TYPE, ENTRANCE_NORMAL);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        storeNameTextView = (TextView) findViewById(R.id.activity_qr_code_store_name_tv);
        descriptionTextView = (TextView) findViewById(R.id.activity_qr_code_description_tv);
        refreshView = findViewById(R.id.activity_qr_code_refresh);
        timerTextView = (TextView) findViewById(R.id.activity_qr_code_timer);
        inviteTitleTextView = (TextView) findViewById(R.id.title_qr_code_invite_tv);
        inviteMessageButton = (Button) findViewById(R.id.qr_code_invite_message_bt);
    }

    @Override
    protected void initData() {
        super.initData();

        qrContent = buildQrContent();
        if (TextUtils.isEmpty(qrContent)) {
            // Closes when no content can be built; onCreate still calls initListeners afterwards.
            finish();
        } else {
            qrCodeFragment = QrCodeFragment.newInstance(qrContent);
            replaceFragment(qrCodeFragment, R.id.encode_fragment);
            countdownHandler = new CountdownHandler(timerTextView);
            // Matches the "120s" text that bindViewContent sets.
            countdownHandler.startCountdown(120);
            setupTitleAndBackground();
            bindViewContent();
            setupDescription();
            updateInviteVisibility();
        }
    }

    private void updateInviteVisibility() {
        // 如果是邀请入口才显示相关内容
        if (entranceType == ENTRANCE_INVITE_MEMBER) {
            inviteTitleTextView.setVisibility(View.VISIBLE);
            inviteMessageButton.setVisibility(View.VISIBLE);
        } else {
            inviteTitleTextView.setVisibility(View.GONE);
            inviteMessageButton.setVisibility(View.GONE);
        }
    }

    private void setupTitleAndBackground() {
        // 邀请入口与普通入口显示不同的标题
        if (entranceType == ENTRANCE_INVITE_MEMBER) {
            titleTextView.setText(R.string.find_member);
        } else {
            titleTextView.setText(R.string.store_qr_code);
        }
        // rootView comes from the base class.
        rootView.setBackgroundResource(R.color.join_store_bg);
    }

    private void setupDescription() {
        // 如果是邀请入口，描述文字改为向成员展示二维码的提示
        if (entranceType == ENTRANCE_INVITE_MEMBER) {
            // Other entrances keep the layout's default description.
            descriptionTextView.setText(R.string.show_qr_code_to_member);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        inviteMessageButton.setOnClickListener(this);
    }

    private void refreshQrCode() {
        // Created on first use and shown again on later refreshes.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.show(this);
        } else {
            loadingDialog.show();
        }

        // Only a successful refresh restarts the countdown; on failure the old countdown keeps
        // running or stays expired, and a toast is shown.
        if (qrCodeFragment.refresh(qrContent)) {
            countdownHandler.startCountdown(120);
        } else {
            ToastUtils.show(activity, "二维码刷新失败");
        }

        // Dismissed within the same call because the refresh above returns synchronously.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void bindViewContent() {
        storeNameTextView.setText(storeName);
        timerTextView.setText("120s");
        refreshView.setOnClickListener(this);
        refreshView.setOnTouchListener(new TouchFeedbackListener());
    }

    /**
     * Replaces whatever fragment is in the container with viewId and commits.
     */
    protected void replaceFragment(Fragment targetFragment, int viewId) {
        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        fragmentManager.replace(viewId, targetFragment);
        fragmentManager.commit();
    }

    @Override
    protected String getPageTitle() {
        return "二维码";
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.activity_qr_code_refresh) {
            onRefreshRequested();
        } else if (viewId == R.id.qr_code_invite_message_bt) {
            // 邀请成员
            PhoneContactListActivity.launch(activity);
        }
    }

    private void onRefreshRequested() {
        qrContent = buildQrContent();
        // An empty result skips the refresh without any message.
        if (!TextUtils.isEmpty(qrContent)) {
            refreshQrCode();
        }
    }

    private String buildQrContent() {
        // Starts empty, so a user agent that is not a StoreUserAgent yields "" and the callers
        // treat that as no code.
        String content = "";
        UserAgentForPost userAgent = UserAgentManager.getInstance(this).getCurrentUserAgent();

        if (userAgent instanceof StoreUserAgent) {
            StoreUserAgent storeUserAgent = (StoreUserAgent) userAgent;
            content = QrCodeUtils.buildContent(storeUserAgent.getUserId(), storeUserAgent.getStoreId(), storeUserAgent.getStoreToken());
        }

        return content;
    }

    // 每秒更新一次剩余秒数，倒计时结束后显示二维码失效
    static class CountdownHandler extends Handler {
        /**
         * Weak so pending messages do not keep the TextView alive after the activity is gone.
         */
        WeakReference<TextView> viewRef;
        int remainingSeconds = 0;

        public CountdownHandler(TextView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            TextView view = viewRef.get();

            if (view != null) {
                // Trace for 120: the first tick shows "120s" and drops to 119. The tick that shows
                // "0s" drops to -1 and schedules one more tick, which shows the invalid text and
                // schedules nothing.
                if (remainingSeconds >= 0) {
                    view.setText(remainingSeconds + "s");
                } else {
                    view.setText(R.string.qr_code_is_invalid);
                }
                if (remainingSeconds >= 0) {
                    remainingSeconds--;
                    sendEmptyMessageDelayed(0, 1000);
                }
            } else {
                // Once the view is collected, pending ticks are removed and the countdown stops.
                removeMessages(0);
            }
        }

        public void startCountdown(int seconds) {
            // Clears pending ticks first so a restart never runs two chains that each decrement
            // the count.
            removeMessages(0);
            remainingSeconds = seconds;
            sendEmptyMessage(0);
        }


    }

}
