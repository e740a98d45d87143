/*
 * Wraps a NumericKeyboardView in a shadow overlay; tapping the overlay hides the keyboard. show
 * makes this container visible before the inner keyboard animates in. hide tells any HideListener
 * first, then makes the container invisible. The setters forward to the inner keyboard, which lets
 * subclasses add a header and key handling through this class.
 */
package com.melvaren.app.widget.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melvaren.app.listener.InputCallback;
import com.melvaren.app.listener.KeyboardActionListener;
import com.melvaren.app.ui.res.R2;

/**
 * 带背景遮罩的数字键盘
 */
public class NumericKeyboardWithShadowView extends FrameLayout implements View.OnClickListener {

    /**
     * The inner keypad that most methods here forward to. It is package-private, so classes in the
     * same package can reach it.
     */
    NumericKeyboardView keyboardView;
    private View shadowView;

    private HideListener hideListener;


    public NumericKeyboardWithShadowView(Context context) {
        this(context, null);
    }

    public NumericKeyboardWithShadowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumericKeyboardWithShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * 点击键盘外的遮罩时隐藏键盘
     */
    private void bindShadowClick() {
        shadowView.setOnClickListener(this);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with this as the parent so layout params resolve, but attached by addView
        // below.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R2.layout.widget_keyboard_numeric_with_shadow, this, false);
        keyboardView = (NumericKeyboardView) rootView.findViewById(R2.id.keyboard_numeric);
        shadowView = rootView.findViewById(R2.id.keyboard_numeric_shadow);
        addView(rootView);
        bindShadowClick();
    }

    /**
     * 显示键盘
     *
     * @param view     anchorView
     * @param callback 输入回调
     */
    public void show(View view, InputCallback callback) {
        // This container is made visible first, so the inner keyboard's slide-in animation can be
        // seen.
        setVisibility(VISIBLE);
        keyboardView.show(view, callback);
    }

    /**
     * 隐藏键盘
     */
    public void hide() {
        // The listener is told before visibility changes. Subclasses that override hide, such as
        // DishesTakeOnKeyboard, skip this.
        if (hideListener != null) {
            hideListener.onHide();
        }
        setVisibility(INVISIBLE);
    }

    /**
     * 得到数字键盘
     *
     * @return NumericKeyboardView
     */
    public NumericKeyboardView getNumericKeyboardView() {
        return keyboardView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the shadow's id hides the keyboard.
        if (id == R2.id.keyboard_numeric_shadow) {
            hide();
        }
    }

    /**
     * 设置功能键（清空键）的文本
     *
     * @param text text
     */
    public void setFunKeyText(String text) {
        keyboardView.setFunKeyText(text);
    }

    /**
     * 设置顶部自定义item
     *
     * @param itemRootView contentView
     */
    public void setHeaderView(View itemRootView) {
        keyboardView.setHeaderView(itemRootView);
    }

    /**
     * 设置数字键盘隐藏时的listener
     *
     * @param hideListener listener
     */
    public void setOnKeyboardHideListener(HideListener hideListener) {
        this.hideListener = hideListener;
    }

    /**
     * 设置键盘动作listener
     *
     * @param listener listener
     */
    public void setOnKeyboardListener(KeyboardActionListener listener) {
        keyboardView.setOnKeyboardListener(listener);
    }

    /**
     * 隐藏动作回调
     */
    public interface HideListener {
        /**
         * onHide
         */
        void onHide();
    }
}
