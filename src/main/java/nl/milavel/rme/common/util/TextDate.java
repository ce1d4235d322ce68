/*
 * Converts between YYYY-MM-DD text, Calendar and Date values, checks that such text names a real
 * day from 1900 to 2100, and does day arithmetic. Instance methods all work through the one
 * Calendar passed in and overwrite its time on each call, so its zone decides where a day starts
 * and calls on one instance must not overlap. parse hands out a clone so callers can change it
 * freely. The static methods validate, format and pad without that state.
 */
package nl.milavel.rme.common.util;

import java.util.Calendar;
import java.util.Date;

import log.Log;

public class TextDate {

	private final Calendar calendar;

	public TextDate(Calendar calendar) {
		if (calendar == null) {
			throw new NullPointerException();
		}
		this.calendar = calendar;
	}

	/**
	 * Moves a date to 00:00:00.000 when begin is true, or to 23:59:59.999 when it is false, in the
	 * calendar's zone. A null date returns null.
	 */
	public Date snap(Date date, boolean begin) {
		if (date == null) {
			return null;
		}
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, begin ? 0 : 23);
		calendar.set(Calendar.MINUTE, begin ? 0 : 59);
		calendar.set(Calendar.SECOND, begin ? 0 : 59);
		calendar.set(Calendar.MILLISECOND, begin ? 0 : 999);
		long millis = calendar.getTime().getTime();
		// Requires the start of day to fall on a whole hour of epoch time, and the end of day one
		// millisecond before one. If the calendar's zone offset is not a whole number of hours,
		// snap throws.
		if (begin && millis % (3600 * 1000) != 0) {
			throw new IllegalStateException("date=" + calendar.getTime() + ", millis=" + millis);
		}
		if (!begin && Math.floorMod(millis, 3600 * 1000) != 3600 * 1000 - 1) {
			throw new IllegalStateException("date=" + calendar.getTime() + ", millis=" + millis);
		}
		// Reloads the computed instant and repeats both checks, so the value returned has passed
		// them after a second round trip through the calendar.
		calendar.setTime(calendar.getTime());
		long millis2 = calendar.getTime().getTime();
		if (begin && millis2 % (3600 * 1000) != 0) {
			throw new IllegalStateException("date=" + calendar.getTime() + ", millis=" + millis2);
		}
		if (!begin && Math.floorMod(millis2, 3600 * 1000) != 3600 * 1000 - 1) {
			throw new IllegalStateException("date=" + calendar.getTime() + ", millis=" + millis2);
		}
		return calendar.getTime();
	}

	public String format(Date date) {
		calendar.setTime(date);
		return format(calendar);
	}

	public String format(long timestamp) {
		calendar.setTimeInMillis(timestamp);
		// Calendar.MONTH counts from 0, hence the +1; parse and apply subtract 1 again.
		return format(calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH) + 1,
			calendar.get(Calendar.DAY_OF_MONTH));
	}

	public String now() {
		return format(System.currentTimeMillis());
	}

	public String addDays(String date, int days) {
		Calendar cal = parse(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return format(cal);
	}

	// TODO quick and dirty
	public String addYears(String date, int years) {
		Calendar cal = parse(date);
		cal.add(Calendar.YEAR, years);
		return format(cal);
	}

	// TODO quick and dirty
	public int daysBetween(String d1, String d2) {
		Calendar t1 = parse(d1);
		Calendar t2 = parse(d2);
		long ms1 = t1.getTimeInMillis();
		long ms2 = t2.getTimeInMillis();
		double daysEstimate = (ms2 - ms1) / (24.0 * 3600.0 * 1000.0);
		int days = (int) daysEstimate;
		t1.add(Calendar.DAY_OF_MONTH, days);
		int cmp;
		while ((cmp = t2.compareTo(t1)) != 0) {
			// cmp is narrowed to -1 or +1, so each pass moves t1 exactly one day toward t2 and
			// adjusts the count by the same amount.
			t1.add(Calendar.DAY_OF_MONTH, cmp = Integer.signum(cmp));
			days += cmp;
		}
		return days;
	}

	private void testDaysBetween() {
		String d1 = "1999-01-01";
		for (int k=0; k<365*20; k++) {
			d1 = addDays(d1,1);
			System.out.println(d1);
			for (int i=-365*10; i<=365*10; i++) {
				String d2 = addDays(d1,i);
				int ii = daysBetween(d1,d2);
				if (i != ii) {
					throw new IllegalStateException();
				}
			}
		}
	}

	/**
	 * Gregorian leap-year rule: for example 2024 is a leap year, 1900 is not (divisible by 100),
	 * and 2000 is (divisible by 400).
	 */
	public static boolean isLeapYear(int year) {
		if (year % 4 != 0) {
			return false;
		}
		if (year % 100 != 0) {
			return true;
		}
		if (year % 400 != 0) {
			return false;
		}
		return true;
	}

	public Calendar parse(String date) {
		if (!isValid(date)) {
			throw new IllegalArgumentException("not a valid date: " + date);
		}
		String[] parts = date.split("-");
		int dd = Integer.parseInt(parts[2]);
		int mm = Integer.parseInt(parts[1]);
		int yyyy = Integer.parseInt(parts[0]);
		// clear() unsets the time fields too, so the parsed calendar sits at midnight of that day
		// in the calendar's zone.
		calendar.clear();
		calendar.set(yyyy, mm - 1, dd);
		// Returns a copy, so callers such as addDays can change it without disturbing the shared
		// calendar.
		return (Calendar) calendar.clone();
	}

	/**
	 * parseInt accepts unpadded parts, so "2020-2-3" is valid. The string must have exactly three
	 * dash-separated parts.
	 */
	public static boolean isValid(String date) {
		if (date == null) {
			return false;
		}
		String[] parts = date.split("-");
		if (parts.length != 3) {
			return false;
		}
		int dd;
		int mm;
		int yyyy;
		try {
			dd = Integer.parseInt(parts[2]);
			mm = Integer.parseInt(parts[1]);
			yyyy = Integer.parseInt(parts[0]);
		} catch (NumberFormatException exc) {
			return false;
		}
		// check basic? (mm 0-11 base, but assume 1-12)
		if (dd < 1 || dd > 31) {
			return false;
		}
		if (mm < 1 || mm > 12) {
			return false;
		}
		if (yyyy < 1900 || yyyy > 2100) {
			return false;
		}
		// fine-grained
		if (mm == 2 && dd > (isLeapYear(yyyy) ? 29 : 28)) {
			return false;
		}
		// Rejects day 31 in 30-day months. For months 1 to 7, mm/8 is 0, which catches even months
		// (4 and 6). For months 8 to 12, mm/8 is 1, which catches odd months (9 and 11). February
		// was already handled above.
		if (mm % 2 == mm / 8 && dd == 31) {
			return false;
		}
		return true;
	}

	public static String verify(String date) {
		if (!isValid(date)) {
			throw new IllegalArgumentException("not a valid date: '" + date + "'");
		}
		return date;
	}

	/**
	 * Invalid or null input is logged as a warning and replaced by orElse instead of throwing.
	 */
	public static String parseDate(String date, String orElse) {
		if (isValid(date)) {
			return date;
		}
		Log.warn("failed to parse date: [" + date + "]");
		return orElse;
	}

	/**
	 * Returns date in YYYY-MM-DD
	 */
	public static String format(int yyyy, int mm, int dd) {
		StringBuilder sb = new StringBuilder();
		sb.append(format(yyyy, 4)).append('-');
		sb.append(format(mm, 2)).append('-');
		sb.append(format(dd, 2));
		return sb.toString();
	}

	/**
	 * Returns date in YYYY-MM-DD
	 */
	public static String format(Calendar calendar) {
		return format(calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH) + 1,
			calendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Same parsing as parse, but it writes into the caller's calendar and also clears that
	 * calendar's time of day.
	 */
	public static void apply(String date, Calendar calendar) {
		if (!isValid(date)) {
			throw new IllegalArgumentException("not a valid date: " + date);
		}
		String[] parts = date.split("-");
		int dd = Integer.parseInt(parts[2]);
		int mm = Integer.parseInt(parts[1]);
		int yyyy = Integer.parseInt(parts[0]);
		calendar.clear();
		calendar.set(yyyy, mm - 1, dd);
	}

	/**
	 * Left-pads with zeros up to len but never truncates: 7 with len 2 gives "07", and 12345 with
	 * len 4 stays "12345".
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
