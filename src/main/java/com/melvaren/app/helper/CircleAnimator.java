/*
 * Drives a ripple effect over a list of views. Each view gets an endlessly repeating scale-up and
 * fade animation, and the views start one after another. start builds one animation set per view
 * from the current scale, duration and delay fields. It then posts one delayed message per view
 * index to an internal Handler, which starts that view's set when the message arrives. stop drops
 * pending messages and cancels whatever is running, and setters only take effect on the next
 * start.
 */
package com.melvaren.app.helper;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 水波纹动画控制。
 */
public class CircleAnimator {

    /**
     * 动画包含的相关视图。
     */
    private List<View> views;

    /**
     * 每个视图的动画。
     */
    private List<AnimationSet> animations;

    /**
     * 动画开始时的缩放比例。默认：1.0
     */
    private float startScale = 1.0f;

    /**
     * 动画结束时的缩放比例。默认：1.6。说明：> 1.0，表示放大；< 1.0，表示缩小。
     */
    private float endScale = 1.6f;

    /**
     * 动画时长。默认：1000
     */
    private int duration = 1000;

    /**
     * 动画延时开始。默认：0
     */
    private int startDelay = 0;

    /**
     * Posts the staggered start messages. It is built with the no-argument Handler constructor, so
     * it binds to the Looper of the thread that constructs this animator, and that thread must
     * have one.
     */
    private AnimationHandler handler;

    /**
     * Views must be non-null. An empty list is accepted, and start then schedules nothing.
     */
    public CircleAnimator(List<View> views) {
        this.views = views;
        this.animations = new ArrayList<>();
        this.handler = new AnimationHandler(this);
        if (views == null) {
            throw new NullPointerException("Circle views cannot be null");
        }
    }

    /**
     * 创建动画集合。
     */
    private AnimationSet createAnimationSet() {
        // Passing true makes the child animations share this set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);

        // The pivot sits at 0.5 relative to the view itself, so the view grows from its centre
        // rather than its top-left corner.
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                startScale, endScale, startScale, endScale
                , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // One cycle lasts duration times the number of views; for example, 1000 ms with 3 views
        // gives 3000 ms. Per-view start offsets of one duration then spread the views evenly over
        // a cycle.
        scaleAnimation.setDuration(duration * getViewCount());
        scaleAnimation.setRepeatCount(Animation.INFINITE);

        // Fades from fully opaque down to 30% opacity while the view grows.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
        alphaAnimation.setRepeatCount(Animation.INFINITE);

        // A duration set on an AnimationSet is pushed down to every child, so the fade gets the
        // same cycle length as the scale and the two stay in step.
        animationSet.setDuration(duration * getViewCount());

        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);

        return animationSet;
    }


    private List<View> getViews() {
        return views;
    }

    private int getViewCount() {
        return views.size();
    }

    private List<AnimationSet> getAnimations() {
        return animations;
    }

    /**
     * 开始动画。
     */
    public void start() {
        // 产生动画集合
        for (int i = 0; i < getViewCount(); i++) {
            // Each set is built from the field values at this moment, so setters must be called
            // before start to have an effect.
            animations.add(createAnimationSet());
        }
        if (views.size() > 0 && animations.size() > 0) {
            // 开始动画
            for (int i = 0; i < getViewCount(); i++) {
                // Message what is the view index, and view i starts after duration*i plus
                // startDelay ms. For example, with duration 1000 and startDelay 200, three views
                // start at 200, 1200 and 2200 ms.
                handler.sendEmptyMessageDelayed(i, (long) (duration * i) + startDelay);
            }
        }
    }

    /**
     * 设置动画结束时的缩放比例。
     *
     * @param endScale 结束时控件的缩放比例。
     */
    public void setEndScale(float endScale) {
        this.endScale = endScale;
    }

    /**
     * 设置动画的时长。
     *
     * @param duration 动画的时长（毫秒）。
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * 停止动画。
     */
    public void stop() {
        // Removing all pending messages first stops views whose start was still queued from
        // beginning after stop.
        handler.removeCallbacksAndMessages(null);
        for (View view : views) {
            Animation v = view.getAnimation();
            if (v != null) {
                // Cancelling ends the infinite repeat; clearAnimation then detaches the animation
                // from the view.
                v.cancel();
            }
            view.clearAnimation();
        }
    }

    /**
     * 设置动画开始时的缩放比例。
     *
     * @param startScale 开始时控件的缩放比例。
     */
    public void setStartScale(float startScale) {
        this.startScale = startScale;
    }

    /**
     * 设置动画延时开始时间。
     *
     * @param startDelay 动画开始时间（毫秒）。
     */
    public void setStartDelay(int startDelay) {
        this.startDelay = startDelay;
    }

    /**
     * 启动动画的Handler。
     */
    private static class AnimationHandler extends Handler {

        /**
         * Weak, so queued messages don't keep the animator, and through it the views, reachable.
         * Once the animator is collected, messages are ignored.
         */
        private WeakReference<CircleAnimator> owner;

        public AnimationHandler(CircleAnimator animator) {
            super();
            owner = new WeakReference<CircleAnimator>(animator);
        }

        @Override
        public void handleMessage(Message msg) {
            CircleAnimator animator = owner.get();
            if (null != animator) {
                // The bounds check drops any index outside the current view list.
                if (msg.what >= 0 && msg.what < animator.getViewCount()) {
                    List<View> views = animator.getViews();
                    List<AnimationSet> animations = animator.getAnimations();
                    // Each view runs the set at its own index in the animations list.
                    views.get(msg.what).startAnimation(animations.get(msg.what));
                }
            }

            super.handleMessage(msg);
        }
    }
}
