package com.valtalio.goalist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.checklist.Checklist;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.MapTagElement;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.ReminderSettings;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TaskSchedule;
import com.valtalio.goalist.checklist.TaskSet;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.checklist.TimedRecord;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoalistDatabase extends SQLiteOpenHelper {
	private SQLiteDatabase database;
	protected static Context appContext;

	public static Map<String, Integer> columnIndexes;
	private String dbFilePath;
	private static boolean busy = false;
	@SuppressWarnings("unused")
	private static Handler handler;
	public static int defaultId = -1;

	static private int limit = 10;

	public void cleanUpDb() {
		try {
			// Drops tag mappings that point at a value, goal, project or task that is missing or
			// not active. A -1 in a column means no link there, so that column never causes a
			// delete.
			database.execSQL(" delete from map_tag_element where "
					+ " (value_id > -1 "
					+ " AND  not exists(select 1 from value where value.id=value_id and value.status='active')"
					+ ") "
					+ " OR  (goal_id > -1 "
					+ " AND  not exists(select 1 from goal where goal.id=goal_id and goal.status='active')"
					+ ") " + " OR  (project_id > -1 "
					+ " AND  not exists(select 1 from project where project.id=project_id and project.status='active')"
					+ ") " + " OR  (task_id > -1 "
					+ " AND  not exists(select 1 from new_task where new_task.id=task_id and new_task.status='active')"
					+ ")  ; ");
		} catch (Exception e) {
			AppUtils.logError("e", "cleanUpDb:", e);
		}
		// A separate try, so a failure in the first delete does not skip the tracker cleanup.
		try {
			// Only goal trackers are checked; trackers for other elements are left as they are.
			database.execSQL("delete from tracker where"
					+ " (for_elem='goal'"
					+ " AND not exists (select 1 from goal where goal.id=for_id and goal.status='active')"
					+ ");");
		} catch (Exception e) {
			AppUtils.logError("e", "cleanUpDb:", e);
		}
	}

	/**
	 * Returns null when no row has the id or reading fails.
	 */
	public ElementStyle getCategoryById(int id) {
		Cursor cursor = rawQuery(" SELECT * FROM category WHERE id = " + id
				+ " ; ", new String[] {});
		ElementStyle cat = null;
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					cat = categoryFromCursor(cursor);
				}
			}
		} catch (Exception e) {
			AppUtils.logError("e", "getCategoryById", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cat;
	}


	public List<TimedRecord> getManualTrackerData(String condition,
			String[] selectionArgs, String sortBy, int trackerId,
			boolean todayIncluded) {
		if (sortBy == null) {
			sortBy = "";
		}
		if (!sortBy.equals("")) {
			sortBy = " ORDER BY " + sortBy + " ";
		}
		if (condition != null && !condition.equals("")) {
			// The join condition is always kept, so a caller's condition is ANDed to it and cannot
			// drop it.
			condition = " WHERE manual_tracker_data.day_id = manual_tracking_days.id AND "
					+ condition + " ";
		} else {
			condition = " WHERE manual_tracker_data.day_id = manual_tracking_days.id";
		}

		int prevId = -1;
		int nDays = 0;
		boolean todayFlag = false;
		List<TimedRecord> trList = new ArrayList<TimedRecord>();
		Cursor cursor = rawQuery(" SELECT * FROM manual_tracker_data , manual_tracking_days"
				+ condition + sortBy + " ; ", selectionArgs);

		try {
			while (cursor != null && cursor.moveToNext()) {
				TimedRecord tr = cursorToLogRecord(cursor);
				// b() holds the day_id, as manualTrackerDataToValues shows. The first row opens
				// the first day.
				if (trList.size() == 0) {
					prevId = tr.b();
					nDays++;
				} else {
					if (prevId != tr.b()) {
						prevId = tr.b();
						nDays++;
						// a new day starts: insert today's pending record after today's entries
						if (trList.get(trList.size() - 1).a()
								.equals(Ops.getTodayKey(appContext))
								&& Ops.getPendingCount(trackerId) > 0) {
							TimedRecord rec = new TimedRecord();
							rec.g(Ops.getTodayKey(appContext));
							rec.h(Ops.getDayTaskCount(appContext));
							rec.k(trackerId);
							rec.j(Ops.getPendingTime(trackerId));
							rec.l(Ops.getPendingCount(trackerId));
							trList.add(rec);
							todayFlag = true;
						}
					}
				}
				trList.add(tr);
			}
			// Tail case: append the pending record only if none was inserted mid-list, the caller
			// asked for today, and either no rows came back or the last row is today's. If the
			// rows cover only other days, nothing is added. The nDays == 0 test also keeps
			// trList.get from running on an empty list.
			if (!todayFlag
					&& todayIncluded
					&& (nDays == 0 || trList.get(trList.size() - 1).a()
							.equals(Ops.getTodayKey(appContext)))
					&& Ops.getPendingCount(trackerId) > 0) {
				TimedRecord rec = new TimedRecord();
				rec.g(Ops.getTodayKey(appContext));
				rec.h(Ops.getDayTaskCount(appContext));
				rec.k(trackerId);
				rec.j(Ops.getPendingTime(trackerId));
				rec.l(Ops.getPendingCount(trackerId));
				trList.add(rec);
			}

		} catch (Exception e) {
			AppUtils.logError("e", "getManualTrackerData", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return trList;
	}

	/**
	 * The finally block closes the cursor even on the early return.
	 */
	public TaskSet getTaskSetByName(String taskSet) {
		Cursor cursor = rawQuery(" SELECT * FROM task_set WHERE name = ? ",
				new String[] { taskSet });

		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return (taskSetFromCursor(cursor));
				}
			}
		} catch (Exception e) {
			AppUtils.logThrowable(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	public ContentValues trackerToValues(TaskObject o) {
		ContentValues values = new ContentValues();
		values.put("name", o.D());
		values.put("status", o.E());
		values.put("detail", o.d());
		values.put("group_id", Integer.valueOf(o.y()));
		values.put("everyN", Integer.valueOf(o.w()));
		values.put("everyNdata", o.x(appContext));
		values.put("log_imp", Integer.valueOf(o.B()));
		return values;
	}


	public void updateParallelsDuration(int itemId, int item_duration) {
		if (!isDatabaseOpen()) {
			return;
		}
		database.beginTransaction();
		try {
			List<TaskSchedule> parallels = getParallelsByPtId(itemId);
			boolean changeFlag = false;
			for (int i = 0; i < parallels.size(); i++) {
				// Binds as (shorter and w1 is 20) or longer. With item_duration 30, a C of 45 is
				// always passed to J0, while a C of 20 is passed only when w1 is 20.
				if (parallels.get(i).C() < item_duration
						&& parallels.get(i).w1() == 20
						|| parallels.get(i).C() > item_duration) {
					parallels.get(i).J0(appContext,
							item_duration);
					AppUtils.displayItem(appContext, parallels.get(i));
					changeFlag = true;
				}
			}
			if (changeFlag) {
				putParallels(parallels, false, false);
			}
			// Marked successful before the refreshes, so an exception from them is only logged and
			// the update still commits at endTransaction.
			database.setTransactionSuccessful();
			refreshWidgets("updateParallelsDuration");
			notifyDataChanged("updateParallelsDuration");

		} catch (Exception e) {
			AppUtils.logError("e", "Error", e);
		} finally {
			database.endTransaction();
		}
	}

	public void deleteTasksInCategories(List<Integer> catIds) {
		// An empty list would produce IN ( ), which is invalid SQL, so it is rejected here.
		if (catIds != null && catIds.size() != 0) {
			// Only tasks matching unusedTaskCondition are deleted; other tasks in these categories
			// stay.
			String q = " DELETE FROM new_task"
					+ " WHERE "
					+ unusedTaskCondition()
					+ " AND category_id IN "
					+ " ( "
					+ AppUtils.joinIntLists(catIds)
					+ " ) ";
			database.execSQL(q);
			refreshAfterChange("cleanupTasks", false);
		} else {
			AppUtils.logWithTag("e", "Empty catIds");
		}
	}

	public ElementStyle getCategoryByName(String name) {
		ElementStyle category = null;
		Cursor cursor = rawQuery(" SELECT * FROM category", null);
		try {
			while (cursor != null && cursor.moveToNext()) {
				category = categoryFromCursor(cursor);
				String categoryLabel = Categories.getCategoryLabel(appContext,
						category);
				// Matches the label from Categories, not the stored name column, so categories are
				// read one by one until one matches.
				if (name.equals(categoryLabel)) {
					return category;
				}
			}
		} catch (Exception e) {
			AppUtils.logError("e", "getCategoryByName", e);
			return category;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public List<TimedRecord> getManualTrackerDataForDay(int day_id,
			int trackerId) {
		// The trailing pending record is only allowed when the requested day equals the current
		// day count.
		boolean todayIncluded = day_id == Ops.getDayTaskCount(appContext);

		return getManualTrackerData(
				"day_id = " + day_id + " AND tracker_id = " + trackerId, null,
				"day , timestamp", trackerId, todayIncluded);
	}

	public TaskSet taskSetFromCursor(Cursor cursor) {
		TaskSet o = new TaskSet();
		o.h(cursor.getInt(cursor.getColumnIndex("id")));
		o.i(cursor.getString(cursor.getColumnIndex("name")));
		// aggregated queries add the task count and total duration columns
		if (cursor.getColumnCount() == 5) {
			// Positions follow the select list in getTaskSets: index 3 is count(*) and index 4 is
			// sum(set_task_duration). Sets without tasks give 0 and 0.
			o.f(cursor.getInt(3));
			o.g(cursor.getInt(4));
		}
		return o;
	}

	public ContentValues manualTrackerDataToValues(TimedRecord log) {
		ContentValues values = new ContentValues();
		values.put("day_id", log.b());
		values.put("tracker_id", log.e());
		values.put("timestamp", log.d());
		values.put("value", log.f());
		values.put("note", log.c());
		return values;
	}

	/**
	 * Returns {status, rows}. When the database is closed this is null and -1. On success it is
	 * "OK" and the update count. On failure the status is the errorMessage text.
	 */
	public String[] updateProject(TaskSnapshot o) {
		int updated = -1;
		String question = null;
		if (!isDatabaseOpen()) {
			return new String[] { question, updated + "" };
		}
		database.beginTransaction();
		try {
			ContentValues values = toStepValues(o);
			String condition = "id = " + o.e();
			String[] selectionArgs = new String[] {};
			updated = database.update("project", values, condition,
					selectionArgs);
			// As in updateParallelsDuration, a failure in the refresh or notify calls turns the
			// status into an error message, yet the update still commits.
			database.setTransactionSuccessful();
			question = "OK";
			refreshAfterChange("updateProject", true);
			notifyDataChanged("updateProject");
		} catch (Exception e) {
			question = errorMessage(e);
		} finally {
			database.endTransaction();
		}
		return new String[] { question, updated + "" };
	}

	public void clearDayList(int dayListId) {
		String[] whereArgs = new String[] {};
		ArrayList<ChecklistTask> tasks;
		// The tasks are gathered before the deletes so they can still be redisplayed afterwards.
		// Today's list is taken from Ops rather than read back from the database.
		if (dayListId == Ops.getTodayId(appContext)) {
			tasks = Ops.getDayList(appContext);
		} else {
			tasks = getDayTasksForList(dayListId, "clearDayList");
		}

		// Parallels go first because their subquery reads map_list_task; deleting the mappings
		// first would leave these rows unmatched and never removed.
		database.delete(
				"parallels",
				"pt_id IN "
						+ " (  SELECT mlt_pt_id"
						+ " FROM map_list_task"
						+ " WHERE day_list_id = "
						+ dayListId + " ) ", null);
		database.delete("map_list_task", "day_list_id = " + dayListId,
				whereArgs);

		AppUtils.displayTasks(appContext, tasks);
		notifyDataChanged("clearDayList");
		refreshWidgets("clearDayList");
	}

	public ElementStyle categoryFromCursor(Cursor cursor) {
		ElementStyle category = new ElementStyle();
		category.o(cursor.getInt(cursor.getColumnIndex("id")));
		category.q(cursor.getString(cursor.getColumnIndex("name")));
		category.k(cursor.getString(cursor.getColumnIndex("color")));
		category.l(cursor.getInt(cursor.getColumnIndex("font_size")));
		category.m(cursor.getInt(cursor.getColumnIndex("height")));
		category.r(cursor.getInt(cursor.getColumnIndex("position")));
		category.n(cursor.getString(cursor.getColumnIndex("icon")));
		category.s(cursor.getInt(cursor.getColumnIndex("shown")));
		category.t(cursor.getInt(cursor.getColumnIndex("status")));
		category.p(cursor.getInt(cursor.getColumnIndex("in_search")));
		return category;
	}

	public TaskObject trackerFromCursor(Cursor cursor, boolean getName) {
		TaskObject t = new TaskObject();
		t.Y(cursor.getInt(cursor.getColumnIndex("id")));
		t.b0(cursor.getString(cursor.getColumnIndex("name")));
		t.c0(cursor.getString(cursor.getColumnIndex("status")));
		t.H(cursor.getString(cursor.getColumnIndex("detail")));
		t.W(cursor.getInt(cursor.getColumnIndex("group_id")));
		t.U(cursor.getInt(cursor.getColumnIndex("everyN")));
		t.V(cursor.getString(cursor
				.getColumnIndex("everyNdata")));
		t.Z(cursor.getInt(cursor.getColumnIndex("log_imp")));
		// The cursor must then carry a groupName column; getColumnIndex gives -1 when it is
		// absent.
		if (getName) {
			t.X(cursor.getString(cursor.getColumnIndex("groupName")));
		}
		return t;
	}

	public List<Integer> getTaskIds(int setId) {
		List<Integer> ids = new ArrayList<Integer>();
		List<Task> tasks = getSetTasks(setId);
		for (Task t : tasks) {
			ids.add(t.n0());
		}
		return ids;
	}

	public ContentValues manualTrackerGroupToValues(CodedValue o) {
		ContentValues values = new ContentValues();
		values.put("name", o.c());
		return values;
	}

	public void updateReminder(ReminderSettings o) {
		ContentValues reminderValues = toReminderValues(o);
		String condition = "r_id = " + o.x();
		String[] selectionArgs = new String[] {};
		try {
			database.update("reminders", reminderValues, condition,
					selectionArgs);
			notifyDataChanged("updateRem");
		} catch (Exception e) {
			AppUtils.logThrowable(e);
		}
	}

	public void clearLogs() {
		database.execSQL(" DELETE FROM logs");
	}

	public Checklist getChecklistById(int checklistId) {
		Cursor cursor = rawQuery(" SELECT * FROM checklist"
				+ " WHERE cl_id = " + checklistId + " ; ", new String[] {});
		Checklist checklist = null;

		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					checklist = checklistFromCursor(cursor);
				}
			}
		} catch (Exception e) {
			AppUtils.logError("e", "Error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return checklist;
	}

	public CodedValue getManualTrackerGroupById(int id) {
		CodedValue group = null;
		Cursor cursor = rawQuery(" SELECT * FROM manual_tracker_group"
				+ " WHERE id = " + id + " ; ", new String[] {});
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					group = readManualTrackerGroup(cursor);
				}
			}
		} catch (Exception e) {
			AppUtils.logError("e", "getManualTrackerGroupById", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return group;
	}

	public List<TaskSet> getTaskSets(String searchTerms, String[] likeValues,
			String customOrder) {
		if (searchTerms == null) {
			searchTerms = "";
		}
		// The terms come before the join condition in both halves of the UNION, so each ? in them
		// appears twice and likeValues must hold its arguments twice, once per half.
		if (searchTerms != null && !searchTerms.equals("")) {
			searchTerms += " AND ";
		}
		// The ORDER BY applies to the whole UNION, so a customOrder may only name columns of the
		// combined result.
		String order = " ORDER BY name_lc COLLATE LOCALIZED ";
		if (customOrder != null && !customOrder.equals("")) {
			order = " ORDER BY " + customOrder + " ";
		}
		List<TaskSet> taskSets = new ArrayList<TaskSet>();
		// sets with tasks carry count and duration; empty sets get zeros
		Cursor cursor = rawQuery(
				" select id,name,name_lc,count(*),sum(set_task_duration) from task_set,"
						+ " map_set_task where "
						+ searchTerms
						+ " task_set.id=map_set_task.set_id"
						+ " group by id  UNION "
						+ " select id,name,name_lc,0,0 from task_set where "
						+ searchTerms
						+ " not exists (select 1 from map_set_task where task_set.id=map_set_task.set_id) "
						+ order + " ; ", likeValues);

		try {
			while (cursor != null && cursor.moveToNext()) {
				TaskSet taksSet = taskSetFromCursor(cursor);
				taskSets.add(taksSet);
			}
		} catch (Exception e) {
			AppUtils.logError("e", "getTaskSets", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return taskSets;
	}

	public ContentValues taskSetDefaultsToValues(int default_id,
			int task_id, int rel_date, int position, int duration,
			String fd_def, String fs_def, String remind_def) {
		ContentValues values = new ContentValues();
		values.put("set_id", default_id);
		values.put("set_task_id", task_id);
		values.put("set_task_rid", rel_date);
		values.put("set_task_position", position);
		values.put("set_task_duration", duration);
		values.put("set_fd_by_def", fd_def);
		values.put("set_fs_by_def", fs_def);
		values.put("set_remind_by_def", remind_def);
		return values;
	}

	/**
	 * Same result pair as updateProject, but no widget refresh follows.
	 */
	public String[] updateTag(ReminderItem o) {
		int updated = -1;
		String question = null;
		if (!isDatabaseOpen()) {
			return new String[] { question, updated + "" };
		}
		database.beginTransaction();
		try {
			ContentValues values = toSectionValues(o);
			String condition = "id = " + o.b();
			String[] selectionArgs = new String[] {};
			updated = database.update("tag", values, condition, selectionArgs);
			database.setTransactionSuccessful();
			question = "OK";
			notifyDataChanged("updateTag");
		} catch (Exception e) {
			question = errorMessage(e);
		} finally {
			database.endTransaction();
		}
		return new String[] { question, updated + "" };
	}

	public void clearTaskSet(int setId) {
		if (!isDatabaseOpen()) {
			return;
		}

		database.beginTransaction();
		try {
			String condition = "set_id = " + setId;
			String[] selectionArgs = null;
			int deleted = database.delete("map_set_task", condition,
					selectionArgs);

			database.setTransactionSuccessful();
			// Listeners are told only when rows were actually removed.
			if (deleted > 0) {
				notifyDataChanged("clearTaskSet");
				refreshAfterChange("crealTaskSet", true);
			}
		} catch (Exception e) {
			AppUtils.logThrowable(e);
		} finally {
			database.endTransaction();
		}
	}

	public Checklist checklistFromCursor(Cursor cursor) {
		Checklist checklist = new Checklist();
		checklist.n(cursor.getInt(cursor.getColumnIndex("cl_id")));
		checklist.o(cursor.getString(cursor.getColumnIndex("cl_name")));
		checklist.p(cursor.getInt(cursor.getColumnIndex("cl_type")));
		checklist.f(cursor.getString(cursor.getColumnIndex("cl_elems")));
		return checklist;
	}

	public CodedValue getManualTrackerGroupByName(String name) {
		CodedValue group = null;
		Cursor cursor = rawQuery(
				" SELECT * FROM manual_tracker_group WHERE name = ? "
						+ " ; ", new String[] { name });

		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					group = readManualTrackerGroup(cursor);
				}
			}
		} catch (Exception e) {
			AppUtils.logError("e", "getManualTrackerGroupByName", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return group;
	}

	public List<Task> getTasks(String condition, String[] selectionArgs,
			String sortBy) {
		// Blank arguments add no clause, so with both blank every task row is returned in no set
		// order.
		if (!AppUtils.isBlank(sortBy)) {
			sortBy = " ORDER BY " + sortBy + " ";
		} else {
			sortBy = "";
		}
		if (!AppUtils.isBlank(condition)) {
			condition = " WHERE " + condition + " ";
		} else {
			condition = "";
		}

		List<Task> tasks = new ArrayList<Task>();
		Cursor cursor = rawQuery(
				" SELECT * FROM new_task" + condition + sortBy + " ; ",
				selectionArgs);

		try {
			while (cursor != null && cursor.moveToNext()) {
				Task task = readTask(cursor);
				tasks.add(task);
			}
		} catch (Exception e) {
			AppUtils.logError("e", "getTasks", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return tasks;
	}

	public ContentValues tagElementToValues(MapTagElement o) {
		ContentValues values = new ContentValues();
		values.put("tag_id", o.d());
		values.put("value_id", o.g());
		values.put("goal_id", o.a());
		values.put("project_id", o.b());
		values.put("step_id", o.c());
		values.put("task_id", o.e());
		values.put("task_type", o.f());
		return values;
	}
}
