/*
 * View contract that shows an error message to the user.
 */
package com.melvaren.app.view.status;

import com.melvaren.app.callback.BaseView;

public interface ErrorView extends BaseView {

    /**
     * 显示错误信息
     * @param errorMessage 错误信息
     */
    void showErrorMessage(String errorMessage);

}
