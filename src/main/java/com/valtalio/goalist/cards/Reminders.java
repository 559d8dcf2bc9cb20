/*
 * Shows the user's reminders as a list of expandable rows, lets the user create, edit, toggle,
 * sort, mute and delete them, and works out and schedules each reminder's next alarm. onStart
 * loads the reminders from GoalistDatabase, and refreshList then binds one row per reminder on a
 * background thread, posting each view to the UI thread and caching it by sort order so
 * updateOnOffIcon can find it again. showEditDialog builds a FlexibleDialog from nested groups:
 * the alarm spinner, date and time, recurrence, nagger, sound, allowed days and hours. Its confirm
 * listener checks those fields, writes them into editedRem, saves, and reschedules the
 * notification. The static processReminder and computeNextTime decide the next time from the start
 * and end times and the recurrence type, then move it into the allowed days and hours. Sound
 * choice, recording and text-to-speech results come back through onResult, onPositive and
 * onActivityResult, and all of them end in applySound.
 */
package com.valtalio.goalist.cards;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.checklist.ReminderSettings;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.filesystem.FileUtils;
import com.valtalio.goalist.notifs.NotificationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as a FlexibleDialog.Callback, receiving onResult, onPositive and onNegative for the dialogs
 * it opens, and as an AudioRecorder.AudioListener, receiving onStateChanged for recording
 * playback. Much of its state is shared between the dialog builders and the listeners they
 * install: editedRem, editDialog, selectedCalendar, selectedDate and timeOfDay hold the edit that
 * is in progress.
 */
public class Reminders extends AppCompatActivity implements FlexibleDialog.Callback, AudioRecorder.AudioListener {
    /**
     * Static, so every instance of this activity shares it. Keys are reminder sort orders.
     * bindReminderRow stores each inflated row here and updateOnOffIcon reads it back. onDestroy
     * removes only the entries whose views belong to the closing activity.
     */
    public static SparseArray<View> viewCache = new SparseArray<>();
    /**
     * Starts at 100 and goes up once for each dialog element id and each generated "view" text
     * element name, so names such as "view100" and "view101" never collide inside one dialog.
     */
    private int dialogIdCounter = 100;
    /**
     * Static flag. onResume reloads and rebuilds the list only when it is set, and refreshList
     * clears it once a rebuild has run.
     */
    public static boolean reloadNeeded;
    public Intent initialIntent;
    public Intent currentIntent;
    /**
     * Created in onCreate on the main thread. Row insertion, scrolling and the add button are all
     * posted through it, because refreshList binds rows off the main thread.
     */
    protected Handler uiHandler;
    /**
     * Bound to a looper that runs on a background thread started in onCreate, so it stays null
     * until that thread has run. It is passed to the calendar dialog and quit in onDestroy.
     */
    protected Handler workerHandler;
    protected Activity activity;
    public ScrollView scrollView;
    private FlexibleDialog auxDialog;
    public LinearLayout outerLayout;
    private FlexibleDialog recordDialog;
    public ThemeHelper themeHelper;
    public IconSet themeConfig;
    /**
     * Returned by the theme setup in onCreate. A value of 10 or more selects the icon variants
     * whose names end in "_s".
     */
    public int styleLevel;
    private LinearLayout remindersContainer;
    public Context appContext;
    private Bundle intentExtras;
    public Context context;
    public GoalistDatabase reminderDb;
    /**
     * Replaced as a whole by reloadReminders. refreshList iterates over it on a background thread.
     */
    private List<ReminderSettings> reminders;
    /**
     * 0 sorts by name and 1 sorts by next alarm. The value is kept in the REM_SORT_BY preference.
     */
    public int sortBy;
    private FlexibleDialog editDialog;
    /**
     * Both defaults match the fallbacks used by readDestination when the intent extras lack these
     * keys.
     */
    public int destinationId = -1;
    public byte destination = 100;
    /**
     * The reminder the edit dialog works on. startNewReminder, the row's settings button and
     * updateOnOffIcon set it, and the dialog's confirm listener and the sound handlers change it
     * in place.
     */
    private ReminderSettings editedRem;
    private Button fromDateButton;
    /**
     * A short date-time string made from selectedCalendar. The calendar dialog starts from it, and
     * onResult replaces it and writes it back into selectedCalendar.
     */
    private String selectedDate;
    /**
     * Recreated on every showEditDialog. The time picker, the increment buttons and the date
     * result all change it, and the confirm listener saves its millisecond value as the start and
     * end time.
     */
    private Calendar selectedCalendar;
    /**
     * Hour and minute used to seed the TimePickerDialog. Each place that changes selectedCalendar
     * also updates these two values.
     */
    private int[] timeOfDay = new int[2];
    /**
     * Expanded or collapsed state for each row, keyed by sort order. It survives a rebuild of the
     * list, and onSaveInstanceState and onCreate carry it across recreation.
     */
    private SparseBooleanArray expandedStates = new SparseBooleanArray();
    /**
     * Written with the position of each row as it is bound, keyed by sort order.
     */
    private SparseIntArray positionById = new SparseIntArray();
    /**
     * Static fields initialise in the order they are written, so this counter is 0 while
     * ALARM_OPTIONS is built. Each entry's first value therefore equals its row index, 0 and then
     * 1.
     */
    private static int alarmOptionCount = 0;
    // Each option: {list index, alarm type, label}
    public static final int[][] ALARM_OPTIONS = {
            {alarmOptionCount++, 0, R.string.r_alarm_no},
            {alarmOptionCount++, 1, R.string.r_alarm_at}
    };
    /**
     * Works the same way as alarmOptionCount. The four RECC_OPTIONS entries get indexes 0 to 3,
     * which equal their recurrence types 0 to 3.
     */
    private static int reccOptionCount = 0;
    // Each option: {list index, recurrence type, label}
    public static final int[][] RECC_OPTIONS = {
            {reccOptionCount++, 0, R.string.recc_never},
            {reccOptionCount++, 1, R.string.recc_every_x},
            {reccOptionCount++, 2, R.string.recc_every_x_weeks},
            {reccOptionCount++, 3, R.string.recc_every_x_mon_d}
    };
    /**
     * Created when the user chooses to record their own sound. onResult uses it to stop the
     * recording, move the file and build the playback dialog, and onStop stops it if it is still
     * recording.
     */
    private AudioRecorder recorder;

    /**
     * Names the hidden group that holds one recurrence option's fields. List index 2 gives
     * "reccGroup2". addReccOptions creates these groups and createReccChangeAction shows or hides
     * them by the same names.
     */
    private String reccGroupName(int id) {
        return "reccGroup" + id;
    }

    /**
     * showEditDialog treats a reminder as new unless its sort order is positive. This fresh object
     * goes down the "new reminder" path, which means a default time one hour ahead and an insert
     * on confirm.
     */
    private void startNewReminder() {
        editedRem = new ReminderSettings();
        showEditDialog(true, true);
    }

    /**
     * Compares the current time with the reminder settings,
     * then computes, stores and schedules the next alarm.
     */
    public static ReminderSettings processReminder(Context context, ReminderSettings rem, boolean showToastIfResult) {
        // A null reminder is logged and returned as null. Callers in this class go on to pass the
        // result to showNextAlarmToast, which ignores null.
        if (rem == null) {
            AppUtils.logWithTag("e", "rem == null");
            return null;
        }
        // A reminder that is not in mode one is returned unchanged, with no database write and no
        // scheduling.
        if (!rem.isModeOne()) {
            AppUtils.logWithTag("e", "rem not enabled, returning");
            return rem;
        }
        GoalistDatabase reminderDb;
        reminderDb = GoalistDatabase.getInstance(context);

        long current = System.currentTimeMillis();
        // Callers pass true when the user marks the reminder done or uses "schedule from now". The
        // notification that is showing is cancelled before a new time is chosen.
        if (showToastIfResult) {
            NotificationHelper.cancelNotif(context, Ops.planNotifId(rem.getSortOrder()));
        }

        // Both times are still ahead, so nothing is due and the reminder is left as it is. Only a
        // reminder whose start or end has passed goes on to the calculation below.
        if (rem.getStartTime() > current && rem.getEndTime() > current) {
            return rem;
        }
        long nextTime;
        String comment;
        // Recurrent branch. nextByNagger stays 0 when there is no snooze. Both candidate times go
        // through nextAllowedTime before they are compared.
        if (rem.hasReminderType(context, false)) {
            long nextByNagger = 0;
            if (rem.hasSnooze(context)) {
                nextByNagger = current + rem.getSnoozeMillis(context, false);
                nextByNagger = NotificationHelper.nextAllowedTime(context, nextByNagger);
            }
            long nextByRecc = computeNextTime(context, rem);
            nextByRecc = NotificationHelper.nextAllowedTime(context, nextByRecc);

            // The recurrence wins when the user marked it done, when there is no nagger, or when
            // the nagger would not fire earlier. Example: at 10:00 with a 15-minute snooze and the
            // next occurrence at 11:00, the nagger time of 10:15 is earlier, so this block is
            // skipped and only the start moves to 10:15.
            if (showToastIfResult || nextByNagger <= 0 || nextByNagger >= nextByRecc) {
                // Start and end are both set here. computeNextTime counts from the end time, so
                // the next recurrence is measured from this occurrence.
                rem.setStartTime(context, nextByRecc,
                        "processRemPostNotif to nextByRecc because other conditions not met");
                rem.setEndTime(context, nextByRecc,
                        "processRemPostNotif to nextByRecc because other conditions not met");
                reminderDb.updateReminder(rem);
                NotificationHelper.scheduleNotif(context, Ops.planNotifId(rem.getSortOrder()),
                        nextByRecc, "NOTIF_REM", true);
                return rem;
            }
            // The nagger fires before the next occurrence
            nextTime = nextByNagger;
            comment = "processRemPostNotif to nextByRecc because !marked done && nextByNagger > 0 && nextByNagger < nextByRecc";
        } else {
            // Non-recurrent branch. When the user marked it done, or when there is no nagger, the
            // once-after code decides the outcome: 0 switches the reminder off (mode 2) and saves
            // it, 1 deletes it from the database, and any other code returns it untouched.
            if (showToastIfResult || !rem.hasSnooze(context)) {
                AppUtils.logError("REM markedDone || !hasNagger");
                if (rem.getOnceAfterMonthDay(context, false) == 0) {
                    rem.setMode(2);
                    reminderDb.updateReminder(rem);
                    return rem;
                }
                if (rem.getOnceAfterMonthDay(context, false) == 1) {
                    reminderDb.deleteReminder(rem.getSortOrder());
                }
                return rem;
            }
            AppUtils.logError("REM !markedDone && hasNagger");
            // Set to next nagger if reminder is not marked as done
            nextTime = current + rem.getSnoozeMillis(context, false);
            nextTime = NotificationHelper.nextAllowedTime(context, nextTime);
            comment = "to next + nagger because it's not recc, NOT setting sextSaved here?";
        }
        // Shared tail for both nagger cases. Only the start time changes, and the final
        // scheduleNotif flag is false here, where the recurrence path above passes true.
        rem.setStartTime(context, nextTime, comment);
        reminderDb.updateReminder(rem);
        NotificationHelper.scheduleNotif(context, Ops.planNotifId(rem.getSortOrder()),
                nextTime, "NOTIF_REM", false);
        return rem;
    }

