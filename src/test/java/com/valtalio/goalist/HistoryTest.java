package com.valtalio.goalist;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;

import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.cards.TaskCard;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History calendars and graphs of tasks and logs, and the full-screen graph. */
public class HistoryTest extends AppTest {

    /** A day of this month's calendar other than today: the day before, or after on the 1st. */
    static String pastDay(Activity a) {
        String today = DateTimeUtils.getTodayKey(a);
        return StatsTest.day(a, DateTimeUtils.getDatePart("day", today) > 1 ? -1 : 1);
    }

    /** Today's plan holds Breakfast; another day of the month holds it done for 45 minutes. */
    static Main mainWithHistory() throws Exception {
        Activity first = ProgramStart.launch();
        StatsTest.planned(first, pastDay(first), StatsTest.BREAKFAST, 45, true);
        StatsTest.planned(first, StatsTest.day(first, 0), StatsTest.BREAKFAST, 90, false);
        return (Main) ProgramStart.launch();
    }

    /** Picks an item of the first task's menu on Main (the row marked, then "more"). */
    static void taskMenu(Main main, String... items) throws Exception {
        main.getItemOuterView(0).performClick();
        AppHost.settle();
        main.findViewById(R.id.btn_more).performClick();
        AppHost.settle();
        StatsTest.tap(StatsTest.dialogView(main, "nonMmMainMenu"), items[0]);
        if (items.length > 1) {
            StatsTest.tap(StatsTest.dialogView(main, "nonMmSubMenu"), items[1]);
        }
    }

    static void menu(Activity screen, int titleRes) throws Exception {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (screen.getString(titleRes).equals(String.valueOf(item.getTitle()))) {
                screen.onOptionsItemSelected(item);
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + screen.getString(titleRes));
    }

    /** The history calendar shows the task's days with their count and time; taps the 45-minute day. */
    static void pickHistoryDay(androidx.fragment.app.FragmentActivity screen) throws Exception {
        View calendar = StatsTest.dialogView(screen, "taskHistory");
        assertTrue(AppHost.texts(calendar).toString(), AppHost.texts(calendar).contains("1h 30m"));
        StatsTest.tap(calendar, "45m");
    }

    @Test
    public void taskCardsHistoryOpensTheDayOnMain() throws Exception {
        Main main = mainWithHistory();
        taskMenu(main, main.getString(R.string.edit));
        TaskCard card = AppHost.openStarted(main);
        menu(card, R.string.history_cal);
        pickHistoryDay(card);

        Intent day = shadowOf(card).getNextStartedActivity();
        assertEquals(Main.class.getName(), day.getComponent().getClassName());
        assertEquals("changeDay", day.getAction());
        assertEquals(pastDay(main), day.getStringExtra("date"));
    }

    static android.widget.EditText firstInput(View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.EditText e = firstInput(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void exploreFullscreen() throws Exception {
        Activity main = ProgramStart.launch();
        GoalistDatabase db = GoalistDatabase.getInstance(main);
        Activity cats = StatsTest.drawer(main, 1001);
        StatsTest.tap(cats.getWindow().getDecorView(), "Valuable");
        Activity list = AppHost.openStarted(cats);
        StatsTest.tap(list.getWindow().getDecorView(), list.getString(R.string.new_value));
        androidx.fragment.app.FragmentActivity valueCard = AppHost.openStarted(list);
        firstInput(StatsTest.dialogView(valueCard, "defineValue")).setText("Health");
        StatsTest.dialogView(valueCard, "defineValue").findViewById(com.valtalio.goalist.dialogs.FlexibleDialog.getRightButtonId()).performClick();
        AppHost.settle();
        int valueId = db.listNamedItems().get(db.listNamedItems().size() - 1).getGoalId();
        System.out.println("VALUE " + valueId + " " + AppHost.texts(valueCard.getWindow().getDecorView()));
        for (int i = 1; i < 15; i++) {
            com.valtalio.goalist.checklist.ChecklistEntry g = new com.valtalio.goalist.checklist.ChecklistEntry();
            g.setValueId(valueId);
            g.setName("Goal " + i);
            db.addGoal(g);
        }
        StatsTest.tap(valueCard.getWindow().getDecorView(), valueCard.getString(R.string.new_goal));
        androidx.fragment.app.FragmentActivity goal = AppHost.openStarted(valueCard);
        firstInput(StatsTest.dialogView(goal, "defineGoal")).setText("Run");
        StatsTest.dialogView(goal, "defineGoal").findViewById(com.valtalio.goalist.dialogs.FlexibleDialog.getRightButtonId()).performClick();
        AppHost.settle();
        System.out.println("GOAL " + goal.getIntent().getIntExtra("goalId", -1) + " " + AppHost.texts(goal.getWindow().getDecorView()));
        StatsTest.tap(goal.getWindow().getDecorView(), "No monitoring defined yet. Tap to define it.");
        androidx.fragment.app.FragmentActivity tracker = AppHost.openStarted(goal);
        View d = StatsTest.dialogView(tracker, "defineTracker");
        StatsTest.tap(d, "All tasks");
        firstInput(d).setText("7");
        d.findViewById(com.valtalio.goalist.dialogs.FlexibleDialog.getRightButtonId()).performClick();
        AppHost.settle();
        System.out.println("TRACKER " + db.getGoalTracker(15));
        AppUtils.openFullscreenGraph(main, null, null, null);
        Activity graph = AppHost.openStarted(main);
        System.out.println("GRAPH " + AppHost.texts(graph.getWindow().getDecorView()) + " " + ((android.view.ViewGroup) graph.findViewById(R.id.main_container)).getChildAt(0));
    }
}
