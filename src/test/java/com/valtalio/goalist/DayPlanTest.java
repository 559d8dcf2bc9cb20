/*
 * Exercises Main's day plan end to end: the app is launched, tasks are added through search
 * intents whose data comes from the app's own suggestion provider, days are changed with the
 * arrows and calendar dialogs, and the drawn texts and GoalistDatabase rows are checked. Several
 * helpers poll up to ten rounds of AppHost.settle, because the search index, dialogs and list
 * drawing finish on the app's other threads. The activity from start is kept in a static field so
 * the @After method can destroy it. startAgain resets static state first, so a test can plant an
 * earlier plan with plan() and then start as on a later use.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.valtalio.goalist.auxiliary.BillingShop;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.auxiliary.Welcome;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.cards.TaskCard;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskSet;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main's day plan: showing a day, changing it, adding tasks, sets, periodic tasks and other days. */
public class DayPlanTest extends AppTest {

    /**
     * The suggestion provider's query URI; the typed text is appended, URL-encoded, as the last
     * path segment.
     */
    private static final String SUGGEST = "content://com.valtalio.goalist.auxiliary.AddTaskProvider/search_suggest_query/";

    // ---- the user's steps ----

    /** The day plan started in this test. */
    private static Main main;

    private static Main start() throws Exception {
        return main = (Main) ProgramStart.launch();
    }

    /** The day plan is closed at the end, as the system closes it, so none of its work runs on. */
    @After
    public void close() throws Exception {
        if (main != null) {
            // Runs the destroy lifecycle so the activity's pending work stops before the next
            // test.
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
            AppHost.settle();
            main = null;
        }
    }

    /** The next start after an earlier use: the app's process, with its static state, began anew. */
    private static Main startAgain() throws Exception {
        // Must come before start, so the launched activity reads the restored statics.
        AppHost.restoreStatics();
        return start();
    }

    private static List<String> screen(Activity activity) {
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    /** The screen once it shows the text (the app's threads may take a few turns to draw it). */
    private static List<String> shown(Activity activity, String text) throws Exception {
        // Stops as soon as the text appears; after ten rounds the assertion reports the whole
        // screen.
        for (int i = 0; i < 10 && !screen(activity).contains(text); i++) {
            AppHost.settle();
        }
        assertTrue(text + " not in " + screen(activity), screen(activity).contains(text));
        return screen(activity);
    }

    /** The suggestions the search shows for the typed text: {id, title, subtitle} each. */
    private static List<String[]> suggestions(Context context, String typed) {
        List<String[]> rows = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(Uri.parse(SUGGEST + Uri.encode(typed)), null, null, null, null);
        // Positions before the first row, so the loop's moveToNext visits every row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // The columns are SearchManager's standard suggestion columns: the intent data, the
            // title and the subtitle.
            rows.add(new String[]{cursor.getString(cursor.getColumnIndex("suggest_intent_data")),
                    cursor.getString(cursor.getColumnIndex("suggest_text_1")), cursor.getString(cursor.getColumnIndex("suggest_text_2"))});
        }
        cursor.close();
        return rows;
    }

    /** The suggestion with the given title, once the search index (rebuilt on its own thread) has it. */
    private static String[] suggestion(Context context, String typed, String title) throws Exception {
        // The provider is queried again on each round, since its index is rebuilt on its own
        // thread.
        for (int i = 0; i < 10; i++) {
            for (String[] row : suggestions(context, typed)) {
                if (row[1].equals(title)) {
                    return row;
                }
            }
            AppHost.settle();
        }
        throw new AssertionError("no suggestion " + title + " for " + typed);
    }

    /** Types into the search and picks the suggestion with the given title, as the search dialog sends it. */
    private static void pick(Main main, String typed, String title) throws Exception {
        // The suggestion's intent data becomes the intent's URI, and USER_QUERY carries the typed
        // text as the search dialog adds it.
        Intent intent = new Intent(Intent.ACTION_SEARCH, Uri.parse(suggestion(main, typed, title)[0]));
        intent.putExtra(SearchManager.USER_QUERY, typed);
        main.onNewIntent(intent);
        AppHost.settle();
    }

