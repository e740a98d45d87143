package com.melvaren.app.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * Picks a time-of-day range: a start and an end time, confirmed together.
 */
public class CustomTimeDialog {

    public interface TimeRangeListener {
        void onTimeRangeSelected(int startHour, int startMinute, int endHour, int endMinute, int startSecond, int endSecond);
    }

    private final PopupWindow popupWindow;

    public CustomTimeDialog(Context context, final TimeRangeListener listener) {
        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setBackgroundColor(Color.WHITE);

        final TimePicker startPicker = new TimePicker(context);
        final TimePicker endPicker = new TimePicker(context);
        startPicker.setIs24HourView(true);
        endPicker.setIs24HourView(true);
        TextView okView = new TextView(context);
        okView.setText("确定");
        okView.setGravity(Gravity.CENTER);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        okView.setPadding(padding, padding, padding, padding);
        contentView.addView(startPicker);
        contentView.addView(endPicker);
        contentView.addView(okView);

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (listener != null) {
                    // The range covers whole minutes: from second 0 of the start to second 59 of
                    // the end.
                    listener.onTimeRangeSelected(startPicker.getCurrentHour(), startPicker.getCurrentMinute(),
                            endPicker.getCurrentHour(), endPicker.getCurrentMinute(), 0, 59);
                }
            }
        });
    }

    public void showAt(View parent) {
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }
}
