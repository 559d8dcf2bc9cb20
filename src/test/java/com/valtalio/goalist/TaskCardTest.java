/*
 * Tests defining and editing a task on its card, opened from the Recreational list of the task
 * library the way a user reaches it. Each test drives the card's dialogs, found by their fragment
 * tags. It then reads the stored task back through task(), which looks it up by title, so a
 * renamed, moved or deleted task shows up as changed values or null. Sounds, linked logs, tags and
 * the path open other activities. The tests take the recorded intents from Robolectric and, where
 * a result is due, feed it back with receiveResult and settle.
 */
package com.valtalio.goalist;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.ManualTrackingCard;
import com.valtalio.goalist.cards.TagList;
import com.valtalio.goalist.cards.TaskCard;
import com.valtalio.goalist.cards.TaskList;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.filesystem.FileChooserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.valtalio.goalist.LibraryHost.*;
import static com.valtalio.goalist.GoalSteps.drawer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Defining a task and its settings on its card. */
public class TaskCardTest extends AppTest {

    /**
     * Set by recreational() and passed to comeBack once the card is finished, to bring the list
     * back.
     */
    private ActivityController<TaskList> list;

    /** The Recreational task list, opened from the library as the user does. */
    private TaskList recreational() throws Exception {
        // Drawer entry 1001 yields the category list, whose Recreational row starts the task list.
        Categories cats = drawer(start(), 1001);
        tap(cats, "Recreational");
        list = open(cats);
        return list.get();
    }

    /** The card of a task of the list, through its menu's Edit. */
    private TaskCard card(String task) throws Exception {
        TaskList tasks = recreational();
        // The long-press goes to the tappable view holding the task's text and opens its context
        // menu.
        tappable(tasks.getWindow().getDecorView(), task).performLongClick();
        AppHost.settle();
        tap(view(dialog(tasks, "ctxMenu")), tasks.getString(R.string.edit));
        // Edit starts TaskCard, which openStarted returns.
        return AppHost.openStarted(tasks);
    }

    private static Task task(Activity a, String name) {
        // Tasks are searched under parents 0 to 2, which cover Recreational (0) and Vegetative (1)
        // as the tests assert. The first title match wins, and null means no stored task has that
        // name.
        for (int c = 0; c < 3; c++) {
            for (Task t : GoalistDatabase.getInstance(a).getTasksForParent(c, -1, true)) if (name.equals(t.getTitle())) return t;
        }
        return null;
    }

    private static void chooseSound(TaskCard card, int choice) throws Exception {
        // The sound row opens a chooser dialog, and the option is tapped by the text of its string
        // resource.
        card.findViewById(R.id.define_task_notification_sound).performClick();
        AppHost.settle();
        tap(view(dialog(card, "CHOOSE_SOUND_DIALOG")), card.getString(choice));
    }

    @Test
    public void aNewTaskIsDefinedInItsCategoryAndListedThere() throws Exception {
        TaskList tasks = recreational();
        tap(tasks, tasks.getString(R.string.new_task));
        TaskCard card = AppHost.openStarted(tasks);
        // A new task's dialog shows the category it is created in.
        assertTrue(AppHost.texts(view(dialog(card, "defineTask"))).contains("Recreational"));
        type(dialog(card, "defineTask"), 0, "Read a novel");
        // +15m raises the default duration, and the asserted 45 means a new task starts at 30
        // minutes.
        tap(view(dialog(card, "defineTask")), "+15m");
        ok(dialog(card, "defineTask"));

        Task novel = task(card, "Read a novel");
        assertEquals(0, novel.getCategoryId());
        assertEquals(45, novel.getDuration());
        // green is the colour a new task gets when none is chosen.
        assertEquals("green", novel.getColorName());
        assertTrue(texts(card).contains("Read a novel"));
        // Finishing the card and bringing the list back shows the list refreshed with the new
        // task.
        card.finish();
        comeBack(list);
        assertTrue(texts(tasks).contains("Read a novel"));
    }

    @Test
    public void oneTaskPerLineMakesATaskOfEachLine() throws Exception {
        TaskList tasks = recreational();
        tap(tasks, tasks.getString(R.string.new_task));
        TaskCard card = AppHost.openStarted(tasks);
        // The one-per-line switch is found by its label and turned on before typing.
        find(view(dialog(card, "defineTask")), card.getString(R.string.one_per_line)).performClick();
        // The input holds a blank line between Paint and Sing; the test only checks that both
        // named tasks exist.
        type(dialog(card, "defineTask"), 0, "Paint\n\nSing");
        ok(dialog(card, "defineTask"));

        assertNotNull(task(card, "Paint"));
        assertNotNull(task(card, "Sing"));
        // Saving several tasks at once closes the card instead of showing one task.
        assertTrue(card.isFinishing());
    }

