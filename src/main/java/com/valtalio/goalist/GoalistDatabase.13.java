package com.valtalio.goalist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.checklist.ListOption;
import com.valtalio.goalist.checklist.ReminderSettings;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.ViewSettings;
import java.util.ArrayList;
import java.util.List;

public class GoalistDatabase extends SQLiteOpenHelper {
    // Database reference
    private SQLiteDatabase db;
    // Context
    protected static Context appContext;

    private static boolean busy;

    private static int openCount;

    public void moveTaskDown(Task task) {
        int origPosition = task.getPosition();

        int nextFreePosition = getNextNumber("map_set_task", "set_task_position");

        if (origPosition == (nextFreePosition-1)) {
            return;
        }

        // Swap with following element
        int prevPosition = origPosition + 1;
        Task taskabove = getSetTaskByPosition(task.getSetId(), prevPosition);

        if (taskabove == null) return;

        swapSetTasks(task.getSetId(), task, taskabove, origPosition, prevPosition);
    }

    /**
     * The row is identified by task id, rid and day list; the column name is used as given.
     * Returns the number of rows changed, or -1 on error.
     */
    public int updateTaskData(ChecklistTask task, String columnName, String columnValue) {
        AppUtils.logWithTag("e", "TU2");
        // Preparing update
        ContentValues values = new ContentValues();
        values.put(columnName, columnValue);

        try {
            // Updating update row
            int rowsModified = db.update(
                    "map_list_task",
                    values,
                    "task_id = " + task.getId() + " AND " +
                            "rid = " + task.getActiveNumber() + " AND " +
                            "day_list_id = " + task.getPriority(), new String[]{});

            notifyDataChanged("updateTaskData - column:" + columnName + ", newValue=" + columnValue);
            refreshWidgets("updateTaskData - column:" + columnName + ", newValue=" + columnValue);

            return rowsModified;
        } catch (Exception e) {
            AppUtils.logError("e", "updateTaskData - column:" + columnName + ", newValue=" + columnValue, e);
        }
        return -1;
    }

    public ChecklistTask addTaskToDayList(int listId, Task task, Integer listPosition, Integer duration, boolean duplicateCount, String status, boolean incrementRest, boolean batchOperation, int checklist, boolean parallel) {
        try {
            ChecklistTask dayTask = new ChecklistTask();

            dayTask.copyFrom(appContext, task);

            // The rids already in this list are read before the new row is inserted, so the values
            // for the new row are built against them.
            List<Integer> takenRids = getDayListRids(listId);

            // The day list id is kept in priority; the update methods match day_list_id against
            // getPriority().
            dayTask.setPriority(listId);

            // duration and listPosition are unboxed here; a null for either throws, lands in the
            // catch and makes the method return null.
            if (duration > 0) {
                dayTask.setDuration(appContext, duration);
            }
            if (task.isFixedDurationByDefault() || duplicateCount) {
                dayTask.setCount(dayTask.getDuration());
            }
            if (task.isCompletedByDefault()) {
                dayTask.markCompleted();
            }

            int nextPosition = getNextDayListTaskPosition(listId);

            if (listPosition > 0) {
                dayTask.setListPosition(listPosition);
            } else {
                dayTask.setListPosition(nextPosition);
            }

            if (status != null) {
                dayTask.setStatus(status);
            }

            // Without the parallel flag, the parallel link is cleared to 0 rather than kept
            // pointing at the source task's parallel entry.
            if (dayTask.getParallelTaskId() > 0) {
                int id = 0;
                if (parallel) {
                    id = cloneParallel(dayTask.getParallelTaskId(), false);
                }
                dayTask.setParallelTaskId(id);
            }

            ContentValues values = toTaskValues(dayTask, takenRids);

            // If we insert at specified position then increment following tasks positions
            if (incrementRest && (listPosition > 0) && (listPosition < nextPosition)) {
                db.execSQL(" UPDATE map_list_task SET position = position + 1 " +
                        " WHERE day_list_id = " + listId +
                        " AND position >= " + listPosition + " ; ");
            }

            AppUtils.displayItem(appContext, task);


            if (!batchOperation) {
                refreshWidgets("addTaskToDayList");
                notifyDataChanged("addTaskToDayList");
            }

            db.insert("map_list_task", null, values);

            // Label the task's notes with the day list
            if (!AppUtils.isBlank(task.getNotes())) {

                // Get the day list information
                ListOption dayList = getDayListById(listId);

                if (dayList != null) {

                    List<Integer> noteIds = task.getNoteIds();

                    for (Integer noteId : noteIds) {

                        ViewSettings note = findNoteById(noteId);

                        if (note == null) continue;

                        note.setHeader(dayList.getLabel());

                        updateNote(note);
                    }
                }
            }

            return dayTask;

        }
        catch (Exception e) {
            AppUtils.logMessage(appContext, "e", "Error", e);
        }
        return null;
    }

