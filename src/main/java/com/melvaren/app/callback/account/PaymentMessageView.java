/*
 * Adds one callback to BaseView, which delivers a text message.
 */
package com.melvaren.app.callback.account;

import com.melvaren.app.callback.BaseView;

public interface PaymentMessageView extends BaseView {

    void showMessage(String message);
}
