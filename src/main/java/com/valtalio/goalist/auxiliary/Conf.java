/*
 * Runs as a short-lived settings activity and also acts as the app's static key-value settings
 * store. onStart reads the "action" extra, opens the matching FlexibleDialog and keeps the
 * activity alive; the user's answer comes back through onResult, which picks a branch by dialog
 * tag, writes the values and in most branches finishes. Every getter goes through loadCacheEntry,
 * which first registers all defaults via the ensure*Defaults methods and then fills valueCache
 * from a one-time snapshot of the whole config table held in dbValueCache. Writers go through
 * _put, which updates valueCache, optionally the database, and evicts the key from the snapshot.
 * Slow work such as promo-code requests, cleanup and resets is posted to a background Handler
 * thread started in onCreate.
 */
package com.valtalio.goalist.auxiliary;

import static com.valtalio.goalist.auxiliary.PrefKey.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.NoteMgr;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.cards.Dashboard;
import com.valtalio.goalist.cards.ManualTrackingCard;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.filesystem.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements FlexibleDialog.Callback so the dialogs it opens report cancel and result back to
 * onNegative and onResult, and AudioRecorder.AudioListener so the play/record dialog can be
 * updated through onStateChanged. Its static members are used from other classes as a settings API
 * without an instance, while its instance members exist only while one of the settings dialogs is
 * on screen.
 */
public class Conf extends AppCompatActivity implements FlexibleDialog.Callback, AudioRecorder.AudioListener {

	/**
	 * Returned by the getters and loadValue when nothing is stored and no default is registered,
	 * so callers of getString2 must expect null.
	 */
	public static final String NULL_VALUE = null;
	/**
	 * Set from the launching Intent in onCreate; onStart reads its "action" string to decide which
	 * dialog to open, and a null bundle or missing action finishes the activity at once.
	 */
	public Bundle launchExtras;
	/**
	 * Assigned inside the background thread's run method in onCreate, so it stays null until that
	 * thread has prepared its Looper; every postRunnable call in this class passes it as the
	 * target for slow work.
	 */
	protected Handler handler;
	private AudioRecorder recorder;
	/**
	 * Created by AudioRecorder.createPlayRecordDialog; onResult reads its "filename" input when a
	 * recording is saved and onStateChanged forwards player and recorder states to it.
	 */
	public FlexibleDialog recordDialog;
	/**
	 * Built once in onCreate and shown around network, database and search-index work; several
	 * paths close it only from the dialog that follows, so it must exist before any of those flows
	 * start.
	 */
	private FlexibleDialog waitDialog;

	private Context context, appContext;
	private ThemeHelper styles;
	public int themeId;
	/**
	 * dialog always points at the most recently built FlexibleDialog; the save methods read
	 * checkbox states, spinners and inputs back from it, so replacing it (the reset and cleanup
	 * listeners do) changes what a later save would read. rangeDialog is the range picker opened
	 * from the log settings dialog.
	 */
	public FlexibleDialog dialog, rangeDialog;

	/**
	 * Filled by showCleanupDialog with category ids as keys; the cleanup listener numbers its
	 * checkboxes 1..n in this array's order and maps checkbox i+1 back to keyAt(i).
	 */
	private SparseArray<String> categoryNames;

	/**
	 * The four default maps are public, static and mutable. The ensure*Defaults methods and
	 * setDefault* fill them, and each typed getter consults its own map only when the stored
	 * string is null or empty.
	 */
	public static Map<String, Boolean> booleanDefaults = new HashMap<String, Boolean> ();
	public static Map<String, String> stringDefaults = new HashMap<String, String> ();
	public static Map<String, Integer> intDefaults = new HashMap<String, Integer> ();
	public static Map<String, Long> longDefaults = new HashMap<String, Long> ();

	/**
	 * Maps a setting key to its stored text: "T" or "F" for booleans, decimal digits for numbers,
	 * raw text otherwise. A key present with a null value means it was looked up and nothing is
	 * stored, so loadCacheEntry will not query again; an absent key means it has not been looked
	 * up yet.
	 */
	private static Map<String, String> valueCache = new HashMap<String, String> ();
	/**
	 * Snapshot of the whole config table, loaded in one db.getAllConfig call by loadValue and
	 * never updated row by row; writers and removers evict their key so a later lookup does not
	 * return the stale snapshot entry, and resetCache drops it entirely so the next read reloads
	 * everything.
	 */
	private static Map<String, String> dbValueCache;

	private FlexibleDialog cleanupDialog;
	private GoalistDatabase db;

	/**
	 * Central write path behind every put and store method. A null context or key is ignored; a
	 * null text removes the setting; saveToFile false changes only valueCache, so the value lives
	 * in memory until resetCache or a process restart. Any exception, including from
	 * GoalistDatabase.getInstance, is logged and swallowed, so callers never see a failed write.
	 */
	private static void _put(Context context, String key, String text, boolean saveToFile) {
		if (context != null && key != null)
		{
			try
			{
				// resetCache and the class initializer both create the map, but it is recreated
				// here as well so the put below never fails on a null cache.
				if (valueCache == null) valueCache = new HashMap<String, String> ();

				GoalistDatabase db = GoalistDatabase.getInstance(context);

				if (text != null)
				{
					// Skips the whole write when the cached text is already equal. Example:
					// putBoolean(k, true) twice stores "T" once; the second call returns here
					// without touching the database or the snapshot.
					if (valueCache != null && valueCache.containsKey(key))
					{
						String oldValue = valueCache.get(key);
						if (oldValue != null && oldValue.equals(text)) return;
					}
					// The cache is updated before the database write, so readers in the same
					// process see the new value even if putConfig throws and the error is only
					// logged.
					valueCache.put(key, text);
					if (saveToFile) db.putConfig(key, text);
				}
				else
				{
					// Removing from the cache makes the next getter call go back to loadValue, and
					// with the row deleted it falls through to the registered default.
					valueCache.remove(key);
					if (saveToFile) db.deleteConfig(key);
				}

				// force later re-read from the database
				if (dbValueCache != null && key != null) dbValueCache.remove(key);
			}
			catch (Exception e) { AppUtils.logError(context, "e", "_put error:", e); }
		}
	}

	/**
	 * Same guarded pattern as every ensure*Defaults method: the first call sets the flag, then
	 * puts its group of defaults; later calls return at once. Because getters call
	 * ensureAllDefaults anyway, the explicit calls in the show methods only make the order visible
	 * at that point.
	 */
	private static void ensureAutoBackupDefaults()
	{
		if (autoBackupDefaultsSet) return;
		autoBackupDefaultsSet = true;

		booleanDefaults.put(AB_ROTATE.name(), false);
		booleanDefaults.put(AB_ROTATE_ONLY_AUTO.name(), true);

		intDefaults.put(AB_ROTATE_DAYS.name(), 30);
		intDefaults.put(AB_ROTATE_KEEP.name(), 30);

		booleanDefaults.put(AUTO_BACKUP_SD_INCLUDE_AUDIO.name(), false);
	}

	/**
	 * One flag per defaults group plus allDefaultsSet; none is cleared anywhere in this class, so
	 * each group is written into the default maps at most once per process.
	 */
	private static boolean fixAaDefaultsSet = false, autoBackupDefaultsSet = false, checklistDefaultsSet = false, snDefaultsSet = false, multiMenuDefaultsSet = false, dashDefaultsSet = false, matchParentDefaultsSet = false, dayPlanDefaultsSet = false, contextDefaultsSet = false,
		   notesDefaultsSet = false, allDefaultsSet = false, drawerDefaultsSet = false, taskWidgetDefaultsSet = false, logDialogDefaultsSet = false, ttsDefaultsSet = false, newTaskDefaultsSet = false;

	/**
	 * The only default in this group; showFixAaDialog reads it and saveFixAaSettings writes
	 * checkbox 1 back to it.
	 */
	private static void ensureFixAaDefaults()
	{
		if (fixAaDefaultsSet) return;
		fixAaDefaultsSet = true;

		booleanDefaults.put(FIX_ONLY_AGAINST_AA.name(), false);
	}

	/**
	 * Converts the stored LD_SORT code to the sort spinner position in showLogDialog and is the
	 * inverse of sortIndexToValue: 10 gives 0, 20 gives 1, 40 gives 2, 30 gives 3, and any other
	 * code falls back to 1. The LD_SORT default 10 therefore opens on position 0.
	 */
	private int sortValueToIndex(int sortType) {
		if (sortType == 10) return 0;
		else if (sortType == 20) return 1;
		else if (sortType == 40) return 2;
		else if (sortType == 30) return 3;

		return 1;
	}

	/**
	 * Builds the auto backup dialog with checkbox ids 1 to 3 and two number inputs keyed by their
	 * PrefKey names; saveAutoBackupSettings reads exactly those ids and keys back, so any id or
	 * key changed here must change there too. Shown under dialogTag, which onResult matches
	 * against module_auto_backup_name.
	 */
	public void showAutoBackupDialog(String dialogTag)
	{
		ensureAutoBackupDefaults();

		dialog = new FlexibleDialog(context);
		dialog.setDismissible(false);
		dialog.setParam("__FD_show_check_all", "__FD_false");
		dialog.addElement("multichoiceDialog", dialogTag);
		dialog.setContext(context);

		// Checkbox ids are the map keys later returned by getCheckedStates, not positions, so ids
		// must stay unique within this dialogTag.
		dialog.addCheckbox(dialogTag, getString(R.string.backup_include_audio), 1,
				getBoolean(context, AUTO_BACKUP_SD_INCLUDE_AUDIO.name()));

		dialog.addCheckbox(dialogTag, getString(R.string.ab_rotate), 2,
				getBoolean(context, AB_ROTATE.name()));
		dialog.addSubCheckbox(dialogTag, getString(R.string.ab_rotate_only_auto), 3,
				getBoolean(context, AB_ROTATE_ONLY_AUTO.name()), true);

		// The element key doubles as the lookup key for getNumberText in saveAutoBackupSettings,
		// which stores the raw text under the same PrefKey name.
		dialog.addElement("numberInput", AB_ROTATE_DAYS.name());
		dialog.setIntValue(getInt2(context, AB_ROTATE_DAYS.name()));
		dialog.setText(getString(R.string.ab_rotate_days));

		dialog.addElement("numberInput", AB_ROTATE_KEEP.name());
		dialog.setIntValue(getInt2(context, AB_ROTATE_KEEP.name()));
		dialog.setText(getString(R.string.ab_rotate_keep));

		dialog.show(getSupportFragmentManager(), dialogTag);
	}

	/**
	 * Checkbox id 1 of showFixAaDialog maps to FIX_ONLY_AGAINST_AA; the Boolean is unboxed for
	 * putBoolean, so the map must contain id 1.
	 */
	private void saveFixAaSettings(HashMap<Integer, Boolean> input)
	{
		if (input == null) return;

		putBoolean(context, FIX_ONLY_AGAINST_AA.name(), input.get(1));
	}

	/**
	 * String.split takes a regular expression, so the pipe is escaped; without it the reply would
	 * split between every character. A reply "OK|SUBSCRIPTION_1|E|msg" gives four fields.
	 */
	public static String[] splitServerReply(String input) {
		return input.split("\\|");
	}

	/**
	 * Accepts only a reply of exactly four fields whose first field is "OK"; getPromoAction and
	 * getPromoExpiry rely on this check having passed before they index fields 1 and 2.
	 */
	public static boolean isServerReplyOk(String[] words) {
		return words.length == 4 && words[0].equals("OK");
	}

	/**
	 * Stores the decimal text with saveToFile true; getInt2 parses it back with Integer.valueOf.
	 */
	public static void putInt(Context context, String key, int value) {
		_put(context, key, "" + value, true);
	}

	/**
	 * Returns three form field names in a fixed order; handlePromoCode passes them to
	 * AppUtils.postForm together with the three values from buildPromoParams, so both lists must
	 * keep the same length and order.
	 */
	public static List<String> getServerFields() {
		List<String> fieldList = new ArrayList<String>();
		fieldList.add("code");
		fieldList.add("em");
		fieldList.add("ic");
		return fieldList;
	}

	/**
	 * Each value is reported with AppUtils.trackEvent and then written, ids 1 to 3 from
	 * showAutoBackupDialog in order. The two rotation numbers are kept as the dialog's text via
	 * putString2, so getInt2 does the parsing later: a null text deletes the setting and an empty
	 * or non-numeric text makes getInt2 fall back to the default of 30.
	 */
	private void saveAutoBackupSettings(HashMap<Integer, Boolean> input)
	{
		if (input == null) return;

		AppUtils.trackEvent(context, "Settings", "Setting changed", String.format("Auto Backup module setting %s saved %s",
					AUTO_BACKUP_SD_INCLUDE_AUDIO.name(), input.get(1)));
		putBoolean(context, AUTO_BACKUP_SD_INCLUDE_AUDIO.name(), input.get(1));

		AppUtils.trackEvent(context, "Settings", "Setting changed", String.format("Auto Backup module setting %s saved %s", AB_ROTATE.name(), input.get(2)));
		putBoolean(context, AB_ROTATE.name(), input.get(2));

		AppUtils.trackEvent(context, "Settings", "Setting changed", String.format("Auto Backup module setting %s saved %s", AB_ROTATE_ONLY_AUTO.name(), input.get(3)));
		putBoolean(context, AB_ROTATE_ONLY_AUTO.name(), input.get(3));

		// Rotation interval
		String value = dialog.getNumberText(AB_ROTATE_DAYS.name());
		AppUtils.trackEvent(context, "Settings", "Setting changed", String.format("Auto Backup module setting %s saved %s", AB_ROTATE_DAYS.name(), value));
		putString2(context, AB_ROTATE_DAYS.name(), value);

		// Rotation keep
		String keepValue = dialog.getNumberText(AB_ROTATE_KEEP.name());
		AppUtils.trackEvent(context, "Settings", "Setting changed", String.format("Auto Backup module setting %s saved %s", AB_ROTATE_KEEP.name(), keepValue));
		putString2(context, AB_ROTATE_KEEP.name(), keepValue);
	}

	/**
	 * Fixed endpoint that handlePromoCode posts the entered code to.
	 */
	public static String getPromoUrl() {
		return "https://www.promo-codes.example/app/promo_code.php";
	}

	/**
	 * Builds the three values in the order matching getServerFields: the URL-encoded code,
	 * Modules.getMaxValue() as returned, and "YES" or "NO" URL-encoded. handlePromoCode passes log
	 * as the inverse of Main.debugDump, so a debug build sends "NO".
	 */
	public static List<String> buildPromoParams(String code, boolean log) {
		List<String> promoParams = new ArrayList<String>();
		promoParams.add(Modules.urlEncodeData(code));
		promoParams.add(Modules.getMaxValue());
		promoParams.add(Modules.urlEncodeData(log ? "YES" : "NO"));
		return promoParams;
	}

	/**
	 * Maps the checkbox ids of showChecklistDialog to keys: 1 show on start, 2 unless done, 3
	 * instead, 4 show on the other screen; every value is also reported with trackEvent before it
	 * is written.
	 */
	private void saveChecklistSettings(HashMap<Integer, Boolean> input)
	{
		if (input == null) return;

		AppUtils.trackEvent(context, "Settings", "Setting changed", String.format("Checklist module setting %s saved %s", CL_SHOW_ON_START.name(), input.get(1)));
		putBoolean(context, CL_SHOW_ON_START.name(), input.get(1));

		AppUtils.trackEvent(context, "Settings", "Setting changed", String.format("Checklist module setting %s saved %s", CL_SHOW_ON_MD_UNLESS_DONE.name(), input.get(2)));
		putBoolean(context, CL_SHOW_ON_MD_UNLESS_DONE.name(), input.get(2));

		AppUtils.trackEvent(context, "Settings", "Setting changed", String.format("Checklist module setting %s saved %s", CL_SHOW_ON_START_INSTEAD.name(), input.get(3)));
		putBoolean(context, CL_SHOW_ON_START_INSTEAD.name(), input.get(3));

		AppUtils.trackEvent(context, "Settings", "Setting changed", String.format("Checklist module setting %s saved %s", CL_SHOW_ON_MD.name(), input.get(4)));
		putBoolean(context, CL_SHOW_ON_MD.name(), input.get(4));
	}

	/**
	 * Persistent variant of addToCommaList; handlePromoCode uses it to record accepted codes under
	 * PROMO_CODES.
	 */
	public static void addToStringList(Context context, String key, String value) {
		addToCommaList(context, key, value, true);
	}

	/**
	 * Reads from AppUtils preferences rather than this class's own store, so putBoolean on
	 * "showArchived" would not change its result.
	 */
	public static boolean isArchivedShown(Context context) {
		return AppUtils.getBooleanPref(context, "showArchived");
	}

	/**
	 * Only checklist keys that showChecklistDialog and saveChecklistSettings use are set here,
	 * plus three entry behaviour flags that no dialog in this class edits.
	 */
	private static void ensureChecklistDefaults()
	{
		if (checklistDefaultsSet) return;
		checklistDefaultsSet = true;

		booleanDefaults.put(CL_ENTER_NEW.name(), true);
		booleanDefaults.put(CL_HIDE_TICKED.name(), false);
		booleanDefaults.put(CL_CLOSE_AFTER_LAST.name(), false);

		booleanDefaults.put(CL_SHOW_ON_START.name(), true);
		booleanDefaults.put(CL_SHOW_ON_START_INSTEAD.name(), false);

		booleanDefaults.put(CL_SHOW_ON_MD.name(), true);
		booleanDefaults.put(CL_SHOW_ON_MD_UNLESS_DONE.name(), true);
	}

	/**
	 * Drops both caches; the next getter call reloads the whole config table through loadValue.
	 * The default maps and the ensure flags are kept, so defaults are not registered again.
	 */
	public static void resetCache() {
		valueCache = new HashMap<String, String> ();
		dbValueCache = null;
	}

	/**
	 * Called by every getter through loadCacheEntry. It runs each defaults group, then the
	 * ungrouped defaults below, and sets allDefaultsSet only after all puts, so a later call
	 * returns at the first check. A setDefault* call for one of these keys made before this first
	 * run is overwritten here.
	 */
	private static void ensureAllDefaults()
	{
		if (allDefaultsSet) return;

		ensureFixAaDefaults();
		ensureMultiMenuDefaults();
		ensureChecklistDefaults();
		ensureSnDefaults();
		ensureMatchParentDefault();
		ensureDashDefaults();
		ensureNotesDefaults();
		ensureContextMenuDefaults();
		ensureNewTaskDefaults();
		ensureDayPlanDefaults();
		ensureTtsDefaults();
		ensureAutoBackupDefaults();
		ensureDrawerDefaults();
		ensureTaskWidgetDefaults();
		ensureLogDialogDefaults();

		booleanDefaults.put("unlockedCustomCategories", false);

		booleanDefaults.put("enableNotificationSounds", true);
		booleanDefaults.put("enableNotifications", true);
		booleanDefaults.put("enableNagger", true);
		booleanDefaults.put(LOG_DIVIDE_BY_DAY.name(), true);
		booleanDefaults.put("enablePlanningReminder", true);

		booleanDefaults.put(MUTED_UNTIL_SN.name(), true);
		booleanDefaults.put(MUTED_UNTIL_SS.name(), false);
		booleanDefaults.put(MUTED_UNTIL_PN.name(), true);
		booleanDefaults.put(MUTED_UNTIL_PS.name(), false);
		booleanDefaults.put(MUTED_UNTIL_GAN.name(), true);
		booleanDefaults.put(MUTED_UNTIL_GAS.name(), false);

		booleanDefaults.put(MUTED_UNTIL_REMN.name(), true);
		booleanDefaults.put(MUTED_UNTIL_REMS.name(), false);

		booleanDefaults.put(SPLIT_NOW_LAST_MD.name(), true);

		booleanDefaults.put(STATS_INC_ND.name(), true);

		intDefaults.put(LOG_HIST_LIST_DAYS.name(), 7);
		intDefaults.put(SN_DEFAULT_TYPE.name(), 10);

		// The "themeId" default 10 lives in this store; onCreate itself takes the theme from
		// AppUtils.getThemeId.
		intDefaults.put("themeId", 10);

		intDefaults.put(AUDIO_REC_FORMAT.name(), 800);

		intDefaults.put(SPLIT_POSITION_LAST.name(), 2);
		intDefaults.put(TASK_MIN_DURATION.name(), 5);

		allDefaultsSet = true;
	}

