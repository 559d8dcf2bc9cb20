package com.valtalio.goalist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.ListOption;
import com.valtalio.goalist.checklist.TimedRecord;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.checklist.ReminderTarget;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoalistDatabase extends SQLiteOpenHelper {

    public static Map<String, Integer> columnIndexes;

    private SQLiteDatabase database;
    private static GoalistDatabase instance;
    private String dbFilePath;

    protected static Context appContext;

    private static boolean busy = false;

    private static Handler handler = null;

    /**
     * Only non-folder tasks are counted, 1-based, and the first one whose count reaches position
     * is a candidate, so a position of 0 or 1 starts at the first non-folder task. With openedTask
     * set, later non-folder tasks are tried until an open one is found. Example: [folder, A,
     * B(open), C] with position 2 gives B, and with position 1 and openedTask true gives B when A
     * is closed. Returns null for a null or empty list, or when nothing qualifies.
     */
    public static ChecklistTask findTaskAt(int position, boolean openedTask, List<ChecklistTask> tasks) {
        if (tasks == null || tasks.size() == 0) {
            return null;
        }
        int count = 0;
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).isFolder() == false) {
                count++;
                if (count >= position) {
                    if ((openedTask && tasks.get(i).isOpen()) || (openedTask == false)) {
                        return tasks.get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds an UPDATE that moves one mapping row, keyed by day list, task id and rid, down by one
     * position. Other rows in the list are not shifted.
     */
    private String shiftPositionQuery(int day_list_id, ChecklistTask ct) {
        StringBuilder conditionStringBuilder = new StringBuilder();

        conditionStringBuilder.append(" UPDATE ")
                .append("map_list_task")
                .append(" SET ")
                .append("position").append(" = ").append("position").append(" + 1 ")
                .append(" WHERE ")
                .append("day_list_id").append(" = ").append(day_list_id)
                .append(" AND ")
                .append("task_id").append(" = ").append(ct.getTaskId())
                .append(" AND ").append("rid").append(" = ").append(ct.getRid());

        return conditionStringBuilder.toString();
    }

    /**
     * Returns the File even when storage is not writable and no folder was created, so callers
     * must check that it exists. It is null only if an exception occurs before it is assigned.
     */
    public static File getBackupDirectory() {
        File directory = null;
        try {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            directory = new File(externalStorageDirectory, AppUtils.getBackupFolderName(appContext));
            if (externalStorageDirectory.canWrite()) {
                directory.mkdirs();
            } else {
                AppUtils.logWithTag("e", "SD card not writable");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return directory;
    }

    public static String getDatabaseFilePath() {
        return Environment.getDataDirectory() + "/data/" + AppUtils.getAppPackageName() + "/databases/goalistic.db";
    }

    /**
     * The order matters: listeners are notified first, then the import is handled, then the search
     * table is rebuilt and the settings check is marked.
     */
    private void onDatabaseImported() {
        notifyDataChanged("importDatabase");
        Ops.handleImport(appContext);
        recreateSearchTable();
        Ops.markSettingsCheck("stepByStepUpgrades");
    }

    /**
     * Returns null while busy is set, or when no open instance exists and context is null. If
     * construction throws, the previous instance is returned, which may be null or closed. The
     * application context is kept so no Activity is held by the singleton.
     */
    public static synchronized GoalistDatabase getInstance(Context context) {
        if (busy) {
            return null;
        }
        if ((instance == null) || (instance.isDatabaseOpen() == false)) {
            if (context == null) {
                return null;
            }
            try {
                instance = new GoalistDatabase(context.getApplicationContext(), AppUtils.getCallerTrace());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    private void openDb(String caller) {
        Log.i("DB", "DBAccess: openDb caller: " + caller);
        database = getReadableDatabase();
        // SQLite keeps foreign key enforcement per connection and off by default, so it must be
        // switched on after every open. ANALYZE refreshes the statistics the query planner uses.
        database.execSQL("PRAGMA foreign_keys = ON;");
        database.execSQL("ANALYZE");
    }

    /**
     * This is the last sync time from Ops, not the wall clock.
     */
    public static long currentTime() {
        return Ops.getLastSyncAt();
    }

    /**
     * Writes an explicit NULL, so an update clears the column instead of leaving it out.
     */
    public void putNullableString(ContentValues cv, String columnName, String columnValue) {
        if (columnValue == null) {
            cv.putNull(columnName);
        } else {
            cv.put(columnName, columnValue);
        }
    }

    public List<ChecklistEntry> getActiveGoals(String goalsCondition, String[] selectionArgs) {
        List<ChecklistEntry> items = new ArrayList<>();
        // SQL statement
        String rawQuery = " SELECT " + "goal" + "." + "id" + " , " +
                "goal" + "." + "name" + " , " +
                "goal" + "." + "value_id" + " , " +
                "goal" + "." + "state" + " , " +
                "goal" + "." + "state_day" + " , " +
                "goal" + "." + "description" + " , " +
                "goal" + "." + "status" + " , " +
                "value" + "." + "color"  + " , " +
                "value" + "." + "name" +
                " FROM " + "goal" + " , " + "value" +
                " WHERE " + "goal" + "." + "value_id" + " = " + "value" + "." + "id" +
                " AND " + "goal" + "." + "status" + " = ? " +
                ((goalsCondition == null || goalsCondition.equals("")) ? "" : " AND  ( " + goalsCondition + " ) " ) +
                " ORDER BY " + "value" + "." + "name" +
                " COLLATE LOCALIZED " + " , " +
                "goal" + "." +  "value_id" + " , " +
                "goal" + "." +  "name"
                + " COLLATE LOCALIZED "
                ;

        int startIndex;
        if (selectionArgs == null) {
            startIndex = 0;
        } else {
            startIndex = selectionArgs.length;
        }
        // Slot 0 always binds the status placeholder. Example: selectionArgs {"5"} becomes
        // {"active", "5"}, and null becomes {"active"}.
        String[] fullSelectionArgs = new String[startIndex + 1];
        fullSelectionArgs[0] = "active";
        for (int index = 0; index < startIndex; index++) {
            fullSelectionArgs[index + 1] = selectionArgs[index];
        }

        Cursor cursor = rawQuery(rawQuery, fullSelectionArgs);

        try {
            while (cursor != null && cursor.moveToNext()) {
                ChecklistEntry item = new ChecklistEntry();
                // Columns are read by position because goal.name and value.name share a name.
                // These indexes must follow the SELECT list order.
                item.setId(cursor.getInt(0));
                item.setName(cursor.getString(1));
                item.setValueId(cursor.getInt(2));
                item.setState(cursor.getString(3));
                item.setStateDay(cursor.getString(4));
                item.setDescription(cursor.getString(5));
                item.setStatus(cursor.getString(6));
                item.setColor(cursor.getString(7));
                item.setValueName(cursor.getString(8));
                items.add(item);
            }
        } catch (Exception e) {
            printStackTraceIfDebug(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Reopens once if the connection was closed. Returns null when it is still closed or the query
     * throws, so every caller must check for null.
     */
    public Cursor rawQuery(String sqlQuery, String[] selectionArgs) {
        if (database.isOpen() == false) {
            database = getReadableDatabase();
            if (database.isOpen() == false) {
                return null;
            }
        }
        Cursor cursor;
        try {
            cursor = database.rawQuery(sqlQuery, selectionArgs);
        } catch (Exception e) {
            printStackTraceIfDebug(e);
            return null;
        }
        return cursor;
    }

    // By value and the status of not archived
    public List<ChecklistEntry> getUnarchivedGoalsForValue(int value_id) {
        // "archived%" excludes every status that begins with "archived". This condition carries
        // its own WHERE, unlike the one built in getUnarchivedTasks.
        StringBuilder goalsConditionStringBuilder = new StringBuilder();
        goalsConditionStringBuilder.append(" WHERE ")
                .append("status").append(" NOT LIKE ? ")
                .append(" AND ")
                .append("value_id")
                .append(" = ").append(value_id);
        return getGoals(goalsConditionStringBuilder.toString(), new String[]{"archived%"}, null);
    }

    /**
     * Returns null when the tracker has no stored records and no pending value.
     */
    public TimedRecord getLastLogRecord(int trackerId) {
        // A value still pending in memory takes precedence over the stored records
        if (Ops.getPendingValue(trackerId) > 0) {
            TimedRecord record = new TimedRecord();
            record.setLabel(Ops.getPendingDay(appContext));
            record.setRank(Ops.getPendingDayId(appContext));
            record.setOrdinal(trackerId);
            record.setCreatedAt(Ops.getPendingTimestamp(trackerId));
            record.setTotal(Ops.getPendingValue(trackerId));
            return record;
        }
        String rawQuery = " SELECT * FROM manual_tracker_data , manual_tracking_days WHERE manual_tracker_data.day_id = manual_tracking_days.id AND tracker_id = "
                + trackerId + " ORDER BY day DESC  , timestamp DESC  LIMIT 1 ";
        Cursor cursor = rawQuery(rawQuery, null);
        TimedRecord record = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                record = cursorToLogRecord(cursor);
            }
        } catch (Exception e) {
            AppUtils.logError("e", "getLastLogRecord", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return record;
    }

    /**
     * Columns are looked up by name. A missing column makes getColumnIndex return -1, and the read
     * then throws.
     */
    public TimedRecord cursorToLogRecord(Cursor cursor) {
        TimedRecord i = new TimedRecord();
        i.setLabel(cursor.getString(cursor.getColumnIndex("day")));
        i.setRank(cursor.getInt(cursor.getColumnIndex("day_id")));
        i.setOrdinal(cursor.getInt(cursor.getColumnIndex("tracker_id")));
        i.setCreatedAt(cursor.getLong(cursor.getColumnIndex("timestamp")));
        i.setTotal(cursor.getInt(cursor.getColumnIndex("value")));
        i.setNote(cursor.getString(cursor.getColumnIndex("note")));
        return i;
    }

    /**
     * result[0] is "OK" or an error message, and result[1] is the affected row count as text. When
     * the database is closed, result[0] stays null and result[1] is "-1".
     */
    public String[] updateGoal(ChecklistEntry goal, boolean syncerCall) {
        String[] result = new String[2];
        long rc;

        result[1] = "-1";
        if (isDatabaseOpen() == false) {
            return result;
        }
        database.beginTransaction();
        try {
            ContentValues updateValues = toGoalValues(goal);
            String updateWhere = "id" + " = " + goal.getId();
            String[] whereArgs = new String[]{};
            rc = database.update("goal", updateValues, updateWhere, whereArgs);
            result[1] = rc + "";
            // Success is marked before the refresh and notify calls. If one of them throws,
            // result[0] gets the error text, but endTransaction still commits the update.
            database.setTransactionSuccessful();
            result[0] = "OK";
            Ops.markGoalChanged(appContext, "updateGoal");
            refreshAfterChange("updateGoal", syncerCall);
            notifyDataChanged("updateGoal");
        } catch (Exception e) {
            result[0] = errorMessage(e);
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * MAX over no rows yields NULL, which reads as 0 here, so 0 means nothing was logged.
     */
    public long getLastLoggedTime(int trackerId) {
        long lastLoggedTime = 0L;
        // SQL statement
        String rawQuery = " SELECT " +
                "MAX(" + "timestamp" + ") " +
                " FROM " + "manual_tracker_data" + " " +
                " WHERE " + "tracker_id" + " = " + trackerId;
        Cursor cursor = rawQuery(rawQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                lastLoggedTime = cursor.getLong(0);
            }
        } catch (Exception e) {
            AppUtils.logError("e", "getLastLogged", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return lastLoggedTime;
    }

    /**
     * Null arguments clear state or state_day. Unlike updateGoal, this does not refresh or notify.
     */
    public String[] setGoalState(int goalId, String latestState, String latestStateDay) {
        String[] result = new String[2];
        long rc;

        result[1] = "-1";
        if (isDatabaseOpen() == false) {
            return result;
        }
        database.beginTransaction();
        try {
            ContentValues updateValues = new ContentValues();
            putNullableString(updateValues, "state", latestState);
            putNullableString(updateValues, "state_day", latestStateDay);

            String updateWhere = "id" + " = " + goalId;
            String[] whereArgs = new String[]{};
            rc = database.update("goal", updateValues, updateWhere, whereArgs);
            result[1] = rc + "";
            database.setTransactionSuccessful();
            result[0] = "OK";
        } catch (Exception e) {
            result[0] = errorMessage(e);
        } finally {
            database.endTransaction();
        }
        return result;
    }

    public List<TaskSnapshot> getUnarchivedTasks(int goalId) {
        StringBuilder projectConditionStringBuilder = new StringBuilder();
        projectConditionStringBuilder.append("status").append(" NOT LIKE ? ")
                .append(" AND ")
                .append("goal_id").append(" = ").append(goalId)
                ;
        return getProjects(projectConditionStringBuilder.toString(), new String[]{"archived%"}, "name COLLATE LOCALIZED ");
    }

    /**
     * Inner join, so a tag with no mapping rows gives an empty list.
     */
    public List<ReminderTarget> getTagMappings(int tagId) {
        List<ReminderTarget> entries = new ArrayList<>();
        // SQL statement
        String rawQuery = " SELECT " +
                "tag" + "." + "id" + " , " +
                "tag" + "." + "name" + " , " +
                "map_tag_element" + "." + "value_id" + " , " +
                "map_tag_element" + "." + "goal_id" + " , " +
                "map_tag_element" + "." + "project_id" + " , " +
                "map_tag_element" + "." + "task_id" + " , " +
                "map_tag_element" + "." + "task_type" +
                " FROM "
                + "tag" + " , " + "map_tag_element"
                + " WHERE " + "tag" + "." + "id"
                + " = " + "map_tag_element" + "." + "tag_id"
                + " AND " + "tag" + "." + "id" + " = " + tagId
                + " ; "
                ;
        Cursor cursor = rawQuery(rawQuery, null);

        try {
            while (cursor != null && cursor.moveToNext()) {
                entries.add(cursorToTagMapping(cursor));
            }
        } catch (Exception e) {
            AppUtils.logError("e", "getTagMappings", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return entries;
    }

    public ReminderTarget cursorToTagMapping(Cursor cursor) {
        ReminderTarget i = new ReminderTarget();
        i.ignoreInt(cursor.getInt(cursor.getColumnIndex("id")));
        i.ignoreString(cursor.getString(cursor.getColumnIndex("name")));
        i.setValueId(cursor.getInt(cursor.getColumnIndex("value_id")));
        i.setGoalId(cursor.getInt(cursor.getColumnIndex("goal_id")));
        i.setProjectId(cursor.getInt(cursor.getColumnIndex("project_id")));
        i.setTaskId(cursor.getInt(cursor.getColumnIndex("task_id")));
        i.setTaskType(cursor.getInt(cursor.getColumnIndex("task_type")));
        return i;
    }

    public void archiveManualTracker(TaskObject to1) {
        to1.setStatus(archivedCondition());
        updateManualTracker(to1);
    }

    public ReminderItem cursorToTag(Cursor cursor) {
        ReminderItem i = new ReminderItem();
        i.setId(cursor.getInt(cursor.getColumnIndex("id")));
        i.setName(cursor.getString(cursor.getColumnIndex("name")));
        i.setType(cursor.getString(cursor.getColumnIndex("type")));
        return i;
    }

    /**
     * Drop and create run in one transaction, so a failure leaves the old table in place. The
     * exception then propagates, and the settings check is marked only on success. The new table
     * starts empty. FTS3 does not enforce the declared column types or constraints.
     */
    public void recreateSearchTable() {
        String tableName = "search_add_task_FTS3";
        database.beginTransaction();
        try {
            database.execSQL("DROP TABLE IF EXISTS " + tableName);

            StringBuilder searchStringBuilder = new StringBuilder();
            searchStringBuilder
                    .append("CREATE ")
                    .append("VIRTUAL TABLE ")
                    .append(tableName)
                    // FTS uses a virtual table to perform the indexing and search functions.
                    .append(" USING ").append("fts3").append(" ")
                    .append(" ( ").
                    append("id").append(" ").append("INT").append(" ").append("UNSIGNED").append(" ").append("NOT NULL").append(" ")
                    .append(" , ")
                    .append("name").append(" ").append("VARCHAR").append(" ")
                    .append(" , ")
                    .append("name_lc").append(" ").append("VARCHAR").append(" ")
                    .append(" , ")
                    .append("path").append(" ").append("VARCHAR").append(" ").append("NOT NULL DEFAULT ''").append(" ")
                    .append(" , ")
                    .append("status").append(" ").append("VARCHAR").append(" ")
                    .append(" , ")
                    .append("color").append(" ").append("VARCHAR").append(" ")
                    .append(" , ")
                    .append("task_type").append(" ").append("INT").append(" ").append("UNSIGNED").append(" ")
                    .append(" , ")
                    .append("value_id").append(" ").append("INT").append(" ").append("UNSIGNED").append(" ")
                    .append(" , ")
                    .append("goal_id").append(" ").append("INT").append(" ").append("UNSIGNED").append(" ")
                    .append(" , ")
                    .append("project_id").append(" ").append("INT").append(" ").append("UNSIGNED").append(" ")
                    .append(" , ")
                    .append("category_id").append(" ").append("INT").append(" ")
                    .append(" , ")
                    .append("category_order").append(" ").append("INT").append(" ")
                    .append(" , ")
                    .append("used").append(" ").append("INT").append(" ").append("NOT NULL DEFAULT 0").append(" ")
                    .append(" ) ");

            database.execSQL(searchStringBuilder.toString());
            database.setTransactionSuccessful();
            Ops.markSettingsCheck("recreateSearchTable");
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Collects the goal ids that have a goal tracker for this metric and applies
     * AppUtils.setOpsLimit to each one.
     */
    public void clearGoalTrackers(Context context, int trackerId) {
        StringBuilder restrictCondition = new StringBuilder();
        restrictCondition.append(" WHERE ")
                .append("for_elem").append(" = ").append(" ").append("'").append("goal").append("'").append(" ")
                .append(" AND ")
                .append("metric_id").append(" = ").append(trackerId)
                .append(" ; ");
        List<Integer> columnValues = getIntColumnValues("tracker", "for_id", true, restrictCondition.toString());
        for (int i = 0; i < columnValues.size(); i++) {
            int goalId = columnValues.get(i);
            AppUtils.setOpsLimit(context, goalId);
        }
    }

    /**
     * With yes set, returns active goals that have at least one goal tracker. Otherwise it returns
     * those with none. The second ? binds "goal" for tracker.for_elem.
     */
    public List<ChecklistEntry> getActiveGoalsByTracker(boolean yes) {
        List<ChecklistEntry> items = new ArrayList<>();
        // SQL statement
        String rawQuery = " SELECT " + "goal" + "." + "id" + " , " +
                "goal" + "." + "name" + " , " +
                "goal" + "." + "value_id" + " , " +
                "value" + "." + "color"
                + " FROM " + "goal" + " , " + "value" +
                " WHERE "
                + "goal" + "." + "value_id" + " = " + "value" + "." + "id"
                + " AND " + "goal" + "." + "status" + " = ? "
                + " AND "
                + (yes ? "" : " NOT ")
                +" EXISTS " + " ( " +
                " SELECT " + 1 +
                " FROM " + "tracker" +
                " WHERE " + "tracker" + "." + "for_elem" + " = ? " +
                " AND " + "tracker" + "." + "for_id" + " = " + "goal" + "." + "id" +" ) "
                +
                " ORDER BY " + "value" + "." + "name" +
                " COLLATE LOCALIZED " + " , " +
                "goal" + "." +  "value_id" + " , " +
                "goal" + "." +  "name"
                + " COLLATE LOCALIZED "
                ;

        String[] selectionArgs = new String[] {"active", "goal"};

        Cursor cursor = rawQuery(rawQuery, selectionArgs);

        try {
            while (cursor != null && cursor.moveToNext()) {
                ChecklistEntry item = new ChecklistEntry();
                item.setId(cursor.getInt(0));
                item.setName(cursor.getString(1));
                item.setValueId(cursor.getInt(2));
                item.setColor(cursor.getString(3));
                items.add(item);
            }
        } catch (Exception e) {
            printStackTraceIfDebug(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return items;
    }

    /**
     * An unrecognised parentKind skips the UPDATE, but the transaction still commits and the
     * refresh and notify calls still run.
     */
    public void archiveChildTasks(String parentKind, int parentId, boolean syncer_call) {
        String whereClause = null;
        if (parentKind.equals("value")) {
            whereClause = "value_id" + " = " + parentId;
        } else
        if (parentKind.equals("goal")) {
            whereClause = "goal_id" + " = " + parentId;
        } else
        if (parentKind.equals("project")) {
            whereClause = "project_id" + " = " + parentId;
        }
        if (isDatabaseOpen() == false) {
            return;
        }
        database.beginTransaction();
        try {
            if (whereClause != null) {
                StringBuilder updateTasksStringBuilder = new StringBuilder();
                updateTasksStringBuilder.append(" UPDATE ")
                        .append("new_task").append(" SET ")
                        .append("status").append(" ").append("=").append(" ").append("'")
                        .append(archivedCondition()).append("'")
                        .append(" WHERE ");
                updateTasksStringBuilder.append(whereClause).append(" ; ");
                database.execSQL(updateTasksStringBuilder.toString());
            }
            database.setTransactionSuccessful();
            logEventQuietly("archiveChildTasks");
            refreshAfterChange("archiveChildTasks", syncer_call);
            notifyDataChanged("archiveChildTasks");
        } catch (Exception e) {
            AppUtils.logError("e", "archiveChildTasks", e);
        } finally {
            database.endTransaction();
        }
    }

    public String[] removeTaskFromSet(Task to, int setId) {
        String[] result = new String[2];
        String removeCondition;

        // result[0] is only set on failure. A successful removal leaves it null, with result[1]
        // still "-1".
        result[1] = "-1";
        if (isDatabaseOpen() == false) {
            return result;
        }
        database.beginTransaction();
        try {
            removeCondition = "set_id" + " = "
                    + setId
                    + " AND " + "set_task_id" + " = " + to.getTaskId()
                    + " AND " + "set_task_rid" + " = " + to.getRid();
            StringBuilder restrictCondition = new StringBuilder();
            restrictCondition.append("set_id").append(" = ").append(setId)
                    .append(" AND ")
                    .append("set_task_position").append(" > ").append(to.getPosition())
                    .append(" ; ")
            ;

            // The row is deleted before the shift so it is not renumbered itself. Later positions
            // then close the gap. Example: positions 1,2,3,4 with position 2 removed become 1,2,3.
            database.delete("map_set_task", removeCondition, null);
            StringBuilder updatePositionsStringBuilder = new StringBuilder();
            updatePositionsStringBuilder.append(" UPDATE ")
                    .append("map_set_task").append(" SET ")
                    .append("set_task_position").append(" = ").append("set_task_position - 1 ")
                    .append(" WHERE ").append(restrictCondition);
            database.execSQL(updatePositionsStringBuilder.toString());

            database.setTransactionSuccessful();
        } catch (Exception e) {
            result[0] = errorMessage(e);
        } finally {
            database.endTransaction();
        }
        return result;
    }

    public List<ListOption> getTaskDayLists(int taskId, int limitNum, String dateMinus30, String dateToday) {
        List<ListOption> items = new ArrayList<>();

        StringBuilder statementBuilder = new StringBuilder();
        statementBuilder.append(" SELECT ")
                .append(" DISTINCT ")
                .append("day_list").append(".").append("id")
                .append(" , ")
                .append("day_list").append(".").append("day")
                .append(" , ")
                .append("day_list").append(".").append("category")
                .append(" , ").append("day_list").append(".").append("day").append(" >= '").append(dateMinus30).append("'")
                .append(" AND ")
                .append("day_list").append(".").append("day").append(" <= '").append(dateToday).append("'")
        ;

        statementBuilder.append(" FROM ")
                .append("day_list")
                .append(" , ")
                .append("map_list_task");

        // Parallels
        if (Modules.isModuleAvailable(appContext, R.integer.mod_pt_id, 300)) {
            statementBuilder.append(" LEFT JOIN parallels ON parallels.pt_id = ")
                    .append("map_list_task").append(".").append("mlt_pt_id")
                    .append(" AND parallels.pt_task_id = ").append(taskId);
        }

        statementBuilder.append(" WHERE ").append("day_list").append(".").append("day").append(" <= '").append(dateToday).append("'")
                .append(" AND ")
                .append("day_list").append(".").append("id").append(" = ")
                .append("map_list_task").append(".").append("day_list_id")
                .append(" AND ")
                .append(" ( ").append("map_list_task").append(".").append("task_id").append(" = ").append(taskId)
        ;

        if (Modules.isModuleAvailable(appContext, R.integer.mod_pt_id, 300)) {
            statementBuilder.append(" OR ")
                    .append("pt_task_id").append(" = ").append(taskId);
        }

        statementBuilder.append(" ) ")
                .append(" AND ")
                .append("map_list_task").append(".").append("day_list_id").append(" = ")
                .append("day_list").append(".").append("id")
                .append(" ORDER BY ").append("day_list").append(".").append("day").append(" DESC ")
                .append(limitNum <= 0 ? "" : " LIMIT " + limitNum);

        Cursor cursor = rawQuery(statementBuilder.toString(), null);

        try {
            while (cursor != null && cursor.moveToNext()) {
                ListOption item = new ListOption();
                item.setId(cursor.getInt(cursor.getColumnIndex("id")));
                item.setDay(cursor.getString(cursor.getColumnIndex("day")));
                item.setCategory(cursor.getString(cursor.getColumnIndex("category")));
                item.setInRange(cursor.getInt(3));
                items.add(item);
            }
        } catch (Exception e) {
            AppUtils.logError("e", "Error", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return items;
    }

    /**
     * Any non-null whereClause returns null rather than an empty list. orderBy is spliced in as
     * raw SQL, and only tags of type "N" are returned.
     */
    public List<ReminderItem> getTags(String whereClause, String[] selectionArgs, String orderBy, boolean fromServer) {
        if (whereClause != null) {
            AppUtils.logWithTag("e", "WHERE not supported in getTags!");
            return null;
        }
        List<ReminderItem> entries = new ArrayList<>();
        if (orderBy == null) {
            orderBy = "";
        }
        if (orderBy.equals("") == false) {
            orderBy = " ORDER BY " + orderBy + " ";
        }
        String rawQuery;
        // This branch joins with map_tag_element, so only tags with at least one mapping appear,
        // once each because of the GROUP BY.
        if (fromServer) {
            rawQuery = " SELECT " +
                    "tag" + "." + "id" + " , " +
                    "tag" + "." + "name" + " , " +
                    "tag" + "." + "type" +
                    " FROM "
                    + "tag" + " , " + "map_tag_element"
                    + " WHERE "
                    + "tag" + "." + "id"
                    + " = " + "map_tag_element" + "." + "tag_id"
                    + " AND " + "tag" + "." + "type" + " = ? "
                    + ""
                    + " GROUP BY "
                    + "tag" + "." + "id"
                    + orderBy + " ; "
                    ;
        } else {
            rawQuery = " SELECT " +
                    "*" +
                    " FROM "
                    + "tag"
                    + " WHERE "
                    + "tag" + "." + "type" + " = ? "
                    + orderBy + " ; "
                    ;
        }
        String[] tagSelectionArgs = new String[] {"N"};
        Cursor cursor = rawQuery(rawQuery, tagSelectionArgs);
        try {
            while (cursor != null && cursor.moveToNext()) {
                entries.add(cursorToTag(cursor));
            }
        } catch (Exception e) {
            AppUtils.logError("e", "getTags", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return entries;
    }

    public void archiveGoal(ChecklistEntry goal) {
        if (isDatabaseOpen() == false) {
            return;
        }
        database.beginTransaction();
        try {
            // The inner calls refresh and notify before the outer commit, so listeners can read
            // the database before these changes are committed.
            archiveChildTasks("goal", goal.getId(), false);
            archiveProjectsByParent("goal", goal.getId(), false);
            goal.setStatus(archivedCondition());
            updateGoal(goal, false);

            database.setTransactionSuccessful();
            cleanUpDb();
            refreshAfterChange("archiveGoal", true);
            notifyDataChanged("archiveGoal");
            Ops.markGoalChanged(appContext, "archiveGoal");
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        } catch (Exception e) {
            AppUtils.logError("e", "archiveGoal", e);
        } finally {
            // Android nests the beginTransaction calls made inside archiveChildTasks and
            // updateGoal into this one, so nothing is committed until here. If an inner call ends
            // without marking success, this whole transaction rolls back even though it was marked
            // successful.
            database.endTransaction();
        }
    }

}
