package com.valtalio.goalist;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Map;

public class GoalistDatabase extends SQLiteOpenHelper {

	public static int defaultId = -1;
	public static Map<String, Integer> columnIndexes;

	private static int limit = 10;

	private SharedPreferences prefs;
	private static final int DATABASE_VERSION = 166;
	private static final String DATABASE_NAME = "goalistic.db";
	private static GoalistDatabase instance = null;
	private SQLiteDatabase database;
	private static int openCount = 0;
	protected static Context appContext;
	public String cachedCategory;
	public boolean debugMode;
	public boolean dirty;
	public String activeTag;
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
	}  // archiveGoalsByParent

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
	}  // archiveProjectsByParent

	private static void initOps(Context context) {
		Ops.markDbBackup(context);
	}

	private void notifyTaskChanged(Context context, Task task) {
		// A null context or task is ignored. Only a positive notification id sets the ops flag.
		if (context == null) { return; }
		if (task == null) { return; }
		if (task.getNotificationId() > 0) {
			AppUtils.setOpsFlag(context, task.getNotificationId(), task.getNotificationText()); }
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

	public static File getDatabaseFile() { return new File("/", getDatabasePath()); }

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
	private String shiftPositionsUp(int day_list_id, ChecklistTask checklistTask) {
		return
				" UPDATE map_list_task SET position = position - 1 " +
						" WHERE day_list_id = " + day_list_id + " AND task_id = " +
						checklistTask.getTaskId() + " AND rid = " + checklistTask.getActiveNumber() +
						" AND position >= 2";
	}  // shiftPositionsUp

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
	}  // buildTagTasksQuery

}  // GoalistDatabase
