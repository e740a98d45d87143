/*
 * Stand-in for the ZBar scanner view (me.dm7.barcodescanner.zbar): there is no camera, so the codes
 * given by the system property "stub.zbar.code" (several separated by ';') are scanned instead:
 * each startCamera hands the ResultHandler the next of them, on the main thread.
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean cameraOn;
    private boolean flash;
    private int nextCode;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public ZBarScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraOn = true;
        String given = System.getProperty("stub.zbar.code");
        if (given == null || given.isEmpty()) {
            return;
        }
        String[] codes = given.split(";");
        if (nextCode >= codes.length) {
            return;
        }
        final Result result = new Result();
        result.setContents(codes[nextCode++]);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cameraOn && resultHandler != null) {
                    resultHandler.handleResult(result);
                }
            }
        });
    }

    public void stopCamera() {
        cameraOn = false;
    }

    public void setFlash(boolean flag) {
        flash = flag;
    }
}
