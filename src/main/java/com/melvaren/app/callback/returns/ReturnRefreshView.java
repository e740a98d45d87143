/*
 * Adds a single no-argument hook, onDateClick, to BaseView.
 */
package com.melvaren.app.callback.returns;

import com.melvaren.app.callback.BaseView;

public interface ReturnRefreshView extends BaseView {

    void onDateClick();
}
