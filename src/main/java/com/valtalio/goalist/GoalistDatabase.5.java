package com.valtalio.goalist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Process;
import android.provider.BaseColumns;
import android.util.SparseArray;
import android.util.SparseIntArray;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.checklist.Checklist;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TaskSet;
import com.valtalio.goalist.checklist.TimedRecord;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.filesystem.FileUtils;
import com.valtalio.goalist.graphs.GraphData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class GoalistDatabase extends SQLiteOpenHelper {

    protected static Context appContext;

    private static int openCount = 0;
    private SQLiteDatabase database;
    private static Handler handler;

    private String dbFilePath;


    /**
     * Returns {status, affected row count as text}, or {null, "-1"} when the database is not open.
     * The row is matched on day, tracker and timestamp together.
     */
    public String[] updateManualTrackerData(TimedRecord data, int dayId) {

        String[] result = { null, "-1" };

        if (!isDatabaseOpen()) {
            return result;
        }

        database.beginTransaction();

        try {
            ContentValues values = manualTrackerDataToValues(data);

            int count = database.update("manual_tracker_data",
                    values, "day_id = " + dayId + " AND tracker_id = " + data.getTrackerId() + " AND timestamp = " + data.getTimestamp(),
                    new String[]{});
            result[1] = "" + count;

            // The change is committed only when a row matched. With zero matches, endTransaction
            // rolls back and an error message is returned.
            if (count > 0) {
                result[0] = "OK";
                database.setTransactionSuccessful();

                notifyDataChanged("updateManualTrackerData");
                Ops.markLogChecked(appContext, "updateManualTrackerData");

                clearGoalTrackers(appContext, data.getTrackerId());

                AppUtils.sendAnalyticsEvent(appContext, "Usage",
                        "Log usage", "Log record edited");
            } else {
                result[0] = errorMessage(null);
            }

        } catch (Exception e) {
            result[0] = errorMessage(e);
        } finally {
            database.endTransaction();
        }

        return result;

    }

    /**
     * Returns the resource string when checked is non-null, otherwise the error message for e.
     */
    public String resultMessage(int message, Exception e, Object checked) {
        String result;
        if (checked != null) {
            result = getStringResource(message);
        } else {
            result = errorMessage(e);
        }
        return result;
    }

    /**
     * An empty selection lists every item, sorted by name with SQLite's locale-aware collation.
     */
    public List<GoalProgress> listNamedItems() {
        return findValues("", null,
                "name COLLATE LOCALIZED ");
    }

    public GraphData getAggregate(int trackerId, String periodId) {
        return getManualTrackerGraph(trackerId, periodId, " SUM ");
    }

    /**
     * The cursor must contain every column read here. A missing name makes getColumnIndex return
     * -1, and the get call then fails.
     */
    public Task readTask(Cursor cursor) {
        Task task = new Task();

        task.setId(cursor.getInt(cursor.getColumnIndex("id")));
        task.setCategoryId(cursor.getInt(cursor.getColumnIndex("category_id")));
        task.setValueId(cursor.getInt(cursor.getColumnIndex("value_id")));
        task.setGoalId(cursor.getInt(cursor.getColumnIndex("goal_id")));
        task.setProjectId(cursor.getInt(cursor.getColumnIndex("project_id")));
        task.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
        task.setName(cursor.getString(cursor.getColumnIndex("name")));
        task.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        task.setRemindByDefault(cursor.getString(cursor.getColumnIndex("remind_by_default")));
        task.setFdByDefault(cursor.getString(cursor.getColumnIndex("fd_by_default")));
        task.setEveryday(cursor.getString(cursor.getColumnIndex("everyday")));
        task.setEverydayData(cursor.getString(cursor.getColumnIndex("everyday_data")));
        task.setDefaultDuration(
                appContext, cursor.getInt(cursor.getColumnIndex("default_duration")));
        task.setSound(cursor.getString(cursor.getColumnIndex("sound")));
        task.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        task.setNtNoteIds(cursor.getString(cursor.getColumnIndex("nt_note_ids")));
        task.setNtDailyNoteIds(cursor.getString(cursor.getColumnIndex("nt_daily_note_ids")));
        task.setColor(cursor.getString(cursor.getColumnIndex("color")));
        task.setTaskType(cursor.getInt(cursor.getColumnIndex("task_type")));
        task.setTaskClIdRef(cursor.getInt(cursor.getColumnIndex("task_cl_id_ref")));

        return task;
    }

    public ContentValues toChecklistValues(Checklist checklist) {

        ContentValues values = new ContentValues();

        values.put("cl_id", checklist.getChecklistId());
        values.put("cl_name", checklist.getTitle());
        values.put("cl_type", checklist.getPosition());
        values.put("cl_elems", checklist.encode(10));

        return values;

    }

    /**
     * Returns {status, row count as text}, or {null, "-1"} when the database is not open. The
     * change is committed and "OK" reported even when no row has this id.
     */
    public String[] updateManualTrackerGroup(CodedValue trackerGroup) {

        String[] result = { null, "-1" };

        if (!isDatabaseOpen()) {
            return result;
        }

        database.beginTransaction();

        try {
            ContentValues values = manualTrackerGroupToValues(trackerGroup);

            int count = database.update("manual_tracker_group", values, "id = " + trackerGroup.getCode(), new String[]{});
            result[1] = "" + count;

            database.setTransactionSuccessful();
            result[0] = "OK";

            notifyDataChanged("updateManualTrackerGroup");
            Ops.markStatsChecked(appContext, "updateManualTrackerGroup");

            AppUtils.sendAnalyticsEvent(appContext, "Usage",
                    "Log usage", "Log group edited");

        } catch (SQLiteConstraintException c) {
            result[0] = resultMessage(R.string.mtg_exists, null, getManualTrackerGroupByName(trackerGroup.getValue()));
        } catch (Exception e) {
            result[0] = errorMessage(e);
        } finally {
            database.endTransaction();
        }

        return result;
    }

    public void rebuildSearchIndex(boolean force) {

        // Unless forced, the rebuild is skipped when the index was built at or after the last
        // settings check.
        if (!force) {

            long lastSearchUpdate = Ops.getLastSearchUpdate(appContext);
            long lastSettingsCheck = Ops.getLastSettingsCheck();

            if (lastSearchUpdate >= lastSettingsCheck) {
                return;
            }

        }

        // The rebuild runs on its own thread at lowest priority, inside one transaction on the
        // shared database. Any exception rolls everything back, including the DELETE below, so the
        // previous index stays intact. The rebuild is marked done only after a commit.
        Thread indexer = new Thread(new Runnable() {
            @Override
            public void run() {

                database.beginTransaction();

                try {

                    Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

                    List<ElementStyle> categoryList = getCategories(1, true);

                    SparseArray<String> categoryNames =
                            AppUtils.buildCategoryNames(appContext, categoryList, true, false);

                    // The entry keyed -1 is dropped so no category loop below touches rows that
                    // use -1 as category_id.
                    categoryNames.remove(-1);

                    SparseIntArray categoryOrder =
                            AppUtils.toSparseIntArray(appContext, categoryList);

                    String imgPrefix = "'" + AppUtils.getDrawableUriPrefix(appContext)
                            + "search_cc_' || ";

                    int taskSetCatId = Categories.getTaskSetsId(appContext);
                    getCategoryById(taskSetCatId);

                    ThemeResolver themeResolver =
                            ThemeResolver.resolve(appContext, AppUtils.getThemeId(appContext));
                    String taskSetsIcon = AppUtils.findDrawablePath(
                            appContext, themeResolver, "ic_menu_task_sets_grey_s");

                    database.execSQL(
                            " DELETE FROM search_add_task_FTS3");

                    // Fixed entries use negative ids (-99, -100), category_id -1 and
                    // category_order -3. This keeps them apart from task rows and out of the usage
                    // update, which only touches positive ids.
                    String sql = "INSERT INTO search_add_task_FTS3 ( "
                            + "id , name , "
                            + "name_lc , "
                            + "path , category_id , "
                            + "category_order )  VALUES  ( "
                            + "-99 , '"
                            + appContext.getString(R.string.nav_categories) + "' , '"
                            + appContext.getString(R.string.nav_categories) + "' , '"
                            + appContext.getString(R.string.browse_and_select) + "'"
                            + " ,  -1"
                            + "  ,  -3  ) ";
                    database.execSQL(sql);

                    sql = "INSERT INTO search_add_task_FTS3 ( "
                            + "id , name , "
                            + "name_lc , "
                            + "path , category_id , "
                            + "category_order )  VALUES  ( "
                            + "-100 , '"
                            + appContext.getString(R.string.new_task) + "' , '"
                            + appContext.getString(R.string.new_task) + "' , '"
                            + appContext.getString(R.string.search_add_task_summary) + "'"
                            + " ,  -1"
                            + "  ,  -3  ) ";
                    database.execSQL(sql);

                    // The 1-minute entry is added only when the minimum task duration is 1. The 5
                    // to 1440 minute entries are always added.
                    if (AppUtils.getTaskMinDuration(appContext) == 1) {
                        sql = buildSearchAddTaskSql(1, categoryNames);
                        database.execSQL(sql);
                    }

                    sql = buildSearchAddTaskSql(5, categoryNames);
                    database.execSQL(sql);

                    sql = buildSearchAddTaskSql(15, categoryNames);
                    database.execSQL(sql);

                    sql = buildSearchAddTaskSql(30, categoryNames);
                    database.execSQL(sql);

                    sql = buildSearchAddTaskSql(60, categoryNames);
                    database.execSQL(sql);

                    sql = buildSearchAddTaskSql(120, categoryNames);
                    database.execSQL(sql);

                    sql = buildSearchAddTaskSql(180, categoryNames);
                    database.execSQL(sql);

                    sql = buildSearchAddTaskSql(240, categoryNames);
                    database.execSQL(sql);

                    sql = buildSearchAddTaskSql(480, categoryNames);
                    database.execSQL(sql);

                    sql = buildSearchAddTaskSql(720, categoryNames);
                    database.execSQL(sql);

                    sql = buildSearchAddTaskSql(1440, categoryNames);
                    database.execSQL(sql);

                    // Active tasks get the path value|goal|project. The next insert covers tasks
                    // whose project is named '-_', which get the path value|goal only.
                    sql = "INSERT INTO search_add_task_FTS3 ( "
                            + "id , name , "
                            + "name_lc , "
                            + "path , color , "
                            + "category_order )  SELECT "
                            + "new_task.id , new_task.name , new_task.name_lc"
                            + " , value.name ||  '|'  || goal.name"
                            + " ||  '|'  || project.name AS path"
                            + " , " + imgPrefix + "new_task.color, -1"
                            + " FROM new_task,value,goal,project"
                            + " WHERE new_task.value_id=value.id and new_task.goal_id=goal.id and new_task.project_id=project.id"
                            + " AND project.name != '-_' AND new_task.status = 'active'";
                    database.execSQL(sql);

                    sql = "INSERT INTO search_add_task_FTS3 ( "
                            + "id , name , "
                            + "name_lc , "
                            + "path , color , "
                            + "category_order )  SELECT "
                            + "new_task.id , new_task.name , new_task.name_lc"
                            + " , value.name ||  '|' "
                            + " || goal.name AS path"
                            + " , " + imgPrefix + "new_task.color, -1 "
                            + " FROM new_task,value,goal,project"
                            + " WHERE new_task.value_id=value.id and new_task.goal_id=goal.id and new_task.project_id=project.id"
                            + " AND project.name = '-_' AND new_task.status = 'active'";
                    database.execSQL(sql);

                    // Every task of type 0 or 2 first gets the path of the category at index 0.
                    // The loop below replaces it for every other category.
                    sql = "INSERT INTO search_add_task_FTS3 ( "
                            + "id , name , "
                            + "name_lc , "
                            + "path , category_id , "
                            + "color )  SELECT "
                            + "id , name , "
                            + "name_lc , '"
                            + categoryNames.valueAt(0)
                            + "' , category_id , " + imgPrefix + "new_task.color"
                            + " FROM new_task WHERE "
                            + " ( task_type = 0 OR task_type = 2 ) "
                            + " AND new_task.status = 'active'";
                    database.execSQL(sql);

                    // Task set rows get id -10000 - set id, so set 5 becomes -10005. This can
                    // never collide with task ids or the fixed -99/-100 rows. used is fixed at
                    // 100000 and category_order at -2. Only sets with at least one map_set_task
                    // row are indexed.
                    sql = "INSERT INTO search_add_task_FTS3 ( "
                            + "id , name , "
                            + "name_lc , "
                            + "path , color , "
                            + "category_order , used )"
                            + "  SELECT "
                            + "-10000 - id"
                            + " , name , "
                            + "name_lc"
                            + " , '" + appContext.getString(R.string.task_set) + "'"
                            + " , '" + taskSetsIcon + "'"
                            + " ,  -2  , 100000"
                            + " FROM task_set WHERE  EXISTS "
                            + " (  SELECT 1 FROM map_set_task WHERE set_id = id ) "
                            + " ; ";

                    database.execSQL(sql);

                    // Index 0 is skipped for the path because those rows already carry its name.
                    // category_order is set for every category, and a category missing from
                    // categoryOrder gets 0.
                    for (int c = 0; c < categoryNames.size(); c++) {
                        if (c > 0) {
                            sql = "UPDATE search_add_task_FTS3 SET "
                                    + "path = '"
                                    + categoryNames.valueAt(c)
                                    + "' WHERE category_id = " + categoryNames.keyAt(c);
                            database.execSQL(sql);
                        }
                        sql = "UPDATE search_add_task_FTS3 SET "
                                + "category_order = " + categoryOrder.get(categoryNames.keyAt(c))
                                + " WHERE category_id = " + categoryNames.keyAt(c);
                        database.execSQL(sql);
                    }

                    // The temp tables are dropped first because a failed run skips the drops at
                    // the end and leaves them on this connection.
                    database.execSQL("drop table if exists VariablesPT;");
                    database.execSQL("CREATE TEMP TABLE IF NOT EXISTS VariablesPT (Id INT PRIMARY KEY, Value INT);");
                    database.execSQL("drop table if exists Variables;");
                    database.execSQL("CREATE TEMP TABLE IF NOT EXISTS Variables (Id INT PRIMARY KEY, Value INT);");
                    // Variables holds one row per task: how many map_list_task rows it has on days
                    // within the last 90 days.
                    database.execSQL("INSERT INTO Variables(Id,Value) SELECT task_id,count(*) from "
                            + "map_list_task,day_list where "
                            + "map_list_task.day_list_id=day_list.id"
                            + " AND day_list.day "
                            + "> (select date('now', '-90 day'))"
                            + " group by task_id order by task_id;");
                    // VariablesPT holds the same count, over the same 90 days, for tasks reached
                    // through parallels.
                    database.execSQL("INSERT INTO VariablesPT(Id,Value)"
                            + " select pt_task_id, count(*) as count"
                            + " from parallels,map_list_task"
                            + ",day_list"
                            + " where pt_id"
                            + "=map_list_task.mlt_pt_id"
                            + " and map_list_task"
                            + ".day_list_id=day_list.id"
                            + " and day_list.day > (select date('now', '-90 day'))"
                            + " group by pt_task_id;");
                    // Tasks that appear only in parallels are seeded with 0, so the next update
                    // can add their parallel count. For example, 12 direct uses plus 3 parallel
                    // uses gives 15.
                    database.execSQL("INSERT OR IGNORE INTO Variables (Id,Value)" +
                            " select Id,0 from VariablesPT;");
                    database.execSQL("UPDATE Variables set Value=Value+coalesce((SELECT Value from VariablesPT"
                                    + " where VariablesPT.Id=Variables.Id), 0);");

                    // Buckets the 90-day use count into a coarse rank with integer division. For
                    // example, 2500 becomes 2000, 347 becomes 300, 15 becomes 10, and 9 becomes 0.
                    // A task with no Variables row gets NULL comparisons and falls through to 0.
                    // Only ids above 0 are touched, so the fixed rows and task sets keep their
                    // preset values.
                    sql = " UPDATE search_add_task_FTS3"
                            + " SET used"
                            + " = "
                            + " ( "
                            + " select "
                            + " case when "
                            + " (select Value from Variables where Variables.Id=search_add_task_FTS3.id) "
                            + " > 1000 then "
                            + " (select Value from Variables where Variables.Id=search_add_task_FTS3.id) "
                            + " / 1000 * 1000 "
                            + " else "
                            + "     case when "
                            + " (select Value from Variables where Variables.Id=search_add_task_FTS3.id) "
                            + " > 100 then "
                            + " (select Value from Variables where Variables.Id=search_add_task_FTS3.id) "
                            + " / 100 * 100 "
                            + "     else "
                            + "        case when "
                            + " (select Value from Variables where Variables.Id=search_add_task_FTS3.id) "
                            + " > 10 then "
                            + " (select Value from Variables where Variables.Id=search_add_task_FTS3.id) "
                            + " / 10 * 10 "
                            + "         else 0 "
                            + "        end "
                            + "     end "
                            + " end "
                            + " ) "
                            + " WHERE id > "
                            + " 0 ";
                    database.execSQL(sql);


                    database.execSQL("DROP TABLE VariablesPT;");
                    database.execSQL("DROP TABLE Variables;");

                    database.setTransactionSuccessful();
                    Ops.markSearchUpdate(appContext);

                } catch (Exception e) {
                    AppUtils.logError("e", "Error", e);
                } finally {
                    database.endTransaction();
                }
            }
        });

        indexer.start();
    }

    /**
     * Copies the database file into cacheDir/<name>/<name>. When asked, it adds a zip of the audio
     * directory there, then zips that folder into cacheDir/<name>.zip. Errors are only logged.
     */
    public File exportToZip(String backupFileName, boolean includeAudio) {

        File packedFile = null;

        try {

            File currentDB = getDatabaseFile();

            FileInputStream input = new FileInputStream(currentDB);

            FileChannel src = input.getChannel();

            File tempPath = appContext.getCacheDir();

            File tmpExportDir = new File(tempPath, backupFileName);
            tmpExportDir.mkdirs();

            File backupDB = new File(tmpExportDir, backupFileName);

            FileOutputStream output = new FileOutputStream(backupDB);

            FileChannel dst = output.getChannel();
            dst.transferFrom(src, 0, src.size());

            input.close();
            output.close();
            src.close();
            dst.close();

            output.close();
            input.close();

            packedFile = new File(tempPath, backupFileName + ".zip");

            if (includeAudio) {
                File audioDir = AppUtils.getAudioStoreDir(appContext);

                File[] files = audioDir.listFiles();

                // The audio archive is written only when the audio directory has at least one
                // file.
                if (files != null && files.length > 0) {
                    File audioBackupFile = new File(tmpExportDir,
                            FileUtils.getFileName(audioDir.getAbsolutePath()) + ".zip");
                    FileUtils.zipFile(audioDir.getAbsolutePath(), audioBackupFile.getAbsolutePath(), false);
                }
            }

            FileUtils.zipFile(tmpExportDir.getAbsolutePath(), packedFile.getAbsolutePath(), true);

        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logMessage(appContext, "e", "Error", e);
        }

        return new File(packedFile.getAbsolutePath());
    }

    /**
     * Returns null when no tracker has this id or the read fails.
     */
    public TaskObject getManualTrackerById(int trackerId) {

        TaskObject mtType = null;
        String query = " SELECT * FROM manual_tracker WHERE "
                + "id = " + trackerId + " ; ";
        Cursor cursor = rawQuery(query, new String[]{});
        try {

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mtType = trackerFromCursor(cursor, false);
                }
            }

        } catch (Exception e) {
            AppUtils.logError("e", "getManualTrackerById", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mtType;

    }

    /**
     * GROUP BY n_task_id gives at most one row, already comma-joined by GROUP_CONCAT. The result
     * is an empty string when the task has no such notes.
     */
    public String getNoteIdsForTask(int taskId) {
        String noteIds = "";
        String query = " SELECT "
                + " GROUP_CONCAT "
                + " ( n_id"
                + " ) "
                + " FROM notes WHERE "
                + "n_type = 40 AND n_task_id = " + taskId
                + " GROUP BY n_task_id";
        Cursor cursor = rawQuery(query, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                if (!AppUtils.isBlank(noteIds)) {
                    noteIds += ",";
                }
                noteIds += cursor.getString(0);
            }
        } catch (Exception e) {
            AppUtils.logError("e", "Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return noteIds;
    }

    /**
     * usedRids must hold the rids already taken, so the new random rid, bounded by 32767, is
     * unique among them.
     */
    public ContentValues toTaskValues(ChecklistTask element, List<Integer> usedRids) {

        ContentValues values = new ContentValues();

        values.put("task_id", element.getTaskId());
        values.put("task_type", element.getTaskType());
        values.put("day_list_id", element.getPriority());
        values.put("duration", element.getDuration());
        values.put("fixed_duration", element.getCount());
        values.put("is_fixed_start", element.isCompleted() ? "Y" : "N");
        values.put("fixed_start_rel", element.getReminderTime());
        values.put("position", element.getListPosition());
        values.put("status", element.getStatusText());
        values.put("remind", element.getRemind());
        values.put("rid", AppUtils.randomNotInList(32767, usedRids));
        values.put("task_cl", element.getNote());
        values.put("mlt_pt_id", element.getParallelTaskId());
        values.put("mlt_note_ids", element.getNoteIds());

        return values;

    }

    /**
     * The note row is keyed by n_id, taken from getFontSize(). Failures are logged only, with no
     * transaction.
     */
    public void updateNote(ViewSettings note) {

        if (!isDatabaseOpen()) {
            return;
        }

        try {
            ContentValues values = noteToContentValues(note);

            database.update("notes", values,
                    "n_id = " + note.getFontSize(), null);

            notifyDataChanged("updateNote");
        } catch (Exception e) {
            AppUtils.logError("e", "Error", e);
        }

    }

    /**
     * True when the task has another row in this checklist besides the element's own row. The own
     * row is identified by day_list_id, rid and position together. The checklist is matched by
     * prefix: checklistId 12 gives "12/%".
     */
    public boolean hasConflictingSlot(ChecklistTask element, int checklistId) {

        boolean result = false;

        Cursor cursor = rawQuery(
                " SELECT 1 FROM map_list_task"
                        + " WHERE task_id = " + element.getTaskId()
                        + " AND "
                        + " NOT "
                        + " ( day_list_id = " + element.getPriority()
                        + " AND rid = " + element.getActiveNumber()
                        + " AND position = " + element.getListPosition()
                        + " ) "
                        + " AND task_cl LIKE ? "
                        + " LIMIT 1 "
                        + " ; ",
                new String[] { checklistId + "/%" }
        );

        try {

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = true;
                }
            }

        } catch (Exception e) {
            AppUtils.logError("e", "Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;

    }

    /**
     * A status of -1 means any status. The shown filter is joined with AND or WHERE depending on
     * whether a status clause exists.
     */
    public List<ElementStyle> getCategories(int status, boolean onlyShownOnes) {
        List<ElementStyle> categoryList = new ArrayList<>();
        String categoriesQuery = " SELECT * FROM category";
        if (status != -1) {
            categoriesQuery = categoriesQuery + " WHERE status = " + status;
        }
        if (onlyShownOnes) {
            categoriesQuery = categoriesQuery
                    + ((status != -1) ? " AND " : " WHERE ")
                    + "shown = 1";
        }
        categoriesQuery = categoriesQuery + " ORDER BY position ; ";
        Cursor cursor = rawQuery(categoriesQuery, null);
        try {

            while (cursor != null && cursor.moveToNext()) {
                ElementStyle category = categoryFromCursor(cursor);
                categoryList.add(category);
            }

        } catch (Exception e) {
            AppUtils.logError("e", "getCategories", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return categoryList;
    }

    /**
     * Returns the first tracker with this exact name, or null when none matches or the query
     * fails.
     */
    public TaskObject getManualTrackerByName(String name) {

        TaskObject mtType = null;
        String query = " SELECT * FROM manual_tracker WHERE "
                + "name = ?  ; ";
        Cursor cursor = rawQuery(query, new String[]{name});
        try {

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mtType = trackerFromCursor(cursor, false);
                }
            }

        } catch (Exception e) {
            AppUtils.logError("e", "getManualTrackerByName", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mtType;

    }

    /**
     * Returns the first matching set, or null when there is none.
     */
    public TaskSet getTaskSetById(int setId) {
        List<TaskSet> set = getTaskSets("task_set.id = " + setId, null, null);
        if (set != null && set.size() > 0) {
            return set.get(0);
        }
        return null;
    }

    public ContentValues toGoalValues(ChecklistEntry entry) {

        ContentValues values = new ContentValues();

        values.put("value_id", entry.getGroupId());
        values.put("name", entry.getTitle());
        values.put("status", entry.getStatus());
        values.put("prefix", entry.getLevel());
        values.put("suffix", entry.getMaxCount());
        values.put("deadline", entry.getTimestamp());
        values.put("description", entry.getNotes());
        values.put("state", entry.getCategory());
        values.put("state_day", entry.getDescription());

        return values;

    }

    /**
     * primaryKeyClause is a column-list fragment for CREATE TABLE statements keyed on id.
     */
    public abstract static class IdColumns implements BaseColumns {
        public static String primaryKeyClause = " PRIMARY KEY (id)";
    }

}
