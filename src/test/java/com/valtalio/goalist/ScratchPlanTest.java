package com.valtalio.goalist;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.notifs.NotificationHelper;

import org.junit.Test;

import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

public class ScratchPlanTest extends AppTest {
    static void dump(Context c) {
        android.app.NotificationManager nm = (android.app.NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("NOTIF " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " / " + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT) + " / " + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) + " / " + shadowOf(n.contentIntent).getSavedIntent());
            if (n.actions != null) for (Notification.Action ac : n.actions) System.out.println("  ACTION " + ac.title + " " + shadowOf(ac.actionIntent).getSavedIntent() + " " + shadowOf(ac.actionIntent).getSavedIntent().getExtras());
        }
        android.app.AlarmManager am = (android.app.AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            System.out.println("ALARM " + new java.util.Date(a.getTriggerAtMs()) + " " + shadowOf(a.operation).getSavedIntent());
    }

    @Test
    public void explore() throws Exception {
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        int offset = ((12 - utcHour) % 24 + 24) % 24; if (offset > 12) offset -= 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        System.out.println("LOCAL " + new java.util.Date() + " " + TimeZone.getDefault().getID());
        Main main = RemindersTest.start();
        GoalistDatabase db = GoalistDatabase.getInstance(main);
        int listId = Ops.getTodayId(main);
        for (String name : new String[]{"Take a walk", "Call a friend", "Listen to music"}) {
            Task t = PeriodicTasksTest.task(main, name);
            db.addTaskToDayList(listId, t, -1, 0, false, null, true, false, 0, false);
        }
        Ops.markDayChecked(main, "test");
        NotificationHelper.refreshNotifications(main, "Ops loop");
        AppHost.settle();
        dump(main);
    }
}
