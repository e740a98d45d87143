/*
 * Hands a payment to an external app through an explicit component intent, then records the
 * outcome. onCreate reads the four extras written by start() and launches the external activity
 * with request code 300. It then asks the service presenter to bind the manifest service, and
 * bindService stores that service and initializes the pay presenter with it. A reply of message
 * type "0210" maps the returned pay_tp to a fixed account id for the pay presenter. showSummary
 * toasts the save result and closes the screen.
 */
package com.melvaren.app.ui.pay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.callback.transaction.TransactionSummaryView;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.pay.IThirdPartyPayPresenter;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewLandPayActivity extends BaseActivity implements ServiceBindingView, TransactionSummaryView {

    private ManifestOperateService manifestService;
    private IServicePresenter servicePresenter;
    private IThirdPartyPayPresenter payPresenter;

    /**
     * 新大陆支付，用于付款
     *
     * @param context   上下文
     * @param pay_tp    付款方式
     * @param proc_cd   接口
     * @param amt       实付金额
     * @param order_no  订单号
     */
    public static void start(Context context, String pay_tp, String proc_cd, String amt, String order_no) {
        Intent intent = new Intent(context, NewLandPayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("pay_tp", pay_tp);
        bundle.putString("proc_cd", proc_cd);
        bundle.putString("amt", amt);
        bundle.putString("order_no", order_no);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // With no intent nothing is launched, but the binding below is still requested.
        if (intent != null) {
            //交易类型
            String pay_tp = intent.getStringExtra("pay_tp");

            //接口
            String proc_cd = intent.getStringExtra("proc_cd");

            //实付金额
            String amt = intent.getStringExtra("amt");

            //订单号
            String order_no = intent.getStringExtra("order_no");

            launchNewlandPay(pay_tp, proc_cd, amt, order_no);
        }

        servicePresenter.bindManifestOpService();
    }

    /**
     * The only place this activity calls finish(), so every closing outcome also shows a toast.
     */
    private void finishWithMessage(String message) {
        ToastUtils.showShortToast(this, message);
        finish();
    }

    private void launchNewlandPay(String pay_tp, String proc_cd, String amt, String order_no) {
        // Fourteen digits at second precision, such as 14:05:09 ending in "140509". Locale.CHINA
        // keeps the digits ASCII whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        String time_stamp = sdf.format(new Date(System.currentTimeMillis()));
        // startActivityForResult throws ActivityNotFoundException when the target component is not
        // installed, and the catch turns that into a toast and finish.
        try {
            ComponentName componentName = new ComponentName("com.newland.caishen",
                    "com.newland.caishen.ui.activity.MainActivity");

            Intent intent = new Intent();
            intent.setComponent(componentName);

            Bundle bundle = new Bundle();
            // The request carries message type "0200" and proc_tp "00" as fixed values, and
            // onActivityResult treats only a "0210" reply as success.
            bundle.putString("msg_tp", "0200");
            bundle.putString("pay_tp", pay_tp);
            bundle.putString("proc_tp", "00");
            bundle.putString("proc_cd", proc_cd);
            bundle.putString("amt", amt);
            bundle.putString("order_no", order_no);
            bundle.putString("appid", "com.nld.trafficmanage");
            bundle.putString("time_stamp", time_stamp);
            bundle.putString("print_info", "");
            intent.putExtras(bundle);
            // Request code 300 is what onActivityResult matches to route the external app's reply.
            startActivityForResult(intent, 300);
        } catch (Exception e) {
            finishWithMessage("支付异常");
        }
    }

    /**
     * Left empty; this screen shows no amount.
     */
    @Override
    public void showPrintAmount(double amount) {
    }

    @Override
    public void showSummary(@Nullable Manifest manifest, String message) {
        // A null manifest means the save failed, and the caller's message is shown as given.
        if (manifest == null) {
            finishWithMessage(message);
        } else {
            finishWithMessage("保存成功");
        }
    }

    @Override
    public void bindService(@NonNull BroadcastResultService service) {
        // The cast requires the bound service to be a ManifestOperateService; any other type
        // throws ClassCastException.
        manifestService = (ManifestOperateService) service;
        payPresenter.init(manifestService);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 300) {
            if (resultCode == RESULT_OK) {
                //返回报文类别
                String msg_tp = data.getStringExtra("msg_tp");
                //付款方式
                String pay_tp = data.getStringExtra("pay_tp");

                // Any other msg_tp, including a missing one, goes to the payment-failed branch.
                if (TextUtils.equals(msg_tp, "0210")) {
                    String account = "";
                    // Until bindService has run, account stays empty, and the check below then
                    // reports a save failure.
                    if (manifestService != null) {
                        // Only "1", "2" and "0" map to account ids; any other pay_tp leaves
                        // account empty.
                        if (TextUtils.equals(pay_tp, "1")) {
                            account = "F1FAF402-2FEA-11E7-906A-1FB504DB3698";
                        } else if (TextUtils.equals(pay_tp, "2")) {
                            account = "F96FF930-2FEA-11E7-906A-1FB504DB3698";
                        } else if (TextUtils.equals(pay_tp, "0")) {
                            account = "5EC5AF1C-7021-11E6-9991-7D570080C521";
                        }
                    }

                    if (TextUtils.isEmpty(account)) {
                        finishWithMessage("保存失败");
                        return;
                    }

                    if (payPresenter != null) {
                        payPresenter.handlePaySuccess(account);
                    }
                } else {
                    //支付失败
                    finishWithMessage("支付失败");
                }
            } else {
                // On a non-OK result the screen closes only when the reply carries a reason;
                // without one it stays open.
                String reason = data != null ? data.getStringExtra("reason") : null;
                if (reason != null) {
                    finishWithMessage(reason);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
