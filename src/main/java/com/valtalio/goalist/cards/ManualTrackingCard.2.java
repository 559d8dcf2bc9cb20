package com.valtalio.goalist.cards;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.e;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TimedRecord;
import com.valtalio.goalist.dialogs.CalendarGrid;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.widgets.WidgetUpdater;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManualTrackingCard extends e
		implements FlexibleDialog.Callback, AudioRecorder.AudioListener,
		AdapterView.OnItemSelectedListener, View.OnClickListener {

	private static String logTimestampTypeKey = "logTimestampType";

	private FlexibleDialog contextMenuDialog;
	private FlexibleDialog historyDialog, calendarDialog, confirmDialog3, recordDialog2;
	private int destination;
	private TaskObject editedTracker = null;
	private TimedRecord editedRecord = null;
	private List<TaskObject> trackers;
	private int defaultDayId;
	private boolean editing;
	private boolean isVisible;
	protected Handler mainHandler, dialogHandler;
	public IconSet colorCatalog;
	private int editedTrackerId;
	private ThemeHelper cardAdapter;
	public LinearLayout footerLayout;
	private List<TimedRecord> editedRecords;
	public Context appContext;
	private CalendarGrid recordDialog;
	private GoalistDatabase cardData;
	private String intentAction;
	private FlexibleDialog actionDialog;
	private boolean dataChanged;
	private TextView titleView;

	private WebView webView;

	private Map<View, Integer> viewIndexMap;
	public Intent launchIntent2;

	public static String[] getTypeValues(Context context) {
		return AppUtils.getStringArray2(context, com.valtalio.goalist.R.array.mt_type0_values);
	}

	/**
	 * Builds the display values for one tracker from its records: label, color, state, difference
	 * from the target and whether any record has a note.
	 */
	public static Map<String, Object> buildCardData(Context context, TaskObject task, List<TimedRecord> data, boolean existing, String note) {
		IconSet iconSet = IconSet.forTheme(context, AppUtils.getThemeId(context));
		Map<String, Object> eventData = new HashMap<>();

		// The defaults below describe an event with no data; the branches further down overwrite
		// only the keys they compute.
		int type = task.readInt("type", -1);
		eventData.put("type", type);
		eventData.put("color", iconSet.getColor(IconSet.COLOR_NEUTRAL));
		eventData.put("msg", defaultLabel(context, task));
		eventData.put("state", 10);
		eventData.put("threshold", -1);
		eventData.put("thresholdLower", -1);
		eventData.put("thresholdUpper", -1);
		eventData.put("condition", -1);
		eventData.put("diff", 0f);
		eventData.put("diffStr", "0");
		eventData.put("diffPct", -100);
		eventData.put("diffPctStr", "-100%");
		eventData.put("t1succVal", 0);
		eventData.put("t1succSpec", 0);

		// With no records for an existing tracker, the defaults above are returned unchanged and
		// the map has no "dataRecords" entry.
		if (data.size() != 0 || !existing) {
			eventData.put("dataRecords", data);

			boolean noteExists = false;
			if(type == 0){
				int total = data.get(0).getTotal();
				noteExists = AppUtils.isBlank(data.get(0).getNote()) ? false : true;

				eventData.put("msg", yesNoLabel(context, task, total));

				int successVal = task.readInt("t0succVal", -1);
				// Zero total stays neutral; otherwise the result is good only when t0succVal
				// equals total - 1, e.g. total 2 with t0succVal 1.
				eventData.put("color", iconSet.getColor(total == 0 ? IconSet.COLOR_NEUTRAL : (successVal == total - 1 ? IconSet.COLOR_GOOD : IconSet.COLOR_BAD)));

			} else if (AppUtils.containsInt(new int[]{1, 2}, type)) {
				float sum = 0;
				for (TimedRecord tr : data){
					sum += (float) tr.getTotal();
					if(!noteExists && AppUtils.isBlank(tr.getNote()) == false)
						noteExists = true;
				}

				// Type 2 is evaluated on the average of the records
				float sumForEvaluation = sum;
				if(type == 2 && data.size() > 0)
					sumForEvaluation /= data.size();

				int t1succScenario = task.readInt("t1succSpec", -1);
				eventData.put("t1succSpec", t1succScenario);

				int t1succVal = task.readInt("t1succVal", -1);
				// Scenario 1 moves the target up by one and scenario 3 moves it down by one before
				// comparing, e.g. t1succVal 10 becomes 11 or 9.
				if(t1succScenario == 1)
					t1succVal += 1;
				else if(t1succScenario == 3)
					t1succVal -= 1;
				eventData.put("t1succVal", t1succVal);
				// Positive diff means the result is above the target and negative means below,
				// e.g. sum 12 against t1succVal 10 gives diff 2.
				float diff = sumForEvaluation - t1succVal;
				float diffBase = t1succVal;
				float diffPctFloat = AppUtils.percentOfFloat(diff, diffBase);
				// Nonzero differences under one percent are pushed to plus or minus 1, so the int
				// cast below cannot turn them into 0%, which would read as an exact hit; e.g. 0.4
				// becomes 1 and -0.3 becomes -1.
				if(diffPctFloat > 0f && diffPctFloat < 1f)
					diffPctFloat = 1f;
				if(diffPctFloat < 0f && diffPctFloat > -1f)
					diffPctFloat = -1f;
				// The cast truncates toward zero, e.g. 37.9 gives 37 and -37.9 gives -37.
				int pct = (int) (diffPctFloat);
				String diffPctStr = AppUtils.toStringDefault(pct) + "%";
				// Only positive values get a sign added, since negatives already carry "-" and
				// zero stays "0%".
				if(pct > 0)
					diffPctStr = "+" + diffPctStr;

				if (type == 2) {
					eventData.put("diff", diff);
					// The "+" prefix is added for zero as well, so an exact hit shows "+0".
					eventData.put("diffStr", (diff < 0 ? "" : "+") + diff);
				} else {
					int diffInt = (int) diff;
					eventData.put("diff", diffInt);
					eventData.put("diffStr", (diff < 0 ? "" : "+") + diffInt);
				}
				eventData.put("diffPct", pct);
				eventData.put("diffPctStr", diffPctStr);

				if (type == 2) {
					// Type 2 shows the average with one decimal, e.g. records 3, 4 and 5 show
					// "4.0"; the decimal separator follows the default locale.
					eventData.put("msg", String.format("%.1f",  sumForEvaluation));
				} else if (type == 1) {
					eventData.put("msg", AppUtils.toStringDefault((int) sum));
				}

				// The color is reset to neutral so that a t1succSpec outside 0 to 4 leaves a
				// neutral event with the default state 10.
				eventData.put("color", iconSet.getColor(IconSet.COLOR_NEUTRAL));

				// Set state and event color
				if(t1succScenario == 0){
					// A zero target gives no usable percentage, so these two cases are checked
					// first and set plus or minus 100% directly.
					if(t1succVal == 0 && sumForEvaluation > 0){
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 21);
						eventData.put("diffPct", 100);
						eventData.put("diffPctStr", "+100%");
					} else if(t1succVal == 0 && sumForEvaluation < 0){
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 13);
						eventData.put("diffPct", -100);
						eventData.put("diffPctStr", "-100%");
					} else if(sumForEvaluation == t1succVal) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 23);
					} else if(diffPctFloat <= -50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 12);
					} else if(diffPctFloat < 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 13);
					} else if (diffPctFloat > 50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 22);
					} else if (diffPctFloat > 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 21);
					}
				}
				if(t1succScenario == 1){
					if(sumForEvaluation == t1succVal) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 23);
					} else if(diffPctFloat <= -50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 12);
					} else if(diffPctFloat <= 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 13);
					} else if (diffPctFloat > 50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 20);
					} else if (diffPctFloat > 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 19);
					}
				}
				if(t1succScenario == 2){
					if(t1succVal == 0 && sumForEvaluation < 0){
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 21);
					} else if(t1succVal == 0 && sumForEvaluation > 0){
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 15);
					} else if(sumForEvaluation == t1succVal) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 17);
					} else if(diffPctFloat <= -50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 12);
					} else if(diffPctFloat < 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 13);
					} else if (diffPctFloat > 50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 20);
					} else if (diffPctFloat > 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 19);
					}
				}
				if(t1succScenario == 3){
					if(sumForEvaluation == t1succVal) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 24);
					} else if(diffPctFloat <= -50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 14);
					} else if(diffPctFloat < 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 15);
					} else if (diffPctFloat > 50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 21);
					} else if (diffPctFloat > 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 22);
					}
				}
				if(t1succScenario == 4){
					AppUtils.logWithTag("e", "Q1 sum=" + sumForEvaluation + ", success=" + t1succVal + ", diffPctFloat=" + diffPctFloat);
					if(t1succVal == 0 && sumForEvaluation > 0){
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 21);
					} else if(t1succVal == 0 && sumForEvaluation < 0){
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 15);
					} else if(sumForEvaluation == t1succVal) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 24);
					} else if(diffPctFloat <= -50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 14);
					} else if(diffPctFloat < 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 15);
					} else if (diffPctFloat > 50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 21);
					} else if (diffPctFloat > 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 22);
					} else {
						AppUtils.logMessage(context,"e", "ELSE?????????", null);
					}
				}
			}
			// "hasNotes" is only ever put as true, so readers must treat a missing key as no
			// notes.
			if(noteExists){
				eventData.put("hasNotes", true);
			}
		}

		return eventData;
	}

	/**
	 * Shows the context menu for the tracker whose position is stored for this view, and marks the
	 * activity as editing.
	 */
	private void showContextMenu(View v) {
		int idx = viewIndexMap.get(v);
		if(idx < 0) {
			AppUtils.logWithTag("e", "idx < 0");
			return;
		} else {
			editedTracker = trackers.get(idx);
			AppUtils.logWithTag("e", "getting mEditedMT from tag, name=" + editedTracker.getTitle());
		}

		if(editedTracker == null) return;
		editing = true;
		contextMenuDialog = new FlexibleDialog(appContext);
		contextMenuDialog.putArgument("title", editedTracker.getTitle());
		contextMenuDialog.putArgument("__FD_container_no_padding", "__FD_true");
		contextMenuDialog.putArgument("__FD_leftButton", "__FD_hide");
		contextMenuDialog.putArgument("__FD_rightButton", "__FD_hide");

		contextMenuDialog.setDialogType("listDialog", "ctxLog");
		contextMenuDialog.addMenuItem("ctxLog", com.valtalio.goalist.R.string.edit, colorCatalog.getIcon(IconSet.ICON_EDIT));
		contextMenuDialog.finishMenuItem("ctxLog");
		// Trackers whose status is "active" get the plain delete label; any other status gets the
		// permanent delete label.
		contextMenuDialog.addMenuItem("ctxLog", (editedTracker.getStatus().equals("active") ?
				com.valtalio.goalist.R.string.delete : com.valtalio.goalist.R.string.delete_forever), colorCatalog.getIcon(IconSet.ICON_DELETE));
		contextMenuDialog.finishMenuItem("ctxLog");
		contextMenuDialog.addMenuItem("ctxLog", com.valtalio.goalist.R.string.history_cal, colorCatalog.getIcon(IconSet.ICON_HISTORY));
		contextMenuDialog.finishMenuItem("ctxLog");
		contextMenuDialog.addMenuItem("ctxLog", com.valtalio.goalist.R.string.history_list, colorCatalog.getIcon(IconSet.ICON_HISTORY));
		// Only types 1 and 2 get graph and monitoring items, so the menu has four to six entries.
		int recordType = editedTracker.readInt("type", -1);
		if(recordType == 1 || recordType  == 2) {
			// The graph item is only added when graphs are enabled, so the position of the
			// monitoring item after it depends on this flag.
			if(Main.graphsEnabled) {
				contextMenuDialog.finishMenuItem("ctxLog");
				contextMenuDialog.addMenuItem("ctxLog", com.valtalio.goalist.R.string.history_graph, colorCatalog.getIcon(IconSet.ICON_GRAPH));
			}
			contextMenuDialog.finishMenuItem("ctxLog");
			contextMenuDialog.addMenuItem("ctxLog", com.valtalio.goalist.R.string.evn_log_ctx_monitoring, AppUtils.getThemeResourceId(appContext, com.valtalio.goalist.R.attr.ic_recurrent));
		}
		contextMenuDialog.show(getSupportFragmentManager(), "ctxMenu");

	}

	/**
	 * Applies the chosen action to one record: 0 edits it, 1 deletes it, 2 moves it to another
	 * day.
	 */
	private void handleRecordAction(int actionType) {
		ensureEditedTracker();
		AppUtils.logError("onSumbit modifyExistingRecord");
		int action = actionDialog.getSelectedIndex("action");
		if(editedRecords != null){
			AppUtils.logError("onSumbit modifyExistingRecord mEditedDataRecords != null");
			int id = recordDialog2.getIntValue("trackerId", -1);
			if(id == -1){
				AppUtils.logWithTag("e", "trackerId=" + String.valueOf(id));
				return;
			}
			editedTrackerId = id;
			int idx = recordDialog2.getIntValue("trackerIdx", -1);
			if(idx == -1){
				AppUtils.logWithTag("e", "trackerIdx=" + String.valueOf(idx));
				return;
			}
			int type = recordDialog2.getIntValue("type", -1);
			if(action  == 0) {
				AppUtils.logError("onSumbit modifyExistingRecord action = edit");
				// These values are read from the current dialog before it is replaced below, since
				// the new dialog has to carry them over.
				String day = recordDialog2.getStringValue("day", null);
				destination = recordDialog2.getIntValue("dayId", defaultDayId);
				recordDialog2 = new FlexibleDialog(appContext);
				// actionType is used as the position of the record inside editedRecords.
				editedRecord = editedRecords.get(actionType);
				String recordDate = DateTimeUtils.formatDateTimeHms(appContext, editedRecord.getCreatedAt());
				String record = AppUtils.toStringDefault(editedRecord.getTotal());
				if(editedRecord.getTotal() > 0){
					record = "+" + record;
				}
				recordDialog2.putArgument("title", recordDate + "   " + record);

				recordDialog2.putInt("trackerId", id);
				recordDialog2.putInt("trackerIdx", idx);
				recordDialog2.putInt("type", type);
				recordDialog2.putInt("dayId", destination);
				recordDialog2.putString("day", day);
				if(type == 1) {
					buildNumberRecordDialog();
				} else if (type == 2) {
					buildRatingRecordDialog(null, editedRecords, destination);
				}
				recordDialog2.show(getSupportFragmentManager(), "modifyRecord");
			} else if(action  == 1) {
				AppUtils.logError("onSumbit modifyExistingRecord action = delete");
				cardData.deleteManualTrackerDataRecord(editedRecords.get(actionType));
				refreshCell2();
				// The tracker list is only refreshed when the record belonged to the default day.
				if(destination == defaultDayId) {
					refreshTrackerView();
				}
			} else if(action  == 2){
				AppUtils.logError("onSumbit modifyExistingRecord action = move");
				destination = recordDialog2.getIntValue("dayId", defaultDayId);
				editedRecord = editedRecords.get(actionType);
				// When the history calendar is already open, it is switched into pick mode instead
				// of opening a second calendar.
				if(historyDialog != null && historyDialog.isAdded() && recordDialog != null) {
					recordDialog.setMarker(true, "DATE_PICK_MOVE_RECORD");
					AppUtils.showToastLong(appContext, com.valtalio.goalist.R.string.select_day);
				} else {
					calendarDialog = Main.createCalendarDialog(appContext, dialogHandler, mainHandler, getDisplayedDay(), "DATE_PICK_MOVE_RECORD");
				}
			}
			// Widgets are updated for type 1 trackers after any of the three actions.
			if(type == 1)
				WidgetUpdater.updateLogWidgetsForLog(appContext, id);
		} else {
			AppUtils.logError("onSumbit modifyExistingRecord mEditedDataRecords == null");
		}
	}

	/**
	 * Copies the settings from the context menu dialog into the edited tracker and saves it;
	 * nothing is saved when either is missing or the dialog has no multichoice states.
	 */
	private void saveEditedTracking(){
		if(editedTracker == null || contextMenuDialog == null) {
			AppUtils.logWithTag("e", "Returning as mEditedMT=" + editedTracker + " and mContextMenuFD=" + contextMenuDialog);
			return;
		}

		// Keys 1 to 3 hold the active, locked and repeatable flags.
		HashMap<Integer, Boolean> choices = contextMenuDialog.getMultichoiceStates("multichoice");
		if(choices == null){
			AppUtils.logWithTag("e", "Returning as choices=null");
			return;
		}
		editedTracker.setActive(choices.get(1));
		editedTracker.setLocked(choices.get(2));
		editedTracker.setRepeatable(choices.get(3));
		// Choices 4 to 10 hold the week days
		StringBuilder weekDays = new StringBuilder("");
		int i = 4;
		for(int day=0;day<7;day++){
			if(choices.get(i++))
				weekDays.append(DateTimeUtils.getWeekDayAt(appContext, day));
		}

		editedTracker.setWeekDays(weekDays.toString());
		int repeetInterval = 1;
		try {
			// A missing or non-numeric interval falls back to 1.
			repeetInterval = Integer.valueOf(contextMenuDialog.getTextValue("EX"));
		} catch(Exception e){
			AppUtils.logException("e", "Error", e);
		}
		editedTracker.setInterval(repeetInterval);
		editedTracker.setRepeatUnit(contextMenuDialog.getSelectedIndex("EXU"));

		int notifyFrequency = 0;
		try {
			// A missing or non-numeric value falls back to 0.
			notifyFrequency = Integer.valueOf(contextMenuDialog.getTextValue("NF"));
		} catch(Exception e){
			AppUtils.logException("e", "Error", e);
		}
		editedTracker.setNotifyFrequency(notifyFrequency);

		Calendar start = contextMenuDialog.getCalendarValue("ALA");
		int hoursFrom = start.get(Calendar.HOUR_OF_DAY);
		int minutesFrom = start.get(Calendar.MINUTE);
		// Stored as minutes since midnight, e.g. 07:30 gives 450.
		int totalMin = hoursFrom * 60 + minutesFrom;
		editedTracker.setDurationHours(totalMin);

		Calendar end = contextMenuDialog.getCalendarValue("ALB");
		int hoursTo = end.get(Calendar.HOUR_OF_DAY);
		int minutesTo = end.get(Calendar.MINUTE);
		totalMin = hoursTo * 60 + minutesTo;
		// An end at midnight means the end of the day
		if(totalMin == 0) {
			totalMin = 24 * 60;
		}
		editedTracker.setMaxDuration(totalMin);

		cardData.updateManualTracker(editedTracker);
		Ops.resetEveryNCalc(appContext);
	}
}
