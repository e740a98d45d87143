/*
 * Shows the progress and result of a scan-code collection. start() passes a QR code and a trade
 * type. onCreate closes at once on an empty code; otherwise it builds the views and requests the
 * manifest service, which bindService hands to the pay presenter. A positive real price in
 * showDiscount sends the stored code to scanCodePay. showDetail and onDeleteResult switch the
 * panel between success and failure, and the failure panel offers cancel, or retry, which rescans
 * with request code 100 and pays the new code at once.
 */
package com.melvaren.app.ui.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.callback.transaction.TransactionDetailView;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.pay.IMsPayPresenter;
import com.melvaren.app.ui.qrcode.ScanQRCodeActivity;
import com.melvaren.app.ui.res.R2;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.BroadcastResultService;

/**
 * @description 微信结算页面
 */
public class WxSettlementActivity extends BaseActivity implements View.OnClickListener, ServiceBindingView, TransactionDetailView {

    protected IServicePresenter servicePresenter;
    protected IMsPayPresenter payPresenter;

    private RelativeLayout topLayout;
    private ImageView resultImage;
    private TextView titleText;
    private LinearLayout bottomLayout;
    private Button cancelButton;
    private Button retryButton;

    private String qrCode;
    private int tradeType;

    /**
     * 启动页面
     *
     * @param context   上下文
     * @param qrCode    二维码
     * @param tradeType 交易类型
     */
    public static void start(Context context, String qrCode, int tradeType) {
        Intent intent = new Intent(context, WxSettlementActivity.class);
        intent.putExtra("extra.qrCode", qrCode);
        intent.putExtra("extra.tradeType", tradeType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.LayoutRes.activity_weixin_settlement);

        qrCode = getIntent().getStringExtra("extra.qrCode");
        // Returning here skips findWidget, so no view fields are set and no binding is requested.
        if (TextUtils.isEmpty(qrCode)) {
            ToastUtils.showShortToast(mContext, "二维码有误,请重新扫描");
            finish();
            return;
        }

        findWidget();
        initWidget();
        setListener();

        // Bound last, after the views exist, because the presenter's callbacks update those views.
        servicePresenter.bindManifestOpService();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        topLayout = (RelativeLayout) findViewById(R2.IdRes2.weixin_settlement_top_rly);
        resultImage = (ImageView) findViewById(R2.IdRes2.weixin_settlement_result_iv);
        titleText = (TextView) findViewById(R2.IdRes2.weixin_settlement_result_title_tv);
        bottomLayout = (LinearLayout) findViewById(R2.IdRes2.weixin_settlement_bottom_ly);
        cancelButton = (Button) findViewById(R2.IdRes2.weixin_settlement_cancel_btn);
        retryButton = (Button) findViewById(R2.IdRes2.weixin_settlement_retry_btn);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // When the extra is missing the default is 1, so the presenter gets trade type 1.
        tradeType = getIntent().getIntExtra("extra.tradeType", 1);
        resultImage.setVisibility(View.GONE);
        titleText.setText("收款中,请稍等...");
    }

    @Override
    protected void setListener() {
        super.setListener();
        cancelButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == RESULT_OK && data != null) {
                // Replaces the stored code, so a later showDiscount call also pays with the
                // rescanned code.
                qrCode = data.getStringExtra("extra.qrCode");
                if (TextUtils.isEmpty(qrCode)) {
                    ToastUtils.showShortToast(mContext, "二维码有误,请重新扫描");
                } else {
                    payPresenter.scanCodePay(tradeType, qrCode);
                }
            } else {
                ToastUtils.showShortToast(mContext, "二维码有误,请重新扫描");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The empty body swallows the back key. The screen closes only through the cancel button or
     * the delayed finish after success.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        final int vId = v.getId();
        if (vId == R2.IdRes2.weixin_settlement_cancel_btn) {
            // 取消
            finish();
        } else if (vId == R2.IdRes2.weixin_settlement_retry_btn) {
            // 重试
            ScanQRCodeActivity.startWithTitles(this, 100,
                    getString(R2.StringRes.wx_settlement_scan_qr_code_title),
                    getString(R2.StringRes.wx_settlement_scan_qr_code_sub_title));
        }
    }

    @Override
    public void bindService(@NonNull BroadcastResultService service) {
        payPresenter.init(service);
    }

    @Override
    public void showDiscount(double realPrice) {
        // Anything below one cent, such as 0 or 0.005, starts no payment and changes nothing on
        // screen.
        if (realPrice >= 0.01) {
            payPresenter.scanCodePay(tradeType, qrCode);
        }
    }

    @Override
    public void clearDetail() {
        // Returns to the in-progress state set by initWidget and also hides the cancel and retry
        // row.
        topLayout.setBackgroundResource(R2.DrawableRes2.dialog_round_white_bg);
        resultImage.setVisibility(View.GONE);
        titleText.setText("收款中,请稍等...");
        bottomLayout.setVisibility(View.GONE);
    }

    @Override
    public void showDetail(@Nullable Manifest manifest, String message) {
        if (manifest == null) {
            // An empty message is replaced by a default, and the failure panel with cancel and
            // retry is shown.
            this.onDeleteResult(false, TextUtils.isEmpty(message) ? "货单保存失败" : message);
        } else {
            // Success shows no result panel here; the screen only closes after the two-second
            // delay.
            this.finishDelayed();
        }
    }

    @Override
    public void onDeleteResult(boolean isSuccess, String message) {
        // Success uses the fully rounded background with no buttons. Failure uses the top-rounded
        // background because the button row shows beneath it.
        if (isSuccess) {
            topLayout.setBackgroundResource(R2.DrawableRes2.dialog_round_white_bg);
            resultImage.setVisibility(View.VISIBLE);
            resultImage.setImageResource(R2.DrawableRes2.icon_dialog_result_success);
            titleText.setText(message);
            bottomLayout.setVisibility(View.GONE);
        } else {
            topLayout.setBackgroundResource(R2.DrawableRes2.dialog_top_round_white_bg);
            resultImage.setVisibility(View.VISIBLE);
            resultImage.setImageResource(R2.DrawableRes2.icon_dialog_result_fail);
            titleText.setText(message);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showResult(boolean success, String message, String time) {

    }

    public void finishDelayed() {
        // Posting through the view runs finish() on the main thread after 2000 ms.
        titleText.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }
}