    @Test
    public void cancellingOneTaskPerLineStoresNoTasksAndAsksFirst() throws Exception {
        TaskList tasks = recreational();
        tap(tasks, tasks.getString(R.string.new_task));
        TaskCard card = AppHost.openStarted(tasks);
        find(view(dialog(card, "defineTask")), card.getString(R.string.one_per_line)).performClick();
        type(dialog(card, "defineTask"), 0, "Paint\nSing");
        // The left button is the cancel side of the dialog.
        FlexibleDialog.findLeftButton(view(dialog(card, "defineTask"))).performClick();
        AppHost.settle();

        // Nothing is written before confirming, and the card stays open behind the question.
        assertNull(task(card, "Paint"));
        assertNull(task(card, "Sing"));
        assertFalse(card.isFinishing());
        dialog(card, "quitdefineTask"); // the user is asked whether to quit without saving
    }

    @Test
    public void leavingAChangedDefinitionAsksFirst() throws Exception {
        TaskList tasks = recreational();
        tap(tasks, tasks.getString(R.string.new_task));
        TaskCard card = AppHost.openStarted(tasks);
        type(dialog(card, "defineTask"), 0, "Juggle");
        FlexibleDialog.findLeftButton(view(dialog(card, "defineTask"))).performClick();
        AppHost.settle();

        // Quitting without saving closes the card and stores no Juggle task.
        tap(view(dialog(card, "quitdefineTask")), card.getString(R.string.quit_without_saving));
        assertTrue(card.isFinishing());
        assertNull(task(card, "Juggle"));
    }

    @Test
    public void aTasksNameDurationAndNotesAreEdited() throws Exception {
        TaskCard card = card("Take a walk");
        // Tapping the name on the card opens defineTask again for renaming.
        tap(card, "Take a walk");
        type(dialog(card, "defineTask"), 0, "Take a long walk");
        ok(dialog(card, "defineTask"));
        // Duration and notes each have their own dialog. +15m on the duration gives the asserted
        // 45, and the notes text is stored as typed.
        card.findViewById(R.id.define_task_default_duration).performClick();
        AppHost.settle();
        tap(view(dialog(card, "editDuration")), "+15m");
        ok(dialog(card, "editDuration"));
        card.findViewById(R.id.notes).performClick();
        AppHost.settle();
        type(dialog(card, "editNotes"), 0, "round the lake");
        ok(dialog(card, "editNotes"));

        Task walk = task(card, "Take a long walk");
        assertEquals(45, walk.getDuration());
        assertEquals("round the lake", walk.getNotes());
        // The card shows the new name, the duration formatted as 45m, and the notes.
        assertTrue(texts(card).containsAll(Arrays.asList("Take a long walk", "45m", "round the lake")));
    }

    @Test
    public void aRefusedNoteTypeKeepsTheEditorAndItsTextOnNewNote() throws Exception {
        TaskCard card = card("Take a walk");
        // The notes row opens the note editor, which is tagged SN_UI.
        tap(card, card.getString(R.string.notes));
        FlexibleDialog editor = (FlexibleDialog) dialog(card, "SN_UI");
        // The options toolbar holds the note type spinner.
        tap(view(editor), card.getString(R.string.toolbar_opts));
        ((Spinner) editor.getElementView("TYPE")).setSelection(2); // an instance note: only on the day plan
        AppHost.settle();
        ((EditText) editor.getElementView("note")).setText("Stretch first");
        tap(view(editor), card.getString(R.string.new_note));

        // The refusal comes as an okDialog with the instance-only message, and the editor stays
        // open with its text kept.
        assertTrue(AppHost.texts(view(dialog(card, "okDialog"))).contains(card.getString(R.string.sn_instance_only_day_plan)));
        editor = (FlexibleDialog) dialog(card, "SN_UI");
        assertEquals("Stretch first", ((EditText) editor.getElementView("note")).getText().toString());
    }

