/*
 * Drives the day plan on Main through its multi-selection mode: a long press on one row starts
 * selecting, further taps add rows, and the toolbar buttons or the selection menu then act on
 * every selected task at once. Each test builds a day with dayWith, sets up a selection with
 * select, triggers one action, then checks the stored day through stored or storedOn and what the
 * screen shows. The last two tests turn a selection or the whole day into a task set and read it
 * back through nameTheSet, which also confirms the new name appears on TaskSetsCard.
 */
package com.valtalio.goalist;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.valtalio.goalist.cards.TaskSetsCard;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskSet;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.valtalio.goalist.DayEditTest.choose;
import static com.valtalio.goalist.DayEditTest.click;
import static com.valtalio.goalist.DayEditTest.dayWith;
import static com.valtalio.goalist.DayEditTest.find;
import static com.valtalio.goalist.DayEditTest.menu;
import static com.valtalio.goalist.DayEditTest.otherDay;
import static com.valtalio.goalist.DayEditTest.pick;
import static com.valtalio.goalist.DayEditTest.row;
import static com.valtalio.goalist.DayEditTest.screen;
import static com.valtalio.goalist.DayEditTest.stored;
import static com.valtalio.goalist.DayEditTest.storedOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Selecting several tasks of the day plan on Main and acting on the selection. */
public class DaySelectionTest extends AppTest {

    /** Long-presses the first row to start selecting, then taps the others. */
    static void select(Main main, int first, int... more) throws Exception {
        // The long press is what enters selection mode, and settling lets the screen finish
        // switching into it before the taps that add further rows run; with no extra indexes only
        // the first row ends up selected.
        main.onLongClick(main.getItemOuterView(first));
        AppHost.settle();
        for (int idx : more) {
            click(main.getItemOuterView(idx));
        }
    }

    /** The selection's own menu ("more" in the toolbar) and one of its items. */
    static void selectionMenu(Main main, int item) throws Exception {
        // The more button opens the menu shown under the MM_MAIN_MENU tag, and choose then taps
        // the entry whose text is the given string resource.
        click(main.findViewById(R.id.btn_more));
        choose(main, "MM_MAIN_MENU", main.getString(item));
    }

    /** Names the new set in the dialog that TaskSetsCard opens and lists the stored sets. */
    static List<String> nameTheSet(Main main, String name) throws Exception {
        // Turning tasks into a set starts TaskSetsCard, whose defineSet dialog asks for the name;
        // the result lists each set the database returns as its name, a colon and its task names,
        // e.g. "Evening: Learn something new Take a walk".
        TaskSetsCard card = AppHost.openStarted(main);
        Dialog define = ((DialogFragment) card.getSupportFragmentManager().findFragmentByTag("defineSet")).getDialog();
        editText(define.getWindow().getDecorView()).setText(name);
        click(find(define.getWindow().getDecorView(), "OK"));
        GoalistDatabase db = GoalistDatabase.getInstance(card);
        List<String> sets = new ArrayList<>();
        for (TaskSet set : db.getTaskSets(null, null, null)) {
            StringBuilder tasks = new StringBuilder(set.getName() + ":");
            for (Task task : db.getSetTasks(set.getId())) {
                tasks.append(" ").append(task.getName());
            }
            sets.add(tasks.toString());
        }
        // The name must also be shown on the card's screen, not only stored.
        assertTrue(AppHost.texts(card.getWindow().getDecorView()).contains(name));
        return sets;
    }

    /**
     * Depth-first search that returns the first EditText under the view, visiting children in
     * index order, and null if the tree holds none.
     */
    static EditText editText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * At noon, the first two of three tasks are selected and marked done with btn_md; both are
     * stored as done with their 30 minutes, Exercise stays active, and the selection count
     * disappears from the screen.
     */
    @Test
    public void selectedTasksAreMarkedDoneTogether() throws Exception {
        DayEditTest.localTime(12, 0);
        Main main = dayWith(1, 2, 3);
        select(main, 0, 1);
        assertTrue(screen(main).contains("2 selected"));
        click(main.findViewById(R.id.btn_md));

        assertEquals(Arrays.asList("Read a book done 30", "Learn something new done 30", "Exercise active 45"), stored(main));
        assertFalse(screen(main).contains("2 selected"));
    }

