/*
 * An EditText that works with ScanFocusManager, so a scan-target view can keep focus while the
 * user still types here. It installs its own touch, click and focus listeners on the superclass.
 * It also overrides the public setters so they store caller listeners instead, which it calls
 * after its own handling. Touching an unfocused field pauses focus restoring, and losing focus
 * restores focus to the scan view and hides the soft keyboard.
 */
package com.melvaren.app.helper.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.melvaren.lib.common.io.KeyboardUtils;

/**
 * 配合扫码焦点管理的输入框。
 */
public class FocusEditText extends EditText {


    /**
     * Caller-supplied listeners, kept here so the overridden setters never replace the internal
     * ones; each is null until set.
     */
    private View.OnTouchListener userTouchListener;
    private View.OnClickListener userClickListener;
    private View.OnFocusChangeListener userFocusListener;

    public FocusEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initListeners();
    }

    private void initListeners() {
        // Calls the superclass setters directly, because this class's overrides would only store
        // the listener in the caller fields.
        super.setOnTouchListener(touchListener);
        super.setOnClickListener(clickListener);
        super.setOnFocusChangeListener(focusListener);
    }

    /**
     * 点击时，抢占焦点，避免系统默认的点击处理影响系统键盘。
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d("scanfocus", "onTouch");
            // Pausing before the field gains focus stops the scan view's focus listener from
            // pulling focus straight back.
            if (!v.hasFocus()) {
                ScanFocusManager.getInstance().pauseFocusRestore();
            }

            // Returns false when no caller listener is set, so normal touch handling still runs
            // and the field can take focus.
            return userTouchListener != null && userTouchListener.onTouch(v, event);
        }
    };

    private View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("scanfocus", "onClick");
            // A click on an already focused field drops its focus. That fires the focus listener
            // below, which hands focus back to the scan view.
            if (hasFocus()) {
                clearFocus();
            }
            if (userClickListener != null) {
                userClickListener.onClick(v);
            }
        }
    };

    private View.OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d("scanfocus", "onFocusChange");
            // Only losing focus triggers restoring, and restoreFocus also clears the pause set on
            // touch.
            if (!hasFocus) {
                // 焦点恢复到扫码控件
                ScanFocusManager.getInstance().restoreFocus();
                KeyboardUtils.hideSoftInput(getContext(), v);
            }
            // The caller's listener still sees every focus change, after the internal handling.
            if (userFocusListener != null) {
                userFocusListener.onFocusChange(v, hasFocus);
            }
        }
    };


    /**
     * Stores the listener rather than replacing the internal one; the two setters below work the
     * same way.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        userClickListener = l;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        userFocusListener = l;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        userTouchListener = l;
    }
}