    /** Types into the search and presses enter without picking a suggestion. */
    private static void enter(Main main, String typed) throws Exception {
        // With no data URI, only QUERY, Main treats the text as typed without a picked suggestion.
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, typed);
        intent.putExtra(SearchManager.USER_QUERY, typed);
        main.onNewIntent(intent);
        AppHost.settle();
    }

    private static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        AppHost.settle();
    }

    private static View dialogView(FragmentActivity activity, String tag) throws Exception {
        // Waits until the fragment exists, its dialog is created and it is showing; returns null
        // after ten rounds.
        for (int i = 0; i < 10; i++) {
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                return dialog.getDialog().getWindow().getDecorView();
            }
            AppHost.settle();
        }
        return null;
    }

    private static boolean showing(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    private static List<String> dialogTexts(FragmentActivity activity, String tag) throws Exception {
        View view = dialogView(activity, tag);
        // A dialog that never shows yields an empty list, so contains checks simply fail.
        return view == null ? new ArrayList<String>() : AppHost.texts(view);
    }

    /**
     * Matches ignoring case, so "OK" also finds a view whose text is "ok".
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void press(FragmentActivity activity, String tag, String button) throws Exception {
        withText(dialogView(activity, tag), button).performClick();
        AppHost.settle();
    }

    /** Taps a day of the shown month in the calendar dialog (days 15 to 21 show once). */
    private static void pickDay(FragmentActivity activity, String tag, int day) throws Exception {
        ((View) withText(dialogView(activity, tag), String.valueOf(day)).getParent()).performClick();
        AppHost.settle();
    }

    private static String dayOfThisMonth(int day) {
        // %<t reuses the same Calendar for the month; the day is zero-padded, so 7 becomes "07"
        // after the year and month.
        return String.format("%tY-%<tm-%02d", Calendar.getInstance(), day);
    }

    private static GoalistDatabase db() {
        return GoalistDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A plan made on an earlier use of the app: the tasks put into the given day's list. */
    private static int plan(String day, int... taskIds) {
        int listId = db().getOrAddDayList(day, "default", true).getId();
        for (int taskId : taskIds) {
            // Each seed task is added with status "active" and the same remaining arguments.
            db().addTaskToDayList(listId, db().getTaskById(taskId), -1, 0, false, "active", false, false, 0, false);
        }
        return listId;
    }

    private static void resume(Activity activity) throws Exception {
        // Pausing then resuming reruns onResume, as returning from another activity does.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        AppHost.settle();
    }

    // ---- the jobs ----

    @Test
    public void firstStartGrantsTheFourteenDayTrialOnTheSeedData() throws Exception {
        Main main = start();

        String today = DateTimeUtils.getTodayKey(main);
        // A first start puts level 300's trial in place, with an expiry 14 days after today.
        assertEquals(5023, BillingShop.getLevelType(main, 300));
        assertEquals(DateTimeUtils.formatDateOffset(main, today, 14),
                AppUtils.getStringPref(main, BillingShop.levelKey(300) + PrefKey.EXPIRES.name()));
        assertTrue(Modules.isUnlocked(main));
        // The seed tasks are searchable right after the first start.
        suggestion(main, "read", "Read a book");
    }

    @Test
    public void addedTasksShowWithTheirTimesTheSummaryAndTheDoneExpander() throws Exception {
        Main main = start();
        click(main, R.id.add_task);
        pick(main, "read", "Read a book");
        pick(main, "exer", "Exercise");

        // Read a book (30m) then Exercise (45m) run 00:00 to 00:30 and 00:30 to 01:15, so the plan
        // ends at 01:15.
        List<String> shown = shown(main, "The plan ends at 01:15 | 2 tasks in the plan");
        assertTrue(shown.indexOf("Read a book") < shown.indexOf("Exercise"));
        assertTrue(shown.contains("00:30 - 01:15"));

        // The first task done (as marking it done stores it), the day shown again.
        int listId = db().getOrAddDayList(DateTimeUtils.getTodayKey(main), "default", true).getId();
        // Marked done in the database; going a day right and back reloads today, so the list is
        // redrawn from storage.
        db().markTaskDone(listId, db().getDayTasksForList(listId, "test").get(0));
        click(main, R.id.arrow_right);
        click(main, R.id.arrow_left);
        // The done task leaves the active list and the summary gains "1 done".
        assertFalse(shown(main, "The plan ends at 01:15 | 2 tasks in the plan 1 done").contains("Read a book"));

        main.findViewById(R.id.day_list_done_tasks_container).findViewById(R.id.expander_header).performClick();
        shown = shown(main, "Read a book");
        assertTrue(shown.indexOf("Done tasks") < shown.indexOf("Read a book"));
        // The done task keeps its 00:00 to 00:30 slot.
        assertTrue(shown.contains("00:00 - 00:30"));
    }

    @Test
    public void theArrowsTheDateAndTheCalendarChangeTheDayShown() throws Exception {
        Main main = start();
        String today = DateTimeUtils.getTodayKey(main);

        click(main, R.id.arrow_right);
        shown(main, DateTimeUtils.formatDayLocalized(main, DateTimeUtils.formatDateOffset(main, today, 1)));
        click(main, R.id.arrow_left);
        // Two steps left from tomorrow land on yesterday; tapping the date returns to today.
        click(main, R.id.arrow_left);
        shown(main, DateTimeUtils.formatDayLocalized(main, DateTimeUtils.formatDateOffset(main, today, -1)));
        click(main, R.id.current_date);
        shown(main, DateTimeUtils.formatDayLocalized(main, today));

        // A long click on the date opens the calendar dialog tagged "dateChange".
        main.findViewById(R.id.current_date).performLongClick();
        AppHost.settle();
        pickDay(main, "dateChange", 17);
        shown(main, DateTimeUtils.formatDayLocalized(main, dayOfThisMonth(17)));
    }

    @Test
    public void textThatMatchesNothingIsCreatedInTheTaskCard() throws Exception {
        Main main = start();
        click(main, R.id.add_task);
        enter(main, "Water the plants");

        // Text that matches no task opens the searchFailed dialog offering to create it.
        assertTrue(dialogTexts(main, "searchFailed").contains("No task named Water the plants was found. Create it?"));
        press(main, "searchFailed", main.getString(R.string.search_create_task_button));
        FragmentActivity card = AppHost.openStarted(main);
        assertTrue(card instanceof TaskCard);
        assertTrue(dialogTexts(card, "defineTask").contains("Water the plants"));
        press(card, "defineTask", main.getString(android.R.string.ok));
        assertTrue(card.isFinishing());

        // The card has finished; resuming Main makes it reload the day, so the created task shows.
        resume(main);
        shown(main, "Water the plants");
    }

    @Test
    public void otherSuggestionsAndTypedTextLeadWhereTheySay() throws Exception {
        Main main = start();
        click(main, R.id.add_task);

        // Typed text that matches a task asks for a suggestion instead.
        enter(main, "read");
        assertTrue(dialogTexts(main, "okDialog").contains(main.getString(R.string.choose_suggestion)));
        assertFalse(showing(main, "searchFailed"));

        // A quick-task suggestion for text naming no task adds a 15-minute task named as typed.
        pick(main, "Call mom", "Quick task of 15m");
        assertTrue(shown(main, "Call mom").contains("15m"));

        // Some suggestions lead to other screens rather than adding a task.
        pick(main, "cat", "Categories");
        assertEquals(Categories.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noSearchForAddingWhenTheDayIsFull() throws Exception {
        Main main = start();
        click(main, R.id.add_task);
        // A 24h quick task fills the day, so the search menu item shows the list-full alert
        // instead of the search.
        pick(main, "long day", "Quick task of 24h");
        shown(main, "long day");

        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.ab_search_add));
        AppHost.settle();
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(main.getString(R.string.list_full), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void aWholeTaskSetIsAddedInItsOrder() throws Exception {
        Main main = start();
        TaskSet set = new TaskSet();
        set.setLabel("Evening");
        // addTaskSet returns an array whose second element is the new set's id as a string.
        int setId = Integer.valueOf(db().addTaskSet(set)[1]);
        db().addTaskToSet(db().getTaskById(9), setId, false, -1);
        db().addTaskToSet(db().getTaskById(10), setId, false, -1);

        click(main, R.id.add_ts);
        pick(main, "even", "Evening");
        List<String> shown = shown(main, "Tidy up");
        // indexOf above zero requires Dinner to be shown; the set's order is kept, with Dinner
        // above Tidy up.
        assertTrue(shown.indexOf("Dinner") > 0 && shown.indexOf("Dinner") < shown.indexOf("Tidy up"));
        assertTrue(shown.contains("00:30 - 00:45"));
    }

    @Test
    public void thePeriodicTasksOfTheDayAreAdded() throws Exception {
        Main main = start();
        click(main, R.id.add_everyn);
        // With no periodic tasks, the button only shows a message.
        assertTrue(dialogTexts(main, "okDialog").contains(main.getString(R.string.day_list_no_everyday_tasks_msg)));
        press(main, "okDialog", "OK");

        Task lunch = db().getTaskById(8);
        // Lunch is made daily and saved, so the next press lists it.
        lunch.setEveryDayOn();
        db().updateTask(lunch, true);
        click(main, R.id.add_everyn);
        assertTrue(dialogTexts(main, "everydayTasksDialog").contains("Lunch"));
        press(main, "everydayTasksDialog", main.getString(android.R.string.ok));
        shown(main, "Lunch");
    }

    @Test
    public void anotherDayIsCopiedIntoTheDayShown() throws Exception {
        // Planted before startAgain, so the 15th already holds its list when the app starts.
        plan(dayOfThisMonth(15), 5, 6);
        Main main = startAgain();
        main.findViewById(R.id.current_date).performLongClick();
        AppHost.settle();
        pickDay(main, "dateChange", 16);

        click(main, R.id.copy_day);
        pickDay(main, "datePickCopyDay", 15);
        List<String> shown = shown(main, "Listen to music");
        assertTrue(shown.contains(DateTimeUtils.formatDayLocalized(main, dayOfThisMonth(16))));
        // The copy keeps the source order, Call a friend before Listen to music, on the shown
        // 16th.
        assertTrue(shown.indexOf("Call a friend") > 0 && shown.indexOf("Call a friend") < shown.indexOf("Listen to music"));
    }

    @Test
    public void yesterdaysUnfinishedTasksAreNoticedOnceADay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Yesterday holds two tasks still active, so the notice counts two.
        plan(DateTimeUtils.formatDateOffset(context, DateTimeUtils.getTodayKey(context), -1), 4, 5);
        Main main = startAgain();

        assertTrue(dialogTexts(main, "okDialog").contains("2 tasks are not done."));
        // A user with a plan already is no new user: no welcome, no trial.
        assertNull(shadowOf(main).getNextStartedActivity());
        // No trial was granted, so level 300 has no level type.
        assertEquals(0, BillingShop.getLevelType(main, 300));

        press(main, "okDialog", "OK");
        // Resuming after the notice was acknowledged does not bring it back the same day.
        resume(main);
        assertFalse(showing(main, "okDialog"));
    }

    @Test
    public void noNoticeWhenYesterdaysLastTaskIsDone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int listId = plan(DateTimeUtils.formatDateOffset(context, DateTimeUtils.getTodayKey(context), -1), 4, 5);
        // Only index 1, yesterday's last task, is marked done; index 0 stays active, yet no notice
        // appears.
        db().markTaskDone(listId, db().getDayTasksForList(listId, "test").get(1));
        Main main = startAgain();
        assertFalse(showing(main, "okDialog"));
    }

    @Test
    public void theStartPanelOpensTheTutorial() throws Exception {
        Main main = start();
        // Discards the activity started at launch, so the next read sees only the tutorial's.
        shadowOf(main).getNextStartedActivity();
        click(main, R.id.show_tut);
        assertEquals(Welcome.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGexFileOpenedWithTheAppIsImported() throws Exception {
        Main main = start();
        File file = new File(main.getFilesDir(), "errands.gex");
        // Each line is one record whose fields are separated by "|~|"; the import reports three
        // new elements from these lines.
        Files.write(file.toPath(), ("C|~|50|~|Errands|~|red\n"
                + "TA|~|70|~|50|~|-1|~|-1|~|-1|~|Buy stamps|~|0|~|20|~|N|~||~|N\n"
                + "TS|~|80|~|Saturday\n"
                + "MTS|~|80|~|70|~|20|~|N|~|N|~|Y\n").getBytes());
        // A VIEW intent with the file's URI, as opening a file with the app sends, brings up the
        // importGex dialog.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        AppHost.settle();

        press(main, "importGex", main.getString(R.string.backup_import));
        assertTrue(dialogTexts(main, "okDialog").toString(),
                dialogTexts(main, "okDialog").contains("Import finished. 3 new elements created, 0 already existed or were skipped."));
        // The wait dialog is gone once the result is shown.
        assertFalse(showing(main, "importGexWait"));

        click(main, R.id.add_task);
        // The suggestion subtitle shows the imported category, Errands.
        assertEquals("Errands", suggestion(main, "buy", "Buy stamps")[2]);
        pick(main, "sat", "Saturday");
        // Picking the imported set Saturday adds Buy stamps with its 20 minutes.
        assertTrue(shown(main, "Buy stamps").contains("20m"));
    }
}
