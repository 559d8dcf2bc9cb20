package com.valtalio.goalist.cards;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskSet;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Collects the items ticked in the export dialog and hands them to Backup.exportData.
 */
class ExportRunnable implements Runnable {

    final ExportClickListener listener;

    ExportRunnable(ExportClickListener _listener) {
        listener = _listener;
    }

    @Override
    public void run() {
        if (listener.backup.activeDialog == null) {
            return;
        }
        FlexibleDialog.showInBackground(listener.backup.context, listener.backup.loadingDialog, "wait");
        // Keys 1-4 are the database toggles. From 5 on there is one key per listed item, in the
        // order goals, categories, task sets, log groups. For example, 2 goals and 3 categories
        // use keys 5-6 and 7-9, so task sets start at 10. This order must match the one the dialog
        // was built with.
        HashMap<Integer, Boolean> optionChoices = listener.backup.activeDialog.getMultichoiceStates("choice");
        if (optionChoices == null) {
            return;
        }

        List<Integer> goals = new ArrayList<>();
        List<Integer> startDays = new ArrayList<>();
        List<Integer> endDays = new ArrayList<>();
        List<Integer> deadlineDays = new ArrayList<>();
        List<Integer> categories = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();
        List<Integer> taskSets = new ArrayList<>();
        List<Integer> tasks = new ArrayList<>();
        List<Integer> fieldGroups = new ArrayList<>();
        ArrayList<Integer> fields = new ArrayList<>();
        ArrayList<Integer> extensions = new ArrayList<>();

        // Each get unboxes a Boolean, so a missing key throws NullPointerException.
        boolean goalDatabase = optionChoices.get(1);
        boolean dashDatabase = optionChoices.get(2);
        boolean logDatabase = optionChoices.get(3);
        boolean atzDatabase = optionChoices.get(4);
        // Set when at least one non-empty group was offered.
        boolean groupItemSelected = false;

        int optionIndex = 5;
        if (listener.backup.valueList != null && listener.backup.valueList.size() > 0) {
            for (GoalProgress value : listener.backup.valueList) {
                // The index advances for every item, ticked or not, so that later groups stay
                // aligned.
                boolean optionSelected = optionChoices.get(optionIndex++);
                if (optionSelected) {
                    goals.add(value.getGoalId());
                }
            }
            groupItemSelected = true;
        }
        if (listener.backup.categoryList != null && listener.backup.categoryList.size() > 0) {
            for (ElementStyle category : listener.backup.categoryList) {
                boolean optionSelected = optionChoices.get(optionIndex++);
                if (optionSelected) {
                    categories.add(category.getWidth());
                }
            }
            groupItemSelected = true;
        }
        if (listener.backup.taskSetList != null && listener.backup.taskSetList.size() > 0) {
            for (TaskSet taskSet : listener.backup.taskSetList) {
                boolean optionSelected = optionChoices.get(optionIndex++);
                if (optionSelected) {
                    taskSets.add(taskSet.getId());
                    // Selecting a set also pulls in its tasks and the days or slots they use. The
                    // contains checks keep each value listed once.
                    List<Task> currentTasks = listener.backup.database.getTasksForSet(taskSet.getId());
                    for (Task task : currentTasks) {
                        boolean itemSelected = false;
                        if (task.isValueTask() && task.getValueId() > 0) {
                            if (!startDays.contains(task.getValueId())) {
                                startDays.add(task.getValueId());
                            }
                            itemSelected = true;
                        }
                        if (task.isValueTask() && task.getGoalId() > 0) {
                            if (!endDays.contains(task.getGoalId())) {
                                endDays.add(task.getGoalId());
                            }
                            itemSelected = true;
                        }
                        if (task.isValueTask() && task.getProjectId() > 0) {
                            if (!deadlineDays.contains(task.getProjectId())) {
                                deadlineDays.add(task.getProjectId());
                            }
                            itemSelected = true;
                        }
                        // Untimed tasks are placed by slot, and slot 0 counts. Timed tasks are
                        // placed by days above 0.
                        if (!task.isValueTask() && task.getCategoryId() >= 0) {
                            if (!slots.contains(task.getCategoryId())) {
                                slots.add(task.getCategoryId());
                            }
                            itemSelected = true;
                        }
                        if (itemSelected) {
                            tasks.add(task.getTaskId());
                        } else {
                            // A task with no positive day and no non-negative slot is logged and
                            // left out of the exported tasks.
                            AppUtils.logMessage(listener.backup.context, "e", "Task doesn't belong anywhere?: " + task.getName(), null);
                        }
                    }
                }
            }
            groupItemSelected = true;
        }

        if (listener.backup.logGroupList != null && listener.backup.logGroupList.size() > 0) {
            for (CodedValue fieldGroup : listener.backup.logGroupList) {
                boolean optionSelected = optionChoices.get(optionIndex++);
                if (optionSelected) {
                    fieldGroups.add(fieldGroup.getCode());
                }
            }
            groupItemSelected = true;
        }

        // Reached only when every list was null or empty. A dialog with no boxes ticked still
        // exports.
        if (!groupItemSelected) {
            DialogFactory.showOkMessageText(listener.backup.context, "Nothing to export");
            return;
        }

        listener.backup.exportData(goals, startDays, endDays, deadlineDays, categories, slots, taskSets, tasks, fieldGroups, fields, extensions, goalDatabase, dashDatabase, logDatabase, atzDatabase);
        // The dialog is hidden only after exportData returns.
        FlexibleDialog.hideDialogWhenReady(listener.backup.activeDialog);
    }
}
