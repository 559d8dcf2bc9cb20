package com.valtalio.goalist;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.MapTagElement;
import com.valtalio.goalist.checklist.TaskSchedule;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.filesystem.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SQLiteOpenHelper holding one SQLiteDatabase in database. The import methods close and reopen it
 * around the file copies.
 */
public class GoalistDatabase extends SQLiteOpenHelper {

    public static Map<String, Integer> columnIndexes;
    public static int defaultId = -1;
    private static int openCount = 0;
    private static int limit = 10;
    private static Handler handler;
    protected static Context appContext = null;
    // column list selected in the day task queries
    private String dbFilePath;
    private SQLiteDatabase database;

    /**
     * Import a new database from a file. First we keep a copy of the old one in case of file problems.
     *
     * @param databaseFile backup database file or zip archive holding it
     * @return empty string if all is fine, instructions for backup archive if file not found, error message otherwise
     * @throws IOException error loading dataseFile
     */
    public String importDatabaseFromFile(File databaseFile) throws IOException {
        // stop operations service if already (or still) running
        appContext.stopService(new Intent(appContext, Ops.class));
        String filePath = databaseFile.getParent();
        String fileName = FileUtils.getLastPathComponent(databaseFile.getName());
        boolean isArchive;
        boolean archiveExists = false;
        File archiveFolder = null;
        // For a .zip, unzipFile returns the name of the extracted entry or null. Null ends the
        // import with the not-in-archive message.
        if (databaseFile.getName().endsWith(".zip")) {
            isArchive = true;
            // get the name of the unzipped database file
            fileName = FileUtils.unzipFile(filePath, fileName, filePath);
            archiveExists = true;
        } else {
            isArchive = false;
        }
        if (fileName == null) {
            return appContext.getString(R.string.backup_not_in_archive);
        }

        // load the file from the archive as newDb file
        if (isArchive) {
            // strip the .zip extension
            if (fileName.endsWith(".zip")) {
                // Drops the four characters of ".zip", so "goalist.zip" becomes "goalist", the
                // folder the archive unpacks into.
                fileName = fileName.substring(0, fileName.length() - 4);
            }
            // the archive is unpacked into a folder of the same name
            archiveFolder = new File(filePath, fileName);
            boolean result = archiveFolder.exists();
            if (!archiveFolder.exists()) {
                return appContext.getString(R.string.backup_not_in_archive);
            }
            // if the folder holds no file of that name let's try other options
            if (!new File(archiveFolder, fileName).exists()) {
                // Fallback when the folder has no file named like the folder. A lone file is taken
                // whatever its name; otherwise the first file whose name starts with "goalist" is
                // used. If none matches, the name is unchanged and the existence check below
                // rejects it.
                boolean searchFile = true;
                File[] fileList = archiveFolder.listFiles();
                if (fileList == null || fileList.length == 0) {
                    return appContext.getString(R.string.backup_not_in_archive);
                } else if (fileList.length == 1) {
                    fileName = fileList[0].getName();
                    searchFile = false;
                }
                if (searchFile) {
                    for (int i = 0; i < fileList.length; i++) {
                        if (fileList[i].getName().startsWith("goalist")) {
                            fileName = fileList[i].getName();
                            break;
                        }
                    }
                }
            }

            databaseFile = new File(archiveFolder, fileName);
            if (!databaseFile.exists()) {
                return appContext.getString(R.string.backup_not_in_archive);
            }
            // inside an archive file, first look for an audio archive and unzip it
            File audioArchive = new File(archiveFolder, "audio.zip");
            // Audio recordings are unpacked into the backup file path before the database itself
            // is loaded.
            if (audioArchive.exists() && audioArchive.isFile()) {
                FileUtils.unzipFile(archiveFolder.getAbsolutePath(),
                        audioArchive.getName(),
                        AppUtils.getBackupFilePath(appContext));
            }

        }
        // read the version of the database to import
        int databaseOldVersion = database.getVersion();
        // The helper's connection is closed before the import file is opened on its own
        // connection.
        close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        if (db != null && db.isOpen()) {
            databaseOldVersion = db.getVersion();
        }
        // The version read from the import file is used as the starting version for
        // upgradeStepByStep, so a file at version 150 is upgraded from 150. The current database's
        // version is kept only when the file does not open.
        int databaseNewVersion = databaseOldVersion;

        Log.e("DB", "NEW VERSION===" + databaseNewVersion);
        final String msgUpgradeRequired =
                "It cannot work in this direction: new DB into an old APP. That's because the old APP wouldn't know what to do " +
                        "with a new DB." +
                        "\n\n" +
                        "Any older DBs may be loaded into the APP without any problem though." +
                        "\n\n" +
                        "The best solution is to upgrade the APP to the newest version available - then you'll be able to load any backup file / any DB.";
        // a database newer than this app supports cannot be imported
        if (databaseNewVersion<=166) {
            // Only files at version 166 or lower go on. A higher version returns the message below
            // before the current database file is copied or overwritten.
            db.close();
        }else{
            Log.e("DB", msgUpgradeRequired);
            return msgUpgradeRequired;
        }

        // now open the database we need to import into
        openDb("importDatabase1");
        File oldDatabaseFile = getDatabaseFile();
        // copy the old file as a backup in case newDb is corrupt
        File tempFile = new File(archiveFolder, "oldDbCopyBeforeImport");
        FileInputStream is = new FileInputStream(oldDatabaseFile);
        FileOutputStream os = new FileOutputStream(tempFile);
        copyFile(is, os);

        // now check if the import file has no problems
        if (databaseFile.exists()) {
            try {
                // copy the new database
                Log.e("DB", "importDatabase2 importing DB");

                // The connection is closed before the file under it is overwritten, and it is
                // reopened after the copy. Any exception from the copy, the reopen or the upgrade
                // steps sends control to the restore below.
                close();
                is = new FileInputStream(databaseFile);
                os = new FileOutputStream(oldDatabaseFile);
                copyFile(is, os);
                openDb("importDatabase2");
                // upgrade the imported database
                upgradeStepByStep(appContext, databaseNewVersion);
                runUpgradeSteps();
                // remove the unpacked archive files
                if (isArchive) {
                    if (!archiveExists) {
                        databaseFile.delete();
                    }
                    if (archiveExists) {
                        // delete all files inside
                        FileUtils.deleteRecursively(archiveFolder);
                    }
                }
            } catch (Exception e) {
                // if errors occur recover the old file
                close();
                is = new FileInputStream(tempFile);
                // tempFile holds the database as it was before the import. It is copied back over
                // the database file and reopened, then upgraded with runUpgradeSteps.
                os = new FileOutputStream(oldDatabaseFile);
                copyFile(is, os);
                openDb("importDatabase3");
                // make sure everything is kept up-to-date
                runUpgradeSteps();
                // delete temp files
                tempFile.delete();
                // remove the unpacked archive files
                if (isArchive) {
                    if (!archiveExists) {
                        databaseFile.delete();
                    }
                    if (archiveExists) {
                        // delete all files inside
                        FileUtils.deleteRecursively(archiveFolder);
                    }
                }
                // The returned text ends with the exception's message. The caller gets a non-empty
                // string on failure and "" on success.
                String errorMsg = "Sorry, an error occurred. I will now try to recover your original database. If I don't succeed and you're not able to start the app any more, please go to System Settings > Apps > Goalist > Clear data. After that try to import another  backup file.\n\nIt would be great if you could report it. Thank you in advance!\n\n" + e.getLocalizedMessage();
                Log.e("DB", errorMsg);
                // restart the operations
                Ops.startOpsService(appContext);
                return errorMsg;
            }
        } else {
            Log.e("DB", "importDatabase new DB doesn't exist");
        }
        // restart the operations
        Ops.startOpsService(appContext);
        // "" is also returned when databaseFile is missing at this point; that case is only
        // logged.
        return "";
    }

