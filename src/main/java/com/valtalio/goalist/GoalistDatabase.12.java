package com.valtalio.goalist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Backup;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.filesystem.FileUtils;
import com.valtalio.goalist.graphs.GraphData;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Checklist;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.model.GoalSettings;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.ReminderSettings;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskSet;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.model.TrackerEntry;
import com.valtalio.goalist.notifs.NotificationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database Helper
 */
public class GoalistDatabase extends SQLiteOpenHelper {

    protected static Context appContext;

    private static Handler handler;

    private SQLiteDatabase database;

    private static GoalistDatabase instance = null;

    private static int limit = 10;

    public static Map<String, Integer> columnIndexes;

    private static boolean busy = false;

    public abstract static class LtlColumns implements BaseColumns {
        /**
         * Each pair of task and log reference may appear at most once.
         */
        public static String uniqueColumns = " UNIQUE ("
                + "ltl_task_id_ref , "
                + "ltl_log_id_ref" + ")";
    }

    public void runAutoBackup() {

        // Auto backup does nothing unless the module check passes.
        if (!Modules.isModuleAvailable(appContext, R.integer.mod_auto_backup_id, 300)) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Lowest priority so the export does not compete with the UI thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                Map<Boolean, String> res = exportBackup("goalist-" + Backup.backupDateName(appContext) + "-auto",
                        Conf.getBoolean(appContext, PrefKey.AUTO_BACKUP_SD_INCLUDE_AUDIO.name()));
                
                if (res != null && res.containsKey(true)) {
                    // initOps is called again only when the export reported success.
                    GoalistDatabase.initOps(appContext);

                    if (!res.get(true).startsWith("Backup done")) {

                        Log.e("GoalistAutoBackup", res.get(true));

                    }
                }

                // Rotation runs whether or not this backup succeeded.
                Backup.rotateBackups(appContext);
            }
        };
        new Thread(runnable).start();

    }

    public String buildSearchAddTaskSql(int dayListId, SparseArray<String> data) {
        // Single quotes are doubled so the texts stay inside their SQL literals
        final String searchAddTaskQuickName = String.format(appContext.getString(R.string.search_add_task_ultra_title), DateTimeUtils.formatMinutes(appContext, dayListId)).replace("'", "''");
        final String searchAddTaskQuickSummary = data.get(2);
    	// The id is -100 minus the day list id, so any non-negative day list id gives a negative
    	// id (3 gives -103). The summary from data.get(2) is escaped as part of the whole
    	// formatted summary.
    	String result =
                 "INSERT INTO search_add_task_FTS3 ( "
                + "id"
                + " , " + "name"
                + " , " + "name_lc"
                + " , " + "path"
                + " , " + "category_id"
                + " ) "
                + " VALUES "
                + " ( "
                + (-100 - dayListId)
                + " , '" + searchAddTaskQuickName + "'" 
                + " , '" + searchAddTaskQuickName + "'" 
                + " , '" + String.format(appContext.getString(R.string.search_add_task_ultra_summary), searchAddTaskQuickSummary).replace("'", "''") + "'" 
                + " ,  -1 "
                + " ) "
                + " ; ";
        return result;
    }

    public String[] addProject(TaskSnapshot project, boolean reuse) {

        String[] result = new String[2];
        // result[0] holds "OK" or a message, and result[1] holds the new id or "-1". If the
        // database is closed, result[0] stays null.
        result[1] = "-1";

        if (!isDatabaseOpen()) {
            return result;
        }

        database.beginTransaction();
        try {
            ContentValues values = toProjectValues(project);

            if (reuse) {

                // With reuse, a fresh id is taken and written back into the project. Otherwise the
                // project's own id is inserted as is.
                int nextId = getNextNumber("project", "id");
                values.put("id", nextId);
                project.setId(nextId);

            } else {

                values.put("id", project.getId());

            }

            // insert returns -1 on failure, and "< 1" also treats a row id of 0 as failure. The
            // transaction is then left unmarked and rolls back.
            if (database.insert("project", null, values) < 1) {
                result[0] = resultMessage(R.string.project_exists, null, getProjectByName(project.getName(), project.getGoalId()));
            } else {
                result[1] = values.getAsString("id");
                database.setTransactionSuccessful();
                result[0] = "OK";

                refreshAfterChange("addProject", false);
                notifyDataChanged("addProject");
            }
        } catch (SQLiteConstraintException s) {
            result[0] = resultMessage(R.string.project_exists, s, getProjectByName(project.getName(), project.getGoalId()));
        } catch (Exception e) {
            result[0] = errorMessage(e);
        } finally {
            database.endTransaction();
        }

        return result;
    }

    public void deleteTag(int tagId) {
        if (!isDatabaseOpen()) {
            return;
        }

        database.beginTransaction();

        try {
            // Only the tag row is deleted here. deleteTracker removes the tag's mappings before
            // calling this.
            String whereClause = "id = " + tagId
            + ""; 

            int deleted = database.delete("tag", whereClause, null);
            database.setTransactionSuccessful();
            
            if (deleted > 0) {
                notifyDataChanged("deleteTag");
            }

        } catch (Exception e) {
            AppUtils.logError("e", "deleteTag", e);
        } finally {
            database.endTransaction();
        }

    }

    public GraphData getDayValueDataPoints(String sql, String[] where) {
        if (this.database == null || !this.database.isOpen()) {
            return null;
        }

        GraphData graphData = new GraphData();
        Cursor c = rawQuery(sql, where);
        try {
            // The query must return the label in column 0 and an integer value in column 1. No
            // rows give an empty GraphData, and a closed database gives null.
            while (c != null && c.moveToNext()) {
                graphData.addPoint(c.getString(0), c.getInt(1));
            }
        } catch (Exception e) {
            AppUtils.logError("e", "getDayValueDataPoints", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return graphData;

    }

    public TaskSnapshot getProjectById(int id) {

        TaskSnapshot p = null;

        Cursor c = rawQuery(" SELECT * FROM project WHERE id = " + id + " ; ", new String[]{});

        try {

            if (c != null && c.moveToFirst()) {

                p = projectFromCursor(c);

            }

        } catch (Exception e) {

            AppUtils.logError("e", "getProjectById", e);

        } finally {

            if (c != null) {

                c.close();

            }

        }

        return p;

    }

    public Map<Boolean, String> exportBackup(String filename, boolean exportAudio) {
        Map<Boolean, String> res = new HashMap<Boolean, String>();
        try {
            File storage = Environment.getExternalStorageDirectory();
            // The map holds exactly one key: true with "Backup done" on success, false with a
            // reason otherwise.
            if (storage.canWrite()) {

                File b = exportToZip(filename, exportAudio);
                File targetLoc = new File(storage, AppUtils.getBackupDirPath(appContext));
                FileUtils.moveFile(b.getAbsolutePath(), targetLoc.getAbsolutePath());
                res.put(true, "Backup done");
            } else {
                AppUtils.logWithTag("w", "Backup NOT done - SD card not writable");
                res.put(false, appContext.getString(R.string.sd_card_not_rw));
            }
        } catch (Exception e) {

            e.printStackTrace();
            res.put(false, e.toString());

        }

        return res;
    }

    public void unfixAllDurations(int dayListId) {
    	
    	if (!isDatabaseOpen()) {
    		
        	return;
        	
        }
    	
    	database.beginTransaction();       

    	try {
        	// Only active rows with is_fixed_start 'N' lose their fixed duration. Rows with a
        	// fixed start keep theirs.
        	String stat = " UPDATE map_list_task SET fixed_duration = 0 WHERE "
        			+ "day_list_id = " + dayListId 
        			+ " AND status = " + " '" + "active" + "' "
                    + " AND is_fixed_start =  'N' " 
        			+ " ; ";
        	
        	database.execSQL(stat);
        	database.setTransactionSuccessful();

        	notifyDataChanged("unfixAllDurations");
        	
    	} catch (Exception e) {
    	       		
    		e.printStackTrace();
    		
        } finally {
            
            database.endTransaction();

        }
    	
    }
    
    // Reminder

    public int addReminder(ReminderSettings r) {
        if (!isDatabaseOpen()) {
            return -1;
        }

        try {
            ContentValues values = toReminderValues(r);
            int nextId = getNextNumber("reminders", "r_id");
            // A fresh id is computed in every case but only used when the reminder has none. The
            // return value equals the row id only in that case.
            if (r.getId() <= 0) {
                values.put("r_id", nextId);
            }

            if (database.insert("reminders", null, values) > 0) {
                notifyDataChanged("addRem");
            }

            return nextId;
        } catch (Exception e) {
            AppUtils.logThrowable(e);
        }

        return -1;

    }

    public void deleteTaskFromDayList(int dayListId, ChecklistTask day, Boolean updateOrdering, boolean postpone) {
        if (!isDatabaseOpen()) {
            return;
        }

        database.beginTransaction();
        try {
        	
            // All four of day list, task, rid and position must match, so only that one occurrence
            // of the task is removed.
            String whereClause = "day_list_id = " + dayListId
            		+ " AND task_id = " + day.getTaskId()
            		+ " AND rid = " + day.getRid()
            		+ " AND position = " + day.getPosition();
            
            String[] whereArgs = new String[] {};
            

            database.delete("map_list_task", whereClause, whereArgs);

            // Close the gap left in the ordering
            if (updateOrdering) {

                // Closes the gap left by the deleted row. Deleting position 3 from 1..5 turns 4
                // and 5 into 3 and 4. A null updateOrdering throws on unboxing, and the catch then
                // rolls everything back.
                String stat = " UPDATE map_list_task SET position = position - 1 "
                        + " WHERE day_list_id = " + dayListId
                        + " AND " + "position > " + day.getPosition()
                        + " ; ";

                database.execSQL(stat);

            }
    
            // Runs inside the same transaction, so its deletions commit or roll back together with
            // the row removal.
            deleteParallels(day.getPtId(), false, false);
            
            AppUtils.recordFormatEvent(appContext, day);
        
            database.setTransactionSuccessful();

            // With postpone set, the caller is expected to refresh widgets and notify once after a
            // batch of deletes.
            if (!postpone) {
                refreshWidgets("deleteTaskFromDayList");
                notifyDataChanged("deleteTaskFromDayList");
            }

        } catch (Exception e) {
            AppUtils.logError("e", "deleteTaskFromDayList", e);
        } finally {
            database.endTransaction();
        }

    }

    public TaskSnapshot getProjectByName(String name, int goalId) {

        TaskSnapshot p = null;

        Cursor c = rawQuery(" SELECT * FROM project WHERE name = ?  AND goal_id = " + goalId + " ; ", new String[]{name});

        try {

            if (c != null && c.moveToFirst()) {

                p = projectFromCursor(c);

            }

        } catch (Exception e) {

            AppUtils.logError("e", "getProjectByName", e);

        } finally {

            if (c != null) {

                c.close();

            }

        }

        return p;

    }

    public TaskSnapshot projectFromCursor(Cursor c) {
        TaskSnapshot project = new TaskSnapshot();
        project.setId(c.getInt(c.getColumnIndex("id")));
        project.setValueId(c.getInt(c.getColumnIndex("value_id")));
        project.setGoalId(c.getInt(c.getColumnIndex("goal_id")));
        project.setName(c.getString(c.getColumnIndex("name")));
        project.setStatus(c.getString(c.getColumnIndex("status")));
        project.setReason(c.getString(c.getColumnIndex("reason")));
        project.setPrefix(c.getInt(c.getColumnIndex("prefix")));
        project.setSuffix(c.getInt(c.getColumnIndex("suffix")));
        project.setDeadline(c.getLong(c.getColumnIndex("deadline")));
        project.setDescription(c.getString(c.getColumnIndex("description")));
        return project;
    }

    public int markTaskDone(int position, ChecklistTask day) {

        // The notification is cancelled and the completion recorded before the status changes. A
        // missing queue is only logged.
        NotificationHelper.cancelNotif(appContext, Ops.getNotificationId(day.getTaskId()));

        Ops.TaskQueue everyN = Ops.taskQueue;
        if (everyN == null) {
            AppUtils.logWithTag("e", "Got null for EveryNData");
        } else {
            int ind = everyN.indexOfTask(day.getTaskId());
            everyN.recordCompletion(appContext, ind, System.currentTimeMillis());
        }

        // Change state to done
        return updateDayTaskStatus(position, day, "done", true);

    }

    public String errorMessage(Exception e) {
        String message = getStringResource(R.string.unsupported_error);
        // A null exception yields only the generic text.
        if (e != null) {
            message += ": " + e.toString();
            e.printStackTrace();
        }
        return message;
    }

    /**
     * No tables are created here, so an empty database gets no schema from this helper.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Only logs, and the schema is left as is when the version changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("DB", "DB onUgrade: from=" + oldVersion + ", to=" + newVersion);

    }
    
    public String[] addTag(ReminderItem tag) {
    	
        String[] result = new String[2];
        result[1] = "-1";

        if (!isDatabaseOpen()) {
        	
            return result;
            
        }

        database.beginTransaction();
        
        try {
        	
        	// Always assigns a fresh id, overwriting any id already set on the tag.
        	int nextId = getNextNumber("tag", "id");
        	tag.setId(nextId);
            ContentValues values = toSectionValues(tag);
            
            if (database.insert("tag", null, values) < 1) {
            	
                result[0] = resultMessage(R.string.tag_exists, null, getTagByName(tag.getName()));
                
            } else {
            	
                result[1] = "" + tag.getId();
                database.setTransactionSuccessful();
                result[0] = "OK";

                notifyDataChanged("addTag");
                
            }
            
        } catch (SQLiteConstraintException s) {
        	
            result[0] = resultMessage(R.string.tag_exists, null, getTagByName(tag.getName()));

        } catch (Exception e) {
        	
            result[0] = errorMessage(e);

        } finally {
        	
            database.endTransaction();

        }

        return result;
        
    }

    public void deleteTaskSet(int id) {
        if (!isDatabaseOpen()) {
            return;
        }

        database.beginTransaction();

        try {
        	
            // Mapping rows go first, then the set row, in one transaction, so no mapping is left
            // pointing to a deleted set.
            int deletedMapEntries = database.delete("map_set_task", "set_id" + " = " + id, null);
            int deletedElements = database.delete("task_set", "id = " + id, null);
            database.setTransactionSuccessful();

            if (deletedMapEntries > 0 || deletedElements > 0) {
            	
                notifyDataChanged("deleteTaskSet");
                refreshAfterChange("deleteTaskSet", true);
                
            }

        } catch (Exception e) {
            AppUtils.logError("e", "deleteTaskSet", e);
        } finally {
            database.endTransaction();
        }

    }

    public int markTaskActive(int dayListId, ChecklistTask day) {
    	String newStatus = "active";
        return updateDayTaskStatus(dayListId, day, newStatus, true);
    }

    public String[] updateCategory(ElementStyle category) {

        String[] result = new String[2];
        result[1] = "-1";

        if (!isDatabaseOpen()) {
            return result;
        }

        database.beginTransaction();

        try {
            ContentValues values = toCategoryValues(category);

            // A non-positive id simply matches no row, so result[1] is then "0".
            String whereClause = "id = " + category.getId();
            String[] whereArgs = new String[] {};

            int inserted = database.update("category", values, whereClause, whereArgs);
            result[1] = "" + inserted;

            // Negative ids skip colour propagation. Tasks of type 1 keep their own colour.
            if (category.getId() > -1) {

                String stat = " UPDATE new_task SET color = '" + category.getColor() + "'"
                            + " WHERE task_type != 1"
                            + " AND category_id = " + category.getId()
                            + " ; ";

                database.execSQL(stat);

                Ops.markGoalCheck("updateValue - so maybe color?");

            }

            database.setTransactionSuccessful();

            result[0] = "OK";

            refreshAfterChange("updateCategory", true);
            notifyDataChanged("updateCategory");

        } catch (Exception e) {
            result[0] = errorMessage(e);
        } finally {
            database.endTransaction();

        }

        return result;
    }

    public String[] addTask(Task task) {

        String[] result = new String[2];
        result[1] = "-1";

        // Checked before the database state, so this rejection happens even when the database is
        // closed.
        if (task.getValueId() == -1
                && task.getValueCategoryId() == -1) {

            AppUtils.logWithTag("e", "Category set to Valuable, but Value is missing");
            result[0] = "Category Valuable, but ValueId missing";
            return result;

        }

        if (!isDatabaseOpen()) {
            return result;
        }

        database.beginTransaction();
        try {
            ContentValues values = toTaskValues(task);

            Integer taskId;
            if (task.getId() <= 0) {
                int nextId = getNextNumber("new_task", "id");
                taskId = nextId;
                task.setId(nextId);
            } else {
                taskId = task.getId();
            }

            values.put("id", taskId);

            // Tasks not of type 1 always get position 1. Type 1 tasks without a position are
            // placed using the category's next position.
            if (task.getTaskType() != 1) {
                values.put("position", 1);
            } else {
                if (task.getPosition() <= 0) {
                    values.put("position", getNextTaskPosition(task.getCategoryId()));
                } else {
                    values.put("position", task.getPosition());
                }
            }

            if (database.insert("new_task", null, values) < 1) {
                result[0] = resultMessage(R.string.task_exists, null, getTaskByName(task.getName(), task.getCategoryId()));
            } else {
                result[1] = values.getAsString("id");

                database.setTransactionSuccessful();
                result[0] = "OK";

                notifyTasksChanged("addTask");
                refreshAfterChange("addTask", true);
                notifyDataChanged("addTask");
            }
        } catch (SQLiteConstraintException s) {
            result[0] = resultMessage(R.string.task_exists, null, getTaskByName(task.getName(), task.getCategoryId()));
        } catch (Exception e) {
            result[0] = errorMessage(e);
        } finally {
            database.endTransaction();

        }

        return result;
    }

    public void deleteTasksFromDayList(int dayListId, int[] positions, boolean insideParallels) {
        if (!isDatabaseOpen()) {
            return;
        }

        database.beginTransaction();

        try {
        	
        	if (insideParallels) {
        		
        		 // Parallels are deleted first because this sub-select finds them through the
        		 // map_list_task rows that the next delete removes; in the other order it would
        		 // match nothing.
        		 String subSelect = " SELECT mlt_pt_id FROM map_list_task"
        		 				  + " WHERE day_list_id = " + dayListId
        		 				  + " AND position IN "
        		 				  + " ( " + AppUtils.joinIntArray(positions) + " ) ";

                 database.delete("parallels", "pt_id IN " + " ( " + subSelect + " ) ", null);

        	}
        	
            // Unlike the single-task delete, the remaining positions are not renumbered, so gaps
            // stay in the ordering.
            String whereClause = "day_list_id = " + dayListId 
            		+ " AND position IN "
            		+ " ( " + AppUtils.joinIntArray(positions) + " ) ";

            database.delete("map_list_task", whereClause, null);

            database.setTransactionSuccessful();

            notifyDataChanged("deleteTasksFromDayList (multiple)");
            refreshWidgets("deleteTasksFromDayList (multiple)");

        } catch (Exception e) {
            AppUtils.logError("e", "deleteTasksFromDayList (multiple)", e);
        } finally {
            database.endTransaction();
        }

    }

    public String dayFilter(String beforeDate) {
        if (beforeDate != null) {
            // The comparison is inclusive and textual, so dates must be stored in a form that
            // sorts correctly as text. The surrounding query must include day_list.
            return " AND day_list.day" + " <= '" + beforeDate + "'";
        } else {
            return "";
        }
    }
    
    public List<TaskSnapshot> getProjects(String whereClause, String[] whereArgs, String orderBy) {
        // A null or empty orderBy or whereClause adds no clause. whereArgs must match the
        // placeholders in whereClause.
        orderBy = orderBy == null ? "" : orderBy;
    	
        orderBy = !orderBy.equals("") ? " ORDER BY " + orderBy + " " : orderBy;
        whereClause = (whereClause != null && !whereClause.equals("")) ? " WHERE " + whereClause : "";

        List<TaskSnapshot> result = new ArrayList<TaskSnapshot>();

        String sql = " SELECT * FROM project" 
        		+ whereClause
                + orderBy + " ; ";

        Cursor data = rawQuery(sql, whereArgs);

        try {

            while (data != null
                    && data.moveToNext()) {

                TaskSnapshot p = projectFromCursor(data);

                result.add(p);

            }
            
        } catch (Exception e) {
        	
            AppUtils.logError("e", "getProjects", e);
            
        } finally {
        	
            if (data != null) {
            	
                data.close();
                
            }
        }

        return result;
    }

    public boolean moveDownMultiplePositions(int dayListId, List<ChecklistTask> children, int p, int newPosition) {        
        // Indexes past the last child are refused. An adjacent move is done as a plain swap.
        if (newPosition > children.size() - 1) {
            return false;
        }
        if (newPosition - p == 1) {
        	
        	swapTasks(children.get(p), 0, children.get(newPosition));
            return true;
            
        } else {
        	
        	AppUtils.logWithTag("e", "Moving down MULTIPLE positions");
        	// Converts the 0-based list indexes to 1-based stored positions. For p = 1 and
        	// newPosition = 4, the moved row goes to position 5, and the other rows at positions 3
        	// to 5 (matched by rid) shift to 2 to 4.
        	int p1 = p + 1; int newP1 = newPosition + 1;
        	
        	if (!isDatabaseOpen()) {
                return false;
            }

            database.beginTransaction();
            
            try {
            	
            	int c = setDayTaskPosition(dayListId, children.get(p), newP1, false, false);
            	
            	if (c < 1) {
            		
            		// Returning here skips setTransactionSuccessful, so endTransaction in the
            		// finally block rolls back.
            		return false;
            		
            	}
            	
            	String stat = " UPDATE map_list_task SET position = position - 1 "
                        + " WHERE day_list_id = " + dayListId 
                        + " AND position > " + p1
                        + " AND position <= " + newP1
                        + " AND rid != " + children.get(p).getRid();
            	
            	database.execSQL(stat);
            	database.setTransactionSuccessful();
            	
            	notifyDataChanged("moveDownMultiplePositions");
                refreshWidgets("moveDownMultiplePositions");
                
            } catch (Exception e) {
            	
            	AppUtils.logThrowable(e);

            	return false;
            	
            } finally {
            	
                database.endTransaction();
                
            }

            return true;
        	
        }
    }

    public String[] updateChecklist(Checklist checklist) {

        String[] result = new String[2];
        result[1] = "-1";

        if (!isDatabaseOpen()) {
            return result;
        }

        database.beginTransaction();

        try {
            ContentValues values = toChecklistValues(checklist);

            String whereClause = "cl_id = " + checklist.getId();
            String[] whereArgs = new String[] {};

            int inserted = database.update("checklist", values, whereClause, whereArgs);
            result[1] = "" + inserted;
            database.setTransactionSuccessful();

            result[0] = "OK";
            notifyDataChanged("updateChecklist");

        } catch (Exception e) {
            result[0] = errorMessage(e);
        } finally {
            database.endTransaction();

        }

        return result;
    }

    public String[] addTaskSet(TaskSet ts) {

        String[] result = new String[2];
        result[1] = "-1";

        if (!isDatabaseOpen()) {
            return result;
        }

        database.beginTransaction();

        try {
            ContentValues values = buildNameValues(ts);

            int nextId = getNextNumber("task_set", "id");
            values.put("id", nextId);
            ts.setId(nextId);

            if (database.insert("task_set", null, values) < 1) {
                result[0] = resultMessage(R.string.task_set_exists, null, getTaskSetByName(ts.getName()));
            } else {
                result[1] = values.getAsString("id");
                database.setTransactionSuccessful();

                result[0] = "OK";
                notifyDataChanged("addTaskSet");
                refreshAfterChange("addTaskSet", false);
            }
        } catch (SQLiteConstraintException s) {
            result[0] = resultMessage(R.string.task_set_exists, null, getTaskSetByName(ts.getName()));
        } catch (Exception e) {
            result[0] = errorMessage(e);
        } finally {
            database.endTransaction();

        }

        return result;
    }
    
    public void deleteTracker(GoalSettings tracker) {

        if (!isDatabaseOpen()) {
            return;
        }

        database.beginTransaction();

        try {

            int deleted = database.delete("tracker", 
            							  "id = " 
            							  + tracker.getId() 
            							  + "", 
            							  null);
            
            // A tag of type "H" is removed together with its mappings only when the tracker row
            // was really deleted. deleteTag opens a nested transaction inside this one.
            if (deleted > 0) {

            	final ReminderItem knowledgeArea = getTagById(tracker.getTagId());

            	if (knowledgeArea != null && knowledgeArea.getType().equals("H")) {
            		
            		deleteMapTagElementByTagId(tracker.getTagId());
                    deleteTag(tracker.getTagId());
            		
            	}
            	
            	// Goal trackers also clear the goal's state in the same transaction.
            	if (tracker.getType().equals("goal")) {
            		
            		setGoalState(tracker.getGoalId(), null, null);
            		
            	}
            	
            }
            
            // Marked successful even when no row matched. markGoalChanged below runs in either
            // case.
            database.setTransactionSuccessful();

            if (deleted > 0) {
                notifyDataChanged("deleteTracker");
            }
            
            Ops.markGoalChanged(appContext, "DB deleteTracker");

        } catch (Exception e) {
            AppUtils.logError("e", "deleteTracker", e);
        } finally {
            database.endTransaction();

        }

    }
    
    public List<TrackerEntry> getAllGoals() {
    	
        return getManualTrackers(null, false, true, false, false, true, false, null, null, null, null, null, null, null, null, null);
        
    }

    public ReminderSettings reminderFromCursor(Cursor entriesCursor) {

        ReminderSettings result = new ReminderSettings();

        result.setId(entriesCursor.getInt(entriesCursor
                .getColumnIndex("r_id")));

        result.setState(entriesCursor.getInt(entriesCursor
                .getColumnIndex("r_state")));

        result.setName((entriesCursor.getString(entriesCursor
                .getColumnIndex("r_name"))));

        result.setDescription((entriesCursor.getString(entriesCursor
                .getColumnIndex("r_desc"))));

        result.setNext(appContext, entriesCursor.getLong(entriesCursor
                .getColumnIndex("r_next")), "reading DB");

        result.setNextSaved(appContext, entriesCursor.getLong(entriesCursor
                .getColumnIndex("r_next_saved")), "reading DB");

        result.setSpec(entriesCursor.getString(entriesCursor
                .getColumnIndex("r_spec")));

        return result;
    }
    
}
