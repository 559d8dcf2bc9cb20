/*
 * Builds one value with two goals through GoalSteps and checks three things: the dashboard's
 * grouping, its refresh of the goal update queue, and the notification Ops raises for a failing
 * monitored goal. The alert tests run Ops.updateStats and then Ops.checkGoalMonitor by hand, in
 * that order. They read the posted notifications from the shadow NotificationManager. The last
 * test checks that a goal with no alarm window does not stop the monitor from reaching a goal
 * listed after it.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Dashboard;
import com.valtalio.goalist.cards.GoalCard;
import com.valtalio.goalist.cards.ValueCard;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;

import static com.valtalio.goalist.GoalSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard of monitored goals, the goal alerts of Ops' monitor and Main's banner. */
public class DashboardTest extends AppTest {

    /** A value with a goal that fails its new tracker ("Run 5k") and one with no tracker ("Read"). */
    private static GoalCard twoGoals(Activity main) throws Exception {
        ValueCard card = newValue(valueList(main), "Health", 50);
        // back returns from the Read card to the value card, so the second goal is created from
        // the same value.
        back(newGoal(card, "Read"), card);
        GoalCard goal = newGoal(card, "Run 5k");
        defineTracker(goal, "All tasks", "1");
        return goal;
    }

    @Test
    public void goalsAreGroupedByStateAndOpenFromTheDashboard() throws Exception {
        Activity main = ProgramStart.launch();
        GoalCard goal = twoGoals(main);
        Dashboard dash = drawer(goal, 1005);

        String shown = texts(dash);
        // Worked: one goal failed and one unknown means each group holds 1 of 2 goals, shown as
        // 50%, and the ok group holds 0, shown as 0%.
        assertTrue(shown, shown.contains(dash.getString(R.string.goals_failed) + ", 1 (50%)"));
        assertTrue(shown, shown.contains(dash.getString(R.string.goals_unknown) + ", 1 (50%)"));
        assertTrue(shown, shown.contains(dash.getString(R.string.goals_ok) + ", 0 (0%)"));

        // Both group headers are clicked before the unknown container is read and Run 5k is
        // opened.
        click(dash, dash.getString(R.string.goals_unknown));
        click(dash, dash.getString(R.string.goals_failed));
        assertTrue(AppHost.texts(dash.findViewById(R.id.goals_unknown_container)).contains("Read"));
        assertFalse(AppHost.texts(dash.findViewById(R.id.goals_unknown_container)).contains("Run 5k"));
        click(dash, "Run 5k");
        Activity opened = AppHost.openStarted(dash);
        // The different defaults, -1 and -2, keep the check from passing when neither intent
        // carries goalId.
        assertEquals(goal.getIntent().getIntExtra("goalId", -1), opened.getIntent().getIntExtra("goalId", -2));
    }

    @Test
    public void refreshWorksOffTheGoalQueueAndSettingsAreSaved() throws Exception {
        Activity main = ProgramStart.launch();
        Dashboard dash = drawer(twoGoals(main), 1005);
        // The queue has work before the refresh and none after it, with the same arguments in both
        // calls.
        assertTrue(Ops.goalsUpdateQueueMgr(30, 0) > 0);

        menu(dash, R.string.refresh);
        assertEquals(0, Ops.goalsUpdateQueueMgr(30, 0));

        menu(dash, R.string.nav_settings);
        Conf conf = AppHost.openStarted(dash);
        FlexibleDialog d = dialog(conf, "DASH_CONF");
        click(view(d), dash.getString(R.string.pie_show_mon));
        ok(d);
        assertTrue(Conf.getBoolean(dash, PrefKey.DASH_PIE_SHOW_MON_ONLY.name()));
    }

    @Test
    public void aFailingMonitoredGoalRaisesAnAlertThatOpensItAndMainsBanner() throws Exception {
        Activity main = ProgramStart.launch();
        GoalCard goal = twoGoals(main);
        int goalId = goal.getIntent().getIntExtra("goalId", -1);
        click(goal, "Alarm");
        FlexibleDialog alarm = dialog(goal, "everyn");
        // Clicking off and the alarm-during option turns this goal's alarm on, as for the second
        // goal of the last test.
        click(view(alarm), goal.getString(R.string.off));
        click(view(alarm), goal.getString(R.string.env_opt_alarm_during));
        ok(alarm);

        // the steps of Ops' loop: goal statistics, then the goal monitor
        Context app = goal.getApplicationContext();
        Ops.updateStats(app, "operationsLoop()");
        Ops.checkGoalMonitor(app, "operationsLoop()");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each posted notification's text is compared, and the last one that matches
        // monitoring_alert is kept.
        Notification alert = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (goal.getString(R.string.monitoring_alert).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) alert = n;
        }
        assertNotNull(alert);
        // The intent saved in the content PendingIntent shows that the alert opens GoalCard for
        // this goal's id.
        Intent opens = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(GoalCard.class.getName(), opens.getComponent().getClassName());
        assertEquals(goalId, opens.getIntExtra("goalId", -1));

        back(goal, main);
        // Back on main, the banner's text counts one goal, and clicking it starts the Dashboard.
        click(main, main.getString(R.string.alert_in_X_goals, 1));
        assertEquals(Dashboard.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGoalWithoutAnAlarmWindowDoesNotHideTheAlertOfAGoalListedAfterIt() throws Exception {
        Activity main = ProgramStart.launch();
        ValueCard card = newValue(valueList(main), "Health", 50);
        // listed first by name: monitored all day, no alarm window, alarm off
        GoalCard first = newGoal(card, "Meditate");
        defineTracker(first, "All tasks", "1");
        click(first, "Alarm");
        FlexibleDialog window = dialog(first, "everyn");
        click(view(window), first.getString(R.string.env_opt_alarm_during));
        ok(window);
        back(first, card);
        // listed second: failing, with its alarm on (all day, as the window is not the point here)
        GoalCard goal = newGoal(card, "Run 5k");
        defineTracker(goal, "All tasks", "1");
        click(goal, "Alarm");
        FlexibleDialog alarm = dialog(goal, "everyn");
        click(view(alarm), goal.getString(R.string.off));
        click(view(alarm), goal.getString(R.string.env_opt_alarm_during));
        ok(alarm);
        int goalId = goal.getIntent().getIntExtra("goalId", -1);

        Context app = goal.getApplicationContext();
        Ops.updateStats(app, "operationsLoop()");
        Ops.checkGoalMonitor(app, "operationsLoop()");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alert is looked up by the id that Ops.getGmonNotifId gives for the second goal, so a
        // notification raised for the first goal would not count.
        assertNotNull(shadowOf(manager).getNotification(Ops.getGmonNotifId(goalId)));
    }
}
