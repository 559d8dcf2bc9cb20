/*
 * Keeps one reminder's scheduling settings both as separate fields and as a serialized spec string
 * built with KeyValueStore. Spec fields are read through (context, forced) getters: with forced
 * false they first call loadIfStale, which parses serializedSpec once after setSerializedSpec,
 * while deserialize passes true so its own reads don't re-enter it. Every spec setter raises
 * specChanged, and serialize rebuilds the string only then and only when the reminders module is
 * available. Static option tables turn spinner positions into stored codes and label strings, in
 * both directions.
 */
package com.valtalio.goalist.checklist;

import android.content.Context;

import com.valtalio.goalist.R;
import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.KeyValueStore;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.notifs.NotificationHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReminderSettings {

    /**
     * Each table row is {position, stored code, label}; the counters are declared first so they
     * are 0 when the tables below are initialized in textual order, and each post-increment fills
     * column 0 with the row's own index, e.g. the third INTERVAL_OPTIONS row gets 2. In
     * INTERVAL_OPTIONS the codes 1, 2 and 0 are the unit codes getRepeatIntervalMillis turns into
     * minutes, hours and days.
     */
    private static int intervalCounter = 0, dayTypeCounter = 0, monthDayCounter = 0, snoozeCounter = 0;
    private static final int[][] REM_AFTER_MD_OPTIONS = new int[][] {
            {snoozeCounter++, 0, R.string.rem_after_md_off},
            {snoozeCounter++, 1, R.string.rem_after_md_del} };
    // Options grid for intervals
    private static final int[][] INTERVAL_OPTIONS = new int[][] {
            {intervalCounter++, 1, R.string.opt_every_minutes},
            {intervalCounter++, 2, R.string.opt_every_hours},
            {intervalCounter++, 0, R.string.opt_every_days},
    };
    // Values up to 7 in the last column are weekday numbers, not string resources
    private static final int[][] DAY_TYPE_OPTIONS = new int[][] {
            {dayTypeCounter++, 0, R.string.day},
            {dayTypeCounter++, 1, R.string.weekday},
            {dayTypeCounter++, 2, R.string.weekend_day},
            {dayTypeCounter++, 3, 2},
            {dayTypeCounter++, 4, 3},
            {dayTypeCounter++, 5, 4},
            {dayTypeCounter++, 6, 5},
            {dayTypeCounter++, 7, 6},
            {dayTypeCounter++, 8, 7},
            {dayTypeCounter++, 9, 1},
    };
    /**
     * Codes here equal positions 0 to 3, so getMonthDayCode and getMonthDayIndex return their
     * argument for any valid row.
     */
    private static final int[][] MONTH_DAY_OPTIONS = new int[][] {
            {monthDayCounter++, 0, R.string.every_1st_day},
            {monthDayCounter++, 1, R.string.every_2nd_day},
            {monthDayCounter++, 2, R.string.every_3rd_day},
            {monthDayCounter++, 3, R.string.every_last_day},
    };


    /**
     * alertHours defaults to all 24 hours as a comma-separated list, matched as whole numbers by
     * isAlertHour, while alertDays defaults to the digit string 1 to 7, matched by substring in
     * isAlertDay; an empty snoozeMinutes means no snooze delay.
     */
    private String schedule, name, serializedSpec,
            alertHours = "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23",
            alertDays = "1234567", syncToken, snoozeMinutes = "", weekDaysText, monthDaysText;
    /**
     * Both hold the minute-rounded values the setters get from NotificationHelper.
     */
    private long startTime, endTime;
    private int sortOrder = 0, interval, mode = 1;
    /**
     * notifyCount starts at 0, so hasSnooze is false and getSnoozeMillis is 0 until it is set;
     * repeatUnit 0 with repeatEvery 1 gives a one-day repeat interval.
     */
    private int notifyCount = 0, repeatEvery = 1, reminderType = 0, anchorType = 1,
            repeatUnit = 0, repeatAnchorA = 0, repeatAnchorB = 0, onceAfterMonthDay = 0,
            repeatWeek = 1, repeatMonth = 1;
    /**
     * specChanged marks edits since the spec was last set or loaded; deserialized records that
     * serializedSpec has been parsed into the fields.
     */
    private boolean specChanged = false, deserialized = false;

    /* Once-a-month options */
    public static String[] getRemAfterMdLabels(Context context) {
        // Labels come out in row order, so a spinner built from them has the same positions that
        // getRemAfterMdCode expects.
        String[] labels = new String[REM_AFTER_MD_OPTIONS.length];
        for (int p = 0; p < REM_AFTER_MD_OPTIONS.length; p++)
            labels[p] = context.getString(REM_AFTER_MD_OPTIONS[p][2]);
        return labels;
    }

    /**
     * position must be a row index, 0 or 1; e.g. 1 returns code 1.
     */
    public static int getRemAfterMdCode(int position) {
        return REM_AFTER_MD_OPTIONS[position][1];
    }

    //return 0 in case the code is not found
    public static int getRemAfterMdIndex(int code) {
        // Reverse of getRemAfterMdCode; since a missing code also yields 0, it cannot be told
        // apart from the first row.
        int value = 0;
        for (int[] REM_AFTER_MD_OPTION : REM_AFTER_MD_OPTIONS) {
            if (REM_AFTER_MD_OPTION[1] == code) {
                value = REM_AFTER_MD_OPTION[0];
                break;
            }
        }
        return value;
    }

    /* Serialization */

    private void loadIfStale(Context context, boolean isForced) {
        // Parses the stored spec on the first non-forced read. Since deserialized is only set when
        // parsing finishes, a blank spec or unavailable module makes every later non-forced read
        // try again.
        if (!deserialized && !isForced) deserialize(context);
    }

    /* Day of month */

    public static String[] getMonthDayLabels(Context context) {
        String[] labels = new String[MONTH_DAY_OPTIONS.length];
        for (int p = 0; p < MONTH_DAY_OPTIONS.length; p++)
            labels[p] = context.getString(MONTH_DAY_OPTIONS[p][2]);
        return labels;
    }

    public static int getMonthDayCode(int position) {
        return MONTH_DAY_OPTIONS[position][1];
    }

    //return 0 in case the code is not found
    public static int getMonthDayIndex(int code) {
        int value = 0;
        for (int[] MONTH_DAY_OPTION : MONTH_DAY_OPTIONS) {
            if (MONTH_DAY_OPTION[1] == code) {
                value = MONTH_DAY_OPTION[0];
                break;
            }
        }
        return value;
    }

    /* Day type */

    public static String[] getDayTypeLabels(Context context) {
        // Rows whose last column is at most 7 carry a weekday number instead of a resource id, so
        // their label comes from DateTimeUtils.getWeekdayName; e.g. position 3 passes 2 and
        // position 9 passes 1.
        String[] labels = new String[DAY_TYPE_OPTIONS.length];
        for (int p = 0; p < DAY_TYPE_OPTIONS.length; p++) {
            if (DAY_TYPE_OPTIONS[p][2] <= 7)
                labels[p] = DateTimeUtils.getWeekdayName(DAY_TYPE_OPTIONS[p][2], false);
            else
                labels[p] = context.getString(DAY_TYPE_OPTIONS[p][2]);
        }
        return labels;
    }

    /**
     * Day-type codes equal positions 0 to 9.
     */
    public static int getDayTypeCode(int position) {
        return DAY_TYPE_OPTIONS[position][1];
    }

    //return 0 in case the code is not found
    public static int getDayTypeIndex(int code) {
        int value = 0;
        for (int[] DAY_TYPE_OPTION : DAY_TYPE_OPTIONS) {
            if (DAY_TYPE_OPTION[1] == code) {
                value = DAY_TYPE_OPTION[0];
                break;
            }
        }
        return value;
    }

    /* Repetition interval */

    public static int getIntervalCode(int index) {
        // Unlike the other code lookups this one range-checks and returns -1 for a bad index; e.g.
        // index 0 gives 1, index 2 gives 0.
        if (index < 0 || index >= INTERVAL_OPTIONS.length) { return -1; }
        return INTERVAL_OPTIONS[index][1];
    }

    public static int getIntervalIndex(int code) {
        // An unknown code falls back to position 0, the row with code 1.
        int int_val = 0;
        for (int[] INTERVAL_OPTION : INTERVAL_OPTIONS)
            if (INTERVAL_OPTION[1] == code) {
                int_val = INTERVAL_OPTION[0];
                break;
            }
        return int_val;
    }

    public static String[] getIntervalLabels(Context context) {
        String[] labels = new String[INTERVAL_OPTIONS.length];
        for (int p = 0; p < INTERVAL_OPTIONS.length; p++)
            labels[p] = context.getString(INTERVAL_OPTIONS[p][2]);
        return labels;
    }

    public long getSnoozeMillis(Context context, boolean forced) {
        // E.g. notifyCount 5 gives 5 × 60 × 1000 = 300000 ms; the long casts keep the product from
        // overflowing int for large counts.
        return (long) getNotifyCount(context, forced) * (long) 60 * (long) 1000; // notification cooldown is in minutes
    }

    /** entities getters **/

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Like every (context, forced) getter, this loads the stored spec first unless forced is true,
     * then returns the field as it stands.
     */
    public int getOnceAfterMonthDay(Context context, boolean forced) {
        loadIfStale(context, forced);
        return onceAfterMonthDay;
    }

    public int getRepeatEvery(Context context, boolean forced) {
        loadIfStale(context, forced);
        return repeatEvery;
    }

    public int getRepeatAnchorA(Context context, boolean forced) {
        loadIfStale(context, forced);
        return repeatAnchorA;
    }

    public int getRepeatAnchorB(Context context, boolean forced) {
        loadIfStale(context, forced);
        return repeatAnchorB;
    }

    public int getRepeatMonth(Context context, boolean forced) {
        loadIfStale(context, forced);
        return repeatMonth;
    }

    public String getRepeatMonthDays(Context context, boolean forced) {
        loadIfStale(context, forced);
        return monthDaysText;
    }

    /**
     * Combines repeatEvery with the unit code, e.g. every 3 with unit 2 gives 3 × 3600000 =
     * 10800000 ms; an unknown unit is logged and makes the result 0.
     */
    public long getRepeatIntervalMillis(Context context) {
        final long multiplier;
        int repeatEvery = getRepeatEvery(context, false);

        int timeUnit = getRepeatUnit(context, false);
        if (timeUnit == 1)
            multiplier = 60 * 1000;
        else if (timeUnit == 2)
            multiplier = 60 * 60 * 1000;
        else if (timeUnit == 0)
            multiplier = 86400 * 1000;
        else {
            AppUtils.logMessage(context, "e", "Wrong unit: " + timeUnit);
            multiplier = 0;
        }
        return (long) repeatEvery * multiplier;
    }

    public int getRepeatUnit(Context context, boolean forced) {
        loadIfStale(context, forced);
        return repeatUnit;
    }

    public int getRepeatWeek(Context context, boolean forced) {
        loadIfStale(context, forced);
        return repeatWeek;
    }

    public String getRepeatWeekDays(Context context, boolean forced) {
        loadIfStale(context, forced);
        return weekDaysText;
    }

    public int getReminderType(Context context, boolean forced) {
        loadIfStale(context, forced);
        return reminderType;
    }

    /**
     * isUnexpanded picks between AudioRecorder's abbreviated and expanded forms of the schedule;
     * serialize and deserialize both use the abbreviated one.
     */
    public String getSchedule(Context context, boolean forced, boolean isUnexpanded) {
        loadIfStale(context, forced);
        return isUnexpanded ? AudioRecorder.abbreviateSdRoot(schedule) : AudioRecorder.expandSdRoot(schedule);
    }

    /**
     * May rebuild the string on each call; see serialize.
     */
    public String getSpec(Context context) {
        return serialize(context);
    }

    public int getMode() {
        return mode;
    }

    /**
     * Tests notifyCount, not snoozeMinutes, which getSnoozeDelayMillis reads instead.
     */
    public boolean hasSnooze(Context context) {
        return getNotifyCount(context, false) > 0;
    }

    public boolean hasReminderType(Context context, boolean forced) {
        return getReminderType(context, forced) != 0;
    }

    /**
     * A rebuilt string is only returned: serializedSpec and specChanged stay as they are, so each
     * call rebuilds it again until setSerializedSpec or deserialize clears the flag.
     */
    public String serialize(Context context) {
        //no module or no change, return what we have
        if (!Modules.isModuleAvailable(context, R.integer.mod_reminders_id, 300) || !specChanged) return serializedSpec;

        AppUtils.logWithTag("w", "Serializing " + name + " because spec changed");

        // Keys must stay identical to those read in deserialize, or a saved value falls back to
        // the current field on reload.
        KeyValueStore on = new KeyValueStore();

        on.putInt("AT", getAnchorType(context, false));
        on.putInt("RT", getReminderType(context, false));
        on.putString("S", getSchedule(context, false, true));
        on.putInt("IV", getInterval(context, false));
        on.putInt("NF", getNotifyCount(context, false));

        on.putInt("REX", getRepeatEvery(context, false));
        on.putInt("REXU", getRepeatUnit(context, false));
        on.putInt("OTAMD", getOnceAfterMonthDay(context, false));

        on.putInt("REXMA1", getRepeatAnchorA(context, false));
        on.putInt("REXMA2", getRepeatAnchorB(context, false));
        on.putInt("REXW", getRepeatWeek(context, false));
        on.putString("REXWD", getRepeatWeekDays(context, false));
        on.putInt("REXM", getRepeatMonth(context, false));
        on.putString("REXMD", getRepeatMonthDays(context, false));

        on.putString("ALD", getAlertDays(context, false));
        on.putString("ALH", getAlertHours(context, false));
        on.putString("HNA", getSnoozeMinutes(context, false));

        return on.serialize("Reminder:serializeSpec");
    }

    public void setAnchorType(int type) {
        // Every setter of a spec field raises specChanged so that serialize rebuilds; name, sort
        // order, mode, times and sync token are not part of the spec and leave it alone.
        specChanged = true;
        anchorType = type;
    }

    /**
     * Blank input is stored as an empty string, which isAlertDay then treats as no alert day at
     * all.
     */
    public void setAlertDays(String alertDays) {
        specChanged = true;
        if (AppUtils.isBlank(alertDays))
            this.alertDays = "";
        else
            this.alertDays = alertDays;
    }

    /**
     * Checks containment in the digit string, e.g. day 3 is found in "1234567" but not in "1245".
     */
    public boolean isAlertDay(Context context, int day) {
        String temp = getAlertDays(context, false);
        return temp.contains("" + day);
    }

    /**
     * Same blank-to-empty rule as setAlertDays; an empty list makes isAlertHour return false.
     */
    public void setAlertHours(String alertHours) {
        specChanged = true;
        this.alertHours = alertHours;
        if (AppUtils.isBlank(this.alertHours)) this.alertHours = "";
    }

    /**
     * The pattern needs a comma or string edge on both sides, so hour 1 matches "0,1,2" but not
     * "10,11" or "21".
     */
    public boolean isAlertHour(Context context, int hour) {
        String temp = getAlertHours(context, false);
        if (AppUtils.isBlank(temp)) return false;
        Pattern p = Pattern.compile("(^|,)" + hour + "(,|$)");
        Matcher m = p.matcher(temp);
        return m.find();
    }

    public void setSyncToken(String syncToken) {
        this.syncToken = syncToken;
    }

    /**
     * Same whole-number match as isAlertHour; the blank check comes first so a null list returns
     * false before the matcher is built.
     */
    public boolean isMonthDay(Context context, int day) {
        String temp = getRepeatMonthDays(context, false);
        Pattern p = Pattern.compile("(^|,)" + day + "(,|$)");
        return !AppUtils.isBlank(temp) && p.matcher(temp).find();
    }

    /**
     * Blank input becomes an empty string, which getSnoozeDelayMillis reports as -1.
     */
    public void setSnoozeMinutes(String snoozeMinutes) {
        specChanged = true;
        if (AppUtils.isBlank(snoozeMinutes))
            this.snoozeMinutes = "";
        else
            this.snoozeMinutes = snoozeMinutes;
    }

    /**
     * Digit containment like isAlertDay, against weekDaysText.
     */
    public boolean isWeekDay(Context context, int day) {
        String temp = getRepeatWeekDays(context, false);
        return temp.contains("" + day);
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setInterval(int interval) {
        specChanged = true;
        this.interval = interval;
    }

    /**
     * A blank spec or unavailable reminders module leaves every field and both flags untouched.
     */
    public void deserialize(Context context) {
        if (AppUtils.isBlank(serializedSpec) || !Modules.isModuleAvailable(context, R.integer.mod_reminders_id, 300)) {
            AppUtils.logError( "returning without deserializing!");
            return;
        }

        KeyValueStore on = new KeyValueStore();
        on.load(serializedSpec);

        // Each field's default is its current value, read with forced true so loadIfStale does not
        // call back into this method.
        setAnchorType(on.getInt("AT", getAnchorType(context, true)));
        setReminderType(on.getInt("RT", getReminderType(context, true)));
        setSchedule(on.getNullableString("S", getSchedule(context, true, true)));
        setInterval(on.getInt("IV", getInterval(context, true)));
        setNotifyCount(on.getInt("NF", getNotifyCount(context, true)));

        setRepeatEvery(on.getInt("REX", getRepeatEvery(context, true)));
        setRepeatUnit(on.getInt("REXU", getRepeatUnit(context, true)));
        setOnceAfterMonthDay(on.getInt("OTAMD", getOnceAfterMonthDay(context, true)));

        setRepeatAnchorA(on.getInt("REXMA1", getRepeatAnchorA(context, true)));
        setRepeatAnchorB(on.getInt("REXMA2", getRepeatAnchorB(context, true)));
        setRepeatWeek(on.getInt("REXW", getRepeatWeek(context, true)));
        setRepeatWeekDays(on.getNullableString("REXWD", getRepeatWeekDays(context, true)));
        setRepeatMonth(on.getInt("REXM", getRepeatMonth(context, true)));
        setRepeatMonthDays(on.getNullableString("REXMD", getRepeatMonthDays(context, true)));

        setAlertDays(on.getNullableString("ALD", getAlertDays(context, true)));
        setAlertHours(on.getNullableString("ALH", getAlertHours(context, true)));
        setSnoozeMinutes(on.getNullableString("HNA", getSnoozeMinutes(context, true)));

        deserialized = true;
        // The setters above raised specChanged, so it is cleared last; otherwise freshly loaded
        // values would look like edits and serialize would rebuild.
        specChanged = false;
    }

    public void setNotifyCount(int notifyCount) {
        specChanged = true;
        this.notifyCount = notifyCount;
    }

    public boolean isModeOne() {
        return getMode() == 1;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Mode 1 becomes 2 and any other value becomes 1.
     */
    public void toggleMode() {
        if (getMode() == 1)
            setMode(2);
        else
            setMode(1);
    }

    public void setStartTime(Context context, long time, String comment) {
        // The stored value is whatever NotificationHelper.roundToMinute returns, not the raw time.
        startTime = NotificationHelper.roundToMinute(context, time);
    }

    public int getAnchorType(Context context, boolean forced) {
        loadIfStale(context, forced);
        return anchorType;
    }

    /**
     * Rounded the same way as setStartTime.
     */
    public void setEndTime(Context context, long time, String comment) {
        endTime = NotificationHelper.roundToMinute(context, time);
    }

    public String getAlertDays(Context context, boolean forced) {
        loadIfStale(context, forced);
        return alertDays;
    }

    public void setOnceAfterMonthDay(int onceAfterMonthDay) {
        specChanged = true;
        this.onceAfterMonthDay = onceAfterMonthDay;
    }

    public String getAlertHours(Context context, boolean forced) {
        loadIfStale(context, forced);
        return alertHours;
    }

    public void setRepeatEvery(int repeatEvery) {
        specChanged = true;
        this.repeatEvery = repeatEvery;
    }

    public String getSyncToken() {
        return syncToken;
    }

    public void setRepeatAnchorA(int repeatAnchorA) {
        specChanged = true;
        this.repeatAnchorA = repeatAnchorA;
    }

    public void setRepeatAnchorB(int repeatAnchorB) {
        specChanged = true;
        this.repeatAnchorB = repeatAnchorB;
    }

    public void setRepeatMonth(int repeatMonth) {
        specChanged = true;
        this.repeatMonth = repeatMonth;
    }

    public void setRepeatMonthDays(String repeatMonthDays) {
        specChanged = true;
        this.monthDaysText = repeatMonthDays;
    }

    public void setRepeatUnit(int repeatUnit) {
        specChanged = true;
        this.repeatUnit = repeatUnit;
    }

    public void setRepeatWeek(int repeatWeek) {
        specChanged = true;
        this.repeatWeek = repeatWeek;
    }

    public void setRepeatWeekDays(String repeatWeekDays) {
        specChanged = true;
        this.weekDaysText = repeatWeekDays;
    }

    public void setReminderType(int reminderType) {
        specChanged = true;
        this.reminderType = reminderType;
    }

    public void setSchedule(String schedule) {
        specChanged = true;
        this.schedule = schedule;
    }

    public void setSerializedSpec(String serializedSpec) {
        // Blank input and a spec equal to the current one are ignored, so setting the same string
        // again does not force a reload. A new string clears deserialized so the next non-forced
        // getter parses it, and clears specChanged so serialize hands it back unchanged until a
        // setter runs.
        if (!AppUtils.isBlank(serializedSpec) && (AppUtils.isBlank(this.serializedSpec) || !this.serializedSpec.equals(serializedSpec))) {
            this.serializedSpec = serializedSpec;
            deserialized = false;
            specChanged = false;
        }
    }

    public String getSnoozeMinutes(Context context, boolean forced) {
        loadIfStale(context, forced);
        return snoozeMinutes;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Blank minutes give -1, "0" gives 15000 ms, and any other number n gives n × 60000, e.g. "10"
     * gives 600000 ms; a non-numeric string makes Integer.valueOf throw NumberFormatException.
     */
    public long getSnoozeDelayMillis(Context context, boolean forced) {
        String minutes = getSnoozeMinutes(context, forced);
        if (AppUtils.isBlank(minutes))
            return -1L;
        int snoozeNumberInt = Integer.valueOf(minutes);
        if (snoozeNumberInt == 0)
            return 15000L;
        else
            return 60 * 1000L /*to minutes*/ * snoozeNumberInt;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getInterval(Context context, boolean forced) {
        loadIfStale(context, forced);
        return interval;
    }

    public int getNotifyCount(Context context, boolean forced) {
        loadIfStale(context, forced);
        return notifyCount;
    }
}
