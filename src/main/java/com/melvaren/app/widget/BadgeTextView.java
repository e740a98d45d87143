package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标，贴在目标View的一角，显示数量。
 * position: 1 左上，2 右上，3 左下，4 右下，5 居中。
 */
public class BadgeTextView extends TextView {

    private View target;

    public BadgeTextView(Context context, View target) {
        super(context);
        this.target = target;
        setTextColor(Color.WHITE);
        setBadgeColor(Color.RED);
        int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setVisibility(View.GONE);
        attach();
        setBadgePosition(2);
    }

    /**
     * 把目标View放进一个FrameLayout，角标盖在其上
     */
    private void attach() {
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent == null) {
            return;
        }
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);

        FrameLayout container = new FrameLayout(getContext());
        parent.addView(container, index, params);
        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setBadgeColor(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(100);
        drawable.setColor(color);
        setBackground(drawable);
    }

    public void setBadgeResource(int resId) {
        setBackgroundResource(resId);
    }

    public void setBadgePosition(int position) {
        if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        switch (position) {
            case 1:
                params.gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case 3:
                params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case 4:
                params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case 5:
                params.gravity = Gravity.CENTER;
                break;
            default:
                params.gravity = Gravity.RIGHT | Gravity.TOP;
                break;
        }
        setLayoutParams(params);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