	/**
	 * Loads the key into valueCache if needed and returns the cached text; a null or empty value,
	 * or any exception, yields the stringDefaults entry or NULL_VALUE. Example: LD_DEF_DAY with
	 * nothing stored returns TODAY.name() registered by ensureLogDialogDefaults.
	 */
	public static String getString2(Context context, String key) {
		try {
			loadCacheEntry(context, key, 22);
			if (AppUtils.isEmpty(valueCache.get(key))) return getDefaultString(key);
			else return valueCache.get(key);
		} catch (Exception e) { AppUtils.logError(context, "e", "getStr error:", e); return getDefaultString(key); }
	}

	/**
	 * Appends a value to a comma-separated list setting unless it is already an exact member.
	 * Example: list "A,B" and value "B" returns without writing; value "C" stores "A,B,C"; an
	 * empty list stores the value alone. An empty value is ignored before anything is read.
	 */
	public static void addToCommaList(Context context, String key, String value, boolean saveToFile) {
		if (AppUtils.isEmpty(value)) return;

		String listStr = getString2(context, key);

		// check for existence of the value in a "," based list
		if (!AppUtils.isEmpty(listStr))
		{
			// split takes a regular expression, and the escaped comma there is just a comma.
			String[] oldKeys = listStr.split("\\,");
			for (String oldKey : oldKeys)
			{
				if (value.equals(oldKey)) return;
			}

			value = listStr + "," + value;
		}

		_put(context, key, value, saveToFile);
	}

	/**
	 * Saves the monitoring module settings.
	 *
	 * @param dialogTag The tag of the dialog for which settings are to be saved.
	 */
	private void saveMonitoringSettings(String dialogTag) {
		// Retrieve the selected states from the dialog
		HashMap<Integer, Boolean> monitoringStates = dialog.getCheckedStates(dialogTag);

		// Both ids 1 and 2 are unboxed below, so the booleans are written only when more than one
		// state came back; the graph day count is saved either way.
		if (monitoringStates != null && monitoringStates.size() > 1) {
			// Save the selected state for the monitoring data option
			boolean monitoringDataSelected = monitoringStates.get(1);
			putBoolean(context, PrefKey.VAL_PIE_SHOW_MON.name(), monitoringDataSelected);

			// Save the selected state for the notification option
			boolean notificationSelected = monitoringStates.get(2);
			putBoolean(context, PrefKey.DASH_DP_ALERT_NO_MON.name(), notificationSelected);
		}

		// Save the number of days set for the graph data from the user input
		String graphDays = dialog.getNumberText(dialogTag + "numberInput");
		putString2(context, "graphDays", graphDays);
	}

	/**
	 * Reads the name and tagline inputs that showDayThemesDialog created for each weekday number
	 * from DateTimeUtils.getWeekDayOrder and stores them under DAY_NAME or DAY_TAGLINE followed by
	 * that number. Example: weekday 3 writes DAY_NAME.name() + "3". A null input text deletes the
	 * stored name through _put.
	 */
	private void saveDayThemeNames(String dialogTag) {
		if (dialog == null) return;

		for (int weekDayNr : DateTimeUtils.getWeekDayOrder(context))
		{
			String weekDayName = dialog.getInputText("name" + weekDayNr);
			String dayTagline = dialog.getInputText("tgln" + weekDayNr);

			putString2(context, DAY_NAME.name() + weekDayNr, weekDayName);
			putString2(context, DAY_TAGLINE.name() + weekDayNr, dayTagline);
		}
	}

	/**
	 * Like putString2 but lets the caller choose between cache-only and persisted; null text
	 * removes the key.
	 */
	public static void putStringWithFlag(Context c, String key, String value, boolean saveToFile) {
		_put(c, key, value, saveToFile);
	}

	/**
	 * Checkbox id 1 maps to DASH_PIE_SHOW_MON_ONLY; the sort spinner position is turned into its
	 * stored code by dashSortIndexToValue. Dashboard.forceReload is set afterwards so the
	 * dashboard rebuilds with the new settings.
	 */
	private void saveDashboardSettings(HashMap<Integer, Boolean> input)
	{
		if (input == null) return;

		putBoolean(context, DASH_PIE_SHOW_MON_ONLY.name(), input.get(1));

		if (dialog != null) putInt(context, DASH_SORT.name(),
									   dashSortIndexToValue(dialog.getSelection(ActionType.SORT.name())));

		Dashboard.forceReload = true;
	}

	/**
	 * Guarantees defaults are registered and the key has been looked up once. A lookup result is
	 * cached only when the config snapshot exists, so if the database could not be loaded the key
	 * stays absent and the next read tries again; an unset key caches null, so repeated reads of
	 * unset keys do not call loadValue again.
	 */
	private static void loadCacheEntry(Context context, String key, int type) {
		try {
			ensureAllDefaults();

			// Initialize the value cache if it doesn't exist
			if (valueCache == null) {
				valueCache = new HashMap<String, String>();
			}

			// Read the value from the database if it is not cached yet
			if (!valueCache.containsKey(key)) {
				String valueString = loadValue(context, key);
				if (dbValueCache != null) valueCache.put(key, valueString);
			}
		} catch (Exception e) {
			AppUtils.logError(context, "e", "checkData error:", e);
		}
	}

	/**
	 * Returns NULL_VALUE for keys without a registered string default.
	 */
	private static String getDefaultString(String key)
	{
		if (stringDefaults.containsKey(key))
		{
			return stringDefaults.get(key);
		}

		return NULL_VALUE;
	}

	/**
	 * Long values share the decimal text form; getLong parses them back with Long.valueOf.
	 */
	public static void putLong(Context context, String key, long value) {
		_put(context, key, "" + value, true);
	}

	/**
	 * Encodes true as "T" and false as "F"; getBoolean treats only "T" as true.
	 */
	public static void putBooleanWithFlag(Context context, String key, boolean value, boolean saveToFile) {
		_put(context, key, value ? "T" : "F", saveToFile);
	}

	/**
	 * Deletes the row first and only then evicts both caches. When the database is null or not
	 * open it logs and returns before touching the caches, so the old value keeps being served
	 * from valueCache.
	 */
	public static void removeSetting(Context context, String key) {
		if (valueCache == null) valueCache = new HashMap<String, String> ();

		try
		{
			GoalistDatabase db = GoalistDatabase.getInstance(context);
			if (db == null || !db.isOpen())
			{
				AppUtils.logError(context, "e", "DB not open or null", null);
				return;
			}

			db.deleteConfig(key);
			valueCache.remove(key);
			if (dbValueCache != null) dbValueCache.remove(key);
		} catch (Exception e) { AppUtils.logError(context, "e", "Error", e); }
	}

	/**
	 * Collects every matching key from valueCache and then from the full stored config,
	 * deduplicated, before removing any, because removeSetting mutates valueCache and removing
	 * while iterating its entry set would fail. Example: prefix "mCtxEdit" removes both
	 * "mCtxEdit1" and "mCtxEdit2", since matching is a plain startsWith.
	 */
	public static void removeByPrefix(Context context, String prefix) {
		if (valueCache == null) valueCache = new HashMap<String, String> ();

		try
		{
			Iterator<Map.Entry<String, String>> iterator = valueCache.entrySet().iterator();
			List<String> keys = new ArrayList<String>();
			while (iterator.hasNext())
			{
				String key = iterator.next().getKey();
				if (key.startsWith(prefix)) keys.add(key);
			}

			GoalistDatabase db = GoalistDatabase.getInstance(context);
			// Without an open database only keys already present in valueCache are found.
			Map<String, String> stored = db != null && db.isOpen() ? db.getAllConfig() : null;
			if (stored != null)
			{
				for (String key : stored.keySet())
				{
					if (key.startsWith(prefix) && !keys.contains(key)) keys.add(key);
				}
			}

			for (String key : keys)
			{
				removeSetting(context, key);
			}
		} catch (Exception e) { AppUtils.logError(context, "e", "Error", e); }
	}

	/**
	 * Maps the dashboard sort spinner position to the stored DASH_SORT code: 0 gives 102, 1 gives
	 * 103, 2 gives 101, 3 gives 100, and any other position falls back to 103, which is also the
	 * DASH_SORT default. dashSortValueToIndex is its inverse.
	 */
	private int dashSortIndexToValue(int input) {
		if (input == 0) return 102;
		else if (input == 1) return 103;
		else if (input == 2) return 101;
		else if (input == 3) return 100;

		return 103;
	}

	/**
	 * Parses the cached text with Integer.valueOf. A null or empty value returns the intDefaults
	 * entry or 0 without an exception; a non-numeric text such as "abc" throws inside the try, is
	 * logged and also returns the default.
	 */
	public static int getInt2(Context c, String key) {
		try {
			loadCacheEntry(c, key, 33);
			if (AppUtils.isEmpty(valueCache.get(key))) return getDefaultInt(key);
			else return Integer.valueOf(valueCache.get(key));
		} catch (Exception e) { AppUtils.logError(c, "e", "getInt error:", e); return getDefaultInt(key); }
	}

	/**
	 * Alias kept for callers; behaves exactly like getInt2.
	 */
	public static int getInt(Context c, String key) {
		return getInt2(c, key);
	}

	/**
	 * Sets the cached value of a setting without storing it, so later reads see it until the
	 * cache is reset.
	 */
	public static void setCachedInt(String key, int value) {
		// Because loadCacheEntry skips keys already in valueCache, this value hides the stored one
		// until resetCache or a put for the same key.
		if (valueCache == null) valueCache = new HashMap<String, String> ();
		valueCache.put(key, "" + value);
	}

	/**
	 * Inverse of dashSortIndexToValue: 102 gives 0, 103 gives 1, 101 gives 2, 100 gives 3; an
	 * unknown code opens on 1, the position of the default 103.
	 */
	private int dashSortValueToIndex(int dashSortValue) {
		if (dashSortValue == 102) return 0;
		else if (dashSortValue == 103) return 1;
		else if (dashSortValue == 101) return 2;
		else if (dashSortValue == 100) return 3;

		return 1;
	}

	/**
	 * Defaults for the drawer dialog: both expand flags off and the two expand times 15 and 30
	 * that showDrawerDialog puts into its number inputs.
	 */
	private static void ensureDrawerDefaults() {
		if (drawerDefaultsSet) {
			return;
		}
		drawerDefaultsSet = true;

		booleanDefaults.put(DRAWER_EXPAND_MD.name(), false);
		booleanDefaults.put(DRAWER_EXPAND_MD_IF_POSSIBLE.name(), false);

		intDefaults.put(DRAWER_EXPAND_TIME1.name(), 15);
		intDefaults.put(DRAWER_EXPAND_TIME2.name(), 30);
	}

	/**
	 * The two expand flags shown in showTaskWidgetDialog, both off by default.
	 */
	private static void ensureTaskWidgetDefaults() {
		if (taskWidgetDefaultsSet) {
			return;
		}
		taskWidgetDefaultsSet = true;

		booleanDefaults.put(TASK_WIDGET_EXPAND_MD.name(), false);
		booleanDefaults.put(TASK_WIDGET_EXPAND_MD_IF_POSSIBLE.name(), false);
	}

	/**
	 * Defaults for the log settings dialog. LD_SORT 10 and LD_SORT_TYPE 11 open the sort spinners
	 * on their first positions, and LD_IMP_BBA 3 with LD_IMP_FROM 1 and LD_IMP_TO 1000 makes
	 * buildImportanceLabel show the between form, 1 and 1000.
	 */
	private static void ensureLogDialogDefaults()
	{
		if (logDialogDefaultsSet) return;
		logDialogDefaultsSet = true;

		booleanDefaults.put(LD_SHOW_EMPTY_GROUPS.name(), true);
		booleanDefaults.put(LD_ALL_1_GROUP.name(), false);

		booleanDefaults.put(LD_SHOW_NOT_ARCHIVED.name(), true);
		booleanDefaults.put(LD_SHOW_ARCHIVED.name(), false);

		booleanDefaults.put(LD_SHOW_G_MONITORED.name(), true);
		booleanDefaults.put(LD_SHOW_G_NOT_MONITORED.name(), true);

		booleanDefaults.put(LD_SHOW_P_MONITORED.name(), true);
		booleanDefaults.put(LD_SHOW_P_NOT_MONITORED.name(), true);
		booleanDefaults.put(LD_SHOW_P_PASSED.name(), true);
		booleanDefaults.put(LD_SHOW_P_FAILED.name(), true);
		booleanDefaults.put(LD_SHOW_P_ALARMING.name(), true);

		booleanDefaults.put(LD_SHOW_UNKNOWN.name(), true);
		booleanDefaults.put(LD_SHOW_PASSED.name(), true);
		booleanDefaults.put(LD_SHOW_FAILED.name(), true);
		booleanDefaults.put(LD_SHOW_DAY_WARNING.name(), true);

		stringDefaults.put(LD_DEF_DAY.name(), TODAY.name());

		intDefaults.put(LD_SORT.name(), 10);
		intDefaults.put(LD_SORT_TYPE.name(), 11);

		intDefaults.put(LD_IMP_BBA.name(), 3);
		intDefaults.put(LD_IMP_FROM.name(), 1);
		intDefaults.put(LD_IMP_TO.name(), 1000);
	}

	/**
	 * Maps the stored sort direction to the spinner position: 11 gives 0 (ascending), 22 gives 1
	 * (descending), and anything else 0. sortTypeIndexToValue is its inverse.
	 */
	private int sortTypeValueToIndex(int sortTypeValue)
	{
		if (sortTypeValue == 11) return 0;
		else if (sortTypeValue == 22) return 1;

		return 0;
	}

	@Override
	protected void onDestroy()
	{
		// Stops the background Looper started in onCreate so its thread ends with the activity;
		// quitSafely still delivers messages already due. If handler was never assigned, nothing
		// is stopped here.
		if (handler != null) handler.getLooper().quitSafely();
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		// Reports the stop before super.onStop and then calls Ops.silenceSpeech so speech started
		// from a sound preview does not keep playing after the activity leaves the screen.
		AppUtils.reportActivityStop2(context);
		super.onStop();

		Ops.silenceSpeech(context);
	}

	/**
	 * Loads the full config table into dbValueCache the first time it is needed and answers every
	 * later lookup from that map, so one query serves all keys. A missing row returns NULL_VALUE.
	 * If the database is null or closed the snapshot stays null, the get throws, and the exception
	 * is logged and turned into NULL_VALUE.
	 */
	private static String loadValue(Context context, String key) {
		try {
			// Load all stored settings once
			if (dbValueCache == null) {
				GoalistDatabase db = GoalistDatabase.getInstance(context);

				if (db != null && db.isOpen())
				{
					dbValueCache = db.getAllConfig();
				}
			}

			// Read from the loaded settings
			String strValue = dbValueCache.get(key);
			if (strValue == null) {
				return NULL_VALUE;
			}

			return strValue;
		} catch (Exception e) {
			AppUtils.logError(context, "e", "get error:", e);
			return NULL_VALUE;
		}
	}

	/**
	 * Unregistered keys read as false.
	 */
	private static boolean getDefaultBoolean(String key)
	{
		if (booleanDefaults.containsKey(key))
		{
			return booleanDefaults.get(key);
		}

		return false;
	}

	/**
	 * Maps the sort spinner position back to the stored LD_SORT code: 0 gives 10, 1 gives 20, 2
	 * gives 40, 3 gives 30; an unknown position gives 20.
	 */
	private int sortIndexToValue(int sortKey) {
		if (sortKey == 0) return 10;
		else if (sortKey == 1) return 20;
		else if (sortKey == 2) return 40;
		else if (sortKey == 3) return 30;

		return 20;
	}

	/**
	 * True only when a non-null text is cached for the key after a lookup; registered defaults are
	 * not considered. Example: a key never written but with a boolean default of true still
	 * returns false.
	 */
	public static boolean hasCachedValue(Context context, String key) {
		loadCacheEntry(context, key, 22);
		return valueCache != null && valueCache.get(key) != null;
	}

	/**
	 * Inverse of sortTypeValueToIndex: position 0 gives 11, 1 gives 22, anything else 11.
	 */
	private int sortTypeIndexToValue(int sortTypeIndex)
	{
		if (sortTypeIndex == 0) return 11;
		else if (sortTypeIndex == 1) return 22;

		return 11;
	}

	/**
	 * Overrides or adds a default. For a key that an ensure*Defaults group also sets, call this
	 * after that group has run, or the group's later put replaces the value.
	 */
	public static void setDefaultString(String key, String value) {
		stringDefaults.put(key, value);
	}

	public static void setDefaultBoolean(String key, boolean value) {
		booleanDefaults.put(key, value);
	}

	/**
	 * Unregistered keys read as 0.
	 */
	private static int getDefaultInt(String key) {
		if (intDefaults.containsKey(key))
		{
			return intDefaults.get(key);
		}

		return 0;
	}

	/**
	 * True only when the TTS module is available and TTS_SLIGHTLY_VERBOSE reads true; a null
	 * context returns false before any lookup.
	 */
	public static boolean isSlightlyVerboseEnabled(Context context) {
		if (context == null) return false;
		return isTtsModuleAvailable(context) && getBoolean(context, TTS_SLIGHTLY_VERBOSE.name());
	}

	@Override
	protected void onStart()
	{
		// super.onStart runs before the dialog is chosen, because every branch below shows a
		// fragment through the support FragmentManager.
		super.onStart();

		AppUtils.reportActivityStart2(context);

		// The action text is compared with localized resource strings and with ActionType names,
		// so a launcher must pass exactly the text getString yields under the current locale. The
		// first match opens its dialog and returns, keeping the activity open for the result; no
		// extras, no action, or an unknown action reaches finish at the end.
		String action = null;

		if (launchExtras != null)
		{
			action = launchExtras.getString("action");
		}

		if (action != null)
		{
			if (action.equals(getString(R.string.sett_notes_title)))
			{
				showNotesDialog();
				return;
			}
			else if (action.equals(getString(R.string.mod_day_themes_name)))
			{
				showDayThemesDialog(action);
				return;
			}
			else if (action.equals(getString(R.string.sett_main_ctx_title)))
			{
				showContextMenuDialog();
				return;
			}
			else if (action.equals(getString(R.string.sett_task_min_dur)))
			{
				showMinDurationDialog();
				return;
			}
			else if (action.equals(getString(R.string.sett_new_task_opts)))
			{
				showNewTaskDialog(action);
				return;
			}
			else if (action.equals(getString(R.string.sett_task_height)))
			{
				showFixSettings(action);
				return;
			}
			else if (action.equals(getString(R.string.mod_tts_name)))
			{
				showTtsDialog(action);
				return;
			}
			else if (action.equals(getString(R.string.module_aa_name)))
			{
				showFixAaDialog(action);
				return;
			}
			else if (action.equals(getString(R.string.checklists)))
			{
				showChecklistDialog(action);
				return;
			}
			else if (action.equals(getString(R.string.module_sn_name)))
			{
				showSnDialog(action);
				return;
			}
			else if (action.equals(getString(R.string.module_auto_backup_name)))
			{
				showAutoBackupDialog(action);
				return;
			}
			else if (action.equals(getString(R.string.module_mm_name)))
			{
				showMultiMenuDialog(action);
				return;
			}
			else if (action.equals(getString(R.string.module_monitoring_name)))
			{
				showMonitoringDialog(action);
				return;
			}
			else if (action.equals("CHOOSE_SOUND_DIALOG"))
			{
				// Opens the sound chooser; its answer arrives in onResult under the tag
				// "CHOOSE_SOUND_DIALOG".
				AppUtils.showChooseSoundDialog(context);
				return;
			}
			else if (action.equals(getString(R.string.sett_promo_codes_hint)))
			{
				showPromoCodeEntry(action, null, null);
				return;
			}
			else if (action.equals(getString(R.string.sett_search_recreate)))
			{
				// Rebuilds the search index synchronously on this thread before its completion
				// dialog appears.
				recreateSearchIndex();
				return;
			}
			else if (action.equals(getString(R.string.sett_cleanup_title)))
			{
				showCleanupDialog();
				return;
			}
			else if (action.equals(ActionType.LD_CONFIGURE.name()))
			{
				showLogDialog(action);
				return;
			}
			else if (action.equals(ActionType.DASH_CONF.name()))
			{
				showDashboardDialog(action);
				return;
			}
			else if (action.equals(getString(R.string.drawer)))
			{
				showDrawerDialog(action);
				return;
			}
			else if (action.equals(getString(R.string.module_task_widget_name)))
			{
				showTaskWidgetDialog(action);
				return;
			}
			else
			{
				// An unknown action is only logged and then falls through to finish.
				AppUtils.log("e", "No action set in extras");
			}
		}

		finish();
	}

