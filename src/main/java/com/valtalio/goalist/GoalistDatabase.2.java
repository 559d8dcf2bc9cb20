package com.valtalio.goalist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.GoalProgress;

import java.util.List;

public class GoalistDatabase extends SQLiteOpenHelper {

	/**
	 * Step 9 uses this as the first reserved id.
	 */
	private static int openCount = 0;
	private SQLiteDatabase database;
	/**
	 * Step 9 uses this as the last reserved id, inclusive.
	 */
	private static int limit = 10;
	/**
	 * Steps 31 and 162 read this instead of the context parameter, so it must be set before an
	 * upgrade runs.
	 */
	protected static Context appContext = null;

	public static abstract class IdColumns implements BaseColumns {
		/**
		 * This is appended after a trailing comma in the CREATE statements, so it must be a table
		 * constraint with no leading comma of its own.
		 */
		public static String primaryKeyClause = " PRIMARY KEY (id)";
	};

	public static abstract class LtlColumns implements BaseColumns {
		/**
		 * This makes each pair of task and log unique, so a given task can be linked to a given
		 * log only once.
		 */
		public static String uniqueColumns = " UNIQUE (ltl_task_id_ref , ltl_log_id_ref)";
	};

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

}
