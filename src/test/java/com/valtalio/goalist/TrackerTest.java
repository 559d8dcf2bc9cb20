/*
 * Tests for a goal's tracker: each builds a value and a goal through the GoalSteps helpers,
 * defines the tracker through its dialog, and reads it back as GoalSettings by the goalId extra of
 * the goal card. Later steps edit the tracker in a started activity, toggle monitoring and the
 * alarm on the goal card, pick the alarm sound, or delete and reset it. The checks read database
 * fields such as the setting "x" (the typed day count), the cycles tag id and the goal link
 * status.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.valtalio.goalist.cards.GoalCard;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import android.widget.TextView;

import org.junit.Test;

import static com.valtalio.goalist.GoalSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A goal's tracker: defined and edited in TrackerAddCard, monitoring, alarm, delete, reset. */
public class TrackerTest extends AppTest {

    @Test
    public void allTasksTrackerIsDefinedFromTheGoalAndShowsItsGraph() throws Exception {
        GoalCard goal = newGoal(newValue(valueList(ProgramStart.launch()), "Health", 50), "Run 5k");
        // The goal card's intent carries the id used for every database lookup below.
        int goalId = goal.getIntent().getIntExtra("goalId", -1);

        defineTracker(goal, "All tasks", "7");

        // The label is "goal", "x" holds the typed day count 7, and the new tracker is active.
        GoalSettings tracker = db(goal).getGoalTracker(goalId);
        assertEquals("goal", tracker.getLabel());
        assertEquals(7, tracker.getSetting("x", -1));
        assertTrue(tracker.isActive());
        // all tasks are tracked through a hidden tag that marks the goal
        assertEquals("H", db(goal).getTagById(tracker.getCycles()).getItemFlag());
        assertEquals(0, db(goal).getAllTags().size());
        assertTrue(texts(goal).contains("Monitor"));
        assertFalse(texts(goal).contains(NO_TRACKER));
        // While monitoring is on the goal's link status is "F"; switching it off gives "U" (see
        // the monitoring test).
        assertEquals("F", db(goal).getGoalById(goalId).getLink().getStatus());
    }

    @Test
    public void tagTrackerUsesTheChosenTagAndAnEditReplacesIt() throws Exception {
        Activity main = ProgramStart.launch();
        Activity tags = newTagFromDrawer(main, "fitness");
        int tagId = db(tags).getAllTags().get(0).getItemId();
        GoalCard goal = newGoal(newValue(valueList(main), "Health", 50), "Run 5k");
        int goalId = goal.getIntent().getIntExtra("goalId", -1);

        defineTracker(goal, "Tasks with a tag", "3");
        GoalSettings tracker = db(goal).getGoalTracker(goalId);
        // For a tag tracker, cycles stores the chosen tag's id.
        assertEquals(tagId, tracker.getCycles());
        assertEquals(3, tracker.getSetting("x", -1));

        // The edit button starts an activity whose "defineTracker" dialog is prefilled with the
        // stored day count "3".
        goal.findViewById(R.id.edit_graph).performClick();
        Activity edit = AppHost.openStarted(goal);
        FlexibleDialog d = dialog(edit, "defineTracker");
        assertEquals("3", ((android.widget.EditText) all(view(d), android.widget.EditText.class).get(0)).getText().toString());
        type(d, 0, "14");
        ok(d);
        assertTrue(edit.isFinishing());
        GoalSettings edited = db(goal).getGoalTracker(goalId);
        assertEquals(14, edited.getSetting("x", -1));
        assertEquals(tagId, edited.getCycles());
        // The edit replaces the tracker: the tag still has exactly one tracker, now with 14 days.
        assertEquals(1, db(goal).getTrackersByTag(tagId).size());
    }

    @Test
    public void anAllTasksTrackerEditedOnlyInItsDaysStoresTheNewDays() throws Exception {
        Activity main = ProgramStart.launch();
        newTagFromDrawer(main, "fitness");
        GoalCard goal = newGoal(newValue(valueList(main), "Health", 50), "Run 5k");
        int goalId = goal.getIntent().getIntExtra("goalId", -1);
        defineTracker(goal, "Tasks with a tag", "3");
        // The first pass turns the tag tracker into an "All tasks" one with 7 days; the second
        // changes only the days, to 14.
        for (String days : new String[] {"7", "14"}) {
            // first the tracker becomes an "All tasks" one, then only its days change
            goal.findViewById(R.id.edit_graph).performClick();
            Activity edit = AppHost.openStarted(goal);
            FlexibleDialog d = dialog(edit, "defineTracker");
            click(view(d), "All tasks");
            type(d, 0, days);
            ok(d);
            back(edit, goal);
        }

        GoalSettings edited = db(goal).getGoalTracker(goalId);
        assertEquals(14, edited.getSetting("x", -1));
        // After both edits the tracker keeps 14 days and points at a tag flagged "H".
        assertEquals("H", db(goal).getTagById(edited.getCycles()).getItemFlag());
    }

