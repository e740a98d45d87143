/*
 * Shows an overlay containing a titled wheel picker and a confirm button. setData loads the title
 * and options; show plays the entrance animation and hides the keyboard. When a wheel scroll
 * stops, currentIndex and currentText are updated and the item listener is notified. The confirm
 * tap reports the current pick to the completion listener, hides the view and resets the selection
 * to the first item.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.res.common.ColorRes;
import com.melvaren.app.widget.wheelview.ArrayWheelAdapter;
import com.melvaren.app.widget.wheelview.OnWheelChangedListener;
import com.melvaren.app.widget.wheelview.WheelView;
import com.melvaren.lib.common.io.KeyboardUtils;

/**
 * 滚动选择器控件
 */
public class WheelSelectView extends FrameLayout implements View.OnClickListener {
    /**
     * 列表选中监听器
     */
    private OnItemSelectListener itemSelectListener;

    /**
     * Called from onClick, and only after setData has supplied a non-null item array.
     */
    private OnCompleteClickListener completeListener;
    /**
     * 滚动选择器
     */
    private WheelView wheelView;

    /**
     * 确认button
     */
    private TextView sureTv;

    /**
     * 标题
     */
    private TextView titleTv;

    /**
     * 根布局
     */
    private RelativeLayout rootLayout;

    /**
     * 内容布局
     */
    private RelativeLayout containerLayout;

    private View contentView;

    /**
     * 所有选项
     */
    private String[] items;

    /**
     * 当前所选位置
     */
    private int currentIndex;

    /**
     * 当前所选文本
     */
    private String currentText;

    public WheelSelectView(Context context) {
        this(context, null);
    }

    /**
     * Inflates the layout; the one-argument constructor delegates here.
     */
    public WheelSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with a null root drops the layout root's own layout params; addView then gives
        // it FrameLayout's defaults.
        contentView = LayoutInflater.from(context).inflate(ColorRes.layout.widget_wheel_select_view, null);
        addView(contentView);
        initViews();
    }

    private void initViews() {
        titleTv = (TextView) contentView.findViewById(ColorRes.id.wheel_view_title_tv);
        sureTv = (TextView) contentView.findViewById(ColorRes.id.wheel_view_sure_tv);
        wheelView = (WheelView) contentView.findViewById(ColorRes.id.wheel_view_lv);
        rootLayout = (RelativeLayout) contentView.findViewById(ColorRes.id.wheel_view_root_rl);
        containerLayout = (RelativeLayout) contentView.findViewById(ColorRes.id.wheel_view_container_rl);

        sureTv.setOnClickListener(this);
    }

    public void show() {
        // The view becomes visible inside animateIn before the keyboard is hidden.
        animateIn();
        KeyboardUtils.hideKeyboard(getContext(), WheelSelectView.this);
    }

    /**
     * 设置滚动选择器的数据
     *
     * @param title    滚动选择器的title
     * @param items    滚动选择器的选项
     */
    public void setData(String title, String[] items) {
        titleTv.setText(title);
        this.items = items;
        if (null != items) {
            // The wheel gets an adapter and change listener only for non-null items. A null array
            // keeps the old adapter, but items becomes null, so the confirm callback is skipped.
            ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(items, 100);
            wheelView.setAdapter(adapter);
            wheelView.addChangingListener(wheelListener);
        }
    }

    /**
     * 入场动画
     */
    public void animateIn() {

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.7f, 1f);
        alphaAnimation.setDuration(400L);
        rootLayout.startAnimation(alphaAnimation);

        // Measuring with zero (UNSPECIFIED) specs gives the container's height before layout. The
        // container then slides up by that height and overshoots slightly.
        containerLayout.measure(0, 0);
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0F, 0.0F, containerLayout.getMeasuredHeight(), 0.0F);
        translateAnimation.setDuration(500L);
        translateAnimation.setInterpolator(new OvershootInterpolator(1.5f));
        translateAnimation.setFillAfter(false);
        containerLayout.startAnimation(translateAnimation);

        setVisibility(VISIBLE);
    }

    public String[] getItemNames() {
        return items;
    }

    @Override
    public void onClick(View v) {
        if (null != completeListener && items != null) {

            // If the user confirms without scrolling, index 0 and null text become the first item.
            // For example, with items {"A","B"} the callback receives (0, "A").
            if (this.currentIndex == 0 && TextUtils.isEmpty(currentText) && items.length > 0) {
                currentText = items[0];
            }
            completeListener.onComplete(currentIndex, currentText);
        }
        // The reset runs on every confirm tap, even when no completion listener is set.
        setVisibility(GONE);
        this.currentIndex = 0;
        this.currentText = null;
        if (null != items && items.length > 0) {
            wheelView.setCurrentItem(0);
        }
    }

    /**
     * 设置选项的选中位置
     *
     * @param position 指定的选项位置
     */
    public void setCurrentItem(int position) {
        // Positions at or past the end are ignored. An accepted position notifies the item
        // listener just as a finished scroll would.
        if (null != items && position < items.length) {
            wheelView.setCurrentItem(position);
            this.currentIndex = position;
            this.currentText = items[position];
            if (null != itemSelectListener) {
                itemSelectListener.onItemSelected(this.currentIndex, this.currentText);
            }
        }
    }

    /**
     * 设置选项的选中项，找不到时选中第一项
     */
    public void setCurrentItem(String text) {
        // Text is matched ignoring case. Empty or unmatched text selects the first item, and
        // nothing is selected when there are no items.
        int selection = 0;
        if (TextUtils.isEmpty(text)) {
            if (items == null || items.length <= 0) {
                selection = -1;
            }
        } else {
            if (items != null && items.length > 0) {
                for (int i = 0; i < items.length; i++) {
                    if (items[i].equalsIgnoreCase(text)) {
                        selection = i;
                        break;
                    }
                }
            } else {
                selection = -1;
            }
        }

        if (selection != -1) {
            setCurrentItem(selection);
        }
    }

    /**
     * 选择滚动选择器的监听列表的回调接口
     */
    public interface OnItemSelectListener {
        void onItemSelected(int selIndex, String selectedItem);
    }

    /**
     * 点击完成按钮的回调接口
     */
    public interface OnCompleteClickListener {
        void onComplete(int selIndex, String selectedItem);
    }

    public void setOnCompleteClickedListener(OnCompleteClickListener listener) {
        this.completeListener = listener;
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.itemSelectListener = listener;
    }

    OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
        @Override
        public void onScrollStarted(WheelView view) {
        }

        @Override
        public void onScrollFinished(WheelView view) {
            // The position is read only once scrolling has finished, so intermediate positions
            // during a fling are not reported.
            currentIndex = wheelView.getCurrentItem();
            currentText = wheelView.getAdapter().getItem(wheelView.getCurrentItem());
            if (itemSelectListener != null) {
                itemSelectListener.onItemSelected(currentIndex, currentText);
            }
        }
    };

}
