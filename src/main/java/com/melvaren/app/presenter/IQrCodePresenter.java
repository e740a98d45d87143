/*
 * Adds handling of a QR code's text to the presenter contract.
 */
package com.melvaren.app.presenter;

public interface IQrCodePresenter extends IPresenter {

    void handleQrCode(String text);
}