	/**
	 * Uses the module id from resources with the argument 300, the same argument every module
	 * check in this class passes; a null context returns false.
	 */
	public static boolean isTtsModuleAvailable(Context context) {
		if (context == null) return false;
		return Modules.isModuleAvailable(context, R.integer.mod_tts_id, 300);
	}

	/**
	 * Only delegates to db.cleanUpDb; the task reset option in resetClickListener calls it between
	 * clearing tasks and deleting tags.
	 */
	private void commitTrackerChanges()
	{
		db.cleanUpDb();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// context is set to this activity, and the dialog builders below and all the static store
		// calls rely on it being assigned before onStart.
		super.onCreate(savedInstanceState);

		context = this;
		appContext = getApplicationContext();

		themeId = AppUtils.getThemeId(this);
		styles = ThemeHelper.getInstance(context, themeId);
		// The database is taken from the application context, so the instance does not hold this
		// activity; onActivityResult reopens it the same way when it has been closed.
		db = GoalistDatabase.getInstance(appContext);

		launchExtras = getIntent().getExtras();

		// background looper used for the tasks posted to the handler
		Thread thread = new Thread(new Runnable() {
				public void run() {
					try
					{
						// Looper.prepare must come before creating the Handler so the Handler
						// binds to this thread; Looper.loop then blocks until quitSafely is
						// called. Any Throwable is logged and the activity is scheduled to restart
						// after 2000 ms.
						Looper.prepare();
						handler = new Handler();
						Looper.loop();
					} catch (Throwable t) { AppUtils.logError(context, "e", "NonUI looper error:", t); AppUtils.restartActivityDelayed(Conf.this, 2000L); }
				}
			});
		thread.start();

		new Handler();
		// Created here so every later flow can show and close the same wait dialog.
		waitDialog = DialogFactory.createWaitDialog(context, null, false);
	}

	/**
	 * Persists "T" or "F"; an unchanged value is skipped inside _put.
	 */
	public static void putBoolean(Context context, String key, boolean value)
	{
		_put(context, key, value ? "T" : "F", true);
	}

	/**
	 * Alias of putBoolean.
	 */
	public static void setBoolean(Context context, String key, boolean value)
	{
		putBoolean(context, key, value);
	}

	/**
	 * Same flow as getInt2 with Long.valueOf and the longDefaults map; a non-numeric text is
	 * logged and returns the default.
	 */
	public static long getLong(Context context, String key) {
		try {
			loadCacheEntry(context, key, 44);
			if (AppUtils.isEmpty(valueCache.get(key))) return getDefaultLong(key);
			else return Long.valueOf(valueCache.get(key));
		} catch (Exception e) { AppUtils.logError(context, "e", "getLong error:", e); return getDefaultLong(key); }
	}

	/**
	 * True only when the TTS module is available and TTS_VERBOSE reads true.
	 */
	public static boolean isVerboseEnabled(Context context) {
		if (context == null) return false;
		return isTtsModuleAvailable(context) && getBoolean(context, TTS_VERBOSE.name());
	}

	/**
	 * Unregistered keys read as 0.
	 */
	private static long getDefaultLong(String key) {
		if (longDefaults.containsKey(key))
		{
			return longDefaults.get(key);
		}

		return 0L;
	}

	public static void setDefaultInt(String key, int value)
	{
		intDefaults.put(key, value);
	}

	/**
	 * Returns the default only for a null or empty text; any other stored text is compared with
	 * "T", so "F" or unexpected text reads false. On an exception it returns false, not the
	 * registered default.
	 */
	public static boolean getBoolean(Context context, String key)
	{
		try
		{
			loadCacheEntry(context, key, 11);
			if (AppUtils.isEmpty(valueCache.get(key))) return getDefaultBoolean(key);
			else return valueCache.get(key).equals("T");
		} catch (Exception e) { AppUtils.logError(context, "e", "getBool error:", e); return false; }
	}

	/**
	 * Numeric store with the choice of persisting or keeping the value only in valueCache.
	 */
	public static void storeInt(Context context, String key, int value, boolean saveToFile) {
		_put(context, key, "" + value, saveToFile);
	}

	/**
	 * Second field of a reply accepted by isServerReplyOk, naming what the code unlocks.
	 */
	public static String getPromoAction(String[] input) {
		return input[1];
	}

	/**
	 * Third field of an accepted reply, handed unchanged to BillingShop as the expiry.
	 */
	public static String getPromoExpiry(String[] input) {
		return input[2];
	}

	/**
	 * Persisted string write; a null value deletes the key.
	 */
	public static void putString2(Context context, String key, String path)
	{
		_put(context, key, path, true);
	}

	/**
	 * Same as storeInt for long values.
	 */
	public static void storeLong(Context context, String key, long value, boolean saveToFile) {
		_put(context, key, "" + value, saveToFile);
	}

	/**
	 * Reads the code from the text input keyed by dialogTag. An empty code finishes the activity;
	 * a few codes are handled locally; everything else goes to the server on the background
	 * handler, and every server path ends in a dialog or a return without finishing the activity
	 * directly.
	 */
	public void handlePromoCode(final String dialogTag) {
		if (dialog == null) return;

		final String value = dialog.getInputText(dialogTag);
		if (AppUtils.isEmpty(value))
		{
			// ignore empty value
			finish();
			return;
		}

		// A value matching this hash check saves support level 300 through BillingShop.saveSupport
		// and shows the accepted message, whose listener finishes the activity, without any
		// network request.
		if (AppUtils.matchesHash(value, "DA00F968", "E023432F"))
		{
			BillingShop.saveSupport(context, 300, true, "2200-01-01", 4911);
			DialogFactory.showOkDialog(context, null, getString(R.string.sett_promo_code_accepted), DialogFactory.createFinishListener(context));
			return;
		}
		else if (value.equals("CMDLOGON"))
		{
			AppUtils.savePrefBoolean(context, LOG_ON.name(), true, false);
			Main.isDirty = true;

			return;
		}
		else if (value.equals("CMDLOGOF"))
		{
			AppUtils.removePreference(context, LOG_ON.name(), false);
			Main.isDirty = false;

			return;
		}

		// Everything below runs on the handler thread created in onCreate, keeping the blocking
		// HTTP call off the UI thread.
		AppUtils.postRunnable(context, handler, new Runnable()
			{
				@Override
				public void run()
				{
					// check if there is internet available
					if (!AppUtils.isNetworkConnected(context))
					{
						return;
					}

					FlexibleDialog.showDialog(context, waitDialog, "wait");
					// The connection error text is the initial message, so any path below that
					// neither replaces it nor returns ends up showing it.
					String ret = null, errorMessage = getString(R.string.problem_connecting_server_try_again);
					boolean log = !Main.debugDump;

					// get server reply
					ret = AppUtils.postForm(getPromoUrl(), getServerFields(), buildPromoParams(value, log));

					// The wait dialog is closed before any result dialog is shown so the two do
					// not stack.
					FlexibleDialog.close(waitDialog);

					if (AppUtils.isEmpty(ret))
					{
						// An empty reply shows the connection error; its listener finishes the
						// activity when dismissed.
						DialogFactory.showOkDialog(context, null, errorMessage, DialogFactory.createFinishListener(context));
						return;
					}

					AppUtils.log("i", "Got output from server");

					// Example: "OK|SUBSCRIPTION_2|E|Thanks" gives four fields, action
					// SUBSCRIPTION_2 saves support level 200 with expiry "E", and "Thanks" becomes
					// the message shown at the end.
					String[] output = splitServerReply(ret);
					if (isServerReplyOk(output))
					{
						String action = getPromoAction(output);
						String expiry = getPromoExpiry(output);

						// add to valid codes
						addToStringList(context, PROMO_CODES.name(), value);

						if (action.equals("SUBSCRIPTION_1"))
						{
							BillingShop.saveSupport(context, 100, true, expiry, 4911);
						}
						else if (action.equals("SUBSCRIPTION_2"))
						{
							BillingShop.saveSupport(context, 200, true, expiry, 4911);
						}
						else if (action.equals("SUBSCRIPTION_3"))
						{
							BillingShop.saveSupport(context, 300, true, expiry, 4911);
						}
						else if (action.equals("SUBSCRIPTION_PLUS_1"))
						{
							BillingShop.saveBoost(context, 1, expiry, 4911);
						}
						else if (action.equals("SUBSCRIPTION_PLUS_2"))
						{
							BillingShop.saveBoost(context, 2, expiry, 4911);
						}
						else if (action.equals("TOJA"))
						{
							AppUtils.savePrefBoolean(context, TOJA.name(), true, false);
						}
						else if (action.equals("LOG_ON"))
						{
							AppUtils.savePrefBoolean(context, LOG_ON.name(), true, false);
							Main.isDirty = true;
						}
						else if (action.equals("LOG_OFF"))
						{
							AppUtils.removePreference(context, LOG_ON.name(), false);
							Main.isDirty = false;
						}
						else if (action.equals("RESET_WELCOME"))
						{
							// show the welcome dialog again and re-check the support levels
							AppUtils.removePreference(context, WELCOME_SHOWN_ON.name(), true);

							String setting = BillingShop.levelKey(300);
							BillingShop.clearSupport(context, setting);
							Modules.checkSupportLevels(context);
						}
						else
						{
							// An unknown action reopens the entry with the code prefilled and an
							// error text, and returns before the final message dialog.
							showPromoCodeEntry(dialogTag, value, "Code not supported - please report it to support@mail.example");
							return;
						}

						// A non-empty fourth field overrides the accepted text.
						if (!AppUtils.isEmpty(output[3])) errorMessage = output[3];
						else errorMessage = getString(R.string.sett_promo_code_accepted);
					}
					else if (output.length == 2 && output[0].equals("ERROR"))
					{
						AppUtils.log("e", "ERROR output");
						String errorCode = output[1];
						if (errorCode.equals("10006"))
						{
							DialogFactory.showOkDialog(context, null, getString(R.string.sett_promo_code_expired), DialogFactory.createFinishListener(context));
							return;
						}
						else if (errorCode.equals("10007"))
						{
							showPromoCodeEntry(dialogTag, value, getString(R.string.sett_promo_code_unknown));
							return;
						}

						AppUtils.log("e", "Unsupported error code");

					}
					else {
						AppUtils.log("e", "Other output??");
					}

					// Reached by an accepted code and by unhandled error or reply shapes; the
					// shown dialog's listener finishes the activity.
					if (!AppUtils.isEmpty(errorMessage))
					{
						AppUtils.log("i", "showing message");

						// show the resulting message
						DialogFactory.showOkDialog(context, null, errorMessage, DialogFactory.createFinishListener(context));
					}
				}
			}, false, true);
	}

	/**
	 * Builds a number input keyed by NTO_DUR and checkboxes 1 to 3, read back by
	 * saveNewTaskSettings. The header label is the entry with key 2 from a local category map,
	 * which shadows the field so the cleanup dialog's categoryNames is left untouched.
	 */
	public void showNewTaskDialog(String dialogTag)
	{
		ensureNewTaskDefaults();

		dialog = new FlexibleDialog(context);
		dialog.addElement("numberInput", PrefKey.NTO_DUR.name());
		dialog.setIntValue(getInt2(context, NTO_DUR.name()));
		dialog.setText(getString(R.string.define_task_default_duration));

		dialog.setDismissible(false);

		dialog.addElement("multichoiceDialog", dialogTag);
		dialog.setParam("__FD_show_check_all", "__FD_false");
		dialog.setContext(context);

		dialog.addCheckbox(dialogTag, getString(R.string.one_per_line), 1,
				getBoolean(context, NTO_1_PER_LINE.name()));

		SparseArray<String> categoryNames = AppUtils.buildCategoryNames(context, db.getCategories(1, true), true, false);
		String catName = categoryNames.get(2);

		dialog.addHeader(dialogTag, null, catName, null, null, styles);

		dialog.addCheckbox(dialogTag, getString(R.string.fix_fd), 2,
				getBoolean(context, NTO_ULTRA_FD.name()));
		dialog.addCheckbox(dialogTag, getString(R.string.ctx_enable_remind), 3,
				getBoolean(context, NTO_ULTRA_ALARM.name()));

		dialog.show(getSupportFragmentManager(), dialogTag);
	}

	/**
	 * Note list defaults; showSnDialog edits only SN_SHOW_REMIND and the default type.
	 */
	private static void ensureSnDefaults()
	{
		if (snDefaultsSet) return;
		snDefaultsSet = true;

		booleanDefaults.put(SN_SHOW_UTN.name(), true);
		booleanDefaults.put(SN_SHOW_AMD.name(), true);
		booleanDefaults.put(SN_SHOW_REMIND.name(), true);

		booleanDefaults.put(SN_SORT_DESC.name(), true);

		booleanDefaults.put(SN_ENABLE_HTML.name(), false);
		booleanDefaults.put(SN_SIMPLIFIED_HTML.name(), true);
	}

	/**
	 * Most context menu flags come in pairs whose suffix 1 or 2 selects the first or second
	 * section of showContextMenuDialog; the history pair is "mCtxHistory" and "mCtxHistory2". The
	 * MCTX_* keys belong to the third, top toolbar section.
	 */
	private static void ensureContextMenuDefaults()
	{
		if (contextDefaultsSet) return;
		contextDefaultsSet = true;

		booleanDefaults.put("mCtxEdit1", true);
		booleanDefaults.put("mCtxEdit2", false);

		booleanDefaults.put("mCtxNotes1", true);
		booleanDefaults.put("mCtxNotes2", false);

		booleanDefaults.put("mCtxChecklist1", true);
		booleanDefaults.put("mCtxChecklist2", false);

		booleanDefaults.put("mCtxParallels1", true);
		booleanDefaults.put("mCtxParallels2", false);

		booleanDefaults.put("mCtxDone1", true);
		booleanDefaults.put("mCtxDone2", false);

		booleanDefaults.put("mCtxDoneHide1", false);
		booleanDefaults.put("mCtxDoneHide2", false);

		booleanDefaults.put(MCTX_START_TIME.name(), true);

		booleanDefaults.put("mCtxAddSame1", false);
		booleanDefaults.put("mCtxAddSame2", true);

		booleanDefaults.put("mCtxAddBefore1", false);
		booleanDefaults.put("mCtxAddBefore2", true);

		booleanDefaults.put("mCtxSplit1", false);
		booleanDefaults.put("mCtxSplit2", true);

		booleanDefaults.put("mCtxReplace1", true);
		booleanDefaults.put("mCtxReplace2", false);

		booleanDefaults.put("mCtxRemove1", true);
		booleanDefaults.put("mCtxRemove2", false);

		booleanDefaults.put("mCtxMove1", false);
		booleanDefaults.put("mCtxMove2", true);

		booleanDefaults.put("mCtxRemoveNoConf1", true);
		booleanDefaults.put("mCtxRemoveNoConf2", false);

		booleanDefaults.put("mCtxNotif1", true);
		booleanDefaults.put("mCtxNotif2", false);

		booleanDefaults.put("mCtxFD1", false);
		booleanDefaults.put("mCtxFD2", true);

		booleanDefaults.put("mCtxFS1", false);
		booleanDefaults.put("mCtxFS2", true);

		booleanDefaults.put("mCtxHistory", false);
		booleanDefaults.put("mCtxHistory2", true);

		booleanDefaults.put("mCtxHistoryGraph1", false);
		booleanDefaults.put("mCtxHistoryGraph2", true);

		booleanDefaults.put(MCTX_EDIT.name(), true);
		booleanDefaults.put(MCTX_NOTES.name(), true);
		booleanDefaults.put(MCTX_CHECKLIST.name(), false);
		booleanDefaults.put(MCTX_PT.name(), false);

		booleanDefaults.put(MCTX_SEARCH_WHEN_1_MARKED.name(), true);
		booleanDefaults.put(MCTX_SEARCH_ADDS_BEFORE.name(), false);
	}

	/**
	 * Day plan defaults read by showFixSettings; these eleven keys are the same ones
	 * clearDayPlanSettings removes to restore them.
	 */
	private static void ensureDayPlanDefaults()
	{
		if (dayPlanDefaultsSet) return;
		dayPlanDefaultsSet = true;

		booleanDefaults.put(DAY_PLAN_SET_HEIGHT.name(), true);
		booleanDefaults.put(DAY_PLAN_SET_NOTES_HEIGHT.name(), true);
		booleanDefaults.put(DAY_PLAN_SET_NAME_TXT_SIZE.name(), true);
		booleanDefaults.put(DAY_PLAN_SET_NAME_MAX_LINES.name(), false);
		booleanDefaults.put(DAY_PLAN_NAME_BOLD.name(), false);

		intDefaults.put(DAY_PLAN_SHOW_NOTES_FROM.name(), 30);
		intDefaults.put(DAY_PLAN_NOTES_NEXT_LINE_EVERY.name(), 15);

		intDefaults.put(DAY_PLAN_ELEM_MIN_HEIGHT.name(), 20);
		intDefaults.put(DAY_PLAN_ELEM_BASE_HEIGHT.name(), 30);
		intDefaults.put(DAY_PLAN_ELEM_MAX_HEIGHT.name(), 240);
		intDefaults.put(DAY_PLAN_ELEM_FIXED_HEIGHT.name(), 0);
	}

