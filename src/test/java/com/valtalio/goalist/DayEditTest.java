/*
 * Drives the Main activity as a user would and checks both the day list stored in GoalistDatabase
 * and the texts drawn on screen. Seed tasks are added to today through search intents, a row is
 * marked by tapping it before a toolbar button is pressed, and dialog fragments are found by tag
 * and answered by clicking the view that carries a given text. Every helper that clicks or
 * delivers an intent calls AppHost.settle afterwards, so dialogs and database writes are done
 * before the next check. Tests that depend on whether a task is early or late first move the
 * default time zone so the wall clock shows a chosen local time. The @After method puts the zone
 * back afterwards.
 */
package com.valtalio.goalist;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.TaskCard;
import com.valtalio.goalist.checklist.Checklist;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Task;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Editing the day plan on Main: marking done, moving, durations, removing, the task menu. */
public class DayEditTest extends AppTest {

    /**
     * Captured once when the class loads, before any test has changed the JVM-wide default zone.
     */
    private static final TimeZone HOST_ZONE = TimeZone.getDefault();

    @After
    public void hostClock() {
        // localTime replaces the process-wide default zone, so without this every later test would
        // run on a shifted clock.
        TimeZone.setDefault(HOST_ZONE);
    }

    /**
     * The plan's times follow the wall clock: a zone is chosen in which it is now the given
     * local time, so that what is early or late does not hang on when the test runs.
     */
    static void localTime(int hour, int minute) {
        long now = System.currentTimeMillis();
        long day = 24 * 3600000L;
        // The offset is the wanted time of day minus the current UTC time of day, taken modulo one
        // day. For example, at 09:30 UTC (now % day = 34,200,000) and a target of 12:00
        // (43,200,000), the offset is 9,000,000 ms, which is 150 minutes, giving GMT+02:30.
        long offset = Math.floorMod((hour * 60L + minute) * 60000L - now % day, day);
        // Folds the offset into -12h..+12h. For a target of 12:00 at 23:00 UTC, floorMod gives
        // 46,800,000 ms (13h); this is more than half a day, so it becomes -11h and the zone is
        // GMT-11:00.
        if (offset > day / 2) {
            offset -= day;
        }
        // Integer division drops the seconds of the offset, so the local clock lands within a
        // minute of the requested time rather than exactly on it.
        int minutes = (int) (offset / 60000);
        // Builds a custom zone ID such as "GMT+02:30" or "GMT-11:00"; Locale.ROOT keeps the digits
        // ASCII whatever the default locale is.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%s%02d:%02d",
                minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
    }

    /** Starts the app and adds the seed tasks to today as a user does: a search suggestion each. */
    static Main dayWith(int... taskIds) throws Exception {
        Main main = (Main) ProgramStart.launch();
        for (int id : taskIds) {
            // Tasks are added in argument order, so the first id becomes the top row, starting the
            // plan.
            pick(main, id);
        }
        return main;
    }

    /** The rows of today's list in the database, as "name status duration". */
    static List<String> stored(Main main) {
        List<String> rows = new ArrayList<>();
        // The rows are read back in the list's stored order, and tests compare that order against
        // expected lists.
        for (ChecklistTask t : GoalistDatabase.getInstance(main).getDayTasksForList(main.destinationId, "test")) {
            rows.add(t.getName() + " " + t.getStatus() + " " + t.getDuration());
        }
        return rows;
    }

    /**
     * Settling after the click lets the dialog or database change it triggers finish before the
     * caller looks.
     */
    static void click(View view) throws Exception {
        view.performClick();
        AppHost.settle();
    }

    /** Taps the task row (marking it) and presses a bottom toolbar button. */
    static void press(Main main, int row, int buttonId) throws Exception {
        // The tap is skipped when the row is already the marked one, so repeated presses on one
        // row go straight to the button.
        if (Main.markedTaskIdx != row) {
            click(main.getItemOuterView(row));
        }
        click(main.findViewById(buttonId));
    }

    static Dialog dialog(Main main, String tag) {
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails with the tag in the message rather than with a NullPointerException on the next
        // call.
        assertNotNull("no dialog " + tag, fragment);
        return fragment.getDialog();
    }

    static List<String> texts(Main main, String tag) {
        return AppHost.texts(dialog(main, tag).getWindow().getDecorView());
    }

