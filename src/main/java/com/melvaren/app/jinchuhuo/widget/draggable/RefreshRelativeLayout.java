/*
 * Adds pull-to-refresh to the drag layout, with damping and over-drag switched on. While idle, the
 * header scales with the pull. Reaching the full header height starts refreshing: a spinner, the
 * listener called after 250ms, and a 120-second timeout. The caller finishes through showSuccess
 * or showStatus, which show a result and post reset after a delay. A reset that comes while the
 * finger is down waits for settle.
 */
package com.melvaren.app.jinchuhuo.widget.draggable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;

import java.lang.ref.WeakReference;

/**
 * @ClassName RefreshRelativeLayout
 *
 * 下拉刷新布局
 */
public class RefreshRelativeLayout extends DraggableRelativeLayout {

    private final static String TAG = RefreshRelativeLayout.class.getSimpleName();
    private boolean viewsInitialized = false;

    private ImageView headerImage;
    private TextView headerText;

    /**
     * 刷新监听器
     */
    OnRefreshListener refreshListener;

    /**
     * 状态
     * 0: 初始化、复位
     * 1: 刷新中
     * 2: 结束刷新
     */
    int state;

    /**
     * 0: 复位、刷新完毕
     */
    private static final int STATE_NORMAL = 0;

    /**
     * 1: 正在刷新
     */
    private static final int STATE_REFRESHING = 1;

    /**
     * 2: 结束刷新
     */
    private static final int STATE_SURE_SHOW = 2;

    private static final long LONG_DELAY = 1000 * 120;

    private static final long SHORT_DELAY = 2000;

    /**
     * 根据拖拽距离计算头部缩放比例
     */
    private float getScaleSize() {
        // Maps the pull distance to a header scale clamped to 0.2..1. With a 200px header, 100px
        // gives 0, clamped to 0.2. 150px gives 0.5, and 200px gives 1.
        float scaleSize = 2 * dragOffset / contentHeight - 1;
        return (scaleSize < 0.2f) ? 0.2f : (scaleSize > 1.0f ? 1.0f : scaleSize);
    }

    public RefreshRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dampingEnabled = true;
        overDragAllowed = true;
        scrollable = true;
        initTasks();
    }

    private WeakReference<Runnable> timeoutTask;
    private WeakReference<Runnable> resultTask;

    private void initTasks() {
        // The runnables are held only through weak references until posted, so they can be
        // collected. Each use checks get() and rebuilds them when null.
        timeoutTask = new WeakReference<Runnable>(
                new Runnable() {
                    @Override
                    public void run() {
                        // time out
                        if (state == STATE_REFRESHING)
                            showStatusRes(STATE_SURE_SHOW, R.string.refresh_failed_time_out);
                    }
                }
        );
        resultTask = new WeakReference<Runnable>(new Runnable() {
            @Override
            public void run() {
                reset();
            }
        });
    }

    /**
     * Called from onLayout, after the children exist. Every method that touches headerImage or
     * headerText needs this to have run first.
     */
    private void initViews() {
        viewsInitialized = true;
        headerImage = findViewById(R.id.refresh_header_iv);
        headerText = findViewById(R.id.refresh_header_tv);
    }

    /**
     * 状态更新[1,正在刷新]
     */
    private void showRefreshing() {

        // The state is set first, so later move events skip the STATE_NORMAL branch and do not
        // start a second refresh.
        state = STATE_REFRESHING;

        headerImage.setVisibility(VISIBLE);
        headerImage.setImageResource(R.drawable.refresh_cloud_rotate);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotating_counterclockwise);
        headerImage.startAnimation(animation);

        headerText.setVisibility(VISIBLE);
        headerText.setText(R.string.refreshing);

        if (refreshListener != null)
            headerText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshListener.onRefresh(RefreshRelativeLayout.this);
                }
            }, 250);

        if (timeoutTask.get() == null)
            initTasks();

        // Removing any earlier timeout first leaves at most one pending. The result task is not
        // affected.
        cancelTimeout();

        postDelayed(timeoutTask.get(), LONG_DELAY);

    }

    /**
     * 重置拖拽view
     */
    final void reset() {

        // While the finger is down the reset is only flagged. settle then runs it on release, so
        // the header does not close under the finger.
        if (pressed) {
            pendingReset = true;
        } else {
            pendingReset = false;
            state = STATE_NORMAL;

            headerImage.clearAnimation();
            headerImage.setVisibility(GONE);

            headerText.setVisibility(INVISIBLE);

            close();
        }
    }

    private void cancelTimeout() {
        removeCallbacks(timeoutTask.get());
    }

    private boolean pressed = false;
    private boolean pendingReset = false;

    /**
     * 状态更新[2,展示失败]
     */
    public void showStatusRes(int syncStatus, int desc) {
        // desc is a string resource id, and syncStatus picks the icon as in showStatus.
        showStatus(syncStatus, getContext().getString(desc));
    }

    /**
     * 状态更新[2,展示失败]
     */
    public void showStatus(int syncStatus, String desc) {
        state = STATE_SURE_SHOW;

        headerImage.clearAnimation();
        headerImage.setVisibility(VISIBLE);

        // Status 0 and 1 have their own icons. Any other value, including the timeout's 2, shows
        // the failure icon.
        switch (syncStatus) {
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
        headerText.setText(desc);

        if (resultTask.get() == null) {
            initTasks();
        }

        cancelTimeout();

        // Cancelling the timeout keeps it from overwriting this result. reset follows after two
        // seconds.
        postDelayed(resultTask.get(), SHORT_DELAY);
    }

    @Override
    protected void settle() {
        // The finger is up, so a deferred reset runs now. Otherwise the layout opens only when
        // pulled the full header height, a stricter test than the parent's halfway rule.
        pressed = false;
        if (pendingReset) {
            reset();
        } else {
            if (isFullyPulled()) {
                open();
            } else {
                close();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (canDrag(event)) {
                    if (state == STATE_NORMAL) {
                        // This runs before super applies the move, so the scale and the full-pull
                        // test use the offset from the previous event.
                        contentView.setScaleX(getScaleSize());
                        contentView.setScaleY(getScaleSize());
                        if (isFullyPulled()) {
                            // 拉满后开始刷新
                            showRefreshing();
                        }
                    }
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 状态更新[2,展示成功]
     */
    public void showSuccess() {
        state = STATE_SURE_SHOW;

        headerImage.clearAnimation();
        headerImage.setVisibility(VISIBLE);
        headerImage.setImageResource(R.drawable.refresh_cloud_ok);

        headerText.setVisibility(VISIBLE);
        headerText.setText(R.string.refresh_success);

        if (resultTask.get() == null) {
            initTasks();
        }

        cancelTimeout();

        // Success closes after one second, sooner than the two seconds used by showStatus.
        postDelayed(resultTask.get(), 1000);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout runs first, so the children are in place before their header views are looked up.
        super.onLayout(changed, l, t, r, b);
        if (!viewsInitialized) {
            initViews();
        }
    }

    /**
     * 刷新监听
     */
    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.refreshListener = onRefreshListener;
    }


}
