/*
 * Checkout screen that edits a manifest's discount and erased change, then hands off to cash
 * payment or to pending. onCreate finds the views, sets them up and attaches listeners, then asks
 * servicePresenter to bind the manifest operation service. bindService passes that service to
 * checkoutPresenter, and the results come back through showRecord, showTotals, showManifestResult
 * and showManifestState. Clicks, keyboard confirms and the bottom fragment's actions all call
 * checkoutPresenter instead of editing the amount views, which are refreshed through showTotals. A
 * returned manifest finishes the screen; a null one shows a toast.
 */
package com.melvaren.app.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvaren.app.adapter.TabPagerAdapter;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.callback.ManifestEditView;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.listener.KeyboardActionListener;
import com.melvaren.app.presenter.ICheckoutPresenter;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.ui.pay.CashPayActivity;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.app.widget.keyboard.NumericKeyboardView;
import com.melvaren.app.widget.textview.DiscountTextView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * 描述：交易结账界面
 */

public class CheckoutActivity extends BaseActivity implements View.OnClickListener
        , ManifestOperateFragment.ManifestOperateListener, KeyboardActionListener, ServiceBindingView,
        ManifestEditView {

    protected IServicePresenter servicePresenter;
    protected ICheckoutPresenter checkoutPresenter;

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

    /**
     * The manifest type last used to build the bottom pager. showRecord compares against it to
     * decide whether to rebuild.
     */
    private int manifestType;
    /**
     * The last total given to showTotals, used as the base for the discount privilege.
     */
    private double manifestPrice;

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
     * Same as start.
     */
    public static void launch(Context context) {
        start(context);
    }

    /**
     * 更新金额显示
     */
    @Override
    public void showTotals(double totalMoney, double discount, double paid, double erase, double finalPrice) {
        // 获取最终价格，更新相关的TextView
        manifestPrice = totalMoney;
        manifestPriceTv.setAmount(totalMoney);
        finalPriceTv.setAmount(finalPrice);
        equalTv.setAmount(finalPrice);

        // 更新已减优惠金额
        // The discount is a multiplier where 1 means none; for example, price 200 at 0.8 shows a
        // privilege of -40.
        discountTv.setDiscount(discount);
        if (discount != 1) {
            double privilege = manifestPrice * (1 - discount);
            privilegeTv.setAmount(-privilege);
            discountDeleteBtn.setVisibility(View.VISIBLE);
        } else {
            privilegeTv.setAmount(0);
            discountDeleteBtn.setVisibility(View.INVISIBLE);
        }

        // 更新抹零、找零金额
        // Shown negated because the erased amount reduces the total.
        eraseChangeTv.setAmount(-erase);
        // A tolerance instead of a zero test, so a tiny floating remainder such as 0.0004 leaves
        // the delete button hidden.
        if (erase >= 0.001) {
            changeDeleteBtn.setVisibility(View.VISIBLE);
        } else {
            changeDeleteBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the cash payment screen on top of this one; checkout stays open underneath.
     */
    @Override
    public void onCheckout() {
        // 现金收银
        CashPayActivity.start(mContext);
    }

    @Override
    public void onClear(View view, View transmitView) {
        // Clearing applies only when the keyboard targets a discount field, and it resets that
        // field to 1, the no-discount value.
        if (transmitView instanceof DiscountTextView) {
            keyboardDiscountTv.setDiscount(1);
        }
    }

    @Override
    public void onConfirm(View view, View transmitView) {
        keyboard.hide();
        // Applies the value typed on the keyboard; showTotals then gets it back from the
        // service.
        checkoutPresenter.changeManifestDiscount(keyboardDiscountTv.getDiscount());
    }

    @Override
    public void onFunction(View view, View transmitView) {
    }

    @Override
    public void showManifestResult(Manifest manifest, String resultDesc) {
        // The manifest was saved elsewhere (cash payment), which ends checkout.
        if (manifest != null) {
            finish();
        } else {
            ToastUtils.showShortToast(this, resultDesc);
        }
    }

    @Override
    public void showManifestState(Manifest manifest, boolean deleteManifestRecord) {
        // A non-null manifest ends checkout; null shows a failure toast.
        if (manifest != null) {
            finish();
        } else {
            ToastUtils.showShortToast(this, "挂单失败");
        }
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void bindService(@NonNull BroadcastResultService service) {
        // The cast requires the bound service to be a ManifestOperateService; any other type
        // throws ClassCastException.
        checkoutPresenter.init((ManifestOperateService) service);
    }

    @Override
    protected void findWidget() {
        super.findWidget();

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
    public void showRecord(int type, String payMethod, long date, String remark, String code,
                           String contactsName, double discount, boolean inProgress) {
        // Type 1 gets the 应收 title; every other type gets 应付.
        String title = type == 1 ? "应收金额" : "应付金额";
        finalPriceTitleTv.setText(title);
        // The member row shows the contact name.
        vipTv.setText(contactsName);

        // The bottom fragment is rebuilt only on the first record or when the type changes.
        // Repeated records of the same type keep the existing fragment and its state.
        if (bottomPager.getAdapter() == null || manifestType != type) {
            manifestType = type;
            // The fragment is built for this type with false as its second argument, and this
            // activity becomes its listener.
            ManifestOperateFragment operateFragment = ManifestOperateFragment.newInstance(type, false);
            operateFragment.setListener(this);
            BaseFragment[] fragments = new BaseFragment[]{operateFragment};
            TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
            bottomPager.setAdapter(adapter);
        }
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // Skipped when the base class provides no title view.
        if (mTitleTv != null) {
            mTitleTv.setText("结账");
        }
        // Both privilege amounts start at zero until showTotals runs.
        privilegeTv.setAmount(0);
        privilegeVipTv.setAmount(0);

        // One feedback listener instance is shared by the three delete buttons.
        TouchFeedbackListener listener = new TouchFeedbackListener();
        discountDeleteBtn.setOnTouchListener(listener);
        vipDeleteBtn.setOnTouchListener(listener);
        changeDeleteBtn.setOnTouchListener(listener);
    }

    @Override
    protected void setListener() {
        super.setListener();

        discountDeleteBtn.setOnClickListener(this);
        changeDeleteBtn.setOnClickListener(this);

        keyboard.setOnKeyboardListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.checkout_discount_delete_btn:
                // Removing the discount means setting it to 1, the value showTotals treats as no
                // discount.
                checkoutPresenter.changeManifestDiscount(1);
                break;
            case R.id.checkout_change_delete_btn:
                checkoutPresenter.unEraseChange();
                break;
        }

    }

    // ---------------------------------------- 系统方法 ----------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checkout);

        // Order matters: findWidget assigns the views that initWidget and setListener use.
        findWidget();
        initWidget();
        setListener();
        // Views and listeners exist before binding, so the bound service can fill them in
        // directly.
        servicePresenter.bindManifestOpService();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean down;
        // Back first closes the keyboard if it is showing, and the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyboard.isShown()) {
            keyboard.hide();
            down = true;
        } else if (bottomPager.getCurrentItem() == 1) {
            onCollapseBottom();
            down = true;
        } else {
            // Everything else falls through to the base class handling.
            down = super.onKeyDown(keyCode, event);
        }
        return down;
    }

    @Override
    public void onEraseChange() {
        // 抹零到元
        checkoutPresenter.eraseChange(0);
    }

    @Override
    public void onDiscount() {
        // The keyboard header is inflated once and reused; later calls only reset the field and
        // show the keyboard.
        if (keyboardHeader == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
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
        // Each opening starts from 1, meaning no discount, rather than from the manifest's current
        // discount.
        keyboardDiscountTv.setDiscount(1);
        keyboard.show(keyboardDiscountTv, keyboardDiscountTv.getTransmitChannel());
    }

    @Override
    public void onPending() {
        checkoutPresenter.pendingManifest();
    }

    @Override
    public void onVip() {

    }

    /**
     * Switches the bottom pager to item 1 and makes it taller. onKeyDown reverses this through
     * onCollapseBottom.
     */
    public void onExpandBottom() {
        bottomPager.setCurrentItem(1);

        ViewGroup.LayoutParams lp = bottomPager.getLayoutParams();
        float density = getResources().getDisplayMetrics().density;
        // 225 dp converted to pixels; at density 2.0 the pager becomes 450 px tall.
        lp.height = (int) (density * 225);
        bottomPager.setLayoutParams(lp);
    }

    public void onCollapseBottom() {
        bottomPager.setCurrentItem(0);
        ViewGroup.LayoutParams lp = bottomPager.getLayoutParams();
        float density = getResources().getDisplayMetrics().density;
        // Back to 188 dp, which is 376 px at density 2.0, for item 0.
        lp.height = (int) (density * 188);
        bottomPager.setLayoutParams(lp);
    }
}