    @Test
    public void monitoringAndAlarmAreSwitchedAndTheTrackerDeleted() throws Exception {
        GoalCard goal = newGoal(newValue(valueList(ProgramStart.launch()), "Health", 50), "Run 5k");
        int goalId = goal.getIntent().getIntExtra("goalId", -1);
        defineTracker(goal, "All tasks", "1");

        // Each click on "Monitor" flips isActive and the link status with it.
        click(goal, "Monitor");
        assertFalse(db(goal).getGoalTracker(goalId).isActive());
        assertEquals("U", db(goal).getGoalById(goalId).getLink().getStatus());
        click(goal, "Monitor");
        assertTrue(db(goal).getGoalTracker(goalId).isActive());

        click(goal, "Alarm");
        FlexibleDialog alarm = dialog(goal, "everyn");
        // Clicking the off label makes the dialog show the on label instead.
        click(view(alarm), goal.getString(R.string.off));
        assertTrue(AppHost.texts(view(alarm)).contains(goal.getString(R.string.on)));
        click(view(alarm), goal.getString(R.string.env_opt_alarm_during));
        ok(alarm);
        GoalSettings tracker = db(goal).getGoalTracker(goalId);
        // After these two clicks and OK, the stored tracker is pinned and isAlarmEnabled is false.
        assertTrue(tracker.isPinned());
        assertFalse(tracker.isAlarmEnabled());

        goal.findViewById(R.id.delete_graph).performClick();
        AppHost.settle();
        // Deleting needs the "deleteTracker" confirmation; the card then shows NO_TRACKER again.
        press(dialog(goal, "deleteTracker"), goal.getString(R.string.remove));
        assertNull(db(goal).getGoalTracker(goalId));
        assertTrue(texts(goal).contains(NO_TRACKER));

        defineTracker(goal, "All tasks", "1");
        // reset_monitoring from the menu also removes the tracker.
        menu(goal, R.string.reset_monitoring);
        assertNull(db(goal).getGoalTracker(goalId));
        assertTrue(texts(goal).contains(NO_TRACKER));
    }

    @Test
    public void theAlarmSoundIsReadAloudTextOrAPickedRingtone() throws Exception {
        GoalCard goal = newGoal(newValue(valueList(ProgramStart.launch()), "Health", 50), "Run 5k");
        int goalId = goal.getIntent().getIntExtra("goalId", -1);
        defineTracker(goal, "All tasks", "1");
        click(goal, "Alarm");
        FlexibleDialog alarm = dialog(goal, "everyn");

        // The note button opens "CHOOSE_SOUND_DIALOG".
        click(view(alarm), "\u266a");
        press(dialog(goal, "CHOOSE_SOUND_DIALOG"), goal.getString(R.string.tts_text));
        FlexibleDialog tts = dialog(goal, goal.getString(R.string.tts_text));
        type(tts, 0, "Go running");
        ok(tts);
        // Read-aloud text is stored with the "TTS:" prefix, so "Go running" becomes "TTS:Go
        // running".
        assertEquals("TTS:Go running", db(goal).getGoalTracker(goalId).getSound(goal, false, false));

        click(view(alarm), "\u266a");
        press(dialog(goal, "CHOOSE_SOUND_DIALOG"), goal.getString(R.string.system_notif));
        // The system sound choice starts the platform ringtone picker for a result.
        Intent picker = shadowOf(goal).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // A result carrying the picked URI is delivered to the goal card; after OK the URI string
        // is stored as the sound.
        shadowOf(goal).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        AppHost.settle();
        ok(alarm);
        assertEquals(tone.toString(), db(goal).getGoalTracker(goalId).getSound(goal, false, false));
    }

    @Test
    public void aLogTrackersHeaderShowsItsTargetAndTheRecordedValue() throws Exception {
        com.valtalio.goalist.cards.ManualTrackingCard logs = LogsTest.openLogs();
        LogsTest.newLog(logs, "Water", "Number");
        FlexibleDialog record = LogsTest.record(logs, "Water");
        // The log gets one recorded value, 25, before the goal exists.
        type(record, 0, "25");
        ok(record);
        GoalCard goal = newGoal(newValue(valueList(logs), "Health", 50), "Drink water");
        click(goal, NO_TRACKER);
        Activity define = AppHost.openStarted(goal);
        FlexibleDialog d = dialog(define, "defineTracker");
        click(view(d), "A log");
        // The log tracker's dialog fields are found by their element names: 7 days and a sum
        // condition of 20.
        LogsTest.type(d, "mtLastXDaysNumber", "7");
        LogsTest.type(d, "mtNumericConditionsSumBiggestNumber", "20");
        ok(d);
        back(define, goal);

        // The header shows the target 20, the 7-day window and the recorded +25 against 20.
        assertEquals("20, 7 days: 20 to 20, minimum 0, target 20, now +25 / 20",
                ((TextView) goal.findViewById(R.id.graph_upper_text)).getText().toString());
    }

    /** Creates the tag in the drawer's tag list and returns that list. */
    private static Activity newTagFromDrawer(Activity main, String name) throws Exception {
        // Drawer item 1007 opens the tag list, whose menu starts the "defineTag" dialog.
        Activity tags = drawer(main, 1007);
        menu(tags, R.string.new_tag);
        FlexibleDialog d = dialog(tags, "defineTag");
        type(d, 0, name);
        ok(d);
        return tags;
    }
}
