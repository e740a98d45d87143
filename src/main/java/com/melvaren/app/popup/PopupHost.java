package com.melvaren.app.popup;

/**
 * 承载弹出框的界面
 */
public interface PopupHost {

    void attachPopup(Object popup);
}
