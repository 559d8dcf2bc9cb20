/*
 * Drives periodic tasks end to end under Robolectric. Library tasks are looked up by exact name,
 * given repeat settings and written back to the app database. A single pass of the Ops
 * periodic-task processing then runs after a screen-off broadcast. Each test starts Main through
 * RemindersTest.start, uses that class's UI helpers to tap and type, and checks the result in
 * today's checklist, the posted notifications, the scheduled alarms or stored settings.
 * Notifications are fetched through RemindersTest.shown, which settles repeatedly until the app's
 * posting thread has posted them.
 */
package com.valtalio.goalist;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.TaskCard;
import com.valtalio.goalist.cards.TaskList;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.notifs.AlarmReceiver;
import com.valtalio.goalist.notifs.NotificationHelper;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static com.valtalio.goalist.RemindersTest.action;
import static com.valtalio.goalist.RemindersTest.click;
import static com.valtalio.goalist.RemindersTest.dialog;
import static com.valtalio.goalist.GoalSteps.drawer;
import static com.valtalio.goalist.RemindersTest.notification;
import static com.valtalio.goalist.RemindersTest.send;
import static com.valtalio.goalist.RemindersTest.shown;
import static com.valtalio.goalist.RemindersTest.start;
import static com.valtalio.goalist.RemindersTest.type;
import static com.valtalio.goalist.RemindersTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Periodic tasks: their repeat settings, the dialog that adds them to the day, their notifications. */
public class PeriodicTasksTest extends AppTest {

    /**
     * AppTest puts static fields back to their first objects, and the task queue's first object
     * keeps what earlier tests put in it: a fresh install starts with an empty one.
     */
    @Before
    public void emptyTaskQueue() {
        // Without a new queue, entries left by an earlier test could decide what canNotifyTask and
        // indexOfTask report here, so the same task might be held back or let through depending on
        // test order.
        Ops.taskQueue = new Ops.TaskQueue();
    }

    static Task task(Context context, String name) {
        // The name is passed as a bound parameter and must match exactly. Only the first match is
        // used. An unknown name leaves nothing for get(0), so the test fails at once.
        return GoalistDatabase.getInstance(context).getTasks("name = ?", new String[]{name}, null).get(0);
    }

    /** A library task made periodic with its repeat settings: every days days, nagging every nag minutes. */
    static Task periodic(Context context, String name, int days, int nag) {
        Task task = task(context, name);
        task.setEveryDayOn();
        task.setActiveFlag(true);
        task.setExpiry(days);
        // Unit mode 1 is the value the repeat dialog stores in
        // repeatSettingsMakeATaskPeriodicAndMainAddsItToTheDay, so tasks set up here match tasks a
        // user sets up through the card.
        task.setUnitMode(1);
        task.setNotifyCount(nag);
        // The settings exist only on this Task object until this write. Ops.processTasks is handed
        // the database, so the write must come before loopStep.
        GoalistDatabase.getInstance(context).updateTask(task, false);
        return task;
    }

    static List<String> todaysTasks(Context context) {
        List<String> names = new ArrayList<>();
        // Titles come back in the order the database returns today's tasks.
        // scheduleAsFirstPutsTheTaskBeforeTheMarkedOne depends on this to check where the new task
        // landed.
        for (ChecklistTask task : GoalistDatabase.getInstance(context).getDayTasksForList(Ops.getTodayId(context), "test")) {
            names.add(task.getTitle());
        }
        return names;
    }

    /** The Ops loop's periodic-task step, with the screen off as when notifications matter. */
    static void loopStep(Context context) {
        // Order matters: the receiver sees the screen go off first, and only then does the
        // processing run.
        new AlarmReceiver().onReceive(context, new Intent(Intent.ACTION_SCREEN_OFF));
        Ops.processTasks(context, GoalistDatabase.getInstance(context), false, null, false);
    }

