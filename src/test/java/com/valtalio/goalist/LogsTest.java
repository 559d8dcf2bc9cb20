/*
 * Robolectric tests of ManualTrackingCard, the manual-tracking screen: logs and their kinds,
 * groups, a day's records, history views, a log's settings, its periodic reminder and
 * notification, picking logs for a task, and the trial limit. openLogs reaches the screen through
 * drawer item 1003. newLog chains the options menu, the "defineManualTracker" dialog and the
 * kind's details dialog. dialog, tap, find, ok and type find FlexibleDialogs by tag and views by
 * their shown text, and each one settles first so dialogs opened by the previous step are
 * attached. stored, records and counts read the results back from GoalistDatabase and from the
 * summary views.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.cards.ManualTrackingCard;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TimedRecord;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.notifs.AlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Manual tracking: logs, groups, records, history, a log's settings and its notifications. */
public class LogsTest extends AppTest {

    /** Main as the launcher starts it, then the drawer's "Manual tracking". */
    static ManualTrackingCard openLogs() throws Exception {
        // openStarted consumes and builds the welcome screen, so the next started activity is the
        // one opened from the drawer.
        Activity main = ProgramStart.launch();
        AppHost.openStarted(main); // the welcome screen
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(1003, 0);
        return AppHost.openStarted(main);
    }

    /** The options menu's "New log": name, kind, then the kind's success rule as it is offered. */
    static void newLog(ManualTrackingCard card, String name, String kind) throws Exception {
        // A "Yes or no" log gets details dialog "defineTracker0Details"; any other kind gets
        // "defineTracker1Details". The details are accepted as first offered.
        menu(card, R.string.new_log);
        FlexibleDialog define = dialog(card, "defineManualTracker");
        type(define, "trackerName", name);
        tap(define.getView(), kind);
        ok(define);
        ok(dialog(card, kind.equals("Yes or no") ? "defineTracker0Details" : "defineTracker1Details"));
    }

