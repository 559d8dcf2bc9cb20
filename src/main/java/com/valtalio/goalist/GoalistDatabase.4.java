package com.valtalio.goalist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.LogEntry;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TaskSet;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.checklist.TimedRecord;
import com.valtalio.goalist.graphs.GraphData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoalistDatabase extends SQLiteOpenHelper {

	protected static Context appContext;
	private static Handler handler;

	private SQLiteDatabase database;

	public static Map<String, Integer> columnIndexes;

	/**
	 * Used by getNotArchivedProjects. getLogs takes a parameter of the same name that hides this
	 * field.
	 */
	private static int limit = 10;

	public String activeTag;

	private String dbFilePath;


	public ArrayList<String[]> getNotArchivedProjects() {
		ArrayList<String[]> notArchivedProjectsList = new ArrayList<String[]>();
		// The inner join lists only values that have a goal and a project. Any status starting
		// with "archived" is excluded, and ids up to limit are skipped.
		String select = " SELECT " + " value.id as value_id , " + " value.name as value_name , " + " goal.id as goal_id , " + " goal.name as goal_name , " + " project.id as project_id , " + " project.name as project_name " + " FROM " + " value,goal,project " + " WHERE value.id > " + limit + " AND " + " value.id=goal.value_id and value.id=project.value_id and goal.id=project.goal_id " + " and value.status NOT LIKE 'archived%' " + " and goal.status NOT LIKE 'archived%' " + " and project.status NOT LIKE 'archived%' " + " ORDER BY value.name COLLATE LOCALIZED " + " , goal.name COLLATE LOCALIZED " + " , project.name COLLATE LOCALIZED ";
		Cursor query = rawQuery(select, null);
		try {
			while ((query != null) && query.moveToNext()) {
				// Each row is {value id, value name, goal id, goal name, project id, project
				// name}, with ids as strings.
				notArchivedProjectsList.add(new String[]{"" + query.getInt(0), query.getString(1), "" + query.getInt(2), query.getString(3), "" + query.getInt(4), query.getString(5)});
			}
		} catch (Exception e) {
			AppUtils.logError("e", "getAllNotArchivedProjects", e);
		} finally {
			if (query != null) {
				query.close();
			}
		}

		return notArchivedProjectsList;
	}

	public List<TimedRecord> getTrackerDays(String from, String to, int forID) {
		List<TimedRecord> trackerDaysList;
		// A null bound means no limit on that side. The last argument is true without an upper
		// bound, otherwise it is whether daysBetween(today, to) >= 0, e.g. true when to is today.
		if ((from == null) && (to == null)) {
			trackerDaysList = getManualTrackerData("tracker_id = " + forID, null, "day , timestamp", forID, true);
		} else if ((from != null) && (to == null)) {
			trackerDaysList = getManualTrackerData("day >= ?  AND tracker_id = " + forID, new String[]{from}, "day , timestamp", forID, true);
		} else if ((from == null) && (to != null)) {
			trackerDaysList = getManualTrackerData("day <= ?  AND tracker_id = " + forID, new String[]{to}, "day , timestamp", forID, DateTimeUtils.daysBetween(Ops.getTodayKey(appContext), to) >= 0);
		} else {
			trackerDaysList = getManualTrackerData("day >= ?  AND day <= ?  AND tracker_id = " + forID, new String[]{from, to}, "day , timestamp", forID, DateTimeUtils.daysBetween(Ops.getTodayKey(appContext), to) >= 0);
		}
		return trackerDaysList;
	}

	public ArrayList<Integer> getTagIdsForTask(int taskId, int taskType, int stepId, int valueId, int goalId, int projectId) {
		ArrayList<Integer> taskTagIdsList = new ArrayList<Integer>();

		String where = " SELECT tag_id FROM map_tag_element WHERE  ( task_id = " + taskId + " AND task_type = " + taskType + " ) ";
		// Tasks of type 1 also inherit the tags of their value, goal and project
		if (taskType == 1) {
			where += " OR  ( value_id = " + valueId + " AND goal_id =  -1  )  OR  ( goal_id = " + goalId + " AND project_id =  -1  )  OR  ( project_id = " + projectId + " AND task_id =  -1  ) ";
		}
		Cursor query = rawQuery(where, null);
		try {
			while ((query != null) && query.moveToNext()) {
				taskTagIdsList.add(query.getInt(0));
			}
		} catch (Exception e) {
			AppUtils.logError("e", "getOldTasks", e);
		} finally {
			if (query != null) {
				query.close();
			}
		}

		return taskTagIdsList;
	}

	public void replaceTask(int dayListId, ChecklistTask oldItem, Task newTask, int position, boolean isNew) {
		if (!isDatabaseOpen()) return;
		database.beginTransaction();
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("task_id", newTask.getId());
			contentValues.put("task_type", newTask.getType());
			contentValues.putNull("task_cl");
			// Matching on day list, task, rid and position changes only that one occurrence, not
			// other rows of the same task in this list.
			String whereClause = "day_list_id = " + dayListId + " AND " + "task_id = " + oldItem.getTaskId() + " AND " + "rid = " + oldItem.getRid() + " AND " + "position = " + oldItem.getPosition();
			// A failed update skips setTransactionSuccessful, so it is rolled back at
			// endTransaction. The event and display calls below still run either way.
			try {
				database.update("map_list_task", contentValues, whereClause, null);
				notifyDataChanged("replaceTask");
				refreshWidgets("replaceTask");
				database.setTransactionSuccessful();
			} catch (Exception e) {
				AppUtils.logError("e", "Error", e);
			}
			AppUtils.recordFormatEvent(appContext, oldItem);
			AppUtils.displayItem(appContext, newTask);
			if (!isNew) {
				notifyDataChanged("replaceTask");
			}

		} catch (Exception e) {
			AppUtils.logError("e", "Error", e);
		} finally {
			database.endTransaction();
		}
	}

	public void notifyDataChanged(String reason) {
		Ops.markSyncRequest(reason);
	}

	/**
	 * The child tasks are archived before the project itself, all in one transaction. The refresh
	 * and sync calls run before endTransaction commits.
	 */
	public void archiveProject(TaskSnapshot project) {
		if (!isDatabaseOpen()) return;
		database.beginTransaction();
		try {
			archiveChildTasks("project", project.getRevision(), false);
			project.setStatus(archivedCondition());
			updateProject(project);
			database.setTransactionSuccessful();
			refreshAfterChange("archiveProject", true);
			notifyDataChanged("archiveProject");
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
		} catch (Exception e) {
			AppUtils.logError("e", "archiveProject", e);
		} finally {
			database.endTransaction();
		}
	}

	public List<GoalProgress> getNotArchivedValues() {
		// A prefix match, so any status beginning with "archived" is left out.
		return findValues("status NOT LIKE ? ", new String[]{"archived%"}, "name COLLATE LOCALIZED ");
	}

	public List<LogEntry> getLogs(long start, long end, int limit) {
		List<LogEntry> logList = new ArrayList<LogEntry>();
		Cursor query = rawQuery(" SELECT * FROM logs " + "WHERE timestamp >= " + start + " AND timestamp <= " + end + " ORDER BY timestamp DESC " + " LIMIT " + limit, null);
		try {
			while ((query != null) && query.moveToNext()) {
				LogEntry entry = new LogEntry();
				entry.setTimestamp(query.getLong(query.getColumnIndex("timestamp")));
				entry.setTag(query.getString(query.getColumnIndex("tag")));
				entry.setSeverity(query.getString(query.getColumnIndex("severity")));
				entry.setDetail(query.getString(query.getColumnIndex("detail")));
				logList.add(entry);
			}
		} catch (Exception e) {
			AppUtils.logError("e", "getLogs", e);
		} finally {
			if (query != null) {
				query.close();
			}
		}
		return logList;
	}

	public List<ReminderItem> getTagsFor(String kind, int id, int typeId) {
		List<ReminderItem> tagsList = new ArrayList<ReminderItem>();

		String where = "";

		if (kind.equals("task")) {
			// Task tags need the task type. With -1 the lookup is refused and an empty list is
			// returned.
			if (typeId != -1) {
				where = " SELECT tag.id , tag.name , tag.type FROM tag , map_tag_element , new_task WHERE tag.type = ? " + " AND tag.id = map_tag_element.tag_id AND map_tag_element.task_type = " + typeId + " AND map_tag_element.task_id = new_task.id AND map_tag_element.task_id = " + id + " ORDER BY tag.name COLLATE LOCALIZED  ; ";
			} else {
				AppUtils.logWithTag("e", "id2 missing for task");
				return tagsList;
			}
		}
		// For each level, the deeper columns must be -1, so only tags attached directly to that
		// element are returned. The kind checks are exclusive because the strings differ.
		if (kind.equals("project")) {
			where = " SELECT tag.id , tag.name , tag.type FROM tag , map_tag_element , project WHERE tag.type = ? " + " AND tag.id = map_tag_element.tag_id AND map_tag_element.project_id = project.id" + " AND map_tag_element.step_id =  -1 " + " AND map_tag_element.task_id =  -1 " + " AND map_tag_element.task_type =  -1 " + " AND map_tag_element.project_id = " + id + " ORDER BY tag.name COLLATE LOCALIZED  ; ";
		}
		if (kind.equals("goal")) {
			where = " SELECT tag.id , tag.name , tag.type FROM tag , map_tag_element , goal WHERE tag.type = ? " + " AND tag.id = map_tag_element.tag_id AND map_tag_element.goal_id = goal.id" + " AND map_tag_element.project_id =  -1 " + " AND map_tag_element.step_id =  -1 " + " AND map_tag_element.task_id =  -1 " + " AND map_tag_element.task_type =  -1 " + " AND map_tag_element.goal_id = " + id + " ORDER BY tag.name COLLATE LOCALIZED  ; ";
		}

		if (kind.equals("value")) {
			where = " SELECT tag.id , tag.name , tag.type FROM tag , map_tag_element , value WHERE tag.type = ? " + " AND tag.id = map_tag_element.tag_id AND map_tag_element.value_id = value.id" + " AND map_tag_element.goal_id =  -1 " + " AND map_tag_element.project_id =  -1 " + " AND map_tag_element.step_id =  -1 " + " AND map_tag_element.task_id =  -1 " + " AND map_tag_element.task_type =  -1 " + " AND map_tag_element.value_id = " + id + " ORDER BY tag.name COLLATE LOCALIZED  ; ";
		}
		// An unknown kind leaves the query empty, so the result is an empty list.
		if (where.equals("")) {
			return tagsList;
		}
		// The single placeholder in every query is tag.type.
		Cursor query = rawQuery(where, new String[]{"N"});

		try {
			while ((query != null) && query.moveToNext()) {
				tagsList.add(cursorToTag(query));
			}
		} catch (Exception e) {
			AppUtils.logError("e", "getTagsFor", e);
		} finally {
			if (query != null) {
				query.close();
			}
		}
		return tagsList;
	}

	public void addTaskToSet(int setId, int position, int taskId) {
		if (!isDatabaseOpen()) return;
		database.beginTransaction();
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("set_task_id", Integer.valueOf(taskId));
			String whereClause = "set_id = " + setId + " AND " + "set_task_position = " + position;
			// Only fills an existing slot row and never inserts one. The commit happens only if at
			// least one row matched. Any exception is swallowed and rolls back.
			int i = database.update("map_set_task", contentValues, whereClause, null);
			if (i >= 1) {
				database.setTransactionSuccessful();
				notifyDataChanged("addTaskSet");
			}
		} catch (Exception e) {
		} finally {
			database.endTransaction();
		}
	}

	public void refreshWidgets(String reason) {
		Ops.markDayChecked(appContext, reason);
	}

	public void archiveTask(Task task) {
		if (!isDatabaseOpen()) return;
		database.beginTransaction();
		try {
			// The task is taken out of every set before it is marked archived, inside the same
			// transaction.
			database.delete("map_set_task", "set_task_id = " + task.getId(), null);
			task.setStatus(archivedCondition());
			updateTask(task, false);
			database.setTransactionSuccessful();
			logEventQuietly("archiveTask");
			refreshAfterChange("archiveTask", true);
			notifyDataChanged("archiveTask");
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
		} catch (Exception e) {
			AppUtils.logError("e", "archiveTask", e);
		} finally {
			database.endTransaction();
		}
	}

	public List<ReminderItem> getAllTags() {
		return getTags(null, null, "name COLLATE LOCALIZED ", false);
	}

	public GraphData getMaxGraph(int forID, String from) {
		return getManualTrackerGraph(forID, from, " MAX ");
	}

	public Task getTaskById(int id) {
		// Returns null when no row has this id.
		Cursor query = rawQuery(" SELECT * FROM new_task " + "WHERE id = " + id + " ; ", new String[]{});
		Task task = null;
		try {
			if (query != null && query.moveToFirst()) {
				task = readTask(query);
			}
		} catch (Exception e) {
			AppUtils.logError("e", "getTaskById", e);
		} finally {
			if (query != null) {
				query.close();
			}
		}

		return task;
	}

	public void resetCategories() {
		// Keeps categories -1, 0, 1, 2 and the task sets category and deletes all others. This
		// runs without a transaction or an open check.
		String sql = "delete from category where id not in (-1,1,0,2," + Categories.getTaskSetsId(appContext) + ")";
		AppUtils.logWithTag("e", "sql=" + sql);
		database.execSQL(sql);
		Ops.markSettingsCheck("resetCategories");
	}

	public void logEventQuietly(String event) {
		Ops.markGoalCheck(event);
	}

	/**
	 * Archives from the bottom up: tasks, projects, goals, then the value, in one transaction. A
	 * constraint error is only printed, and the whole change rolls back.
	 */
	public void archiveValue(GoalProgress value) {
		if (!isDatabaseOpen()) return;
		database.beginTransaction();
		try {
			archiveChildTasks("value", value.getGoalId(), false);
			archiveProjectsByParent("value", value.getGoalId(), false);
			archiveGoalsByParent("value", value.getGoalId());
			value.setStatus(archivedCondition());
			updateValue(value, false);
			database.setTransactionSuccessful();
			refreshAfterChange("archiveValue", true);
			notifyDataChanged("archiveValue");
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
		} catch (Exception e) {
			AppUtils.logError("e", "archiveValue", e);
		} finally {
			database.endTransaction();
		}
	}

	public List<ReminderItem> getAllTagsSorted() {
		return getTags(null, null, "name COLLATE LOCALIZED ", true);
	}

	public GraphData getManualTrackerCounts(int forID, String from, int min, int max) {
		// Counts values per day within min..max inclusive, from the day given by from onward.
		String rawQuery = " SELECT day ,  COUNT  ( value )  FROM manual_tracking_days , manual_tracker_data WHERE day >= ? " + " AND tracker_id = " + forID + " AND id = day_id AND value >= " + min + " AND value <= " + max + " GROUP BY day_id ORDER BY day ; ";
		return getDayValueDataPoints(rawQuery, new String[]{from});
	}

	public Task getTaskByName(String name, int projectId) {
		// The name is bound as an argument. If several tasks share it, only the first row is read.
		Cursor query = rawQuery(" SELECT * FROM new_task " + "WHERE name = ? " + " AND project_id = " + projectId + " ; ", new String[]{name});
		Task task = null;
		try {
			if (query != null && query.moveToFirst()) {
				task = readTask(query);
			}
		} catch (Exception e) {
			AppUtils.logError("e", "getTaskByName", e);
		} finally {
			if (query != null) {
				query.close();
			}
		}
		return task;
	}

	public void clearGoalStates() {
		database.beginTransaction();
		try {
			// There is no WHERE clause, so every goal's state and state_day are cleared.
			database.execSQL(" UPDATE goal SET state =  NULL " + " , state_day =  NULL ");
			database.setTransactionSuccessful();
		} catch (Exception e) {
			AppUtils.logError("e", "Error", e);
		} finally {
			database.endTransaction();
		}
	}

	public void refreshAfterChange(String reason, boolean doDisplay) {
		Ops.markSettingsCheck(reason);
		// doDisplay adds a sync request on top of the settings check.
		if (doDisplay) {
			Ops.requestSync();
		}
	}

	public boolean hasActiveTasksInCategory(int categoryId) {
		// Only rows whose status is exactly 'active' are counted.
		return tableSize("new_task", "category_id = " + categoryId + " AND status = '" + "active" + "'", null) > 0;
	}

	public List<TaskSet> getAllCategories() {
		return getTaskSets("", null, "name_lc COLLATE LOCALIZED ");
	}

	public GraphData getFilteredTrackerCounts(int forID, String from, String op, int val) {
		// op is pasted into the SQL as-is. For example, op ">=" and val 3 give "value>=3".
		String rawQuery = " SELECT day ,  COUNT  ( value )  FROM manual_tracking_days , manual_tracker_data WHERE day >= ? " + " AND tracker_id = " + forID + " AND id = day_id AND value" + op + val + " GROUP BY day_id ORDER BY day ; ";
		return getDayValueDataPoints(rawQuery, new String[]{from});
	}

	public Task getTaskByPosition(int id, int position) {
		Cursor query = rawQuery(" SELECT * FROM new_task " + "WHERE project_id = " + id + " AND position = " + position + " ; ", new String[]{});
		Task task = null;
		try {
			if (query != null && query.moveToFirst()) {
				task = readTask(query);
			}
		} catch (Exception e) {
			AppUtils.logError("e", "getTaskByPosition", e);
		} finally {
			if (query != null) {
				query.close();
			}
		}
		return task;
	}

	public void refreshTrackersForTags(Context context, String tagIds) {
		// tagIds is inserted verbatim and must be a comma-separated id list such as "3,7".
		String where = " WHERE for_elem =  'goal'  AND tag_id IN  ( " + tagIds + " )  ; ";
		List<Integer> forIDs = getIntColumnValues("tracker", "for_id", true, where);
		for (int index = 0; index < forIDs.size(); index++) {
			AppUtils.setOpsLimit(context, forIDs.get(index));
		}
	}

	/**
	 * result[0] is "OK" or an error message. result[1] is the number of rows updated, "0" for no
	 * match, or "-1" if the database is closed or the update failed.
	 */
	public String[] updateManualTracker(TaskObject tracker) {
		String[] result = new String[2];
		result[1] = "-1";
		if (!isDatabaseOpen()) return result;
		database.beginTransaction();
		try {
			ContentValues contentValues = trackerToValues(tracker);
			String where = "id = " + (tracker.getIndex());
			String[] whereArgs = new String[]{};
			int rowsUpdated = database.update("manual_tracker", contentValues, where, whereArgs);
			result[1] = "" + rowsUpdated;
			database.setTransactionSuccessful();
			result[0] = "OK";
			notifyDataChanged("updateManualTracker");
			Ops.markStatsChecked(appContext, "updateManualTracker" + ", rows: " + rowsUpdated);

			AppUtils.sendAnalyticsEvent(appContext, "Usage", "Log usage", "Log edited");
		} catch (Exception e) {
			result[0] = errorMessage(e);
		} finally {
			database.endTransaction();
		}
		return result;
	}

	public boolean hasTasksInCategory(int categoryId) {
		return tableSize("new_task", "category_id = " + categoryId, null) > 0;
	}

	public List<Task> getTasksForParent(int categoryId, int projectId, boolean onlyActive) {
		String orderBy;
		// -1 means list by project, with position taking priority over name. Otherwise the
		// category's tasks not tied to any value are listed.
		if (categoryId == -1) {
			orderBy = "position , name_lc COLLATE LOCALIZED ";
		} else {
			orderBy = "name_lc COLLATE LOCALIZED ";
		}
		String where;
		if (categoryId == -1) {
			where = "project_id = " + projectId;
		} else {
			where = "category_id = " + categoryId + " AND value_id = -1";
		}
		List<Task> tasks;
		if (onlyActive) {
			tasks = getTasks("status = ? " + " AND " + where, new String[]{"active"}, orderBy);
		} else {
			tasks = getTasks(where, null, orderBy);
		}
		return tasks;
	}

	public GraphData getManualTrackerGraph(int forId, String from, String logic) {
		SQLiteDatabase db = database;
		if (db != null && db.isOpen()) {
			// logic must be an SQL aggregate name and is inserted verbatim, e.g. " MAX " from
			// getMaxGraph. It returns null, not empty data, when the database is closed.
			String rawQuery = " SELECT day , " + logic + " ( value )  FROM manual_tracking_days , manual_tracker_data WHERE day >= ? " + " AND tracker_id = " + forId + " AND id = day_id GROUP BY day_id ORDER BY day ; ";
			return getDayValueDataPoints(rawQuery, new String[]{from});
		} else {
			return null;
		}
	}

	public Map<String, Integer[]> getDayDurations(int taskId, String from, String to) {
		// Direct rows and rows reached through parallels are joined with UNION ALL, so the same
		// day can come back twice, once from each half. The loop below merges them into one entry
		// per day.
		String query = " SELECT  day_list.day,sum(duration),count(*)  from day_list, map_list_task  where day_list.id=map_list_task.day_list_id  and task_id=" + taskId + dayFromClause(from) + dayFilter(to) + " group by day_list.day ";

		// Time spent on the task as a parallel task counts for the same days
		String parallelQuery = " UNION ALL " + " SELECT day_list.day , " + " SUM  ( parallels.pt_duration ) " + " , " + " COUNT(*) " + " FROM day_list , map_list_task , parallels WHERE parallels.pt_task_id = " + taskId + " AND day_list.id = map_list_task.day_list_id AND map_list_task.mlt_pt_id = parallels.pt_id" + dayFromClause(from) + dayFilter(to) + " group by day_list.day ";
		Cursor cursor = rawQuery(query + parallelQuery, null);
		Map<String, Integer[]> map = new HashMap<String, Integer[]>();
		try {
			while (cursor != null && cursor.moveToNext()) {
				String day_area = cursor.getString(0);
				int sum = cursor.getInt(1);
				int count = cursor.getInt(2);
				// Rows with a zero sum or zero count never enter the map, so such days are absent
				// rather than zero.
				if ((sum > 0) && (count > 0)) {
					if (map.containsKey(day_area)) {
						// Each map value is {count, sum}, the reverse of the column order.
						// Example: a day with direct sum 30, count 2 and parallel sum 15, count 1
						// ends as {3, 45}.
						map.put(day_area, new Integer[]{
								(count + map.get(day_area)[0]),
								(sum + map.get(day_area)[1])
						});
					} else {
						map.put(day_area, new Integer[]{
								count,
								sum
						});
					}
				}
			}
		} catch (Exception e) {
			printStackTraceIfDebug(e);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return map;
	}

	public ContentValues buildValues(ElementStyle elementStyle) {
		// Each column takes the getter on its own line, e.g. position takes getHeight(). The
		// column names fix what is stored.
		ContentValues values = new ContentValues();
		values.put("name", elementStyle.getTag());
		values.put("color", elementStyle.getColor());
		values.put("icon", elementStyle.getTitle());
		values.put("font_size", elementStyle.getBorderWidth());
		values.put("height", elementStyle.getPadding());
		values.put("position", elementStyle.getHeight());
		values.put("shown", elementStyle.getSpacing());
		values.put("status", elementStyle.getLineCount());
		values.put("in_search", elementStyle.getScale());
		return values;
	}

}
