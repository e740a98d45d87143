/*
 * Shows a counterparty, its unpaid manifests and the amount to settle, then lets the user pick a
 * payment way and submits the settlement. start packs the debt type, counterparty, manifests and
 * amount into the intent. onCreate reads them back, closes the screen when a required piece is
 * missing, builds the widgets and asks the presenter to bind the manifest service. Once
 * bindService receives a ManifestOperateService, buildSettlements splits the amount over the
 * manifests and the service is started with them. The activity sets RESULT_OK and closes when the
 * registered local completion action arrives.
 */
package com.melvaren.app.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.res.base.R;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.ui.pay.CashPayActivity;
import com.melvaren.app.ui.pay.MSPayScanActivity;
import com.melvaren.app.ui.pay.WxSettlementActivity;
import com.melvaren.app.widget.textview.CircleDrawableTextView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestARAP;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 收付款页面。
 * <p>
 * 依据单据类型展示单据信息。
 */
public class DebtSettlementActivity extends BaseActivity implements View.OnClickListener, ServiceBindingView {

    /**
     * bindManifestOpService is called on this at the end of onCreate, and bindService is the
     * callback that acts on the bound service.
     */
    protected IServicePresenter servicePresenter;

    // 收付款类型
    private int debtType;
    // 结算对象
    private Contacts counterParty;
    // 结算单据
    private ArrayList<Manifest> manifests;
    // 结算金额
    private double settleAmount;

    /**
     * True when exactly one manifest was passed. It decides which CashPayActivity entry point the
     * cash choice uses.
     */
    private boolean single;

    private CircleDrawableTextView avatarView;
    private TextView nameView;
    private TextView addressView;
    private MoneyTextView amountView;
    private TextView amountTitleView;
    private TextView notSettleDescView;

    private TextView payButton;

    /**
     * Holds the payment-way fragment. The pay button shows it, and the fragment's onDismiss
     * callback hides it again.
     */
    private View modeContainer;
    private ChoosePaymentWayFragment modeFragment;

    /**
     * 跳转到收付款页面。
     *
     * @param activity    宿主
     * @param debtType    收付款类型
     * @param debtObject  收付款对象
     * @param manifests   单据信息
     * @param settleAmount 本次结算金额
     */
    public static void start(Activity activity, int debtType, Contacts debtObject, ArrayList<Manifest> manifests, double settleAmount) {
        // These extra keys must match the ones onCreate reads. The settle amount travels as a
        // double.
        Intent intent = new Intent(activity, DebtSettlementActivity.class);
        intent.putExtra("debt_type", debtType);
        intent.putExtra("counter_party", debtObject);
        intent.putParcelableArrayListExtra("manifest", manifests);
        intent.putExtra("settle_amount", settleAmount);
        activity.startActivity(intent);
    }

    private ChoosePaymentWayFragment.PaymentWayListener modeListener = new ChoosePaymentWayFragment.PaymentWayListener() {

        @Override
        public void onPayWaySelected(int mode) {
            // 100 opens the cash screen. 200 and 600 both open the scanner with request code 100
            // and differ only in the last argument (1 versus 0); the scan result returns through
            // onActivityResult. Any other mode does nothing.
            if (mode == 100) {
                // 现金收款跳转到收银页面
                if (single) {
                    CashPayActivity.startWithDiffAmount(mContext);
                } else {
                    CashPayActivity.start(mContext);
                }
            } else if (mode == 200) {
                // 跳转到扫码页面
                Activity activity = DebtSettlementActivity.this;
                MSPayScanActivity.start(activity, 100, 1);
            } else if (mode == 600) {
                // 跳转到扫码页面
                Activity activity = DebtSettlementActivity.this;
                MSPayScanActivity.start(activity, 100, 0);
            }
        }

        @Override
        public void onDismiss() {
            modeContainer.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_debt_transaction);

        Intent intent = getIntent();
        // -1 marks a missing debt type for the check below.
        debtType = intent.getIntExtra("debt_type", -1);
        counterParty = intent.getParcelableExtra("counter_party");
        //提取单据
        manifests = intent.getParcelableArrayListExtra("manifest");
        settleAmount = intent.getDoubleExtra("settle_amount", -1);

        // Leaves before any widget is set up when the type, counterparty or manifest list is
        // missing or the list is empty, so the later code can assume all three exist.
        if (debtType == -1 || counterParty == null || manifests == null || manifests.isEmpty()) {
            finish();
            return;
        }

        //是否只有一张单据
        single = manifests.size() == 1;

        // setListener must run after initWidget, because it hands modeListener to modeFragment,
        // which initWidget creates. initWidget also adjusts settleAmount, which buildSettlements
        // reads later.
        findWidget();
        initWidget();
        setListener();

        servicePresenter.bindManifestOpService();
    }

