/*
 * Shows a small modal dialog with a rotating icon and a message, in a window fixed at 130x82 dp.
 * The rotation starts in show and is cleared in onStop, so it restarts every time the dialog is
 * shown. setLargeLayout resizes the window 1.5 times, to 195x123 dp.
 */
package com.melvaren.app.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.res.common.R;

/**
 * Loading对话框
 */

public class LoadingDialog extends Dialog {

    private ImageView iconView;
    private TextView messageView;

    private Animation rotateAnimation;

    private Context context;

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);

        this.context = context;

        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);

        iconView = (ImageView) rootView.findViewById(R.id.dialog_loading_icon);
        messageView = (TextView) rootView.findViewById(R.id.dialog_loading_tv);

        // The animation is loaded once and reused on every show.
        rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotating_clockwise);

        setContentView(rootView);

        // 禁止外部触摸取消
        setCanceledOnTouchOutside(false);
        // The window size is set after setContentView, so the content is laid out inside this
        // fixed box.
        getWindow().setLayout(DensityUtils.dpToPx(context, 130),
                DensityUtils.dpToPx(context, 82));
    }

    /**
     * 设置较大的布局
     */
    public void setLargeLayout() {
        // Scales both sides by 1.5: 130 becomes 195 dp and 82 becomes 123 dp.
        getWindow().setLayout(DensityUtils.dpToPx(context, 130 * 1.5f),
                DensityUtils.dpToPx(context, 82 * 1.5f));
    }

    /**
     * 设置提示消息
     *
     * @param message 提示
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the animation when the dialog stops lets the next show start the rotation again
        // from the beginning.
        iconView.clearAnimation();
    }

    @Override
    public void show() {
        // The rotation is started before the window is shown, so the icon is already spinning when
        // it appears.
        iconView.startAnimation(rotateAnimation);
        super.show();
    }
}
