/*
 * Handles HH:MM:SS clock times within one day: validation, conversion to and from seconds since
 * midnight, and formatting a timestamp through the Calendar given to the constructor. Arithmetic
 * never wraps past midnight, so any result outside 0 to 86399 seconds throws. The instance methods
 * overwrite that shared calendar on each call.
 */
package nl.milavel.rme.common.util;

import java.util.Calendar;

import log.Log;

public class TextTime {

    private final Calendar calendar;

    public TextTime(Calendar calendar) {
        this.calendar = calendar;
    }

    /**
     * @return the current time in HH:MM:SS
     */
    public String now() {
        return format(System.currentTimeMillis());
    }

    /**
     * @return the date-time in HH:MM:SS
     */
    public String format(long timestamp) {
        // The hour, minute and second come from the calendar's own zone, not from UTC.
        calendar.setTimeInMillis(timestamp);
        return format(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    /**
     * @return seconds of day [0-86399]
     */
    public static int toSeconds(String time) {
        // verify limits each part to its range, so the sum is at most 23*3600+59*60+59 = 86399.
        verify(time);
        String[] parts = time.split(":");
        int hh = Integer.parseInt(parts[0]);
        int mm = Integer.parseInt(parts[1]);
        int ss = Integer.parseInt(parts[2]);
        int seconds = hh * 3600 + mm * 60 + ss;
        if (seconds < 0 || seconds >= 24 * 3600) {
            throw new IllegalStateException("day overflow: resulting seconds=" + seconds);
        }
        return seconds;
    }

    public static String fromSeconds(int seconds) {
        if (seconds < 0 || seconds >= 24 * 3600) {
            throw new IllegalStateException("day overflow: resulting seconds=" + seconds);
        }
        // Splits seconds into clock parts: for example 3725 gives 1 h, 2 min and 5 s, which
        // formats as "01:02:05".
        int hh = seconds / 3600;
        int mm = seconds / 60 % 60;
        int ss = seconds % 60;
        return format(hh, mm, ss);
    }

    /**
     * Does not wrap: "23:59:30" plus 45 seconds gives 86415 and throws, as does any result below
     * zero.
     */
    public static String addSeconds(String time, int seconds) {
        return fromSeconds(toSeconds(time) + seconds);
    }

    /**
     * Parts may be unpadded, so "7:5:9" is valid, and format renders it as "07:05:09". Anything
     * other than exactly three colon-separated numbers is rejected.
     */
    public static boolean isValid(String time) {
        if (time == null) {
            return false;
        }
        String[] parts = time.split(":");
        if (parts.length != 3) {
            return false;
        }
        int hh;
        int mm;
        int ss;
        try {
            hh = Integer.parseInt(parts[0]);
            mm = Integer.parseInt(parts[1]);
            ss = Integer.parseInt(parts[2]);
        } catch (NumberFormatException exc) {
            return false;
        }
        if (hh < 0 || hh >= 24) {
            return false;
        }
        if (mm < 0 || mm >= 60) {
            return false;
        }
        if (ss < 0 || ss >= 60) {
            return false;
        }
        return true;
    }

    public static String verify(String time) {
        if (!isValid(time)) {
            throw new IllegalArgumentException("not a valid time: " + time);
        }
        return time;
    }

    /**
     * Invalid or null input is logged as a warning and replaced by orElse instead of throwing.
     */
    public static String parseTime(String time, String orElse) {
        if (isValid(time)) {
            return time;
        }
        Log.warn("failed to parse time: [" + time + "]");
        return orElse;
    }

    /**
     * Returns time in HH:MM:SS
     */
    public static String format(int hh, int mm, int ss) {
        StringBuilder sb = new StringBuilder();
        sb.append(format(hh, 2)).append(':');
        sb.append(format(mm, 2)).append(':');
        sb.append(format(ss, 2));
        return sb.toString();
    }

    /**
     * Returns time in HH:MM:SS
     */
    public static String format(Calendar calendar) {
        return format(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    /**
     * Sets only the time of day and zeroes the milliseconds; the calendar's date fields are left
     * as they were.
     */
    public static void apply(String time, Calendar calendar) {
        verify(time);
        String[] parts = time.split(":");
        int hh = Integer.parseInt(parts[0]);
        int mm = Integer.parseInt(parts[1]);
        int ss = Integer.parseInt(parts[2]);
        calendar.set(Calendar.HOUR_OF_DAY, hh);
        calendar.set(Calendar.MINUTE, mm);
        calendar.set(Calendar.SECOND, ss);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Left-pads with zeros up to len but never truncates longer values.
     */
    private static String format(int value, int len) {
        StringBuilder sb = new StringBuilder();
        sb.append(value);
        while (sb.length() < len) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }
}