    @Test
    public void repeatSettingsMakeATaskPeriodicAndMainAddsItToTheDay() throws Exception {
        Main main = start();
        Categories categories = drawer(main, 1001);
        click(categories.getWindow().getDecorView(), "Recreational");
        TaskList list = AppHost.openStarted(categories);
        // find returns the label itself. The loop below climbs to the first long-clickable
        // ancestor, the row, because the row is what takes the long press.
        View row = RemindersTest.find(list.getWindow().getDecorView(), "Take a walk");
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        AppHost.settle();
        // Edit in the context menu starts TaskCard, and openStarted brings up that started
        // activity.
        click(view(dialog(list, "ctxMenu")), list.getString(R.string.edit));
        TaskCard card = AppHost.openStarted(list);

        ((CheckBox) card.findViewById(R.id.define_task_everyday_task_switch)).performClick();
        // The repeat settings button is pressed only after the everyday switch is on. The settle
        // lets the "everyn" dialog appear.
        card.findViewById(R.id.evn_settings).performClick();
        AppHost.settle();
        FlexibleDialog repeat = dialog(card, "everyn");
        // EX and NF are element keys of the repeat dialog. The 2 and the 30 typed here come back
        // below as expiry 2 and notify count 30.
        type(repeat, "EX", "2");
        type(repeat, "NF", "30");
        click(view(repeat), card.getString(R.string.ctx_enable_remind));
        click(view(repeat), card.getString(android.R.string.ok));

        // Reading the task back from the database proves that the dialog's OK stored the settings.
        Task walk = task(card, "Take a walk");
        assertTrue(walk.isEveryday());
        assertTrue(walk.getActiveFlag(card, false));
        assertEquals(2, walk.getExpiry(card, false));
        assertEquals(1, walk.getUnitMode(card, false));
        assertEquals(30, walk.getNotifyCount(card, false));

        // A second start of Main shows the add-periodic-tasks entry. Its dialog must list the
        // walk, and OK must put it on today's list, which is checked both in the database and on
        // screen.
        main = start();
        click(main.getWindow().getDecorView(), main.getString(R.string.add_periodic_tasks));
        FlexibleDialog due = dialog(main, "everydayTasksDialog");
        assertTrue(AppHost.texts(view(due)).contains("Take a walk"));
        click(view(due), main.getString(android.R.string.ok));
        assertEquals(List.of("Take a walk"), todaysTasks(main));
        assertTrue(AppHost.texts(main.getWindow().getDecorView()).contains("Take a walk"));
    }

    @Test
    public void dueTaskIsNotifiedAndNotTodayHoldsItBackUntilTomorrow() throws Exception {
        Main main = start();
        // Expiry 2 with nagging every 30 minutes makes this the only due task, so it gets its own
        // notification id from taskNotifId rather than the shared one.
        Task walk = periodic(main, "Take a walk", 2, 30);
        loopStep(main);

        int notifId = Ops.taskNotifId(walk.getId());
        Notification shown = shown(main, notifId);
        assertEquals("Take a walk", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(main.getString(R.string.env_not_done_over)));
        // Nagging brings it back after 30 minutes: the alarm wakes the Ops service's loop.
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm nag = RemindersTest.alarm(main, "ACTION_INTERRUPT" + notifId);
        // The nag alarm must fire within a minute of now plus 30 × 60000 = 1 800 000 ms.
        assertTrue(Math.abs(nag.getTriggerAtMs() - System.currentTimeMillis() - 30 * 60000L) < 60000L);
        // The started services are cleared first, so the next started service can only be the one
        // the nag alarm starts, not one left over from the app's start.
        shadowOf(main.getApplication()).clearStartedServices();
        send(nag.operation);
        assertEquals(Ops.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());

        // Not today must cancel the notification and store today's day end as its notification
        // time. After that, the queue refuses to notify the task, as canNotifyTask reports for the
        // task's index.
        send(action(shown, main.getString(R.string.not_today)));
        assertNull(notification(main, notifId));
        assertEquals(Ops.getDayEnd(main), NotificationHelper.loadNotifTime(main, notifId));
        assertFalse(Ops.taskQueue.canNotifyTask(main, walk, Ops.taskQueue.indexOfTask(walk.getId())));
    }

    /** Taps the notification: the activity its content intent starts opens as the system would. */
    static Main tap(Context context, Notification notification) throws Exception {
        // Sending the content intent only records the activity start on the shadow application.
        // The lines below fetch that intent and build Main from it, so the activity sees the same
        // extras a real tap would deliver.
        notification.contentIntent.send();
        Intent started = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedActivity();
        Main main = (Main) org.robolectric.Robolectric.buildActivity(Main.class, started).setup().get();
        AppHost.settle();
        return main;
    }

