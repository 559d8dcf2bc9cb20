/*
 * Runs a screen that lets the user define or edit a tracker attached to a value, goal, project or
 * task, by building one large FlexibleDialog form, reading it back into a GoalSettings object and
 * storing that through GoalistDatabase. onCreate reads the owner ids and an optional tracker id
 * from the intent and loads the tracker to edit; onStart calls showDefineTracker, which builds the
 * form on a background looper thread and presets each field from trackerEdit. The dialog reports
 * back through the FlexibleDialog.Callback methods: onPositive reads and saves, onNegative reads
 * and asks before discarding changes, and onResult handles the answers of the follow-up dialogs.
 * readDefineTrackerDialog compares the form against pendingTracker, a copy of trackerEdit that
 * ensureTrackers takes before any form value is written, so ensureTrackers must run before every
 * read. The id lookup arrays filled while the form is built turn spinner positions back into tag
 * and metric ids when the form is read.
 */
package com.valtalio.goalist.cards;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.checklist.MapTagElement;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrackerAddCard extends FragmentActivity implements
	FlexibleDialog.Callback {

	/**
	 * Theme resource returned by AppUtils.applyThemeToActivity in onCreate; onStart hands it to
	 * AppUtils.hasScreenChanged to decide whether the screen must be reopened from main.
	 */
	public int themeId;
	/**
	 * Extras of the launching intent, kept after onCreate; trackerId is read from this copy.
	 */
	private Bundle intentExtras;
	/**
	 * The form now on screen. showDefineTrackerDialog replaces it with a fresh instance on every
	 * call, the read and submit methods query it by element id, and it is put into and taken back
	 * out of the saved instance state.
	 */
	private FlexibleDialog defineTrackerDialog;
	/**
	 * Working copy of the tracker. onCreate fills it from the database when a tracker id was
	 * passed, the form builder presets fields from it, readDefineTrackerDialog writes changed
	 * values into it, and processDefineTrackerSubmit hands it to addTracker.
	 */
	private GoalSettings trackerEdit = null;
	/**
	 * Snapshot of trackerEdit taken once by ensureTrackers; it stays unchanged while trackerEdit
	 * is edited, serves as the "current" side of every comparison, and is the record deleted after
	 * an edit is saved.
	 */
	private GoalSettings pendingTracker = null;
	private Context appContext;
	private Context activity;
	private GoalistDatabase dataManager;
	/**
	 * Set only in onCreate, and only when a tracker was found for the passed id; it turns the save
	 * into add-then-delete and changes when readDefineTrackerDialog reports a change.
	 */
	private boolean editingExisting = false;
	/**
	 * Optional label from the "forElem" extra; when present it replaces the default owner kind
	 * label written on save.
	 */
	private String forElement;
	/**
	 * Owner ids from the intent, each -1 when absent. processDefineTrackerSubmit uses the first
	 * one set in the order task, project, goal, value, and the hidden-tag path copies all five
	 * into the tag mapping.
	 */
	private int valueId = -1, goalId = -1, projectId = -1, taskId = -1, taskType = -1;
	/**
	 * Static counter handed to each spinner through setDialogId and incremented each time; it is
	 * shared by all instances and never reset, so a rebuilt form gets ids not used by the previous
	 * one.
	 */
	private static int nextDialogItemId = 1001;
	private String[] tagNames;
	/**
	 * Spinner position to tag id, rebuilt with indexByTagId whenever the tag spinner is built.
	 * With tags of ids 7 and 12 listed in that order, this holds 0→7 and 1→12 while indexByTagId
	 * holds 7→0 and 12→1.
	 */
	private SparseIntArray tagIdsByIndex;
	private SparseIntArray indexByTagId;
	private String[] metricNames;
	/**
	 * Spinner position to metric id (TaskObject.getIndex), filled in the same loop as metricNames
	 * and indexByMetricId so the three stay aligned with the metrics list.
	 */
	private SparseIntArray metricIdsByIndex;
	private SparseIntArray indexByMetricId;

	/**
	 * Metrics fetched on each form build; readDefineTrackerDialog indexes it by the metric spinner
	 * position, which matches because the spinner list is built from this list in the same order.
	 */
	private List<TaskObject> metrics;
	/**
	 * Tag of the tracker being edited; onCreate copies its flag into trackerEdit's mode.
	 */
	private ReminderItem existingTag;
	/**
	 * Handler bound to the background looper started in onCreate; it is null until that thread has
	 * run Looper.prepare, and its looper is quit in onDestroy.
	 */
	protected Handler nonUiHandler;
	/**
	 * Tracker to edit, from the "trackerId" extra; -1 means a new tracker is being created.
	 */
	private int trackerId = -1;


	/**
	 * Makes sure both tracker objects exist before the form is read. pendingTracker is copied from
	 * trackerEdit only on the first call, so later calls keep the snapshot from before any form
	 * value reached trackerEdit, even after a read in onNegative was followed by a rebuilt form.
	 */
	public void ensureTrackers(){
		if(trackerEdit == null){
			trackerEdit = new GoalSettings();
		}
		if(pendingTracker == null){
			pendingTracker = new GoalSettings();
			pendingTracker.copyFrom(trackerEdit);
		}
	}

	/**
	 * Receives answers from the follow-up dialogs, matched by caller name and by comparing the
	 * answer with localized button labels, so those labels must equal the ones the dialogs were
	 * created with. "quitdefineTracker" comes from the confirmation built in onNegative: cancel
	 * rebuilds the form, quitting closes the screen. For "newTag", cancel closes the screen and
	 * the new-tag answer opens the tag list.
	 */
	@Override
	public void onResult(String caller, String arg2, Object value) {
		AppUtils.logError("onFlexibleDialogNotif start");
		if(caller.equals("quitdefineTracker")){
			if(value.equals(getString(android.R.string.cancel))){
				showDefineTracker();
			}
			if(value.equals(getString(R.string.quit_without_saving))){
				finish();
			}
		}
		if(caller.equals("newTag")){
			if(value.equals(getString(android.R.string.cancel))){
				finish();
			}

			else if(value.equals(getString(R.string.new_tag))){
				AppUtils.openTagList(activity,(byte) 100, -1);
			}
		}
	}

	public void showDefineTracker(){
		showDefineTrackerDialog(null);
	}

	/**
	 * Builds the whole tracker form and shows it, after a 750 ms delay on nonUiHandler through
	 * AppUtils.postRunnableDelayed. Each addElement call opens a new element that the following
	 * setter calls fill in, and each setVisibilityRule call belongs to the spinner set up just
	 * before it, so the order of the calls matters. A non-null warningMsg is shown as the dialog
	 * message, which is how a duplicate-tracker answer is reported.
	 */
	public void showDefineTrackerDialog(final String warningMsg) {
		AppUtils.postRunnableDelayed(activity, nonUiHandler, new Runnable() {
			@Override
			public void run() {
				//if the module "tags" is disabled, don't add any tags into the tracker
				final boolean tagsEnabled = Modules.isModuleAvailable(activity,R.integer.mod_tags_id,300);
				// When the tags module is off the list stays empty, so the size check below takes
				// the error branch instead of building the tag spinner.
				List<ReminderItem> currentTags;
				if(tagsEnabled) {
					currentTags = dataManager.getAllTags();
				}
				else{
					currentTags = new ArrayList<ReminderItem>() ;
				}
				// Refetched on each build, so a return from another screen shows current metrics.
				metrics = dataManager.getManualTrackers(null, false, true, true, true, true, true, null, null, null, null, null, null, 10, 11, false);

				// A previous form is dismissed first; any exception is only printed, so a form
				// that can no longer be dismissed does not stop the rebuild.
				if(defineTrackerDialog != null){
					try {
						defineTrackerDialog.dismiss();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				defineTrackerDialog = new FlexibleDialog(activity);

				// A new tracker has no stored object yet; the presets below call getters on
				// trackerEdit.
				if (trackerEdit == null) {
					trackerEdit = new GoalSettings();
				}

				if (warningMsg != null) {
					defineTrackerDialog.putArgument("message", warningMsg);
				}

				defineTrackerDialog.addElement();
				defineTrackerDialog.setElementId("whatToTrackGroup");
				defineTrackerDialog.setElementType("group");
				defineTrackerDialog.putString3("orientation", "horizontal");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("whatToTrackGroup");
				defineTrackerDialog.setElementType("text");
				defineTrackerDialog.setElementText(activity.getString(R.string.monitor_verb));

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("whatToTrackGroup");
				defineTrackerDialog.setElementId("whatToTrackSpinner");
				defineTrackerDialog.setElementType("multiLineSpinner");
				defineTrackerDialog.setDialogId(nextDialogItemId++);
				defineTrackerDialog.setList(
						AppUtils.getStringArray2(activity, R.array.what_to_track));

				// Preset of the type spinner from the stored tracker: a metric id in step selects
				// entry 2, a tag id in cycles with mode "N" selects entry 1, anything else keeps
				// the default. Editing a tracker with step 5 selects entry 2; a tag tracker with
				// mode "H" falls through and stays on the default entry.
				if(trackerEdit.getStep() > 0){
					defineTrackerDialog.setSelectedIndex(2);
				}
				else if(trackerEdit.getCycles() > 0 && trackerEdit.getMode().equals("N")){
					defineTrackerDialog.setSelectedIndex(1);
				}
				// Rules keyed by type spinner position. Entry 0 shows the tag-tracker settings
				// without the tag picker, entry 1 adds the tag picker and shows ttGroup only when
				// tags are enabled, and entry 2 hides the whole tag wrapper and shows mtGroup.
				defineTrackerDialog.setVisibilityRule(0, "__FD_show", "ttGroupWrap");
				defineTrackerDialog.setVisibilityRule(0, "__FD_hide", "tagNamesSpinnerGroup");
				defineTrackerDialog.setVisibilityRule(0, "__FD_show", "ttGroup");
				defineTrackerDialog.setVisibilityRule(0, "__FD_hide", "mtGroup");

				defineTrackerDialog.setVisibilityRule(1, "__FD_show", "ttGroupWrap");
				defineTrackerDialog.setVisibilityRule(1, "__FD_show", "tagNamesSpinnerGroup");
				defineTrackerDialog.setVisibilityRule(1, tagsEnabled ? "__FD_show":"__FD_hide", "ttGroup");
				defineTrackerDialog.setVisibilityRule(1, "__FD_hide", "mtGroup");

				defineTrackerDialog.setVisibilityRule(2, "__FD_hide", "ttGroupWrap");
				defineTrackerDialog.setVisibilityRule(2, "__FD_show", "mtGroup");

				// The two-argument addElement takes type and id; tagNamesSpinnerGroup is placed
				// inside ttGroupWrap so hiding the wrapper hides the picker too.
				defineTrackerDialog.addElement("group", "ttGroupWrap");
				defineTrackerDialog.putString3("orientation", "vertical");
				defineTrackerDialog.addElement("group", "tagNamesSpinnerGroup");
				defineTrackerDialog.setParentElement("ttGroupWrap");
				defineTrackerDialog.putString3("orientation", "vertical");

				// The tag spinner is built only when the module is on and at least one tag exists;
				// otherwise an error element in the same group points the user elsewhere.
				if(tagsEnabled && currentTags.size() > 0) {
					defineTrackerDialog.addElement();
					defineTrackerDialog.setElementType("multiLineSpinner");
					defineTrackerDialog.setElementId("tagNamesSpinner");
					defineTrackerDialog.setDialogId(nextDialogItemId++);
					defineTrackerDialog.setParentElement("tagNamesSpinnerGroup");

					// Fills the names shown in the spinner and both id maps in one pass over
					// currentTags, keeping positions aligned.
					tagNames = new String[currentTags.size()];
					tagIdsByIndex = new SparseIntArray();
					indexByTagId = new SparseIntArray();
					for (int ii = 0; ii < tagNames.length; ii++) {
						tagNames[ii] = currentTags.get(ii).getItemName();
						tagIdsByIndex.put(ii, currentTags.get(ii).getItemId());
						indexByTagId.put(currentTags.get(ii).getItemId(), ii);
					}
					defineTrackerDialog.setList(tagNames);
					// SparseIntArray.get returns 0 for a missing key, so a stored tag id not in
					// the current list preselects the first tag.
					if (trackerEdit.getCycles() > 0) {
						defineTrackerDialog.setSelectedIndex(indexByTagId.get(trackerEdit.getCycles()));
					}
				}
				else{
					// The error text says either that no tag exists or, with the tags screen name
					// formatted in, that the module is disabled. The goto target is the modules
					// screen with the tags module id to focus when the module is off, and the tags
					// screen otherwise; both pass this class name as caller.
					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("tagNamesSpinnerGroup");
					defineTrackerDialog.setElementType("error");
					String errMsg = getString(R.string.tracker_add_no_tag);
					if(!tagsEnabled){
						errMsg = String.format(getString(R.string.mod_disabled_enable),getString(R.string.nav_tags));
					}
					defineTrackerDialog.setElementText(errMsg);

					if(!tagsEnabled){
						defineTrackerDialog.setGoto(R.string.nav_modules);
						defineTrackerDialog.setFinish("__FD_true");
						defineTrackerDialog.putString3(ActionType.CALLER.name(), TrackerAddCard.class.getSimpleName());
						defineTrackerDialog.putInt(ActionType.FOCUS_MOD_ID_RES_ID.name(), R.integer.mod_tags_id);
					}
					else {
						defineTrackerDialog.setGoto(R.string.nav_tags);
						defineTrackerDialog.setFinish("__FD_true");
						defineTrackerDialog.putString3(ActionType.CALLER.name(), TrackerAddCard.class.getSimpleName());
					}
				}

				// ttGroup holds the rule settings shared by entries 0 and 1 of the type spinner.
				defineTrackerDialog.addElement("group", "ttGroup");
				defineTrackerDialog.setParentElement("ttGroupWrap");
				defineTrackerDialog.putString3("orientation", "vertical");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttGroup");
				defineTrackerDialog.setElementType("text");
				defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_success_tt));

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttGroup");
				defineTrackerDialog.setElementId("ttLastXDaysGroup");
				defineTrackerDialog.setElementType("group");
				defineTrackerDialog.putString3("orientation", "horizontal");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttLastXDaysGroup");
				defineTrackerDialog.setElementType("text");
				defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_success_tt_last));

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttLastXDaysGroup");
				defineTrackerDialog.setElementId("ttLastXDaysNumber");
				defineTrackerDialog.setElementType("numberInput");
				defineTrackerDialog.setHintText("1");
				// For numberInput elements setSelectedIndex carries the preset number. Here the
				// stored "x" value is used only when positive; the read side treats an empty field
				// as 1.
				int lastXDays = trackerEdit.getSetting("x",0);
				if(lastXDays > 0){
					defineTrackerDialog.setSelectedIndex(lastXDays);
				}

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttLastXDaysGroup");
				defineTrackerDialog.setElementType("text");
				defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_days));

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttGroup");
				defineTrackerDialog.setElementId("ttConditionsSpinner");
				defineTrackerDialog.setElementType("multiLineSpinner");
				defineTrackerDialog.setDialogId(nextDialogItemId++);
				defineTrackerDialog.setList(
						AppUtils.getStringArray2(activity, R.array.tag_tracker_conditions));

				// Stored condition index, -1 when never set, in which case the spinner keeps its
				// default.
				int currentTTCondition = trackerEdit.getSetting("ttCond", -1);
				if(currentTTCondition > -1){
					defineTrackerDialog.setSelectedIndex(currentTTCondition);
				}

				// Rules keyed by the condition spinner: 0 shows the contain settings, 1 the
				// duration-sum settings and 2 the occurrences-sum settings, each hiding the other
				// two.
				defineTrackerDialog.setVisibilityRule(0, "__FD_show", "ttContainGroup");
				defineTrackerDialog.setVisibilityRule(0, "__FD_hide", "ttDurationSumGroup");
				defineTrackerDialog.setVisibilityRule(0, "__FD_hide", "ttOccurrencesSumGroup");

				defineTrackerDialog.setVisibilityRule(1, "__FD_hide", "ttContainGroup");
				defineTrackerDialog.setVisibilityRule(1, "__FD_show", "ttDurationSumGroup");
				defineTrackerDialog.setVisibilityRule(1, "__FD_hide", "ttOccurrencesSumGroup");

				defineTrackerDialog.setVisibilityRule(2, "__FD_hide", "ttContainGroup");
				defineTrackerDialog.setVisibilityRule(2, "__FD_hide", "ttDurationSumGroup");
				defineTrackerDialog.setVisibilityRule(2, "__FD_show", "ttOccurrencesSumGroup");

				//Structure based -> CONTAIN

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttGroup");
				defineTrackerDialog.setElementId("ttContainGroup");
				defineTrackerDialog.setElementType("group");
				defineTrackerDialog.putString3("orientation", "vertical");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttContainGroup");
				defineTrackerDialog.setElementId("ttContainSpecSpinner");
				defineTrackerDialog.setElementType("multiLineSpinner");
				// Flag passed through to FlexibleDialog for this spinner; the same flag is set on
				// every at-least/most/between spinner in this form.
				defineTrackerDialog.putBoolean("forceSpinner", true);
				defineTrackerDialog.setDialogId(nextDialogItemId++);
				defineTrackerDialog.setList(
						AppUtils.getStringArray2(activity, R.array.at_least_most_between));

				int currentTtContLmb = trackerEdit.getSetting("ttContLMB", -1);
				if(currentTtContLmb > -1){
					defineTrackerDialog.setSelectedIndex(currentTtContLmb);
				}

				// at_least_most_between positions: 0 and 1 share one number field, 2 shows a
				// from/to pair. Choosing position 2 here hides the single record count and shows
				// the two between inputs.
				defineTrackerDialog.setVisibilityRule(0, "__FD_show", "ttContainSpecAtLeastMostXRecGroup");
				defineTrackerDialog.setVisibilityRule(0, "__FD_hide", "ttContainSpecBetweenXYRecGroup");
				defineTrackerDialog.setVisibilityRule(1, "__FD_show", "ttContainSpecAtLeastMostXRecGroup");
				defineTrackerDialog.setVisibilityRule(1, "__FD_hide", "ttContainSpecBetweenXYRecGroup");
				defineTrackerDialog.setVisibilityRule(2, "__FD_hide", "ttContainSpecAtLeastMostXRecGroup");
				defineTrackerDialog.setVisibilityRule(2, "__FD_show", "ttContainSpecBetweenXYRecGroup");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttContainGroup");
				defineTrackerDialog.setElementId("ttContainSpecLMBGroup");
				defineTrackerDialog.setElementType("group");
				defineTrackerDialog.putString3("orientation", "vertical");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttContainSpecLMBGroup");
				defineTrackerDialog.setElementId("ttContainSpecAtLeastMostXRecGroup");
				defineTrackerDialog.setElementType("group");
				defineTrackerDialog.putString3("orientation", "horizontal");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttContainSpecAtLeastMostXRecGroup");
				defineTrackerDialog.setElementId("ttContainSpecAtLeastMostXRecNumber");
				defineTrackerDialog.setElementType("numberInput");
				defineTrackerDialog.setHintText("1");
				// The keys "n", "nF" and "nT" are also used by the metric number fields, so the
				// same stored values preset both the tag and the metric inputs.
				int ttContN = trackerEdit.getSetting("n", -1);
				if (ttContN > -1) {
					defineTrackerDialog.setSelectedIndex(ttContN);
				}

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttContainSpecAtLeastMostXRecGroup");
				defineTrackerDialog.setElementType("text");
				defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_tt_contain));

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttContainSpecLMBGroup");
				defineTrackerDialog.setElementId("ttContainSpecBetweenXYRecGroup");
				defineTrackerDialog.setElementType("group");
				defineTrackerDialog.putString3("orientation", "horizontal");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttContainSpecBetweenXYRecGroup");
				defineTrackerDialog.setElementId("ttContainSpecBetweenNumber1");
				defineTrackerDialog.setElementType("numberInput");
				defineTrackerDialog.setHintText("1");
				int ttContNf = trackerEdit.getSetting("nF", -1);
				if (ttContNf > -1) {
					defineTrackerDialog.setSelectedIndex(ttContNf);
				}

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttContainSpecBetweenXYRecGroup");
				defineTrackerDialog.setElementType("text");
				defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_between_link));

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttContainSpecBetweenXYRecGroup");
				defineTrackerDialog.setElementId("ttContainSpecBetweenNumber2");
				defineTrackerDialog.setElementType("numberInput");
				defineTrackerDialog.setHintText("1");
				int ttContNt = trackerEdit.getSetting("nT", -1);
				if (ttContNt > -1) {
					defineTrackerDialog.setSelectedIndex(ttContNt);
				}

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttContainSpecBetweenXYRecGroup");
				defineTrackerDialog.setElementType("text");
				defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_tt_contain));

				defineTrackerDialog.addElement();
				defineTrackerDialog.setElementId("ttContainSpecLMBXMinutesGroup");
				defineTrackerDialog.setParentElement("ttContainSpecLMBGroup");
				defineTrackerDialog.setElementType("group");
				defineTrackerDialog.putString3("orientation", "horizontal");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttContainSpecLMBXMinutesGroup");
				defineTrackerDialog.setElementId("ttContainSpecAtLeastDurationLMBSpinner");
				defineTrackerDialog.setElementType("multiLineSpinner");
				defineTrackerDialog.putBoolean("forceSpinner", true);
				defineTrackerDialog.setDialogId(nextDialogItemId++);

				// Preset from "ttContDurLMB", which readDefineTrackerDialog writes from this
				// spinner only under the contain condition.
				int currentDurLmb = trackerEdit.getSetting("ttContDurLMB", -1);
				if (currentDurLmb > -1) {
					defineTrackerDialog.setSelectedIndex(currentDurLmb);
				}
				defineTrackerDialog.setList(
						AppUtils.getStringArray2(activity, R.array.at_least_most_between));

				// The target ids must match the setElementId strings of the groups below exactly
				// as written, or the rule finds no element.
				defineTrackerDialog.setVisibilityRule(0, "__FD_show", "ttContainSpecAtLeastDurationAtLeastMostGroup");
				defineTrackerDialog.setVisibilityRule(0, "__FD_hide", "ttContainSpecAtLesatDurationBetweenGroup");

				defineTrackerDialog.setVisibilityRule(1, "__FD_show", "ttContainSpecAtLeastDurationAtLeastMostGroup");
				defineTrackerDialog.setVisibilityRule(1, "__FD_hide", "ttContainSpecAtLesatDurationBetweenGroup");

				defineTrackerDialog.setVisibilityRule(2, "__FD_hide", "ttContainSpecAtLeastDurationAtLeastMostGroup");
				defineTrackerDialog.setVisibilityRule(2, "__FD_show", "ttContainSpecAtLesatDurationBetweenGroup");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setElementId("ttContainSpecAtLeastDurationAtLeastMostGroup");
				defineTrackerDialog.setParentElement("ttContainSpecLMBXMinutesGroup");
				defineTrackerDialog.setElementType("group");
				defineTrackerDialog.putString3("orientation", "horizontal");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttContainSpecAtLeastDurationAtLeastMostGroup");
				defineTrackerDialog.setElementId("ttContainSpecAtLeastDurationAtLeastMostNumber");
				defineTrackerDialog.setElementType("numberInput");
				defineTrackerDialog.setHintText("1");
				// "ttDurN" presets this field and the duration-sum field further down;
				// readDefineTrackerDialog fills the same variable from whichever condition is
				// chosen.
				int ttDurN = trackerEdit.getSetting("ttDurN", -1);
				if (ttDurN > -1) {
					defineTrackerDialog.setSelectedIndex(ttDurN);
				}

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttContainSpecAtLeastDurationAtLeastMostGroup");
				defineTrackerDialog.setElementType("text");
				defineTrackerDialog.setElementText(activity.getString(R.string.minutes));

				defineTrackerDialog.addElement();
				defineTrackerDialog.setElementId("ttContainSpecAtLesatDurationBetweenGroup");
				defineTrackerDialog.setParentElement("ttContainSpecLMBXMinutesGroup");
				defineTrackerDialog.setElementType("group");
				defineTrackerDialog.putString3("orientation", "horizontal");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttContainSpecAtLesatDurationBetweenGroup");
				defineTrackerDialog.setElementId("ttContainSpecAtLesatDurationBetweenNumber1");
				defineTrackerDialog.setElementType("numberInput");
				defineTrackerDialog.setHintText("1");
				// "ttDurNF" and "ttDurNT" are likewise shared with the duration-sum between
				// fields.
				int ttDurNf = trackerEdit.getSetting("ttDurNF", -1);
				if (ttDurNf > -1) {
					defineTrackerDialog.setSelectedIndex(ttDurNf);
				}

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttContainSpecAtLesatDurationBetweenGroup");
				defineTrackerDialog.setElementType("text");
				defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_between_link));

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttContainSpecAtLesatDurationBetweenGroup");
				defineTrackerDialog.setElementId("ttContainSpecAtLesatDurationBetweenNumber2");
				defineTrackerDialog.setElementType("numberInput");
				defineTrackerDialog.setHintText("1");
				int ttDurNt = trackerEdit.getSetting("ttDurNT", -1);
				if (ttDurNt > -1) {
					defineTrackerDialog.setSelectedIndex(ttDurNt);
				}

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttContainSpecAtLesatDurationBetweenGroup");
				defineTrackerDialog.setElementType("text");
				defineTrackerDialog.setElementText(activity.getString(R.string.minutes));

				//Structure based -> DURATION-SUM

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttGroup");
				defineTrackerDialog.setElementId("ttDurationSumGroup");
				defineTrackerDialog.setElementType("group");
				defineTrackerDialog.putString3("orientation", "vertical");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttDurationSumGroup");
				defineTrackerDialog.setElementId("ttDurationSumLMBSpinner");
				defineTrackerDialog.setElementType("multiLineSpinner");
				defineTrackerDialog.putBoolean("forceSpinner", true);
				defineTrackerDialog.setDialogId(nextDialogItemId++);
				defineTrackerDialog.setList(
						AppUtils.getStringArray2(activity, R.array.at_least_most_between));

				int currentDurSumLmb = trackerEdit.getSetting("ttDurSumLMB", -1);
				if(currentDurSumLmb > -1){
					defineTrackerDialog.setSelectedIndex(currentDurSumLmb);
				}

				// Same 0/1 single number, 2 between pair layout as the other at-least/most/between
				// spinners.
				defineTrackerDialog.setVisibilityRule(0, "__FD_show", "ttDurationSumSpecAtLeastMostGroup");
				defineTrackerDialog.setVisibilityRule(0, "__FD_hide", "ttDurationSumSpecBetweenGroup");
				defineTrackerDialog.setVisibilityRule(1, "__FD_show", "ttDurationSumSpecAtLeastMostGroup");
				defineTrackerDialog.setVisibilityRule(1, "__FD_hide", "ttDurationSumSpecBetweenGroup");
				defineTrackerDialog.setVisibilityRule(2, "__FD_hide", "ttDurationSumSpecAtLeastMostGroup");
				defineTrackerDialog.setVisibilityRule(2, "__FD_show", "ttDurationSumSpecBetweenGroup");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setElementId("ttDurationSumSpecAtLeastMostGroup");
				defineTrackerDialog.setParentElement("ttDurationSumGroup");
				defineTrackerDialog.setElementType("group");
				defineTrackerDialog.putString3("orientation", "horizontal");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttDurationSumSpecAtLeastMostGroup");
				defineTrackerDialog.setElementId("ttDurationSumSpecAtLeastMostNumber");
				defineTrackerDialog.setElementType("numberInput");
				defineTrackerDialog.setHintText("1");

				// Same key as the contain duration field above, so both show the one stored
				// number.
				int tagDurationSumN = trackerEdit.getSetting("ttDurN", -1);
				if (tagDurationSumN > -1) {
					defineTrackerDialog.setSelectedIndex(tagDurationSumN);
				}

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttDurationSumSpecAtLeastMostGroup");
				defineTrackerDialog.setElementType("text");
				defineTrackerDialog.setElementText(activity.getString(R.string.minutes));

				defineTrackerDialog.addElement();
				defineTrackerDialog.setElementId("ttDurationSumSpecBetweenGroup");
				defineTrackerDialog.setParentElement("ttDurationSumGroup");
				defineTrackerDialog.setElementType("group");
				defineTrackerDialog.putString3("orientation", "horizontal");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttDurationSumSpecBetweenGroup");
				defineTrackerDialog.setElementId("ttDurationSumSpecBetweenNumber1");
				defineTrackerDialog.setElementType("numberInput");
				defineTrackerDialog.setHintText("1");
				int ttDurationSumNf = trackerEdit.getSetting("ttDurNF", -1);
				if (ttDurationSumNf > -1) {
					defineTrackerDialog.setSelectedIndex(ttDurationSumNf);
				}

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttDurationSumSpecBetweenGroup");
				defineTrackerDialog.setElementType("text");
				defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_between_link));

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttDurationSumSpecBetweenGroup");
				defineTrackerDialog.setElementId("ttDurationSumSpecBetweenNumber2");
				defineTrackerDialog.setElementType("numberInput");
				defineTrackerDialog.setHintText("1");
				int ttDurationSumNt = trackerEdit.getSetting("ttDurNT", -1);
				if (ttDurationSumNt > -1) {
					defineTrackerDialog.setSelectedIndex(ttDurationSumNt);
				}

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttDurationSumSpecBetweenGroup");
				defineTrackerDialog.setElementType("text");
				defineTrackerDialog.setElementText(activity.getString(R.string.minutes));

				//Structure based -> OCCURRENCES-SUM

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttGroup");
				defineTrackerDialog.setElementId("ttOccurrencesSumGroup");
				defineTrackerDialog.setElementType("group");
				defineTrackerDialog.putString3("orientation", "vertical");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttOccurrencesSumGroup");
				defineTrackerDialog.setElementId("ttOccurrencesSumLMBSpinner");
				defineTrackerDialog.setElementType("multiLineSpinner");
				defineTrackerDialog.putBoolean("forceSpinner", true);
				defineTrackerDialog.setDialogId(nextDialogItemId++);
				defineTrackerDialog.setList(
						AppUtils.getStringArray2(activity, R.array.at_least_most_between));
				// Preset from "ttOccLMB", used only by the occurrences-sum condition.
				int currentOccLmb = trackerEdit.getSetting("ttOccLMB", -1);
				if (currentOccLmb > -1) {
					defineTrackerDialog.setSelectedIndex(currentOccLmb);
				}

				defineTrackerDialog.setVisibilityRule(0, "__FD_show", "ttOccurrencesSumSpecAtLeastMostGroup");
				defineTrackerDialog.setVisibilityRule(0, "__FD_hide", "ttOccurrencesSumSpecBetweenGroup");
				defineTrackerDialog.setVisibilityRule(1, "__FD_show", "ttOccurrencesSumSpecAtLeastMostGroup");
				defineTrackerDialog.setVisibilityRule(1, "__FD_hide", "ttOccurrencesSumSpecBetweenGroup");
				defineTrackerDialog.setVisibilityRule(2, "__FD_hide", "ttOccurrencesSumSpecAtLeastMostGroup");
				defineTrackerDialog.setVisibilityRule(2, "__FD_show", "ttOccurrencesSumSpecBetweenGroup");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setElementId("ttOccurrencesSumSpecAtLeastMostGroup");
				defineTrackerDialog.setParentElement("ttOccurrencesSumGroup");
				defineTrackerDialog.setElementType("group");
				defineTrackerDialog.putString3("orientation", "horizontal");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttOccurrencesSumSpecAtLeastMostGroup");
				defineTrackerDialog.setElementId("ttOccurrencesSumSpecAtLeastMostNumber");
				defineTrackerDialog.setElementType("numberInput");
				defineTrackerDialog.setHintText("1");
				// Occurrence keys "ttOccN", "ttOccNF" and "ttOccNT" belong to this condition
				// alone.
				int tagOccN = trackerEdit.getSetting("ttOccN", -1);
				if (tagOccN > -1) {
					defineTrackerDialog.setSelectedIndex(tagOccN);
				}

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttOccurrencesSumSpecAtLeastMostGroup");
				defineTrackerDialog.setElementType("text");
				defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_times));

				defineTrackerDialog.addElement();
				defineTrackerDialog.setElementId("ttOccurrencesSumSpecBetweenGroup");
				defineTrackerDialog.setParentElement("ttOccurrencesSumGroup");
				defineTrackerDialog.setElementType("group");
				defineTrackerDialog.putString3("orientation", "horizontal");

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttOccurrencesSumSpecBetweenGroup");
				defineTrackerDialog.setElementId("ttOccurrencesSumSpecBetweenNumber1");
				defineTrackerDialog.setElementType("numberInput");
				defineTrackerDialog.setHintText("1");
				int ttOccNf = trackerEdit.getSetting("ttOccNF", -1);
				if (ttOccNf > -1) {
					defineTrackerDialog.setSelectedIndex(ttOccNf);
				}

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttOccurrencesSumSpecBetweenGroup");
				defineTrackerDialog.setElementType("text");
				defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_between_link));

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttOccurrencesSumSpecBetweenGroup");
				defineTrackerDialog.setElementId("ttOccurrencesSumSpecBetweenNumber2");
				defineTrackerDialog.setElementType("numberInput");
				defineTrackerDialog.setHintText("1");
				int ttOccNt = trackerEdit.getSetting("ttOccNT", -1);
				if (ttOccNt > -1) {
					defineTrackerDialog.setSelectedIndex(ttOccNt);
				}

				defineTrackerDialog.addElement();
				defineTrackerDialog.setParentElement("ttOccurrencesSumSpecBetweenGroup");
				defineTrackerDialog.setElementType("text");
				defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_times));

				// One checkbox with id 1 in a multichoice element "b", preset from isIndependent;
				// readDefineTrackerDialog reads it back as entry 1 of the state map of "b".
				defineTrackerDialog.addElement("multichoiceDialog", "b");
				defineTrackerDialog.setParentElement("ttGroupWrap");
				// Turns off the check-all control for this single checkbox.
				defineTrackerDialog.putArgument("__FD_show_check_all", "__FD_false");
				defineTrackerDialog.addCheckbox("b", getString(R.string.inc_not_done), 1, trackerEdit.isIndependent());

				//Metric tracker
				defineTrackerDialog.addElement();
				defineTrackerDialog.setElementId("mtGroup");
				defineTrackerDialog.setElementType("group");
				defineTrackerDialog.putString3("orientation", "vertical");

				// The metric picker needs both the log module and at least one metric; otherwise
				// an error element takes its place.
				boolean logEnabled = Modules.isModuleAvailable(activity,R.integer.mod_log_id,300);
				if (logEnabled && metrics.size() > 0) {

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtGroup");
					defineTrackerDialog.setElementId("metricNamesSpinner");
					defineTrackerDialog.setElementType("multiLineSpinner");
					defineTrackerDialog.setDialogId(nextDialogItemId++);
					metricNames = new String[metrics.size()];
					metricIdsByIndex = new SparseIntArray();
					indexByMetricId = new SparseIntArray();
					for (int ii = 0; ii < metricNames.length; ii++) {
						metricNames[ii] = metrics.get(ii).getTitle();
						// Rules indexed by metric position in the spinner being built: a metric
						// whose "type" is 0 shows the yes/no settings, any other type shows the
						// numeric settings. For metrics [A of type 0, B of type 1], position 0
						// shows mtYesNoGroup and position 1 shows mtNumericGroup.
						if(metrics.get(ii).readInt("type", -1) == 0) {
							defineTrackerDialog.setVisibilityRule(ii,"__FD_show","mtYesNoGroup");
							defineTrackerDialog.setVisibilityRule(ii,"__FD_hide","mtNumericGroup");
						}
						else{
							defineTrackerDialog.setVisibilityRule(ii,"__FD_hide","mtYesNoGroup");
							defineTrackerDialog.setVisibilityRule(ii,"__FD_show","mtNumericGroup");
						}
						metricIdsByIndex.put(ii, metrics.get(ii).getIndex());
						indexByMetricId.put(metrics.get(ii).getIndex(), ii);
					}
					defineTrackerDialog.setList(
							metricNames);
					// The stored metric id is turned back into a spinner position; an id missing
					// from the map yields 0, the first metric.
					if(trackerEdit.getStep() > 0){
						defineTrackerDialog.setSelectedIndex(indexByMetricId.get(trackerEdit.getStep()));
					}

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtGroup");
					defineTrackerDialog.setElementType("text");
					defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_success_mt));


					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtGroup");
					defineTrackerDialog.setElementId("mtLastXDaysGroup");
					defineTrackerDialog.setElementType("group");
					defineTrackerDialog.putString3("orientation", "horizontal");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtLastXDaysGroup");
					defineTrackerDialog.setElementId("mtLastXDaysNumber");
					defineTrackerDialog.setElementType("numberInput");
					defineTrackerDialog.setHintText("1");
					// Unlike the tag field above, the default here is -1, so a stored 0 is also
					// preset.
					int mtLastXDays = trackerEdit.getSetting("x",-1);
					if(mtLastXDays > -1) {
						defineTrackerDialog.setSelectedIndex(mtLastXDays);
					}

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtLastXDaysGroup");
					defineTrackerDialog.setElementType("text");
					defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_days));


					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtGroup");
					defineTrackerDialog.setElementId("mtNumericGroup");
					defineTrackerDialog.setElementType("group");
					defineTrackerDialog.putString3("orientation", "vertical");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericGroup");
					defineTrackerDialog.setElementId("mtNumericConditionsSpinner");
					defineTrackerDialog.setElementType("multiLineSpinner");
					defineTrackerDialog.setDialogId(nextDialogItemId++);
					defineTrackerDialog.setList(
							AppUtils.getStringArray2(activity, R.array.metric_tracker_conditions));

					// Rules keyed by the numeric condition spinner: 0 and 1 share the SumBiggest
					// inputs, 2 shows the contain inputs.
					int currentMetricCondition = trackerEdit.getSetting("mtCond", -1);
					if(currentMetricCondition > -1){
						defineTrackerDialog.setSelectedIndex(currentMetricCondition);
					}

					defineTrackerDialog.setVisibilityRule(0, "__FD_show", "mtNumericConditionsSumBiggestGroup");
					defineTrackerDialog.setVisibilityRule(0, "__FD_hide", "mtNumericConditionsContainGroup");
					defineTrackerDialog.setVisibilityRule(1, "__FD_show", "mtNumericConditionsSumBiggestGroup");
					defineTrackerDialog.setVisibilityRule(1, "__FD_hide", "mtNumericConditionsContainGroup");
					defineTrackerDialog.setVisibilityRule(2, "__FD_hide", "mtNumericConditionsSumBiggestGroup");
					defineTrackerDialog.setVisibilityRule(2, "__FD_show", "mtNumericConditionsContainGroup");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setElementId("mtNumericConditionsSumBiggestGroup");
					defineTrackerDialog.setParentElement("mtNumericGroup");
					defineTrackerDialog.setElementType("group");
					defineTrackerDialog.putString3("orientation", "horizontal");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsSumBiggestGroup");
					defineTrackerDialog.setElementId("mtNumericConditionsSumBiggestLMBSpinner");
					defineTrackerDialog.setElementType("multiLineSpinner");
					defineTrackerDialog.putBoolean("forceSpinner", true);
					defineTrackerDialog.setDialogId(nextDialogItemId++);
					defineTrackerDialog.setList(
							AppUtils.getStringArray2(activity, R.array.at_least_most_between));

					// "mtCondLMB" presets this spinner, the numeric contain spinner and the yes/no
					// spinner; only one of them is read back, depending on metric type and
					// condition.
					int currentMetricSpec = trackerEdit.getSetting("mtCondLMB", -1);
					if(currentMetricSpec > -1){
						defineTrackerDialog.setSelectedIndex(currentMetricSpec);
					}

					// Position 2 swaps the single number for the between pair, as in the other
					// at-least/most/between spinners.
					defineTrackerDialog.setVisibilityRule(0, "__FD_show", "mtNumericConditionsSumBiggestNumber");
					defineTrackerDialog.setVisibilityRule(0, "__FD_hide", "mtNumericConditionsSumBiggestBetweenGroup");
					defineTrackerDialog.setVisibilityRule(1, "__FD_show", "mtNumericConditionsSumBiggestNumber");
					defineTrackerDialog.setVisibilityRule(1, "__FD_hide", "mtNumericConditionsSumBiggestBetweenGroup");
					defineTrackerDialog.setVisibilityRule(2, "__FD_hide", "mtNumericConditionsSumBiggestNumber");
					defineTrackerDialog.setVisibilityRule(2, "__FD_show", "mtNumericConditionsSumBiggestBetweenGroup");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsSumBiggestGroup");
					defineTrackerDialog.setElementId("mtNumericConditionsSumBiggestNumber");
					defineTrackerDialog.setElementType("numberInput");
					defineTrackerDialog.setHintText("1");

					// "n", "nF" and "nT" are preset into each group that uses them; the tag fields
					// above read the same keys.
					int mtCondN = trackerEdit.getSetting("n",-1);
					if(mtCondN > -1) {
						defineTrackerDialog.setSelectedIndex(mtCondN);
					}

					defineTrackerDialog.addElement();
					defineTrackerDialog.setElementId("mtNumericConditionsSumBiggestBetweenGroup");
					defineTrackerDialog.setParentElement("mtNumericConditionsSumBiggestGroup");
					defineTrackerDialog.setElementType("group");
					defineTrackerDialog.putString3("orientation", "horizontal");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsSumBiggestBetweenGroup");
					defineTrackerDialog.setElementId("mtNumericConditionsSumBiggestBetweenNumber1");
					defineTrackerDialog.setElementType("numberInput");
					defineTrackerDialog.setHintText("1");

					int mtCondNf = trackerEdit.getSetting("nF",-1);
					if(mtCondNf > -1) {
						defineTrackerDialog.setSelectedIndex(mtCondNf);
					}

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsSumBiggestBetweenGroup");
					defineTrackerDialog.setElementType("text");
					defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_between_link));

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsSumBiggestBetweenGroup");
					defineTrackerDialog.setElementId("mtNumericConditionsSumBiggestBetweenNumber2");
					defineTrackerDialog.setElementType("numberInput");
					defineTrackerDialog.setHintText("1");

					int mtCondNt = trackerEdit.getSetting("nT",-1);
					if(mtCondNt > -1) {
						defineTrackerDialog.setSelectedIndex(mtCondNt);
					}


					//Numeric tracker -> CONTAIN SPECS


					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericGroup");
					defineTrackerDialog.setElementId("mtNumericConditionsContainGroup");
					defineTrackerDialog.setElementType("group");
					defineTrackerDialog.putString3("orientation", "vertical");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainGroup");
					defineTrackerDialog.setElementId("mtNumericConditionsContainLMBRecordsGroup");
					defineTrackerDialog.setElementType("group");
					defineTrackerDialog.putString3("orientation", "horizontal");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainLMBRecordsGroup");
					defineTrackerDialog.setElementId("mtNumericConditionsContainAtLeastMostSpinner");
					defineTrackerDialog.setElementType("multiLineSpinner");
					defineTrackerDialog.putBoolean("forceSpinner", true);
					defineTrackerDialog.setDialogId(nextDialogItemId++);
					defineTrackerDialog.setList(
							AppUtils.getStringArray2(activity, R.array.at_least_most_between));

					// Same key as the SumBiggest spinner, since both write mtCondLMB on read.
					int currentMetricSpecCont = trackerEdit.getSetting("mtCondLMB", -1);
					if(currentMetricSpecCont > -1){
						defineTrackerDialog.setSelectedIndex(currentMetricSpecCont);
					}

					// These rules switch between the record count and the between pair inside the
					// contain layout.
					defineTrackerDialog.setVisibilityRule(0, "__FD_show", "mtNumericConditionsContainAtLeastMostXRecGroup");
					defineTrackerDialog.setVisibilityRule(0, "__FD_hide", "mtNumericConditionsContainBetweenXYGroup");
					defineTrackerDialog.setVisibilityRule(1, "__FD_show", "mtNumericConditionsContainAtLeastMostXRecGroup");
					defineTrackerDialog.setVisibilityRule(1, "__FD_hide", "mtNumericConditionsContainBetweenXYGroup");
					defineTrackerDialog.setVisibilityRule(2, "__FD_hide", "mtNumericConditionsContainAtLeastMostXRecGroup");
					defineTrackerDialog.setVisibilityRule(2, "__FD_show", "mtNumericConditionsContainBetweenXYGroup");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainLMBRecordsGroup");
					defineTrackerDialog.setElementId("mtNumericConditionsContainAtLeastMostBetweenGroup");
					defineTrackerDialog.setElementType("group");
					defineTrackerDialog.putString3("orientation", "vertical");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainAtLeastMostBetweenGroup");
					defineTrackerDialog.setElementId("mtNumericConditionsContainAtLeastMostXRecGroup");
					defineTrackerDialog.setElementType("group");
					defineTrackerDialog.putString3("orientation", "horizontal");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainAtLeastMostXRecGroup");
					defineTrackerDialog.setElementId("mtNumericConditionsContainAtLeastMostXRecNumber");
					defineTrackerDialog.setElementType("numberInput");
					defineTrackerDialog.setHintText("1");

					int mtContN = trackerEdit.getSetting("n",-1);
					if(mtContN > -1) {
						defineTrackerDialog.setSelectedIndex(mtContN);
					}

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainAtLeastMostXRecGroup");
					defineTrackerDialog.setElementType("text");
					defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_mt_numeric_contains_numbers));

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainAtLeastMostBetweenGroup");
					defineTrackerDialog.setElementId("mtNumericConditionsContainBetweenXYGroup");
					defineTrackerDialog.setElementType("group");
					defineTrackerDialog.putString3("orientation", "horizontal");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainBetweenXYGroup");
					defineTrackerDialog.setElementId("mtNumericConditionsContainBetweenNumber1");
					defineTrackerDialog.setElementType("numberInput");
					defineTrackerDialog.setHintText("1");

					int mtContNf = trackerEdit.getSetting("nF",-1);
					if(mtContNf > -1) {
						defineTrackerDialog.setSelectedIndex(mtContNf);
					}

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainBetweenXYGroup");
					defineTrackerDialog.setElementType("text");
					defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_between_link));

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainBetweenXYGroup");
					defineTrackerDialog.setElementId("mtNumericConditionsContainBetweenNumber2");
					defineTrackerDialog.setElementType("numberInput");
					defineTrackerDialog.setHintText("1");

					int mtContNt = trackerEdit.getSetting("nT",-1);
					if(mtContNt > -1) {
						defineTrackerDialog.setSelectedIndex(mtContNt);
					}

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainBetweenXYGroup");
					defineTrackerDialog.setElementType("text");
					defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_mt_numeric_contains_entries));

					//Numeric tracker -> VALUE SPECS



					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainGroup");
					defineTrackerDialog.setElementId("mtNumericConditionsContainLMBSpecGroup");
					defineTrackerDialog.setElementType("group");
					defineTrackerDialog.putString3("orientation", "horizontal");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainLMBSpecGroup");
					defineTrackerDialog.setElementType("text");
					defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_of_value));

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainLMBSpecGroup");
					defineTrackerDialog
							.setElementId("mtNumericConditionsContainAtLeastMostValuesLMBSpinner");
					defineTrackerDialog.setElementType("multiLineSpinner");
					defineTrackerDialog.putBoolean("forceSpinner", true);
					defineTrackerDialog.setDialogId(nextDialogItemId++);
					defineTrackerDialog.setList(
							AppUtils.getStringArray2(activity, R.array.at_least_most_between));

					// The value spec keys "mtNcontVLMB", "mtNcontVN", "mtNcontVNF" and
					// "mtNcontVNT" are read back only for the numeric contain condition.
					int currentMtCondLmb = trackerEdit.getSetting("mtNcontVLMB", -1);
					if(currentMtCondLmb > -1){
						defineTrackerDialog.setSelectedIndex(currentMtCondLmb);
					}

					// Position 2 hides the single value number and shows the between group for
					// values.
					defineTrackerDialog.setVisibilityRule(0, "__FD_show", "mtNumericConditionsContainAtLeastMostValuesAtLeastMostNumber");
					defineTrackerDialog.setVisibilityRule(0, "__FD_hide", "mtNumericConditionsContainLMBSpecBetweenGroup");
					defineTrackerDialog.setVisibilityRule(1, "__FD_show", "mtNumericConditionsContainAtLeastMostValuesAtLeastMostNumber");
					defineTrackerDialog.setVisibilityRule(1, "__FD_hide", "mtNumericConditionsContainLMBSpecBetweenGroup");
					defineTrackerDialog.setVisibilityRule(2, "__FD_hide", "mtNumericConditionsContainAtLeastMostValuesAtLeastMostNumber");
					defineTrackerDialog.setVisibilityRule(2, "__FD_show", "mtNumericConditionsContainLMBSpecBetweenGroup");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainLMBSpecGroup");
					defineTrackerDialog
							.setElementId("mtNumericConditionsContainAtLeastMostValuesAtLeastMostNumber");
					defineTrackerDialog.setElementType("numberInput");
					defineTrackerDialog.setHintText("1");

					int currentMtCondValN = trackerEdit.getSetting("mtNcontVN", -1);
					if(currentMtCondValN > -1){
						defineTrackerDialog.setSelectedIndex(currentMtCondValN);
					}


					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainLMBSpecGroup");
					defineTrackerDialog
							.setElementId("mtNumericConditionsContainLMBSpecBetweenGroup");
					defineTrackerDialog.setElementType("group");
					defineTrackerDialog.putString3("orientation", "horizontal");


					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainLMBSpecBetweenGroup");
					defineTrackerDialog.setElementId("mtNumericConditionsContainAtLeastMostValuesBetweenNumber1");
					defineTrackerDialog.setElementType("numberInput");
					defineTrackerDialog.setHintText("1");

					int currentMtCondValNF = trackerEdit.getSetting("mtNcontVNF", -1);
					if(currentMtCondValNF > -1){
						defineTrackerDialog.setSelectedIndex(currentMtCondValNF);
					}

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainLMBSpecBetweenGroup");
					defineTrackerDialog.setElementType("text");
					defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_between_link));

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtNumericConditionsContainLMBSpecBetweenGroup");
					defineTrackerDialog.setElementId("mtNumericConditionsContainAtLeastMostValuesBetweenNumber2");
					defineTrackerDialog.setElementType("numberInput");
					defineTrackerDialog.setHintText("1");

					int currentMtCondValNT = trackerEdit.getSetting("mtNcontVNT", -1);
					if(currentMtCondValNT > -1){
						defineTrackerDialog.setSelectedIndex(currentMtCondValNT);
					}

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtGroup");
					defineTrackerDialog.setElementId("mtYesNoGroup");
					defineTrackerDialog.setElementType("group");
					defineTrackerDialog.putString3("orientation", "vertical");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtYesNoGroup");
					defineTrackerDialog.setElementId("mtYesNoContainGroup");
					defineTrackerDialog.setElementType("group");
					defineTrackerDialog.putString3("orientation", "horizontal");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtYesNoContainGroup");
					defineTrackerDialog.setElementId("mtYesNoContainLeastMostBetweenSpinner");
					defineTrackerDialog.setElementType("multiLineSpinner");
					defineTrackerDialog.putBoolean("forceSpinner", true);
					defineTrackerDialog.setDialogId(nextDialogItemId++);
					defineTrackerDialog.setList(
							AppUtils.getStringArray2(activity, R.array.at_least_most_between));

					// Yes/no metrics use the same 0/1 single, 2 between layout, counting days.
					defineTrackerDialog.setVisibilityRule(0, "__FD_show", "mtYesNoContainAtLeastMostGroup");
					defineTrackerDialog.setVisibilityRule(0, "__FD_hide", "mtYesNoContainBetweenGroup");
					defineTrackerDialog.setVisibilityRule(1, "__FD_show", "mtYesNoContainAtLeastMostGroup");
					defineTrackerDialog.setVisibilityRule(1, "__FD_hide", "mtYesNoContainBetweenGroup");
					defineTrackerDialog.setVisibilityRule(2, "__FD_hide", "mtYesNoContainAtLeastMostGroup");
					defineTrackerDialog.setVisibilityRule(2, "__FD_show", "mtYesNoContainBetweenGroup");

					// Stored as "mtCondLMB" like the numeric spinners, since
					// readDefineTrackerDialog writes this spinner into that key.
					int yesNoCondLmb = trackerEdit.getSetting("mtCondLMB", -1);
					if(yesNoCondLmb > -1){
						defineTrackerDialog.setSelectedIndex(yesNoCondLmb);
					}

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtYesNoContainGroup");
					defineTrackerDialog.setElementId("mtYesNoContainAtLeastMostGroup");
					defineTrackerDialog.setElementType("group");
					defineTrackerDialog.putString3("orientation", "horizontal");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtYesNoContainAtLeastMostGroup");
					defineTrackerDialog.setElementId("mtYesNoContainNumber");
					defineTrackerDialog.setElementType("numberInput");
					defineTrackerDialog.setHintText("1");

					int yesNoN = trackerEdit.getSetting("n",-1);
					if(yesNoN > -1) {
						defineTrackerDialog.setSelectedIndex(yesNoN);
					}

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtYesNoContainAtLeastMostGroup");
					defineTrackerDialog.setElementType("text");
					defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_days));

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtYesNoContainGroup");
					defineTrackerDialog.setElementId("mtYesNoContainBetweenGroup");
					defineTrackerDialog.setElementType("group");
					defineTrackerDialog.putString3("orientation", "horizontal");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtYesNoContainBetweenGroup");
					defineTrackerDialog.setElementId("mtYesNoContainBetweenNumber1");
					defineTrackerDialog.setElementType("numberInput");
					defineTrackerDialog.setHintText("1");

					int yesNoNf = trackerEdit.getSetting("nF",-1);
					if(yesNoNf > -1) {
						defineTrackerDialog.setSelectedIndex(yesNoNf);
					}

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtYesNoContainBetweenGroup");
					defineTrackerDialog.setElementType("text");
					defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_between_link));

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtYesNoContainBetweenGroup");
					defineTrackerDialog.setElementId("mtYesNoContainBetweenNumber2");
					defineTrackerDialog.setElementType("numberInput");
					defineTrackerDialog.setHintText("1");

					int yesNoNt = trackerEdit.getSetting("nT",-1);
					if(yesNoNt > -1) {
						defineTrackerDialog.setSelectedIndex(yesNoNt);
					}

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtYesNoContainBetweenGroup");
					defineTrackerDialog.setElementType("text");
					defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_days));

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtYesNoGroup");
					defineTrackerDialog.setElementId("mtYesNoWithValueGroup");
					defineTrackerDialog.setElementType("group");
					defineTrackerDialog.putString3("orientation", "horizontal");

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtYesNoWithValueGroup");
					defineTrackerDialog.setElementType("text");
					defineTrackerDialog.setElementText(activity.getString(R.string.tracker_add_mt_yn_had_value));

					defineTrackerDialog.addElement();
					defineTrackerDialog.setParentElement("mtYesNoWithValueGroup");
					defineTrackerDialog.setElementId("mtYesNoWithValueSpinner");
					defineTrackerDialog.setElementType("multiLineSpinner");
					defineTrackerDialog.setDialogId(nextDialogItemId++);
					// Kept in a local so the stored value can be range-checked against the list
					// length before preselecting.
					String[] yesNoValues = AppUtils.getStringArray2(activity, R.array.mt_type0_detail_values);
					defineTrackerDialog.setList(yesNoValues);

					int yesNoValue = trackerEdit.getSetting("mtYNv",-1);
					// A stored index outside the list, for example 5 with three entries, leaves
					// the default selection.
					if(yesNoValue > -1 && yesNoValue < yesNoValues.length) {
						defineTrackerDialog.setSelectedIndex(yesNoValue);
					}
				}
				else{
					 // Error text and goto target mirror the tag branch, with the log module id
					 // and the metrics screen name.
					 defineTrackerDialog.addElement();
					 defineTrackerDialog.setParentElement("mtGroup");
					 defineTrackerDialog.setElementType("error");
					 String errMsg = getString(R.string.tracker_add_no_mt);
					 if(!logEnabled){
						 errMsg = String.format(getString(R.string.mod_disabled_enable),getString(R.string.nav_mtc));
					 }
					 defineTrackerDialog.setElementText(errMsg);

					if(!logEnabled){
						defineTrackerDialog.setGoto(R.string.nav_modules);
						defineTrackerDialog.setFinish("__FD_true");
						defineTrackerDialog.putString3(ActionType.CALLER.name(), TrackerAddCard.class.getSimpleName());
						defineTrackerDialog.putInt(ActionType.FOCUS_MOD_ID_RES_ID.name(), R.integer.mod_log_id);
					}
					else {
						defineTrackerDialog.setGoto(R.string.nav_mtc);
						defineTrackerDialog.setFinish("__FD_true");
						defineTrackerDialog.putString3(ActionType.CALLER.name(), TrackerAddCard.class.getSimpleName());
					}
				}

				// The tag "defineTracker" is what onPositive and onNegative match to tell this
				// form from the confirmation dialog.
				defineTrackerDialog.show(getSupportFragmentManager(), "defineTracker");
			}
		}, false, false, 750L);


	}

	/**
	 * Positive answer from any FlexibleDialog. ensureTrackers runs first because
	 * readDefineTrackerDialog reads pendingTracker; only the form tagged "defineTracker" leads to
	 * a save.
	 */
	@Override
	public void onPositive(DialogFragment frag) {
		ensureTrackers();
		String tag = frag.getTag();
		AppUtils.logError("onFlexibleDialogSubmit, tag == " + tag);

		if (tag.equals("defineTracker")) {
			processDefineTrackerSubmit();
		}

	}

	/**
	 * Saves the form. New trackers are always saved; an edited one only when
	 * readDefineTrackerDialog reports a change, otherwise the screen just closes. The owner is
	 * chosen by precedence: with taskId 4 and goalId 9 both set, the label becomes "task" (or
	 * forElement) and priority 4.
	 */
	public void processDefineTrackerSubmit() {
		AppUtils.logError("processDefineTrackerDialogSubmit start");
		boolean anyChange = readDefineTrackerDialog();

		//after reading the dialog and storing into trackerEdit it is time to store it in the database.
		if (!editingExisting || anyChange) {
			// A task owner also needs taskType; without it only an error is logged and label and
			// priority are left as they were.
			AppUtils.logError("processDefineTrackerDialogSubmit trying to determine FOR");
			//first determine FOR
			if (taskId > -1) {
				if (taskType > -1) {
					if (forElement == null) {
						trackerEdit.setLabel("task");
					} else {
						trackerEdit.setLabel(forElement);
					}
					trackerEdit.setPriority(taskId);
				} else {
					AppUtils.logWithTag("e", "Forgot to extra taskType");
				}
			} else if (projectId > -1) {
				if (forElement == null) {
					trackerEdit.setLabel("project");
				} else {
					trackerEdit.setLabel(forElement);
				}
				trackerEdit.setPriority(projectId);
			} else if (goalId > -1) {
				if (forElement == null) {
					trackerEdit.setLabel("goal");
				} else {
					trackerEdit.setLabel(forElement);
				}
				trackerEdit.setPriority(goalId);
			} else if (valueId > -1) {
				if (forElement == null) {
					trackerEdit.setLabel("value");
				} else {
					trackerEdit.setLabel(forElement);
				}
				trackerEdit.setPriority(valueId);
			} else {
				// No owner id was passed at all, so nothing is stored and the screen closes.
				AppUtils.logWithTag("e", "could not determine the FOR, returning");
				finish();
				return;
			}
			if (editingExisting) {
				// The event names tell edits and creations apart in the analytics.
				AppUtils.sendAnalyticsEvent(activity, "Editing elements", "Goal tracker edited", "Goal tracker edited");
			}
			else {
				AppUtils.sendAnalyticsEvent(activity, "Creating elements", "Goal tracker created", "Goal tracker created");
			}

			// Read again here because readDefineTrackerDialog maps type 0 to sequence 1 and does
			// not return the type.
			int readTypeId = defineTrackerDialog.getSelectedIndex("whatToTrackSpinner");
			AppUtils.logError("processDefineTrackerDialogSubmit read type=" + readTypeId);
			// Type 0 with mode "H" tracks all items of the owner: a new tag flagged "H" is
			// created, its id taken from element 1 of the addTag answer, stored as the tracker's
			// tag, and linked to every owner id through a MapTagElement. A non-numeric or -1 id
			// closes the screen without saving.
			if(readTypeId == 0 && trackerEdit.getMode().equals("H")){
				//need to create or reuse a special hidden tag
				AppUtils.logError("processDefineTrackerDialog TYPE_HIDDEN");
				trackerEdit.setStep(-1);
				ReminderItem newTag = new ReminderItem();
				newTag.setItemFlag("H");
				String[] tagActionResult = dataManager.addTag(newTag);
				int tagId = -1;
				try{
					tagId = Integer.valueOf(tagActionResult[1]);
				}
				catch(Exception e){
					AppUtils.logError("e", "Error creating HIDDEN tag:", e);
					finish();
					return;
				}
				if(tagId == -1 ){
					AppUtils.logWithTag("e","Error creating HIDDEN tag, id == no_tag");
					finish();
					return;
				}
				trackerEdit.setCycles(tagId);
				MapTagElement wildCardTag = new MapTagElement();
				wildCardTag.setValueId(valueId);
				wildCardTag.setGoalId(goalId);
				wildCardTag.setProjectId(projectId);
				wildCardTag.setTaskId(taskId);
				wildCardTag.setTaskType(taskType);
				wildCardTag.setTagId(tagId);
				dataManager.addMapTagElement(wildCardTag,true);
			}
			else if(readTypeId == 1) {
				trackerEdit.setStep(-1);
			}
			else if(readTypeId == 2){
				trackerEdit.setCycles(-1);
			}

			// Neither a tag nor a metric is set; the method returns without saving and without
			// closing the screen.
			if(trackerEdit.getCycles() == -1 && trackerEdit.getStep() == -1){
				AppUtils.logWithTag("e", "ELSE??????????????????");
				return;
			}
			else{
				// An edit is saved as add-then-delete. The add gives the edited copy a new id.
				// The delete uses pendingTracker, the snapshot from before the dialog changed
				// trackerEdit, and runs only once the add answered "OK", so a failed add leaves
				// the owner its tracker.
				// addTracker answers with [message, id]. Integer.valueOf throws
				// NumberFormatException if element 1 is not numeric.
				String[] addRemoveUpdate = dataManager.addTracker(trackerEdit);
				// Element 0 of the addTracker answer is the status; only "OK" counts as success.
				String fxmMsg = addRemoveUpdate[0];
				if (editingExisting && fxmMsg.equals("OK")) {
					dataManager.deleteTracker(pendingTracker);
				}
				int trackerId = Integer.valueOf(addRemoveUpdate[1]);
				String errorTitle = getString(R.string.error);
				String trackerExists = getString(R.string.tracker_exists);
				// A duplicate rebuilds the form with the duplicate message shown as warning, so
				// the user can adjust and submit again; any other failure shows an error dialog;
				// success with a valid id closes the screen.
				if(fxmMsg.equals(trackerExists)){
					showDefineTrackerDialog(trackerExists);
				}

				else if(!fxmMsg.equals("OK")){
					DialogFactory.showOkDialog(activity,errorTitle,fxmMsg,null);
				}
				else if(fxmMsg.equals("OK") && trackerId > -1){
					finish();
				}
				return;
			}
		} else {
			AppUtils.logError("processDefineTrackerDialogSubmit no changes, finishing");
		}
		// Reached when an edit had no change; nothing is written.
		finish();
	}

	/**
	 * Reads every form field into a read value, compares it with the same setting of the
	 * pendingTracker snapshot, and writes only differing values into trackerEdit, setting
	 * anyChange. Read defaults equal the snapshot defaults, so an untouched field that was never
	 * stored is no change: with "n" absent, current is 1 and an empty field also gives 1. Needs
	 * pendingTracker from ensureTrackers.
	 */
	public boolean readDefineTrackerDialog(){

		boolean anyChange = false;
		AppUtils.logError("readDefineTrackerDialog start");
		String currentTitle = pendingTracker.getTitle();
		if(currentTitle != null) {
			currentTitle = pendingTracker.getTitle();
		}
		// Sequence holds the stored tracker type; type 0 is saved as 1 with mode "H", see the type
		// block below.
		int currentTrackerType = pendingTracker.getSequence();
		int currentLastXdays = pendingTracker.getSetting("x",1);
		int currentTagId = pendingTracker.getCycles();
		int currentMetricId = pendingTracker.getStep();
		int currentTTCondition = pendingTracker.getSetting("ttCond", 0);
		int currentMTCondition = pendingTracker.getSetting("mtCond", 0);
		int currentMTConditionLMB = pendingTracker.getSetting("mtCondLMB", 0);
		int currentNumber = pendingTracker.getSetting("n",1);
		int currentNumberFrom = pendingTracker.getSetting("nF",1);
		int currentNumberTo = pendingTracker.getSetting("nT",1);
		int currentTTContainLMB = pendingTracker.getSetting("ttContLMB", 0);
		AppUtils.logError("currentContainLMB is " + currentTTContainLMB);
		int currentTTContainDurationLMB = pendingTracker.getSetting("ttContDurLMB", 0);
		AppUtils.logError("currentTTContainDurationLMB is " + currentTTContainDurationLMB);
		int currentTTDurationLMB = pendingTracker.getSetting("ttDurSumLMB", 0);
		int currentTTDurationN = pendingTracker.getSetting("ttDurN", 1);
		int currentTTDurationNF = pendingTracker.getSetting("ttDurNF", 1);
		int currentTTDurationNT = pendingTracker.getSetting("ttDurNT", 1);
		int currentTTOccLMB = pendingTracker.getSetting("ttOccLMB", 0);
		int currentTTOccN = pendingTracker.getSetting("ttOccN", 1);
		int currentTTOccNF = pendingTracker.getSetting("ttOccNF", 1);
		int currentTTOccNT = pendingTracker.getSetting("ttOccNT", 1);
		// -1 marks "never stored", so the first read of the checkbox always counts as a change.
		int currentIncND = pendingTracker.getSetting("ttIND", -1);
		int currentLmbVal = pendingTracker.getSetting("mtNcontVLMB", 0);
		int currentLmbValValue = pendingTracker.getSetting("mtNcontVN", 1);
		int currentLmbValValueF = pendingTracker.getSetting("mtNcontVNF", 1);
		int currentLmbValValueT = pendingTracker.getSetting("mtNcontVNT", 1);
		int currentYesNoValue = pendingTracker.getSetting("mtYNv", 0);

		// Fields of conditions not chosen keep these defaults and are still compared below, so a
		// stored value of another condition is reset to its default and counts as a change.
		int readLastXDays = 1;
		int readTagId = -1;
		int readMetricId = -1;
		int readTTCondition = 0;
		int readMTCondition = 0;
		int readMTConditionLMB = 0;
		int readNumber = 1;
		int readNumberFrom = 1;
		int readNumberTo = 1;
		int readTTContainLMB = 0;
		int readTTContainDurationLMB = 0;
		int readDurationLMB = 0;
		int readDurationNumber = 1;
		int readDurationNumberFrom = 1;
		int readDurationNumberTo = 1;
		int readOccurrencesLMB = 0;
		int readOccurrencesNumber = 1;
		int readOccurrencesNumberFrom = 1;
		int readOccurrencesNumberTo = 1;
		int readLmbVal = 0;
		int readLmbValValue = 1;
		int readLmbValValueF = 1;
		int readLmbValValueT = 1;
		int readYesNoValue = 0;

		// Spinner positions: 0 all items of the owner, 1 one tag, 2 one metric.
		int readTypeId = defineTrackerDialog.getSelectedIndex("whatToTrackSpinner");
		AppUtils.logError("readDefineTrackerDialog readTypeId=" + readTypeId);

		//tag and metric trackers need at least one tag or metric to choose from
		if(readTypeId != 0){
			if((tagIdsByIndex == null || tagIdsByIndex.size() == 0)
					&& (metricIdsByIndex == null || metricIdsByIndex.size() == 0)){
				finish();
				return false;
			}
		}

		// Starts from the snapshot's "ttIND" setting with hasRepeat() as fallback, and is replaced
		// only when the checkbox state can be read.
		int readIncND = pendingTracker.getSetting("ttIND", pendingTracker.hasRepeat());

		if(readTypeId == 0 || readTypeId == 1){

			AppUtils.logError("readDefineTrackerDialog TRACKER_ALL or TRACKER_TAG");
			// An empty field keeps the default of 1 days.
			String nLastXDays = defineTrackerDialog.getTextValue("ttLastXDaysNumber");
			if(!nLastXDays.equals("")){
				readLastXDays = Integer.valueOf(nLastXDays);
			}

			// Both tag-based types clear the metric on trackerEdit right away, before any
			// comparison.
			trackerEdit.setStep(-1);
			if(readTypeId == 0){
				trackerEdit.setMode("H");
				AppUtils.logError("readDefineTrackerDialog TRACKER_ALL");
				// When editing, the tag already linked to the tracker is kept, so the comparison
				// below sees no tag change; for a new tracker the tag id stays -1 until
				// processDefineTrackerSubmit creates the hidden tag.
				if(editingExisting){
					readTagId = pendingTracker.getCycles();
					AppUtils.logError("readDefineTrackerDialog TRACKER_ALL editing existing tagId=" + readTagId + " tagType=" + pendingTracker.getMode());
				}
			}
			else{
				AppUtils.logError("readDefineTrackerDialog TRACKER_TAG");
				if(tagIdsByIndex == null || tagIdsByIndex.size() == 0){
					finish();
					finish();
					return false;
				}
				trackerEdit.setMode("N");
				// Spinner position to tag id through the map filled when the form was built.
				readTagId = tagIdsByIndex.get(defineTrackerDialog.getSelectedIndex("tagNamesSpinner"));
			}

			AppUtils.logError("readDefineTrackerDialog CP 1");
			// Condition 0 reads the record and duration specs, 1 the duration sum, 2 the
			// occurrence sum; each branch fills only its own variables.
			readTTCondition = defineTrackerDialog.getSelectedIndex("ttConditionsSpinner");
			if(readTTCondition == 0) {
				AppUtils.logError("readDefineTrackerDialog TT_CONDITION_CONTAIN");

				readTTContainLMB = defineTrackerDialog.getSelectedIndex("ttContainSpecSpinner");
				AppUtils.logError("KKK readTTContainLMB=" + readTTContainLMB);

				// Each parse has its own try, so a blank or non-numeric field keeps its default of
				// 1 without affecting the others.
				try {
					readNumber = Integer.valueOf(defineTrackerDialog.getTextValue("ttContainSpecAtLeastMostXRecNumber"));
				}
				catch (Exception ee) {
				}

				try {
					readNumberFrom = Integer.valueOf(defineTrackerDialog.getTextValue("ttContainSpecBetweenNumber1"));
				}
				catch (Exception ee) {
				}

				try {
					readNumberTo = Integer.valueOf(defineTrackerDialog.getTextValue("ttContainSpecBetweenNumber2"));
				}
				catch (Exception ee) {
				}

				// The contain condition reuses the duration variables of the duration-sum
				// condition, so both end in "ttDurN", "ttDurNF" and "ttDurNT"; only the spinner
				// keys differ.
				readTTContainDurationLMB = defineTrackerDialog.getSelectedIndex("ttContainSpecAtLeastDurationLMBSpinner");
				AppUtils.logError("KKK readTTContainDurationLMB=" + readTTContainDurationLMB);
				try {
					readDurationNumber = Integer.valueOf(defineTrackerDialog.getTextValue("ttContainSpecAtLeastDurationAtLeastMostNumber"));
				}
				catch (Exception ee) {
				}

				try {
					readDurationNumberFrom = Integer.valueOf(defineTrackerDialog.getTextValue("ttContainSpecAtLesatDurationBetweenNumber1"));
				}
				catch (Exception ee) {
				}

				try {
					readDurationNumberTo = Integer.valueOf(defineTrackerDialog.getTextValue("ttContainSpecAtLesatDurationBetweenNumber2"));
				}
				catch (Exception ee) {
				}
			}

			if(readTTCondition == 1) {
				AppUtils.logError("readDefineTrackerDialog TT_CONDITION_DURATION_SUM");
				// Written to "ttDurSumLMB"; the contain duration spinner above goes to
				// "ttContDurLMB" instead.
				readDurationLMB = defineTrackerDialog.getSelectedIndex("ttDurationSumLMBSpinner");

				try{
					readDurationNumber = Integer.valueOf(defineTrackerDialog.getTextValue("ttDurationSumSpecAtLeastMostNumber"));
				}
				catch(Exception ee){
				}

				try{
					readDurationNumberFrom = Integer.valueOf(defineTrackerDialog.getTextValue("ttDurationSumSpecBetweenNumber1"));
				}
				catch(Exception ee){
				}

				try{
					readDurationNumberTo = Integer.valueOf(defineTrackerDialog.getTextValue("ttDurationSumSpecBetweenNumber2"));
				}
				catch(Exception ee){
				}
			}

			if(readTTCondition == 2) {
				AppUtils.logError("readDefineTrackerDialog TT_CONDITION_OCCURRENCES_SUM");
				readOccurrencesLMB = defineTrackerDialog.getSelectedIndex("ttOccurrencesSumLMBSpinner");
				try {
					readOccurrencesNumber = Integer.valueOf(defineTrackerDialog.getTextValue("ttOccurrencesSumSpecAtLeastMostNumber"));
				}
				catch (Exception ee) {
				}

				try {
					readOccurrencesNumberFrom = Integer.valueOf(defineTrackerDialog.getTextValue("ttOccurrencesSumSpecBetweenNumber1"));
				}
				catch (Exception ee) {
				}

				try {
					readOccurrencesNumberTo = Integer.valueOf(defineTrackerDialog.getTextValue("ttOccurrencesSumSpecBetweenNumber2"));
				}
				catch (Exception ee) {
				}
			}

			try {
				// Without the checkbox state the method returns false before the comparison block,
				// so only the mode and step set above have reached trackerEdit.
				HashMap<Integer, Boolean> checkMap = defineTrackerDialog.getMultichoiceStates("b");
				if (checkMap == null || checkMap.size() == 0) {
					return false;
				}

				try{
					// Unboxing a missing entry throws and is caught, keeping the earlier
					// readIncND.
					readIncND = checkMap.get(1) ? 1 : 0;
				}
				catch(Exception e){
				}
			}
			catch(Exception e){
			}
		}
		else if(readTypeId == 2) {
			AppUtils.logError("readDefineTrackerDialog TRACK_METRIC");
			// The metric branch reads its own days field, mtLastXDaysNumber, into the same "x"
			// setting.
			String nLastXdays = defineTrackerDialog.getTextValue("mtLastXDaysNumber");
			if(!nLastXdays.equals("")){
				readLastXDays = Integer.valueOf(nLastXdays);
			}
			// A metric tracker drops the tag on trackerEdit right away.
			trackerEdit.setCycles(-1);
			int metricIndex = defineTrackerDialog.getSelectedIndex("metricNamesSpinner");
			//some error happened
			if(metricIndex < 0 || (readMetricId = metricIdsByIndex.get(metricIndex,-1)) == -1){
				return false;
			}
			// The metrics list and the spinner share positions, so the position picks the metric
			// whose type decides which inputs to read.
			TaskObject currentMetric = metrics.get(metricIndex);
			if(currentMetric == null){
				return false;
			}
			int metricType = currentMetric.readInt("type", -1);
			// Types 1 and 2 use the numeric inputs, type 0 the yes/no inputs; any other type reads
			// only the days and metric id.
			if(AppUtils.containsInt(new int[]{1,2},metricType) ) {
				readMTCondition = defineTrackerDialog.getSelectedIndex("mtNumericConditionsSpinner");
				// Conditions 0 and 1 share the SumBiggest inputs; condition 2 reads the contain
				// inputs plus the value spec.
				if (readMTCondition == 0 || readMTCondition == 1) {
					readMTConditionLMB = defineTrackerDialog.getSelectedIndex("mtNumericConditionsSumBiggestLMBSpinner");
					try {
						readNumber = Integer.valueOf(defineTrackerDialog.getTextValue("mtNumericConditionsSumBiggestNumber"));
					}
					catch (Exception ee) {
					}

					try {
						readNumberFrom = Integer.valueOf(defineTrackerDialog.getTextValue("mtNumericConditionsSumBiggestBetweenNumber1"));
					}
					catch (Exception ee) {
					}

					try {
						readNumberTo = Integer.valueOf(defineTrackerDialog.getTextValue("mtNumericConditionsSumBiggestBetweenNumber2"));
					}
					catch (Exception ee) {
					}
				}

				if (readMTCondition == 2) {
					readMTConditionLMB = defineTrackerDialog.getSelectedIndex("mtNumericConditionsContainAtLeastMostSpinner");
					try {
						readNumber = Integer.valueOf(defineTrackerDialog.getTextValue("mtNumericConditionsContainAtLeastMostXRecNumber"));
					}
					catch (Exception ee) {
					}

					try {
						readNumberFrom = Integer.valueOf(defineTrackerDialog.getTextValue("mtNumericConditionsContainBetweenNumber1"));
					}
					catch (Exception ee) {
					}

					try {
						readNumberTo = Integer.valueOf(defineTrackerDialog.getTextValue("mtNumericConditionsContainBetweenNumber2"));
					}
					catch (Exception ee) {
					}

					// Only the numeric contain condition writes the value spec; under other
					// conditions these stay at their defaults.
					readLmbVal = defineTrackerDialog.getSelectedIndex("mtNumericConditionsContainAtLeastMostValuesLMBSpinner");
					try {
						readLmbValValue = Integer.valueOf(defineTrackerDialog.getTextValue("mtNumericConditionsContainAtLeastMostValuesAtLeastMostNumber"));
					}
					catch (Exception ee) {
					}

					try {
						readLmbValValueF = Integer.valueOf(defineTrackerDialog.getTextValue("mtNumericConditionsContainAtLeastMostValuesBetweenNumber1"));
					}
					catch (Exception ee) {
					}

					try {
						readLmbValValueT = Integer.valueOf(defineTrackerDialog.getTextValue("mtNumericConditionsContainAtLeastMostValuesBetweenNumber2"));
					}
					catch (Exception ee) {
					}
				}
			}
			else if(metricType == 0){
				AppUtils.logError("readDefineTrackerDialog TYPE_YES_NO");
				// The yes/no spinner also ends in "mtCondLMB", the key the form presets it from.
				readMTConditionLMB = defineTrackerDialog.getSelectedIndex("mtYesNoContainLeastMostBetweenSpinner");
				try{
					readNumber = Integer.valueOf(defineTrackerDialog.getTextValue("mtYesNoContainNumber"));
				}
				catch(Exception ee){
				}

				try{
					readNumberFrom = Integer.valueOf(defineTrackerDialog.getTextValue("mtYesNoContainBetweenNumber1"));
				}
				catch(Exception ee){
				}

				try{
					readNumberTo = Integer.valueOf(defineTrackerDialog.getTextValue("mtYesNoContainBetweenNumber2"));
				}
				catch(Exception ee){
				}

				// Position in mt_type0_detail_values, stored as "mtYNv".
				readYesNoValue = defineTrackerDialog.getSelectedIndex("mtYesNoWithValueSpinner");
			}
		}

		AppUtils.logError("readDefineTrackerDialog CP 2");
		// From here each read value is compared with the snapshot and written to trackerEdit only
		// when it differs.
		if(readLastXDays != currentLastXdays){
			AppUtils.logError("last X days changed");
			anyChange = true;
			trackerEdit.setSetting("x",readLastXDays);
		}

		if(readTypeId != currentTrackerType){
			AppUtils.logError("typeId changed");
			// Switching to type 0 alone does not set anyChange here, because type 0 is stored as
			// sequence 1 with mode "H". With stored sequence 1 and mode "N", reading 0 gives
			// readTypeId 1 again, but the mode test marks a change and mode becomes "H"; with
			// stored mode "H" nothing changes.
			anyChange |= readTypeId != 0;

			if(readTypeId == 0){
				readTypeId = 1;
				// This adds to anyChange. The type part depends only on sequence and mode, and a
				// true set earlier by the "x" check carries past this line.
				anyChange |= readTypeId != currentTrackerType || !pendingTracker.getMode().equals("H");
				trackerEdit.setMode("H");
			}
			trackerEdit.setSequence(readTypeId);

			// After the remap readTypeId is 1 or 2 here: a metric tracker clears the tag and uses
			// mode "N", a tag tracker clears the metric.
			if(readTypeId == 2){
				trackerEdit.setCycles(-1);
				trackerEdit.setMode("N");
			}
			if(readTypeId == 0 || readTypeId == 1){
				trackerEdit.setStep(-1);
			}
		}

		// Tag and metric id changes update trackerEdit without setting anyChange; they only affect
		// the final return below.
		if(readTagId != currentTagId){
			AppUtils.logError("tagId changed from "+currentTagId+" to "+readTagId);
			trackerEdit.setCycles(readTagId);
		}

		if(readMetricId != currentMetricId){
			AppUtils.logError("metricId changed from "+currentMetricId+" to "+readMetricId);
			trackerEdit.setStep(readMetricId);
		}

		if(readTTCondition != currentTTCondition){
			AppUtils.logError("readTTCondition changed");
			anyChange = true;
			trackerEdit.setSetting("ttCond",readTTCondition);
		}

		if(readMTCondition != currentMTCondition){
			AppUtils.logError("readMTCondition changed");
			anyChange = true;
			trackerEdit.setSetting("mtCond",readMTCondition);
		}

		if(readMTConditionLMB != currentMTConditionLMB){
			AppUtils.logError("readMTConditionLMB changed");
			anyChange = true;
			trackerEdit.setSetting("mtCondLMB",readMTConditionLMB);
		}

		if(readNumber != currentNumber){
			AppUtils.logError("readNumber changed");
			anyChange = true;
			trackerEdit.setSetting("n",readNumber);
		}

		if(readNumberFrom != currentNumberFrom){
			AppUtils.logError("readNumberFrom changed");
			anyChange = true;
			trackerEdit.setSetting("nF",readNumberFrom);
		}

		if(readNumberTo != currentNumberTo){
			AppUtils.logError("readNumberTo changed");
			anyChange = true;
			trackerEdit.setSetting("nT",readNumberTo);
		}

		if(readTTContainLMB != currentTTContainLMB){
			AppUtils.logError("readTTContainLMB changed");
			anyChange = true;
			trackerEdit.setSetting("ttContLMB",readTTContainLMB);
		}

		if(readTTContainDurationLMB != currentTTContainDurationLMB){
			AppUtils.logError("readTTContainDurationLMB changed");
			anyChange = true;
			trackerEdit.setSetting("ttContDurLMB",readTTContainDurationLMB);
		}

		if(readDurationLMB != currentTTDurationLMB){
			AppUtils.logError("readDurationLMB changed");
			anyChange = true;
			trackerEdit.setSetting("ttDurSumLMB",readDurationLMB);
		}

		if(readDurationNumber != currentTTDurationN){
			AppUtils.logError("readDurationNumber changed");
			anyChange = true;
			trackerEdit.setSetting("ttDurN",readDurationNumber);
		}

		if(readDurationNumberFrom != currentTTDurationNF){
			AppUtils.logError("readDurationNumberFrom changed");
			anyChange = true;
			trackerEdit.setSetting("ttDurNF",readDurationNumberFrom);
		}

		if(readDurationNumberTo != currentTTDurationNT){
			AppUtils.logError("readDurationNumberTo changed");
			anyChange = true;
			trackerEdit.setSetting("ttDurNT",readDurationNumberTo);
		}

		if(readOccurrencesLMB != currentTTOccLMB){
			AppUtils.logError("readOccurrencesLMB changed");
			anyChange = true;
			trackerEdit.setSetting("ttOccLMB",readOccurrencesLMB);
		}

		if(readOccurrencesNumber != currentTTOccN){
			AppUtils.logError("readOccurrencesNumber changed");
			anyChange = true;
			trackerEdit.setSetting("ttOccN",readOccurrencesNumber);
		}

		if(readOccurrencesNumberFrom != currentTTOccNF){
			AppUtils.logError("readOccurrencesNumberFrom changed");
			anyChange = true;
			trackerEdit.setSetting("ttOccNF",readOccurrencesNumberFrom);
		}

		if(readOccurrencesNumberTo != currentTTOccNT){
			AppUtils.logError("readOccurrencesNumberTo changed");
			anyChange = true;
			trackerEdit.setSetting("ttOccNT",readOccurrencesNumberTo);
		}

		// Compared as 1/0 so the -1 "never stored" value always differs.
		if(readIncND != currentIncND){
			AppUtils.logError("Inc N.D. changed");
			anyChange = true;
			trackerEdit.setIndependent(readIncND == 1);
		}

		if(readLmbVal != currentLmbVal){
			AppUtils.logError("readMTNumContainValuesLMB creadDefineTrackerDialog CP 3hanged");
			anyChange = true;
			trackerEdit.setSetting("mtNcontVLMB",readLmbVal);
		}

		if(readLmbValValue != currentLmbValValue){
			AppUtils.logError("readMTNumContainValuesNumber changed");
			anyChange = true;
			trackerEdit.setSetting("mtNcontVN",readLmbValValue);
		}

		if(readLmbValValueF != currentLmbValValueF){
			AppUtils.logError("readMTNumContainValuesNumberFrom changed");
			anyChange = true;
			trackerEdit.setSetting("mtNcontVNF",readLmbValValueF);
		}

		if(readLmbValValueT != currentLmbValValueT){
			AppUtils.logError("readMTNumContainValuesNumberTo changed");
			anyChange = true;
			trackerEdit.setSetting("mtNcontVNT",readLmbValValueT);
		}

		if(readYesNoValue != currentYesNoValue){
			AppUtils.logError("readMTYesNoValue changed");
			anyChange = true;
			trackerEdit.setSetting("mtYNv",readYesNoValue);
		}

		AppUtils.logError("readDefineTrackerDialog CP 3 anyChanged="+anyChange+" mEditingExisting="+editingExisting);
		// A new tracker whose form matches the defaults reports no change, so onNegative closes
		// without asking.
		if(!anyChange && !editingExisting){
			return false;
		}
		AppUtils.logError("readDefineTrackerDialog CP 4");

		// Editing with the same tag and metric returns anyChange; a changed tag or metric id
		// returns true even when no setting changed.
		if(readTagId == currentTagId && readMetricId == currentMetricId){
			AppUtils.logError("readDefineTrackerDialog CP 5, returning "+anyChange);
			return anyChange;
		}
		return true;
	}

	/**
	 * Negative answer from a FlexibleDialog. For the form it reads the fields first; reading
	 * writes them into trackerEdit, so if the user cancels the quit confirmation the rebuilt form
	 * is preset with what was entered.
	 */
	@Override
	public void onNegative(DialogFragment frag) {

		String tag = frag.getTag();
		if (tag.equals("defineTracker")) {
			String confirmMsg = getString(R.string.exit_without_saving_confirm_dialog_msg);
			ensureTrackers();
			// Closes at once when nothing differs from the snapshot.
			boolean anyChanged = readDefineTrackerDialog();
			if(!anyChanged){
				AppUtils.logError("No changes, returning");
				finish();
				return;
			}

			 // Asks before discarding; the caller name "quit" + tag is "quitdefineTracker", which
			 // onResult answers.
			 DialogFactory.createDialog(activity, null, confirmMsg, getString(android.R.string.cancel),
			 getString(R.string.quit_without_saving), "quit" + tag);
			if(anyChanged){
				return;
			}
		}
		else if(tag.equals("quitdefineTracker")){
			// A negative from the confirmation itself leaves the screen open here.
			return;
		}

		else {
			AppUtils.logWithTag("e", "finish");
		}
		finish();
	}



	/**
	 * Applies the theme, starts the background looper, reads the owner ids and tracker id from the
	 * intent, opens the database and, for an edit, loads the tracker and its tag. The form itself
	 * is built later, in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		activity = this;
		themeId = AppUtils.applyThemeToActivity(this);
		AppUtils.applyTheme(this, themeId);
		//background looper thread that backs nonUiHandler
		new Thread(new Runnable() {
			@Override
			public void run() {
				// On any failure of the looper the error is logged and the activity recreated.
				try {
					Looper.prepare();
					nonUiHandler = new Handler();
					Looper.loop();
				} catch (Throwable t) {
					AppUtils.logMessage(activity,"e","NonUI looper error:",t);
					AppUtils.recreateActivity(TrackerAddCard.this);
				}
			}
		}).start();
		new Handler();

		Bundle extras = getIntent().getExtras();

		intentExtras = extras;

		// Without extras all owner ids stay -1 and processDefineTrackerSubmit closes without
		// saving.
		if (extras != null) {
			forElement = extras.getString("forElem");

			//for the tracker
			trackerId = intentExtras.getInt("trackerId",-1);

			//FOR the tracker
			this.valueId = extras.getInt("valueId", -1);
			this.goalId = extras.getInt("goalId", -1);
			this.projectId = extras.getInt("projectId", -1);
			this.taskId = extras.getInt("taskId", -1);
			this.taskType = extras.getInt("taskType", -1);
		}

		// Also done in onResume, so the database is reacquired whenever it is closed.
		if (this.dataManager == null || !this.dataManager.isDatabaseOpen()) {
			this.dataManager = GoalistDatabase.getInstance(this.appContext);
		}

		if(trackerId > -1){
			//retrieve the element from the database
			trackerEdit = dataManager.getTrackerById(trackerId);
			if(trackerEdit != null){
				// A tag tracker takes its mode from the tag's flag, which is what the type spinner
				// preset tells "N" from "H" by.
				if(trackerEdit.getCycles() > 0) {
					existingTag = dataManager.getTagById(trackerEdit.getCycles());
					trackerEdit.setMode(existingTag.getItemFlag());
				}
				// Set only when the tracker was found, so an unknown id is handled as creating a
				// new tracker.
				editingExisting = true;
			}
		}
	}


	/**
	 * Restores the form reference stored in onSaveInstanceState; a failure is only logged, and
	 * onStart rebuilds the form anyway.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			defineTrackerDialog = savedInstanceState.getParcelable("mDefineTrackerDialog");

		} catch (Exception e) {
			AppUtils.logError("e", "onRestoreInstanceState error: ", e);
		}
	}

	/**
	 * Reacquires the shared database instance if it was closed while the screen was in the
	 * background.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (this.dataManager == null || !this.dataManager.isDatabaseOpen()) {
			this.dataManager = GoalistDatabase.getInstance(this.appContext);
		}
	}


	/**
	 * Stores the current form as a Parcelable before the base class saves its own state; failures
	 * are logged and do not stop the save.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		try {
			savedInstanceState.putParcelable("mDefineTrackerDialog", defineTrackerDialog);

		} catch (Exception e) {
			AppUtils.logMessage(activity,"e","onSaveInstanceState",e);
		}

		super.onSaveInstanceState(savedInstanceState);
	}



	/**
	 * Rebuilds the form on every start, so returning from the tags, metrics or modules screen that
	 * an error element points to shows current lists. A screen change opens main and closes this
	 * screen.
	 */
	@Override
	protected void onStart() {
		if(AppUtils.hasScreenChanged(this, themeId)){
			AppUtils.openMain(activity);
			finish();
		}
		super.onStart();
		AppUtils.reportActivityStart2(activity);

		showDefineTracker();
	}

	/**
	 * Reports the stop before the base class handles it, matching the start report in onStart.
	 */
	@Override
	protected void onStop() {
		AppUtils.reportActivityStop2(activity);
		super.onStop();
	}

	/**
	 * quitSafely stops the background looper once messages already due are handled; a form build
	 * still waiting out its delay is dropped.
	 */
	@Override
	protected void onDestroy() {
		if (nonUiHandler != null) {
			nonUiHandler.getLooper().quitSafely();
		}
		super.onDestroy();
	}



}
