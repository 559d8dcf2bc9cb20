package com.valtalio.goalist;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Backup;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.Category;
import com.valtalio.goalist.checklist.Checklist;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.checklist.ListOption;
import com.valtalio.goalist.checklist.LogEntry;
import com.valtalio.goalist.checklist.MapTagElement;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.ReminderSettings;
import com.valtalio.goalist.checklist.ReminderTarget;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TaskSchedule;
import com.valtalio.goalist.checklist.TaskSet;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.checklist.TimedRecord;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.filesystem.FileUtils;
import com.valtalio.goalist.graphs.GraphData;
import com.valtalio.goalist.notifs.NotificationHelper;
import com.valtalio.goalist.widgets.WidgetLayoutConfig;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLite-backed local data layer holding tasks, notes, planners, parallels, trackers and config values.
 * Open helper for the app's SQLite data. It builds the search, graph and note queries and maps
 * rows to and from model objects.
 * SQLiteOpenHelper holding one SQLiteDatabase in database. The import methods close and reopen it
 * around the file copies.
 * Database Helper
 * SQLite helper for the app's tables. Several writers return early when isDatabaseOpen() is false,
 * and the map_list_task updaters use the shared database field directly.
 */
public class GoalistDatabase extends SQLiteOpenHelper {
	public static int defaultId = -1;
	public static Map<String, Integer> columnIndexes = null;
	/**
	 * Used by getNotArchivedProjects. getLogs takes a parameter of the same name that hides this
	 * field.
	 */
	private static int limit = 10;
	private SharedPreferences prefs;
	private static final int DATABASE_VERSION = 166;
	private static final String DATABASE_NAME = "goalistic.db";
	private static GoalistDatabase instance = null;
	private SQLiteDatabase database;
	/**
	 * Step 9 uses this as the first reserved id.
	 */
	private static int openCount = 0;
	/**
	 * Steps 31 and 162 read this instead of the context parameter, so it must be set before an
	 * upgrade runs.
	 */
	protected static Context appContext = null;
	public String cachedCategory = null;
	public boolean debugMode = false;
	public boolean dirty;
	public String activeTag = null;
	public boolean includeAux;
	private String selectPT = "map_list_task.task_id , map_list_task.position , map_list_task.duration , " +
			"map_list_task.fixed_duration , map_list_task.is_fixed_start , " +
			"map_list_task.fixed_start_rel , map_list_task.status , " +
			"map_list_task.day_list_id , map_list_task.remind , map_list_task.task_type , " +
			"map_list_task.rid , map_list_task.task_cl , map_list_task.mlt_pt_id , map_list_task.mlt_note_ids , " +
			"new_task.name , new_task.description , new_task.nt_note_ids , " +
			"new_task.nt_daily_note_ids , new_task.execution , new_task.color , " +
			"new_task.remind_by_default , new_task.category_id , " +
			"new_task.value_id , new_task.goal_id , new_task.project_id , " +
			"new_task.task_cl_id_ref , new_task.default_duration , " +
			"new_task.everyday , new_task.everyday_data , new_task.fd_by_default , " +
			"new_task.position AS newtaskposition , new_task.sound , new_task.status AS newtaskstatus";
	private static boolean busy = false;
	private static Handler handler = null;

	private void archiveGoalsByParent(String parentType, int parentId) {
		String where = null;

		if (parentType.equals("value")) {
			where = "value_id = " + parentId; }

		if (!isDatabaseOpen()) { return; }

		database.beginTransaction();
		try {
			String query =
					" UPDATE goal SET status = '" + archivedCondition() + "' WHERE " + where + " ; ";
			database.execSQL(query);
			database.setTransactionSuccessful();
			notifyDataChanged("archiveChildGoals");
			refreshAfterChange("archiveChildGoals", true);
		}
		catch (Exception e) {
			AppUtils.logError("e", "archiveChildGoals", e);
		}
		finally {
			database.endTransaction();
		}
	}

	/**
	 * saveSnapshot is passed through to refreshAfterChange, while archiveGoalsByParent always
	 * passes true.
	 */
	private void archiveProjectsByParent(String parentType, int parentId, boolean saveSnapshot) {
		String where = null;

		if (parentType.equals("value")) {
			where =
					"value_id = " + parentId; }
		else if (parentType.equals("goal")) {
			where =
					"goal_id = " + parentId; }

		if (!isDatabaseOpen()) { return; }

		database.beginTransaction();
		try {
			String query =
					" UPDATE project SET status = '" + archivedCondition() + "' WHERE " + where + " ; ";
			database.execSQL(query);
			database.setTransactionSuccessful();
			refreshAfterChange("archiveChildProjects", saveSnapshot);
			notifyDataChanged("archiveChildProjects");
		}
		catch (Exception e) {
			AppUtils.logError("e", "archiveChildProjects", e);
		}
		finally {
			database.endTransaction();
		}
	}

	private static void initOps(Context context) {
		Ops.markDbBackup(context);
	}

	private void notifyTaskChanged(Context context, Task task) {
		// A null context or task is ignored. Only a positive notification id sets the ops flag.
		if (context == null) { return; }
		if (task == null) { return; }
		if (task.getParallelId() > 0) {
			AppUtils.setOpsFlag(context, task.getParallelId(), task.getDuration()); }
	}

