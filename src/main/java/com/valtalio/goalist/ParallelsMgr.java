/*
 * Builds and runs a dialog that lists tasks grouped under one parent task, where each row is a
 * TaskItemView kept in `rows` and `selectedId` marks the row being worked on. buildDialog puts the
 * dialog in the static currentDialog and wires its button rows and bottom toolbar to methods that
 * change the selected row's duration, estimate code or presence in the list. Every such change
 * ends in refreshDialogTitle, which recomputes the title from the row count and summed durations
 * and shows or hides the toolbar. setParentTask must run before rows are added or durations
 * edited, because those steps read the parent's duration. buildDialog must run before
 * refreshDialogTitle or an auto-selecting addTask, because those use the dialog and toolbar it
 * creates.
 */
package com.valtalio.goalist;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;

import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskItemView;
import com.valtalio.goalist.checklist.TaskSchedule;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Manages the dialog that lists the parallel tasks of a parent task.
 */
public class ParallelsMgr implements Parcelable {
  /**
   * Group id in the "parallels" table; addTask writes it into each task's sort order, and getTasks
   * returns null while it is zero or negative.
   */
  private int ptId;
  private Context context;
  private GoalistDatabase parallelsDb;
  private FlexibleDialog dialog;
  private ChecklistTask parentTask;
  private Handler callbackHandler;
  private Handler updateHandler;
  /**
   * Position of the focused row, or -1 when none; the toolbar is visible only while this is zero
   * or more.
   */
  private int selectedId = -1;
  /**
   * Rows in the order they were added; their positions come from nextRowId, so they stay unique
   * after removals and are not list indexes.
   */
  private ArrayList<TaskItemView> rows = new ArrayList<>();
  private ThemeHelper taskRowFactory;
  private IconSet menuResIds;
  /**
   * Static, so it is shared by every instance; buildDialog dismisses the previous dialog before
   * replacing it, and isDialogShowing checks it.
   */
  public static FlexibleDialog currentDialog;
  private LinearLayout listLayout;
  private LinearLayout toolbarLayout;
  /**
   * True only when the constructor was given an id; it makes buildDialog fill the rows from the
   * database.
   */
  private boolean loadFromDb;
  private View.OnClickListener extraListener;
  private View extraButton;
  private Runnable refreshAction;

  /**
   * Starts a new group, reserving the next pt_id from the database instead of loading existing
   * rows.
   */
  public ParallelsMgr(Context context_a, Handler callbackHandler_a, Handler updateHandler_a) {
    initFields(context_a, callbackHandler_a, updateHandler_a);
    loadPtId();
  }

  /**
   * Opens an existing group; its rows are read from the database when buildDialog runs.
   */
  public ParallelsMgr(Context context_a, Handler callbackHandler_a, Handler updateHandler_a, int ptId_a) {
    initFields(context_a, callbackHandler_a, updateHandler_a);
    loadFromDb = true;
    ptId = ptId_a;
  }

  public ParallelsMgr(Parcel parcel) {
  }

