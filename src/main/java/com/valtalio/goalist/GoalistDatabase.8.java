package com.valtalio.goalist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.ReminderSettings;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.checklist.ViewSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoalistDatabase extends SQLiteOpenHelper {

	public static Map<String, Integer> columnIndexes = null;
	protected static Context appContext;
	public static int defaultId = -1;
	/**
	 * Lower bound of the value ids returned by getValueById.
	 */
	private static int limit = 10;
	private static int openCount = 0;
	private static Handler handler = null;
	private static boolean busy = false;

	private SQLiteDatabase database;
	public String cachedCategory = null;
	public String activeTag = null;
	public boolean dirty;
	public boolean includeAux;
	public boolean debugMode = false;

    // Moves the execution and description texts of the tasks into notes
    public void scheduleTaskNotifications()
    {
        // One transaction covers every note insert and task update. If any step throws,
        // endTransaction runs without a success mark and all of it is rolled back.
        database.beginTransaction();

        try
        {
            String sqlQuery = " SELECT * FROM new_task WHERE " + " ( (" + " execution IS NOT NULL" + " AND execution != ''" + " )"
                    + " OR (" + " description IS NOT NULL" + " AND description != ''" + " )" + " ) ";

            Cursor c = this.rawQuery(sqlQuery, null);
            // The old note preference keys are copied to their new keys once, before any rows are
            // read.
            Conf.putBoolean(appContext, PrefKey.SN_SHOW_UTN.name(), Conf.getBoolean(appContext, "notesTaskUnderName"));
            Conf.putBoolean(appContext, PrefKey.SN_SHOW_AMD.name(), Conf.getBoolean(appContext, "notesTaskMarkDone"));

            while (c != null && c.moveToNext())
            {

                List<Integer> noteIds = new ArrayList<Integer>();
                Task t = this.readTask(c);
                int taskId = t.getId();
                String execution = c.getString(c.getColumnIndex("execution"));
                String description = c.getString(c.getColumnIndex("description"));

                if (!AppUtils.isBlank(execution))
                {
                    ViewSettings vs = new ViewSettings();
                    vs.setTaskId(taskId);
                    vs.setText(execution);
                    vs.setElementType(10);
                    vs.setShowUnderName(Conf.getBoolean(appContext, "execUnderName"));
                    vs.setMarkDone(Conf.getBoolean(appContext, "execMarkDone"));
                    int addedExecutionId = this.addNote(vs);
                    // Only positive note ids are kept, so an insert that returned no id leaves no
                    // entry in the joined list.
                    if (addedExecutionId > 0)
                    {
                        noteIds.add(addedExecutionId);
                    }
                }
                if (!AppUtils.isBlank(description))
                {
                    ViewSettings vs = new ViewSettings();
                    vs.setTaskId(taskId);
                    vs.setText(description);
                    vs.setElementType(10);
                    vs.setShowUnderName(Conf.getBoolean(appContext, "notesTaskUnderName"));
                    vs.setMarkDone(Conf.getBoolean(appContext, "notesTaskMarkDone"));
                    int addedNoteId = this.addNote(vs);
                    if (addedNoteId > 0)
                    {
                        noteIds.add(addedNoteId);
                    }
                }

                t.setNoteIds(AppUtils.joinIntLists(noteIds));

                NoteMgr nm = new NoteMgr(appContext, handler, null, null);
                nm.createNoteForTask(t);
                // The description is cleared only after the note for the task has been created
                // from it.
                t.setDescription("");
                t.setDailyNoteIds(nm.buildDailyNotesText());

                updateTask(t, false);
            }

            this.database.setTransactionSuccessful();
        } finally
        {
            this.database.endTransaction();
        }
    }

	/**
	 * Returns an empty string when no row matches, the cursor is null, or reading fails.
	 */
	public String getManualTrackingDay(int id) {
		String sql = "SELECT * FROM manual_tracking_days WHERE id = " + id
				+ " ; ";

		Cursor cursor = rawQuery(sql, null);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndex("day"));
				} else {
					return "";
				}
			} else {
				return "";
			}
		} catch (Exception ex) {
			AppUtils.logError("e", "getManualTrackingDayById", ex);
			return "";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public GoalSettings readTracker(Cursor cursor) {
		GoalSettings tracker = new GoalSettings();
		tracker.setId(cursor.getInt(cursor.getColumnIndex("id")));
		tracker.setName(cursor.getString(cursor.getColumnIndex("name")));
		tracker.setTagId(cursor.getInt(cursor.getColumnIndex("tag_id")));
		tracker.setMetricId(cursor.getInt(cursor.getColumnIndex("metric_id")));
		tracker.setTypeId(cursor.getInt(cursor.getColumnIndex("type_id")));
		tracker.setForElem(cursor.getString(cursor.getColumnIndex("for_elem")));
		tracker.setForId(cursor.getInt(cursor.getColumnIndex("for_id")));
		// A NULL mon_on leaves the tracker's own default in place.
		if (!cursor.isNull(cursor.getColumnIndex("mon_on"))) {
			tracker.setMonitorOn(cursor.getInt(cursor.getColumnIndex("mon_on")));
		}
		tracker.setAlarmOn(cursor.getInt(cursor.getColumnIndex("alarm_on")));
		tracker.setPeriod(cursor.getString(cursor.getColumnIndex("period")));
		tracker.setDetail(cursor.getString(cursor.getColumnIndex("detail")));
		return tracker;
	}

	/**
	 * Step values to update the database
	 * 
	 * @param step
	 *            : is the instance of the step that is to be updated/inserted
	 *            to the database table
	 * @return value content is returned for insertion/update into the data base
	 *         table in which this content is added
	 */
	public ContentValues toStepValues(TaskSnapshot step) {

		ContentValues values = new ContentValues();
		values.put("value_id", step.getValueId());
		values.put("goal_id", step.getGoalId());
		values.put("name", step.getName());
		values.put("status", step.getStatus());
		values.put("reason", step.getReason());
		values.put("prefix", step.getPrefix());
		values.put("suffix", step.getSuffix());
		values.put("deadline", step.getDeadline());
		values.put("description", step.getDescription());

		return values;
	}

	/**
	 * Update tracker values to the database table
	 * 
	 * @param tracker
	 *            : is the instance of the tracker that need to be
	 *            updated/inserted into the data base table
	 * @return status message and number of rows modified
	 */
	public String[] updateTracker(GoalSettings tracker) {

		String[] result = new String[2];
		// result[0] holds "OK" or an error message and result[1] holds the updated row count.
		// result[1] stays "-1" when the database is closed or the update throws.
		result[1] = "-1";

		if (isDatabaseOpen()) {

			this.database.beginTransaction();
			try {

				ContentValues values = toTrackerValues(tracker);

				String selection = "id = " + tracker.getId();
				String[] selectionArgs = {};

				int rowsUpdated = this.database.update("tracker", values,
						selection, selectionArgs);
				result[1] = rowsUpdated + "";
				this.database.setTransactionSuccessful();
				result[0] = "OK";
				// Listeners are notified before endTransaction commits the change.
				notifyDataChanged("updateTracker");
				Ops.markGoalChanged(appContext, "updateTracker");
				Ops.markPlanChanged(appContext, "updateTracker");
			} catch (Exception e) {
				result[0] = errorMessage(e);
			} finally {
				this.database.endTransaction();
			}
		}
		return result;
	}

	public void copyDayListTasks(int from, int to) {
		if (!this.isDatabaseOpen()) {
			return;
		}
		this.database.beginTransaction();
		try {

			// Copies every row of one day list into another, with status reset to 'active'.
			// mlt_pt_id is added to both column lists under the same module check, so the INSERT
			// and SELECT column counts always match.
			String sql = "INSERT INTO map_list_task "
					+ " ( day_list_id"
					+ " , task_id"
					+ " , task_type"
					+ " , duration"
					+ " , position"
					+ " , remind"
					+ " , status"
					+ " , fixed_duration"
					+ " , is_fixed_start"
					+ " , fixed_start_rel"
					+ " , rid"
					+ (Modules.isModuleAvailable(appContext, R.integer.mod_pt_id,
							300) ? " , mlt_pt_id"
							: "")
					+ " ) "
					+ " SELECT "
					+ to
					+ " , task_id"
					+ " , task_type"
					+ " , duration"
					+ " , position"
					+ " , remind"
					+ " , 'active'"
					+ " , fixed_duration"
					+ " , is_fixed_start"
					+ " , fixed_start_rel"
					+ " , rid"
					+ (Modules.isModuleAvailable(appContext, R.integer.mod_pt_id,
							300) ? " , mlt_pt_id"
							: "") + " FROM map_list_task " + " WHERE"
					+ " day_list_id = " + from;

			this.database.execSQL(sql);

			if (Modules.isModuleAvailable(appContext, R.integer.mod_pt_id,
					300)) {
				List<ChecklistTask> taskList;
				// Today's list comes from Ops rather than from the table.
				if (to == Ops.getTodayId(appContext)) {
					taskList = Ops.getDayList(appContext);
				} else {
					taskList = getDayTasksForList(to, "copyDaylistTasks");
				}
				// Each copied task with a ptId above zero gets the id returned by cloneParallel.
				// That id is written to the copied row.
				for (ChecklistTask t : taskList) {
					if (t.getPtId() > 0) {
						t.setPtId(cloneParallel(t.getPtId(), false));
						updateDayTaskPtId(to, t);
					}
				}
			}

			this.database.setTransactionSuccessful();

			notifyDataChanged("copyDayListTasks");
			this.refreshWidgets("copyDayListTasks");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.database.endTransaction();
		}

	}

	/**
	 * Get the cursor over the auxiliary entries of the search table
	 * 
	 * @return Cursor positioned on the first row, or null when there are no
	 *         rows
	 **/

	public Cursor getAuxTasksCursor(String searchTerm, String userGroup,
			boolean exportAuxListReq, boolean exportPreListReq) {

		// Returns an open cursor on its first row, which the caller must close, or null when there
		// are no rows.
		Cursor cursor = null;
		String sql = buildAuxTasksQuery(searchTerm, userGroup,
				exportAuxListReq, exportPreListReq);

		sql += " ORDER BY _id DESC " + " ; ";

		cursor = rawQuery(sql, null);
		try {
			// Check if there was at least a single row returned
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return cursor;
				}
			}
		} catch (Exception ex) {
			AppUtils.logError("e", "getCursorAuxTasks", ex);
		}

		return null;
	}

	public Integer getNextDayListTaskPosition(int dayListId) {
		Integer nextPosition = 0;

		// MAX over an empty list still yields one row, holding NULL. With positions 1 to 4 the
		// next position is 5.
		String sql = "SELECT MAX(position) AS position FROM map_list_task WHERE day_list_id = "
				+ dayListId;

		Cursor cursor = rawQuery(sql, null);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					nextPosition = cursor.getInt(cursor.getColumnIndex("position")) + 1;
				}
			}
		} catch (Exception ex) {
			AppUtils.logError("e", "getNextDayListTaskPosition", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return nextPosition;
	}

	public List<GoalSettings> getTrackers(String whereClause, String[] args,
			String orderBy) {

		String query;

		// A null or empty orderBy leaves out the ORDER BY clause.
		if (orderBy == null) {
			orderBy = "";
		}

		String orderByClause = "";
		if (!orderBy.equals("")) {
			orderByClause = " ORDER BY " + orderBy + " ";
		}

		List<GoalSettings> trackers = new ArrayList<GoalSettings>();

		// whereClause is pasted in as given, so it must include its own leading " WHERE". An empty
		// string selects every tracker.
		query = " SELECT *" + " FROM tracker" + whereClause + orderByClause
				+ " ; ";
		Cursor cursor = this.rawQuery(query, args);

		try {
			// Read every returned row
			while (cursor != null && cursor.moveToNext()) {

				trackers.add(readTracker(cursor));
			}
		} catch (Exception ex) {
			AppUtils.logError("e", "getTrackers", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Returns an empty list, never null, when nothing matches or the query fails.
		return trackers;
	}

	/**
	 * Reminder values to update the database
	 * 
	 * @param reminder
	 *            : is the instance of the reminder that is to be
	 *            updated/inserted into the database table
	 * @return value content is returned for insertion/update into the data base
	 *         table in which this content is added
	 */
	public ContentValues toReminderValues(ReminderSettings reminder) {

		ContentValues values = new ContentValues();
		values.put("r_id", reminder.getSortOrder());
		values.put("r_state", reminder.getMode());
		values.put("r_name", reminder.getName());
		values.put("r_desc", reminder.getSyncToken());
		values.put("r_next", reminder.getStartTime());
		values.put("r_next_saved", reminder.getEndTime());
		values.put("r_spec", reminder.getSpec(appContext));

		return values;
	}

	/**
	 * Update the values of the goal to the database and set its color on all
	 * of its tasks
	 * 
	 * @param goal
	 *            : update the goal with the fields that are provided in the
	 *            instance of goal
	 * @param refresh
	 *            : passed on to the refresh done after the change
	 * @return status message and number of rows modified
	 */
	public String[] updateValue(GoalProgress goal, boolean refresh) {

		String[] result = new String[2];
		result[1] = "-1";

		if (isDatabaseOpen()) {

			this.database.beginTransaction();
			try {

				ContentValues values = toValueValues(goal);

				String selection = "id = " + goal.getGoalId();
				String[] selectionArgs = {};

				long rowsUpdated = this.database.update("value", values,
						selection, selectionArgs);

				// Every task of the goal gets the goal's colour, bound as a string parameter. This
				// runs in the same transaction as the goal row update.
				String sql = " UPDATE new_task" + " SET color = ?" + " WHERE "
						+ " new_task.value_id = " + goal.getGoalId() + " ; ";
				Ops.markGoalCheck("updateValue - so maybe color?");

				this.database.execSQL(sql,
						new Object[] { String.valueOf(goal.getColor()) });
				this.database.setTransactionSuccessful();
				result[0] = "OK";
				result[1] = rowsUpdated + "";
				notifyDataChanged("updateValue");
				this.refreshAfterChange("updateValue", refresh);
			} catch (Exception e) {
				result[0] = errorMessage(e);
			} finally {
				this.database.endTransaction();
			}
		}
		return result;
	}

	public String buildAuxTasksQuery(String searchTerm, String userGroup,
			boolean exportAuxListReq, boolean exportPreListReq) {

		String cursorFilter = "";
		if (searchTerm.startsWith("search_suggest_query")) {
			cursorFilter = " AND _id >= -100";
		}

		// Standard query
		String query = " SELECT id * -1 AS TYPE"
				+ " , id AS _id"
				+ " , id AS suggest_intent_data"
				+ " , name AS suggest_text_1"
				+ " , path AS suggest_text_2"
				+ ((userGroup != null) ? " , "
						+ DatabaseUtils.sqlEscapeString(userGroup)
						+ " AS suggest_icon_1" : "")
				+ " , category_order , used FROM search_add_task_FTS3"
				+ " WHERE _id <= " + 0 + " AND _id > " + -10000
				+ cursorFilter;
		// Row -99 is kept only when exportAuxListReq is set, and row -100 only when
		// exportPreListReq is set.
		if (!exportAuxListReq) {
			query += " AND _id != -99";
		}
		if (!exportPreListReq) {
			query += " AND _id != -100";
		}

		return query;

	}

	/**
	 * Get the maximum position at which a new task/step need to be appended
	 * 
	 * @param table
	 *            : table name (new_task / task), based on task/step addition
	 * @param field
	 *            : field name (parent/group id)
	 * @return next_no: next number to be appended / added to .. (value/goal)
	 */
	public int getNextNumber(String table, String field) {
		int nextNumber = 1;
		// table and field are pasted into the SQL unquoted, so they must be plain identifiers.
		String sql = "SELECT MAX(" + field + ") AS number FROM " + table;

		Cursor cursor = rawQuery(sql, null);
		try {
			if (cursor != null) {
				// MAX over no rows still returns one row, holding NULL. The result is MAX plus
				// one, so a highest value of 7 gives 8.
				if (cursor.moveToFirst()) {
					nextNumber = cursor.getInt(0) + 1;
				}
			}
		} catch (Exception ex) {
			AppUtils.logError("e", "getNextNumber", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return nextNumber;
	}

	public List<GoalSettings> getTrackersByTag(int tagId) {
		return getTrackers(" WHERE tag_id = " + tagId, null, null);
	}

	/**
	 * Section values to update the database
	 * 
	 * @param section
	 *            : is the instance of the section that is to be
	 *            updated/inserted into the database table
	 * @return value content is returned for insertion/update into the data base
	 *         table in which this content is added
	 */
	public ContentValues toSectionValues(ReminderItem section) {

		ContentValues values = new ContentValues();
		values.put("id", section.getItemId());
		values.put("type", section.getItemFlag());
		// A header ("H") with a null or empty name is stored as "__GHT" plus its id, e.g. id 12
		// gives "__GHT12".
		values.put("name",
				("H".equals(section.getItemFlag()) && (section
						.getItemName() == null || section.getItemName()
						.equals("")))? "__GHT" + section.getItemId() : section.getItemName());

		return values;
	}

	/**
	 * Return the number of day(s), task(s) and total minutes
	 * 
	 * @param startDate
	 *            : start day for calculating the statistics
	 * @param endDate
	 *            : end date for calculating the statistics
	 * @return Map<Action type Name, count> count of (day(s), task(s) and total
	 *         minutes) scheduled between start date and end date
	 **/
	public Map<String, Integer> countDayListStats(String startDate,
			String endDate) {
		Map<String, Integer> statsMap = new HashMap<String, Integer>();
		try {
			// Both date bounds are inclusive. The aggregates always return one row, so the map
			// gets all four keys unless the query throws, in which case it is empty.
			Cursor c = rawQuery(
					"select count(distinct day), count(distinct task_id), count(*), sum(duration) from day_list,map_list_task where day_list.id=map_list_task.day_list_id and day >= ? AND day <= ?",
					new String[] { startDate, endDate });
			if (c != null && c.moveToFirst()) {
				statsMap.put(ActionType.COUNT_DISTINCT_DAYS.name(), c.getInt(0));
				statsMap.put(ActionType.COUNT_DISTINCT_TASKS.name(), c.getInt(1));
				statsMap.put(ActionType.COUNT_TASKS.name(), c.getInt(2));
				statsMap.put(ActionType.SUM_DURATION.name(), c.getInt(3));
			}
		} catch (Exception e) {
			AppUtils.logError("e", "Error:", e);
		}
		return statsMap;
	}

	public void correctDayListPositions(int dayListId) {
		// Ids below 1 are ignored, as is an empty or null list.
		if (dayListId < 1) {
			return;
		}

		List<ChecklistTask> dayListTasks;
		if (dayListId == Ops.getTodayId(appContext)) {
			dayListTasks = Ops.getDayList(appContext);
		} else {
			dayListTasks = getDayTasksForList(dayListId,
					"correctDayListPositions");
		}

		if (dayListTasks == null || dayListTasks.size() == 0) {
			return;
		}

		this.database.beginTransaction();

		try {
			// Renumbers the tasks 1..n in list order and writes only rows whose position differs.
			// Positions 1, 3, 4 become 1, 2, 3 with two updates.
			int position = 1;

			for (ChecklistTask dayListTask : dayListTasks) {
				if (dayListTask.getListPosition() != position) {
					setDayTaskPosition(dayListId, dayListTask, position, true,
							false);
				}

				position++;
			}
			database.setTransactionSuccessful();
			refreshWidgets("correctDayListPositions");
			notifyDataChanged("correctDayListPositions");
		} catch (Exception e) {
			AppUtils.logError("e", "FATAL", e);
		} finally {
			database.endTransaction();
		}
	}

	public Cursor searchTasks(String searchTerm, String userGroup,
			boolean lookInNotes, boolean exportAuxListReq, boolean exportPreListReq) {

		// The term is trimmed first. The search-type setting then picks the simple or the
		// full-text search.
		searchTerm = searchTerm.trim();
		int searchType = AppUtils.getSearchType(appContext);

		if (searchType == AppUtils.getSearchTypeSimpleId(appContext)) {
			return searchTasksSimple(searchTerm, userGroup, lookInNotes,
					exportAuxListReq, exportPreListReq);
		} else {
			return searchTasksFts(searchTerm, userGroup, lookInNotes,
					exportAuxListReq, exportPreListReq);
		}
	}

	public Cursor searchTasksFts(String searchTerm, String userGroup,
			boolean lookInNotes, boolean exportAuxListReq, boolean exportPreListReq) {
		String query = searchTerm;

		// Prepare query
		StringBuilder sb = new StringBuilder("");
		if (searchTerm.startsWith("search_suggest_query")) {
			query = "%";
		} else {
			boolean first = false;
			// Each space-separated word gets a trailing "*" for prefix matching, so "buy mi"
			// becomes "buy* mi*".
			for (String searchTermpart : searchTerm.split(" ")) {
				if (first) {
					sb.append(" ");
				}
				first = true;
				searchTermpart += "*";
				sb.append(searchTermpart);
			}
		}
		searchTerm = sb.toString().trim();
		if (AppUtils.isBlank(searchTerm)) {
			searchTerm = "*";
		}

		// A blank query matches everything and turns off the search in notes.
		if (AppUtils.isBlank(query)) {
			query = "%";
			lookInNotes = false;
		}

		// activeTag holds the memorised search SQL, and cachedCategory, dirty, includeAux and
		// debugMode hold the arguments it was built for. The SQL is rebuilt only when one of them
		// differs from this call. A null userGroup never equals the cache, so it always rebuilds.
		if (this.activeTag == null || lookInNotes != this.dirty
				|| exportAuxListReq != this.includeAux
				|| exportPreListReq != this.debugMode || userGroup == null
				|| !userGroup.equals(this.cachedCategory)) {
			// Memorise query
			this.activeTag = buildSearchQuery(query, userGroup, lookInNotes,
					exportAuxListReq, exportPreListReq);
			this.dirty = lookInNotes;
			this.includeAux = exportAuxListReq;
			this.debugMode = exportPreListReq;
			this.cachedCategory = userGroup;
		}

		// Query
		query = query + "%";
		// Parameter order and count must match the placeholders in the memorised query: three
		// without notes, six with them. The LIKE value is the query plus "%", so "buy" becomes
		// "buy%".
		String[] parms = new String[] { query, searchTerm, query, };

		if (lookInNotes) {
			parms = new String[] { query, query, searchTerm, query, searchTerm,
					query };
		}

		Cursor cursor = rawQuery(this.activeTag, parms);

		try {
			// Check if the cursor is valid and there was at least a single row
			// returned
			if (cursor != null) {
				if (isDatabaseOpen()) {
					if (cursor.moveToFirst()) {
						return cursor;
					}
				}
			}
		} catch (Exception ex) {
			AppUtils.logError("e", "getCursorTasks", ex);
		}

		// Also get the Aux 'tasks'
		cursor = getAuxTasksCursor(query, userGroup, exportAuxListReq, exportPreListReq);
		if (cursor != null) {
			return cursor;
		}

		return null;

	}

	public Integer getNextNumberWhere(String table, String field,
			String whereClause, String[] args) {
		Integer nextNumber = 1;
		// whereClause is given without the WHERE keyword, and args bind its placeholders.
		String sql = " SELECT  MAX  ( " + field + " )  FROM " + table
				+ ((whereClause != null) ? " WHERE " + whereClause : "")
				+ " ; ";

		Cursor cursor = rawQuery(sql, args);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					nextNumber = cursor.getInt(0) + 1;
				}
			}
		} catch (Exception ex) {
			AppUtils.logError("e", "getNextNumber + where", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return nextNumber;
	}

	// ---------------------------------------------------------------------
	// Get table values based on field value
	// ---------------------------------------------------------------------

	/**
	 * Get goal using the goal Id
	 * 
	 * @param id
	 *            : id of the value that is required
	 * @return GoalProgress: instance of the value object, or null
	 */
	public GoalProgress getValueById(int id) {

		/* Value object */
		GoalProgress goal = null;

		/* SQL statement to select the goal objects */
		String sql = " SELECT *" + " FROM value" + " WHERE " + "  id > "
				+ limit + " AND id = " + id + " ; ";

		/* Cursor for holding table values */
		Cursor c = this.rawQuery(sql, new String[] {});

		try {
			/*
			 * Read the value from the first row if rows are returned from
			 * database
			 */
			if (c != null) {
				if (c.moveToFirst()) {
					goal = readValue(c);
				}
			}
		} catch (Exception ex) {
			AppUtils.logError("e", "getValueById", ex);
		} finally {
			if (c != null) {
				/* Close the Cursor */
				c.close();
			}
		}

		return goal;
	}

	/**
	 * Task values to update the database
	 * 
	 * @param task
	 *            : is the instance of the task that is to be updated/inserted
	 *            into the database table
	 * @return value content is returned for insertion/update into the data base
	 *         table in which this content is added
	 */
	public ContentValues toTaskValues(Task task) {
		ContentValues values = new ContentValues();
		values.put("value_id", task.getValueId());
		values.put("goal_id", task.getGoalId());
		values.put("project_id", task.getProjectId());
		// step_id is always written as -1 whatever the task holds.
		values.put("step_id", -1);
		values.put("position", task.getPosition());
		values.put("name", task.getName());
		// name_lc is set only when the name is non-null, keeping a lower-case copy of it.
		if (task.getName() != null) {
			values.put("name_lc", task.getName().toLowerCase());
		}
		values.put("status", task.getStatus());

		values.put("remind_by_default", task.getRemindByDefault());
		values.put("fd_by_default", task.getFdByDefault());
		values.put("everyday", task.getEveryday());
		putNullableString(values, "everyday_data", task.getEverydayData(appContext));
		values.put("default_duration", task.getDefaultDuration());
		values.put("description", task.getDescription());

		putNullableString(values, "nt_note_ids", task.getNoteIds());
		putNullableString(values, "nt_daily_note_ids", task.getDailyNoteIds());
		values.put("sound", task.getSound(true));
		values.put("color", task.getColor());
		values.put("category_id",task.getCategoryId());
		values.put("task_type",task.getTaskType());

		return values;

	}

	public int wipeTable(String tablename) {

		// A null where clause deletes every row of the table. The count of deleted rows is
		// returned.
		int count = this.database.delete(tablename, null, null);
		notifyDataChanged("wipeTable " + tablename);
		return count;
	}

	public void repositionProjectTasks(int projectId) {
		if (projectId < 1) {
			return;
		}

		String whereClause = null;
		String[] whereArgs = null;

		// When archived tasks are hidden, only active tasks are renumbered.
		if (!Conf.isArchivedShown(appContext)) {
			whereClause = "status = ? ";
			whereArgs = new String[] { "active" };
		}

		setSequentialValues("new_task", "project_id", projectId, "position",
				"id", whereClause, whereArgs);
	}

	public Integer getNextTaskPosition(int projectId) {
		Integer nextPosition = 0;

		// Same rule as for day lists: with positions 1 to 4 in the project the next position is 5.
		String sql = "SELECT MAX(position) AS position FROM new_task WHERE project_id = "
				+ projectId;

		Cursor cursor = rawQuery(sql, null);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					nextPosition = cursor.getInt(cursor.getColumnIndex("position")) + 1;
				}
			}
		} catch (Exception ex) {
			AppUtils.logError("e", "getNextTaskPosition", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return nextPosition;
	}

}
