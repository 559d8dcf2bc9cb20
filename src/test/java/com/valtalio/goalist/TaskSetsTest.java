/*
 * Robolectric tests that drive the task-set screen reached from the main drawer. They create sets,
 * fill them through the category and task library, and check both the stored tasks in
 * GoalistDatabase and the texts on screen. openSets keeps the main and task-set controllers in
 * fields so that later steps can return to them with comeBack. Every test starts with setWith or
 * launchMain, so the fields are filled before comeBack reads them. The set, tasks and names
 * helpers read the results back from the database by set name.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.TaskCard;
import com.valtalio.goalist.cards.TaskList;
import com.valtalio.goalist.cards.TaskSetsCard;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskSet;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.valtalio.goalist.LibraryHost.*;
import static com.valtalio.goalist.GoalSteps.drawer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Task sets: reusable lists of tasks. */
public class TaskSetsTest extends AppTest {

    /**
     * Filled by openSets or launchMain; theDayBecomesANewSetOrOverwritesOne returns to it with
     * comeBack after picking the day's tasks.
     */
    private ActivityController<Main> main;
    /**
     * Controller of the task-set card started from the drawer; setWith and the replacement tests
     * return to it after the library activities finish.
     */
    private ActivityController<TaskSetsCard> sets;

    /**
     * Launches main, fires navigation menu item 1002 and wraps the activity that this started; the
     * controller is also kept in the sets field.
     */
    private TaskSetsCard openSets() throws Exception {
        main = launchMain();
        ((NavigationView) main.get().findViewById(R.id.navigation)).getMenu().performIdentifierAction(1002, 0);
        sets = open(main.get());
        return sets.get();
    }

    /** A new set named as given, with the named Recreational tasks added through the library. */
    private TaskSetsCard setWith(String name, String... tasks) throws Exception {
        TaskSetsCard card = openSets();
        // The new-set entry opens the "defineSet" dialog, whose first text field takes the name.
        tap(card, card.getString(R.string.new_task_set));
        type(dialog(card, "defineSet"), 0, name);
        ok(dialog(card, "defineSet"));
        // Reopens the new set's context menu to start the category library for that set.
        setMenu(card, name, R.string.add_tasks);
        Categories cats = AppHost.openStarted(card);
        pick(cats, "Recreational", tasks);
        // Returning to the sets card makes it show the tasks that the library just stored.
        comeBack(sets);
        return card;
    }

    /** In the library opened for a set or the day: a category, its tasks, then the list's button. */
    private static TaskList pick(Categories cats, String category, String... tasks) throws Exception {
        tap(cats, category);
        // Tapping the category starts the task list, which is taken here as the next started
        // activity.
        TaskList list = AppHost.openStarted(cats);
        for (String task : tasks) tap(list, task);
        // The first button in the list's bottom bar confirms the picked tasks; its text depends on
        // why the library was opened (see use_for_replacement below).
        AppUtils.findButton(list.bottomBar).performClick();
        // Lets posted work and started activities run before the caller inspects the result.
        AppHost.settle();
        return list;
    }

    /**
     * Long-presses the visible row whose text is the set name, then taps the given entry in the
     * "ctxDialog" menu.
     */
    private static void setMenu(TaskSetsCard card, String set, int item) throws Exception {
        tappable(card.getWindow().getDecorView(), set).performLongClick();
        AppHost.settle();
        tap(view(dialog(card, "ctxDialog")), card.getString(item));
    }

    /**
     * Same steps as setMenu, but on a task row of the open set.
     */
    private static void taskMenu(TaskSetsCard card, String task, int item) throws Exception {
        tappable(card.getWindow().getDecorView(), task).performLongClick();
        AppHost.settle();
        tap(view(dialog(card, "ctxDialog")), card.getString(item));
    }

    /**
     * Linear search by name over getAllCategories; returns null when no set has that name, which
     * the rename and delete checks rely on.
     */
    private static TaskSet set(Activity a, String name) {
        for (TaskSet s : GoalistDatabase.getInstance(a).getAllCategories()) if (name.equals(s.getName())) return s;
        return null;
    }

