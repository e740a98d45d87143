package com.melvaren.app.widget.barcodeview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * 扫码区域只占界面一部分的扫描View，结果交给ScannerResultListener。
 */
public class ZBarPartScannerView extends FrameLayout implements ZBarScannerView.ResultHandler {

    public interface ScannerResultListener {
        void onScanResult(Result rawResult);

        void onScannerReset();
    }

    private ScannerResultListener listener;
    private ZBarScannerView scannerView;

    public ZBarPartScannerView(Context context) {
        super(context);
        init(context);
    }

    public ZBarPartScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    private void init(Context context) {
        scannerView = new ZBarScannerView(context);
        addView(scannerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setResultHandler(ScannerResultListener listener) {
        this.listener = listener;
        scannerView.setResultHandler(listener == null ? null : this);
    }

    @Override
    public void handleResult(Result rawResult) {
        if (listener != null) {
            listener.onScanResult(rawResult);
        }
    }

    public void start() {
        scannerView.startCamera();
    }

    public void stop() {
        scannerView.stopCamera();
    }

    public void setFlash(boolean flag) {
        scannerView.setFlash(flag);
    }

    /**
     * 一次结果之后继续扫描
     */
    public void resume() {
        scannerView.startCamera();
    }
}
