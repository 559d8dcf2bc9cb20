package com.valtalio.goalist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.provider.BaseColumns;
import com.valtalio.goalist.checklist.Category;
import com.valtalio.goalist.checklist.Checklist;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Goal;
import com.valtalio.goalist.checklist.ListOption;
import com.valtalio.goalist.checklist.ManualTracker;
import com.valtalio.goalist.checklist.MapTagElement;
import com.valtalio.goalist.checklist.ReminderSettings;
import com.valtalio.goalist.checklist.ReminderTarget;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TrackerRecord;
import com.valtalio.goalist.graphs.GraphData;
import com.valtalio.goalist.notifs.NotificationHelper;
import java.util.ArrayList;
import java.util.List;

public class GoalistDatabase extends SQLiteOpenHelper {
	
	protected static Context appContext;
	private static Handler handler;
	public static int defaultId = -1;
	private static boolean busy;
	private SQLiteDatabase database;
	public String infoText;
	private String detailText;

	
	public abstract static class IdColumns implements BaseColumns {
		/**
		 * The leading space lets the clause be appended directly to a column list.
		 */
		public static String primaryKeyClause = " PRIMARY KEY (id)";
	}
	

	public abstract static class LtlColumns implements BaseColumns {
		/**
		 * Each task and log pair can appear only once.
		 */
		public static String uniqueColumns = " UNIQUE (ltl_task_id_ref , ltl_log_id_ref)"; 
	}
	

	/**
	 * Splits a day task inside one transaction. Mode 1 shortens the task to a first part, inserts
	 * newTask after it and re-adds the original task for the remaining time. Other modes only
	 * shorten the task and insert newTask before it (mode 0) or after it. On any exception nothing
	 * is committed and the error is only logged.
	 */
	public void splitDayTask(ChecklistTask task, Task newTask, int newDuration, int mode, int firstDuration,
			boolean markDone, boolean keepLinked) {
		if (!isDatabaseOpen()) 
			return;
		
		database.beginTransaction();
		try {
			String listName = task.getListName();
			int listId = task.getListId();
			int step = AppUtils.getTimeStep(appContext);
			int order = task.getOrder() + 1;
			if (mode == 1) {
				// Without a given first part, split the remaining time in halves rounded to the time step
				if (firstDuration <= 0)
					firstDuration = (task.getDuration() - newDuration) / 2 / step * step;
				int restDuration = task.getDuration() - firstDuration - newDuration;
				// If rounding down left the rest longer than the first part, one step moves to the
				// first part. Example: duration 100, newDuration 30, step 15 gives first 30 and
				// rest 40, which becomes first 45 and rest 25.
				if (restDuration > firstDuration && restDuration > step) {
					firstDuration += step;
					restDuration -= step;
				}
				setTaskDuration(listId, task, firstDuration, false);
				if (markDone)
					setTaskState(listId, task, "done", false);
				addTaskToList(listId, newTask, order, newDuration, false, listName, true, false, -1, keepLinked);
				// When the new part uses all of the remaining time, no rest part is added and the
				// original task ends after its first part.
				if (restDuration > 0) {
					order++;
					addTaskToList(listId, task, order, restDuration, false, listName, true, false, -1, keepLinked);
				}
			}
			else {
				setTaskDuration(listId, task, task.getDuration() - newDuration, false);
				addTaskToList(listId, newTask, mode == 0 ? order - 1 : order, newDuration, false, listName, true, false, -1, false);
			}
			database.setTransactionSuccessful();
			notifyDataChanged("splitDayTask");
			refreshWidgets("splitDayTask");
		} catch (Exception e) {
			AppUtils.logError("e", "splitDayTask", e);
		} finally {
			database.endTransaction();
		}
	}


