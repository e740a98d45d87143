/*
 * Shows a picker panel with a titled wheel of strings and reports the chosen entry. setItems fills
 * the wheel and attaches wheelListener. Whenever a wheel scroll finishes, the current index and
 * its text are stored and sent to the item-select listener. show plays a fade and slide-up
 * entrance and hides the soft keyboard. The confirm button passes the stored choice to the
 * completion listener and hides the panel.
 */
package com.melvaren.app.jinchuhuo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.widget.wheelview.ArrayWheelAdapter;
import com.melvaren.app.jinchuhuo.widget.wheelview.OnWheelScrollListener;
import com.melvaren.app.jinchuhuo.widget.wheelview.WheelView;
import com.melvaren.lib.common.utils.KeyboardUtils;

/**
 * description: 转轮选择控件
 */
public class WheelSelectView extends FrameLayout implements View.OnClickListener {

    private View contentView;
    private TextView titleView;
    private TextView sureView;
    WheelView wheelView;
    private RelativeLayout rootLayout;
    private RelativeLayout containerLayout;

    WheelSelectListener itemSelectListener;
    private OnCompleteClickedListener completeListener;
    /** 当前所选项的索引 */
    int selectedPosition;
    /** 当前所选项 */
    String selectedName;
    /** 选项集合 */
    private String[] itemNames;

    /**
     * Inflates nothing, so every view field stays null. The other methods need the two-argument
     * constructor.
     */
    public WheelSelectView(Context context) {
        super(context);
    }

    public WheelSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentView = LayoutInflater.from(context).inflate(R.layout.widget_wheel_select_view, null);
        this.addView(contentView);
        initViews();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        titleView = (TextView) contentView.findViewById(R.id.wheel_view_title_tv);
        sureView = (TextView) contentView.findViewById(R.id.wheel_view_sure_tv);
        wheelView = (WheelView) contentView.findViewById(R.id.wheel_view_lv);
        rootLayout = (RelativeLayout) contentView.findViewById(R.id.wheel_view_root_rl);
        containerLayout = (RelativeLayout) contentView.findViewById(R.id.wheel_view_container_rl);

        // Only the confirm view is registered here, so every onClick call means confirm.
        sureView.setOnClickListener(this);
    }

    public void show() {
        startShowAnimation();

        // Runs after the entrance animation starts, using this view to hide the soft keyboard.
        KeyboardUtils.hideSoftInput(this.getContext(), this);
    }

    /**
     * 设置选项
     * @param title 标题
     * @param items 选项列表
     */
    public void setItems(String title, String[] items) {
        titleView.setText(title);

        itemNames = items;
        // With null items, the title still changes, itemNames becomes null, and the wheel keeps
        // whatever adapter it had with no listener added.
        if (items != null) {
            ArrayWheelAdapter adapter = new ArrayWheelAdapter<>(items, items.length);
            wheelView.setAdapter(adapter);
            wheelView.addScrollListener(wheelListener);
            selectedPosition = wheelView.getCurrentItem();
            selectedName = wheelView.getAdapter().getItem(selectedPosition);
        }
    }

    /**
     * 开始展现弹出动画
     */
    public void startShowAnimation() {
        // The root fades from 70% to full opacity over 400 ms while the container slides in over
        // 500 ms.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.7f, 1.0f);
        alphaAnimation.setDuration(400);
        rootLayout.startAnimation(alphaAnimation);

        // 必须在startAnimation()之前.
        containerLayout.measure(0, 0);
        // 从容器自身高度的位置开始向上移入
        TranslateAnimation translateAnimation = new TranslateAnimation(
                0.0f, 0.0f, containerLayout.getMeasuredHeight(), 0.0f);
        translateAnimation.setDuration(500);
        // Overshoot tension 1.5 lets the panel rise slightly past its resting place before
        // settling.
        translateAnimation.setInterpolator(new OvershootInterpolator(1.5f));
        translateAnimation.setFillAfter(false);
        containerLayout.startAnimation(translateAnimation);

        this.setVisibility(View.VISIBLE);
    }

    public String[] getItemNames() {
        return itemNames;
    }

    @Override
    public void onClick(View v) {
        // Reports the last position and name stored by setItems, setCurrentItem or
        // wheelListener.
        if (completeListener != null) {
            completeListener.onCompleteClicked(selectedPosition, selectedName);
        }

        this.setVisibility(View.GONE);
    }

    /**
     * 设置当前所选项
     * @param position 所选项的索引
     */
    public void setCurrentItem(int position) {
        // Calls the item listener directly with itemNames[position], so setItems must have
        // supplied a non-null array that contains position. This method also stores them as
        // selectedPosition and selectedName.
        wheelView.setCurrentItem(position);
        selectedPosition = position;
        selectedName = itemNames[position];
        if (itemSelectListener != null) {
            itemSelectListener.onItemSelected(position, itemNames[position]);
        }
    }

    /**
     * Field initialisers run before the constructor body, so this listener already exists when
     * setItems attaches it.
     */
    OnWheelScrollListener wheelListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {

        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Both values are read from the wheel only after scrolling settles, with the name
            // taken from the adapter at the final index.
            selectedPosition = wheelView.getCurrentItem();
            selectedName = wheelView.getAdapter().getItem(wheelView.getCurrentItem());

            if (itemSelectListener != null) {
                itemSelectListener.onItemSelected(selectedPosition, selectedName);
            }
        }
    };

    /**
     * 完成按钮点击监听者
     * @param listener 监听者
     */
    public void setOnCompleteClickedListener(OnCompleteClickedListener listener) {
        this.completeListener = listener;
    }

    /**
     * 项目选择监听者
     * @param listener 监听者
     */
    public void setOnItemSelectListener(WheelSelectListener listener) {
        this.itemSelectListener = listener;
    }

}
