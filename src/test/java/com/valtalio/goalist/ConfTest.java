/*
 * Opens the Conf screen from the places that start it: settings entries, module rows and the menus
 * of two other screens. Each test changes the dialog Conf shows and checks the stored preferences.
 * Every test finds its dialog by tag with dialog, which fails unless that dialog is showing, and
 * then works it through tap, type and ok. tap finds labels by walking the dialog's view tree, so a
 * label that appears more than once is picked by its position. Several tests go on to use the
 * stored value through a quick task, a broadcast to AlarmReceiver or a home-screen widget.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.cards.Settings;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.notifs.AlarmReceiver;
import com.valtalio.goalist.widgets.WidgetTaskConf;
import com.valtalio.goalist.widgets.WidgetTaskDarkProvider;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings dialogs that Conf shows for each action the settings screen, the modules and the cards start it with. */
public class ConfTest extends AppTest {

    /** Taps a settings entry and opens the Conf screen it starts. */
    static FragmentActivity fromSettings(Activity main, String key) throws Exception {
        // SettingsTest.open takes the Settings screen from main; the tapped key starts Conf, which
        // openStarted then takes.
        Settings settings = SettingsTest.open(main);
        SettingsTest.tap(settings, key);
        return AppHost.openStarted(settings);
    }

    /** Taps a module's settings button and opens the Conf screen it starts. */
    static FragmentActivity fromModules(Activity main, int modIdRes) throws Exception {
        Modules modules = ModulesTest.openModules(main);
        // The module's row is found by its id resource, and its settings button is clicked.
        ModulesTest.click(ModulesTest.row(modules, modIdRes).findViewById(R.id.settings));
        return AppHost.openStarted(modules);
    }

    static FlexibleDialog dialog(FragmentActivity conf, String tag) {
        FlexibleDialog fd = ModulesTest.dialog(conf, tag);
        // The tag is the assertion message, so a failure names the dialog that was not up; a
        // missing fragment, a missing dialog and a hidden dialog all fail.
        assertTrue(tag, fd != null && fd.getDialog() != null && fd.getDialog().isShowing());
        return fd;
    }

    static List<TextView> labelled(View view, String text, List<TextView> out) {
        // The walk is depth-first in child order, so matches come out in the order the views sit
        // in the layout; CheckBox and Button extend TextView, so both are found.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) labelled(((ViewGroup) view).getChildAt(i), text, out);
        return out;
    }

    /** Taps the nth (from 0) checkbox or button of the dialog that shows the text. */
    static void tap(FlexibleDialog fd, String text, int nth) throws Exception {
        // The search starts from the window's decor view, so a label anywhere in the dialog window
        // counts, buttons included.
        List<TextView> found = labelled(fd.getDialog().getWindow().getDecorView(), text, new ArrayList<TextView>());
        // Example: tap(fd, text, 1) needs at least two matches and clicks the second one; with
        // fewer matches the assertion fails and names the text.
        assertTrue(text, found.size() > nth);
        found.get(nth).performClick();
        AppHost.settle();
    }

    /**
     * The element registered under tag must be an EditText, or the cast throws.
     */
    static void type(FlexibleDialog fd, String tag, String value) {
        ((EditText) fd.getElementView(tag)).setText(value);
    }

    static void ok(FragmentActivity conf, FlexibleDialog fd) throws Exception {
        // OK is found by the platform's own ok label text.
        WidgetsTest.press(fd, conf.getString(android.R.string.ok));
    }

    static boolean flag(Activity context, String key) {
        return Conf.getBoolean(context, key);
    }

