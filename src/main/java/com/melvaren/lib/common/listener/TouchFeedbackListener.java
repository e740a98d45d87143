package com.melvaren.lib.common.listener;

import android.view.MotionEvent;
import android.view.View;

/**
 * 按下时把控件变暗, 抬起或取消时恢复, 作为点击的触摸反馈。不消费事件, 点击照常触发。
 */
public class TouchFeedbackListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                break;
            default:
                break;
        }
        return false;
    }
}
