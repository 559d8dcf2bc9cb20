package com.valtalio.goalist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.checklist.TaskSchedule;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLite-backed local data layer holding tasks, notes, planners, parallels, trackers and config values.
 */
public class GoalistDatabase extends SQLiteOpenHelper
{
	protected static Context appContext;
	private static Handler handler;
	private static int openCount;
	private static int limit = 10;
	public static Map<String, Integer> columnIndexes;

	private SQLiteDatabase database;

	// Columns of the table linking tasks to log entries
	public abstract static class LogTaskLinkColumns implements BaseColumns
	{
		/**
		 * A task can be linked to a given log entry only once; a duplicate pair raises a
		 * constraint error.
		 */
		public static String UNIQUE_CONSTRAINT = " UNIQUE (ltl_task_id_ref , ltl_log_id_ref)";
	}

	public String[] updateTask(Task task, boolean rescheduleTasks)
	{
		// result[0] holds "OK" or an error message, and result[1] holds the updated row count, or
		// "-1" if nothing ran.
		String[] result = new String[2];
		result[1] = "-1";
		
		if (!isDatabaseOpen()) return result;
		
		database.beginTransaction();
		try
		{
			// The old row is read before the update so the project, order and type comparisons
			// below see the previous values.
			Task oldTask = getTaskById(task.getId());
			ContentValues values1 = toTaskValues(task);
	   		int updatingRows = database.update("new_task", values1, "id = " + task.getId(), new String[] {});
	    		
			result[1] = "" + updatingRows;
    		database.setTransactionSuccessful();
    
    		result[0] = "OK";

			// When the project changes, both the old and the new project are renumbered. Ids of 0
			// or below are never repositioned.
			if (oldTask.getProjectId() != task.getProjectId())
			{
				if (oldTask.getProjectId() > 0)
					repositionProjectTasks(oldTask.getProjectId());

				if (task.getProjectId() > 0)
					repositionProjectTasks(task.getProjectId());
			}
			else
			{
				if (!oldTask.getProjectOrder().equals(task.getProjectOrder()))
					repositionProjectTasks(task.getProjectId());
			}

			if (task.getProjectId() < 0)
				task.setProjectMode(1);

			// map_list_task keeps its own copy of task_type, which must follow the task's type.
			if (oldTask.getTaskType() != task.getTaskType())
			{
				String tmSql = " UPDATE map_list_task SET task_type = " + task.getTaskType() +
						" WHERE task_id = " + task.getId() + " ; ";
				database.execSQL(tmSql);
			}
			
			logEventQuietly("updateTask");
			
			refreshAfterChange("updateTask", rescheduleTasks);
			
			notifyDataChanged("updateTask");
		}
		catch (Exception e) 
		{    			
			result[0] = errorMessage(e);
		}
		finally
		{
			database.endTransaction();
		}
		return result;
	}
	/**
	 * A false useTransaction lets a caller include the clone in its own transaction. The return
	 * value is -1 if the database is closed or the copy fails.
	 */
	public int cloneParallel(int ptId, boolean useTransaction)
	{
		if (!isDatabaseOpen()) return -1;

		if (useTransaction)
			database.beginTransaction();
		try
		{
			int newId = getNextNumber("parallels", "pt_id");
			// The row is copied with a freshly numbered pt_id; the other columns come from the
			// source row.
			String sql = "INSERT INTO parallels ( pt_id , pt_task_id , pt_duration , pt_duration_type )  SELECT " + newId +
					" , pt_task_id , pt_duration , pt_duration_type FROM parallels WHERE pt_id = " + ptId;
			database.execSQL(sql);

			if (useTransaction)
				database.setTransactionSuccessful();
			
			notifyDataChanged("clonePt");
			refreshWidgets("clonePt");

			return newId;
		}
		catch (Exception e) { e.printStackTrace(); }
		finally
		{
			if (useTransaction)
				database.endTransaction();
		}

		return -1;
	}
	/**
	 * Expects the outer query to expose the task's id as "id". A task counts as unused only when
	 * no list, note, set or parallel refers to it.
	 */
	public String unusedTaskCondition()
	{
		return "not exists (select 1 from map_list_task where task_id=id) and not exists (select 1 from notes where n_task_id=id) and not exists (select 1 from map_set_task where set_task_id=id) and not exists (select 1 from parallels where pt_task_id=id)";
	}
	public CodedValue readManualTrackerGroup(Cursor cursor)
	{
		CodedValue group = new CodedValue();
		group.setCode(cursor.getInt(cursor.getColumnIndex("id")));
		group.setValue(cursor.getString(cursor.getColumnIndex("name")));

		return group;
	}
	public String archivedCondition()
	{
		return "archived " + DateTimeUtils.getArchivedClause(appContext);
	}
	/**
	 * Renumbers sortCol as 1, 2, 3 … within each mapColumn group, with ties broken by uniqueCol;
	 * sort values 5, 9, 9 become 1, 2, 3. A depId of -1 or below processes every group. dep is
	 * bound to placeholders in wc for both the select and the update.
	 */
	public void setSequentialValues(String tableName, String mapColumn, int depId,
		                        String sortCol, String uniqueCol, String wc, String[] dep)
	{
		List<Integer> ids = getIntColumnValues(tableName, mapColumn, true,
					depId > -1 ? " WHERE " + tableName + "." + mapColumn + " = " + depId : null);
		for (Integer id : ids)
		{
			String condition = " WHERE " + mapColumn + " = " + id;
			if (wc != null) condition += " AND " + wc;

			String sql = " SELECT * FROM " + tableName + condition +
				 " ORDER BY " + sortCol + " , " + uniqueCol;
			Cursor c = rawQuery(sql, dep);
	
			try
			{
				int currentValue = 1;
				while (c != null && c.moveToNext())
				{
					ContentValues cvs = new ContentValues();
					cvs.put(sortCol, currentValue ++);
					database.update(tableName, cvs, uniqueCol + " = " + c.getInt(c.getColumnIndex(uniqueCol)) + 
						(wc == null ? "" : " AND " + wc), dep);
				}
				notifyDataChanged("setSequentialValues");
			}
	    		catch(Exception e)
	    		{
		    		// An error in one group is logged, and the later groups are still renumbered.
		    		AppUtils.logError("e", "setSequentialValues", e);
	    		}
			finally
			{
				if (c != null) c.close();
			}
		}
	}