    @Test
    public void dayPlanNotesChoicesAreKept() throws Exception {
        Activity main = ProgramStart.launch();
        FragmentActivity conf = fromSettings(main, "dayListNotes");
        FlexibleDialog fd = dialog(conf, main.getString(R.string.sett_notes_title));
        // The flag starts as true. One tap turns it off, notesTaskMarkDone is left alone and stays
        // true, and OK closes Conf.
        assertTrue(flag(main, "notesTaskUnderName"));
        tap(fd, main.getString(R.string.show_note_utn), 0);
        ok(conf, fd);
        assertFalse(flag(main, "notesTaskUnderName"));
        assertTrue(flag(main, "notesTaskMarkDone"));
        assertTrue(conf.isFinishing());
    }

    @Test
    public void aCancelledDialogKeepsItsSettingsAndCloses() throws Exception {
        Activity main = ProgramStart.launch();
        FragmentActivity conf = fromSettings(main, "dayListNotes");
        FlexibleDialog fd = dialog(conf, main.getString(R.string.sett_notes_title));
        // The same tap as above, but Cancel throws it away, so the flag keeps its starting value
        // of true.
        tap(fd, main.getString(R.string.show_note_utn), 0);
        WidgetsTest.press(fd, main.getString(android.R.string.cancel));
        assertTrue(flag(main, "notesTaskUnderName"));
        assertTrue(conf.isFinishing());
    }

    @Test
    public void taskMenuItemsAreKeptForEachMenu() throws Exception {
        Activity main = ProgramStart.launch();
        FragmentActivity conf = fromSettings(main, "dayListCtx");
        FlexibleDialog fd = dialog(conf, main.getString(R.string.sett_main_ctx_title));
        // ctx_split is tapped at index 1, its second appearance in the layout, while edit and
        // search use their first.
        tap(fd, main.getString(R.string.edit), 0);
        tap(fd, main.getString(R.string.ctx_split), 1);
        tap(fd, main.getString(R.string.search), 0);
        ok(conf, fd);
        assertFalse(flag(main, "mCtxEdit1"));
        assertTrue(flag(main, "mCtxNotes1"));
        assertFalse(flag(main, "mCtxSplit1"));
        assertFalse(flag(main, "mCtxSplit2"));
        assertFalse(flag(main, "mCtxNotif2"));
        // mCtxNotes1 and mCtxHistory2 were never tapped and stay true.
        assertTrue(flag(main, "mCtxHistory2"));
        assertFalse(flag(main, PrefKey.MCTX_SEARCH_WHEN_1_MARKED.name()));
        assertFalse(flag(main, PrefKey.MCTX_SEARCH_ADDS_BEFORE.name()));
    }

    @Test
    public void newTaskOptionsShapeTheNextQuickTask() throws Exception {
        Main main = (Main) ProgramStart.launch();
        FragmentActivity conf = fromSettings(main, "newTaskOpts");
        FlexibleDialog fd = dialog(conf, main.getString(R.string.sett_new_task_opts));
        // The duration is typed into the element registered under the PrefKey name, and it is read
        // back as an int under the same name.
        type(fd, PrefKey.NTO_DUR.name(), "45");
        tap(fd, main.getString(R.string.fix_fd), 0);
        tap(fd, main.getString(R.string.ctx_enable_remind), 0);
        ok(conf, fd);
        assertEquals(45, Conf.getInt2(main, PrefKey.NTO_DUR.name()));

        WidgetsTest.addTask(main, "Read a book", "Quick task of 30m");
        // The quick task goes into today's plan, and the first task of list test for today's id is
        // taken as that task.
        ChecklistTask added = GoalistDatabase.getInstance(main).getDayTasksForList(Ops.getTodayId(main), "test").get(0);
        // The dialog's two ticks show on the new task: it has a fixed duration and is not enabled
        // after ctx_enable_remind was tapped.
        assertTrue(added.isFixedDuration());
        assertFalse(added.isEnabled());
    }

