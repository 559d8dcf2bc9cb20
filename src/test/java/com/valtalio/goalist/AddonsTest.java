/*
 * Robolectric tests that drive Main's day plan through the task menu and check both the dialogs
 * shown and the rows stored in GoalistDatabase. dayWith launches the app and adds seed tasks
 * through pick, which delivers a search intent the way a chosen suggestion does. taskMenu marks a
 * row and opens the toolbar's more menu to pick an item by its visible text, while stored, all and
 * click read back the database, collect views and tap. Each helper that acts calls AppHost.settle
 * afterwards, so the next dialog or database lookup sees the result.
 */
package com.valtalio.goalist;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.cards.TaskCard;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.TaskSchedule;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

import static com.valtalio.goalist.LogsTest.dialog;
import static com.valtalio.goalist.LogsTest.ok;
import static com.valtalio.goalist.LogsTest.tap;
import static com.valtalio.goalist.LogsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A task's notes, checklist and parallel tasks, from the task's menu on the day plan. */
public class AddonsTest extends AppTest {

    /** Starts the app and adds seed tasks to today as picked search suggestions do. */
    static Main dayWith(int... taskIds) throws Exception {
        // launch returns the started activity; the cast requires the first screen to be Main.
        Main main = (Main) ProgramStart.launch();
        for (int id : taskIds) {
            pick(main, id);
        }
        return main;
    }

    static void pick(Main main, int taskId) throws Exception {
        // The bare task id, such as "3", is the whole data URI.
        Intent pick = new Intent(Intent.ACTION_SEARCH);
        pick.setData(Uri.parse("" + taskId));
        // What Main does with the pick depends on its state: in parallelTasksAddOpenAndRemove the
        // same call adds a parallel task instead of a day task.
        main.onNewIntent(pick);
        AppHost.settle();
    }

    /** Marks the row, then picks an item of the task menu that the toolbar's "more" opens. */
    static void taskMenu(Main main, int row, String item) throws Exception {
        // The row is clicked only when Main.markedTaskIdx names another row, so a second menu call
        // on the same row leaves the marking as it is.
        if (Main.markedTaskIdx != row) {
            main.getItemOuterView(row).performClick();
            AppHost.settle();
        }
        main.findViewById(R.id.btn_more).performClick();
        AppHost.settle();
        // The menu dialog is found by its tag and the item by its text, so callers pass the string
        // resource, not a literal.
        tap(dialog(main, "nonMmMainMenu").getView(), item);
    }

    static ChecklistTask stored(Main main, int row) {
        // Reads the list Main shows, destinationId, fresh from the database each time; row is its
        // position there, and an index past the end throws.
        return GoalistDatabase.getInstance(main).getDayTasksForList(main.destinationId, "test").get(row);
    }

