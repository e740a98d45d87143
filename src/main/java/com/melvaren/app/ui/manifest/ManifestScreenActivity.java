/*
 * Shows a filter form for bills (billing date and time range, amount range, bill type, payment
 * method, credit goods) and returns the chosen values to the calling fragment as a Bundle result.
 * Values arrive through the launch extras and are written back under the same keys, so passing the
 * last result into launchForResult restores the form. Each checkbox group is stored as an int bit
 * mask, with bit 0 for the "全部" box and higher bits for the single options. onCreate runs
 * initViews, initData and bindListeners in that order, and onClick keeps each group's "全部" box in
 * step with its sub-options. Only the 完成 button produces a result.
 */
package com.melvaren.app.ui.manifest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.util.FormatUtil;
import com.melvaren.app.widget.ButtonTouchListener;
import com.melvaren.app.widget.DateTimePickerDialog;
import com.melvaren.app.widget.OnDateTimeSelectedListener;
import com.melvaren.useragent.UserAgent;

import java.util.Calendar;
import java.util.Date;

/**
 * description: 货单筛选界面。
 */
public class ManifestScreenActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 已开单据的开单日期起。
     */
    TextView billingStartDateTv;
    /**
     * 已开单据的开单日期止。
     */
    TextView billingEndDateTv;
    /**
     * 已开单据的开单时间起。
     */
    TextView billingStartTimeTv;
    /**
     * 已开单据的开单时间止。
     */
    TextView billingEndTimeTv;
    /**
     * 已开单据的金额起。
     */
    private EditText amountStartEt;
    /**
     * 已开单据的金额止。
     */
    private EditText amountEndEt;
    /**
     * 已开单据类型：全部。
     */
    private CheckBox allTypesCb;
    /**
     * 已开单据类型：进货单
     */
    private CheckBox purchaseCb;
    /**
     * 已开单据类型：出货单。
     */
    private CheckBox shipmentCb;
    /**
     * 已开单据类型：进货退货单
     */
    private CheckBox purchaseReturnCb;
    /**
     * 已开单据类型：出货退货单。
     */
    private CheckBox shipmentReturnCb;
    /**
     * 清除按钮。
     */
    private Button clearButton;
    /**
     * 支付方式：全部。
     */
    private CheckBox payMethodAllCb;
    /**
     * 支付方式：现金。
     */
    private CheckBox cashCb;
    /**
     * 支付方式：赊欠。
     */
    private CheckBox arrearsCb;
    /**
     * 支付方式：微信。
     */
    private CheckBox weiXinCb;
    /**
     * 赊销(欠)货款：全部。
     */
    private CheckBox creditPayedAllCb;
    /**
     * 赊销(欠)货款：出货单。
     */
    private CheckBox creditPayedShipmentCb;
    /**
     * 赊销(欠)货款：进货单。
     */
    private CheckBox creditPayedPurchaseCb;
    /**
     * 标题View的返回按钮View。
     */
    private View backButton;
    /**
     * 标题View的标题tvView。
     */
    private TextView titleTextView;
    /**
     * 标题View的功能tvView。
     */
    private TextView functionTextView;
    /**
     * 时间选择弹出框。
     */
    private DateTimePickerDialog datePickerDialog;
    /**
     * 根container。
     */
    private View rootView;
    /**
     * 上下文相关信息。
     */
    private Context context;

    /**
     * Launch extras, or an empty Bundle when the intent carried none, so initData falls back to
     * the default of every getString/getInt call.
     */
    private Bundle extras;

    /**
     * Starts this screen from a fragment, so the fragment's onActivityResult gets the result under
     * requestCode. extras may be null; if given, it should use the same keys and bit layout that
     * the 完成 branch of onClick writes.
     */
    public static void launchForResult(Fragment fragment, int requestCode, Bundle extras) {
        Intent intent = new Intent(fragment.getActivity(), ManifestScreenActivity.class);
        // The null check lets a first launch pass no filters; initData then shows empty fields and
        // only the "全部" boxes checked.
        if (null != extras) {
            intent.putExtras(extras);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 选中或不选中全部 [ 赊销(欠)货款 ]。
     *
     * @param checked true:选中 false:不选中。
     */
    private void setCreditPayedChecked(boolean checked) {
        // Only the two sub-options change here; callers set creditPayedAllCb themselves. Calling
        // setChecked does not fire the click listeners, so onClick's sync logic does not run
        // again.
        creditPayedPurchaseCb.setChecked(checked);
        creditPayedShipmentCb.setChecked(checked);
    }

    /**
     * 选中或不选中全部 [ 支付方式 ]。
     *
     * @param checked true:选中 false:不选中。
     */
    private void setPayMethodsChecked(boolean checked) {
        // As with the credit boxes, payMethodAllCb is left for the caller to set.
        cashCb.setChecked(checked);
        arrearsCb.setChecked(checked);
        weiXinCb.setChecked(checked);
    }

    /**
     * 选中或不选中全部 [ 已开单据类型 ]。
     *
     * @param checked true:选中 false:不选中。
     */
    private void setManifestTypesChecked(boolean checked) {
        // Hidden purchase boxes are set too, so a hidden box can still be checked and add its bit
        // to getManifestTypeFlags.
        purchaseCb.setChecked(checked);
        shipmentCb.setChecked(checked);
        purchaseReturnCb.setChecked(checked);
        shipmentReturnCb.setChecked(checked);
    }

    /**
     * 获取筛选项 [赊销(欠)货款] 的标志数值。
     *
     * @return 标志数值。
     */
    private int getCreditPayedFlags() {
        // Bit layout: 1 = 全部, 2 = purchase, 4 = shipment. Example: only purchase checked gives 2;
        // purchase and shipment give 1|2|4 = 7, because onClick also checks the 全部 box once both
        // are on.
        int creditPayed = 0;
        if (creditPayedAllCb.isChecked()) {
            creditPayed |= 1 << 0;
        }
        if (creditPayedPurchaseCb.isChecked()) {
            creditPayed |= 1 << 1;
        }
        if (creditPayedShipmentCb.isChecked()) {
            creditPayed |= 1 << 2;
        }
        // If nothing is checked, bit 0 is set, so the result is never 0. After
        // ensureDefaultSelection this case does not come up from the 完成 path.
        if (!creditPayedAllCb.isChecked() && !creditPayedPurchaseCb.isChecked() && !creditPayedShipmentCb.isChecked()) {
            creditPayed |= 1 << 0;
        }
        return creditPayed;
    }

    /**
     * 获取筛选项 [支付方式] 的标志数值。
     *
     * @return 标志数值。
     */
    private int getPayMethodFlags() {
        // Bit layout: 1 = 全部, 2 = cash, 4 = arrears, 8 = WeChat. Example: cash and WeChat without
        // 全部 give 2|8 = 10.
        int payMethod = 0;
        if (payMethodAllCb.isChecked()) {
            payMethod |= 1 << 0;
        }
        if (cashCb.isChecked()) {
            payMethod |= 1 << 1;
        }
        if (arrearsCb.isChecked()) {
            payMethod |= 1 << 2;
        }
        if (weiXinCb.isChecked()) {
            payMethod |= 1 << 3;
        }

        return payMethod;
    }

    /**
     * 筛选项没有已勾选时的默认高亮筛选。
     */
    private void ensureDefaultSelection() {
        // Runs before the flag getters in the 完成 branch. Any group with no box checked falls back
        // to its "全部" box, so none of the three masks is returned as 0.
        if (!allTypesCb.isChecked() &&
                !purchaseCb.isChecked() &&
                !shipmentCb.isChecked() &&
                !purchaseReturnCb.isChecked() &&
                !shipmentReturnCb.isChecked())
        {
            allTypesCb.setChecked(true);
        }

        if (!payMethodAllCb.isChecked() &&
                !cashCb.isChecked() &&
                !arrearsCb.isChecked() &&
                !weiXinCb.isChecked())
        {
            payMethodAllCb.setChecked(true);
        }

        if (!creditPayedAllCb.isChecked() &&
                !creditPayedPurchaseCb.isChecked() &&
                !creditPayedShipmentCb.isChecked())
        {
            creditPayedAllCb.setChecked(true);
        }
    }

    /**
     * 获取筛选项 [已开单据类型] 的标志数值。
     *
     * @return 标志数值。
     */
    private int getManifestTypeFlags() {
        // Bit layout: 1 = 全部, 2 = purchase, 4 = shipment, 8 = purchase return, 16 = shipment
        // return. Example: all four sub-types checked also checks 全部 through onClick, giving
        // 1+2+4+8+16 = 31.
        int manifestType = 0;
        if (allTypesCb.isChecked()) {
            manifestType |= 1 << 0;
        }
        if (purchaseCb.isChecked()) {
            manifestType |= 1 << 1;
        }
        if (shipmentCb.isChecked()) {
            manifestType |= 1 << 2;
        }
        if (purchaseReturnCb.isChecked()) {
            manifestType |= 1 << 3;
        }
        if (shipmentReturnCb.isChecked()) {
            manifestType |= 1 << 4;
        }

        return manifestType;
    }

    /**
     * 筛选项 [已开单据类型] 中全部子项被勾选。
     *
     * @return true:该筛选项中的子项全部被勾选。
     */
    private boolean isAllTypesChecked() {
        // True only when all four sub-type boxes are checked, including any hidden by initData.
        // onClick copies this result into allTypesCb.
        boolean result = false;
        if (purchaseCb.isChecked() &&
                shipmentCb.isChecked() &&
                shipmentReturnCb.isChecked() &&
                purchaseReturnCb.isChecked())
        {
            result = true;
        }
        return result;
    }

    @Override
    protected String getPageTitle() {
        return "货单筛选";
    }

    /**
     * Binds every field used later; it must run before initData and bindListeners, which
     * dereference these views.
     */
    @Override
    protected void initViews() {
        super.initViews();
        billingStartDateTv = (TextView) findViewById(R.id.manifest_screen_date_billing_start_tv);
        billingEndDateTv = (TextView) findViewById(R.id.manifest_screen_date_billing_end_tv);
        billingStartTimeTv = (TextView) findViewById(R.id.manifest_screen_time_billing_start_tv);
        billingEndTimeTv = (TextView) findViewById(R.id.manifest_screen_time_billing_end_tv);
        amountStartEt = (EditText) findViewById(R.id.manifest_screen_amount_billing_start_et);
        amountEndEt = (EditText) findViewById(R.id.manifest_screen_amount_billing_end_et);

        allTypesCb = (CheckBox) findViewById(R.id.manifest_screen_all_cb);
        purchaseCb = (CheckBox) findViewById(R.id.manifest_screen_purchase_cb);
        shipmentCb = (CheckBox) findViewById(R.id.manifest_screen_shipment_cb);
        purchaseReturnCb = (CheckBox) findViewById(R.id.manifest_screen_purchase_return_cb);
        shipmentReturnCb = (CheckBox) findViewById(R.id.manifest_screen_shipment_return_cb);
        clearButton = (Button) findViewById(R.id.manifest_screen_clear_bt);

        payMethodAllCb = (CheckBox) findViewById(R.id.manifest_screen_pay_method_all_cb);
        cashCb = (CheckBox) findViewById(R.id.manifest_screen_pay_method_cash_cb);
        arrearsCb = (CheckBox) findViewById(R.id.manifest_screen_pay_method_arrears_cb);
        weiXinCb = (CheckBox) findViewById(R.id.manifest_screen_pay_method_wei_xin_cb);

        creditPayedAllCb = (CheckBox) findViewById(R.id.manifest_screen_credit_payed_all_cb);
        creditPayedShipmentCb = (CheckBox) findViewById(R.id.manifest_screen_credit_payed_shipment_cb);
        creditPayedPurchaseCb = (CheckBox) findViewById(R.id.manifest_screen_credit_payed_purchase_cb);

        backButton = findViewById(R.id.common_title_back_btn);
        titleTextView = (TextView) findViewById(R.id.common_title_content_tv);
        functionTextView = (TextView) findViewById(R.id.common_title_function_tv);
    }

    @Override
    protected void initData() {
        super.initData();

        titleTextView.setText("货单筛选");
        functionTextView.setText("完成");
        functionTextView.setVisibility(View.VISIBLE);

        // context is assigned in onCreate before initData runs, so the dialog gets this activity.
        datePickerDialog = new DateTimePickerDialog(context);

        extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        // Missing keys give "", so the date, time and amount fields start blank.
        String billingStartDate = extras.getString("extra_key_screen_date_start", "");
        billingStartDateTv.setText(billingStartDate);
        String billingEndDate = extras.getString("extra_key_screen_date_end", "");
        billingEndDateTv.setText(billingEndDate);
        String billingStartTime = extras.getString("extra_key_screen_time_start", "");
        billingStartTimeTv.setText(billingStartTime);
        String billingEndTime = extras.getString("extra_key_screen_time_end", "");
        billingEndTimeTv.setText(billingEndTime);

        String amountStart = extras.getString("extra_key_screen_amount_start", "");
        amountStartEt.setText(amountStart);
        String amountEnd = extras.getString("extra_key_screen_amount_end", "");
        amountEndEt.setText(amountEnd);

        // The default 1 << 0 checks only 全部 and no sub-type. Decoding example: a stored value of 6
        // (2|4) checks purchase and shipment, and leaves 全部 unchecked.
        int manifestType = extras.getInt("extra_key_screen_manifest_type", 1 << 0);
        allTypesCb.setChecked((manifestType & (1 << 0)) != 0);
        purchaseCb.setChecked((manifestType & (1 << 1)) != 0);
        shipmentCb.setChecked((manifestType & (1 << 2)) != 0);
        purchaseReturnCb.setChecked((manifestType & (1 << 3)) != 0);
        shipmentReturnCb.setChecked((manifestType & (1 << 4)) != 0);

        // Uses the same decoding as the type mask, with the bit positions from getPayMethodFlags.
        int payMethod = extras.getInt("extra_key_screen_pay_method", 1 << 0);
        payMethodAllCb.setChecked((payMethod & (1 << 0)) != 0);
        cashCb.setChecked((payMethod & (1 << 1)) != 0);
        arrearsCb.setChecked((payMethod & (1 << 2)) != 0);
        weiXinCb.setChecked((payMethod & (1 << 3)) != 0);

        // The key here differs in form from the other two mask keys ("manifest_credit_payed"), and
        // the result branch writes under the same name.
        int creditPayed = extras.getInt("extra_key_screen_manifest_credit_payed", 1 << 0);
        creditPayedAllCb.setChecked((creditPayed & (1 << 0)) != 0);
        creditPayedPurchaseCb.setChecked((creditPayed & (1 << 1)) != 0);
        creditPayedShipmentCb.setChecked((creditPayed & (1 << 2)) != 0);

        // When UserAgent.canPurchase() is false, the purchase-related boxes are hidden but keep
        // any state decoded above.
        if (!UserAgent.canPurchase()) {//隐藏与进货有关的筛选项。
            purchaseCb.setVisibility(View.GONE);
            purchaseReturnCb.setVisibility(View.GONE);
            creditPayedPurchaseCb.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindListeners() {
        // The touch listener is attached only to the clear button; the other views get click
        // handling alone.
        ButtonTouchListener touchListener = new ButtonTouchListener();

        billingStartDateTv.setOnClickListener(this);
        billingEndDateTv.setOnClickListener(this);
        billingStartTimeTv.setOnClickListener(this);
        billingEndTimeTv.setOnClickListener(this);

        clearButton.setOnClickListener(this);
        clearButton.setOnTouchListener(touchListener);

        // Click listeners are used rather than checked-change listeners. A CheckBox toggles its
        // state before onClick is called, so isChecked() already shows the new value, and the
        // setChecked calls made in onClick do not fire onClick again.
        allTypesCb.setOnClickListener(this);
        purchaseCb.setOnClickListener(this);
        shipmentCb.setOnClickListener(this);
        purchaseReturnCb.setOnClickListener(this);
        shipmentReturnCb.setOnClickListener(this);

        payMethodAllCb.setOnClickListener(this);
        cashCb.setOnClickListener(this);
        arrearsCb.setOnClickListener(this);
        weiXinCb.setOnClickListener(this);

        creditPayedAllCb.setOnClickListener(this);
        creditPayedPurchaseCb.setOnClickListener(this);
        creditPayedShipmentCb.setOnClickListener(this);

        backButton.setOnClickListener(this);
        functionTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by resource id. All four picker branches share one dialog, and each
        // open replaces the dialog's selection listener.
        switch (v.getId()) {
            case R.id.manifest_screen_date_billing_start_tv://已开单据之开单日期起。
                datePickerDialog.setTitleText("请选择货单日期");
                datePickerDialog.setDateVisibility(View.VISIBLE);
                datePickerDialog.setTimeVisibility(View.GONE);
                // The picker always opens at the current time, not at the value already shown in
                // the field.
                Date date1 = new Date(System.currentTimeMillis());
                datePickerDialog.show(rootView, date1);
                // The listener is created anew for this open, so the pick goes only to the field
                // that opened the dialog most recently.
                datePickerDialog.setOnDateTimeSelectedListener(new OnDateTimeSelectedListener() {
                    @Override
                    public void onDateTimeSelected(Calendar calendar, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, int second) {
                        StringBuilder builder = new StringBuilder();
                        // 1 is added to monthOfYear, so the picker supplies zero-based months.
                        // Example: monthOfYear 2 and dayOfMonth 5 give the year followed by
                        // "-03-05".
                        String month = FormatUtil.padZero(monthOfYear + 1, 2);
                        String day = FormatUtil.padZero(dayOfMonth, 2);
                        builder.append(year).append("-").append(month).append("-").append(day);
                        billingStartDateTv.setText(builder.toString());
                    }
                });
                break;
            case R.id.manifest_screen_date_billing_end_tv://已开单据之开单日期止。
                datePickerDialog.setTitleText("请选择货单日期");
                datePickerDialog.setDateVisibility(View.VISIBLE);
                datePickerDialog.setTimeVisibility(View.GONE);
                Date date2 = new Date(System.currentTimeMillis());
                datePickerDialog.show(rootView, date2);
                datePickerDialog.setOnDateTimeSelectedListener(new OnDateTimeSelectedListener() {
                    @Override
                    public void onDateTimeSelected(Calendar calendar, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, int second) {
                        StringBuilder builder = new StringBuilder();
                        String month = FormatUtil.padZero(monthOfYear + 1, 2);
                        String day = FormatUtil.padZero(dayOfMonth, 2);
                        builder.append(year).append("-").append(month).append("-").append(day);
                        billingEndDateTv.setText(builder.toString());
                    }
                });
                break;
            // The time branches hide the date part and format hours and minutes only; seconds are
            // dropped.
            case R.id.manifest_screen_time_billing_start_tv://已开单据之开单时间起。
                datePickerDialog.setTitleText("请选择货单时间");
                datePickerDialog.setDateVisibility(View.GONE);
                datePickerDialog.setTimeVisibility(View.VISIBLE);
                Date date3 = new Date(System.currentTimeMillis());
                datePickerDialog.show(rootView, date3);
                datePickerDialog.setOnDateTimeSelectedListener(new OnDateTimeSelectedListener() {
                    @Override
                    public void onDateTimeSelected(Calendar calendar, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, int second) {
                        StringBuilder builder = new StringBuilder();
                        // Example: hourOfDay 9 and minute 7 give "09:07".
                        String hour = FormatUtil.padZero(hourOfDay, 2);
                        String min = FormatUtil.padZero(minute, 2);
                        builder.append(hour).append(":").append(min);
                        billingStartTimeTv.setText(builder.toString());
                    }
                });
                break;
            case R.id.manifest_screen_time_billing_end_tv://已开单据之开单时间止。
                datePickerDialog.setTitleText("请选择货单时间");
                datePickerDialog.setDateVisibility(View.GONE);
                datePickerDialog.setTimeVisibility(View.VISIBLE);
                Date date4 = new Date(System.currentTimeMillis());
                datePickerDialog.show(rootView, date4);
                datePickerDialog.setOnDateTimeSelectedListener(new OnDateTimeSelectedListener() {
                    @Override
                    public void onDateTimeSelected(Calendar calendar, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, int second) {
                        StringBuilder builder = new StringBuilder();
                        String hour = FormatUtil.padZero(hourOfDay, 2);
                        String min = FormatUtil.padZero(minute, 2);
                        builder.append(hour).append(":").append(min);
                        billingEndTimeTv.setText(builder.toString());
                    }
                });
                break;
            // Checking or unchecking 全部 copies that state to all four sub-types.
            case R.id.manifest_screen_all_cb://已开单据之 全部。
                setManifestTypesChecked(allTypesCb.isChecked());
                break;
            case R.id.manifest_screen_purchase_cb://已开单据之 进货单。
            case R.id.manifest_screen_shipment_cb://已开单据之 出货单。
            case R.id.manifest_screen_purchase_return_cb://已开单据之 进货退货单。
            case R.id.manifest_screen_shipment_return_cb://已开单据之 出货退货单。
                // Any sub-type click recomputes 全部 as "all four checked". Unchecking one therefore
                // also unchecks 全部, but the other sub-types keep their state.
                allTypesCb.setChecked(isAllTypesChecked());
                break;
            case R.id.manifest_screen_pay_method_all_cb://支付方式之 全部。
                setPayMethodsChecked(payMethodAllCb.isChecked());
                break;
            case R.id.manifest_screen_pay_method_cash_cb://支付方式之 现金。
            case R.id.manifest_screen_pay_method_arrears_cb://支付方式之 赊欠。
            case R.id.manifest_screen_pay_method_wei_xin_cb://支付方式之 微信。
                // 全部 is checked only when cash, arrears and WeChat are all checked.
                payMethodAllCb.setChecked(cashCb.isChecked() && arrearsCb.isChecked() && weiXinCb.isChecked());
                break;
            case R.id.manifest_screen_credit_payed_all_cb://赊销(欠)货款之 全部。
                setCreditPayedChecked(creditPayedAllCb.isChecked());
                break;
            case R.id.manifest_screen_credit_payed_shipment_cb://赊销(欠)货款之 出货单。
            case R.id.manifest_screen_credit_payed_purchase_cb://赊销(欠)货款之 进货单。
                // Checks the credit 全部 box only when both purchase and shipment are checked,
                // including a hidden purchase box.
                creditPayedAllCb.setChecked(creditPayedPurchaseCb.isChecked() && creditPayedShipmentCb.isChecked());
                break;
            // Resets the form to the state of a first launch, but does not return a result; the
            // user must still press 完成.
            case R.id.manifest_screen_clear_bt:
                billingStartDateTv.setText("");
                billingEndDateTv.setText("");
                billingStartTimeTv.setText("");
                billingEndTimeTv.setText("");
                amountStartEt.setText("");
                amountEndEt.setText("");
                // Each group sets its "全部" box first and then clears the sub-options, leaving
                // masks of 1, 1 and 1.
                allTypesCb.setChecked(true);
                setManifestTypesChecked(false);
                payMethodAllCb.setChecked(true);
                setPayMethodsChecked(false);
                creditPayedAllCb.setChecked(true);
                setCreditPayedChecked(false);
                break;
            case R.id.common_title_back_btn:
                // No setResult is called on this path, so the caller gets the activity's default
                // canceled result and keeps its old filters.
                onBackPressed();
                break;
            case R.id.common_title_function_tv://完成
                // ensureDefaultSelection must run before the getters, so an empty group is
                // reported as 全部 and not as 0.
                ensureDefaultSelection();
                int manifestType = getManifestTypeFlags();
                int payMethod = getPayMethodFlags();
                int creditPayed = getCreditPayedFlags();

                // Dates and times are returned as they appear in the fields ("yyyy-MM-dd" style
                // and "HH:mm", or "" when unset). The amounts are the raw EditText text, with no
                // parsing or check that start ≤ end.
                String billingStartDate = billingStartDateTv.getText().toString();
                String billingStartTime = billingStartTimeTv.getText().toString();
                String billingEndDate = billingEndDateTv.getText().toString();
                String billingEndTime = billingEndTimeTv.getText().toString();

                String amountStart = amountStartEt.getText().toString();
                String amountEnd = amountEndEt.getText().toString();

                // The keys match the ones initData reads, so the caller can pass this Bundle back
                // into launchForResult to restore the form.
                Bundle bundle = new Bundle();
                bundle.putString("extra_key_screen_date_start", billingStartDate);
                bundle.putString("extra_key_screen_date_end", billingEndDate);
                bundle.putString("extra_key_screen_time_start", billingStartTime);
                bundle.putString("extra_key_screen_time_end", billingEndTime);

                bundle.putString("extra_key_screen_amount_start", amountStart);
                bundle.putString("extra_key_screen_amount_end", amountEnd);

                bundle.putInt("extra_key_screen_manifest_type", manifestType);
                bundle.putInt("extra_key_screen_pay_method", payMethod);
                bundle.putInt("extra_key_screen_manifest_credit_payed", creditPayed);

                Intent intent = new Intent();
                intent.putExtras(bundle);
                // The result must be set before finish(), so that the launching fragment receives
                // RESULT_OK with this intent.
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * The order matters: context and rootView are set first, then views are bound, then initData
     * fills them (and needs context for the dialog), and only then are listeners attached. This
     * way the programmatic setChecked calls in initData cannot reach onClick.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The inflated root is kept because the date/time dialog is shown against rootView.
        rootView = View.inflate(context, R.layout.activity_manifest_screen, null);
        setContentView(rootView);
        initViews();
        initData();
        bindListeners();
    }
}
