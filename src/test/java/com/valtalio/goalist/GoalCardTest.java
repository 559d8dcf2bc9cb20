/*
 * Exercises a goal's card end to end through the screens a user passes: each test opens the value
 * list from the drawer, creates a value and a goal with the GoalSteps helpers, then works on the
 * goal's card and checks both what it shows and what GoalistDatabase stores. Screens started from
 * a card are picked up with AppHost.openStarted, and back returns to the card by replaying its
 * pause-to-resume calls. newTask and taskNames add tasks through the card's menu and read them
 * back in stored order.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.content.Intent;

import com.valtalio.goalist.cards.GoalCard;
import com.valtalio.goalist.cards.ProjectCard;
import com.valtalio.goalist.cards.ValueCard;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static com.valtalio.goalist.GoalSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A goal's card: its name and description, task groups, tasks, tags, deleting it. */
public class GoalCardTest extends AppTest {

    @Test
    public void newGoalIsSavedUnderItsValueWithPathAndDescription() throws Exception {
        ValueCard card = newValue(valueList(ProgramStart.launch()), "Health", 50);
        // The value's id is read through getGoalId; it is the id getUnarchivedGoalsForValue
        // filters by and the id the value screen later receives as its valueId extra.
        int valueId = db(card).getNotArchivedValues().get(0).getGoalId();
        GoalCard goal = newGoal(card, "Run 5k");

        List<ChecklistEntry> goals = db(goal).getUnarchivedGoalsForValue(valueId);
        assertEquals(1, goals.size());
        assertEquals("Run 5k", goals.get(0).getTitle());
        assertTrue(texts(goal).contains("Run 5k"));

        // The notes section shows the nothing-yet placeholder; tapping it opens the
        // editDescription dialog, whose first text field holds the description.
        click(goal, goal.getString(R.string.notes));
        click(goal, goal.getString(R.string.nothing_yet));
        FlexibleDialog d = dialog(goal, "editDescription");
        type(d, 0, "By June");
        ok(d);
        // The stored goal is looked up by the listed entry's getSequence value.
        assertEquals("By June", db(goal).getGoalById(goals.get(0).getSequence()).getNotes());

        // Tapping the path header shows the path to the goal, and tapping the value's name in it
        // starts the value's screen; -1 would mean the extra is missing.
        click(goal, goal.getString(R.string.path_header_text));
        click(goal, "Health");
        Activity parent = AppHost.openStarted(goal);
        assertEquals(valueId, parent.getIntent().getIntExtra("valueId", -1));
    }

    @Test
    public void taskGroupsAreMadeOpenedAndDeletedThroughTheirCard() throws Exception {
        GoalCard goal = newGoal(newValue(valueList(ProgramStart.launch()), "Health", 50), "Run 5k");
        // -1 here means the intent carries no goal id.
        int goalId = goal.getIntent().getIntExtra("goalId", -1);

        // New task group starts ProjectCard with its defineProject dialog; after OK the group card
        // finishes itself, so back hands control to the goal card.
        click(goal, goal.getString(R.string.new_task_group));
        ProjectCard group = AppHost.openStarted(goal);
        FlexibleDialog d = dialog(group, "defineProject");
        type(d, 0, "Training");
        ok(d);
        assertTrue(group.isFinishing());
        back(group, goal);
        assertTrue(texts(goal).contains("Training"));
        // the goal's own list keeps both of its buttons once a group exists
        assertTrue(texts(goal).contains(goal.getString(R.string.new_task_group)));
        // Two unarchived tasks are stored for the goal once the group exists; deleting the group
        // below brings this to one.
        assertEquals(2, db(goal).getUnarchivedTasks(goalId).size());

        // The long press opens the group's context menu, and Edit there starts a ProjectCard that
        // shows the group.
        longPress(goal, "Training");
        press(dialog(goal, "ctxMenu"), goal.getString(R.string.edit));
        ProjectCard opened = AppHost.openStarted(goal);
        assertTrue(texts(opened).contains("Training"));
        back(opened, goal);

        longPress(goal, "Training");
        press(dialog(goal, "ctxMenu"), goal.getString(R.string.delete));
        // Deleting asks again in deleteProject, and only Remove there deletes.
        press(dialog(goal, "deleteProject"), goal.getString(R.string.remove));
        assertEquals(1, db(goal).getUnarchivedTasks(goalId).size());
        assertFalse(texts(goal).contains("Training"));
    }

    @Test
    public void tasksAreAddedScheduledReorderedAndDeleted() throws Exception {
        Activity main = ProgramStart.launch();
        GoalCard goal = newGoal(newValue(valueList(main), "Health", 50), "Run 5k");
        newTask(goal, "Jog");
        newTask(goal, "Stretch");
        assertEquals(List.of("Jog", "Stretch"), taskNames(goal));

        click(goal, "Jog");
        // The tap selected Jog, so the button's label is formatted with a count of 1; scheduling
        // puts Jog, and only Jog, on the day list.
        click(goal, goal.getString(R.string.schedule_selected, 1));
        List<String> day = new ArrayList<>();
        for (ChecklistTask t : Ops.getDayList(goal)) day.add(t.getName());
        assertEquals(List.of("Jog"), day);

        click(goal, "Stretch");
        // btn_up is clicked by id rather than by text, then settled; it moves the selected Stretch
        // above Jog in stored order.
        goal.findViewById(R.id.btn_up).performClick();
        AppHost.settle();
        assertEquals(List.of("Stretch", "Jog"), taskNames(goal));

        longPress(goal, "Jog");
        press(dialog(goal, "ctxMenu"), goal.getString(R.string.delete));
        // Like groups, a task is only deleted after Remove in the deleteTask confirmation.
        press(dialog(goal, "deleteTask"), goal.getString(R.string.remove));
        assertEquals(List.of("Stretch"), taskNames(goal));
        assertFalse(texts(goal).contains("Jog"));
    }