    public void deleteTrackersUsingTag(int tagId) {

        if (!isDatabaseOpen()) return;

        db.beginTransaction();

        try {

            // First reset the state of the goals tracked by trackers using this tag
            db.execSQL(
                    " UPDATE goal SET  state=NULL, state_day=NULL " +
                            " WHERE  EXISTS  (  SELECT  1 from goal as goal_inner,tracker " +
                            " where goal.id=tracker.for_id  and tracker.for_elem='goal' " +
                            " and tracker.for_id=goal_inner.id  AND  (  tracker.type_id=0 OR  tracker.type_id=1 ) " +
                            " and tracker.tag_id=" + tagId + " )  ; ");

            int deleted = db.delete("tracker", "tag_id = " + tagId, null);

            // Both the reset and the delete commit together; if either throws, endTransaction
            // rolls both back.
            db.setTransactionSuccessful();

            // Listeners are told only when at least one tracker row was removed.
            if (deleted > 0) {
                notifyDataChanged("deleteTrackersUsingTag");

                Ops.markGoalChanged(appContext, "deleteTrackersUsingTag");
                Ops.markPlanChanged(appContext, "deleteTrackersUsingTag");
            }
            else {
                AppUtils.logWithTag("e", "deleteTrackersUsingTag deleted=" + deleted);
            }

        } catch (Exception e) {
            AppUtils.logError("e", "deleteTrackersUsingTag", e);
        }
        finally {
            db.endTransaction();
        }
    }

