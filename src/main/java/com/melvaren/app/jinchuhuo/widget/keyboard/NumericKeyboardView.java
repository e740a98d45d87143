/*
 * A numeric on-screen keyboard that inflates its key layout into this frame and sends each key tap
 * to one of two listeners. init inflates the layout and walks its view tree, giving keys this view
 * as click handler plus a shared TouchFeedbackListener. onClick sorts taps by view id. The
 * function and OK keys go to the KeyboardActionListener together with the current header and
 * anchor views. Delete, decimal point and digit keys go to the NumericKeyListener passed to show.
 * show and setHeaderView set the anchor, listener and header state that onClick later passes on.
 */
package com.melvaren.app.jinchuhuo.widget.keyboard;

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

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.widget.NumericKeyListener;
import com.melvaren.app.jinchuhuo.widget.TouchFeedbackListener;

/**
 * 数字键盘, 用于输入数字
 */

public class NumericKeyboardView extends FrameLayout implements View.OnClickListener {

    /**
     * Label of the function key, kept so setFunKeyText can change it after inflation.
     */
    private TextView funTextView;

    private NumericKeyListener inputListener;
    private KeyboardActionListener keyboardListener;

    // 键盘头部view
    private View headerView;

    // 键盘关联的view
    private View anchorView;

    public NumericKeyboardView(Context context) {
        super(context);
        init(context);
    }

    public NumericKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NumericKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // With a null parent, the root's layout_ attributes from the XML are not applied, so
        // addView below gives the root this frame's default layout params.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.widget_keyboard_numeric, null, false);
        funTextView = (TextView) rootView.findViewById(R.id.keyboard_fun_tv);
        // 添加到FrameLayout内
        addView(rootView);
        // 设置监听器
        setListener(rootView);
    }

    /**
     * Recurses only into groups that have no id. Any other child, including a group that has an
     * id, is wired as a key, so a key built from a group needs an id or its children get the
     * listeners instead.
     */
    private void setListener(ViewGroup rootView) {
        TouchFeedbackListener feedbackListener = new TouchFeedbackListener();
        int count = rootView.getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = rootView.getChildAt(i);
            int id = childView.getId();
            if (id == View.NO_ID && childView instanceof ViewGroup) {
                setListener((ViewGroup) childView);
            } else {
                childView.setOnClickListener(this);
                childView.setOnTouchListener(feedbackListener);
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the keyboard's space and measured height, which show uses
     * as the slide distance.
     */
    public void hide() {
        setVisibility(INVISIBLE);
    }

    /**
     * Restarts the entrance animation only if the anchor or listener changed, or the keyboard is
     * not currently shown. A repeat call for the same field while the keyboard is visible does
     * nothing.
     */
    public void show(View anchorView, NumericKeyListener listener) {
        if (this.anchorView != anchorView || this.inputListener != listener || !isShown()) {
            this.inputListener = listener;
            this.anchorView = anchorView;
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.7f, 1);
            alphaAnimation.setDuration(200);
            startAnimation(alphaAnimation);

            // Slides up from one keyboard height below. Before the first measure getMeasuredHeight
            // is 0, so that first slide has no travel.
            TranslateAnimation animation = new TranslateAnimation(0, 0, getMeasuredHeight(), 0);
            animation.setDuration(300);
            animation.setInterpolator(new OvershootInterpolator(0.7f));
            // With fill-after off, the view returns to its laid-out position once the animation
            // ends.
            animation.setFillAfter(false);
            startAnimation(animation);

            setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.keyboard_fun_tv:
                if (keyboardListener != null) {
                    keyboardListener.onFunClick(headerView, anchorView);
                }
                break;
            case R.id.keyboard_delete_tv:
                if (inputListener != null) {
                    inputListener.onDelete();
                }
                break;
            case R.id.keyboard_point_tv:
                if (inputListener != null) {
                    inputListener.onPoint();
                }
                break;
            case R.id.keyboard_ok_tv:
                if (keyboardListener != null) {
                    keyboardListener.onOkClick(headerView, anchorView);
                }
                break;
            default:
                // Any key without one of the four ids above must be a TextView. A label such as
                // "7" leads to onDigit(7), and labels containing non-digits are ignored.
                TextView textView = (TextView) v;
                String textStr = textView.getText().toString();
                if (TextUtils.isDigitsOnly(textStr)) {
                    if (inputListener != null) {
                        inputListener.onDigit(Integer.parseInt(textStr));
                    }
                }
        }
    }


    public void setFunKeyText(String functionText) {
        funTextView.setText(functionText);
    }

    /**
     * Puts the header as the first child of the inflated root and sets the root's height to the
     * keyboard height plus the header's layout height. Example: measured keyboard 600 px plus a
     * 100 px header gives 700. Replacing that header with an 80 px one gives 700 - 100 + 80 = 680.
     * The header's layout params must carry a fixed pixel height.
     */
    public void setHeaderView(View view) {
        ViewGroup group = (ViewGroup) this.getChildAt(0);
        ViewGroup.LayoutParams groupParams = group.getLayoutParams();
        int keyboardHeight = getMeasuredHeight();
        if (headerView != null) {
            groupParams.height -= headerView.getLayoutParams().height;
            keyboardHeight = groupParams.height;
            // Removes the view without requesting a layout; setLayoutParams below requests one.
            group.removeViewInLayout(headerView);
        }
        headerView = view;
        group.addView(headerView, 0, headerView.getLayoutParams());
        int headerHeight = headerView.getLayoutParams().height;
        // Uses the keyboard height without any old header, so the new total counts only the new
        // header.
        groupParams.height = keyboardHeight + headerHeight;
        group.setLayoutParams(groupParams);
        invalidate();// 绘制
    }

    public void setOnKeyboardListener(KeyboardActionListener listener) {
        keyboardListener = listener;
    }
}
