/*
 * Cash checkout screen. It shows the amount due from a bound AddManifestService, lets the user key
 * in the amount paid on a numeric keyboard, and shows the change. onCreate sets up the views, runs
 * a first initData and the listeners, then binds the service; when it connects, initData runs
 * again to fill in the amount due and the titles. Each change to the paid amount recomputes the
 * change. Confirming either starts SaveManifestTask or raises the paid amount to the amount due.
 */
package com.melvaren.app.jinchuhuo.ui.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.base.BaseActivity;
import com.melvaren.app.jinchuhuo.widget.keyboard.KeyboardListener;
import com.melvaren.app.jinchuhuo.widget.keyboard.NumericKeyboardView;
import com.melvaren.app.jinchuhuo.widget.textview.AmountChangeListener;
import com.melvaren.app.jinchuhuo.widget.textview.MoneyTextView;
import com.melvaren.lib.modservice.service.AddManifestBinder;
import com.melvaren.lib.modservice.service.AddManifestService;

/**
 * 描述：现金收银界面
 */

public class PayCashActivity extends BaseActivity implements KeyboardListener, AmountChangeListener {

    private NumericKeyboardView keyboard;

    private TextView costTitleTv;
    private MoneyTextView costTv; // 用来显示价钱
    private TextView payTitleTv;
    private MoneyTextView payTv; // 用来显示付款价钱,用户使用键盘输入金额
    private MoneyTextView changeTv; // 用来显示找零金额

    /**
     * Set only in onServiceConnected and cleared on disconnect. It is null until binding
     * completes, so initData and onConfirm both check it before use.
     */
    AddManifestService manifestService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            manifestService = ((AddManifestBinder) service).getService();
            // A binder that yields no service ends the screen, rather than leaving it without an
            // amount due.
            if (manifestService == null) {
                finish();
                return;
            }
            initData();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            manifestService = null;
        }
    };

    /**
     * 打开<code>PayCashActivity</code>
     *
     * @param context activity context
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, PayCashActivity.class);
        context.startActivity(starter);
    }

    /**
     * 更新找零显示
     */
    private void updateChange() {
        // Paid minus due, with a shortfall shown as zero change. Example: paid 100 and due 85.5
        // give 14.5; paid 80 gives 0.
        double cost = payTv.getAmount() - costTv.getAmount();
        if (cost >= 0) {
            changeTv.setAmount(cost);
        } else {
            changeTv.setAmount(0);
        }
    }

    @Override
    public void onClear(View view, View transmitView) {
        // Clears only when the keyboard is bound to the paid field; other targets are ignored.
        switch (transmitView.getId()) {
            case R.id.pay_cash_pay_tv:
                payTv.setAmount(0);
                break;
        }
    }

    @Override
    public void onAmountChanged(MoneyTextView view, double price) {
        switch (view.getId()) {
            case R.id.pay_cash_pay_tv:
                updateChange();
                break;
        }
    }

    @Override
    public void onConfirm(View view, View transmitView) {
        if (manifestService == null) {
            return;
        }
        double pay = payTv.getAmount();
        // The comparison uses the service's final price, not the value shown in costTv.
        double cost = manifestService.getFinalPrice();
        if (pay >= cost) {
            SaveManifestTask task = new SaveManifestTask(this);
            task.execute();
        } else {
            // On a shortfall the paid field is filled with the full amount due, so a second
            // confirm saves, provided the price has not changed.
            payTv.setAmount(cost);
        }
    }

    @Override
    protected String getTitleText() {
        return "现金收银";
    }

    @Override
    protected void initViews() {
        super.initViews();

        costTitleTv = (TextView) findViewById(R.id.pay_cash_cost_title_tv);
        costTv = (MoneyTextView) findViewById(R.id.pay_cash_cost_tv);
        payTitleTv = (TextView) findViewById(R.id.pay_cash_pay_title_tv);
        payTv = (MoneyTextView) findViewById(R.id.pay_cash_pay_tv);
        changeTv = (MoneyTextView) findViewById(R.id.pay_cash_change_tv);
        keyboard = (NumericKeyboardView) findViewById(R.id.pay_cash_keyboard_view);
    }

    @Override
    protected void initData() {
        super.initData();
        setTitle("现金收银");
        // On the first call from onCreate the service is not bound yet, so only the title and
        // keyboard are set. The call from onServiceConnected then fills in the titles and the
        // amount due.
        if (manifestService != null) {
            // Type 0 uses the 应付/实付 titles; any other type uses 应收/实收.
            if (manifestService.getManifestType() == 0) {
                costTitleTv.setText("应付金额");
                payTitleTv.setText("实付金额");
            } else {
                costTitleTv.setText("应收金额");
                payTitleTv.setText("实收金额");
            }
            costTv.setAmount(manifestService.getFinalPrice());
        }
        // The keyboard always targets the paid field, through that field's transmit channel.
        keyboard.show(payTv, payTv.getTransmitChannel());
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        payTv.setOnAmountChangeListener(this);

        keyboard.setOnKeyboardListener(this);
    }

    // ---------------------------------------- 系统方法 ----------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_cash);
        initViews();
        initData();
        initListeners();
        boolean success = bindService(AddManifestService.createIntent(context),
                serviceConnection, BIND_AUTO_CREATE);
        // If the service cannot be bound there is no amount due to work with, so the screen
        // closes.
        if (!success) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);

        super.onDestroy();
    }
}