  public static final Parcelable.Creator<ParallelsMgr> CREATOR = new Parcelable.Creator<ParallelsMgr>() {
    public ParallelsMgr createFromParcel(Parcel source) {
      return new ParallelsMgr(source);
    }

    public ParallelsMgr[] newArray(int size) {
      return new ParallelsMgr[size];
    }
  };


  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

  }

  /**
   * Replaces only the context and handlers; the theme helper, icon set and database chosen in
   * initFields are kept.
   */
  public void setContext(Context context_a, Handler callbackHandler_a, Handler updateHandler_a) {
    context = context_a;
    callbackHandler = callbackHandler_a;
    updateHandler = updateHandler_a;
  }

  /**
   * Keeps a separate ChecklistTask filled from the given one; the context must already be set
   * because copyFrom receives it.
   */
  public void setParentTask(final ChecklistTask task) {
    parentTask = new ChecklistTask();
    parentTask.copyFrom(context, task);
  }

  private void initFields(Context context_a, Handler callbackHandler_a, Handler updateHandler_a) {
    context = context_a;
    taskRowFactory = ThemeHelper.getInstance(context_a, AppUtils.getThemeId(context_a));
    menuResIds = IconSet.forTheme(context, AppUtils.getThemeId(context));
    parallelsDb = GoalistDatabase.getInstance(context_a);
    updateHandler = updateHandler_a;
    callbackHandler = callbackHandler_a;
  }

  /**
   * The new group id is the database's next free number in the pt_id column of the "parallels"
   * table.
   */
  private void loadPtId() {
    loadFromDb = false;
    ptId = parallelsDb.getNextNumber("parallels", "pt_id");
  }

  public void setExtraListener(View.OnClickListener listener) {
    extraListener = listener;
  }

  /**
   * A null view is ignored, so any earlier extra button stays in place.
   */
  public void setExtraButton(View extraButton_a, View.OnClickListener listener) {
    if (extraButton_a == null) return;
    extraButton = extraButton_a;
    extraButton_a.setOnClickListener(listener);
  }

  public void setRefreshAction(Runnable runnable) {
    refreshAction = runnable;
  }

  public boolean isDialogShowing() {
    return currentDialog != null && currentDialog.isVisible();
  }

  public void onStop() {
  }

  /**
   * Returns each row's task in row order, or null when the group has no valid id.
   */
  public List<TaskSchedule> getTasks() {
    if (ptId <= 0) {
      AppUtils.logWithTag("e", "returning null: PT ID="+ptId);
      return null;
    } else {
      List<TaskSchedule> tasks = new ArrayList<>();
      int added = 0;
      for(TaskItemView row : rows) {
        tasks.add(row.getTask());
        ++added;
      }
      if (rows.size() == added) {
        return tasks;
      }
      else {
        AppUtils.logWithTag("e", "returning null: added="+added+", elems="+rows.size());
      }

      return null;
    }
  }

  /**
   * Returns null without a context; otherwise builds, shows and returns the new dialog.
   */
  public FlexibleDialog buildDialog() {
    if (context == null) {
      AppUtils.logWithTag("e", "context is null");
      return null;
    }

    // create the dialog
    if (currentDialog != null) {
      currentDialog.dismiss();
    }
    currentDialog = new FlexibleDialog(context);
    currentDialog.setStringParam("__FD_container_no_padding", "__FD_true");
    currentDialog.setStringParam("__FD_full_width", "__FD_true");
    currentDialog.setCallbackHandler(updateHandler);
    LinearLayout containerLayout = (LinearLayout)AppUtils.inflateLayout(context, null, R.layout.checklist_container);
    currentDialog.addElement("view", "container");
    currentDialog.setCustomView(containerLayout);
    setListLayout(containerLayout);

    // add the button rows
    View[] buttonRows = AppUtils.createViewRows(context, new int[][] {
        {menuResIds.getIcon(IconSet.ICON_ADD), R.string.add_tasks},
        {menuResIds.getIcon(IconSet.ICON_DELETE), R.string.remove_all_tasks},
        {menuResIds.getIcon(IconSet.ICON_MORE), R.string.toolbar_more }});

    // Index into buttonRows: 0 is the add row placed above the list, then the extra, delete-all
    // and more rows follow; each length check means a shorter array simply skips the later rows.
    int i = 1;
    if (buttonRows != null && buttonRows[0] != null) {
      // add the "add tasks" row
      currentDialog.addUpperView(buttonRows[0]);
    }

    // extra button
    if (buttonRows != null && buttonRows.length >= i+1) {
      setExtraButton(buttonRows[i], extraListener);
      ++i;
    }

    // delete all tasks button
    if (buttonRows != null && buttonRows.length >= i+1) {
      // Delete all replaces the row list and clears the selection, so the refreshed title counts
      // zero rows and the toolbar is hidden.
      buttonRows[i].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          for (TaskItemView row : ParallelsMgr.this.rows) {
            row.highlightIfVisible();
          }
          ParallelsMgr.this.rows = new ArrayList<>();
          selectedId = -1;
          refreshDialogTitle();
        }
      });
      ++i;
    }

    if (buttonRows != null && buttonRows.length >= i+1) {
      // more button
      buttonRows[i].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showMatchParentOptions();
        }
      });
    }

    // create the toolbar
    toolbarLayout = AppUtils.createBottomToolbar(context, null, listLayout,
        false, false, false,
        true, true, true,
        false);
    // Must follow the toolbar's creation; with no selection yet, the toolbar starts hidden.
    updateToolbarVisibility();

    // decrease and increase buttons; their long clicks open the duration dialog
    AppUtils.findDecButton(toolbarLayout).setOnClickListener(getDecreaseListener());
    AppUtils.findDecButton(toolbarLayout).setOnLongClickListener(getEditDefaultListener());
    AppUtils.findIncrementButton(toolbarLayout).setOnClickListener(getIncreaseListener());
    AppUtils.findIncrementButton(toolbarLayout).setOnLongClickListener(getEditDurationListener());

    // assign the "remove" action
    AppUtils.findDeleteButton(toolbarLayout).setVisibility(View.VISIBLE);
    AppUtils.findDeleteButton(toolbarLayout).setOnClickListener(getRemoveListener());

    // assign the more button action
    AppUtils.findMoreButton(toolbarLayout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showRowMenu();
      }
    });

    // show the "add again" button
    AppUtils.findAddAgainButton(toolbarLayout).setVisibility(View.VISIBLE);
    // Adds the selected task again with default sizing and selects the new row; with no selection
    // addTask receives null and returns -1.
    AppUtils.findAddAgainButton(toolbarLayout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openSelectedTask();
      }
    });

    currentDialog.addLowerView(toolbarLayout);

    // Loaded rows skip default sizing and auto-selection, but addTask still aligns them with the
    // parent's duration, so parentTask must be set first.
    if (loadFromDb) {
      List<TaskSchedule> elems = parallelsDb.getParallelsByPtId(ptId);
        for (TaskSchedule elem : elems) {
          addTask(elem, false, false);
        }
    }

    // The dialog is shown before its title is set; the title is applied by the on-start runnable.
    FlexibleDialog.showDialog(context, currentDialog, getParallelsKey());

    // set the title
    if (loadFromDb || refreshAction == null) {
      currentDialog.setOnStartRunnable(new Runnable() {
        @Override
        public void run() {
          currentDialog.setTitle(getDialogTitle());
        }
      });
    }
    else {
      currentDialog.setStringParam("title", String.format(context.getString(R.string.x_tasks_on_list), 0));
      currentDialog.setOnStartRunnable(refreshAction);
    }

    return currentDialog;
  }

  /**
   * Every item dismisses the menu first and then acts on the selected row; with no selection it
   * does nothing.
   */
  private void showRowMenu() {
    if (context == null) {
      AppUtils.logWithTag("e", "context is null");
      return;
    }
    dialog = new FlexibleDialog(context);
    dialog.setStringParam("__FD_container_no_padding", "__FD_true");
    dialog.setStringParam("__FD_leftButton", "__FD_hide");
    dialog.setStringParam("__FD_rightButton", "__FD_hide");
    dialog.addElement("listDialog", getMenuKey());

    dialog.setItemListener(getMenuKey(), context.getString(R.string.edit), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        TaskSchedule selectedTask = getSelectedTask();
        if (selectedTask == null) return;
        Main.openTaskCard(context, selectedTask.getTaskId(), selectedTask.getTaskType(), null);
      }
    });
    dialog.setListItemIcon(getMenuKey(), R.string.edit, menuResIds.getIcon(IconSet.ICON_EDIT));

    dialog.addListDivider(getMenuKey());
    // Sets estimate code 20 and then the parent's duration, the same pair addTask applies when
    // default sizing uses the match-parent preference.
    dialog.setItemListener(getMenuKey(), context.getString(R.string.pt_duration_match_parent), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        applySelectedDurationCode(20);
        applySelectedDuration(getParentTask().getDuration());
      }
    });
    dialog.setListItemIcon(getMenuKey(), R.string.pt_duration_match_parent, menuResIds.getIcon(IconSet.ICON_MATCH_PARENT));

    dialog.addListDivider(getMenuKey());
    dialog.setItemListener(getMenuKey(), context.getString(R.string.history_cal), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        TaskSchedule selectedTask = getSelectedTask();
        if (selectedTask == null) return;
        FlexibleDialog historyDialog = DialogFactory.createHistoryCalendarDialog(context, menuResIds,
            callbackHandler, updateHandler, selectedTask.getTaskId(), Main.currentDateKey);
        FlexibleDialog.showDialog(context, historyDialog, "taskHistory");
      }
    });
    dialog.setListItemIcon(getMenuKey(), R.string.history_cal, menuResIds.getIcon(IconSet.ICON_HISTORY));

    if (Main.debugDump) {
      dialog.addListDivider(getMenuKey());
      dialog.setItemListener(getMenuKey(), context.getString(R.string.history_graph), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
          TaskSchedule selectedTask = getSelectedTask();
          if (selectedTask == null) return;
          FlexibleDialog historyDialog = DialogFactory.createHistoryCalendarDialog(context, menuResIds,
              callbackHandler, updateHandler, selectedTask.getTaskId(), Main.currentDateKey);
          FlexibleDialog.showDialog(context, historyDialog, "taskHistory");
        }
      });
      dialog.setListItemIcon(getMenuKey(), R.string.history_graph, menuResIds.getIcon(IconSet.ICON_HISTORY_GRAPH));
    }

    FlexibleDialog.showDialog(context, dialog, getMenuKey());
  }

  /**
   * Offers one option, stored in the PT_MATCH_PARENT preference that addTask reads when default
   * sizing is requested; the dialog cannot be cancelled, so it closes through its right button.
   */
  private void showMatchParentOptions() {
    if (context == null) {
      AppUtils.logWithTag("e", "context is null");
      return;
    }
    dialog = new FlexibleDialog(context);
    dialog.setCancelable(false);
    dialog.addElement("multichoiceDialog", "opts");
    dialog.setStringParam("__FD_show_check_all", "__FD_false");
    dialog.addChoice("opts", context.getString(R.string.pt_duration_match_parent) + " " + context.getString(R.string.by_default), 1,
        Conf.getBoolean(context, PrefKey.PT_MATCH_PARENT.name()));
    dialog.setRightClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        HashMap<Integer, Boolean> checks = dialog.getMultichoiceStates("opts");
        if (checks == null) {
          AppUtils.logWithTag("e", "choices is null");
          return;
        }
        // Key 1 is the choice id given to addChoice above.
        Conf.putBoolean(context, PrefKey.PT_MATCH_PARENT.name(), checks.get(1));
      }
    });
    FlexibleDialog.showDialog(context, dialog, getMenuKey());
  }

  /**
   * Minutes times 60000L gives milliseconds as a long, so large totals don't overflow int. For
   * example, rows of 30, 30 and 45 give 105 minutes, which is 6,300,000 ms. The plural form is
   * chosen by the row count.
   */
  private String getDialogTitle() {
    int minutes = getTotalDuration();
    String duration = DateTimeUtils.formatDurationFlags(context, minutes * 60000L,
        false, false, false, true, false,
        true, true, false, true, false, null, false);
    return context.getResources().getQuantityString(R.plurals.pt_dialog_title, rows.size(), rows.size(), duration);
  }

  public Context getContext() {
    return context;
  }

  /**
   * Matches by row position rather than list index, because positions survive removals.
   */
  private TaskSchedule getSelectedTask() {
    for (TaskItemView row : rows) {
      if (row.getPosition() == selectedId) {
        return row.getTask();
      }
    }
    return null;
  }

  private void decreaseSelected() {
    shiftSelectedDuration(AppUtils.getDefaultTaskDuration(context) * (-1));
  }

  private void increaseSelected() {
    shiftSelectedDuration(AppUtils.getDefaultTaskDuration(context));
  }

  /**
   * Changes only the first row matching the selection; with no selection nothing changes and the
   * title is not refreshed.
   */
  private void shiftSelectedDuration(int inc) {
    for (TaskItemView row : rows) {
      if (row.getPosition() == selectedId) {
        row.adjustDuration(inc);
        refreshDialogTitle();
        break;
      }
    }
  }

  /**
   * Needs currentDialog and toolbarLayout from buildDialog, otherwise it fails on null.
   */
  public void refreshDialogTitle() {
    updateToolbarVisibility();
    currentDialog.setTitle(getDialogTitle());
  }

  /**
   * Sum of row durations in minutes; an empty list gives 0.
   */
  public int getTotalDuration() {
    int duration = 0;
    for (TaskItemView row : rows) {
      duration += row.getTask().getDuration();
    }
    return duration;
  }

  /**
   * Returns the new row's position, or -1 for a null task or missing context.
   */
  public int addTask(TaskSchedule task, boolean defaultSize, boolean autoSelect) {
    if (task == null) {
      AppUtils.logWithTag("e", "task is null");
      return -1;
    }

    AppUtils.logError("name="+task.getName()+", duration="+task.getDuration());
    if (context == null) {
      AppUtils.logWithTag("e", "Context is null");
      return -1;
    }

    // When default sizing is on and the match-parent preference is set, the task takes the
    // parent's duration and estimate code 20. Otherwise it is aligned to the parent only if it
    // uses code 20 or runs longer. With a 60-minute parent: 90 minutes becomes 60, 45 minutes with
    // code 20 becomes 60, and 45 minutes with another code stays 45.
    task.setSortOrder(ptId);
    if (defaultSize && Conf.getBoolean(context, PrefKey.PT_MATCH_PARENT.name())) {
      task.setDuration(context, getParentTask().getDuration());
      task.setEstimate(20);
    }
    else {
      // align the duration with the parent task when it follows the parent or exceeds it
      if (task.getDuration() != getParentTask().getDuration() && (task.getEstimate() == 20 || task.getDuration() > getParentTask().getDuration())) {
        task.setDuration(context, getParentTask().getDuration());
      }
      AppUtils.logError("duration corrected to "+task.getDuration());
    }

    // The row always joins `rows`, but its view is attached only when a list layout exists.
    TaskItemView row = new TaskItemView(listLayout, this, taskRowFactory, task, nextRowId());
    if (listLayout != null)
      listLayout.addView(row.getView());

    rows.add(row);
    refreshDialogTitle();

    // Selecting sets selectedId directly and scrolls the row into view; this needs currentDialog,
    // so it must come after buildDialog.
    if (autoSelect) {
      selectedId = row.getPosition();
      row.toggleSelected();
        AppUtils.scrollToViewTop(currentDialog.getScrollView(), row.getView(), updateHandler);
    }

    return row.getPosition();
  }

  public View.OnClickListener getDecreaseListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        decreaseSelected();
      }
    };
  }

  public View.OnLongClickListener getEditDefaultListener() {
    return new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        editSelectedDefault();
        return true;
      }
    };
  }

  private void editSelectedDefault() {
    showDurationDialog(20);
  }

  private void openSelectedTask() {
    addTask(getSelectedTask(), true, true);
  }

  private void editSelectedDuration() {
    showDurationDialog(10);
  }

  /**
   * Needs both a parent and a selected task, else it logs and returns. In mode 10 with a 30-minute
   * task and a 60-minute parent, the slider runs from 30 to 60. In other modes it runs from the
   * app minimum up to 30. Either way it starts at the current 30.
   */
  private void showDurationDialog(int mode) {
    final Task goal = getParentTask();
    final Task task = getSelectedTask();

    if (goal == null) {
      AppUtils.logError("parentTask == null");
      return;
    }

    if (task == null) {
      AppUtils.logError("task == null");
      return;
    }

    final FlexibleDialog durationDialog = new FlexibleDialog(context);
    durationDialog.setStringParam("title", String.format(context.getString(R.string.edit_duration_dialog_title), task.getName()));
    durationDialog.addElement("SPACER_MINI", "spacer");
    durationDialog.setElementArgument("height", 20);

    final String key = "PTM_duration";
    durationDialog.addElement("seekbarDuration", key);

    int min;
    int max;
    if (mode == 10) {
      // range from the task duration up to the parent task duration
      min = task.getDuration();
      max = goal.getDuration();
    }
    else {
      // range from the minimal task duration up to the task duration
      min = AppUtils.getTaskMinDuration(context);
      max = task.getDuration();
    }
    durationDialog.setMin(min);
    durationDialog.setMax(max);
    durationDialog.setInitialIntValue(task.getDuration());

    // Confirming sets estimate code 10 before the chosen minutes, so the row no longer counts as
    // following the parent in addTask's check.
    durationDialog.setRightClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        durationDialog.dismiss();
        applySelectedDurationCode(10);
        applySelectedDuration(durationDialog.getDurationMinutes(key));
      }
    });

    FlexibleDialog.showDialog(context, durationDialog, key);
  }

  /**
   * Updates only the first row whose position equals the selection.
   */
  private void applySelectedDuration(int m) {
    for (TaskItemView row : rows) {
      if (row.getPosition() == selectedId) {
        row.setDuration(m);
        refreshDialogTitle();
        break;
      }
    }
  }

  /**
   * Updates the estimate code of the first matching row and refreshes the title.
   */
  private void applySelectedDurationCode(int code) {
    for (TaskItemView row : rows) {
      if (row.getPosition() == selectedId) {
        row.setEstimate(code);
        refreshDialogTitle();
        break;
      }
    }
  }

  public View.OnLongClickListener getEditDurationListener() {
    return new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        editSelectedDuration();
        return true;
      }
    };
  }

  public View.OnClickListener getIncreaseListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        increaseSelected();
      }
    };
  }

  public View.OnClickListener getRemoveListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removeSelected();
      }
    };
  }

  /**
   * Breaks right after removing, so the loop never iterates the changed list, which would throw
   * ConcurrentModificationException. The title and toolbar refresh even when no row matched.
   */
  public void removeSelected() {
    for (TaskItemView row : rows) {
      if (row.getPosition() == selectedId) {
        selectedId = -1;
        row.highlightIfVisible();
        rows.remove(row);
        break;
      }
    }
    refreshDialogTitle();
  }

  /**
   * Returns one more than the highest position, without filling gaps: positions 0, 1 and 3 give 4,
   * and an empty list gives 0.
   */
  public int nextRowId() {
    int max = -1;
    for (TaskItemView row : rows)
      if (row.getPosition() > max) max = row.getPosition();
    return max+1;
  }

  public void reinit(Context context_a, Handler callbackHandler_a, Handler updateHandler_a) {
    AppUtils.logError("START");
    setContext(context_a, callbackHandler_a, updateHandler_a);
  }

  public void setListLayout(LinearLayout layout) {
    listLayout = layout;
  }

  /**
   * The toolbar acts only on a selected row, so it is hidden when nothing is selected.
   */
  private void updateToolbarVisibility() {
    toolbarLayout.setVisibility(selectedId < 0 ? View.GONE : View.VISIBLE);
  }

  /**
   * Gaining focus selects the id and deselects every other selected row, leaving one selection.
   * Losing focus clears the selection whatever the id.
   */
  public void setFocusedId(int id, boolean hasFocus) {
    AppUtils.logError("START id=" + id + ", hasFocus=" + hasFocus);
    if (hasFocus) {
      selectedId = id;
      for (TaskItemView row : rows) {
        if (row.getPosition() != id && row.isSelected()) {
          row.deselect();
        }
      }
    } else {
      selectedId = -1;
    }
    updateToolbarVisibility();
  }

  public Handler getCallbackHandler() {
    return callbackHandler;
  }

  public Handler getUpdateHandler() {
    return updateHandler;
  }

  public ChecklistTask getParentTask() {
    return parentTask;
  }

  /**
   * Enum names used as the tags under which the menu and the main dialog are shown.
   */
  public String getMenuKey() {
    return ActionType.PARALLELS_MENU.name();
  }

  public String getParallelsKey() {
    return ActionType.PARALLELS.name();
  }
}