    /**
     * For when you want to count the number of rows in a table before running queries.
     *
     * @param table table name
     * @return integer count of table's rows
     */
    public int countRows(String table) {
        return tableSize(table, null, null);

    }

    /**
     * Add the manual tracker group with the next free id.
     *
     * @param group group to add, receives the new id
     * @return string results messages
     */
    public String[] addManualTrackerGroup(CodedValue group) {
        // begin with default message
        String[] results = new String[2];
        // results[1] holds the new id as text, or "-1" when nothing was added. results[0] stays
        // null if the database is closed.
        results[1] = "-1";
        if (!isDatabaseOpen()) {
            return results;
        }

        // The id lookup and the insert share this transaction. It is committed only when insert
        // returns a row id of 1 or more; otherwise endTransaction rolls it back.
        database.beginTransaction();
        try {
            // get the content values from object
            ContentValues insertValues = manualTrackerGroupToValues(group);
            // insert values and the next id in the sequence in the table
            int nextId = getNextNumber("manual_tracker_group", "id");
            // store this id in the group object
            group.setCode(nextId);
            // add the code as id value
            insertValues.put("id", nextId);
            // insert directly
            if (database.insert("manual_tracker_group", null, insertValues) < 1) {
                // On a failed insert the group keeps the id set above, results[1] stays "-1", and
                // results[0] carries the duplicate-name message.
                results[0] = resultMessage(R.string.mtg_exists, null, getManualTrackerGroupByName(group.getValue()));
            } else {
                // add the id after the results are finished
                results[1] = insertValues.getAsString("id");
                database.setTransactionSuccessful();
                results[0] = "OK";
                // notify observers
                notifyDataChanged("addManualTrackerGroup");
                // inform the operations service
                Ops.markStatsChecked(appContext, "addManualTrackerGroup");
                // analytics
                AppUtils.sendAnalyticsEvent(appContext, "Usage", "Log usage", "Log group added");
            }
        } catch (SQLiteConstraintException cons) {
            results[0] = resultMessage(R.string.mtg_exists, null, getManualTrackerGroupByName(group.getValue()));
        } catch (Exception e) {
            results[0] = errorMessage(e);
        } finally {
            database.endTransaction();
        }

        return results;
    }

