/*
 * Converts and formats times, mostly Unix seconds held in int, and moves a given Calendar to the
 * start or end of a day or month. Seconds are multiplied by 1000L before building a Date or
 * Calendar. Each formatter builds a new SimpleDateFormat per call, and parse failures give null or
 * 0 rather than an exception. setStartOfDay and setEndOfDay change and return the calendar passed
 * in, which getDayStartSeconds and getDayEndSeconds rely on.
 */
package com.melvaren.app.dialog;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 功能描述: 日期帮助类
 */

public class DateUtils {

    private static final String TAG = DateUtils.class.getSimpleName();

    /**
     * 获取两个时间戳相隔的天数，不足一天按一天计
     *
     * @param earlierTime 更早的时间
     * @param laterTime   更晚的时间
     * @return 相隔的天数
     */
    public static int daysBetween(long earlierTime, long laterTime) {
        // Both times are seconds and any remainder rounds up, e.g. a gap of 90000 s is 1 day plus
        // 3600 s, giving 2.
        int daysCount = (int) ((laterTime - earlierTime) / (24 * 3600));
        int mod = (int) ((laterTime - earlierTime) % (24 * 3600));
        if (mod != 0) {
            daysCount++;
        }
        return daysCount;
    }

    /**
     * 将 00:00 样式的时间转化为秒
     *
     * @param time 时间字符串
     * @return 转化后的秒
     */
    public static int parseTimeToSeconds(String time) {
        // Only the first two colon parts count, e.g. "08:30" gives 510 minutes, 30600 s; text
        // without a colon returns 0.
        int seconds = 0;
        String[] timeSplit = time.split(":");
        if (timeSplit.length > 1) {
            int hours = 0;
            int minutes = 0;
            try {
                hours = Integer.parseInt(timeSplit[0]);
                minutes = Integer.parseInt(timeSplit[1]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // When parsing fails part way, values parsed before the failure are kept, e.g. "08:xx"
            // gives 28800 s.
            minutes = minutes + hours * 60;
            seconds = minutes * 60;
        }
        return seconds;
    }

    /**
     * 获取今天的日期
     */
    public static String getCurrentDate() {
        // The device's default locale and time zone apply here.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(new Date());
    }

    /**
     * 格式化日期
     *
     * @param seconds 需要格式化的日期
     * @return 格式化后的日期
     */
    public static String formatDate(int seconds) {
        // Multiplying by 1000L keeps the product in long; an int product would overflow for any
        // value above 2147483 seconds.
        long milliSeconds = seconds * 1000L;
        Date date = new Date(milliSeconds);
        return formatDate(date);
    }

    /**
     * 计算间隔时间长度
     *
     * @param startSeconds 开始时间（秒）
     * @param endSeconds   结束时间（秒）
     * @return 间隔时长文字
     */
    public static String formatDuration(int startSeconds, int endSeconds) {
        String time;
        //如果时间都小于1小时，则只显示分钟
        int timeSeconds = (endSeconds - startSeconds) / 60;
        // Seconds are truncated to whole minutes before splitting, e.g. 5430 s gives 90 minutes,
        // shown as 1 hour 30 minutes.
        int timeHours = timeSeconds / 60;
        int timeMinutes = timeSeconds - (timeHours * 60);

        if (timeHours == 0) {
            time = String.format(Locale.getDefault(), "%d分钟", timeMinutes);
        } else {
            time = String.format(Locale.getDefault(), "%d小时%d分钟", timeHours,
                    timeMinutes);
        }
        return time;
    }

    /**
     * 时间戳格式化日期
     *
     * @param timeStamp 时间戳
     * @param pattern   日期样式
     */
    public static String formatTimestampWithPattern(int timeStamp, String pattern) {
        return formatDateWithPattern(new Date(timeStamp * 1000L), pattern);
    }

    /**
     * 格式化日期
     *
     * @param date 日期
     */
    public static String formatDate(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.CHINA);
        return simpleDateFormat.format(date);
    }

    /**
     * 格式化日期
     *
     * @param date    日期
     * @param pattern 日期样式
     */
    public static String formatDateWithPattern(Date date, String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern,
                Locale.CHINA);
        return simpleDateFormat.format(date);
    }