    @Test
    public void taskHeightSettingsAreKeptAndResetToTheirDefaults() throws Exception {
        Activity main = ProgramStart.launch();
        FragmentActivity conf = fromSettings(main, "taskHeight");
        String tag = main.getString(R.string.sett_task_height);
        FlexibleDialog fd = dialog(conf, tag);
        // The current value is read first, so the test holds whatever the default is; the field's
        // tag is the dialog tag followed by numberInputbase.
        int base = Conf.getInt2(main, PrefKey.DAY_PLAN_ELEM_BASE_HEIGHT.name());
        type(fd, tag + "numberInputbase", "" + (base + 20));
        tap(fd, main.getString(R.string.sett_task_name_bold), 0);
        ok(conf, fd);
        assertEquals(base + 20, Conf.getInt2(main, PrefKey.DAY_PLAN_ELEM_BASE_HEIGHT.name()));
        assertTrue(flag(main, PrefKey.DAY_PLAN_NAME_BOLD.name()));

        FragmentActivity again = fromSettings(main, "taskHeight");
        // Reset to default takes effect at once with no OK: the height goes back to base, bold
        // turns off and the screen closes.
        tap(dialog(again, tag), main.getString(R.string.reset_to_default), 0);
        assertEquals(base, Conf.getInt2(main, PrefKey.DAY_PLAN_ELEM_BASE_HEIGHT.name()));
        assertFalse(flag(main, PrefKey.DAY_PLAN_NAME_BOLD.name()));
        assertTrue(again.isFinishing());
    }

    @Test
    public void theMinimumDurationSetsTheDurationStep() throws Exception {
        Activity main = ProgramStart.launch();
        FragmentActivity conf = fromSettings(main, "taskDur");
        FlexibleDialog fd = dialog(conf, main.getString(R.string.sett_task_min_dur));
        // The choice's label is 5 followed by the minute abbreviation, and its value comes back
        // through AppUtils.getTaskMinDuration.
        tap(fd, "5" + main.getString(R.string.minute_abbr), 0);
        ok(conf, fd);
        assertEquals(5, AppUtils.getTaskMinDuration(main));
    }

    @Test
    public void theSearchIndexIsRebuilt() throws Exception {
        Activity main = ProgramStart.launch();
        FragmentActivity conf = fromSettings(main, "settSearchRecreate");
        // This entry shows only an okDialog whose text names the rebuild, and pressing OK closes
        // Conf.
        assertTrue(ModulesTest.dialogText(conf, "okDialog").contains(main.getString(R.string.sett_search_recreate)));
        WidgetsTest.press(ModulesTest.dialog(conf, "okDialog"), main.getString(android.R.string.ok));
        assertTrue(conf.isFinishing());
    }

    @Test
    public void theDrawersTimesLengthenTheCurrentTaskFromItsNotification() throws Exception {
        Main main = (Main) ProgramStart.launch();
        WidgetsTest.addTask(main, "Read a book", "Quick task of 30m");
        FragmentActivity conf = fromSettings(main, "drawer");
        String tag = main.getString(R.string.drawer);
        FlexibleDialog fd = dialog(conf, tag);
        // Worked: the quick task has 30 minutes and the first drawer time is set to 10, so the
        // broadcast below lengthens the task to 40.
        type(fd, tag + "numberInput1", "10");
        tap(fd, main.getString(R.string.expand_md), 0);
        ok(conf, fd);
        assertTrue(flag(main, PrefKey.DRAWER_EXPAND_MD.name()));

        // The intent names AlarmReceiver as its component, so it is delivered to that receiver
        // alone.
        main.sendBroadcast(new Intent("DRAWER_EXPAND1").setComponent(new ComponentName(main, AlarmReceiver.class)));
        AppHost.settle();
        GoalistDatabase db = GoalistDatabase.getInstance(main);
        assertEquals(40, db.getDayTasksForList(Ops.getTodayId(main), "test").get(0).getDuration());
    }

