/*
 * Pull-to-refresh layout built on DraggableRelativeLayout that moves its header through idle,
 * refreshing and reset states. While the user drags in idle state, the header scales with the drag
 * distance. Crossing the refresh threshold switches to refreshing: the spinner starts, the
 * listener is called 250 ms later, and a two-minute timeout is armed. Callers end the cycle with
 * showRefreshSuccess or showError, which show a result and post a reset after 1 or 2 seconds; the
 * timeout ends the cycle with an error instead. The reset hides the header and scrolls back, but
 * if a finger is still down it waits for release.
 */
package com.melvaren.app.widget.draggable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.res.base.R;

import java.lang.ref.WeakReference;

/**
 * 实现下拉刷新操作
 */
public class RefreshRelativeLayout extends DraggableRelativeLayout {

    @SuppressWarnings("unused")
    private static final String TAG = RefreshRelativeLayout.class.getSimpleName();

    /**
     * 未处于刷新流程中
     */
    private static final int STATE_IDLE = 0;

    /**
     * 指示当前处于刷新中
     */
    private static final int STATE_REFRESH = 1;

    /**
     * 指示所有的刷新操作已经做完，
     * 准备恢复到原点
     */
    private static final int STATE_RESET = 2;

    /***
     * 当前header状态
     */
    private int state;

    /**
     * 头部视图
     */
    private ImageView headerImage;
    /**
     * Found by id in bindViews on the first onLayout, so they are null before the first layout
     * pass.
     */
    private TextView headerText;

    /**
     * 刷新监听器，当刷新操作开始的时候分发该操作
     */
    private OnRefreshListener refreshListener;

    /**
     * 刷新超时任务
     */
    private WeakReference<Runnable> timeoutTask;

    /**
     * 重置任务
     */
    private WeakReference<Runnable> resetTask;

    /**
     * 任务的强引用，保证弱引用中的任务不被回收
     */
    private Runnable timeoutRunnable;
    private Runnable resetRunnable;

    private boolean viewsBound = false;

