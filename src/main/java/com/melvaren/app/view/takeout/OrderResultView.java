/*
 * View contract for an order result with success and auto-redirect flags, plus a loading state.
 */
package com.melvaren.app.view.takeout;

import com.melvaren.app.callback.BaseView;

public interface OrderResultView extends BaseView {
    void showOrderResult(boolean success, boolean autoRedirect, String message);
    void setOrderLoading(boolean loading);

}
