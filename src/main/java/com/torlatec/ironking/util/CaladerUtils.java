/*
 * Date helpers that read the current clock or a given time and turn it into yyyy-MM-dd style text,
 * a day count or a Date. Most methods wrap their work in a try and, on an exception, return an
 * empty string, 0 or null instead of throwing. dateToStr and dateFormat share the per-thread
 * dayFormat; the other methods create a new SimpleDateFormat on each call.
 */
package com.torlatec.ironking.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CaladerUtils {
    /**
     * Holds one SimpleDateFormat per thread, because that class keeps mutable state and must not
     * be shared across threads. It uses the default locale.
     */
    private final static ThreadLocal<SimpleDateFormat> dayFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    /**
     * 获得当前时间 格式yyyy-MM-dd
     *
     * @return
     */
    public static String getCurrentDay() {
        String day = "";
        try {
            Calendar cal = Calendar.getInstance();
            day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(cal.getTime());
        } catch (Exception e) {
        }
        return day;
    }

    /**
     * 取得昨天 格式yyyy-MM-dd
     *
     * @return
     */
    public static String getYesterDay() {
        String day = "";
        try {
            Calendar cal = Calendar.getInstance();
            // Subtracting a day rolls over month and year, so on the first of a month this gives
            // the last day of the previous month.
            cal.add(Calendar.DATE, -1);
            day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(cal.getTime());
        } catch (Exception e) {
        }

        return day;
    }

    /**
     * 取得昨天
     *
     * @return
     */
    public static Date getYesDate() {
        Date date = null;
        try {
            // Returns the same time of day as now, one day back; the result is null only if an
            // exception is caught.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1);
            date = cal.getTime();
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * 获得当前的月份
     */
    public static String getCurrentMonth() {
        String month = "";
        try {
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH counts from 0, hence the +1. The result has no leading zero, so
            // January is "1", not "01".
            month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        } catch (Exception e) {
        }
        return month;
    }

    /**
     * 获得当前时间 格式yyyy-MM
     *
     * @return
     */
    public static String getCurrentYYYYMM() {
        String month = "";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            month = new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(cal.getTime());
        } catch (Exception e) {
        }
        return month;
    }

    /**
     * 获得当前时间 格式yyyy-MM-dd HH:mm:ss
     *
     * @return
     */
    public static String getCurrentYYYYMMDDHHMMSS() {
        String day = "";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(cal.getTime());
        } catch (Exception e) {
        }
        return day;
    }

    /**
     * 获得当前的年
     */
    public static String getCurrentYear() {
        String year = "";
        try {
            Calendar cal = Calendar.getInstance();
            year = String.valueOf(cal.get(Calendar.YEAR));
        } catch (Exception e) {
        }
        return year;
    }

    /**
     * 获得当月的天数
     *
     * @return
     */
    public static int getDaysOfCurrentMonth() {
        int days = 0;
        try {
            Calendar cal = Calendar.getInstance();
            // Returns the largest valid day in the current month, for example 28 or 29 for
            // February depending on leap year, and 31 for December.
            days = cal.getActualMaximum(Calendar.DATE);
        } catch (Exception e) {
        }
        return days;
    }

    /**
     * 获得一个月的天数
     *
     * @param date
     * @return
     */
    public static int getDaysOfMonth(Date date) {
        int days = 0;
        try {
            Calendar cal = Calendar.getInstance();
            // A null date makes setTime throw, and the catch turns that into a result of 0.
            cal.setTime(date);
            days = cal.getActualMaximum(Calendar.DATE);
        } catch (Exception e) {
        }
        return days;
    }

    /**
     * 获得当年的天数
     *
     * @return
     */
    public static int getDaysOfCurrentYear() {
        int days = 0;
        try {
            Calendar cal = Calendar.getInstance();
            // Gives 365 in a common year and 366 in a leap year.
            days = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
        } catch (Exception e) {
        }
        return days;
    }

    /**
     * 获得一年的天数
     *
     * @param date
     * @return
     */
    public static int getDaysOfYear(Date date) {
        int days = 0;
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            days = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
        } catch (Exception e) {
        }
        return days;
    }

    /**
     * 根据时间戳 格式HH:mm
     *
     * @param msTime 时间戳
     * @return
     */
    public static String getHHmmFromTimeMillis(long msTime) {
        String day = "";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(msTime);
            day = new SimpleDateFormat("HH:mm", Locale.CHINA).format(cal.getTime());
        } catch (Exception e) {
        }
        return day;
    }

    /**
     * Reads a compact 14-digit yyyyMMddHHmmss string and returns only its hour and minute; for
     * example, a value ending in 093005 gives "09:30". Text that does not parse gives an empty
     * string.
     */
    public static String getHHmmFromTimeMillis(String dateTime) {
        String day = "";
        try {
            Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).parse(dateTime);
            day = new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        } catch (ParseException e) {
        }
        return day;
    }

    /**
     * 格式yyyy-MM-dd HH:mm:ss
     *
     * @param msTime 时间戳
     * @return
     */
    public static String getYYYYMMDDHHMMSSFromTimeMillis(long msTime) {
        String day = "";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(msTime);
            // No locale argument here, so the default locale is used, unlike the Locale.CHINA
            // formatters above.
            day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
        } catch (Exception e) {
        }
        return day;
    }

    public static String dateToStr(Date date) {
        // Null in gives null out, rather than the empty string the other helpers return.
        return (date != null) ? dayFormat.get().format(date) : null;
    }

    /**
     * 日期转换：当天显示"今天"加时间，否则显示日期加时间
     *
     * @param targetTime
     * @return
     */
    public static String dateFormat(long targetTime) {
        Date date = new Date(targetTime);
        String timeStr;
        if (date == null) {
            timeStr = ":)";
        } else {
            Calendar now = Calendar.getInstance();
            SimpleDateFormat shortSdf = new SimpleDateFormat("HH:mm");
            String shortTime = shortSdf.format(date);
            // Compares the yyyy-MM-dd text of now and of the target. If they are equal, the result
            // is "今天" followed directly by HH:mm with no space; otherwise it is the date, a space
            // and HH:mm.
            String nowDate = dayFormat.get().format(now.getTime());
            String paramDate = dayFormat.get().format(date);
            if (nowDate.equals(paramDate)) {
                timeStr = "今天" + shortTime;
            } else {
                timeStr = dateToStr(date) + " " + shortTime;
            }
        }
        return timeStr;
    }
}
