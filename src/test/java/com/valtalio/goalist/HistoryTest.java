/*
 * Robolectric tests that seed a task's history or a goal's data in the database, then drive the
 * task card, its history calendar and the full-screen graph through their menus and dialogs.
 * mainWithHistory writes two Breakfast entries through StatsTest.planned and launches Main again,
 * so the returned screen is created after those records exist. taskMenu, menu and pickHistoryDay
 * are called in that order to go from Main's first task to the task card's calendar and tap a day.
 * The graph test adds goals straight through GoalistDatabase before creating one through the
 * screens, and opens the graph once before and once after a tracker is defined.
 */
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
        // Gives an offset of -1 unless today is the 1st, where -1 would leave this month. For
        // example, on the 14th the offset is -1, giving the 13th; on the 1st it is +1, giving the
        // 2nd.
        String today = DateTimeUtils.getTodayKey(a);
        return StatsTest.day(a, DateTimeUtils.getDatePart("day", today) > 1 ? -1 : 1);
    }

    /** Today's plan holds Breakfast; another day of the month holds it done for 45 minutes. */
    static Main mainWithHistory() throws Exception {
        Activity first = ProgramStart.launch();
        // The past day gets 45 minutes marked done, and today gets 90 minutes not done. The
        // calendar later shows these as "45m" and "1h 30m".
        StatsTest.planned(first, pastDay(first), StatsTest.BREAKFAST, 45, true);
        StatsTest.planned(first, StatsTest.day(first, 0), StatsTest.BREAKFAST, 90, false);
        // Main is launched again after the writes, and this second instance is the one returned.
        return (Main) ProgramStart.launch();
    }

    /** Picks an item of the first task's menu on Main (the row marked, then "more"). */
    static void taskMenu(Main main, String item) throws Exception {
        // A tap marks the row and settle lets the screen react. The "more" button then shows the
        // dialog tagged "nonMmMainMenu", whose item is tapped by its text.
        main.getItemOuterView(0).performClick();
        AppHost.settle();
        main.findViewById(R.id.btn_more).performClick();
        AppHost.settle();
        StatsTest.tap(StatsTest.dialogView(main, "nonMmMainMenu"), item);
    }

    /**
     * Fills a fresh MenuBuilder through the activity's own onCreateOptionsMenu, then selects the
     * first item whose title equals the resource string. It fails with an AssertionError when no
     * title matches, so a renamed string breaks the test here.
     */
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
        // "1h 30m" is today's 90-minute entry. The assertion message prints every shown text so a
        // failure shows what the calendar drew instead.
        assertTrue(AppHost.texts(calendar).toString(), AppHost.texts(calendar).contains("1h 30m"));
        // "45m" is the label of the past day's cell, so this tap picks pastDay.
        StatsTest.tap(calendar, "45m");
    }

    @Test
    public void taskCardsHistoryOpensTheDayOnMain() throws Exception {
        Main main = mainWithHistory();
        taskMenu(main, main.getString(R.string.edit));
        TaskCard card = AppHost.openStarted(main);
        menu(card, R.string.history_cal);
        pickHistoryDay(card);

        // The day tap is expected to start Main with action "changeDay" and the picked day's key
        // in the "date" extra.
        Intent day = shadowOf(card).getNextStartedActivity();
        assertEquals(Main.class.getName(), day.getComponent().getClassName());
        assertEquals("changeDay", day.getAction());
        assertEquals(pastDay(main), day.getStringExtra("date"));
    }

    /** The views of a type below root. */
    static int count(View root, Class<?> type) {
        // Counts root itself and then recurses into every child of a ViewGroup. For example, a
        // FrameLayout holding one LineChart gives 1 when counting LineChart.
        int n = type.isInstance(root) ? 1 : 0;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) n += count(((android.view.ViewGroup) root).getChildAt(i), type);
        }
        return n;
    }

    @Test
    public void fullscreenGraphShowsTheGoalsTracker() throws Exception {
        Activity main = ProgramStart.launch();
        Activity valueCard = GoalSteps.newValue(GoalSteps.valueList(main), "Health", 50);
        // the debug screen draws goal 15: fourteen goals come first
        GoalistDatabase db = GoalistDatabase.getInstance(main);
        // Fourteen goals, i = 1 to 14, are inserted directly so that the goal created next through
        // the screens gets id 15, as the assertion below checks.
        for (int i = 1; i < 15; i++) {
            com.valtalio.goalist.checklist.ChecklistEntry goal = new com.valtalio.goalist.checklist.ChecklistEntry();
            // Each goal is attached to the value at index 0 of the non-archived values, read
            // through that entry's getGoalId.
            goal.setValueId(db.getNotArchivedValues().get(0).getGoalId());
            goal.setName("Goal " + i);
            db.addGoal(goal);
        }
        Activity goal = GoalSteps.newGoal(valueCard, "Run");
        assertEquals(15, goal.getIntent().getIntExtra("goalId", -1));

        // With no tracker defined yet, the graph screen is expected to show the loading dialog's
        // title text.
        AppUtils.openFullscreenGraph(main, null, null, null);
        Activity graph = AppHost.openStarted(main);
        assertTrue(AppHost.texts(graph.getWindow().getDecorView()).contains(main.getString(R.string.loading_dialog_title)));

        // After a tracker named "All tasks" with "7" is defined on the goal, the reopened graph
        // must contain exactly one LineChart under main_container.
        GoalSteps.defineTracker(goal, "All tasks", "7");
        AppUtils.openFullscreenGraph(main, null, null, null);
        graph = AppHost.openStarted(main);
        View shown = graph.findViewById(R.id.main_container);
        assertEquals(1, count(shown, com.github.mikephil.charting.charts.LineChart.class));
    }
}
