/*
 * QR-code checkout screen built on QrCodeActivity: asks a payment presenter for a QR code for the
 * amount shown, displays it, and returns RESULT_OK to the caller once the manifest is saved. The
 * presenter drives the flow through callbacks. clearDetail shows the loading dialog, showResult
 * shows the code or offers a retry, onDeleteResult moves on to saving or aborts, and showDetail
 * finishes on success. Book info is loaded separately to label the store. Leaving is guarded by a
 * double back press that stops the presenter's payment query.
 */
package com.melvaren.app.ui.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.callback.BookInfoResultView;
import com.melvaren.app.callback.transaction.TransactionDetailView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.IBookInfoPresenter;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.pay.IMsPayPresenter;
import com.melvaren.app.ui.qrcode.QrCodeActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

public class MSPayQrCodeActivity extends QrCodeActivity implements ServiceBindingView, BookInfoResultView, TransactionDetailView {

    protected IServicePresenter servicePresenter;
    protected IMsPayPresenter msPayPresenter;
    protected IBookInfoPresenter bookInfoPresenter;

    /**
     * Read from the launch intent in initWidget, where 1 selects WeChat wording and any other
     * value selects Alipay wording. It is passed unchanged to every QR request.
     */
    private int tradeType;
    /**
     * Counts back presses inside the two-second window set up in onBackPressed.
     */
    private int backPressCount;

    /**
     * The retry/abandon dialog. It is kept so that a new failure replaces the old dialog instead
     * of stacking a second one, and so that onDestroy can close it.
     */
    private Dialog qrDialog;

    /**
     * Started for a result. The caller receives RESULT_OK on success, abandon, failure or a double
     * back press, but not when leaving through the scan button.
     */
    public static void start(Activity activity, int requestCode, int tradeType) {
        Intent intent = new Intent(activity, MSPayQrCodeActivity.class);
        intent.putExtra("key_value_entrance_type", 3);
        intent.putExtra("extra.tradeType", tradeType);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void refreshQrCode() {
        msPayPresenter.qrCodePay(tradeType);
    }

    /**
     * Amounts below 0.01 are shown but do not request a QR code, so 0.005 shows no code while 0.01
     * does.
     */
    @Override
    public void showDiscount(double value) {
        payTv.setAmount(value);
        //金额小于0.01时不生成二维码
        if(value >= 0.01){
            refreshQrCode();
        }
    }

    /**
     * Without a current session the store name is left untouched. Otherwise the book name is used,
     * falling back to the session's current book id when bookInfo is null or its name is empty.
     */
    @Override
    public void showBookInfo(BookInfo bookInfo) {
        AccountBookAgent bookAgent = UserManager.getInstance(this).getCurrentSession();
        if (bookAgent == null) {
            return;
        }
        String defaultBookName = bookInfo == null ? "" : bookInfo.getBookName();
        defaultBookName = TextUtils.isEmpty(defaultBookName) ? bookAgent.getCurrentBookId() : defaultBookName;

        storeNameTv.setText(defaultBookName);
    }

    /**
     * A null manifest only dismisses the loading dialog and leaves the screen open.
     */
    @Override
    public void showDetail(@Nullable Manifest manifest, String msg) {
        DialogUtils.dismissDialog(dialog);
        if(manifest != null){
            ToastUtils.showShortToast(mContext, "收款成功");
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void bindService(@NonNull BroadcastResultService service) {
        msPayPresenter.init(service);
    }

    /**
     * On failure any earlier retry dialog is replaced. "Retry" requests a new code through
     * refreshQrCode, and "abandon" returns RESULT_OK and closes.
     */
    @Override
    public void showResult(boolean success, String imageUrl, String errMsg) {
        DialogUtils.dismissDialog(dialog);
        if(success){
            showQrCode(imageUrl);
        }else {

            if(!TextUtils.isEmpty(errMsg)){
                errMsg = "付款码获取失败: " + errMsg;
            }else {
                errMsg = "付款码获取失败";
            }

            DialogUtils.dismissDialog(qrDialog);
            qrDialog = DialogUtils.showTwoButtonDialog(mContext, "", errMsg, "重试", "放弃", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    refreshQrCode();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(RESULT_OK);
                    finish();
                }
            });

            qrDialog.show();
        }
    }

    @Override
    public void showShopModeResult(boolean success, String errMsg) {

    }

    @Override
    public void clearDetail() {
        dialog = LoadingDialogHelper.showLoadingDialog(this, "正在获取支付码");
    }

    /**
     * Success moves on to the manifest-save step behind a new loading dialog, whose result arrives
     * through showDetail. Failure closes the screen with RESULT_OK after a toast.
     */
    @Override
    public void onDeleteResult(boolean success, String message) {
        if(success){
            dialog = LoadingDialogHelper.showLoadingDialog(this, "正在保存货单");
        }else {
            ToastUtils.showShortToast(this, "支付异常，请重试！");
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Stops the payment query with false, unlike the true passed on a double back press, and
     * finishes without setting a result.
     */
    @Override
    protected void onScanButtonClick() {
        msPayPresenter.stopQueryPayResult(false);
        finish();
    }

    /**
     * The 60-second countdown and the hidden timer are set before the parent's initWidget runs, so
     * the parent sees these values.
     */
    @Override
    protected void initWidget() {
        countdownSeconds = 60;
        timerTv.setVisibility(View.GONE);
        super.initWidget();

        tradeType = getIntent().getIntExtra("extra.tradeType", 1);
        if (tradeType == 1) {
            mTitleTv.setText("微信收款");
            descriptionTv.setText("请使用微信扫描二维码");

        }else {
            mTitleTv.setText("支付宝收款");
            descriptionTv.setText("请使用支付宝扫描二维码");
        }
    }

    /**
     * The first press only warns and schedules a reset of the counter 2000 ms later. A second
     * press inside that window stops the payment query and closes with RESULT_OK. A press after
     * the reset starts the count again.
     */
    @Override
    public void onBackPressed() {
        backPressCount++;
        if(backPressCount < 2){
            ToastUtils.showLongToast(mContext, "请等待支付完成，再按一次取消支付");
            mTitleTv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressCount = 0;
                }
            }, 2000);
        }else {
            msPayPresenter.stopQueryPayResult(true);
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Book info and the service binding are requested only after the parent's onCreate has set up
     * the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bookInfoPresenter.loadBookInfo();

        servicePresenter.bindManifestOpService();
    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismissDialog(dialog);
        DialogUtils.dismissDialog(qrDialog);
        super.onDestroy();
    }
}
