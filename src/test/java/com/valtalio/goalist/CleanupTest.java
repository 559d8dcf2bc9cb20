/*
 * Reaches the clean-up screen through Settings and checks what its dialogs remove from the
 * database and from the stored preferences. openCleanup taps the preference, takes the screen it
 * starts and marks main and settings as covered, so the later steps run with only the clean-up
 * screen in front. Three of the four tests first plan a task through StatsTest.planned. Each then
 * counts table rows to see what a removal or reset left behind.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import androidx.fragment.app.FragmentActivity;

import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Backup;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings' clean-up: removing unused tasks and resetting data, with a backup first where chosen. */
public class CleanupTest extends AppTest {

    /** Main, the drawer's Settings, then its clean-up entry, and the screen that it opens. */
    static FragmentActivity openCleanup(Activity main) throws Exception {
        PreferenceActivity settings = GoalSteps.drawer(main, 1011);
        Preference cleanup = settings.findPreference("cleanup");
        // The click listener is called directly with the preference itself, the same argument a
        // real click passes, and settle runs before the started screen is taken.
        cleanup.getOnPreferenceClickListener().onPreferenceClick(cleanup);
        AppHost.settle();
        FragmentActivity conf = AppHost.openStarted(settings);
        // Both screens underneath get the lifecycle calls that a covering screen causes, main and
        // settings alike.
        covered(main, settings);
        return conf;
    }

    /** The screens below the one in front are paused and stopped, as the system does. */
    static void covered(Activity... screens) throws Exception {
        android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        for (Activity screen : screens) {
            // Pause comes before stop, which is the order Android's activity lifecycle uses.
            system.callActivityOnPause(screen);
            system.callActivityOnStop(screen);
        }
        AppHost.settle();
    }

    /** Ticks the given items of the reset dialog and presses Remove. */
    static void reset(FragmentActivity conf, int... items) throws Exception {
        // The reset dialog is reached from the cleanup dialog, and items are ticked by their label
        // text; with no items, Remove is pressed with nothing ticked.
        StatsTest.tap(StatsTest.dialogView(conf, "cleanup"), conf.getString(R.string.sett_reset));
        for (int item : items) {
            StatsTest.tap(StatsTest.dialogView(conf, "resetDB"), conf.getString(item));
        }
        StatsTest.tap(StatsTest.dialogView(conf, "resetDB"), conf.getString(R.string.remove));
    }

    static int rows(Activity a, String table) {
        return GoalistDatabase.getInstance(a).countRows(table);
    }

    @Test
    public void backUpFirstThenResetTheDayPlans() throws Exception {
        Activity main = ProgramStart.launch();
        String day = StatsTest.day(main, -1);
        StatsTest.planned(main, day, StatsTest.BREAKFAST, 30, true);
        FragmentActivity conf = openCleanup(main);

        StatsTest.tap(StatsTest.dialogView(conf, "cleanup"), main.getString(R.string.sett_cleanup_make_backup));
        // Peeking does not take the intent off Robolectric's queue of started activities, so
        // openStarted below can still open the backup screen.
        Intent started = shadowOf(conf).peekNextStartedActivity();
        // The backup screen gets its caller through the CALLER extra, which holds the clean-up
        // title.
        assertEquals(main.getString(R.string.sett_cleanup_title), started.getStringExtra(ActionType.CALLER.name()));
        // The permission is granted before Backup opens, since the save that follows writes a zip
        // file.
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Backup backup = AppHost.openStarted(conf);
        BackupTest.save(backup, "before-reset");
        assertEquals(Arrays.asList("before-reset.zip"), BackupTest.backups());

        reset(conf, R.string.sett_reset_schedules);
        // Both counts are non-negative, so a sum of 0 means the day's plans and the map_list_task
        // rows are both gone, while all 12 new_task rows stay.
        assertEquals(0, BackupTest.plannedOn(main, day) + rows(main, "map_list_task"));
        assertEquals(12, rows(main, "new_task"));
    }

    @Test
    public void cleaningUpACategoryRemovesOnlyItsUnusedTasks() throws Exception {
        Activity main = ProgramStart.launch();
        StatsTest.planned(main, StatsTest.day(main, -1), StatsTest.BREAKFAST, 30, true);
        FragmentActivity conf = openCleanup(main);
        // Before any clean-up, 11 of the 12 tasks count as cleanable; the one task in use is the
        // exception.
        assertTrue(AppHost.texts(StatsTest.dialogView(conf, "cleanup")).contains(main.getString(R.string.sett_cleanup_tasks_cleanable, 11, 12)));

        StatsTest.tap(StatsTest.dialogView(conf, "cleanup"), main.getString(R.string.sett_cleanup_tasks));
        // Only Vegetative is ticked; afterwards category 1 holds only Breakfast, the task that was
        // planned.
        StatsTest.tap(StatsTest.dialogView(conf, "cleanupTasks"), "Vegetative");
        StatsTest.tap(StatsTest.dialogView(conf, "cleanupTasks"), main.getString(R.string.remove));

        GoalistDatabase db = GoalistDatabase.getInstance(main);
        assertEquals(1, db.getTasks("category_id = 1", null, null).size());
        assertEquals("Breakfast", db.getTasks("category_id = 1", null, null).get(0).getTitle());
        // The counts drop from 11 of 12 to 8 of 9, so three tasks went, all of them counted as
        // cleanable.
        assertTrue(AppHost.texts(StatsTest.dialogView(conf, "cleanup")).contains(main.getString(R.string.sett_cleanup_tasks_cleanable, 8, 9)));
    }

    @Test
    public void removingWithNoCategoryTickedLeavesNoWaitDialogShowing() throws Exception {
        Activity main = ProgramStart.launch();
        FragmentActivity conf = openCleanup(main);

        StatsTest.tap(StatsTest.dialogView(conf, "cleanup"), main.getString(R.string.sett_cleanup_tasks));
        StatsTest.tap(StatsTest.dialogView(conf, "cleanupTasks"), main.getString(R.string.remove));

        // With nothing ticked, Remove must not leave the wait dialog up, and all 12 tasks remain.
        assertFalse(FlexibleDialog.isDialogActive(ModulesTest.dialog(conf, "wait")));
        assertEquals(12, rows(main, "new_task"));
    }

    @Test
    public void resettingAllButTheSettingsKeepsThemUntilTheyAreReset() throws Exception {
        Activity main = ProgramStart.launch();
        // False is set before the reset, so that a later return to true shows that the settings
        // reset took effect.
        Conf.putBoolean(main, PrefKey.STATS_INC_ND.name(), false);
        StatsTest.planned(main, StatsTest.day(main, -1), StatsTest.BREAKFAST, 30, true);
        FragmentActivity conf = openCleanup(main);

        reset(conf, R.string.sett_reset_all_but_sett);
        assertEquals(0, rows(main, "new_task") + rows(main, "day_list") + rows(main, "map_list_task"));
        // The data tables are empty, yet the preference still holds false.
        assertFalse(Conf.getBoolean(main, PrefKey.STATS_INC_ND.name()));

        reset(conf, R.string.sett_reset_settings);
        assertTrue(Conf.getBoolean(main, PrefKey.STATS_INC_ND.name()));
    }
}
