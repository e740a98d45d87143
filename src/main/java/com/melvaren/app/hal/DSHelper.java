/*
 * Forwards customer-facing second-screen requests to one pluggable ISecondDisplay, held by a
 * lazily created singleton. The implementation is installed with setSecondDisplay and can be
 * swapped at any time, and each call reads whichever one is current. Drawing, show, dismiss and
 * release requests run only when a display is set and its isConnect() returns true; otherwise they
 * do nothing and report nothing. initSecondDisplay, setBookName and setCrImages need only a
 * display to be set, so they reach a display that is not yet connected.
 */
package com.melvaren.app.hal;

import android.content.Context;

import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.bean.CrImages;

import java.util.List;

public class DSHelper {

    /**
     * Created on the first getInstance call while holding the class lock, then shared for the rest
     * of the process.
     */
    private static DSHelper mHelper;
    /**
     * Null until setSecondDisplay is called, and while null every forwarding method below is a
     * no-op.
     */
    private ISecondDisplay mSecondDisplay;

    public static DSHelper getInstance() {
        synchronized (DSHelper.class) {
            if (mHelper == null) {
                mHelper = new DSHelper();
            }

            return mHelper;
        }
    }

    public void setSecondDisplay(ISecondDisplay secondDisplay) {
        mSecondDisplay = secondDisplay;
    }

    /**
     * True as soon as an implementation is set, even if that display is not connected.
     */
    public boolean hasSecondDisplay() {
        return mSecondDisplay != null;
    }

    public ISecondDisplay getSecondDisplay() {
        return mSecondDisplay;
    }

    public void show() {
        if (mSecondDisplay != null && mSecondDisplay.isConnect()) {
            mSecondDisplay.show();
        }
    }

    public void dismiss() {
        if (mSecondDisplay != null && mSecondDisplay.isConnect()) {
            mSecondDisplay.dismiss();
        }
    }

    public void initSecondDisplay(Context context) {
        // Only a set display is required here, unlike the drawing calls, so initialisation reaches
        // a display that is not yet connected.
        if (mSecondDisplay != null) {
            mSecondDisplay.initSecondDisplay(context);
        }
    }

    public void releaseSecondDisplay() {
        if (mSecondDisplay != null && mSecondDisplay.isConnect()) {
            mSecondDisplay.releaseSecondDisplay();
        }
    }

    /**
     * 显示图片
     */
    public void showImage() {
        if (mSecondDisplay != null && mSecondDisplay.isConnect()) {
            mSecondDisplay.showImage();
        }
    }

    /**
     * 显示文本消息
     *
     * @param line1 文本1
     * @param line2 文本2
     */
    public void showText(String line1, String line2) {
        if (mSecondDisplay != null && mSecondDisplay.isConnect()) {
            mSecondDisplay.showText(line1, line2);
        }
    }

    /**
     * 显示通知，包括二维码
     *
     * @param msg     消息
     * @param content 内容
     */
    public void showTextWithQrCode(String msg, String content, String qrCode) {
        if (mSecondDisplay != null && mSecondDisplay.isConnect()) {
            mSecondDisplay.showTextWithQRCode(msg, content, qrCode);
        }
    }

    public void updateCouponAmount(double couponAmount) {
        if (mSecondDisplay != null && mSecondDisplay.isConnect()) {
            mSecondDisplay.updateCouponAmount(couponAmount);
        }
    }

    /**
     * 更新收银界面
     *
     * @param count  总数
     * @param symbol 货币类型
     * @param total  总额
     * @param change 找零
     * @param arrear 应收
     */
    public void updateAmount(double count, String symbol, double total, double change, double arrear) {
        if (mSecondDisplay != null && mSecondDisplay.isConnect()) {
            mSecondDisplay.updateAmount(count, symbol, total, change, arrear);
        }
    }

    /**
     * 更新商品列表
     */
    public void showTransactionList(List<Manifest.ManifestTransaction> transactions) {
        if (mSecondDisplay != null && mSecondDisplay.isConnect()) {
            mSecondDisplay.showTransactionList(transactions);
        }
    }

    public void setBookName(String bookName) {
        // Forwarded even while the display reports no connection, the same as setCrImages.
        if (mSecondDisplay != null) {
            mSecondDisplay.setBookName(bookName);
        }
    }

    public void setCrImages(CrImages images) {
        if (mSecondDisplay != null) {
            mSecondDisplay.setCrImages(images);
        }
    }
}
