package com.valtalio.goalist;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.checklist.Checklist;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.ViewSettings;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Main extends androidx.appcompat.app.e implements View.OnClickListener, View.OnLongClickListener,
		FlexibleDialog.Callback, AdapterView.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener,
		CompoundButton.OnCheckedChangeListener, SearchManager.OnDismissListener {

	public static int dateOffset;

	/**
	 * -1 means no task is marked.
	 */
	static volatile int markedTaskIdx = -1;

	volatile static int lastAddedId = -1; // DB id
	public static int destinationId = -1;

	public ChecklistTask selectedTask;

	private ParallelsMgr parallelsMgr;
	public Context baseContext;
	public Context appContext;

	protected Menu optionsMenu;
	private String accountName;
	private View anchorView2;
	private TextView dateTopText;
	private TextView dateBottomText;
	public LinearLayout bottomLayout;
	public LinearLayout actionLayout;
	public TextView remindText;
	private FlexibleDialog dateDialog;
	/** tasks for the day */
	public static List<ViewSettings> listItems;
	private int expandedPosition;
	public static ArrayList<ChecklistTask> otherTasks;
	public boolean statsScale24h;
	public boolean incNotDone;
	public boolean firstTimeDisplayed;
	private Calendar currentDay2;
	public TextView titleView;
	public static String currentDateKey;

	public static boolean hasChanges;
	protected Handler uiHandler;
	protected Handler backgroundHandler;
	private FlexibleDialog confirmDialog;
	private ChecklistTask pendingTask;

	public GoalistDatabase taskStore;
	public int offsetMinutes;

	private ImageView actionImage = null;

	public static Calendar selectedDate;
	public int[] actionButtonIds = { R.id.ab_add_before, R.id.ab_split, R.id.ab_replace };
	private LinearLayout statsContainer;
	public static boolean pendingRefresh;
	private int contextMenuPosition;
	/**
	 * -1 means no pending position.
	 */
	public static int pendingPosition = -1;
	/**
	 * skipChecklistCheck lets the next mark-done bypass the incomplete-checklist check once.
	 */
	private static boolean statsExpanded, skipChecklistCheck;

	private static volatile int contextMenuTaskIdx = -1;
	private a.a.m.b_2 actionMode;
	public static int lastSelectedIdxD = -1;
	public static boolean clockMode;
	public static float dragStartX, dragStartY;
	static int pendingSavedDurationMinutes;
	public static String pendingUpdateMode;
	LinearLayout listLayout2;

	private Bundle savedInstanceState;

	public void updateRemindBanner() {
		// View visibility and text change only inside the runnable posted to uiHandler.
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				boolean showRemind = Conf.getBoolean(appContext, PrefKey.SN_SHOW_REMIND.name());
				if (Modules.isModuleAvailable(appContext, R.integer.mod_sn_id, 300) && showRemind) {

					int count = countHiddenTasks();
					// The banner shows only once the day list exists and the hidden count is
					// non-zero. Every other case hides it.
					if (listItems != null && count != 0) {

						// The count both selects the plural form and fills the placeholder.
						String plurQuant = getResources().getQuantityString(R.plurals.sn_day_play_remind,
								count, count);
						if (plurQuant != null && bottomLayout != null && remindText != null) {
							bottomLayout.setVisibility(View.VISIBLE);
							remindText.setText(plurQuant);
							updateDetailsVisibility();
							// Returning here skips the trailing call, so updateDetailsVisibility
							// runs exactly once on every path.
							return;
						}
					}
					if (bottomLayout != null)
						bottomLayout.setVisibility(View.GONE);
				} else {
					if (bottomLayout != null)
						bottomLayout.setVisibility(View.GONE);
				}
				updateDetailsVisibility();

			}

		});
	}

	@Override
	public void onDialogResult2(androidx.fragment.app.b_2 frag) {
		String tag = frag.N();
		AppUtils.logError("tag=" + tag);

		// Clamps the list scroll position after the duration edit dialog closes.
		if ("editDuration".equals(tag)) {
			clampScrollPosition();
		}

		if (tag.equals("learnMore")) {
			Categories.onLearnMoreDismissed(appContext);
		}

	}

	/**
	 * Compares the task's start with {@code now}, using half the minimum task duration as margin.
	 *
	 * @return [start difference below the negative margin, start difference above the margin]
	 */
	public boolean[] getOverdueFlags(ChecklistTask task, Calendar now) {
		long[] diff = getTimeDiffs(task, now, AppUtils.getTaskMinDurationMillis(appContext));
		long diffStart = diff[0];
		// Side effect: stores the third difference as whole unsigned minutes, truncated toward
		// zero. For example, -150000 ms gives 2.
		offsetMinutes = Math.abs((int) diff[2] / 1000 / 60);
		// With a minimum duration of 600000 ms the margin is -300001 ms, so less needs diffStart
		// below -300001 and greater needs it above 300001. Anything inside that band gives both
		// flags false.
		long marginInAdvance = ((AppUtils.getTaskMinDurationMillis(appContext) / 2) + 1) * -1;
		boolean less = diffStart < marginInAdvance;
		boolean greater = diffStart > 0 && diffStart > AppUtils.getTaskMinDurationMillis(appContext) / 2 + 1;

		return new boolean[] { less, greater };
	}

	public void refreshDateHeader() {
		// Date formatting and preference reads go to backgroundHandler. Only the view updates are
		// posted back to uiHandler.
		AppUtils.postRunnable(appContext, this.backgroundHandler, new Runnable() {

			@Override
			public void run() {
				final String dateAndDow = DateTimeUtils.formatDateWithPattern(baseContext, currentDateKey);
				// Sets the default before the read, so Integer.valueOf gets a value when the user
				// never chose a size. A non-numeric stored value would throw
				// NumberFormatException.
				Conf.setDefaultString("dateFontSize",
						getString(R.string.sett_date_font_size_default_value));
				int fontSize = Integer.valueOf(AppUtils.getStringPref(baseContext, "dateFontSize"));
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// Skipped silently while the header views are not bound.
						if (anchorView2 == null || dateTopText == null || dateBottomText == null) {
							return;
						}
						// main becomes true only when the day-themes module is available and the
						// weekday has a non-blank title. Then the title takes the bottom field and
						// the date the top one. Otherwise the top field is hidden and the date
						// moves to the bottom.
						boolean main = false;
						boolean mod_day_themes = Modules.isModuleAvailable(appContext,
								R.integer.mod_day_themes_id, 300);
						if (mod_day_themes) {
							int dow = currentDay2.get(Calendar.DAY_OF_WEEK);
							// Keys are the preference name plus Calendar.DAY_OF_WEEK, which runs 1
							// to 7, for example DAY_NAME1.
							String dayTitle = Conf.getString2(appContext, PrefKey.DAY_NAME.name() + dow);
							String dowAction = Conf.getString2(appContext, PrefKey.DAY_TAGLINE.name() + dow);
							boolean show = !AppUtils.isBlank(dayTitle);
							if (show) {
								dateTopText.setVisibility(View.VISIBLE);
								dateBottomText.setText(dayTitle);
								dateBottomText.setTextSize(fontSize);
								main = true;
							}
							// A null tagline clears the button text, so it never keeps a previous
							// day's text.
							if (dowAction != null) {

								findButton(actionLayout).setText(dowAction);
								findButton(actionLayout).setTextSize(fontSize);
							} else
								findButton(actionLayout).setText("");
						}

						TextView dateField = dateTopText;
						if (main)
							dateField.setText(dateAndDow);
						else {
							dateField.setVisibility(View.GONE);
							dateBottomText.setText(dateAndDow);
							dateBottomText.setTextSize(fontSize);

						}

					}
				});

			}
		}, false, true);

	}

	@Override
	public void onBackPressed() {
		boolean handled = false;
		DrawerLayout mDrawer = (DrawerLayout) findViewById(R.id.drawer);
		// A missing drawer view, or a drawer branch that does not handle the press, falls through
		// to the default back behaviour.
		if (mDrawer != null)
			if (mDrawer.C(Gravity.START)) {

				mDrawer.d(Gravity.START);
				handled = true;
			}
		if (!handled)
			super.onBackPressed();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		final int viewId = buttonView.getId();
		if (viewId == R.id.scale_24h) {
			statsScale24h = isChecked;
			AppUtils.savePrefBoolean(appContext, "statsScale24hMain", isChecked, true);
		} else if (viewId == R.id.inc_not_done) {
			incNotDone = isChecked;
			Conf.putBoolean(appContext, PrefKey.STATS_INC_ND.name(), isChecked);
		} else {
			// Switches other than these two leave the statistics untouched.
			return;
		}
		refreshStatsView(expandedPosition, true, true);
		refreshStatsLayout(statsContainer);
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		View viewMarked;

		AppUtils.logError("viewID=" + viewId);
		// Outside action mode a tap toggles the row mark; inside it, the tap toggles
		// multi-selection.
		if (viewId == R.id.task_item) {
			if (actionMode == null)
				toggleItemMark(v);
			else
				toggleMultiSelect(v, false);
		}

		if (viewId == AppUtils.getDownButtonId() || viewId == AppUtils.getBtnUpId()
				|| viewId == AppUtils.getBtnDecId()
				|| viewId == AppUtils.getIncButtonId()
				|| viewId == AppUtils.getBtnMoreId()) {
			// The target row is the marked task when nothing is multi-selected, otherwise the
			// single selected task. When two or more are selected there is no target row.
			int taskViewIdx = 0;
			if (markedTaskIdx >= 0 && getSelectedCount() == 0) {
				taskViewIdx = markedTaskIdx;
				viewMarked = getItemOuterView(taskViewIdx);
			} else if (getSelectedCount() == 1) {
				selectedTask = getTaskAt(0);
				if (selectedTask == null) {
					AppUtils.logWithTag("e", "onClick btn mContextMenuTask=null");
					return;
				}

				// Task positions are treated as 1-based here, so position 3 becomes index 2.
				contextMenuTaskIdx = selectedTask.getPosition() - 1;
				setMarkedPosition(contextMenuTaskIdx);

				taskViewIdx = contextMenuTaskIdx;
				viewMarked = getItemOuterView(taskViewIdx);
			} else {
				viewMarked = null;
			}

			// With fewer than two selected, a missing row view means the list is rebuilt and the
			// click is dropped. With two or more selected, a null view is let through.
			if (viewMarked == null && getSelectedCount() < 2) {
				AppUtils.logMessage(null, "e",
						"onClick: viemMarked==null, populating - a zaznaczenie dobre zostaje?",
						null);
				reloadDayTaskList("onClick view==null");
				reloadFromStart("onClick view==null");

				return;
			}

			// Up and down act on the single row for 0 or 1 selected tasks and move the whole
			// selection for 2 or more.
			if (viewId == AppUtils.getBtnUpId()) {
				if (getSelectedCount() < 2) {
					onClickAction_up(viewMarked);
				} else {
					moveSelectedUp(false);
				}
			}
			if (viewId == AppUtils.getDownButtonId()) {
				if (getSelectedCount() < 2) {
					onClickAction_down(viewMarked);
				} else {
					moveSelectedDown(false);
				}
			}
			if (viewId == AppUtils.getBtnDecId()) {
				onClick_durationDown(viewMarked);
			}
			if (viewId == AppUtils.getIncButtonId()) {
				onClick_durationUp(viewMarked);
			}
			if (viewId == AppUtils.getBtnMoreId()) {
				if (getSelectedCount() <= 1)
					showContextMenu(viewMarked);
				else
					showMultiSelectMenu();
			}

		}
		if (viewId == AppUtils.getDeleteButtonId()) {

			if (getSelectedCount() == 1) {
				AppUtils.logError("Button DEL clicked -- 1 task selected");

				selectedTask = getTaskAt(0);
				if (selectedTask == null) {
					AppUtils.logWithTag("e", "onClick DEL mContextMenuTask=null");
					return;
				}

				contextMenuTaskIdx = selectedTask.getPosition() - 1;
				setMarkedPosition(contextMenuTaskIdx);
				String msg = AppUtils.buildTaskText(baseContext, selectedDate, selectedTask, false, false,
						null, false);
				confirmRemove(msg, "mmToolbar");
			} else {
				AppUtils.logError("Button DEL clicked -- multiple tasks selected");

				// The no-confirm path and the dialog use the same "deleteTasksMulti" tag, so both
				// end in the same result handling.
				if (Conf.getBoolean(appContext, "modMmDelToolbarNoConfirmMulti"))
					onDialogNotif("deleteTasksMulti", null, getString(R.string.remove));
				else
					DialogFactory.createDialog(appContext, null,
							getString(R.string.remove) + " " + getSelectedCount() + "?",
							getString(android.R.string.cancel),
							getString(R.string.remove), "deleteTasksMulti");
			}
		}

		if (viewId == AppUtils.getBtnMdId()) {
			if (getSelectedCount() == 1) {
				AppUtils.logError("Button MD clicked -- 1 task selected");

				selectedTask = getTaskAt(0);
				if (selectedTask == null) {
					AppUtils.logWithTag("e", "onClick MD mContextMenuTask=null");
					return;
				}

				contextMenuTaskIdx = selectedTask.getPosition() - 1;
				setMarkedPosition(contextMenuTaskIdx);

				if (!skipChecklistCheck && !shouldShowChecklistOnMd(selectedTask)) {
					final int[] count = Checklist.countItemsByState(appContext, selectedTask.getId(),
							selectedTask.getNote());
					// A count array needs at least two entries to be shown. Otherwise the task is
					// marked done without the checklist dialog.
					if (count != null && count.length >= 2) {
						showIncompleteChecklistDialog(selectedTask, count, null);
						return;
					} else {
						AppUtils.logWithTag("e", "count is null or size < 2");
					}
				}
				// skipChecklistCheck is one-shot: once the checklist check is passed or skipped,
				// it is cleared so the next mark-done checks again.
				skipChecklistCheck = false;

				onDialogNotif("mmToolbar", null, Conf.getBoolean(appContext, "modMmMarkDoneToolbarNeverAASingle")
						? getString(R.string.mark_done_opt_leave_as_is) : getString(R.string.mark_done));
			} else {

				if (Modules.isModuleAvailable(appContext, R.integer.mod_checklist_id, 300)
						&& !skipChecklistCheck) {
					StringBuilder b = new StringBuilder();
					ChecklistTask single = null;
					int withItems = 0;

					// Collects every selected task that fails shouldShowChecklistOnMd and
					// remembers the first of them for the single-task dialog.
					for (int i = 0; i < getSelectedCount(); i++) {
						ChecklistTask task = getTaskAt(i);
						if (!shouldShowChecklistOnMd(task)) {
							b.append("- " + task.status() + "\n");
							if (withItems == 0)
								single = task;
							withItems++;
						}
					}
					// One such task gives the detailed checklist dialog when its counts are
					// usable. Several give the list dialog. Both return before anything is marked
					// done, and zero falls through.
					if (withItems == 1) {

						int[] count = Checklist.countItemsByState(appContext, single.getId(),
								single.getNote());
						if (count == null || count.length < 2)
							showIncompleteClsDialog(withItems, b.toString());
						else
							showIncompleteChecklistDialog(single, count,
									AppUtils.buildTaskText(appContext, selectedDate, single, true, false, null,
											false));
						return;
					} else if (withItems > 1) {
						showIncompleteClsDialog(withItems, b.toString());
						return;
					}
				}
				skipChecklistCheck = false;
				AppUtils.logError("Button MD clicked -- multiple tasks selected");

				if (Conf.getBoolean(appContext, "modMmMarkDoneToolbarNoConfirmMulti"))
					markSelectedTasksDone();
				else
					DialogFactory.createDialog(appContext, null,
							getString(R.string.mark_done) + " " + getSelectedCount() + "?",
							getString(android.R.string.cancel),
							getString(R.string.yes), "markDoneMulti");
			}
		}
		// This runs for every click while exactly one task is selected, so contextMenuTaskIdx is
		// refreshed even when no button below matches.
		if (getSelectedCount() == 1) {
			selectedTask = getFirstTask();
			if (selectedTask != null) {
				contextMenuTaskIdx = selectedTask.getPosition() - 1;
				if (viewId == AppUtils.getShortenButtonId()) {
					setTaskPosition(selectedTask);
				}
				if (viewId == AppUtils.getLengthenButtonId()) {
					markDoneWithOffset(selectedTask);
				}
				if (viewId == AppUtils.getNotesButtonId()) {
					refreshTaskAsync(selectedTask, false, true);
				}
			}
		}
		if (viewId == AppUtils.getReplaceButtonId()) {
			setMode("replace");
			openSearch();
		}
		if (viewId == AppUtils.getBtnMoveId()) {
			dateDialog = createCalendarDialog(appContext, backgroundHandler, uiHandler,
					getDisplayedDate(), "datePickMoveTasks");

		}
		if (viewId == R.id.copy_day || viewId == R.id.copy_day_outer) {
			dateDialog = createCalendarDialog(appContext, backgroundHandler, uiHandler,
					getDisplayedDate(), "datePickCopyDay");
		}
		// The search index is rebuilt before the search opens, and the return skips the remaining
		// id checks.
		if (AppUtils.containsInt(viewId, R.id.add_ts, R.id.add_ts_outer, R.id.add_task, R.id.add_task_outer)) {
			taskStore.rebuildSearchIndex(false);
			startSearch(null, true, null, false);
			return;
		}
		if (viewId == R.id.add_everyn || viewId == R.id.add_everyn_outer) {
			AppUtils.postRunnable(appContext, backgroundHandler, new Runnable() {

				@Override
				public void run() {
					showEverydayTasksDialog();

				}
			}, false, false);

		}

		if (viewId == R.id.show_tut || viewId == R.id.show_tut_outer) {
			AppUtils.openWelcome(appContext);
		}

		if (viewId == R.id.failed_goal_info) {

			AppUtils.openDashboard(appContext, (byte) 100, destinationId, true);
		}
		if (viewId == R.id.day_remind) {
			setupNotes();
		}
	}

	public void onClickAction_down(View v) {

		performAction(v, "down");

	}

	public void onClickAction_remove(View v) {

		performAction(v, "remove");

	}

	public void onClickAction_up(View v) {

		performAction(v, "up");

	}

	public void onClick_durationDown(View v) {

		dispatchViewAction(v, "durationDown", true);

	}

	public void onClick_durationUp(View v) {
		dispatchViewAction(v, "durationUp", true);
	}
}
