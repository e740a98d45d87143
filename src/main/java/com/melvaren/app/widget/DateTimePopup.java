/*
 * Shows a bottom-anchored popup with a date picker, a 24-hour time picker, a title, and close and
 * confirm buttons. The views are built once, in the constructor. Each show call loads a Calendar
 * (or the current time, or a Date) into the pickers, sets focus and the backdrop, binds the button
 * listeners, and displays the window if it is not already up. Confirming reads both pickers back
 * into a fresh Calendar, passes it and its fields to the optional OnDateTimeSetListener, then
 * dismisses. The close button dismisses without a callback.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melvaren.app.resources.common.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Description: 时间选择器
 */
public class DateTimePopup implements View.OnClickListener {

    private final TextView titleView;
    private final TextView closeView;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private TextView okView;

    /**
     * 内容
     */
    private final View contentView;

    /**
     * Created once in the constructor around contentView and reused by every show call, so its
     * state persists between showings.
     */
    private PopupWindow popupWindow;

    /**
     * Stays null until setOnDateTimeSetListener is called; confirming then only dismisses the
     * window.
     */
    private OnDateTimeSetListener listener;

    /**
     * constructor
     *
     * @param context 上下文
     */
    public DateTimePopup(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent; the popup created below supplies the width and height instead.
        contentView = inflater.inflate(R.layout.widget_date_time_picker, null);

        datePicker = (DatePicker) contentView.findViewById(R.id.date_picker_dp);
        timePicker = (TimePicker) contentView.findViewById(R.id.time_picker_tp);
        okView = (TextView) contentView.findViewById(R.id.date_picker_ok_tv);
        titleView = (TextView) contentView.findViewById(R.id.date_time_title_tv);
        closeView = (TextView) contentView.findViewById(R.id.return_date_time_tv);

        // The 24-hour mode keeps getCurrentHour in the 0 to 23 range, so it can go straight into
        // Calendar.HOUR_OF_DAY in onClick.
        timePicker.setIs24HourView(true);

        // The popup spans the full screen width and wraps its content's height.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
    }

    /**
     * Confirm goes to this class's onClick, which reports and dismisses; close only dismisses.
     */
    private void bindListeners() {
        okView.setOnClickListener(this);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Loads the calendar into both pickers, then prepares the window and binds the buttons; show
     * calls it before displaying. Months are zero-based in both Calendar and DatePicker, so no
     * conversion is needed.
     */
    private void applyDateTime(Calendar calendar) {
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                null);

        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        // The focusable window with a translucent dark background sits over the content behind it.
        popupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        popupWindow.setBackgroundDrawable(dw);

        bindListeners();
    }

    public void setTimePickerVisibility(int visibility) {
        // Only GONE hides the picker; any other value, including INVISIBLE, makes it visible.
        if (visibility == View.GONE) {
            timePicker.setVisibility(View.GONE);
        } else {
            timePicker.setVisibility(View.VISIBLE);
        }
    }

    /**
     * show the window
     *
     * @param parentView 当前popupWindow的父布局
     * @param calendar   显示日期，为空时取当前时间
     */
    public void show(View parentView, Calendar calendar) {
        // A null calendar falls back to the current date and time.
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        applyDateTime(calendar);

        // A repeat call while the popup is open only refreshes the pickers instead of showing the
        // window a second time.
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * show the window
     *
     * @param parentView 当前popupWindow的父布局
     * @param date       显示日期
     */
    public void show(View parentView, Date date) {
        // Converts the Date to a Calendar in the default time zone and delegates to the Calendar
        // overload.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        show(parentView, calendar);
    }

    /**
     * setOnDateTimeSetListener
     *
     * @param listener listener
     */
    public void setOnDateTimeSetListener(OnDateTimeSetListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        // A null or empty title is ignored, so the previous text stays in place.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    /**
     * 设置显示日期
     *
     * @param calendar 显示日期
     */
    public void setDateTime(Calendar calendar) {
        // Updates only the pickers, unlike applyDateTime, which also sets up the window and
        // listeners.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                null);

        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    /**
     * 设置关闭按钮显示状态
     *
     * @param visible true:显示 false:不显示
     */
    public void setCloseVisible(boolean visible) {
        if (visible) {
            closeView.setVisibility(View.VISIBLE);
        } else {
            closeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int year = datePicker.getYear();
        int monthOfYear = datePicker.getMonth();
        int dayOfMonth = datePicker.getDayOfMonth();

        int hourOfDay = timePicker.getCurrentHour();
        int minute = timePicker.getCurrentMinute();

        // The instance starts at the current moment, and set does not touch seconds or
        // milliseconds. For example, confirming 2024-00-15 10:30 at 09:12:47 gives a Calendar
        // ending in :47, which is the seconds value reported below.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);

        if (listener != null) {
            listener.onDateTimeSet(calendar, year, monthOfYear, dayOfMonth, hourOfDay, minute, calendar.get
                        (Calendar.SECOND)
            );
        }

        // The window closes after confirming whether or not a listener is set.
        popupWindow.dismiss();
    }

    /**
     * 日期时间设置监听器
     */
    public interface OnDateTimeSetListener {

        /**
         * 日期时间设置完成后回调
         *
         * @param calendar    日历对象[默认秒值为当前秒值]
         * @param year        年
         * @param monthOfYear 月
         * @param dayOfMonth  日
         * @param hourOfDay   小时（24 小时制）
         * @param minute      分钟
         * @param seconds     秒值
         */
        void onDateTimeSet(Calendar calendar, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute,
                           int seconds);
    }
}
