package com.melvaren.app.callback;

/**
 * 标记接口调用
 */

public interface MarkerView extends BaseView {
}
