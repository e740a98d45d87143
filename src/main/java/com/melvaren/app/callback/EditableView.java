package com.melvaren.app.callback;

/**
 * 修改接口调用
 */

public interface EditableView extends BaseView {
    /**
     * 显示内容可修改
     *
     * @param editable true表示可以修改，false表示不可修改
     */
    void showEditable(boolean editable);
}
