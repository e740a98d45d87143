package com.melvaren.app.jinchuhuo.ui.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.base.BaseActivity;
import com.melvaren.app.jinchuhuo.common.util.ToastUtil;
import com.melvaren.app.jinchuhuo.widget.TouchFeedbackListener;
import com.melvaren.app.jinchuhuo.widget.keyboard.KeyboardListener;
import com.melvaren.app.jinchuhuo.widget.keyboard.NumericKeyboardView;
import com.melvaren.app.jinchuhuo.widget.textview.DiscountTextView;
import com.melvaren.app.jinchuhuo.widget.textview.MoneyTextView;
import com.melvaren.lib.modservice.service.AddManifestBinder;
import com.melvaren.lib.modservice.service.AddManifestService;

/**
 * 描述：交易结账界面
 */

public class CheckoutActivity extends BaseActivity implements View.OnClickListener
        , CheckoutListener, PaymentRequestListener, KeyboardListener {

    NumericKeyboardView keyboard;

    private View keyboardHeader;
    private DiscountTextView keyboardDiscountTv; // 折扣

    private TextView finalPriceTitleTv;
    private MoneyTextView finalPriceTv; // 应收、应付金额
    private MoneyTextView manifestPriceTv; // 流水价格
    private DiscountTextView discountTv; // 折扣TextView
    private MoneyTextView privilegeTv; // 优惠金额
    private ImageButton discountDeleteBtn; // 删除折扣按钮
    private TextView vipTv; // 会员类型
    private MoneyTextView privilegeVipTv; // 会员优惠
    private ImageButton vipDeleteBtn; // 删除会员按钮
    private MoneyTextView eraseChangeTv; // 抹零找零
    private ImageButton changeDeleteBtn; // 删除抹零按钮
    private MoneyTextView equalTv; // 与应收、应付金额值相等的MoneyTextView

    private ViewPager bottomPager; // 底部ViewPager

    AddManifestService manifestService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to AddManifestBinder, so the service must return that type from
            // onBind.
            manifestService = ((AddManifestBinder) service).getService();
            if (manifestService == null) {
                finish();
                return;
            }
            // initData runs a second time here: the call in onCreate happens before binding, when
            // manifestService is still null and only the view defaults are set.
            initData();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            manifestService = null;
        }
    };

    /**
     * 打开<code>CheckoutActivity</code>
     *
     * @param context activity context
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, CheckoutActivity.class);
        context.startActivity(starter);
    }

    /**
     * 更新金额显示
     */
    private void updateAmounts() {
        // 获取最终价格，更新相关的TextView
        double finalPrice = manifestService.getFinalPrice();
        finalPriceTv.setAmount(finalPrice);
        equalTv.setAmount(finalPrice);

        // 更新已减优惠金额
        double discount = manifestService.getDiscount();
        // The discount is a multiplier where 1 means none; for example, price 200 at 0.8 shows a
        // privilege of -40.
        discountTv.setDiscount(discount);
        // A double compared exactly with 1, so the delete button appears for any value not set to
        // exactly 1, such as the one sent by onClick.
        if (discount != 1) {
            double privilege = manifestService.getManifestPrice() * (1 - discount);
            privilegeTv.setAmount(-privilege);
            discountDeleteBtn.setVisibility(View.VISIBLE);
        } else {
            privilegeTv.setAmount(0);
            discountDeleteBtn.setVisibility(View.INVISIBLE);
        }

        // 更新抹零、找零金额
        double erase = manifestService.getEraseAmount();
        // Shown negated because the erased amount reduces the total.
        eraseChangeTv.setAmount(-erase);
        // Amounts under 0.001 count as zero so that rounding leftovers do not show the delete
        // button.
        if (erase >= 0.001) {
            changeDeleteBtn.setVisibility(View.VISIBLE);
        } else {
            changeDeleteBtn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPaymentRequest(int type) {
        // 100：现金收银
        if (type == 100) {
            PayCashActivity.start(context);
        }
    }

    @Override
    public void onClear(View view, View transmitView) {
        // Clearing resets the discount to 1, meaning no discount, not to 0.
        if (transmitView instanceof DiscountTextView) {
            keyboardDiscountTv.setDiscount(1);
        }
    }

    @Override
    public void onConfirm(View view, View transmitView) {
        keyboard.hide();
        // Applies the value typed on the keyboard; updateAmounts then reads it back from the
        // service.
        manifestService.setDiscount(keyboardDiscountTv.getDiscount());
        updateAmounts();
    }

    @Override
    protected void handleIntent(Intent intent) {
        String action = intent.getAction();

        // Both broadcasts end checkout: the manifest was either saved or put on hold elsewhere.
        if ("action.addManifestFinished".equals(action)) {
            finish();
        } else if ("action.pendingManifest".equals(action)) {
            finish();
        } else {
            super.handleIntent(intent);
        }
    }

    @Override
    protected String getTitleText() {
        return "结账";
    }

    @Override
    protected void initViews() {
        super.initViews();

        finalPriceTitleTv = (TextView) findViewById(R.id.checkout_final_price_title_tv);
        finalPriceTv = (MoneyTextView) findViewById(R.id.checkout_final_price_tv);
        manifestPriceTv = (MoneyTextView) findViewById(R.id.checkout_manifest_price_tv);
        discountTv = (DiscountTextView) findViewById(R.id.checkout_discount_tv);
        privilegeTv = (MoneyTextView) findViewById(R.id.checkout_privilege_tv);
        discountDeleteBtn = (ImageButton) findViewById(R.id.checkout_discount_delete_btn);
        vipTv = (TextView) findViewById(R.id.checkout_vip_tv);
        privilegeVipTv = (MoneyTextView) findViewById(R.id.checkout_privilege_vip_tv);
        vipDeleteBtn = (ImageButton) findViewById(R.id.checkout_vip_delete_btn);
        eraseChangeTv = (MoneyTextView) findViewById(R.id.checkout_erase_change_tv);
        changeDeleteBtn = (ImageButton) findViewById(R.id.checkout_change_delete_btn);
        equalTv = (MoneyTextView) findViewById(R.id.checkout_equal_tv);
        bottomPager = (ViewPager) findViewById(R.id.checkout_bottom_vp);
        keyboard = (NumericKeyboardView) findViewById(R.id.checkout_keyboard_view);
    }

    @Override
    protected void initData() {
        super.initData();
        titleTv.setText("结账");
        // Null on the first call from onCreate, so the service-dependent setup is skipped until
        // the connection callback calls this again.
        if (manifestService != null) {

            // Type 1 is labelled as receivable and every other type as payable; PayCashActivity
            // tests for type 0 instead, so the two differ for types other than 0 and 1.
            String title = manifestService.getManifestType() == 1 ? "应收金额" : "应付金额";
            finalPriceTitleTv.setText(title);
            manifestPriceTv.setAmount(manifestService.getManifestPrice());

            updateAmounts();

            int type = manifestService.getManifestType();
            PrivilegeFragment privilegeFragment = PrivilegeFragment.newInstance(type);
            privilegeFragment.setListener(this);
            PaymentFragment paymentFragment = PaymentFragment.newInstance(type);
            paymentFragment.setListener(this);
            Fragment[] fragments = new Fragment[]{privilegeFragment,
                    paymentFragment};
            CheckoutPagerAdapter adapter = new CheckoutPagerAdapter(getSupportFragmentManager(), fragments);
            bottomPager.setAdapter(adapter);
        }
        // These run after updateAmounts, so when the service is connected the privilege set there
        // is overwritten with 0 on every call.
        privilegeTv.setAmount(0);
        privilegeVipTv.setAmount(0);

        // Runs on every initData call, so the listeners are set again after binding; the effect is
        // the same.
        TouchFeedbackListener listener = new TouchFeedbackListener();
        discountDeleteBtn.setOnTouchListener(listener);
        vipDeleteBtn.setOnTouchListener(listener);
        changeDeleteBtn.setOnTouchListener(listener);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        discountDeleteBtn.setOnClickListener(this);
        changeDeleteBtn.setOnClickListener(this);

        keyboard.setOnKeyboardListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.checkout_discount_delete_btn:
                manifestService.setDiscount(1);
                updateAmounts();
                break;
            case R.id.checkout_change_delete_btn:
                manifestService.clearErase();
                updateAmounts();
                break;
        }

    }

    // ---------------------------------------- 系统方法 ----------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checkout);

        initViews();
        initData();
        initListeners();
        // Views and listeners exist before binding, so the connection callback can fill them in
        // directly.
        boolean success = bindService(AddManifestService.createIntent(context),
                serviceConnection, BIND_AUTO_CREATE);
        if (!success) {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        // Runs even when bindService returned false and finish was called, because onDestroy
        // follows finish either way.
        unbindService(serviceConnection);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean down;
        // The first branch needs the back key, but the second branch catches any key while page 1
        // is showing and collapses it.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyboard.isShown()) {
            keyboard.hide();
            down = true;
        } else if (bottomPager.getCurrentItem() == 1) {
            onCollapseBottom();
            down = true;
        } else {
            down = super.onKeyDown(keyCode, event);
        }
        return down;
    }

    @Override
    protected String[] getActions() {
        return new String[]{"action.addManifestFinished", "action.pendingManifest"};
    }

    @Override
    public void onEraseChange() {
        manifestService.eraseChange();
        updateAmounts();
    }

    @Override
    public void onShowKeyboard() {
        // The header is inflated once and reused; later calls only reset the discount to 1 before
        // showing the keyboard.
        if (keyboardHeader == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            keyboardHeader = inflater.inflate(R.layout.keyboard_header_discount,
                    keyboard, false);
            keyboardDiscountTv = (DiscountTextView) keyboardHeader.findViewById(R.id.keyboard_header_discount_tv);
            keyboardHeader.findViewById(R.id.keyboard_header_close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyboard.hide();
                }
            });
            keyboard.setHeaderView(keyboardHeader);
        }
        keyboardDiscountTv.setDiscount(1);
        keyboard.show(keyboardDiscountTv, keyboardDiscountTv.getTransmitChannel());
    }

    @Override
    public void onSaveClick() {
        // The manifest is finished only when holding it succeeds; otherwise the screen stays open
        // and shows a toast.
        boolean success = manifestService.pendManifest();
        if (success) {
            finish();
        } else {
            ToastUtil.show(context, "挂单失败");
        }
    }

    @Override
    public void onEmptyClick() {

    }

    @Override
    public void onExpandBottom() {
        // Page 1 is the expanded state, which onKeyDown collapses.
        bottomPager.setCurrentItem(1);

        ViewGroup.LayoutParams lp = bottomPager.getLayoutParams();
        float density = getResources().getDisplayMetrics().density;
        // Heights are in dp converted to pixels: 225dp expanded and 188dp collapsed, so at density
        // 2 that is 450px and 376px.
        lp.height = (int) (density * 225);
        bottomPager.setLayoutParams(lp);
    }

    @Override
    public void onCollapseBottom() {
        bottomPager.setCurrentItem(0);
        ViewGroup.LayoutParams lp = bottomPager.getLayoutParams();
        float density = getResources().getDisplayMetrics().density;
        lp.height = (int) (density * 188);
        bottomPager.setLayoutParams(lp);
    }
}
