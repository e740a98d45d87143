/*
 * Numeric keypad view that turns key taps into input and action callbacks. initView inflates the
 * key grid and walks it recursively to attach click and touch-feedback listeners to each key.
 * Delete, point and digit keys go to the InputCallback of the current target, set by show or
 * setTarget. Function, OK, delete and digit keys report to the KeyboardActionListener along with
 * the header and anchor views. setHeaderView inserts a custom view above the keys and grows the
 * height to fit it.
 */
package com.melvaren.app.widget.keyboard;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvaren.app.listener.InputCallback;
import com.melvaren.app.listener.KeyboardActionListener;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.widget.permission.MMRView;
import com.melvaren.lib.common.listener.TouchFeedbackListener;

public class NumericKeyboardView extends FrameLayout implements View.OnClickListener {

    /**
     * Receives digit, delete and point keys for the current target. show and setTarget replace it.
     */
    private InputCallback inputCallback;
    protected TextView pointText;
    private TextView funText;

    /**
     * The optional view shown above the keys. It is passed, with anchorView, to every
     * KeyboardActionListener call.
     */
    private View headerView;
    private View anchorView;

    private KeyboardActionListener keyboardListener;

    public NumericKeyboardView(Context context) {
        super(context);
        initView(context);
    }

    public NumericKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NumericKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * init layout
     *
     * @param context context
     */
    private void initView(Context context) {

        // Inflated without attaching; addView below makes it child 0, which setHeaderView relies
        // on.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(context)
                .inflate(R2.layout.widget_keyboard_numeric, null, false);

        funText = (TextView) rootView.findViewById(R2.id.keyboard_fun_tv);
        pointText = (TextView) rootView.findViewById(R2.id.keyboard_point_tv);

        addView(rootView);

        setListener(rootView);

    }


    /**
     * set listener
     *
     * @param viewGroup parent
     */
    private void setListener(ViewGroup viewGroup) {

        TouchFeedbackListener listener = new TouchFeedbackListener();

        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            // A view with no id that is a ViewGroup is treated as a container and walked. Every
            // other view, including a ViewGroup that has an id, becomes a key with click and
            // touch-feedback listeners.
            if (child.getId() == View.NO_ID && child instanceof ViewGroup) {
                setListener((ViewGroup) child);
            } else {
                child.setOnClickListener(this);
                child.setOnTouchListener(listener);
            }
        }

    }

    /**
     * 隐藏keyboard
     */
    public void hide() {
        // INVISIBLE keeps the keyboard's layout space.
        setVisibility(INVISIBLE);
    }

    /**
     * 设置目标
     *
     * @param target View
     */
    public void setTarget(View target, InputCallback callback) {
        // Changes the target and callback without showing or animating.
        this.inputCallback = callback;
        anchorView = target;
    }

    /**
     * 显示键盘，有动画
     *
     * @param targetView 目标输入框
     */
    public void show(View targetView, InputCallback callback) {

        // Showing the same target with the same callback while already visible does nothing, so a
        // repeat call does not replay the animation.
        if (anchorView == targetView && inputCallback == callback) {
            if (isShown()) {
                return;
            }
        }

        inputCallback = callback;
        anchorView = targetView;

        AlphaAnimation aa = new AlphaAnimation(0.7f, 1.0f);
        aa.setDuration(200);
        startAnimation(aa);
        // Slides the keyboard up from its own measured height into place, with a slight overshoot.
        TranslateAnimation animation = new TranslateAnimation(
                0.0f, 0.0f,
                getMeasuredHeight(), 0.0f);
        animation.setDuration(300);
        animation.setInterpolator(new OvershootInterpolator(0.7f));
        animation.setFillAfter(false);

        startAnimation(animation);
        setVisibility(VISIBLE);
    }

    /**
     * @param v 被点击的按键
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Delete goes to the callback's onDelete, then also reports onFunction to the keyboard
        // listener.
        if (id == R2.id.keyboard_delete_tv) {

            if (inputCallback != null) {
                inputCallback.onDelete();
            }

            if (keyboardListener != null) {
                keyboardListener.onFunction(headerView, anchorView);
            }

            return;
        }

        // The function key only reports onClear and never reaches the callback.
        if (id == R2.id.keyboard_fun_tv) {

            if (keyboardListener != null) {
                keyboardListener.onClear(headerView, anchorView);
            }

            return;
        }

        // 完成键，确认键
        if (id == R2.id.keyboard_ok_tv) {
            if (keyboardListener != null) {
                keyboardListener.onConfirm(headerView, anchorView);
            }
            return;
        }

        // 小数点'.'键
        if (id == R2.id.keyboard_point_tv) {
            if (inputCallback != null) {
                inputCallback.onDecimal();
            }
            return;
        }

        // Keys of type MMRView are ignored.
        if (v instanceof MMRView) {
            return;
        }

        // Any remaining key is read as a TextView, and only all-digit text is sent as onDigit;
        // text 7 sends 7. onFunction follows for every such key, digit or not.
        String digit = ((TextView) v).getText().toString();

        if (TextUtils.isDigitsOnly(digit)) {
            if (inputCallback != null) {
                inputCallback.onDigit(Integer.parseInt(digit));
            }
        }

        if (keyboardListener != null) {
            keyboardListener.onFunction(headerView, anchorView);
        }

    }

    /**
     * 设置功能键（清空键）的文本
     *
     * @param text text
     */
    public void setFunKeyText(String text) {
        funText.setText(text);
    }

    /**
     * set header view.
     *
     * @param viewGroup viewGroup
     */
    public void setHeaderView(View viewGroup) {

        // The root from initView is child 0. The old header's height is subtracted before it is
        // removed, and the new header goes in at index 0 so it sits above the keys.
        ViewGroup rootView = (ViewGroup) getChildAt(0);

        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
        if (headerView != null) {
            layoutParams.height = layoutParams.height - headerView.getLayoutParams().height;
            rootView.removeViewInLayout(headerView);
        }

        headerView = viewGroup;

        rootView.addView(headerView, 0, headerView.getLayoutParams());
        // The new height is the measured height plus the header's params height. It is copied to
        // this view's own layout params, which must already be set.
        layoutParams.height = getMeasuredHeight() + headerView.getLayoutParams().height;
        rootView.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams layoutParams2 = getLayoutParams();
        layoutParams2.height = layoutParams.height;
        setLayoutParams(layoutParams2);

        invalidate();
    }

    /**
     * 设置listener
     *
     * @param listener listener
     */
    public void setOnKeyboardListener(KeyboardActionListener listener) {
        this.keyboardListener = listener;
    }

    /**
     * set点按钮是否可以点击
     *
     * @param enable enable
     */
    public void setPointClickable(boolean enable) {
        // Disabling the point key stops onDecimal from being sent.
        pointText.setClickable(enable);
        pointText.setEnabled(enable);
    }

}