    /**
     * Pre-order depth-first walk: a view comes before its children, so get(0) of the result is the
     * first matching view in layout order.
     */
    static <T extends View> List<T> all(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all(((ViewGroup) view).getChildAt(i), type, out);
        }
        return out;
    }

    static void click(View view) throws Exception {
        view.performClick();
        AppHost.settle();
    }

    @Test
    public void notesAddEditCopyShareReadAloudAndDelete() throws Exception {
        Main main = dayWith(1, 2);
        taskMenu(main, 0, main.getString(R.string.notes));
        FlexibleDialog editor = dialog(main, "showNotes"); // no notes yet: a new one
        type(editor, "note", "Bring glasses");
        ok(editor);
        // getNoteIds lists the notes linked to the stored task, so one save must link exactly one.
        assertEquals(1, stored(main, 0).getNoteIds().size());

        taskMenu(main, 0, main.getString(R.string.notes));
        View list = dialog(main, "showNotes").getView();
        assertTrue(AppHost.texts(list).contains("Bring glasses"));
        click(list.findViewById(R.id.copy));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Bring glasses", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(list.findViewById(R.id.share));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Bring glasses"));

        click(list.findViewById(R.id.read)); // read aloud
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speech starts asynchronously, so the loop settles up to ten times until a TextToSpeech
        // instance has spoken text. If none has by then, the next line fails rather than giving an
        // assertion message.
        for (int i = 0; i < 10 && (tts == null || shadowOf(tts).getLastSpokenText() == null); i++) {
            AppHost.settle();
            tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        }
        // Compared in lower case, so only the words have to match the note.
        assertEquals("bring glasses", shadowOf(tts).getLastSpokenText().toLowerCase());
        click(list.findViewById(R.id.edit));
        editor = dialog(main, "showNotes");
        assertEquals("Bring glasses", ((EditText) editor.getElementView("note")).getText().toString());
        type(editor, "note", "Bring reading glasses");
        ok(editor);
        // The first linked note id must hold the new text after editing, which shows the edit
        // changed the stored note.
        int id = stored(main, 0).getNoteIds().get(0);
        assertEquals("Bring reading glasses", GoalistDatabase.getInstance(main).findNoteById(id).getFooter());
        assertTrue(AppHost.texts(dialog(main, "showNotes").getView()).contains("Bring reading glasses"));

        click(dialog(main, "showNotes").getView().findViewById(R.id.delete));
        // Delete asks for confirmation in a dialog tagged "dialog"; the note is unlinked only
        // after its OK.
        ok(dialog(main, "dialog"));
        assertTrue(stored(main, 0).getNoteIds().isEmpty());
    }

    @Test
    public void aDailyNoteShowsInTheDaysRemindBanner() throws Exception {
        Main main = dayWith(1, 2);
        taskMenu(main, 1, main.getString(R.string.notes));
        FlexibleDialog editor = dialog(main, "showNotes");
        tap(editor.getView(), main.getString(R.string.toolbar_opts));
        ((Spinner) editor.getElementView("TYPE")).setSelection(1); // a daily note, for today
        AppHost.settle();
        type(editor, "note", "Water the plants");
        ok(editor);
        assertEquals(1, stored(main, 1).getDailyNoteIds().size());

        // Saving a daily note makes the day_remind banner visible, and tapping it opens the SN_UI
        // dialog with the note's text.
        View banner = main.findViewById(R.id.day_remind);
        assertEquals(View.VISIBLE, banner.getVisibility());
        click(banner);
        assertTrue(AppHost.texts(dialog(main, "SN_UI").getView()).contains("Water the plants"));
    }

    @Test
    public void checklistItemsAndTheirRunStateWarnWhenMarkingDone() throws Exception {
        Main main = dayWith(1, 2);
        taskMenu(main, 0, main.getString(R.string.checklist));
        FlexibleDialog checklist = dialog(main, "CHECKLIST");
        // The first EditText is filled before new_elem is tapped; the second one is read only
        // after the tap.
        all(checklist.getView(), EditText.class, new ArrayList<>()).get(0).setText("Pen");
        tap(checklist.getView(), main.getString(R.string.new_elem));
        all(checklist.getView(), EditText.class, new ArrayList<>()).get(1).setText("Paper");
        click(all(checklist.getView(), CheckBox.class, new ArrayList<>()).get(0));
        // One ticked item of two shows as "1/2 - 50%": 1 divided by 2 is 0.5, that is 50 percent.
        assertTrue(AppHost.texts(checklist.getView()).contains("1/2 - 50%"));
        ok(checklist);
        ChecklistTask task = stored(main, 0);
        assertTrue(task.getChecklistId() > 0);
        assertEquals(List.of("Pen", "Paper"), names(GoalistDatabase.getInstance(main).getChecklistById(task.getChecklistId())));

        // The ticks belong to this run of the task: they come back with it.
        taskMenu(main, 0, main.getString(R.string.checklist));
        checklist = dialog(main, "CHECKLIST");
        List<CheckBox> boxes = all(checklist.getView(), CheckBox.class, new ArrayList<>());
        assertTrue(boxes.get(0).isChecked());
        assertFalse(boxes.get(1).isChecked());
        checklist.dismiss();

        // Marking done with Paper still unticked opens markDoneShowChecklist, which must show the
        // cl_incomplete plural for one item.
        taskMenu(main, 0, main.getString(R.string.mark_done));
        assertTrue(AppHost.texts(dialog(main, "markDoneShowChecklist").getView())
                .contains(main.getResources().getQuantityString(R.plurals.cl_incomplete, 1, 1)));
    }

    static List<String> names(com.valtalio.goalist.checklist.Checklist checklist) {
        List<String> out = new ArrayList<>();
        for (com.valtalio.goalist.checklist.Checklist.Item item : checklist.getItems()) out.add(item.getValue());
        return out;
    }

    @Test
    public void parallelTasksAddOpenAndRemove() throws Exception {
        Main main = dayWith(1, 2);
        taskMenu(main, 0, main.getString(R.string.parallels));
        tap(dialog(main, "PARALLELS").getView(), main.getString(R.string.add_tasks));
        // While the PARALLELS dialog asks for tasks, picking seed task 3 adds it as a parallel;
        // its name, Exercise, must then appear in the dialog.
        pick(main, 3); // the search's pick becomes a parallel task
        assertTrue(AppHost.texts(dialog(main, "PARALLELS").getView()).contains("Exercise"));
        ok(dialog(main, "PARALLELS"));
        int ptId = stored(main, 0).getParallelId();
        assertTrue(ptId > 0);
        assertEquals(1, GoalistDatabase.getInstance(main).getParallelsByPtId(ptId).size());

        taskMenu(main, 0, main.getString(R.string.parallels));
        View parallels = dialog(main, "PARALLELS").getView();
        // Tapping Exercise selects that parallel, and the btn_more and btn_del actions below act
        // on it.
        tap(parallels, "Exercise");
        click(parallels.findViewById(R.id.btn_more));
        tap(dialog(main, "PARALLELS_MENU").getView(), main.getString(R.string.edit));
        // Edit from the parallel menu starts TaskCard, which the test reads as the next activity
        // Robolectric recorded.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TaskCard.class.getName(), open.getComponent().getClassName());

        click(parallels.findViewById(R.id.btn_del));
        ok(dialog(main, "PARALLELS"));
        // The parallel id is read again from the stored task after the removal is saved, and no
        // parallels may remain under it.
        List<TaskSchedule> left = GoalistDatabase.getInstance(main).getParallelsByPtId(stored(main, 0).getParallelId());
        assertTrue(left.isEmpty());
    }

    @Test
    public void afterTheTrialTheTaskMenuDropsChecklistAndParallelTasks() throws Exception {
        Main main = dayWith(1, 2);
        ModulesTest.daysGoneBy(main, 22); // the first start's trial and its grace are over
        assertEquals(0, Modules.getVotingPower(main));
        taskMenu(main, 0, main.getString(R.string.notes));
        dialog(main, "showNotes").dismiss();
        // The menu is opened by hand rather than through taskMenu, which would also tap an item;
        // row 0 is still marked from the notes call.
        main.findViewById(R.id.btn_more).performClick();
        AppHost.settle();
        List<String> menu = AppHost.texts(dialog(main, "nonMmMainMenu").getView());
        assertTrue(menu.contains(main.getString(R.string.notes)));
        assertFalse(menu.contains(main.getString(R.string.checklist)));
        assertFalse(menu.contains(main.getString(R.string.parallels)));
    }
}
