package com.melvaren.app.callback;

/**
 * 输出结果接口。
 */

public interface SimpleResultView extends BaseView {

    /**
     * 输出处理结果
     *
     * @param isSuccess 是否处理成功
     * @param message   附加内容
     */
    void showResult(boolean isSuccess, String message);

}
