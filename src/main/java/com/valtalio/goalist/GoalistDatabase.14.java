package com.valtalio.goalist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.TaskSchedule;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.graphs.GraphData;
import com.valtalio.goalist.widgets.WidgetLayoutConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLite helper for the app's tables. Several writers return early when isDatabaseOpen() is false,
 * and the map_list_task updaters use the shared database field directly.
 */
public class GoalistDatabase extends SQLiteOpenHelper{

    private static int limit = 10;

    public static Map<String, Integer> columnIndexes;

    protected static Context appContext;

    private SQLiteDatabase database;

    /**
     * Reads one goal row at the cursor's current position. Several column names differ from the
     * setters they feed, such as prefix to level, suffix to max count, state to category and
     * state_day to description. Every listed column must be present in the cursor.
     */
    public com.valtalio.goalist.checklist.ChecklistEntry cursorToGoal(Cursor bCursor) {
        com.valtalio.goalist.checklist.ChecklistEntry value = new com.valtalio.goalist.checklist.ChecklistEntry();
        value.setSequence(bCursor.getInt(bCursor.getColumnIndex("id")));
        value.setGroupId(bCursor.getInt(bCursor.getColumnIndex("value_id")));
        value.setTitle(bCursor.getString(bCursor.getColumnIndex("name")));
        value.setStatus(bCursor.getString(bCursor.getColumnIndex("status")));
        value.setLevel(bCursor.getInt(bCursor.getColumnIndex("prefix")));
        value.setMaxCount(bCursor.getInt(bCursor.getColumnIndex("suffix")));
        value.setTimestamp(bCursor.getLong(bCursor.getColumnIndex("deadline")));
        value.setNotes(bCursor.getString(bCursor.getColumnIndex("description")));
        value.setCategory(bCursor.getString(bCursor.getColumnIndex("state")));
        value.setDescription(bCursor.getString(bCursor.getColumnIndex("state_day")));
        return value;
    }

    public List<Task> getSetTasks(int setId){
        List<Task> tasks = new ArrayList<Task>();

        // Only active tasks are returned, joined to the set through set_task_id and ordered by
        // their position in the set.
        String sql = " SELECT * FROM map_set_task , new_task WHERE new_task.status = ? " +
                " AND set_id = " + setId +
                " AND set_task_id = id" +
                " ORDER BY map_set_task.set_task_position" +
                " ; " ;

        Cursor cursor = rawQuery(sql, new String[]{"active"});
        try{
            while(cursor != null && cursor.moveToNext()){
                Task task = readTask(cursor);
                task.setPosition(cursor.getInt(cursor.getColumnIndex("set_task_position")));

                // Setup task duration from map_set_task perspective
                task.setDuration(
                    appContext,
                    cursor.getInt(
                            cursor.getColumnIndex("set_task_duration")
                    )
                );
                task.setDeadline(appContext, task.getDeadline());

                task.setRid(cursor.getInt(cursor.getColumnIndex("set_task_rid")));
                task.setPtId(cursor.getInt(cursor.getColumnIndex("set_pt_id")));
                task.setSetId(setId);
                task.setFixedDurationByDefault(cursor.getString(cursor.getColumnIndex("set_fd_by_def")));
                task.setFixedStartByDefault(cursor.getString(cursor.getColumnIndex("set_fs_by_def")));
                task.setRemindByDefault(cursor.getString(cursor.getColumnIndex("set_remind_by_def")));

                tasks.add(task);
            }
        }catch(Exception e){
            AppUtils.logError("e", "getTasks", e);
        }finally {
            if(cursor !=null)
                cursor.close();
        }
        return tasks;
    }

