/*
 * Lets the user pick manifest filter conditions and returns them to the calling fragment. The
 * caller's extras prefill the date, time and amount fields and a type bit mask. The same keys come
 * back in the result intent on confirm, so passing the last result into start restores the screen.
 * Type checkboxes map to bits: 1 all, 2 purchase, 4 shipment, 8 purchase return, 0x10 shipment
 * return. A single date picker dialog serves the four date and time fields, and each click
 * reconfigures it and replaces its listener.
 */
package com.melvaren.app.jinchuhuo.ui.manifest;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.util.NumberFormatUtil;
import com.melvaren.app.jinchuhuo.widget.DatePickerDialog;
import com.melvaren.app.jinchuhuo.widget.OnDateSetListener;

import java.util.Calendar;
import java.util.Date;

/**
 * Description:货单筛选界面
 */
public class ManifestScreenActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to this in onCreate before initData, which needs it to build the date dialog.
     */
    private Context context;
    /**
     * The inflated content view, also passed to the date dialog's show as its anchor.
     */
    private View rootView;
    /* 传入的筛选条件 */
    private Bundle extras;
    /* 日期选择器 */
    private DatePickerDialog dateDialog;
    /* 日期、时间、金额范围 */
    TextView startDateTv, endDateTv, startTimeTv, endTimeTv;
    private EditText amountStartEt, amountEndEt;
    /* 全部、进货单、销货单、进货退单、销货退单 */
    private CheckBox allCb, purchaseCb, shipmentCb, purchaseReturnCb, shipmentReturnCb;
    /* 重置、确定 */
    private Button clearBt;
    private TextView confirmTv;

    /**
     * Started through the fragment, so the result goes back to that fragment's onActivityResult
     * with the given request code. Null extras open the screen with empty fields and only the all
     * box checked.
     */
    public static void start(Fragment fragment, int requestCode, Bundle extras) {
        Intent intent = new Intent(fragment.getActivity(), ManifestScreenActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 设置货单类型
     *
     * @param check true选中，false取消
     */
    private void setTypesChecked(boolean check) {
        // Leaves allCb untouched; callers keep it in step themselves.
        purchaseCb.setChecked(check);
        shipmentCb.setChecked(check);
        purchaseReturnCb.setChecked(check);
        shipmentReturnCb.setChecked(check);
    }

    /**
     * 判断是否所有货单类型是否已经
     *
     * @return true选中，false取消
     */
    private boolean isAllTypesChecked() {
        // Any single unchecked type makes this false, whatever the order of the checks.
        return purchaseCb.isChecked() && shipmentCb.isChecked() && shipmentReturnCb.isChecked() && purchaseReturnCb.isChecked();
    }

    @Override
    protected String getPageTitle() {
        return "货单筛选";
    }

    @Override
    protected void initViews() {
        super.initViews();
        startDateTv = (TextView) findViewById(R.id.manifest_screen_date_billing_start_tv);
        endDateTv = (TextView) findViewById(R.id.manifest_screen_date_billing_end_tv);
        startTimeTv = (TextView) findViewById(R.id.manifest_screen_time_billing_start_tv);
        endTimeTv = (TextView) findViewById(R.id.manifest_screen_time_billing_end_tv);
        amountStartEt = (EditText) findViewById(R.id.manifest_screen_amount_billing_start_et);
        amountEndEt = (EditText) findViewById(R.id.manifest_screen_amount_billing_end_et);
        allCb = (CheckBox) findViewById(R.id.manifest_screen_all_cb);
        purchaseCb = (CheckBox) findViewById(R.id.manifest_screen_purchase_cb);
        shipmentCb = (CheckBox) findViewById(R.id.manifest_screen_shipment_cb);
        purchaseReturnCb = (CheckBox) findViewById(R.id.manifest_screen_purchase_return_cb);
        shipmentReturnCb = (CheckBox) findViewById(R.id.manifest_screen_shipment_return_cb);
        clearBt = (Button) findViewById(R.id.manifest_screen_clear_bt);
        confirmTv = (TextView) findViewById(R.id.manifest_screen_confirm_tv);
    }

    @Override
    protected void initData() {
        super.initData();
        titleTv.setText("货单筛选");
        titleTv.setTextColor(Color.WHITE);

        // Created once and reused for every date and time field.
        dateDialog = new DatePickerDialog(context);

        extras = getIntent().getExtras();
        // Missing extras are treated as an empty bundle, so every text falls back to an empty
        // string and the state falls back to 1.
        if (extras == null) {
            extras = new Bundle();
        }
        String startDate = extras.getString("extra_key_screen_date_start","");
        startDateTv.setText(startDate);

        String endDate = extras.getString("extra_key_screen_date_end","");
        endDateTv.setText(endDate);

        String startTime = extras.getString("extra_key_screen_time_start","");
        startTimeTv.setText(startTime);

        String endTime = extras.getString("extra_key_screen_time_end","");
        endTimeTv.setText(endTime);

        String amountStart = extras.getString("extra_key_screen_amount_start","");
        amountStartEt.setText(amountStart);

        String amountEnd = extras.getString("extra_key_screen_amount_end","");
        amountEndEt.setText(amountEnd);

        // The default of 1 checks only the all box. Each bit maps to one box, e.g. 18 = 2 | 0x10
        // checks purchase and shipment return and leaves all unchecked.
        int stateFlags = extras.getInt("extra_key_screen_state",1);
        allCb.setChecked((stateFlags & 1) != 0);
        purchaseCb.setChecked((stateFlags & 2) != 0);
        shipmentCb.setChecked((stateFlags & 4) != 0);
        purchaseReturnCb.setChecked((stateFlags & 8) != 0);
        shipmentReturnCb.setChecked((stateFlags & 0x10) != 0);
    }

    @Override
    protected void initListeners() {
        startDateTv.setOnClickListener(this);
        endDateTv.setOnClickListener(this);
        startTimeTv.setOnClickListener(this);
        endTimeTv.setOnClickListener(this);
        clearBt.setOnClickListener(this);
        confirmTv.setOnClickListener(this);
        allCb.setOnClickListener(this);
        purchaseCb.setOnClickListener(this);
        shipmentCb.setOnClickListener(this);
        purchaseReturnCb.setOnClickListener(this);
        shipmentReturnCb.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.manifest_screen_date_billing_start_tv: {
                // The dialog shows only the date part and opens at the current date, not at the
                // field's existing text. Setting a new listener replaces the one left by the last
                // field clicked, so the result always goes to the field clicked most recently.
                dateDialog.setTitle("请选择货单日期");
                dateDialog.setDateVisibility(View.VISIBLE);
                dateDialog.setTimeVisibility(View.GONE);
                Date startDate = new Date(System.currentTimeMillis());
                dateDialog.show(rootView, startDate);
                dateDialog.setOnDateSetListener(new OnDateSetListener() {
                    @Override
                    public void onDateSet(Calendar calendar, int year, int month, int day, int hour, int minute, int second) {
                        StringBuilder sb = new StringBuilder();
                        // The month is zero-based as in Calendar, hence the +1; month 0 and day 5
                        // give -01-05 after the year.
                        sb.append(year)
                                .append("-")
                                .append(NumberFormatUtil.padNumber(month + 1, 2))
                                .append("-")
                                .append(NumberFormatUtil.padNumber(day, 2));
                        startDateTv.setText(sb.toString());

                    }
                });
                break;
            }
            case R.id.manifest_screen_date_billing_end_tv: {
                dateDialog.setTitle("请选择货单日期");
                dateDialog.setDateVisibility(View.VISIBLE);
                dateDialog.setTimeVisibility(View.GONE);
                Date endDate = new Date(System.currentTimeMillis());
                dateDialog.show(rootView, endDate);
                dateDialog.setOnDateSetListener(new OnDateSetListener() {
                    @Override
                    public void onDateSet(Calendar calendar, int year, int month, int day, int hour, int minute, int second) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(year)
                                .append("-")
                                .append(NumberFormatUtil.padNumber(month + 1, 2))
                                .append("-")
                                .append(NumberFormatUtil.padNumber(day, 2));
                        endDateTv.setText(sb.toString());
                    }
                });
                break;
            }
            case R.id.manifest_screen_time_billing_start_tv: {
                dateDialog.setTitle("请选择货单时间");
                // Time mode hides the date part; only hour and minute are kept from the result.
                dateDialog.setDateVisibility(View.GONE);
                dateDialog.setTimeVisibility(View.VISIBLE);
                Date startTime = new Date(System.currentTimeMillis());
                dateDialog.show(rootView, startTime);
                dateDialog.setOnDateSetListener(new OnDateSetListener() {
                    @Override
                    public void onDateSet(Calendar calendar, int year, int month, int day, int hour, int minute, int second) {
                        StringBuilder sb = new StringBuilder();
                        // Both parts are padded to two digits, e.g. hour 9 and minute 5 give
                        // 09:05.
                        sb.append(NumberFormatUtil.padNumber(hour, 2))
                                .append(":")
                                .append(NumberFormatUtil.padNumber(minute, 2));
                        startTimeTv.setText(sb.toString());
                    }
                });
                break;
            }
            case R.id.manifest_screen_time_billing_end_tv: {
                dateDialog.setTitle("请选择货单时间");
                dateDialog.setDateVisibility(View.GONE);
                dateDialog.setTimeVisibility(View.VISIBLE);
                Date endTime = new Date(System.currentTimeMillis());
                dateDialog.show(rootView, endTime);
                dateDialog.setOnDateSetListener(new OnDateSetListener() {
                    @Override
                    public void onDateSet(Calendar calendar, int year, int month, int day, int hour, int minute, int second) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(NumberFormatUtil.padNumber(hour, 2))
                                .append(":")
                                .append(NumberFormatUtil.padNumber(minute, 2));
                        endTimeTv.setText(sb.toString());
                    }
                });
                break;
            }
            case R.id.manifest_screen_all_cb:
                // The all box drives the four type boxes: checking it checks them all, and
                // unchecking it clears them.
                this.setTypesChecked(allCb.isChecked());
                break;
            case R.id.manifest_screen_purchase_cb:
            case R.id.manifest_screen_shipment_cb:
            case R.id.manifest_screen_purchase_return_cb:
            case R.id.manifest_screen_shipment_return_cb:
                // Any type click re-derives the all box, which stays checked only while all four
                // types are checked.
                allCb.setChecked(this.isAllTypesChecked());
                break;
            case R.id.manifest_screen_clear_bt:
                startDateTv.setText("");
                endDateTv.setText("");
                startTimeTv.setText("");
                endTimeTv.setText("");
                amountStartEt.setText("");
                amountEndEt.setText("");
                // Reset leaves only the all box checked, which encodes as state 1, the same as the
                // default in initData.
                allCb.setChecked(true);
                this.setTypesChecked(false);
                break;
            case R.id.manifest_screen_confirm_tv:
                int stateFlag;
                // Confirming with nothing checked falls back to the all box, so the result never
                // carries state 0.
                if (!allCb.isChecked() && !purchaseCb.isChecked() && !shipmentCb.isChecked() && !purchaseReturnCb.isChecked() && !shipmentReturnCb.isChecked()) {
                    allCb.setChecked(true);
                }
                // Builds the mask one bit at a time; e.g. after clicking the all box, all five
                // boxes are checked and the mask is 1|2|4|8|0x10 = 31.
                stateFlag = allCb.isChecked() ? 1 : 0;
                stateFlag = purchaseCb.isChecked() ? stateFlag | 2 : stateFlag;
                stateFlag = shipmentCb.isChecked() ? stateFlag | 4 : stateFlag;
                stateFlag = purchaseReturnCb.isChecked() ? stateFlag | 8 : stateFlag;
                stateFlag = shipmentReturnCb.isChecked() ? stateFlag | 0x10 : stateFlag;

                String startDate, startTime, endDate, endTime, amountStart, amountEnd;
                // Texts are returned exactly as shown, empty when unset; the caller interprets
                // them.
                startDate = startDateTv.getText().toString();
                startTime = startTimeTv.getText().toString();
                endDate = endDateTv.getText().toString();
                endTime = endTimeTv.getText().toString();
                amountStart = amountStartEt.getText().toString();
                amountEnd = amountEndEt.getText().toString();

                // These keys match the ones read in initData, so feeding this bundle back into
                // start restores the screen.
                Bundle bundle = new Bundle();
                bundle.putString("extra_key_screen_date_start", startDate);
                bundle.putString("extra_key_screen_date_end", endDate);
                bundle.putString("extra_key_screen_time_start", startTime);
                bundle.putString("extra_key_screen_time_end", endTime);
                bundle.putString("extra_key_screen_amount_start", amountStart);
                bundle.putString("extra_key_screen_amount_end", amountEnd);
                bundle.putInt("extra_key_screen_state", stateFlag);

                Intent intent = new Intent();
                intent.putExtras(bundle);
                // RESULT_OK is set only on confirm; leaving with back returns without these
                // extras.
                setResult(RESULT_OK, intent);
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Inflated here so that rootView is available as the date dialog anchor. initViews,
        // initData and initListeners must run after setContentView and in this order, since each
        // uses what the previous one set up.
        rootView = View.inflate(context, R.layout.activity_manifest_screen, null);
        setContentView(rootView);
        initViews();
        initData();
        initListeners();
    }
}