    private void reloadReminders() {
        // Loads every reminder, with both filters null, ordered by the current sortBy. The caller
        // must run refreshList afterwards to rebuild the rows.
        reminders = reminderDb.getReminders(null, null, sortBy);
    }

    public static void showNextAlarmToast(Context context, ReminderSettings rem) {
        if (rem == null) {
            return;
        }
        // Switched-off reminders (mode 2) get no toast.
        if (rem.getMode() == 2) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(rem.getStartTime());

        String countdown = "";
        // The countdown in parentheses is added only while the start time is still in the future.
        // A start time that has already passed shows just the date and time.
        long diff = rem.getStartTime() - System.currentTimeMillis();
        if (diff > 0) {
            countdown = " (" + String.format(context.getString(R.string.in_dhms),
                    DateTimeUtils.formatDurationFlags(context, diff, true, true, true, true, false, true, true, false, true, false, null, true))
                    + ")";
        }
        String msg = "OK. " + context.getString(R.string.rem_next_alarm) + ": " + DateTimeUtils.formatDateTime(context, cal) + countdown;
        AppUtils.showLongToast(context, msg);
    }

    /**
     * Builds a list with one entry for name and one for next alarm. The "current" marker is added
     * just before the entry that matches sortBy.
     */
    private void showSortDialog() {
        FlexibleDialog fd = new FlexibleDialog(context);
        fd.putArgument("title", getString(R.string.sort_by));
        fd.putArgument("__FD_container_no_padding", "__FD_true");
        fd.putArgument("__FD_leftButton", "__FD_hide");
        fd.putArgument("__FD_rightButton", "__FD_hide");
        fd.addElement("listDialog", "sort");

        // Sort modes: 0 = by name, 1 = by next alarm
        if (sortBy == 0) {
            addCurrentOption(fd, "sort");
        }
        // addSortOption registers the click handler for this label. The addButtonRes call that
        // follows adds the entry with the same text to the "sort" list.
        addSortOption(fd, "sort", R.string.name, 0);
        fd.addButtonRes("sort", R.string.name);
        fd.addSeparator("sort");

        if (sortBy == 1) {
            addCurrentOption(fd, "sort");
        }
        addSortOption(fd, "sort", R.string.rem_next_alarm, 1);
        fd.addButtonRes("sort", R.string.rem_next_alarm);
        fd.addSeparator("sort");

        fd.show(getSupportFragmentManager(), "sort");
    }

    /**
     * Does nothing unless an edit is open and the new sound differs from the one stored. In this
     * class the reminder's schedule field holds the sound string, and null means the default
     * sound.
     */
    private void applySound(String sound) {
        if (editedRem == null) {
            AppUtils.logWithTag("e", "mEditedRem == null");
            return;
        }
        if (editDialog == null) {
            AppUtils.logWithTag("e", "mDialog == null");
            return;
        }
        if (AppUtils.equalsNullable(sound, editedRem.getSchedule(context, false, false))) {
            AppUtils.logError("Sound not changed");
            return;
        }
        editedRem.setSchedule(sound);
        // Updates the "sound" element's label so the open dialog shows the new choice before it is
        // confirmed.
        if (editDialog != null) {
            editDialog.setLabelText("sound", sound);
        }
    }

    /**
     * Row view cache: op 100 reads the view for the id, op 200 stores it.
     */
    private synchronized View cachedRowView(int op, int id, View view) {
        // Used as an empty-cache guard. Both operations return null when the map is missing.
        if (viewCache == null) {
            return null;
        }
        if (op == 100) {
            return viewCache.get(id);
        } else if (op == 200) {
            // Null views are never stored, so a store can't erase a row that is already cached. A
            // later store for the same id replaces the older view.
            if (view != null) {
                viewCache.put(id, view);
            }
        }
        // Also reached for a store and for any operation other than 100 or 200.
        return null;
    }


    /**
     * Adds an entry labelled "current" to the given list. showSortDialog uses it to mark the
     * active sort mode.
     */
    private void addCurrentOption(FlexibleDialog dialog, String listId) {
        dialog.addPathElement(listId, getString(R.string.current),
                null, null, null, themeHelper);
    }