    public RefreshRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshEnabled = true;
        elasticEnabled = true;
        dragEnabled = true;
        initTasks();
    }

    private void initTasks() {
        // The runnables are also held by strong fields, so get() stays non-null; every use still
        // checks get() and calls initTasks again when it is null.
        timeoutTask = new WeakReference<>(timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // 如果当前状态不是刷新状态，全当未见
                if (state != STATE_REFRESH) {
                    return;
                }
                // Code 2 falls into showError's default branch, which selects the generic failure
                // image.
                showErrorRes(2, R.string.refresh_failed_time_out);
            }
        });
        resetTask = new WeakReference<>(resetRunnable = new Runnable() {
            @Override
            public void run() {
                resetHeader();
            }
        });
    }

    private void bindViews() {
        viewsBound = true;
        headerImage = (ImageView) findViewById(R.id.refresh_header_iv);
        headerText = (TextView) findViewById(R.id.refresh_header_tv);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!viewsBound) {
            bindViews();
        }
    }

    /**
     * Set on ACTION_DOWN and cleared in onRelease; resetHeader checks it to decide whether to
     * wait.
     */
    private boolean isTouching = false;

    /**
     * 手指未抬起时收到的重置请求，等到松手后再执行
     */
    private boolean pendingReset = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                isTouching = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                // Scaling and the threshold check run only in STATE_IDLE, so dragging during a
                // refresh or while a result is shown does not start a new refresh.
                if (isDragging(ev)) {
                    if (state == STATE_IDLE) {
                        // 设置自身中条目的缩放
                        headerView.setScaleX(getScaleSize());
                        headerView.setScaleY(getScaleSize());

                        // showRefreshing leaves STATE_IDLE, so this fires once per cycle until
                        // resetHeader returns to idle.
                        if (isOverRefreshThreshold()) {
                            showRefreshing();
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }

        }
        // Every event still goes on to the parent's dispatch.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onRelease() {
        // A reset that arrived while the finger was down runs now; otherwise the view holds at the
        // refresh position past the threshold, or scrolls back to the origin.
        isTouching = false;
        if (pendingReset) {
            resetHeader();
        } else if (isOverRefreshThreshold()) {
            scrollToHoldPosition();
        } else {
            scrollToOrigin();
        }
    }

    /**
     * 刷新成功
     */
    public void showRefreshSuccess() {
        // STATE_RESET makes the timeout task return without acting, so it cannot replace the shown
        // result.
        state = STATE_RESET;

        headerImage.clearAnimation();

        headerImage.setVisibility(VISIBLE);
        headerImage.setImageResource(R.drawable.refresh_cloud_ok);

        headerText.setVisibility(VISIBLE);
        headerText.setText(R.string.refresh_success);

        if (resetTask.get() == null) {
            initTasks();
        }
        cancelTimeout();
        // Success posts the reset after 1000 ms, and showError uses 2000 ms.
        postDelayed(resetTask.get(), 1000);
    }

    /**
     * 刷新失败
     *
     * @param code       错误码
     * @param resourceId 资源id
     */
    public void showErrorRes(int code, int resourceId) {
        showError(code, getContext().getString(resourceId));
    }

    /**
     * 刷新失败
     *
     * @param code    错误码
     * @param message 提示消息
     */
    public void showError(int code, String message) {
        state = STATE_RESET;

        headerImage.clearAnimation();

        headerImage.setVisibility(VISIBLE);

        // Code 0 shows the disconnection image, 1 the login image, and any other code the generic
        // failure image.
        switch (code) {
            case 0:
                headerImage.setImageResource(R.drawable.refresh_cloud_disconnection);
                break;
            case 1:
                headerImage.setImageResource(R.drawable.refresh_cloud_login);
                break;
            default:
                headerImage.setImageResource(R.drawable.refresh_cloud_fail);
                break;
        }

        headerText.setVisibility(VISIBLE);
        headerText.setText(message);

        if (resetTask.get() == null) {
            initTasks();
        }
        cancelTimeout();
        postDelayed(resetTask.get(), 2000);
    }

    /**
     * 显示正在刷新的状态
     */
    private void showRefreshing() {

        state = STATE_REFRESH;

        headerImage.setVisibility(VISIBLE);
        headerImage.setImageResource(R.drawable.refresh_cloud_rotate);
        Animation rotating = AnimationUtils.loadAnimation(getContext(), R.anim.rotating_counterclockwise);
        headerImage.startAnimation(rotating);

        headerText.setVisibility(VISIBLE);
        headerText.setText(R.string.refreshing);

        if (this.refreshListener != null) {
            // Posted with a 250 ms delay, so the listener runs on the UI thread after the spinner
            // has started.
            headerText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshListener.onRefresh(RefreshRelativeLayout.this);
                }
            }, 250);
        }
        if (timeoutTask.get() == null) {
            initTasks();
        }
        cancelTimeout();
        // 1000 * 60 * 2 is 120000 ms, two minutes; cancelTimeout first removes any earlier pending
        // timeout post.
        postDelayed(timeoutTask.get(), 1000 * 60 * 2);
    }

    /**
     * 隐藏头部并回到原点，手指按下时推迟到松手后执行
     */
    private void resetHeader() {
        // While a finger is down, the reset is only flagged, and onRelease calls this again after
        // isTouching is cleared.
        if (isTouching) {
            pendingReset = true;
        } else {
            pendingReset = false;
            state = STATE_IDLE;
            headerImage.clearAnimation();
            headerImage.setVisibility(GONE);
            headerText.setVisibility(INVISIBLE);
            scrollToOrigin();
        }
    }

    public interface OnRefreshListener {
        void onRefresh(RefreshRelativeLayout layout);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    private float getScaleSize() {
        // Maps the drag ratio to a scale: a ratio of 0.5 gives 0, raised to 0.2; 0.6 gives 0.2;
        // 0.8 gives 0.6; a ratio of 1 or more gives 1.
        float scale = 2.0F * dragDistance / maxDragDistance - 1;
        if (scale < 0.2F) {
            scale = 0.2F;
        }
        if (scale > 1) {
            scale = 1;
        }
        return scale;
    }

    private void cancelTimeout() {
        // Removes pending posts of the current timeout runnable from this view's queue.
        removeCallbacks(timeoutTask.get());
    }

}