    @Override
    public void bindService(@NonNull BroadcastResultService service) {
        // Other service types are ignored. The settlements use settleAmount as initWidget already
        // adjusted it.
        if (service instanceof ManifestOperateService) {
            ManifestOperateService manifestOperateService = ((ManifestOperateService) service);
            ManifestARAP[] manifestARAPArray = buildSettlements(manifests);
            manifestOperateService.startManifestArap(debtType, counterParty.getUuid(), manifestARAPArray);
        }
    }

    /**
     * 设置联系人头像，联系人的首字作为显示。
     *
     * @param debtObject 需要显示名字的联系人。
     */
    private void setAvatarName(Contacts debtObject) {
        String name = debtObject.getName();
        avatarView.setText(name);
    }

    /**
     * 设置联系人名字和电话号码
     * <p>
     * 格式： {联系人姓名}/{联系人电话}。
     * <br>
     * 如果联系人姓名为空，显示联系人的uuid。
     *
     * @param debtObject 需要显示名字和电话号码的联系人。
     */
    private void showNameAndPhone(Contacts debtObject) {
        String displayName;
        String name;
        String phone;
        // A name "Li" with phone "138" shows "Li/138". An empty name shows the uuid, and the phone
        // is ignored in that case.
        if (!TextUtils.isEmpty((name = debtObject.getName()))) {
            displayName = name;
            if (!TextUtils.isEmpty((phone = debtObject.getPhone()))) {
                displayName += "/" + phone;
            }
        } else {
            displayName = debtObject.getUuid();
        }
        nameView.setText(displayName);
    }