    public List<Task> getTasks() {
        List<Task> taskList = new ArrayList<>();

        String selectQuery;
        Cursor cursor;

        // Both branches of the UNION must yield the same 17 columns in the same order, because the
        // cursor is read by index below. Type 1 tasks get category_id -1 and blank category
        // columns; other tasks get -1 and empty names for value, goal and project. UNION also
        // drops rows that are identical in every column.
        selectQuery = " SELECT new_task.id , new_task.task_type , new_task.name AS task_name " +
                " , new_task.default_duration , -1 AS  category_id  ,  ? AS category_name " +
                " , value.id AS value_id  , value.name AS value_name " +
                " , goal.id AS goal_id  , goal.name AS goal_name " +
                " , project.id AS project_id  , project.name AS project_name " +
                " , new_task.color , new_task.sound , new_task.fd_by_default , new_task.everyday , new_task.everyday_data" +
                " FROM new_task , value , goal , project" +
                " WHERE new_task.task_type = 1" +
                " AND new_task.value_id = value.id" +
                " AND new_task.goal_id = goal.id" +
                " AND new_task.project_id = project.id" +
                " AND new_task.status = ? " +
                " AND new_task.everyday = ? " +
                " UNION " +
                " SELECT new_task.id , new_task.task_type , new_task.name AS task_name " +
                " , new_task.default_duration , new_task.category_id AS  category_id " +
                " , category.name AS  category_name " +
                " ,  -1 AS value_id, '' as value_name, -1 as goal_id, '' as goal_name, -1 as project_id, '' as project_name" +
                " , new_task.color , new_task.sound , new_task.fd_by_default , new_task.everyday , new_task.everyday_data" +
                " FROM new_task , category" +
                " WHERE new_task.category_id != -1" +
                " AND new_task.task_type != 1" +
                " AND new_task.category_id = category.id" +
                " AND new_task.status = ? " +
                " AND new_task.everyday = ? " +
                " ORDER BY  category_id  ,  category_name " +
                " ,  value_name  COLLATE LOCALIZED " +
                " ,  goal_name  COLLATE LOCALIZED " +
                " ,  project_name  COLLATE LOCALIZED " +
                " ,  task_name  COLLATE LOCALIZED  ; ";


        // Arguments bind to the placeholders in textual order: the first fills category_name of
        // the first branch, then status and everyday for each branch in turn. Adding or moving a
        // "?" means reordering this array.
        cursor = rawQuery(selectQuery, new String[]{
                "valuable", "active", "Y",
                "active", "Y"});

        try {

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    Task task = new Task();
                    task.setId(cursor.getInt(0));
                    task.setType(cursor.getInt(1));
                    task.setName(cursor.getString(2));
                    task.setDuration(appContext, cursor.getInt(3));
                    task.setCategoryId(cursor.getInt(4));
                    task.setCategoryName(cursor.getString(5));
                    task.setValueId(cursor.getInt(6));
                    task.setValueName(cursor.getString(7));
                    task.setGoalId(cursor.getInt(8));
                    task.setGoalName(cursor.getString(9));
                    task.setProjectId(cursor.getInt(10));
                    String category = cursor.getString(11);
                    task.setProjectName(category);
                    // A project name of "-_" stands for no project
                    if (category.equals("-_")) {
                        task.setProjectName(null);
                    }
                    task.setColor(cursor.getString(12));
                    task.setSound(cursor.getString(13));
                    task.setFdByDefault(cursor.getString(14));
                    task.setEveryday(cursor.getString(15));
                    task.setEverydayData(cursor.getString(16));
                    taskList.add(task);
                }
            }

        } catch (Exception e) {
            AppUtils.logError("e", "getTasks", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return taskList;
    }

    public ReminderSettings getReminder(int id) {
        String whereClause = "r_id = " + id;

        List<ReminderSettings> result = getReminders(whereClause, null, 1);

        // getReminders returns a list even on error; anything other than exactly one match gives
        // null.
        if ((result == null) || (result.size() != 1)) return null;

        return result.get(0);
    }

    /**
     * Positions start at 1, so the first task has nothing above it.
     */
    public void moveTaskUp(Task task) {
        int origPosition = task.getPosition();

        if (origPosition == 1) return;

        // Swap with preceding element
        int prevPosition = origPosition - 1;
        Task taskabove = getSetTaskByPosition(task.getSetId(), prevPosition);

        if (taskabove == null) return;

        swapSetTasks(task.getSetId(), task, taskabove, origPosition, prevPosition);
    }

    public void updateDayTaskChecklistRun(ChecklistTask task, String checklistRun, int checklistId) {

        ContentValues dayTaskValues = new ContentValues();

        // The position is part of the key, so two copies of the same task in one day list are
        // updated separately.
        String where = "day_list_id = " + task.getPriority() +
                " AND task_id = " + task.getId() +
                " AND rid = " + task.getActiveNumber() +
                " AND position = " + task.getListPosition();
        String[] whereArgs = new String[]{};

        // An empty run together with checklist id -1 clears task_cl to NULL; any other input
        // stores the run string as given.
        if (checklistRun.equals("") && (checklistId == -1)) {
            dayTaskValues.putNull("task_cl");
        } else {
            dayTaskValues.put("task_cl", checklistRun);
        }

        try {
            db.update("map_list_task", dayTaskValues, where, whereArgs);

            notifyDataChanged("updateDayTaskChecklistRun 1");
        } catch (Exception e) {
            AppUtils.logError("e", "Error", e);
        }

        // Only a real checklist id (greater than 0) is propagated to other rows and to the task
        // definition.
        if (checklistId > 0) {
            // Mark all other tasks in the same day list with the same task id as this task
            //  to the use the current checklist
            ContentValues dayTaskDupleValues = new ContentValues();

            String whereClause = "day_list_id >= " + task.getPriority() +
                    " AND task_id = " + task.getId() +
                    " AND position > " + task.getListPosition() +
                    " AND task_cl = ? ";

            String[] whereClauseArgs = new String[]{
                    "" + checklistId
            };

            dayTaskDupleValues.put("task_cl", "" + checklistId);

            try {
                db.update("map_list_task", dayTaskDupleValues, whereClause, whereClauseArgs);

                notifyDataChanged("updateDayTaskChecklistRun 2");
            } catch (Exception e) {
                AppUtils.logError("e", "Error", e);
            }

            // Also save the checklist run id in the new task
            ContentValues newTaskValues = new ContentValues();

            // The new_task row is matched on both id and task_type.
            whereClause = "id = " + task.getId() +
                    " AND task_type = " + task.getType();
            whereClauseArgs = new String[]{};

            newTaskValues.put("task_cl_id_ref", checklistId);

            try {
                db.update("new_task", newTaskValues, whereClause, whereClauseArgs);

                notifyDataChanged("updateDayTaskChecklistRun 3");
            } catch (Exception e) {
                AppUtils.logError("e", "Error", e);
            }
        }
    }

    public String[] addTaskToSet(Task task, int setId, boolean batchOperation, int preferredPosition) {
        // result[0] holds "OK", "FAIL" or an error message; result[1] holds the new row id, or
        // "-1" when nothing was added.
        String[] result = new String[2];
        result[1] = "-1";
        if (!isDatabaseOpen()) return result;
        db.beginTransaction();
        try {
            // where clause
            String where = "set_id = " + setId;

            int nextFreePosition = getNextNumberWhere("map_set_task", "set_task_position", where, null);

            // A preferred position outside 1..nextFree-1 shifts nothing but is still used as
            // given. With positions 1..4 (next 5) and a preferred 2, rows 2, 3 and 4 become 3, 4
            // and 5.
            if (preferredPosition != -1) {
                if (preferredPosition > 0 && preferredPosition < nextFreePosition) {
                    db.execSQL(" UPDATE map_set_task SET set_task_position = set_task_position + 1 " +
                            " WHERE set_id = " + setId +
                            " AND set_task_position >= " + preferredPosition + " ; ");
                }
                nextFreePosition = preferredPosition;
            }

            // A task with no current duration falls back to its default duration.
            int count = task.getDuration();
            if (count == 0) {
                count = task.getDefaultDuration();
            }

            // The row id is random, drawn so it is not among the ids already in this set.
            ContentValues taskSetValues = taskSetDefaultsToValues(
                    setId,
                    task.getId(),
                    AppUtils.randomNotInList(32767, getTaskIds(setId)),
                    nextFreePosition,
                    count,
                    task.getFdByDefault(),
                    task.getFsByDefault(),
                    task.getRemindByDefault()
            );

            long insertId = db.insert("map_set_task", null, taskSetValues);

            // When the insert fails, the transaction is never marked successful, so the position
            // shift above is rolled back with it.
            if ( insertId < 1 ) {
                result[0] = "FAIL";
            }
            else {
                result[1] = taskSetValues.getAsString("id");
                db.setTransactionSuccessful();
                result[0] = "OK";

                if (!batchOperation) {
                    notifyDataChanged("addTaskToSet");
                    refreshAfterChange("addTaskToSet", true);
                }
            }
        }
        catch (SQLiteConstraintException e) {
            result[0] = e.getLocalizedMessage();
        }
        catch (Exception e) {
            result[0] = errorMessage(e);
        }
        finally {
            db.endTransaction();
        }
        return result;
    }

    public void deleteWidget(int wId) {

        if (!isDatabaseOpen()) return;

        db.beginTransaction();

        try {

            String deleteQuery = " DELETE FROM widget" +
                    " WHERE w_id = " + wId;

            db.execSQL(deleteQuery);

            db.setTransactionSuccessful();

            notifyDataChanged("deleteWidget");
        }
        catch (Exception e) {
            AppUtils.logError("e", "Error", e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Get goal
     */
    public ChecklistEntry getGoalById(int id) {
        ChecklistEntry goal = null;

        String selectQuery = " SELECT * FROM goal WHERE id = " + id + " ; ";

        Cursor cursor = rawQuery(selectQuery, new String[]{});
        try {

            if (cursor != null && cursor.moveToFirst()) {
                goal = cursorToGoal(cursor);
            }

        } catch (Exception e) {
            AppUtils.logError("e", "getGoalById", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return goal;
    }

    public List<ReminderSettings> getReminders(String whereClause, String[] whereArgs, int sortType) {

        String sortOrder = "";

        // SORT_BY_NEXT
        if (sortType == 1) {
            sortOrder = "r_state , r_next";
        }
        // SORT_BY_NAME
        else {
            sortOrder = "r_state , r_name COLLATE LOCALIZED ";
        }

        // Without a where clause the arguments are dropped too, since there are no placeholders to
        // bind.
        if (whereClause == null) {
            whereClause = "";
            whereArgs = null;
        }
        else {
            whereClause = " WHERE " + whereClause;
        }

        if (!AppUtils.isBlank(sortOrder)) {
            sortOrder = " ORDER BY "+ sortOrder;
        }

        List<ReminderSettings> reminders = new ArrayList<>();

        String selectQuery = " SELECT * FROM reminders" +
                whereClause + sortOrder;

        Cursor cursor = rawQuery(selectQuery, whereArgs);

        try {

            while (cursor != null && cursor.moveToNext()) {
                reminders.add(reminderFromCursor(cursor));
            }

        } catch (Exception e) {
            AppUtils.logThrowable(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return reminders;
    }

    public boolean swapWithTaskBelow(Task task) {
        if (task == null) {
            return false;
        }

        int currPrio = task.getPosition();

        // The last task sits one below the next free position and has nothing beneath it to swap
        // with.
        if (task.getPosition() == (getNextTaskPosition(task.getContainerId()).intValue() - 1)) {
            AppUtils.logWithTag("e", "origPosition == nextFreePosition - 1");
            return false;
        }

        // Swap with following element
        int nextPrio = currPrio + 1;
        Task taskBelow = getTaskByPosition(task.getContainerId(), nextPrio);

        if (taskBelow == null) {
            AppUtils.logWithTag("e", "taskBelow == null");
            return false;
        }

        swapTaskPositions(task, taskBelow, currPrio, nextPrio);

        return true;
    }

    public int updateDayTaskDuration(int listId, ChecklistTask task, int duration, boolean notifyChange) {

        // Durations outside the minimum task duration up to a full day are rejected with 0 and
        // nothing is written. A database error returns -1; otherwise the number of rows changed is
        // returned.
        if (duration < AppUtils.getTaskMinDuration(appContext) || duration > AppUtils.minutesPerDay) {
            AppUtils.logWithTag("e", "Incorrect duration: " + duration);
            return 0;
        }

        ContentValues values = new ContentValues();

        String whereClause = "day_list_id = " + listId +
                " AND task_id = " + task.getId() +
                " AND rid = " + task.getActiveNumber() +
                " AND position = " + task.getListPosition();

        String[] whereArgs = new String[]{};

        values.put("duration", duration);

        AppUtils.recordFormatEvent(appContext, task);

        // Parallel listeners are notified before the row is written, and even if the update later
        // fails.
        if (task.getParallelTaskId() > 0) notifyTaskChanged(appContext, task);

        try {
            // Updating update row
            int rowsModified = db.update("map_list_task", values, whereClause, whereArgs);

            // Batch callers pass false and refresh once themselves.
            if (notifyChange) {
                notifyDataChanged("updateDayTaskDuration");
                refreshWidgets("updateDayTaskDuration");
            }

            return rowsModified;
        } catch (Exception e) {
            AppUtils.logError("e", "updateDayTaskDuration", e);
        }
        return -1;
    }

    public String[] addTracker(GoalSettings tracker) {
        String[] result = new String[2];
        result[1] = "-1";
        if (!isDatabaseOpen()) return result;
        db.beginTransaction();
        try {
            // The tracker id is the next number from the tracker table, written into the values so
            // it can be returned in result[1].
            ContentValues values = toReminderValues(tracker);

            int nextId = getNextNumber("tracker", "id");
            // Set the id
            values.put("id", nextId);

            long insertId = db.insert("tracker", null, values);

            // Assert Insert
            if ( insertId < 1 ) {
                result[0] = resultMessage(R.string.tracker_exists, null, getTrackerByName(tracker.getTitle()));
            }
            else {
                result[1] = values.getAsString("id");
                db.setTransactionSuccessful();
                result[0] = "OK";

                // Only trackers labelled "goal" update the operations limit, and only after the
                // insert succeeded.
                if(tracker.getLabel().equals("goal"))
                    AppUtils.setOpsLimit(appContext, tracker.getPriority());

                notifyDataChanged("addTracker");
            }

        } catch (SQLiteConstraintException e) {
            result[0] = resultMessage(R.string.tracker_exists, null, getTrackerByName(tracker.getTitle()));
        }catch (Exception e) {
            result[0] = errorMessage(e);
        } finally {
            db.endTransaction();
        }
        return result;
    }

    public void fixAllDurations(int listId) {

        if (!isDatabaseOpen()) return;

        db.beginTransaction();

        try {

            // Only active rows get their current duration copied into fixed_duration.
            String updateQuery = " UPDATE map_list_task" +
                    " SET fixed_duration = duration" +
                    " WHERE day_list_id = " + listId +
                    " AND status =  'active'  ; ";

            db.execSQL(updateQuery);

            db.setTransactionSuccessful();

            notifyDataChanged("fixAllDurations");

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            db.endTransaction();
        }
    }

    public ChecklistEntry getGoalByName(String name, int valuable) {
        ChecklistEntry goal = null;

        // The name is bound as an argument while the value id is concatenated as an integer.
        String selectQuery = " SELECT * FROM goal WHERE name = ? " +
                " AND value_id = " + valuable + " ; ";

        Cursor cursor = rawQuery(selectQuery, new String[]{name});
        try {

            if (cursor != null && cursor.moveToFirst()) {
                goal = cursorToGoal(cursor);
            }

        } catch (Exception e) {
            AppUtils.logError("e", "getGoalByName", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return goal;
    }

    public Task getSetTaskByPosition(int setId, int position) {
        Task task = null;
        // The set row is joined to its new_task row; the set-specific columns read below override
        // the task's own duration and defaults.
        String selectQuery = " SELECT * FROM map_set_task , new_task" +
                " WHERE set_id = " + setId +
                " AND set_task_position = " + position +
                " AND set_task_id = id" +
                " ORDER BY map_set_task.set_task_position ; ";

        Cursor cursor = rawQuery(selectQuery, null);

        try {

            if (cursor != null && cursor.moveToFirst()) {

                task = readTask(cursor);

                task.setPosition(cursor.getInt(cursor.getColumnIndex("set_task_position")));
                task.setDuration(appContext, cursor.getInt(cursor.getColumnIndex("set_task_duration")));
                task.setInitialDuration(appContext, task.getDuration());
                task.setActiveNumber(cursor.getInt(cursor.getColumnIndex("set_task_rid")));
                task.setParallelTaskId(cursor.getInt(cursor.getColumnIndex("set_pt_id")));
                task.setSetId(setId);
                task.setFdByDefault(cursor.getString(cursor.getColumnIndex("set_fd_by_def")));
                task.setFsByDefault(cursor.getString(cursor.getColumnIndex("set_fs_by_def")));
                task.setRemindByDefault(cursor.getString(cursor.getColumnIndex("set_remind_by_def")));
            }

        } catch (Exception e) {
            AppUtils.logError("e", "getSetTaskByPosition", e);
            // A failure while reading returns null rather than a partly filled task.
            task = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return task;
    }

    public void moveTaskToAnotherProject(Task task, int project) {

        if (!isDatabaseOpen()) return;

        db.beginTransaction();
        try {
            task.setCategoryId(project);
            task.setStatus("active");
            // Project 2 makes the task type 2, and any other project except -1 makes it type 0.
            if(project == 2)
                task.setType(2);
            else if(project == -1) {
                AppUtils.logWithTag("e", "moveTaskToAnotherCat.: Unsupported case");
                // Returning here skips setTransactionSuccessful, so endTransaction in finally
                // rolls back and nothing is written.
                return;
            }
            else
                task.setType(0);
            // A moved task loses its value, goal and project links and is placed at position 1.
            if(project != -1) {
                task.setValueId(-1);
                task.setGoalId(-1);
                task.setProjectId(-1);
                task.setPosition(1);
            }
            // If the category lookup or the update throws, the catch logs it and the transaction
            // rolls back.
            ElementStyle cat = getCategoryById(project);
            task.setColor(cat.getColor());
            updateTask(task, true);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtils.logError("e", "moveTaskToAnotherProject", e);
        } finally {
            db.endTransaction();
        }
    }

    public int updateDayTaskFixedDuration(ChecklistTask task) {

        ContentValues values = new ContentValues();

        // A count of 0 is stored as NULL, so 0 never appears as a fixed duration.
        values.put("fixed_duration", ((task.getCount() == 0) ? null : task.getCount()));

        String where = "day_list_id = " + task.getPriority() +
                " AND task_id = " + task.getId() +
                " AND rid = " + task.getActiveNumber() +
                " AND position = " + task.getListPosition();

        String[] whereArgs = new String[]{};

        try {
            // Update the day list task row
            int rowsModified = db.update("map_list_task", values, where, whereArgs);

            notifyDataChanged("updateDayTaskFixedDuration");
            refreshWidgets("updateDayTaskFixedDuration");

            return rowsModified;
        } catch (Exception e) {
            AppUtils.logError("e", "updateDayTaskFixedDuration", e);
            return -1;
        }
    }

    public String[] getStringsFor(GoalProgress p) {
        return addValue(p, true);
    }

    public List<ReminderSettings> getActiveReminders() {
        // Only reminders with state 1 are returned, ordered by next time.
        return getReminders("r_state = 1", null, 1);
    }

}
