package com.melvaren.app.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.dialog.DateUtils;

import java.util.Calendar;

/**
 * Picks a date range: a start and an end date, confirmed together. The range goes to the
 * listener as the start of the first day and the end of the last day, in milliseconds.
 */
public class CustomDateDialog {

    public interface DateRangeListener {
        void onDateRangeSelected(long startTime, long endTime);
    }

    private final PopupWindow popupWindow;
    private final DatePicker startPicker;
    private final DatePicker endPicker;

    public CustomDateDialog(Context context, final DateRangeListener listener) {
        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setBackgroundColor(Color.WHITE);

        startPicker = new DatePicker(context);
        endPicker = new DatePicker(context);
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
                    listener.onDateRangeSelected(pickedDay(startPicker, true), pickedDay(endPicker, false));
                }
            }
        });
    }

    /**
     * Sets the dates the two pickers start from.
     */
    public void setDateRange(long startTime, long endTime) {
        showDay(startPicker, startTime);
        showDay(endPicker, endTime);
    }

    public void show(View parent) {
        showAt(parent);
    }

    public void showAt(View parent) {
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    private static void showDay(DatePicker picker, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private static long pickedDay(DatePicker picker, boolean start) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return (start ? DateUtils.setStartOfDay(calendar) : DateUtils.setEndOfDay(calendar)).getTimeInMillis();
    }
}