    @Test
    public void theTaskWidgetsDoneButtonMovesTheEndToNowWhenItsModuleSaysSo() throws Exception {
        Main main = (Main) ProgramStart.launch();
        WidgetsTest.addTask(main, "Read a book", "Quick task of 30m");
        FragmentActivity conf = fromModules(main, R.integer.mod_task_widget_id);
        FlexibleDialog fd = dialog(conf, main.getString(R.string.module_task_widget_name));
        tap(fd, main.getString(R.string.expand_md), 0);
        ok(conf, fd);

        // The same number, 71, ties place and tap to one widget, placed with its dark provider and
        // its configuration screen.
        WidgetsTest.place(71, WidgetTaskDarkProvider.class, WidgetTaskConf.class);
        WidgetsTest.tap(71, R.id.task1_btn);
        GoalistDatabase db = GoalistDatabase.getInstance(main);
        ChecklistTask done = db.getDayTasksForList(Ops.getTodayId(main), "test").get(0);
        assertTrue(done.isFinished());
        // The end is taken as day start plus the duration in minutes times 60000; for example, a
        // duration of 600 puts it ten hours after day start.
        long end = Ops.getDayStart(main) + done.getDuration() * 60000L;
        assertTrue(Math.abs(end - System.currentTimeMillis()) <= AppUtils.getTaskDurationMillis(main));
    }

    @Test
    public void eachModulesSettingsAreKept() throws Exception {
        Activity main = ProgramStart.launch();
        // Each module is opened again from Modules in turn, and every section checks only the
        // values its own dialog changed.
        FragmentActivity conf = fromModules(main, R.integer.mod_aa_id);
        FlexibleDialog fd = dialog(conf, main.getString(R.string.module_aa_name));
        tap(fd, main.getString(R.string.fix_only_against_aa), 0);
        ok(conf, fd);
        assertTrue(flag(main, PrefKey.FIX_ONLY_AGAINST_AA.name()));

        conf = fromModules(main, R.integer.mod_checklist_id);
        fd = dialog(conf, main.getString(R.string.checklists));
        tap(fd, main.getString(R.string.show_on_md), 0);
        ok(conf, fd);
        assertFalse(flag(main, PrefKey.CL_SHOW_ON_MD.name()));
        assertTrue(flag(main, PrefKey.CL_SHOW_ON_START.name()));

        conf = fromModules(main, R.integer.mod_sn_id);
        fd = dialog(conf, main.getString(R.string.module_sn_name));
        tap(fd, main.getString(R.string.sn_show_remind), 0);
        ((Spinner) fd.getElementView("TYPE")).setSelection(2);
        ok(conf, fd);
        // The spinner position is not stored as it is: NoteMgr.typeCodeFromIndex turns index 2
        // into the stored type code.
        assertEquals(NoteMgr.typeCodeFromIndex(main, 2), Conf.getInt2(main, PrefKey.SN_DEFAULT_TYPE.name()));

        conf = fromModules(main, R.integer.mod_auto_backup_id);
        fd = dialog(conf, main.getString(R.string.module_auto_backup_name));
        tap(fd, main.getString(R.string.ab_rotate), 0);
        type(fd, PrefKey.AB_ROTATE_KEEP.name(), "5");
        ok(conf, fd);
        assertTrue(flag(main, PrefKey.AB_ROTATE.name()));
        assertEquals(5, Conf.getInt2(main, PrefKey.AB_ROTATE_KEEP.name()));

        conf = fromModules(main, R.integer.mod_monitoring_id);
        fd = dialog(conf, main.getString(R.string.module_monitoring_name));
        tap(fd, main.getString(R.string.alert_no_mon), 0);
        // The monitoring number field is tagged with the module's name plus numberInput, and its
        // value is stored under graphDays.
        type(fd, main.getString(R.string.module_monitoring_name) + "numberInput", "14");
        ok(conf, fd);
        assertTrue(flag(main, PrefKey.DASH_DP_ALERT_NO_MON.name()));
        assertEquals(14, Conf.getInt2(main, "graphDays"));

        conf = fromModules(main, R.integer.mod_tts_id);
        fd = dialog(conf, main.getString(R.string.mod_tts_name));
        ((Spinner) fd.getElementView("maxWords")).setSelection(3);
        type(fd, "name", "Anna");
        ok(conf, fd);
        // Here position 3 is stored unchanged, unlike the note type above.
        assertEquals(3, Conf.getInt2(main, PrefKey.TTS_NAMES_MAX_WORDS.name()));
        assertEquals("Anna", Conf.getString2(main, PrefKey.TTS_CODE_NAME.name()));
    }

