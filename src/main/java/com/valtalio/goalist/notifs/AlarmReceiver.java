package com.valtalio.goalist.notifs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Reminders;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.ReminderSettings;
import com.valtalio.goalist.widgets.WidgetUpdater;

/**
 * Receives the alarms of NotificationHelper and Ops, the notification buttons, boot and package
 * updates, and the screen broadcasts, which only reach the instance Ops registers at runtime.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * The screen counts as on until a SCREEN_OFF arrives, so the widgets draw before Ops runs.
     */
    private static volatile boolean screenOn = true;
    public static long lastScreenOn;

    public AlarmReceiver() {
    }

    public static boolean getScreenOn() {
        return screenOn;
    }

    /**
     * Alarm actions carry the notification id as a suffix, so they are matched by prefix.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (context == null || AppUtils.isBlank(action)) {
            return;
        }
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            screenOn = true;
            lastScreenOn = System.currentTimeMillis();
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            screenOn = false;
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Alarms are lost on reboot and update: the service, reminders, plan notifications and
            // widget updates are set up again.
            Ops.startOpsService(context);
            NotificationHelper.rescheduleReminders(context);
            NotificationHelper.refreshNotifications(context, "AlarmReceiver");
            WidgetUpdater.scheduleAllWidgetUpdates(context);
        } else if (action.startsWith("ACTION_PLAN_NOTIF")) {
            // Task start, list end and planning reminder: refreshNotifications shows what is due
            // and schedules the next one.
            NotificationHelper.refreshNotifications(context, "AlarmReceiver");
        } else if (action.startsWith("ACTION_REM_NOTIF")) {
            NotificationHelper.fireDueReminders(context);
        } else if (action.startsWith("ACTION_INTERRUPT")) {
            wakeOps(context);
        } else if (action.startsWith("ACTION_DELETE_NOTIF")) {
            // A notification being read aloud was swiped away.
            Ops.silenceSpeech(context);
        } else if (action.equals("DRAWER_EXPAND1") || action.equals("DRAWER_EXPAND2")) {
            PrefKey timeKey = action.equals("DRAWER_EXPAND1") ? PrefKey.DRAWER_EXPAND_TIME1 : PrefKey.DRAWER_EXPAND_TIME2;
            lengthenCurrentTask(context, intent.getIntExtra("LIST_ID", Ops.getTodayId(context)), Conf.getInt2(context, timeKey.name()));
            NotificationHelper.cancelNotif(context, intent.getIntExtra("NOTIF_ID", -1));
        } else if (action.equals("DRAWER_MARK_DONE")) {
            int notifId = intent.getIntExtra("NOTIF_ID", -1);
            int listId = intent.getIntExtra("LIST_ID", -1);
            // Only today's list is marked; a button left from an earlier day just goes away.
            if (listId > 0 && listId != Ops.getTodayId(context)) {
                NotificationHelper.cancelNotif(context, notifId);
                return;
            }
            // Same as the task widget's done button, with the drawer's own adjust settings.
            AppUtils.adjustPlannedDuration(context, Conf.getBoolean(context, PrefKey.DRAWER_EXPAND_MD.name()),
                    Conf.getBoolean(context, PrefKey.DRAWER_EXPAND_MD_IF_POSSIBLE.name()), notifId);
            WidgetUpdater.refreshTaskWidgets(context, GoalistDatabase.getInstance(context), Ops.getDayList(context));
        } else if (action.startsWith("DRAWER_REM_")) {
            handleReminderAction(context, action, intent.getIntExtra("REM_ID", -1));
        } else if (action.equals("DRAWER_NOT_TODAY")) {
            int notifId = intent.getIntExtra("NOTIF_ID", -1);
            // showNotif and the periodic queues hold the id back until the saved time.
            NotificationHelper.saveNotifTime(context, notifId, Ops.getDayEnd(context));
            NotificationHelper.cancelNotif(context, notifId);
        } else if (action.equals("DRAWER_NOT_UNTIL")) {
            int notifId = intent.getIntExtra("NOTIF_ID", -1);
            AppUtils.startMuteUntil(context, notifId, "AlarmReceiver");
            NotificationHelper.cancelNotif(context, notifId);
        }
    }

    /**
     * Without a worker thread the service is not running, so it is started and its loop does the
     * work; otherwise the worker is woken.
     */
    private static void wakeOps(Context context) {
        if (Ops.worker != null) {
            Ops.markAlarm();
            return;
        }
        try {
            Ops.startOpsService(context);
        } catch (Exception e) {
            AppUtils.logThrowable(e);
        }
    }

    /**
     * The current task is the first unfinished one of the list, the one the notification's
     * mark-done button ends.
     */
    private static void lengthenCurrentTask(Context context, int listId, int minutes) {
        GoalistDatabase db = GoalistDatabase.getInstance(context);
        if (db == null || !db.isDatabaseOpen() || minutes <= 0) {
            return;
        }
        ChecklistTask current = db.getNthTask(listId, 1, false, null);
        if (current == null) {
            return;
        }
        if (db.updateDayTaskDuration(listId, current, current.getDuration() + minutes, true) > 0) {
            WidgetUpdater.refreshTaskWidgets(context, db, Ops.getDayList(context));
            AppUtils.saveRelativeTime(context, "PLAN_CHANGED", System.currentTimeMillis());
            Main.hasChanges = true;
            AppUtils.showOkMessage(context);
        }
    }

    /**
     * Mark done moves the reminder to its next time, postpone moves only its start by its nagger
     * interval (the app's when it has none), and disable switches it off.
     */
    private static void handleReminderAction(Context context, String action, int remId) {
        GoalistDatabase db = GoalistDatabase.getInstance(context);
        if (db == null || !db.isDatabaseOpen() || remId <= 0) {
            return;
        }
        int notifId = Ops.planNotifId(remId);
        NotificationHelper.cancelNotif(context, notifId);
        ReminderSettings rem = db.getReminder(remId);
        if (rem == null) {
            return;
        }
        if (action.equals("DRAWER_REM_MD")) {
            rem = NotificationHelper.resetReminder(context, rem);
        } else if (action.equals("DRAWER_REM_POSTPONE")) {
            long delay = rem.hasSnooze(context) ? rem.getSnoozeMillis(context, false) : AppUtils.getNaggerIntervalMillis(context);
            long nextTime = NotificationHelper.nextAllowedTime(context, System.currentTimeMillis() + delay);
            rem.setStartTime(context, nextTime, "postponed from the notification");
            // A one-time reminder is switched off once shown; postponing brings it back on.
            rem.setMode(1);
            db.updateReminder(rem);
            NotificationHelper.scheduleNotif(context, notifId, nextTime, "NOTIF_REM", true);
        } else if (action.equals("DRAWER_REM_DISABLE")) {
            rem.setMode(2);
            db.updateReminder(rem);
            NotificationHelper.cancelAlarm(context, notifId, "ACTION_REM_NOTIF");
        } else {
            return;
        }
        Reminders.reloadNeeded = true;
        Reminders.showNextAlarmToast(context, rem);
    }
}
