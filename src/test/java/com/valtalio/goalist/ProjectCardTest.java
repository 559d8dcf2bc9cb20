/*
 * Tests a task group's card through the UI using GoalSteps helpers. Each test launches the app,
 * makes the value "Health" with 50 and the goal "Run 5k", then creates the group "Training" and
 * reopens its card through Edit. The tests then edit the group's fields or follow its path and
 * delete it. Results are checked both on screen and through the stored project read by group(),
 * keyed by the projectId extra the card was started with.
 */
package com.valtalio.goalist;

import android.app.Activity;

import com.valtalio.goalist.cards.GoalCard;
import com.valtalio.goalist.cards.ProjectCard;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;

import static com.valtalio.goalist.GoalSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A task group's card, opened from its goal: name, description, tags, path, delete. */
public class ProjectCardTest extends AppTest {

    /** Makes the group "Training" in a new goal and opens its card through the row's Edit. */
    private static ProjectCard openGroup(GoalCard goal) throws Exception {
        // Creating the group starts a ProjectCard whose defineProject dialog names it. back
        // returns to the goal so the new row can be long-pressed.
        click(goal, goal.getString(R.string.new_task_group));
        ProjectCard made = AppHost.openStarted(goal);
        FlexibleDialog d = dialog(made, "defineProject");
        type(d, 0, "Training");
        ok(d);
        back(made, goal);
        longPress(goal, "Training");
        press(dialog(goal, "ctxMenu"), goal.getString(R.string.edit));
        // The card opened by Edit is returned, not the one that created the group, so the tests
        // work on an existing group.
        return AppHost.openStarted(goal);
    }

    private static TaskSnapshot group(Activity screen) {
        // The id comes from the card's own start intent. A missing extra gives -1.
        return db(screen).getProjectById(screen.getIntent().getIntExtra("projectId", -1));
    }

    @Test
    public void nameDescriptionAndTagsOfAGroupAreSaved() throws Exception {
        GoalCard goal = newGoal(newValue(valueList(ProgramStart.launch()), "Health", 50), "Run 5k");
        ProjectCard card = openGroup(goal);

        click(card, "Training");
        FlexibleDialog d = dialog(card, "defineProject");
        type(d, 0, "Intervals");
        ok(d);
        // Both the stored label and the shown text must change.
        assertEquals("Intervals", group(card).getLabel());
        assertTrue(texts(card).contains("Intervals"));

        click(card, card.getString(R.string.notes));
        click(card, card.getString(R.string.nothing_yet));
        d = dialog(card, "editDescription");
        type(d, 0, "Twice a week");
        ok(d);
        assertEquals("Twice a week", group(card).getPayload());

        click(card, card.getString(R.string.tags_header_text));
        click(card, card.getString(R.string.new_tag));
        Activity tags = AppHost.openStarted(card);
        assignNewTags(tags, "fitness");
        back(tags, card);
        int projectId = card.getIntent().getIntExtra("projectId", -1);
        // getTagsFor is asked for the "project" kind with this group's id, and the first tag must
        // be the new one.
        assertEquals("fitness", db(card).getTagsFor("project", projectId, -1).get(0).getItemName());
        assertTrue(texts(card).contains("fitness"));
    }

    @Test
    public void pathOpensTheParentsAndDeleteArchivesTheGroup() throws Exception {
        GoalCard goal = newGoal(newValue(valueList(ProgramStart.launch()), "Health", 50), "Run 5k");
        int goalId = goal.getIntent().getIntExtra("goalId", -1);
        ProjectCard card = openGroup(goal);

        click(card, card.getString(R.string.path_header_text));
        click(card, "Run 5k");
        // Tapping the goal in the path must open a screen started with the same goalId as the goal
        // card.
        assertEquals(goalId, AppHost.openStarted(card).getIntent().getIntExtra("goalId", -1));
        click(card, "Health");
        // The defaults differ, -2 and -1, so two missing extras cannot pass as equal.
        assertEquals(goal.getIntent().getIntExtra("parentValueId", -2),
                AppHost.openStarted(card).getIntent().getIntExtra("valueId", -1));

        menu(card, R.string.delete);
        press(dialog(card, "deleteProject"), card.getString(R.string.remove));
        assertTrue(card.isFinishing());
        // Removing finishes the card, and the goal is left with exactly one unarchived task.
        assertEquals(1, db(card).getUnarchivedTasks(goalId).size());
    }
}
