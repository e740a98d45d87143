package com.melvaren.app.widget.date;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * 自定义时间段选择: 开始日期和结束日期, 确定后回调 DateRangeListener (毫秒)
 */
public class CustomDateDialog extends Dialog implements View.OnClickListener {

    public interface DateRangeListener {
        void onDateRangeSelected(long startTime, long endTime);
    }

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
        Button okButton = new Button(context);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(this);
        layout.addView(startPicker);
        layout.addView(endPicker);
        layout.addView(okButton);
        setContentView(layout);
    }

    public void setDateRange(long startTime, long endTime) {
        setDate(startPicker, startTime);
        setDate(endPicker, endTime);
    }

    public void show(View anchor) {
        show();
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onDateRangeSelected(getDate(startPicker), getDate(endPicker));
        }
    }

    private static void setDate(DatePicker picker, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private static long getDate(DatePicker picker) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return calendar.getTimeInMillis();
    }
}