	/**
	 * Returns {message, id}. The message is "OK" on success, and the id stays "-1" when the
	 * database is closed or the insert fails. A failed insert is reported as an existing category.
	 */
	public String[] addCategory(Category category) {
		String[] res = new String[2];
		res[1] = "-1";
		if (!isDatabaseOpen()) return res;
		
		database.beginTransaction();
		try {
			ContentValues values = toCategoryValues(category);
			// The id and position are read inside the same transaction as the insert.
			values.put("id", getNextNumber("category", "id"));
			values.put("position", getNextNumber("category", "position"));
			// insert returns -1 on failure. Because the transaction is not marked successful in
			// that case, endTransaction rolls it back.
			if (database.insert("category", null, values) < 1)
				res[0] = resultMessage(R.string.category_exists, null, getCategoryByName(category.getName()));
			else
			{
				res[1] = values.getAsString("id");
				database.setTransactionSuccessful();
				res[0] = "OK";
				notifyDataChanged("addCategory");
			}
		}
		catch (SQLiteConstraintException e) {
			res[0] = resultMessage(R.string.category_exists, null, getCategoryByName(category.getName()));
		}
		catch (Exception e) {
			res[0] = errorMessage(e);
		} finally {
			database.endTransaction();
		}

		return res;
	}


	public void deleteChecklist(int id) {
		if (!isDatabaseOpen()) 
			return;
		
		database.beginTransaction();
		try {
			int rows = database.delete("checklist", "cl_id = " + id, null);
			database.setTransactionSuccessful();
			if (rows > 0)
				notifyDataChanged("deleteChecklist");
		} catch (Exception e) {
			AppUtils.logError("e", "Error", e);
		} finally {
			database.endTransaction();
		}
	}


	/**
	 * The tasks of today's list come from Ops, and any other list is read from the database.
	 */
	public ChecklistTask getNthTask(int listId, int neededOrd, boolean isVirtual, List<ChecklistTask> tasks) {
		// Load the list's tasks if none are given, then pick the Nth one
		if (tasks == null) {
			if (listId == Ops.getTodayListId(appContext))
				tasks = Ops.getTodayTasks(appContext);
			else
				tasks = getDayTasksForList(listId, "getNth");
		}
		return getNthTask(neededOrd, isVirtual, tasks);
	}


	/**
	 * Returns an empty list when no widget matches and null when reading fails.
	 */
	public List<Integer> listWidgetIdsByLog(int id) {
		List<Integer> result = new ArrayList<Integer>();
		Cursor cursor = rawQuery(" SELECT w_id FROM widget WHERE w_log_id = " + id, null);
		try {
			 while ((cursor != null) && cursor.moveToNext())
					result.add(cursor.getInt(0));
		} catch (Exception e) {
			AppUtils.logError("e", "Error", e);
			result = null;
		} finally {
	        if (cursor != null)
	        	cursor.close();
		}
		return result;
	}


	public String[] addChecklist(Checklist logp) {
		String[] res = new String[2];
		res[1] = "-1";
		if (!isDatabaseOpen()) return res;
		
		database.beginTransaction();
		try {
			// A positive id set by the caller is kept. Only a missing id is replaced with the next
			// number, and that number stays on the object even if the insert fails.
			if (logp.getChecklistId() <= 0)
				logp.setChecklistId(getNextNumber("checklist", "cl_id"));

			ContentValues values = toChecklistValues(logp);
			if (database.insert("checklist", null, values) < 1)
				res[0] = resultMessage(R.string.error, null, null);
			else
			{
				res[1] = "" + logp.getChecklistId();
				database.setTransactionSuccessful();
				res[0] = "OK";
				notifyDataChanged("addChecklist");
			}
		}
		catch (SQLiteConstraintException e) {
			res[0] = resultMessage(R.string.error, null, null);
		}
		catch (Exception e) {
			res[0] = errorMessage(e);
		} finally {
			database.endTransaction();
		}

		return res;
	}	


	public void deleteManualTracker(int id) {
		if (!isDatabaseOpen()) 
			return;
		
		database.beginTransaction();
		try {
			// Data rows and the tracker row are removed in one transaction, so either both go or
			// neither does.
			database.delete("manual_tracker_data", "tracker_id = " + id, null);
			database.delete("manual_tracker", "id = " + id, null);
			database.setTransactionSuccessful();
			notifyDataChanged("deleteManualTracker + widget");
			Ops.onTrackersChanged(appContext, "deleteManualTracker");
		} catch (Exception e) {
			AppUtils.logError("e", "deleteManualTracker", e);
		} finally {
			database.endTransaction();
		}
	}