    @Test
    public void deleteFromTheMenuArchivesTheGoal() throws Exception {
        ValueCard card = newValue(valueList(ProgramStart.launch()), "Health", 50);
        int valueId = db(card).getNotArchivedValues().get(0).getGoalId();
        GoalCard goal = newGoal(card, "Run 5k");

        menu(goal, R.string.delete);
        press(dialog(goal, "deleteGoal"), goal.getString(R.string.remove));
        assertTrue(goal.isFinishing());
        assertEquals(0, db(goal).getUnarchivedGoalsForValue(valueId).size());
    }

    @Test
    public void theTaskMenuMovesATaskToACategoryAndOpensItsCardAndHistory() throws Exception {
        GoalCard goal = newGoal(newValue(valueList(ProgramStart.launch()), "Health", 50), "Run 5k");
        newTask(goal, "Jog");
        newTask(goal, "Stretch");

        longPress(goal, "Jog");
        press(dialog(goal, "ctxMenu"), goal.getString(R.string.move));
        FlexibleDialog move = dialog(goal, "moveTask");
        ((android.widget.Spinner) all(view(move), android.widget.Spinner.class).get(0)).setSelection(1);
        AppHost.settle();
        ok(move);
        assertEquals(List.of("Stretch"), taskNames(goal));
        assertFalse(AppHost.texts(goal.findViewById(R.id.projects_container)).contains("Jog"));

        longPress(goal, "Stretch");
        press(dialog(goal, "ctxMenu"), goal.getString(R.string.edit));
        Activity edit = AppHost.openStarted(goal);
        assertTrue(texts(edit).contains("Stretch"));

        longPress(goal, "Stretch");
        press(dialog(goal, "ctxMenu"), goal.getString(R.string.history_cal));
        // Tapping day 15 in the history calendar starts Main, which is checked through the next
        // started intent recorded by Robolectric instead of by opening it.
        click(view(dialog(goal, "taskHistory")), "15");
        Intent day = shadowOf(goal).getNextStartedActivity();
        assertEquals(Main.class.getName(), day.getComponent().getClassName());
    }

    @Test
    public void aGoalsTaskReplacesTheDayTaskThatMainChoseToReplace() throws Exception {
        Main main = (Main) ProgramStart.launch();
        GoalCard goal = newGoal(newValue(valueList(main), "Health", 50), "Run 5k");
        newTask(goal, "Jog");
        newTask(goal, "Stretch");
        click(goal, "Jog");
        click(goal, goal.getString(R.string.schedule_selected, 1));
        goal.finish();

        // The static replace mode, together with the day's first task passed to
        // openCategoryPicker, makes the goal card reached at the end of the chain act as a picker;
        // Use for replacement swaps Jog for Stretch on the day.
        Main.setMode("replace");
        main.openCategoryPicker(Ops.getDayList(main).get(0));
        Activity categories = AppHost.openStarted(main);
        click(categories, "Valuable");
        Activity values = AppHost.openStarted(categories);
        click(values, "Health");
        Activity value = AppHost.openStarted(values);
        click(value, "Run 5k");
        GoalCard picker = AppHost.openStarted(value);
        click(picker, "Stretch");
        click(picker, picker.getString(R.string.use_for_replacement));
        List<String> day = new ArrayList<>();
        for (ChecklistTask t : Ops.getDayList(main)) day.add(t.getName());
        assertEquals(List.of("Stretch"), day);
    }

    /**
     * Adds a task through the card's New task item: the task screen opens with its defineTask
     * dialog, waits at most ten settles for the No group text, types the name into the first
     * field, confirms, then returns to the goal card.
     */
    static void newTask(GoalCard goal, String name) throws Exception {
        menu(goal, R.string.new_task);
        Activity task = AppHost.openStarted(goal);
        FlexibleDialog d = dialog(task, "defineTask");
        // the dialog's value, goal and group pickers fill in from a background thread
        for (int i = 0; i < 10 && !AppHost.texts(view(d)).contains(goal.getString(R.string.no_group)); i++) AppHost.settle();
        type(d, 0, name);
        ok(d);
        back(task, goal);
    }

    /** The goal's ungrouped tasks in their stored order. */
    static List<String> taskNames(GoalCard goal) {
        int goalId = goal.getIntent().getIntExtra("goalId", -1);
        // Tasks are read from under the goal's project stored under the name "-_", passing that
        // project's getRevision value to getTasksForParent.
        int none = db(goal).getProjectByName("-_", goalId).getRevision();
        List<String> names = new ArrayList<>();
        for (Task t : db(goal).getTasksForParent(-1, none, true)) names.add(t.getName());
        return names;
    }
}