    /**
     * 设置时间为当天开始时间
     *
     * @return 格式化时间
     */
    public static Calendar setStartOfDay(Calendar calendar) {
        // Milliseconds are left unchanged; callers that divide by 1000 drop them anyway.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    /**
     * 设置时间为当天结束时间
     *
     * @return 格式化时间
     */
    public static Calendar setEndOfDay(Calendar calendar) {
        // End of day is 23:59:59, again with milliseconds left unchanged.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar;
    }

    /**
     * 字符串转换日期
     *
     * @param date    日期
     * @param pattern 日期格式
     */
    public static Date parseDate(String date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        Date parse = null;
        try {
            // Text that does not match the pattern returns null, so callers must check the result.
            parse = format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parse;
    }

    /**
     * 获取本周开始时间
     *
     * @return 时间
     */
    public static int getWeekStartSeconds() {
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK counts Sunday as 1, so Monday is taken as the week start: Sunday steps back
        // 6 days and Wednesday (4) steps back 2.
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        int day;
        if (week == 1) {
            day = 6 * 24 * 3600;
        } else {
            day = (week - 2) * 24 * 3600;
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The day offset is subtracted from today's local midnight, giving the week-start second.
        return (int) (calendar.getTimeInMillis() / 1000 - day);
    }

    /**
     * 获取当天开始时间
     *
     * @return 时间
     */
    public static int getDayStartSeconds(int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000L);
        // Dividing by 1000 drops any leftover milliseconds, so the result is the midnight second
        // in the device time zone.
        return (int) (setStartOfDay(calendar).getTimeInMillis() / 1000);
    }

    /**
     * 获取当天结束时间
     *
     * @return 时间
     */
    public static int getDayEndSeconds(int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000L);
        return (int) (setEndOfDay(calendar).getTimeInMillis() / 1000);
    }

    /**
     * 获取本月开始时间
     *
     * @return 时间
     */
    public static long getStartOfMonthMillis(Calendar calendar) {
        // getActualMinimum gives the first day of the month; the calendar passed in is changed as
        // well as read.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime().getTime();
    }

    /**
     * 获取本月结束时间
     *
     * @return 时间
     */
    public static long getEndOfMonthMillis(Calendar calendar) {
        // getActualMaximum gives the month's real length, e.g. 29 for February in a leap year.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime().getTime();
    }

    /**
     * 获取本周开始日期
     */
    public static String getTodayDate() {
        // The week start comes from getWeekStartSeconds, so on a Sunday this gives the date six
        // days earlier.
        return formatDate(DateUtils.getWeekStartSeconds());
    }

    /**
     * 格式化秒钟为时：分
     *
     * @param timeInSeconds 秒钟
     * @return 时：分
     */
    public static String formatSecondsAsClock(int timeInSeconds) {
        int hours = timeInSeconds / 3600;
        // E.g. 3725 s gives 1 hour and (3725-3600)/60 = 2 minutes, "01:02"; leftover seconds are
        // dropped.
        int minutes = (timeInSeconds - (hours * 3600)) / 60;
        return String.format(Locale.CHINA, "%02d:%02d", hours, minutes);
    }

    /**
     * 将日期转换为时间戳
     *
     * @param time    日期1
     * @param pattern 日期格式
     * @return 日期
     */
    public static int parseToSeconds(String time, String pattern) {
        Calendar calendar = Calendar.getInstance();
        // Uses the device default locale, unlike parseDate, and returns 0 when the text does not
        // match.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        try {
            calendar.setTime(simpleDateFormat.parse(time));
            return (int) (calendar.getTimeInMillis() / 1000);
        } catch (ParseException e) {
            Log.e(TAG, "时间转换失败");
        }
        return 0;
    }

    /**
     * 格式化日期为 年-月-日 时:分:秒
     */
    public static String formatDateTime(Date timeDate) {
        // The device's default locale and time zone apply here.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(timeDate);
    }
}
