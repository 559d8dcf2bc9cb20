/*
 * Runs the app's settings screen on top of PreferenceActivity. onCreate inflates the preference
 * layout and applies the theme. Every onResume, and every shared-preference change while the
 * screen is resumed, reruns refreshPreferences. That method rewrites summaries, attaches click
 * handlers that open other screens (mostly the Conf activity with an "action" extra), and detects
 * changed values by comparing each setting with a companion "...Last" key. The static
 * applyDefaults copies values from Conf into stored preferences. The destination and destinationId
 * taken from the starting intent are passed on to navigation, modules, themes and about screens.
 */
package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TimePicker;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.dialogs.CalendarGrid;

import java.util.Calendar;

/**
 * Implementing the change listener lets any preference write made while the screen is resumed
 * rerun refreshPreferences.
 */
public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Both context and activity are set to this in onCreate; the anonymous click and time
     * listeners below reach the activity through them.
     */
    private Context context;
    public Activity activity;
    public int themeId;
    /**
     * Holds [hourOfDay, minute] for the time preference being bound; every bindTimePreference call
     * overwrites it, so it only carries values between the steps of one binding.
     */
    private int[] timeOfDay = new int[2];
    private Bundle extras;
    /**
     * Default -1 is kept when the intent carries no extras; it is forwarded unchanged to the
     * navigation and screen-opening helpers.
     */
    public int destinationId = -1;
    /**
     * Default 100 is used when the intent has no "destination" byte; passed along with
     * destinationId.
     */
    public byte destination = 100;
    public static final Uri defaultNotificationSound =
            android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
    /**
     * Set after the first removal of a notification-sound preference, so later refreshes do not
     * try to remove one from the category again.
     */
    private boolean categoryRemoved = false;

    /**
     * Copies stored configuration values from Conf into the app's preferences, key by key.
     * Booleans are copied together with their "Last" twins. Strings are copied only when present.
     * Ints are copied only when they differ from the -1 sentinel.
     */
    public static void applyDefaults(Context context) {
        // notifications
        boolean enableNotifications = context.getResources().getBoolean(R.bool.settings_default_enable_notifications);
        // Both the setting and its "Last" twin are seeded from Conf. A later refreshPreferences
        // only reports a change when Conf held different values for the two.
        enableNotifications = Conf.getBoolean(context, "enableNotifications");
        AppUtils.savePrefBoolean(context, "enableNotifications", enableNotifications, false);
        AppUtils.savePrefBoolean(context, "enableNotificationsLast", Conf.getBoolean(context, "enableNotificationsLast"), false);

        // suppress notifications while music is playing
        boolean suppressNotificationsWMIP = context.getResources().getBoolean(R.bool.settings_default_suppress_notifications_wmip);
        suppressNotificationsWMIP = Conf.getBoolean(context, "suppressNotificationsWhileMusicIsPlaying");
        AppUtils.savePrefBoolean(context, "suppressNotificationsWhileMusicIsPlaying", suppressNotificationsWMIP, false);
        AppUtils.savePrefBoolean(context, "suppressNotificationsWhileMusicIsPlayingLast", Conf.getBoolean(context, "suppressNotificationsWhileMusicIsPlayingLast"), false);

        // nagger
        boolean enableNagger = context.getResources().getBoolean(R.bool.settings_default_enable_nagger);
        enableNagger = Conf.getBoolean(context, "enableNagger");
        AppUtils.savePrefBoolean(context, "enableNagger", enableNagger, false);
        AppUtils.savePrefBoolean(context, "enableNaggerLast", Conf.getBoolean(context, "enableNaggerLast"), false);

        // themeId
        int themeId = Conf.getInt2(context, "themeId");
        AppUtils.setThemeId(context, themeId);

        // -1 marks "no frequency found". Example: a cached "15" saves the string "15" under
        // notifRescheduleFreq and the int 15 under its "Last" key, so refreshPreferences sees no
        // change.
        int naggerFreq = -1;
        Conf.setDefaultString("notifRescheduleFreq", "-1");
        if (Conf.hasCachedValue(context, "notifRescheduleFreq"))
            naggerFreq = Integer.valueOf(Conf.getString2(context, "notifRescheduleFreq"));
        if (naggerFreq != -1) {
            AppUtils.savePrefString(context, "notifRescheduleFreq", "" + naggerFreq, false);
            AppUtils.savePrefInt(context, "notifRescheduleFreqLast", naggerFreq, true);
        }

        // planning reminder
        String[] prefKeysBool = {
            "enablePlanningReminder"
        };
        // A non-null string read serves as the presence test; the value saved is then read again
        // as a boolean.
        for (int count = 0; count < prefKeysBool.length; count++) {
            String key = prefKeysBool[count];
            String newValue = Conf.getString2(context, key);
            if (newValue != null)
                AppUtils.savePrefBoolean(context, key, Conf.getBoolean(context, key), false);
        }

        // string keys
        String[] prefKeysStr = {
            "timeFormat",
            "calendar1stDay",
            "calendar1stDayLast",
            "dateFormat",
            "dateFormatLast",
            "dateFontSize",
            "searchType",
            "notifSound",
            "notifSoundLast"
        };

        // string
        for (int count = 0; count < prefKeysStr.length; count++) {
            // Each string key is copied only when Conf returns a value, so absent keys leave any
            // existing preference untouched.
            String key = prefKeysStr[count];
            String newValue = Conf.getString2(context, key);
            if (newValue != null)
                AppUtils.savePrefString(context, key, newValue, false);
        }

        // int keys
        String[] prefKeysInt = {
            "timeFormatLast",
            "categoryTaskSetsId",
            "dateFontSizeLast",
            "searchTypeLast",
            "planningReminderFrom",
            "planningReminderTo",
            "notifsFrom",
            "notifsTo"
        };

        // int
        for (int count = 0; count < prefKeysInt.length; count++) {
            String key = prefKeysInt[count];
            // With -1 registered as the default, an absent key reads back as -1 and is skipped.
            // For example, a missing planningReminderFrom lets bindTimePreference fall back to its
            // own default.
            Conf.setDefaultInt(key, -1);
            int newValue = Conf.getInt2(context, key);
            if (newValue != -1)
                AppUtils.savePrefInt(context, key, newValue, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from launched activities are only logged; no request code is acted on.
        AppUtils.logError("SETT onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
    }

    @Override
    @TargetApi(14)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        activity = this;
        // The theme is applied before the preference views are added; the returned themeId is kept
        // so onStart can detect a theme change.
        themeId = AppUtils.applyThemeToActivity(this);
        AppUtils.applyTheme(activity, themeId);

        addPreferencesFromResource(R.layout.settings);

        // Paints the window background with the theme's colorPrimaryBackground attribute, resolved
        // to a resource id.
        getWindow().getDecorView().setBackgroundResource(AppUtils.getThemeResourceId(context, R.attr.colorPrimaryBackground));

        // get extras
        extras = getIntent().getExtras();
        // Without extras, destination stays 100 and destinationId stays -1.
        if (extras != null) {
            destination = extras.getByte("destination", (byte) 100);
            destinationId = extras.getInt("destinationId", -1);
        }
        AppUtils.logError("ThemesCard: mDest=" + destination + " mDestId=" + destinationId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built by the shared helper and always shown.
        AppUtils.setupMenu(context, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Navigation is handled entirely by AppUtils using the destination captured in onCreate;
        // unhandled items return false so the framework can process them.
        if (AppUtils.onNavigationItemSelected(context, item, destination, destinationId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a stored minutes-since-midnight value as a time in the preference summary and wires a
     * TimePickerDialog that writes the picked time back as minutes. A stored value of -1 (unset)
     * is replaced by defaultValue before display.
     */
    public void bindTimePreference(Preference pTimeFrom, final String key, final int defaultValue, final boolean save) {
        String fromPrefixId = null;
        Calendar calendar = AppUtils.getBaseCalendar();
        int pTimeFromMinutes;

        // Registering -1 as the default lets the next read report "unset", which is then swapped
        // for defaultValue.
        Conf.setDefaultInt(key, -1);
        pTimeFromMinutes = AppUtils.getIntPref(context, key);
        if (pTimeFromMinutes == -1)
            pTimeFromMinutes = defaultValue;
        // The minutes are added to the base calendar. For example, 600 gives 10:00 and 960 gives
        // 16:00 when that calendar starts at midnight; 1440 rolls to 00:00.
        calendar.add(Calendar.MINUTE, pTimeFromMinutes);
        timeOfDay[0] = calendar.get(Calendar.HOUR_OF_DAY);
        timeOfDay[1] = calendar.get(Calendar.MINUTE);

        // From keys use the "from" prefix and To keys the "to" prefix; the notification window
        // reuses the planning-reminder prefix strings.
        if (key.equals("planningReminderFrom"))
            fromPrefixId = context.getString(R.string.sett_planning_reminder_from_prefix);
        else if (key.equals("planningReminderTo"))
            fromPrefixId = context.getString(R.string.sett_planning_reminder_to_prefix);
        else if (key.equals("notifsFrom"))
            fromPrefixId = context.getString(R.string.sett_planning_reminder_from_prefix);
        else if (key.equals("notifsTo"))
            fromPrefixId = context.getString(R.string.sett_planning_reminder_to_prefix);

        final String prefix = fromPrefixId;
        // Formats only the time portion through DateTimeUtils, with the flag set shared with the
        // picker callback so both summaries look alike.
        pTimeFrom.setSummary(prefix + " " + DateTimeUtils.buildDateString(context, calendar, null, null, false,false, false, true, true, false, false));
        final Preference preference = pTimeFrom;
        // Runs when the user confirms a time. It updates the summary, the shared timeOfDay and the
        // stored minutes.
        TimePickerDialog.OnTimeSetListener pickerListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                Calendar temp = Calendar.getInstance();

                // The date is arbitrary; the calendar only carries hour and minute for formatting.
                temp.set(2000, 2, 2, hour, minute);
                preference.setSummary(prefix + " " + DateTimeUtils.buildDateString(context, temp, null, null, false,false, false, true, true, false, false));
                timeOfDay[0] = hour;
                timeOfDay[1] = minute;
                // Converts to minutes since midnight, for example 9:30 becomes 9 * 60 + 30 = 570.
                int minutes = hour * 60 + minute;
                // midnight as an end time means the end of the day
                if (minutes == 0 && (key.equals("planningReminderTo") || key.equals("notifsTo")))
                    minutes = 1440;
                // The save flag is forwarded unchanged; every call in refreshPreferences passes
                // true.
                AppUtils.savePrefInt(context, key, minutes, save);
            }
        };

        // The dialog's start time is taken from timeOfDay now, so later bind calls that overwrite
        // timeOfDay do not change this dialog.
        final TimePickerDialog dialog = new TimePickerDialog(context, pickerListener, timeOfDay[0], timeOfDay[1], DateFormat.is24HourFormat(context));
        // Returning false leaves the click unconsumed after showing the dialog.
        pTimeFrom.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                dialog.show();
                return false;
            }
        });
    }

    /**
     * Re-reads every setting and brings the screen in line with it. For each value-based setting
     * it sets the summary and compares the current value with its "Last" copy. On a difference it
     * resaves both keys, sometimes sending an analytics event or marking the day checked.
     * Link-style entries get click listeners each time it runs. A null argument means the default
     * shared preferences.
     */
    public void refreshPreferences(SharedPreferences sharedPreferences) {
        PreferenceManager preferenceManager = getPreferenceManager();
        // Looked up outside any try block but only used inside the nagger-frequency block, where a
        // null lookup is caught.
        Preference pNaggerFreq = (Preference) preferenceManager.findPreference("notifRescheduleFreq");
        if (sharedPreferences == null)
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // MODULES
        try {
            // findPreference returns null when the key is not in the inflated layout. The call on
            // it then throws, is caught and logged, and the other entries still get configured.
            Preference pModulesLink = (Preference) preferenceManager.findPreference("settModules");
            pModulesLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppUtils.sendAnalyticsEvent(context, "Settings", "Setting clicked", String.format("Settings screen: Modules link clicked by user %s", AppUtils.getOpsValue(context)));
                    AppUtils.openModules(context, Settings.class.getSimpleName(), -1, destination, destinationId);
                    return true;
                }
            });
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception modules", e);
        }

        // themes
        try {
            Preference pThemesLink = (Preference) preferenceManager.findPreference("settColorTheme");
            pThemesLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppUtils.sendAnalyticsEvent(context, "Settings", "Setting clicked", String.format("Setting Theme clicked by user %s with current Theme %s", AppUtils.getOpsValue(context), AppUtils.getThemeId(context)));
                    // open themes selection
                    AppUtils.openThemesCard(context, destination, destinationId);
                    return true;
                }
            });

            // The summary shows the current theme's name as returned by getVanVivautzyoThemeName
            // for the stored theme id.
            int colorThemeId = AppUtils.getThemeId(context);
            String colorThemeName = AppUtils.getVanVivautzyoThemeName(context, colorThemeId);

            pThemesLink.setSummary(context.getString(R.string.sett_color_theme_sum, colorThemeName));

        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception themes", e);
        }

        // notifications enabled
        {
            // The "Last" key holds the value seen at the previous refresh. Once both keys are
            // written with the same value, later refreshes find them equal and do nothing, which
            // ends the chain of change callbacks these writes can cause.
            String key = "enableNotifications";
            String keyLast = "enableNotificationsLast";

            boolean notificationsEnabledDef = getResources().getBoolean(R.bool.settings_default_enable_notifications);
            boolean notificationsEnabled = sharedPreferences.getBoolean(key, notificationsEnabledDef);
            boolean notificationsEnabledLast = sharedPreferences.getBoolean(keyLast, notificationsEnabledDef);

            if (notificationsEnabled != notificationsEnabledLast) {
                AppUtils.sendAnalyticsEvent(context, "Settings", "Setting changed", "Notifications enabled changed to " + notificationsEnabled);

                AppUtils.savePrefBoolean(context, key, notificationsEnabled, true);
                AppUtils.savePrefBoolean(context, keyLast, notificationsEnabled, true);
                // The string argument only tags the caller; each changed block passes its own
                // label.
                Ops.markDayChecked(context, "settings 1");
            }
        }

        // suppress nags/notifications while music is playing
        {
            String key = "suppressNotificationsWhileMusicIsPlaying";
            String keyLast = "suppressNotificationsWhileMusicIsPlayingLast";

            boolean notificationsEnabledDef = getResources().getBoolean(R.bool.settings_default_suppress_notifications_wmip);
            boolean notificationsEnabled = sharedPreferences.getBoolean(key, notificationsEnabledDef);
            boolean notificationsEnabledLast = sharedPreferences.getBoolean(keyLast, notificationsEnabledDef);

            // On a change this block only resaves both keys, with no analytics event and no day
            // check.
            if (notificationsEnabled != notificationsEnabledLast) {
                AppUtils.savePrefBoolean(context, key, notificationsEnabled, true);
                AppUtils.savePrefBoolean(context, keyLast, notificationsEnabled, true);
            }
        }

        // nagger enabled
        {
            String key = "enableNagger";
            String keyLast = "enableNaggerLast";

            boolean naggerEnabledDef = getResources().getBoolean(R.bool.settings_default_enable_nagger);
            boolean naggerEnabled = sharedPreferences.getBoolean(key, naggerEnabledDef);
            boolean naggerEnabledLast = sharedPreferences.getBoolean(keyLast, naggerEnabledDef);

            if (naggerEnabled != naggerEnabledLast) {
                AppUtils.sendAnalyticsEvent(context, "Settings", "Setting changed", "Nagger enabled changed to " + naggerEnabled);

                AppUtils.savePrefBoolean(context, key, naggerEnabled, true);
                AppUtils.savePrefBoolean(context, keyLast, naggerEnabled, true);
                Ops.markDayChecked(context, "settings 2");
            }
        }

        // nagger freq
        try {
            // The frequency is stored as a string under notifRescheduleFreq but as an int under
            // its "Last" key. A non-numeric string makes Integer.valueOf throw, which the catch
            // below logs.
            int freqDef = AppUtils.getRescheduleFreq(context);
            int freq = Integer.valueOf(sharedPreferences.getString("notifRescheduleFreq", "" + freqDef));
            int freqLast = sharedPreferences.getInt("notifRescheduleFreqLast", freqDef);
            // The summary is updated on every refresh, changed or not, using the every_x_min
            // format string.
            pNaggerFreq.setSummary("" + String.format(getString(R.string.every_x_min), freq));
            if (freq != freqLast) {
                AppUtils.sendAnalyticsEvent(context, "Settings", "Setting changed", "Nagger freq changed to " + freq);

                AppUtils.savePrefString(context, "notifRescheduleFreq", "" + freq, true);
                AppUtils.savePrefInt(context, "notifRescheduleFreqLast", freq, true);
                Ops.markDayChecked(context, "settings 3");
            }
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception naggerFreq", e);
        }

        // day list notifications
        try {
            Preference prefDayListNotes = (Preference) preferenceManager.findPreference("dayListNotes");
            prefDayListNotes.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Several entries follow this pattern: the Conf activity is started with an
                    // "action" extra set to the localized title of the chosen setting.
                    Intent intent = new Intent(context, Conf.class);
                    intent.putExtra("action", context.getString(R.string.sett_notes_title));
                    context.startActivity(intent);
                    return true;
                }
            });
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception dayListNotes", e);
        }

        // day list context menu
        try {
            Preference prefDayListCtx = (Preference) preferenceManager.findPreference("dayListCtx");
            prefDayListCtx.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, Conf.class);
                    intent.putExtra("action", context.getString(R.string.sett_main_ctx_title));
                    context.startActivity(intent);
                    return true;
                }
            });
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception dayListCtx", e);
        }

        // new task options
        try {
            Preference pNewTaskOpts = (Preference) preferenceManager.findPreference("newTaskOpts");
            pNewTaskOpts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(context, Conf.class);
                    intent.putExtra("action", context.getString(R.string.sett_new_task_opts));
                    context.startActivity(intent);

                    return true;
                }
            });
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception newTaskOpts", e);
        }

        // task height
        try {
            Preference pTaskHeight = (Preference) preferenceManager.findPreference("taskHeight");
            pTaskHeight.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, Conf.class);
                    intent.putExtra("action", context.getString(R.string.sett_task_height));
                    context.startActivity(intent);
                    return true;
                }
            });
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception taskHeight", e);
        }

        // task min duration
        try {
            Preference pTaskDur = (Preference) preferenceManager.findPreference("taskDur");
            pTaskDur.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, Conf.class);
                    intent.putExtra("action", context.getString(R.string.sett_task_min_dur));
                    context.startActivity(intent);
                    return true;
                }
            });
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception taskDur", e);
        }

        // time format
        {
            Preference timeFormatPref = (Preference) preferenceManager.findPreference("timeFormat");
            String[] entries = getResources().getStringArray(R.array.sett_time_format_entries);
            String[] values = getResources().getStringArray(R.array.sett_time_format_values);

            byte selectedTimeFormat = 1;
            int selectedTimeFormatInt;
            // "1" is the fallback when no time format is stored; the value is parsed as an int for
            // the comparison below.
            String selectedTimeFormatS = sharedPreferences.getString("timeFormat", "" + selectedTimeFormat);
            selectedTimeFormatInt = Integer.valueOf(selectedTimeFormatS);

            int selectedTimeFormatLast = 1;
            int selectedTimeFormatLastInt;
            {
                // As with every "Last" key here, the default is registered with Conf right before
                // the read.
                Conf.setDefaultInt("timeFormatLast", selectedTimeFormatLast);
                selectedTimeFormatLast = AppUtils.getIntPref(context, "timeFormatLast");
            }
            selectedTimeFormatLastInt = selectedTimeFormatLast;

            // The summary is the label whose index matches the stored value; with no match the
            // summary is left as it was.
            for (byte i = 0; i < values.length; i++) {
                if (selectedTimeFormatS.equals(values[i])) {
                    timeFormatPref.setSummary(entries[i]);
                    break;
                }
            }

            if (selectedTimeFormatInt != selectedTimeFormatLastInt) {
                AppUtils.savePrefString(context, "timeFormat", "" + selectedTimeFormatInt, true);
                AppUtils.savePrefInt(context, "timeFormatLast", selectedTimeFormatInt, true);
            }

            // Reloads the time format on every refresh, whether or not it changed.
            AppUtils.loadTimeFormat(context);
        }

        // calendar first day
        {
            Preference calendarFirstDayPref = (Preference) preferenceManager.findPreference("calendar1stDay");
            String[] calendarFirstDaysLabel = getResources().getStringArray(R.array.sett_cal_1st_day_entries);
            String[] calendarFirstDays = getResources().getStringArray(R.array.sett_cal_1st_day_values);
            String calendarFirstDay = getString(R.string.sett_cal_1st_day_default);
            String selectedCalendarFirstDay = sharedPreferences.getString("calendar1stDay", calendarFirstDay);
            Conf.setDefaultString("calendar1stDayLast", calendarFirstDay);
            String selectedCalendarFirstDayLast = AppUtils.getStringPref(context, "calendar1stDayLast");

            for (byte i = 0; i < calendarFirstDays.length; i++) {
                if (selectedCalendarFirstDay.equals(calendarFirstDays[i])) {
                    calendarFirstDayPref.setSummary(calendarFirstDaysLabel[i]);
                    // CalendarGrid.firstDay is static, so the matched value is pushed to it on
                    // every refresh, not only after a change.
                    CalendarGrid.firstDay = calendarFirstDays[i];
                    break;
                }
            }

            if (!selectedCalendarFirstDay.equals(selectedCalendarFirstDayLast)) {
                AppUtils.savePrefString(context, "calendar1stDay", selectedCalendarFirstDay, true);
                AppUtils.savePrefString(context, "calendar1stDayLast", selectedCalendarFirstDay, true);
            }
        }

        // date format
        {
            Preference dateFormatPref = (Preference) preferenceManager.findPreference("dateFormat");
            String[] dateFormatsLabel = getResources().getStringArray(R.array.sett_date_format_entries);
            String[] dateFormats = getResources().getStringArray(R.array.sett_date_format_values);
            String dateFormat = getString(R.string.sett_date_format_default_value);
            String selectedDateFormat = sharedPreferences.getString("dateFormat", dateFormat);
            Conf.setDefaultString("dateFormatLast", dateFormat);
            String selectedDateFormatLast = AppUtils.getStringPref(context, "dateFormatLast");

            for (byte i = 0; i < dateFormats.length; i++) {
                if (selectedDateFormat.equals(dateFormats[i])) {
                    dateFormatPref.setSummary(dateFormatsLabel[i]);
                    break;
                }
            }

            if (!selectedDateFormat.equals(selectedDateFormatLast)) {
                AppUtils.savePrefString(context, "dateFormat", selectedDateFormat, true);
                AppUtils.savePrefString(context, "dateFormatLast", selectedDateFormat, true);
            }

            AppUtils.loadDateFormat(context);
        }

        // date font size
        {
            Preference dateFontSizePref = (Preference) preferenceManager.findPreference("dateFontSize");
            String[] dateFontsLabel = getResources().getStringArray(R.array.sett_date_font_size_entries);
            String[] dateFonts = getResources().getStringArray(R.array.sett_date_font_size_values);

            int selectedDateFont = AppUtils.getDateFontSize(context);
            // The "Last" default equals the current size, so when no "Last" value is stored yet no
            // change is detected.
            Conf.setDefaultInt("dateFontSizeLast", selectedDateFont);
            int selectedDateFontLast = AppUtils.getIntPref(context, "dateFontSizeLast");

            for (byte i = 0; i < dateFonts.length; i++) {
                // Each value string is parsed with Integer.valueOf and compared numerically with
                // the current size.
                if (selectedDateFont == Integer.valueOf(dateFonts[i])) {
                    dateFontSizePref.setSummary(dateFontsLabel[i]);
                    break;
                }
            }
            if (selectedDateFont != selectedDateFontLast) {
                AppUtils.savePrefString(context, "dateFontSize", "" + selectedDateFont, true);
                AppUtils.savePrefInt(context, "dateFontSizeLast", selectedDateFont, true);
            }
        }

        // search type
        {
            Preference searchTypePref = (Preference) preferenceManager.findPreference("searchType");
            String[] searchTypeLabel = getResources().getStringArray(R.array.sett_search_type_entries);
            String[] searchType = getResources().getStringArray(R.array.sett_search_type_values);

            // The search type is loaded before it is read, so getSearchType reflects the stored
            // preference.
            AppUtils.loadSearchType(context);
            int selectedSearchType = AppUtils.getSearchType(context);
            // As with date font size, the current value doubles as the "Last" default.
            Conf.setDefaultInt("searchTypeLast", selectedSearchType);
            int selectedSearchTypeLast = AppUtils.getIntPref(context, "searchTypeLast");

            for (byte i = 0; i < searchType.length; i++) {
                if (selectedSearchType == Integer.valueOf(searchType[i])) {
                    searchTypePref.setSummary(searchTypeLabel[i]);
                    break;
                }
            }
            if (selectedSearchType != selectedSearchTypeLast) {
                AppUtils.savePrefString(context, "searchType", "" + selectedSearchType, true);
                AppUtils.savePrefInt(context, "searchTypeLast", selectedSearchType, true);
            }
        }

        // rebuild search index
        try {
            Preference pSearchRecreate = (Preference) preferenceManager.findPreference("settSearchRecreate");
            pSearchRecreate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, Conf.class);
                    intent.putExtra("action", context.getString(R.string.sett_search_recreate));
                    context.startActivity(intent);
                    return true;
                }
            });
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception searchRecreate", e);
        }

        // language
        {
            Preference langPref = (Preference) preferenceManager.findPreference("language");
            String[] langEntries = getResources().getStringArray(R.array.sett_lang_entries);
            String[] langValues = getResources().getStringArray(R.array.sett_lang_values);

            // Both keys get the same default, so with neither stored, no language change is
            // detected.
            Conf.setDefaultString("language", "");
            Conf.setDefaultString("languageLast", "");
            String selectedLanguage = AppUtils.getStringPref(context, "language");
            String selectedLanguageLast = AppUtils.getStringPref(context, "languageLast");

            for (byte i = 0; i < langValues.length; i++) {
                if (selectedLanguage.equals(langValues[i])) {
                    langPref.setSummary(getString(R.string.sett_lang_summary, langEntries[i]));
                    break;
                }
            }

            if (!selectedLanguage.equals(selectedLanguageLast)) {
                AppUtils.savePrefString(context, "language", selectedLanguage, true);
                AppUtils.savePrefString(context, "languageLast", selectedLanguage, true);
                // After a language change the locale is reapplied, a settings check and sync are
                // requested to force a search-index update, and a restart notice is shown.
                AppUtils.applyLocale(context);
                // force update of the search index
                Ops.markSettingsCheck("Settings - to force search update");
                Ops.requestSync();
                AppUtils.showRestartNotice(context, null);
            }

            // The date format is reloaded after the language block, so it follows any locale just
            // applied.
            AppUtils.loadDateFormat(context);
        }

        // notification sound
        try {
            AppUtils.logError("STNGS configuring sound");
            Preference prefNotifSound = (Preference) preferenceManager.findPreference("notifSound");
            Preference prefNotifSoundExt = (Preference) preferenceManager.findPreference("notifSoundExt");
            PreferenceCategory cat = (PreferenceCategory) preferenceManager.findPreference("catNotifications");

            // Exactly one of the two sound entries stays visible: the plain one when the module
            // check fails, the extended one when it passes.
            if (!Modules.isModuleAvailable(context, R.integer.mod_notif_sounds_id, 300)) {
                // A null category or an earlier removal skips the removal; the flag lasts for the
                // life of this activity instance.
                if (cat != null && !categoryRemoved) {
                    AppUtils.logError("STNGS removing ext");
                    cat.removePreference(prefNotifSoundExt);
                    categoryRemoved = true;
                }
            } else {
                if (cat != null && !categoryRemoved) {
                    AppUtils.logError("STNGS removing normal");
                    cat.removePreference(prefNotifSound);
                    categoryRemoved = true;
                }

                if (prefNotifSoundExt != null) {
                    // The extended entry opens Conf with the CHOOSE_SOUND_DIALOG action instead of
                    // a preference dialog.
                    prefNotifSoundExt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(context, Conf.class);
                            intent.putExtra("action", "CHOOSE_SOUND_DIALOG");
                            context.startActivity(intent);
                            return true;
                        }
                    });
                }
                // From here on, the summary code targets the extended entry, since it is the one
                // shown.
                prefNotifSound = prefNotifSoundExt;
            }

            if (prefNotifSound != null ) {
                AppUtils.logError("STNGS pref != null, updating summary, getting sound");
                // The stored path is expanded before its display name is resolved.
                String sound = AudioRecorder.expandSdRoot(AppUtils.getStringPref(context, "notifSound"));
                String soundName = AppUtils.resolveSoundName(context, sound);
                AppUtils.logError("STNGS pref != null, updating summary, sound=" + sound + ", sound name: " + soundName);
                prefNotifSound.setSummary(String.format(context.getString(R.string.sett_notification_sound_summary), soundName));
            } else {
                AppUtils.logError("STNGS pref == null");
            }

            // sound
            {
                // Values are compared in expanded form and saved back in abbreviated form.
                // Example: a stored sound with no "Last" copy yet (soundLast null) is written to
                // both keys.
                String sound = AudioRecorder.expandSdRoot(sharedPreferences.getString("notifSound", null));
                String soundLast = AudioRecorder.expandSdRoot(AppUtils.getStringPref(context, "notifSoundLast"));
                if (sound != null) {
                    if (soundLast == null || (soundLast != null && !sound.equals(soundLast))) {
                        AppUtils.savePrefString(context, "notifSound", AudioRecorder.abbreviateSdRoot(sound), true);
                        AppUtils.savePrefString(context, "notifSoundLast", AudioRecorder.abbreviateSdRoot(sound), true);
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception sound", e);
        }

        // about screen
        try {
            Preference aboutLink = (Preference) preferenceManager.findPreference("about");
            aboutLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppUtils.sendAnalyticsEvent(context, "Settings", "Setting clicked", String.format("Settings About clicked by user %s", AppUtils.getOpsValue(context)));
                    AppUtils.startAboutActivity(context, destination, destinationId);
                    return true;
                }
            });
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception about", e);
        }

        // drawer
        try {
            Preference pDrawerLink = (Preference) preferenceManager.findPreference("drawer");
            pDrawerLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppUtils.sendAnalyticsEvent(context, "Settings", "Setting clicked", String.format("Settings Drawer clicked by user %s", AppUtils.getOpsValue(context)));
                    Intent intent = new Intent(context, Conf.class);
                    intent.putExtra("action", context.getString(R.string.drawer));
                    context.startActivity(intent);
                    return true;
                }
            });
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception drawer", e);
        }

        // cleanup
        try {
            Preference pPref = (Preference) preferenceManager.findPreference("cleanup");
            pPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Like the other link entries, it opens Conf with the cleanup title as the
                    // action, after sending an analytics event.
                    AppUtils.sendAnalyticsEvent(context, "Settings", "Setting clicked", String.format("Settings About clicked by user %s", AppUtils.getOpsValue(context)));
                    Intent intent = new Intent(context, Conf.class);
                    intent.putExtra("action", context.getString(R.string.sett_cleanup_title));
                    context.startActivity(intent);
                    return true;
                }
            });
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception cleanup", e);
        }

        // promo codes
        try {
            Preference pPref = (Preference) preferenceManager.findPreference("settPromoCodes");
            pPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, Conf.class);
                    intent.putExtra("action", context.getString(R.string.sett_promo_codes_hint));
                    context.startActivity(intent);
                    return true;
                }
            });
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception promoCodes", e);
        }

        // planning reminder
        try {
            String key = "enablePlanningReminder";
            String keyLast = "enablePlanningReminderLast";

            // Unlike the boolean blocks above, this reads through AppUtils.getBooleanPref with
            // Conf defaults, not through the sharedPreferences argument.
            boolean enabledDef = getResources().getBoolean(R.bool.settings_default_enable_planning_reminder);
            Conf.setDefaultBoolean(key, enabledDef);
            boolean enabled = AppUtils.getBooleanPref(context, key);
            Conf.setDefaultBoolean(keyLast, enabledDef);
            boolean enabledLast = AppUtils.getBooleanPref(context, keyLast);

            if (enabled != enabledLast) {
                AppUtils.sendAnalyticsEvent(context, "Settings", "Setting changed", "Planning reminder enabled changed to " + enabled);
                AppUtils.savePrefBoolean(context, key, enabled, true);
                AppUtils.savePrefBoolean(context, keyLast, enabled, true);
                Ops.markDayChecked(context, "settings 4");
            }
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception planningReminder", e);
        }

        try {
            Preference pTimeFrom = (Preference) preferenceManager.findPreference("planningReminderFrom");
            if (pTimeFrom != null) {
                // Default window for the planning reminder: 600 and 960 minutes, which are 10:00
                // and 16:00.
                bindTimePreference(pTimeFrom, "planningReminderFrom", 600, true);
            }
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception planningReminderFrom", e);
        }

        try {
            Preference pTimeTo = (Preference) preferenceManager.findPreference("planningReminderTo");
            if (pTimeTo != null) {
                bindTimePreference(pTimeTo, "planningReminderTo", 960, true);
            }
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception planningReminderTo", e);
        }

        try {
            Preference pTimeFrom = (Preference) preferenceManager.findPreference("notifsFrom");
            if (pTimeFrom != null) {
                // Default notification window: 0 to 1440 minutes, which is the whole day, because
                // a To time of midnight is stored as 1440.
                bindTimePreference(pTimeFrom, "notifsFrom", 0, true);
            }
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception notifsFrom", e);
        }
        try {
            Preference pTimeTo = (Preference) preferenceManager.findPreference("notifsTo");
            if (pTimeTo != null) {
                bindTimePreference(pTimeTo, "notifsTo", 1440, true);
            }
        } catch (Exception e) {
            AppUtils.logError("e", "STNGS exception notifsTo", e);
        }
    }

    @Override
    protected void onResume() {
        // Each resume rebuilds summaries and listeners, picking up anything changed in screens
        // opened from here.
        AppUtils.logError("STNGS onResume");
        super.onResume();

        refreshPreferences(null);

        // The listener is active only between onResume and onPause, so changes made in other
        // screens are picked up by the refresh above instead.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Pairs with the registration in onResume so callbacks stop while the screen is not in the
        // foreground.
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        AppUtils.logError("SSound " + "SETT onSharedPreferenceChanged key=" + key);
        // Any key change, including writes made by refreshPreferences itself, triggers a full
        // refresh. Those repeats settle once every setting equals its "Last" copy.
        refreshPreferences(sharedPreferences);
    }

    @Override
    protected void onStop() {
        // The activity stop is reported before the framework's own onStop runs.
        AppUtils.reportActivityStop2(context);

        AppUtils.logError("Settings: running updateTimeFormat()");
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Compares the screen state with the themeId captured in onCreate. If it reports a change,
        // the activity is recreated, so onCreate runs again and applies the theme.
        if (AppUtils.hasScreenChanged(this, themeId)) {
            AppUtils.recreateActivity(this);
        }

        super.onStart();

        // The activity start is reported only after super.onStart has run.
        AppUtils.reportActivityStart2(context);
    }
}