	public int updateTaskChecklistId(Task task)
	{
		ContentValues updateValues = new ContentValues();

		// A checklist id of 0 or below clears the link to NULL.
		if (task.getChecklistId() <= 0)
			updateValues.putNull("task_cl_id_ref");
		else
			updateValues.put("task_cl_id_ref", task.getChecklistId());

		try
		{
			// The update matches only when the stored task_type equals the task's, and returns the
			// row count, or -1 on error.
			int i = database.update("new_task", updateValues,
				 "id = " + task.getId() + " AND task_type = " + task.getTaskType(),
						new String[] {});
			notifyDataChanged("updateTaskChecklistId");
			return i;
		}
                catch (Exception e) { AppUtils.logError("e", "updateDayTaskRemind", e); }
		return -1;
	}
	public void saveConfigAsync(String key, Object value)
	{
		new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// 19 is the lowest Linux thread priority, keeping the write off the UI's way.
					android.os.Process.setThreadPriority(19);
					
					if (!database.isOpen())
					{
						return;
					}

					database.beginTransaction();
					try
					{
						ContentValues values = new ContentValues();

						values.put("name", key);
						values.put("val", value.toString());

						// Delete then insert in one transaction, so a key ends up with exactly one
						// row. A null value throws inside the try and is only logged.
						database.delete("config", "name = ? ", new String[] { key });
				    		database.insert("config", null, values);

						database.setTransactionSuccessful();
					}
					catch (Exception e) { AppUtils.logError("e", "config() error:", e); Log.e("u", "CP4 name=" + key); }
					finally
					{  
						database.endTransaction();
					}
				}
			}).start();
	}
	/**
	 * Columns missing from the cursor map to -1.
	 */
	public Map<String, Integer> getColumnIndexes(Cursor cursor, String[] indexCols)
	{
		Map<String, Integer> indexes = new HashMap<String, Integer>();

		for (String indexCol : indexCols)
			indexes.put(indexCol, cursor.getColumnIndex(indexCol));

		return indexes;
	}

	public List<CodedValue> getManualTrackerGroups(String wClause, String[] args, String orderBy)
	{
		String orderScript = orderBy == null ? "" : orderBy;
		if (!orderScript.equals("")) orderScript = " ORDER BY " + orderScript + " ";

		List<CodedValue> groups = new ArrayList<CodedValue>();
		// wClause is appended right after the table name, so it must be empty or start with a
		// space and WHERE.
		Cursor cursor = rawQuery(
			" SELECT * FROM manual_tracker_group" + wClause + orderScript + " ; ", args);
    
		try
		{
			while (cursor != null && cursor.moveToNext())
				groups.add(readManualTrackerGroup(cursor));
		}
		catch (Exception e)
		{
			AppUtils.logError("e", "getManualTrackerGroups", e);
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		return groups;
	}
	public GoalSettings getTrackerById(int trackerId)
	{
		GoalSettings tracker;
		Cursor cursor = rawQuery(" SELECT * FROM tracker WHERE id = " + trackerId + " ; ", new String[] {});
    
		try
		{
			// The result is null when no tracker has that id.
			tracker = cursor != null && cursor.moveToFirst() ? readTracker(cursor) : null;
		}
		finally { if (cursor != null) cursor.close(); }
		return tracker;
	}
	public ContentValues noteToContentValues(ViewSettings note)
	{
		ContentValues cv = new ContentValues();
		
		cv.put("n_id", note.getFontSize());
		cv.put("n_type", note.getMaxRows());
		cv.put("n_day", note.getHeader());
		cv.put("n_txt", note.getFooter());
		cv.put("n_show_utn", note.getShowUtn());
		cv.put("n_show_amd", note.getShowAmd());
		cv.put("n_task_id", note.getLineSpacing());
		cv.put("n_enable_html", note.getEnableHtml());
		cv.put("n_simplified_html", note.getSimplifiedHtml());
		return cv;
	}
	public String[] addTaskSet(Task task, int setId, int position, int filterDeadline, 
		int preselectDay, String sortBy, String manualDnd, String sortOrder)
	{
		String[] result = new String[2];
		result[1] = "-1";
		
		if (!isDatabaseOpen()) return result;
		
		database.beginTransaction();
		try
		{
			ContentValues cv = taskSetDefaultsToValues(setId, position, task.getRepeatId(), filterDeadline,
							preselectDay, sortBy, manualDnd, sortOrder);
	    		// The existing link is located by set, task, repeat id and current position. If
	    		// nothing matches, result[0] is "FAIL" and the transaction rolls back.
	    		int rowsUpdated = database.update("map_set_task", cv, 
				"set_id = " + setId + " AND set_task_id = " + task.getId() +
				" AND set_task_rid = " + task.getRepeatId() +
				" AND set_task_position = " + task.getPosition(), null);

			if (rowsUpdated < 1)
				result[0] = "FAIL";
			else
			{
				result[1] = cv.getAsString("id");

		    		database.setTransactionSuccessful();
		    		result[0] = "OK";
		    		notifyDataChanged("addTaskSet");
			}
		}
		catch (SQLiteConstraintException e)
		{  			
			// A constraint violation returns the SQLite message itself instead of errorMessage().
			result[0] = e.getLocalizedMessage();
		}
		catch (Exception e)
		{  			
			result[0] = errorMessage(e);
		}
		finally
		{
			database.endTransaction();
		}
		return result;
	}

	public void removeConfig(String key)
	{
		try 
		{
			database.delete("config", "name = ? ", new String[] { key });
		}
		catch (Exception e) { AppUtils.logError("e", "configRemove() error:", e); }
	}
	/**
	 * The index map is built from the first cursor passed in and kept in a static field, so every
	 * later cursor must have the same column layout, or reads land on the wrong columns.
	 */
	public Map<String, Integer> getTaskColumnIndexes(Cursor cursor)
	{
		if (columnIndexes == null)
			columnIndexes = getColumnIndexes(cursor, new String[] {"task_id", "position", "duration",
										"fixed_duration", "is_fixed_start",
										"fixed_start_rel", "status", "day_list_id",
										"remind", "task_type", "rid", "task_cl", "mlt_pt_id",
										"mlt_note_ids", "name", "description", "nt_note_ids",
										"nt_daily_note_ids", "execution", "color",
										"remind_by_default", "category_id", "value_id", "goal_id",
										"project_id", "task_cl_id_ref", "default_duration",
										"everyday", "everyday_data", "fd_by_default",
										"newtaskposition", "sound", "newtaskstatus"});
		return columnIndexes;
	}
	public List<TaskObject> getManualTrackers(String tIds, boolean includeInactive, boolean includeActive, 
		boolean includeWithData, boolean includeWithoutData, boolean includeOn, boolean includeOff, 
		Integer includeImportance, Integer minImportance, Integer maxImportance, 
		Integer filterLLDays, Integer includeLLFrom, Integer includeLLTo, 
		Integer sortField, Integer sortOrder, Boolean sortTypeAsc)
	{
		List<TaskObject> trackers = new ArrayList<TaskObject>();
		String status = null;
		String wClause = "";
		String impScript = "";
		boolean orExists = false;
		String sortScript = "";

		if (sortField != null)
		{
			sortScript = " ORDER BY ";
			// sortOrder 11 means ascending and any other value descending. A true sortTypeAsc
			// groups trackers by group name before the other keys.
			if (sortTypeAsc)
				sortScript += "groupName , ";

			// sort field 20 orders by importance first, then by name
			if (sortField == 20)
				sortScript += "manual_tracker.log_imp" +
					(sortOrder == 11 ? " ASC " : " DESC ") + " , ";

			sortScript += "manual_tracker.name COLLATE LOCALIZED " +
				(sortOrder != 11 ? " DESC " : " ASC ");
		}
		
		if (AppUtils.isBlank(tIds))
		{
			if ((includeInactive || includeActive) &&
				(includeWithData || includeWithoutData || includeOn || includeOff))
			{
				// Only inactive selected means status other than "active"; when both or neither
				// are selected, status is not filtered.
				if (includeInactive && !includeActive)
				{
					status = "active";
					wClause += " AND manual_tracker.status != ? ";
				}
				else if (!includeInactive && includeActive)
				{
					status = "active";
					wClause += " AND manual_tracker.status = ? ";
				}

				// When both data flags or both on/off flags are set, neither the data filter nor
				// the on/off filter is applied.
				if ((includeWithData && includeWithoutData) || (includeOn && includeOff))
				{
				}
				else if (includeWithData && !includeWithoutData)
				{
					wClause += " AND  ( " +
						" EXISTS  (  SELECT 1 FROM tracker WHERE manual_tracker.id = tracker.metric_id ) ";
					orExists = true;
				}
				else if (!includeWithData && includeWithoutData)
				{
					wClause += " AND  ( " +
						" NOT  EXISTS  (  SELECT 1 FROM tracker WHERE manual_tracker.id = tracker.metric_id ) ";
					orExists = true;
				}

				if ((includeWithData && includeWithoutData) || (includeOn && includeOff))
				{
				}
				else if (includeOn && !includeOff)
				{
					// The data and on/off conditions share one parenthesised group joined by OR,
					// so a tracker matching either one is kept.
					wClause += (orExists ? " OR " : " AND  ( ") + "everyN = 1";
					orExists = true;
				}
				else if (!includeOn && includeOff)
				{
					wClause += (orExists ? " OR " : " AND  ( ") + "everyN != 1";
					orExists = true;
				}

				if (orExists)
					wClause += " ) ";
			
				// includeImportance 1 applies the minimum, 2 the maximum and 3 both. Null bounds
				// are skipped.
				if (includeImportance != null && includeImportance > 0)
				{
					if ((includeImportance == 1 || includeImportance == 3) && minImportance != null)
					{
						impScript += " AND log_imp >= " + minImportance;
					}
					if ((includeImportance == 2 || includeImportance == 3) && maxImportance != null)
					{
						impScript += " AND log_imp <= " + maxImportance;
					}
				}
			}
			else
				return trackers;			
		}
		else 
		{
			// An explicit id list bypasses the status, data, on/off and importance filters and is
			// inlined into the SQL as is.
			wClause += " AND manual_tracker.id IN  ( " + tIds + " ) ";
		}
    
		Cursor cursor = rawQuery(" SELECT manual_tracker.id , manual_tracker.name , manual_tracker.status" +
			" , manual_tracker.detail , manual_tracker.group_id , manual_tracker.everyN" +
			" , manual_tracker.everyNdata , manual_tracker.log_imp , manual_tracker_group.name AS groupName" +
			" FROM manual_tracker , manual_tracker_group" +
			" WHERE manual_tracker.group_id = manual_tracker_group.id" +
			wClause + impScript + sortScript, status == null ? null : (new String[] { status }));
 		
		List<Integer> metricIds = new ArrayList<Integer>();
		try
		{
			while (cursor != null && cursor.moveToNext())
			{
				TaskObject t = trackerFromCursor(cursor, true);
				trackers.add(t);
				metricIds.add(t.getId());
			}
		}
		catch (Exception e) { AppUtils.logError("e", "getManualTrackers", e); }
		finally { if (cursor != null) cursor.close(); }

		// latest data timestamp of each tracker
		cursor = rawQuery(" SELECT tracker_id, MAX(timestamp)  FROM manual_tracker_data  WHERE tracker_id IN ( " +
			AppUtils.joinIntLists(metricIds) + " ) GROUP BY tracker_id ", null);
   
		SparseArray<Long> d = new SparseArray<Long>();
		try
		{
			while (cursor != null && cursor.moveToNext())
				d.put(cursor.getInt(0), cursor.getLong(1));

			for (int i = 0; i < trackers.size(); i ++)
				trackers.get(i).setDeadline(d.get(trackers.get(i).getId(), 0L));
		}
		catch (Exception e) { AppUtils.logError("e", "getManualTrackers", e); }
		finally { if (cursor != null) cursor.close(); }

		// keep only trackers whose last entry is within the requested number of days
		if (filterLLDays != null && filterLLDays != 0)
		{
			List<TaskObject> filtered = new ArrayList<TaskObject>();	
			for (int i = 0; i < trackers.size(); i ++)
			{
				long nowMillis = System.currentTimeMillis();
				if (filterLLDays == 1)
				{
					if (includeLLFrom == null)
					{
						AppUtils.logWithTag("e", "Missing includeLLFrom");
						continue;
					}
					// Mode 1 keeps trackers whose last entry is at least includeLLFrom days old. A
					// tracker with no data has deadline 0, so it always passes this test and fails
					// mode 2. With includeLLFrom 3 the bound is 3 * 86400000 = 259200000 ms, and
					// the long literal keeps the product from overflowing int.
					if (trackers.get(i).getDeadline() == Long.MAX_VALUE || 
						nowMillis - trackers.get(i).getDeadline() < includeLLFrom * 86400000L)
						continue;

					filtered.add(trackers.get(i));
				}
				else if (filterLLDays == 2)
				{
					if (includeLLTo == null)
					{
						AppUtils.logWithTag("e", "Missing includeLLTo");
						continue;
					}
					if (nowMillis - trackers.get(i).getDeadline() > includeLLTo * 86400000L)
						continue;

					filtered.add(trackers.get(i));
				}
				else if (filterLLDays == 3)
				{
					if (includeLLFrom == null || includeLLTo == null)
					{
						AppUtils.logWithTag("e", "Missing includeLLFrom or To");
						continue;
					}
					// Mode 3 keeps trackers whose last entry is between includeLLFrom and
					// includeLLTo days old, both ends inclusive; with From 2 and To 7, an entry 5
					// days old is kept.
					if (nowMillis - trackers.get(i).getDeadline() >= includeLLFrom * 86400000L && 
						nowMillis - trackers.get(i).getDeadline() <= includeLLTo * 86400000L)
						filtered.add(trackers.get(i));
				}
				else
				{
					AppUtils.logWithTag("e", "Unsupported type: " + filterLLDays);
					continue;
				}
			}
			trackers = filtered;
		}
		// Sort field 40 is applied in memory after the day filter, on top of the SQL ordering.
		if (sortField != null && sortField == 40)
			Collections.sort(trackers, new TaskObject.TaskComparator(sortField, sortOrder));

		return trackers;
	}
	public GoalSettings getTrackerByName(String name)
	{
		GoalSettings tracker = null;
		Cursor cursor = rawQuery(" SELECT * FROM tracker WHERE name = ?  ; ", new String[]{name});
    
		try
		{
			if (cursor != null && cursor.moveToFirst()) tracker = readTracker(cursor);
		}
		catch (Exception e)
		{
			AppUtils.logError("e", "getTrackerByName", e);
		}
		finally
		{
			if (cursor != null) cursor.close();
		}

		return tracker;
	}
	public ContentValues parallelToContentValues(TaskSchedule plan)
	{
		ContentValues cv = new ContentValues();
		
		cv.put("pt_id", plan.getParallelId());
		cv.put("pt_task_id", plan.getTaskId());
		cv.put("pt_duration", plan.getDuration());
		cv.put("pt_duration_type", plan.getDurationType());
		return cv;
	}
	public String[] updateTaskSet(TaskSet taskSet)
	{
		String[] result = new String[2];
		result[1] = "-1";
		
		if (!isDatabaseOpen()) return result;
		
		database.beginTransaction();
		try
		{
	    		int rowsUpdated = database.update("task_set", 
	    				buildNameValues(taskSet), "id = " +
					taskSet.getId(), new String[] {} );

	    		result[1] = "" + rowsUpdated;
	    		
	    		database.setTransactionSuccessful();

	    		result[0] = "OK";
	    		notifyDataChanged("updateTaskSet");
	    		// Task rescheduling always runs after a set update.
	    		refreshAfterChange("updateTaskSet", true);
		}
		catch (Exception e)
		{  			
			result[0] = errorMessage(e);
		}
		finally
		{
			database.endTransaction();
		}
		return result;
	}
}
