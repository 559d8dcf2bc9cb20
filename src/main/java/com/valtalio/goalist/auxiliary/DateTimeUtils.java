package com.valtalio.goalist.auxiliary;

import android.content.Context;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.dialogs.CalendarGrid;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DateTimeUtils {

	/**
	 * Format a datetime: relative day (with short weekday) followed by hours
	 * and minutes.
	 */
	public static String formatDateTime(Context context, Calendar calendar) {
		String day = formatDateTimeShort(context, calendar.getTimeInMillis());
		// The day part uses a short weekday and drops the current year; the time part is hours and
		// minutes in the app's time mode.
		return formatDateStringWithFlags(context, day, true, true, false) + " "
				+ buildDateString(context, calendar, null, null, false, false, false, true, true,
						false, false);
	}

	/**
	 * Format an elapsed time in milliseconds as dd:HH:mm:ss
	 */
	public static String formatElapsed(long millis) {
		int days;
		if (millis >= 86400000L) {
			days = (int) (millis / 86400000L);
			millis -= days * 86400000L;
		} else {
			days = 0;
		} // END if

		// Days are padded to at least two digits, e.g. 3 gives "03:"; 100 or more print all
		// digits.
		String dateString = (days < 10 ? "0" : "") + days + ":";

		Calendar calendar = AppUtils.getBaseCalendar();
		calendar.add(Calendar.MILLISECOND, (int) millis);

		return dateString + formatClock(calendar);
	} // END formatElapsed

	/**
	 * Relative day string for a datetime in milliseconds
	 */
	public static String formatRelativeDateMillis(Context context, long millis, Boolean showWd,
			Boolean shortWd, Boolean showYear) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return formatRelativeDate(context, calendar, showWd, shortWd, showYear);
	}

	/**
	 * Format a date with nearby days: yesterday, today, tomorrow, or
	 * weekday and date.
	 */
	public static String formatDateString(Context context, String day) {
		/*
		 * Validate
		 */
		if (AppUtils.isBlank(day)) {
			AppUtils.logWithTag("e", "date is empty");

			return "";
		} // END if

		return formatRelativeDate(context, parseDate(day), null, null, null);
	}

	/**
	 * Format a date with nearby days: yesterday, today, tomorrow, or
	 * day of week, day and month, if needed also year.
	 */
	public static String formatDateStringWithFlags(Context context, String day, Boolean showWd, Boolean shortWd, Boolean showYear) {
		/*
		 * Validate
		 */
		if (AppUtils.isBlank(day)) {
			AppUtils.logWithTag("e", "date is empty");

			return "";
		} // END if

		return formatRelativeDate(context, parseDate(day), showWd, shortWd, showYear);
	}

	/**
	 * Relative day string for a calendar
	 */
	public static String formatRelativeDate(Context context, Calendar date, Boolean showWd, Boolean shortWd, Boolean showYear) {
		if (date == null) {
			AppUtils.logWithTag("e", "cal is null");
			return "";
		} // END if

		if (showWd == null) {
			showWd = true;
		} // END if

		if (showYear == null) {
			showYear = false;
		} // END if

		/*
		 * Today, tomorrow or yesterday?
		 */
		String dateString = formatIsoDate(context, date);

		// Relative labels win over every flag; the keys must use the same yyyy-MM-dd pattern as
		// formatIsoDate for equals to match.
		if (dateString.equals(Ops.getTodayKey(context))) {
			return context.getString(R.string.today);
		}

		if (dateString.equals(Ops.getTomorrowKey(context))) {
			return context.getString(R.string.tomorrow);
		}

		if (dateString.equals(Ops.getYesterdayKey(context))) {
			return context.getString(R.string.yesterday);
		}

		/*
		 * Other years always show the year
		 */
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);

		// Checked after the relative labels, so yesterday across a new year still reads as
		// yesterday.
		if (date.get(Calendar.YEAR) != currentYear) {
			showYear = true;
		} // END if

		Date _date = date.getTime();

		DateFormat dateFormat =
				DateFormat.getDateInstance(DateFormat.MEDIUM,
						AppUtils.getLocale(context));
		dateString = dateFormat.format(_date);

		/*
		 * Drop the last word (the year) and a trailing comma
		 */
		if (!showYear) {
			// In a pattern of month, day, comma, year, the last token is the year and is dropped;
			// the comma left on the day is stripped by the regex. A single-token result is kept
			// whole.
			String[] dateParts = dateString.split(" ");
			if (dateParts.length > 1) {
				dateString = "";
				for (int i = 0; i < dateParts.length - 1; i++) {
					dateString = dateString + " " + dateParts[i];
				} // END for
			} // END if
			dateString = dateString.replaceAll("\\s*,$", "");
		} // END if

		// Needed because the rebuild loop prefixes every token with a space.
		dateString = dateString.trim();

		/*
		 * Day name
		 */
		if (showWd) {
			// The short weekday is the default only when a weekday is shown.
			if (shortWd == null) {
				shortWd = true;
			} // END if

			String dayName = getDayName(context, date, shortWd ? "short" : "long");

			if (!AppUtils.isBlank(dayName)) {
				return dayName + ", " + dateString;
			} // END if
		} // END if

		return dateString;
	} // END formatRelativeDate()

	/**
	 * Format a day string (yyyy-MM-dd) in the long date style
	 */
	public static String formatDateShort(String day) {
		Calendar cal = parseDate(day);
		Date date = cal.getTime();

		// Uses the device default locale, not the app locale used by formatRelativeDate.
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

		return dateFormat.format(date);
	} // END formatDateShort

	public static int getCurrentHour() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	public static int getCurrentDayOfWeek() {
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Break down a duration into days, hours, minutes and seconds
	 */
	public static int[] splitDuration(long duration) {
		// The sign is dropped and leftover millis below a second are discarded, e.g. 90,061,000 ms
		// gives 1 day, 1 hour, 1 minute and 1 second.
		duration = Math.abs(duration);

		int days = (int) (duration / 86400000L);
		if (days > 0) {
			duration -= days * 86400000L;
		} // END if

		int hours = (int) (duration / 3600000L);
		if (hours > 0) {
			duration -= hours * 3600000L;
		} // END if

		int minutes = (int) (duration / 60000L);
		if (minutes > 0) {
			duration -= minutes * 60000L;
		} // END if

		int seconds = (int) (duration / 1000L);

		return (new int[] { days, hours, minutes, seconds });
	} // END splitDuration

	/**
	 * Get a part ("year", "month" (0-based), "day" or "dayOfWeek") of a day
	 * string
	 */
	public static int getDatePart(String key, String date) {
		int[] dateParts = parseDateParts(date);
		if (dateParts != null) {
			if (key.equals("year")) {
				return dateParts[0];
			} else if (key.equals("month")) {
				// Day strings hold 1-based months; Calendar.MONTH is 0-based.
				return dateParts[1] - 1;
			} else if (key.equals("day")) {
				return dateParts[2];
			} else if (key.equals("dayOfWeek")) {
				Calendar cal = Calendar.getInstance();
				// Only the date is set; the current time of day is left in place, which does not
				// change the weekday.
				cal.set(dateParts[0], dateParts[1] - 1, dateParts[2]);
				return cal.get(Calendar.DAY_OF_WEEK);
			} // END if
		} // END if
		// Unknown keys and unparseable dates both return 0.
		return 0;
	} // END getDatePart()

	/**
	 * Format day string with offset (ie. delta +1 will return tomorrow's day string)
	 */
	public static String formatDateOffset(Context context, String day, int delta) {
		// Zero returns the input unchanged, even if it is not in yyyy-MM-dd form.
		if (delta == 0) {
			return day;
		} // END if

		Calendar c = Calendar.getInstance();

		// day must match yyyy-MM-dd, since parseDateParts returns null otherwise.
		int[] dateParts = parseDateParts(day);

		c.set(dateParts[0], dateParts[1] - 1, dateParts[2], 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);

		// Rolls over months and years, e.g. the last day of a month plus one gives the first of
		// the next.
		c.add(Calendar.DATE, delta);

		return buildDateString(context, c, null, null, true, true, true, false, false, false, false);
	} // END formatDateOffset()

	public static String getWeekdayName(int day, boolean shortName) {
		// day is a Calendar.DAY_OF_WEEK value, 1 for Sunday to 7 for Saturday; index 0 of the
		// symbol arrays is an empty string.
		if (day < 0 || day > 7) {
			return "";
		} // END if

		DateFormatSymbols date = DateFormatSymbols.getInstance();

		String[] weekDays;
		if (!shortName) {
			weekDays = date.getWeekdays();
		} else {
			weekDays = date.getShortWeekdays();
		} // END if
		return weekDays[day];
	}

	public static int getDayOfWeek(Calendar cal) {
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	public static int getHourOfDay(Calendar cal) {
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Calendar for a day id: today and tomorrow come from the day settings,
	 * other days from the database.
	 */
	public static Calendar getCalendarForIndex(Context context, int index,
			GoalistDatabase db) {
		if (index == Ops.getTodayId(context)) {
			return Ops.getDayCalendar(context);
		} // END if
		if (index == Ops.getTomorrowId(context)) {
			return Ops.getDayEndCalendar(context);
		} // END if

		Calendar calendar = Calendar.getInstance();

		String restDay = db.getDayById(index);
		// Ids unknown to the database give null.
		if (restDay == null) {
			return null;
		} // END if

		int[] dateParts = parseDateParts(restDay);

		calendar.set(dateParts[0], dateParts[1] - 1, dateParts[2], 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}

	public static String nextDayString(Calendar cal) {
		if (cal == null) {
			AppUtils.logWithTag("e", "Calendar is null");
			return null;
		}
		// Advances the caller's calendar in place; it stays one day later after the call.
		cal.add(Calendar.DAY_OF_MONTH, 1);

		return (String) android.text.format.DateFormat.format("yyyy-MM-dd", cal.getTime());
	}

	/**
	 * Return the current formatted datetime string.
	 */
	public static String formatCurrentDateTime(Context context) {
		return formatDateAndTime(context, Calendar.getInstance());
	}

	public static String previousDayString(Calendar cal) {
		// Moves the caller's calendar back one day in place.
		cal.add(Calendar.DAY_OF_MONTH, -1);

		return (String) android.text.format.DateFormat.format("yyyy-MM-dd", cal.getTime());
	}

	public static Calendar parseDate(String date) {
		// Midnight of the day in the default time zone. An unparseable string makes every part 0
		// instead of throwing.
		Calendar calendar = Calendar.getInstance();
		calendar.set(getDatePart("year", date), getDatePart("month", date),
				getDatePart("day", date), 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}

	public static long parseDateMillis(String date) {
		return parseDate(date).getTimeInMillis();
	}

	public static String getTodayKey(Context context) {
		return Ops.getTodayKey(context);
	}

	public static int getWeekDayAt(Context context, int i) {
		return getWeekDayOrder(context)[i];
	}

	public static int[] getWeekDayOrder(Context context) {
		// Calendar day constants in display column order.
		if (CalendarGrid.isSundayFirst(context)) {
			return (new int[] { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
					Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
					Calendar.SATURDAY });
		} else {
			return (new int[] { Calendar.MONDAY, Calendar.TUESDAY,
					Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
					Calendar.SATURDAY, Calendar.SUNDAY });
		} // END if
	}

	public static int getWeekDayIndex(Context context, int wd) {
		int[] order = getWeekDayOrder(context);

		for (int i = 0; i < order.length; i++) {
			if (wd == order[i]) {
				return i;
			} // END if
		} // END for

		// -1 when wd is not a Calendar day-of-week constant.
		return -1;
	}

	public static String getDayName(Context context, Calendar calendar, String type) {
		// Any type other than "long" gives the short name; 2 and 1 are the values of Calendar.LONG
		// and Calendar.SHORT. type must not be null.
		if (type.equals("long")) {
			type = "2";
		} else {
			type = "1";
		} // END if

		return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Integer.valueOf(type),
				AppUtils.getLocale(context));
	}

	/**
	 * Today's date in the app's date pattern and locale
	 */
	public static String formatDateNow(Context context) {
		return formatWithPattern(context, Calendar.getInstance(), AppUtils.loadDateFormat(context));
	}

	/**
	 * Suffix of an archived status: the moment of archiving down to the millisecond, so rows
	 * archived under the same name stay distinct.
	 */
	public static String getArchivedClause(Context context) {
		return formatDateTimeMillis(context, System.currentTimeMillis());
	}

	public static String formatMinutes(Context context, int minutes) {
		return formatMinutesCompact(context, minutes, true);
	}

	/**
	 * Check if we are after a day's offset
	 */
	public static boolean isPastOffset(Context context, int min) {
		// min * 60000L is long arithmetic, so large minute counts do not overflow int. The exact
		// offset moment counts as neither past nor before.
		long offsetDate = Ops.getDayStart(context) + min * 60000L;

		return System.currentTimeMillis() > offsetDate;
	} // END isPastOffset()

	public static String formatMinutesCompact(Context context, int minutes, boolean abbr) {
		// Shows only hours and minutes; days fold into hours, e.g. 1500 minutes gives 25 hours.
		return buildDuration(context, minutes * 60000L, false, false, false, false, false, true, true, false, abbr, false, null, false);
	}

	/**
	 * Check if a datetime is before a day's offset
	 */
	public static boolean isBeforeOffset(Context context, int min) {
		long offsetDate = Ops.getDayStart(context) + min * 60000L;

		return System.currentTimeMillis() < offsetDate;
	} // END isBeforeOffset()

	public static String formatMinutesWithUnit(Context context, int minutes, boolean abbr, String separator) {
		return buildDuration(context, minutes * 60000L, false, false, false, false, false, true, true, false, abbr, false, separator, false);
	}

	/**
	 * Latest non-blank day string of the given ones
	 */
	public static String getLatestDate(String... dates) {
		String latest = null;
		if (dates == null) {
			return null;
		} // END if
		for (String date : dates) {
			// Blank entries are skipped; on ties the earlier argument is kept since isDateAfter is
			// strict. Null or all-blank input gives null.
			if (!AppUtils.isBlank(date) && (latest == null || isDateAfter(date, latest))) {
				latest = date;
			} // END if
		} // END for
		return latest;
	}

	public static String formatSeconds(Context context, int seconds, boolean abbr, String separator) {
		// Adds seconds to hours and minutes, e.g. 3725 seconds gives 1 hour, 2 minutes, 5 seconds.
		return buildDuration(context, seconds * 1000L, false, false, false, false, false, true, true, true, abbr, false, separator, false);
	}

	/**
	 * Set year, month and day of a calendar from a day string
	 */
	public static void setCalendarDate(Calendar calendar, String day) {
		int[] dateParts = parseDateParts(day);
		calendar.set(Calendar.YEAR, dateParts[0]);
		calendar.set(Calendar.MONTH, dateParts[1] - 1);
		calendar.set(Calendar.DAY_OF_MONTH, dateParts[2]);
	}

	/**
	 * Split minutes into hours and minutes
	 */
	public static int[] splitMinutes(int min) {
		// Integer division truncates toward zero, e.g. 135 gives 2 and 15, and -90 gives -1 and
		// -30.
		int hh = min / 60;
		int mm = min - (hh * 60);

		return (new int[] { hh, mm });
	} // END splitMinutes()

	/**
	 * Format a day string with the app's date pattern and locale
	 */
	public static String formatDayLocalized(Context context, String day) {
		String error;
		// Returns null for a null context or a blank day, after logging.
		if (context == null) {
			error = "Context is null";
		} else {
			if (!AppUtils.isBlank(day)) {
				Date date = parseDate(day).getTime();
				return new SimpleDateFormat(AppUtils.loadDateFormat(context),
						AppUtils.getLocale(context)).format(date);
			} // END if
			error = "Day is empty: " + day;
		} // END if
		AppUtils.logWithTag("e", error);
		return null;
	}

	/**
	 * Format ISO date (yyyy-MM-dd) from Calendar.
	 */
	public static String formatIsoDate(Context context, Calendar calendar) {
		return formatWithPattern(context, calendar, "yyyy-MM-dd");
	} // END formatIsoDate()

	/**
	 * Builds a duration string (days, hours, minutes) from the absolute
	 * value of a duration in millis
	 */
	public static String formatAbsDuration(Context context, Calendar calendar, long duration, boolean showShort, boolean normalize, boolean ceil, String language) {
		return buildDurationWithLanguage(context, Math.abs(duration), false, false, false,
				true, false, true, true, false, showShort,
				normalize, null, ceil, language);
	} // END formatAbsDuration()

	/**
	 * Check if dateA is after dateB
	 */
	public static boolean isDateAfter(String dateA, String dateB) {
		try {
			// Locale.US keeps the fixed stored pattern parsing ASCII digits.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

			Date date1 = sdf.parse(dateA);
			Date date2 = sdf.parse(dateB);

			// Strict: equal dates are not after each other. Parse failures are logged and give
			// false.
			if (date1.after(date2)) {
				AppUtils.log(dateA + " is after " + dateB);
				return true;
			} // END if
		} // END try
		catch (Exception e) {
			AppUtils.logError("e", "Error", e);
			return false;
		}
		AppUtils.log(dateA + " is NOT after " + dateB);
		return false;
	}

	/**
	 * Return today's day of month
	 */
	public static int getTodayDay(Context context) {
		return getDatePart("day", Ops.getTodayKey(context));
	} // END getTodayDay()

	public static int daysBetween(String day1, String day2) {
		Calendar sDate = parseDate(day1);
		Calendar eDate = parseDate(day2);
		// Both days are midnight in the default zone; the result is positive when day2 is later,
		// e.g. the 1st to the 4th gives 3.
		return (int) ((eDate.getTimeInMillis() - sDate.getTimeInMillis()) / ((long) 1000 * 60 * 60 * 24));
	}

	/**
	 * Time left or late string for a duration, empty below one minute
	 */
	public static String formatTimeRemaining(Context context, Calendar _calendar, long timeSensitivity, boolean shortString) {
		// Under a minute either side gives an empty string, so the late branch only sees -60,000
		// ms or less.
		if (Math.abs(timeSensitivity) < 60000L) {
			return "";
		} // END if

		int strId = R.string.hm_left;
		boolean future = true;

		if (timeSensitivity <= 0) {
			strId = R.string.hm_late;
			future = false;
		} // END if

		// Only time left is rounded up to whole minutes; lateness is not.
		String string = formatAbsDuration(context, _calendar, timeSensitivity, shortString, false, future, null);

		if (AppUtils.isBlank(string)) {
			return "";
		} // END if

		return String.format(context.getString(strId), string);
	}

	/**
	 * Format the date part (yyyy-MM-dd) of a datetime in milliseconds.
	 */
	public static String formatDateTimeShort(Context context, long currentDateTime) {
		Calendar _calendar = Calendar.getInstance();
		_calendar.setTimeInMillis(currentDateTime);

		return buildDateString(context, _calendar, null, null, true, true, true, false, false,
				false, false);
	}

	/**
	 * Parse a day string (yyyy-MM-dd) into year, month and day
	 */
	public static int[] parseDateParts(String date) {
		if (AppUtils.isBlank(date)) {
			AppUtils.logWithTag("e", "String empty: " + date);

			return null;
		}

		int[] parts = null;

		// Each group takes any number of digits, so unpadded months and days and surrounding
		// whitespace are accepted, with no range check. Digit runs beyond int range make
		// Integer.valueOf throw NumberFormatException.
		String regex = "^\\s*(\\d+)\\-(\\d+)\\-(\\d+)\\s*$";

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(date);

		// No match gives null, as does a blank string.
		if (!matcher.find()) {
			return parts;
		}

		parts = new int[3];

		parts[0] = Integer.valueOf(matcher.group(1));
		parts[1] = Integer.valueOf(matcher.group(2));
		parts[2] = Integer.valueOf(matcher.group(3));

		return parts;
	}

	/**
	 * Format a datetime in milliseconds with date, hours and minutes.
	 */
	public static String formatDateTimeSeconds(Context context, long currentDateTime) {
		Calendar _calendar = Calendar.getInstance();
		_calendar.setTimeInMillis(currentDateTime);

		return buildDateString(context, _calendar, null, null, true, true, true, true, true,
				false, false);
	}

	/**
	 * Format a datetime in milliseconds with date, time, seconds and millis.
	 */
	public static String formatDateTimeMillis(Context context, long currentDateTime) {
		Calendar _calendar = Calendar.getInstance();
		_calendar.setTimeInMillis(currentDateTime);

		return buildDateString(context, _calendar, null, null, true, true, true, true, true,
				true, true);
	}

	/**
	 * Format hours and minutes of a datetime in milliseconds.
	 */
	public static String formatTimeOnly(Context context, long currentDateTime) {
		Calendar _calendar = Calendar.getInstance();
		_calendar.setTimeInMillis(currentDateTime);

		return formatDateTimeMinutes(context, _calendar);
	} // END formatTimeOnly()

	public static String formatTimeWithBase(Context context, long currentDateTime,
			Calendar calendarParent) {
		Calendar _calendar;
		if (calendarParent != null) {
			// Cloned so the parent's time zone applies without changing the parent.
			_calendar = (Calendar) calendarParent.clone();
		} else {
			_calendar = Calendar.getInstance();
		} // END if
		_calendar.setTimeInMillis(currentDateTime);

		return formatDateTimeMinutes(context, _calendar);
	}

	/**
	 * Format hours and minutes of a calendar.
	 */
	public static String formatDateTimeMinutes(Context context, Calendar calendar) {
		return buildDateString(context, calendar, null, null, false, false, false, true, true,
				false, false);
	}

	/**
	 * Format the time of a calendar as HH:mm:ss
	 */
	public static String formatClock(Calendar calendar) {
		// 24-hour clock with each field zero-padded, e.g. 9:05:03 gives "09:05:03".
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		String clock = (hour >= 10 ? "" : "0") + hour + ":";

		int minute = calendar.get(Calendar.MINUTE);
		clock = clock + (minute >= 10 ? "" : "0") + minute + ":";

		int second = calendar.get(Calendar.SECOND);
		return second >= 10 ? clock + second : clock + "0" + second;
	}

	/**
	 * Format a calendar with date, hours and minutes.
	 */
	public static String formatDateAndTime(Context context, Calendar calendar) {
		return buildDateString(context, calendar, null, null, true, true, true, true, true,
				false, false);
	}

	/**
	 * Format date string according to given pattern and the app's locale
	 */
	public static String formatWithPattern(Context context, Calendar calendar,
			String pattern) {
		Date _date = calendar.getTime();

		SimpleDateFormat formatter = new SimpleDateFormat(pattern, AppUtils.getLocale(context));
		return formatter.format(_date);
	} // END formatWithPattern()

	/**
	 * Format date string according to given pattern and locale
	 */
	public static String formatWithLocale(Calendar calendar, String pattern,
			Locale locale) {
		Date _date = calendar.getTime();

		SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);
		return formatter.format(_date);
	} // END formatWithLocale()

	/**
	 * Build a date string for a datetime in milliseconds.
	 */
	public static String formatMillisCustom(Context context, long millis,
			String dateSeparator, String timeSeparator, boolean showYear,
			boolean showMonth, boolean showDay, boolean showHour,
			boolean showMinute, boolean showSecond, boolean showMillis) {

		Calendar _calendar = Calendar.getInstance();
		_calendar.setTimeInMillis(millis);

		return buildDateString(context, _calendar, dateSeparator, timeSeparator, showYear,
				showMonth, showDay, showHour, showMinute, showSecond, showMillis);
	}

	/**
	 * Build a date string from the selected parts of a calendar, using the
	 * app's time format for hours.
	 */
	public static String buildDateString(Context context, Calendar calendar,
			String dateSep, String timeSep,
			boolean showYear, boolean showMonth, boolean showDay,
			boolean showHour, boolean showMinute, boolean showSecond,
			boolean showMillis) {

		/*
		 * If millis is shown, then we show seconds too
		 */
		if (showMillis) {
			showSecond = true;
		} // END if

		// The mode comes from AppUtils.getNagCount only when hours are shown and a context exists;
		// 1 means a 24-hour clock.
		int timeMode = 1; // 24 hours
		if (showHour && context != null) {
			timeMode = AppUtils.getNagCount(context);
		}
		if (dateSep == null) {
			dateSep = "-";
		}
		if (timeSep == null) {
			timeSep = ":";
		}
		StringBuilder sb = new StringBuilder();

		// Year
		if (showYear) {
			int year = calendar.get(Calendar.YEAR);
			sb.append(year + dateSep);
		} // END if

		// Month
		if (showMonth) {
			int month = calendar.get(Calendar.MONTH);
			month++;
			if (month < 10) {
				sb.append("0" + month);
			} else {
				sb.append(month);
			} // END if
			sb.append(dateSep);
		} // END if

		// Day
		if (showDay) {
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			if (day < 10) {
				sb.append("0" + day);
			} else {
				sb.append(day);
			} // END if
		} // END if

		// Space between date and time
		if ((showYear || showMonth || showDay) && (showHour || showMinute)) {
			sb.append(" ");
		} // END if

		// Hour
		if (showHour) {
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			// 12 hour modes
			if (timeMode == 2 || timeMode == 4 || timeMode == 6 || timeMode == 5
					|| timeMode == 7 || timeMode == 3) {
				if (hour == 0) {
					hour = 12;
				} // END if
				if (hour > 12) {
					hour = hour - 12;
				} // END if
			} // END if
			// Modes 3, 5 and 7 leave single-digit hours unpadded, e.g. 14:05 is "2:05" there and
			// "02:05" in mode 2.
			if (hour < 10 && (timeMode != 3 && timeMode != 5 && timeMode != 7)) {
				sb.append("0" + hour);
			} else {
				sb.append(hour);
			} // END if
			if (showMinute) {
				sb.append(timeSep);
			} // END if
		} // END if

		// Minute
		if (showMinute) {
			int minute = calendar.get(Calendar.MINUTE);

			if (minute < 10) {
				sb.append("0" + minute);
			} else {
				sb.append(minute);
			} // END if

			if (showSecond) {
				sb.append(timeSep);
			} // END if
		} // END if

		// Second
		if (showSecond) {
			int second = calendar.get(Calendar.SECOND);

			if (second < 10) {
				sb.append("0" + second);
			} else {
				sb.append(second);
			} // END if

			if (showMillis) {
				sb.append(".");
			} // END if
		} // END if

		// Millis
		if (showMillis) {
			int milli = calendar.get(Calendar.MILLISECOND);

			// Pads to three digits, e.g. 7 becomes "007" and 45 becomes "045".
			if (milli < 10) {
				sb.append("00" + milli);
			} else if (milli >= 100) {
				sb.append(milli);
			} else {
				sb.append("0" + milli);
			}
		} // END if

		// AM/PM
		if (showHour && (timeMode == 4 || timeMode == 5)) {
			if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
				sb.append("am");
			} else {
				sb.append("pm");
			} // END if
		} else if (showHour && (timeMode == 6 || timeMode == 7)) {
			if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
				sb.append("AM");
			} else {
				sb.append("PM");
			} // END if
		}

		return sb.toString();
	}

	public static String buildDuration(Context context, long millis,
			boolean showYears, boolean showMonths, boolean showWeeks,
			boolean showDays, boolean showZeroDays, boolean showHours, boolean showMinutes,
			boolean showSeconds, boolean shortString,
			boolean normalize, String separator, boolean ceil) {
		return buildDurationWithLanguage(context, millis, showYears, showMonths,
				showWeeks, showDays, showZeroDays, showHours, showMinutes,
				showSeconds, shortString, normalize, separator, ceil, null);
	}

	public static String formatDurationFlags(Context context, long millis,
			boolean showYears, boolean showMonths, boolean showWeeks,
			boolean showDays, boolean showZeroDays, boolean showHours, boolean showMinutes,
			boolean showSeconds, boolean shortString,
			boolean normalize, String separator, boolean ceil) {
		return buildDuration(context, millis, showYears, showMonths, showWeeks, showDays,
				showZeroDays, showHours, showMinutes, showSeconds, shortString, normalize,
				separator, ceil);
	}

	public static String buildDuration(Context context, long millis,
			boolean showYears, boolean showMonths, boolean showWeeks,
			boolean showDays, boolean showZeroDays, boolean showHours, boolean showMinutes,
			boolean showSeconds, boolean shortString,
			boolean normalize, String separator, boolean ceil, String language) {
		return buildDurationWithLanguage(context, millis, showYears, showMonths, showWeeks,
				showDays, showZeroDays, showHours, showMinutes, showSeconds, shortString,
				normalize, separator, ceil, language);
	}

	/**
	 * Build a duration string (days, hours, minutes, seconds), optionally
	 * normalized to the significant units, rounded up to whole minutes and
	 * in the given language.
	 */
	public static String buildDurationWithLanguage(Context context, long millis,
			boolean showYears, boolean showMonths, boolean showWeeks,
			boolean showDays, boolean showZeroDays, boolean showHours, boolean showMinutes,
			boolean showSeconds, boolean shortString,
			boolean normalize, String separator, boolean ceil,
			String language) {

		if (separator == null) {
			separator = " ";
		}

		int[] parts = splitDuration(millis);

		int days = parts[0];
		int hours = parts[1];
		int minutes = parts[2];
		int seconds = parts[3];

		/*
		 * Normalize - hide the less significant units
		 */
		if (normalize) {
			// With days present, minutes are always dropped and hours kept only for 10 to 23 hours
			// on one or two days, e.g. 1d 12h stays but 3d 12h becomes 3d. Without days, minutes
			// drop when they are small for the hour count, e.g. 2h 15m gives 2h and 5h 25m gives
			// 5h, while 5h 35m keeps its minutes.
			if (days > 0) {
				if (hours < 10 || days > 2) {
					showHours = false;
				} // END if
				showMinutes = false;
			} else if (hours > 0 && (hours <= 3 && minutes < 20 || hours <= 11 && minutes < 30
					|| hours > 11 && minutes < 40 || minutes < 10)) {
				showMinutes = false;
			} // END if

			// Forty or more remaining minutes round up to the next hour, e.g. 5h 45m becomes 6h.
			if (showMinutes && minutes >= 40) {
				hours++;
				showMinutes = false;
			} // END if

			// Only reachable when 23 hours with 40 or more minutes round up, which then shows as
			// one day.
			if (hours == 24) {
				days++;
				showHours = false;
				showMinutes = false;
			} // END if
		} // END if

		/*
		 * Days not shown: move them into hours or minutes
		 */
		if (!showDays && days > 0 && (showHours || !showMinutes)) {
			hours += days * 24;
		} else if (!showDays && days > 0 && !showHours && showMinutes) {
			minutes += days * 24 * 60;
		} // END if

		/*
		 * Round minutes up
		 */
		String minuteText = "" + minutes;
		// From 30 seconds on, the minute rounds up; at 59 minutes it carries into the hour only
		// when hours are shown and below 23, otherwise it stays at 59.
		if (ceil && !showSeconds && showMinutes) {
			if (seconds > 29) {
				if (minutes < 59) {
					minutes++;
				} else if (showHours && hours < 23) {
					hours++;
					minutes = 0;
				} // END if
				minuteText = "" + minutes;
			} else if (seconds > 0 && minutes == 0) {
				minuteText = "<1";
			} // END if
		} // END if

		String dayString;
		String hourString;
		String minString;
		String secString;
		if (!AppUtils.isBlank(language) && Main.useAppLanguage) {
			if (shortString) {
				String yearString = AppUtils.toStringDefault(0)
						+ AppUtils.getLocalizedResources(context, language).getString(R.string.year_abbr);
				String monthString = AppUtils.toStringDefault(0)
						+ AppUtils.getLocalizedResources(context, language).getString(R.string.month_abbr);
				String weekString = AppUtils.toStringDefault(0)
						+ AppUtils.getLocalizedResources(context, language).getString(R.string.week_abbr);
				dayString = AppUtils.toStringDefault(days)
						+ AppUtils.getLocalizedResources(context, language).getString(R.string.day_abbr);
				hourString = hours + AppUtils.getLocalizedResources(context, language).getString(R.string.hour_abbr);
				minString = minuteText + AppUtils.getLocalizedResources(context, language).getString(R.string.minute_abbr);
				secString = seconds + AppUtils.getLocalizedResources(context, language).getString(R.string.second_abbr);
			} else {
				AppUtils.getLocalizedResources(context, language)
						.getQuantityString(R.plurals.years, 0, AppUtils.toStringDefault(Integer.valueOf(0)));
				AppUtils.getLocalizedResources(context, language)
						.getQuantityString(R.plurals.months, 0, AppUtils.toStringDefault(Integer.valueOf(0)));
				AppUtils.getLocalizedResources(context, language)
						.getQuantityString(R.plurals.weeks, 0, AppUtils.toStringDefault(Integer.valueOf(0)));
				dayString = AppUtils.getLocalizedResources(context, language)
						.getQuantityString(R.plurals.days, days, AppUtils.toStringDefault(Integer.valueOf(days)));
				hourString = AppUtils.getLocalizedResources(context, language)
						.getQuantityString(R.plurals.hours, hours, hours);
				minString = AppUtils.getLocalizedResources(context, language)
						.getQuantityString(R.plurals.minutes, minutes, minutes);
				secString = AppUtils.getLocalizedResources(context, language)
						.getQuantityString(R.plurals.seconds, seconds, seconds);
			} // END if
		} else if (shortString) {
			String yearString = AppUtils.toStringDefault(0) + context.getString(R.string.year_abbr);
			String monthString = AppUtils.toStringDefault(0) + context.getString(R.string.month_abbr);
			String weekString = AppUtils.toStringDefault(0) + context.getString(R.string.week_abbr);
			dayString = AppUtils.toStringDefault(days) + context.getString(R.string.day_abbr);
			hourString = hours + context.getString(R.string.hour_abbr);
			minString = minuteText + context.getString(R.string.minute_abbr);
			secString = seconds + context.getString(R.string.second_abbr);
		} else {
			context.getResources()
					.getQuantityString(R.plurals.years, 0, AppUtils.toStringDefault(Integer.valueOf(0)));
			context.getResources()
					.getQuantityString(R.plurals.months, 0, AppUtils.toStringDefault(Integer.valueOf(0)));
			context.getResources()
					.getQuantityString(R.plurals.weeks, 0, AppUtils.toStringDefault(Integer.valueOf(0)));
			dayString = context.getResources()
					.getQuantityString(R.plurals.days, days, AppUtils.toStringDefault(Integer.valueOf(days)));
			hourString = context.getResources().getQuantityString(R.plurals.hours, hours, hours);
			minString = context.getResources().getQuantityString(R.plurals.minutes, minutes, minutes);
			secString = context.getResources().getQuantityString(R.plurals.seconds, seconds, seconds);
		} // END if

		StringBuilder sb = new StringBuilder();
		if (showDays && (days > 0 || showZeroDays)) {
			sb.append(dayString + separator);
		} // END if
		if (showHours && hours > 0) {
			sb.append(hourString + separator);
		} // END if
		if (showMinutes && minutes > 0) {
			sb.append(minString + separator);
		} // END if
		// Seconds are also written when nothing else was, so a display that includes seconds never
		// comes out empty.
		if (showSeconds && (seconds > 0 || sb.length() == 0)) {
			sb.append(secString);
		} else if (days == 0 && hours == 0 && minutes == 0 && seconds == 0) {
			// An all-zero duration without the seconds form still prints the zero-minutes form.
			sb.append(minString);
		} // END if
		// Reached when every shown unit is zero or hidden, e.g. 30 seconds formatted with only
		// hours and minutes.
		if (sb.length() == 0) {
			return "0" + context.getString(R.string.minute_abbr);
		} // END if
		// trim drops the trailing separator only when it is whitespace, as the default space is.
		return sb.toString().trim();
	}

	/**
	 * Relative day followed by hours, minutes and seconds; empty for
	 * timestamps that are not set.
	 */
	public static String formatDateTimeRelativeSeconds(Context context, long millis) {
		// Values under 10,000,000 ms, less than three hours past the epoch, count as unset, so 0
		// prints nothing.
		if (millis < 10000000L) {
			return "";
		} // END if
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		String day = formatDateTimeShort(context, calendar.getTimeInMillis());
		return formatDateStringWithFlags(context, day, true, true, false) + " "
				+ buildDateString(context, calendar, null, null, false, false, false, true, true,
						true, false);
	}

	/**
	 * Relative day followed by hours and minutes; empty for timestamps that
	 * are not set.
	 */
	public static String formatDateTimeRelative(Context context, long millis) {
		// Same unset rule as formatDateTimeRelativeSeconds.
		if (millis < 10000000L) {
			return "";
		} // END if
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		String day = formatDateTimeShort(context, calendar.getTimeInMillis());
		return formatDateStringWithFlags(context, day, true, true, false) + " "
				+ buildDateString(context, calendar, null, null, false, false, false, true, true,
						false, false);
	}
}
