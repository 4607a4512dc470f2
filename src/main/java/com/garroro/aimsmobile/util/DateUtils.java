/*
 * Date arithmetic through Calendar in the default time zone, with each call returning a new Date,
 * plus a signed H:MM:SS of time left.
 */
package com.garroro.aimsmobile.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils
{
    public static Date addDays(Date date, int days)
    {
        // A day is a calendar day, so across a daylight-saving change it is not 24 hours.
        return add(date, Calendar.DAY_OF_YEAR, days);
    }

    public static Date subtractDays(Date date, int days)
    {
        return add(date, Calendar.DAY_OF_YEAR, -days);
    }

    public static Date addSeconds(Date date, int seconds)
    {
        return add(date, Calendar.SECOND, seconds);
    }

    private static Date add(Date date, int field, int amount)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * Time left as H:MM:SS; an expired (negative) time gets a leading '-'.
     */
    public static String getDisplayTimeRemaining(long ms)
    {
        // E.g. -65000 ms gives "-0:01:05"; zero and positive values get no sign.
        return (ms < 0 ? "-" : "") + Misc.calculateElapsedTime(Math.abs(ms));
    }
}