    /** Presses the item or button of the shown dialog that carries the given text. */
    static void choose(Main main, String tag, String text) throws Exception {
        // The found view is usually a label inside a clickable row, so parents are climbed until
        // one has a click listener or is a CompoundButton, which handles its own click.
        View view = find(dialog(main, tag).getWindow().getDecorView(), text);
        assertNotNull(text + " not in " + texts(main, tag), view);
        while (!view.hasOnClickListeners() && !(view instanceof CompoundButton)) {
            view = (View) view.getParent();
        }
        click(view);
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text equals the
     * given string exactly, with case counted.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the options menu item with the given title, as the action bar does. */
    static void menu(Main main, int titleRes) throws Exception {
        Menu menu = main.optionsMenu;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items are matched by their shown title rather than by id, so the item is picked as
            // the user would see it.
            if (main.getString(titleRes).equals(String.valueOf(item.getTitle()))) {
                // The selection handler is called directly with the item instead of clicking a
                // view in the action bar.
                main.onOptionsItemSelected(item);
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + main.getString(titleRes));
    }

    /** Opens the task menu of a row through the toolbar's "more" button and picks an item. */
    static void taskMenu(Main main, int row, String item) throws Exception {
        press(main, row, R.id.btn_more);
        // "nonMmMainMenu" is the tag of the task menu dialog that btn_more opens.
        choose(main, "nonMmMainMenu", item);
    }

    /** Adds a seed task to the shown day as a picked search suggestion does. */
    static void pick(Main main, int taskId) throws Exception {
        Intent pick = new Intent(Intent.ACTION_SEARCH);
        // The data URI is just the task id, for example "3", which Main reads as the picked
        // suggestion.
        pick.setData(Uri.parse("" + taskId));
        // The intent is delivered straight to the running activity, as a search suggestion reaches
        // it.
        main.onNewIntent(pick);
        AppHost.settle();
    }

    /**
     * Same index order as stored(), so row(main, 0) is the top task.
     */
    static ChecklistTask row(Main main, int idx) {
        return GoalistDatabase.getInstance(main).getDayTasksForList(main.destinationId, "test").get(idx);
    }

    /** A day of this month other than today that no calendar grid shows twice (15 to 21). */
    static Calendar otherDay() {
        Calendar day = Calendar.getInstance();
        // On the 17th this yields the 19th; on any other day it yields the 17th. Both fall in 15
        // to 21 and neither is today.
        day.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) == 17 ? 19 : 17);
        return day;
    }

    static String key(Main main, Calendar day) {
        // Produces a key of the form year-month-day with a four-digit year and zero-padded month
        // and day; the main argument is not read.
        return String.format(Locale.ROOT, "%1$tY-%1$tm-%1$td", day);
    }

    static List<String> storedOn(Main main, Calendar day) {
        GoalistDatabase db = GoalistDatabase.getInstance(main);
        List<String> rows = new ArrayList<>();
        // Resolves the given day's list through its key, then reads its rows as stored() does for
        // the shown day.
        for (ChecklistTask t : db.getDayTasksForList(db.getOrAddDayList(key(main, day), "default", true).getId(), "test")) {
            rows.add(t.getName() + " " + t.getStatus() + " " + t.getDuration());
        }
        return rows;
    }

    static List<String> screen(Main main) {
        return AppHost.texts(main.getWindow().getDecorView());
    }

    @Test
    public void markingTheLateTopTaskDoneOffersToLengthenItOrLeaveItAsItIs() throws Exception {
        // The plan starts at midnight, so at noon the top task, which runs 00:00 to 00:30, is past
        // its end and counts as late.
        localTime(12, 0);
        Main main = dayWith(1, 2);
        taskMenu(main, 0, "Mark done");
        assertTrue(texts(main, "ctxMenu").containsAll(Arrays.asList("Lengthen", "Leave as it is", "Cancel")));
        choose(main, "ctxMenu", "Leave as it is");

        // Leaving it keeps 30 minutes; the task moves into the done section, so the "Done tasks"
        // header shows and the name leaves the visible plan.
        assertEquals(Arrays.asList("Read a book done 30", "Learn something new active 30"), stored(main));
        assertTrue(screen(main).contains("Done tasks"));
        assertFalse(screen(main).contains("Read a book"));
    }

    @Test
    public void lengtheningALateTaskStretchesItToNow() throws Exception {
        localTime(12, 0);
        Main main = dayWith(1, 2);
        taskMenu(main, 0, "Mark done");
        choose(main, "ctxMenu", "Lengthen");

        // 720 minutes is 12h times 60: the done task now spans midnight to noon, so the next task
        // starts at 12:00.
        assertEquals(Arrays.asList("Read a book done 720", "Learn something new active 30"), stored(main));
        // The time range of a row appears two texts after the task's name in the screen list.
        assertTrue(screen(main).get(screen(main).indexOf("Learn something new") + 2).startsWith("12:00 - 12:30"));
    }

    @Test
    public void shorteningAnEarlyTaskCutsItToTheTimeSpent() throws Exception {
        // At 00:10 the 45-minute Exercise (00:00 to 00:45) is still running, so it is early and
        // Shorten is offered.
        localTime(0, 10);
        Main main = dayWith(3, 1);
        taskMenu(main, 0, "Mark done");
        assertTrue(texts(main, "ctxMenu").contains("Shorten"));
        choose(main, "ctxMenu", "Shorten");

        // 10 minutes is the time from 00:00 to 00:10, so Read a book moves up to 00:10 to 00:40.
        assertEquals(Arrays.asList("Exercise done 10", "Read a book active 30"), stored(main));
        assertTrue(screen(main).get(screen(main).indexOf("Read a book") + 2).startsWith("00:10 - 00:40"));
    }

    @Test
    public void onlyTheTopTaskMayBeMarkedDone() throws Exception {
        localTime(12, 0);
        Main main = dayWith(1, 2);
        // Row 1 is not the top task, so a refusal dialog appears and nothing is stored.
        taskMenu(main, 1, "Mark done");

        assertTrue(texts(main, "MARK_DONE_NOT_TOP").contains(main.getString(R.string.mark_done_only_top)));
        assertEquals(Arrays.asList("Read a book active 30", "Learn something new active 30"), stored(main));
    }

    @Test
    public void anUnfinishedChecklistIsToldBeforeTheTaskIsMarkedDone() throws Exception {
        localTime(12, 0);
        Main main = (Main) ProgramStart.launch();
        GoalistDatabase db = GoalistDatabase.getInstance(main);
        Checklist checklist = new Checklist();
        checklist.addItem("Pack the bag", false);
        db.addChecklist(checklist);
        Task task = db.getTaskById(2);
        task.setChecklistId(checklist.getChecklistId());
        // Attaches a one-item checklist, left unchecked, to seed task 2; picking 2 before 1 makes
        // it the top task.
        db.updateTaskChecklistId(task);
        pick(main, 2);
        pick(main, 1);

        taskMenu(main, 0, "Mark done");
        assertTrue(texts(main, "markDoneShowChecklist").contains("1 checklist item is not done."));
        choose(main, "markDoneShowChecklist", "Mark done anyway");
        // At noon the task is also late, so the lengthen-or-leave choice still follows the
        // checklist warning.
        choose(main, "ctxMenu", "Leave as it is");
        assertEquals(Arrays.asList("Learn something new done 30", "Read a book active 30"), stored(main));
    }

    @Test
    public void tasksMoveUpAndDownButNotAboveTheTopAndToTheTopOnLongPress() throws Exception {
        Main main = dayWith(1, 2, 3);
        // Down on row 1 swaps it with row 2; the next up swaps them back.
        press(main, 1, R.id.btn_down);
        assertEquals(Arrays.asList("Read a book active 30", "Exercise active 45", "Learn something new active 30"), stored(main));
        press(main, 1, R.id.btn_up);
        assertEquals(Arrays.asList("Exercise active 45", "Read a book active 30", "Learn something new active 30"), stored(main));

        // Up on the top row leaves the order unchanged.
        press(main, 0, R.id.btn_up);
        assertEquals("Exercise active 45", stored(main).get(0));

        // Marks the last row directly, then a long press on up opens the position chooser;
        // accepting it puts the row at the top, as the next check shows.
        click(main.getItemOuterView(2));
        main.onLongClick(main.findViewById(R.id.btn_up));
        AppHost.settle();
        choose(main, "choosePosition", "OK");
        assertEquals(Arrays.asList("Learn something new active 30", "Exercise active 45", "Read a book active 30"), stored(main));
    }

    @Test
    public void durationsChangeByStepsAndInTheDurationDialog() throws Exception {
        Main main = dayWith(1, 2);
        // Each step is 5 minutes: 30 becomes 35, and two decreases take it to 25.
        press(main, 1, R.id.btn_inc);
        assertEquals("Learn something new active 35", stored(main).get(1));
        // The row stays marked after the first press, so these clicks need no tap.
        click(main.findViewById(R.id.btn_dec));
        click(main.findViewById(R.id.btn_dec));
        assertEquals("Learn something new active 25", stored(main).get(1));

        main.onLongClick(main.findViewById(R.id.btn_inc));
        AppHost.settle();
        // +1h adds 60 to 25, giving the 85 stored, which is shown as "1h 25m".
        choose(main, "editDuration", "+1h");
        choose(main, "editDuration", "OK");
        assertEquals(Arrays.asList("Read a book active 30", "Learn something new active 85"), stored(main));
        assertTrue(screen(main).contains("1h 25m"));
    }

    @Test
    public void aFixedStartKeepsTheTasksTimeAndIsOfferedForUnfixingWhenItWouldMove() throws Exception {
        Main main = dayWith(1, 2, 3);
        taskMenu(main, 2, "More");
        choose(main, "nonMmSubMenu", main.getString(R.string.fix_fs));
        // Row 2 starts after two 30-minute tasks, so its fixed start is today at 01:00:00.000.
        Calendar one = Calendar.getInstance();
        one.set(Calendar.HOUR_OF_DAY, 1);
        one.set(Calendar.MINUTE, 0);
        one.set(Calendar.SECOND, 0);
        one.set(Calendar.MILLISECOND, 0);
        assertTrue(row(main, 2).isFixedStart());
        assertEquals(one.getTimeInMillis(), row(main, 2).getFixedStartMillis());

        // Moving the fixed row up would change its start, so the app offers to unfix it; unfixing
        // clears both flags.
        press(main, 2, R.id.btn_up);
        choose(main, "taskFixedUnfix", main.getString(R.string.unfix));
        assertFalse(row(main, 2).isFixedStart());
        assertFalse(row(main, 2).isFixed());
    }

    @Test
    public void aTaskIsRemovedAndTheListCleared() throws Exception {
        Main main = dayWith(1, 2, 3);
        taskMenu(main, 1, "Remove");
        assertEquals(Arrays.asList("Read a book active 30", "Exercise active 45"), stored(main));

        // Clearing the list leaves the day empty, and the empty day shows the prompt to add a
        // task.
        menu(main, R.string.remove_all_tasks);
        choose(main, "clearList", "OK");
        assertTrue(stored(main).isEmpty());
        assertTrue(screen(main).contains(main.getString(R.string.day_list_start_add_task)));
    }

    @Test
    public void theTaskMenuAddsAgainAddsBeforeAndReplaces() throws Exception {
        Main main = dayWith(1, 2);
        taskMenu(main, 0, "More");
        choose(main, "nonMmSubMenu", main.getString(R.string.ctx_add_again));
        // The copy is appended at the end, so three rows, and three "30m" texts, are shown.
        assertEquals(Arrays.asList("Read a book active 30", "Learn something new active 30", "Read a book active 30"), stored(main));
        assertEquals(3, Collections.frequency(screen(main), "30m"));

        taskMenu(main, 1, "More");
        // Inserts seed 5 before row 1, then replaces row 0 with seed 6, giving the four rows
        // checked below.
        choose(main, "nonMmSubMenu", main.getString(R.string.ctx_add_before));
        pick(main, 5);
        taskMenu(main, 0, main.getString(R.string.ctx_replace));
        pick(main, 6);
        assertEquals(Arrays.asList("Listen to music active 30", "Call a friend active 20",
                "Learn something new active 30", "Read a book active 30"), stored(main));
    }

    @Test
    public void splittingATaskPutsTheNewPartInsideOrAfterIt() throws Exception {
        Main main = dayWith(3, 4);
        taskMenu(main, 0, "More");
        choose(main, "nonMmSubMenu", main.getString(R.string.ctx_split));
        pick(main, 7);
        choose(main, "splitTask", "inside \"Exercise\"");
        choose(main, "splitTask", "OK");
        // The inserted 20 minutes come out of Exercise's 45; the remaining 25 is split 15 before
        // and 10 after (15 + 20 + 10 = 45).
        assertEquals(Arrays.asList("Exercise active 15", "Breakfast active 20", "Exercise active 10", "Take a walk active 30"), stored(main));

        taskMenu(main, 3, "More");
        choose(main, "nonMmSubMenu", main.getString(R.string.ctx_split));
        pick(main, 7);
        choose(main, "splitTask", "after \"Take a walk\"");
        choose(main, "splitTask", "OK");
        // Splitting after cuts Take a walk from 30 to 10 and puts Breakfast's 20 after it (10 + 20
        // = 30).
        assertEquals(Arrays.asList("Exercise active 15", "Breakfast active 20", "Exercise active 10", "Take a walk active 10",
                "Breakfast active 20"), stored(main));
        assertTrue(screen(main).contains("Take a walk"));
    }

    @Test
    public void aTaskShorterThanTwiceTheMinimumDurationIsNotSplit() throws Exception {
        Main main = dayWith(7, 1);
        // The minimum is stored after launch but before the split is asked for, so the split check
        // reads 15.
        Conf.putInt(main, PrefKey.TASK_MIN_DURATION.name(), 15);
        taskMenu(main, 0, "More");
        choose(main, "nonMmSubMenu", main.getString(R.string.ctx_split));
        pick(main, 1);

        // Both parts of 20 minutes cannot reach 15, so the split is refused before its dialog opens.
        assertTrue(texts(main, "okDialog").contains(main.getString(R.string.split_task_too_short)));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("splitTask"));
        assertEquals(Arrays.asList("Breakfast active 20", "Read a book active 30"), stored(main));
    }

    @Test
    public void aTaskMovesToTheDayPickedAndTheHistoryCalendarShowsADay() throws Exception {
        Main main = dayWith(1, 2);
        taskMenu(main, 1, "More");
        choose(main, "nonMmSubMenu", main.getString(R.string.move));
        // The date picker is answered by tapping the text of the other day's number.
        choose(main, "datePickMoveTasks", "" + otherDay().get(Calendar.DAY_OF_MONTH));
        assertEquals(Arrays.asList("Read a book active 30"), stored(main));
        // The moved task leaves today's list and is found in the other day's list.
        assertEquals(Arrays.asList("Learn something new active 30"), storedOn(main, otherDay()));

        taskMenu(main, 0, "More");
        choose(main, "nonMmSubMenu", main.getString(R.string.history_cal));
        // Picking the day the task went to in the history calendar shows that day's plan.
        choose(main, "taskHistory", "" + otherDay().get(Calendar.DAY_OF_MONTH));
        assertTrue(screen(main).contains(DateTimeUtils.formatDayLocalized(main, key(main, otherDay()))));
        assertTrue(screen(main).contains("Learn something new"));
    }

    @Test
    public void theTaskMenuEditsAndTogglesRemindersAndFixedDurations() throws Exception {
        Main main = dayWith(1, 2);
        taskMenu(main, 1, main.getString(R.string.ctx_disable_remind));
        // The reminder toggle is stored on the day row's enabled flag.
        assertFalse(row(main, 1).isEnabled());
        taskMenu(main, 1, main.getString(R.string.ctx_enable_remind));
        assertTrue(row(main, 1).isEnabled());

        taskMenu(main, 1, "More");
        choose(main, "nonMmSubMenu", main.getString(R.string.fix_fd));
        // Fixing the duration stores the task's 30 minutes as the row's count.
        assertEquals(30, row(main, 1).getCount());
        taskMenu(main, 1, "More");
        choose(main, "nonMmSubMenu", main.getString(R.string.unfix_fd));
        assertFalse(row(main, 1).isFixed());

        taskMenu(main, 1, main.getString(R.string.edit));
        // Robolectric records the started activity instead of running it, so the intent is read
        // back.
        Intent edit = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(TaskCard.class.getName(), edit.getComponent().getClassName());
        // 2 is the seed id of Learn something new.
        assertEquals(2, edit.getIntExtra("taskId", -1));
    }

    @Test
    public void allDurationsAreFixedAndUnfixedFromTheMenu() throws Exception {
        Main main = dayWith(1, 3);
        menu(main, R.string.fix_all_durations);
        // Fix all stores each row's own duration as its count: 30 and 45.
        assertEquals(30, row(main, 0).getCount());
        assertEquals(45, row(main, 1).getCount());
        menu(main, R.string.unfix_all_durations);
        assertFalse(row(main, 0).isFixed() || row(main, 1).isFixed());
    }

    @Test
    public void notificationsAreMutedForThePeriodChosenAndUnmutedAtZero() throws Exception {
        Main main = dayWith(1);
        // Taken before the menu opens, so the stored end must lie between this time plus one hour
        // and the current time plus one hour.
        long before = System.currentTimeMillis();
        menu(main, R.string.mute_notifs);
        choose(main, "mute", "+1h");
        choose(main, "mute", "OK");
        long until = Conf.getLong(main, PrefKey.MUTED_UNTIL.name());
        assertTrue(until >= before + 3600000L && until <= System.currentTimeMillis() + 3600000L);
        assertTrue(Conf.getBoolean(main, PrefKey.MUTED_UNTIL_SN.name()));

        menu(main, R.string.mute_notifs);
        choose(main, "mute", "-12h");
        choose(main, "mute", "OK");
        // Taking 12 hours off the period brings it to zero or below, which shows up here as an end
        // of zero or less.
        assertTrue(Conf.getLong(main, PrefKey.MUTED_UNTIL.name()) <= 0);
    }
}