	/**
	 * Returns null when no list has this id.
	 */
	public String getDayByListId(int listId) {
		String sql = " SELECT day FROM day_list WHERE id = " + listId + " ; ";
		String result = null;
		Cursor cursor = rawQuery(sql, null);
		try {
			if ((cursor != null) && cursor.moveToFirst()) 
				result = cursor.getString(cursor.getColumnIndex("day"));
		} catch (Exception e) { 
			AppUtils.logError("e", "updateDateByListId", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}


	/**
	 * Returns an empty list when no widget matches and null when reading fails.
	 */
	public List<Integer> listWidgetIdsByTag(int id) {
		List<Integer> result = new ArrayList<Integer>();
		Cursor cursor = rawQuery(" SELECT w_id FROM widget WHERE w_tag_id = " + id, null);
		try {
			 while ((cursor != null) && cursor.moveToNext())
					result.add(cursor.getInt(0));
		} catch (Exception e) {
			AppUtils.logError("e", "Error", e);
			result = null;
		} finally {
	        if (cursor != null)
	        	cursor.close();
		}
		return result;
	}


	public void swapSetTasks(int setId, Task first, Task second, int secondPosition, int firstPosition) {
		if (!isDatabaseOpen()) 
			return;
		
		database.beginTransaction();
		try {
			// Park the first task at a temporary position while the second one takes its place
			updateSetTask(first, setId, first.getSetIndex(), -100, first.getDuration(), first.getStartText(), first.getEndText(), first.getNotes());
			// The in-memory task gets the parked position too, so the object matches its row until
			// the final update.
			first.setPosition(-100);
			updateSetTask(second, setId, second.getSetIndex(), secondPosition, second.getDuration(), second.getStartText(), second.getEndText(), second.getNotes());
			updateSetTask(first, setId, first.getSetIndex(), firstPosition, first.getDuration(), first.getStartText(), first.getEndText(), first.getNotes());
			database.setTransactionSuccessful();
		} catch (Exception e) {
			AppUtils.logError("e", "swapSetTasks", e);
		} finally {
			database.endTransaction();
		}
	}


	public String[] addGoal(Goal goal) {
		String[] res = new String[2];
		res[1] = "-1";
		if (!isDatabaseOpen()) return res;
		
		database.beginTransaction();
		try {
			ContentValues values = toGoalValues(goal);
			int id = getNextNumber("goal", "id");
			values.put("id", id);
			// The id is written to the goal before the insert, so it stays set even when the
			// insert fails.
			goal.setId(id);
			if (database.insert("goal", null, values) < 1)
				res[0] = resultMessage(R.string.goal_exists, null, getGoal(goal.getName(), goal.getValueId()));
			else
			{
				res[1] = values.getAsString("id");
				database.setTransactionSuccessful();
				res[0] = "OK";
				refreshAfterChange("addGoal", false);
				notifyDataChanged("addGoal");
				Ops.onGoalsChanged(appContext, "addGoal");
			}
		}
		catch (SQLiteConstraintException e) {
			res[0] = resultMessage(R.string.goal_exists, e, getGoal(goal.getName(), goal.getValueId()));
		}
		catch (Exception e) {
			res[0] = errorMessage(e);
		} finally {
			database.endTransaction();
		}

		return res;
	}


	public void deleteManualTrackerDataRecord(TrackerRecord record) {
		if (!isDatabaseOpen()) 
			return;
		
		database.beginTransaction();
		try {
			// A record is matched by day, tracker and timestamp, and every matching row is
			// removed.
			int rows = database.delete("manual_tracker_data",
					"day_id = " + record.getDayId()
					+ " AND tracker_id = " + record.getTrackerId()
					+ " AND timestamp = " + record.getTimestamp(), null);
			database.setTransactionSuccessful();
			if (rows > 0) {
				notifyDataChanged("deleteLogDataRecord");
				Ops.onTrackerDataChanged(appContext, "deleteLogDataRecord");
			}
			// Goal trackers are cleared even when no row matched.
			clearGoalTrackers(appContext, record.getTrackerId());
		} catch (Exception e) {
			AppUtils.logError("e", "deleteManualTrackerDataRecord", e);
		} finally {
			database.endTransaction();
		}
	}


	/**
	 * A blank category is stored and searched as "default". Returns null when the list does not
	 * exist and addIfNeeded is false, or when the insert fails.
	 */
	public ListOption getOrAddDayList(String day, String category, boolean addIfNeeded) {
		ListOption result = null;
		
		ContentValues values = new ContentValues();
		if (AppUtils.isBlank(category))
			category = "default";
		String sql = "SELECT * FROM day_list WHERE day = ? AND category = ? ; ";
		Cursor cursor = rawQuery(sql, new String[] { day, category });
		try {
			if ((cursor != null) && cursor.moveToFirst()) {
				result = new ListOption();
				result.setSortNumber(cursor.getInt(cursor.getColumnIndex("id")));
				result.setLabel(cursor.getString(cursor.getColumnIndex("day")));
				result.setGroup(cursor.getString(cursor.getColumnIndex("category")));
			}
			else if (addIfNeeded) {
				result = new ListOption();
				result.setSortNumber(getNextNumber("day_list", "id"));
				result.setLabel(day);
				result.setGroup(category);
				values.put("id", result.getSortNumber());
				values.put("day", result.getLabel());
				values.put("category", result.getGroup());
				Long row = Long.valueOf(database.insert("day_list", null, values));
				if (row.intValue() == -1) {
					result = null;
				}
				else
					notifyDataChanged("getOrAddDayList");
			}
		} catch (Exception e) { 
			AppUtils.logError("e", "getOrAddDayList", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	
	/**
	 * The where clause is pasted directly after the table name, so it must begin with a space and
	 * its own WHERE keyword. On error the rows read so far are returned, never null.
	 */
	public List<Integer> getNumericColumn(String table, String column, boolean distinct, String whereClause) {
		List<Integer> list = new ArrayList<Integer>();
		String sql = " SELECT " + (distinct ? " DISTINCT " : "") + column
				+ " FROM " + table 
				+ (whereClause == null ? "" : whereClause)
				+ " ORDER BY " + column + " ; ";
		Cursor cursor = rawQuery(sql, null);
		try {
			while ((cursor != null) && cursor.moveToNext())
				list.add(cursor.getInt(cursor.getColumnIndex(column)));
		} catch (Exception e) {
			AppUtils.logError("e", "getNumericColumn", e);
		} finally {
	        if (cursor != null)
	        	cursor.close();
		}
		return list;
	}


	/**
	 * Only days on or after fromDay with a non-zero value are returned, one row per day. With
	 * several records on a day, SQLite takes the value from one row of that group.
	 */
	public GraphData getTrackerGraphData(int trackerId, String fromDay) {
		return queryGraphData(" SELECT day , value FROM manual_tracking_days , manual_tracker_data WHERE day >= ?  AND tracker_id = "
				+ trackerId + " AND id = day_id AND value != 0 GROUP BY day_id ORDER BY day ; ", new String[] { fromDay });
	}


	public void swapTasks(Task first, Task second, int secondPosition, int firstPosition) {
		if (!isDatabaseOpen()) 
			return;
		
		database.beginTransaction();
		try {
			second.setPosition(secondPosition);
			updateTask(second, false);
			first.setPosition(firstPosition);
			updateTask(first, false);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			AppUtils.logError("e", "swapTasks", e);
		} finally {
			database.endTransaction();
		}
	}


	public String[] addManualTracker(ManualTracker tracker) {
		String[] res = new String[2];
		res[1] = "-1";
		if (!isDatabaseOpen()) return res;
		
		database.beginTransaction();
		try {
			ContentValues values = toTrackerValues(tracker);
			int id = getNextNumber("manual_tracker", "id");
			tracker.setId(id);
			values.put("id", id);
			if (database.insert("manual_tracker", null, values) < 1)
				res[0] = resultMessage(R.string.mt_exists, null, getTrackerByName(tracker.getName()));
			else
			{
				res[1] = values.getAsString("id");
				database.setTransactionSuccessful();
				res[0] = "OK";
				notifyDataChanged("addManualTracker");
				Ops.onTrackersChanged(appContext, "addManualTracker");
				AppUtils.trackEvent(appContext, "Usage", "Log usage", "Log added");
			}
		}
		catch (SQLiteConstraintException e) {
			res[0] = resultMessage(R.string.mt_exists, null, getTrackerByName(tracker.getName()));
		}
		catch (Exception e) {
			res[0] = errorMessage(e);
		} finally {
			database.endTransaction();
		}

		return res;
	}


	public void deleteManualTrackerGroup(int groupId) {
		if (!isDatabaseOpen()) 
			return;
		
		database.beginTransaction();
		try {
			// Trackers are moved to group 0 before the group row is deleted, so no tracker is left
			// pointing at a removed group.
			String sql = " UPDATE manual_tracker SET group_id = 0 WHERE group_id = " + groupId + " ; ";
			database.execSQL(sql);
			int rows = database.delete("manual_tracker_group", "id = " + groupId, null);
			database.setTransactionSuccessful();
			if (rows > 0) {
				notifyDataChanged("deleteManualTrackerGroup");
				Ops.onTrackersChanged(appContext, "deleteManualTrackerGroup");
			}
		} catch (Exception e) {
			AppUtils.logError("e", "deleteManualTrackerGroup", e);
		} finally {
			database.endTransaction();
		}
	}


	public ListOption getDayListById(Integer listId) {
		String sql = "SELECT * FROM day_list WHERE id = " + listId + " ; ";
		ListOption result = null;
		Cursor cursor = rawQuery(sql, null);
		try {
			if ((cursor != null) && cursor.moveToFirst()) {
				result = new ListOption();
				result.setSortNumber(listId);
				result.setLabel(cursor.getString(cursor.getColumnIndex("day")));
				result.setGroup(cursor.getString(cursor.getColumnIndex("category")));
			}
		} catch (Exception e) { 
			AppUtils.logError("e", "getDayListById", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}


	/**
	 * Returns the existing day id, the new id after inserting, or -1 when the insert or the query
	 * fails. The cursor is closed by finally on every return path.
	 */
	public int getOrAddManualTrackingDay(String day) {
		Cursor cursor = rawQuery(" SELECT * FROM manual_tracking_days WHERE day = ? ; ", new String[] { day });
		int id;
		try {
			if ((cursor != null) && cursor.moveToFirst())
				return cursor.getInt(cursor.getColumnIndex("id"));
			ContentValues values = new ContentValues();
			id = getNextNumber("manual_tracking_days", "id");
			values.put("id", id);
			values.put("day", day);
			if (database.insert("manual_tracking_days", null, values) == -1L)
				return -1;
			notifyDataChanged("getOrAddManualTrackingDay");
		} catch (Exception e) {
			AppUtils.logError("e", "getOrAddManualTrackingDay", e);
			return -1;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return id;
	}


	public void printIfDebug(Exception e) {
		if (Main.debugMode)
			e.printStackTrace();
	}


	/**
	 * Direction 0 raises the first task's order and lowers the second's, and direction 1 does the
	 * reverse. Any other direction changes nothing but still commits and notifies. The result is
	 * false only when the database is closed, even if the swap throws.
	 */
	public boolean swapDayTasks(ChecklistTask first, int direction, ChecklistTask second) {
		if (!isDatabaseOpen()) 
			return false;
		
		database.beginTransaction();
		try {
			int listId = first.getListId();
			if (direction == 0) {
				database.execSQL(incrementOrderSql(listId, first));
				database.execSQL(decrementOrderSql(listId, second));
			}
			else if (direction == 1) {
				database.execSQL(decrementOrderSql(listId, first));
				database.execSQL(incrementOrderSql(listId, second));
			}
			database.setTransactionSuccessful();
			refreshWidgets("swapTasks");
			notifyDataChanged("swapTasks");
		} catch (Exception e) {
			AppUtils.logError("e", "swapTasks", e);
		} finally {
			database.endTransaction();
		}
		return true;
	}


	public String[] addManualTrackerData(TrackerRecord record) {
		String[] res = new String[2];
		res[1] = "-1";
		if (!isDatabaseOpen()) return res;
		
		database.beginTransaction();
		try {
			ContentValues values = toTrackerDataValues(record);
			if (database.insert("manual_tracker_data", null, values) < 1)
				res[0] = errorMessage(null);
			else
			{
				database.setTransactionSuccessful();
				res[0] = "OK";
				// On success the second element is "1", not the new row id.
				res[1] = "1";
				NotificationHelper.cancelNotification(appContext, Ops.getTrackerNotificationId(record.getTrackerId()));
				Ops.EveryNLogData everyNLogData = Ops.everyNLogData;
				if (everyNLogData == null)
					AppUtils.log("e", "Got null for EveryNLogData");
				else {
					int index = everyNLogData.indexOf(record.getTrackerId());
					// The time of this record is saved as the tracker's last entry time.
					everyNLogData.setLastTime(appContext, index, System.currentTimeMillis());
				}
				notifyDataChanged("addManualTrackerData");
				Ops.onTrackerDataChanged(appContext, "addManualTrackerData");
				clearGoalTrackers(appContext, record.getTrackerId());
				AppUtils.trackEvent(appContext, "Usage", "Log usage", "Log record added");
			}
		}
		catch (Exception e) {
			res[0] = errorMessage(e);
		} finally {
			database.endTransaction();
		}

		return res;
	}


	public void deleteMapTagElement(MapTagElement iid) {
		if (!isDatabaseOpen()) 
			return;
		
		database.beginTransaction();
		// The built target holds the target name, the id and the task type in that order. The name
		// chooses which id column the delete matches.
		String[] idDetails = ReminderTarget.buildTarget(iid.getElementName(), iid.getElementId(), iid.getParentId(), iid.getTaskType(), iid.getValueKey());
		String targetName = idDetails[0];
		String valueId = null;
		String goalId = null;
		String projectId = null;
		String taskId = null;
		if (targetName.equals("value"))
			valueId = "value_id";
		else if (targetName.equals("goal"))
			goalId = "goal_id";
		else if (targetName.equals("project"))
			projectId = "project_id";
		else if (targetName.equals("task"))
			taskId = "task_id";
		
		try {
			String whereClause = "tag_id = " + iid.getTagId() 
				+ " AND " + (valueId != null ? valueId : (goalId != null ? goalId : (projectId != null ? projectId : taskId)))
					+ " = " + idDetails[1]
				+ " AND task_type = " + idDetails[2];
			
			int rows = database.delete("map_tag_element", whereClause, null);
			database.setTransactionSuccessful();
			if (rows > 0) {
				notifyDataChanged("deleteMapTagElement");
				AppUtils.showMessage(appContext, "" + iid.getTagId());
			}
		} catch (Exception e) {
			AppUtils.logError("e", "deleteMapTagElement", e);
		} finally {
			database.endTransaction();
		}
	
	}

	
	public int getDayListDuration(int listId) {
		// SUM gives NULL for a list with no tasks, which getInt reads as 0.
		String sql = " SELECT  SUM  ( duration )  AS duration FROM map_list_task WHERE day_list_id = " + listId 
			+ " ; ";
		int result = 0;
		Cursor cursor = rawQuery(sql, null);
		try {
			if ((cursor != null) && cursor.moveToFirst()) 
				result = cursor.getInt(0);
		} catch (Exception e) { 
			AppUtils.logError("e", "getDayListDuration", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}


	public List<ReminderSettings> getDueReminders() {
		// Due reminders are those with r_state 1 whose next time is now or earlier.
		return getReminders("r_next <= " + System.currentTimeMillis() + " AND r_state = 1", null, 1);
	}

}
