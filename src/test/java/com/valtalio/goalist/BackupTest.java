/*
 * Tests the Backup screen end to end under Robolectric. Each test launches the app through
 * ProgramStart, opens the Backup card from the drawer, presses its buttons and answers the
 * FlexibleDialog fragments it shows, found by tag. After every click it calls AppHost.settle, so
 * the app's background threads and what they post to the main looper finish before anything is
 * checked. Outcomes are read back from three places: the files in the backup folder, the texts the
 * dialogs show, and the tasks the database holds for a day.
 */
package com.valtalio.goalist;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.valtalio.goalist.cards.Backup;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backing up, restoring, Drive, export and import, and the automatic backup. */
public class BackupTest extends AppTest {

    /** Main, then the drawer's Backup item, with storage access granted as a user grants it. */
    static Backup openBackup(Activity main) throws Exception {
        // The permission is granted on the shadow application before the drawer opens the screen,
        // so the screen finds it already granted and no system prompt is involved.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return GoalSteps.drawer(main, 1008);
    }

    static FlexibleDialog dialog(FragmentActivity screen, String tag) {
        // A missing tag fails with a message naming it. A fragment of another type under that tag
        // fails on the cast instead.
        FlexibleDialog dialog = (FlexibleDialog) screen.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, dialog);
        return dialog;
    }

    static View view(FlexibleDialog dialog) {
        // The decor view is the root of the dialog's whole window, so both findViewById and
        // AppHost.texts reach its buttons and message.
        return dialog.getDialog().getWindow().getDecorView();
    }

    static void right(FlexibleDialog dialog) throws Exception {
        // Settling after the click lets whatever the dialog's button started, including work off
        // the main thread, finish before the caller checks anything.
        view(dialog).findViewById(FlexibleDialog.getRightButtonId()).performClick();
        AppHost.settle();
    }

    /** The backup folder's backups (.zip and .db), sorted by name. */
    static List<String> backups() {
        List<String> names = new ArrayList<>();
        // The external backup folder must exist here, because File.list gives null for a missing
        // folder. Other files in it, such as goalist-export.html or a .gex file, are filtered out
        // by extension.
        for (String name : GoalistDatabase.getExternalDir().list()) {
            if (name.endsWith(".zip") || name.endsWith(".db")) names.add(name);
        }
        // Sorting by natural order compares names character by character, so "goalist-c-auto.zip"
        // comes before "manual.zip"; the rotation test relies on this order.
        names.sort(null);
        return names;
    }

    /** Presses the save button and saves under the given name. */
    static void save(Backup backup, String name) throws Exception {
        backup.findViewById(R.id.save).performClick();
        AppHost.settle();
        // The click only adds the "save" dialog once the main looper has run, which is why settle
        // comes before the lookup.
        FlexibleDialog dialog = dialog(backup, "save");
        ((EditText) dialog.getElementView("save")).setText(name);
        right(dialog);
    }

    static int plannedOn(Activity a, String day) {
        GoalistDatabase db = GoalistDatabase.getInstance(a);
        // getOrAddDayList is called with true, and the list's sort number then keys the task
        // query. The count is the number of tasks planned on that day, which is 0 for a day with
        // none.
        return db.getDayTasksForList(db.getOrAddDayList(day, "default", true).getSortNumber(), "test").size();
    }

    @Test
    public void backUpToStorageAndRestore() throws Exception {
        Activity main = ProgramStart.launch();
        Backup backup = openBackup(main);
        save(backup, "before-breakfast");
        assertEquals(Arrays.asList("before-breakfast.zip"), backups());
        assertTrue(AppHost.texts(backup.getWindow().getDecorView()).contains(main.getString(R.string.file_saved)));

        String day = StatsTest.day(main, -1);
        // The task is planned after the backup was written, so the backup does not contain it; the
        // count going back from 1 to 0 proves that the restore replaced the data.
        StatsTest.planned(main, day, StatsTest.BREAKFAST, 30, true);
        assertEquals(1, plannedOn(main, day));

        backup.findViewById(R.id.restore).performClick();
        AppHost.settle();
        // The restore dialog lists backups by file name. Tapping one opens a second dialog,
        // "restoreConfirmed", which names the chosen file before anything is overwritten.
        StatsTest.tap(view(dialog(backup, "restore")), "before-breakfast.zip");
        FlexibleDialog confirm = dialog(backup, "restoreConfirmed");
        assertTrue(AppHost.texts(view(confirm)).toString().contains("before-breakfast.zip"));
        right(confirm);

        assertEquals(0, plannedOn(main, day));
        assertTrue(AppHost.texts(view(dialog(backup, "okDialog"))).contains(main.getString(R.string.done_restart_app)));
    }

    static String okText(FragmentActivity screen) {
        // The texts are joined through List.toString, so contains can match part of a line, and
        // the same string serves as the failure message when the assertion fails.
        return AppHost.texts(view(dialog(screen, "okDialog"))).toString();
    }

    @Test
    public void recordedSoundsGoIntoTheBackupWhenChosenAndComeBack() throws Exception {
        Activity main = ProgramStart.launch();
        Backup backup = openBackup(main);
        // Two bytes in the audio store folder are enough to stand for a recorded sound. The file
        // is deleted after saving (the assertTrue also proves it existed), so only the restore can
        // bring it back.
        File memo = new File(AppUtils.getAudioStoreDir(main), "memo.3gp");
        java.nio.file.Files.write(memo.toPath(), new byte[]{7, 7});
        backup.findViewById(R.id.save).performClick();
        AppHost.settle();
        FlexibleDialog dialog = dialog(backup, "save");
        ((EditText) dialog.getElementView("save")).setText("with-sounds");
        // Tapping this row ticks the option that puts the audio folder into the backup.
        StatsTest.tap(view(dialog), main.getString(R.string.backup_include_audio));
        right(dialog);
        assertTrue(memo.delete());

        backup.findViewById(R.id.restore).performClick();
        AppHost.settle();
        StatsTest.tap(view(dialog(backup, "restore")), "with-sounds.zip");
        right(dialog(backup, "restoreConfirmed"));
        assertTrue(memo.exists());
    }

    @Test
    public void savingChecksTheNameAndAsksBeforeOverwriting() throws Exception {
        Activity main = ProgramStart.launch();
        Backup backup = openBackup(main);
        backup.findViewById(R.id.restore).performClick();
        AppHost.settle();
        // With no backup in the folder, the restore button shows only an OK dialog whose text
        // names the backup folder path.
        assertTrue(okText(backup), okText(backup).contains(main.getString(R.string.no_file_found_in, AppUtils.getBackupDirPath(main))));

        // A name made only of a space counts as empty.
        save(backup, " ");
        assertTrue(okText(backup), okText(backup).contains(main.getString(R.string.name_cannot_be_empty)));
        // A name with a slash is rejected differently: the save dialog comes back with a hint and
        // the typed text kept, and no file is written.
        save(backup, "a/b");
        FlexibleDialog again = dialog(backup, "save");
        assertTrue(AppHost.texts(view(again)).contains(main.getString(R.string.filename_can_contain)));
        assertEquals("a/b", ((EditText) again.getElementView("save")).getText().toString());
        assertEquals(new ArrayList<String>(), backups());

        save(backup, "mine");
        File first = new File(GoalistDatabase.getExternalDir(), "mine.zip");
        // The first file is moved one hour (3 600 000 ms) into the past, so the later overwrite
        // shows as a newer time even where file times are coarse.
        first.setLastModified(first.lastModified() - 3600000L);
        long firstTime = first.lastModified();
        save(backup, "mine");
        FlexibleDialog confirm = dialog(backup, "saveConfirmed");
        assertTrue(AppHost.texts(view(confirm)).contains(main.getString(R.string.file_exists_overwrite)));
        // Until the overwrite is confirmed the file stays untouched; afterwards it is still the
        // only backup, with a newer time.
        assertEquals(firstTime, first.lastModified());
        right(confirm);
        assertEquals(Arrays.asList("mine.zip"), backups());
        assertTrue(first.lastModified() > firstTime);
    }

    @Test
    public void backUpToDriveAndRestoreFromIt() throws Exception {
        Activity main = ProgramStart.launch();
        Backup backup = openBackup(main);
        backup.findViewById(R.id.from_drive).performClick();
        AppHost.settle();
        assertTrue(okText(backup), okText(backup).contains(main.getString(R.string.no_backup_found)));

        backup.findViewById(R.id.to_drive).performClick();
        AppHost.settle();
        FlexibleDialog name = dialog(backup, "save");
        ((EditText) name.getElementView("save")).setText("drive-copy");
        right(name);
        assertTrue(AppHost.texts(backup.getWindow().getDecorView()).contains(main.getString(R.string.file_saved)));
        // The file-saved message appears, but the local folder stays empty, which shows the copy
        // went to Drive and not to storage.
        assertEquals(new ArrayList<String>(), backups());

        String day = StatsTest.day(main, -1);
        StatsTest.planned(main, day, StatsTest.BREAKFAST, 30, true);
        backup.findViewById(R.id.from_drive).performClick();
        AppHost.settle();
        // Drive restores use their own dialog tags, "gdrestore" and "GDrestoreConfirmed", not the
        // storage ones.
        StatsTest.tap(view(dialog(backup, "gdrestore")), "drive-copy.zip");
        right(dialog(backup, "GDrestoreConfirmed"));

        assertEquals(0, plannedOn(main, day));
        assertTrue(okText(backup), okText(backup).contains(main.getString(R.string.done_restart_app)));
    }

    @Test
    public void exportChosenCategoriesToHtml() throws Exception {
        Activity main = ProgramStart.launch();
        Backup backup = openBackup(main);
        backup.findViewById(R.id.to_gex).performClick();
        AppHost.settle();
        FlexibleDialog choose = dialog(backup, "createGex");
        // Tapping rows in the "createGex" dialog chooses what is exported: here the Vegetative
        // category and the no-group entry, then OK.
        StatsTest.tap(view(choose), "Vegetative");
        StatsTest.tap(view(choose), main.getString(R.string.no_group));
        StatsTest.tap(view(choose), main.getString(android.R.string.ok));

        assertTrue(okText(backup), okText(backup).contains("goalist-export.html"));
        String html = new String(java.nio.file.Files.readAllBytes(
                new File(GoalistDatabase.getExternalDir(), "goalist-export.html").toPath()), "UTF-8");
        assertTrue(html.contains("<span class='category name'>Vegetative</span>"));
        assertTrue(html.contains("<span class='task name'>Breakfast</span>"));
        // Recreational was not chosen, so its name must not appear anywhere on the page. The page
        // must also carry a tasks line of 4 and a link to its logs section.
        assertFalse(html.contains("Recreational"));
        assertTrue(html.contains("<li>" + main.getString(R.string.tasks) + ": 4</li>"));
        assertTrue(html.contains("<a href='#logs'>Logs</a>"));
    }

    /** Lists the chooser's rows once its loader has delivered them. */
    static android.widget.ListView rows(Activity chooser) throws Exception {
        // The chooser fills its list from a loader, so the looper and threads are settled first.
        // Its ListFragment sits in the activity's content view.
        AppHost.settle();
        androidx.fragment.app.ListFragment list = (androidx.fragment.app.ListFragment)
                ((FragmentActivity) chooser).getSupportFragmentManager().findFragmentById(android.R.id.content);
        return list.getListView();
    }

    static void pick(Activity chooser, String name) throws Exception {
        android.widget.ListView rows = rows(chooser);
        // The adapter's items are File objects. getChildAt counts only the rows on screen, so
        // matching index i to a child works while the list shows its first rows.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((File) rows.getAdapter().getItem(i)).getName().equals(name)) {
                rows.performItemClick(rows.getChildAt(i), i, i);
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** A .gex file as the export page hands it out: a category and a task in it. */
    static File gex(File dir, String name, String extraLine) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // The first line is a category and the second a task, with fields separated by "|.|".
        // extraLine is appended after the newline. The import test reads them back as category
        // Garden and a task "Water the plants" of duration 25.
        java.nio.file.Files.write(file.toPath(), ("C|.|9|.|Garden|.|green\n"
                + "TA|.|30|.|9|.|-1|.|-1|.|-1|.|Water the plants|.|0|.|25|.|N|.|null|.|N\n" + extraLine).getBytes("UTF-8"));
        return file;
    }

    static void confirmImport(FragmentActivity screen, String file) throws Exception {
        FlexibleDialog confirm = dialog(screen, "importGex");
        // The import dialog names the file before anything is written to the database.
        assertTrue(AppHost.texts(view(confirm)).toString().contains(file));
        right(confirm);
    }

    @Test
    public void importAGexFileChosenInStorage() throws Exception {
        Activity main = ProgramStart.launch();
        Backup backup = openBackup(main);
        File downloads = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        gex(new File(downloads, "shared"), "garden.gex", "");
        backup.findViewById(R.id.import_gex).performClick();
        AppHost.settle();
        // peek leaves the recorded request in place, so openStarted can still take it afterwards;
        // the same request is needed later to hand the chooser's result back.
        android.content.Intent request = shadowOf(backup).peekNextStartedActivityForResult().intent;
        Activity chooser = AppHost.openStarted(backup);
        pick(chooser, "shared");
        // Inside the folder the chooser lists an up entry first, then the .gex file.
        assertEquals(Arrays.asList(main.getString(R.string.folder_up), "garden.gex"), AppHost.texts(rows(chooser)));
        pick(chooser, "garden.gex");
        assertTrue(chooser.isFinishing());
        // Robolectric does not deliver activity results by itself, so the chooser's result code
        // and intent are passed back to the Backup screen by hand.
        shadowOf(backup).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        AppHost.settle();
        confirmImport(backup, "garden.gex");

        // The file's two lines give two new elements: the category and the task.
        assertTrue(okText(backup), okText(backup).contains("2 new elements created, 0 already existed"));
        GoalistDatabase db = GoalistDatabase.getInstance(main);
        int garden = db.getCategoryByName("Garden").getId();
        List<com.valtalio.goalist.checklist.Task> tasks = db.getTasks("name = ?", new String[]{"Water the plants"}, null);
        assertEquals(1, tasks.size());
        assertEquals(garden, tasks.get(0).getCategoryId());
        assertEquals(25, tasks.get(0).getDuration());
    }

    @Test
    public void theChooserKeepsFollowingFilesAddedWhileItIsOpen() throws Exception {
        Activity main = ProgramStart.launch();
        Backup backup = openBackup(main);
        File shared = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "shared");
        gex(shared, "garden.gex", "");
        backup.findViewById(R.id.import_gex).performClick();
        AppHost.settle();
        Activity chooser = AppHost.openStarted(backup);
        pick(chooser, "shared");
        for (String added : Arrays.asList("herbs.gex", "roses.gex")) {
            gex(shared, added, "");
            // Each new file is given up to 50 × 100 ms = 5 s to appear. Every rows call also
            // settles, so the chooser's watcher and loader get their turn between checks.
            for (int wait = 0; wait < 50 && !AppHost.texts(rows(chooser)).contains(added); wait++) {
                Thread.sleep(100);
            }
            assertTrue(added, AppHost.texts(rows(chooser)).contains(added));
        }
    }

    @Test
    public void mainImportsAnOpenedFileAndStopsAtABadLine() throws Exception {
        Activity first = ProgramStart.launch();
        // The third line is a task line cut short. Its fields stop after "-1", so the import must
        // fail on it.
        File file = gex(first.getFilesDir(), "again.gex", "TA|.|31|.|9|.|-1\n");
        android.content.Intent open = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.fromFile(file));
        Main main = org.robolectric.Robolectric.buildActivity(Main.class, open).setup().get();
        AppHost.settle();
        confirmImport(main, "again.gex");
        // The failure message quotes the bad line in full, yet the Garden category from the line
        // before it is kept.
        assertTrue(okText(main), okText(main).contains(main.getString(R.string.import_failed) + ": TA|.|31|.|9|.|-1"));
        assertNotNull(GoalistDatabase.getInstance(main).getCategoryByName("Garden"));

        // the rows before the bad one are kept; read again, they are found by name
        gex(first.getFilesDir(), "again.gex", "");
        // The same view intent is sent again through onNewIntent, as to an open Main. Both rows
        // now exist by name, so nothing new is created.
        main.onNewIntent(open);
        AppHost.settle();
        confirmImport(main, "again.gex");
        assertTrue(okText(main), okText(main).contains("0 new elements created, 2 already existed"));
    }

    static File oldBackup(String name, int daysAgo) throws Exception {
        File file = new File(GoalistDatabase.getExternalDir(), name);
        java.nio.file.Files.write(file.toPath(), new byte[]{1});
        // The long literal keeps the product in long arithmetic: 10 days gives 864 000 000 ms
        // before now.
        file.setLastModified(System.currentTimeMillis() - daysAgo * 86400000L);
        return file;
    }

    @Test
    public void automaticBackupAfterAChangeRotatesOldOnes() throws Exception {
        Activity main = ProgramStart.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the module's settings on the Modules screen: rotate, keeping 2 newer than 1 day
        com.valtalio.goalist.cards.Modules modules = ModulesTest.openModules(main);
        ModulesTest.click(ModulesTest.row(modules, R.integer.mod_auto_backup_id).findViewById(R.id.settings));
        FragmentActivity conf = AppHost.openStarted(modules);
        FlexibleDialog dialog = dialog(conf, main.getString(R.string.module_auto_backup_name));
        StatsTest.tap(view(dialog), main.getString(R.string.ab_rotate));
        ((EditText) dialog.getElementView("AB_ROTATE_DAYS")).setText("1");
        ((EditText) dialog.getElementView("AB_ROTATE_KEEP")).setText("2");
        // OK stores the module's settings and finishes the configuration activity: rotation on,
        // for backups older than 1 day, keeping 2.
        StatsTest.tap(view(dialog), main.getString(android.R.string.ok));
        assertTrue(conf.isFinishing());

        oldBackup("goalist-a-auto.zip", 10);
        oldBackup("goalist-b-auto.zip", 9);
        oldBackup("goalist-c-auto.zip", 8);
        // Three automatic backups are 10, 9 and 8 days old. manual.zip, at 20 days the oldest of
        // all, lacks the auto naming.
        oldBackup("manual.zip", 20);

        // a change of data asks the Ops loop for a backup once five quiet minutes have passed
        StatsTest.planned(main, StatsTest.day(main, 0), StatsTest.BREAKFAST, 30, false);
        assertFalse(Ops.checkManualSync(20));
        // Right after a change the check is false. Moving the last change 301 000 ms back, just
        // past five minutes (300 000 ms), makes it true, and the backup is then run directly
        // instead of waiting for the Ops loop.
        Ops.manualSyncTime -= 301000L;
        assertTrue(Ops.checkManualSync(20));
        GoalistDatabase.getInstance(main).runAutoBackup();
        AppHost.settle();

        List<String> left = backups();
        // Three files are left: the new automatic backup, first by name, then the newest old one
        // (c). Old backups a and b are rotated away, while manual.zip is kept despite its age.
        assertEquals(left.toString(), 3, left.size());
        assertTrue(left.get(0).matches("goalist-.*-auto\\.zip"));
        assertEquals(Arrays.asList("goalist-c-auto.zip", "manual.zip"), left.subList(1, 3));
    }

    @Test
    public void noAutomaticBackupOnceTheTrialIsOver() throws Exception {
        Activity main = ProgramStart.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Moving 22 days on ends the trial, after which the same trigger makes no automatic
        // backup.
        ModulesTest.daysGoneBy(main, 22);
        StatsTest.planned(main, StatsTest.day(main, 0), StatsTest.BREAKFAST, 30, false);
        Ops.manualSyncTime -= 301000L;
        assertTrue(Ops.checkManualSync(20));
        GoalistDatabase.getInstance(main).runAutoBackup();
        AppHost.settle();
        assertEquals(new ArrayList<String>(), backups());

        // backing up by hand is free
        save(GoalSteps.drawer(main, 1008), "by-hand");
        assertEquals(Arrays.asList("by-hand.zip"), backups());
    }

    @Test
    public void restoresAPlainDatabaseFile() throws Exception {
        Activity main = ProgramStart.launch();
        Backup backup = openBackup(main);
        // A plain copy of the live database file in the backup folder is a backup on its own, with
        // the .db extension.
        java.nio.file.Files.copy(main.getDatabasePath("goalistic.db").toPath(), new File(GoalistDatabase.getExternalDir(), "old.db").toPath());
        String day = StatsTest.day(main, -1);
        StatsTest.planned(main, day, StatsTest.BREAKFAST, 30, true);

        // the only backup is offered at once
        backup.findViewById(R.id.restore).performClick();
        AppHost.settle();
        // With only one backup in the folder, the restore button skips the list and opens the
        // confirmation at once.
        right(dialog(backup, "restoreConfirmed"));
        assertTrue(okText(backup), okText(backup).contains(main.getString(R.string.done_restart_app)));
        assertEquals(0, plannedOn(main, day));
        // The relative path resolves against the process's working folder, where no temporary copy
        // may be left behind after the restore.
        assertFalse(new File("oldDbCopyBeforeImport").exists());
    }
}