    static FlexibleDialog dialog(AppCompatActivity screen, String tag) throws Exception {
        // Settling first lets a dialog shown by the previous action be attached before the search.
        AppHost.settle();
        List<androidx.fragment.app.Fragment> shown = screen.getSupportFragmentManager().getFragments();
        // The fragments are scanned newest first, so when a tag occurs more than once, as when a
        // define dialog reappears after a rejected name, the latest one is returned. Fragments
        // without a created view are skipped. A tag held by a fragment that is not a
        // FlexibleDialog fails the cast.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (tag.equals(shown.get(i).getTag()) && shown.get(i).getView() != null) return (FlexibleDialog) shown.get(i);
        }
        throw new AssertionError("no dialog " + tag);
    }

    /**
     * Works like the other tests' menu helpers but fills a RoboMenu. It selects the first item
     * whose title equals the string and fails when none matches.
     */
    static void menu(Activity screen, int title) throws Exception {
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                screen.onOptionsItemSelected(menu.getItem(i));
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + screen.getString(title));
    }

    static void ok(FlexibleDialog fd) throws Exception {
        // The right button is the confirming one, and settling lets any dialog it opens appear.
        FlexibleDialog.findRightButton(fd.getView()).performClick();
        AppHost.settle();
    }

    /**
     * getElementView finds a dialog input by its element tag, such as "trackerName" or "record",
     * and it must be an EditText.
     */
    static void type(FlexibleDialog fd, String tag, String text) {
        ((EditText) fd.getElementView(tag)).setText(text);
    }

    /** Taps the shown text, or the nearest view above it that takes taps. */
    static void tap(View root, String text) throws Exception {
        // The text is looked for again for up to 30 settles, for content that appears a little
        // after the action that shows it.
        View found = find(root, text);
        for (int i = 0; found == null && i < 30; i++) {
            AppHost.settle();
            found = find(root, text);
        }
        if (found == null) throw new AssertionError("no " + text + " in " + AppHost.texts(root));
        while (!found.hasOnClickListeners() && !(found instanceof CompoundButton)) found = (View) found.getParent();
        // The climb stops at the first view with click listeners or at a CompoundButton, which
        // handles its own clicks; this is how radio choices such as a log's kind get checked.
        found.performClick();
        AppHost.settle();
    }

    static View find(View view, String text) {
        // Depth-first search in child order that prunes any subtree that is not VISIBLE. It
        // compares trimmed text, so the first visible TextView reading exactly the text is
        // returned.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static List<String> texts(Activity screen) {
        return AppHost.texts(screen.getWindow().getDecorView());
    }

    /** Opens the log's menu (a tap on its name) and picks an item. */
    static void logMenu(ManualTrackingCard card, String log, String item) throws Exception {
        // Tapping the log's name opens its "ctxMenu" dialog, where the item is picked by its shown
        // text.
        tap(card.getWindow().getDecorView(), log);
        tap(dialog(card, "ctxMenu").getView(), item);
    }

    /** Taps the value shown beside a log's name: the day's record dialog opens. */
    static FlexibleDialog record(ManualTrackingCard card, String log) throws Exception {
        // Climbs from the name to the first ancestor whose subtree holds mti_value, which is the
        // log's row. Tapping that value opens the day's "modifyRecord" dialog.
        View row = find(card.getWindow().getDecorView(), log);
        while (row.findViewById(R.id.mti_value) == null) row = (View) row.getParent();
        row.findViewById(R.id.mti_value).performClick();
        return dialog(card, "modifyRecord");
    }

    static TaskObject stored(Context context, String name) {
        // Reads the trackers with the flag arguments shown and returns the first whose title
        // matches. It returns null when there is none, which is how a log deleted for good is
        // detected.
        for (TaskObject log : GoalistDatabase.getInstance(context).getManualTrackers(null, true, true, true, true,
                true, true, null, null, null, null, null, null, null, null, false)) {
            if (name.equals(log.getTitle())) return log;
        }
        return null;
    }

    static List<String> records(Context context, String log, String day) {
        List<String> out = new ArrayList<>();
        // Reads one day's records of the named log, from day to day inclusive, by the log's index.
        // Each record is written as its total plus a space and its note when there is one, so
        // total 3 with note "tap" gives "3 tap".
        for (TimedRecord r : GoalistDatabase.getInstance(context).getTrackerDays(day, day, stored(context, log).getIndex())) {
            out.add(r.getTotal() + (r.getNote() == null ? "" : " " + r.getNote()));
        }
        return out;
    }

    /** The summary's counts: logs passed (green), failed (red), without result (grey). */
    static List<String> counts(ManualTrackingCard card) {
        List<String> out = new ArrayList<>();
        // The list always holds three texts, in the order positive, negative, unknown.
        for (int id : new int[]{R.id.mti_sum_positive, R.id.mti_sum_negative, R.id.mti_sum_unknown}) {
            out.add(((TextView) card.findViewById(id)).getText().toString());
        }
        return out;
    }

    @Test
    public void createEditDeleteAndDeleteForGood() throws Exception {
        ManualTrackingCard card = openLogs();
        newLog(card, "Water", "Number");
        assertTrue(texts(card).contains("Water"));
        // A new log that has no records shows never_logged.
        assertTrue(texts(card).contains(card.getString(R.string.never_logged)));

        logMenu(card, "Water", card.getString(R.string.edit));
        // Edit reuses the define dialog, filled with the current name.
        FlexibleDialog edit = dialog(card, "defineManualTracker");
        assertTrue(AppHost.texts(edit.getView()).contains("Water"));
        type(edit, "trackerName", "Tea");
        ok(edit);
        assertTrue(texts(card).contains("Tea"));
        assertEquals("active", stored(card, "Tea").getStatus());

        logMenu(card, "Tea", card.getString(R.string.delete));
        // An ordinary delete keeps the log stored with a status other than "active". That is why
        // stored still finds it below and why archived logs can show it again.
        ok(dialog(card, "deleteTracker"));
        assertFalse(texts(card).contains("Tea"));
        assertFalse("active".equals(stored(card, "Tea").getStatus()));

        // The screen's settings: show archived logs as well; the screen reloads when it is back.
        menu(card, R.string.nav_settings);
        // The settings screen opens with the "LD_CONFIGURE" dialog already shown. Confirming it
        // finishes that screen.
        Activity settings = AppHost.openStarted(card);
        FlexibleDialog display = dialog((AppCompatActivity) settings, "LD_CONFIGURE");
        tap(display.getView(), settings.getString(R.string.archived));
        ok(display);
        assertTrue(settings.isFinishing());
        // The card is paused and resumed by hand, as when its screen comes back, so it reloads its
        // list with archived logs included.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(card);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(card);
        AppHost.settle();
        assertTrue(texts(card).contains("Tea"));

        logMenu(card, "Tea", card.getString(R.string.delete_forever));
        // Delete forever removes the stored log, so stored returns null.
        ok(dialog(card, "deleteForeverTracker"));
        assertFalse(texts(card).contains("Tea"));
        assertNull(stored(card, "Tea"));
    }

    @Test
    public void aLogNeedsANewName() throws Exception {
        ManualTrackingCard card = openLogs();
        newLog(card, "Water", "Number");
        menu(card, R.string.new_log);
        // Confirming an empty name shows the define dialog again with name_cannot_be_empty. dialog
        // returns that newest instance.
        ok(dialog(card, "defineManualTracker"));
        FlexibleDialog again = dialog(card, "defineManualTracker");
        assertTrue(AppHost.texts(again.getView()).contains(card.getString(R.string.name_cannot_be_empty)));
        type(again, "trackerName", "Water");
        tap(again.getView(), "Number");
        ok(again);
        // A duplicate name gets past the details step and then returns to the define dialog with
        // mt_exists.
        ok(dialog(card, "defineTracker1Details"));
        assertTrue(AppHost.texts(dialog(card, "defineManualTracker").getView()).contains(card.getString(R.string.mt_exists)));
    }

    @Test
    public void groupsNewEditDelete() throws Exception {
        ManualTrackingCard card = openLogs();
        menu(card, R.string.new_log_group);
        FlexibleDialog define = dialog(card, "defineManualTrackerGroup");
        type(define, "trackerGroupName", "Health");
        ok(define);
        // The group is the first item of getAllItems, and its value holds the name.
        assertEquals("Health", GoalistDatabase.getInstance(card).getAllItems().get(0).getValue());

        // A new log in the group, from the group's own "New log" once the group is opened.
        View header = find(card.getWindow().getDecorView(), "Health");
        while (header.getId() != AppUtils.getExpanderInnerId()) header = (View) header.getParent();
        // A click on the header's expander view opens the group, which then offers its own new_log
        // entry.
        header.performClick();
        tap(card.getWindow().getDecorView(), card.getString(R.string.new_log));
        FlexibleDialog log = dialog(card, "defineManualTracker");
        type(log, "trackerName", "Steps");
        tap(log.getView(), "Number");
        ok(log);
        ok(dialog(card, "defineTracker1Details"));
        int groupId = GoalistDatabase.getInstance(card).getAllItems().get(0).getCode();
        // The group's code is stored as the new log's sort index; this is what places the log in
        // the group.
        assertEquals(groupId, stored(card, "Steps").getSortIndex());
        // The header is searched again because the list was redrawn after the log was added.
        header = find(card.getWindow().getDecorView(), "Health");
        while (header.getId() != AppUtils.getExpanderInnerId()) header = (View) header.getParent();

        header.performLongClick();
        tap(dialog(card, "ctxMenu").getView(), card.getString(R.string.edit));
        define = dialog(card, "defineManualTrackerGroup");
        type(define, "trackerGroupName", "Body");
        ok(define);
        assertTrue(texts(card).contains("Body"));
        assertEquals("Body", GoalistDatabase.getInstance(card).getAllItems().get(0).getValue());

        header.performLongClick();
        tap(dialog(card, "ctxMenu").getView(), card.getString(R.string.delete));
        ok(dialog(card, "deleteGroup"));
        assertFalse(texts(card).contains("Body"));
        assertTrue(GoalistDatabase.getInstance(card).getAllItems().isEmpty());
        assertEquals(0, stored(card, "Steps").getSortIndex());
    }

    @Test
    public void recordANumberEditMoveAndDeleteIt() throws Exception {
        ManualTrackingCard card = openLogs();
        View screen = card.getWindow().getDecorView();
        String today = DateTimeUtils.getTodayKey(card);
        newLog(card, "Water", "Number");
        // "?" is the value shown for a number log that has no record on the day.
        tap(screen, "?");
        FlexibleDialog record = dialog(card, "modifyRecord");
        type(record, "record", "3");
        type(record, "note", "tap");
        ok(record);
        assertEquals(List.of("3 tap"), records(card, "Water", today));
        assertTrue(texts(card).contains("3"));

        // The day's records are listed under the value; its header opens them for editing.
        tap(screen, "3");
        record = dialog(card, "modifyRecord");
        // The day's record is listed as "+3" in the record dialog.
        assertTrue(AppHost.texts(record.getView()).contains("+3"));
        tap(record.getView(), "History");
        FlexibleDialog list = dialog(card, "modifyExistingRecord");
        // History opens "modifyExistingRecord", and tapping its fourth shown text opens that
        // record for editing.
        tap(list.getView(), AppHost.texts(list.getView()).get(3));
        FlexibleDialog edit = dialog(card, "modifyRecord");
        assertEquals("3", ((EditText) edit.getElementView("record")).getText().toString());
        type(edit, "record", "5");
        ok(edit);
        assertEquals(List.of("5 tap"), records(card, "Water", today));
        assertTrue(texts(card).contains("5"));

        // Move it to another day of the month, picked in the calendar.
        int other = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        // The day to move to is 2 when today is the 1st and 1 otherwise, so it always differs from
        // today and stays in this month.
        tap(screen, "5");
        tap(dialog(card, "modifyRecord").getView(), "History");
        list = dialog(card, "modifyExistingRecord");
        tap(list.getView(), "Move to another day");
        tap(list.getView(), AppHost.texts(list.getView()).get(3));
        // "DATE_PICK_MOVE_RECORD" shows the month, and the day's number is tapped.
        tap(dialog(card, "DATE_PICK_MOVE_RECORD").getView(), "" + other);
        // The other day's key keeps today's key up to its eighth character and puts the day in two
        // digits. For example, when the other day is 1 it ends in "01".
        String otherDay = today.substring(0, 8) + String.format("%02d", other);
        assertTrue(records(card, "Water", today).isEmpty());
        assertEquals(List.of("5 tap"), records(card, "Water", otherDay));
        // After the move today has no record again and shows "?".
        assertTrue(texts(card).contains("?"));

        // On that day, picked with a long press on the date, the record is deleted.
        card.findViewById(R.id.current_date).performLongClick();
        // A long press on the current date opens "dateChange". Picking the day switches the screen
        // to it, which then shows date_not_today.
        tap(dialog(card, "dateChange").getView(), "" + other);
        assertTrue(texts(card).contains(card.getString(R.string.date_not_today)));
        tap(screen, "5");
        tap(dialog(card, "modifyRecord").getView(), "History");
        list = dialog(card, "modifyExistingRecord");
        // In delete mode, tapping the record's entry removes it from that day.
        tap(list.getView(), "Delete");
        tap(list.getView(), AppHost.texts(list.getView()).get(3));
        assertTrue(records(card, "Water", otherDay).isEmpty());
        assertTrue(texts(card).contains("?"));
    }

    @Test
    public void yesNoAndRatingFollowTheirSuccessRules() throws Exception {
        ManualTrackingCard card = openLogs();
        View screen = card.getWindow().getDecorView();
        newLog(card, "Walk", "Yes or no"); // a day counts when the answer is yes
        menu(card, R.string.new_log);
        FlexibleDialog define = dialog(card, "defineManualTracker");
        type(define, "trackerName", "Mood");
        tap(define.getView(), "Rating from 0 to 10");
        ok(define);
        FlexibleDialog rule = dialog(card, "defineTracker1Details");
        // The rule's spinner index 2 is the "at least" comparison, and 8 is the threshold, so a
        // rating counts as passed from 8 upward.
        View detail = rule.getElementView("detail");
        ((android.widget.Spinner) detail.findViewById(R.id.fd_input_sn_spinner)).setSelection(2); // at least
        ((EditText) detail.findViewById(R.id.fd_input_sn_number)).setText("8");
        ok(rule);
        // Neither log has a record yet, so both are counted as without result.
        assertEquals(List.of("0", "0", "2"), counts(card));

        FlexibleDialog answer = record(card, "Walk");
        tap(answer.getView(), "Yes");
        ok(answer);
        FlexibleDialog rating = record(card, "Mood");
        tap(rating.getView(), "9");
        ok(rating);
        String today = DateTimeUtils.getTodayKey(card);
        // A "Yes" answer is stored as total 1. The rating is stored as 9 and shown as "9.0".
        assertEquals(List.of("1"), records(card, "Walk", today));
        assertEquals(List.of("9"), records(card, "Mood", today));
        assertTrue(texts(card).containsAll(List.of("Yes", "9.0")));
        assertEquals(List.of("2", "0", "0"), counts(card)); // yes, and 9 is at least 8

        // The day before has no records.
        card.findViewById(R.id.arrow_left).performClick();
        // The left arrow goes to the day before, which shows date_not_today and no answers. Both
        // logs are counted as without result again.
        AppHost.settle();
        assertTrue(texts(card).contains(card.getString(R.string.date_not_today)));
        assertFalse(texts(card).contains("Yes"));
        assertEquals(List.of("0", "0", "2"), counts(card));
    }

    @Test
    public void historyCalendarListAndGraph() throws Exception {
        ManualTrackingCard card = openLogs();
        View screen = card.getWindow().getDecorView();
        newLog(card, "Water", "Number");
        for (String value : new String[]{"3", "4"}) {
            // The first record is entered from "?", and the second from the "3" that the row shows
            // afterwards. The day's records are then 3 and 4.
            tap(screen, value.equals("3") ? "?" : "3");
            FlexibleDialog record = dialog(card, "modifyRecord");
            type(record, "record", value);
            ok(record);
        }
        logMenu(card, "Water", card.getString(R.string.history_cal));
        List<String> month = AppHost.texts(dialog(card, "trackerHistory").getView());
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The texts are cut from the first "1", and the text right after the current day's number
        // is the day's sum, 3 + 4 = 7.
        List<String> fromFirst = month.subList(month.indexOf("1"), month.size());
        assertEquals("7", fromFirst.get(fromFirst.indexOf("" + day) + 1)); // the day's sum
        // A day's cell records for that day.
        int other = day == 1 ? 2 : 1;
        // Tapping another day's cell opens "modifyRecord" for that day, and the saved 2 is stored
        // under that day's key.
        tap(dialog(card, "trackerHistory").getView(), "" + other);
        FlexibleDialog record = dialog(card, "modifyRecord");
        type(record, "record", "2");
        ok(record);
        String otherDay = DateTimeUtils.getTodayKey(card).substring(0, 8) + String.format("%02d", other);
        assertEquals(List.of("2"), records(card, "Water", otherDay));
        month = AppHost.texts(dialog(card, "trackerHistory").getView());
        // The calendar redraws, and the text right after the other day's number is its new sum, 2.
        fromFirst = month.subList(month.indexOf("" + other), month.size());
        assertEquals("2", fromFirst.get(1));
        // The dialog is dismissed so that its texts and tag do not stay among the shown fragments
        // for later lookups.
        dialog(card, "trackerHistory").dismiss();

        logMenu(card, "Water", card.getString(R.string.history_list));
        List<String> list = AppHost.texts(dialog(card, "historyList").getView());
        // The list shows each record as "+3" and "+4", plus the x_records count "2".
        assertTrue(list.containsAll(List.of("+3", "+4", card.getString(R.string.x_records, "2"))));
        dialog(card, "historyList").dismiss();

        logMenu(card, "Water", card.getString(R.string.history_graph));
        View graph = dialog(card, "graphHistory").getView();
        assertTrue(graph.findViewById(R.id.chart) instanceof com.github.mikephil.charting.charts.LineChart);
    }

    @Test
    public void periodicReminderSoundAndTheNotificationOpeningTheLog() throws Exception {
        ManualTrackingCard card = openLogs();
        newLog(card, "Water", "Number");
        newLog(card, "Mood", "Number");
        logMenu(card, "Water", card.getString(R.string.evn_log_ctx_monitoring));
        FlexibleDialog everyn = dialog(card, "everyn");
        // Tapping off switches periodic logging on. "EX" is the interval field and "NF" the
        // reminder field, and they are set to 2 and 15.
        tap(everyn.getView(), card.getString(R.string.off)); // periodic logging on
        type(everyn, "EX", "2");
        tap(everyn.getView(), card.getString(R.string.ctx_enable_remind));
        tap(everyn.getView(), card.getString(R.string.evn_opt_always_sep));
        type(everyn, "NF", "15");
        tap(everyn.getView(), "\u266a"); // the sound: a system ringtone
        // The system ringtone choice starts the ringtone picker for a result. The test answers it
        // with a tone URI, as the picker would on RESULT_OK.
        tap(dialog(card, "CHOOSE_SOUND_DIALOG").getView(), card.getString(R.string.system_ring));
        Intent picker = shadowOf(card).getNextStartedActivityForResult().intent;
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(card).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        ok(everyn);
        TaskObject water = stored(card, "Water");
        // After saving, the stored log holds the settings through these getters: completed 1,
        // interval 2, active, locked, not repeatable, reminders 15, and the picked tone in its
        // script.
        assertEquals(1, water.getCompleted());
        assertEquals(2, water.getInterval(card, false));
        assertTrue(water.isActive(card, false));
        assertFalse(water.isRepeatable(card, false));
        assertTrue(water.isLocked(card, false));
        assertEquals(15, water.getReminders(card, false));
        assertEquals(tone.toString(), water.getScript(card, false, false));
        logMenu(card, "Water", card.getString(R.string.evn_log_ctx_monitoring)); // shown as saved
        everyn = dialog(card, "everyn");
        // Reopening the dialog shows the chosen reminder option checked and the alarm_during
        // option unchecked.
        assertTrue(((CompoundButton) find(everyn.getView(), card.getString(R.string.evn_opt_always_sep))).isChecked());
        assertFalse(((CompoundButton) find(everyn.getView(), card.getString(R.string.env_opt_alarm_during))).isChecked());
        everyn.dismiss();

        // The app's background check finds the log due and notifies; the notification opens it.
        // With the screen on, the check leaves the logs alone for 20 s after a day check.
        new AlarmReceiver().onReceive(card, new Intent(Intent.ACTION_SCREEN_OFF));
        // processRecords runs the records check directly, after the screen-off broadcast above.
        Ops.processRecords(card, GoalistDatabase.getInstance(card), false, null, true);
        NotificationManager manager = (NotificationManager) card.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is waited for over up to 30 settles, and the first one must be titled
        // with the log's name.
        for (int i = 0; i < 30 && shadowOf(manager).getAllNotifications().isEmpty(); i++) AppHost.settle();
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Water", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The notification's saved content intent is used to build a new ManualTrackingCard, which
        // shows only the due log until show_all is tapped.
        ManualTrackingCard opened = Robolectric.buildActivity(ManualTrackingCard.class, tap).setup().get();
        AppHost.settle();
        assertTrue(texts(opened).contains("Water"));
        assertFalse(texts(opened).contains("Mood"));
        tap(opened.getWindow().getDecorView(), opened.getString(R.string.show_all));
        assertTrue(texts(opened).containsAll(List.of("Water", "Mood")));
    }

    @Test
    public void aTaskPicksItsLinkedLogsHere() throws Exception {
        ManualTrackingCard logs = openLogs();
        newLog(logs, "Water", "Number");
        newLog(logs, "Mood", "Number");
        // The logs screen is finished before the task path starts from a fresh Main.
        logs.finish();

        // The task card of a library task, through the drawer's categories.
        Activity main = ProgramStart.launch();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(1001, 0);
        Activity categories = AppHost.openStarted(main);
        tap(categories.getWindow().getDecorView(), "Recreational");
        AppCompatActivity tasks = AppHost.openStarted(categories);
        View task = find(tasks.getWindow().getDecorView(), "Take a walk");
        while (!task.isLongClickable()) task = (View) task.getParent();
        task.performLongClick();
        tap(dialog(tasks, "ctxMenu").getView(), tasks.getString(R.string.edit));
        Activity card = AppHost.openStarted(tasks);

        card.findViewById(R.id.linked_logs).performClick();
        // peek leaves the picker's intent queued, so openStarted can still build the picker from
        // it and the intent can later be matched with the result.
        Intent pick = shadowOf(card).peekNextStartedActivityForResult().intent;
        ManualTrackingCard picker = AppHost.openStarted(card);
        tap(picker.getWindow().getDecorView(), "Mood");
        // The confirm button's text is the use_x_selected plural for one selected log.
        String use = picker.getResources().getQuantityString(R.plurals.use_x_selected, 1, 1);
        tap(picker.getWindow().getDecorView(), use);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The picker finishes with RESULT_OK and gives the picked log's index as a string in
        // "DATA_STR". That result is then delivered to the task card.
        assertEquals("" + stored(picker, "Mood").getIndex(), result.getStringExtra("DATA_STR"));
        shadowOf(card).receiveResult(pick, Activity.RESULT_OK, result);
    }

    @Test
    public void afterTheTrialALogsMonitoringSettingsOnlyOfferToLearnMore() throws Exception {
        ManualTrackingCard card = openLogs();
        newLog(card, "Water", "Number");
        ModulesTest.daysGoneBy(card, 22); // the first start's trial and its grace are over
        logMenu(card, "Water", card.getString(R.string.evn_log_ctx_monitoring));
        // Instead of the "everyn" settings, the menu item shows "learnMore", whose first text
        // begins with learn_more_prds_log. No fragment is ever added under "everyn".
        assertTrue(AppHost.texts(dialog(card, "learnMore").getView()).get(0)
                .startsWith(card.getString(R.string.learn_more_prds_log)));
        assertTrue(card.getSupportFragmentManager().findFragmentByTag("everyn") == null);
    }
}