	private GoalistDatabase(Context context, String caller) {
		super(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		if (AppUtils.isBlank(caller)) { caller = "UNKNOWN CALLER"; }
		// busy is true for the whole constructor run, and is cleared only if it finishes without
		// throwing.
		busy = true;
		appContext = context;
		openDb("DBAccess constructor | " + caller);
		// A dedicated thread runs its own Looper so that work posted through handler runs off the
		// calling thread. handler stays null until that thread has started.
		new Thread(new Runnable() {
			public void run() {
				try {
					Looper.prepare();
					handler = new Handler();
					Looper.loop();
				}
				catch (Throwable t) {
					AppUtils.logError("e", "mHandler looper error:", t);
				}
			}
		}).start();
		prefs =
				context.getSharedPreferences("db_prefs", Context.MODE_PRIVATE);
		// A stored version below 1 means no seed data has been loaded yet. Seeding is tried only
		// in that case.
		int currentSchemaVersion = prefs.getInt("currentSchemaVersion", 0);
		if (currentSchemaVersion < 1) {
			AppUtils.sendAnalyticsEvent(appContext, "Usage",
					"New installation", String.format("New installation"));
			String fileName = null;
			Uri uri = null;
			String currentLangFileName = context.getString(R.string.init_data_this_lang);
			List<String> uris = AppUtils.findResourceUris(context, currentLangFileName);
			// The last matching resource URI is kept. It is used only for logging; the stream
			// below is opened by resource name.
			if (uris.size() > 0) { fileName = uris.get(uris.size() - 1); }
			if (fileName != null) { Log.w("DB", "fileName=" + fileName); }
			if (fileName != null) { uri = Uri.parse(fileName); }
			if (uri != null) { Log.w("DB", "uri.getPath()=" + uri.getPath()); }
			try {
				// Internal init DB files
				InputStream inputStream =
						context.getResources().openRawResource(
								context.getResources().getIdentifier(currentLangFileName,
										"raw", context.getPackageName()));
				Log.w("DB", "ins=" + inputStream);
				if (inputStream != null) {
					Log.w("DB", "loading DB");
					boolean success = importDatabaseFromStream(inputStream);
					if (success) {
						AppUtils.savePrefInt(appContext, "categoryTaskSetsId", 3, true);
						// After a successful import, the version becomes that of the bundled seed
						// database, so upgradeStepByStep applies only the later steps.
						currentSchemaVersion = context.getResources().getInteger(R.integer.init_db_ver);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				// If the seed import fails, the version resets to 0 so every upgrade step runs.
				currentSchemaVersion = 0;
			}
		}
		Log.w("DB", caller + ": upgrading DB step by step, currentSchemaVersion=" + currentSchemaVersion);
		// The stored version is written only after the upgrades and cleanUpDb have run. apply()
		// saves it asynchronously.
		int updatedSchemaVersion = upgradeStepByStep(context, currentSchemaVersion);
		cleanUpDb();
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("currentSchemaVersion", updatedSchemaVersion);
		editor.apply();
		busy = false;
	}

	public static File getDatabaseFile() { return new File("/", getDatabaseFilePath()); }

	public static void copyFile(FileInputStream fromFile, FileOutputStream toFile)
			throws IOException {
		FileChannel fromChannel = null;
		FileChannel toChannel = null;
		try {
			fromChannel = fromFile.getChannel();
			toChannel = toFile.getChannel();
			// This asks for the whole source, from offset 0 to its current size.
			fromChannel.transferTo(0, fromChannel.size(), toChannel);
		} catch (Exception e) { AppUtils.logError("e", "copyFile1", e); }
		finally {
			// The nested finally closes toChannel even when closing fromChannel throws. Copy
			// errors are logged, not rethrown.
			try {
				if (fromChannel != null) {
					fromChannel.close();
				}
			} catch (Exception e) { AppUtils.logError("e", "copyFile2", e); }
			finally {
				if (toChannel != null) {
					toChannel.close();
				}
			}
		}
	}

	/**
	 * This only builds the SQL; the caller runs it. The position >= 2 guard means positions only
	 * decrease down to 1, for example 2 becomes 1, and 1 is left unchanged.
	 */
	private String decrementOrderSql(int day_list_id, ChecklistTask checklistTask) {
		return
				" UPDATE map_list_task SET position = position - 1 " +
						" WHERE day_list_id = " + day_list_id + " AND task_id = " +
						checklistTask.getTaskId() + " AND rid = " + checklistTask.getActiveNumber() +
						" AND position >= 2";
	}

	/**
	 * The returned text begins with UNION ALL, so it must be appended after another SELECT with
	 * the same column count. With agg set, it yields one row per day holding the summed duration
	 * and the task count. Otherwise it yields one row per task with its day and duration.
	 */
	private String buildTagTasksQuery(int tagId,
									  String dayList,
									  String doneCondition,
									  boolean agg,
									  boolean allTasks) {
		String query = (agg ?
				" UNION ALL " +
						" SELECT  SUM  ( parallels.pt_duration )  ,  COUNT(*) " :
				" UNION ALL " +
						" SELECT day_list.day , parallels.pt_duration")
				+
				" FROM day_list , map_list_task , parallels , new_task WHERE day_list.id = day_list_id" +
				" AND map_list_task.mlt_pt_id = parallels.pt_id" +
				" AND new_task.id = parallels.pt_task_id";

		// Without allTasks, only tasks marked done are counted.
		if (!allTasks) {
			query += " AND  map_list_task.status =  'done' "; }

		// Types 0 and 2 match only a tag placed on the task itself. Type 1 also matches a tag
		// inherited from its project, goal or value, where -1 marks the more specific levels as
		// unset.
		query += " AND " +
				" ( " +
				" ( new_task.task_type IN (0, 2) " +
				" AND " +
				" EXISTS " +
				" ( " +
				" SELECT 1 FROM map_tag_element WHERE map_tag_element.tag_id = " + tagId +
				" AND map_tag_element.task_type IN (0, 2) " +
				" AND map_tag_element" +
				".task_id = parallels.pt_task_id" +
				" ) " +
				" ) " +
				" OR " +
				" ( new_task.task_type = 1" +
				" AND " +
				" EXISTS " +
				" ( " +
				" SELECT 1 FROM map_tag_element , new_task" +
				" WHERE map_tag_element.tag_id = " + tagId +
				" AND new_task.id = parallels.pt_task_id" +
				" AND " +
				" ( " +
				" ( map_tag_element.task_type = 1 AND map_tag_element" +
					".task_id = parallels.pt_task_id" +
				" ) " +
				" OR " +
				" ( map_tag_element.task_id = -1 AND map_tag_element.project_id = new_task.project_id ) " +
				" OR " +
				" ( map_tag_element.task_id = -1 AND map_tag_element.project_id = -1 AND map_tag_element.goal_id = new_task.goal_id ) " +
				" OR " +
				" ( map_tag_element.task_id = -1 AND map_tag_element.project_id = -1 AND map_tag_element.goal_id = -1 AND " +
					"map_tag_element.value_id = new_task.value_id ) " +
				" ) " +
				" ) " +
				" ) " +
				" ) " +
				dayFromClause(dayList)
				+
				dayFilter(doneCondition);

		if (agg) {
			query += " GROUP BY day_list.day"; }
		return query;
	}

	public static abstract class IdColumns implements BaseColumns {
		/**
		 * This is appended after a trailing comma in the CREATE statements, so it must be a table
		 * constraint with no leading comma of its own.
		 */
		public static String primaryKeyClause = " PRIMARY KEY (id)";
	}

	public static abstract class LtlColumns implements BaseColumns {
		/**
		 * This makes each pair of task and log unique, so a given task can be linked to a given
		 * log only once.
		 */
		public static String uniqueColumns = " UNIQUE (ltl_task_id_ref , ltl_log_id_ref)";
	}

	/**
	 * Applies each schema change from the given stored version up to the current one.
	 * Returns the version reached; stops early when the database is no longer open.
	 */
	private int upgradeStepByStep(Context context, int cv) {
		// this.database must already be assigned before this method is called. Each step checks
		// cv, runs its changes, and only then raises cv to its own number.
		Log.i("GLST_DB", "stepByStepUpgrades START curr="+cv+", db.isOpen="+this.database.isOpen());
		// These statements run without a transaction. IF NOT EXISTS makes a rerun after a partial
		// failure harmless.
		if (cv < 1) {
			this.database.execSQL("CREATE TABLE IF NOT EXISTS task ( id INT UNSIGNED NOT NULL  , group_id INT UNSIGNED NOT NULL  , name VARCHAR(64) NOT NULL  , notes TEXT NOT NULL DEFAULT ''  , status VARCHAR(32) NOT NULL  , color VARCHAR(32)  , remind_by_default CHAR NOT NULL DEFAULT 'Y'  ,  PRIMARY KEY (id)  )  ; ");
			this.database.execSQL("CREATE TABLE IF NOT EXISTS day_list ( id INT UNSIGNED NOT NULL  , day DATE NOT NULL  , category VARCHAR(32) NOT NULL DEFAULT 'default'  ,  PRIMARY KEY (id), UNIQUE (id, day, category)  )  ; ");
			this.database.execSQL("CREATE TABLE IF NOT EXISTS map_list_task ( day_list_id INT UNSIGNED NOT NULL  , task_id INT UNSIGNED NOT NULL  , duration INT UNSIGNED NOT NULL  , position INT UNSIGNED NOT NULL  , remind CHAR NOT NULL DEFAULT 'Y'  , status VARCHAR(32)  )  ; ");
			cv = 1;
			notifyDataChanged("DB update to version: "+cv);
		}
		if (cv < 2) {
			// ALTER TABLE ADD COLUMN fails if the column already exists, so only the cv guard
			// keeps this step from running twice.
			this.database.execSQL(" ALTER TABLE task ADD COLUMN default_duration INT UNSIGNED  ; ");
			cv = 2;
			notifyDataChanged("DB update to version: "+cv);
		}
		if (cv < 3) {
			// An early return hands back the last version whose changes are in place, so that the
			// next run resumes from the following step.
			if (! isDatabaseOpen()) {
				return 2;
			}
			this.database.beginTransaction();
			try {
				// Both columns are added in one transaction, so either both exist afterwards or
				// neither does.
				this.database.execSQL(" ALTER TABLE task ADD COLUMN everyday CHAR NOT NULL DEFAULT 'N'  ; ");
				this.database.execSQL(" ALTER TABLE task ADD COLUMN notes_on_daylist CHAR NOT NULL DEFAULT 'Y'  ; ");
				this.database.setTransactionSuccessful();
				cv = 3;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv < 4) {
			if (! isDatabaseOpen()) {
				return 3;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE map_list_task ADD COLUMN fixed_duration INT UNSIGNED  ; ");
				this.database.setTransactionSuccessful();
				cv = 4;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv < 5) {
			this.database.execSQL(" ALTER TABLE map_list_task ADD COLUMN fixed_start_rel INT UNSIGNED  ; ");
			cv = 5;
			notifyDataChanged("DB update to version: "+cv);
		}
		if (cv < 6) {
			this.database.execSQL(" ALTER TABLE map_list_task ADD COLUMN is_fixed_start CHAR NOT NULL DEFAULT 'N'  ; ");
			cv = 6;
			notifyDataChanged("DB update to version: "+cv);
		}
		if (cv < 7) {
			if (! isDatabaseOpen()) {
				return 6;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL("CREATE TABLE IF NOT EXISTS value ( id INT UNSIGNED NOT NULL  , name VARCHAR  , color VARCHAR  , status VARCHAR  , description TEXT NOT NULL DEFAULT ''  , icon VARCHAR  ,  PRIMARY KEY (id),  UNIQUE (name, status)  )  ; ");
				this.database.setTransactionSuccessful();
				cv = 7;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv < 8) {
			if (! isDatabaseOpen()) {
				return 7;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE value ADD COLUMN prefix INT UNSIGNED NOT NULL DEFAULT 0  ; ");
				this.database.setTransactionSuccessful();
				cv = 8;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv < 9) {
			if (! isDatabaseOpen()) {
				return 8;
			}
			this.database.beginTransaction();
			try {
				// Every existing value row is removed first, so after this step the table holds
				// only the reserved rows.
				this.database.delete("value", null, null);
				// The range uses the static fields. With openCount 0 and limit 10, this inserts
				// ids 0 through 10, which is eleven rows.
				for (int i = openCount; i <= limit; i++) {
					// This zero-pads to two digits. For example, i = 7 gives "reserved07", and i =
					// 10 gives "reserved10".
					String prefix = "0" + i;
					if (i > 9) {
						prefix = "" + i;
					}

					// Set some values to work with
					GoalProgress gp = new GoalProgress();
					int gpId = i;
					StringBuilder sBuilder = new StringBuilder();

					sBuilder.append("reserved").append(prefix);
					gp.setGoalId(gpId);
					gp.setLabel(sBuilder.toString());

					// Now for the actual storing of the info
					ContentValues contentValues = new ContentValues();
					contentValues.put("prefix", gp.getIndex());
					contentValues.put("name", gp.getLabel());
					contentValues.put("color", gp.getColor());
					contentValues.put("icon", gp.getTag());
					contentValues.put("status", gp.getStatus());
					contentValues.put("description", gp.getNotes());
					contentValues.put("id", gp.getGoalId());

					// SQLiteDatabase.insert returns -1 on a constraint failure instead of
					// throwing. A rejected row therefore does not roll back the transaction.
					this.database.insert("value", null, contentValues);
				}
				this.database.setTransactionSuccessful();
				cv = 9;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 10) {
			if (!isDatabaseOpen()) {
				return 9;
			}
			this.database.beginTransaction();
			try {
				// SQLite does not enforce UNSIGNED, so the -1 defaults are stored as given.
				this.database.execSQL("CREATE TABLE IF NOT EXISTS goal ( id INT UNSIGNED NOT NULL  , value_id INT UNSIGNED NOT NULL  , name VARCHAR  , status VARCHAR  , prefix INT UNSIGNED NOT NULL DEFAULT 0  , suffix INT UNSIGNED NOT NULL DEFAULT -1  , deadline LONG UNSIGNED NOT NULL DEFAULT -1  , description TEXT NOT NULL DEFAULT ''  ,  PRIMARY KEY (id),  UNIQUE (name, status, value_id, suffix, deadline)  )  ; ");
				this.database.setTransactionSuccessful();
				cv = 10;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 11) {
			if ( ! isDatabaseOpen() ) {
				return 10;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL("CREATE TABLE IF NOT EXISTS project ( id INT UNSIGNED NOT NULL  , value_id INT UNSIGNED NOT NULL  , goal_id INT UNSIGNED NOT NULL  , name VARCHAR  , status VARCHAR  , reason TEXT NOT NULL DEFAULT ''  , deadline LONG UNSIGNED NOT NULL DEFAULT -1  , description TEXT NOT NULL DEFAULT ''  ,  PRIMARY KEY (id),  UNIQUE (name, status, value_id, goal_id, deadline)  )  ; ");
				this.database.setTransactionSuccessful();
				cv = 11;
				notifyDataChanged("DB update to version: " + cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 12) {
			if ( ! isDatabaseOpen() ) {
				return 11;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE project ADD COLUMN prefix INT UNSIGNED NOT NULL DEFAULT 0  ; ");
				this.database.execSQL(" ALTER TABLE project ADD COLUMN suffix INT UNSIGNED NOT NULL DEFAULT -1  ; ");
				this.database.setTransactionSuccessful();
				cv = 12;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		// The versions in between have no steps of their own. A stored version of 12 or 13 goes
		// straight to 14.
		if (cv< 14) {
			if ( ! isDatabaseOpen() ) {
				return 13;
			}
			this.database.beginTransaction();
			try {
				String sql = "CREATE TABLE IF NOT EXISTS new_task ( id INT UNSIGNED NOT NULL  , value_id INT UNSIGNED NOT NULL  , goal_id INT UNSIGNED NOT NULL  , project_id INT UNSIGNED NOT NULL  , step_id INT UNSIGNED NOT NULL  , name VARCHAR  , status VARCHAR  , description TEXT NOT NULL DEFAULT ''  , "
						+ IdColumns.primaryKeyClause
						+ " )  ; ";
				this.database.execSQL(sql);
				this.database.setTransactionSuccessful();
				cv = 14;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 15) {
			if ( ! isDatabaseOpen() ) {
				return 14;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE new_task ADD COLUMN execution TEXT NOT NULL DEFAULT ''  ; ");
				this.database.execSQL(" ALTER TABLE new_task ADD COLUMN remind_by_default CHAR NOT NULL DEFAULT 'Y'  ; ");
				this.database.execSQL(" ALTER TABLE new_task ADD COLUMN fd_by_default CHAR NOT NULL DEFAULT 'N'  ; ");
				this.database.execSQL(" ALTER TABLE new_task ADD COLUMN everyday CHAR NOT NULL DEFAULT 'N'  ; ");
				this.database.execSQL(" ALTER TABLE new_task ADD COLUMN default_duration INT UNSIGNED  ; ");
				this.database.setTransactionSuccessful();
				cv = 15;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 16) {
			if ( ! isDatabaseOpen() ) {
				return 15;
			}
			this.database.beginTransaction();
			try {
				// New rows get category '2'; the next step then clears it to '' for every row.
				this.database.execSQL(" ALTER TABLE task ADD COLUMN category VARCHAR NOT NULL DEFAULT '2' ; ");
				this.database.execSQL(" UPDATE task SET color =  NULL  ; ");
				this.database.setTransactionSuccessful();
				cv = 16;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 17) {
			if ( ! isDatabaseOpen() ) {
				return 16;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE task ADD COLUMN category_id INT UNSIGNED  ; ");
				// Every task loses its text category here. From this version on, category_id is
				// the column that is used.
				this.database.execSQL(" UPDATE task SET category = '' ; ");
				this.database.setTransactionSuccessful();
				cv = 17;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 18) {
			if ( ! isDatabaseOpen() ) {
				return 17;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE map_list_task ADD COLUMN task_type INT UNSIGNED  ; ");
				this.database.setTransactionSuccessful();
				cv = 18;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 22) {
			if ( ! isDatabaseOpen() ) {
				return 21;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL("CREATE TABLE IF NOT EXISTS tag ( id INT UNSIGNED NOT NULL  , name VARCHAR  ,  PRIMARY KEY (id),  UNIQUE (name)  )  ; ");
				this.database.setTransactionSuccessful();
				cv = 22;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 23) {
			if ( ! isDatabaseOpen() ) {
				return 22;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL("CREATE TABLE IF NOT EXISTS map_tag_element ( tag_id INT UNSIGNED NOT NULL  , goal_id INT UNSIGNED NOT NULL  , project_id INT UNSIGNED NOT NULL  , step_id INT UNSIGNED NOT NULL  , task_id INT UNSIGNED NOT NULL  , task_type INT UNSIGNED NOT NULL  ,  PRIMARY KEY (tag_id , goal_id , project_id , step_id , task_id , task_type)  )  ; ");

				this.database.setTransactionSuccessful();
				cv = 23;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv< 24) {
			if ( ! isDatabaseOpen() ) {
				return 23;
			}
			this.database.beginTransaction();
			try {
				// name is declared INT, but the rows below store text. SQLite keeps a value as
				// text when it cannot convert it to an integer.
				this.database.execSQL("CREATE TABLE IF NOT EXISTS tracker_type ( id INT UNSIGNED NOT NULL  , name INT UNSIGNED NOT NULL  ,  PRIMARY KEY (id),  UNIQUE (name)  )  ; ");
				{
					ContentValues cv2 = new ContentValues();
					// The plain insert returns -1 rather than throwing if these ids or names
					// already exist, so the step still completes.
					cv2.put("id", 1);
					cv2.put("name", "consecutiveDays");
					this.database.insert("tracker_type", null, cv2);
				}
				{
					ContentValues cv2 = new ContentValues();
					cv2.put("id", 2);
					cv2.put("name", "durationDailyAvg");
					this.database.insert("tracker_type", null, cv2);
				}

				this.database.setTransactionSuccessful();
				cv = 24;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 27) {
			if ( ! isDatabaseOpen() ) {
				return 26;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL("CREATE TABLE IF NOT EXISTS manual_tracking_days ( id INT UNSIGNED NOT NULL  , day DATE NOT NULL  ,  PRIMARY KEY (id), UNIQUE(day)  )  ; ");
				this.database.execSQL("CREATE TABLE IF NOT EXISTS manual_tracker ( id INT UNSIGNED NOT NULL  , name VARCHAR  , status VARCHAR(32) NOT NULL  , detail TEXT  ,  PRIMARY KEY (id), UNIQUE(name, status)  )  ; ");
				this.database.execSQL("CREATE TABLE IF NOT EXISTS manual_tracker_data ( day_id INT UNSIGNED NOT NULL REFERENCES manual_tracking_days ( id )  , tracker_id INT UNSIGNED NOT NULL REFERENCES manual_tracker ( id )  , value INT  , timestamp LONG  , note TEXT  ,  PRIMARY KEY  ( day_id , tracker_id , timestamp )  )  ; ");

				this.database.setTransactionSuccessful();
				cv = 27;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 28) {
			if ( ! isDatabaseOpen() ) {
				return 27;
			}
			this.database.beginTransaction();
			try {
				// Tasks that were added before category_id existed get 0 instead of NULL.
				this.database.execSQL(" UPDATE task SET category_id =  0  WHERE category_id IS NULL  ; ");
				this.database.setTransactionSuccessful();
				cv = 28;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 29) {
			if ( ! isDatabaseOpen() ) {
				return 28;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL("CREATE TABLE IF NOT EXISTS tracker ( id INT UNSIGNED NOT NULL  , name VARCHAR  , tag_id INT UNSIGNED  , metric_id INT UNSIGNED  , type_id INT UNSIGNED NOT NULL  , for_elem VARCHAR NOT NULL  , for_id INT UNSIGNED NOT NULL  , period VARCHAR  , detail VARCHAR  ,  PRIMARY KEY ( id , name , for_elem , for_id , period)  )  ; ");
				this.database.setTransactionSuccessful();
				cv = 29;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 30) {
			if ( ! isDatabaseOpen() ) {
				return 29;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE new_task ADD COLUMN position INT UNSIGNED  ; ");
				this.database.setTransactionSuccessful();
				cv = 30;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 31) {
			if ( ! isDatabaseOpen() ) {
				return 30;
			}
			this.database.beginTransaction();
			try {
				String whereClause = null;
				String[] args = null;
				// Whether archived tasks get numbered depends on the user setting at upgrade time.
				// When archived tasks are hidden, only active rows are included, and args stays
				// null otherwise.
				if ( ! Conf.isArchivedShown(appContext)) {
					whereClause = "status = ? ";
					args = new String[]{"active"};
				}
				this.setSequentialValues( "new_task", "project_id"
						, -1, "position", "id"
						, whereClause, args
						);
				this.database.setTransactionSuccessful();
				cv = 31;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 32) {
			if ( ! isDatabaseOpen() ) {
				return 31;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE map_tag_element ADD COLUMN value_id INT UNSIGNED NOT NULL DEFAULT -1  ; ");
				this.database.setTransactionSuccessful();
				cv = 32;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 34) {
			if ( ! isDatabaseOpen() ) {
				return 33;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL("CREATE TABLE IF NOT EXISTS manual_tracker_group ( id INT UNSIGNED NOT NULL  , name VARCHAR  ,  PRIMARY KEY (id), UNIQUE(name)  )  ; ");
				this.database.setTransactionSuccessful();
				cv = 34;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 35) {
			if ( ! isDatabaseOpen() ) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE manual_tracker ADD COLUMN group_id INT UNSIGNED NOT NULL DEFAULT 0  ; ");
				this.database.setTransactionSuccessful();
				cv = 35;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 36) {
			if ( ! isDatabaseOpen() ) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE new_task ADD COLUMN sound VARCHAR  ; ");
				this.database.setTransactionSuccessful();
				cv = 36;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 37) {
			if ( ! isDatabaseOpen() ) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE task ADD COLUMN sound VARCHAR  ; ");
				this.database.setTransactionSuccessful();
				cv = 37;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 38) {
			if ( ! isDatabaseOpen() ) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				// Values marked 'dead' are turned back to 'active'. Other statuses are not
				// changed.
				this.database.execSQL(" UPDATE value SET status =  'active'  WHERE status =  'dead'  ; ");
				this.database.setTransactionSuccessful();
				cv = 38;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 39) {
			if ( ! isDatabaseOpen() ) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE new_task ADD COLUMN color VARCHAR(32)  ; ");
				this.database.execSQL(" ALTER TABLE new_task ADD COLUMN category_id INT NOT NULL DEFAULT -1  ; ");
				this.database.execSQL(" ALTER TABLE new_task ADD COLUMN task_type INT UNSIGNED NOT NULL DEFAULT 1  ; ");
				// This is a correlated subquery, so each task takes the color of its own value
				// row. A task with no matching value gets NULL.
				this.database.execSQL(" UPDATE new_task SET color =  (  SELECT value.color FROM value WHERE value.id = new_task.value_id )  ; ");

				this.database.setTransactionSuccessful();
				cv = 39;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv< 41) {
			if ( ! isDatabaseOpen() ) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				// The column list mirrors new_task as it stands after version 39, and ends with
				// the shared primary key clause. Unlike the earlier tables, it declares no UNIQUE
				// constraint.
				String sql = "CREATE TABLE IF NOT EXISTS new_taskMIGRATION_TMP ( id INT UNSIGNED NOT NULL  , value_id INT UNSIGNED NOT NULL  , goal_id INT UNSIGNED NOT NULL  , project_id INT UNSIGNED NOT NULL  , step_id INT UNSIGNED NOT NULL  , name VARCHAR  , status VARCHAR  , description TEXT NOT NULL DEFAULT ''  , execution TEXT NOT NULL DEFAULT ''  , remind_by_default CHAR NOT NULL DEFAULT 'Y'  , fd_by_default CHAR NOT NULL DEFAULT 'N'  , everyday CHAR NOT NULL DEFAULT 'N'  , default_duration INT UNSIGNED  , position INT UNSIGNED  , sound VARCHAR  , color VARCHAR(32)  , category_id INT NOT NULL DEFAULT -1  , task_type INT UNSIGNED NOT NULL DEFAULT 1  , "
						+ IdColumns.primaryKeyClause
						+ " )  ; ";
				this.database.execSQL(sql);

				// SELECT * copies by column position, not by name. This only works because the
				// temporary table above lists every new_task column in the order it was added:
				// version 14, then 15, then position (30), sound (36), and color, category_id,
				// task_type (39). Any column added to new_task before this step must also appear
				// above, in the same place.
				sql = " INSERT INTO " + "new_taskMIGRATION_TMP"
					+ " SELECT * FROM " + "new_task"
					;
				this.database.execSQL(sql);

				// The old table is renamed before the new one takes its name, so the name new_task
				// is free at that point. The old rows stay in new_task_OLD_WITH_UNIQUE; they are
				// not dropped.
				this.database.execSQL(
					" ALTER TABLE new_task RENAME TO new_task_OLD_WITH_UNIQUE"
				);
				this.database.execSQL( " ALTER TABLE " + "new_taskMIGRATION_TMP"
						+ " RENAME TO " + "new_task" );

				this.database.setTransactionSuccessful();
				cv = 41;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 42) {
			if ( ! isDatabaseOpen() ) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				// - CREATE and copy to temp table:
				String sql = "CREATE TABLE IF NOT EXISTS " + "map_list_taskMIGRATION_TMP"
						+ " ( "
						+ "day_list_id" + " INT UNSIGNED NOT NULL "
						+ " , " + "task_id" + " INT UNSIGNED NOT NULL "
						+ " , " + "task_type" + " INT UNSIGNED "
						+ " , " + "duration" + " INT UNSIGNED NOT NULL "
						+ " , " + "position" + " INT UNSIGNED NOT NULL "
						+ " , " + "remind" + " CHAR NOT NULL DEFAULT 'Y' "
						+ " , " + "status" + " VARCHAR(32) "
						+ " , " + "fixed_duration" + " INT UNSIGNED "
						+ " , " + "is_fixed_start" + " CHAR NOT NULL DEFAULT 'N' "
						+ " , " + "fixed_start_rel" + " INT UNSIGNED "
						+ " ) "
						;
				this.database.execSQL(sql);

				// The columns are named on both sides because the new table puts task_type third,
				// while the old table has it last (it was added at version 18). Every column the
				// table has at this point is listed, so no data is lost.
				sql = " INSERT INTO " + "map_list_taskMIGRATION_TMP"
						+ " SELECT "
						+ "day_list_id"
						+ " , " + "task_id"
						+ " , " + "task_type"
						+ " , " + "duration"
						+ " , " + "position"
						+ " , " + "remind"
						+ " , " + "status"
						+ " , " + "fixed_duration"
						+ " , " + "is_fixed_start"
						+ " , " + "fixed_start_rel"
						+ " FROM " + "map_list_task"
				;
				this.database.execSQL(sql);


				// - DROP existing table:
				this.database.execSQL("DROP TABLE IF EXISTS map_list_task");

				// - RENAME the new table:
				this.database.execSQL( " ALTER TABLE " + "map_list_taskMIGRATION_TMP"
						+ " RENAME TO " + "map_list_task" );

				this.database.setTransactionSuccessful();
				cv = 42;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv< 45) {
			if ( ! isDatabaseOpen() ) {
				return cv;
			}
			this.database.beginTransaction();
			try {

				// There is no IF NOT EXISTS here. If the table already exists, execSQL throws, the
				// transaction rolls back, and the exception leaves the method with cv still at 42
				// or lower.
				String sqlCreate = "CREATE VIRTUAL TABLE search_add_task_FTS3 USING fts3  ( id INT UNSIGNED NOT NULL  , name VARCHAR  , path VARCHAR NOT NULL DEFAULT ''  , status VARCHAR  , color VARCHAR  , task_type INT UNSIGNED  , value_id INT UNSIGNED  , goal_id INT UNSIGNED  , project_id INT UNSIGNED  , category_id INT  )  ; ";
				this.database.execSQL(sqlCreate);


				this.database.setTransactionSuccessful();
				cv = 45;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv< 46) {
			// This step has no open check and no transaction, and cv advances to 46 whatever the
			// refresh does.
			this.refreshAfterChange("DB update 46", false);
			cv = 46;
		}


		if (cv< 49) {
			if ( ! isDatabaseOpen() ) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				String sqlDrop = "DROP TABLE IF EXISTS category ; ";
				this.database.execSQL(sqlDrop);

				String sqlCreate = "CREATE TABLE IF NOT EXISTS category ( id INT  , position INT  , name VARCHAR  , status INT NOT NULL DEFAULT 1  , shown INT NOT NULL DEFAULT 1  , in_search INT NOT NULL DEFAULT 1  , height INT NOT NULL DEFAULT 0  , font_size INT NOT NULL DEFAULT 0  , color VARCHAR  , icon VARCHAR  , "
						+ IdColumns.primaryKeyClause
						+ " )  ; ";
				this.database.execSQL(sqlCreate);


				// The starting value is overwritten on every pass. The colors end up as yellow,
				// green, blue and darkblue, in position order.
				String color = "darkblue";
				for (int i = 1; i <= 4; i++) {
					ContentValues cv2 = new ContentValues();
					// Ids run from i - 2, which gives -1, 0, 1, 2 for positions 1 to 4. The name
					// column is left null.
					cv2.put("id", (i-2));
					cv2.put("position", i);
					if (i==1) color = "yellow";
					if (i==2) color = "green";
					if (i==3) color = "blue";
					if (i==4) color = "darkblue";
					cv2.put("color", color);
					this.database.insert("category", null, cv2);
				}

				this.database.setTransactionSuccessful();
				cv = 49;
				notifyDataChanged("DB update to version: "+cv + " (new Category table)");
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv< 50) {
			if ( ! isDatabaseOpen() ) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE map_list_task ADD COLUMN rid INT UNSIGNED NOT NULL DEFAULT 0  ; ");
				this.database.setTransactionSuccessful();
				cv = 50;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv< 51) {
			// This step has no open check and no transaction. Any exception is logged and
			// swallowed, and cv still advances to 51, so goals that were not handled are not
			// retried.
			try {
				// NOT LIKE with "archived%" skips every status that starts with "archived".
				String sqlGoals = " WHERE status NOT LIKE ? ";
				String[] goalArgs = new String[]{ "archived%" };
				List<ChecklistEntry> fullList = this.getGoals(sqlGoals, goalArgs, "id");
				for (ChecklistEntry ce : fullList) {
					// create a None project for each goal
					this.getOrCreatePlaceholder(ce.getGroupId(), ce.getSequence());
				}

				// At this point cv is still 50, so that is the version reported.
				notifyDataChanged("DB update to version: "+cv);
			} catch (Exception e) {
				AppUtils.logError("e", "DB 51, adding projects None", e);
			}
			cv = 51;
		}

		if (cv< 53) {
			if ( ! isDatabaseOpen() ) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				{
					ContentValues cv2 = new ContentValues();
					// The id comes from the current contents of category, so it differs from the
					// four fixed ids -1..2 inserted at version 49.
					int findId = this.getNextNumber("category", "id");
					// The preference is written before the insert. It is not rolled back with the
					// transaction if a later statement fails.
					AppUtils.savePrefInt(context, "categoryTaskSetsId", findId, true);
					cv2.put("id", findId);
					cv2.put("position", 2);
					String color = "orange";
					cv2.put("color", color);
					this.database.insert("category", null, cv2);
					// This makes room for the new row at position 2. For example, positions 1, 2,
					// 3, 4 from version 49 become 1, 3, 4, 5, and the new row takes 2. The new row
					// is excluded by its id, so it is not shifted itself.
					this.database.execSQL(" UPDATE category SET position = position + 1  WHERE id != " + findId
						+ " AND position >= 2 ; ");
				}
				this.database.setTransactionSuccessful();
				cv = 53;
				notifyDataChanged("DB update to version: "+cv + " (Add category Task Sets)");
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv< 54) {
			if ( ! isDatabaseOpen() ) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL("CREATE TABLE IF NOT EXISTS task_set ( id INT UNSIGNED NOT NULL  , name VARCHAR  ,  PRIMARY KEY (id), UNIQUE(name)  )  ; ");
				this.database.setTransactionSuccessful();
				cv = 54;
				notifyDataChanged("DB update to version: "+cv + " (create TaskSet table)");
			} finally {
				this.database.endTransaction();
			}
		}


		if (cv< 58) {
			if ( ! isDatabaseOpen() ) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				// Dropping the table first discards any rows it held, so the new definition always
				// applies.
				this.database.execSQL("DROP TABLE IF EXISTS map_set_task ; ");

				this.database.execSQL("CREATE TABLE IF NOT EXISTS map_set_task ( set_id INT UNSIGNED NOT NULL REFERENCES task_set ( id )  , set_task_id INT UNSIGNED NOT NULL REFERENCES new_task ( id )  , set_task_rid INT  , set_task_position INT  , set_task_duration INT  )  ; ");
				this.database.setTransactionSuccessful();
				cv = 58;
				notifyDataChanged("DB update to version: "+cv + " (create MapSetTask table)");
			} finally {
				this.database.endTransaction();
			}
		}


		if (cv< 59) {
			if (! isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE goal ADD COLUMN state VARCHAR  ; ");
				this.database.execSQL(" ALTER TABLE goal ADD COLUMN state_day DATE  ; ");
				this.database.setTransactionSuccessful();
				cv = 59;
				notifyDataChanged("DB update to version: "+cv);
			} finally {
				this.database.endTransaction();
			}
		}


		if (cv< 61) {
			if ( ! isDatabaseOpen() ) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE map_set_task ADD COLUMN set_fd_by_def CHAR NOT NULL DEFAULT 'N'  ; ");
				this.database.execSQL(" ALTER TABLE map_set_task ADD COLUMN set_remind_by_def CHAR NOT NULL DEFAULT 'Y'  ; ");
				this.database.setTransactionSuccessful();
				cv = 61;
				notifyDataChanged("DB update to version: "+cv + " (add column to MapSetTask)");
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 65) {
			// As at version 46, the refresh is not guarded, and cv advances unconditionally.
			this.refreshAfterChange("DB update 65", false);
			cv = 65;
		}
		if (cv< 66) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE value ADD COLUMN importance INT UNSIGNED NOT NULL DEFAULT 50 ; ");
				this.database.setTransactionSuccessful();
				cv = 66;
				notifyDataChanged("DB update to version: " + cv + " (added value.importance)");
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv< 68) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE tag ADD COLUMN type VARCHAR DEFAULT 'N'  ; ");
				this.database.setTransactionSuccessful();
				cv = 68;
				notifyDataChanged("DB update to version: " + cv + " (added tag.type)");
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv< 69) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" UPDATE tag SET type = 'N' WHERE type IS NULL  ; ");
				this.database.setTransactionSuccessful();
				cv = 69;
				notifyDataChanged("DB update to version: " + cv + " (change null tag type)");
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 71) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				// This is the same statement as version 69. Only rows still null are touched, so
				// repeating it changes nothing for rows already fixed.
				this.database.execSQL(" UPDATE tag SET type = 'N' WHERE type IS NULL  ; ");
				this.database.setTransactionSuccessful();
				cv = 71;
				notifyDataChanged("DB update to version: " + cv + " (change null tag type)");
			} catch (Exception e) {
				AppUtils.logError("e", "Expected:", e);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 73) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" UPDATE tracker SET type_id = 1 WHERE type_id = 0 ; ");
				this.database.setTransactionSuccessful();
				cv = 73;
				notifyDataChanged("DB update to version: " + cv + " (change tracker type from 0 to 1)");
			} catch (Exception e) {
				AppUtils.logError("e", "Expected:", e);
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv< 76) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			// This step has no transaction. A failure is logged and cv is left unchanged, but the
			// steps after it still run.
			try {
				this.database.execSQL("CREATE TABLE IF NOT EXISTS config ( name VARCHAR  , val VARCHAR  )  ; ");

				cv = 76;
				notifyDataChanged("DB update: " + cv);
			} catch (Exception e) {
				Log.e("DB UPGRADE", "DB update error:", e);
			}
		}

		if (cv< 91) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			// This runs without a transaction. cv advances as soon as the call returns without
			// throwing.
			this.clearGoalStates();
			cv = 91;
			notifyDataChanged("DB update: " + cv+" (reset goal states)");
		}

		if (cv < 97) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL("CREATE TABLE IF NOT EXISTS checklist ( cl_id INT UNSIGNED NOT NULL  , cl_name VARCHAR  , cl_type INT UNSIGNED NOT NULL  , cl_elems VARCHAR  ,  PRIMARY KEY (cl_id)  )  ; ");
				this.database.setTransactionSuccessful();
				cv = 97;
				notifyDataChanged("DB update: " + cv + " (create Checklist table)");
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv < 99) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE map_list_task ADD COLUMN task_cl VARCHAR  ; ");
				this.database.setTransactionSuccessful();
				cv = 99;
				notifyDataChanged("DB update: " + cv + " (add TASK_CL column)");
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv < 100) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE new_task ADD COLUMN task_cl_id_ref INT UNSIGNED REFERENCES checklist ( cl_id )  ; ");
				this.database.setTransactionSuccessful();
				cv = 100;
				notifyDataChanged("DB update: " + cv + " (add CI_ID column)");
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv < 102) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE map_set_task ADD COLUMN set_pt_id INT UNSIGNED ");
				this.database.execSQL(" ALTER TABLE map_list_task ADD COLUMN mlt_pt_id INT UNSIGNED ");
				this.database.setTransactionSuccessful();
				cv = 102;
				notifyDataChanged("DB update: " + cv + " (create Parallels table"
				+", TS, MLT: add PTID column)");
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv < 104) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				// The table is dropped and recreated, so any existing rows are discarded.
				this.database.execSQL("DROP TABLE IF EXISTS parallels");

				this.database.execSQL("CREATE TABLE IF NOT EXISTS parallels ( pt_id INT UNSIGNED NOT NULL  , pt_task_id INT UNSIGNED NOT NULL REFERENCES new_task ( id )  , pt_duration INT NOT NULL  , pt_duration_type INT NOT NULL DEFAULT 10  ) ");
				this.database.setTransactionSuccessful();
				cv = 104;
				notifyDataChanged("DB update: " + cv + " ((RE)create Parallels table)");
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv < 106) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL("CREATE TABLE IF NOT EXISTS notes ( n_id INT UNSIGNED NOT NULL  , n_type INT UNSIGNED NOT NULL DEFAULT 10 , n_type_spec VARCHAR  , n_day DATE  , n_txt VARCHAR  ,  PRIMARY KEY (n_id)  )  ; ");
				this.database.setTransactionSuccessful();
				cv = 106;
				notifyDataChanged("DB update: " + cv + " (create Notes table)");
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv < 107) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE map_list_task ADD COLUMN mlt_note_ids VARCHAR ");
				this.database.execSQL(" ALTER TABLE new_task ADD COLUMN nt_note_ids VARCHAR ");

				this.database.setTransactionSuccessful();
				cv = 107;
				notifyDataChanged("DB update: " + cv + " (added Note IDs columns)");
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv < 112) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE notes ADD COLUMN n_show_utn INT UNSIGNED ");

				this.database.execSQL(" ALTER TABLE notes ADD COLUMN n_show_amd INT UNSIGNED ");

				this.database.setTransactionSuccessful();
				cv = 112;
				notifyDataChanged("DB update: " + cv + " (added Note columns: show utn/amd)");
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv < 115) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE new_task ADD COLUMN nt_daily_note_ids VARCHAR ");

				this.database.setTransactionSuccessful();
				cv = 115;
				notifyDataChanged("DB update: " + cv + " (added Daily Note IDs column)");
			} finally {
				this.database.endTransaction();
			}
		}


		if (cv < 116) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE notes ADD COLUMN n_task_id INT ");


				this.database.setTransactionSuccessful();
				cv = 116;
				notifyDataChanged("DB update: " + cv + " (added NotesTable.n_task_id column)");
			} finally {
				this.database.endTransaction();
			}
		}


		if (cv < 118) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {

				this.database.execSQL("CREATE TABLE IF NOT EXISTS widget ( w_id INT UNSIGNED NOT NULL  , w_log_id INT UNSIGNED  ,  PRIMARY KEY (w_id)  )  ; ");
				this.database.setTransactionSuccessful();
				cv = 118;
				notifyDataChanged("DB update: " + cv + " (create Widget table)");
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv < 122) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			// CREATE and ALTER are not wrapped in a transaction here. If the ALTER fails, the
			// column is simply absent.
			try {
				this.database.execSQL(" ALTER TABLE new_task ADD COLUMN everyday_data VARCHAR "
				);

				cv = 122;
				notifyDataChanged("DB update to version: " + cv + " (add everyday_data column");
			} catch (Exception e) {
				e.printStackTrace();
				return cv;
			}
		}

		if (cv < 124) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE new_task ADD COLUMN name_lc VARCHAR "
				);
				this.database.execSQL(" ALTER TABLE task_set ADD COLUMN name_lc VARCHAR "
				);

				// rebuild "name_lc" attribute
				String where = " SELECT id , name FROM new_task WHERE status = ? ";
				String[] args = new String[]{ "active" };
				// Only active tasks get name_lc filled in. All task sets are filled in below,
				// whatever their status.
				Cursor cursor = this.database.rawQuery(where, args);
				while (cursor != null && cursor.moveToNext()) {
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					// Rows with an id of 0 or less, or a blank name, are left with a null name_lc.
					if (id > 0 && ! AppUtils.isBlank(name) ) {
						ContentValues cv2 = new ContentValues();
						// This uses the default locale, so "Morning Run" becomes "morning run".
						cv2.put("name_lc", name.toLowerCase());
						where = "id = " + id;
						this.database.update("new_task", cv2, where, null);
					}
				}
				cursor.close();

				where = " SELECT id , name FROM task_set";
				cursor = this.database.rawQuery(where, null);
				while (cursor != null && cursor.moveToNext()) {
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					if (id > 0 && ! AppUtils.isBlank(name) ) {
						ContentValues cv2 = new ContentValues();
						cv2.put("name_lc", name.toLowerCase());
						where = "id = " + id;
						this.database.update("task_set", cv2, where, null);
					}
				}
				cursor.close();

				this.database.setTransactionSuccessful();
				cv = 124;
				notifyDataChanged("DB update to version: " + cv + " (add everyday_data column");
			} catch (Exception e) {
				e.printStackTrace();
				return cv;
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv < 129) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE manual_tracker ADD COLUMN everyN INT UNSIGNED "
				);
				this.database.execSQL(" ALTER TABLE manual_tracker ADD COLUMN everyNdata VARCHAR "
				);

				this.database.setTransactionSuccessful();
				cv = 129;
				notifyDataChanged("DB update to version: " + cv + " (add LogData everyN columns");
			} catch (Exception e) {
				e.printStackTrace();
				return cv;
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv < 130) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			try {
				// mtcDataIdx is dropped and then created again below, so an index that already
				// exists under that name is rebuilt with the columns listed here.
				this.database.execSQL("DROP INDEX IF EXISTS dayIdx");
				this.database.execSQL("DROP INDEX IF EXISTS idx2");
				this.database.execSQL("DROP INDEX IF EXISTS mtcDataIdx");
				this.database.execSQL("CREATE INDEX IF NOT EXISTS planDaysIdx ON day_list(day)");
				this.database.execSQL("CREATE INDEX IF NOT EXISTS mapListTask on map_list_task(day_list_id, task_id, task_type)");

				this.database.execSQL("CREATE INDEX IF NOT EXISTS mtcDaysIdx ON manual_tracking_days(day)");
				this.database.execSQL("CREATE INDEX IF NOT EXISTS mtcDataIdx on manual_tracker_data(day_id, tracker_id)");

				cv = 130;
				// cv is set before the refresh. If the refresh throws, the method returns 130 even
				// though the refresh did not finish.
				this.refreshAfterChange("DB upd: " + cv + " add dayIdx", false);
			} catch (Exception e) {
				e.printStackTrace();
				return cv;
			}
		}

		if (cv < 134) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE manual_tracker ADD COLUMN log_imp INT UNSIGNED NOT NULL DEFAULT 50 ");

				this.database.setTransactionSuccessful();
				cv = 134;
				notifyDataChanged("DB update to version: " + cv + " (add LogData importance column");
			} catch (Exception e) {
				e.printStackTrace();
				return cv;
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv < 136) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE map_set_task ADD COLUMN set_fs_by_def CHAR NOT NULL DEFAULT 'N' ");