    private static List<Task> tasks(Activity a, String set) {
        // The set must exist: for an unknown name set returns null and getId throws
        // NullPointerException.
        return GoalistDatabase.getInstance(a).getSetTasks(set(a, set).getId());
    }

    private static List<String> names(Activity a, String set) {
        List<String> names = new ArrayList<>();
        // Each entry is "title duration", e.g. "Take a walk 30", so one list comparison checks
        // order, titles and durations together.
        for (Task t : tasks(a, set)) names.add(t.getTitle() + " " + t.getDuration());
        return names;
    }

    /**
     * Clicks, or long-clicks, the view with the given id on the activity, then settles.
     */
    private static void press(Activity a, int button, boolean longPress) throws Exception {
        if (longPress) a.findViewById(button).performLongClick();
        else a.findViewById(button).performClick();
        AppHost.settle();
    }

    @Test
    public void aNewSetGetsTasksFromTheLibrary() throws Exception {
        TaskSetsCard card = setWith("Morning", "Take a walk", "Call a friend");

        // Tasks are stored in the order they were tapped, with the library durations 30 and 20.
        assertEquals(Arrays.asList("Take a walk 30", "Call a friend 20"), names(card, "Morning"));
        assertTrue(texts(card).containsAll(Arrays.asList("Morning", "Take a walk", "Call a friend")));
    }