    /**
     * Delete all map_tag_element rows of the given tag.
     *
     * @param tag_id tag id
     */
    public void deleteMapTagElementByTagId(int tag_id) {
        if (!isDatabaseOpen()) {
            return;
        }
        int noDeletions;
        database.beginTransaction();
        try {
            String where = "tag_id = " + tag_id;
            // delete the rows of that tag
            noDeletions = database.delete("map_tag_element", where, null);
            database.setTransactionSuccessful();

            // send the signal if needed
            if (noDeletions > 0) {
                // notify observers
                notifyDataChanged("deleteMapTagElementByTagId");
            }
        } catch (Exception e) {
            // logging the error message
            AppUtils.logError("e", "deleteMapTagElementByTagId", e);
        } finally {
            database.endTransaction();
        }
    }

    public List<Integer> getDayListRids(int day_list_id) {
        List<Integer> result = new ArrayList<>();
        ArrayList<ChecklistTask> standardTasks = getDayTasksForList(day_list_id, "getDayListRids");
        for (ChecklistTask checklistTask : standardTasks) {
            // There is one entry per task in list position order, inactive tasks included; the
            // value comes from the rid column.
            Integer rid = checklistTask.getActiveNumber();
            result.add(rid);
        }
        return result;
    }

    /**
     * Set up a ParallelTask with the metadata from the cursor
     *
     * @param cursor cursor positioned on a parallels row joined with new_task
     * @return TaskSchedule object
     */
    public TaskSchedule readParallelTask(Cursor cursor) {
        // Columns are looked up by name, so the cursor must carry every name read here. name and
        // color come from the joined new_task row.
        TaskSchedule pt = new TaskSchedule();
        pt.setPtId(cursor.getInt(cursor.getColumnIndex("pt_id")));
        pt.setPtTaskId(cursor.getInt(cursor.getColumnIndex("pt_task_id")));
        pt.setTaskType(cursor.getInt(cursor.getColumnIndex("task_type")));
        pt.setCategoryId(cursor.getInt(cursor.getColumnIndex("category_id")));
        pt.setValueId(cursor.getInt(cursor.getColumnIndex("value_id")));
        pt.setGoalId(cursor.getInt(cursor.getColumnIndex("goal_id")));
        pt.setProjectId(cursor.getInt(cursor.getColumnIndex("project_id")));
        pt.setName(cursor.getString(cursor.getColumnIndex("name")));
        pt.setColor(cursor.getString(cursor.getColumnIndex("color")));
        pt.setDuration(appContext, cursor.getInt(cursor.getColumnIndex("pt_duration")));
        // pt_duration_type is stored through setEstimate.
        pt.setEstimate(cursor.getInt(cursor.getColumnIndex("pt_duration_type")));

        return pt;
    }