    /**
     * At 0:10 the day is Exercise (45) then Read a book; with the single selected task at the top,
     * only shorten is offered, and shortening stores Exercise as done with 10 minutes, which lines
     * up with the 0:10 clock, while Read a book stays active.
     */
    @Test
    public void aSingleSelectedEarlyTopTaskIsShortenedFromTheToolbar() throws Exception {
        DayEditTest.localTime(0, 10);
        Main main = dayWith(3, 1);
        select(main, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_md_shorten).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_md_lengthen).getVisibility());
        click(main.findViewById(R.id.btn_md_shorten));

        assertEquals(Arrays.asList("Exercise done 10", "Read a book active 30"), stored(main));
    }

    @Test
    public void selectedTasksAreDeletedAndMovedUpAndDown() throws Exception {
        Main main = dayWith(1, 2, 3, 4, 5);
        select(main, 1, 2);
        // Rows 1 and 2 (Learn something new, Exercise) move down together by one place, past Take
        // a walk, keeping their order.
        click(main.findViewById(R.id.btn_down));
        assertEquals(Arrays.asList("Read a book active 30", "Take a walk active 30", "Learn something new active 30",
                "Exercise active 45", "Call a friend active 20"), stored(main));
        // Two steps up take the pair, still selected, from places 2 and 3 to the top.
        click(main.findViewById(R.id.btn_up));
        click(main.findViewById(R.id.btn_up));
        assertEquals(Arrays.asList("Learn something new active 30", "Exercise active 45", "Read a book active 30",
                "Take a walk active 30", "Call a friend active 20"), stored(main));

        // Delete removes both selected tasks and leaves the other three in order.
        click(main.findViewById(R.id.btn_del));
        assertEquals(Arrays.asList("Read a book active 30", "Take a walk active 30", "Call a friend active 20"), stored(main));
        assertFalse(screen(main).contains("Exercise"));
    }

    @Test
    public void selectedTasksMoveToTheDayPicked() throws Exception {
        Main main = dayWith(1, 2, 3);
        select(main, 0, 2);
        selectionMenu(main, R.string.move);
        // The date picker under datePickMoveTasks is answered by tapping otherDay's day of the
        // month; Read a book and Exercise leave today and land on that day in their old order.
        choose(main, "datePickMoveTasks", "" + otherDay().get(Calendar.DAY_OF_MONTH));

        assertEquals(Arrays.asList("Learn something new active 30"), stored(main));
        assertEquals(Arrays.asList("Read a book active 30", "Exercise active 45"), storedOn(main, otherDay()));
    }

    @Test
    public void selectedTasksAreReplacedKeepingTheirTimes() throws Exception {
        Main main = dayWith(1, 2, 3);
        select(main, 0, 2);
        selectionMenu(main, R.string.ctx_replace);
        // Item 8 of the picker is the task named Lunch; each replaced row keeps its duration, 30
        // for Read a book's slot and 45 for Exercise's, and the unselected middle task is
        // untouched.
        pick(main, 8);

        assertEquals(Arrays.asList("Lunch active 30", "Learn something new active 30", "Lunch active 45"), stored(main));
    }

    @Test
    public void remindersAndDurationsOfTheSelectionToggle() throws Exception {
        Main main = dayWith(1, 2, 3);
        select(main, 1, 2);
        selectionMenu(main, R.string.ctx_disable_remind);
        // A row's isEnabled reflects its reminder: only the selected rows 1 and 2 lose it, row 0
        // keeps it.
        assertTrue(row(main, 0).isEnabled());
        assertFalse(row(main, 1).isEnabled() || row(main, 2).isEnabled());
        selectionMenu(main, R.string.ctx_enable_remind);
        assertTrue(row(main, 1).isEnabled() && row(main, 2).isEnabled());

        selectionMenu(main, R.string.fix_fd);
        // After fixing durations the selected rows report their minutes, 30 and 45, while the
        // unselected row 0 reports 0.
        assertEquals(Arrays.asList(0, 30, 45), Arrays.asList(row(main, 0).getCount(), row(main, 1).getCount(), row(main, 2).getCount()));
        selectionMenu(main, R.string.unfix_fd);
        assertFalse(row(main, 1).isFixed() || row(main, 2).isFixed());
    }

    @Test
    public void selectAllSelectsTheUnfinishedTasksAndTheyBecomeATaskSet() throws Exception {
        DayEditTest.localTime(12, 0);
        Main main = dayWith(1, 2, 3, 4);
        // Marking the first task done and leaving its time as it is leaves three unfinished tasks,
        // which is what select all picks up.
        DayEditTest.taskMenu(main, 0, "Mark done");
        choose(main, "ctxMenu", "Leave as it is");
        menu(main, R.string.select_all);
        assertEquals(3, main.getSelectedCount());
        assertTrue(screen(main).contains("3 selected"));

        // Tapping a selected row drops it from the selection: Exercise leaves, so the set holds
        // Learn something new and Take a walk in day order.
        click(main.getItemOuterView(2));
        selectionMenu(main, R.string.turn_into_set);
        assertEquals(Arrays.asList("Evening: Learn something new Take a walk"), nameTheSet(main, "Evening"));
    }

    @Test
    public void theDayBecomesATaskSet() throws Exception {
        Main main = dayWith(3, 1);
        // With nothing selected, the main menu's entry uses the whole day, Exercise then Read a
        // book.
        menu(main, R.string.turn_into_set);
        assertEquals(Arrays.asList("Morning: Exercise Read a book"), nameTheSet(main, "Morning"));
    }
}
