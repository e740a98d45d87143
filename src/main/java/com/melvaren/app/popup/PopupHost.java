package com.melvaren.app.popup;

/**
 * A screen that shows the pickers and popups of its pages (date and time ranges, amount range)
 * over its own root view.
 */
public interface PopupHost {

    void attachPopup(Object popup);
}
