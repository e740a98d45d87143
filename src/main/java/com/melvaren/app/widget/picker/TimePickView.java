package com.melvaren.app.widget.picker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * 时间段选择(开始、结束的时和分), 确定后回调 TimePickListener: onTimePicked gets the year, month and
 * the hours and minutes; showBusinessTime gets the times of day in milliseconds, the days (0, or 1
 * for an end before its start) and the hours. A listener implements the one it reads.
 */
public class TimePickView extends Dialog implements View.OnClickListener {

    public interface TimePickListener {
        default void onTimePicked(int startYear, int startMonth, int startHour, int startMinute, int endHour, int endMinute) {
        }

        default void showBusinessTime(int startTimeInSecond, int endTimeInSecond, int startDay, int endDay, int startClock, int endClock) {
        }
    }

    private final TimePickListener listener;
    private final TimePicker startPicker;
    private final TimePicker endPicker;

    public TimePickView(Context context, TimePickListener listener) {
        super(context);
        this.listener = listener;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        startPicker = new TimePicker(context);
        endPicker = new TimePicker(context);
        startPicker.setIs24HourView(true);
        endPicker.setIs24HourView(true);
        Button okButton = new Button(context);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(this);
        layout.addView(startPicker);
        layout.addView(endPicker);
        layout.addView(okButton);
        setContentView(layout);
    }

    public void setTimeRange(long beginTime, long endTime) {
        setTime(startPicker, beginTime);
        setTime(endPicker, endTime);
    }

    public void show(View anchor) {
        show();
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (listener != null) {
            Calendar calendar = Calendar.getInstance();
            int startHour = startPicker.getCurrentHour();
            int endHour = endPicker.getCurrentHour();
            int start = (startHour * 60 + startPicker.getCurrentMinute()) * 60000;
            int end = (endHour * 60 + endPicker.getCurrentMinute()) * 60000;
            listener.onTimePicked(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    startHour, startPicker.getCurrentMinute(), endHour, endPicker.getCurrentMinute());
            listener.showBusinessTime(start, end, 0, end < start ? 1 : 0, startHour, endHour);
        }
    }

    private static void setTime(TimePicker picker, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }
}
