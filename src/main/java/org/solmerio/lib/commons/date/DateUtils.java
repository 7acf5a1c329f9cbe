package org.solmerio.lib.commons.date;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Static helper methods for dates and durations. */
public final class DateUtils {

	/** Format used for dates shown in the UI. */
	private static final String UI_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** No instances. */
	private DateUtils() {
		// utility class
	}

	/** Returns the current date and time. */
	public static Date getNow() {
		return new Date();
	}

	/** Returns the start (midnight, local time) of the current day. */
	public static Date getNowWithoutTime() {
		return truncateToBeginOfDay(getNow());
	}

	/** Returns the start (midnight, local time) of the day of the given date (null for null). */
	public static Date truncateToBeginOfDay(Date date) {
		if (date == null) {
			return null;
		}
		// Uses the JVM's default time zone, so midnight depends on where the code runs.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// HOUR_OF_DAY, not HOUR, so afternoon times also go to 0 instead of noon.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/** Returns the milliseconds of the given number of days. */
	public static long daysToMilliseconds(int days) {
		return TimeUnit.DAYS.toMillis(days);
	}

	/** Returns the milliseconds of the given number of hours. */
	public static long hoursToMilliseconds(int hours) {
		return TimeUnit.HOURS.toMillis(hours);
	}

	/** Returns the milliseconds of the given number of minutes. */
	public static long minutesToMilliseconds(int minutes) {
		return TimeUnit.MINUTES.toMillis(minutes);
	}

	/** Formats the timestamp (in milliseconds) for display in the UI. */
	public static String getUiFormattedDateString(long timestamp) {
		// SimpleDateFormat is not thread-safe, so each call creates its own.
		return new SimpleDateFormat(UI_DATE_FORMAT).format(new Date(timestamp));
	}

	/** Returns the time between both dates in the given unit (truncated, negative if end is before start). */
	public static long diff(Date start, Date end, TimeUnit unit) {
		// convert truncates toward zero: 36 hours gives 1 day, -36 hours gives -1.
		return unit.convert(end.getTime() - start.getTime(), TimeUnit.MILLISECONDS);
	}

	/** Returns the number of whole days from start to end. */
	public static long diffDays(Date start, Date end) {
		// Counts 24-hour periods, not calendar days; a day shortened by a daylight-saving change
		// counts as 0.
		return diff(start, end, TimeUnit.DAYS);
	}

	/** Returns the date moved by the given number of calendar days. */
	public static Date addDaysToDate(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar days keep the local time of day across daylight-saving changes and roll over
		// months and years.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	/** Returns the date moved back by the given number of calendar days. */
	public static Date subtractDaysFromDate(Date date, int days) {
		return addDaysToDate(date, -days);
	}

	/** Returns the milliseconds of the date, or <code>null</code> for a <code>null</code> date. */
	public static Long getTimeOfDate(Date date) {
		if (date == null) {
			return null;
		}
		return date.getTime();
	}

	/**
	 * Returns the dates from start (inclusive) in steps of the given number of
	 * days up to end (exclusive). If the end is to be included, the end date is
	 * added as well, so adjacent time spans share no point unless the last one
	 * includes its end.
	 */
	public static List<Date> getDatePointsInTimespan(Date start, Date end, int daysBetweenPoints, boolean includeEnd) {
		List<Date> result = new ArrayList<>();
		// The step must be positive for the loop to end; if start is not before end, no points are
		// produced.
		for (Date date = start; date.before(end); date = addDaysToDate(date, daysBetweenPoints)) {
			result.add(date);
		}
		if (includeEnd) {
			// From day 0 with step 3 and end day 6, the loop yields days 0 and 3, and day 6 is
			// added only here.
			result.add(end);
		}
		return result;
	}
}
