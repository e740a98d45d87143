/*
 * A single callback that shows a store background given as a drawable resource id.
 */
package com.melvaren.app.callback;

import android.support.annotation.DrawableRes;

/**
 * 显示图标接口调用
 */

public interface IconView extends BaseView {
    void showStoreBackground(@DrawableRes int resId);
}
