package com.melvaren.app.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

/**
 * 时间段选择框
 */
public class CustomTimeDialog extends Dialog implements View.OnClickListener {

    private final TimeRangeListener listener;
    private final TimePicker startPicker;
    private final TimePicker endPicker;

    public CustomTimeDialog(Context context, TimeRangeListener listener) {
        super(context);
        this.listener = listener;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        startPicker = new TimePicker(context);
        endPicker = new TimePicker(context);
        Button confirmButton = new Button(context);
        confirmButton.setText("确定");
        confirmButton.setOnClickListener(this);
        layout.addView(startPicker);
        layout.addView(endPicker);
        layout.addView(confirmButton);
        setContentView(layout);
    }

    public void showAt(View parent) {
        show();
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onTimeRangeSelected(startPicker.getCurrentHour(), startPicker.getCurrentMinute(),
                    endPicker.getCurrentHour(), endPicker.getCurrentMinute(), 0, 59);
        }
    }

    public interface TimeRangeListener {
        void onTimeRangeSelected(int startHour, int startMinute, int endHour, int endMinute, int startSecond, int endSecond);
    }
}
