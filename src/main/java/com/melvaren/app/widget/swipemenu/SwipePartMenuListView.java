/*
 * Extends SwipeMenuListView so that swipe menus open only on some rows. onTouchEvent classifies
 * each gesture after ACTION_DOWN as vertical or horizontal, using small pixel thresholds. For
 * horizontal gestures it asks isSwipeAllowed about the row under the finger; on a disallowed row a
 * MOVE is rewritten to CANCEL before the parent class sees it. A position list set through
 * setCannotSwipePositionList takes precedence over an adapter that implements ICanSwipeController.
 */
package com.melvaren.app.widget.swipemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import com.baoyz.swipemenulistview.ICanSwipeController;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.List;

public class SwipePartMenuListView extends SwipeMenuListView
{
    /**
     * 当前手滑动状态
     */
    private int swipeState;
    /**
     * 在ACTION_DOWN事件时记录的X坐标
     */
    private float downX;
    /**
     * 在ACTION_DOWN事件时记录的Y坐标
     */
    private float downY;

    /**
     * 不允许滑动的列表位置
     */
    private List<Integer> cannotSwipePositions;


    public SwipePartMenuListView(Context context)
    {
        this(context, null);
    }

    public SwipePartMenuListView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SwipePartMenuListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // swipeState is 0 while undecided, 1 for horizontal and 2 for vertical; it is reset again
        // at every ACTION_DOWN.
        swipeState = 0;
    }

    /**
     * 判断触摸位置所在的列表项是否允许滑动
     */
    private boolean isSwipeAllowed(MotionEvent event)
    {
        boolean isSwipeAllowed = true;
        // Positions are adapter-relative: header rows are subtracted, e.g. with 2 headers the
        // fourth visible row is position 1, and a touch on a header gives a negative value.
        int position = this.pointToPosition((int) event.getX(), (int) event.getY()) - getHeaderViewsCount();

        // When no list is set, rows default to allowed unless the adapter implements
        // ICanSwipeController and refuses.
        if (cannotSwipePositions == null)
        {
            ListAdapter adapter = getAdapter();

            if (adapter instanceof ICanSwipeController)
            {
                ICanSwipeController cs = (ICanSwipeController) adapter;
                isSwipeAllowed = cs.canSwipe(position);
            }
        }
        else
        {
            // contains boxes the int and compares with equals, so the list must hold adapter
            // positions as Integers.
            if (cannotSwipePositions.contains(position))
            {
                isSwipeAllowed = false;
            }
        }

        return isSwipeAllowed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swipeState = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = Math.abs((ev.getY() - downY));
                float dx = Math.abs((ev.getX() - downX));
                // Once a gesture is horizontal, each MOVE checks the row under the current point,
                // not the row first touched.
                if (swipeState == 1)
                {
                    if (!isSwipeAllowed(ev))
                    {
                        // The parent class then receives CANCEL in place of this MOVE.
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                    }
                    break;
                }

                if (swipeState == 0)
                {
                    // Vertical needs more than 5 px with dy above dx, e.g. dx 2, dy 6 gives state
                    // 2, after which MOVEs go to the parent unchanged.
                    if (Math.abs(dy) > 5 && dy > dx)
                    {
                        swipeState = 2;
                        break;
                    }
                    else if (dx > 3 && dx >= dy)
                    {
                        // Horizontal needs more than 3 px with dx at least dy, e.g. dx 4, dy 4
                        // gives state 1, since dy 4 fails the vertical test.
                        swipeState = 1;
                        if (!isSwipeAllowed(ev))
                        {
                            ev.setAction(MotionEvent.ACTION_CANCEL);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // For a horizontal gesture ending on a disallowed row, UP returns false without
                // reaching the parent.
                if (!isSwipeAllowed(ev) && swipeState == 1)
                {
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void setCannotSwipePositionList(List<Integer> positions)
    {
        // Passing null returns control to the adapter's ICanSwipeController, if it has one.
        this.cannotSwipePositions = positions;
    }
}
