/*
 * A plain View that registers itself with ScanFocusManager as the focus holder for scanner key
 * input as soon as it is constructed.
 */
package com.melvaren.app.helper.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 用于保持扫码的始终获取焦点，避免扫码键盘影响其他控件输入。
 */

public class PermanentFocusView extends View {

    public PermanentFocusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ScanFocusManager.getInstance().bindFocusView(this);
    }
}
