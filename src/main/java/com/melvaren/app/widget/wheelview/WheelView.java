package com.melvaren.app.widget.wheelview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list of choices of which one is current; touching a choice makes it current and
 * tells the listeners.
 */
public class WheelView extends ScrollView {

    private final LinearLayout itemLayout;
    private final List<OnWheelChangedListener> listeners = new ArrayList<>();
    private WheelAdapter adapter;
    private int currentItem;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        addView(itemLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        currentItem = 0;
        itemLayout.removeAllViews();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            final int index = i;
            TextView itemView = new TextView(getContext());
            itemView.setGravity(Gravity.CENTER);
            itemView.setPadding(padding, padding, padding, padding);
            itemView.setSingleLine();
            itemView.setEllipsize(TextUtils.TruncateAt.END);
            itemView.setText(adapter.getItem(i));
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (OnWheelChangedListener listener : listeners) {
                        listener.onScrollStarted(WheelView.this);
                    }
                    setCurrentItem(index);
                    for (OnWheelChangedListener listener : listeners) {
                        listener.onScrollFinished(WheelView.this);
                    }
                }
            });
            itemLayout.addView(itemView);
        }
        showCurrentItem();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        listeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        if (adapter != null && index >= 0 && index < adapter.getItemsCount()) {
            currentItem = index;
            showCurrentItem();
        }
    }

    private void showCurrentItem() {
        for (int i = 0; i < itemLayout.getChildCount(); i++) {
            TextView itemView = (TextView) itemLayout.getChildAt(i);
            itemView.setTextColor(i == currentItem ? Color.BLACK : Color.GRAY);
        }
    }
}
