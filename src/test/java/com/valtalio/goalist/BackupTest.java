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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return StatsTest.drawer(main, 1008);
    }

    static FlexibleDialog dialog(FragmentActivity screen, String tag) {
        FlexibleDialog dialog = (FlexibleDialog) screen.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, dialog);
        return dialog;
    }

    static View view(FlexibleDialog dialog) {
        return dialog.getDialog().getWindow().getDecorView();
    }

    static void right(FlexibleDialog dialog) throws Exception {
        view(dialog).findViewById(FlexibleDialog.getRightButtonId()).performClick();
        AppHost.settle();
    }

    /** The backup folder's backups (.zip and .db), sorted by name. */
    static List<String> backups() {
        List<String> names = new ArrayList<>();
        for (String name : GoalistDatabase.getExternalDir().list()) {
            if (name.endsWith(".zip") || name.endsWith(".db")) names.add(name);
        }
        names.sort(null);
        return names;
    }

    /** Presses the save button and saves under the given name. */
    static void save(Backup backup, String name) throws Exception {
        backup.findViewById(R.id.save).performClick();
        AppHost.settle();
        FlexibleDialog dialog = dialog(backup, "save");
        ((EditText) dialog.getElementView("save")).setText(name);
        right(dialog);
    }

    static int plannedOn(Activity a, String day) {
        GoalistDatabase db = GoalistDatabase.getInstance(a);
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
        StatsTest.planned(main, day, StatsTest.BREAKFAST, 30, true);
        assertEquals(1, plannedOn(main, day));

        backup.findViewById(R.id.restore).performClick();
        AppHost.settle();
        StatsTest.tap(view(dialog(backup, "restore")), "before-breakfast.zip");
        FlexibleDialog confirm = dialog(backup, "restoreConfirmed");
        assertTrue(AppHost.texts(view(confirm)).toString().contains("before-breakfast.zip"));
        right(confirm);

        assertEquals(0, plannedOn(main, day));
        assertTrue(AppHost.texts(view(dialog(backup, "okDialog"))).contains(main.getString(R.string.done_restart_app)));
    }

    static String okText(FragmentActivity screen) {
        return AppHost.texts(view(dialog(screen, "okDialog"))).toString();
    }

    @Test
    public void savingChecksTheNameAndAsksBeforeOverwriting() throws Exception {
        Activity main = ProgramStart.launch();
        Backup backup = openBackup(main);
        backup.findViewById(R.id.restore).performClick();
        AppHost.settle();
        assertTrue(okText(backup), okText(backup).contains(main.getString(R.string.no_file_found_in, AppUtils.getBackupDirPath(main))));

        save(backup, " ");
        assertTrue(okText(backup), okText(backup).contains(main.getString(R.string.name_cannot_be_empty)));
        save(backup, "a/b");
        FlexibleDialog again = dialog(backup, "save");
        assertTrue(AppHost.texts(view(again)).contains(main.getString(R.string.filename_can_contain)));
        assertEquals("a/b", ((EditText) again.getElementView("save")).getText().toString());
        assertEquals(new ArrayList<String>(), backups());

        save(backup, "mine");
        File first = new File(GoalistDatabase.getExternalDir(), "mine.zip");
        first.setLastModified(first.lastModified() - 3600000L);
        long firstTime = first.lastModified();
        save(backup, "mine");
        FlexibleDialog confirm = dialog(backup, "saveConfirmed");
        assertTrue(AppHost.texts(view(confirm)).contains(main.getString(R.string.file_exists_overwrite)));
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
        assertEquals(new ArrayList<String>(), backups());

        String day = StatsTest.day(main, -1);
        StatsTest.planned(main, day, StatsTest.BREAKFAST, 30, true);
        backup.findViewById(R.id.from_drive).performClick();
        AppHost.settle();
        StatsTest.tap(view(dialog(backup, "gdrestore")), "drive-copy.zip");
        right(dialog(backup, "GDrestoreConfirmed"));

        assertEquals(0, plannedOn(main, day));
        assertTrue(okText(backup), okText(backup).contains(main.getString(R.string.done_restart_app)));
    }
}