    /**
     * Builds the "alarm" spinner and a hidden group for each alarm type other than 0, which with
     * the shown table is only "alarmGroup1". Every time, recurrence and sound field goes into that
     * group.
     */
    private void addAlarmOptions(FlexibleDialog dialog) {
        dialog.addElement("multiLineSpinner", "alarm");
        dialog.putBoolean("forceSpinner", true);

        String[] strings = new String[ALARM_OPTIONS.length];
        // New reminders start on the "alarm at" option. Only an existing reminder (sort order
        // above 0) switches the selection to its own anchor type.
        int alarmIdx = alarmIndexOf(1);

        for (int[] opt : ALARM_OPTIONS) {
            int id = opt[0];
            int type = opt[1];
            int resId = opt[2];
            strings[id] = context.getString(resId);
            if (editedRem != null && editedRem.getSortOrder() > 0 && type == editedRem.getAnchorType(context, false)) {
                alarmIdx = id;
            }
        }

        // createAlarmChangeAction shows or hides the type-1 group whenever the selection changes.
        dialog.setSelectionRunnable(createAlarmChangeAction(dialog));
        dialog.setList(strings);
        dialog.setSelection(alarmIdx);

        for (int[] opt : ALARM_OPTIONS) {
            int id = opt[0];
            int type = opt[1];
            if (type == 0) {
                continue;
            }
            String groupId = alarmGroupName(id);
            dialog.addElement("group", groupId);
            dialog.setHidden(true);
        }
        // All remaining rows are parented to the type-1 group, so choosing "no alarm" hides them
        // together. addNaggerField and addIncVolField write to the editDialog field rather than
        // this parameter.
        String groupId = alarmGroupName(alarmIndexOf(1));
        addDateTimeRow(dialog, groupId);
        addReccOptions(dialog, groupId);
        addNaggerField(groupId);
        addIncVolField(groupId);
        // The rows start from the reminder's stored alert days and hours. The confirm listener
        // reads them back as "allowedDays" and "allowedHours".
        AppUtils.addAllowedDaysHoursRows(dialog, groupId, editedRem.getAlertDays(context, false),
                editedRem.getAlertHours(context, false));
        // The hide-notification row exists only from Android 8.0 (API 26). The confirm listener
        // reads "hideNotif" under the same version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppUtils.addHideNotifRow(dialog, groupId, editedRem.getSnoozeMinutes(context, false), 100);
        }
    }

    /**
     * Adds a two-button row, with the date on from_date and the time on to_date, followed by a row
     * of quick-add buttons. Every control writes to selectedCalendar and keeps both labels and
     * timeOfDay in step.
     */
    private void addDateTimeRow(FlexibleDialog dialog, final String groupId) {
        AppUtils.logError("Adding date/time");
        int layoutId = R.layout.buttons_date_from_to;
        LinearLayout layout = (LinearLayout) AppUtils.inflateLayout(context, null, layoutId);

        final Button toDate = (Button) layout.findViewById(R.id.to_date);
        if (toDate != null) {
            // Seeds the time picker from the calendar that showEditDialog has just set up.
            timeOfDay[0] = selectedCalendar.get(Calendar.HOUR_OF_DAY);
            timeOfDay[1] = selectedCalendar.get(Calendar.MINUTE);
            toDate.setText(DateTimeUtils.buildDateString(context, selectedCalendar, null, null,
                    false, false, false, true, true, false, false));

            // Changes only the hour and minute of selectedCalendar, so the chosen date stays as it
            // was.
            final TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    timeOfDay[0] = hourOfDay;
                    timeOfDay[1] = minute;
                    selectedCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    selectedCalendar.set(Calendar.MINUTE, minute);
                    toDate.setText(DateTimeUtils.buildDateString(context, selectedCalendar, null,
                            null, false, false, false, true, true, false, false));
                }
            };
            toDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerDialog time = new TimePickerDialog(context, timeListener, timeOfDay[0], timeOfDay[1],
                            DateFormat.is24HourFormat(context));
                    time.show();
                }
            });
        }
        View separator = layout.findViewById(R.id.separator);
        if (separator != null) {
            // The separator in this shared layout is hidden here.
            separator.setVisibility(View.GONE);
        }

        // Must be set before the date button is wired up, because the calendar dialog starts from
        // this string.
        selectedDate = DateTimeUtils.formatDateTimeShort(context, selectedCalendar.getTimeInMillis());
        fromDateButton = (Button) layout.findViewById(R.id.from_date);
        if (fromDateButton != null) {
            fromDateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen date comes back through onResult under the ActionType.DATE tag.
                    // onResult then updates selectedDate, this button's text and selectedCalendar.
                    FlexibleDialog.newCalendarDialog(context, workerHandler, uiHandler, selectedDate,
                            ActionType.DATE.name());
                }
            });
        }
        String dateString = DateTimeUtils.formatDateString(context, selectedDate);
        fromDateButton.setText(dateString);

        dialog.addElement("view", "dateTime");
        dialog.setParent(groupId);
        AppUtils.logError("Adding dateTime view to " + groupId);
        dialog.setCustomView(layout);
        dialog.addElement("SPACER_MINI", "spacer");
        dialog.setParent(groupId);

        dialog.addElement("group", "incs");
        dialog.setParent(groupId);
        dialog.putString("orientation", "horizontal");
        // The increments are in minutes: one day (1440), one hour, 15, 5 and 1. Each button's
        // label is its amount times 60,000 ms, so 1440 gives 86,400,000 ms.
        final int[] incs = {1440, 60, 15, 5, 1};
        for (final int minutes : incs) {
            dialog.addElement("button", "inc" + minutes);
            dialog.setParent("incs");
            dialog.setTextValue("+" + DateTimeUtils.formatDurationFlags(context, minutes * 60 * 1000L,
                    true, true, true, true, false, true, true, false, true, false, null, false));
            dialog.putString("size", "medium");
            dialog.setItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calendar.add rolls over into the next day or month. Example: 23:50 plus 15
                    // minutes becomes 00:05 on the next date, which is why the date button and
                    // selectedDate are refreshed along with the time.
                    selectedCalendar.add(Calendar.MINUTE, minutes);
                    timeOfDay[0] = selectedCalendar.get(Calendar.HOUR_OF_DAY);
                    timeOfDay[1] = selectedCalendar.get(Calendar.MINUTE);
                    toDate.setText(DateTimeUtils.buildDateString(context, selectedCalendar, null, null,
                            false, false, false, true, true, false, false));
                    selectedDate = DateTimeUtils.formatDateTimeShort(context, selectedCalendar.getTimeInMillis());
                    fromDateButton.setText(DateTimeUtils.formatDateString(context, selectedDate));
                }
            });
        }
    }

    /**
     * Runs on refreshList's background thread. It inflates a new row, may update the reminder in
     * the database, and hands the view to the UI thread for insertion at the given position.
     */
    private void bindReminderRow(int position, final ReminderSettings rem) {
        if (remindersContainer == null) {
            return;
        }
        LinearLayout root = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.module_core);
        if (root == null) {
            return;
        }
        final LinearLayout layout = root;

        TextView nameView = (TextView) layout.findViewById(R.id.name);
        final TextView underName = (TextView) layout.findViewById(R.id.under_name);

        long current = System.currentTimeMillis();
        // A one-time reminder with no nagger whose start has passed is switched off (mode 2) and
        // saved. It is not deleted here, whatever its once-after setting is.
        if (rem.getStartTime() < current && !rem.hasSnooze(context) && !rem.hasReminderType(context, false)) {
            // A passed one-time reminder without nagger is switched off
            rem.setMode(2);
            reminderDb.updateReminder(rem);
        } else if (rem.isModeOne()) {
            // Compute start/end time for next alarm
            if (rem.getStartTime() > 0 && AppUtils.isTimestampSane(rem.getStartTime())
                    && rem.getStartTime() < current) {
                processReminder(context, rem, false);
            }
        }
        if (underName != null) {
            if (rem.getMode() == 1) {
                underName.setVisibility(View.VISIBLE);

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(rem.getStartTime());

                String countdown = "";
                long diff = rem.getStartTime() - current;
                if (diff > 0) {
                    countdown = " (" + String.format(getString(R.string.in_dhms),
                            DateTimeUtils.formatDurationFlags(context, diff + 2999L, true, true, true, true, false, true, true, false, true, false, null, true))
                            + ")";
                }
                underName.setText(DateTimeUtils.formatDateTime(context, cal) + countdown);
            } else {
                underName.setVisibility(View.GONE);
            }
        }

        final TextView desc = (TextView) layout.findViewById(R.id.description);
        if (desc != null) {
            // The description is kept in the reminder's sync token field. showEditDialog also
            // writes it there, and the line is hidden when that field is blank.
            if (!AppUtils.isBlank(rem.getSyncToken())) {
                desc.setVisibility(View.VISIBLE);
                desc.setText(rem.getSyncToken());
            } else {
                desc.setVisibility(View.GONE);
            }
        }

        // The row must be cached before updateOnOffIcon runs below, because that method finds the
        // row only through viewCache.
        cachedRowView(200, rem.getSortOrder(), root);

        ImageView onOff = (ImageView) layout.findViewById(R.id.on_off);
        if (onOff != null) {
            onOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the new mode and refreshes the icon with true. If the reminder is
                    // switched on while its start time has already passed, updateOnOffIcon opens
                    // the edit dialog so the user can pick a new time.
                    rem.toggleMode();
                    reminderDb.updateReminder(rem);
                    updateOnOffIcon(rem, rem.getMode(), true);
                }
            });
        }
        Button button = (Button) layout.findViewById(R.id.btn_vote);
        if (button != null) {
            button.setVisibility(View.GONE);
        }
        if (layout.findViewById(R.id.settings) != null) {
            layout.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editedRem = rem;
                    showEditDialog(true, true);
                }
            });
            ImageView settingsIcon = (ImageView) layout.findViewById(R.id.settings_icon);
            if (settingsIcon != null) {
                settingsIcon.setImageResource(AppUtils.getThemeResourceId(context,
                        R.attr.ic_settings_module));
            }
        }
        for (int id : new int[]{R.id.btn_forum_info, R.id.btn_forum_bug, R.id.btn_forum_impr}) {
            View button2 = layout.findViewById(id);
            if (button2 != null) {
                button2.setVisibility(View.GONE);
            }
        }

        // Only recurrence type 1 ("every X") gets the extra "schedule from now" button. Its label
        // shows one repeat interval.
        if (rem.hasReminderType(context, false)) {

            if (rem.getReminderType(context, false) == 1) {
                View otherButton = layout.findViewById(R.id.btn_other);
                ImageView imageView = (ImageView) otherButton.findViewById(R.id.btn_other_icon);
                TextView textView = (TextView) otherButton.findViewById(R.id.btn_other_label);
                if (otherButton != null && imageView != null && textView != null) {
                    otherButton.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.ic_recurrent_s);

                    long millis = rem.getRepeatIntervalMillis(context);
                    textView.setText(String.format(getString(R.string.schedule_from_now),
                            DateTimeUtils.formatDurationFlags(context, millis, true, true, true,
                                    true, false, true, true, false, true, false, null, false)));

                    otherButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            long current = System.currentTimeMillis();
                            // Setting both times to now and enabling the reminder makes
                            // processReminder take the recurrence path from this moment. Example:
                            // with a 2-hour interval at 09:00, computeNextTime finds the base a
                            // few ms behind, skips 0 whole intervals, and its loop adds one
                            // interval to give 11:00.
                            rem.setStartTime(context, current, "clicked: Schudule X from now");
                            rem.setEndTime(context, current, "clicked: Schedule X from now");
                            rem.setMode(1);
                            processReminder(context, rem, true);
                            showNextAlarmToast(context, rem);
                            Reminders.this.reloadReminders();
                            refreshList();
                        }
                    });
                }
            }
        }
        View muteButton = layout.findViewById(R.id.btn_other2);
        ImageView imageView = (ImageView) muteButton.findViewById(R.id.btn_other_icon2);
        TextView textView = (TextView) muteButton.findViewById(R.id.btn_other_label2);
        if (muteButton != null && imageView != null && textView != null) {
            muteButton.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.ic_context_disable_audio_s);

            // The mute state is kept per notification id, under the MUTED_UNTIL_NOTIF_ID
            // preference name followed by the id. The "until" time is shown only while it has not
            // yet passed.
            final int notifId = Ops.planNotifId(rem.getSortOrder());
            long until = Conf.getLong(context, PrefKey.MUTED_UNTIL_NOTIF_ID.name() + notifId);
            String timestampStr = until >= current ? ": " + DateTimeUtils.formatDateTimeRelativeSeconds(context, until) : "";
            textView.setText(getString(R.string.not_until) + timestampStr);
            muteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the mute-until choice and at once cancels the notification if it is
                    // showing.
                    AppUtils.startMuteUntil(context, notifId, "Reminders");
                    NotificationHelper.cancelNotif(context, notifId);
                }
            });
        }
        View deleteButton = layout.findViewById(R.id.btn_delete);
        if (deleteButton != null) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is deleted until the user confirms in the dialog that confirmDelete
                    // opens.
                    confirmDelete(rem.getSortOrder());
                }
            });
        }
        View markDoneButton = layout.findViewById(R.id.btn_mark_done);
        // Offered only for reminders in mode one. It goes through processReminder with true, so
        // the notification showing is cancelled and the next occurrence, or deletion or
        // switch-off, follows.
        if (markDoneButton != null && rem.isModeOne()) {
            markDoneButton.setVisibility(View.VISIBLE);
            markDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processReminder(context, rem, true);
                    showNextAlarmToast(context, rem);
                    Reminders.this.reloadReminders();
                    refreshList();
                }
            });
        }
        final ImageButton menuButton = (ImageButton) layout.findViewById(R.id.menu);
        final LinearLayout details = (LinearLayout) layout.findViewById(R.id.details);

        // Toggles the details panel and records the state by sort order. It scrolls the row into
        // view only when expanding.
        View.OnClickListener expandListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = rem.getSortOrder();
                if (expandedStates.get(id)) {
                    details.setVisibility(View.GONE);
                    expandedStates.put(id, false);
                } else {
                    details.setVisibility(View.VISIBLE);
                    expandedStates.put(id, true);
                    AppUtils.scrollToViewTop(scrollView, layout, uiHandler);
                }
            }
        };
        if (details != null) {
            if (menuButton != null) {
                menuButton.setOnClickListener(expandListener);
            }
            if (nameView != null) {
                nameView.setText(rem.getName());
                nameView.setOnClickListener(expandListener);
            }
            // Rows are inflated again on every refresh, so the saved state is applied again here
            // to keep expanded rows open.
            if (expandedStates.get(rem.getSortOrder())) {
                details.setVisibility(View.VISIBLE);
            } else {
                details.setVisibility(View.GONE);
            }
        }

        // Called with false, so building a row never opens the edit dialog, even if the time has
        // passed.
        updateOnOffIcon(rem, rem.getMode(), false);

        final int position2 = position;
        // Adding to remindersContainer must happen on the UI thread. The final copy of position
        // lets the runnable capture it.
        AppUtils.postRunnable(context, uiHandler, new Runnable() {
            public void run() {
                AppUtils.addViewAt(remindersContainer, layout, position2);
            }
        }, true, true);
        positionById.append(rem.getSortOrder(), position2);
    }

    /**
     * Adds the "recc" spinner inside the alarm group, then one hidden "groupFill" group per
     * recurrence option. The element ids used here are the ones the confirm listener in
     * showEditDialog reads back.
     */
    private void addReccOptions(FlexibleDialog dialog, final String groupId2) {
        dialog.addElement("multiLineSpinner", "recc");
        dialog.setParent(groupId2);

        String[] strings = new String[RECC_OPTIONS.length];
        // Stays at 0, the "never" option, when the reminder's recurrence type matches no entry.
        int reccIdx = 0;

        for (int[] opt : RECC_OPTIONS) {
            int id = opt[0];
            int reccType = opt[1];
            int resId = opt[2];
            strings[id] = context.getString(resId);
            if (reccType == editedRem.getReminderType(context, false)) {
                reccIdx = id;
            }
            dialog.setSelectionRunnable(createReccChangeAction(dialog));
        }

        dialog.setList(strings);
        dialog.setSelection(reccIdx);
        for (int[] opt : RECC_OPTIONS) {
            int reccType = opt[1];
            String groupId = reccGroupName(opt[0]);
            dialog.addElement("groupFill", groupId);
            dialog.setHidden(true);
            dialog.setParent(groupId2);
            if (reccType == 0) {
                dialog.putString("orientation", "horizontal");
                // The counter gives every caption a unique element id, such as "view105".
                dialog.addElement("text", "view" + dialogIdCounter++);
                dialog.setParent(groupId);
                dialog.setTextValue(getString(R.string.rem_after_md) + " ");

                dialog.addElement("multiLineSpinner", "otamd");
                dialog.setParent(groupId);
                dialog.setList(ReminderSettings.getRemAfterMdLabels(context));
                // getRemAfterMdIndex turns the stored once-after code into a list index. The
                // confirm listener maps it back with getRemAfterMdCode.
                dialog.setSelection(ReminderSettings.getRemAfterMdIndex(editedRem.getOnceAfterMonthDay(context, false)));
                dialog.putInt("minHeight", R.dimen.action_button_min_height_mini);
                dialog.putBoolean("lowercase", true);
            } else if (reccType == 1) {
                dialog.putString("orientation", "horizontal");
                dialog.addElement("text", "view" + dialogIdCounter++);
                dialog.setParent(groupId);
                dialog.setCaptionResId(R.string.r_every);
                dialog.addElement("numberInput", "everyX");
                dialog.setParent(groupId);
                // The number input starts from the stored repeat count. "everyXu" holds the unit,
                // as an index converted with getIntervalIndex and getIntervalCode.
                dialog.setSelection(editedRem.getRepeatEvery(context, false));
                dialog.addElement("multiLineSpinner", "everyXu");
                dialog.setParent(groupId);
                dialog.setList(ReminderSettings.getIntervalLabels(context));
                dialog.setSelection(ReminderSettings.getIntervalIndex(editedRem.getRepeatUnit(context, false)));
                dialog.putInt("minHeight", R.dimen.action_button_min_height_mini);
                dialog.putBoolean("lowercase", true);
            } else if (reccType == 4) {
                dialog.addElement("group", "XMAWrapTop");
                dialog.putString("orientation", "horizontal");
                dialog.setParent(groupId);
                dialog.addElement("text", "view" + dialogIdCounter++);
                dialog.setParent("XMAWrapTop");
                dialog.setCaptionResId(R.string.r_every);
                dialog.addElement("numberInput", "everyXmonthsA");
                dialog.setParent("XMAWrapTop");
                dialog.setSelection(editedRem.getRepeatMonth(context, false));
                dialog.addElement("text", "view" + dialogIdCounter++);
                dialog.setParent("XMAWrapTop");
                dialog.setCaptionResId(R.string.opt_every_months);

                dialog.addElement("group", "XMAWrapBottom");
                dialog.putString("orientation", "horizontal");
                dialog.setParent(groupId);
                dialog.addElement("text", "view" + dialogIdCounter++);
                dialog.setParent("XMAWrapBottom");
                dialog.setCaptionResId(R.string.rem_on_the_day);
                dialog.addElement("multiLineSpinner", "everyXMA1");
                dialog.setParent("XMAWrapBottom");
                dialog.setList(ReminderSettings.getMonthDayLabels(context));
                dialog.setSelection(ReminderSettings.getMonthDayIndex(editedRem.getRepeatAnchorA(context, false)));
                dialog.addElement("multiLineSpinner", "everyXMA2");
                dialog.setParent("XMAWrapBottom");
                dialog.setList(ReminderSettings.getDayTypeLabels(context));
                dialog.setSelection(ReminderSettings.getDayTypeIndex(editedRem.getRepeatAnchorB(context, false)));
            } else if (reccType == 3) {
                // Type 3: a count of months plus a day-of-month picker ("everyXmonthsDays"). The
                // confirm listener rejects an empty day selection.
                dialog.addElement("group", "XmonthsWrapTop");
                dialog.putString("orientation", "horizontal");
                dialog.setParent(groupId);
                dialog.addElement("text", "view" + dialogIdCounter++);
                dialog.setParent("XmonthsWrapTop");
                dialog.setCaptionResId(R.string.r_every);
                dialog.addElement("numberInput", "everyXmonths");
                dialog.setParent("XmonthsWrapTop");
                dialog.setSelection(editedRem.getRepeatMonth(context, false));
                dialog.addElement("text", "view" + dialogIdCounter++);
                dialog.setParent("XmonthsWrapTop");
                dialog.setCaptionResId(R.string.opt_every_months);

                dialog.addElement("MONTHDAYS", "everyXmonthsDays");
                dialog.setInitialValue(editedRem.getRepeatMonthDays(context, false));
                dialog.setParent(groupId);
            } else if (reccType == 2) {
                // Type 2: a count of weeks plus a weekday picker ("everyXweeksDays"). The confirm
                // listener rejects an empty selection, and it also requires the allowed days to
                // match this selection.
                dialog.addElement("group", "XweeksWrapTop");
                dialog.putString("orientation", "horizontal");
                dialog.setParent(groupId);
                dialog.addElement("text", "view" + dialogIdCounter++);
                dialog.setParent("XweeksWrapTop");
                dialog.setCaptionResId(R.string.r_every);
                dialog.addElement("numberInput", "everyXweeks");
                dialog.setParent("XweeksWrapTop");
                dialog.setSelection(editedRem.getRepeatWeek(context, false));
                dialog.addElement("text", "view" + dialogIdCounter++);
                dialog.setParent("XweeksWrapTop");
                dialog.setCaptionResId(R.string.opt_every_weeks);

                dialog.addElement("WEEKDAYS", "everyXweeksDays");
                dialog.setInitialValue(editedRem.getRepeatWeekDays(context, false));
                dialog.setParent(groupId);
            }
        }
    }

    /**
     * Maps a recurrence type to its list index. An unknown type falls back to 0, the "never" row.
     * With the shown table, type 3 gives 3.
     */
    protected int findReccIndex(int reccType) {
        for (int[] opt : RECC_OPTIONS) {
            if (opt[1] == reccType) {
                return opt[0];
            }
        }
        return 0;
    }

    private void addSortOption(final FlexibleDialog dialog, String listId,
                               int labelResId, final int sortValue) {
        if (dialog == null) {
            AppUtils.logWithTag("e", "dialog is null");
            return;
        }
        // Clicking an entry dismisses the dialog, stores and saves the sort mode, then reloads and
        // rebuilds the list in the new order.
        dialog.setItemListener(listId, context.getString(labelResId), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sortBy = sortValue;
                AppUtils.savePrefInt(context, PrefKey.REM_SORT_BY.name(), sortValue, true);
                Reminders.this.reloadReminders();
                refreshList();
            }
        });
    }

    private void showEditDialog(final boolean addName, final boolean addDescription) {
        if (editedRem == null) {
            AppUtils.logWithTag("e", "reminder is null, returning");
            return;
        }
        // A positive sort order means the reminder is already in the database. This decides the
        // title, the initial values, the time checks and whether confirm updates or inserts.
        boolean isExisting = editedRem.getSortOrder() > 0;

        // Kept to detect a sound change on confirm
        final String originalSound = editedRem.getSchedule(context, false, false);
        // Initial time: a new reminder, or a stored end time of 0 or less, starts one hour from
        // now (3,600,000 ms). A future end time is used as it is. A past end time becomes the next
        // occurrence for recurrent reminders and stays as it is for one-time ones. Example: a new
        // reminder opened at 14:20 shows 15:20.
        selectedCalendar = Calendar.getInstance();
        long current = System.currentTimeMillis();
        selectedCalendar.setTimeInMillis(isExisting ? (
                editedRem.getEndTime() < current
                        ? editedRem.getEndTime() <= 0
                        ? current + 3600000L
                        : (editedRem.hasReminderType(context, false))
                        ? computeNextTime(context, editedRem)
                        : editedRem.getEndTime()
                        : editedRem.getEndTime())
                : current + 3600000L);
        editDialog = new FlexibleDialog(context);
        String title = isExisting ? "" : getString(R.string.new_reminder);
        editDialog.putArgument("title", title);
        // Only a new reminder gets focus and the cursor at the end of the name. An existing one
        // gets its current name as the initial value.
        if (addName) {
            editDialog.addElement("textInput", "name");
            editDialog.setHintText(getString(R.string.name_intro));
            editDialog.setDialogId(dialogIdCounter++);
            editDialog.putBoolean("seamless", true);
            editDialog.putBoolean("TEXT_BOLD", true);
            if (!isExisting) {
                editDialog.setCursorEnd();
                editDialog.requestFocus();
            }
            if (isExisting) {
                editDialog.setInitialValue(editedRem.getName());
            }
        }
        if (addDescription) {
            editDialog.addElement("textInput", "desc");
            editDialog.setHintText(getString(R.string.description));
            editDialog.setDialogId(dialogIdCounter++);
            editDialog.putBoolean("seamless", true);
            if (isExisting) {
                editDialog.setInitialValue(editedRem.getSyncToken());
            }
        }

        // Must come after editDialog is assigned, because the nagger and sound helpers it calls
        // write to the editDialog field.
        addAlarmOptions(editDialog);

        final boolean existing = isExisting;
        // The confirm handler, installed as the negative listener. It reads the fields in order
        // and returns early with a message on the first invalid one. Setters from earlier steps
        // have by then already changed editedRem in memory, but nothing is saved until the end.
        editDialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String minutes = "";
                boolean valueChanged = false;

                String name;
                if (addName) {
                    // A blank name blocks saving. A new reminder always takes the name, and an
                    // existing one counts as changed only when the text differs.
                    name = editDialog.getTrimmedText("name");
                    if (AppUtils.isBlank(name)) {
                        DialogFactory.showOkMessage(context, R.string.name_cannot_be_empty);
                        return;
                    }
                    if (!existing || !AppUtils.equalsNullable(name, editedRem.getName())) {
                        editedRem.setName(name);
                        valueChanged = true;
                    }
                }

                String desc;
                if (addDescription) {
                    desc = editDialog.getTrimmedText("desc");
                    if (!existing || !AppUtils.equalsNullable(desc, editedRem.getSyncToken())) {
                        editedRem.setSyncToken(desc);
                        valueChanged = true;
                    }
                }

                // The time is checked only when it is new or differs from the stored end time. A
                // past time is rejected, and otherwise start and end both take the chosen value.
                long time = selectedCalendar.getTimeInMillis();
                if (!existing || time != editedRem.getEndTime()) {
                    if (time < System.currentTimeMillis()) {
                        DialogFactory.showOkMessage(context, R.string.rem_in_past);
                        return;
                    }
                    editedRem.setStartTime(context, time, "configureRem NOT existing");
                    editedRem.setEndTime(context, time, "configureRem NOT existing");
                    valueChanged = true;
                }
                // The spinner index is turned into a type through the option tables. With the
                // shown tables the two are the same.
                int alarmIdx = editDialog.getSelectedIndex("alarm");
                int alarmVal = alarmIdToType(alarmIdx);
                if (alarmVal != editedRem.getAnchorType(context, false)) {
                    editedRem.setAnchorType(alarmVal);
                    valueChanged = true;
                }

                int reccIdx = editDialog.getSelectedIndex("recc");
                int recc = reccIdToType(reccIdx);
                if (recc != editedRem.getReminderType(context, false)) {
                    editedRem.setReminderType(recc);
                    valueChanged = true;
                }
                int i;
                if (recc == 0) {
                    i = ReminderSettings.getRemAfterMdCode(editDialog.getSelectedIndex("otamd"));
                    if (i != editedRem.getOnceAfterMonthDay(context, false)) {
                        editedRem.setOnceAfterMonthDay(i);
                        valueChanged = true;
                    }
                } else if (recc == 1) {
                    // getIntValue falls back to 1. The repeat count is stored whether or not it
                    // changed, and the flag is raised only when it differs.
                    i = editDialog.getIntValue("everyX", 1);
                    if (i != editedRem.getRepeatEvery(context, false)) {
                        valueChanged = true;
                    }
                    editedRem.setRepeatEvery(i);
                    i = editDialog.getSelectedIndex("everyXu");
                    if (ReminderSettings.getIntervalCode(i) != editedRem.getRepeatUnit(context, false)) {
                        editedRem.setRepeatUnit(ReminderSettings.getIntervalCode(i));
                        valueChanged = true;
                    }
                } else if (recc == 4) {
                    i = editDialog.getIntValue("everyXmonthsA", 1);

                    if (i != editedRem.getRepeatMonth(context, false)) {
                        editedRem.setRepeatMonth(i);
                        valueChanged = true;
                    }
                    i = editDialog.getSelectedIndex("everyXMA1");
                    if (ReminderSettings.getMonthDayCode(i) != editedRem.getRepeatAnchorA(context, false)) {
                        editedRem.setRepeatAnchorA(ReminderSettings.getMonthDayCode(i));
                        valueChanged = true;
                    }
                    i = editDialog.getSelectedIndex("everyXMA2");
                    if (ReminderSettings.getDayTypeCode(i) != editedRem.getRepeatAnchorB(context, false)) {
                        editedRem.setRepeatAnchorB(ReminderSettings.getDayTypeCode(i));
                        valueChanged = true;
                    }
                } else if (recc == 3) {
                    i = editDialog.getIntValue("everyXmonths", 1);

                    if (i != editedRem.getRepeatMonth(context, false)) {
                        editedRem.setRepeatMonth(i);
                        valueChanged = true;
                    }
                    // The name variable is reused here to hold the chosen month days as a string.
                    name = editDialog.getMonthDaysValue("everyXmonthsDays");

                    if (AppUtils.isBlank(name)) {
                        DialogFactory.showOkMessage(context, R.string.rem_choose_day);
                        return;
                    } else if (!AppUtils.equalsNullable(name, editedRem.getRepeatMonthDays(context, false))) {
                        editedRem.setRepeatMonthDays(name);
                        valueChanged = true;
                    }
                } else if (recc == 2) {
                    i = editDialog.getIntValue("everyXweeks", 1);

                    if (i != editedRem.getRepeatWeek(context, false)) {
                        editedRem.setRepeatWeek(i);
                        valueChanged = true;
                    }
                    name = editDialog.getWeekdaysValue("everyXweeksDays");

                    if (AppUtils.isBlank(name)) {
                        DialogFactory.showOkMessage(context, R.string.rem_choose_day);
                        return;
                    } else if (!AppUtils.equalsNullable(name, editedRem.getRepeatWeekDays(context, false))) {
                        editedRem.setRepeatWeekDays(name);
                        valueChanged = true;
                    }
                }
                // The nagger count comes from the "NF" text. Text that does not parse, including
                // empty input, is caught and stored as 0, which is what the field's "off" hint
                // stands for.
                int oldInt = editedRem.getNotifyCount(context, false);
                int nf;
                try {
                    nf = Integer.valueOf(editDialog.getTextValue("NF"));
                } catch (Exception e) {
                    AppUtils.logException("e", "Error", e);
                    nf = 0;
                }

                editedRem.setNotifyCount(nf);
                if (nf != oldInt) {
                    valueChanged = true;
                }
                // Allowed days may not be empty. With weekly recurrence they must equal the chosen
                // weekdays string exactly, otherwise the save is refused.
                name = editDialog.getWeekdaysValue("allowedDays");
                if (AppUtils.isBlank(name)) {
                    DialogFactory.showOkMessage(context, R.string.rem_choose_notif_day);
                    return;
                } else if (recc == 2 &&
                        !AppUtils.equalsNullable(name, editedRem.getRepeatWeekDays(context, false))) {
                    DialogFactory.showOkMessage(context, R.string.rem_allowed_days_weeks_mismatch);
                    return;
                } else if (!AppUtils.equalsNullable(name, editedRem.getAlertDays(context, false))) {
                    editedRem.setAlertDays(name);
                    valueChanged = true;
                }
                name = editDialog.getHoursValue("allowedHours");
                if (AppUtils.isBlank(name)) {
                    DialogFactory.showOkMessage(context, R.string.rem_choose_notif_hour);
                    return;
                } else if (!AppUtils.equalsNullable(name, editedRem.getAlertHours(context, false))) {
                    editedRem.setAlertHours(name);
                    valueChanged = true;
                }
                // Uses the allowed days and hours just written to editedRem. Example: if hour 22
                // is not allowed, a 22:30 reminder is refused with the "outside allowed days and
                // hours" message.
                if (!editedRem.isAlertDay(context, DateTimeUtils.getDayOfWeek(selectedCalendar))
                        || !editedRem.isAlertHour(context, DateTimeUtils.getHourOfDay(selectedCalendar))) {
                    DialogFactory.showOkMessage(context, R.string.rem_scheduled_outside_allowed_days_hours);
                    return;
                }
                // The volume increase value is parsed the same way as the nagger count, with 0
                // when the text does not parse.
                oldInt = editedRem.getInterval(context, false);
                try {
                    i = Integer.valueOf(editDialog.getTextValue("incVol"));
                } catch (Exception e) {
                    AppUtils.logException("e", "Error", e);
                    i = 0;
                }

                editedRem.setInterval(i);
                if (i != oldInt) {
                    valueChanged = true;
                }
                // Only on Android 8.0 and above. minutes stays empty unless the value parses as 0
                // or more, and the empty string is then stored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String oldMinutes = editedRem.getSnoozeMinutes(context, false);
                    try {
                        i = Integer.valueOf(editDialog.getTextValue("hideNotif"));
                        if (i >= 0) {
                            minutes = "" + i;
                        }
                    } catch (Exception e) {
                        AppUtils.logException("e", "Error", e);
                    }
                    editedRem.setSnoozeMinutes(minutes);
                    if (!AppUtils.equalsNullable(minutes, oldMinutes)) {
                        valueChanged = true;
                    }
                }

                // applySound has already written any new sound into editedRem while the dialog was
                // open, so the only way to detect a change is against the value captured when the
                // dialog opened.
                if (!AppUtils.equalsNullable(editedRem.getSchedule(context, false, false), originalSound)) {
                    valueChanged = true;
                }
                final boolean hasChanged = valueChanged;
                // The dialog closes only after every check has passed. Validation messages leave
                // it open for correction.
                FlexibleDialog.hideDialogWhenReady(editDialog);
                if (hasChanged) {
                    AppUtils.logMessage(null, "e", "Updating reminder", null);
                    if (existing) {
                        reminderDb.updateReminder(editedRem);
                    } else {
                        // An insert returns the new id, which becomes the sort order. On an id of
                        // 0 or less the sort order stays as it was.
                        int id = reminderDb.addReminder(editedRem);
                        if (id <= 0) {
                            AppUtils.logWithTag("e", "Failed to add reminder! id returned = " + id);
                        } else {
                            editedRem.setSortOrder(id);
                        }
                    }
                    Reminders.this.reloadReminders();
                    refreshList();
                    // The old alarm is cancelled first. A new notification is scheduled only when
                    // the reminder is enabled and its start time is ahead.
                    Ops.cancelTaskAlarm(context, editedRem.getSortOrder());
                    long current = System.currentTimeMillis();
                    if (editedRem.getMode() == 1 && editedRem.getStartTime() > current) {
                        NotificationHelper.scheduleNotif(context, Ops.planNotifId(editedRem.getSortOrder()),
                                editedRem.getStartTime(), "NOTIF_REM", true);
                    }
                } else {
                    AppUtils.logMessage(null, "e", "No change", null);
                }
            }
        });
        editDialog.show(getSupportFragmentManager(), "defineRem");
    }

    /**
     * Opens an "are you sure" dialog. Confirming dismisses it, deletes the reminder, cancels its
     * alarm and rebuilds the list.
     */
    private void confirmDelete(final int id) {
        String message = context.getString(R.string.are_you_sure);
        auxDialog = DialogFactory.createTitledDialog(context, null, message, null, null,
                context.getString(R.string.remove), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        auxDialog.dismiss();
                        reminderDb.deleteReminder(id);
                        Ops.cancelTaskAlarm(context, id);
                        Reminders.this.reloadReminders();
                        refreshList();
                    }
                }, null);
    }

    /**
     * Names the group that holds an alarm option's fields. Index 1 gives "alarmGroup1", the only
     * such group with the shown table.
     */
    private String alarmGroupName(int id) {
        return "alarmGroup" + id;
    }


    /**
     * Moves the start time forward by the repeat month count, goes to day 1, then steps day by day
     * until a chosen month day is reached. The time of day is kept. Example: from 15 March every 2
     * months on the 10th, it reaches 1 May and then 10 May. It gives up and returns null after
     * more than 31 steps.
     */
    private static Calendar advanceToDayOfMonth(final Context context, Calendar cal, ReminderSettings rem, long start) {
        cal.setTimeInMillis(start);
        List<Integer> monthDays = new ArrayList<Integer>();
        cal.add(Calendar.MONTH, rem.getRepeatMonth(context, false));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int maxLoops = 0;
        while (!rem.isMonthDay(context, cal.get(Calendar.DAY_OF_MONTH))) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            maxLoops++;
            if (maxLoops > 31) {
                AppUtils.logMessage(context, "e", "Can't find the day of month");
                return null;
            }
        }
        if (rem.getRepeatAnchorA(context, false) == 0) {
            rem.getRepeatAnchorB(context, false);
        } else if (rem.getRepeatAnchorA(context, false) != 1
                && rem.getRepeatAnchorA(context, false) != 2) {
            rem.getRepeatAnchorA(context, false);
        }
        return cal;
    }

    /**
     * Computes the next occurrence of a recurrent reminder and moves it into
     * the allowed days and hours.
     */
    private static long computeNextTime(Context context, ReminderSettings rem) {
        Calendar cal = Calendar.getInstance();
        // The stored end time is the base. processReminder moves only the start for nagger
        // repeats, so recurrences are counted from the last real occurrence.
        long currentStart = rem.getEndTime();
        int maxLoops = 0;
        long current = System.currentTimeMillis();
        if (rem.getReminderType(context, false) == 1) {
            if (rem.getRepeatUnit(context, false) == 0) {
                // Unit 0 steps by calendar days
                cal.setTimeInMillis(currentStart);
                // Calendar.add on DAY_OF_MONTH keeps the clock time even across daylight-saving
                // changes. The base moves forward by the repeat count once.
                cal.add(Calendar.DAY_OF_MONTH, rem.getRepeatEvery(context, false));
                currentStart = cal.getTimeInMillis();
            } else {
                // Skips whole intervals in one step, and the loop below then adds at most 10 more.
                // Example: base 08:00, interval 3 h, now 15:30: the 7.5 h gap gives 2 loops, so
                // 14:00, and the loop adds one more to reach 17:00.
                if (currentStart < current) {
                    int loops = (int) ((current - currentStart) / rem
                            .getRepeatIntervalMillis(context));
                    currentStart += (rem
                            .getRepeatIntervalMillis(context) * loops);
                }
                while (currentStart < current && maxLoops < 10) {
                    maxLoops++;
                    currentStart += rem
                            .getRepeatIntervalMillis(context);
                }
            }
        } else if (rem.getReminderType(context, false) == 2) {
            // Weekly recurrence is worked out only when the base has passed. The first loop looks
            // for a chosen weekday later in the same week, starting the day after the base. If it
            // finds none, it stops on the first day of the next week.
            if (currentStart < current) {
                AppUtils.logError("REMSET nextByRecc < now");
                long nextSchedule;
                cal.setTimeInMillis(currentStart);
                int weeks = rem.getRepeatWeek(context, false);
                // WEEK_OF_YEAR and the start of the week follow the default locale, so the week
                // boundary this loop tests depends on it.
                int start = cal.get(Calendar.WEEK_OF_YEAR);
                cal.add(Calendar.DAY_OF_MONTH, 1);
                maxLoops = 0;
                while (start == cal.get(Calendar.WEEK_OF_YEAR) &&
                        !rem.isWeekDay(context, cal.get(Calendar.DAY_OF_WEEK))) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    // If no chosen weekday turns up within about a week, the unchanged base is
                    // returned, which may still lie in the past.
                    if (maxLoops++ >= 7) {
                        AppUtils.logMessage(context, "e", "Can't find the day of week (1)");
                        return currentStart;
                    }
                }
                // Reached whenever the scan left the week; weeks - 1
                // further weeks are then skipped. Example with Sunday as first weekday, Monday
                // only, every 2 weeks: from Monday the 1st the scan stops on Sunday the 7th. One
                // week is added to reach Sunday the 14th, and the next loop lands on Monday the
                // 15th.
                if (start != cal.get(Calendar.WEEK_OF_YEAR)) {
                    cal.add(Calendar.WEEK_OF_YEAR, weeks - 1);
                }
                maxLoops = 0;
                while (!rem.isWeekDay(context, cal.get(Calendar.DAY_OF_WEEK))) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    if (maxLoops++ >= 7) {
                        AppUtils.logMessage(context, "e", "Can't find the day of week (2)");
                        return currentStart;
                    }
                }
                nextSchedule = cal.getTimeInMillis();
                currentStart = nextSchedule;
            }
        } else if (rem.getReminderType(context, false) == 3) {
            // Monthly days follow the same two-stage scan as the weekly case. Example: days 5 and
            // 20 every 3 months with base 20 January: the scan leaves January on 1 February, 2
            // more months give 1 April, and the second loop stops on 5 April.
            if (currentStart < current) {
                long nextSchedule;
                cal.setTimeInMillis(currentStart);
                int months = rem.getRepeatMonth(context, false);
                int start = cal.get(Calendar.MONTH);
                cal.add(Calendar.DAY_OF_MONTH, 1);
                maxLoops = 0;

                while (start == cal.get(Calendar.MONTH) &&
                        !rem.isMonthDay(context, cal.get(Calendar.DAY_OF_MONTH))
                        && maxLoops < 35) {
                    maxLoops++;
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    if (maxLoops > 31) {
                        AppUtils.logMessage(context, "e", "Can't find the day of month");
                        return currentStart;
                    }
                }
                // Runs only when the scan left the base month. If another chosen day was found in
                // the same month, that day is used without any month skip.
                if (start != cal.get(Calendar.MONTH)) {
                    cal.add(Calendar.MONTH, months - 1);
                }
                maxLoops = 0;
                while (!rem.isMonthDay(context, cal.get(Calendar.DAY_OF_MONTH))
                        && maxLoops < 35) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    maxLoops++;
                    if (maxLoops > 31) {
                        AppUtils.logMessage(context, "e", "Can't find the day of month");
                        return currentStart;
                    }
                }

                nextSchedule = cal.getTimeInMillis();
                currentStart = nextSchedule;
            }
        } else if (rem.getReminderType(context, false) == 4) {
            if (currentStart < current) {
                cal = advanceToDayOfMonth(context, cal, rem, currentStart);
                currentStart = cal.getTimeInMillis();
            }
        } else {
            AppUtils.logMessage(context, "e", "Other recc types not implemented yet");
        }
        // Moves the result into the allowed window. A day that is not allowed adds a whole day and
        // keeps the hour; an hour that is not allowed adds one hour. Example: Friday 23:00 with
        // weekdays and hours from 8 allowed: Saturday 00:00, Sunday, Monday 00:00, then eight hour
        // steps to 08:00.
        cal.setTimeInMillis(currentStart);

        maxLoops = 0;

        while (true) {
            // The window search stops after 36 passes, and whatever time was reached is returned
            // even if it is still outside the window.
            if (maxLoops > 35) {
                break;
            }
            maxLoops++;
            if (!rem.isAlertDay(context, DateTimeUtils.getDayOfWeek(cal))) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
                continue;
            }
            if (!rem.isAlertHour(context, DateTimeUtils.getHourOfDay(cal))) {
                cal.add(Calendar.HOUR_OF_DAY, 1);
                continue;
            }
            break;
        }
        return cal.getTimeInMillis();
    }

    /**
     * Runs on every change of the "alarm" spinner. Type 0 hides the type-1 group, and type 1 shows
     * the group named after the selected index, which is the same group because index and type
     * match.
     */
    public Runnable createAlarmChangeAction(final FlexibleDialog dialog) {
        return new Runnable() {
            @Override
            public void run() {
                if (dialog == null) {
                    AppUtils.logWithTag("e", "dialog is null");
                    return;
                }
                int idx = dialog.getSelectedIndex("alarm");
                int id = alarmIdToType(idx);
                String groupId = alarmGroupName(idx);

                AppUtils.logError("change, idx=" + idx + ", id=" + id + ", group=" + groupId);
                if (id == 0) {
                    dialog.hideElement(alarmGroupName(alarmIndexOf(1)));
                } else if (id == 1) {
                    AppUtils.logError("Showing " + groupId);
                    dialog.showGroup(groupId);
                } else {
                    AppUtils.logError("Unsupported id=" + id);
                }
            }
        };
    }

    /**
     * Runs on every change of the "recc" spinner. It shows the group for the selected index and
     * hides the groups of the other types by name, so only one recurrence's fields are visible at
     * a time.
     */
    public Runnable createReccChangeAction(final FlexibleDialog dialog) {
        return new Runnable() {
            @Override
            public void run() {
                if (dialog == null) {
                    AppUtils.logWithTag("e", "dialog is null");
                    return;
                }
                int idx = dialog.getSelectedIndex("recc");
                int id = reccIdToType(idx);
                String groupId = reccGroupName(idx);

                AppUtils.logError("change, idx=" + idx + ", id=" + id + ", group=" + groupId);
                if (id == 0) {
                    dialog.showGroup(reccGroupName(findReccIndex(0)));
                    dialog.hideElement(reccGroupName(findReccIndex(1)));
                    dialog.hideElement(reccGroupName(findReccIndex(3)));
                    dialog.hideElement(reccGroupName(findReccIndex(2)));
                } else if (id == 1) {
                    dialog.hideElement(reccGroupName(findReccIndex(0)));
                    dialog.hideElement(reccGroupName(findReccIndex(3)));
                    dialog.hideElement(reccGroupName(findReccIndex(2)));
                    dialog.showGroup(groupId);
                } else if (id == 3) {
                    dialog.hideElement(reccGroupName(findReccIndex(0)));
                    dialog.hideElement(reccGroupName(findReccIndex(1)));
                    dialog.hideElement(reccGroupName(findReccIndex(2)));
                    dialog.showGroup(groupId);
                } else if (id == 4) {
                    dialog.hideElement(reccGroupName(findReccIndex(0)));
                    dialog.hideElement(reccGroupName(findReccIndex(1)));
                    dialog.hideElement(reccGroupName(findReccIndex(3)));
                    dialog.hideElement(reccGroupName(findReccIndex(2)));
                    dialog.showGroup(groupId);
                } else if (id == 2) {
                    dialog.hideElement(reccGroupName(findReccIndex(0)));
                    dialog.hideElement(reccGroupName(findReccIndex(1)));
                    dialog.hideElement(reccGroupName(findReccIndex(3)));
                    dialog.showGroup(groupId);
                } else {
                    AppUtils.logError("Unsupported id=" + id);
                }
            }
        };
    }

    /**
     * Maps an alarm type to its list index, falling back to 0. With the shown table, type 1 gives
     * 1.
     */
    protected int alarmIndexOf(int id) {
        for (int[] opt : ALARM_OPTIONS) {
            if (opt[1] == id) {
                return opt[0];
            }
        }
        return 0;
    }

    /**
     * A null bundle leaves both fields unchanged. A bundle without a key resets that field to its
     * default, 100 or -1.
     */
    public void readDestination(Bundle bundle) {
        if (bundle != null) {
            destination = bundle.getByte("destination", (byte) 100);
            destinationId = bundle.getInt("destinationId", -1);
        }
    }

    /**
     * Keeps the intent and reopens the database if the handle is missing or closed. The other
     * entry points use the same check before any query.
     */
    public void handleIntent(Intent intent) {
        currentIntent = intent;
        String action = intent.getAction();
        if (reminderDb == null || !reminderDb.isDatabaseOpen()) {
            reminderDb = GoalistDatabase.getInstance(appContext);
        }
    }

    /**
     * Rebuilds every row on a new thread. Each row is inflated again and added through the UI
     * handler at its list position, and the add button is created only if the container lacks one.
     */
    public void refreshList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (remindersContainer == null || reminders == null) {
                    AppUtils.logWithTag("e", "mContainer=" + remindersContainer + ", mRemindersList=" + reminders);
                    return;
                }
                // The size is read before binding begins. It is passed to the trim call below
                // together with 1.
                int size = reminders.size();

                int pos = 0;
                for (ReminderSettings rem : reminders) {
                    bindReminderRow(pos++, rem);
                }
                uiHandler.post(new Runnable() {
                    public void run() {
                        View existingButton = remindersContainer.findViewById(AppUtils.getAddButtonId());
                        if (existingButton == null) {
                            View addButton = AppUtils.getDialogLayout(context, getString(R.string.new_reminder));
                            addButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    startNewReminder();
                                }
                            });
                            remindersContainer.addView(addButton);
                        }

                    }
                });
                AppUtils.trimChildViewsFromEnd(uiHandler, size, 1, remindersContainer);
                // Cleared once a rebuild has run, so onResume skips the next reload unless
                // something sets the flag again.
                reloadNeeded = false;
            }
        }).start();
    }

    /**
     * Works only on a row already in viewCache; for any other reminder it does nothing. Only the
     * on/off click passes true for createTaskIfTimeIsOut, so only a click can open the edit dialog
     * from here.
     */
    public void updateOnOffIcon(ReminderSettings rem, int mode, boolean createTaskIfTimeIsOut) {
        View row = cachedRowView(100, rem.getSortOrder(), null);
        if (row == null) {
            return;
        }
        ImageView onOff = (ImageView) row.findViewById(R.id.on_off);
        if (onOff == null) {
            return;
        }
        // The disabled icon is the default. Mode 1 switches to the enabled icon, and styleLevel
        // picks the "_s" variant at 10 and above.
        int iconResId = styleLevel >= 10
                ? R.drawable.ic_module_disabled_s : R.drawable.ic_module_disabled;
        if (mode == 1) {
            iconResId = styleLevel >= 10
                    ? R.drawable.ic_module_enabled_s : R.drawable.ic_module_enabled;
        }
        onOff.setImageResource(iconResId);
        TextView underName = (TextView) row.findViewById(R.id.under_name);
        if (underName != null) {
            if (mode == 1) {
                underName.setVisibility(View.VISIBLE);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(rem.getStartTime());
                String countdown = "";
                long diff = rem.getStartTime() - System.currentTimeMillis();
                if (diff > 0) {
                    countdown = " (" + String.format(getString(R.string.in_dhms),
                            DateTimeUtils.formatDurationFlags(context, diff, true, true, true, true, false, true, true, false, true, false, null, true))
                            + ")";
                } else if (createTaskIfTimeIsOut) {
                    editedRem = rem;
                    showEditDialog(true, true);
                }
                underName.setText(DateTimeUtils.formatDateTime(context, cal) + countdown);
            } else {
                underName.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResult(String tag, String action, Object data) {
        AppUtils.logError(String.format("tag=%s, action=%s, data=%s)", tag, action, data));
        Ops.silenceSpeech(context);
        if (tag.equals(ActionType.DATE.name()) && fromDateButton != null) {
            selectedDate = (String) data;
            fromDateButton.setText(DateTimeUtils.formatDateString(context, selectedDate));
            // Keeps selectedCalendar in step with the date string, so the saved time uses the new
            // date with the hour and minute already chosen.
            DateTimeUtils.setCalendarDate(selectedCalendar, selectedDate);
        } else if (tag.equals(getString(R.string.tts_text))) {
            if (auxDialog == null) {
                AppUtils.logWithTag("e", "mAuxDialog == null");
                return;
            }
            String newSound = AppUtils.buildTtsSoundString(context, auxDialog);
            if (!AppUtils.equalsNullable(newSound, editedRem.getSchedule(context, false, false))) {
                applySound(newSound);
            }
        }

        // Any result from the playback dialog stops the recorder first, including a cancel.
        if (recorder != null && tag.equals("PLAY_RECORD")) {
            recorder.stop();
        }
        // Saves when the playback dialog returns "save", or when the overwrite question returns
        // "overwrite". The recording is moved from its temporary path to the name typed in the
        // record dialog.
        if (recorder != null &&
                (tag.equals("PLAY_RECORD") && data.equals(getString(R.string.save))
                        || (tag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name())
                        && data.equals(getString(R.string.overwrite))))) {
            recorder.stop();
            String recordedPath = recorder.getRecordedFilePath();
            if (AppUtils.isBlank(recordedPath)) {
                return;
            }
            File source = new File(recordedPath);
            String filename = null;
            if (recordDialog != null) {
                filename = recordDialog.getTrimmedText("filename");
            }
            // Adds the recorder's default extension when the name does not already end in .3gp or
            // .m4a. Example: "morning" becomes "morning" plus the extension getFileExtension
            // returns.
            if (!(filename.endsWith(".3gp") || filename.endsWith(".m4a"))) {
                filename += AudioRecorder.getFileExtension(context);
            }
            AppUtils.logError("Notif: recordedPath=" + recordedPath + ", saveFileName=" + filename);
            String targetPath = recorder.resolvePath(filename);
            File target = new File(targetPath);

            // An existing file without an "overwrite" answer raises a question tagged
            // AUDIO_SAVE_CONFIRM_OVERWRITE. Its answer comes back into this method and reaches the
            // save branch again.
            if (target.exists() && !data.equals(getString(R.string.overwrite))) {
                DialogFactory.createDialog(context, getString(R.string.warning),
                        getString(R.string.file_exists_overwrite), null, getString(R.string.overwrite),
                        ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name());
            } else {
                source.renameTo(target);
                applySound(targetPath);
            }
        }
        // && binds tighter than ||, so this runs for every CHOOSE_SOUND_DIALOG result, and for an
        // overwrite question only when it was cancelled.
        if (tag.equals("CHOOSE_SOUND_DIALOG")
                || tag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name())
                && data.equals(getString(android.R.string.cancel))) {
            Ops.silenceSpeech(context);
            final String originalPath = editedRem.getSchedule(context, false, false);
            // A cancelled overwrite reopens the record dialog with the same file name and
            // recording. Choosing "record own" creates a new recorder instead.
            if (data.equals(getString(R.string.record_own)) || tag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name())) {
                String filename = null;
                String recordingPath = null;
                if (tag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name()) && recordDialog != null && recorder != null) {
                    filename = recordDialog.getTrimmedText("filename");
                    recordingPath = recorder.getRecordedFilePath();
                } else {
                    recorder = new AudioRecorder(context);
                    // The default file name comes from the reminder's name unless the current
                    // sound is a file in the recorder's storage. In that case the existing file
                    // name is offered, so saving replaces it.
                    filename = AppUtils.isBlank(originalPath) || !AudioRecorder.isPathInStorage(context, originalPath)
                            ? AppUtils.sanitizeText(String.format(getString(R.string.task_sound_filename), editedRem.getName()))
                            : FileUtils.getFileName(originalPath);
                    recordingPath = recorder.getTempRecordingPath();
                }
                Uri uri = !AppUtils.isBlank(editedRem.getSchedule(context, false, false))
                        ? Uri.parse(editedRem.getSchedule(context, false, false)) : null;
                String soundPath = uri != null ? uri.getPath() : null;
                AppUtils.logWithTag("e", "mEditedTask.getSound=" + soundPath);
                recordDialog = recorder.createPlayRecordDialog(
                        context, "PLAY_RECORD", soundPath, recordingPath, filename);
            } else if (data.equals(getString(R.string.from_sd))) {
                String path = editedRem.getSchedule(context, false, false);
                // The file chooser opens in the folder of the current sound when it lies under
                // external storage, and in the recorder's folder otherwise.
                if (path != null && path.startsWith(AppUtils.externalStoragePath)) {
                    AppUtils.openFileChooser(context, 1001,
                            FileUtils.getParentPath(path), path);
                } else {
                    AppUtils.openFileChooser(context, 1001,
                            AudioRecorder.getDirectoryOf(context), null);
                }
            } else if (data.equals(getString(R.string.system_ring))) {
                AppUtils.pickRingtone(context, originalPath, RingtoneManager.TYPE_RINGTONE);
            } else if (data.equals(getString(R.string.system_notif))) {
                AppUtils.pickRingtone(context, originalPath, RingtoneManager.TYPE_NOTIFICATION);
            } else if (data.equals(getString(R.string.system_alarm))) {
                AppUtils.pickRingtone(context, originalPath, RingtoneManager.TYPE_ALARM);
            } else if (data.equals(getString(R.string.reset_to_default))) {
                // Null clears the stored sound, and the reminder falls back to the default.
                applySound(null);
            } else if (data.equals(getString(R.string.tts_text))) {
                String oldSound = editedRem.getSchedule(context, false, false);
                auxDialog = AppUtils.createTtsDialog(context, themeConfig, oldSound,
                        NotificationHelper.shortenTitleWith(editedRem.getName(), false));
            }
        }
    }

    @Override
    public void onPositive(DialogFragment dialog) {
        AppUtils.logError("tag=" + dialog.getTag());
        if (dialog.getTag().equals(getString(R.string.tts_text))) {
            String newSound = AppUtils.buildTtsSoundString(context, auxDialog);
            applySound(newSound);
        }
    }

    /**
     * Adds the "NF" nagger count input to the given group. It is filled in only when the stored
     * count is above 0, so 0 shows as empty with the "off" hint, and the confirm listener turns
     * empty text back into 0.
     */
    protected void addNaggerField(String groupId) {
        editDialog.addElement("numberInput", "NF");
        editDialog.setParent(groupId);
        editDialog.setDialogId(dialogIdCounter++);
        editDialog.setTextValue(getString(R.string.env_opt_nagger));
        editDialog.setHintText(getString(R.string.off));
        if (editedRem.getNotifyCount(appContext, false) > 0) {
            editDialog.setSelection(editedRem.getNotifyCount(appContext, false));
        }
    }

    @Override
    public void onNegative(DialogFragment dialog) {
        AppUtils.logError("tag=" + dialog.getTag());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (reminderDb == null || !reminderDb.isDatabaseOpen()) {
            reminderDb = GoalistDatabase.getInstance(appContext);
        }
        AppUtils.logError("onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        String newSound;
        if (requestCode == 10001) {
            String[] result = AppUtils.parseRingtoneResult(requestCode, resultCode, data);
            if (result[0].equals("ok")) {
                if (result[1] != editedRem.getSchedule(context, false, false)) {
                    applySound(result[1]);
                }
            }
            return;
        } else if (requestCode == 10002) {
            if (resultCode == RESULT_OK) {
                newSound = data.getData().toString().replace("%20", " ");
            } else {
                return;
            }
        } else {
            return;
        }
        applySound(newSound);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open navigation drawer first, and only otherwise leaves the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
        if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // An empty bundle stands in for a missing one, so the expanded-state lookups below return
        // null instead of failing.
        if (savedState == null) {
            savedState = new Bundle();
        }
        appContext = getApplicationContext();
        activity = this;
        context = this;
        // Locale and theme are applied before setContentView so the inflated layout picks them up.
        AppUtils.applyLocale(this);
        styleLevel = AppUtils.applyThemeToActivity(this);
        themeHelper = ThemeHelper.getInstance(context, styleLevel);
        AppUtils.applyTheme(activity, styleLevel);
        themeConfig = IconSet.forTheme(context, styleLevel);

        // Starts the looper thread behind workerHandler. quitSafely in onDestroy ends it.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Looper.prepare();
                    workerHandler = new Handler();
                    Looper.loop();
                } catch (Throwable t) {
                    AppUtils.logMessage(context, "e", "NonUI looper error:", t);
                }
            }
        }).start();
        initialIntent = getIntent();
        uiHandler = new Handler();

        intentExtras = getIntent().getExtras();
        // The destination must be read before showGoalMenuDialog, which is passed both values.
        readDestination(intentExtras);
        setContentView(R.layout.reminders);
        outerLayout = (LinearLayout) findViewById(R.id.outer);
        AppUtils.showGoalMenuDialog(context, getSupportActionBar(), themeConfig, destination, destinationId);
        if (reminderDb == null || !reminderDb.isDatabaseOpen()) {
            reminderDb = GoalistDatabase.getInstance(appContext);
        }
        handleIntent(getIntent());

        // Sets 0 (by name) as the default sort before it is read.
        Conf.setDefaultInt(PrefKey.REM_SORT_BY.name(), 0);
        sortBy = AppUtils.getIntPref(context, PrefKey.REM_SORT_BY.name());
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        remindersContainer = (LinearLayout) findViewById(R.id.container);
        int[] expandedIds = savedState.getIntArray("expandedIds");
        boolean[] expanded = savedState.getBooleanArray("expanded");
        // Expansion state is restored only when both arrays exist, are not empty and have the same
        // length, as onSaveInstanceState writes them.
        if (expandedIds != null && expanded != null && expandedIds.length > 0
                && expandedIds.length == expanded.length) {
            for (int i = 0; i < expandedIds.length; i++) {
                expandedStates.put(expandedIds[i], expanded[i]);
            }
        }
        if (AppUtils.isAdsEnabled(context)) {
            View bar = AppUtils.createBottomToolbar(context,
                    uiHandler, outerLayout, true, false, false, false, false, false, false);
            bar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reminders_menu, menu);
        // The sort item is added at run time with only a title. onOptionsItemSelected finds it by
        // comparing that title.
        menu.add(R.string.sort_by);
        AppUtils.setupMenu(context, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without destinationId gets the current destination, but only positive values
        // are copied. readDestination then keeps the current place instead of resetting it to the
        // defaults.
        if (intent != null && !intent.hasExtra("destinationId")) {
            if (destination > 0) {
                intent.putExtra("destination", destination);
            }
            if (destinationId > 0) {
                intent.putExtra("destinationId", destinationId);
            }
        }
        intentExtras = initialIntent.getExtras();
        readDestination(intent.getExtras());
        AppUtils.showGoalMenuDialog(context, getSupportActionBar(), themeConfig, destination, destinationId);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items are told apart by their title text. Navigation items are handled first, and
        // every item is reported as consumed.
        String id = (String) item.getTitle();
        boolean ok = AppUtils.onNavigationItemSelected(context, item, destination, destinationId);
        if (ok) {
            return true;
        }

        if (id.equals(getString(R.string.new_reminder))) {
            startNewReminder();
        }
        if (id.equals(getString(R.string.sort_by))) {
            showSortDialog();
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            // Restores the edit dialog reference. The scroll position is applied 300 ms later
            // through uiHandler, and any failure is only logged.
            editDialog = (FlexibleDialog) savedInstanceState.getParcelable("mDialog");

            uiHandler.postDelayed(new Runnable() {
                public void run() {
                    if (scrollView != null && savedInstanceState != null && savedInstanceState.containsKey("scrollViewPosition")) {
                        scrollView.scrollTo(0, savedInstanceState.getInt("scrollViewPosition"));
                    }
                }
            }, 300);
        } catch (Exception e) {
            AppUtils.logWithTag("e", "onRestoreInstanceState error: ");
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        AppUtils.logError("onResume start");
        super.onResume();
        // A resume reloads only when the static flag asks for it. onStart already reloads on every
        // start.
        if (reloadNeeded) {
            reloadReminders();
            refreshList();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        try {
            savedInstanceState.putInt("scrollViewPosition", scrollView.getScrollY());
            // SparseBooleanArray can't go into a Bundle directly, so ids and states are stored as
            // two parallel arrays with matching indexes. onCreate reads them back.
            int[] ids = new int[expandedStates.size()];
            boolean[] states = new boolean[expandedStates.size()];
            for (int i = 0; i < expandedStates.size(); i++) {
                ids[i] = expandedStates.keyAt(i);
                states[i] = expandedStates.valueAt(i);
            }
            savedInstanceState.putIntArray("expandedIds", ids);
            savedInstanceState.putBooleanArray("expanded", states);
            savedInstanceState.putParcelable("mDialog", editDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        AppUtils.logError("onStart start");
        super.onStart();
        AppUtils.reportActivityStart2(context);
        // Every start reloads the reminders from the database and rebuilds all rows.
        if (reminderDb == null || !reminderDb.isDatabaseOpen()) {
            reminderDb = GoalistDatabase.getInstance(appContext);
        }
        reloadReminders();
        refreshList();
    }

    @Override
    protected void onStop() {
        AppUtils.reportActivityStop2(context);
        // An active recording is stopped and speech silenced whenever the activity leaves the
        // screen.
        if (recorder != null && recorder.isRecording()) {
            recorder.stopRecording();
        }
        Ops.silenceSpeech(context);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (workerHandler != null) {
            // Ends the background looper that workerHandler is bound to.
            workerHandler.getLooper().quitSafely();
        }
        // Takes the same lock as cachedRowView. It walks from the end so removeAt does not shift
        // entries still to be checked, and drops null entries and views created by this activity.
        synchronized (this) {
            if (viewCache != null) {
                for (int i = viewCache.size() - 1; i >= 0; i--) {
                    View cached = viewCache.valueAt(i);
                    if (cached == null || cached.getContext() == this) {
                        viewCache.removeAt(i);
                    }
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public void onStateChanged(String tag, int elem, int action, Object data) {
        AppUtils.logError(String.format("%s: tag=%s, elem=%s, action=%s, data=%s",
                "TaskCard audioNotif", tag, elem, action, data));
        if (tag.equals("PLAY_RECORD")) {
            if (recordDialog != null) {
                recordDialog.updateAudioControls(tag, elem, action, data);
            }
        }
    }

    /**
     * Adds the "sound" element, seeded with the stored sound string, and the "incVol" number
     * input. The input is filled only when the stored value is above 0, so 0 shows as empty with
     * the "off" hint.
     */
    protected void addIncVolField(String groupId) {
        editDialog.addElement("SOUND", "sound");
        editDialog.setParent(groupId);
        editDialog.setInitialValue(editedRem.getSchedule(appContext, false, false));
        editDialog.addElement("numberInput", "incVol");
        editDialog.setParent(groupId);
        editDialog.setDialogId(dialogIdCounter++);
        editDialog.setTextValue(getString(R.string.inc_vol));
        editDialog.setHintText(getString(R.string.off));
        if (editedRem.getInterval(appContext, false) > 0) {
            editDialog.setSelection(editedRem.getInterval(appContext, false));
        }
    }

    /**
     * Looks up the alarm type for a spinner index. An index outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    protected int alarmIdToType(int idx) {
        return ALARM_OPTIONS[idx][1];
    }

    /**
     * Looks up the recurrence type for a spinner index. With the shown table, index 2 gives type
     * 2, and any index outside 0 to 3 throws.
     */
    protected int reccIdToType(int idx) {
        return RECC_OPTIONS[idx][1];
    }
}
