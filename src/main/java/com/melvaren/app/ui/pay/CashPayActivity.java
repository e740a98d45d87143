/*
 * Cash checkout screen: shows the amount due, takes the paid amount from an on-screen numeric
 * keyboard, and passes it to a cash-payment presenter that saves the record. The presenter calls
 * back into the view. showQuantityTotal sets the trade type, labels and due amount. showTotal
 * shows the change or difference. showEditTransaction reports the save result and closes the
 * screen on success. Every edit of the paid amount goes through onAmountChanged to
 * calculateChange. onConfirm picks one of three paths: save directly, ask for confirmation first,
 * or correct the typed amount.
 */
package com.melvaren.app.ui.pay;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.callback.transaction.TransactionEditView;
import com.melvaren.app.listener.KeyboardActionListener;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.pay.IPayCashPresenter;
import com.melvaren.app.ui.common.R;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.keyboard.NumericKeyboardView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.BroadcastResultService;

import java.util.Locale;

public class CashPayActivity extends BaseActivity implements View.OnClickListener, KeyboardActionListener, ServiceBindingView,
        TransactionEditView, MoneyTextView.OnAmountChangeListener {

    protected IServicePresenter servicePresenter;
    protected IPayCashPresenter payCashPresenter;

    private TextView titleTv;
    private View backBtn;
    private TextView costTitleTv;
    private MoneyTextView costTv;
    private TextView payTitleTv;
    private MoneyTextView payAmountTv;
    private TextView differenceTv;
    private MoneyTextView changeTv;
    private NumericKeyboardView keyboardView;
    private LinearLayout payLayout;

    /**
     * Keeps the latest progress dialog so that showEditTransaction and onDestroy can dismiss it.
     * Each save path replaces it with a new one.
     */
    private Dialog loadingDialog = null;

    /**
     * Written only by showQuantityTotal and read by the labelling, clearing and confirm logic.
     * Until that callback arrives it keeps its default of 0.
     */
    private int tradeType;
    /**
     * Read from the intent extra in initWidget. It stays false unless the screen was opened
     * through startWithDiffAmount.
     */
    private boolean canPayDiffAmount = false;//是否支持多收少付

    public static void start(Context context) {
        Intent intent = new Intent(context, CashPayActivity.class);
        context.startActivity(intent);
    }

    /**
     * Builds a dialog asking the user to confirm a paid amount that differs from the due amount.
     * The sign of difference (paid minus due) and the trade type pick the wording. Cancel only
     * closes the dialog, and the typed amount stays as entered.
     */
    private void showDifferenceDialog(final double difference) {
        final Dialog dialog = new Dialog(mContext);
        View view = View.inflate(mContext, R.layout.dialog_manifest_less_pay, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        if (null != dialogWindow) {
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView titleTv = (TextView) view.findViewById(R.id.title_less_pay_tv);
        TextView shouldPayTv = (TextView) view.findViewById(R.id.amount_should_pay_tv);
        TextView actualPayTv = (TextView) view.findViewById(R.id.amount_actual_pay_tv);
        TextView lessPayTv = (TextView) view.findViewById(R.id.amount_less_pay_tv);
        TextView cancelTv = (TextView) view.findViewById(R.id.cancel_less_pay_tv);
        TextView confirmTv = (TextView) view.findViewById(R.id.confirm_less_pay_tv);

        final double shouldPayAmount = costTv.getAmount();
        final double actualPayAmount = payAmountTv.getAmount();

        // Only types 4 and 5 with a nonzero difference fill in the texts. For example, due 100,
        // paid 80, type 5 gives difference -20 and the line "少付金额: ￥20.00". The two amount lines
        // print the raw doubles, while the difference line is recomputed with Math.abs and rounded
        // to two decimals.
        if(5 == tradeType && difference < 0){//少付
            titleTv.setText("请确定实付金额");
            shouldPayTv.setText("应付金额: ￥" + shouldPayAmount);
            actualPayTv.setText("实付金额: ￥"+ actualPayAmount);
            lessPayTv.setText(String.format(Locale.getDefault(), "少付金额: ￥%.2f", Math.abs(shouldPayAmount - actualPayAmount)));
            confirmTv.setText("确定付款");
        }else if(5 == tradeType && difference > 0){//多付
            titleTv.setText("请确定实付金额");
            shouldPayTv.setText("应付金额: ￥" + shouldPayAmount);
            actualPayTv.setText("实付金额: ￥"+ actualPayAmount);
            lessPayTv.setText(String.format(Locale.getDefault(), "多付金额: ￥%.2f", Math.abs(shouldPayAmount - actualPayAmount)));
            confirmTv.setText("确定付款");
        } else if (4 == tradeType && difference < 0) {//少收
            titleTv.setText("请确定实收金额");
            shouldPayTv.setText("应收金额: ￥" + shouldPayAmount);
            actualPayTv.setText("实收金额: ￥"+ actualPayAmount);
            lessPayTv.setText(String.format(Locale.getDefault(), "少收金额: ￥%.2f", Math.abs(shouldPayAmount - actualPayAmount)));
            confirmTv.setText("确定收款");
        }else if(4 == tradeType && difference > 0){//多收
            titleTv.setText("请确定实收金额");
            shouldPayTv.setText("应收金额: ￥" + shouldPayAmount);
            actualPayTv.setText("实收金额: ￥"+ actualPayAmount);
            lessPayTv.setText(String.format(Locale.getDefault(), "多收金额: ￥%.2f", Math.abs(shouldPayAmount - actualPayAmount)));
            confirmTv.setText("确定收款");
        }

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //取消
                dialog.dismiss();
            }
        });

        // Hands the actual typed amount to the presenter before payCash, so the record is saved
        // with what was paid rather than what was due.
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //加载dialog
                loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "保存中..");

            payCashPresenter.setPayAmount(actualPayAmount);
            payCashPresenter.payCash();
            }
        });

        dialog.show();
    }

    /**
     * Same as start, but sets the extra that initWidget turns into canPayDiffAmount, which enables
     * the over/under-payment dialog for types 4 and 5.
     */
    public static void startWithDiffAmount(Context context) {
        Intent intent = new Intent(context, CashPayActivity.class);
        intent.putExtra("extra.canPayDiffAmount", true);
        context.startActivity(intent);
    }

    /**
     * The pay row stays hidden while total is 0 or nothing has been typed. Its label comes from
     * the sign of total: with canPayDiffAmount it reads over or under for types 5 and 4. Without
     * it, a positive total reads as change, while zero or a negative total either hides the row
     * (types 4, 5) or reads as a write-off. changeTv always shows the magnitude, so -3.5 displays
     * 3.5.
     */
    @Override
    public void showTotal(double total) {
        if (Double.compare(0, total) == 0 || payAmountTv.getAmount() == 0) {
            payLayout.setVisibility(View.INVISIBLE);
        } else {
            payLayout.setVisibility(View.VISIBLE);
        }

        if(canPayDiffAmount){
            if(total > 0){
                if(tradeType == 5){
                    differenceTv.setText("多付");
                }else {
                    differenceTv.setText("多收");
                }
            }else if(total < 0){
                if(tradeType == 5){
                    differenceTv.setText("少付");
                }else {
                    differenceTv.setText("少收");
                }
            }
        }else {
            if (total > 0) {
                differenceTv.setText("找零");
            } else if (tradeType == 4 ||tradeType == 5) {//类型4、5不显示差额
                payLayout.setVisibility(View.INVISIBLE);
            } else {
                differenceTv.setText("抹零减免");
            }
        }

        changeTv.setAmount(Math.abs(total));
    }

    @Override
    public void showQuantityTotal(int tradeType, double amount) {
        this.tradeType = tradeType;

        // For types 18 and 19 the paid amount is prefilled with the due amount, so onConfirm takes
        // the equal-amount path. The keyboard is given no transmit channel, unlike the other
        // branches.
        if (tradeType == 19) {
            costTitleTv.setText("退款金额");
            payTitleTv.setText("退款金额");
            payLayout.setVisibility(View.INVISIBLE);
            payAmountTv.setAmount(amount);
            titleTv.setText("退款");
            keyboardView.setTarget(payAmountTv, null);
        } else if (tradeType == 18) {
            costTitleTv.setText("充值金额");
            payTitleTv.setText("充值金额");
            payLayout.setVisibility(View.INVISIBLE);
            payAmountTv.setAmount(amount);
            titleTv.setText("充值");
            keyboardView.setTarget(payAmountTv, null);
        } else if(tradeType == 0 || tradeType == 5){
            keyboardView.setTarget(payAmountTv, payAmountTv.getTransmitChannel());
            costTitleTv.setText("应付金额");
            payTitleTv.setText("实付金额");
        }else {
            keyboardView.setTarget(payAmountTv, payAmountTv.getTransmitChannel());
            costTitleTv.setText("应收金额");
            payTitleTv.setText("实收金额");
        }
        costTv.setAmount(amount);
    }

    /**
     * Clearing resets the paid amount to 0, except for types 18 and 19, whose prefilled amount is
     * kept. It only applies when the keyboard's target is the paid-amount view.
     */
    @Override
    public void onClear(View v, View view) {
        if (tradeType != 18 && tradeType != 19) {
            if (view != null && view.getId() == R.id.pay_cash_pay_tv) {
                payAmountTv.setAmount(0);
            }
        }
    }

    /**
     * Only edits to the paid amount trigger a recalculation of the change.
     */
    @Override
    public void onAmountChanged(MoneyTextView v, double amount) {
        if (v.getId() == R.id.pay_cash_pay_tv) {
            payCashPresenter.calculateChange(amount);
        }
    }

    /**
     * On failure the screen stays open with the presenter's message, so the user can try again. On
     * success it finishes.
     */
    @Override
    public void showEditTransaction(@Nullable Manifest manifest, String message) {
        DialogUtils.dismissDialog(loadingDialog);
        if (manifest == null) {
            ToastUtils.showLongToast(this, message);
        } else {
            ToastUtils.showShortToast(this, "保存成功");
            finish();
        }
    }

    /**
     * The presenter can only work once the service bound in onCreate is delivered here.
     */
    @Override
    public void bindService(@NonNull BroadcastResultService service) {
        payCashPresenter.init(service);
    }

    /**
     * Example with due 50. A press with nothing typed fills in 50, and a second press saves.
     * Typing 60 saves directly, or opens the over-payment dialog for types 4 and 5 when
     * differences are allowed. Typing 40 saves 40 for other types. For types 4 and 5 it opens the
     * under-payment dialog, or resets to 50 when differences are not allowed.
     */
    @Override
    public void onConfirm(View v, View view) {
        double payAmount = payAmountTv.getAmount();
        double totalAmount = costTv.getAmount();

        // Exact equality of doubles. Types 19 and 18 ask for a yes/no confirmation before payCash,
        // and other types save immediately.
        if (payAmount == totalAmount) {//相等,可以进行确认支付

            if(19 == tradeType){

                DialogUtils.showTwoButtonDialog(mContext, "温馨提示", "确定要退卡吗?", "确定", "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //加载dialog
                        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "退卡中..");
                        payCashPresenter.payCash();
                    }
                }, null);

            }else if(18 == tradeType){

                DialogUtils.showTwoButtonDialog(mContext, "温馨提示", "确定要充值吗?", "确定", "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //加载dialog
                        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "充值中..");
                        payCashPresenter.payCash();
                    }
                }, null);

            }else {
                //加载dialog
                loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "保存中..");
                payCashPresenter.payCash();
            }
        } else if (NumberUtils.isZero(payAmount)) {// 为0时,就是应收金额
            payAmountTv.setAmount(totalAmount);
        } else if (payAmount > totalAmount) {//多付
            if (canPayDiffAmount && (tradeType == 4 || tradeType == 5)) {
                showDifferenceDialog(payAmount - totalAmount);
            } else {
                //加载dialog
                loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "保存中..");
                payCashPresenter.payCash();
            }
        } else if (tradeType != 4 && tradeType != 5){
            loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "保存中..");
            payCashPresenter.setPayAmount(payAmount);
            payCashPresenter.payCash();
        } else {
            if(canPayDiffAmount){
                showDifferenceDialog(payAmount - totalAmount);
            }else {
                payAmountTv.setAmount(totalAmount);
            }
        }

    }

    @Override
    public void onFunction(View v, View view) {

    }

    @Override
    protected void findWidget() {
        super.findWidget();
        costTitleTv = (TextView) findViewById(R.id.pay_cash_cost_title_tv);
        costTv = (MoneyTextView) findViewById(R.id.pay_cash_cost_tv);
        payTitleTv = (TextView) findViewById(R.id.pay_cash_pay_title_tv);
        payAmountTv = (MoneyTextView) findViewById(R.id.pay_cash_pay_tv);
        differenceTv = (TextView) findViewById(R.id.pay_cash_difference_tv);
        changeTv = (MoneyTextView) findViewById(R.id.pay_cash_change_tv);
        keyboardView = (NumericKeyboardView) findViewById(R.id.pay_cash_keyboard_view);
        titleTv = (TextView) findViewById(R.id.common_title_content_tv);
        backBtn = findViewById(R.id.common_title_back_btn);
        payLayout = (LinearLayout) findViewById(R.id.pay_cash_pay_ly);
    }

    /**
     * Hides the pay row until showTotal decides it should be shown.
     */
    @Override
    protected void initWidget() {
        super.initWidget();
        titleTv.setText("现金收银");
        payLayout.setVisibility(View.INVISIBLE);

        keyboardView.setTarget(payAmountTv, payAmountTv.getTransmitChannel());

        canPayDiffAmount = getIntent().getBooleanExtra("extra.canPayDiffAmount", false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_title_back_btn) {
            onBackPressed();
        }
    }

    /**
     * The service is bound only after widgets are found and listeners set, since the view
     * callbacks write into those widgets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_cash);

        findWidget();
        initWidget();
        setListener();

        servicePresenter.bindManifestOpService();
    }

    /**
     * Dismisses a progress dialog that may still be showing, so it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        DialogUtils.dismissDialog(loadingDialog);
        super.onDestroy();
    }

    @Override
    protected void setListener() {
        super.setListener();
        payAmountTv.setOnAmountChangeListener(this);
        keyboardView.setOnKeyboardListener(this);
        backBtn.setOnClickListener(this);
        backBtn.setOnTouchListener(new TouchFeedbackListener());
    }
}
