package com.melvaren.app.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * 日期范围选择框
 */
public class CustomDateDialog extends Dialog implements View.OnClickListener {

    private final DateRangeListener listener;
    private final DatePicker startPicker;
    private final DatePicker endPicker;

    public CustomDateDialog(Context context, DateRangeListener listener) {
        super(context);
        this.listener = listener;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        startPicker = new DatePicker(context);
        endPicker = new DatePicker(context);
        Button confirmButton = new Button(context);
        confirmButton.setText("确定");
        confirmButton.setOnClickListener(this);
        layout.addView(startPicker);
        layout.addView(endPicker);
        layout.addView(confirmButton);
        setContentView(layout);
    }

    public void setDateRange(long startTime, long endTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        startPicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        calendar.setTimeInMillis(endTime);
        endPicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public void showAt(View parent) {
        show();
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (listener != null) {
            Calendar start = Calendar.getInstance();
            start.set(startPicker.getYear(), startPicker.getMonth(), startPicker.getDayOfMonth(), 0, 0, 0);
            Calendar end = Calendar.getInstance();
            end.set(endPicker.getYear(), endPicker.getMonth(), endPicker.getDayOfMonth(), 23, 59, 59);
            listener.onDateRangeSelected(start.getTimeInMillis(), end.getTimeInMillis());
        }
    }

    public interface DateRangeListener {
        void onDateRangeSelected(long startTime, long endTime);
    }
}
