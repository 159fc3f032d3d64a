package com.quadatro.quickee.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for DateTime operations
 *
 *
 *
 */
public class DateTimeUtil {

	private static final Logger L = LoggerFactory.getLogger(DateTimeUtil.class);

	private static final long ONE_MINUTE_MILLIS = 60 * 1000; // 60 seconds

	private static final long ONE_HOUR_MILLIS = ONE_MINUTE_MILLIS * 60; // 60 minutes

	private static final long ONE_DAY_MILLIS = ONE_HOUR_MILLIS * 24; // 24 hours

	private static final long ONE_WEEK_MILLIS = ONE_DAY_MILLIS * 7; // 7 days

	private DateTimeUtil() {}

	/**
	 * **** DateTime utility methods **************************************************** ****************************** ****************************** ******************************
	 */

	// Returns the current {@code Date}
	public static Date currentDate() {
		return calendar().getTime();
	}

	/**
	 * Returns a Calendar instance set to the GMT+1 time-zone and locale
	 * (English)
	 * 
	 * @return the calendar instance
	 */
	public static Calendar calendar() {
		return Calendar.getInstance(TimeZone.getTimeZone("GMT+1:00"), Locale.ENGLISH);
	}

	/**
	 * Calculates the absolute distance between two {@code Date}s as a {@code long} type
	 * 
	 * @param start the start {@link Date}
	 * @param end   the end {@link Date}
	 * 
	 * @return the distance between the two {@code Date}s as a {@code long} type
	 */
	public static long absoluteDistance(Date start, Date end) {
		return Math.abs(start.getTime() - end.getTime());
	}

	/**
	 * Calculates the absolute distance between {@code date} and {@code now}
	 * 
	 * @param date the {@code Date} to compare time difference with {@code now} of this system
	 * 
	 * @return the distance between {@code date} and the current {@code Date}
	 */
	public static long absoluteDistanceFromNow(Date date) {
		return absoluteDistance(date, currentDate());
	}
	
	/**
	 * Calculate the difference between {@code date} and {@code now}
	 * 
	 * @param date the {@code Date} to compare time difference with {@code now}
	 * 
	 * @return the difference between {@code date} and the {@code now} as a {@code long} type
	 */
	public static long diffFromNow(Date date) {
		long future = date.getTime();
		long current = currentDate().getTime();
		return future - current;
	}

	/**
	 * Checks if {@code date} is in the past
	 * 
	 * @param date the date to check if it's in the past
	 * 
	 * @return {@code true} if {@code date} is before {@code now} {@code false} otherwise
	 */
	public static boolean isPast(Date date) {
		return currentDate().after(date);
	}

	// Convert hours to millis
	public static long hoursToMillis(int hours) {
		return hours * ONE_HOUR_MILLIS;
	}

	public static long minutesToMillis(int minutes) {
		return minutes * ONE_MINUTE_MILLIS;
	}

	// Adds milliseconds to {@code now} of the system and returns it as a {@code Date}
	public static Date addMillisToDate(long millis) {
		Calendar c = calendar();
		c.setTimeInMillis(c.getTimeInMillis() + millis);
		return c.getTime();
	}

	// Add {@code hours} to {@code date} and returns it as a new {@code Date}
	public static Date addHoursToDate(Date date, int hours) {
		return new Date(date.getTime() + (hours * ONE_HOUR_MILLIS));
	}

	// Create a Date for the specified {@code millis}
	public static Date dateFor(long millis) {
		Calendar c = calendar();
		c.setTimeInMillis(millis);
		return c.getTime();
	}

	// Gets the Date for the start of today
	public static Date todayStartDate() {
		return dayStartFor(currentDate());
	}

	// Gets the Date for the start of yesterday
	public static Date yesterdayStartDate() {
		return dayStartFor(new Date(currentDate().getTime() - ONE_DAY_MILLIS));
	}

	// Gets the Date for the start of this week (first day of week at midnight)
	public static Date thisWeekStartDate() {
		Calendar calendar = calendar();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(year, month, day, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
		return calendar.getTime();
	}

	// Gets the Date for the start of last week
	public static Date lastWeekStartDate() {
		Calendar calendar = calendar();
		calendar.add(Calendar.WEEK_OF_YEAR, -1);
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
		return dayStartFor(calendar.getTime());
	}

	// Gets the Date of the start of the day {@code date}
	public static Date dayStartFor(Date date) {
		Calendar calendar = calendar();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(year, month, day, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	// Gets the Date of the end of the day {@code date}
	public static Date dayEndFor(Date date) {
		Calendar calendar = calendar();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(year, month, day, 23, 59, 59);
		return calendar.getTime();
	}

	// Get the time 12 hours ago from now
	public static Date twelveHoursAgo() {
		Calendar calendar = calendar ();
		calendar.add(Calendar.HOUR, -12);
		return calendar.getTime();
	}

	// Gets a Date one month before the specified date
	public static Date oneMonthBefore(Date date) {
		Calendar calendar = calendar();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, -1);
		return calendar.getTime();
	}

	// Formats a specified date to the specified date-format
	public static String format(Date date, String format) {
		if(date == null) {
			L.debug("Null date. Could not format.");
			return "";
		}
		
		return new SimpleDateFormat(format).format(date);
	}

	// Parses the specified date string using a date-format
	public static Date parse(String date, String format) throws Exception {
		return new SimpleDateFormat(format).parse(date);
	}

}