    @Test
    public void aSearchFromASetAddsThePickedTaskToIt() throws Exception {
        TaskSetsCard card = setWith("Morning", "Take a walk");
        setMenu(card, "Morning", R.string.add_tasks);
        // add_tasks started Categories; its controller is needed to deliver a new intent.
        ActivityController<Categories> cats = open(card);
        // A search intent whose data is the id, as text, of the first task from
        // getTasksForParent(1, -1, true), plus a user query.
        cats.newIntent(new Intent(Intent.ACTION_SEARCH).setData(Uri.parse(String.valueOf(GoalistDatabase.getInstance(card).getTasksForParent(1, -1, true).get(0).getId())))
                .putExtra(SearchManager.USER_QUERY, "b"));
        AppHost.settle();

        // The searched task joins the one added by setWith, giving two.
        assertEquals(2, tasks(card, "Morning").size());
        // After adding the task, Categories starts the task-set card again.
        assertEquals(TaskSetsCard.class.getName(), shadowOf(cats.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setTasksAreReorderedAndResized() throws Exception {
        TaskSetsCard card = setWith("Morning", "Take a walk", "Call a friend");
        // Tapping a task row selects it, so the buttons below act on it.
        tap(card, "Take a walk");
        // Short press on the increase button: 30 becomes 35, then the down button moves the task
        // below "Call a friend".
        press(card, R.id.btn_inc, false);
        press(card, R.id.btn_down, false);
        assertEquals(Arrays.asList("Call a friend 20", "Take a walk 35"), names(card, "Morning"));

        // A long press on the decrease button opens the "editDuration" dialog; choosing "-30m"
        // gives 35 - 30 = 5.
        press(card, R.id.btn_dec, true);
        tap(view(dialog(card, "editDuration")), "-30m");
        ok(dialog(card, "editDuration"));
        assertEquals(Arrays.asList("Call a friend 20", "Take a walk 5"), names(card, "Morning"));

        // Not below the shortest duration.
        press(card, R.id.btn_dec, false);
        assertEquals(Arrays.asList("Call a friend 20", "Take a walk 5"), names(card, "Morning"));
    }

    @Test
    public void aSetTasksMenuChangesItsFlagsAddsItAgainAndRemovesIt() throws Exception {
        TaskSetsCard card = setWith("Morning", "Take a walk");
        taskMenu(card, "Take a walk", R.string.fix_fd);
        taskMenu(card, "Take a walk", R.string.fix_fs);
        taskMenu(card, "Take a walk", R.string.ctx_disable_remind);
        // walk is read before the removals below; its task id is reused in the edit check at the
        // end.
        Task walk = tasks(card, "Morning").get(0);
        assertTrue(walk.isFixedDuration());
        assertTrue(walk.isFixedStart());
        assertFalse(walk.isRemindOn());
        taskMenu(card, "Take a walk", R.string.unfix_fd);
        assertFalse(tasks(card, "Morning").get(0).isFixedDuration());

        // "Add again" appends a copy with the same title and duration.
        taskMenu(card, "Take a walk", R.string.ctx_add_again);
        assertEquals(Arrays.asList("Take a walk 30", "Take a walk 30"), names(card, "Morning"));

        // Removal asks in "removeTask" first; only one of the two copies goes.
        taskMenu(card, "Take a walk", R.string.remove);
        ok(dialog(card, "removeTask"));
        assertEquals(Arrays.asList("Take a walk 30"), names(card, "Morning"));

        taskMenu(card, "Take a walk", R.string.edit);
        // Edit starts TaskCard with the task's id in the "taskId" extra.
        Intent edit = shadowOf(card).getNextStartedActivity();
        assertEquals(TaskCard.class.getName(), edit.getComponent().getClassName());
        assertEquals(walk.getTaskId(), edit.getIntExtra("taskId", -1));
    }

    @Test
    public void aTaskIsAddedBeforeAnotherOrReplacesIt() throws Exception {
        TaskSetsCard card = setWith("Morning", "Take a walk", "Call a friend");
        // "Add before" opens the library; the picked task is inserted in front of "Call a friend".
        taskMenu(card, "Call a friend", R.string.ctx_add_before);
        pick(AppHost.openStarted(card), "Vegetative", "Lunch");
        comeBack(sets);
        assertEquals(Arrays.asList("Take a walk 30", "Lunch 30", "Call a friend 20"), names(card, "Morning"));

        taskMenu(card, "Take a walk", R.string.ctx_replace);
        // Two tasks are picked for the replacement, but the count stays 3 and the first place
        // holds "Breakfast".
        TaskList list = pick(AppHost.openStarted(card), "Vegetative", "Dinner", "Breakfast");
        assertEquals(list.getString(R.string.use_for_replacement), AppUtils.findButton(list.bottomBar).getText().toString());
        comeBack(sets);
        assertEquals("Breakfast", tasks(card, "Morning").get(0).getTitle());
        assertEquals(3, tasks(card, "Morning").size());
    }

    @Test
    public void aTaskCardOpenedForAReplacementReplacesTheSetTask() throws Exception {
        // Replacement started from a single task card instead of the list.
        TaskSetsCard card = setWith("Morning", "Take a walk", "Call a friend");
        taskMenu(card, "Take a walk", R.string.ctx_replace);
        Categories cats = AppHost.openStarted(card);
        tap(cats, "Vegetative");
        TaskList list = AppHost.openStarted(cats);
        // A long press on a library task opens "ctxMenu", whose edit entry starts that task's
        // TaskCard.
        tappable(list.getWindow().getDecorView(), "Lunch").performLongClick();
        AppHost.settle();
        tap(view(dialog(list, "ctxMenu")), list.getString(R.string.edit));
        TaskCard lunch = AppHost.openStarted(list);
        // The task card's menu offers use_for_replacement; choosing it puts Lunch in place of
        // "Take a walk" and finishes the card.
        menu(lunch, R.string.use_for_replacement);

        assertEquals(Arrays.asList("Lunch 30", "Call a friend 20"), names(card, "Morning"));
        assertTrue(lunch.isFinishing());
    }

    @Test
    public void aWholeSetIsAddedToTheDay() throws Exception {
        TaskSetsCard card = setWith("Morning", "Take a walk", "Call a friend");
        // add_to_day_list copies the set's tasks, in order, into the day list that today reads.
        setMenu(card, "Morning", R.string.add_to_day_list);

        assertEquals(Arrays.asList("Take a walk", "Call a friend"), today(card));
    }

    @Test
    public void aSetIsRenamedNotToAnotherSetsNameAndDeleted() throws Exception {
        TaskSetsCard card = setWith("Morning", "Take a walk");
        // A second set named "Evening" is made so the rename below clashes with it.
        tap(card, card.getString(R.string.new_task_set));
        type(dialog(card, "defineSet"), 0, "Evening");
        ok(dialog(card, "defineSet"));

        setMenu(card, "Morning", R.string.edit);
        // Renaming "Morning" to the existing name "Evening" shows "okDialog"; both sets keep their
        // tasks.
        type(dialog(card, "defineSet"), 0, "Evening");
        ok(dialog(card, "defineSet"));
        dialog(card, "okDialog").dismiss();
        assertEquals(Arrays.asList("Take a walk 30"), names(card, "Morning"));
        assertEquals(0, tasks(card, "Evening").size());

        setMenu(card, "Morning", R.string.edit);
        // A free name is taken: the set is found only under "Dawn", with its task.
        type(dialog(card, "defineSet"), 0, "Dawn");
        ok(dialog(card, "defineSet"));
        assertNull(set(card, "Morning"));
        assertEquals(Arrays.asList("Take a walk 30"), names(card, "Dawn"));
        assertTrue(texts(card).contains("Dawn"));

        setMenu(card, "Dawn", R.string.delete);
        // Deleting needs the "deleteSet" confirmation; the set leaves both the database and the
        // screen.
        ok(dialog(card, "deleteSet"));
        assertNull(set(card, "Dawn"));
        assertFalse(texts(card).contains("Dawn"));
    }

    @Test
    public void theDayBecomesANewSetOrOverwritesOne() throws Exception {
        TaskSetsCard card = setWith("Morning", "Listen to music");
        // Drawer item 1001 opens the library for the day; the two picks become the day's tasks.
        pick(drawer(card, 1001), "Recreational", "Take a walk", "Call a friend");
        comeBack(main);

        // turn_into_set on main starts the task-set card with "defineSet" open for the new set's
        // name.
        menu(main.get(), R.string.turn_into_set);
        TaskSetsCard convert = AppHost.openStarted(main.get());
        type(dialog(convert, "defineSet"), 0, "Today");
        ok(dialog(convert, "defineSet"));
        assertEquals(Arrays.asList("Take a walk 30", "Call a friend 20"), names(convert, "Today"));

        menu(main.get(), R.string.turn_into_set);
        convert = AppHost.openStarted(main.get());
        FlexibleDialog define = (FlexibleDialog) dialog(convert, "defineSet");
        ((Spinner) define.getElementView("newOrOverwrite")).setSelection(1);
        Spinner existing = (Spinner) define.getElementView("existingList");
        for (int i = 0; i < existing.getCount(); i++) if ("Morning".equals(String.valueOf(existing.getItemAtPosition(i)))) existing.setSelection(i);
        ok(define);
        // Overwriting replaces Morning's "Listen to music" with the day's two tasks.
        assertEquals(Arrays.asList("Take a walk 30", "Call a friend 20"), names(convert, "Morning"));
    }

    @Test
    public void aSelectionOfTheDayBecomesASet() throws Exception {
        main = launchMain();
        // Three tasks go into the day, but only two are selected below.
        pick(drawer(main.get(), 1001), "Recreational", "Take a walk", "Call a friend", "Listen to music");
        comeBack(main);
        // A long press starts the selection with "Take a walk"; the tap then adds "Listen to
        // music".
        tappable(main.get().getWindow().getDecorView(), "Take a walk").performLongClick();
        AppHost.settle();
        tap(main.get(), "Listen to music");
        // The more button opens "MM_MAIN_MENU", whose turn_into_set acts on the selection.
        main.get().findViewById(R.id.btn_more).performClick();
        AppHost.settle();
        tap(view(dialog(main.get(), "MM_MAIN_MENU")), main.get().getString(R.string.turn_into_set));

        TaskSetsCard convert = AppHost.openStarted(main.get());
        type(dialog(convert, "defineSet"), 0, "Picked");
        ok(dialog(convert, "defineSet"));
        // Only the selected tasks are stored, in day order, so "Call a friend" is missing.
        assertEquals(Arrays.asList("Take a walk 30", "Listen to music 20"), names(convert, "Picked"));
    }
}
