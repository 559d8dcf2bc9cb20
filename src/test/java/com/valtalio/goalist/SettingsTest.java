/*
 * Drives the settings screen, reached through drawer item 1011, the way a user would and checks
 * that each change is saved. The helpers find a preference's row in the root adapter, tap it, and
 * answer the list, time or text dialog it opens. The tests then read the saved value back through
 * the app's accessors. Several tests relaunch the app after changing settings to see the effect on
 * the day plan and the calendar.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.cards.About;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.cards.Settings;
import com.valtalio.goalist.cards.ThemesCard;
import com.valtalio.goalist.notifs.NotificationHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen: each preference, its summary and where it takes effect. */
public class SettingsTest extends AppTest {

    static Settings open(Activity main) throws Exception {
        return ModulesTest.drawer(main, 1011);
    }

    static void tap(PreferenceActivity screen, String key) throws Exception {
        // Preferences are reached through their row in the root adapter, so the tap goes through
        // the same click path a user's tap would.
        ListAdapter items = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Rows are matched by identity with the object `findPreference` returns. A key that is
            // absent or hidden ends in the `AssertionError` below.
            if (items.getItem(i) == screen.findPreference(key)) {
                // The null views and zero id are passed because the click handler is expected to
                // use only the position.
                screen.getPreferenceScreen().onItemClick(null, null, i, 0);
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Picks an entry of a list preference in the dialog it opens. */
    static void choose(PreferenceActivity screen, String key, String entry) throws Exception {
        tap(screen, key);
        // Reads the most recent alert dialog, so it must be called straight after the tap that
        // opened the list.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their displayed text, for example "12-hour clock", not by
            // their stored value.
            if (entry.equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    static String summary(PreferenceActivity screen, String key) {
        return screen.findPreference(key).getSummary().toString();
    }

    /** Sets the time in the picker a time preference opens, and presses OK. */
    static void time(PreferenceActivity screen, String key, int hour, int minute) throws Exception {
        tap(screen, key);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // `updateTime` takes a 24-hour hour. OK is then pressed so the picker's set-time callback
        // runs.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    static List<String> dialogTexts(androidx.fragment.app.FragmentActivity activity, String tag) {
        // Splits the dialog's combined text on newlines, one entry per line.
        return java.util.Arrays.asList(ModulesTest.dialogText(activity, tag).split("\n"));
    }

    static List<String> screenTexts(Activity activity) {
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void timeAndDateFormatAndDateSizeChangeHowTheDayPlanShows() throws Exception {
        Main main = (Main) ProgramStart.launch();
        // Adds the task the relaunched day plan will show under the new formats.
        WidgetsTest.addTask(main, "Read a book", "Quick task of 30m");
        Settings settings = open(main);
        choose(settings, "timeFormat", "12-hour clock");
        choose(settings, "dateFormat", "2029-12-31");
        choose(settings, "dateFontSize", "Extra large");
        assertEquals("12-hour clock", summary(settings, "timeFormat"));
        assertEquals("2029-12-31", summary(settings, "dateFormat"));
        assertEquals("Extra large", summary(settings, "dateFontSize"));

        Main again = (Main) ProgramStart.launch();
        List<String> shown = screenTexts(again);
        String today = DateTimeUtils.getTodayKey(again);
        assertTrue(shown.toString(), shown.contains(today));
        // The 12-hour range "12:00 - 12:30" is accepted either as its own text or at the start of
        // the text that follows "30m".
        assertTrue(shown.toString(), shown.contains("12:00 - 12:30") || shown.get(shown.indexOf("30m") + 1).startsWith("12:00 - 12:30"));
        TextView date = (TextView) WidgetsTest.withText(again.getWindow().getDecorView(), today);
        // "Extra large" must render the date at 24sp. The expected value is converted to pixels
        // with the display metrics, within a tolerance of 0.1.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, again.getResources().getDisplayMetrics()), date.getTextSize(), 0.1f);
    }

    @Test
    public void theFirstWeekdayLeadsTheCalendarAndTheSearchTypeAndLanguageAreKept() throws Exception {
        Main main = (Main) ProgramStart.launch();
        Settings settings = open(main);
        choose(settings, "calendar1stDay", "Sunday");
        choose(settings, "searchType", "Full-text search");
        choose(settings, "language", "English");
        assertEquals("Sunday", summary(settings, "calendar1stDay"));
        assertEquals("Full-text search", summary(settings, "searchType"));
        assertEquals(main.getString(R.string.sett_lang_summary, "English"), summary(settings, "language"));
        // The value the app returns for "Full-text search".
        assertEquals(2, AppUtils.getSearchType(main));
        assertEquals("en", Conf.getString2(main, "language"));
        // Choosing English stores "en" and also changes the locale of the running activity's
        // resources.
        assertEquals("en", main.getResources().getConfiguration().locale.getLanguage());

        Main again = (Main) ProgramStart.launch();
        // A long click on the current date opens the "dateChange" calendar dialog, where a Sunday
        // start puts "Sun" before "Mon".
        again.findViewById(R.id.current_date).performLongClick();
        AppHost.settle();
        List<String> calendar = dialogTexts(again, "dateChange");
        assertTrue(calendar.toString(), calendar.indexOf("Sun") < calendar.indexOf("Mon"));
    }

    @Test
    public void theNotificationAndPlanningReminderWindowsKeepTheirTimes() throws Exception {
        Main main = (Main) ProgramStart.launch();
        Settings settings = open(main);
        time(settings, "notifsFrom", 8, 30);
        // 0:00 as the end of the window is read back as 1440 minutes (24 × 60), the end of the day
        // rather than its start.
        time(settings, "notifsTo", 0, 0);
        time(settings, "planningReminderFrom", 9, 0);
        time(settings, "planningReminderTo", 18, 15);
        // Summaries use two-digit hours and minutes. The notification start time reuses the
        // planning-reminder "from" prefix.
        assertEquals(main.getString(R.string.sett_planning_reminder_from_prefix) + " 08:30", summary(settings, "notifsFrom"));
        assertEquals(main.getString(R.string.sett_planning_reminder_to_prefix) + " 18:15", summary(settings, "planningReminderTo"));
        // Times are stored as minutes after midnight: 8:30 gives 8 × 60 + 30 = 510, 9:00 gives
        // 540, and 18:15 gives 1095.
        assertEquals(510, NotificationHelper.getNotifsFromMinutes(main));
        assertEquals(1440, NotificationHelper.getNotifsToMinutes(main));
        assertEquals(540, NotificationHelper.getPlanningReminderFromMinutes(main));
        assertEquals(1095, NotificationHelper.getPlanningReminderToMinutes(main));

        // Each switch starts on, so a single tap turns off the planning reminder and then
        // notifications.
        tap(settings, "enablePlanningReminder");
        assertFalse(NotificationHelper.isPlanningReminderEnabled(main));
        tap(settings, "enableNotifications");
        assertFalse(NotificationHelper.notificationsEnabled(main));
    }

    @Test
    public void naggingCanBeSwitchedOffAndItsFrequencySet() throws Exception {
        Main main = (Main) ProgramStart.launch();
        Settings settings = open(main);
        tap(settings, "notifRescheduleFreq");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Types 10 into the first text field of the frequency dialog and confirms with the
        // positive button.
        EditText input = ModulesTest.inputs(dialog.getWindow().getDecorView(), new java.util.ArrayList<>()).get(0);
        input.setText("10");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals(main.getString(R.string.every_x_min, 10), summary(settings, "notifRescheduleFreq"));
        assertEquals(10, AppUtils.getNaggerFrequency(main));

        // Nagging is on by default, and one tap on its switch turns it off.
        assertTrue(AppUtils.isNaggerEnabled(main));
        tap(settings, "enableNagger");
        assertFalse(AppUtils.isNaggerEnabled(main));
    }

    @Test
    public void theSoundIsChosenInItsDialogWithItsModuleAndAsARingtoneWithout() throws Exception {
        Main main = (Main) ProgramStart.launch();
        Settings settings = open(main);
        // While the sound module is on, only the extended sound entry is offered.
        assertEquals(null, settings.findPreference("notifSound"));
        tap(settings, "notifSoundExt");
        // The tap starts a separate activity whose "CHOOSE_SOUND_DIALOG" lists the system
        // notification sound among its options.
        Activity conf = AppHost.openStarted(settings);
        List<String> offered = dialogTexts((androidx.fragment.app.FragmentActivity) conf, "CHOOSE_SOUND_DIALOG");
        assertTrue(offered.toString(), offered.contains(main.getString(R.string.system_notif)));
        WidgetsTest.press(ModulesTest.dialog((androidx.fragment.app.FragmentActivity) conf, "CHOOSE_SOUND_DIALOG"), main.getString(R.string.system_notif));
        // Picking the system sound launches the platform ringtone picker.
        Intent picker = shadowOf(conf).getNextStartedActivity();
        assertEquals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        android.net.Uri chime = android.net.Uri.parse("content://media/internal/audio/media/7");
        // Returns a picked URI to that activity as the picker would. The activity must store it
        // under "notifSound" and then finish.
        shadowOf(conf).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
        AppHost.settle();
        assertEquals(chime.toString(), AppUtils.getStringPref(main, "notifSound"));
        assertTrue(conf.isFinishing());

        Modules modules = ModulesTest.openModules(main);
        // Toggles the sound module's switch in its Modules row. Settings opened afterwards drop
        // the extended entry and show the plain "notifSound" preference with a summary.
        ModulesTest.click(ModulesTest.row(modules, R.integer.mod_notif_sounds_id).findViewById(R.id.on_off));
        Settings plain = open(main);
        assertEquals(null, plain.findPreference("notifSoundExt"));
        assertTrue(summary(plain, "notifSound").length() > 0);
    }

    @Test
    public void itsLinksOpenTheModulesThemesAndAbout() throws Exception {
        Main main = (Main) ProgramStart.launch();
        Settings settings = open(main);
        // Each link entry must open its screen, checked through the activity the tap started.
        tap(settings, "settModules");
        assertTrue(AppHost.openStarted(settings) instanceof Modules);
        tap(settings, "settColorTheme");
        assertTrue(AppHost.openStarted(settings) instanceof ThemesCard);
        // The colour-theme summary names the theme in use, which is still the default Purple.
        assertEquals(main.getString(R.string.sett_color_theme_sum, "Purple"), summary(settings, "settColorTheme"));
        tap(settings, "about");
        assertTrue(AppHost.openStarted(settings) instanceof About);
    }
}
