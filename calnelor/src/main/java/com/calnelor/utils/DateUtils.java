/*
 * Date helpers that format the current time, parse a string to a Date (null on blank or bad input)
 * and turn a span of milliseconds into whole minutes. A new SimpleDateFormat is made on each call
 * because its instances must not be shared between threads.
 */
package com.calnelor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class DateUtils {

    public static final String NOW_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss:SSS";

    /**
     * 当前时间, yyyy-MM-dd HH:mm:ss:SSS
     */
    public static String getNowTime() {
        return new SimpleDateFormat(NOW_TIME_PATTERN).format(new Date());
    }

    /**
     * 按格式解析日期，空串或格式不符返回 null
     */
    public static Date stringToDate(String date, String pattern) {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 两个毫秒时间相差的分钟数
     */
    public static long getOffMinutes(long endMs, long startMs) {
        // Integer division truncates toward zero: 150000 ms gives 2, and -150000 gives -2.
        return (endMs - startMs) / (60 * 1000L);
    }

    public static boolean isNull(Date date) {
        return date == null;
    }
}