	/**
	 * Checkbox ids 1 and 2 and the number input keyed dialogTag + "numberInput" are read back by
	 * saveMonitoringSettings; the graph days input starts from the stored "graphDays" or its
	 * default 28.
	 */
	public void showMonitoringDialog(String dialogTag)
	{
		ensureDashDefaults();

		dialog = new FlexibleDialog(context);
		dialog.setParam("__FD_show_check_all", "__FD_false");
		dialog.setDismissible(false);
		dialog.addElement("multichoiceDialog", dialogTag);
		dialog.setContext(context);

		dialog.addCheckbox(dialogTag, getString(R.string.val_pie_show_mon), 1,
				getBoolean(context, PrefKey.VAL_PIE_SHOW_MON.name()));

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.alert_no_mon), 2,
				getBoolean(context, DASH_DP_ALERT_NO_MON.name()));

		dialog.addDivider(dialogTag);

		dialog.addElement("numberInput", dialogTag + "numberInput");
		dialog.setIntValue(getInt2(context, "graphDays"));
		dialog.setText(getString(R.string.sett_graph_days));


		dialog.show(getSupportFragmentManager(), dialogTag);
	}

	/**
	 * The four sort options are listed in the order dashSortIndexToValue expects. Example: the
	 * default DASH_SORT 103 opens the spinner on position 1; picking position 3 saves 100.
	 */
	public void showDashboardDialog(String dialogTag)
	{
		ensureDashDefaults();

		dialog = new FlexibleDialog(context);
		dialog.setParam("__FD_show_check_all", "__FD_false");
		dialog.setDismissible(false);
		dialog.addElement("multichoiceDialog", dialogTag);
		dialog.setContext(context);

		dialog.addCheckbox(dialogTag, getString(R.string.pie_show_mon), 1,
				getBoolean(context, DASH_PIE_SHOW_MON_ONLY.name()));

		dialog.addElement("multiLineSpinner", ActionType.SORT.name());
		dialog.setIntro(getString(R.string.sort_by));

		String[] sortOptions = {getString(R.string.gc_sort_value), getString(R.string.gc_sort_value_pct),
				getString(R.string.gc_sort_pct), getString(R.string.gc_sort_goal_name)};
		dialog.setOptions(sortOptions);
		dialog.setIntValue(dashSortValueToIndex(getInt2(context, DASH_SORT.name())));

		dialog.show(getSupportFragmentManager(), dialogTag);
	}

	private static void ensureMatchParentDefault()
	{
		if (matchParentDefaultsSet) return;
		matchParentDefaultsSet = true;

		booleanDefaults.put(PT_MATCH_PARENT.name(), false);
	}

	private static void ensureDashDefaults()
	{
		if (dashDefaultsSet) return;
		dashDefaultsSet = true;

		booleanDefaults.put(DASH_PIE_SHOW_MON_ONLY.name(), false);
		booleanDefaults.put(VAL_PIE_SHOW_MON.name(), false);
		booleanDefaults.put(DASH_DP_ALERT_NO_MON.name(), false);

		intDefaults.put("graphDays", 28);
		intDefaults.put(DASH_SORT.name(), 103);
	}

	/**
	 * Shows one checkbox and a spinner with the first three note types from NoteMgr.getTypeName.
	 * The spinner starts on the index whose type code equals the stored SN_DEFAULT_TYPE, and stays
	 * on 0 if none matches; saveSnSettings turns the chosen index back into a code.
	 */
	public void showSnDialog(String dialogTag)
	{
		ensureSnDefaults();

		dialog = new FlexibleDialog(context);
		dialog.setDismissible(false);
		dialog.setParam("__FD_show_check_all", "__FD_false");
		dialog.addElement("multichoiceDialog", dialogTag);
		dialog.setContext(context);

		dialog.addCheckbox(dialogTag, getString(R.string.sn_show_remind), 1,
				getBoolean(context, SN_SHOW_REMIND.name()));

		dialog.addHeader(dialogTag, getString(R.string.sn_default_type_intro), null, null, null, styles);
		dialog.addElement("multiLineSpinner", ActionType.TYPE.name());

		String[] types = new String[3];
		int defaultType = getInt2(context, PrefKey.SN_DEFAULT_TYPE.name());
		int selection = 0;
		for (int i = 0; i < 3; i++)
		{
			types[i] = NoteMgr.getTypeName(context, i);
			if (defaultType == NoteMgr.typeCodeFromIndex(context, i)) selection = i;
		}

		dialog.setOptions(types);
		dialog.setIntValue(selection);

		dialog.show(getSupportFragmentManager(), dialogTag);
	}

	/**
	 * Mirrors saveMonitoringSettings: both checkbox ids are read only when more than one state
	 * came back, while the two times are always stored as text from the inputs keyed dialogTag +
	 * "numberInput1" and "numberInput2".
	 */
	private void saveDrawerSettings(String dialogTag) {
		HashMap<Integer, Boolean> muli_input = dialog.getCheckedStates(dialogTag);
		// Multi-choice dialog
		if (muli_input != null && muli_input.size() > 1) {
			putBoolean(context, DRAWER_EXPAND_MD.name(), muli_input.get(1));
			putBoolean(context, DRAWER_EXPAND_MD_IF_POSSIBLE.name(), muli_input.get(2));
		}

		// Drawer expand time1
		String value = dialog.getNumberText(dialogTag + "numberInput1");
		putString2(context, DRAWER_EXPAND_TIME1.name(), value);

		// Drawer expand time2
		String drawerExpandTime2 = dialog.getNumberText(dialogTag + "numberInput2");
		putString2(context, DRAWER_EXPAND_TIME2.name(), drawerExpandTime2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The activity may come back after a system picker with the database closed, so it is
		// reopened before any setting is written.
		if (db == null || !db.isOpen())
			db = GoalistDatabase.getInstance(appContext);

		String theAction;

		AppUtils.logDebug("Conf onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);

		// Ringtone picker result: AppUtils.parseRingtoneResult returns a status in field 0 and the
		// chosen value in field 1, and only "ok" writes "notifSound" to both AppUtils preferences
		// and this store.
		if (requestCode == 10001)
		{
			String[] output = AppUtils.parseRingtoneResult(requestCode, resultCode, data);
			if (output[0].equals("ok"))
			{
				theAction = "notifSound";

				AppUtils.savePrefString(this.context, theAction, output[1], true);
				putStringWithFlag(this.context, theAction, output[1], true);
			}
		}
		else if (requestCode == 10002)
		{
			// File chooser result: the URI text has "%20" replaced by spaces before saving.
			// Example: "a/My%20Tone" is stored as "a/My Tone".
			if (resultCode == Activity.RESULT_OK)
			{
				// chose a ringtone or music file
				String newPath = data.getData().toString().replace("%20", " ");
				String currentPath = newPath;

				theAction = "notifSound";

				AppUtils.savePrefString(this.context, theAction, currentPath, true);
				putStringWithFlag(this.context, theAction, currentPath, true);
			}
		}

		// Every activity result ends the activity, including unmatched request codes and cancelled
		// pickers.
		finish();
	}

	/**
	 * Defaults for the two checkboxes of showNotesDialog plus two note flags no dialog here edits.
	 */
	private static void ensureNotesDefaults() {
		if (notesDefaultsSet) {
			return;
		}
		notesDefaultsSet = true;

		booleanDefaults.put("notesTaskUnderName", true);
		booleanDefaults.put("notesTaskMarkDone", true);
		booleanDefaults.put("notesTaskDayList", true);
		booleanDefaults.put("notesTaskCollapsed", false);
	}

	/**
	 * NTO_DUR 30 is what showNewTaskDialog's number input shows before anything is stored.
	 */
	private static void ensureNewTaskDefaults()
	{
		if (newTaskDefaultsSet) return;
		newTaskDefaultsSet = true;

		booleanDefaults.put(NTO_ULTRA_ALARM.name(), true);
		booleanDefaults.put(NTO_ULTRA_FD.name(), false);
		booleanDefaults.put(NTO_1_PER_LINE.name(), false);

		intDefaults.put(NTO_CAT_ID.name(), 2);
		intDefaults.put(NTO_DUR.name(), 30);
	}

	/**
	 * Only updates from the play/record dialog, tagged "PLAY_RECORD", are forwarded; other sources
	 * are only logged.
	 */
	@Override
	public void onStateChanged(String sourceDialog, int playerState, int recordState, Object any)
	{
		AppUtils.logDebug(String.format("%s: tag=%s, elem=%s, action=%s, data=%s", "TaskCard audioNotif", sourceDialog, playerState, recordState, any));

		if (sourceDialog.equals("PLAY_RECORD"))
		{
			if (recordDialog != null)
			{
				recordDialog.updateAudioControls(sourceDialog, playerState, recordState, any);
			}
		}
	}

	/**
	 * Does nothing; the settings are saved from onResult.
	 */
	@Override
	public void onPositive(DialogFragment fragment)
	{
	}

	/**
	 * Cancelling one of these sub dialogs returns so the settings dialog underneath stays open;
	 * any other cancelled dialog ends the activity.
	 */
	@Override
	public void onNegative(DialogFragment fragment)
	{
		String tag = fragment.getTag();
		AppUtils.logDebug("tag=" + tag);

		// sub dialogs close without closing the activity
		if (tag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name())) return;
		if (tag.equals("getRange")) return;
		if (tag.equals("getRangeLogLL")) return;
		if (tag.equals("getRangeLogImp")) return;

		finish();
	}

	/**
	 * Dispatches a dialog result by tag. Each settings tag first ignores a cancel answer, compared
	 * as the android.R.string.cancel text, then saves and finishes. data is compared with equals
	 * in most branches, so it must not be null. Branches without a return fall through to later
	 * tag checks, which is harmless only while the tags stay distinct.
	 */
	@Override
	public void onResult(String tag, String action, Object data)
	{
		// Sequential checkbox id used by the notes and context menu branches; it must advance in
		// the same order the show methods added their checkboxes.
		int id = 1;
		AppUtils.logDebug(String.format("tag=%s, act=%s, data=%s", tag, action, data));

		if (AppUtils.isEmpty(tag))
		{
			AppUtils.log("e", "empty tag");
			finish();
			return;
		}

		if (tag.equals(getString(R.string.tts_text)))
		{
			// The TTS text dialog was opened from the sound chooser; its text becomes "notifSound"
			// in both stores, and the activity finishes even when the text is empty.
			String text = AppUtils.buildTtsSoundString(context, dialog);
			if (AppUtils.isEmpty(text))
			{
				AppUtils.log("e", "Empty txt");
			}
			else
			{
				AppUtils.savePrefString(context, "notifSound", text, true);
				putString2(context, "notifSound", text);
			}

			finish();
			return;
		}

		// Saves the last-logged range from the range picker and refreshes that line in the
		// still-open log dialog, returning without finishing so the user can keep editing.
		if (tag.equals("getRangeLogLL"))
		{
			if (data.equals(getString(android.R.string.cancel))) return;
			if (rangeDialog == null) return;

			putInt(context, LD_LL_BBA.name(), rangeDialog.getSelection("type"));
			putString2(context, LD_LL_NR1.name(), rangeDialog.getNumberText("nr1"));
			putString2(context, LD_LL_NR2.name(), rangeDialog.getNumberText("nr2"));

			if (dialog == null) return;

			String logged = getString(R.string.last_logged);
			dialog.setViewText(logged, buildLastLoggedLabel());
			return;
		}

		if (tag.equals("getRangeLogImp"))
		{
			if (data.equals(getString(android.R.string.cancel))) return;
			if (rangeDialog == null) return;

			// The "to" value equals "from" unless the range type is 3. Example: type 1 with "4"
			// stores from 4 and to 4; type 3 with "2" and "8" stores from 2 and to 8.
			// buildImportanceLabel then rebuilds the line shown in the dialog.
			int rangeType = rangeDialog.getSelection("type");
			putInt(context, LD_IMP_BBA.name(), rangeType);
			putInt(context, LD_IMP_FROM.name(), Integer.valueOf(rangeDialog.getNumberText("nr1")));

			int nr1 = Integer.valueOf(rangeDialog.getNumberText("nr1"));
			int nr2 = rangeType == 3 ? Integer.valueOf(rangeDialog.getNumberText("nr2")) : nr1;
			putInt(context, LD_IMP_TO.name(), nr2);

			if (dialog == null) return;

			String title = getString(R.string.importance);
			dialog.setViewText(title, buildImportanceLabel());
			return;
		}

		if (tag.equals(getString(R.string.sett_notes_title)))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			// Ids 1 and 2 of the "everydayTasks" group from showNotesDialog.
			HashMap<Integer, Boolean> input = dialog.getCheckedStates("everydayTasks");
			if (input == null) return;

			putBooleanWithFlag(context, "notesTaskUnderName", input.get(id++), true);
			putBooleanWithFlag(context, "notesTaskMarkDone", input.get(id++), true);

			finish();
		}

		if (tag.equals(getString(R.string.sett_main_ctx_title)))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			// The id walk below mirrors showContextMenuDialog, including the same module and
			// Main.debugDump gates; if one side adds or skips a checkbox the other does not, every
			// later key receives its neighbour's value. Example with no optional module and no
			// debug: ids 1 to 14 fill the first section, 15 to 27 the second, 28 and 29 the
			// toolbar edit and notes, and 30 and 31 the search pair.
			HashMap<Integer, Boolean> input = dialog.getCheckedStates("mainCtx");
			if (input == null) return;

			putBooleanWithFlag(context, "mCtxEdit1", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxNotes1", input.get(id++), true);

			if (Modules.isModuleAvailable(context, R.integer.mod_checklist_id, 300))
			{
				putBooleanWithFlag(context, "mCtxChecklist1", input.get(id++), true);
			}

			if (Modules.isModuleAvailable(context, R.integer.mod_pt_id, 300))
			{
				putBooleanWithFlag(context, "mCtxParallels1", input.get(id++), true);
			}

			putBooleanWithFlag(context, "mCtxDone1", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxDoneHide1", input.get(id++), true);
			putBooleanWithFlag(context, MCTX_START_TIME.name(), input.get(id++), true);
			putBooleanWithFlag(context, "mCtxAddSame1", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxReplace1", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxRemove1", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxRemoveNoConf1", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxMove1", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxAddBefore1", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxSplit1", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxNotif1", input.get(id++), true);

			if (Modules.isModuleAvailable(context, R.integer.mod_aa_id, 300))
			{
				putBooleanWithFlag(context, "mCtxFD1", input.get(id++), true);
				putBooleanWithFlag(context, "mCtxFS1", input.get(id++), true);
			}

			putBooleanWithFlag(context, "mCtxHistory", input.get(id++), true);

			if (Main.debugDump)
			{
				putBooleanWithFlag(context, "mCtxHistoryGraph1", input.get(id++), true);
			}

			putBooleanWithFlag(context, "mCtxEdit2", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxNotes2", input.get(id++), true);

			if (Modules.isModuleAvailable(context, R.integer.mod_checklist_id, 300))
			{
				putBooleanWithFlag(context, "mCtxChecklist2", input.get(id++), true);
			}

			if (Modules.isModuleAvailable(context, R.integer.mod_pt_id, 300))
			{
				putBooleanWithFlag(context, "mCtxParallels2", input.get(id++), true);
			}

			putBooleanWithFlag(context, "mCtxDone2", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxDoneHide2", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxAddSame2", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxReplace2", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxRemove2", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxRemoveNoConf2", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxMove2", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxAddBefore2", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxSplit2", input.get(id++), true);
			putBooleanWithFlag(context, "mCtxNotif2", input.get(id++), true);

			if (Modules.isModuleAvailable(context, R.integer.mod_aa_id, 300))
			{
				putBooleanWithFlag(context, "mCtxFD2", input.get(id++), true);
				putBooleanWithFlag(context, "mCtxFS2", input.get(id++), true);
			}

			putBooleanWithFlag(context, "mCtxHistory2", input.get(id++), true);

			if (Main.debugDump)
			{
				putBooleanWithFlag(context, "mCtxHistoryGraph2", input.get(id++), true);
			}

			putBooleanWithFlag(context, MCTX_EDIT.name(), input.get(id++), true);
			putBooleanWithFlag(context, MCTX_NOTES.name(), input.get(id++), true);

			if (Modules.isModuleAvailable(context, R.integer.mod_checklist_id, 300))
			{
				putBooleanWithFlag(context, MCTX_CHECKLIST.name(), input.get(id++), true);
			}

			if (Modules.isModuleAvailable(context, R.integer.mod_pt_id, 300))
			{
				putBooleanWithFlag(context, MCTX_PT.name(), input.get(id++), true);
			}

			// The last two ids are read as id and id + 1 without incrementing, matching the search
			// checkbox and its sub checkbox.
			putBooleanWithFlag(context, MCTX_SEARCH_WHEN_1_MARKED.name(), input.get(id), true);
			putBooleanWithFlag(context, MCTX_SEARCH_ADDS_BEFORE.name(), input.get(id + 1), true);

			finish();
		}

		if (tag.equals(getString(R.string.module_aa_name)))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			HashMap<Integer, Boolean> input = dialog.getCheckedStates(tag);
			if (input == null) return;

			saveFixAaSettings(input);
			finish();
		}

		// Saves the whole log settings dialog; the range pickers opened from it have already
		// stored their values.
		if (tag.equals(ActionType.LD_CONFIGURE.name()))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			saveLogDialogSettings(tag);
			finish();
		}

		if (tag.equals(ActionType.DASH_CONF.name()))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			HashMap<Integer, Boolean> input = dialog.getCheckedStates(tag);
			if (input == null) return;

			saveDashboardSettings(input);
			finish();
		}

		if (tag.equals(getString(R.string.drawer)))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			saveDrawerSettings(tag);
			finish();
		}

		if (tag.equals(getString(R.string.module_task_widget_name)))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			saveTaskWidgetSettings(tag);
			finish();
		}

		if (tag.equals(getString(R.string.checklists)))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			HashMap<Integer, Boolean> input = dialog.getCheckedStates(tag);
			if (input == null) return;

			saveChecklistSettings(input);
			finish();
		}

		if (tag.equals(getString(R.string.module_sn_name)))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			HashMap<Integer, Boolean> input = dialog.getCheckedStates(tag);
			if (input == null) return;

			saveSnSettings(input);
			finish();
		}

		if (tag.equals(getString(R.string.module_auto_backup_name)))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			HashMap<Integer, Boolean> input = dialog.getCheckedStates(tag);
			if (input == null) return;

			saveAutoBackupSettings(input);
			finish();
		}

		if (tag.equals(getString(R.string.module_mm_name)))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			HashMap<Integer, Boolean> input = dialog.getCheckedStates(tag);
			if (input == null) return;

			saveMultiMenuSettings(input);
			finish();
		}

		if (tag.equals(getString(R.string.module_monitoring_name)))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			saveMonitoringSettings(tag);
			finish();
		}

		if (tag.equals(getString(R.string.sett_new_task_opts)))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			saveNewTaskSettings(tag);
			finish();
		}

		if (tag.equals(getString(R.string.sett_task_height)))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			saveDayPlanSettings(tag);
			finish();
		}

		if (tag.equals(getString(R.string.mod_tts_name)))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			saveTtsSettingsFromDialog(tag);
			finish();
		}

		if (tag.equals(getString(R.string.mod_day_themes_name)))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			saveDayThemeNames(tag);
			finish();
		}

		if (tag.equals(getString(R.string.sett_task_min_dur)))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			saveMinDuration();
			finish();
		}

		// handlePromoCode finishes or reopens dialogs itself, so this branch does not call finish.
		if (tag.equals(getString(R.string.sett_promo_codes_hint)))
		{
			if (data.equals(getString(android.R.string.cancel))) return;

			handlePromoCode(tag);
		}

		// Any result from the play/record dialog stops recording or playback first, including
		// cancel.
		if (recorder != null && tag.equals("PLAY_RECORD"))
		{
			recorder.stop();
		}

		// Saving happens when the play/record dialog answers with save or the overwrite
		// confirmation answers with overwrite. The file name from the dialog gets AudioRecorder's
		// extension unless it already ends in ".3gp" or ".m4a"; an existing target without
		// overwrite asks for confirmation, whose answer returns here.
		if (recorder != null && (tag.equals("PLAY_RECORD") && data.equals(getString(R.string.save))
				|| tag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name()) && data.equals(getString(R.string.overwrite))))
		{
			recorder.stop();

			String recordedPath = recorder.getRecordedFilePath();
			if (AppUtils.isEmpty(recordedPath)) return;

			File recordedFile = new File(recordedPath);

			String saveFileName = null;
			if (recordDialog != null) saveFileName = recordDialog.getInputText("filename");

			if (!saveFileName.endsWith(".3gp") && !saveFileName.endsWith(".m4a"))
			{
				saveFileName = saveFileName + AudioRecorder.getFileExtension(context);
			}

			AppUtils.logDebug("Notif: recordedPath=" + recordedPath + ", saveFileName=" + saveFileName);

			String savePath = recorder.resolvePath(saveFileName);
			File saveFile = new File(savePath);

			if (saveFile.exists() && !data.equals(getString(R.string.overwrite)))
			{
				DialogFactory.createDialog(context, getString(R.string.warning),
						getString(R.string.file_exists_overwrite), null,
						getString(R.string.overwrite), ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name());
			}
			else
			{
				// The temporary recording is moved to the chosen name and that path becomes
				// "notifSound" in both stores before the activity finishes.
				recordedFile.renameTo(saveFile);
				AppUtils.savePrefString(context, "notifSound", savePath, true);
				putStringWithFlag(context, "notifSound", savePath, true);
				finish();
			}
		}

		// Handles the sound chooser's answer and a cancelled overwrite confirmation. The chosen
		// entry decides whether a file chooser, a system picker, a reset, a TTS text dialog or the
		// play/record dialog opens; each opened picker reports back through onActivityResult or
		// onResult.
		if (tag.equals("CHOOSE_SOUND_DIALOG")
				|| tag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name()) && data.equals(getString(android.R.string.cancel)))
		{
			Ops.silenceSpeech(context);

			String currentSound = getString2(context, "notifSound");

			if (!data.equals(getString(R.string.record_own))
					&& !tag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name()))
			{
				if (data.equals(getString(R.string.from_sd)))
				{
					// Without the storage permission the activity finishes; otherwise the file
					// chooser starts in the folder of the current sound when it is in storage, or
					// in AudioRecorder's directory.
					if (!AppUtils.requestPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE", true, true))
					{
						finish();
						return;
					}

					if (currentSound != null && AudioRecorder.isPathInStorage(context, currentSound))
					{
						AppUtils.openFileChooser(context, 1001, FileUtils.getParentPath(currentSound), currentSound);
					}
					else
					{
						AppUtils.openFileChooser(context, 1001, AudioRecorder.getDirectoryOf(context), null);
					}
				}
				else if (data.equals(getString(R.string.system_ring)))
				{
					// The last argument selects the system picker type: 1 for the ring option, 2
					// for notification and 4 for alarm, each starting from the current sound.
					AppUtils.pickRingtone(context, currentSound, 1);
				}
				else if (data.equals(getString(R.string.system_notif)))
				{
					AppUtils.pickRingtone(context, currentSound, 2);
				}
				else if (data.equals(getString(R.string.system_alarm)))
				{
					AppUtils.pickRingtone(context, currentSound, 4);
				}
				else if (data.equals(getString(R.string.reset_to_default)))
				{
					// The sound is removed from both AppUtils preferences and this store, so a
					// default applies again.
					AppUtils.removePreference(context, "notifSound", true);
					removeSetting(context, "notifSound");
					finish();
				}
				else if (data.equals(getString(R.string.tts_text)))
				{
					IconSet theme = IconSet.forTheme(context, themeId);
					dialog = AppUtils.createTtsDialog(context, theme, currentSound, context.getString(R.string.app_name));
				}
			}
			else
			{
				// Record-your-own path. After a cancelled overwrite the existing recorder, name
				// and recording are reused so the take is not lost; otherwise a new recorder is
				// created, the name comes from the current sound when it is in storage or from the
				// default name, and recording goes to a temporary path.
				String fileName;
				String recordPath;

				if (tag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name()) && recordDialog != null && recorder != null)
				{
					fileName = recordDialog.getInputText("filename");
					recordPath = recorder.getRecordedFilePath();
				}
				else
				{
					recorder = new AudioRecorder(context);
					fileName = currentSound != null && AudioRecorder.isPathInStorage(context, currentSound)
							? FileUtils.getFileName(currentSound)
							: getString(R.string.app_notif_def_name);
					recordPath = recorder.getTempRecordingPath();
				}

				// Playback in the dialog is offered only when the current sound is stored as a URI
				// starting with AppUtils.URI_PREFIX; its path is handed to the recorder dialog.
				Uri uri = null;
				if (!AppUtils.isEmpty(currentSound) && currentSound.startsWith(AppUtils.URI_PREFIX))
				{
					uri = Uri.parse(currentSound);
				}

				String playPath = uri != null ? uri.getPath() : null;
				recordDialog = recorder.createPlayRecordDialog(context, "PLAY_RECORD", playPath, recordPath, fileName);
			}
		}
	}

	/**
	 * Runs on the calling thread, in practice the UI thread from onStart, between showing and
	 * closing the wait dialog, then shows a message whose listener finishes the activity.
	 */
	public void recreateSearchIndex()
	{
		FlexibleDialog.showDialog(context, waitDialog, "wait");
		db.recreateSearchTable();
		db.rebuildSearchIndex(true);
		FlexibleDialog.close(waitDialog);

		DialogFactory.showOkDialog(context, getString(R.string.sett_search_recreate), getString(R.string.say_scheduled), DialogFactory.createFinishListener(context));
	}

	/**
	 * Checkbox ids 1 to 4 are the ones saveChecklistSettings reads; 2 and 3 are sub checkboxes of
	 * 1.
	 */
	public void showChecklistDialog(String dialogTag)
	{
		ensureChecklistDefaults();

		dialog = new FlexibleDialog(context);
		dialog.setParam("__FD_container_no_padding", "__FD_true");
		dialog.setDismissible(false);
		dialog.addElement("multichoiceDialog", dialogTag);
		dialog.setContext(context);

		dialog.addCheckbox(dialogTag, getString(R.string.show_on_start), 1,
				getBoolean(context, CL_SHOW_ON_START.name()));

		dialog.addSubCheckbox(dialogTag, getString(R.string.unless_checklist_done), 2,
				getBoolean(context, CL_SHOW_ON_MD_UNLESS_DONE.name()), true);
		dialog.addSubCheckbox(dialogTag, getString(R.string.show_on_start_instead), 3,
				getBoolean(context, CL_SHOW_ON_START_INSTEAD.name()), true);

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.show_on_md), 4,
				getBoolean(context, CL_SHOW_ON_MD.name()));

		dialog.show(getSupportFragmentManager(), dialogTag);
	}

	/**
	 * Toolbar defaults for showMultiMenuDialog. "modMmDelToolbarShowSingle" is put twice with the
	 * same value.
	 */
	private static void ensureMultiMenuDefaults()
	{
		if (multiMenuDefaultsSet) return;
		multiMenuDefaultsSet = true;

		// multi select toolbar
		booleanDefaults.put("modMmDownToolbarMulti", true);
		booleanDefaults.put("modMmUpToolbarMulti", true);

		// single select toolbar
		booleanDefaults.put("modMmDelToolbarShowSingle", true);
		booleanDefaults.put(MM_REPLACE_TOOLBAR_SHOW_SINGLE.name(), false);
		booleanDefaults.put(MM_MOVE_TOOLBAR_SHOW_SINGLE.name(), false);

		booleanDefaults.put("modMmDelToolbarShowSingle", true);
		booleanDefaults.put("modMmDelToolbarNoConfirmSingle", true);
		booleanDefaults.put("modMmDelToolbarNoConfirmMulti", true);

		booleanDefaults.put(MM_SHORTEN_TOOLBAR_SHOW_SINGLE.name(), true);
		booleanDefaults.put(MM_LENGTHEN_TOOLBAR_SHOW_SINGLE.name(), true);

		booleanDefaults.put("modMmMarkDoneToolbarShowSingle", true);
		booleanDefaults.put("modMmMarkDoneToolbarNeverAASingle", true);
		booleanDefaults.put("modMmMarkDoneToolbarShowMulti", true);
		booleanDefaults.put("modMmMarkDoneToolbarNoConfirmMulti", true);

		booleanDefaults.put("modMmMoreToolbarSingle", true);

		booleanDefaults.put(MM_NOTES_TOOLBAR_SHOW_SINGLE.name(), false);
		booleanDefaults.put(MM_REPLACE_TOOLBAR_SHOW_MULTI.name(), false);
		booleanDefaults.put(MM_MOVE_TOOLBAR_SHOW_MULTI.name(), false);
		booleanDefaults.put("modMmMoreToolbarMulti", true);
		booleanDefaults.put(MM_MORE_TOOLBAR_MULTI_MOVE.name(), true);
		booleanDefaults.put(MM_MORE_TOOLBAR_MULTI_REPLACE.name(), true);
		booleanDefaults.put(MM_MORE_TOOLBAR_MULTI_ALARM_ON.name(), true);
		booleanDefaults.put(MM_MORE_TOOLBAR_MULTI_ALARM_OFF.name(), true);

		booleanDefaults.put(MM_MORE_TOOLBAR_MULTI_FD.name(), true);
		booleanDefaults.put(MM_MORE_TOOLBAR_MULTI_UNFD.name(), true);

		booleanDefaults.put(MM_MORE_TOOLBAR_MULTI_CONVERT_TS.name(), true);

		booleanDefaults.put(MM_AB_ADD_AGAIN.name(), true);
		booleanDefaults.put(MM_AB_ADD_BEFORE.name(), true);
		booleanDefaults.put(MM_AB_SPLIT.name(), true);
		booleanDefaults.put(MM_AB_REPLACE.name(), true);
	}

	/**
	 * Ids 1 to 5 are fixed; when the AA module is available ids 6 to 8 are its sub checkboxes and
	 * numbering continues at 9, otherwise at 6. Example without AA or TS: notes 6, single "more"
	 * 7, multi toolbar 8 to 16, "more" options 17 to 20, top toolbar 21 to 24.
	 * saveMultiMenuSettings walks the ids in the same order.
	 */
	public void showMultiMenuDialog(String dialogTag)
	{
		ensureMultiMenuDefaults();

		dialog = new FlexibleDialog(context);
		dialog.setParam("__FD_container_no_padding", "__FD_true");
		dialog.setDismissible(false);
		dialog.newElement();
		dialog.setElementType("multichoiceDialog");
		dialog.setContext(context);
		dialog.setTag(dialogTag);

		dialog.addHeader(dialogTag, getString(R.string.sett_mm_toolbar_opts_single), null, null, null, styles);

		dialog.addCheckbox(dialogTag, getString(R.string.remove), 1,
				getBoolean(context, "modMmDelToolbarShowSingle"));

		dialog.addSubCheckbox(dialogTag, getString(R.string.no_confirmation), 2,
				getBoolean(context, "modMmDelToolbarNoConfirmSingle"), true);

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.move), 3,
				getBoolean(context, MM_MOVE_TOOLBAR_SHOW_SINGLE.name()));

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.ctx_replace), 4,
				getBoolean(context, MM_REPLACE_TOOLBAR_SHOW_SINGLE.name()));

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.mark_done), 5,
				getBoolean(context, "modMmMarkDoneToolbarShowSingle"));

		int dialog_tag_index = 6;

		if (Modules.isModuleAvailable(context, R.integer.mod_aa_id, 300))
		{
			dialog.addSubCheckbox(dialogTag, getString(R.string.aa_never), 6,
					getBoolean(context, "modMmMarkDoneToolbarNeverAASingle"), true);

			dialog.addSubCheckbox(dialogTag, getString(R.string.aa_show_shorten_toolbar), 7,
					getBoolean(context, MM_SHORTEN_TOOLBAR_SHOW_SINGLE.name()), true);

			dialog.addSubCheckbox(dialogTag, getString(R.string.aa_show_lengthen_toolbar), 8,
					getBoolean(context, MM_LENGTHEN_TOOLBAR_SHOW_SINGLE.name()), true);

			dialog_tag_index = 9;
		}

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.notes), dialog_tag_index++,
				getBoolean(context, MM_NOTES_TOOLBAR_SHOW_SINGLE.name()));

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.toolbar_more) + "\n\n" + getString(R.string.sett_mm_toolbar_more_single) + " " + getString(R.string.nav_settings) + " > " + getString(R.string.sett_main_ctx_title), dialog_tag_index++,
				getBoolean(context, "modMmMoreToolbarSingle"));

		dialog.addHeader(dialogTag, getString(R.string.sett_mm_toolbar_opts_multi), null, null, null, styles);

		dialog.addCheckbox(dialogTag, getString(R.string.move_down), dialog_tag_index++,
				getBoolean(context, "modMmDownToolbarMulti"));

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.move_up), dialog_tag_index++,
				getBoolean(context, "modMmUpToolbarMulti"));

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.remove), dialog_tag_index++,
				getBoolean(context, "modMmDelToolbarShowSingle"));

		dialog.addSubCheckbox(dialogTag, getString(R.string.no_confirmation), dialog_tag_index++,
				getBoolean(context, "modMmDelToolbarNoConfirmMulti"), true);

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.move), dialog_tag_index++,
				getBoolean(context, MM_MOVE_TOOLBAR_SHOW_MULTI.name()));

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.ctx_replace), dialog_tag_index++,
				getBoolean(context, MM_REPLACE_TOOLBAR_SHOW_MULTI.name()));

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.mark_done), dialog_tag_index++,
				getBoolean(context, "modMmMarkDoneToolbarShowMulti"));

		dialog.addSubCheckbox(dialogTag, getString(R.string.no_confirmation), dialog_tag_index++,
				getBoolean(context, "modMmMarkDoneToolbarNoConfirmMulti"), true);

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.toolbar_more), dialog_tag_index++,
				getBoolean(context, "modMmMoreToolbarMulti"));

		dialog.addHeader(dialogTag, getString(R.string.sett_mm_toolbar_more_opts_multi), null, null, null, styles);

		dialog.addCheckbox(dialogTag, getString(R.string.move), dialog_tag_index++,
				getBoolean(context, MM_MORE_TOOLBAR_MULTI_MOVE.name()));

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.ctx_replace), dialog_tag_index++,
				getBoolean(context, MM_MORE_TOOLBAR_MULTI_REPLACE.name()));

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.ctx_enable_remind), dialog_tag_index++,
				getBoolean(context, MM_MORE_TOOLBAR_MULTI_ALARM_ON.name()));

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.ctx_disable_remind), dialog_tag_index++,
				getBoolean(context, MM_MORE_TOOLBAR_MULTI_ALARM_OFF.name()));


		if (Modules.isModuleAvailable(context, R.integer.mod_aa_id, 300))
		{
			dialog.addDivider(dialogTag);

			dialog.addCheckbox(dialogTag, getString(R.string.fix_fd), dialog_tag_index++,
					getBoolean(context, MM_MORE_TOOLBAR_MULTI_FD.name()));

			dialog.addDivider(dialogTag);

			dialog.addCheckbox(dialogTag, getString(R.string.unfix_fd), dialog_tag_index++,
					getBoolean(context, MM_MORE_TOOLBAR_MULTI_UNFD.name()));
		}

		if (Modules.isModuleAvailable(context, R.integer.mod_ts_id, 300))
		{
			dialog.addDivider(dialogTag);

			// The TS checkbox takes the current index and increments afterwards, so the top
			// toolbar entries below can use fixed offsets 0 to 3.
			dialog.addCheckbox(dialogTag, getString(R.string.turn_into_set), dialog_tag_index,
					getBoolean(context, MM_MORE_TOOLBAR_MULTI_CONVERT_TS.name()));
			dialog_tag_index++;
		}

		dialog.addHeader(dialogTag, getString(R.string.top_toolbar), null, null, null, styles);

		dialog.addCheckbox(dialogTag, getString(R.string.ctx_add_again), dialog_tag_index,
				getBoolean(context, MM_AB_ADD_AGAIN.name()));

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.ctx_add_before), dialog_tag_index + 1,
				getBoolean(context, MM_AB_ADD_BEFORE.name()));

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.ctx_split), dialog_tag_index + 2,
				getBoolean(context, MM_AB_SPLIT.name()));

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.ctx_replace), dialog_tag_index + 3,
				getBoolean(context, MM_AB_REPLACE.name()));

		dialog.show(getSupportFragmentManager(), dialogTag);
	}

	/**
	 * Mirror of showMultiMenuDialog: the same module checks decide whether ids 6 to 8 and the
	 * optional AA and TS entries exist, so both methods must be kept in step. The last two reads
	 * use id and id + 1 without incrementing.
	 */
	private void saveMultiMenuSettings(HashMap<Integer, Boolean> input)
	{
		if (input == null) return;

		putBoolean(context, "modMmDelToolbarShowSingle", input.get(1));
		putBoolean(context, "modMmDelToolbarNoConfirmSingle", input.get(2));
		putBoolean(context, MM_MOVE_TOOLBAR_SHOW_SINGLE.name(), input.get(3));
		putBoolean(context, MM_REPLACE_TOOLBAR_SHOW_SINGLE.name(), input.get(4));
		putBoolean(context, "modMmMarkDoneToolbarShowSingle", input.get(5));

		int id = 6;

		if (Modules.isModuleAvailable(context, R.integer.mod_aa_id, 300))
		{
			putBoolean(context, "modMmMarkDoneToolbarNeverAASingle", input.get(6));
			putBoolean(context, MM_SHORTEN_TOOLBAR_SHOW_SINGLE.name(), input.get(7));
			putBoolean(context, MM_LENGTHEN_TOOLBAR_SHOW_SINGLE.name(), input.get(8));
			id = 9;
		}

		putBoolean(context, MM_NOTES_TOOLBAR_SHOW_SINGLE.name(), input.get(id++));
		putBoolean(context, "modMmMoreToolbarSingle", input.get(id++));
		putBoolean(context, "modMmDownToolbarMulti", input.get(id++));
		putBoolean(context, "modMmUpToolbarMulti", input.get(id++));
		putBoolean(context, "modMmDelToolbarShowSingle", input.get(id++));
		putBoolean(context, "modMmDelToolbarNoConfirmMulti", input.get(id++));
		putBoolean(context, MM_MOVE_TOOLBAR_SHOW_MULTI.name(), input.get(id++));
		putBoolean(context, MM_REPLACE_TOOLBAR_SHOW_MULTI.name(), input.get(id++));
		putBoolean(context, "modMmMarkDoneToolbarShowMulti", input.get(id++));
		putBoolean(context, "modMmMarkDoneToolbarNoConfirmMulti", input.get(id++));
		putBoolean(context, "modMmMoreToolbarMulti", input.get(id++));
		putBoolean(context, MM_MORE_TOOLBAR_MULTI_MOVE.name(), input.get(id++));
		putBoolean(context, MM_MORE_TOOLBAR_MULTI_REPLACE.name(), input.get(id++));
		putBoolean(context, MM_MORE_TOOLBAR_MULTI_ALARM_ON.name(), input.get(id++));
		putBoolean(context, MM_MORE_TOOLBAR_MULTI_ALARM_OFF.name(), input.get(id++));

		if (Modules.isModuleAvailable(context, R.integer.mod_aa_id, 300))
		{
			putBoolean(context, MM_MORE_TOOLBAR_MULTI_FD.name(), input.get(id++));
			putBoolean(context, MM_MORE_TOOLBAR_MULTI_UNFD.name(), input.get(id++));
		}

		if (Modules.isModuleAvailable(context, R.integer.mod_ts_id, 300))
		{
			putBoolean(context, MM_MORE_TOOLBAR_MULTI_CONVERT_TS.name(), input.get(id++));
		}

		putBoolean(context, MM_AB_ADD_AGAIN.name(), input.get(id++));
		putBoolean(context, MM_AB_ADD_BEFORE.name(), input.get(id++));
		putBoolean(context, MM_AB_SPLIT.name(), input.get(id));
		putBoolean(context, MM_AB_REPLACE.name(), input.get(id + 1));
	}

	/**
	 * A single checkbox with id 1, read by saveFixAaSettings after onResult matches
	 * module_aa_name.
	 */
	public void showFixAaDialog(String dialogTag)
	{
		ensureFixAaDefaults();

		dialog = new FlexibleDialog(context);
		dialog.setParam("__FD_container_no_padding", "__FD_true");
		dialog.addElement("multichoiceDialog", dialogTag);
		dialog.setDismissible(false);
		dialog.setParam("__FD_show_check_all", "__FD_false");

		dialog.addCheckbox(dialogTag, getString(R.string.fix_only_against_aa), 1,
				getBoolean(context, FIX_ONLY_AGAINST_AA.name()));

		dialog.show(getSupportFragmentManager(), dialogTag);
	}

	/**
	 * Offers 1 and 5 minutes; a stored 1 selects position 0 and any other value selects 1, so the
	 * default 5 opens on 5 minutes. The title is also the tag, which onResult matches against
	 * sett_task_min_dur, and saveMinDuration maps position 0 to 1 and any other to 5.
	 */
	public void showMinDurationDialog()
	{
		dialog = new FlexibleDialog(context);
		String title = context.getString(R.string.sett_task_min_dur);
		dialog.setParam("title", title);
		dialog.setDismissible(false);

		dialog.addElement("multiLineSpinner", "value");
		dialog.setIntro(context.getString(R.string.sett_task_min_dur_sum) + "\n");

		String[] values = new String[2];

		int selection = getInt2(context, TASK_MIN_DURATION.name())
			== 1 ? 0 : 1;

		values[0] = "1" + context.getString(R.string.minute_abbr);
		values[1] = "5" + context.getString(R.string.minute_abbr);
		dialog.setOptions(values);
		dialog.setIntValue(selection);

		dialog.show(getSupportFragmentManager(), title);
	}

	/**
	 * Ids 1 to 3 and the NTO_DUR input come from showNewTaskDialog; the duration text is stored as
	 * typed for getInt2 to parse.
	 */
	private void saveNewTaskSettings(String dialogTag)
	{
		HashMap<Integer, Boolean> muli_input = dialog.getCheckedStates(dialogTag);
		if (muli_input == null) return;

		putBoolean(context, NTO_1_PER_LINE.name(), muli_input.get(1));
		putBoolean(context, NTO_ULTRA_FD.name(), muli_input.get(2));
		putBoolean(context, NTO_ULTRA_ALARM.name(), muli_input.get(3));

		putString2(context, NTO_DUR.name(), dialog.getNumberText(NTO_DUR.name()));
	}

	/**
	 * Clears notes, new tasks, projects and goal data, then deletes only "value" rows with id
	 * above 10, keeping rows with ids up to 10. The Ops reset calls at the end follow the table
	 * clears so they run after the data is gone.
	 */
	private void resetAllData()
	{
		resetNotes();
		resetNewTasks();
		db.clearTable("project");

		resetGoalData();

		db.deleteWhere("value", "id > 10", null);

		Ops.resetDayLists(context, "reset");
		Ops.resetTaskSets("reset");
		Ops.resetTasks("reset");
		Ops.resetTrackers(context, "reset");
		Ops.resetTrackerGroups(context, "reset");
	}

	/**
	 * Five checkboxes with ids 1 to 5, two number inputs keyed by PrefKey names and four keyed by
	 * dialogTag plus a suffix; saveDayPlanSettings reads the same keys. The reset button removes
	 * all day plan settings so the defaults apply, then dismisses, finishes and refreshes views
	 * without going through onResult.
	 */
	public void showFixSettings(String dialogTag)
	{
		ensureDayPlanDefaults();

		dialog = new FlexibleDialog(context);
		dialog.setDismissible(false);
		dialog.addElement("multichoiceDialog", dialogTag);
		dialog.setParam("__FD_show_check_all", "__FD_false");
		dialog.setContext(context);

		dialog.addHeader(dialogTag, null, getString(R.string.sett_task_height_header), null, null, styles);

		dialog.addCheckbox(dialogTag, getString(R.string.sett_task_set_height), 1,
				getBoolean(context, DAY_PLAN_SET_HEIGHT.name()));

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.sett_task_notes_height), 2,
				getBoolean(context, DAY_PLAN_SET_NOTES_HEIGHT.name()));

		dialog.addDivider(dialogTag);

		dialog.addCheckbox(dialogTag, getString(R.string.sett_task_name_txt_size), 3,
				getBoolean(context, DAY_PLAN_SET_NAME_TXT_SIZE.name()));

		dialog.addCheckbox(dialogTag, getString(R.string.sett_task_name_max_lines), 4,
				getBoolean(context, DAY_PLAN_SET_NAME_MAX_LINES.name()));

		dialog.addCheckbox(dialogTag, getString(R.string.sett_task_name_bold), 5,
				getBoolean(context, DAY_PLAN_NAME_BOLD.name()));

		dialog.addDivider(dialogTag);

		dialog.addElement("numberInput", DAY_PLAN_SHOW_NOTES_FROM.name());
		dialog.setIntValue(getInt2(context, DAY_PLAN_SHOW_NOTES_FROM.name()));
		dialog.setText(getString(R.string.sett_task_height_show_notes_from));

		dialog.addElement("numberInput", DAY_PLAN_NOTES_NEXT_LINE_EVERY.name());
		dialog.setIntValue(getInt2(context, DAY_PLAN_NOTES_NEXT_LINE_EVERY.name()));
		dialog.setText(getString(R.string.sett_task_height_notes_next_line_every));

		dialog.addDivider(dialogTag);

		dialog.addElement("numberInput", dialogTag + "numberInputmin");
		dialog.setIntValue(getInt2(context, DAY_PLAN_ELEM_MIN_HEIGHT.name()));
		dialog.setText(getString(R.string.sett_task_height_min));

		dialog.addElement("numberInput", dialogTag + "numberInputbase");
		dialog.setIntValue(getInt2(context, DAY_PLAN_ELEM_BASE_HEIGHT.name()));
		dialog.setText(getString(R.string.sett_task_height_base));

		dialog.addElement("numberInput", dialogTag + "numberInputmax");
		dialog.setIntValue(getInt2(context, DAY_PLAN_ELEM_MAX_HEIGHT.name()));
		dialog.setText(getString(R.string.sett_task_height_max));

		dialog.addElement("numberInput", dialogTag + "numberInputfixed");
		dialog.setIntValue(getInt2(context, DAY_PLAN_ELEM_FIXED_HEIGHT.name()));
		dialog.setText(getString(R.string.sett_task_height_fixed));

		dialog.addDivider(dialogTag);

		dialog.addElement("button", "reset");
		dialog.setText(AppUtils.getStringOrDefault(context, R.string.reset_to_default, "reset"));
		dialog.setItemClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					clearDayPlanSettings(context);

					dialog.dismiss();
					finish();

					AppUtils.refreshViews(context);
				}
			});

		dialog.show(getSupportFragmentManager(), dialogTag);
	}

	/**
	 * For each weekday number in DateTimeUtils order it adds a heading and two inputs named "name"
	 * and "tgln" plus that number, prefilled only when a non-empty value is stored;
	 * saveDayThemeNames reads them back by the same names.
	 */
	public void showDayThemesDialog(String dialogTag)
	{
		dialog = new FlexibleDialog(context);
		dialog.setParam("__FD_container_no_padding", "__FD_true");

		dialog.addElement("text", "intro");

		for (int weekDayNr : DateTimeUtils.getWeekDayOrder(context))
		{
			String day = DateTimeUtils.getWeekdayName(weekDayNr, false);
			String weekDayName = getString2(context, DAY_NAME.name() + weekDayNr);
			String dayTagline = getString2(context, DAY_TAGLINE.name() + weekDayNr);

			dialog.addElement("separator", "head" + weekDayNr);
			dialog.setH3(day);

			dialog.addElement("textInput", "name" + weekDayNr);
			dialog.setHintResource(R.string.name);

			if (!AppUtils.isEmpty(weekDayName))
				dialog.setInitialValue(weekDayName);

			dialog.addElement("textInput", "tgln" + weekDayNr);
			dialog.setHintResource(R.string.description);

			if (!AppUtils.isEmpty(dayTagline))
				dialog.setInitialValue(dayTagline);
		}

		dialog.show(getSupportFragmentManager(), dialogTag);
	}

	/**
	 * All checkboxes belong to the "mainCtx" group, and the dialog is shown under the
	 * sett_main_ctx_title text, which onResult matches. Ids count up across three sections,
	 * skipping entries whose module or debug flag is off; the save branch in onResult depends on
	 * this exact order.
	 */
	public void showContextMenuDialog()
	{
		dialog = new FlexibleDialog(context);
		dialog.setParam("__FD_container_no_padding", "__FD_true");
		dialog.setDismissible(false);

		dialog.addElement("multichoiceDialog", "mainCtx");
		dialog.setContext(context);

		dialog.addHeader("mainCtx", getString(R.string.sett_main_ctx_sum), null, null, null, styles);

		dialog.addHeader("mainCtx", null, getString(R.string.sett_main_ctx_main) + ":", null, null, styles);

		dialog.addCheckbox("mainCtx", getString(R.string.edit), 1,
				getBoolean(context, "mCtxEdit1"));

		dialog.addDivider("mainCtx");

		dialog.addCheckbox("mainCtx", getString(R.string.notes), 2,
				getBoolean(context, "mCtxNotes1"));

		dialog.addDivider("mainCtx");

		// Starts at 3 and becomes 4 when the checklist entry took id 3, so the next entry gets the
		// first free id either way.
		int dialog_tag_index = 3;

		if (Modules.isModuleAvailable(context, R.integer.mod_checklist_id, 300))
		{
			dialog.addCheckbox("mainCtx", getString(R.string.checklist), 3,
					getBoolean(context, "mCtxChecklist1"));

			dialog.addDivider("mainCtx");
			dialog_tag_index = 4;
		}

		if (Modules.isModuleAvailable(context, R.integer.mod_pt_id, 300))
		{
			dialog.addCheckbox("mainCtx", getString(R.string.parallels), dialog_tag_index,
					getBoolean(context, "mCtxParallels1"));

			dialog.addDivider("mainCtx");
			dialog_tag_index++;
		}

		dialog.addCheckbox("mainCtx", getString(R.string.mark_done), dialog_tag_index++,
				getBoolean(context, "mCtxDone1"));

		dialog.addSubCheckbox("mainCtx", getString(R.string.day_list_ctx_mark_done_hide),
				dialog_tag_index++, getBoolean(context, "mCtxDoneHide1"), true);

		dialog.addDivider("mainCtx");

		dialog.addCheckbox("mainCtx", getString(R.string.set_start_time), dialog_tag_index++,
				getBoolean(context, MCTX_START_TIME.name()));

		dialog.addDivider("mainCtx");

		dialog.addCheckbox("mainCtx", getString(R.string.ctx_add_again), dialog_tag_index++,
				getBoolean(context, "mCtxAddSame1"));

		dialog.addDivider("mainCtx");

		dialog.addCheckbox("mainCtx", getString(R.string.ctx_replace), dialog_tag_index++,
				getBoolean(context, "mCtxReplace1"));

		dialog.addDivider("mainCtx");

		dialog.addCheckbox("mainCtx", getString(R.string.remove), dialog_tag_index++,
				getBoolean(context, "mCtxRemove1"));

		dialog.addSubCheckbox("mainCtx", getString(R.string.no_confirmation),
				dialog_tag_index++, getBoolean(context, "mCtxRemoveNoConf1"), true);

		dialog.addDivider("mainCtx");

		dialog.addCheckbox("mainCtx", getString(R.string.move), dialog_tag_index++,
				getBoolean(context, "mCtxMove1"));

		dialog.addDivider("mainCtx");

		dialog.addCheckbox("mainCtx", getString(R.string.ctx_add_before), dialog_tag_index++,
				getBoolean(context, "mCtxAddBefore1"));

		dialog.addDivider("mainCtx");

		dialog.addCheckbox("mainCtx", getString(R.string.ctx_split), dialog_tag_index++,
				getBoolean(context, "mCtxSplit1"));

		dialog.addDivider("mainCtx");

		String summary = getString(R.string.ctx_disable_remind) + "\n" +
			getString(R.string.ctx_enable_remind);

		dialog.addCheckbox("mainCtx", summary, dialog_tag_index++,
				getBoolean(context, "mCtxNotif1"));

		if (Modules.isModuleAvailable(context, R.integer.mod_aa_id, 300))
		{
			dialog.addDivider("mainCtx");

			dialog.addCheckbox("mainCtx", getString(R.string.fix_fd) + "\n" + getString(R.string.unfix_fd), dialog_tag_index++,
					getBoolean(context, "mCtxFD1"));

			dialog.addDivider("mainCtx");

			dialog.addCheckbox("mainCtx", getString(R.string.fix_fs) + "\n" + getString(R.string.unfix_fs), dialog_tag_index++,
					getBoolean(context, "mCtxFS1"));
		}

		dialog.addDivider("mainCtx");
		dialog.addCheckbox("mainCtx", getString(R.string.history_cal), dialog_tag_index++,
				getBoolean(context, "mCtxHistory"));

		if (Main.debugDump)
		{
			dialog.addDivider("mainCtx");
			dialog.addCheckbox("mainCtx", getString(R.string.history_graph), dialog_tag_index,
					getBoolean(context, "mCtxHistoryGraph1"));

			dialog_tag_index++;
		}

		dialog.addHeader("mainCtx", null, getString(R.string.sett_main_ctx_more) + ":", null, null, styles);

		dialog.addCheckbox("mainCtx", getString(R.string.edit), dialog_tag_index++,
				getBoolean(context, "mCtxEdit2"));

		dialog.addDivider("mainCtx");

		dialog.addCheckbox("mainCtx", getString(R.string.notes), dialog_tag_index++,
				getBoolean(context, "mCtxNotes2"));

		dialog.addDivider("mainCtx");

		if (Modules.isModuleAvailable(context, R.integer.mod_checklist_id, 300))
		{
			dialog.addCheckbox("mainCtx", getString(R.string.checklist), dialog_tag_index,
					getBoolean(context, "mCtxChecklist2"));

			dialog.addDivider("mainCtx");
			dialog_tag_index++;
		}

		if (Modules.isModuleAvailable(context, R.integer.mod_pt_id, 300))
		{
			dialog.addCheckbox("mainCtx", getString(R.string.parallels), dialog_tag_index,
					getBoolean(context, "mCtxParallels2"));

			dialog.addDivider("mainCtx");
			dialog_tag_index++;
		}

		dialog.addCheckbox("mainCtx", getString(R.string.mark_done), dialog_tag_index++,
				getBoolean(context, "mCtxDone2"));

		dialog.addSubCheckbox("mainCtx", getString(R.string.day_list_ctx_mark_done_hide),
				dialog_tag_index++, getBoolean(context, "mCtxDoneHide2"), true);

		dialog.addDivider("mainCtx");

		dialog.addCheckbox("mainCtx", getString(R.string.ctx_add_again), dialog_tag_index++,
				getBoolean(context, "mCtxAddSame2"));

		dialog.addDivider("mainCtx");

		dialog.addCheckbox("mainCtx", getString(R.string.ctx_replace), dialog_tag_index++,
				getBoolean(context, "mCtxReplace2"));

		dialog.addDivider("mainCtx");

		dialog.addCheckbox("mainCtx", getString(R.string.remove),
				dialog_tag_index++, getBoolean(context, "mCtxRemove2"));

		dialog.addSubCheckbox("mainCtx", getString(R.string.no_confirmation),
				dialog_tag_index++, getBoolean(context, "mCtxRemoveNoConf2"), true);

		dialog.addDivider("mainCtx");

		dialog.addCheckbox("mainCtx", getString(R.string.move), dialog_tag_index++,
				getBoolean(context, "mCtxMove2"));

		dialog.addDivider("mainCtx");

		dialog.addCheckbox("mainCtx", getString(R.string.ctx_add_before), dialog_tag_index++,
				getBoolean(context, "mCtxAddBefore2"));

		dialog.addDivider("mainCtx");

		dialog.addCheckbox("mainCtx", getString(R.string.ctx_split), dialog_tag_index++,
				getBoolean(context, "mCtxSplit2"));

		dialog.addDivider("mainCtx");

		summary = getString(R.string.ctx_disable_remind) + "\n" +
			getString(R.string.ctx_enable_remind);

		dialog.addCheckbox("mainCtx", summary, dialog_tag_index++,
				getBoolean(context, "mCtxNotif2"));

		if (Modules.isModuleAvailable(context, R.integer.mod_aa_id, 300))
		{
			dialog.addDivider("mainCtx");

			dialog.addCheckbox("mainCtx", getString(R.string.fix_fd) + "\n" + getString(R.string.unfix_fd), dialog_tag_index++,
					getBoolean(context, "mCtxFD2"));

			dialog.addDivider("mainCtx");

			dialog.addCheckbox("mainCtx", getString(R.string.fix_fs) + "\n" + getString(R.string.unfix_fs), dialog_tag_index++,
					getBoolean(context, "mCtxFS2"));
		}
		dialog.addDivider("mainCtx");
		dialog.addCheckbox("mainCtx", getString(R.string.history_cal), dialog_tag_index++,
				getBoolean(context, "mCtxHistory2"));

		if (Main.debugDump)
		{
			dialog.addDivider("mainCtx");
			dialog.addCheckbox("mainCtx", getString(R.string.history_graph), dialog_tag_index,
					getBoolean(context, "mCtxHistoryGraph2"));

			dialog_tag_index++;
		}

		dialog.addHeader("mainCtx", null, getString(R.string.top_toolbar) + ":", null, null, styles);

		dialog.addCheckbox("mainCtx", getString(R.string.edit), dialog_tag_index++,
				getBoolean(context, MCTX_EDIT.name()));

		dialog.addDivider("mainCtx");

		dialog.addCheckbox("mainCtx", getString(R.string.notes), dialog_tag_index++,
				getBoolean(context, MCTX_NOTES.name()));

		if (Modules.isModuleAvailable(context, R.integer.mod_checklist_id, 300))
		{
			dialog.addDivider("mainCtx");

			dialog.addCheckbox("mainCtx", getString(R.string.checklist), dialog_tag_index,
					getBoolean(context, MCTX_CHECKLIST.name()));

			dialog_tag_index++;
		}

		if (Modules.isModuleAvailable(context, R.integer.mod_pt_id, 300))
		{
			dialog.addDivider("mainCtx");

			dialog.addCheckbox("mainCtx", getString(R.string.parallels), dialog_tag_index,
					getBoolean(context, MCTX_PT.name()));

			dialog_tag_index++;
		}

		dialog.addDivider("mainCtx");

		// The search checkbox and its sub checkbox take the current index and the one after it
		// without incrementing, matching the id and id + 1 reads in onResult.
		dialog.addCheckbox("mainCtx", getString(R.string.search), dialog_tag_index,
				getBoolean(context, MCTX_SEARCH_WHEN_1_MARKED.name()));

		dialog.addSubCheckbox("mainCtx", getString(R.string.search_adds_before), dialog_tag_index + 1,
				getBoolean(context, MCTX_SEARCH_ADDS_BEFORE.name()), true);

		dialog.show(getSupportFragmentManager(), getString(R.string.sett_main_ctx_title));
	}

	/**
	 * Two checkboxes, ids 1 and 2, in the "everydayTasks" group; the sett_notes_title text is the
	 * tag onResult matches.
	 */
	public void showNotesDialog()
	{
		dialog = new FlexibleDialog(context);
		dialog.setParam("__FD_container_no_padding", "__FD_true");
		dialog.setDismissible(false);

		dialog.addElement("multichoiceDialog", "everydayTasks");

		dialog.addHeader("everydayTasks", getString(R.string.sett_notes_question), null, null, null, styles);
		dialog.addHeader("everydayTasks", null, getString(R.string.task_notes) + ":", null, null, styles);

		dialog.addCheckbox("everydayTasks", getString(R.string.show_note_utn), 1,
				getBoolean(context, "notesTaskUnderName"));

		dialog.addDivider("everydayTasks");

		dialog.addCheckbox("everydayTasks", getString(R.string.show_note_amd), 2,
				getBoolean(context, "notesTaskMarkDone"));

		dialog.show(getSupportFragmentManager(), getString(R.string.sett_notes_title));
	}

	/**
	 * Removes each of the eleven day plan keys from the database and both caches, so every getter
	 * falls back to the defaults from ensureDayPlanDefaults.
	 */
	private static void clearDayPlanSettings(Context context)
	{
		String[] dayPlanSettings = new String[] {
			DAY_PLAN_SET_HEIGHT.name(), DAY_PLAN_SET_NOTES_HEIGHT.name(),
			DAY_PLAN_SET_NAME_TXT_SIZE.name(), DAY_PLAN_SET_NAME_MAX_LINES.name(),
			DAY_PLAN_NAME_BOLD.name(),
			DAY_PLAN_SHOW_NOTES_FROM.name(),
			DAY_PLAN_NOTES_NEXT_LINE_EVERY.name(),
			DAY_PLAN_ELEM_MIN_HEIGHT.name(),
			DAY_PLAN_ELEM_BASE_HEIGHT.name(),
			DAY_PLAN_ELEM_MAX_HEIGHT.name(),
			DAY_PLAN_ELEM_FIXED_HEIGHT.name()
		};

		for (String dayPlanSetting : dayPlanSettings)
		{
			removeSetting(context, dayPlanSetting);
		}
	}

	/**
	 * Checkboxes 1 to 3 map to the TTS flags. The max-words spinner has "no limit" at position 0
	 * and the numbers 1 to 10 at their own positions, so the stored index equals the word limit,
	 * with 0 meaning none. The delimiter spinner starts with a plain space at position 0.
	 * saveTtsSettingsFromDialog stores both positions as they are.
	 */
	public void showTtsDialog(String dialogTag)
	{
		ensureTtsDefaults();

		dialog = new FlexibleDialog(context);
		dialog.setDismissible(false);

		dialog.addElement("multichoiceDialog", dialogTag);
		dialog.setParam("__FD_show_check_all", "__FD_false");
		dialog.setContext(context);

		dialog.addCheckbox(dialogTag, getString(R.string.sett_tts_names), 1,
				getBoolean(context, TTS_NAMES.name()));
		dialog.addSubCheckbox(dialogTag, getString(R.string.sett_tts_slightly_verbose),
				2, getBoolean(context, TTS_SLIGHTLY_VERBOSE.name()), false);
		dialog.addSubCheckbox(dialogTag, getString(R.string.sett_tts_verbose), 3,
				getBoolean(context, TTS_VERBOSE.name()), true);
		dialog.addElement("labelSpinner", "maxWords");

		String[] maxWords = new String[11];
		maxWords[0] = getString(R.string.no_limit);

		for (int i = 1; i <= 10; i++)
		{
			maxWords[i] = "" + i;
		}

		dialog.setOptions(maxWords);
		dialog.setText(getString(R.string.sett_tts_max_words));

		dialog.setIntValue(getInt2(context, TTS_NAMES_MAX_WORDS.name()));
		dialog.addElement("labelSpinner", "delimiter");

		String[] delimiters = {" ", getString(R.string.new_line), getString(R.string.dot), getString(R.string.comma), getString(R.string.hyphen)};
		dialog.setOptions(delimiters);
		dialog.setText(getString(R.string.sett_tts_delimiter));
		dialog.setIntValue(getInt2(context, TTS_NAMES_DELIMITER.name()));

		int sep = 4;
		dialog.addElement("separator", "head" + sep);
		dialog.setH3Res(R.string.tts_vars);

		int txtid = 5;
		dialog.addElement("text", "text" + txtid);
		dialog.setTextRes(R.string.tts_vars_desc);

		// The "name" input holds TTS_CODE_NAME and is saved back as text.
		dialog.addElement("textInput", "name");
		dialog.setTextRes(R.string.tts_vars_name);
		dialog.setInitialValue(getString2(context, TTS_CODE_NAME.name()));

		dialog.show(getSupportFragmentManager(), dialogTag);
	}

	/**
	 * Position 0 defaults mean no word limit and a space delimiter.
	 */
	private static void ensureTtsDefaults()
	{
		if (ttsDefaultsSet) return;
		ttsDefaultsSet = true;

		booleanDefaults.put(TTS_NAMES.name(), true);
		booleanDefaults.put(TTS_SLIGHTLY_VERBOSE.name(), true);
		booleanDefaults.put(TTS_VERBOSE.name(), true);
		intDefaults.put(TTS_NAMES_MAX_WORDS.name(), 0);
		intDefaults.put(TTS_NAMES_DELIMITER.name(), 0);
	}

	/**
	 * Checkboxes 1 and 2 plus two number inputs keyed dialogTag + "numberInput1" and
	 * "numberInput2"; saveDrawerSettings reads the same keys.
	 */
	public void showDrawerDialog(String dialogTag) {
		ensureDrawerDefaults();

		dialog = new FlexibleDialog(context);

		dialog.setParam("title", dialogTag);

		dialog.setParam("__FD_show_check_all", "__FD_false");
		dialog.setDismissible(false);

		dialog.addElement("multichoiceDialog", dialogTag);

		dialog.setContext(context);

		dialog.addCheckbox(dialogTag, getString(R.string.expand_md), 1,
				getBoolean(context, DRAWER_EXPAND_MD.name()));

		dialog.addSubCheckbox(dialogTag, getString(R.string.expand_md_if_possible), 2,
				getBoolean(context, DRAWER_EXPAND_MD_IF_POSSIBLE.name()), true);

		dialog.addDivider(dialogTag);

		dialog.addElement("numberInput", dialogTag + "numberInput1");
		dialog.setIntValue(getInt2(context, DRAWER_EXPAND_TIME1.name()));
		dialog.setText(getString(R.string.expand_time1));

		dialog.addElement("numberInput", dialogTag + "numberInput2");
		dialog.setIntValue(getInt2(context, DRAWER_EXPAND_TIME2.name()));
		dialog.setText(getString(R.string.expand_time2));

		dialog.show(getSupportFragmentManager(), dialogTag);
	}

	/**
	 * Two checkboxes, ids 1 and 2, read by saveTaskWidgetSettings.
	 */
	public void showTaskWidgetDialog(String dialogTag) {
		ensureTaskWidgetDefaults();

		dialog = new FlexibleDialog(context);

		dialog.setParam("title", dialogTag);

		dialog.setParam("__FD_show_check_all", "__FD_false");
		dialog.setDismissible(false);

		dialog.addElement("multichoiceDialog", dialogTag);

		dialog.setContext(context);

		dialog.addCheckbox(dialogTag, getString(R.string.expand_md), 1,
				getBoolean(context, TASK_WIDGET_EXPAND_MD.name()));

		dialog.addSubCheckbox(dialogTag, getString(R.string.expand_md_if_possible), 2,
				getBoolean(context, TASK_WIDGET_EXPAND_MD_IF_POSSIBLE.name()), true);

		dialog.show(getSupportFragmentManager(), dialogTag);
	}

	/**
	 * word prefills the input and value, when non-empty, is shown as the dialog's error;
	 * handlePromoCode calls this again to let the user correct a rejected code. Nothing is shown
	 * when AppUtils.ensureNetworkForAd returns false.
	 */
	public void showPromoCodeEntry(String dialogTag, String word, String value)
	{
		if (!AppUtils.ensureNetworkForAd(context, waitDialog, true, true)) return;

		dialog = new FlexibleDialog(context);

		if (!AppUtils.isEmpty(value)) dialog.setParam("error", value);

		dialog.addElement("textInput", dialogTag);
		dialog.setElementArgument("seamless", true);
		dialog.setElementArgument("TEXT_BIG", true);
		dialog.setElementArgument("TEXT_CENTER", true);

		dialog.setHintText(getString(R.string.sett_promo_codes_hint));

		if (!AppUtils.isEmpty(word)) dialog.setInitialValue(word);

		dialog.setCursorEnd();
		dialog.setRequestFocus();

		FlexibleDialog.showDialog(context, dialog, dialogTag);
	}

	/**
	 * Rebuilds categoryNames before the listeners use it, then shows a backup button, a details
	 * row with the cleanable and total task counts that lists the unused tasks when tapped, and
	 * the cleanup and reset actions. Both action listeners close this dialog and call this method
	 * again afterwards to show fresh counts.
	 */
	private void showCleanupDialog()
	{
		categoryNames = AppUtils.buildCategoryNames(context, db.getCategories(1, true), true, false);

		cleanupDialog = new FlexibleDialog(context);

		final String title = getString(R.string.sett_cleanup_title);
		cleanupDialog.setParam("title", title);

		cleanupDialog.setParam("__FD_container_no_padding", "__FD_true");
		cleanupDialog.setParam("__FD_leftButton", "__FD_hide");
		cleanupDialog.setParam("__FD_rightButton", "__FD_hide");

		cleanupDialog.addElement("button", "backup");
		cleanupDialog.setOnStartRunnable(new Runnable() {
				@Override
				public void run() {
					cleanupDialog.setButtonStyleRes("backup", R.string.sett_cleanup_make_backup, 1);
				}
			});

		cleanupDialog.setItemClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View p1)
				{
					AppUtils.startBackupActivity(context, (byte) 100, Ops.getTodayId(context), title);
				}
			});

		cleanupDialog.addElement("listDialog", "opts");

		cleanupDialog.setContext(context);

		cleanupDialog.addHeader("opts", getString(R.string.details), null, null, null, styles);

		// The string takes two arguments: db.tableSize for the unused-task condition first, then
		// the row count of new_task.
		int cleaningXML = db.countRows("new_task");

		String displayText = getString(R.string.sett_cleanup_tasks_cleanable,
				db.tableSize("new_task", db.unusedTaskCondition(), null), cleaningXML);
		cleanupDialog.setItemListener("opts", displayText, makeReadTasksListener(displayText));
		cleanupDialog.addButton("opts", displayText);

		cleanupDialog.addHeader("opts", getString(R.string.actions), null, null, null, styles);

		displayText = getString(R.string.sett_cleanup_tasks);
		cleanupDialog.setItemListener("opts", displayText, cleanupClickListener);
		cleanupDialog.addButton("opts", displayText);
		cleanupDialog.addDivider("opts");

		displayText = getString(R.string.sett_reset);
		cleanupDialog.setItemListener("opts", displayText, resetClickListener);
		cleanupDialog.addButton("opts", displayText);

		cleanupDialog.show(getSupportFragmentManager(), "cleanup");
	}

	/**
	 * Clears trackers, notes, new tasks and projects before the goal table; each reset helper also
	 * calls its Ops reset, and the Ops calls at the end repeat them after the goal table is
	 * cleared.
	 */
	private void resetGoalData() {
		resetTracker();
		resetNotes();
		resetNewTasks();
		resetProjects();

		resetTracker();
		db.clearTable("goal");

		Ops.resetDayLists(context, "reset");
		Ops.resetTaskSets("reset");
		Ops.resetTasks("reset");
		Ops.resetTrackers(context, "reset");
		Ops.resetTrackerGroups(context, "reset");
	}

	/**
	 * On tap it shows a toast and the wait dialog, then on the handler thread loads the unused
	 * tasks ordered by category_id and builds one red heading per category followed by its task
	 * titles. The wait dialog closes when the list dialog starts.
	 */
	private View.OnClickListener makeReadTasksListener(final String title)
	{
		return new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					AppUtils.showToastById(context, R.string.reading_tasks, "short");
					FlexibleDialog.showDialog(context, waitDialog, "wait");

					AppUtils.postRunnable(context, handler, new Runnable()
						{
							@Override
							public void run()
							{
								FlexibleDialog popUp = new FlexibleDialog(context);

								popUp.setParam("title", title);
								popUp.setParam("__FD_leftButton", "__FD_hide");
								popUp.setOnStartRunnable(new Runnable()
									{
										@Override
										public void run()
										{
											FlexibleDialog.close(waitDialog);
										}
									});

								List<Task> undoneTasks = db.getTasks(db.unusedTaskCondition(), null, "category_id");

								String text = "";
								// The sentinel -100 guarantees the first task opens a heading.
								// Grouping depends on the query's category order: tasks in
								// categories 2, 2, 5 give heading 2 with two titles, then heading
								// 5 with one.
								int lastCatId = -100;

								boolean firstText = true;
								for (Task undoneTask : undoneTasks)
								{
									int catId = undoneTask.getCategoryId();

									if (lastCatId != catId)
									{
										if (!firstText)
										{
											popUp.addElement("text", "t");
											popUp.setText(text);

											text = "";
										}

										popUp.addElement("separator", "s");
										popUp.setH3(categoryNames.get(catId));
										popUp.setCC("red");

										lastCatId = catId;
									}

									text = text + undoneTask.getTitle() + "\n\n";
									firstText = false;
								}

								// tasks of the last category
								if (!firstText)
								{
									popUp.addElement("text", "t");
									popUp.setText(text);
								}

								FlexibleDialog.showDialog(context, popUp, "display");
							}
						}, false, true);
				}
			};
	}

	/**
	 * Opens a dialog with nine unchecked options whose ids 1 to 9 match the res.get checks below.
	 * Pressing remove posts the deletions to the handler thread, then closes the dialog, rebuilds
	 * the cleanup dialog and shows a restart notice. This listener replaces the dialog field.
	 */
	View.OnClickListener resetClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View p1)
		{
			dialog = new FlexibleDialog(context);
			dialog.setParam("title", getString(R.string.sett_reset_dialog));
			dialog.setParam("__FD_container_no_padding", "__FD_true");

			dialog.setParam("__FD_rightButton", getString(R.string.remove));
			dialog.setRightClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						AppUtils.postRunnable(context, handler, new Runnable()
							{
								@Override
								public void run()
								{
									if (dialog == null) return;

									HashMap<Integer, Boolean> res = dialog.getCheckedStates("cats");
									if (res == null) return;

									// Option 1 runs several resets at once; the later options can
									// repeat some of its work if also ticked, since each helper
									// only clears tables.
									if (res.get(1))
									{
										// all but settings
										resetParallels();
										resetTaskSets();
										resetNotes();
										resetTags();
										resetAllData();
										resetMonitoredGoals();
									}

									if (res.get(2))
									{
										// schedules
										resetParallels();
									}

									if (res.get(3))
									{
										// monitors
										resetTracker();
									}

									if (res.get(4))
									{
										// task sets
										resetTaskSets();
									}

									// Option 5 clears schedules, task set links, notes and new
									// tasks, deletes "H" tags and trackers with type_id 0, then
									// resets the Ops caches and rebuilds the search index so
									// search stops finding removed tasks.
									if (res.get(5))
									{
										// tasks
										resetParallels();
										resetTaskSetMappings();
										resetNotes();
										resetNewTasks();
										commitTrackerChanges();
										db.deleteWhere("tag", "type = ? ", new String[] {"H"});

										db.deleteWhere("tracker", "type_id = 0", null);

										Ops.resetDayLists(context, "reset");
										Ops.resetTaskSets("reset");
										Ops.resetTasks("reset");
										Ops.resetTrackers(context, "reset");
										Ops.resetTrackerGroups(context, "reset");

										db.rebuildSearchIndex(true);
									}

									if (res.get(6))
									{
										// log records
										resetManualTracking();
									}

									if (res.get(7))
									{
										// logs
										resetMonitoredGoals();
									}

									if (res.get(8))
									{
										// tags
										resetTags();
									}


									// Option 9 clears the config table and AppUtils preferences
									// through resetConfig.
									if (res.get(9))
									{
										// settings
										resetConfig();
									}

									FlexibleDialog.close(dialog);

									FlexibleDialog.close(cleanupDialog);
									showCleanupDialog();

									AppUtils.showRestartNotice(context, null);
								}
							}, false, true);
					}
				});
			// Cancel closes this dialog and the wait dialog but leaves the cleanup dialog open.
			dialog.setLeftClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						FlexibleDialog.close(dialog);
						FlexibleDialog.close(waitDialog);
					}
				});

			dialog.addElement("multichoiceDialog", "cats");
			dialog.setContext(context);
			boolean checked;

			int id = 1;
			checked = false;
			dialog.addCheckbox("cats", getString(R.string.sett_reset_all_but_sett), id++, checked);

			checked = false;
			dialog.addDivider("cats");
			dialog.addCheckbox("cats", getString(R.string.sett_reset_schedules), id++, checked);

			checked = false;
			dialog.addDivider("cats");
			dialog.addCheckbox("cats", getString(R.string.sett_reset_monitors), id++, checked);

			checked = false;
			dialog.addDivider("cats");
			dialog.addCheckbox("cats", getString(R.string.sett_reset_ts), id++, checked);

			checked = false;
			dialog.addDivider("cats");
			dialog.addCheckbox("cats", getString(R.string.sett_reset_tasks), id++, checked);

			checked = false;
			dialog.addDivider("cats");
			dialog.addCheckbox("cats", getString(R.string.sett_reset_log_rec), id++, checked);

			checked = false;
			dialog.addDivider("cats");
			dialog.addCheckbox("cats", getString(R.string.sett_reset_logs), id++, checked);

			checked = false;
			dialog.addDivider("cats");
			dialog.addCheckbox("cats", getString(R.string.sett_reset_tags), id++, checked);

			checked = false;
			dialog.addDivider("cats");
			dialog.addCheckbox("cats", getString(R.string.sett_reset_settings), id++, checked);

			FlexibleDialog.showDialog(context, dialog, "resetDB");
		}
	};

	/**
	 * Shows one checkbox per entry of categoryNames, ids 1..n in array order. On remove, checkbox
	 * i+1 maps to categoryNames.keyAt(i). Example: entries with keys 2 and 5 get ids 1 and 2, so
	 * ticking only id 2 deletes category 5. With nothing ticked the wait dialog closes and the
	 * chooser stays open.
	 */
	View.OnClickListener cleanupClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View p1)
		{
			dialog = new FlexibleDialog(context);
			dialog.setParam("title", getString(R.string.sett_cleanup_cats));
			dialog.setParam("__FD_container_no_padding", "__FD_true");

			dialog.setParam("__FD_rightButton", getString(R.string.remove));
			dialog.setRightClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						AppUtils.showToastById(context, R.string.loading_dialog_title, "short");
						FlexibleDialog.showDialog(context, waitDialog, "wait");

						AppUtils.postRunnable(context, handler, new Runnable()
							{
								@Override
								public void run()
								{
									if (dialog == null) return;

									HashMap<Integer, Boolean> deleteTheseCats = dialog.getCheckedStates("cats");
									if (deleteTheseCats == null) return;

									List<Integer> deleteTheseCategories = new ArrayList<Integer>();
									int id = 1;
									// Each id from 1 to the category count is unboxed, so
									// getCheckedStates must return a state for every checkbox
									// added below.
									for (int i = 0; i < categoryNames.size(); i++)
									{
										boolean deleteThis = deleteTheseCats.get(id++);
										if (deleteThis) deleteTheseCategories.add(categoryNames.keyAt(i));
									}

									if (deleteTheseCategories.size() == 0)
									{
										FlexibleDialog.close(waitDialog);
										return;
									}

									db.deleteCategories(deleteTheseCategories);

									FlexibleDialog.close(dialog);
									FlexibleDialog.close(waitDialog);
									FlexibleDialog.close(cleanupDialog);
									showCleanupDialog();

									AppUtils.refreshViews(context);
								}
							}, false, true);
					}
				});
			dialog.setLeftClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						FlexibleDialog.close(dialog);
						FlexibleDialog.close(waitDialog);
					}
				});

			dialog.setDismissible(false);
			dialog.newElement();
			dialog.setElementType("multichoiceDialog");
			dialog.setContext(context);
			dialog.setTag("cats");

			int id = 1;
			for (int i = 0; i < categoryNames.size(); i++)
			{
				dialog.addCheckbox("cats", categoryNames.valueAt(i), id++, false);
				dialog.addDivider("cats");
			}

			FlexibleDialog.showDialog(context, dialog, "cleanupTasks");
		}
	};

	/**
	 * Clears new tasks and projects, then resets the Ops caches that may hold project data.
	 */
	private void resetProjects()
	{
		resetNewTasks();
		db.clearTable("project");

		Ops.resetTasks("reset");
		Ops.resetTaskSets("reset");
		Ops.resetTrackers(context, "reset");
		Ops.resetTrackerGroups(context, "reset");
	}

	/**
	 * Clearing notes is followed by Ops.resetTasks so the tasks shown are reloaded.
	 */
	private void resetNotes()
	{
		db.clearTable("notes");

		Ops.resetTasks("reset");
	}

	/**
	 * Clears the tracker table and resets both tracker caches.
	 */
	private void resetTracker() {
		db.clearTable("tracker");

		Ops.resetTrackers(context, "reset");
		Ops.resetTrackerGroups(context, "reset");
	}

	/**
	 * Clears parallels, the list-task map and day lists together, then resets the day list cache.
	 */
	private void resetParallels() {
		db.clearTable("parallels");
		db.clearTable("map_list_task");
		db.clearTable("day_list");

		Ops.resetDayLists(context, "reset");
	}

	/**
	 * Clears manual tracker data and resets its Ops cache; resetMonitoredGoals builds on it.
	 */
	private void resetManualTracking()
	{
		db.clearTable("manual_tracker_data");

		Ops.resetManualTrackingData(context, "reset");
	}

	/**
	 * Trackers with tag_id above 0 are deleted before the tag tables are cleared.
	 */
	private void resetTags()
	{
		db.deleteWhere("tracker", "tag_id > 0", null);
		db.clearTable("map_tag_element");
		db.clearTable("tag");

		Ops.resetTrackers(context, "reset");
		Ops.resetTrackerGroups(context, "reset");
	}

	/**
	 * Clears the new_task table and resets the task cache.
	 */
	private void resetNewTasks() {
		db.clearTable("new_task");

		Ops.resetTasks("reset");
	}

	/**
	 * Clears task set links before the sets themselves.
	 */
	private void resetTaskSets() {
		db.clearTable("map_set_task");
		db.clearTable("task_set");

		Ops.resetTaskSets("reset");
	}

	/**
	 * Clears only the task set links and keeps the sets.
	 */
	private void resetTaskSetMappings() {
		db.clearTable("map_set_task");

		Ops.resetTaskSets("reset");
	}

	/**
	 * Clears logged data first through resetManualTracking, then the manual tracker groups,
	 * trackers and days, and trackers with metric_id above 0, before resetting the related Ops
	 * caches.
	 */
	private void resetMonitoredGoals() {
		resetManualTracking();
		db.clearTable("manual_tracker_group");
		db.clearTable("manual_tracker");
		db.clearTable("manual_tracking_days");
		db.deleteWhere("tracker", "metric_id > 0", null);

		Ops.resetManualTrackingData(context, "reset");
		Ops.resetManualTrackers(context, "reset");
		Ops.resetDayLists(context, "reset");
		Ops.resetTrackers(context, "reset");
		Ops.resetTrackerGroups(context, "reset");
	}

	/**
	 * Clears the config table and the AppUtils preferences.
	 */
	private void resetConfig() {
		db.clearTable("config");

		AppUtils.clearPreferences(context, true);
	}

	private void saveMinDuration()
	{
		// Position 0 stores 1 minute; any other position stores 5.
		int min = dialog.getSelection("value") == 0 ? 1 : 5;
		putInt(context, TASK_MIN_DURATION.name(), min);
	}

	/**
	 * Walks the checkbox ids in the order showLogDialog added them, skipping module sections that
	 * are unavailable. Example with both modules: 1 and 2 groups, 3 and 4 archive status, 5 and 6
	 * monitored groups, 7 to 11 the prds states, 12 to 14 daily states; with neither module the
	 * daily states are 5 to 7. The day warning comes from the separate "defDay" group, id 1.
	 */
	private void saveLogDialogSettings(String dialogTag)
	{
		HashMap<Integer, Boolean> multiInput = dialog.getCheckedStates(dialogTag);
		HashMap<Integer, Boolean> singleInput = dialog.getCheckedStates(dialogTag + "defDay");
		if (multiInput == null || singleInput == null) return;

		int after = 1;
		putBoolean(context, LD_SHOW_EMPTY_GROUPS.name(), multiInput.get(after++));
		putBoolean(context, LD_ALL_1_GROUP.name(), multiInput.get(after++));

		putBoolean(context, LD_SHOW_NOT_ARCHIVED.name(), multiInput.get(after));
		putBoolean(context, LD_SHOW_ARCHIVED.name(), multiInput.get(after + 1));
		after += 2;

		if (Modules.isModuleAvailable(context, R.integer.mod_monitoring_id, 300))
		{
			putBoolean(context, LD_SHOW_G_MONITORED.name(), multiInput.get(after));
			putBoolean(context, LD_SHOW_G_NOT_MONITORED.name(), multiInput.get(after + 1));
			after += 2;
		}

		if (Modules.isModuleAvailable(context, R.integer.mod_prds_id, 300))
		{
			putBoolean(context, LD_SHOW_P_MONITORED.name(), multiInput.get(after));
			putBoolean(context, LD_SHOW_P_NOT_MONITORED.name(), multiInput.get(after + 1));
			putBoolean(context, LD_SHOW_P_PASSED.name(), multiInput.get(after + 2));
			putBoolean(context, LD_SHOW_P_FAILED.name(), multiInput.get(after + 3));
			putBoolean(context, LD_SHOW_P_ALARMING.name(), multiInput.get(after + 4));
			after += 5;
		}

		putBoolean(context, LD_SHOW_UNKNOWN.name(), multiInput.get(after));
		putBoolean(context, LD_SHOW_PASSED.name(), multiInput.get(after + 1));
		putBoolean(context, LD_SHOW_FAILED.name(), multiInput.get(after + 2));

		putBoolean(context, LD_SHOW_DAY_WARNING.name(), singleInput.get(1));

		if (dialog != null)
		{
			// Default day position 1 stores LAST_SELECTED, 2 stores SAME_AS_DAY_PLAN and any other
			// TODAY; the sort spinners are stored as codes through sortIndexToValue and
			// sortTypeIndexToValue.
			int defValue1 = dialog.getSelection(LD_DEF_DAY.name());
			String defValue2 = defValue1 == 1 ? LAST_SELECTED.name() : TODAY.name();
			defValue2 = defValue1 == 2 ? SAME_AS_DAY_PLAN.name() : defValue2;

			putString2(context, LD_DEF_DAY.name(), defValue2);

			putInt(context, LD_SORT.name(), sortIndexToValue(dialog.getSelection(LD_SORT.name())));
			putInt(context, LD_SORT_TYPE.name(), sortTypeIndexToValue(dialog.getSelection(LD_SORT_TYPE.name())));
		}

		// refresh triggered
		ManualTrackingCard.autoRefresh = true;
	}

	/**
	 * Range type 0 means any value. Types 1 and 2 show one bound, "from" for type 1 and "to" for
	 * type 2; any other type shows "from" and "to" joined by between_and_2. The type picks
	 * rangeNames[type - 1]. Example: the defaults, type 3 with 1 and 1000, give rangeNames[2] + "
	 * 1 " + the between text + " 1000".
	 */
	private String buildImportanceLabel()
	{
		int rangeType = getInt2(context, LD_IMP_BBA.name());
		if (rangeType == 0)
		{
			return getString(R.string.importance) + ": " + getString(R.string.any_value);
		}

		String[] rangeNames = AppUtils.getStringArray2(context, R.array.at_least_most_between);
		int from = getInt2(context, LD_IMP_FROM.name());
		int to = getInt2(context, LD_IMP_TO.name());

		String range = rangeType != 1 && rangeType != 2
				? rangeNames[rangeType - 1] + " " + from + " " + getString(R.string.between_and_2) + " " + to
				: rangeNames[rangeType - 1] + " " + (rangeType != 1 ? to : from);

		return getString(R.string.importance) + ": " + range;
	}

	/**
	 * Same range scheme as buildImportanceLabel, in days. Types 1 and 2 use nr1 only; other types
	 * show nr1 and nr2 with the plural chosen by nr2. Example: type 3 with 2 and 7 puts
	 * rangeNames[2] + " 2 " + the between text + " " + the plural for 7 days into
	 * evn_last_logged_ago.
	 */
	private String buildLastLoggedLabel()
	{
		int rangeType = getInt2(context, LD_LL_BBA.name());
		if (rangeType == 0)
		{
			return getString(R.string.last_logged) + " " + getString(R.string.last_logged_any_time_ago);
		}

		String[] rangeNames = AppUtils.getStringArray2(context, R.array.at_least_most_between);
		String range;
		if (rangeType != 1 && rangeType != 2)
		{
			int nr1 = getInt2(context, LD_LL_NR1.name());
			int nr2 = getInt2(context, LD_LL_NR2.name());
			range = rangeNames[rangeType - 1] + " " + nr1 + " " + getString(R.string.between_and_2) + " "
					+ getResources().getQuantityString(R.plurals.days, nr2, nr2);
		}
		else
		{
			int nr1 = getInt2(context, LD_LL_NR1.name());
			String days = getResources().getQuantityString(R.plurals.days, nr1, nr1);
			range = rangeNames[rangeType - 1] + " " + days;
		}

		return getString(R.string.evn_last_logged_ago, range);
	}

	/**
	 * Builds the log settings dialog: two clickable range lines, grouped status checkboxes whose
	 * ids depend on module availability, a default-day spinner with its own "defDay" checkbox
	 * group, and two sort spinners. saveLogDialogSettings reads every part back by the same ids
	 * and keys.
	 */
	public void showLogDialog(String dialogTag)
	{
		ensureLogDialogDefaults();

		boolean tallDialog = false;
		// Screen sizes of 10 or more mark the dialog as tall; the flag is passed inverted to each
		// createPathView call.
		if (AppUtils.getScreenSize(context) >= 10) tallDialog = true;

		dialog = new FlexibleDialog(context);
		dialog.setContext(context);

		dialog.addElement("view", "H1_include_in_display");
		dialog.setCustomView(dialog.createPathView(getString(R.string.include_in_display), null, null, null, styles, !tallDialog));

		String title = getString(R.string.importance);
		dialog.addElement("text", title);
		dialog.setText(buildImportanceLabel());
		dialog.setItemClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v1)
				{
					// A stored type of 0 or less opens the picker as type 3; "from" below 0
					// becomes 1 and "to" of 0 or less becomes 1000. The answer comes back in
					// onResult under "getRangeLogImp".
					int storedType = getInt2(context, LD_IMP_BBA.name());
					int rangeType = storedType <= 0 ? 3 : storedType;
					int storedFrom = getInt2(context, LD_IMP_FROM.name());
					int storedTo = getInt2(context, LD_IMP_TO.name());
					int nr1 = storedFrom < 0 ? 1 : storedFrom;
					int nr2 = storedTo <= 0 ? 1000 : storedTo;

					rangeDialog = DialogFactory.createRangeDialog(context, "getRangeLogImp", null, null, null, null,
							rangeType, nr1, nr2, getString(R.string.any_value));
				}
			});

		String logged = getString(R.string.last_logged);
		dialog.addElement("text", logged);
		dialog.setText(buildLastLoggedLabel());
		dialog.setItemClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v1)
				{
					// nr1 below 0 becomes 0 and nr2 of 0 or less becomes 7 before opening the
					// picker with the stored type; the answer comes back under "getRangeLogLL".
					int storedNr1 = getInt2(context, LD_LL_NR1.name());
					int storedNr2 = getInt2(context, LD_LL_NR2.name());
					int nr1 = storedNr1 < 0 ? 0 : storedNr1;
					int nr2 = storedNr2 <= 0 ? 7 : storedNr2;

					rangeDialog = DialogFactory.createRangeDialog(context, "getRangeLogLL", null, null, null, null,
							getInt2(context, LD_LL_BBA.name()), nr1, nr2, getString(R.string.last_logged_any_time_ago));
				}
			});

		dialog.setDismissible(false);
		dialog.setParam("__FD_show_check_all", "__FD_false");
		dialog.addElement("multichoiceDialog", dialogTag);

		dialog.addHeader(dialogTag, null, getString(R.string.groups), null, null, styles);
		dialog.addCheckbox(dialogTag, getString(R.string.empty_groups), 1,
				getBoolean(context, LD_SHOW_EMPTY_GROUPS.name()));

		dialog.addCheckbox(dialogTag, getString(R.string.all_1_group), 2,
				getBoolean(context, LD_ALL_1_GROUP.name()));

		dialog.addHeader(dialogTag, null, getString(R.string.status), null, null, styles);

		dialog.addCheckbox(dialogTag, getString(R.string.not_archived), 3,
				getBoolean(context, LD_SHOW_NOT_ARCHIVED.name()));

		dialog.addCheckbox(dialogTag, getString(R.string.archived), 4,
				getBoolean(context, LD_SHOW_ARCHIVED.name()));

		if (Modules.isModuleAvailable(context, R.integer.mod_monitoring_id, 300) ||
				Modules.isModuleAvailable(context, R.integer.mod_prds_id, 300))
		{
			dialog.addHeader(dialogTag, null, getString(R.string.monitoring), null, null, styles);
		}

		// Ids 1 to 4 are fixed; optional module checkboxes start at 5 and the daily states follow,
		// so their ids shift with module availability.
		int tag = 5;

		if (Modules.isModuleAvailable(context, R.integer.mod_monitoring_id, 300))
		{
			dialog.addCheckbox(dialogTag, getString(R.string.logs_g_monitored), tag++,
					getBoolean(context, LD_SHOW_G_MONITORED.name()));

			dialog.addCheckbox(dialogTag, getString(R.string.logs_g_not_monitored), tag++,
					getBoolean(context, LD_SHOW_G_NOT_MONITORED.name()));
		}

		if (Modules.isModuleAvailable(context, R.integer.mod_prds_id, 300))
		{
			dialog.addCheckbox(dialogTag, getString(R.string.logs_p_monitored), tag++,
					getBoolean(context, LD_SHOW_P_MONITORED.name()));

			dialog.addCheckbox(dialogTag, getString(R.string.logs_p_not_monitored), tag++,
					getBoolean(context, LD_SHOW_P_NOT_MONITORED.name()));

			dialog.addHeader(dialogTag, null, getString(R.string.prds_state), null, null, styles);

			dialog.addCheckbox(dialogTag, getString(R.string.logs_p_monitored_passed), tag++,
					getBoolean(context, LD_SHOW_P_PASSED.name()));
			dialog.addCheckbox(dialogTag, getString(R.string.logs_p_monitored_failed), tag++,
					getBoolean(context, LD_SHOW_P_FAILED.name()));
			dialog.addCheckbox(dialogTag, getString(R.string.logs_p_monitored_alarming), tag++,
					getBoolean(context, LD_SHOW_P_ALARMING.name()));
		}

		dialog.addHeader(dialogTag, null, getString(R.string.daily_state), null, null, styles);

		dialog.addCheckbox(dialogTag, getString(R.string.state_unknown), tag++,
				getBoolean(context, LD_SHOW_UNKNOWN.name()));

		dialog.addCheckbox(dialogTag, getString(R.string.state_passed), tag++,
				getBoolean(context, LD_SHOW_PASSED.name()));

		dialog.addCheckbox(dialogTag, getString(R.string.state_failed), tag,
				getBoolean(context, LD_SHOW_FAILED.name()));

		dialog.addElement("view", "spacerDefDayH1");
		dialog.setCustomView(dialog.createSpacer(32));

		dialog.addElement("view", "defDayH1");
		dialog.setCustomView(dialog.createPathView(getString(R.string.default_day), null, null, null, styles, !tallDialog));

		dialog.addElement("multiLineSpinner", LD_DEF_DAY.name());

		String[] defValues = new String[3];

		defValues[0] = getString(R.string.today);
		defValues[1] = getString(R.string.last_selected);
		defValues[2] = getString(R.string.same_as_day_plan);

		dialog.setOptions(defValues);

		String logDefVal = getString2(context, LD_DEF_DAY.name());

		// LAST_SELECTED selects 1 and SAME_AS_DAY_PLAN selects 2; TODAY, null or any other text
		// selects 0.
		int value = AppUtils.equalsNullable(logDefVal, LAST_SELECTED.name()) ? 1 : 0;
		value = AppUtils.equalsNullable(logDefVal, SAME_AS_DAY_PLAN.name()) ? 2 : value;
		dialog.setIntValue(value);

		dialog.addElement("multichoiceDialog", dialogTag + "defDay");
		dialog.addCheckbox(dialogTag + "defDay", getString(R.string.log_day_warning), 1,
				getBoolean(context, LD_SHOW_DAY_WARNING.name()));

		dialog.addElement("view", "spacerSortByH1");
		dialog.setCustomView(dialog.createSpacer(32));

		dialog.addElement("view", "sortByH1");
		dialog.setCustomView(dialog.createPathView(getString(R.string.sort_by), null, null, null, styles, !tallDialog));

		dialog.addElement("multiLineSpinner", LD_SORT.name());

		String[] sort_options = new String[3];
		sort_options[0] = getString(R.string.name);
		sort_options[1] = getString(R.string.importance);
		sort_options[2] = getString(R.string.last_logged);

		dialog.setOptions(sort_options);
		dialog.setIntValue(sortValueToIndex(getInt2(context, LD_SORT.name())));

		dialog.addElement("multiLineSpinner", LD_SORT_TYPE.name());

		String[] sort_types = new String[2];
		sort_types[0] = getString(R.string.sort_asc);
		sort_types[1] = getString(R.string.sort_desc);
		dialog.setOptions(sort_types);
		dialog.setIntValue(sortTypeValueToIndex(getInt2(context, LD_SORT_TYPE.name())));

		dialog.show(getSupportFragmentManager(), dialogTag);
	}

	/**
	 * Checkbox 1 maps to SN_SHOW_REMIND; the spinner index is turned into a note type code with
	 * NoteMgr.typeCodeFromIndex, the inverse of the lookup in showSnDialog.
	 */
	private void saveSnSettings(HashMap<Integer, Boolean> input)
	{
		if (input == null) return;

		AppUtils.trackEvent(context, "Settings", "Setting changed", String.format("Checklist module setting %s saved %s", SN_SHOW_REMIND.name(), input.get(1)));
		putBoolean(context, SN_SHOW_REMIND.name(), input.get(1));

		if (dialog != null) putInt(context, SN_DEFAULT_TYPE.name(),
									   NoteMgr.typeCodeFromIndex(context, dialog.getSelection(ActionType.TYPE.name())));
	}

	/**
	 * Checkboxes 1 to 3 and the two spinner positions come from showTtsDialog; the positions are
	 * stored directly, as the spinners were laid out so a position equals its stored value.
	 */
	private void saveTtsSettingsFromDialog(String dialogTag)
	{
		if (dialog == null) return;

		HashMap<Integer, Boolean> input = dialog.getCheckedStates(dialogTag);
		if (input == null) return;

		putBoolean(context, TTS_NAMES.name(), input.get(1));
		putBoolean(context, TTS_SLIGHTLY_VERBOSE.name(), input.get(2));
		putBoolean(context, TTS_VERBOSE.name(), input.get(3));
		putInt(context, TTS_NAMES_MAX_WORDS.name(), dialog.getSelectedIndex("maxWords"));
		putInt(context, TTS_NAMES_DELIMITER.name(), dialog.getSelectedIndex("delimiter"));

		putString2(context, TTS_CODE_NAME.name(), dialog.getInputText("name"));
	}

	/**
	 * Checkboxes 1 to 5 and the six number inputs come from showFixSettings under the same keys;
	 * Main.dayListDirty is set at the end so the day list is rebuilt.
	 */
	private void saveDayPlanSettings(String dialogTag)
	{
		HashMap<Integer, Boolean> input = dialog.getCheckedStates(dialogTag);
		if (input == null) return;

		putBoolean(context, DAY_PLAN_SET_HEIGHT.name(), input.get(1));
		putBoolean(context, DAY_PLAN_SET_NOTES_HEIGHT.name(), input.get(2));
		putBoolean(context, DAY_PLAN_SET_NAME_TXT_SIZE.name(), input.get(3));
		putBoolean(context, DAY_PLAN_SET_NAME_MAX_LINES.name(), input.get(4));
		putBoolean(context, DAY_PLAN_NAME_BOLD.name(), input.get(5));

		putString2(context, DAY_PLAN_NOTES_NEXT_LINE_EVERY.name(), dialog.getNumberText(DAY_PLAN_NOTES_NEXT_LINE_EVERY.name()));
		putString2(context, DAY_PLAN_SHOW_NOTES_FROM.name(), dialog.getNumberText(DAY_PLAN_SHOW_NOTES_FROM.name()));

		putString2(context, DAY_PLAN_ELEM_MIN_HEIGHT.name(), dialog.getNumberText(dialogTag + "numberInputmin"));
		putString2(context, DAY_PLAN_ELEM_BASE_HEIGHT.name(), dialog.getNumberText(dialogTag + "numberInputbase"));
		putString2(context, DAY_PLAN_ELEM_MAX_HEIGHT.name(), dialog.getNumberText(dialogTag + "numberInputmax"));
		putString2(context, DAY_PLAN_ELEM_FIXED_HEIGHT.name(), dialog.getNumberText(dialogTag + "numberInputfixed"));

		Main.dayListDirty = true;
	}

	/**
	 * Both ids are unboxed, so the flags are written only when more than one state came back;
	 * otherwise nothing is saved.
	 */
	private void saveTaskWidgetSettings(String dialogTag) {
		HashMap<Integer, Boolean> muli_input = dialog.getCheckedStates(dialogTag);
		// Multi-choice dialog
		if (muli_input != null && muli_input.size() > 1) {
			putBoolean(context, TASK_WIDGET_EXPAND_MD.name(), muli_input.get(1));
			putBoolean(context, TASK_WIDGET_EXPAND_MD_IF_POSSIBLE.name(), muli_input.get(2));
		}
	}

}
