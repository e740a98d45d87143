/*
 * Shows a full-screen error overlay on top of a blurred copy of the current screen. The
 * constructor stacks a click-absorbing image view under an inflated error panel. showError fills
 * in the panel's text and icon from an error code. While the image view has no drawable, showError
 * screenshots the activity and blurs it on a background task, which shows the layout when done.
 * Otherwise it reuses the stored blur and shows the layout at once; tapping retry hides it again.
 */
package com.melvaren.app.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.res.base.R;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;

/**
 * 用于显示错误提示：协助生成模糊背景的容器布局
 */
public class BlurFrameLayout extends FrameLayout {

    private ImageView blurView;
    private TextView errorTitle;
    private TextView errorDesc;
    private ImageView errorIcon;

    public BlurFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public BlurFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        blurView = new ImageView(context);
        // 拦截点击，避免穿透到下层
        blurView.setClickable(true);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        blurView.setLayoutParams(layoutParams);

        // Inflated without a parent and added later, so the panel gets this container's default
        // layout params.
        View errorView = View.inflate(context, R.layout.widget_blur_view, null);

        errorTitle = (TextView) errorView.findViewById(R.id.blur_error_tv);
        errorDesc = (TextView) errorView.findViewById(R.id.blur_error_desc_tv);
        errorIcon = (ImageView) errorView.findViewById(R.id.blur_error_iv);

        TextView retry = (TextView) errorView.findViewById(R.id.blur_retry_tv);
        retry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the overlay and keeps the blurred image, so the next showError skips
                // the screenshot.
                setVisibility(GONE);
            }
        });
        retry.setOnTouchListener(new TouchFeedbackListener());

        // Added first so the blur is drawn beneath the error panel.
        addView(blurView);
        addView(errorView);
    }

    public void showError(@NonNull Activity activity, int errorCode) {
        // Codes other than 0, 1 and 2 keep whatever text and icon were set before.
        if (errorCode == 0) {
            errorTitle.setText("扫码失败");
            errorDesc.setText("对不起，无法识别二维码");
            errorIcon.setImageResource(R.drawable.scan_code_fail);
        } else if (errorCode == 1) {
            errorTitle.setText("激活失败");
            errorDesc.setText("对不起，无法识别激活码");
            errorIcon.setImageResource(R.drawable.activate_fail);
        } else if (errorCode == 2) {
            errorTitle.setText("激活失败");
            errorDesc.setText("无效激活码，请联络您的代理商");
            errorIcon.setImageResource(R.drawable.activate_fail);
        }
        // Once an image is set it is reused, even if the screen behind it has since changed.
        if (blurView.getDrawable() == null) {
            Bitmap bitmap = AvatarUtils.takeScreenshot(activity, 8F);
            BlurTask blurTask = new BlurTask(activity.getApplicationContext(), blurView);
            blurTask.execute(bitmap);
        } else {
            this.setVisibility(VISIBLE);
        }
    }

    /**
     * Blurs the first bitmap off the main thread and applies the result on the main thread; as an
     * inner class it can show the enclosing layout.
     */
    private class BlurTask extends AsyncTask<Bitmap, Void, Bitmap> {

        private Context context;
        private ImageView imageView;

        BlurTask(Context context, ImageView imageView) {
            this.context = context;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Bitmap... bitmaps) {
            return blur(bitmaps);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            applyBitmap(bitmap);
        }

        /**
         * Returns null when there is no context or no bitmap.
         */
        protected Bitmap blur(Bitmap... bitmaps) {
            if (context != null) {
                if (bitmaps != null && bitmaps.length > 0) {
                    return AvatarUtils.blurBitmap(context, bitmaps[0], 10);
                }
            }
            return null;
        }

        protected void applyBitmap(Bitmap bitmap) {
            // Shown before the null checks, so the overlay appears even when the blur failed; the
            // image stays empty and the next showError tries again.
            BlurFrameLayout.this.setVisibility(VISIBLE);
            if (imageView != null) {
                // Two showError calls before a task finishes start two tasks; this check keeps
                // only the first result.
                if (imageView.getDrawable() == null) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }

    }

}
