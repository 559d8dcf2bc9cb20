/*
 * Tests for the day plan's notifications. They move the default time zone so the device clock
 * reads about noon, add library tasks to today's list and run one notification refresh the way the
 * Ops loop does. Each test then reads the posted notifications and sends their actions through
 * RemindersTest helpers. The zone is shared JVM state, so it is captured when the test instance is
 * built and put back after each test. Settings are changed by tapping rows of the settings
 * PreferenceActivity, and every step settles the main looper before its assertions.
 */
package com.valtalio.goalist;

import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.notifs.AlarmReceiver;
import com.valtalio.goalist.notifs.NotificationHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import static com.valtalio.goalist.PeriodicTasksTest.tap;
import static com.valtalio.goalist.PeriodicTasksTest.task;
import static com.valtalio.goalist.RemindersTest.action;
import static com.valtalio.goalist.RemindersTest.dialog;
import static com.valtalio.goalist.RemindersTest.notification;
import static com.valtalio.goalist.RemindersTest.send;
import static com.valtalio.goalist.RemindersTest.shown;
import static com.valtalio.goalist.RemindersTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The day plan's notifications (next task, end of list), muting and the notification window. */
public class NotificationsTest extends AppTest {

    /**
     * JUnit builds a new instance for each test, so this holds the zone from before that test's
     * atNoon.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The device's clock shows about noon: its zone is the one where it is now 12 o'clock. */
    static void atNoon() {
        // For example, at 15:xx UTC floorMod(12 - 15, 24) = 21, which is over 12 and becomes -3,
        // giving "GMT-03:00". At 00:xx UTC the offset is 12 and stays "GMT+12:00". Minutes are
        // ignored, so the local time falls between 12:00 and 12:59.
        int offset = Math.floorMod(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
    }

    /** Today's plan holds the named library tasks, in order from midnight on. */
    static void plan(Context context, String... names) {
        GoalistDatabase db = GoalistDatabase.getInstance(context);
        for (String name : names) {
            // Each task is appended to today's list, so with the list starting at midnight the
            // first names lie in the morning.
            db.addTaskToDayList(Ops.getTodayId(context), task(context, name), -1, 0, false, null, true, false, 0, false);
        }
        Ops.markDayChecked(context, "test");
    }

    /** The Ops loop's plan step: it shows what is due and schedules the next plan alarm. */
    static void loopStep(Context context) throws Exception {
        // "Ops loop" is passed as the caller string, just as the loop itself would pass it.
        NotificationHelper.refreshNotifications(context, "Ops loop");
        AppHost.settle();
    }

    /** Taps the preference with the key on the settings screen. */
    static void tapSetting(PreferenceActivity settings, String key) throws Exception {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Every adapter row whose preference key matches is clicked; a key that matches no row
            // does nothing.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) shadowOf(list).performItemClick(i);
        }
        AppHost.settle();
    }