    @Test
    public void twoDueTasksShareOneNotificationWhoseTapOffersBoth() throws Exception {
        Main main = start();
        // Nagging 0 is used in the remaining tests, and they look at the first notification only.
        periodic(main, "Take a walk", 2, 0);
        periodic(main, "Call a friend", 1, 0);
        loopStep(main);

        // Two due tasks post under multiNotifId, not under their own ids. The text is the
        // multi-task detail formatted with the count 2.
        Notification shown = shown(main, Ops.multiNotifId);
        assertEquals(main.getString(R.string.evn_notif_detail_multi, 2), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        main = tap(main, shown);
        FlexibleDialog due = dialog(main, "everydayTasksDialog");
        click(view(due), main.getString(android.R.string.ok));
        // containsAll is used because the order in which the dialog adds the two tasks is not
        // checked.
        assertTrue(todaysTasks(main).containsAll(List.of("Take a walk", "Call a friend")));
    }

    @Test
    public void tapOnOneTaskSchedulesItAndNotUntilMutesIt() throws Exception {
        Main main = start();
        Task walk = periodic(main, "Take a walk", 2, 0);
        loopStep(main);
        int notifId = Ops.taskNotifId(walk.getId());
        Notification shown = shown(main, notifId);

        // A tap on a single-task notification opens Main with the showEveryN dialog, whose
        // schedule button adds the task to today.
        Main opened = tap(main, shown);
        click(view(dialog(opened, "showEveryN")), opened.getString(R.string.evn_schedule));
        assertEquals(List.of("Take a walk"), todaysTasks(opened));

        // The same notification's not_until action cancels it and starts the mute activity. Its
        // latest dialog holds the buttons pressed below.
        send(action(shown, main.getString(R.string.not_until)));
        assertNull(notification(main, notifId));
        android.app.Activity mute = AppHost.openStarted(main);
        View muteView = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        muteView.findViewById(R.id.btnPlus3).performClick();
        muteView.findViewById(R.id.fd_button_right).performClick();
        long until = com.valtalio.goalist.auxiliary.Conf.getLong(mute, "MUTED_UNTIL_NOTIF_ID" + notifId);
        // The check shows that btnPlus3 followed by the right button stores a mute time of now
        // plus 24 × 3600000 = 86 400 000 ms, with 5 s of tolerance.
        assertTrue(Math.abs(until - (System.currentTimeMillis() + 24 * 3600000L)) < 5000L);
    }

    @Test
    public void scheduleAsFirstPutsTheTaskBeforeTheMarkedOne() throws Exception {
        Main main = start();
        AddonsTest.pick(main, task(main, "Call a friend").getId());
        AddonsTest.pick(main, task(main, "Listen to music").getId());
        // The second item, Listen to music, must be the marked one. The click is made only when
        // another item is marked, because a click toggles the mark.
        if (Main.markedTaskIdx != 1) DayEditTest.click(main.getItemOuterView(1));
        Task walk = periodic(main, "Take a walk", 2, 0);
        loopStep(main);

        // Main is singleTop: the tap comes to the day plan that is showing.
        shown(main, Ops.taskNotifId(walk.getId())).contentIntent.send();
        // The recorded start intent is handed to the running Main's onNewIntent, instead of
        // building a new Main the way tap does.
        main.onNewIntent(shadowOf(main.getApplication()).getNextStartedActivity());
        AppHost.settle();
        // Schedule as first inserts the task just before the marked item, giving Call a friend,
        // Take a walk, Listen to music.
        click(view(dialog(main, "showEveryN")), main.getString(R.string.evn_schedule_1st));
        assertEquals(List.of("Call a friend", "Take a walk", "Listen to music"), todaysTasks(main));
    }

    @Test
    public void aTaskDoneWithinItsIntervalOrOutsideItsHoursIsNotNotified() throws Exception {
        Main main = start();
        GoalistDatabase db = GoalistDatabase.getInstance(main);
        Task walk = periodic(main, "Take a walk", 2, 0);
        NotificationsTest.plan(main, "Take a walk");
        // Planned and marked done today, the walk is still inside its 2-day interval, so it is not
        // due.
        db.markTaskDone(Ops.getTodayId(main), NotificationsTest.planned(main, "Take a walk"));
        Task call = periodic(main, "Call a friend", 1, 0);
        // Its allowed hours are the half of the day that it is not now.
        boolean morning = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY) < 12;
        // Alarm times are minutes from midnight. In the morning the allowed window is 780 to 1380
        // (13:00 to 23:00). From noon on it is 60 to 660 (01:00 to 11:00). For example, at 10:00
        // now lies before 13:00, and at 23:30 it lies after 11:00, so the call is never within its
        // hours.
        call.setAlarmFlag(true);
        call.setAlarmAfter(morning ? 13 * 60 : 60);
        call.setAlarmBefore(morning ? 23 * 60 : 11 * 60);
        db.updateTask(call, false);
        // Music is the only task that qualifies, so it gets its own notification and the shared
        // multi-task notification stays empty.
        Task music = periodic(main, "Listen to music", 1, 0);
        loopStep(main);

        shown(main, Ops.taskNotifId(music.getId()));
        assertNull(notification(main, Ops.taskNotifId(walk.getId())));
        assertNull(notification(main, Ops.taskNotifId(call.getId())));
        assertNull(notification(main, Ops.multiNotifId));
    }

    @Test
    public void withThePeriodicTasksModuleSwitchedOffNothingIsNotifiedUntilItIsOnAgain() throws Exception {
        Main main = start();
        Task walk = periodic(main, "Take a walk", 2, 0);
        com.valtalio.goalist.cards.Modules modules = ModulesTest.openModules(main);
        // The on_off toggle of the periodic tasks module's row switches the module off. The same
        // toggle further down switches it back on.
        ModulesTest.click(ModulesTest.row(modules, R.integer.mod_prds_id).findViewById(R.id.on_off));
        assertFalse(com.valtalio.goalist.cards.Modules.isModuleAvailable(modules, R.integer.mod_prds_id, 300));

        loopStep(main);
        assertNull(notification(main, Ops.taskNotifId(walk.getId())));
        assertNull(notification(main, Ops.multiNotifId));

        ModulesTest.click(ModulesTest.row(modules, R.integer.mod_prds_id).findViewById(R.id.on_off));
        // With the module on again, the very next pass notifies the task. Nothing held from the
        // earlier pass stops it.
        loopStep(main);
        shown(main, Ops.taskNotifId(walk.getId()));
    }
}