    @Test
    public void deleteInTheEditorOfANewNoteClosesItWithoutAsking() throws Exception {
        TaskCard card = card("Take a walk");
        tap(card, card.getString(R.string.notes));
        FlexibleDialog editor = (FlexibleDialog) dialog(card, "SN_UI");
        ((EditText) editor.getElementView("note")).setText("Stretch first");
        // Delete in an unsaved note's editor closes it at once.
        tap(view(editor), card.getString(R.string.delete));

        assertFalse(editor.getDialog() != null && editor.getDialog().isShowing());
        // The test takes the absence of a fragment tagged dialog to mean no question was asked,
        // and the task keeps no note ids.
        assertNull(card.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertTrue(task(card, "Take a walk").getNoteIds().isEmpty());
    }

    @Test
    public void aSoundIsSpokenTextOrARingtoneOrTheDefault() throws Exception {
        TaskCard card = card("Take a walk");
        String tts = card.getString(R.string.tts_text);
        // The spoken-text option opens a dialog whose tag is that option's own label.
        chooseSound(card, R.string.tts_text);
        type(dialog(card, tts), 0, "Shoes on");
        ok(dialog(card, tts));
        // Spoken text is stored as the prefix TTS: followed by the text, and the card shows that
        // same string.
        assertEquals("TTS:Shoes on", task(card, "Take a walk").getSoundPath(false));
        assertTrue(texts(card).contains("TTS:Shoes on"));

        chooseSound(card, R.string.system_ring);
        // The ringtone option starts the system picker for a result, and the test answers it with
        // a chosen media URI.
        ShadowActivity.IntentForResult picker = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri ring = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(card).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ring));
        AppHost.settle();
        // The picked URI is stored as its string.
        assertEquals(ring.toString(), task(card, "Take a walk").getSoundPath(false));

