package com.valtalio.goalist.cards;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.e;
import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeResolver;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TimedRecord;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.widgets.WidgetUpdater;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Card that lists manual trackers, optionally split into groups. Rows are built on a worker
 * thread, and every view change is posted to mainHandler so it runs on the UI thread.
 */
public class ManualTrackingCard extends e implements
    FlexibleDialog.Callback,
    AudioRecorder.AudioListener,
    AdapterView.OnItemSelectedListener,
    View.OnClickListener {

  // Incremented on every populateList() run; older runs stop once a newer one has started.
  public static int activeCardCount;
  /**
   * Preference key for the timestamp display mode. Only 0, 1 and 2 are stored.
   */
  private static String logTimestampTypeKey = "logTimestampType";
  public TextView dateLabel2;
  public LinearLayout emptyStateLayout;
  public LinearLayout contentLayout;
  public Intent launchIntent, launchIntent2;
  public Context appContext;
  public ThemeResolver colorCatalog;
  private String dateTo;
  private String dateFrom;
  private String intentAction;
  private int defaultDayId;
  private int selectedDayId;
  // Cached reference to group names.
  private List<CodedValue> groups;
  private TaskObject originalTracker = null;
  private CodedValue editedGroup = null;
  private CodedValue originalGroup = null;
  private TaskObject editedTracker = null;
  /**
   * -1 means no tracker is being edited.
   */
  private int editedTrackerId = -1;
  private int trackerInUseId;
  private TimedRecord editedRecord = null;
  private SparseArray<LinearLayout> groupLayouts = new SparseArray<>();
  private SparseArray<LinearLayout> expanderLayouts = new SparseArray<>();
  private Map<View, Integer> viewIndexMap;
  private SparseArray<TextView> nameViews;
  private SparseArray<TextView> detailViews;
  private SparseArray<TextView> statusViews;
  private boolean dirty = false;
  private boolean dataChanged;
  private boolean allInOneGroup;
  private boolean showEmptyGroups;
  private GoalistDatabase cardData;
  private String cachedText = null;
  private LinearLayout cellContainer;
  protected Handler mainHandler;
  private SparseArray<View> containerViews;
  private List<TaskObject> trackers;
  private boolean showHistory;
  // Arguments for the record dialog
  private Map<String, Object> dialogArgs;
  private boolean editing;
  private SparseIntArray groupCounts;
  private SparseIntArray colorCounts;
  private boolean diffFromFirst = false;
  private boolean showDiffs = false;
  private TextView dateView;
  private TextView dateLabel;
  /**
   * 10 is the normal click mode. 20 turns taps on a tracker name into selection toggles.
   */
  private int clickMode = 10;
  /**
   * Maps a tracker index to 1 while that tracker is selected. Deselecting deletes the key rather
   * than storing 0.
   */
  private SparseIntArray selectedIds = new SparseIntArray();
  private FlexibleDialog dateDialog;
  private FlexibleDialog recordDialog;
  private FlexibleDialog optionsDialog;
  private FlexibleDialog infoDialog;
  private FlexibleDialog groupDialog;
  private FlexibleDialog confirmDialog;
  private Button positiveButton;
  private Button negativeButton;

  public void populateList(final String caller) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Each run claims the next generation number. Every later check compares against
        // activeCardCount, so only the newest run keeps adding rows.
        final int generation = activeCardCount + 1;
        activeCardCount = generation;
        colorCounts = new SparseIntArray();
        AppUtils.logError("MT populateList() START by " + caller + " 1g=" + allInOneGroup);
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            // The first three children of cellContainer are kept. Only the cells from earlier runs
            // after them are removed.
            if (cellContainer != null && cellContainer.getChildCount() > 3) {
              cellContainer.removeViews(3, cellContainer.getChildCount() - 3);
            }
            // Reset on the UI thread, in a post queued before any per-tracker post. The counts
            // therefore start at zero before the increments below.
            groupCounts = new SparseIntArray();
          }
        });
        readGroupName();
        if (!allInOneGroup && groups != null) {
          int cellIndex = 3;
          for (CodedValue group : groups) {
            if (generation != activeCardCount) {
              return;
            }
            addTrackerCell(group, cellIndex);
            cellIndex++;
          }
        }
        containerViews = new SparseArray<>();
        viewIndexMap = new HashMap<>();
        nameViews = new SparseArray<>();
        detailViews = new SparseArray<>();
        statusViews = new SparseArray<>();
        // trackers must already be loaded, or size() fails here.
        int size = trackers.size();
        setFilterActive(!AppUtils.isBlank(cachedText));
        for (int i = 0; i < size; i++) {
          if (generation != activeCardCount) {
            return;
          }
          final TaskObject tracker = trackers.get(i);
          Map<String, View> views = buildTrackerItem(tracker);
          if (views != null) {
            final LinearLayout container = (LinearLayout) views.get("container");
            // viewIndexMap and containerViews are keyed by list position. The three SparseArrays
            // below are keyed by tracker.getIndex() instead.
            viewIndexMap.put(container, i);
            containerViews.put(i, container);
            viewIndexMap.put(views.get("name"), i);
            viewIndexMap.put(views.get("value"), i);
            nameViews.put(tracker.getIndex(), (TextView) views.get("name"));
            detailViews.put(tracker.getIndex(), (TextView) views.get("submsg"));
            statusViews.put(tracker.getIndex(), (TextView) views.get("value"));
            views.get("name").setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                if (clickMode == 20) {
                  // Selection mode: toggle the tracker's selection
                  if (selectedIds.get(tracker.getIndex(), -1) == 1) {
                    AppUtils.logError("removing");
                    container.setBackgroundResource(AppUtils.getThemeResId(appContext,
                        R.attr.log_item_bg));
                    selectedIds.delete(tracker.getIndex());
                  } else {
                    container.setBackgroundResource(AppUtils.getThemeResId(appContext,
                        R.attr.date_bg));
                    AppUtils.logError("adding");
                    selectedIds.put(tracker.getIndex(), 1);
                  }
                  onSelectionChanged();
                  return;
                }
                onTrackerNameClick(view);
              }
            });
            views.get("value").setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // The map is replaced on every run. A view from an older run is not found, so its
                // click is ignored.
                if (viewIndexMap != null && viewIndexMap.get(view) != null) {
                  // Tapping the value always opens the record dialog for the default day, not the
                  // day last picked.
                  selectedDayId = defaultDayId;
                  openRecordDialog(viewIndexMap.get(view), defaultDayId, null, getDayString());
                }
              }
            });
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                int groupId = tracker.getSortIndex();
                boolean oneGroup = allInOneGroup;
                LinearLayout groupLayout = null;
                if (!oneGroup) {
                  groupLayout = groupLayouts.get(groupId, null);
                  // Per-group counts are kept only when trackers are split into groups. The final
                  // post reads them.
                  groupCounts.put(groupId, groupCounts.get(groupId, 0) + 1);
                }
                if (generation != activeCardCount) {
                  return;
                }
                if (groupLayout != null) {
                  groupLayout.addView(container);
                } else {
                  // When trackers are in one group, or no layout exists for the tracker's group
                  // id, the row goes into the layout stored under key 0.
                  groupLayouts.get(0).addView(container);
                }
                updateListState();
              }
            });
          }
        }
        // Handler posts run in order, so this runs after every row post above and sees complete
        // groupCounts.
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            updateListState();
            for (int i = 0; i < expanderLayouts.size(); i++) {
              final int groupId = expanderLayouts.keyAt(i);
              View newLogView = AppUtils.createActionView(appContext, getString(R.string.new_log));
              // A real group gets a "new log" action inside its own layout. Group 0 instead gets a
              // row with "new log" and "new group" actions added to cellContainer.
              if (groupId != 0) {
                AppUtils.applyGroupCount(mainHandler, groupCounts.get(groupId), 1,
                    groupLayouts.get(groupId));
                newLogView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    showNewTrackerDialog(groupId);
                  }
                });
                // SparseIntArray.get returns 0 for a group with no trackers, so empty groups are
                // hidden unless showEmptyGroups is set.
                if (!showEmptyGroups && groupCounts.get(groupId) < 1) {
                  AppUtils.hideLayout(expanderLayouts.get(groupId));
                } else {
                  groupLayouts.get(groupId).addView(newLogView);
                  AppUtils.getSummaryTextView(expanderLayouts.get(groupId))
                      .setText(String.format(getString(R.string.mtg_expander_summary),
                          Integer.valueOf(groupCounts.get(groupId))));
                }
              } else {
                View newGroupView = AppUtils.createActionView(appContext,
                    getString(R.string.new_log_group));
                newLogView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    showNewTrackerDialog(groupId);
                  }
                });
                newGroupView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    showNewGroupDialog();
                  }
                });
                LinearLayout row = AppUtils.wrapInRow(appContext, 0, newLogView, newGroupView);
                if (row != null) {
                  cellContainer.addView(row);
                }
              }
            }
          }
        });
        AppUtils.logError("MT populateList() END");
      }
    }).start();
  }

  public void openRecordDialog(int trackerIdx, int dayId, List<TimedRecord> records, String day) {
    // A negative or out-of-range index, or an empty tracker list, opens nothing.
    if (trackerIdx >= 0) {
      if (trackers != null && trackers.size() != 0 && trackerIdx < trackers.size()) {
        TaskObject tracker = trackers.get(trackerIdx);
        dialogArgs = buildDialogArgs(appContext, cardData, tracker, dayId, true, getDayString());
        editedTracker = tracker;
        editedTrackerId = tracker.getIndex();
        editing = true;
        if (recordDialog != null) {
          recordDialog.w1();
        }
        (recordDialog = new FlexibleDialog(appContext)).addTitle("title", tracker.getTitle());
        recordDialog.putInt("trackerId", tracker.getIndex());
        recordDialog.putInt("trackerIdx", trackerIdx);
        final int type = tracker.readInt("type", -1);
        recordDialog.putInt("type", type);
        recordDialog.putInt("dayId", dayId);
        recordDialog.putString("day", day);
        // When the caller passes no records, they are loaded for this day and tracker.
        if (records == null) {
          records = cardData.getRecords(dayId, tracker.getIndex());
        }
        // Types 0, 1 and 2 get the timestamp, number and rating bodies. Any other type gets only
        // the shared parts.
        if (type == 0) {
          showTimestampRecordDialog(tracker, records, dayId);
        } else if (type == 1) {
          trackerInUseId = tracker.getIndex();
          showNumberRecordDialog();
        } else if (type == 2) {
          trackerInUseId = tracker.getIndex();
          showRatingRecordDialog(tracker, records, dayId);
        }
        // Copied into a final local so the close listener can capture it.
        final List<TimedRecord> shownRecords = records;
        recordDialog.setCloseListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (recordDialog == null) {
              return;
            }
            String note = recordDialog.getTrimmedText("note");
            boolean unsaved = false;
            // For a timestamp tracker with records, the note counts as unsaved when it differs
            // from the first record's note. In every other case, any non-blank note counts as
            // unsaved.
            if (type == 0 && shownRecords != null && shownRecords.size() > 0) {
              AppUtils.logWithTag("e", "Q 1");
              unsaved = !AppUtils.stringsEqual(shownRecords.get(0).getNote(), note);
            } else if (type == 1 || type == 2 || shownRecords == null || shownRecords.size() == 0) {
              AppUtils.logWithTag("e", "Q 2");
              if (!AppUtils.isBlank(note)) {
                unsaved = true;
              }
            }
            // Cancelling the confirmation leaves the record dialog open. Confirming closes both
            // dialogs.
            if (unsaved) {
              // Ask before discarding the unsaved note
              confirmDialog = DialogFactory.showConfirmDialog(appContext, null,
                  getString(R.string.exit_without_saving_confirm_dialog_msg),
                  getString(android.R.string.cancel), null,
                  getString(R.string.quit_without_saving),
                  new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                      FlexibleDialog.dismissDialog(confirmDialog);
                      FlexibleDialog.dismissDialog(recordDialog);
                    }
                  }, "confirm");
            } else {
              FlexibleDialog.dismissDialog(recordDialog);
            }
          }
        });
        FlexibleDialog.showDialog(appContext, recordDialog, "modifyRecord");
      }
    }
  }

  public int getPrimaryColorCount() {
    // colorCounts is keyed by color value and recreated on each populateList run. A color with no
    // entries gives 0.
    return colorCounts.get(colorCatalog.getColor(ThemeResolver.COLOR_PRIMARY));
  }

  public Runnable createSpinnerChangeRunnable(final int position, final int dayId) {
    AppUtils.logError("onSpinnerChangeRunnable position=" + position);
    return new Runnable() {
      @Override
      public void run() {
        saveTimestampType(position);
        AppUtils.logError("onSpinnerChangeRunnable removing all views");
        recordDialog.clearGroup("groupTT");
        // The history table is rebuilt only when no single record is being edited.
        if (editedRecord == null) {
          List<TimedRecord> records = cardData.getRecords(dayId, trackerInUseId);
          AppUtils.logError("mEditedRecord==null so createHistory");
          if (records.size() > 0) {
            recordDialog.addViewToGroup("groupTT",
                createHistoryTable(records, editedTracker, dayId, false));
            recordDialog.showElement("timestampType");
          } else {
            AppUtils.logWithTag("e",
                "dataRecords size=0, dayId=" + dayId + ", mTrackerInUseId=" + trackerInUseId);
          }
          // The timestampType selector stays visible only with two or more records. With one
          // record the table is shown but the selector is hidden.
          if (records.size() >= 2) {
            return;
          }
        } else {
          AppUtils.logError("mEditedRecord=" + String.valueOf(editedRecord)
              + " so NOT running createHistory");
        }
        recordDialog.hideElement("timestampType");
      }
    };
  }

  public void reloadList(String caller) {
    // Both day ids are reset to the current day before groups are reloaded, and populateList reads
    // the refreshed groups.
    selectedDayId = defaultDayId = cardData.getDayId(getDayString());
    groups = cardData.getGroups();
    refreshHeader();
    populateList(caller);
  }

  public int getSecondaryColorCount() {
    return colorCounts.get(colorCatalog.getColor(ThemeResolver.COLOR_SECONDARY));
  }

  public void processPass(String which) {
    AppUtils.logError("which=" + which);
    String mt_exists = getString(R.string.mt_exists);
    if (which.equals("pass1")) {
      // First step when creating/updating a tracking log.
      readTrackerDetails();

      // An empty name reopens the tracker dialog with an error message instead of saving.
      if (editedTracker.getTitle() == null || editedTracker.getTitle().equals("")) {
        String msg = getString(R.string.name_cannot_be_empty);
        showManualTrackerDialog(msg, editedTracker.getSortIndex());
      } else {
        int type = dateDialog.getInt("type", -1);
        // Editing an existing timestamp tracker: store its success value and save right away.
        if (editing && (type == 0)) {
          int newCount = dateDialog.getSelectedIndex("t0succVal");
          editedTracker.updateField("t0succVal", newCount + "");
          processPass("pass2");
        } else if (editing && AppUtils.containsInt(new int[]{1, 2}, type)) {
          String trailer = dateDialog.getInputSNValue("detail");
          saveSuccessSpec(trailer);
          processPass("pass2");
        } else {
          if (type == 0) {
            showTracker0Details();
          } else if (type == 1) {
            showTracker1Details();
          } else if (type == 2) {
            showTracker2Details();
          } else {
            AppUtils.logWithTag("e", "wrong type=" + type);
          }
        }
      }
    }

    if (which.equals("pass2")) {
      String[] result;
      if (editing) {
        result = cardData.updateManualTracker(editedTracker);

        if (editedTracker != null) {
          if (editedTracker.readInt("type", -1) == 1) {
            WidgetUpdater.updateLogWidgetsForLog(appContext, editedTracker.getIndex());
          }
        }
      } else {
        result = cardData.addManualTracker(editedTracker);
      }
      // result[0] is the status string and result[1] is a group id as text. Integer.valueOf throws
      // if result[1] is not numeric.
      String resultString = result[0];
      int groupId2 = Integer.valueOf(result[1]);
      String errorDlgTitle = getString(R.string.error);
      if (resultString.equals(mt_exists)) {
        showManualTrackerDialog(mt_exists, 0);
      } else if (!resultString.equals("OK")) {
        DialogFactory.showOkDialog(appContext, errorDlgTitle, resultString, null);
      } else if (resultString.equals("OK") && groupId2 > -1) {
        // Without a group change, only the tracker's own view is refreshed. A group move needs a
        // full reload, because the row must move to another group layout.
        if (editing && dateDialog.getInt("groupIdChanged", 0) == 0) {
          refreshTrackerView();

        } else {
          AppUtils.logWithTag("e", "POPULATING: mEditingExisting=" + editing + ", groupIdChanged=" + dateDialog.getInt("groupIdChanged", 0));
          reloadList(which);
        }
      }
    }
  }

  protected void saveTimestampType(int t0mode) {
    // Values outside 0..2 are ignored and leave the preference and flags unchanged. 0 clears both
    // flags, 1 sets diffFromFirst and 2 sets showDiffs.
    if (t0mode >= 0 && t0mode <= 2) {
      AppUtils.savePrefInt(appContext, logTimestampTypeKey, t0mode, true);
      diffFromFirst = false;
      showDiffs = false;
      if (t0mode == 1) {
        diffFromFirst = true;
      }
      if (t0mode == 2) {
        showDiffs = true;
      }
    }
  }

  /**
   * Read details from the item details dialog, for creating or updating
   *
   * @return true if anything was changed
   */
  public boolean readTrackerDetails() {
    String readName = dateDialog.getTrimmedText("trackerName");
    String name = originalTracker.getTitle() != null ? originalTracker.getTitle() : "";
    int typeId = originalTracker.readInt("type", -1);
    final int groupId = originalTracker.getSortIndex();
    int imp = originalTracker.getThreshold();
    int readTypeId;
    // The type spinner is read only for new trackers. An edited tracker keeps its original type.
    if (!editing) {
      readTypeId = dateDialog.getSelectedIndex("trackerTypeIdSpinner");
    } else {
      readTypeId = typeId;
    }
    dateDialog.putInt("type", readTypeId);

    int readGroupIdx = dateDialog.getSelectedIndex("trackerGroupIdx");
    boolean changed = false;
    boolean result = true;
    int readGroupId;
    // Spinner position 0 means no group, which is id 0. Position n maps to groups[n-1], so
    // position 2 gives groups.get(1).getCode().
    if (readGroupIdx > 0) {
      readGroupId = groups.get(readGroupIdx - 1).getCode();
    } else {
      AppUtils.logWithTag("e", "readGroupIdx=" + readGroupIdx);
      readGroupId = 0;
    }

    // Values are compared against originalTracker but written into editedTracker.
    if (!readName.equals(name)) {
      editedTracker.setTitle(readName);
      changed = true;
    } else {
      AppUtils.logWithTag("i", "MT readName == current");
    }

    if (!editing && readTypeId != typeId) {
      AppUtils.logWithTag("i", "MT readTypeId != current");
      editedTracker.updateField("type", "" + readTypeId);
      AppUtils.logWithTag("i", "MT detail set to " + readTypeId);
      changed = true;
    } else {
      AppUtils.logWithTag("i", "MT readTypeId == current");
    }
    if (readGroupId != groupId) {
      AppUtils.logWithTag("i", "MT readGroupId != read: " + readGroupId +
          " != current:" + groupId);
      editedTracker.setSortIndex(readGroupId);
      AppUtils.logWithTag("i", "MT group id set to " + readGroupId);
      // Notify that group ID of this tracker has been changed
      dateDialog.putInt("groupIdChanged", 1);
      changed = true;
    } else {
      AppUtils.logWithTag("i", "MT readGroupId == current");
    }
    // A blank or unparsable entry falls back to 50.
    int readIMP = 50; //default
    String readIMPStr = dateDialog.getTextValue("imp");
    if (!AppUtils.isBlank(readIMPStr)) {
      try {
        readIMP = Integer.valueOf(readIMPStr);
      } catch (Exception e) {
        AppUtils.logThrowable(e);
      }
    }

    // A threshold change alone makes the result true. Otherwise the result reflects the name, type
    // and group checks.
    if (readIMP != imp) {
        AppUtils.logWithTag("i", "imp changes, read: " + readIMP +
            " != current:" + imp);
        editedTracker.setThreshold(readIMP);
        AppUtils.logWithTag("i", "imp set to " + readIMP);
    } else {
        result = changed;
    }
    return result;
  }

  public void readGroupName() {
    CodedValue groupEntry = new CodedValue();
    groupEntry.setCode(0);
    groupEntry.setValue(getString(R.string.no_group));
    // The "no group" cell always uses code 0 and is added at position 0.
    addTrackerCell(groupEntry, 0);
  }

  /**
   * Read the group name from the group details dialog, for creating or updating
   *
   * @return true if the name was changed
   */
  public boolean readGroupName2() {
    String readName = groupDialog.getTrimmedText("trackerGroupName");
    // A null original name is treated as "", so an empty input counts as unchanged.
    String name = originalGroup.getValue() != null ? originalGroup.getValue() : "";
    boolean changed = false;
    if (!readName.equals(name)) {
      changed = true;
      editedGroup.setValue(readName);
    } else {
      changed = false;
    }
    return changed;
  }


}
