/*
 * Full-screen camera scanner that returns the decoded text to its caller as an activity result.
 * Callers start it through one of the static helpers, optionally passing a title and subtitle that
 * initWidget shows or hides. The camera runs only between onResume and onPause. The first decoded
 * result stops it, plays a sound, sets RESULT_OK with the text under extra.qrCode and finishes
 * shortly afterwards.
 */
package com.melvaren.app.ui.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.res.main.ColorRes;
import com.melvaren.app.service.SoundPlayService;
import com.melvaren.lib.common.io.ToastUtils;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * 扫描二维码
 */
public class ScanQRCodeActivity extends BaseActivity implements View.OnClickListener, ZBarScannerView.ResultHandler {

    protected TextView titleTv;
    protected TextView subTitleTv;
    protected Button functionButton;
    private ZBarScannerView scannerView;
    private View returnView;

    /**
     * Starts without titles, so both title views end up hidden.
     */
    public static void startForResult(Activity context, int requestCode) {
        Intent intent = new Intent(context, ScanQRCodeActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    public static void startWithTitles(Activity context, int requestCode, String title, String subTitle) {
        Intent intent = new Intent(context, ScanQRCodeActivity.class);
        intent.putExtra("extra.title", title);
        intent.putExtra("extra.subTitle", subTitle);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * The fragment variants deliver the result to the fragment's onActivityResult rather than to
     * the activity's.
     */
    public static void startForResultFromFragment(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), ScanQRCodeActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startWithTitleFromFragment(Fragment fragment, int requestCode, String title) {
        Intent intent = new Intent(fragment.getActivity(), ScanQRCodeActivity.class);
        intent.putExtra("extra.title", title);
        fragment.startActivityForResult(intent, requestCode);
    }


    /**
     * function button 点击事件
     */
    protected void onFunctionClick() {

    }

    @Override
    protected void findWidget() {
        super.findWidget();
        titleTv = (TextView) findViewById(ColorRes.IdRes.scan_qr_code_title_tv);
        subTitleTv = (TextView) findViewById(ColorRes.IdRes.scan_qr_code_sub_title_tv);
        scannerView = (ZBarScannerView) findViewById(ColorRes.IdRes.scan_qr_code_scanner);
        returnView = findViewById(ColorRes.IdRes.scan_qr_code_return);
        functionButton = (Button) findViewById(ColorRes.IdRes.qr_code_function_btn);
    }

    @Override
    public void handleResult(Result result) {
        // The camera is stopped first, so no further frames are decoded while the activity waits
        // to close.
        scannerView.stopCamera();
        SoundPlayService.playSound(this, 0);

        Intent intent = new Intent();
        // Copies the caller's extras, such as the titles, into the result alongside the scanned
        // text.
        intent.putExtras(getIntent());
        intent.putExtra("extra.qrCode", result.getContents());
        setResult(RESULT_OK, intent);
        // The result is already set, so the caller still receives it even though finish runs 300
        // ms later.
        scannerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 300);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        String title = getIntent().getStringExtra("extra.title");
        if (TextUtils.isEmpty(title)) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(title);
        }

        String subTitle = getIntent().getStringExtra("extra.subTitle");
        if (TextUtils.isEmpty(subTitle)) {
            subTitleTv.setVisibility(View.GONE);
        } else {
            subTitleTv.setVisibility(View.VISIBLE);
            subTitleTv.setText(subTitle);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ColorRes.IdRes.scan_qr_code_return) {
            finish();
        } else if (id == ColorRes.IdRes.qr_code_function_btn) {
            onFunctionClick();
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // requestWindowFeature must be called before setContentView, because Android rejects it
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ColorRes.LayoutRes.activity_scan_qr_code);

        findWidget();
        initWidget();
        setListener();

        // The flash stays off. The camera itself starts in onResume, not here.
        scannerView.setFlash(false);
        requestPermission(Manifest.permission.CAMERA, "扫描二维码需要相机权限,请您授权允许");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume. The handler is cleared and the camera released whenever the
        // activity is hidden, and both are set up again when it returns.
        scannerView.setResultHandler(null);
        scannerView.stopCamera();
    }

    @Override
    protected AlertDialog onPermissionDenied(String[] deniedPermissions) {
        // Scanning cannot work without the camera, so the activity closes right after the toast.
        ToastUtils.showShortToast(mContext, "扫码需要相机权限");
        finish();
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void setListener() {
        returnView.setOnClickListener(this);
        functionButton.setOnClickListener(this);
    }
}