    /** Sets the time of a time setting through the picker it opens. */
    static void setTime(PreferenceActivity settings, String key, int hour) throws Exception {
        tapSetting(settings, key);
        // Assumes the tap opened a TimePickerDialog as the latest dialog; anything else throws
        // ClassCastException.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minute 0, so hour 9 is stored as 9 * 60 = 540 minutes.
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    static ChecklistTask planned(Context context, String name) {
        // Returns the first of today's tasks with the title, or null if none has it.
        for (ChecklistTask task : GoalistDatabase.getInstance(context).getDayTasksForList(Ops.getTodayId(context), "test")) {
            if (task.getTitle().equals(name)) return task;
        }
        return null;
    }

    @Test
    public void nextTaskNotificationLengthensOrMarksDoneTheCurrentTask() throws Exception {
        atNoon();
        Main main = start();
        plan(main, "Take a walk", "Call a friend", "Listen to music");
        // At noon, with the walk planned before it, the refresh posts a notification for the
        // following task that asks to mark the walk done, and schedules a plan alarm keyed by that
        // task's id.
        loopStep(main);

        ChecklistTask next = planned(main, "Call a friend");
        int notifId = Ops.getTaskId(next);
        Notification shown = shown(main, notifId);
        assertEquals("Call a friend", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(main.getString(R.string.notif_time_to_start_mark_prev_done, "Take a walk"), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(RemindersTest.alarm(main, "ACTION_PLAN_NOTIF" + notifId) != null);

        // The +15 minutes action lengthens the walk, so 45 is its stored length plus 15, and it
        // removes the notification.
        send(action(shown, "+15 minutes"));
        assertEquals(45, planned(main, "Take a walk").getDuration());
        assertNull(notification(main, notifId));

        // The action is sent from the Notification object read before removal; its mark-done
        // action still reaches the task and finishes it.
        send(action(shown, main.getString(R.string.mark_done)));
        assertTrue(planned(main, "Take a walk").isFinished());
    }

    @Test
    public void tappingTheNextTaskNotificationShowsToday() throws Exception {
        atNoon();
        Main main = start();
        plan(main, "Take a walk", "Call a friend");
        loopStep(main);
        // Shows tomorrow first, so the tap has to switch back: no stored display date means today.
        main.setDateToDisplay(Ops.getTomorrowKey(main));

        Main opened = tap(main, shown(main, Ops.getTaskId(planned(main, "Call a friend"))));
        assertNull(AppUtils.getStringPref(opened, "dateToDisplay"));
    }

    @Test
    public void listEndReminderAsksToPlanAndItsTapExplains() throws Exception {
        atNoon();
        Main main = start();
        PreferenceActivity settings = GoalSteps.drawer(main, 1011);
        // The planning reminder is on by default only for days with planned items; the user
        // turns it off and on again to keep it on.
        tapSetting(settings, "enablePlanningReminder");
        tapSetting(settings, "enablePlanningReminder");
        plan(main, "Take a walk");
        loopStep(main);

        // The list-end reminder uses notification id 0, and its tap opens the info dialog.
        Notification shown = shown(main, 0);
        assertEquals(main.getString(R.string.day_list_end_reminder_title), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Main opened = tap(main, shown);
        assertTrue(AppHost.texts(RemindersTest.view(dialog(opened, "LIST_END_NOTIF_INFO"))).contains(main.getString(R.string.day_list_end_reminder_info)));
    }

    /** Picks the item with the title from the activity's options menu. */
    static void menu(android.app.Activity activity, int title) throws Exception {
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(title).equals(menu.getItem(i).getTitle().toString())) activity.onOptionsItemSelected(menu.getItem(i));
        }
        AppHost.settle();
    }

    @Test
    public void mutingPlanNotificationsHoldsThemBackOrOnlySilencesThem() throws Exception {
        atNoon();
        Main main = start();
        plan(main, "Take a walk", "Call a friend");
        int notifId = Ops.getTaskId(planned(main, "Call a friend"));

        menu(main, R.string.mute_notifs);
        FlexibleDialog mute = dialog(main, "mute");
        // The button selects the second multichoice entry, and OK stores an end time about one
        // hour ahead (3600000 ms), checked within 5 seconds.
        RemindersTest.view(mute).findViewById(R.id.btnPlus2).performClick();
        assertTrue(mute.getMultichoiceStates("menu").get(1));
        RemindersTest.click(RemindersTest.view(mute), main.getString(android.R.string.ok));
        assertTrue(Math.abs(Conf.getLong(main, "MUTED_UNTIL") - System.currentTimeMillis() - 3600000L) < 5000L);
        loopStep(main);
        // While muted, the refresh does not post the task's notification.
        assertNull(notification(main, notifId));

        menu(main, R.string.mute_notifs);
        mute = dialog(main, "mute");
        // With only sounds muted, the notification is posted again, now on the silent channel.
        RemindersTest.click(RemindersTest.view(mute), main.getString(R.string.mute_only_sounds));
        RemindersTest.click(RemindersTest.view(mute), main.getString(android.R.string.ok));
        loopStep(main);
        assertEquals(main.getString(R.string.notif_channel_SILENT), shown(main, notifId).getChannelId());
    }

    @Test
    public void notificationWindowFromSettingsHoldsPlanNotificationsUntilItOpens() throws Exception {
        atNoon();
        Main main = start();
        // Ending the window at 9:00 leaves noon outside it. The task is held back, and the plan
        // alarm waits for the next window start.
        setTime(GoalSteps.drawer(main, 1011), "notifsTo", 9);
        assertEquals(9 * 60, NotificationHelper.getNotifsToMinutes(main));
        plan(main, "Take a walk", "Call a friend");
        loopStep(main);

        assertNull(notification(main, Ops.getTaskId(planned(main, "Call a friend"))));
        assertEquals(NotificationHelper.getNextWindowStart(main), RemindersTest.alarm(main, "ACTION_PLAN_NOTIF0").getTriggerAtMs());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void opsServiceRunsInTheForegroundAndHearsTheScreen() throws Exception {
        Main main = start();
        Intent started = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(Ops.class.getName(), started.getComponent().getClassName());
        // The service is built from the very intent that Main started, then created and given one
        // start command.
        ServiceController<Ops> ops = Robolectric.buildService(Ops.class, started).create().startCommand(0, 1);
        try {
            Notification running = shadowOf(ops.get()).getLastForegroundNotification();
            assertEquals(main.getString(R.string.day_list_start_subhead_text), running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // Ops.worker is static, so it is shared with any later test unless it is stopped.
            assertTrue(Ops.worker.isAlive());

            // The screen broadcasts flip the receiver's screen state; the settle runs the delivery
            // before each check.
            main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            AppHost.settle();
            assertFalse(AlarmReceiver.getScreenOn());
            main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            AppHost.settle();
            assertTrue(AlarmReceiver.getScreenOn());
        } finally {
            // The worker's loop never ends by itself; it must not outlive the test.
            Ops.worker.stop();
        }
    }
}
