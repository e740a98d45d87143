/*
 * View contract with paired calls to show and hide a loading indicator.
 */
package com.melvaren.app.view.card;

import com.melvaren.app.callback.BaseView;

public interface CardLoadingView extends BaseView {
    void showLoading();

    void hideLoading();
}
