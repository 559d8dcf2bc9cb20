package com.valtalio.goalist.cards;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.e;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TimedRecord;
import com.valtalio.goalist.dialogs.CalendarGrid;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calendar card for one manually tracked item: fills the month grid, reads list preferences and
 * builds the detail and history dialogs. Several field names differ from the preference keys they
 * are loaded from in loadConfig.
 */
public class ManualTrackingCard extends e implements FlexibleDialog.DialogCallback, AudioRecorder.AudioListener,
					AdapterView.OnItemSelectedListener, View.OnClickListener {
	public Context appContext;
	public Intent launchIntent;
	private GoalistDatabase cardData;
	protected Handler mainHandler;
	protected Handler dialogHandler;
	public LinearLayout contentLayout;
	public LinearLayout footerLayout;
	private TaskObject editedTracker = null;
	private TaskObject originalTracker = null;
	public IconSet colorCatalog;
	private String dateFilter = PrefKey.TODAY.name();
	private ThemeHelper cardAdapter;
	private int llBba;
	private int llNrSecond;
	private int limitCount;
	private boolean isEditingRecord;
	private boolean allInOneGroup;
	private boolean showLogFields;
	private boolean isVisible;
	private List<CodedValue> groups;
	private SparseIntArray groupIndexes;
	private boolean showArchived;
	private boolean checkOps;
	private boolean showPNotMonitored;
	private boolean showPlanAlarming;
	private boolean showFailed;
	public static volatile boolean autoRefreshEnabled = true;
	private boolean dataChanged;
	private SparseIntArray selectedIds = new SparseIntArray();
	private int filterStatus;
	private int filterType;
	private int filterPriority;
	private boolean showAlarmButton;
	private boolean showMultiChoice;
	private int filterCategory;
	private int filterLabel;
	private boolean showEditButton;
	private boolean showDeleteButton;
	private View currentDateView;
	private boolean dirty = false;
	private TextView titleView;
	private int destination;
	private boolean checkAll;
	private Button actionButton;
	private String dateFrom;
	private String dateTo;
	private SparseBooleanArray cellSelected = new SparseBooleanArray();
	private FlexibleDialog confirmDialog2;
	private List<TaskObject> trackers;
	private FlexibleDialog recordDialog2;
	private FlexibleDialog confirmDialog3;
	private FlexibleDialog defineGroupDialog;
	private boolean defaultExpanded = false;
	private FlexibleDialog ttsDialog;
	private boolean hasPendingEdit = false;
	private Button saveButton;

	private void populateDayCell(CalendarGrid cal, LinearLayout table, String date, int mode, List<TimedRecord> monthData,
								 int row, int col) {
		// The "color" and "msg" entries must always be present: casting a missing "color" to int,
		// or calling toString on a missing "msg", throws NullPointerException.
		Map<String, Object> dayData = getRecordsForDay(editedTracker, monthData, date);
		int color = (int) dayData.get("color");
		boolean inMonth = cal.isInMonth(date);
		// Map the day's color to the variant used inside the calendar grid
		if (!inMonth) {
			color = colorCatalog.getColorResource(IconSet.COLOR_OTHER_MONTH);
		} else if (color == colorCatalog.getColorResource(IconSet.COLOR_EMPTY)) {
			color = com.valtalio.goalist.AppUtils.getThemeResourceId(
					appContext, R.attr.dialog_bg);
		} else if (color == colorCatalog.getColorResource(IconSet.COLOR_MARKED)) {
			color = colorCatalog.getColorResource(IconSet.COLOR_MARKED_CELL);
		} else if (color == colorCatalog.getColorResource(IconSet.COLOR_HIGHLIGHTED)) {
			color = colorCatalog.getColorResource(IconSet.COLOR_HIGHLIGHTED_CELL);
		}

		View.OnClickListener action = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// While a marker is armed, a tap applies the marker's action to this date and
					// disarms it, without opening the record dialog.
					if (cal.isMarked()) {
						handleAction(cal.getMarkerValue(), null, date);
						cal.setMarker(false, null);
						return;
					}
					// Creates the day row if it does not exist yet, so the record dialog always
					// has a destination.
					destination = cardData.getOrAddManualTrackingDay(date);
					// Stays -1 when the edited tracker is not in trackers; that value is passed on
					// as is.
					int i = -1;
					for (int x = 0; x < trackers.size(); x++) {
						if (trackers.get(x).getIndex() == editedTracker.getIndex()) {
							i = x;
							break;
						}
					}
					openRecordDialog(i, destination, null, date);

				} catch (Exception ex) {
					com.valtalio.goalist.AppUtils.logMessage(appContext, "e", "onClick:", ex);
				}
			}
		};
		LinearLayout cell = (LinearLayout) com.valtalio.goalist.AppUtils.inflateLayout(
				appContext, table, R.layout.grid_log_history_cell);
		// If inflation fails, this date's cell is left unreplaced.
		if (cell == null) {
			return;
		}
		LinearLayout colorBox = (LinearLayout) cell.findViewById(R.id.color);
		TextView dateText = (TextView) cell.findViewById(R.id.date);
		if (dateText != null) {
			int[] parts = DateTimeUtils.parseDateParts(date);
			// Only the day of month is shown, e.g. a date parsed to {2024, 3, 7} shows "7".
			if (parts != null && parts.length == 3) {
				dateText.setText("" + parts[2]);
			}
		}

		// Only days of the shown month get text and a click listener. Other-month cells are
		// color-only and do not react to taps.
		if (inMonth) {
			LinearLayout feedback = (LinearLayout) cell.findViewById(R.id.feedback);
			TextView summary = (TextView) cell.findViewById(R.id.text);
			TextView notes = (TextView) cell.findViewById(R.id.notes);
			TextView diffView = (TextView) cell.findViewById(R.id.subtext);
			// The difference line is filled only in modes 1 and 2; in other modes its text is left
			// unchanged.
			if (diffView != null && (com.valtalio.goalist.AppUtils.containsInt(
					new int[]{1, 2}, mode))) {
				if (dayData.containsKey("diffPctStr")) {
					int t1succVal = (int) dayData.get("t1succVal");
					float diff = Float.valueOf(dayData.get("diff").toString());
					// With t1succVal 0 the percentage is not used, so any nonzero difference is
					// shown as an absolute value.
					String useDiffStr =
							(t1succVal == 0 && diff != 0.0F) ? "diffStr" : "diffPctStr";
					if (diff == 0.0F) {
						diffView.setText(" ");
					} else {
						diffView.setText(dayData.get(useDiffStr).toString());
					}
				} else {
					diffView.setText(" ");
				}
			}

			// Notes are shown only as an ellipsis marker; their text stays out of the cell.
			if (notes != null && dayData.containsKey("hasNotes")) {
				notes.setText("...");
			}
			if (summary != null) {
				CharSequence text = dayData.get("msg").toString();
				summary.setText(text);
			}

			if (feedback != null) {
				feedback.setOnClickListener(action);
			}
		}

		if (colorBox != null) {
			colorBox.setBackgroundResource(color);
		}

		cal.replaceCell(row, col, cell);
	}

	private void populateCalendar(CalendarGrid cal, LinearLayout table, WebView summaryView,
								  String date, int mode) {
		com.valtalio.goalist.AppUtils.logDebug("populateCells date=" + date);
		// One query loads the whole month, and every cell filters the same list.
		List<TimedRecord> monthData = this.cardData.getTrackerDays(
				cal.getMonthStart(), cal.getMonthEnd(), this.editedTracker.getIndex());

		// Fills rows 2 through 7, six weeks of seven days, so 42 cells.
		for (int i = 2; i <= 7; ++i) {
			for (int col = 1; col <= 7; ++col) {
				String day = cal.getDateAt(i, col);
				this.populateDayCell(cal, table, day, mode, monthData, i, col);
			}
		}

		if (summaryView != null) {
			// For the current month this is today's day number. For any other month it is the
			// month length, e.g. 30 for a 30-day month.
			int today = cal.isTodayInMonth() ? DateTimeUtils.getTodayDay(this.appContext) : cal.getDaysInMonth();

			String html = this.buildSummaryHtml(mode, monthData, today);
			com.valtalio.goalist.AppUtils.loadHtmlInWebView(summaryView, html);
		}
	}

	private void loadConfig() {
		isEditingRecord = Conf.getBoolean(appContext, PrefKey.LD_SHOW_EMPTY_GROUPS.name());
		allInOneGroup = Conf.getBoolean(appContext, PrefKey.LD_ALL_1_GROUP.name());
		llBba = Conf.getInt2(appContext, PrefKey.LD_LL_BBA.name());
		limitCount = Conf.getInt2(appContext, PrefKey.LD_LL_NR1.name());
		llNrSecond = Conf.getInt2(appContext, PrefKey.LD_LL_NR2.name());
		// With llBba equal to 2, both limits share the first count.
		if (llBba == 2) {
			llNrSecond = limitCount;
		}

		filterStatus = Conf.getInt2(appContext, PrefKey.LD_IMP_BBA.name());
		filterType = Conf.getInt2(appContext, PrefKey.LD_IMP_FROM.name());
		filterPriority = Conf.getInt2(appContext, PrefKey.LD_IMP_TO.name());
		showLogFields = Conf.getBoolean(appContext, PrefKey.LD_SHOW_NOT_ARCHIVED.name());
		isVisible = Conf.getBoolean(appContext, PrefKey.LD_SHOW_ARCHIVED.name());
		checkAll = Conf.getBoolean(appContext, PrefKey.LD_SHOW_G_MONITORED.name());
		showArchived = Conf.getBoolean(appContext, PrefKey.LD_SHOW_G_NOT_MONITORED
				.name());
		checkOps = Conf.getBoolean(appContext, PrefKey.LD_SHOW_P_MONITORED.name());
		showPNotMonitored = Conf.getBoolean(appContext, PrefKey.LD_SHOW_P_NOT_MONITORED
				.name());
		showDeleteButton = Conf.getBoolean(appContext, PrefKey.LD_SHOW_UNKNOWN.name());
		showEditButton = Conf.getBoolean(appContext, PrefKey.LD_SHOW_PASSED.name());
		showFailed = Conf.getBoolean(appContext, PrefKey.LD_SHOW_FAILED.name());
		showAlarmButton = Conf.getBoolean(appContext, PrefKey.LD_SHOW_P_PASSED.name());
		showMultiChoice = Conf.getBoolean(appContext, PrefKey.LD_SHOW_P_FAILED.name());
		showPlanAlarming = Conf.getBoolean(appContext, PrefKey.LD_SHOW_P_ALARMING.name());
		dateFilter = Conf.getString2(appContext, PrefKey.LD_DEF_DAY.name());
		dataChanged = Conf.getBoolean(appContext, PrefKey.LD_SHOW_DAY_WARNING.name());
		filterCategory = Conf.getInt2(appContext, PrefKey.LD_SORT.name());
		filterLabel = Conf.getInt2(appContext, PrefKey.LD_SORT_TYPE.name());
		// The field is static, so turning it off here affects every instance of this card.
		autoRefreshEnabled = false;
	}

	private void setupType0Dialog(FlexibleDialog dialog) {
		dialog.addField("separator", "sep0m");
		dialog.setFieldText(getString(R.string.mtc_tracker_details_dialog_type0_msg));
		dialog.addField("multiLineSpinner", "t0succVal");
		dialog.setFieldValues(com.valtalio.goalist.AppUtils.getStringArray2(
				appContext, R.array.mt_type0_detail_values));
		int current = this.editedTracker.readInt("t0succVal", -1);
		// A stored -1 means no choice yet, and the spinner keeps its default.
		if (current > -1) {
			dialog.setFieldInitialValue(current);
		}
	}

	private void setupType1Dialog(FlexibleDialog dialog, int msgRes) {
		dialog.addField("separator", "sep1m");
		dialog.setFieldText(getString(msgRes));
		dialog.addField("inputSN", "detail");
		dialog.setFieldArray(
				"inputSNList",
				com.valtalio.goalist.AppUtils.getStringArray2(
						appContext, R.array.mt_type1_detail_spinner));
		int unitPos = this.editedTracker.readInt("t1succSpec", -1);
		int unit = this.editedTracker.readInt("t1succVal", -1);
		// Spinner position and number are restored separately, and each only when stored as 0 or
		// more.
		if (unitPos > -1) {
			dialog.setFieldInt("inputSN_SInitialValue", unitPos);
		}
		if (unit > -1) {
			dialog.setFieldInt("inputSN_NInitialValue", unit);
		}
	}

	private void toggleHistoryVisibility() {
		int right = footerLayout.getVisibility();
		// Content follows the footer. It is visible only when the footer is VISIBLE, so an
		// INVISIBLE footer also hides it.
		contentLayout.setVisibility(right == View.VISIBLE ?
				View.VISIBLE : View.GONE);
	}

	private void showHistoryDialog(String dateFrom0, String dateTo0) {
		final FlexibleDialog dialog = new FlexibleDialog(this.appContext);
		dialog.setOption("__FD_show_check_all", "__FD_false");
		dialog.setOption("__FD_full_width", "__FD_true");
		LinearLayout dd = (LinearLayout) com.valtalio.goalist.AppUtils.inflateLayout(
				appContext, null, R.layout.buttons_date_from_to);
		// Kept in fields because the date buttons read them at click time, and picked dates arrive
		// through the handlers, tagged with the DATE_FROM or DATE_TO name.
		this.dateFrom = dateFrom0;
		this.dateTo = dateTo0;
		this.actionButton = (Button) dd.findViewById(R.id.from_date);
		this.actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FlexibleDialog.showDatePicker(appContext, dialogHandler, mainHandler,
						dateFrom, ActionType.DATE_FROM.name());
			}
		});
		this.actionButton.setText(DateTimeUtils.formatDateString(appContext, this.dateFrom));
		this.saveButton = (Button) dd.findViewById(R.id.to_date);
		this.saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FlexibleDialog.showDatePicker(appContext, dialogHandler, mainHandler,
						dateTo, ActionType.DATE_TO.name());
			}
		});
		this.saveButton.setText(DateTimeUtils.formatDateString(appContext, this.dateTo));
		dialog.addField("view", "dates");
		dialog.setFieldView(dd);
		dialog.addField("numberInput", "days");
		dialog.setFieldInitialValue(Conf.getInt2(appContext, PrefKey.LOG_HIST_LIST_DAYS.name()));
		dialog.setFieldTitle(getString(R.string.show_last_x_days));
		dialog.addField("multiLineSpinner", "timestampType");
		dialog.setFieldValues(com.valtalio.goalist.AppUtils.getStringArray2(appContext, R.array.mt_hist_time));
		dialog.setFieldInitialValue(this.getLogTimestampType());
		dialog.setFieldCode(111);
		dialog.addField("multichoiceDialog", "mc");
		dialog.prepare(appContext);
		dialog.addChoice("timestampType", getString(R.string.log_divide_by_day), 1,
				Conf.getBoolean(appContext, PrefKey.LOG_DIVIDE_BY_DAY.name()));
		dialog.addChoice("timestampType", getString(R.string.short_timestamp), 2,
				Conf.getBoolean(appContext, PrefKey.LOG_SHORT_TIMESTAMP.name()));
		dialog.setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialog != null) {
					saveTimestampType(dialog.getSelectedIndex(
							"timestampType"));
					FlexibleDialog.dismissDialog(dialog);
				}
				HashMap<Integer, Boolean> values = dialog.getChoices(
						"timestampType");
				// Keys 1 and 2 are the ids given to addChoice above. Both values are saved only
				// when both choices came back.
				if (values != null && values.size() > 1) {
					Conf.putBoolean(
							appContext,
							PrefKey.LOG_DIVIDE_BY_DAY.name(),
							(values.get(1)).booleanValue());
					Conf.putBoolean(
							appContext,
							PrefKey.LOG_SHORT_TIMESTAMP.name(),
							(values.get(2)).booleanValue());
				}
				try {
					String s = dialog.getFieldText("days");
					// A blank entry becomes -1. Text that is not a number throws here, and the
					// catch logs it, so the list is still shown below.
					int days = !com.valtalio.goalist.AppUtils.isBlank(s) ? Integer.valueOf(
							s)
							: -1;
					// The raw text is stored, not the parsed number. A changed day count clears
					// the explicit date range.
					if (days != Conf.getInt2(appContext,
							PrefKey.LOG_HIST_LIST_DAYS.name())) {
						Conf.putString2(appContext,
								PrefKey.LOG_HIST_LIST_DAYS.name(), s);
						dateFrom = null;
						dateTo = null;
					}
				} catch (Exception ex) {
					com.valtalio.goalist.AppUtils.logError("e", "Error", ex);
				}
				FlexibleDialog.dismissDialog(confirmDialog3);
				showHistoryList(dateFrom, dateTo);
			}
		});

		dialog.show(w(), "historyConf");
	}

}
