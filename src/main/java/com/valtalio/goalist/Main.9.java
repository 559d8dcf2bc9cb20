package com.valtalio.goalist;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.ChecklistState;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Main extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener,
     FlexibleDialog.Callback, AdapterView.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener,
     CompoundButton.OnCheckedChangeListener, SearchManager.OnDismissListener {
  public static boolean needsRefresh;
  public static String lastQuery;
  public static int selectedPosition = -1;
  public static String lastMessage;
  public static String addMode = "add";
  public static int destinationId = -1;
  public static int dayMinutes;
  public static ArrayList<ChecklistTask> tasks;
  static int pendingCount;
  /**
   * Volatile, so a write from one thread is seen by readers on another.
   */
  static volatile int scrollTarget = -1;
  static volatile int scrollOffset = -1;
  static volatile int highlightPosition = -1;
  private static boolean initialized;
  private static boolean resumed;
  public static boolean dayListDirty;
  public LinearLayout contentLayout;
  public LinearLayout detailsLayout;
  public LinearLayout alertLayout;
  public LinearLayout bottomLayout;
  public ChecklistTask contextMenuTask;
  public Context appContext;
  private Bundle extras;
  LinearLayout listLayout2;
  private long dayStartTime;
  public GoalistDatabase taskStore;
  public Intent launchIntent;
  public Intent launchIntent2;
  public ScrollView scrollView;

  // Orders int arrays by their third element.
  static class ThirdElementComparator implements Comparator<int[]> {
     @Override
     public int compare(int[] left, int[] right) {
        // Null arrays compare as equal, so they keep their relative place in a stable sort.
        return (left != null && right != null ? (left[2] - right[2]) : 0);
    }

  }

   public static void applyItemStyle(final Context context, final Task task, LinearLayout layout, boolean displayOn,
                                      boolean uxCompact, final TextView nameText, final TextView extraText, String notesText,
                                      int displayHeight, float alertHeight) {
    if (!uxCompact) {
      // Bold applies to tasks of 60 minutes or more when name size is set, or to every task when
      // the bold setting is on.
      if ((task.getMinutes() >= 60 && Conf.getBoolean(context, PrefKey.DAY_PLAN_SET_NAME_TXT_SIZE.name())) || Conf.getBoolean(context, PrefKey.DAY_PLAN_NAME_BOLD.name())) {
        nameText.setTextAppearance(context, R.style.Bold);
      } else if (displayOn && task.getMinutes() < 60 && !Conf.getBoolean(context, PrefKey.DAY_PLAN_NAME_BOLD.name())) {
        nameText.setTextAppearance(context, R.style.Normal);
      }
      if (Conf.getBoolean(context, PrefKey.DAY_PLAN_SET_NAME_TXT_SIZE.name())) {
        int textSize = getHeightForZoom(task.getMinutes());
        nameText.setTextSize(textSize);
      }
      if (Conf.getBoolean(context, PrefKey.DAY_PLAN_SET_NAME_MAX_LINES.name())) {
        int maxLines = rangeBucket(task.getMinutes());
        if (maxLines > 0) {
          nameText.setMaxLines(maxLines);
        }
      }

      LinearLayout lowerContainer = layout.findViewById(R.id.lower_container);
      // A configured fixed height takes priority over every other height rule.
      if (Conf.getInt(context, PrefKey.DAY_PLAN_ELEM_FIXED_HEIGHT.name()) > 0) {
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Conf.getInt(context, PrefKey.DAY_PLAN_ELEM_FIXED_HEIGHT.name()));
        lowerContainer.setLayoutParams(par);
      } else if (displayHeight > alertHeight && Conf.getBoolean(context, PrefKey.DAY_PLAN_SET_HEIGHT.name())) {
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) alertHeight);
        lowerContainer.setLayoutParams(par);
      } else {
        // The minimum height is always applied here, and wrap content only while the display is
        // on.
        lowerContainer.setMinimumHeight(displayHeight);
        if (displayOn) {
          LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          lowerContainer.setLayoutParams(par);
        }
      }
    }

    // Notes are applied even in compact mode.
    applyNotesView(context, task, extraText, notesText, displayOn);
  }

  private void updateDetailsVisibility() {
    // The details area is shown while either of its two parts is visible.
    detailsLayout.setVisibility(((alertLayout.getVisibility() == View.VISIBLE) ||
            (bottomLayout.getVisibility() == View.VISIBLE)) ? View.VISIBLE : View.GONE);
  }

  private static void applyNotesView(Context context, Task task, TextView extraText, String notesText, boolean displayOn) {
    int showNoteFrom = Conf.getInt(context, PrefKey.DAY_PLAN_SHOW_NOTES_FROM.name());
    if (Conf.getBoolean(context, PrefKey.DAY_PLAN_SET_NOTES_HEIGHT.name())) {
      // This returns before setText, so hidden notes keep their old text.
      if (task.getMinutes() < showNoteFrom || AppUtils.isEmpty(notesText)) {
        extraText.setVisibility(View.GONE);
        return;
      }
      // Visibility changes only while the display is on; otherwise it is left as it was.
      if (displayOn) { extraText.setVisibility(View.VISIBLE); }
      // one more line of notes for every configured step of minutes above the threshold
      int maxlines = AppUtils.divide(task.getMinutes() - showNoteFrom, Conf.getInt(context, PrefKey.DAY_PLAN_NOTES_NEXT_LINE_EVERY.name())) + 1;
      extraText.setMaxLines(maxlines);
    }
    else {
      if (AppUtils.isEmpty(notesText)) {
        extraText.setVisibility(View.GONE);
        return;
      }
      if (displayOn) {
        extraText.setVisibility(View.VISIBLE);
        // A large line cap, so notes are effectively shown in full.
        extraText.setMaxLines(1000);
      }
    }
    extraText.setText(notesText);
    }

    public ChecklistState buildMarkDoneOptions(ChecklistTask task, boolean finish, int available) {
        ChecklistState state = new ChecklistState();
        // The count and reminder are reset before the module check, so this happens even when no
        // options are offered.
        if (task.hasCount()) {
            task.resetCount();
            task.clearReminder();
        }
        // With the module inactive, the state is marked modified with no option names.
        if (!Modules.isModuleActive(appContext, R.integer.mod_aa_id, 300)) {
            state.markModified();
            return state;
        }
        // When this task is the only one or nothing is pending after it, only the task itself is
        // adjusted.
        if (tasks.size() != 1 && hasPendingAfter(task.getListPosition(), tasks)) {
            int currentPos = task.getListPosition();
            if (finish) {
                List<ChecklistTask> catalogTasks = getNotDoneTasksAfter(currentPos, 2002);
                // Option order is fixed: the action first, then "leave as is", then cancel.
                if (catalogTasks.size() > 0) {
                    state.markModified();
                    state.addName(getTextOf(R.string.mark_done_opt_shorten));
                    state.addName(getTextOf(R.string.mark_done_opt_leave_as_is));
                    state.addName(getTextOf(android.R.string.cancel));
                    state.putGroup("expand", catalogTasks);
                    state.setSortOrder(sumTaskDurations(catalogTasks) + available);
                } else {
                    state.clearModified();
                    state.setFilter("userMayCorrect");
                    state.setChecklistCode(getTextOf(R.string.day_list_early_cannot_aa));
                }
                return state;
            }
            List<ChecklistTask> tasksToShrink = getNotDoneTasksAfter(currentPos, 1001);

            // Later tasks can only be shrunk when their combined overflow covers the minutes
            // needed.
            if (totalOverflow(tasksToShrink) >= available) {
                state.markModified();
                state.addName(getTextOf(R.string.mark_done_opt_lengthen));
                state.addName(getTextOf(R.string.mark_done_opt_leave_as_is));
                state.addName(getTextOf(android.R.string.cancel));
                state.putGroup("shrink", tasksToShrink);
                state.setTotalCount(sumTaskDurations(tasksToShrink) - available);
            } else {
                state.clearModified();
                state.setFilter("userMayCorrect");
                state.setChecklistCode(getTextOf(R.string.day_list_late_cannot_aa));
            }
            return state;
        }
        state.markModified();
        if (!finish) {
            // Lengthening is offered only for a task that started at or after the day start.
            // Otherwise the state is marked modified with no names.
            if (task.getStartTime() >= dayStartTime) {
                state.addName(getTextOf(R.string.mark_done_opt_lengthen));
            } else {
                return state;
            }
        } else if (finish && task.getMinutes() > AppUtils.getMinTaskMinutes(appContext)) {
            state.addName(getTextOf(R.string.mark_done_opt_shorten));
        } else {
            return state;
        }
        state.addName(getTextOf(R.string.mark_done_opt_leave_as_is));
        state.addName(getTextOf(android.R.string.cancel));
        return state;
    }

    /**
     * A task counts as fixed here when it is completed but not finished. Positions at or past the
     * end of the list give false.
     */
    public boolean isMovable(ChecklistTask task) {
        int currentPos = task.getListPosition();
        if (currentPos < tasks.size()) {
            return !tasks.get(currentPos).isFinished() && tasks.get(currentPos).isCompleted();
        }
        return false;
    }

    public ChecklistState buildMoveDownOptions(int sourcePos) {
        ChecklistState state = new ChecklistState();
        ChecklistTask task = tasks.get(sourcePos);
        // The last row cannot move down. The message depends on whether it is the only task.
        if (sourcePos == tasks.size() - 1) {
            AppUtils.log("design #1 - not passed");
            state.clearModified();
            state.setName(getTextOf(R.string.cannot_move));
            state.setFilter("low");
            state.setChecklistCode(getTextOf(tasks.size() > 1 ? R.string.task_already_at_bottom : R.string.task_cannot_be_moved_single));
            return state;
        }
        // These checks run in order, and each one that fails returns at once.
        if (task.isCompleted()) {
            AppUtils.log("design #2");
            state.clearModified();
            state.setName(getTextOf(R.string.cannot_move));
            state.setFilter("userMayCorrect");
            state.setChecklistCode(getTextOf(R.string.task_is_fixed_start));
            return state;
        }
        // The lookup goes by the task's stored list position, so it reads the row at that index
        // rather than the passed object.
        if (!isMovable(task)) {
            state.markModified();
            state.setSelectedIndex(1);
            return state;
        }
        if (hasMovablePrevious(task)) {
            AppUtils.log("design #3b");
            state.clearModified();
            state.setName(getTextOf(R.string.cannot_move));
            state.setFilter("high");
            state.setChecklistCode(getTextOf(R.string.no_tasks_for_aa));
            return state;
        }
        AppUtils.log("design #4 + #6");
        List<ChecklistTask> firstTasksToShrink = getNotDoneTasksBefore(task.getListPosition());
        if (firstTasksToShrink.size() == 0) {
            AppUtils.log("design #5");
            state.clearModified();
            state.setName(getTextOf(R.string.cannot_move));
            state.setFilter("high");
            state.setChecklistCode(getTextOf(R.string.no_tasks_for_aa));
            return state;
        }
        AppUtils.log("design #7");
        if (tasks.size() == task.getListPosition() + 1) {
            AppUtils.log("design #8");
            // There must be room left in the day for at least a task of minimum length.
            if (pendingCount <= dayMinutes - AppUtils.getMinTaskMinutes(appContext)) {
                AppUtils.log("design #10");
                if (fitsInRemainingSpace(firstTasksToShrink, task.getMinutes())) {
                    AppUtils.log("design #11");
                    state.markModified();
                    state.setSelectedIndex(1);
                    state.putGroup("expand", firstTasksToShrink);
                    state.setSortOrder(sumTaskDurations(firstTasksToShrink) + task.getMinutes());
                } else {
                    AppUtils.log("design #12");
                    state.clearModified();
                    state.setName(getTextOf(R.string.cannot_move));
                    state.setFilter("high");
                    state.setChecklistCode(getTextOf(R.string.no_tasks_for_aa));
                }
                return state;
            } else {
                AppUtils.log("design #9");
                state.clearModified();
                state.setName(getTextOf(R.string.cannot_move));
                state.setFilter("high");
                state.setChecklistCode(getString(R.string.no_tasks_for_aa));
                return state;
            }
        }
        AppUtils.log("design #13");
        List<ChecklistTask> secondTasksToShrink = tasksAfter(tasks.get(sourcePos + 1));
        int additionalSpace = totalOverflow(secondTasksToShrink);
        // Unless the task has a count, it also gives up its minutes above the minimum. With an
        // overflow of 20, 45 task minutes and a minimum of 15, the space is 20 + 30 = 50.
        if (additionalSpace > 0 && !task.hasCount()) {
            additionalSpace += task.getMinutes() - AppUtils.getMinTaskMinutes(appContext);
        }
        if (secondTasksToShrink.size() > 0) {
            AppUtils.log("design #20Y or #21N");
            int prevFixed = findPrecedingFixedEnd(task.getListPosition());
            int nextFixed = findPrecedingFixedEnd(secondTasksToShrink.get(secondTasksToShrink.size() - 1).getListPosition());
            // Shrinking is needed when a fixed end follows the tasks to shrink, or when the free
            // day time cannot hold the task.
            if (nextFixed > 0 || dayMinutes - pendingCount < task.getMinutes()) {
                AppUtils.log("design #20/21N -> #14");
                // An unscheduled task only needs room for the minimum length; a scheduled one
                // needs its full length.
                if ((!task.isScheduled() && additionalSpace >= AppUtils.getMinTaskMinutes(appContext)) ||
                        ((task.isScheduled() && additionalSpace >= task.getMinutes()))) {
                    AppUtils.log("design #15");
                    // The space is capped at the task's own length, so 50 becomes 45 for a 45
                    // minute task.
                    additionalSpace = (additionalSpace < task.getMinutes()) ? additionalSpace : task.getMinutes();
                    state.markModified();
                    // The selected index is an offset from the task to the preceding fixed end,
                    // not a list position.
                    state.setSelectedIndex(prevFixed - task.getListPosition());
                    state.putGroup("expand", firstTasksToShrink);
                    state.setSortOrder(sumTaskDurations(firstTasksToShrink) + task.getMinutes());
                    // An unscheduled task is shrunk together with the later tasks. Its minutes
                    // were already counted in the space above.
                    if (!task.isScheduled()) {
                        secondTasksToShrink.add(task);
                    }
                    state.putGroup("shrink", secondTasksToShrink);
                    state.setTotalCount(sumTaskDurations(secondTasksToShrink) - additionalSpace);
                    return state;
                } else {
                    AppUtils.log("design #16");
                    AppUtils.log("because: lastFsAfterListToShrinkPosition=" + nextFixed + "minutesToShrinkAvailable=" + additionalSpace);
                    state.clearModified();
                    state.setName(getTextOf(R.string.cannot_move));
                    state.setFilter("high");
                    state.setChecklistCode(getString(R.string.no_tasks_for_aa));
                    return state;
                }
            } else {
                AppUtils.log("design #21Y");
                state.markModified();
                state.setSelectedIndex(prevFixed - task.getListPosition());
                state.putGroup("expand", firstTasksToShrink);
                state.setSortOrder(sumTaskDurations(firstTasksToShrink) + task.getMinutes());
                return state;
            }
        }
        AppUtils.log("design #18");
        if ((!task.isScheduled() && pendingCount <= dayMinutes - AppUtils.getMinTaskMinutes(appContext))
                || ((task.isScheduled() && pendingCount <= dayMinutes - task.getMinutes()))) {
            AppUtils.log("design #19");
            state.markModified();
            state.putGroup("expand", firstTasksToShrink);
            state.setSortOrder(sumTaskDurations(firstTasksToShrink) + task.getMinutes());
            state.setSelectedIndex(findPrecedingFixedEnd(task.getListPosition()) - task.getListPosition());
            int remainingSpace = dayMinutes - pendingCount;
            // If the free time is shorter than the task, the task itself is shrunk to fit. With
            // 480 day minutes, 450 pending and a 45 minute task, it is cut to 30.
            if (remainingSpace < task.getMinutes()) {
                List<ChecklistTask> selfShrink = new ArrayList<>();
                selfShrink.add(task);
                state.putGroup("shrink", selfShrink);
                state.setTotalCount(remainingSpace);
            }
            return state;
        } else {
            AppUtils.log("design #18N -> #22");
            state.clearModified();
            state.setName(getTextOf(R.string.cannot_move));
            state.setFilter("high");
            state.setChecklistCode(getTextOf(R.string.no_tasks_for_aa));
            return state;
        }
    }

    /**
     * Both ends are excluded. Equal or adjacent indices, or a walk past the list bounds, give
     * false. The scan runs in either direction.
     */
    public boolean hasFixedTaskBetween(int firstTaskIdx, int secondTaskIdx) {
        if (Math.abs(firstTaskIdx - secondTaskIdx) <= 1) {
            return false;
        }
        if (firstTaskIdx < secondTaskIdx) {
            for (int i = firstTaskIdx + 1; i < secondTaskIdx; i++) {
                if (i > tasks.size() - 1) return false;
                if (!tasks.get(i).isFinished() && tasks.get(i).isCompleted()) return true;
            }
        } else
        if (firstTaskIdx > secondTaskIdx) {
            for (int i = firstTaskIdx - 1; i > secondTaskIdx; i--) {
                if (i < 0) return false;
                if (!tasks.get(i).isFinished() && tasks.get(i).isCompleted()) return true;
            }
        }
        return false;
    }

    public void handleSearchResult(Intent intent, int selectedId) {
        AppUtils.log("start intent=" + intent + ", taskId=" + selectedId + ", mAddMode=" + addMode);
        int insertPosition = currentTaskIndex();
        List<Task> taskList;
        AppUtils.log("position calculate=" + insertPosition);
        if (selectedId < 1) {
            // ids at or below -10000 stand for a task set
            if (selectedId <= -10000) {
                AppUtils.log("adding task set");
                // Task set ids are offset by 10000 and negated: -10003 gives set 3, and -10000
                // gives set 0.
                taskList = taskStore.getSetTasks((selectedId + 10000) * -1);
                if (addMode.equals("addParallelTask")) {
                    for (Task task : taskList) {
                        addToParallelTask(task, false);
                    }
                } else {
                    boolean populateTaskIds = false;
                    boolean consolidateEvents = false;
                    AppUtils.addTasks(appContext, taskStore, dayMinutes, taskList, (byte) 100,
                            destinationId, insertPosition, addMode, populateTaskIds, consolidateEvents);
                    unmarkAll();
                    reloadDayTaskList("processSearchResult");
                    reloadFromStart("processSearchResult");
                }
                return;
            }
            // Ids from -99 downward are search menu entries. They are handled only when an intent
            // came with the result; without one the method just returns.
            if (intent != null && selectedId <= -99) {
                // -99 does not add anything itself. It opens the editor or the category screen
                // that fits the current add mode, then clears the selection.
                if (selectedId == -99) {
                    if (addMode.equals("add")) {
                        boolean dayList = true;
                        AppUtils.openNewTaskEditor(appContext, (byte) 100, destinationId, dayList);
                    } else if (addMode.equals("addBefore")) {
                        Intent cardsIntent = new Intent(appContext, Categories.class);
                        cardsIntent.putExtra("destination", (byte) 100);
                        cardsIntent.putExtra("destinationId", destinationId);
                        cardsIntent.putExtra("dayMinutes", dayMinutes);
                        cardsIntent.putExtra("addBefore", contextMenuTask.getListPosition());
                        cardsIntent.putExtra("operation", addMode);
                        startActivity(cardsIntent);
                    } else if (addMode.equals("split") || addMode.equals("replace")) {
                        openCategoryPicker(contextMenuTask);
                    }
                    unmarkAll();
                    return;
                }

                AppUtils.log("New task option chosen");
                // This expects the intent to carry extras with a user query. Without them the call
                // throws before any task is added.
                String userQuery = intent.getExtras().get(SearchManager.USER_QUERY).toString();
                AppUtils.log("processSearchResult calling addOneOff, mode=" + addMode + ", position=" + insertPosition);
                int newTaskId = addTaskFromSearch(appContext, taskStore, extras, (byte) 100, destinationId, selectedId, userQuery, insertPosition, addMode);
                // A new task goes into the parallel task only when it got a positive id and the
                // mode is "addParallelTask". Every other outcome is handled below.
                if (newTaskId <= 0 || !addMode.equals("addParallelTask")) {
                    // Replacement needs "replace" mode, at least one selected task, a new id of 0
                    // or more, and an id below -100. Otherwise -100 only clears the selection and
                    // lower ids refresh the list at the insert position.
                    if (!addMode.equals("replace") || getSelectedCount() <= 0 || newTaskId <= -1 || selectedId >= -100) {
                        if (selectedId == -100) unmarkAll();
                        if (selectedId < -100) populateSearchResult(insertPosition);
                    } else replaceSelectedTasks(newTaskId);
                } else addToParallelTask(taskStore.getTaskById(newTaskId), true);
            }
            return;
        }

        AppUtils.log("A task chosen");
        // With one selected task or none, the chosen task is added. With two or more, only
        // "replace" mode does anything.
        if (getSelectedCount() < 2) {
            taskList = new ArrayList<>();
            Task selectedTask = taskStore.getTaskById(selectedId);
            if (addMode.equals("addParallelTask")) {
                addToParallelTask(selectedTask, true);
            } else {
                // A missing task is ignored only here; the parallel branch above gets whatever the
                // lookup returned.
                if (selectedTask == null) return;
                taskList.add(selectedTask);

                AppUtils.log("task=" + selectedTask.getName() + ", mode=" + addMode + ", position=" + insertPosition + ", mContextMenuTask=" + (contextMenuTask == null ? null : contextMenuTask.getName()));
                AppUtils.addTasksWithIntent(launchIntent, appContext, taskStore, dayMinutes, taskList, (byte) 100, destinationId, insertPosition, addMode, false, false);
                populateSearchResult(insertPosition);
            }
        } else if (addMode.equals("replace")) {
            replaceSelectedTasks(selectedId);
        }
    }

    public ChecklistState checkMoveDown(View itemView) {
        ChecklistState state = new ChecklistState();
        int sourcePos = indexOfRow(itemView);
        // When the row cannot be mapped to a task, an empty state is returned.
        if (sourcePos < 0) {
            AppUtils.logWithLevel("w", "checkMoveDownPossible: failed to get taskIdx");
            return state;
        }
        return buildMoveDownOptions(sourcePos);
    }
}
