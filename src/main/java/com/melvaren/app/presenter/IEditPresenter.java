package com.melvaren.app.presenter;

import java.util.ArrayList;

/**
 * 编辑界面的present
 *
 */
public interface IEditPresenter extends IPresenter {

    /**
     * 编辑
     *
     * @param requestCode  请求码
     * @param title        标题
     * @param defaultValue 默认值
     */
    void edit(int requestCode, String title, String defaultValue);

    /**
     * 编辑
     *
     * @param requestCode  请求码
     * @param title        标题
     * @param defaultValue 默认值
     * @param isNumber     是否数值
     */
    void edit(int requestCode, String title, String defaultValue, boolean isNumber);

    /**
     * 编辑
     *
     * @param requestCode  请求码
     * @param title        标题
     * @param defaultValue 默认值
     * @param isNumber     是否数值
     * @param options      可选输入
     */
    void edit(int requestCode, String title, String defaultValue, boolean isNumber, ArrayList<String> options);
}