    public boolean importDatabaseFromStream (InputStream donorStream) throws IOException{
        // A null stream returns false without touching the current database.
        if (donorStream != null) {
            File oldDatabaseFile = getDatabaseFile();
            // copy the source into database
            Log.i("DB", "importDatabase importing DB");
            close();
            FileOutputStream recipientStream = new FileOutputStream(oldDatabaseFile);
            FileUtils.copy(donorStream, recipientStream);
            // open with upgrade
            openDb("importDatabase File");
            // The version is read from the file just copied in, so upgrades start from the
            // imported database's own version.
            upgradeStepByStep(appContext, database.getVersion());
            runUpgradeSteps();
            return true;
        }else{
            Log.e("DB", "importDatabase new DB doesn't exist");
            return false;
        }
    }
    /**
     * For when you want to count the number of rows in a table before running queries.
     *
     * @param table table name
     * @param selection where clause if needed
     * @param selectionArgs where clause key values if needed
     * @return integer count of table's rows
     */
    public int tableSize(String table, String selection, String[] selectionArgs) {

        // table and selection are pasted into the SQL, and selectionArgs bind only '?' in
        // selection. For example, tableSize("notes", "n_id > ?", new String[]{"10"}) counts notes
        // with n_id above 10. It returns 0 for no cursor, no row or an error.
        String countQuery = " SELECT  COUNT(*) "
                + " FROM " + table
                + ((selection != null) ? " WHERE " + selection : "") + " ; ";
        Cursor cursor = rawQuery(countQuery, selectionArgs);
        int count = 0;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            AppUtils.logError("e", "tableSize", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return count;
    }

    /**
     * Add a new tag_element if it doesn't exist
     *
     * @param value tag element to add
     * @param inTransaction whether to show the tag id to the user
     * @return string results messages
     */
    public String[] addMapTagElement(final MapTagElement value, boolean inTransaction) {
        // begin with default message
        String[] results = new String[2];
        results[1] = "-1";
        if (!isDatabaseOpen()) {
            return results;
        }

        database.beginTransaction();
        try {
            // get the content values from object
            ContentValues insertValues = tagElementToValues(value);
            // insert directly
            if (database.insert("map_tag_element", null, insertValues) > 0) {
                // results[1] is "1" on success, not the row id. A constraint failure leaves
                // results[0] null and results[1] "-1".
                results[1] = "1";
                results[0] = "OK";
                database.setTransactionSuccessful();
                // notify observers
                notifyDataChanged("addMapTagElement");
                // show confirmation to the user if desired
                if (inTransaction) {
                    // inTransaction only decides whether the tag id is shown as a message; the
                    // transaction handling is the same either way.
                    AppUtils.showMessage(appContext, ""+value.getTagId());
                }
            }
        } catch (SQLiteConstraintException cons) {
            // constraint violations are ignored
        } catch (Exception e) {
            results[0] = errorMessage(e);
        } finally {
            database.endTransaction();
        }

        return results;
    }

    /**
     * Delete a single note from the current database.
     *
     * @param n_id note id
     */
    public void deleteNote(int n_id) {
        if (!isDatabaseOpen()) {
            return;
        }
        database.beginTransaction();
        try {
            String sqlDel = " DELETE FROM notes WHERE n_id = " + n_id;
            database.execSQL(sqlDel);
            database.setTransactionSuccessful();
            // notify observers
            notifyDataChanged("deleteNote");
        } catch (Exception e) {
            AppUtils.logError("e", "Error", e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Just convert query columns into a ChecklistTask object.
     *
     * @param cursor     cursor positioned on a day task row
     * @param columnNums passed column numbers
     * @return ChecklistTask object
     */
    public ChecklistTask readDayTask(Cursor cursor, Map<String, Integer> columnNums) {
        ChecklistTask value = new ChecklistTask();

        // Every key read below must be in columnNums, because a missing key gives null and fails
        // when unboxed. The day_list_id column is stored as priority and rid as the active number.
        value.setTaskId(cursor.getInt(columnNums.get("task_id")));
        value.setListPosition(cursor.getInt(columnNums.get("position")));
        value.setName(cursor.getString(columnNums.get("name")));
        value.setCount(cursor.getInt(columnNums.get("fixed_duration")));
        value.setPendingFlag(cursor.getString(columnNums.get("is_fixed_start")));
        value.setReminderTime(cursor.getLong(columnNums.get("fixed_start_rel")));
        value.setStatus(cursor.getString(columnNums.get("status")));
        value.setPriority(cursor.getInt(columnNums.get("day_list_id")));
        value.setEnabledFlag(cursor.getString(columnNums.get("remind")));
        value.setActiveNumber(cursor.getInt(columnNums.get("rid")));
        // parallel task id
        value.setMltPtId(cursor.getInt(columnNums.get("mlt_pt_id")));
        value.setNote(cursor.getString(columnNums.get("task_cl")));
        value.setTaskType(cursor.getInt(columnNums.get("task_type")));
        value.setDescription(cursor.getString(columnNums.get("description")));
        value.setNtNoteIds(cursor.getString(columnNums.get("nt_note_ids")));
        value.setNtDailyNoteIds(cursor.getString(columnNums.get("nt_daily_note_ids")));
        value.setMltNoteIds(cursor.getString(columnNums.get("mlt_note_ids")));
        value.setColor(cursor.getString(columnNums.get("color")));
        value.setRemindByDefault(cursor.getString(columnNums.get("remind_by_default")));
        value.setCategoryId(cursor.getInt(columnNums.get("category_id")));
        value.setValueId(cursor.getInt(columnNums.get("value_id")));
        value.setGoalId(cursor.getInt(columnNums.get("goal_id")));
        value.setProjectId(cursor.getInt(columnNums.get("project_id")));
        value.setTaskClIdRef(cursor.getInt(columnNums.get("task_cl_id_ref")));
        // default_duration and duration both go through setters that take appContext.
        value.setDefaultDuration(appContext, cursor.getInt(columnNums.get("default_duration")));

        // new_task params needed in reading plan data:
        value.setEveryday(cursor.getString(columnNums.get("everyday")));
        value.setEverydayData(cursor.getString(columnNums.get("everyday_data")));
        value.setFdByDefault(cursor.getString(columnNums.get("fd_by_default")));
        value.setNewTaskPosition(cursor.getInt(columnNums.get("newtaskposition")));
        value.setSound(cursor.getString(columnNums.get("sound")));
        value.setNewTaskStatus(cursor.getString(columnNums.get("newtaskstatus")));
        value.setDuration(appContext, cursor.getInt(columnNums.get("duration")));

        return value;
    }

    /**
     * find the parallel tasks of the given pt_id
     *
     * @param pt_id parallel id
     * @return TaskSchedule list
     */
    public List<TaskSchedule> getParallelsByPtId(int pt_id) {
        return queryParallels(pt_id, null, null, null);
    }

    /**
     * is there a parallel for the given task with the given pt_id?
     *
     * @param task_id  passed activity id
     * @param pt_id parallel id
     * @return boolean success or not
     */
    public boolean hasParallel(int task_id, int pt_id) {
        String selectQuery = " SELECT 1"
                + " FROM parallels"
                + " WHERE pt_task_id = " + task_id
                + " AND pt_id = " + pt_id;
        // True if at least one matching row exists; a query error is logged and gives false.
        Cursor cursor = rawQuery(selectQuery, null);
        boolean result = false;
        try {
            if (cursor != null) {
                // Move to first row
                if (cursor.moveToFirst()) result = true;
            }
        } catch (Exception e) {
            AppUtils.logThrowable(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Add a note with the next free n_id.
     *
     * @param value note to add, receives the new id
     * @return the new note id, -1 on failure
     */
    public int addNote(ViewSettings value) {
        if (!isDatabaseOpen()) {
            return -1;
        }
        database.beginTransaction();
        try {
            // getNextNumber runs inside the transaction, so the id and the insert commit together.
            // The id is stored on the note through setFontSize and read back with getFontSize
            // after the insert.
            int nextId = getNextNumber("notes", "n_id");
            value.setFontSize(nextId);
            // get the content values
            ContentValues insertValues = noteToContentValues(value);
            if (database.insert("notes", null, insertValues) < 1) {
                // Returning here skips setTransactionSuccessful, so finally rolls the transaction
                // back. -1 also means the database was closed or an exception occurred.
                return -1;
            }
            nextId = value.getFontSize();
            database.setTransactionSuccessful();
            // notify observers
            notifyDataChanged("addNote");
            return nextId;
        } catch (Exception e) {
            AppUtils.logError("e", "Error", e);
            return -1;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Delete a parallel task from the current database.
     *
     * @param pt_id  parallel id
     * @param useTxn run inside its own transaction
     * @param notify refresh widgets and notify observers
     */
    public void deleteParallels(int pt_id, boolean useTxn, final boolean notify) {
        if (!isDatabaseOpen()) {
            return;
        }

        // With useTxn false, the delete runs in whatever transaction the caller holds and is
        // committed or rolled back with it. notify works the same way either way.
        if (useTxn) {
            database.beginTransaction();
        }
        try {
            String sqlDel = " DELETE FROM parallels"
                    + " WHERE pt_id = " + pt_id;
            database.execSQL(sqlDel);
            if (useTxn) {
                database.setTransactionSuccessful();
            }
            // refresh any widgets
            if (notify) {
                refreshWidgets("deleteParallels");
                // notify observers
                notifyDataChanged("deleteParallels");
            }
        } catch (Exception e) {
            AppUtils.logError("e", "Error", e);
        } finally {
            if (useTxn) {
                database.endTransaction();
            }
        }
    }


    /**
     * Read a single task from the day list at the given position.
     *
     * @param dayListId List id number
     * @param listPosition Position of an item required
     * @return ChecklistTask or null.
     */
    public ChecklistTask getDayTaskByPosition(Integer dayListId, Integer listPosition) {
        // Rows must match on both task id and task_type. Only the first row is read, and null is
        // returned when none matches or on error.
        String selectQuery = " SELECT " + dbFilePath
                + " FROM map_list_task , new_task"
                + " WHERE map_list_task.position = " + listPosition
                + " AND map_list_task.day_list_id = " + dayListId
                + " AND map_list_task.task_id = new_task.id"
                + " AND map_list_task.task_type = new_task.task_type ; ";

        Cursor cursor = rawQuery(selectQuery, null);
        Map<String, Integer> columnNums;
        ChecklistTask result = null;
        try {
            if (cursor != null) {
                // Move to first row
                if (cursor.moveToFirst()) {
                    columnNums = getTaskColumnIndexes(cursor);
                    result = readDayTask(cursor, columnNums);
                }
            }
        } catch (Exception e) {
            AppUtils.logError("e", "getDayTaskByPosition", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Read the parallel tasks of the given pt_id
     *
     * @param pt_id parallel id
     * @param where where clause
     * @param selectionArgs where clause columns
     * @param orderBy order by clause
     * @return TaskSchedule list
     */
    public List<TaskSchedule> queryParallels(int pt_id, String where, String[] selectionArgs, String orderBy) {
        //build the SQL needed
        if (orderBy == null) {
            orderBy = "";
        }
        // For example, where "pt_duration > ?" and orderBy "name" with pt_id 5 give "WHERE
        // pt_duration > ? AND pt_task_id = id AND pt_id = 5 ORDER BY name". selectionArgs bind
        // only the placeholders in where.
        String orderBySQL = !orderBy.equals("") ? " ORDER BY " + orderBy + " " : orderBy;
        String where_to_add = "";
        if ((where != null) && (!where.equals(""))) {
            where_to_add += " WHERE " + where + " AND ";
        } else {
            where_to_add += " WHERE ";
        }

        String selectQuery = " SELECT *"
                + " FROM parallels , new_task"
                + where_to_add
                + "pt_task_id = id AND pt_id = " + pt_id
                + orderBySQL;

        List<TaskSchedule> results = new ArrayList<>();
        Cursor cursor = rawQuery(selectQuery, selectionArgs);
        try {
            while (cursor != null && cursor.moveToNext()) {
                TaskSchedule pt = readParallelTask(cursor);
                results.add(pt);
            }
        } catch (Exception e) {
            AppUtils.logError("e", "getValues", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return results;
    }

    /**
     * returns the status of the database if is open or not
     *
     * @return boolean false of true
     */
    public Boolean isDatabaseOpen() {
        // Most methods check this first and return their default result when the connection is
        // closed.
        if (database.isOpen()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * converts the code of a string resource into the string value
     *
     * @param resource string id
     * @return string resource
     */
    public String getStringResource(int resource) {
        return appContext.getText(resource).toString();
    }

    /**
     * Shortcut for addProject(value, true).
     *
     * @param value values of the snapshot
     * @return string results messages
     */
    public String[] getValuesArray(final TaskSnapshot value) {
        return addProject(value, true);
    }
    /**
     * Delete a reminder
     *  @param rem_id reminder id
     *
     */
    public void deleteReminder(int rem_id) {
        if (!isDatabaseOpen()) {
            return;
        }
        try {
            // No transaction is used here. A failed delete is logged, and observers are not told.
            database.delete("reminders", "r_id = " + rem_id, null);
            notifyDataChanged("deleteRem");
        } catch (Exception e) {
            AppUtils.logThrowable(e);
        }
    }

    /**
     * Read the tasks of the given day list ordered by position, numbering the active ones.
     *
     * @param day_list_id passed day id
     * @param caller name of the calling method
     * @return ArrayList of ChecklistTask
     */
    public ArrayList<ChecklistTask> getDayTasksForList(int day_list_id, String caller) {
        ArrayList<ChecklistTask> dayList = new ArrayList<ChecklistTask>();

        String selectQuery = " SELECT " + dbFilePath
                + " FROM map_list_task , new_task"
                + " WHERE day_list_id = " + day_list_id
                + " AND map_list_task.task_id = new_task.id"
                + " AND map_list_task.task_type = new_task.task_type"
                + " ORDER BY map_list_task.position ; ";

        Cursor cursor = rawQuery(selectQuery, null);
        Map<String, Integer> columnNums = null;
        try {
            // looping through all rows and adding to list
            if (cursor != null) {
                // Indexes are taken once from the cursor before the loop, since they are the same
                // for every row.
                columnNums = getTaskColumnIndexes(cursor);
            }
            int counter = 1;
            while (cursor != null && cursor.moveToNext()) {
                ChecklistTask value = readDayTask(cursor, columnNums);
                // assign the list numbers
                if (value.getStatus().equals("active")) {
                    value.setListNumber(counter);
                    counter += 1;
                }
                // Adding task to list
                dayList.add(value);
            }
        } catch (Exception e) {
            AppUtils.logError("e", "getDayTasksForList", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return dayList;
    }

    /**
     * Read the parallel tasks referenced by the tasks of the given day list
     *
     * @param day_list_id day list id
     * @param getAll false to only include tasks with status done
     * @param where where clause
     * @param selectionArgs where clause columns
     * @param orderBy order by clause
     * @return TaskSchedule list
     */
    public List<TaskSchedule> getParallelsForDayList(int day_list_id, boolean getAll, String where, String[] selectionArgs, String orderBy) {
        //build the SQL needed
        if (orderBy == null) {
            orderBy = "";
        }
        if (!orderBy.equals("")) {
            orderBy = " ORDER BY " + orderBy + " ";
        }

        String where_to_add = "";
        if ((where != null) && (!where.equals(""))) {
            where_to_add += " WHERE " + where + " AND ";
        } else {
            where_to_add += " WHERE ";
        }

        // The subquery collects the distinct mlt_pt_id values of the day list's tasks. Only
        // parallels whose pt_id is among them are returned, each joined to its new_task row.
        String selectQuery = " SELECT *"
                + " FROM parallels , new_task"
                + where_to_add
                + "pt_task_id = id AND pt_id IN "
                + " (  SELECT  DISTINCT mlt_pt_id FROM map_list_task WHERE day_list_id = " + day_list_id;
        // The status placeholder comes after any placeholders in where, so "done" is appended
        // after the caller's selectionArgs to keep them in order. With getAll true no status
        // filter is applied.
        if (!getAll) {
            selectQuery += " AND status = ? ";
            if (selectionArgs == null) {
                selectionArgs = new String[]{"done"};
            } else {
                selectionArgs = AppUtils.concatArrays(selectionArgs, new String[]{"done"});
            }
        }
        List<TaskSchedule> results = new ArrayList<>();
        // Closes the subquery opened above before the order clause is added.
        selectQuery += " ) " + orderBy;
        Cursor cursor = rawQuery(selectQuery, selectionArgs);
        try {
            while (cursor != null && cursor.moveToNext()) {
                TaskSchedule pt = readParallelTask(cursor);
                results.add(pt);
            }
        } catch (Exception e) {
            AppUtils.logError("e", "getValues", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return results;
    }
}