				this.database.setTransactionSuccessful();
				cv = 136;
				notifyDataChanged("DB update to version: " + cv + " (add TaskSet FS column");
			} catch (Exception e) {
				e.printStackTrace();
				return cv;
			} finally {
				this.database.endTransaction();
			}
		}


		if (cv < 139) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				String sql = "CREATE TABLE IF NOT EXISTS link_task_log ( ltl_task_id_ref INT UNSIGNED REFERENCES new_task ( id )  , ltl_log_id_ref INT UNSIGNED REFERENCES manual_tracker ( id )  , "
						+ LtlColumns.uniqueColumns
						+ " )  ; ";
				this.database.execSQL(sql);

				this.database.setTransactionSuccessful();
				cv = 139;
				notifyDataChanged("DB update: " + cv + " (create LinkTaskLog table)");
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv < 141) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				// This doubles every stored value of trackers whose detail starts with "type:2";
				// for example, 3 becomes 6. It is not repeatable, because a second run would give
				// 12. Only the cv < 141 guard keeps it from running twice.
				String whereClause = " UPDATE manual_tracker_data SET value = value * 2  WHERE tracker_id IN  (  SELECT id FROM manual_tracker WHERE detail LIKE 'type:2%' ) ";

				this.database.execSQL(whereClause);
				this.database.setTransactionSuccessful();
				notifyDataChanged("DB update: " + 141 + " (double ratings)");
			} finally {
				this.database.endTransaction();
			}
			// cv is set after the finally block. An exception thrown above still propagates before
			// this line, so a failed doubling never counts as done.
			cv = 141;
		}

		if (cv < 150) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE tracker ADD COLUMN alarm_on INT UNSIGNED ");

				this.database.setTransactionSuccessful();
				cv = 150;
				notifyDataChanged("DB update to version: " + cv + " (add alarm_on column");
			} catch (Exception e) {
				e.printStackTrace();
				return cv;
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv < 151) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE tracker ADD COLUMN mon_on INT UNSIGNED ");

				this.database.setTransactionSuccessful();
				cv = 151;
				notifyDataChanged("DB update to version: " + cv + " (add mon_on column");
			} catch (Exception e) {
				e.printStackTrace();
				return cv;
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv < 152) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			try {
				// The index is dropped first, so an existing ptIdx is rebuilt on (pt_id,
				// pt_task_id).
				this.database.execSQL("DROP INDEX IF EXISTS ptIdx");
				this.database.execSQL("CREATE INDEX IF NOT EXISTS ptIdx on parallels(pt_id, pt_task_id)");

				cv = 152;
				this.refreshAfterChange("DB upd: " + cv + " New index ptIdx", false);
			} catch (Exception e) {
				e.printStackTrace();
				return cv;
			}
		}


		// Set once the reminders table has been (re)created; triggers a rebuild of the search table at the end.
		boolean needsRecreateSearchTable = false;
		if (cv < 161) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				// Existing reminders are discarded when the table is recreated.
				this.database.execSQL("DROP TABLE IF EXISTS reminders");

				this.database.execSQL("CREATE TABLE IF NOT EXISTS reminders ( r_id INT UNSIGNED NOT NULL  , r_state INT UNSIGNED NOT NULL DEFAULT 1 , r_name VARCHAR  , r_desc VARCHAR  , r_next INT UNSIGNED  , r_next_saved INT UNSIGNED  , r_spec VARCHAR  ,  PRIMARY KEY (r_id)  ) ");
				this.database.setTransactionSuccessful();
				cv = 161;
				notifyDataChanged("DB update: " + cv + " ((RE)create Reminders table)");
			} finally {
				this.database.endTransaction();
			}
			// The rebuild happens only at the end of the method. An early return after this point
			// skips it, and the next run will not set the flag again, because cv is already 161.
			needsRecreateSearchTable = true;
		}

		if (cv < 162) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			try {
				// NO group:
				this.database.execSQL("insert or replace " +
						" into " + "manual_tracker_group" +
						" values(0, ?);",
						new Object[]{ appContext.getString(R.string.no_group) }
				);

				cv = 162;
				notifyDataChanged("DB update: " + cv + "");
			} catch (Exception e) {
				Log.e("DB UPGRADE", "Error curr=" + cv, e);
			}
		}

		if (cv < 163) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL("CREATE TABLE IF NOT EXISTS logs ( timestamp LONG  , tag VARCHAR  , severity VARCHAR  , detail TEXT  ) ");
				this.database.setTransactionSuccessful();
				cv = 163;
				notifyDataChanged("DB update: " + cv + " (create Logs table)");
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv < 164) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE notes ADD COLUMN n_enable_html INT UNSIGNED ");
				this.database.execSQL(" ALTER TABLE notes ADD COLUMN n_simplified_html INT UNSIGNED ");

				this.database.setTransactionSuccessful();
				cv = 164;
				notifyDataChanged("DB update to version: " + cv + " (add html columns to notes");
			} catch (Exception e) {
				e.printStackTrace();
				return cv;
			} finally {
				this.database.endTransaction();
			}
		}
		if (cv < 165) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				ContentValues updates = new ContentValues();
				updates.put("n_enable_html", 20);
				// Only rows where the new column is still null are filled in. Values that are
				// already set are kept.
				this.database.update("notes", updates, "n_enable_html IS NULL ", null);
				updates = new ContentValues();
				updates.put("n_simplified_html", 10);
				this.database.update("notes", updates, "n_simplified_html IS NULL ", null);

				this.database.setTransactionSuccessful();
				cv = 165;
				notifyDataChanged("DB update to version: " + cv + " (set HTML values for existing note rows");
			} catch (Exception e) {
				e.printStackTrace();
				return cv;
			} finally {
				this.database.endTransaction();
			}
		}

		if (cv < 166) {
			if (!isDatabaseOpen()) {
				return cv;
			}
			this.database.beginTransaction();
			try {
				this.database.execSQL(" ALTER TABLE widget ADD COLUMN w_tag_id INT UNSIGNED NOT NULL DEFAULT 0 ");
				this.database.execSQL(" ALTER TABLE widget ADD COLUMN w_period INT UNSIGNED NOT NULL DEFAULT 1 ");
				this.database.execSQL(" ALTER TABLE widget ADD COLUMN w_threshold INT UNSIGNED NOT NULL DEFAULT 1 ");
				this.database.execSQL(" ALTER TABLE widget ADD COLUMN w_name VARCHAR ");

				this.database.execSQL(" ALTER TABLE widget ADD COLUMN w_condition1 INT UNSIGNED NOT NULL DEFAULT 0 ");
				this.database.execSQL(" ALTER TABLE widget ADD COLUMN w_condition2 INT UNSIGNED NOT NULL DEFAULT 0 ");

				this.database.setTransactionSuccessful();
				cv = 166;
				notifyDataChanged("DB update to version: " + cv + " (add columns to widget");
			} catch (Exception e) {
				e.printStackTrace();
				return cv;
			} finally {
				this.database.endTransaction();
			}
		}

		// This runs only after every later step has either completed or been skipped, so the
		// search table is rebuilt against the final schema.
		if (needsRecreateSearchTable) {
			this.recreateSearchTable();
			Ops.markSettingsCheck("stepByStepUpgrades");
		}

		Log.i("GLST_DB", "stepByStepUpgrades END curr="+cv+", db.isOpen="+this.database.isOpen());
		return cv;
	}

    // column list selected in the day task queries
    private String dbFilePath = selectPT;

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
            if (tasks.get(i).isFinished() == false) {
                count++;
                if (count >= position) {
                    if ((openedTask && tasks.get(i).isEnabled()) || (openedTask == false)) {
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
    private String incrementOrderSql(int day_list_id, ChecklistTask ct) {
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
    public static File getExternalDir() {
        File directory = null;
        try {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            directory = new File(externalStorageDirectory, AppUtils.getBackupDirPath(appContext));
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
        return appContext.getDatabasePath(DATABASE_NAME).getPath();
    }

    /**
     * The order matters: listeners are notified first, then the import is handled, then the search
     * table is rebuilt and the settings check is marked.
     */
    private void runUpgradeSteps() {
        notifyDataChanged("importDatabase");
        Ops.resetState(appContext);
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
        // The day-list and set methods write through db: the same connection.
        db = database;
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
                item.setCategory(cursor.getString(3));
                item.setDescription(cursor.getString(4));
                item.setDescription(cursor.getString(5));
                item.setStatus(cursor.getString(6));
                item.setColor(cursor.getString(7));
                item.setSubtitle(cursor.getString(8));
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
            db = database;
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
        if (Ops.getPendingCount(trackerId) > 0) {
            TimedRecord record = new TimedRecord();
            record.setLabel(Ops.getTodayKey(appContext));
            record.setRank(Ops.getDayTaskCount(appContext));
            record.setOrdinal(trackerId);
            record.setCreatedAt(Ops.getPendingTimestamp(trackerId));
            record.setTotal(Ops.getPendingCount(trackerId));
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

    public void removeManualTracker(TaskObject to1) {
        to1.setStatus(archivedCondition());
        updateManualTracker(to1);
    }

    public ReminderItem cursorToTag(Cursor cursor) {
        ReminderItem i = new ReminderItem();
        i.setItemId(cursor.getInt(cursor.getColumnIndex("id")));
        i.setName(cursor.getString(cursor.getColumnIndex("name")));
        i.setItemFlag(cursor.getString(cursor.getColumnIndex("type")));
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
                item.setSortNumber(cursor.getInt(cursor.getColumnIndex("id")));
                item.setLabel(cursor.getString(cursor.getColumnIndex("day")));
                item.setGroup(cursor.getString(cursor.getColumnIndex("category")));
                item.ignoreValue(cursor.getInt(3));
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

	public GraphData getContainerGraphBetween(int forID, String from, int min, int max) {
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

	public GraphData getContainerGraph(int forID, String from, String op, int val) {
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

	public ContentValues toCategoryValues(ElementStyle elementStyle) {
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
                    values, "day_id = " + dayId + " AND tracker_id = " + data.getTrackerId() + " AND timestamp = " + data.getCreatedAt(),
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
        task.setDurationClamped(
                appContext, cursor.getInt(cursor.getColumnIndex("default_duration")));
        task.setSound(cursor.getString(cursor.getColumnIndex("sound")));
        task.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        task.setDayListIds(cursor.getString(cursor.getColumnIndex("nt_note_ids")));
        task.setParallelIdsString(cursor.getString(cursor.getColumnIndex("nt_daily_note_ids")));
        task.setColor(cursor.getString(cursor.getColumnIndex("color")));
        task.setTaskType(cursor.getInt(cursor.getColumnIndex("task_type")));
        task.setChecklistId(cursor.getInt(cursor.getColumnIndex("task_cl_id_ref")));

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

                    IconSet themeResolver =
                            IconSet.forTheme(appContext, AppUtils.getThemeId(appContext));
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
        values.put("status", element.getStatus());
        values.put("remind", element.getEnabledFlag());
        values.put("rid", AppUtils.randomNotInList(32767, usedRids));
        values.put("task_cl", element.getNote());
        values.put("mlt_pt_id", element.getParallelId());
        values.put("mlt_note_ids", element.getInstanceList());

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
				// getRank() holds the day_id, as manualTrackerDataToValues shows. The first row opens
				// the first day.
				if (trList.size() == 0) {
					prevId = tr.getRank();
					nDays++;
				} else {
					if (prevId != tr.getRank()) {
						prevId = tr.getRank();
						nDays++;
						// a new day starts: insert today's pending record after today's entries
						if (trList.get(trList.size() - 1).getLabel()
								.equals(Ops.getTodayKey(appContext))
								&& Ops.getPendingCount(trackerId) > 0) {
							TimedRecord rec = new TimedRecord();
							rec.setLabel(Ops.getTodayKey(appContext));
							rec.setRank(Ops.getDayTaskCount(appContext));
							rec.setOrdinal(trackerId);
							rec.setCreatedAt(Ops.getPendingTimestamp(trackerId));
							rec.setTotal(Ops.getPendingCount(trackerId));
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
					&& (nDays == 0 || trList.get(trList.size() - 1).getLabel()
							.equals(Ops.getTodayKey(appContext)))
					&& Ops.getPendingCount(trackerId) > 0) {
				TimedRecord rec = new TimedRecord();
				rec.setLabel(Ops.getTodayKey(appContext));
				rec.setRank(Ops.getDayTaskCount(appContext));
				rec.setOrdinal(trackerId);
				rec.setCreatedAt(Ops.getPendingTimestamp(trackerId));
				rec.setTotal(Ops.getPendingCount(trackerId));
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
		values.put("name", o.getTitle());
		values.put("status", o.getStatus());
		values.put("detail", o.getRawState());
		values.put("group_id", Integer.valueOf(o.getSortIndex()));
		values.put("everyN", Integer.valueOf(o.getCompleted()));
		values.put("everyNdata", o.serialize(appContext));
		values.put("log_imp", Integer.valueOf(o.getThreshold()));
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
				// Binds as (shorter and estimate 20) or longer. With item_duration 30, a duration of 45 is
				// always applied, while a duration of 20 is applied only with estimate 20.
				if (parallels.get(i).getDuration() < item_duration
						&& parallels.get(i).getEstimate() == 20
						|| parallels.get(i).getDuration() > item_duration) {
					parallels.get(i).setDuration(appContext,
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

	public void deleteCategories(List<Integer> catIds) {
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
		o.setTaskId(cursor.getInt(cursor.getColumnIndex("id")));
		o.setLabel(cursor.getString(cursor.getColumnIndex("name")));
		// aggregated queries add the task count and total duration columns
		if (cursor.getColumnCount() == 5) {
			// Positions follow the select list in getTaskSets: index 3 is count(*) and index 4 is
			// sum(set_task_duration). Sets without tasks give 0 and 0.
			o.setCount(cursor.getInt(3));
			o.setThreshold(cursor.getInt(4));
		}
		return o;
	}

	public ContentValues manualTrackerDataToValues(TimedRecord log) {
		ContentValues values = new ContentValues();
		values.put("day_id", log.getRank());
		values.put("tracker_id", log.getOrdinal());
		values.put("timestamp", log.getCreatedAt());
		values.put("value", log.getTotal());
		values.put("note", log.getNote());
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
			String condition = "id = " + o.getRevision();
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

	public void clearList(int dayListId) {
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
		category.setWidth(cursor.getInt(cursor.getColumnIndex("id")));
		category.setTag(cursor.getString(cursor.getColumnIndex("name")));
		category.setColor(cursor.getString(cursor.getColumnIndex("color")));
		category.setBorderWidth(cursor.getInt(cursor.getColumnIndex("font_size")));
		category.setPadding(cursor.getInt(cursor.getColumnIndex("height")));
		category.setHeight(cursor.getInt(cursor.getColumnIndex("position")));
		category.setTitle(cursor.getString(cursor.getColumnIndex("icon")));
		category.setSpacing(cursor.getInt(cursor.getColumnIndex("shown")));
		category.setLineCount(cursor.getInt(cursor.getColumnIndex("status")));
		category.setScale(cursor.getInt(cursor.getColumnIndex("in_search")));
		return category;
	}

	public TaskObject trackerFromCursor(Cursor cursor, boolean getName) {
		TaskObject t = new TaskObject();
		t.setIndex(cursor.getInt(cursor.getColumnIndex("id")));
		t.setTitle(cursor.getString(cursor.getColumnIndex("name")));
		t.setStatus(cursor.getString(cursor.getColumnIndex("status")));
		t.setRawState(cursor.getString(cursor.getColumnIndex("detail")));
		t.setSortIndex(cursor.getInt(cursor.getColumnIndex("group_id")));
		t.setCompleted(cursor.getInt(cursor.getColumnIndex("everyN")));
		t.setLastSaved(cursor.getString(cursor
				.getColumnIndex("everyNdata")));
		t.setThreshold(cursor.getInt(cursor.getColumnIndex("log_imp")));
		// The cursor must then carry a groupName column; getColumnIndex gives -1 when it is
		// absent.
		if (getName) {
			t.setNotes(cursor.getString(cursor.getColumnIndex("groupName")));
		}
		return t;
	}

	public List<Integer> getTaskIds(int setId) {
		List<Integer> ids = new ArrayList<Integer>();
		List<Task> tasks = getSetTasks(setId);
		for (Task t : tasks) {
			ids.add(t.getId());
		}
		return ids;
	}

	public ContentValues manualTrackerGroupToValues(CodedValue o) {
		ContentValues values = new ContentValues();
		values.put("name", o.getValue());
		return values;
	}

	public void updateReminder(ReminderSettings o) {
		ContentValues reminderValues = toReminderValues(o);
		String condition = "r_id = " + o.getSortOrder();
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

	public CodedValue getGroup(int id) {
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
			String condition = "id = " + o.getItemId();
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

	public void resetSet(int setId) {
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
		checklist.setChecklistId(cursor.getInt(cursor.getColumnIndex("cl_id")));
		checklist.setTitle(cursor.getString(cursor.getColumnIndex("cl_name")));
		checklist.setPosition(cursor.getInt(cursor.getColumnIndex("cl_type")));
		checklist.parseItems(cursor.getString(cursor.getColumnIndex("cl_elems")));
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
		values.put("tag_id", o.getTagId());
		values.put("value_id", o.getValueId());
		values.put("goal_id", o.getGoalId());
		values.put("project_id", o.getProjectId());
		values.put("step_id", o.getStepId());
		values.put("task_id", o.getTaskId());
		values.put("task_type", o.getTaskType());
		return values;
	}

	// Columns of the table linking tasks to log entries
	public abstract static class LogTaskLinkColumns implements BaseColumns
	{
		/**
		 * A task can be linked to a given log entry only once; a duplicate pair raises a
		 * constraint error.
		 */
		public static String UNIQUE_CONSTRAINT = " UNIQUE (ltl_task_id_ref , ltl_log_id_ref)";
	}

	/**
	 * Replaces the logs linked to the task with the given log ids, in one transaction.
	 */
	public void setTaskLinkedLogs(int taskId, List<Integer> logIds) {
		if (!isDatabaseOpen())
			return;

		database.beginTransaction();
		try {
			database.delete("link_task_log", "ltl_task_id_ref = ? ", new String[] { String.valueOf(taskId) });
			for (int logId : logIds) {
				ContentValues values = new ContentValues();
				values.put("ltl_task_id_ref", taskId);
				values.put("ltl_log_id_ref", logId);
				database.insert("link_task_log", null, values);
			}
			database.setTransactionSuccessful();
			notifyDataChanged("setTaskLinkedLogs");
		} catch (Exception e) {
			AppUtils.logError("e", "setTaskLinkedLogs", e);
		} finally {
			database.endTransaction();
		}
	}

	public int countTaskLinkedLogs(int taskId) {
		return tableSize("link_task_log", "ltl_task_id_ref = ? ", new String[] { String.valueOf(taskId) });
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
				if (!oldTask.getStatus().equals(task.getStatus()))
					repositionProjectTasks(task.getProjectId());
			}

			if (task.getProjectId() < 0)
				task.setPosition(1);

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

	public void putConfig(String key, Object value)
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

	public String[] updateSetTask(Task task, int setId, int position, int filterDeadline, 
		int preselectDay, String sortBy, String manualDnd, String sortOrder)
	{
		String[] result = new String[2];
		result[1] = "-1";
		
		if (!isDatabaseOpen()) return result;
		
		database.beginTransaction();
		try
		{
			ContentValues cv = taskSetDefaultsToValues(setId, position, task.getActiveNumber(), filterDeadline,
							preselectDay, sortBy, manualDnd, sortOrder);
	    		// The existing link is located by set, task, repeat id and current position. If
	    		// nothing matches, result[0] is "FAIL" and the transaction rolls back.
	    		int rowsUpdated = database.update("map_set_task", cv, 
				"set_id = " + setId + " AND set_task_id = " + task.getId() +
				" AND set_task_rid = " + task.getActiveNumber() +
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

	public void deleteConfig(String key)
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
		
		cv.put("pt_id", plan.getSortOrder());
		cv.put("pt_task_id", plan.getTaskId());
		cv.put("pt_duration", plan.getDuration());
		cv.put("pt_duration_type", plan.getEstimate());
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
                    vs.setMaxRows(10);
                    vs.setShowUtnFlag(Conf.getBoolean(appContext, "execUnderName"));
                    vs.setShowAmdFlag(Conf.getBoolean(appContext, "execMarkDone"));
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
                    vs.setMaxRows(10);
                    vs.setShowUtnFlag(Conf.getBoolean(appContext, "notesTaskUnderName"));
                    vs.setShowAmdFlag(Conf.getBoolean(appContext, "notesTaskMarkDone"));
                    int addedNoteId = this.addNote(vs);
                    if (addedNoteId > 0)
                    {
                        noteIds.add(addedNoteId);
                    }
                }

                t.setDayListIds(AppUtils.joinIntLists(noteIds));

                NoteMgr nm = new NoteMgr(appContext, handler, null, null);
                nm.createNoteForTask(t);
                // The description is cleared only after the note for the task has been created
                // from it.
                t.setDescription("");
                t.setDescription(nm.buildDailyNotesText());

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
		tracker.setRepeatCount(cursor.getInt(cursor.getColumnIndex("id")));
		tracker.setTitle(cursor.getString(cursor.getColumnIndex("name")));
		tracker.setCycles(cursor.getInt(cursor.getColumnIndex("tag_id")));
		tracker.setStep(cursor.getInt(cursor.getColumnIndex("metric_id")));
		tracker.setSequence(cursor.getInt(cursor.getColumnIndex("type_id")));
		tracker.setLabel(cursor.getString(cursor.getColumnIndex("for_elem")));
		tracker.setPriority(cursor.getInt(cursor.getColumnIndex("for_id")));
		// A NULL mon_on leaves the tracker's own default in place.
		if (!cursor.isNull(cursor.getColumnIndex("mon_on"))) {
			tracker.setActiveLevel(cursor.getInt(cursor.getColumnIndex("mon_on")));
		}
		tracker.setPinnedValue(cursor.getInt(cursor.getColumnIndex("alarm_on")));
		tracker.setNote(cursor.getString(cursor.getColumnIndex("period")));
		tracker.setSettingsData(cursor.getString(cursor.getColumnIndex("detail")));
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
		values.put("value_id", step.getCount());
		values.put("goal_id", step.getGoalId());
		values.put("name", step.getName());
		values.put("status", step.getStatus());
		values.put("reason", step.getNote());
		values.put("prefix", step.getRepeat());
		values.put("suffix", step.getRank());
		values.put("deadline", step.getTimestamp());
		values.put("description", step.getPayload());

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
						+ " AS suggest_icon_1" : " , NULL AS suggest_icon_1")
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

		values.put("remind_by_default", task.getRemindDefault());
		values.put("fd_by_default", task.getFdByDefault());
		values.put("everyday", task.getEveryDay());
		putNullableString(values, "everyday_data", task.getSerialized(appContext));
		values.put("default_duration", task.getDefaultDuration());
		values.put("description", task.getDescription());

		putNullableString(values, "nt_note_ids", task.getDayListString());
		putNullableString(values, "nt_daily_note_ids", task.getParallelIdsString());
		values.put("sound", task.getSoundPath(true));
		values.put("color", task.getColor());
		values.put("category_id",task.getCategoryId());
		values.put("task_type",task.getTaskType());

		return values;

	}

	public int clearTable(String tablename) {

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

    /**
     * Exact, case-sensitive match on active values only. Returns the first row, or null when there
     * is none or reading fails, and the cursor is always closed.
     */
    public GoalProgress getValueByName(String name)
    {
        Cursor cursor = rawQuery(" SELECT * FROM value WHERE name = ?  AND status = ?  ; ", new String[] {name, "active"});
        GoalProgress value = null;
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    value = readValue(cursor);
                }
            }
            catch (Exception e)
            {
                AppUtils.logError("e", "getValueByName", e);
            }
            finally
            {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * name_lc is only put for a non-null name. An update with a null name then leaves the stored
     * name_lc as it was, since absent keys are not written.
     */
    public ContentValues namedEntryValues(Task entry)
    {
        ContentValues values = new ContentValues();
        values.put("name", entry.getName());
        if (entry.getName() != null)
            values.put("name_lc", entry.getName().toLowerCase());
        return values;
    }

    /**
     * Returns the number of rows deleted and notifies listeners even when that is zero.
     */
    public int deleteWhere (String tbl, String where, String [] whereArgs)
    {
        int reZ = database.delete (tbl, where, whereArgs);

        notifyDataChanged ("wipeTable " + tbl);

        return reZ;
    }

    // Renumbers the positions of the tasks in the given task set as 1, 2, 3, ...
    public void correctTaskPositions(int zSetId)
    {
        int i = 1;

        // Set ids below 1 and empty sets are left untouched.
        if (zSetId < 1)
            return;

        List<Task> taskSetItems = getSetTasks(zSetId);
        if ((taskSetItems == null) || (taskSetItems.size() == 0))
            return;

        // Every rewrite commits together. An exception leaves the transaction unmarked, so
        // endTransaction rolls back and the refresh and notify are skipped.
        database.beginTransaction();
        try
        {
            // i advances for every task, so positions follow the order getSetTasks returns. For
            // example, positions 1, 3, 4 become 1, 2, 3, and only the second and third are
            // rewritten.
            for (Task dos : taskSetItems)
            {
                if (dos.getPosition() != i)
                {
                    updateSetTask(
                            dos, zSetId, dos.getId(), i,
                            dos.getDuration(),
                            dos.getFdByDefault(), dos.getFsByDefault(), dos.getRemindDefault());
                }
                i++;
            }
            database.setTransactionSuccessful();
            refreshWidgets("correctTaskSetTasksPositions");
            notifyDataChanged ("correctTaskSetTasksPositions");
        }
        catch (Exception e)
        {
            AppUtils.logError("e", "FATAL", e);
        }
        finally
        {
            database.endTransaction ();
        }
    }

    /**
     * The caller binds every ? in order: six with showRecurring (LIKE, LIKE, MATCH, LIKE, MATCH,
     * LIKE) or three without (LIKE, MATCH, LIKE), then any held by the auxiliary query.
     */
    public String buildSearchQuery(String search, String today, boolean showRecurring,
            boolean filterActiveAndArchive, boolean filterTrash)
    {
        StringBuilder CO_Sb = new StringBuilder("");
        // task sets, type and comparator are filled in with String.format
        String CO_TaskSetsQuery = " SELECT %d AS  TYPE  , id AS _id , id AS suggest_intent_data , name AS suggest_text_1 , path AS suggest_text_2 , color AS suggest_icon_1 , category_order , used FROM "
                                  + "search_add_task_FTS3" + " WHERE " + "name_lc" + " %s ? " + " AND "
                                  + "id" + " < " + -10000;
        Integer CO_TypeTaskLists = 2;
        Integer CO_TypeTaskSets = 1;

        if (showRecurring)
        {
            CO_Sb.append(String.format(CO_TaskSetsQuery, CO_TypeTaskSets, " LIKE "));
            CO_Sb.append(" UNION ");
        }

        // regular tasks
        String CO_TaskListsQuery = " SELECT %d AS  TYPE  , id AS _id , id AS suggest_intent_data , name AS suggest_text_1 , path AS suggest_text_2 , color AS suggest_icon_1 , category_order , used FROM "
                                   + "search_add_task_FTS3" + " WHERE " + "name_lc" + " %s ? " + " AND "
                                   + "id" + " > 0 ";
        CO_Sb.append(String.format(CO_TaskListsQuery, CO_TypeTaskLists, " LIKE "));

        if (showRecurring)
        {
            // token matches that are not already substring matches
            CO_Sb.append(" UNION ");
            CO_Sb.append(String.format(" SELECT %d AS  TYPE  , _id , suggest_intent_data , suggest_text_1 , suggest_text_2 , suggest_icon_1 , category_order , used FROM ",
                    Integer.valueOf(3)));
            CO_Sb.append(" ( ");
            CO_Sb.append(String.format(CO_TaskSetsQuery, CO_TypeTaskSets, " MATCH "));
            // The EXCEPT is needed because rows from the LIKE and MATCH halves carry different
            // TYPE values, so UNION alone would not drop a task found both ways.
            CO_Sb.append(" EXCEPT ");
            CO_Sb.append(String.format(CO_TaskSetsQuery, CO_TypeTaskSets, " LIKE "));
            CO_Sb.append(" ) ");
        }

        // TYPE sets the group order of the union: 1 recurring substring hits, 2 regular substring
        // hits, 3 recurring token-only hits, 4 regular token-only hits, then the auxiliary rows.
        // LIMIT 15 applies to the whole union, so later groups only fill what the earlier ones
        // leave.
        return CO_Sb.append(" UNION ")
                .append(String.format(" SELECT %d AS  TYPE  , _id , suggest_intent_data , suggest_text_1 , suggest_text_2 , suggest_icon_1 , category_order , used FROM ",
                        Integer.valueOf(4)))
                .append(" ( ").append(String.format(CO_TaskListsQuery, CO_TypeTaskLists, " MATCH ")).append(" EXCEPT ")
                .append(String.format(CO_TaskListsQuery, CO_TypeTaskLists, " LIKE ")).append(" ) ")
                .append(" UNION " + buildAuxTasksQuery("", today, filterActiveAndArchive, filterTrash))
                .append(" ORDER BY  TYPE  ASC  , used DESC  , category_order , suggest_text_1 COLLATE LOCALIZED  , suggest_text_2 COLLATE LOCALIZED ")
                .append(" LIMIT 15").toString();
    }

    /**
     * Returns null when the note is missing, the cursor is null or reading fails.
     */
    public ViewSettings getNoteById(int noteId)
    {
        Cursor cursor = rawQuery(" SELECT * FROM notes WHERE n_id = " + noteId, null);
        if (cursor == null)
            return null;

        try
        {
            if (!cursor.moveToFirst())
                return null;
            return readNote(cursor);
        }
        catch (Exception e)
        {
            AppUtils.logError("e", "Error", e);
            return null;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * The cursor must contain every column read here, as SELECT * on value does. A missing column
     * makes the read fail inside the caller's try.
     */
    public GoalProgress readValue(Cursor cursor)
    {
        GoalProgress value = new GoalProgress();
        value.setGoalId(cursor.getInt(cursor.getColumnIndex("id")));
        value.setThreshold(cursor.getInt(cursor.getColumnIndex("importance")));
        value.setIndex(cursor.getInt(cursor.getColumnIndex("prefix")));
        value.setLabel(cursor.getString(cursor.getColumnIndex("name")));
        value.setColorName(cursor.getString(cursor.getColumnIndex("color")));
        value.setTag(cursor.getString(cursor.getColumnIndex("icon")));
        value.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        value.setNotes(cursor.getString(cursor.getColumnIndex("description")));
        return value;
    }

    public ContentValues monitorValues(GoalSettings monitor)
    {
        ContentValues values = new ContentValues();
        values.put("name", monitor.getTitle());
        values.put("tag_id", Integer.valueOf(monitor.getTagId()));
        values.put("metric_id", Integer.valueOf(monitor.getStep()));
        values.put("type_id", Integer.valueOf(monitor.getSequence()));
        values.put("for_elem", monitor.getLabel());
        values.put("for_id", Integer.valueOf(monitor.getPriority()));
        values.put("mon_on", Integer.valueOf(monitor.getActiveLevel()));
        values.put("alarm_on", Integer.valueOf(monitor.getPinnedValue()));
        values.put("period", monitor.getNote());
        values.put("detail", monitor.getSettingsData());
        return values;
    }

    public int countActiveTasks ()
    {
        return tableSize ("new_task", "status = ? ", new String [] {"active"});
    }

    /**
     * Prefix token search: "ab" is bound as "ab*". Ids below -10000 are included only with
     * showRecurring. A non-empty cursor is returned already on its first row and the caller must
     * close it.
     */
    public Cursor searchTasksSimple(String search, String today, boolean showRecurring,
                               boolean filterActiveAndArchive, boolean filterTrash)
    {
        Cursor CO_Return =
                rawQuery(" SELECT id AS _id , id AS suggest_intent_data , name AS suggest_text_1 , path AS suggest_text_2 , color AS suggest_icon_1 , category_order FROM search_add_task_FTS3 WHERE name_lc MATCH ?  AND  ( id > 0 "
                         + (showRecurring ? " OR id < -10000" : "")
                         + " )  ORDER BY used DESC  , category_order , name_lc COLLATE LOCALIZED  , path COLLATE LOCALIZED ",
                         new String[] { search + "*" });

        if (CO_Return != null)
            try
            {
                if (CO_Return.moveToFirst())
                {
                    return CO_Return;
                }
            }
            catch (Exception e)
            {
                AppUtils.logError("e", "getCursorTasks", e);
            }

        // no token match: fall back to the auxiliary entries
        return getAuxTasksCursor(search, today, filterActiveAndArchive, filterTrash);
    }

    /**
     * Same rule as readValue: every notes column read here must be in the cursor.
     */
    public ViewSettings readNote(Cursor cursor)
    {
        ViewSettings note = new ViewSettings();
        note.setFontSize(cursor.getInt(cursor.getColumnIndex("n_id")));
        note.setMaxRows(cursor.getInt(cursor.getColumnIndex("n_type")));
        note.setHeader(cursor.getString(cursor.getColumnIndex("n_day")));
        note.setText(cursor.getString(cursor.getColumnIndex("n_txt")));
        note.setShowUtn(cursor.getInt(cursor.getColumnIndex("n_show_utn")));
        note.setShowAmd(cursor.getInt(cursor.getColumnIndex("n_show_amd")));
        note.setTaskId(cursor.getInt(cursor.getColumnIndex("n_task_id")));
        note.setEnableHtml(cursor.getInt(cursor.getColumnIndex("n_enable_html")));
        note.setSimplifiedHtml(cursor.getInt(cursor.getColumnIndex("n_simplified_html")));
        return note;
    }

    /**
     * Rows with id up to limit are always excluded. where and orderBy are inserted as raw SQL. For
     * example, where "status = ?" gives " WHERE status = ? AND id > 10". Returns an empty list,
     * never null, on no rows or error.
     */
    public List<GoalProgress> getValues(String where, String[] whereArgs, String orderBy)
    {
        if (orderBy == null)
            orderBy = "";
        String CO_OrderBy = !orderBy.equals("") ? " ORDER BY " + orderBy + " " : orderBy;
        String CO_Where = (where != null && !where.equals("")) ? " WHERE " + where + " AND " : " WHERE ";
        List<GoalProgress> CO_Return = new ArrayList<>();

        // whereArgs must match the ? placeholders in where, since the id bound is a literal.
        Cursor cursor = rawQuery(" SELECT * FROM value" + CO_Where + "id > " + limit + CO_OrderBy + " ; ", whereArgs);
        try
        {
            while ((cursor != null) && cursor.moveToNext())
            {
                CO_Return.add(readValue(cursor));
            }
        }
        catch (Exception e)
        {
            AppUtils.logError("e", "getValues", e);
        }
        finally
        {
            if (cursor != null) cursor.close ();
        }

        return CO_Return;
    }

    /**
     * The placeholder is the project named "-_" under parentElementId. After creating it, the row
     * is looked up again so the returned object is the one read back from the table. It is null if
     * creation did not store it.
     */
    public TaskSnapshot getOrCreatePlaceholder(int parentPosition, int parentElementId)
    {
        TaskSnapshot dos = getProjectByName("-_", parentElementId);

        if (dos==null)
        {
            TaskSnapshot placeholder = new TaskSnapshot();
            placeholder.setName("-_");
            placeholder.setCount(parentPosition);
            placeholder.setSequence(parentElementId);
            getValuesArray (placeholder);
            return getProjectByName("-_", parentElementId);
        }

        return dos;
    }

    public com.valtalio.goalist.graphs.GraphData buildGraphData(int zEntityType, int zEntityId, String dayFrom, String dayTo,
            boolean withParallels, boolean ignoreCompletion)
    {
        com.valtalio.goalist.graphs.GraphData CO_GraphData = new com.valtalio.goalist.graphs.GraphData();
        String zEntityIdCol;
        // Entity types 100, 101 and 102 select the value, goal or project column of new_task.
        if (zEntityType == 100)
            zEntityIdCol = "value_id";
        else if (zEntityType == 101)
            zEntityIdCol = "goal_id";
        else if (zEntityType == 102)
            zEntityIdCol = "project_id";
        else
            zEntityIdCol = null;

        String CO_Query = " SELECT day_list.day , map_list_task.duration , new_task.color FROM day_list , map_list_task , new_task WHERE new_task."
                + zEntityIdCol + " = " + zEntityId
                + " AND day_list.id = map_list_task.day_list_id AND map_list_task.task_id = new_task.id AND map_list_task.task_type = 1";
        // Without ignoreCompletion only entries with status 'done' are counted.
        CO_Query = (!ignoreCompletion ? CO_Query + " AND  map_list_task.status =  'done' " : CO_Query)
                + dayFromClause(dayFrom) + dayToClause(dayTo);

        if (withParallels)
        {
            // UNION ALL keeps identical rows, such as two entries with the same day, duration and
            // color, which UNION would merge into one point. The day clauses are appended again
            // because the second SELECT needs its own filter.
            String CO_Parallels = CO_Query
                    + " UNION ALL  SELECT day_list.day , parallels.pt_duration , new_task.color FROM day_list , map_list_task , parallels , new_task WHERE new_task."
                    + zEntityIdCol + " = " + zEntityId
                    + " AND day_list.id = map_list_task.day_list_id AND map_list_task.mlt_pt_id = parallels.pt_id AND new_task.id = parallels.pt_task_id AND new_task.task_type = 1";
            CO_Query = (!ignoreCompletion ? CO_Parallels + " AND  map_list_task.status =  'done' " : CO_Parallels)
                    + dayFromClause(dayFrom) + dayToClause(dayTo);
        }

        Cursor cursor = rawQuery(CO_Query + " ORDER BY day_list.day", null);
        try
        {
            while ((cursor != null) && cursor.moveToNext())
            {
                String zDay = cursor.getString(0);
                int zDuration = cursor.getInt(1);
                String zEntityColor = cursor.getString(2);
                // Tasks without a color are drawn with the default task color mapped through the
                // current theme.
                if (zEntityColor == null)
                    zEntityColor = Task.defaultColor();

                CO_GraphData.addPointWithColor(zDay, zDuration,
                        (Integer) ((Map) ThemeHelper.getInstance(appContext, AppUtils.getThemeId(appContext))
                                .getColorMap(zEntityColor).get("deselected")).get("category_bg"));
            }
        }
        catch (Exception e)
        {
            printStackTraceIfDebug (e);
        }
        finally
        {
            if (cursor != null) cursor.close ();
        }

        return CO_GraphData;
    }

    /**
     * ids is inserted as a raw comma-separated list. A blank list gives an empty list, while a
     * query error gives null, so callers must handle both.
     */
    public List<ViewSettings> getNotesByIds(String ids, String day)
    {
        List<ViewSettings> CO_Return = new ArrayList<>();
        if (AppUtils.isBlank(ids))
        {
            AppUtils.logWithTag("e", "Empty ids=" + ids);
            return CO_Return;
        }

        String CO_Query = " SELECT * FROM notes WHERE n_id IN  ( " + ids + " ) ";
        String[] CO_Args;
        if (!AppUtils.isBlank(day))
        {
            // type 10 notes are shown on every day
            CO_Query = CO_Query + " AND  ( n_type = 10 OR n_day = ?  ) ";
            CO_Args = new String[] {day};
        }
        else
        {
            CO_Args = null;
        }

        String CO_SortOrder;
        if (Conf.getBoolean(appContext, PrefKey.SN_SORT_DESC.name()))
            CO_SortOrder = " DESC ";
        else
            CO_SortOrder = " ASC ";

        // n_type DESC orders by type first. The preference SN_SORT_DESC then flips both the day
        // and the id order.
        Cursor cursor = rawQuery(CO_Query + " ORDER BY n_type DESC  , n_day" + CO_SortOrder + " , n_id" + CO_SortOrder, CO_Args);
        try
        {
            while ((cursor != null) && cursor.moveToNext())
            {
                CO_Return.add(readNote(cursor));
            }
        }
        catch (Exception e)
        {
            AppUtils.logError("e", "Error", e);
            return null;
        }
        finally
        {
            if (cursor != null) cursor.close ();
        }

        return CO_Return;
    }

    /**
     * Returns null when the widget is missing, the cursor is null or reading fails.
     */
    public WidgetLayoutConfig getWidgetById(int widgetId)
    {
        Cursor cursor = rawQuery(" SELECT * FROM widget WHERE w_id = " + widgetId, null);
        if (cursor == null)
            return null;

        try
        {
            if (!cursor.moveToFirst())
                return null;
            return readWidget(cursor);
        }
        catch (Exception e)
        {
            AppUtils.logError("e", "Error", e);
            return null;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * The id is not included, so the same values serve for inserts and for updates keyed by id.
     */
    public ContentValues valueContentValues(GoalProgress value)
    {
        ContentValues values = new ContentValues();
        values.put("importance", Integer.valueOf(value.getThreshold()));
        values.put("prefix", Integer.valueOf(value.getIndex()));
        values.put("name", value.getLabel());
        values.put("color", value.getColor());
        values.put("icon", value.getTag());
        values.put("status", value.getStatus());
        values.put("description", value.getNotes());
        return values;
    }

    /**
     * The helper is closed first, then this class's own handle is closed and its reference
     * released.
     */
    @Override //  android.database.sqlite.SQLiteOpenHelper
    public synchronized void close()
    {
        Log.w("DB", "DBAccess: close()");
        super.close();
        if (( database != null) && database.isOpen())
            database.close ();
        if (database != null)
            database.releaseReference ();
    }

    /**
     * A null list from getActiveReminders counts as 0.
     */
    public int getAlarmCount ()
    {
        List<ReminderSettings> rsl = getActiveReminders ();

        return (rsl == null) ? 0 : rsl.size();
    }

    /**
     * The category id is read from getWidth(). Ids 1 and 2 are never deleted, and a category with
     * active tasks is left unchanged.
     */
    public void deleteCategory(ElementStyle dro)
    {
        int zCategoryId = dro.getWidth();
        if (zCategoryId <= 2)
        {
            AppUtils.logWithTag("e", "cannot delete system category id=" + zCategoryId);
            return;
        }

        if (hasActiveTasksInCategory(zCategoryId) )
        {
            AppUtils.logWithTag("e", "can't delete cat - active tasks id=" + zCategoryId);
            return;
        }

        if (hasTasksInCategory(zCategoryId) )
        {
            // categories still referenced by tasks are only marked, not removed
            dro.setLineCount(2);
            updateCategory(dro);
        }
        else
        {
            // Only reached when no task references the category.
            database.delete("category", "id = " + zCategoryId, null);
            refreshAfterChange ("deleteCategory", true);
            notifyDataChanged ("deleteCategory");
        }
    }

    public com.valtalio.goalist.graphs.GraphData getTagDurations(int zId, String dayFrom, String dayTo,
            boolean perWeek, boolean skipTagTasks, boolean ignoreCompletion)
    {
        com.valtalio.goalist.graphs.GraphData CO_GraphData = new com.valtalio.goalist.graphs.GraphData();
        String CO_Query;
        // With perWeek each row is one day's duration sum and entry count (grouped below);
        // otherwise each row is a single day/duration pair.
        CO_Query = "" + (perWeek ? " SELECT  SUM  ( map_list_task.duration )  ,  COUNT(*) " : " SELECT day_list.day , map_list_task.duration");

        CO_Query += " FROM day_list , map_list_task WHERE day_list.id = map_list_task.day_list_id";
        // Types 0 and 2 count only when tagged directly. Type 1 also inherits the tag from its
        // project, goal or value, where -1 marks a level the tag row does not fix. For example,
        // task_id -1 with project_id 7 tags every type-1 task in project 7.
        CO_Query = (!ignoreCompletion ? CO_Query + " AND  map_list_task.status =  'done' " : CO_Query)
                + " AND  (  ( map_list_task.task_type IN (0, 2)  AND  EXISTS  (  SELECT 1 FROM map_tag_element WHERE map_tag_element.tag_id = "
                + zId
                + " AND map_tag_element.task_type IN (0, 2)  AND map_tag_element.task_id = map_list_task.task_id )  )  OR  ( map_list_task.task_type = 1 AND  EXISTS  (  SELECT 1 FROM map_tag_element , new_task WHERE map_tag_element.tag_id = "
                + zId
                + " AND new_task.id = map_list_task.task_id AND  (  ( map_tag_element.task_type = 1 AND map_tag_element.task_id = map_list_task.task_id )  OR  ( map_tag_element.task_id = -1 AND map_tag_element.project_id = new_task.project_id )  OR  ( map_tag_element.task_id = -1 AND map_tag_element.project_id = -1 AND map_tag_element.goal_id = new_task.goal_id )  OR  ( map_tag_element.task_id = -1 AND map_tag_element.project_id = -1 AND map_tag_element.goal_id = -1 AND map_tag_element.value_id = new_task.value_id )  )  )  )  ) "
                + dayFromClause(dayFrom) + dayToClause(dayTo);
        if (perWeek)
            CO_Query += " GROUP BY day_list.day";
        if (!skipTagTasks)
            CO_Query += buildTagTasksQuery(zId, dayFrom, dayTo, perWeek, ignoreCompletion);

        // The day ordering is only added for per-day rows.
        Cursor cursor = rawQuery(!perWeek ? CO_Query + " ORDER BY day_list.day" : CO_Query, null);
        try
        {
            while ((cursor != null) && cursor.moveToNext())
            {
                if (perWeek)
                    CO_GraphData.addPoint(cursor.getInt(0), cursor.getInt(1));
                else
                    CO_GraphData.addPoint (cursor.getString(0), cursor.getInt(1));
            }
        }
        catch (Exception e)
        {
            if (com.valtalio.goalist.Main.debugDump) e.printStackTrace();
        }
        finally
        {
            if (cursor != null) cursor.close ();
        }

        return CO_GraphData;
    }

    /**
     * A blank day returns an empty list and an error returns null. excludedIds is a raw
     * comma-separated list, and an empty types array adds no type filter.
     */
    public List<ViewSettings> getNotesForDay(String day, String excludedIds, int... types)
    {
        List<ViewSettings> CO_Return = new ArrayList<>();
        if (AppUtils.isBlank(day))
        {
            AppUtils.logWithTag("e", "Empty day");
            return CO_Return;
        }

        String CO_Query = " SELECT * FROM notes";
        String[] CO_Args;
        if (!AppUtils.isBlank(day))
        {
            // type 10 notes are shown on every day
            CO_Query = new StringBuilder().append(" SELECT * FROM notes").append(" WHERE  ( n_type = 10 OR n_day = ?  ) ")
                    .toString();
            CO_Args = new String[] {day};
            if (!AppUtils.isBlank(excludedIds))
                CO_Query = CO_Query + " AND ";
        }
        else
        {
            if (!AppUtils.isBlank(excludedIds))
                CO_Query = new StringBuilder().append(" SELECT * FROM notes").append(" WHERE ").toString();
            CO_Args = null;
        }

        if (!AppUtils.isBlank(excludedIds))
            CO_Query = CO_Query + "n_id NOT  IN  ( " + excludedIds + " ) ";

        ArrayList<Integer> CO_Types = new ArrayList<>();
        if (types != null)
        {
            for (int type : types)
            {
                CO_Types.add(Integer.valueOf(type));
            }
            if (CO_Types.size() > 0)
                CO_Query = CO_Query + " AND n_type IN  ( " + AppUtils.joinIntLists(CO_Types) + " ) ";
        }

        Cursor cursor = rawQuery(CO_Query + " ORDER BY n_type DESC ", CO_Args);
        try
        {
            while ((cursor != null) && cursor.moveToNext())
            {
                CO_Return.add(readNote(cursor));
            }
        }
        catch (Exception e)
        {
            AppUtils.logError("e", "Error", e);
            return null;
        }
        finally
        {
            if (cursor != null) cursor.close ();
        }

        return CO_Return;
    }

    /**
     * Every widget column read here must be in the cursor.
     */
    public WidgetLayoutConfig readWidget(Cursor cursor)
    {
        WidgetLayoutConfig widget = new WidgetLayoutConfig();
        widget.setRows(cursor.getInt(cursor.getColumnIndex("w_id")));
        widget.setColumns(cursor.getInt(cursor.getColumnIndex("w_log_id")));
        widget.setOffset(cursor.getInt(cursor.getColumnIndex("w_tag_id")));
        widget.setOpacity(cursor.getInt(cursor.getColumnIndex("w_period")));
        widget.setScale(cursor.getInt(cursor.getColumnIndex("w_threshold")));
        widget.setLabel(cursor.getString(cursor.getColumnIndex("w_name")));
        widget.setFontSize(cursor.getInt(cursor.getColumnIndex("w_condition1")));
        widget.setPadding(cursor.getInt(cursor.getColumnIndex("w_condition2")));
        return widget;
    }

	public String infoText;
	private String detailText;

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
			String listName = task.getStatus();
			int listId = task.getListId();
			int step = AppUtils.getTaskMinDuration(appContext);
			int order = task.getListPosition() + 1;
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
				updateDayTaskDuration(listId, task, firstDuration, false);
				if (markDone)
					updateDayTaskStatus(listId, task, "done", false);
				addTaskToDayList(listId, newTask, order, newDuration, false, listName, true, false, -1, keepLinked);
				// When the new part uses all of the remaining time, no rest part is added and the
				// original task ends after its first part.
				if (restDuration > 0) {
					order++;
					addTaskToDayList(listId, task, order, restDuration, false, listName, true, false, -1, keepLinked);
				}
			}
			else {
				updateDayTaskDuration(listId, task, task.getDuration() - newDuration, false);
				addTaskToDayList(listId, newTask, mode == 0 ? order - 1 : order, newDuration, false, listName, true, false, -1, false);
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
	public String[] addCategory(ElementStyle category) {
		String[] res = new String[2];
		res[1] = "-1";
		if (!isDatabaseOpen()) return res;
		
		database.beginTransaction();
		try {
			ContentValues values = toCategoryValues(category);
			// The id and position are read inside the same transaction as the insert.
			values.put("id", getNextNumber("category", "id"));
			// The new id is handed back on the category itself, as addTask and addTaskSet do.
			category.setWidth(values.getAsInteger("id"));
			values.put("position", getNextNumber("category", "position"));
			// insert returns -1 on failure. Because the transaction is not marked successful in
			// that case, endTransaction rolls it back.
			if (database.insert("category", null, values) < 1)
				res[0] = resultMessage(R.string.category_exists, null, getCategoryByName(category.getTag()));
			else
			{
				res[1] = values.getAsString("id");
				// as the other adders do, the category gets its new id (read by the .gex import)
				category.setWidth(values.getAsInteger("id"));
				database.setTransactionSuccessful();
				res[0] = "OK";
				notifyDataChanged("addCategory");
			}
		}
		catch (SQLiteConstraintException e) {
			res[0] = resultMessage(R.string.category_exists, null, getCategoryByName(category.getTag()));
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
			if (listId == Ops.getTodayId(appContext))
				tasks = Ops.getDayList(appContext);
			else
				tasks = getDayTasksForList(listId, "getNth");
		}
		return findTaskAt(neededOrd, isVirtual, tasks);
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
			Ops.markStatsChecked(appContext, "deleteManualTracker");
		} catch (Exception e) {
			AppUtils.logError("e", "deleteManualTracker", e);
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns null when no list has this id.
	 */
	public String getDayById(int listId) {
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
			updateSetTask(first, setId, first.getId(), -100, first.getDuration(), first.getFdByDefault(), first.getFsByDefault(), first.getRemindDefault());
			// The in-memory task gets the parked position too, so the object matches its row until
			// the final update.
			first.setPosition(-100);
			updateSetTask(second, setId, second.getId(), secondPosition, second.getDuration(), second.getFdByDefault(), second.getFsByDefault(), second.getRemindDefault());
			updateSetTask(first, setId, first.getId(), firstPosition, first.getDuration(), first.getFdByDefault(), first.getFsByDefault(), first.getRemindDefault());
			database.setTransactionSuccessful();
		} catch (Exception e) {
			AppUtils.logError("e", "swapSetTasks", e);
		} finally {
			database.endTransaction();
		}
	}

	public String[] addGoal(ChecklistEntry goal) {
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
				res[0] = resultMessage(R.string.goal_exists, null, getGoalByName(goal.getName(), goal.getValueId()));
			else
			{
				res[1] = values.getAsString("id");
				database.setTransactionSuccessful();
				res[0] = "OK";
				refreshAfterChange("addGoal", false);
				notifyDataChanged("addGoal");
				Ops.markGoalChanged(appContext, "addGoal");
			}
		}
		catch (SQLiteConstraintException e) {
			res[0] = resultMessage(R.string.goal_exists, e, getGoalByName(goal.getName(), goal.getValueId()));
		}
		catch (Exception e) {
			res[0] = errorMessage(e);
		} finally {
			database.endTransaction();
		}

		return res;
	}

	public void deleteManualTrackerDataRecord(TimedRecord record) {
		if (!isDatabaseOpen()) 
			return;
		
		database.beginTransaction();
		try {
			// A record is matched by day, tracker and timestamp, and every matching row is
			// removed.
			int rows = database.delete("manual_tracker_data",
					"day_id = " + record.getRank()
					+ " AND tracker_id = " + record.getTrackerId()
					+ " AND timestamp = " + record.getCreatedAt(), null);
			database.setTransactionSuccessful();
			if (rows > 0) {
				notifyDataChanged("deleteLogDataRecord");
				Ops.markLogChecked(appContext, "deleteLogDataRecord");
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
	public List<Integer> getIntColumnValues(String table, String column, boolean distinct, String whereClause) {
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
	public GraphData getTrackerDaysSince(int trackerId, String fromDay) {
		return getDayValueDataPoints(" SELECT day , value FROM manual_tracking_days , manual_tracker_data WHERE day >= ?  AND tracker_id = "
				+ trackerId + " AND id = day_id AND value != 0 GROUP BY day_id ORDER BY day ; ", new String[] { fromDay });
	}

	public void swapTaskPositions(Task first, Task second, int secondPosition, int firstPosition) {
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

	public String[] addManualTracker(TaskObject tracker) {
		String[] res = new String[2];
		res[1] = "-1";
		if (!isDatabaseOpen()) return res;
		
		database.beginTransaction();
		try {
			ContentValues values = trackerToValues(tracker);
			int id = getNextNumber("manual_tracker", "id");
			tracker.setIndex(id);
			values.put("id", id);
			if (database.insert("manual_tracker", null, values) < 1)
				res[0] = resultMessage(R.string.mt_exists, null, getManualTrackerByName(tracker.getTitle()));
			else
			{
				res[1] = values.getAsString("id");
				database.setTransactionSuccessful();
				res[0] = "OK";
				notifyDataChanged("addManualTracker");
				Ops.markStatsChecked(appContext, "addManualTracker");
				AppUtils.trackEvent(appContext, "Usage", "Log usage", "Log added");
			}
		}
		catch (SQLiteConstraintException e) {
			res[0] = resultMessage(R.string.mt_exists, null, getManualTrackerByName(tracker.getTitle()));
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
				Ops.markStatsChecked(appContext, "deleteManualTrackerGroup");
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

	public void printStackTraceIfDebug(Exception e) {
		if (Main.debugDump)
			e.printStackTrace();
	}

	/**
	 * Direction 0 raises the first task's order and lowers the second's, and direction 1 does the
	 * reverse. Any other direction changes nothing but still commits and notifies. The result is
	 * false only when the database is closed, even if the swap throws.
	 */
	public boolean swapTasks(ChecklistTask first, int direction, ChecklistTask second) {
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

	public String[] addManualTrackerData(TimedRecord record) {
		String[] res = new String[2];
		res[1] = "-1";
		if (!isDatabaseOpen()) return res;
		
		database.beginTransaction();
		try {
			ContentValues values = manualTrackerDataToValues(record);
			if (database.insert("manual_tracker_data", null, values) < 1)
				res[0] = errorMessage(null);
			else
			{
				database.setTransactionSuccessful();
				res[0] = "OK";
				// On success the second element is "1", not the new row id.
				res[1] = "1";
				NotificationHelper.cancelNotif(appContext, Ops.recordNotifId(record.getTrackerId()));
				Ops.RecordQueue everyNLogData = Ops.recordQueue;
				if (everyNLogData == null)
					AppUtils.log("e", "Got null for EveryNLogData");
				else {
					int index = everyNLogData.indexOfRecord(record.getTrackerId());
					// The time of this record is saved as the tracker's last entry time.
					everyNLogData.setNextRecordTime(appContext, index, System.currentTimeMillis());
				}
				notifyDataChanged("addManualTrackerData");
				Ops.markLogChecked(appContext, "addManualTrackerData");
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
		String[] idDetails = iid.getTarget();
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

	public int getTotalMinutes(int listId) {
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

    /**
     * Import a new database from a file. First we keep a copy of the old one in case of file problems.
     *
     * @param databaseFile backup database file or zip archive holding it
     * @return empty string if all is fine, instructions for backup archive if file not found, error message otherwise
     * @throws IOException error loading dataseFile
     */
    public String importDatabaseFromFile(File databaseFile) throws IOException {
        // stop operations service if already (or still) running
        appContext.stopService(new Intent(appContext, Ops.class));
        String filePath = databaseFile.getParent();
        String fileName = FileUtils.getLastPathComponent(databaseFile.getName());
        boolean isArchive;
        boolean archiveExists = false;
        File archiveFolder = null;
        // For a .zip, unzipFile returns the name of the extracted entry or null. Null ends the
        // import with the not-in-archive message.
        if (databaseFile.getName().endsWith(".zip")) {
            isArchive = true;
            // get the name of the unzipped database file
            fileName = FileUtils.unzipFile(filePath, fileName, filePath);
            archiveExists = true;
        } else {
            isArchive = false;
        }
        if (fileName == null) {
            return appContext.getString(R.string.backup_not_in_archive);
        }

        // load the file from the archive as newDb file
        if (isArchive) {
            // strip the .zip extension
            if (fileName.endsWith(".zip")) {
                // Drops the four characters of ".zip", so "goalist.zip" becomes "goalist", the
                // folder the archive unpacks into.
                fileName = fileName.substring(0, fileName.length() - 4);
            }
            // the archive is unpacked into a folder of the same name
            archiveFolder = new File(filePath, fileName);
            boolean result = archiveFolder.exists();
            if (!archiveFolder.exists()) {
                return appContext.getString(R.string.backup_not_in_archive);
            }
            // if the folder holds no file of that name let's try other options
            if (!new File(archiveFolder, fileName).exists()) {
                // Fallback when the folder has no file named like the folder. A lone file is taken
                // whatever its name; otherwise the first file whose name starts with "goalist" is
                // used. If none matches, the name is unchanged and the existence check below
                // rejects it.
                boolean searchFile = true;
                File[] fileList = archiveFolder.listFiles();
                if (fileList == null || fileList.length == 0) {
                    return appContext.getString(R.string.backup_not_in_archive);
                } else if (fileList.length == 1) {
                    fileName = fileList[0].getName();
                    searchFile = false;
                }
                if (searchFile) {
                    for (int i = 0; i < fileList.length; i++) {
                        if (fileList[i].getName().startsWith("goalist")) {
                            fileName = fileList[i].getName();
                            break;
                        }
                    }
                }
            }

            databaseFile = new File(archiveFolder, fileName);
            if (!databaseFile.exists()) {
                return appContext.getString(R.string.backup_not_in_archive);
            }
            // inside an archive file, first look for an audio archive and unzip it
            File audioArchive = new File(archiveFolder, "audio.zip");
            // Audio recordings are unpacked into the backup file path before the database itself
            // is loaded.
            if (audioArchive.exists() && audioArchive.isFile()) {
                FileUtils.unzipFile(archiveFolder.getAbsolutePath(),
                        audioArchive.getName(),
                        AppUtils.getBackupFilePath(appContext));
            }

        }
        // read the version of the database to import
        int databaseOldVersion = database.getVersion();
        // The helper's connection is closed before the import file is opened on its own
        // connection.
        close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        if (db != null && db.isOpen()) {
            databaseOldVersion = db.getVersion();
        }
        // The version read from the import file is used as the starting version for
        // upgradeStepByStep, so a file at version 150 is upgraded from 150. The current database's
        // version is kept only when the file does not open.
        int databaseNewVersion = databaseOldVersion;

        Log.e("DB", "NEW VERSION===" + databaseNewVersion);
        final String msgUpgradeRequired =
                "It cannot work in this direction: new DB into an old APP. That's because the old APP wouldn't know what to do " +
                        "with a new DB." +
                        "\n\n" +
                        "Any older DBs may be loaded into the APP without any problem though." +
                        "\n\n" +
                        "The best solution is to upgrade the APP to the newest version available - then you'll be able to load any backup file / any DB.";
        // a database newer than this app supports cannot be imported
        if (databaseNewVersion<=166) {
            // Only files at version 166 or lower go on. A higher version returns the message below
            // before the current database file is copied or overwritten.
            db.close();
        }else{
            Log.e("DB", msgUpgradeRequired);
            return msgUpgradeRequired;
        }

        // now open the database we need to import into
        openDb("importDatabase1");
        File oldDatabaseFile = getDatabaseFile();
        // copy the old file as a backup in case newDb is corrupt
        // (a plain .db has no unpacked folder, so its copy goes to the cache)
        if (archiveFolder == null) archiveFolder = appContext.getCacheDir();
        File tempFile = new File(archiveFolder, "oldDbCopyBeforeImport");
        FileInputStream is = new FileInputStream(oldDatabaseFile);
        FileOutputStream os = new FileOutputStream(tempFile);
        copyFile(is, os);

        // now check if the import file has no problems
        if (databaseFile.exists()) {
            try {
                // copy the new database
                Log.e("DB", "importDatabase2 importing DB");

                // The connection is closed before the file under it is overwritten, and it is
                // reopened after the copy. Any exception from the copy, the reopen or the upgrade
                // steps sends control to the restore below.
                close();
                is = new FileInputStream(databaseFile);
                os = new FileOutputStream(oldDatabaseFile);
                copyFile(is, os);
                openDb("importDatabase2");
                // upgrade the imported database
                upgradeStepByStep(appContext, databaseNewVersion);
                runUpgradeSteps();
                // remove the unpacked archive files
                if (isArchive) {
                    if (!archiveExists) {
                        databaseFile.delete();
                    }
                    if (archiveExists) {
                        // delete all files inside
                        FileUtils.deleteRecursively(archiveFolder);
                    }
                }
            } catch (Exception e) {
                // if errors occur recover the old file
                close();
                is = new FileInputStream(tempFile);
                // tempFile holds the database as it was before the import. It is copied back over
                // the database file and reopened, then upgraded with runUpgradeSteps.
                os = new FileOutputStream(oldDatabaseFile);
                copyFile(is, os);
                openDb("importDatabase3");
                // make sure everything is kept up-to-date
                runUpgradeSteps();
                // delete temp files
                tempFile.delete();
                // remove the unpacked archive files
                if (isArchive) {
                    if (!archiveExists) {
                        databaseFile.delete();
                    }
                    if (archiveExists) {
                        // delete all files inside
                        FileUtils.deleteRecursively(archiveFolder);
                    }
                }
                // The returned text ends with the exception's message. The caller gets a non-empty
                // string on failure and "" on success.
                String errorMsg = "Sorry, an error occurred. I will now try to recover your original database. If I don't succeed and you're not able to start the app any more, please go to System Settings > Apps > Goalist > Clear data. After that try to import another  backup file.\n\nIt would be great if you could report it. Thank you in advance!\n\n" + e.getLocalizedMessage();
                Log.e("DB", errorMsg);
                // restart the operations
                Ops.startOpsService(appContext);
                return errorMsg;
            }
        } else {
            Log.e("DB", "importDatabase new DB doesn't exist");
        }
        // restart the operations
        Ops.startOpsService(appContext);
        // "" is also returned when databaseFile is missing at this point; that case is only
        // logged.
        return "";
    }

    /**
     * For when you want to count the number of rows in a table before running queries.
     *
     * @param table table name
     * @return integer count of table's rows
     */
    public int countRows(String table) {
        return tableSize(table, null, null);

    }

    /**
     * Add the manual tracker group with the next free id.
     *
     * @param group group to add, receives the new id
     * @return string results messages
     */
    public String[] addManualTrackerGroup(CodedValue group) {
        // begin with default message
        String[] results = new String[2];
        // results[1] holds the new id as text, or "-1" when nothing was added. results[0] stays
        // null if the database is closed.
        results[1] = "-1";
        if (!isDatabaseOpen()) {
            return results;
        }

        // The id lookup and the insert share this transaction. It is committed only when insert
        // returns a row id of 1 or more; otherwise endTransaction rolls it back.
        database.beginTransaction();
        try {
            // get the content values from object
            ContentValues insertValues = manualTrackerGroupToValues(group);
            // insert values and the next id in the sequence in the table
            int nextId = getNextNumber("manual_tracker_group", "id");
            // store this id in the group object
            group.setCode(nextId);
            // add the code as id value
            insertValues.put("id", nextId);
            // insert directly
            if (database.insert("manual_tracker_group", null, insertValues) < 1) {
                // On a failed insert the group keeps the id set above, results[1] stays "-1", and
                // results[0] carries the duplicate-name message.
                results[0] = resultMessage(R.string.mtg_exists, null, getManualTrackerGroupByName(group.getValue()));
            } else {
                // add the id after the results are finished
                results[1] = insertValues.getAsString("id");
                database.setTransactionSuccessful();
                results[0] = "OK";
                // notify observers
                notifyDataChanged("addManualTrackerGroup");
                // inform the operations service
                Ops.markStatsChecked(appContext, "addManualTrackerGroup");
                // analytics
                AppUtils.sendAnalyticsEvent(appContext, "Usage", "Log usage", "Log group added");
            }
        } catch (SQLiteConstraintException cons) {
            results[0] = resultMessage(R.string.mtg_exists, null, getManualTrackerGroupByName(group.getValue()));
        } catch (Exception e) {
            results[0] = errorMessage(e);
        } finally {
            database.endTransaction();
        }

        return results;
    }

    /**
     * Delete all map_tag_element rows of the given tag.
     *
     * @param tag_id tag id
     */
    public void deleteMapTagElementByTagId(int tag_id) {
        if (!isDatabaseOpen()) {
            return;
        }
        int noDeletions;
        database.beginTransaction();
        try {
            String where = "tag_id = " + tag_id;
            // delete the rows of that tag
            noDeletions = database.delete("map_tag_element", where, null);
            database.setTransactionSuccessful();

            // send the signal if needed
            if (noDeletions > 0) {
                // notify observers
                notifyDataChanged("deleteMapTagElementByTagId");
            }
        } catch (Exception e) {
            // logging the error message
            AppUtils.logError("e", "deleteMapTagElementByTagId", e);
        } finally {
            database.endTransaction();
        }
    }

    public List<Integer> getDayListRids(int day_list_id) {
        List<Integer> result = new ArrayList<>();
        ArrayList<ChecklistTask> standardTasks = getDayTasksForList(day_list_id, "getDayListRids");
        for (ChecklistTask checklistTask : standardTasks) {
            // There is one entry per task in list position order, inactive tasks included; the
            // value comes from the rid column.
            Integer rid = checklistTask.getActiveNumber();
            result.add(rid);
        }
        return result;
    }

    /**
     * Set up a ParallelTask with the metadata from the cursor
     *
     * @param cursor cursor positioned on a parallels row joined with new_task
     * @return TaskSchedule object
     */
    public TaskSchedule readParallelTask(Cursor cursor) {
        // Columns are looked up by name, so the cursor must carry every name read here. name and
        // color come from the joined new_task row.
        TaskSchedule pt = new TaskSchedule();
        pt.setSortOrder(cursor.getInt(cursor.getColumnIndex("pt_id")));
        pt.setId(cursor.getInt(cursor.getColumnIndex("pt_task_id")));
        pt.setTaskType(cursor.getInt(cursor.getColumnIndex("task_type")));
        pt.setCategoryId(cursor.getInt(cursor.getColumnIndex("category_id")));
        pt.setValueId(cursor.getInt(cursor.getColumnIndex("value_id")));
        pt.setGoalId(cursor.getInt(cursor.getColumnIndex("goal_id")));
        pt.setProjectId(cursor.getInt(cursor.getColumnIndex("project_id")));
        pt.setName(cursor.getString(cursor.getColumnIndex("name")));
        pt.setColor(cursor.getString(cursor.getColumnIndex("color")));
        pt.setDuration(appContext, cursor.getInt(cursor.getColumnIndex("pt_duration")));
        // pt_duration_type is stored through setEstimate.
        pt.setEstimate(cursor.getInt(cursor.getColumnIndex("pt_duration_type")));

        return pt;
    }

    public boolean importDatabaseFromStream (InputStream donorStream) throws IOException{
        // A null stream returns false without touching the current database.
        if (donorStream != null) {
            File oldDatabaseFile = getDatabaseFile();
            // copy the source into database
            Log.i("DB", "importDatabase importing DB");
            close();
            FileOutputStream recipientStream = new FileOutputStream(oldDatabaseFile);
            FileUtils.copy(donorStream, recipientStream);
            // open with upgrade
            openDb("importDatabase File");
            // The version is read from the file just copied in, so upgrades start from the
            // imported database's own version.
            upgradeStepByStep(appContext, database.getVersion());
            runUpgradeSteps();
            return true;
        }else{
            Log.e("DB", "importDatabase new DB doesn't exist");
            return false;
        }
    }

    /**
     * For when you want to count the number of rows in a table before running queries.
     *
     * @param table table name
     * @param selection where clause if needed
     * @param selectionArgs where clause key values if needed
     * @return integer count of table's rows
     */
    public int tableSize(String table, String selection, String[] selectionArgs) {

        // table and selection are pasted into the SQL, and selectionArgs bind only '?' in
        // selection. For example, tableSize("notes", "n_id > ?", new String[]{"10"}) counts notes
        // with n_id above 10. It returns 0 for no cursor, no row or an error.
        String countQuery = " SELECT  COUNT(*) "
                + " FROM " + table
                + ((selection != null) ? " WHERE " + selection : "") + " ; ";
        Cursor cursor = rawQuery(countQuery, selectionArgs);
        int count = 0;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            AppUtils.logError("e", "tableSize", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return count;
    }

    /**
     * Add a new tag_element if it doesn't exist
     *
     * @param value tag element to add
     * @param inTransaction whether to show the tag id to the user
     * @return string results messages
     */
    public String[] addMapTagElement(final MapTagElement value, boolean inTransaction) {
        // begin with default message
        String[] results = new String[2];
        results[1] = "-1";
        if (!isDatabaseOpen()) {
            return results;
        }

        database.beginTransaction();
        try {
            // get the content values from object
            ContentValues insertValues = tagElementToValues(value);
            // insert directly
            if (database.insert("map_tag_element", null, insertValues) > 0) {
                // results[1] is "1" on success, not the row id. A constraint failure leaves
                // results[0] null and results[1] "-1".
                results[1] = "1";
                results[0] = "OK";
                database.setTransactionSuccessful();
                // notify observers
                notifyDataChanged("addMapTagElement");
                // show confirmation to the user if desired
                if (inTransaction) {
                    // inTransaction only decides whether the tag id is shown as a message; the
                    // transaction handling is the same either way.
                    AppUtils.showMessage(appContext, ""+value.getTagId());
                }
            }
        } catch (SQLiteConstraintException cons) {
            // constraint violations are ignored
        } catch (Exception e) {
            results[0] = errorMessage(e);
        } finally {
            database.endTransaction();
        }

        return results;
    }

    /**
     * Delete a single note from the current database.
     *
     * @param n_id note id
     */
    public void deleteNote(int n_id) {
        if (!isDatabaseOpen()) {
            return;
        }
        database.beginTransaction();
        try {
            String sqlDel = " DELETE FROM notes WHERE n_id = " + n_id;
            database.execSQL(sqlDel);
            database.setTransactionSuccessful();
            // notify observers
            notifyDataChanged("deleteNote");
        } catch (Exception e) {
            AppUtils.logError("e", "Error", e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Just convert query columns into a ChecklistTask object.
     *
     * @param cursor     cursor positioned on a day task row
     * @param columnNums passed column numbers
     * @return ChecklistTask object
     */
    public ChecklistTask readDayTask(Cursor cursor, Map<String, Integer> columnNums) {
        ChecklistTask value = new ChecklistTask();

        // Every key read below must be in columnNums, because a missing key gives null and fails
        // when unboxed. The day_list_id column is stored as priority and rid as the active number.
        value.setId(cursor.getInt(columnNums.get("task_id")));
        value.setListPosition(cursor.getInt(columnNums.get("position")));
        value.setName(cursor.getString(columnNums.get("name")));
        value.setCount(cursor.getInt(columnNums.get("fixed_duration")));
        value.setPendingFlag(cursor.getString(columnNums.get("is_fixed_start")));
        value.setReminderTime(cursor.getLong(columnNums.get("fixed_start_rel")));
        value.setStatus(cursor.getString(columnNums.get("status")));
        value.setPriority(cursor.getInt(columnNums.get("day_list_id")));
        value.setEnabledFlag(cursor.getString(columnNums.get("remind")));
        value.setActiveNumber(cursor.getInt(columnNums.get("rid")));
        // parallel task id
        value.setPtId(cursor.getInt(columnNums.get("mlt_pt_id")));
        value.setNote(cursor.getString(columnNums.get("task_cl")));
        value.setTaskType(cursor.getInt(columnNums.get("task_type")));
        value.setDescription(cursor.getString(columnNums.get("description")));
        value.setDayListIds(cursor.getString(columnNums.get("nt_note_ids")));
        value.setParallelIdsString(cursor.getString(columnNums.get("nt_daily_note_ids")));
        value.setInstanceList(cursor.getString(columnNums.get("mlt_note_ids")));
        value.setColor(cursor.getString(columnNums.get("color")));
        value.setRemindByDefault(cursor.getString(columnNums.get("remind_by_default")));
        value.setCategoryId(cursor.getInt(columnNums.get("category_id")));
        value.setValueId(cursor.getInt(columnNums.get("value_id")));
        value.setGoalId(cursor.getInt(columnNums.get("goal_id")));
        value.setProjectId(cursor.getInt(columnNums.get("project_id")));
        value.setChecklistId(cursor.getInt(columnNums.get("task_cl_id_ref")));
        // default_duration and duration both go through setters that take appContext.
        value.setDurationClamped(appContext, cursor.getInt(columnNums.get("default_duration")));

        // new_task params needed in reading plan data:
        value.setEveryday(cursor.getString(columnNums.get("everyday")));
        value.setEverydayData(cursor.getString(columnNums.get("everyday_data")));
        value.setFdByDefault(cursor.getString(columnNums.get("fd_by_default")));
        value.setNewTaskPosition(cursor.getInt(columnNums.get("newtaskposition")));
        value.setSound(cursor.getString(columnNums.get("sound")));
        value.setNewTaskStatus(cursor.getString(columnNums.get("newtaskstatus")));
        value.setDuration(appContext, cursor.getInt(columnNums.get("duration")));

        return value;
    }

    /**
     * find the parallel tasks of the given pt_id
     *
     * @param pt_id parallel id
     * @return TaskSchedule list
     */
    public List<TaskSchedule> getParallelsByPtId(int pt_id) {
        return queryParallels(pt_id, null, null, null);
    }

    /**
     * is there a parallel for the given task with the given pt_id?
     *
     * @param task_id  passed activity id
     * @param pt_id parallel id
     * @return boolean success or not
     */
    public boolean hasParallel(int task_id, int pt_id) {
        String selectQuery = " SELECT 1"
                + " FROM parallels"
                + " WHERE pt_task_id = " + task_id
                + " AND pt_id = " + pt_id;
        // True if at least one matching row exists; a query error is logged and gives false.
        Cursor cursor = rawQuery(selectQuery, null);
        boolean result = false;
        try {
            if (cursor != null) {
                // Move to first row
                if (cursor.moveToFirst()) result = true;
            }
        } catch (Exception e) {
            AppUtils.logThrowable(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Add a note with the next free n_id.
     *
     * @param value note to add, receives the new id
     * @return the new note id, -1 on failure
     */
    public int addNote(ViewSettings value) {
        if (!isDatabaseOpen()) {
            return -1;
        }
        database.beginTransaction();
        try {
            // getNextNumber runs inside the transaction, so the id and the insert commit together.
            // The id is stored on the note through setFontSize and read back with getFontSize
            // after the insert.
            int nextId = getNextNumber("notes", "n_id");
            value.setFontSize(nextId);
            // get the content values
            ContentValues insertValues = noteToContentValues(value);
            if (database.insert("notes", null, insertValues) < 1) {
                // Returning here skips setTransactionSuccessful, so finally rolls the transaction
                // back. -1 also means the database was closed or an exception occurred.
                return -1;
            }
            nextId = value.getFontSize();
            database.setTransactionSuccessful();
            // notify observers
            notifyDataChanged("addNote");
            return nextId;
        } catch (Exception e) {
            AppUtils.logError("e", "Error", e);
            return -1;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Delete a parallel task from the current database.
     *
     * @param pt_id  parallel id
     * @param useTxn run inside its own transaction
     * @param notify refresh widgets and notify observers
     */
    public void deleteParallels(int pt_id, boolean useTxn, final boolean notify) {
        if (!isDatabaseOpen()) {
            return;
        }

        // With useTxn false, the delete runs in whatever transaction the caller holds and is
        // committed or rolled back with it. notify works the same way either way.
        if (useTxn) {
            database.beginTransaction();
        }
        try {
            String sqlDel = " DELETE FROM parallels"
                    + " WHERE pt_id = " + pt_id;
            database.execSQL(sqlDel);
            if (useTxn) {
                database.setTransactionSuccessful();
            }
            // refresh any widgets
            if (notify) {
                refreshWidgets("deleteParallels");
                // notify observers
                notifyDataChanged("deleteParallels");
            }
        } catch (Exception e) {
            AppUtils.logError("e", "Error", e);
        } finally {
            if (useTxn) {
                database.endTransaction();
            }
        }
    }

    /**
     * Read a single task from the day list at the given position.
     *
     * @param dayListId List id number
     * @param listPosition Position of an item required
     * @return ChecklistTask or null.
     */
    public ChecklistTask getDayTaskByPosition(Integer dayListId, Integer listPosition) {
        // Rows must match on both task id and task_type. Only the first row is read, and null is
        // returned when none matches or on error.
        String selectQuery = " SELECT " + dbFilePath
                + " FROM map_list_task , new_task"
                + " WHERE map_list_task.position = " + listPosition
                + " AND map_list_task.day_list_id = " + dayListId
                + " AND map_list_task.task_id = new_task.id"
                + " AND map_list_task.task_type = new_task.task_type ; ";

        Cursor cursor = rawQuery(selectQuery, null);
        Map<String, Integer> columnNums;
        ChecklistTask result = null;
        try {
            if (cursor != null) {
                // Move to first row
                if (cursor.moveToFirst()) {
                    columnNums = getTaskColumnIndexes(cursor);
                    result = readDayTask(cursor, columnNums);
                }
            }
        } catch (Exception e) {
            AppUtils.logError("e", "getDayTaskByPosition", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Read the parallel tasks of the given pt_id
     *
     * @param pt_id parallel id
     * @param where where clause
     * @param selectionArgs where clause columns
     * @param orderBy order by clause
     * @return TaskSchedule list
     */
    public List<TaskSchedule> queryParallels(int pt_id, String where, String[] selectionArgs, String orderBy) {
        //build the SQL needed
        if (orderBy == null) {
            orderBy = "";
        }
        // For example, where "pt_duration > ?" and orderBy "name" with pt_id 5 give "WHERE
        // pt_duration > ? AND pt_task_id = id AND pt_id = 5 ORDER BY name". selectionArgs bind
        // only the placeholders in where.
        String orderBySQL = !orderBy.equals("") ? " ORDER BY " + orderBy + " " : orderBy;
        String where_to_add = "";
        if ((where != null) && (!where.equals(""))) {
            where_to_add += " WHERE " + where + " AND ";
        } else {
            where_to_add += " WHERE ";
        }

        String selectQuery = " SELECT *"
                + " FROM parallels , new_task"
                + where_to_add
                + "pt_task_id = id AND pt_id = " + pt_id
                + orderBySQL;

        List<TaskSchedule> results = new ArrayList<>();
        Cursor cursor = rawQuery(selectQuery, selectionArgs);
        try {
            while (cursor != null && cursor.moveToNext()) {
                TaskSchedule pt = readParallelTask(cursor);
                results.add(pt);
            }
        } catch (Exception e) {
            AppUtils.logError("e", "getValues", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return results;
    }

    /**
     * returns the status of the database if is open or not
     *
     * @return boolean false of true
     */
    public Boolean isDatabaseOpen() {
        // Most methods check this first and return their default result when the connection is
        // closed.
        if (database.isOpen()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * converts the code of a string resource into the string value
     *
     * @param resource string id
     * @return string resource
     */
    public String getStringResource(int resource) {
        return appContext.getText(resource).toString();
    }

    /**
     * Shortcut for addProject(value, true).
     *
     * @param value values of the snapshot
     * @return string results messages
     */
    public String[] getValuesArray(final TaskSnapshot value) {
        return addProject(value, true);
    }

    /**
     * Delete a reminder
     *  @param rem_id reminder id
     *
     */
    public void deleteReminder(int rem_id) {
        if (!isDatabaseOpen()) {
            return;
        }
        try {
            // No transaction is used here. A failed delete is logged, and observers are not told.
            database.delete("reminders", "r_id = " + rem_id, null);
            notifyDataChanged("deleteRem");
        } catch (Exception e) {
            AppUtils.logThrowable(e);
        }
    }

    /**
     * Read the tasks of the given day list ordered by position, numbering the active ones.
     *
     * @param day_list_id passed day id
     * @param caller name of the calling method
     * @return ArrayList of ChecklistTask
     */
    public ArrayList<ChecklistTask> getDayTasksForList(int day_list_id, String caller) {
        ArrayList<ChecklistTask> dayList = new ArrayList<ChecklistTask>();

        String selectQuery = " SELECT " + dbFilePath
                + " FROM map_list_task , new_task"
                + " WHERE day_list_id = " + day_list_id
                + " AND map_list_task.task_id = new_task.id"
                + " AND map_list_task.task_type = new_task.task_type"
                + " ORDER BY map_list_task.position ; ";

        Cursor cursor = rawQuery(selectQuery, null);
        Map<String, Integer> columnNums = null;
        try {
            // looping through all rows and adding to list
            if (cursor != null) {
                // Indexes are taken once from the cursor before the loop, since they are the same
                // for every row.
                columnNums = getTaskColumnIndexes(cursor);
            }
            int counter = 1;
            while (cursor != null && cursor.moveToNext()) {
                ChecklistTask value = readDayTask(cursor, columnNums);
                // assign the list numbers
                if (value.getStatus().equals("active")) {
                    value.setListNumber(counter);
                    counter += 1;
                }
                // Adding task to list
                dayList.add(value);
            }
        } catch (Exception e) {
            AppUtils.logError("e", "getDayTasksForList", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return dayList;
    }

    /**
     * Read the parallel tasks referenced by the tasks of the given day list
     *
     * @param day_list_id day list id
     * @param getAll false to only include tasks with status done
     * @param where where clause
     * @param selectionArgs where clause columns
     * @param orderBy order by clause
     * @return TaskSchedule list
     */
    public List<TaskSchedule> getParallelsForDayList(int day_list_id, boolean getAll, String where, String[] selectionArgs, String orderBy) {
        //build the SQL needed
        if (orderBy == null) {
            orderBy = "";
        }
        if (!orderBy.equals("")) {
            orderBy = " ORDER BY " + orderBy + " ";
        }

        String where_to_add = "";
        if ((where != null) && (!where.equals(""))) {
            where_to_add += " WHERE " + where + " AND ";
        } else {
            where_to_add += " WHERE ";
        }

        // The subquery collects the distinct mlt_pt_id values of the day list's tasks. Only
        // parallels whose pt_id is among them are returned, each joined to its new_task row.
        String selectQuery = " SELECT *"
                + " FROM parallels , new_task"
                + where_to_add
                + "pt_task_id = id AND pt_id IN "
                + " (  SELECT  DISTINCT mlt_pt_id FROM map_list_task WHERE day_list_id = " + day_list_id;
        // The status placeholder comes after any placeholders in where, so "done" is appended
        // after the caller's selectionArgs to keep them in order. With getAll true no status
        // filter is applied.
        if (!getAll) {
            selectQuery += " AND status = ? ";
            if (selectionArgs == null) {
                selectionArgs = new String[]{"done"};
            } else {
                selectionArgs = AppUtils.concatArrays(selectionArgs, new String[]{"done"});
            }
        }
        List<TaskSchedule> results = new ArrayList<>();
        // Closes the subquery opened above before the order clause is added.
        selectQuery += " ) " + orderBy;
        Cursor cursor = rawQuery(selectQuery, selectionArgs);
        try {
            while (cursor != null && cursor.moveToNext()) {
                TaskSchedule pt = readParallelTask(cursor);
                results.add(pt);
            }
        } catch (Exception e) {
            AppUtils.logError("e", "getValues", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return results;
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
            ContentValues values = toStepValues(project);

            if (reuse) {

                // With reuse, a fresh id is taken and written back into the project. Otherwise the
                // project's own id is inserted as is.
                int nextId = getNextNumber("project", "id");
                values.put("id", nextId);
                project.setRevision(nextId);

            } else {

                values.put("id", project.getRevision());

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
            if (r.getSortOrder() <= 0) {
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
        project.setRevision(c.getInt(c.getColumnIndex("id")));
        project.setCount(c.getInt(c.getColumnIndex("value_id")));
        project.setSequence(c.getInt(c.getColumnIndex("goal_id")));
        project.setName(c.getString(c.getColumnIndex("name")));
        project.setStatus(c.getString(c.getColumnIndex("status")));
        project.setNote(c.getString(c.getColumnIndex("reason")));
        project.setRepeat(c.getInt(c.getColumnIndex("prefix")));
        project.setRank(c.getInt(c.getColumnIndex("suffix")));
        project.setTimestamp(c.getLong(c.getColumnIndex("deadline")));
        project.setPayload(c.getString(c.getColumnIndex("description")));
        return project;
    }

    public int markTaskDone(int position, ChecklistTask day) {

        // The notification is cancelled and the completion recorded before the status changes. A
        // missing queue is only logged.
        NotificationHelper.cancelNotif(appContext, Ops.taskNotifId(day.getTaskId()));

        Ops.TaskQueue everyN = Ops.taskQueue;
        if (everyN == null) {
            AppUtils.logWithTag("e", "Got null for EveryNData");
        } else {
            int ind = everyN.indexOfTask(day.getTaskId());
            everyN.setNextTaskTime(appContext, ind, System.currentTimeMillis());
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
        	tag.setItemId(nextId);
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
                && task.getCategoryId() == -1) {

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

                logEventQuietly("addTask");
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

            String whereClause = "cl_id = " + checklist.getChecklistId();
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
            ts.setTaskId(nextId);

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

            	if (knowledgeArea != null && knowledgeArea.getItemFlag().equals("H")) {
            		
            		deleteMapTagElementByTagId(tracker.getTagId());
                    deleteTag(tracker.getTagId());
            		
            	}
            	
            	// Goal trackers also clear the goal's state in the same transaction.
            	if (tracker.getLabel().equals("goal")) {
            		
            		setGoalState(tracker.getPriority(), null, null);
            		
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

    public List<TaskObject> getAllGoals() {
    	
        return getManualTrackers(null, false, true, false, false, true, false, null, null, null, null, null, null, null, null, null);
        
    }

    public ReminderSettings reminderFromCursor(Cursor entriesCursor) {

        ReminderSettings result = new ReminderSettings();

        result.setSortOrder(entriesCursor.getInt(entriesCursor
                .getColumnIndex("r_id")));

        result.setMode(entriesCursor.getInt(entriesCursor
                .getColumnIndex("r_state")));

        result.setName((entriesCursor.getString(entriesCursor
                .getColumnIndex("r_name"))));

        result.setSyncToken((entriesCursor.getString(entriesCursor
                .getColumnIndex("r_desc"))));

        result.setStartTime(appContext, entriesCursor.getLong(entriesCursor
                .getColumnIndex("r_next")), "reading DB");

        result.setEndTime(appContext, entriesCursor.getLong(entriesCursor
                .getColumnIndex("r_next_saved")), "reading DB");

        result.setSerializedSpec(entriesCursor.getString(entriesCursor
                .getColumnIndex("r_spec")));

        return result;
    }

    // Database reference
    private SQLiteDatabase db;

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
            if (task.isFdOn() || duplicateCount) {
                dayTask.setCount(dayTask.getDuration());
            }
            if (task.isFsOn()) {
                dayTask.markCompleted();
            }
            if (!task.isRemindOn()) {
                dayTask.markDisabled();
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
            if (dayTask.getParallelId() > 0) {
                int id = 0;
                if (parallel) {
                    id = cloneParallel(dayTask.getParallelId(), false);
                }
                dayTask.setPtId(id);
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
                    task.setGroupName(cursor.getString(5));
                    task.setValueId(cursor.getInt(6));
                    task.setTagText(cursor.getString(7));
                    task.setGoalId(cursor.getInt(8));
                    task.setExtraInfo(cursor.getString(9));
                    task.setProjectId(cursor.getInt(10));
                    String category = cursor.getString(11);
                    task.setStateText(category);
                    // A project name of "-_" stands for no project
                    if (category.equals("-_")) {
                        task.setStateText(null);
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
                    task.getRemindDefault()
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
        if (task.getPosition() == (getNextTaskPosition(task.getProjectId()).intValue() - 1)) {
            AppUtils.logWithTag("e", "origPosition == nextFreePosition - 1");
            return false;
        }

        // Swap with following element
        int nextPrio = currPrio + 1;
        Task taskBelow = getTaskByPosition(task.getProjectId(), nextPrio);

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
        if (task.getParallelId() > 0) notifyTaskChanged(appContext, task);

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
            ContentValues values = toTrackerValues(tracker);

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
                task.setDurationClamped(appContext, task.getDuration());
                task.setActiveNumber(cursor.getInt(cursor.getColumnIndex("set_task_rid")));
                task.setPtId(cursor.getInt(cursor.getColumnIndex("set_pt_id")));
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
                task.setDurationClamped(appContext, task.getDefaultDuration());

                task.setActiveNumber(cursor.getInt(cursor.getColumnIndex("set_task_rid")));
                task.setPtId(cursor.getInt(cursor.getColumnIndex("set_pt_id")));
                task.setSetId(setId);
                task.setFdByDefault(cursor.getString(cursor.getColumnIndex("set_fd_by_def")));
                task.setFsByDefault(cursor.getString(cursor.getColumnIndex("set_fs_by_def")));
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
                task.setGoalId(project.getSequence());
                task.setProjectId(newProject);
                task.setPosition(getNextTaskPosition(newProject));
                task.setTaskType(1);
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
        cv.put("fixed_duration", checklistItem.isCompleted() ? Integer.valueOf(checklistItem.getCount()) : null);

        // A map_list_task row is identified by day_list_id, task_id, rid and position together.
        // All four must match the stored row, so the position used here has to be the current one.
        String whereClause = "day_list_id = " + checklistItem.getPriority() +
                " AND task_id = " + checklistItem.getTaskId() +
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

        Task theUpperTask = getTaskByPosition(task.getProjectId(), taskPosition-1);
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
                " AND task_id = " + checklistItem.getTaskId() +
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
                " AND task_id = " + checklistItem.getTaskId() +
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
                " AND task_id = " + checklistItem.getTaskId() +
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
    public Map<String, String> getAllConfig(){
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
                " AND task_id = " + checklistItem.getTaskId() +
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

    /** The position passed when a task goes to the end of its list. */
    public static final int defaultPosition = -1;

    public boolean isOpen() {
        return isDatabaseOpen();
    }

    public ViewSettings findNoteById(int noteId) {
        return getNoteById(noteId);
    }

    public List<ViewSettings> findNotesForDay(String day, String excludedIds, int... types) {
        return getNotesForDay(day, excludedIds, types);
    }

    public List<GoalProgress> findValues(String where, String[] whereArgs, String orderBy) {
        return getValues(where, whereArgs, orderBy);
    }

    public GoalProgress findValueByName(String name) {
        return getValueByName(name);
    }

    public WidgetLayoutConfig findWidgetById(int widgetId) {
        return getWidgetById(widgetId);
    }

    public ContentValues toValueValues(GoalProgress value) {
        return valueContentValues(value);
    }

    public ContentValues toTrackerValues(GoalSettings tracker) {
        return monitorValues(tracker);
    }

    /**
     * The task_set row holds the set's name and its lower-case copy for searching.
     */
    public ContentValues buildNameValues(TaskSet taskSet) {
        ContentValues values = new ContentValues();
        values.put("name", taskSet.getLabel());
        if (taskSet.getLabel() != null)
            values.put("name_lc", taskSet.getLabel().toLowerCase());
        return values;
    }

    /**
     * Counterpart of dayFromClause: dayFilter, where no day (null) leaves the range open.
     */
    public String dayToClause(String toDay) {
        return dayFilter(toDay);
    }

    /**
     * Clears the fixed start of a day task in the given list. Returns the number of rows changed,
     * or -1 on error.
     */
    public int unfixTask(int listId, ChecklistTask checklistItem) {
        checklistItem.setPendingFlag("N");
        ContentValues cv = new ContentValues();
        cv.put("is_fixed_start", "N");
        cv.putNull("fixed_start_rel");
        String whereClause = "day_list_id = ? AND task_id = ? AND rid = ? AND position = ?";
        String[] whereArgs = new String[]{"" + listId, "" + checklistItem.getTaskId(),
                "" + checklistItem.getActiveNumber(), "" + checklistItem.getListPosition()};
        try {
            int res = database.update("map_list_task", cv, whereClause, whereArgs);
            notifyDataChanged("unfixTask");
            refreshWidgets("unfixTask");
            return res;
        } catch (Exception e) {
            AppUtils.logError("e", "unfixTask", e);
        }
        return -1;
    }

    /**
     * Writes a task's logged state as a row of the logs table that getLogs reads: tag "task", the
     * status as severity, and the task id with the logged date and time as detail.
     */
    public long insertTaskLog(com.valtalio.goalist.checklist.TaskLogEntry entry) {
        if (!isDatabaseOpen()) return -1;
        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());
        values.put("tag", "task");
        values.put("severity", "" + entry.getStatus());
        values.put("detail", entry.getTaskId() + "|" + entry.getYear() + "-" + entry.getMonth() + "-"
                + entry.getDay() + "|" + entry.getTime());
        return database.insert("logs", null, values);
    }

    /**
     * Writes a day task's current values to its row in the given list; the row keeps its rid.
     * Returns the number of rows changed, or -1 on error.
     */
    public int updateTask(int listId, ChecklistTask checklistItem) {
        if (!isDatabaseOpen()) return -1;
        ContentValues cv = toTaskValues(checklistItem, null);
        cv.remove("rid");
        cv.put("day_list_id", listId);
        String whereClause = "day_list_id = ? AND task_id = ? AND rid = ?";
        String[] whereArgs = new String[]{"" + listId, "" + checklistItem.getTaskId(),
                "" + checklistItem.getActiveNumber()};
        try {
            int res = database.update("map_list_task", cv, whereClause, whereArgs);
            notifyDataChanged("updateDayTask");
            refreshWidgets("updateDayTask");
            return res;
        } catch (Exception e) {
            AppUtils.logError("e", "updateDayTask", e);
        }
        return -1;
    }
}
