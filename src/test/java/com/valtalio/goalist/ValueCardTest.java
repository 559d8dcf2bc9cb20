/*
 * Tests for a value's card, each starting from a new value made through the value list. They edit
 * the name, icon and notes in dialogs, add, open and delete goals, attach and remove tags, and
 * delete the value, checking each result both in the database by the value's id and in the card's
 * texts.
 */
package com.valtalio.goalist;

import android.app.Activity;

import com.valtalio.goalist.cards.GoalCard;
import com.valtalio.goalist.cards.ValueCard;
import com.valtalio.goalist.cards.ValueList;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;

import static com.valtalio.goalist.GoalSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A value's card: its name and notes, its goals, its tags, deleting it. */
public class ValueCardTest extends AppTest {

    @Test
    public void nameIconAndNotesAreSavedAndAnEmptyNameIsRefused() throws Exception {
        ValueList list = valueList(ProgramStart.launch());
        ValueCard card = newValue(list, "Health", 50);
        // The only value's id is read through getGoalId.
        int id = db(card).getNotArchivedValues().get(0).getGoalId();

        click(card, "Health");
        FlexibleDialog d = dialog(card, "defineValue");
        // A name of one space is refused: the "defineValue" dialog stays open with the
        // name_cannot_be_empty text.
        type(d, 0, " ");
        ok(d);
        d = dialog(card, "defineValue");
        assertTrue(AppHost.texts(view(d)).contains(card.getString(R.string.name_cannot_be_empty)));
        type(d, 0, "Body");
        // The dialog's first image opens the "editIcon" fragment; the second icon in it is picked.
        all(view(d), android.widget.ImageView.class).get(0).performClick();
        AppHost.settle();
        androidx.fragment.app.DialogFragment icons = (androidx.fragment.app.DialogFragment) card.getSupportFragmentManager().findFragmentByTag("editIcon");
        all(icons.getDialog().getWindow().getDecorView(), android.widget.ImageView.class).get(1).performClick();
        AppHost.settle();
        String icon = db(card).getValueById(id).getTag();
        // The icon is stored as soon as it is picked, before the name dialog is confirmed.
        assertTrue(icon, icon.contains("ic_cat_"));
        ok(d);
        assertEquals("Body", db(card).getValueById(id).getLabel());
        assertTrue(texts(card).contains("Body"));

        click(card, card.getString(R.string.notes));
        // The notes section shows nothing_yet while empty; tapping it opens "editNotes".
        click(card, card.getString(R.string.nothing_yet));
        d = dialog(card, "editNotes");
        type(d, 0, "Sleep well");
        ok(d);
        assertEquals("Sleep well", db(card).getValueById(id).getNotes());
        assertTrue(texts(card).contains("Sleep well"));
    }

    @Test
    public void notesQuitWithoutSavingAreNotStoredByTheNextSave() throws Exception {
        ValueList list = valueList(ProgramStart.launch());
        ValueCard card = newValue(list, "Health", 50);
        int id = db(card).getNotArchivedValues().get(0).getGoalId();

        click(card, card.getString(R.string.notes));
        click(card, card.getString(R.string.nothing_yet));
        type(dialog(card, "editNotes"), 0, "Sleep well");
        // The left button asks, in "quiteditNotes", whether to leave without saving.
        FlexibleDialog.findLeftButton(view(dialog(card, "editNotes"))).performClick();
        AppHost.settle();
        press(dialog(card, "quiteditNotes"), card.getString(R.string.quit_without_saving));

        click(card, "Health");
        type(dialog(card, "defineValue"), 0, "Body");
        ok(dialog(card, "defineValue"));
        assertEquals("Body", db(card).getValueById(id).getLabel());
        // Saving the name afterwards does not store the notes typed before quitting.
        assertTrue(AppUtils.isBlank(db(card).getValueById(id).getNotes()));
    }

    @Test
    public void goalsAreAddedOpenedAndDeletedFromTheCard() throws Exception {
        ValueList list = valueList(ProgramStart.launch());
        ValueCard card = newValue(list, "Health", 50);
        int valueId = db(card).getNotArchivedValues().get(0).getGoalId();
        GoalCard goal = newGoal(card, "Run 5k");
        // Back on the value card, the new goal is listed and stored as the value's only unarchived
        // goal.
        back(goal, card);
        assertEquals(1, db(card).getUnarchivedGoalsForValue(valueId).size());
        assertTrue(texts(card).contains("Run 5k"));

        click(card, "Run 5k");
        GoalCard opened = AppHost.openStarted(card);
        // The goal card receives the goal's sequence as its "goalId" extra.
        assertEquals(db(card).getUnarchivedGoalsForValue(valueId).get(0).getSequence(), opened.getIntent().getIntExtra("goalId", -1));
        back(opened, card);

        longPress(card, "Run 5k");
        // Delete from the row menu is confirmed in "deleteGoal" before the goal goes.
        press(dialog(card, "ctxMenu"), card.getString(R.string.delete));
        press(dialog(card, "deleteGoal"), card.getString(R.string.remove));
        assertEquals(0, db(card).getUnarchivedGoalsForValue(valueId).size());
        assertFalse(texts(card).contains("Run 5k"));
    }

    @Test
    public void tagsPickedInTheTagListAreAttachedAndRemovable() throws Exception {
        ValueList list = valueList(ProgramStart.launch());
        ValueCard card = newValue(list, "Health", 50);
        int valueId = db(card).getNotArchivedValues().get(0).getGoalId();

        click(card, card.getString(R.string.tags_header_text));
        click(card, card.getString(R.string.new_tag));
        Activity tags = AppHost.openStarted(card);
        // The two new tags are picked in the started tag list, which then finishes.
        assignNewTags(tags, "fitness", "sleep");
        assertTrue(tags.isFinishing());
        back(tags, card);
        // Both tags are stored against the value through getTagsFor("value", id, -1).
        assertEquals(2, db(card).getTagsFor("value", valueId, -1).size());
        assertTrue(texts(card).contains("fitness"));

        longPress(card, "fitness");
        // Remove in the tag row's menu detaches only "fitness"; "sleep" stays.
        press(dialog(card, "ctxMenu"), card.getString(R.string.remove));
        assertEquals(1, db(card).getTagsFor("value", valueId, -1).size());
        assertFalse(texts(card).contains("fitness"));
        assertTrue(texts(card).contains("sleep"));
    }

    @Test
    public void deleteFromTheMenuArchivesTheValueAndClosesTheCard() throws Exception {
        ValueList list = valueList(ProgramStart.launch());
        ValueCard card = newValue(list, "Health", 50);

        menu(card, R.string.delete);
        // The value is archived, not listed by getNotArchivedValues, and its card finishes.
        press(dialog(card, "deleteValue"), card.getString(R.string.remove));
        assertTrue(card.isFinishing());
        assertEquals(0, db(card).getNotArchivedValues().size());
    }
}
