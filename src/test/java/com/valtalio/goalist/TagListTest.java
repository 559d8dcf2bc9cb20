/*
 * Exercises tags through the drawer's tag list and through the goal and task cards, using the
 * shared step helpers. Tags are created, renamed and deleted through the defineTag, ctxMenu and
 * deleteTag dialogs, found by their tags. Each change is checked both in the database and on
 * screen. Other tests attach tags from a card's tags section, where New tag starts the tag list as
 * a picker. They also check usage details, the removal of mappings on delete, and a drawer item
 * hidden while its module is off.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.valtalio.goalist.cards.GoalCard;
import com.valtalio.goalist.cards.TagList;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;

import java.util.List;

import static com.valtalio.goalist.GoalSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Tags from the drawer: create, rename, usage, delete; Events stays behind its module. */
public class TagListTest extends AppTest {

    @Test
    public void tagsAreCreatedRenamedAndDeletedFromTheDrawersTagList() throws Exception {
        Activity main = ProgramStart.launch();
        // Drawer entry 1007 yields the tag list screen.
        TagList tags = drawer(main, 1007);

        menu(tags, R.string.new_tag);
        FlexibleDialog d = dialog(tags, "defineTag");
        type(d, 0, "fitness");
        ok(d);
        // This time the on-screen new tag text is used instead of the menu.
        click(tags, tags.getString(R.string.new_tag));
        d = dialog(tags, "defineTag");
        type(d, 0, "fitness");
        ok(d);
        // A duplicate name keeps the dialog open with the tag_exists message and is not stored.
        // Typing another name and confirming stores it, for two tags in total.
        d = dialog(tags, "defineTag");
        assertTrue(AppHost.texts(view(d)).contains(tags.getString(R.string.tag_exists)));
        type(d, 0, "sleep");
        ok(d);
        assertEquals(2, db(tags).getAllTags().size());

        longPress(tags, "fitness");
        // Edit in a tag's context menu opens defineTag again for that tag.
        press(dialog(tags, "ctxMenu"), tags.getString(R.string.edit));
        d = dialog(tags, "defineTag");
        type(d, 0, "sport");
        ok(d);
        assertTrue(texts(tags).contains("sport"));
        assertFalse(texts(tags).contains("fitness"));

        longPress(tags, "sleep");
        press(dialog(tags, "ctxMenu"), tags.getString(R.string.delete));
        // Deletion goes through only after the confirmation's remove button.
        press(dialog(tags, "deleteTag"), tags.getString(R.string.remove));
        List<ReminderItem> left = db(tags).getAllTags();
        assertEquals(1, left.size());
        assertEquals("sport", left.get(0).getItemName());
        assertFalse(texts(tags).contains("sleep"));
    }

    @Test
    public void quittingATagsRenameWithoutSavingKeepsItsOldName() throws Exception {
        TagList tags = drawer(ProgramStart.launch(), 1007);
        menu(tags, R.string.new_tag);
        type(dialog(tags, "defineTag"), 0, "fitness");
        ok(dialog(tags, "defineTag"));

        longPress(tags, "fitness");
        press(dialog(tags, "ctxMenu"), tags.getString(R.string.edit));
        type(dialog(tags, "defineTag"), 0, "sport");
        // The left button asks through quitdefineTag before it discards the changed name.
        FlexibleDialog.findLeftButton(view(dialog(tags, "defineTag"))).performClick();
        AppHost.settle();
        press(dialog(tags, "quitdefineTag"), tags.getString(R.string.quit_without_saving));

        assertEquals("fitness", db(tags).getAllTags().get(0).getItemName());
        // The tag's next menu is titled with the saved name, not the discarded one.
        longPress(tags, "fitness");
        List<String> menuTexts = AppHost.texts(view(dialog(tags, "ctxMenu")));
        assertTrue(menuTexts.toString(), menuTexts.contains("fitness"));
        assertFalse(menuTexts.toString(), menuTexts.contains("sport"));
    }

    @Test
    public void aTagInUseShowsWhereAndLosesItsMappingsWhenDeleted() throws Exception {
        Activity main = ProgramStart.launch();
        GoalCard goal = newGoal(newValue(valueList(main), "Health", 50), "Run 5k");
        // The goal card carries its id as the goalId extra, which is later used to look up the
        // goal's tag mappings.
        int goalId = goal.getIntent().getIntExtra("goalId", -1);
        click(goal, goal.getString(R.string.tags_header_text));
        click(goal, goal.getString(R.string.new_tag));
        // New tag on the goal card starts the tag picker as another activity, which assignNewTags
        // fills in.
        Activity picker = AppHost.openStarted(goal);
        assignNewTags(picker, "fitness");
        assertEquals(1, db(goal).getTagsFor("goal", goalId, -1).size());

        TagList tags = drawer(main, 1007);
        longPress(tags, "fitness");
        press(dialog(tags, "ctxMenu"), tags.getString(R.string.details));
        // The details dialog is joined into one text so the count, the Goal label and the goal's
        // title can be checked together.
        String usage = String.join("\n", AppHost.texts(view(dialog(tags, "okDialog"))));
        assertTrue(usage, usage.contains(tags.getString(R.string.tag_usage_count, 1)));
        assertTrue(usage, usage.contains(tags.getString(R.string.nav_goal) + ": "));
        assertTrue(usage, usage.contains("Run 5k"));

        longPress(tags, "fitness");
        press(dialog(tags, "ctxMenu"), tags.getString(R.string.delete));
        FlexibleDialog confirm = dialog(tags, "deleteTag");
        // Deleting a tag that is still mapped warns with tag_in_use. After confirming, both the
        // tag and its goal mapping are gone.
        assertTrue(AppHost.texts(view(confirm)).toString().contains(tags.getString(R.string.tag_in_use)));
        press(confirm, tags.getString(R.string.remove));
        assertEquals(0, db(tags).getAllTags().size());
        assertEquals(0, db(tags).getTagsFor("goal", goalId, -1).size());
    }

    @Test
    public void tagsPickedFromATasksCardAreAttachedToTheTask() throws Exception {
        GoalCard goal = newGoal(newValue(valueList(ProgramStart.launch()), "Health", 50), "Run 5k");
        GoalCardTest.newTask(goal, "Jog");
        longPress(goal, "Jog");
        press(dialog(goal, "ctxMenu"), goal.getString(R.string.edit));
        Activity card = AppHost.openStarted(goal);
        // The task card carries the task's id as the taskId extra, and the mapping lookup also
        // takes the task's type.
        int taskId = card.getIntent().getIntExtra("taskId", -1);

        click(card, card.getString(R.string.tags_header_text));
        click(card, card.getString(R.string.new_tag));
        Activity tags = AppHost.openStarted(card);
        assignNewTags(tags, "fitness");
        // Going back from the picker returns to the card, which then lists the new tag.
        back(tags, card);
        List<ReminderItem> attached = db(card).getTagsFor("task", taskId, db(card).getTaskById(taskId).getTaskType());
        assertEquals(1, attached.size());
        assertEquals("fitness", attached.get(0).getItemName());
        assertTrue(texts(card).contains("fitness"));
    }

    @Test
    public void eventsAreNotInTheDrawerWhileTheirModuleIsOff() throws Exception {
        Activity main = ProgramStart.launch();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation)).getMenu();
        // While the module is off the drawer has no item with id 1019, but it still has 1007, the
        // tag list.
        assertNull(drawer.findItem(1019));
        assertTrue(drawer.findItem(1007) != null);
    }
}
