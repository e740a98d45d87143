package com.melvaren.app.jinchuhuo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melvaren.app.jinchuhuo.R;

/**
 * 自定义分割线view
 * 宽1像素、与父布局等高的竖线
 */
class DividerView extends View {

    public DividerView(Context context) {
        super(context);
        applyDividerLayout();
    }

    public DividerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyDividerLayout();
    }

    private void applyDividerLayout() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();

        // A freshly constructed view usually has no layout params yet, so new LinearLayout params
        // are created; existing ones are cast to LinearLayout params and overwritten.
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
        }else {
            layoutParams.width = 1;
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        }

        setLayoutParams(layoutParams);

        // 使用资源id是没有问题的
        setBackgroundResource(R.color.divider);
    }
}