    /**
     * Moves the task to the end of the target project, with category reset to -1 and color taken
     * from the project's value. If the project is not found, nothing is committed. The task object
     * is changed before updateTask runs, so it keeps the new fields even when the transaction
     * rolls back.
     */
    public void moveTaskToProject(Task task, int newProject){
        if(!isDatabaseOpen())
            return;
        SQLiteDatabase db = database;
        db.beginTransaction();
        try{
            TaskSnapshot project = getProjectById(newProject);
            //  Project shall be that old, if new is null.
            if( project != null) {
                task.setValueId(project.getCount());
                task.setSequence(project.getSequence());
                task.setProjectId(newProject);
                task.setPosition(getNextTaskPosition(newProject));
                task.setActiveFlag(1);
                task.setCategoryId(-1);
                task.setColor(getValueById(project.getCount()).getColor());
                task.setStatus("active");
                updateTask(task, true);
                db.setTransactionSuccessful();
            }

        }catch(Exception e){
            AppUtils.logError("e", "moveTaskToAnotherProject", e);
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Updates a day-list task related to the checklist item
     * @param checklistItem a checklist item the task is related to
     * @return number of rows updated, or -1 on error
     */
    public int updateDayTaskFixedStart(final ChecklistTask checklistItem){
        ContentValues cv = new ContentValues();

        cv.put("is_fixed_start", checklistItem.getPendingFlag());
        // The fixed start time and duration are written only when the item is completed. Otherwise
        // both columns are cleared to NULL.
        cv.put("fixed_start_rel", checklistItem.isCompleted() ? Long.valueOf(checklistItem.getReminderTime()) : null);
        cv.put("fixed_duration", checklistItem.isCompleted() ? Integer.valueOf(checklistItem.getFixedDuration()) : null);

        // A map_list_task row is identified by day_list_id, task_id, rid and position together.
        // All four must match the stored row, so the position used here has to be the current one.
        String whereClause = "day_list_id = " + checklistItem.getPriority() +
                " AND task_id = " + checklistItem.note() +
                " AND rid = " + checklistItem.getActiveNumber() +
                " AND position = " + checklistItem.getListPosition() +
                "";
        String[] whereArgs = new String[]{};
        try{
            int res = database.update("map_list_task", cv, whereClause, whereArgs);
            notifyDataChanged("updateDayTaskFixedStart");
            refreshWidgets("updateDayTaskFixedStart");
            return res;
        }catch(Exception e ){
            AppUtils.logError("e", "updateDayTaskFixedStart", e);
        }
        return -1;
    }

    /**
     * Returns {message, id}. The id stays "-1" unless the row is inserted, and the message is null
     * when the database is not open. Names must be unique: an existing label is reported rather
     * than overwritten.
     */
    public String[] addValue(GoalProgress value, boolean autoId){
        String[] res = new String[2];
        res[1] = "-1";
        if(!isDatabaseOpen())
            return res;
        SQLiteDatabase db = database;
        db.beginTransaction();
        try{
            if(findValueByName(value.getLabel()) == null){
                ContentValues cv = toValueValues(value);
                Integer id;
                if(autoId){
                    int nextId = getNextNumber("value", "id");
                    // The value object gets the new id before the insert, and keeps it even if the
                    // insert fails.
                    value.setGoalId(nextId);
                    id = nextId;
                }else{
                    id = value.getGoalId();
                }
                cv.put("id", id);
                long insertRes = db.insert("value", null, cv);
                // insert returns -1 on failure. The check against 1 also treats a row id of 0 as
                // failure.
                if(insertRes < 1){
                    res[0] = resultMessage(R.string.value_exists, null, findValueByName(value.getLabel()));
                }else{
                    res[1] = cv.getAsString("id");
                    db.setTransactionSuccessful();
                    res[0] = "OK";
                    refreshAfterChange("addValue", false);
                    notifyDataChanged("addValue");
                }
            }else{
                res[0] = appContext.getString(R.string.value_exists);
            }
        }catch(SQLiteConstraintException scex){
            res[0] = resultMessage(R.string.value_exists, scex, findValueByName(value.getLabel()));
        } catch (Exception e) {
            res[0] = errorMessage(e);
        }finally{
            db.endTransaction();
        }
        return res;
    }

    public List<TaskSnapshot> getTasksByGoalId(int goalId){
        return getProjects("goal_id = " + goalId, null, "name COLLATE LOCALIZED ");
    }

    public GoalSettings getGoalTracker(int id){
        String sql = " SELECT * FROM tracker" +
                " WHERE for_elem = ? " +
                " AND for_id = " + id +
                " ; " ;
        // Only the first matching tracker row is read. Returns null when there is none.
        Cursor c = rawQuery(sql, new String[]{"goal"});
        try{
            if(c != null){
                if(c.moveToFirst())
                    return readTracker(c);
            }
        }catch(Exception e){
            AppUtils.logError("e", "getGoalTracker", e);
        }finally{
            if(c != null)
                c.close();
        }
        return null;
    }

    /**
     * Days are compared as text, so day values must sort chronologically as strings.
     */
    public String dayFromClause(String fromDay){
        return " AND day_list.day >= '" + fromDay + "'";
    }

    /**
     * Moves the task passed up to one position up
     * @param task The task to be moved
     */
    public void moveTaskUp2(Task task){

        if(task == null){
            return;
        }

        int taskPosition = task.getPosition();
        if(taskPosition == 1){
            return;
        }

        Task theUpperTask = getTaskByPosition(task.getDayListId(), taskPosition-1);
        if(theUpperTask == null){
            return;
        }
        swapTaskPositions(task, theUpperTask, taskPosition, taskPosition-1);
    }

    /**
     * When checkId is false, positions below 1 are rejected. When it is true, any position is
     * written. The item's position is changed in memory before the update, so it stays changed
     * even if the update matches no row.
     */
    public int setDayTaskPosition(int id, ChecklistTask checklistItem,  Integer newPosition, boolean checkId, boolean doRefresh){
        if(!checkId && newPosition < 1){
            AppUtils.logWithTag("e", "newPosition==" + newPosition + " - not changing");
            return -1;
        }

        Integer oldPosition = checklistItem.getListPosition();
        checklistItem.setListPosition(newPosition);

        ContentValues cv = new ContentValues();
        cv.put("position", checklistItem.getListPosition());

        // Uses the position held before the change to find the row.
        String whereClause = "day_list_id = " + id +
                " AND task_id = " + checklistItem.note() +
                " AND rid = " + checklistItem.getActiveNumber() +
                " AND position = " + oldPosition +
                "";
        String[] whereArgs = new String[]{};
        try{
            int res = database.update("map_list_task", cv, whereClause, whereArgs);
            if(doRefresh){
                refreshWidgets("updateDayTaskPosition");
                notifyDataChanged("updateDayTaskPosition");
            }
            return res;
        }catch(Exception e ){
            AppUtils.logError("e", "FATAL", e);
        }
        return -1;
    }

    /**
     * INSERT OR REPLACE means a row that conflicts on a unique key is replaced rather than
     * rejected. The getters map to columns by position in the VALUES list, so getRows() is stored
     * as w_id and is returned as the widget id.
     */
    public int addWidget(WidgetLayoutConfig wfc){
        if(!isDatabaseOpen())
            return -1;
        // sqlEscapeString quotes the label itself, so no quotes are added around it below.
        String label = DatabaseUtils.sqlEscapeString(wfc.getLabel());
        String sql = " INSERT OR REPLACE INTO widget" +
                " ( w_id , w_log_id , w_tag_id , w_period , w_threshold , w_name , w_condition1 , w_condition2 ) "  +
                " VALUES " +
                " ( " + wfc.getRows() + " , " +
                wfc.getColumns() + " , " +
                wfc.getOffset() + " , " +
                wfc.getOpacity() + " , " +
                wfc.getScale() + " , " +
                label + " , " +
                wfc.getFontSize() + " , " +
                wfc.getPadding() + " ) " +
                "";
        try{
            database.execSQL(sql);
            notifyDataChanged("addWidget added with id=" + wfc.getRows() + ", " +
                    "LogID=" + wfc.getColumns() + ", " +
                    "TagID=" + wfc.getOffset() + ", " +
                    "Period=" + wfc.getOpacity() + ", " +
                    "Threshold=" + wfc.getScale() + ", " +
                    "cond1=" + wfc.getFontSize() + ", " +
                    "cond2=" + wfc.getPadding() +
                    ", name=" + label + ", SQL=" + sql
            );
            return wfc.getRows();
        }catch (Exception e){
            AppUtils.logError("e", "Error", e);
        }
        return -1;
    }

    public List<com.valtalio.goalist.checklist.ChecklistEntry> getGoalsByValueId(int goalId){
        return getGoals(" WHERE value_id = " + goalId, null, null);
    }

    /**
     * whereClause must carry its own WHERE keyword, as getGoalsByValueId shows. A null or empty
     * orderBy leaves the results unordered.
     */
    public List<com.valtalio.goalist.checklist.ChecklistEntry> getGoals(String whereClause, String[] whereArgs, String orderBy){
        if(orderBy == null)
            orderBy = "";
        if(!orderBy.equals(""))
            orderBy = " ORDER BY " + orderBy + " ";

        String sql = " SELECT * FROM goal" +
                " " + whereClause + " " +
                orderBy
                ;
        List<com.valtalio.goalist.checklist.ChecklistEntry> res = new ArrayList<com.valtalio.goalist.checklist.ChecklistEntry>();
        Cursor cursor = rawQuery(sql, whereArgs);
        try{
            while(cursor != null && cursor.moveToNext()){
                res.add(cursorToGoal(cursor));
            }
        }catch(Exception e){
            AppUtils.logError("e", "getGoals", e);
        } finally{
            if(cursor != null)
                cursor.close();
        }
        return res;
    }

    /**
     * Sums task durations and counts of day tasks of a category within a day range.
     * @param categoryId ID of the category, or -1 for all tasks bound to a value
     * @param includeParallels true to add the durations of parallel tasks as well
     * @param useOldTasks true to count tasks of any status, false to count only done tasks
     * @return the summed data point
     */
    public GraphData getSummaryDataPointByCategory(int categoryId, String fromDay, String toDay, boolean includeParallels, boolean useOldTasks){
        // Categories other than -1 match only tasks with value_id = -1. Passing -1 instead takes
        // every task bound to a value, meaning value_id > 0.
        String categoryClause = "new_task.category_id = " + categoryId + " AND new_task.value_id =  -1 ";
        if(categoryId == -1){
            categoryClause = "new_task.value_id >  0 ";
        }
        GraphData points = new GraphData();
        String sql = " SELECT  SUM  ( map_list_task.duration )  ,  COUNT(*)  "  +
                "FROM day_list , map_list_task , new_task " +
                "WHERE day_list.id = map_list_task.day_list_id " +
                "AND map_list_task.task_id = new_task.id" +
                (useOldTasks ? "" : " AND  map_list_task.status =  'done' ") +
                " AND " + categoryClause +
                dayFromClause(fromDay) + dayFilter(toDay) +
                "";
        // UNION ALL yields a second row for parallel durations, and the loop adds both rows. For
        // example, 120 over 3 tasks plus 30 over 1 parallel gives one point of 150 and 4.
        if(includeParallels){
            String parallela_sql = " UNION ALL  SELECT  SUM  ( parallels.pt_duration )  ,  COUNT(*)  "  +
                    "FROM day_list , map_list_task , parallels , new_task " +
                    "WHERE " + categoryClause +
                    " AND day_list.id = map_list_task.day_list_id" +
                    " AND map_list_task.mlt_pt_id = parallels.pt_id" +
                    " AND new_task.id = parallels.pt_task_id" +
                    (useOldTasks ? "" : " AND  map_list_task.status =  'done' ") +
                    dayFromClause(fromDay) + dayFilter(toDay) +
                    "";
            sql += parallela_sql;
        }

        Cursor cursor = rawQuery(sql, null);
        try{
            int value_sum = 0;
            int count_sum = 0;
            while(cursor != null && cursor.moveToNext()){
                value_sum += cursor.getInt(0);
                count_sum += cursor.getInt(1);
            }
            // No point is added when either total is zero, so an empty range returns a GraphData
            // with no points.
            if(value_sum > 0 && count_sum > 0)
                points.addPoint(value_sum, count_sum);
        }catch(Exception e){
            AppUtils.logError("e", "getSummaryDataPointByCategoryForOldTask", e);
        } finally{
            if(cursor != null)
                cursor.close();
        }
        AppUtils.logInfo("getDataPointsByTag final dataPoints dump: " + points.toText());
        return points;
    }

    /**
     * Moves the item at list index newPosition up to stored position min + 1, and shifts the rows
     * in between down by one. The bounds line up when list index i holds position i + 1. For
     * example, with min=0 and newPosition=3, the item at position 4 goes to 1, and rows at 1..3
     * become 2..4. When the two indexes are adjacent, a plain swap is used instead.
     */
    public boolean moveUpMultiplePositions(int dayId, List<ChecklistTask> checklistItems, int newPosition, int min){
        if(min < 0) return false;
        if(newPosition - min == 1){
            swapTasks(checklistItems.get(newPosition), 1, checklistItems.get(min));
            return true;
        }

        int max_upper = newPosition + 1;
        int upperPosition = min + 1;

        if(!isDatabaseOpen())
            return false;
        SQLiteDatabase db = database;
        db.beginTransaction();
        try{
            // Must run before the shift. Its WHERE clause matches the row's old position, and the
            // shift skips the moved row by rid. If this updates nothing, the early return leaves
            // the transaction unmarked, so it rolls back.
            int updated = setDayTaskPosition(dayId, checklistItems.get(newPosition), upperPosition, false, false);
            if(updated < 1)
                return false;
            // The range is min+1 inclusive to newPosition+1 exclusive, so the moved row's vacated
            // slot is filled and no gap is left.
            String sql = " UPDATE map_list_task" +
                    " SET position = position + 1 " +
                    " WHERE day_list_id = " + dayId +
                    " AND position >= " + upperPosition  +
                    " AND position < " + max_upper +
                    " AND rid != " +  checklistItems.get(newPosition).getActiveNumber()  +
                    "";
            db.execSQL(sql);
            db.setTransactionSuccessful();
            notifyDataChanged("moveUpMultiplePositions");
            refreshWidgets("moveUpMultiplePositions");
        }catch(Exception e){
            AppUtils.logThrowable(e);
            return false;
        }finally{
            db.endTransaction();
        }
        return true;
    }

    public void updateDayTaskPtId(int id, ChecklistTask checklistItem){
        ContentValues cv = new ContentValues();
        String whereClause = "day_list_id = " + id +
                " AND task_id = " + checklistItem.note() +
                " AND rid = " + checklistItem.getActiveNumber() +
                " AND position = " + checklistItem.getListPosition() +
                "";
        String[] whereArgs = new String[]{};
        // A PT ID of zero or less is stored as NULL.
        if(checklistItem.getPtId() <= 0){
            cv.putNull("mlt_pt_id");
        }else {
            cv.put("mlt_pt_id", Integer.valueOf(checklistItem.getPtId()));
        }

        try{
            database.update("map_list_task", cv, whereClause, whereArgs);
            notifyDataChanged("updateDayTaskPtId");
            refreshWidgets("updateDayTaskPtId");
        }catch(Exception e ){
            AppUtils.logError("e", "Error", e);
        }
    }

    /**
     * Returns null, not an empty list, when either day is blank. Both days are inclusive, and only
     * goals with a task of task_type 1 in that range are returned.
     */
    public List<com.valtalio.goalist.checklist.ChecklistEntry> getGoalsBetweenDays(String firstDay, String lastDay){
        if(AppUtils.isBlank(firstDay) || AppUtils.isBlank(lastDay)){
            AppUtils.logWithTag("e", "Returning null as fromDay=" + firstDay + ", toDay=" + lastDay);
            return null;
        }
        return getGoals(
                " WHERE id IN (" +
                        "SELECT goal_id FROM map_list_task, new_task WHERE " +
                        "map_list_task.day_list_id in (" +
                        "SELECT id from day_list where day_list.day >= ? and day_list.day <= ?) " +
                        "AND new_task.task_type=1 and " +
                        "new_task.goal_id=goal.id and " +
                        "map_list_task.task_id=new_task.id" +
                        ") " +
                        "",
                new String[] {
                        firstDay, lastDay
                }, "id");
    }

    public ReminderItem getTagById(int tagId){
        ReminderItem res = null;
        String sql = " SELECT * FROM tag" +
                " WHERE id = " + tagId +
                " ; " ;
        Cursor cursor = rawQuery(sql, new String[]{});
        try{
            if(cursor != null){
                if(cursor.moveToFirst()){
                    res = cursorToTag(cursor);
                }
            }
        }catch(Exception e){
            AppUtils.logError("e", "getTagById", e);
        }finally{
            if(cursor != null)
                cursor.close();
        }
        return res;
    }

    public int updateDayTaskRemind(final ChecklistTask checklistItem){
        ContentValues cv = new ContentValues();

        cv.put("remind", checklistItem.getEnabledFlag());

        String whereClause = "day_list_id = " + checklistItem.getPriority() +
                " AND task_id = " + checklistItem.note() +
                " AND rid = " + checklistItem.getActiveNumber() +
                " AND position = " + checklistItem.getListPosition() +
                "";
        String[] whereArgs = new String[]{};
        try{
            int res = database.update("map_list_task", cv, whereClause, whereArgs);
            notifyDataChanged("updateDayTaskRemind");
            refreshWidgets("updateDayTaskRemind");
            return res;
        }catch(Exception e ){
            AppUtils.logError("e", "updateDayTaskRemind", e);
        }
        return -1;
    }
    /**
     * The first column is the key and the second the value. A repeated key keeps the last row
     * read. Returns null on error.
     */
    public Map<String, String> getConfig(){
        Map<String, String> map = new HashMap<String, String>();
        try {
            Cursor c = rawQuery(" SELECT * FROM config",null);
            while(c != null && c.moveToNext()){
                map.put(c.getString(0), c.getString(1));
            }
        }catch(Exception e){
            AppUtils.logError("e", "config error:", e);
            return null;
        }
        return map;
    }
    public List<CodedValue> getAllItems(){
        // Rows with an id of zero or less are left out.
        return getManualTrackerGroups(" WHERE id > 0", null, "name COLLATE LOCALIZED ");
    }
    public ReminderItem getTagByName(String name){
        ReminderItem res = null;
        String sql = " SELECT * FROM tag" +
                " WHERE name = ? "   +
                " ; " ;
        Cursor cursor = rawQuery(sql, new String[]{name});
        try{
            if(cursor != null){
                if(cursor.moveToFirst()){
                    res = cursorToTag(cursor);
                }
            }
        }catch(Exception e){
            AppUtils.logError("e", "getTagByName", e);
        }finally{
            if(cursor != null)
                cursor.close();
        }
        return res;
    }

    /**
     * Replaces every parallel stored under the first item's PT ID with the given list. Only the
     * first item's PT ID is checked and used for the delete. With doTransact false, the caller
     * must own the transaction.
     */
    public void putParallels(List<TaskSchedule> iParallels, boolean doTransact, boolean notify ){

        if(!isDatabaseOpen())
            return;

        if(iParallels.size() == 0){
            AppUtils.logWithTag("e", "Empty list");
            return;
        }
        if(iParallels.get(0) == null){
            AppUtils.logWithTag("e", "First task is null");
            return;
        }
        if(iParallels.get(0).getPtId() <= 0){
            AppUtils.logWithTag("e", "First task's PT ID is <= 0");
            return;
        }

        if(doTransact)
            database.beginTransaction();
        try{
            AppUtils.runOpsAction(appContext, iParallels.get(0).getPtId());
            deleteParallels(iParallels.get(0).getPtId(), false, false);
            for(TaskSchedule pt : iParallels){
                ContentValues values = parallelToContentValues(pt);
                // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a rejected
                // row does not stop the loop or the commit.
                database.insert("parallels", null, values);
            }
            if(doTransact)
                database.setTransactionSuccessful();
            if(notify)
                notifyDataChanged("putParallels");
        }catch(Exception e){
            AppUtils.logError("e", "Error", e);
        }finally{
            if(doTransact)
                database.endTransaction();
        }
    }

    public int updateDayTaskStatus(int id, ChecklistTask checklistItem, String newStatus, boolean forceRefresh){
        ContentValues cv = new ContentValues();
        cv.put("status", newStatus);

        String whereClause = "day_list_id = " + id +
                " AND task_id = " + checklistItem.note() +
                " AND rid = " + checklistItem.getActiveNumber() +
                " AND position = " + checklistItem.getListPosition() +
                "";
        String[] whereArgs = new String[]{};
        try{
            int res = database.update("map_list_task", cv, whereClause, whereArgs);
            if(forceRefresh){
                notifyDataChanged("updateDayTaskStatus to " + newStatus);
                refreshWidgets("updateDayTaskStatus to " + newStatus);
            }
            return res;
        }catch(Exception e ){
            AppUtils.logError("e", "updateDayTaskStatus", e);
        }
        return -1;
    }


    /**
     * Table-level UNIQUE constraint fragment for building a CREATE TABLE statement.
     */
    public abstract static class LtlColumns implements BaseColumns {
        public static String uniqueColumns = " UNIQUE (ltl_task_id_ref , ltl_log_id_ref)";
    }

    /**
     * Primary key fragment for tables keyed by id.
     */
    public abstract static class IdColumns implements BaseColumns {
        public static String primaryKeyClause = " PRIMARY KEY (id)";
    }
}