    @Test
    public void theMultiSelectMenuAndDayNamesAreKept() throws Exception {
        Activity main = ProgramStart.launch();
        FragmentActivity conf = fromModules(main, R.integer.mod_mm_id);
        FlexibleDialog fd = dialog(conf, main.getString(R.string.module_mm_name));
        // ctx_replace appears several times in this dialog, and index 3 picks its fourth
        // appearance.
        tap(fd, main.getString(R.string.ctx_replace), 3);
        tap(fd, main.getString(R.string.move_up), 0);
        ok(conf, fd);
        assertFalse(flag(main, PrefKey.MM_AB_REPLACE.name()));
        assertTrue(flag(main, PrefKey.MM_AB_SPLIT.name()));
        assertFalse(flag(main, "modMmUpToolbarMulti"));
        assertTrue(flag(main, "modMmDownToolbarMulti"));

        conf = fromModules(main, R.integer.mod_day_themes_id);
        fd = dialog(conf, main.getString(R.string.mod_day_themes_name));
        // Calendar.DAY_OF_WEEK runs from 1 to 7 starting at Sunday. The same number ends both the
        // input's tag and the DAY_NAME key, so only today's name is set.
        int today = Ops.getDayCalendar(main).get(java.util.Calendar.DAY_OF_WEEK);
        type(fd, "name" + today, "Focus day");
        ok(conf, fd);
        assertEquals("Focus day", Conf.getString2(main, PrefKey.DAY_NAME.name() + today));
    }

    @Test
    public void theDashboardSettingsAreKept() throws Exception {
        Activity main = ProgramStart.launch();
        // The dashboard's own menu opens Conf, whose dialog tag is the literal DASH_CONF rather
        // than a string resource.
        Activity dashboard = ModulesTest.drawer(main, 1005);
        ModulesTest.menu(dashboard, R.string.nav_settings);
        FragmentActivity conf = AppHost.openStarted(dashboard);
        FlexibleDialog fd = dialog(conf, "DASH_CONF");
        tap(fd, main.getString(R.string.pie_show_mon), 0);
        ((Spinner) fd.getElementView("SORT")).setSelection(3);
        ok(conf, fd);
        assertTrue(flag(main, PrefKey.DASH_PIE_SHOW_MON_ONLY.name()));
        // Sort position 3 is stored as 100, so this spinner maps positions to codes instead of
        // storing the index.
        assertEquals(100, Conf.getInt2(main, PrefKey.DASH_SORT.name()));
    }

    @Test
    public void theLogScreenSettingsAreKept() throws Exception {
        Activity main = ProgramStart.launch();
        Activity logs = ModulesTest.drawer(main, 1003);
        ModulesTest.menu(logs, R.string.nav_settings);
        FragmentActivity conf = AppHost.openStarted(logs);
        FlexibleDialog fd = dialog(conf, "LD_CONFIGURE");
        // After the two taps, archived goals are shown and failed ones hidden, while the
        // not-archived and passed flags stay true.
        tap(fd, main.getString(R.string.archived), 0);
        tap(fd, main.getString(R.string.state_failed), 0);
        ok(conf, fd);
        assertTrue(flag(main, PrefKey.LD_SHOW_ARCHIVED.name()));
        assertTrue(flag(main, PrefKey.LD_SHOW_NOT_ARCHIVED.name()));
        assertFalse(flag(main, PrefKey.LD_SHOW_FAILED.name()));
        assertTrue(flag(main, PrefKey.LD_SHOW_PASSED.name()));
    }
}
