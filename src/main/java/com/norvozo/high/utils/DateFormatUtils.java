/*
 * Turns a server time into relative Chinese display text by comparing it with the current clock
 * and the default time zone's midnight.
 */
package com.norvozo.high.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 把服务器的时间转成显示用的文字
 */
public class DateFormatUtils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * 服务器时间（"yyyy-MM-dd HH:mm:ss"，或以秒为单位的时间戳）转成：
     * 刚刚 / N分钟前 / N小时前 / 昨天 HH:mm / MM-dd HH:mm（今年）/ yyyy-MM-dd。
     * 无法解析时原样返回，null 返回空字符串
     */
    public static String newStr(String time) {
        if (time == null || time.equals("")) {
            return "";
        }
        Date date;
        try {
            if (time.matches("\\d+")) {
                // An all-digit string is read as seconds, so "1700000000" becomes a time in
                // milliseconds after multiplying by 1000.
                date = new Date(Long.parseLong(time) * 1000L);
            } else {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time);
            }
        } catch (ParseException e) {
            return time;
        }
        long now = System.currentTimeMillis();
        long diff = now - date.getTime();
        // A future time gives a negative diff and also shows as "刚刚".
        if (diff < MINUTE) {
            return "刚刚";
        }
        if (diff < HOUR) {
            // Minutes are floored, so 150 seconds ago gives "2分钟前".
            return diff / MINUTE + "分钟前";
        }
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // The midnight test stops late-night times from counting as hours. At 10:30, 08:00 today
        // gives "2小时前". Yesterday at 23:00 is only 11.5 hours ago but is before midnight, so the
        // next branch gives "昨天 23:00".
        if (diff < DAY && date.getTime() >= today.getTimeInMillis()) {
            return diff / HOUR + "小时前";
        }
        // This is yesterday's midnight, so anything from then up to today's midnight counts as
        // yesterday.
        if (date.getTime() >= today.getTimeInMillis() - DAY) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }
}
