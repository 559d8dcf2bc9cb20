/*
 * Robolectric tests that drive the app's home-screen widgets the way a launcher and the system
 * would, and check what each widget id shows. The place helper checks whether the provider has
 * instances, binds the new id, sends ENABLED only for a first instance, sends UPDATE, and then
 * starts the config activity with that id. Other helpers tap a widget view to send its
 * PendingIntent, fire a scheduled alarm, press dialog buttons, or switch modules off and on in the
 * Modules screen. Each helper that sends something calls AppHost.settle before returning, so the
 * tests assert only after the posted work has run.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.valtalio.goalist.cards.ManualTrackingCard;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.cards.TagList;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.MapTagElement;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.widgets.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widgets as a launcher places them and the system delivers their broadcasts. */
public class WidgetsTest extends AppTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Adds a quick task of the given length (as the search offers it) under the typed name. */
    static void addTask(Main main, String name, String quick) throws Exception {
        // The provider answers with one row for each quick-task length it offers for the typed
        // name, which is URL-encoded into the path, so a name with spaces such as "Read a book"
        // still forms one path segment.
        Cursor c = main.getContentResolver().query(Uri.parse("content://com.valtalio.goalist.auxiliary.AddTaskProvider/search_suggest_query/" + Uri.encode(name)), null, null, null, null);
        while (c.moveToNext()) {
            // Matches the row's visible label exactly, for example "Quick task of 30m", which is
            // the text the tests pass as quick.
            if (quick.equals(c.getString(c.getColumnIndex("suggest_text_1")))) {
                // Builds the intent the search UI would deliver: the row's intent data, with
                // USER_QUERY carrying the typed name, handed straight to the running Main.
                Intent intent = new Intent(Intent.ACTION_SEARCH, Uri.parse(c.getString(c.getColumnIndex("suggest_intent_data"))));
                intent.putExtra(SearchManager.USER_QUERY, name);
                main.onNewIntent(intent);
                AppHost.settle();
                c.close();
                return;
            }
        }
        // If no row carries that label, the test fails with the label it looked for as the
        // message.
        throw new AssertionError(quick);
    }

    /** The system's broadcast to one provider, with the widget ids it concerns. */
    static void system(Class<?> provider, String action, int id) throws Exception {
        // The explicit component means only this provider receives the broadcast. Both the id
        // array and the single id are set because the platform's AppWidgetProvider reads the array
        // for an update and the single id for a deletion.
        app().sendBroadcast(new Intent(action).setComponent(new ComponentName(app(), provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        AppHost.settle();
    }

    /**
     * The launcher binds a new widget id to the provider, the system enables the provider on its
     * first instance and asks for an update, then the launcher starts the widget's config activity.
     */
    static <T extends Activity> T place(int id, Class<?> provider, Class<T> conf) throws Exception {
        // This is asked before the bind below. ENABLED goes out only when the provider had no
        // widget yet, as the system sends it for a provider's first instance.
        boolean first = !WidgetUpdater.hasWidgetInstances(app(), provider);
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id, new ComponentName(app(), provider));
        if (first) system(provider, AppWidgetManager.ACTION_APPWIDGET_ENABLED, id);
        system(provider, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(app(), conf)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup() runs the activity through create, start and resume. The activity is returned so
        // that tests can read its result code, its finishing state and its dialogs.
        T activity = Robolectric.buildActivity(conf, intent).setup().get();
        AppHost.settle();
        return activity;
    }

    static View widget(int id) {
        // This is the view the shadow manager built from the last RemoteViews given for this id,
        // so it reflects the provider's most recent update.
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    static String text(int id, int viewId) {
        // The view must be a TextView, or the cast throws.
        return ((TextView) widget(id).findViewById(viewId)).getText().toString();
    }

    /** A tap on a widget's view: the host sends its PendingIntent. */
    static void tap(int id, int viewId) throws Exception {
        widget(id).findViewById(viewId).performClick();
        AppHost.settle();
    }

    /**
     * The system fires an alarm. At the manifest's targetSdk (26 and above) it hands an implicit
     * broadcast (no component, no package) to no manifest receiver.
     */
    static void fire(PendingIntent operation) throws Exception {
        // This is the intent the PendingIntent was created from. Its component or package is what
        // lets it reach a manifest receiver.
        Intent intent = shadowOf(operation).getSavedIntent();
        assertTrue("implicit broadcast " + intent, intent.getComponent() != null || intent.getPackage() != null);
        operation.send();
        AppHost.settle();
    }

    static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // Returns the first scheduled alarm whose intent has the action, or null when none does.
        // The null result lets a test prove that an alarm was cancelled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    static void press(FlexibleDialog fd, String button) throws Exception {
        // Searches the dialog's whole window for the button label. The search ignores case, so a
        // button shown in capitals still matches.
        View found = withText(fd.getDialog().getWindow().getDecorView(), button);
        assertNotNull(button, found);
        found.performClick();
        AppHost.settle();
    }

    static View withText(View view, String text) {
        // The search is depth-first, and the first match in child order wins.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static String dialogText(FragmentActivity activity) {
        // Reads the dialog fragment that the activity shows under the tag "dialog".
        return ModulesTest.dialogText(activity, "dialog");
    }

    @Test
    public void taskWidgetShowsTodaysNextTasksItsTapOpensMainAtTheTaskItsButtonMarksItDone() throws Exception {
        Main main = (Main) ProgramStart.launch();
        addTask(main, "Read a book", "Quick task of 30m");
        addTask(main, "Exercise", "Quick task of 1h");

        // Three providers share one config activity. The result code and the finishing state are
        // checked only for the first of them, but the rows are checked on every one.
        WidgetTaskConf conf = place(11, WidgetTaskDarkProvider.class, WidgetTaskConf.class);
        place(12, WidgetTaskLightProvider.class, WidgetTaskConf.class);
        place(13, WidgetTaskHuehueProvider.class, WidgetTaskConf.class);
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        assertTrue(conf.isFinishing());
        for (int id = 11; id <= 13; id++) {
            assertEquals("Read a book", text(id, R.id.task1));
            assertEquals("Exercise", text(id, R.id.task2));
            assertEquals(main.getString(R.string.widget_current_label), text(id, R.id.now));
            // The 01:30 end time equals the two task lengths added up: 30m + 1h.
            assertTrue(text(id, R.id.tasks_left).startsWith("The plan ends at 01:30"));
        }

        // Robolectric only records the started activity, so the test passes that intent to the
        // Main that is already running.
        tap(11, R.id.task1);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), opened.getComponent().getClassName());
        main.onNewIntent(opened);
        AppHost.settle();
        // Index 0 is the tapped row, task1.
        assertEquals(0, Main.markedTaskIdx);

        tap(11, R.id.task1_btn);
        List<ChecklistTask> day = GoalistDatabase.getInstance(app()).getDayTasksForList(Ops.getTodayId(app()), "test");
        // Only the first task is finished, so the button acts on the row it belongs to and not on
        // every task.
        assertTrue(day.get(0).isFinished());
        assertFalse(day.get(1).isFinished());
        // Widget 11 now moves Exercise up into the first row.
        assertEquals("Exercise", text(11, R.id.task1));
        // Widget 13 belongs to another provider but is redrawn as well: with one unfinished task
        // left, its second row shows the placeholder.
        assertEquals("--", text(13, R.id.task2));
    }

    @Test
    public void theMinuteAlarmRedrawsTheTaskWidgetUntilItsLastInstanceGoes() throws Exception {
        Main main = (Main) ProgramStart.launch();
        addTask(main, "Read a book", "Quick task of 30m");
        place(21, WidgetTaskLightProvider.class, WidgetTaskConf.class);
        // The action is the provider's class name followed by ".UPDATE".
        String action = "com.valtalio.goalist.widgets.WidgetTaskLightProvider.UPDATE";
        ShadowAlarmManager.ScheduledAlarm minute = alarm(action);
        // The alarm repeats every 60000 ms, which is one minute.
        assertEquals(60000L, minute.getIntervalMs());

        // The launcher shows the widget's first layout again, as after its own restart.
        shadowOf(AppWidgetManager.getInstance(app())).setAlwaysRecreateViewsDuringUpdate(true);
        // With view recreation on, the shadow inflates this bare layout afresh instead of applying
        // it to the existing views, so the task rows read empty until the provider draws again.
        AppWidgetManager.getInstance(app()).updateAppWidget(21, new RemoteViews(app().getPackageName(), R.layout.widget_task_light));
        assertEquals("", text(21, R.id.task1));
        fire(minute.operation);
        assertEquals("Read a book", text(21, R.id.task1));

        // DISABLED marks the provider's last instance as gone, and the minute alarm must be
        // cancelled with it.
        system(WidgetTaskLightProvider.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED, 21);
        assertNull(alarm(action));
    }

    @Test
    public void withItsModuleOffTheTaskWidgetSaysSoAndItsConfigLeadsToModules() throws Exception {
        Main main = (Main) ProgramStart.launch();
        addTask(main, "Read a book", "Quick task of 30m");
        Modules modules = ModulesTest.openModules(main);
        // Flips the task widget module's switch, turning the module off.
        ModulesTest.click(ModulesTest.row(modules, R.integer.mod_task_widget_id).findViewById(R.id.on_off));

        WidgetTaskConf conf = place(31, WidgetTaskDarkProvider.class, WidgetTaskConf.class);
        String off = main.getString(R.string.mod_disabled, main.getString(R.string.module_task_widget_name));
        assertEquals(off, text(31, R.id.tasks_left));
        // The row is hidden with INVISIBLE, not GONE, so the layout keeps its space.
        assertEquals(View.INVISIBLE, widget(31).findViewById(R.id.task1).getVisibility());
        assertTrue(dialogText(conf).contains(off));
        // While only the module-off dialog stands, the result is still CANCELED, so the launcher
        // would not keep the widget.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(conf).getResultCode());

        // The button label is go_to formatted with the Modules screen's navigation name.
        press(ModulesTest.dialog(conf, "dialog"), main.getString(R.string.go_to, main.getString(R.string.nav_modules)));
        Intent next = shadowOf(conf).getNextStartedActivity();
        assertEquals(Modules.class.getName(), next.getComponent().getClassName());
        assertTrue(conf.isFinishing());
    }

    /** A numeric log, as the log screen stores it. */
    static int numericLog(String name) {
        // Type "1" makes the log numeric, which is the kind of log the counter widget offers.
        TaskObject log = new TaskObject();
        log.setTitle(name);
        log.updateField("type", "1");
        // addManualTracker returns strings, and element 1 is parsed as the new log's id. That id
        // keys the widget's column and the pending count.
        return Integer.parseInt(GoalistDatabase.getInstance(app()).addManualTracker(log)[1]);
    }

    @Test
    public void logCounterWidgetShowsTheChosenLogCountsWithPlusAndMinusAndOpensTheLog() throws Exception {
        ProgramStart.launch();
        int water = numericLog("Glasses of water");
        WidgetLogNumDarkConf conf = place(41, WidgetLogNumDarkProvider.class, WidgetLogNumDarkConf.class);
        FlexibleDialog chooser = ModulesTest.dialog(conf, "dialog");
        assertTrue(dialogText(conf).contains("Glasses of water"));
        // OK accepts the chooser's choice, and the only log here is the water log.
        press(chooser, conf.getString(android.R.string.ok));
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        // The widget's stored record keeps the chosen log's id in its columns.
        assertEquals(water, GoalistDatabase.getInstance(app()).findWidgetById(41).getColumns());
        assertEquals("Glasses of water", text(41, R.id.name));
        assertEquals("0", text(41, R.id.value));

        // The taps are counted at once; the app's service writes the count when they settle.
        tap(41, R.id.plus);
        tap(41, R.id.plus);
        tap(41, R.id.minus);
        // Two plus taps and one minus tap give 2 − 1 = 1, held as pending for the log's id.
        assertEquals(1, Ops.getPendingCount(water));
        // The widget already shows the pending count before the service writes it.
        assertEquals("1", text(41, R.id.value));

        tap(41, R.id.value);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ManualTrackingCard.class.getName(), opened.getComponent().getClassName());
        // The log's id travels to the log screen as a string in DATA_STR.
        assertEquals("" + water, opened.getStringExtra("DATA_STR"));

        // DELETED removes the widget's stored record, so looking it up by id gives null.
        system(WidgetLogNumDarkProvider.class, AppWidgetManager.ACTION_APPWIDGET_DELETED, 41);
        assertNull(GoalistDatabase.getInstance(app()).findWidgetById(41));
    }

    @Test
    public void anUpdateSkipsTheWidgetOfADeletedLogAndStillDrawsTheNextOne() throws Exception {
        ManualTrackingCard logs = LogsTest.openLogs();
        LogsTest.newLog(logs, "Tea", "Number");
        press(ModulesTest.dialog(place(91, WidgetLogNumLightProvider.class, WidgetLogNumLightConf.class), "dialog"), logs.getString(android.R.string.ok));
        // Deleting Tea through its menu and confirming in the deleteTracker dialog leaves widget
        // 91 pointing at a log that no longer exists.
        LogsTest.logMenu(logs, "Tea", logs.getString(R.string.delete));
        LogsTest.ok(LogsTest.dialog(logs, "deleteTracker"));
        LogsTest.newLog(logs, "Water", "Number");
        press(ModulesTest.dialog(place(92, WidgetLogNumLightProvider.class, WidgetLogNumLightConf.class), "dialog"), logs.getString(android.R.string.ok));
        assertEquals("Water", text(92, R.id.name));

        // The launcher shows the widget's first layout again, then asks the provider to update all its widgets.
        shadowOf(AppWidgetManager.getInstance(app())).setAlwaysRecreateViewsDuringUpdate(true);
        AppWidgetManager.getInstance(app()).updateAppWidget(92, new RemoteViews(app().getPackageName(), R.layout.widget_log_num_light));
        assertEquals("", text(92, R.id.name));
        // The update is sent with id 92, as a launcher asks after recreating views.
        system(WidgetLogNumLightProvider.class, AppWidgetManager.ACTION_APPWIDGET_UPDATE, 92);
        // Water is drawn again even though widget 91 still names the deleted Tea log.
        assertEquals("Water", text(92, R.id.name));
    }

    @Test
    public void progressBarWidgetShowsTheProgressOfTheChosenTagsTasksAndItsTapReopensItsConfig() throws Exception {
        Main main = (Main) ProgramStart.launch();
        addTask(main, "Read a book", "Quick task of 30m");
        GoalistDatabase db = GoalistDatabase.getInstance(app());
        // A tag named Reading. Its item id, read below, is what links it to the task.
        ReminderItem reading = new ReminderItem();
        reading.setName("Reading");
        db.addTag(reading);
        // The only task of the day in the "test" list, which is the book added above.
        ChecklistTask book = db.getDayTasksForList(Ops.getTodayId(app()), "test").get(0);
        MapTagElement tagged = new MapTagElement();
        tagged.setTagId(reading.getItemId());
        tagged.setTaskId(book.getTaskId());
        tagged.setTaskType(book.getTaskType());
        // -1 is passed for the value, goal and project links, so only the tag-to-task link carries
        // meaning.
        tagged.setValueId(-1);
        tagged.setGoalId(-1);
        tagged.setProjectId(-1);
        db.addMapTagElement(tagged, false);
        place(51, WidgetTaskDarkProvider.class, WidgetTaskConf.class);
        // Finishing the tagged task through the task widget's button gives the tag finished work
        // to measure.
        tap(51, R.id.task1_btn);

        WidgetProgressBarLightConf conf = place(52, WidgetProgressBarLightProvider.class, WidgetProgressBarLightConf.class);
        FlexibleDialog config = ModulesTest.dialog(conf, "dialog");
        ((EditText) config.getElementView("threshold")).setText("60");
        ((EditText) config.getElementView("period")).setText("7");
        press(config, conf.getString(android.R.string.ok));
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        assertEquals("Reading", text(52, R.id.name));
        // The figures agree with the 60 typed as threshold: 30m done, 30 − 60 gives −30m, and
        // 30/60 gives 50%, which the bar below also shows.
        assertEquals("30m | -30m | 50%", text(52, R.id.status));
        assertEquals(50, ((ProgressBar) widget(52).findViewById(R.id.progress_ge)).getProgress());

        tap(52, R.id.progress_ge);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetProgressBarLightConf.class.getName(), opened.getComponent().getClassName());
        // Opening the config again with the tapped intent checks that the saved threshold is
        // loaded back into the dialog.
        FragmentActivity again = Robolectric.buildActivity(WidgetProgressBarLightConf.class, opened).setup().get();
        AppHost.settle();
        assertEquals("60", ((EditText) ModulesTest.dialog(again, "dialog").getElementView("threshold")).getText().toString());
    }

    @Test
    public void configsWithoutALogOrTagLeadToTheLogsAndTagsAndWithTheirModuleOffToModules() throws Exception {
        Main main = (Main) ProgramStart.launch();
        WidgetLogNumLightConf logConf = place(61, WidgetLogNumLightProvider.class, WidgetLogNumLightConf.class);
        // With no numeric log, the config's dialog explains this and offers the way to the logs
        // screen.
        assertTrue(dialogText(logConf).contains(main.getString(R.string.widget_no_log_num)));
        press(ModulesTest.dialog(logConf, "dialog"), main.getString(R.string.go_to, main.getString(R.string.nav_mtc)));
        assertEquals(ManualTrackingCard.class.getName(), shadowOf(logConf).getNextStartedActivity().getComponent().getClassName());

        WidgetProgressBarDarkConf barConf = place(62, WidgetProgressBarDarkProvider.class, WidgetProgressBarDarkConf.class);
        // With no tag, the dialog offers the way to the tag list instead.
        assertTrue(dialogText(barConf).contains(main.getString(R.string.widget_no_tag)));
        press(ModulesTest.dialog(barConf, "dialog"), main.getString(R.string.go_to, main.getString(R.string.nav_tags)));
        assertEquals(TagList.class.getName(), shadowOf(barConf).getNextStartedActivity().getComponent().getClassName());

        // A log exists from here on, so the dialog below cannot be reporting the missing-log case.
        numericLog("Glasses of water");
        Modules modules = ModulesTest.openModules(main);
        ModulesTest.click(ModulesTest.row(modules, R.integer.mod_log_widget_id).findViewById(R.id.on_off));
        WidgetLogNumHuehueConf offConf = place(63, WidgetLogNumHuehueProvider.class, WidgetLogNumHuehueConf.class);
        String off = main.getString(R.string.mod_disabled, main.getString(R.string.module_log_widget_name));
        assertTrue(dialogText(offConf).contains(off));
        press(ModulesTest.dialog(offConf, "dialog"), main.getString(R.string.go_to, main.getString(R.string.nav_modules)));
        assertEquals(Modules.class.getName(), shadowOf(offConf).getNextStartedActivity().getComponent().getClassName());
        // The activity leaves with CANCELED when it leads to Modules.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(offConf).getResultCode());
    }

    @Test
    public void placedWidgetsShowTheirModuleOffAndComeBackWhenItIsOn() throws Exception {
        Main main = (Main) ProgramStart.launch();
        addTask(main, "Read a book", "Quick task of 30m");
        numericLog("Glasses of water");
        place(81, WidgetTaskHuehueProvider.class, WidgetTaskConf.class);
        press(ModulesTest.dialog(place(82, WidgetLogNumHuehueProvider.class, WidgetLogNumHuehueConf.class), "dialog"), main.getString(android.R.string.ok));
        Modules modules = ModulesTest.openModules(main);

        // Each click flips a module's switch. The first pair turns both widget modules off, and
        // the placed widgets are redrawn at once.
        ModulesTest.click(ModulesTest.row(modules, R.integer.mod_task_widget_id).findViewById(R.id.on_off));
        ModulesTest.click(ModulesTest.row(modules, R.integer.mod_log_widget_id).findViewById(R.id.on_off));
        assertEquals(main.getString(R.string.mod_disabled, main.getString(R.string.module_task_widget_name)), text(81, R.id.tasks_left));
        assertEquals(main.getString(R.string.mod_disabled, main.getString(R.string.module_log_widget_name)), text(82, R.id.name));
        // With its module off, the counter shows "?" and hides its plus button.
        assertEquals("?", text(82, R.id.value));
        assertEquals(View.INVISIBLE, widget(82).findViewById(R.id.plus).getVisibility());

        // The second pair of clicks turns both modules back on, and each widget returns to its
        // normal content.
        ModulesTest.click(ModulesTest.row(modules, R.integer.mod_task_widget_id).findViewById(R.id.on_off));
        ModulesTest.click(ModulesTest.row(modules, R.integer.mod_log_widget_id).findViewById(R.id.on_off));
        assertEquals("Read a book", text(81, R.id.task1));
        assertEquals(View.VISIBLE, widget(81).findViewById(R.id.task1).getVisibility());
        assertEquals("Glasses of water", text(82, R.id.name));
        assertEquals(View.VISIBLE, widget(82).findViewById(R.id.plus).getVisibility());
    }
}