        // Reset clears the stored path to null.
        chooseSound(card, R.string.reset_to_default);
        assertNull(task(card, "Take a walk").getSoundPath(false));
        // In the trial the default is to read the task name aloud.
        assertTrue(texts(card).contains(card.getString(R.string.tts_def_sound)));
    }

    @Test
    public void aSoundFileIsPickedThroughTheFileChooser() throws Exception {
        TaskCard card = card("Take a walk");
        File bell = new File(AppUtils.getAudioStoreDir(card), "bell.m4a");
        bell.getParentFile().mkdirs();
        bell.createNewFile();
        // ShadowMediaPlayer only accepts data sources it has info for, so the path is registered
        // with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bell.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

        chooseSound(card, R.string.from_sd);
        // The card's for-result request is run by building FileChooserActivity directly from its
        // intent.
        ShadowActivity.IntentForResult request = shadowOf(card).getNextStartedActivityForResult();
        ActivityController<FileChooserActivity> chooser = Robolectric.buildActivity(FileChooserActivity.class, request.intent).setup();
        AppHost.settle();
        ListView files = chooser.get().findViewById(android.R.id.list);
        int at = -1;
        // The list row whose item ends in bell.m4a is found and then clicked.
        for (int i = 0; i < files.getAdapter().getCount(); i++) if (String.valueOf(files.getAdapter().getItem(i)).endsWith("bell.m4a")) at = i;
        files.performItemClick(files.getAdapter().getView(at, null, files), at, at);
        AppHost.settle();
        // Confirming the play dialog ends the chooser and sets its result.
        ok(dialog(chooser.get(), "PLAY_RECORD"));
        assertTrue(chooser.get().isFinishing());

        // The chooser's result code and intent are handed back to the card as the answer to its
        // request.
        shadowOf(card).receiveResult(request.intent, shadowOf(chooser.get()).getResultCode(), shadowOf(chooser.get()).getResultIntent());
        AppHost.settle();
        // The file is stored as a file URI, and the card shows the name bell.
        assertEquals(Uri.fromFile(bell).toString(), task(card, "Take a walk").getSoundPath(false));
        assertTrue(texts(card).contains("bell"));
    }

    @Test
    public void anOwnRecordingBecomesTheSound() throws Exception {
        // Recording needs these permissions, so they are granted before the card opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TaskCard card = card("Take a walk");
        chooseSound(card, R.string.record_own);
        // record_on and then stop_on make a recording, and the typed name labels it.
        view(dialog(card, "PLAY_RECORD")).findViewById(R.id.record_on).performClick();
        view(dialog(card, "PLAY_RECORD")).findViewById(R.id.stop_on).performClick();
        type(dialog(card, "PLAY_RECORD"), 0, "walk time");
        ok(dialog(card, "PLAY_RECORD"));

        String sound = task(card, "Take a walk").getSoundPath(false);
        // The sound is a path inside the audio store folder that contains the given name.
        assertTrue(sound, sound.startsWith(AppUtils.getAudioStoreDir(card).getAbsolutePath()));
        assertTrue(sound, sound.contains("walk time"));
    }

    @Test
    public void repeatSettingsAreStored() throws Exception {
        TaskCard card = card("Take a walk");
        card.findViewById(R.id.evn_settings).performClick();
        AppHost.settle();
        FlexibleDialog repeat = (FlexibleDialog) dialog(card, "everyn");
        // The count 3 is typed and the every-hours option is chosen.
        type(repeat, 0, "3");
        tap(view(repeat), card.getString(R.string.opt_every_hours));
        ok(repeat);

        Task walk = task(card, "Take a walk");
        // The count is stored as expiry 3 and the hours option as unit mode 0.
        assertEquals(3, walk.getExpiry(card, false));
        assertEquals(0, walk.getUnitMode(card, false));
    }

    @Test
    public void linkedLogsTagsAndPathOpenTheirScreens() throws Exception {
        TaskCard card = card("Take a walk");
        Task walk = task(card, "Take a walk");

        card.findViewById(R.id.linked_logs).performClick();
        // Linked logs are picked in ManualTrackingCard, which is started for a result with request
        // code 9911.
        ShadowActivity.IntentForResult logs = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(ManualTrackingCard.class.getName(), logs.intent.getComponent().getClassName());
        assertEquals(9911, logs.requestCode);
        // A for-result start is also queued with the plain starts, so it is popped here to leave
        // the tags intent next.
        shadowOf(card).getNextStartedActivity();

        tap(card, card.getString(R.string.tags_header_text));
        tap(card, card.getString(R.string.new_tag));
        Intent tags = shadowOf(card).getNextStartedActivity();
        assertEquals(TagList.class.getName(), tags.getComponent().getClassName());
        // The tag list gets the task's id as taskId.
        assertEquals(walk.getId(), tags.getIntExtra("taskId", -1));

        tap(card, card.getString(R.string.path_header_text));
        // The path section lists the category, and tapping it opens TaskList for category id 0.
        tap(card, "Recreational");
        Intent path = shadowOf(card).getNextStartedActivity();
        assertEquals(TaskList.class.getName(), path.getComponent().getClassName());
        assertEquals(0, path.getIntExtra("categoryId", -1));
    }

    @Test
    public void twoLogsPickedOnTheCardAreLinkedAndCounted() throws Exception {
        // Two Number logs are created first so the picker has something to pick.
        ManualTrackingCard logs = LogsTest.openLogs();
        LogsTest.newLog(logs, "Water", "Number");
        LogsTest.newLog(logs, "Mood", "Number");
        logs.finish();
        TaskCard card = card("Take a walk");
        card.findViewById(R.id.linked_logs).performClick();
        // Peeking leaves the request queued for openStarted and keeps its intent for sending the
        // result back.
        Intent pick = shadowOf(card).peekNextStartedActivityForResult().intent;
        ManualTrackingCard picker = AppHost.openStarted(card);
        LogsTest.tap(picker.getWindow().getDecorView(), "Water");
        LogsTest.tap(picker.getWindow().getDecorView(), "Mood");
        // After two picks, the confirm button reads use_x_selected for 2.
        LogsTest.tap(picker.getWindow().getDecorView(), picker.getResources().getQuantityString(R.plurals.use_x_selected, 2, 2));
        shadowOf(card).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.settle();

        List<Integer> linked = new ArrayList<>();
        // Links are read straight from link_task_log, sorted by log id. Expecting Water before
        // Mood means Water has the lower index.
        Cursor rows = GoalistDatabase.getInstance(card).rawQuery("SELECT ltl_log_id_ref FROM link_task_log WHERE ltl_task_id_ref = ? ORDER BY ltl_log_id_ref", new String[]{"" + task(card, "Take a walk").getId()});
        while (rows.moveToNext()) linked.add(rows.getInt(0));
        rows.close();
        assertEquals(Arrays.asList(LogsTest.stored(card, "Water").getIndex(), LogsTest.stored(card, "Mood").getIndex()), linked);
        // The linked logs field shows how many logs are linked.
        assertEquals("2", ((TextView) card.findViewById(R.id.linked_logs)).getText().toString());
    }

    @Test
    public void theMenuAddsTheTaskToTheDayMovesAndDeletesIt() throws Exception {
        TaskCard card = card("Take a walk");
        menu(card, R.string.add_to_day_list);
        // today(card) gives the titles on today's plan, which now holds just this task.
        assertEquals(Arrays.asList("Take a walk"), today(card));

        menu(card, R.string.history_cal);
        // The history calendar is only opened and dismissed.
        dialog(card, "taskHistory").dismiss();
        menu(card, R.string.move);
        FlexibleDialog move = (FlexibleDialog) dialog(card, "moveTask");
        Spinner categories = (Spinner) move.getElementView("categoryIdx");
        // The move dialog's category spinner is set to the row reading Vegetative, which the
        // stored category id 1 confirms.
        for (int i = 0; i < categories.getCount(); i++) if ("Vegetative".equals(String.valueOf(categories.getItemAtPosition(i)))) categories.setSelection(i);
        ok(move);
        assertEquals(1, task(card, "Take a walk").getCategoryId());

        menu(card, R.string.delete);
        // Delete asks first through deleteTask. After confirming, the task is gone and the card
        // closes.
        ok(dialog(card, "deleteTask"));
        assertNull(task(card, "Take a walk"));
        assertTrue(card.isFinishing());
    }
}