    /**
     * Spreads settleAmount over the manifests from the last one backwards. Each manifest gets the
     * smaller of its unpaid amount and what is left, and the loop stops once nothing is left. For
     * example, an amount of 150 with unpaid amounts [100, 80] gives 80 to the second manifest,
     * then 70 to the first. Manifests the loop never reaches are left out, so the array can be
     * shorter than the list.
     */
    private ManifestARAP[] buildSettlements(@NonNull List<Manifest> manifests) {

        double amount = this.settleAmount;
        int length = manifests.size() - 1;
        List<ManifestARAP> list = new ArrayList<>();
        for (int i = length; i >= 0 && amount > 0; i--) {
            Manifest manifest = manifests.get(i);
            ManifestARAP val = new ManifestARAP();
            val.setManifestID(manifest.getId());
            val.setManifestType(manifest.getType());
            //获取单据未交易额
            double unpaidAmount = manifest.calculateUnpaidAmount();
            //清算最大单据未交易额
            if (amount >= unpaidAmount) {
                val.manifestARAPAmount = unpaidAmount;
                val.setManifestRealPayAmount(unpaidAmount);
            } else {
                val.manifestARAPAmount = amount;
                val.setManifestRealPayAmount(amount);
            }

            // Subtracting the full unpaid amount drives the remainder to zero or below after a
            // partial entry, which ends the loop.
            amount -= unpaidAmount;

            list.add(val);
        }
        return list.toArray(new ManifestARAP[list.size()]);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        avatarView = ((CircleDrawableTextView) findViewById(R.id.debt_info_avatar_view));
        nameView = ((TextView) findViewById(R.id.debt_info_name_tv));
        addressView = ((TextView) findViewById(R.id.debt_info_address_tv));
        amountView = ((MoneyTextView) findViewById(R.id.debt_info_amount_tv));
        amountTitleView = ((TextView) findViewById(R.id.debt_info_amount_title_tv));
        notSettleDescView = ((TextView) findViewById(R.id.debt_info_not_settle_desc_tv));
        payButton = ((TextView) findViewById(R.id.debt_transaction_pay_btn));
        modeContainer = findViewById(R.id.debt_transaction_mode_container);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        if (debtType == 5) {
            setTitle("付款");
            amountTitleView.setText("应付金额");
        } else {
            setTitle("收款");
            amountTitleView.setText("应收金额");
        }
        setAvatarName(counterParty);
        showNameAndPhone(counterParty);
        String companyAddress = counterParty.getCompanyAddress();
        if (!TextUtils.isEmpty(companyAddress)) {
            addressView.setText(companyAddress);
        } else {
            addressView.setVisibility(View.GONE);
        }
        // The due total is the sum of each manifest's unpaid amount.
        double amount = 0;
        for (Manifest manifest : manifests) {
            amount += manifest.calculateUnpaidAmount();
        }
        //结算额与未支付额相差不足0.01时，视为相等。
        if (Math.abs(settleAmount - amount) < 0.01D) {
            settleAmount = amount;
        }
        // Paying less than the total shows the partial-settlement note. onClick reads this
        // visibility later.
        if (settleAmount < amount) {
            notSettleDescView.setVisibility(View.VISIBLE);
        } else {
            notSettleDescView.setVisibility(View.GONE);
        }
        amountView.setAmount(settleAmount);
        // The payment-way fragment is created for this debt type and placed in the mode container.
        // setListener attaches to it later.
        modeFragment = ChoosePaymentWayFragment.newInstance(debtType);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.debt_transaction_mode_container, modeFragment);
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results for request code 100, the code the scanner was started with,
        // continue. tradeType defaults to 1 when the extra is absent.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            String qrCode = data.getStringExtra("extra.qrCode");
            int tradeType = data.getIntExtra("extra.tradeType", 1);
            WxSettlementActivity.start(mContext, qrCode, tradeType);
        }
    }

    @Override
    protected void setListener() {
        payButton.setOnClickListener(this);
        modeFragment.setListener(modeListener);
    }

    @Override
    protected Set<String> registerLocalReceivers() {
        // Adds the completion action to the parent's set, so onLocalReceive gets it.
        Set<String> receivers = super.registerLocalReceivers();
        receivers.add("action.manifestARAPFinished");
        return receivers;
    }

    @Override
    protected void onLocalReceive(Intent intent) {
        super.onLocalReceive(intent);
        if ("action.manifestARAPFinished".equals(intent.getAction())) {
            // RESULT_OK reaches only a caller that started this screen for a result. start itself
            // uses plain startActivity.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.debt_transaction_pay_btn) {
            modeContainer.setVisibility(View.VISIBLE);
            // Debt type 5 uses the paying wording and any other type uses the collecting wording,
            // matching the titles chosen in initWidget.
            if (debtType == 5) {
                modeFragment.setDescription("选择支付方式");
            } else {
                modeFragment.setDescription("选择收款方式");
            }
            modeFragment.setCloseButtonVisibility(View.VISIBLE);
            modeFragment.setShadowVisibility(View.VISIBLE);
            modeFragment.setBackButtonVisibility(View.GONE);
            // Way 500 is always disabled on this screen.
            modeFragment.setPayWayEnabled(500, false);
            // Uses the visibility of the partial-settlement note, set in initWidget, as a flag,
            // together with having more than one manifest.
            if (manifests.size() > 1 || notSettleDescView.getVisibility() == View.VISIBLE) {
                modeFragment.onDateClick();
            }
        }
    }
}
