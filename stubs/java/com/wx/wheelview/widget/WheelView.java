/*
 * Stand-in for WheelView (com.wx.wheelview.widget): a plain list in place of the 3D wheel. The
 * selected row is the one tapped, the top row after a scroll settles, or the one set; each change
 * (and new data, which selects row 0) is reported to the OnWheelItemSelectedListener.
 */
package com.wx.wheelview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.wx.wheelview.adapter.BaseWheelAdapter;

import java.util.List;

public class WheelView<T> extends ListView {

    public enum Skin {
        Common, Holo, None
    }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T t);
    }

    private BaseWheelAdapter<T> wheelAdapter;
    private OnWheelItemSelectedListener<T> onWheelItemSelectedListener;
    private Skin skin = Skin.None;
    private int wheelSize = 3;
    private int currentPosition = -1;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(position);
            }
        });
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && getChildCount() > 0) {
                    View first = getChildAt(0);
                    int position = getFirstVisiblePosition();
                    if (first.getTop() < 0 && first.getBottom() < first.getHeight() / 2) {
                        position++;
                    }
                    select(position);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void setWheelAdapter(BaseWheelAdapter<T> adapter) {
        wheelAdapter = adapter;
        setAdapter(adapter);
    }

    public void setSkin(Skin skin) {
        this.skin = skin;
    }

    public void setWheelSize(int wheelSize) {
        this.wheelSize = wheelSize;
    }

    public void setWheelData(List<T> list) {
        wheelAdapter.setData(list);
        currentPosition = -1;
        select(0);
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        select(position);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> listener) {
        onWheelItemSelectedListener = listener;
    }

    private void select(int position) {
        if (wheelAdapter == null || position < 0 || position >= wheelAdapter.getCount() || position == currentPosition) {
            return;
        }
        currentPosition = position;
        setItemChecked(position, true);
        if (onWheelItemSelectedListener != null) {
            onWheelItemSelectedListener.onItemSelected(position, wheelAdapter.getItem(position));
        }
    }
}
