/*
 * Rebuilds the shown task rows for a range of Main.tasks, using static state in Main that it
 * shares with the tasks it posts to owner.uiHandler. Each run bumps Main.populateGeneration and
 * rechecks it between steps, so a newer run makes an older one stop. For a non-empty list, the
 * range is clamped, and list 4 (into contentLayout) and list 2 (into activeLayout) are filled in
 * an order set by the marked task. It then posts a PopulateVisibilityTask, or a HideProgressTask
 * when the list is empty. Afterwards the owner's populate task is posted and the summary text is
 * updated.
 */
package com.valtalio.goalist;

import android.os.Process;
import android.view.View;

import com.valtalio.goalist.checklist.ChecklistTask;

class PopulateTask implements Runnable {
    final Main owner;
    final int start;
    final int end;
    /**
     * Task count the caller saw; the range is clamped against it, not against Main.tasks.size().
     */
    final int count;
    final long time;
    final boolean fullRebuild;
    final String reason;

    PopulateTask(Main owner, int start, int end, int count, long time, boolean fullRebuild, String reason) {
        this.owner = owner;
        this.start = start;
        this.end = end;
        this.count = count;
        this.time = time;
        this.fullRebuild = fullRebuild;
        this.reason = reason;
    }

    @Override
    public void run() {
        // Each run takes a new generation; a newer run makes this one stop early
        Main.populateGeneration++;
        final int runId = Main.populateGeneration;
        Main.pendingCount = Main.sumTaskDurations(Main.tasks);

        int populateStart = start;
        int populateEnd = end;
        if (count > 0) {
            // A pending drag index is used only once: its task's active number and id are kept,
            // then the index is reset to -1.
            if (Main.draggedIndex >= 0 && Main.draggedIndex < count) {
                Main.lastAddedId = Main.tasks.get(Main.draggedIndex).getActiveNumber();
                Main.markedTaskId = Main.tasks.get(Main.draggedIndex).getId();
            }
            Main.draggedIndex = -1;
            owner.scrollToTop();

            // The health check runs only when the stored check time is older than
            // Ops.getLastDayCheck(). Its time is saved before the result is used, and an unhealthy
            // list is reloaded; this run then ends without posting any task or clearing
            // refreshPending.
            if (AppUtils.getLongPref2(owner.baseContext, "LAST_LIST_HEALTH_CHECK") < Ops.getLastDayCheck()) {
                boolean listHealthy = owner.isDayListHealthy();
                AppUtils.saveRelativeTime(owner.baseContext, "LAST_LIST_HEALTH_CHECK", time);
                if (!listHealthy) {
                    owner.refreshDayTaskList(false, "populateList.healthCheck");
                    owner.reloadFromStart("populateList.healthCheck");
                    return;
                }
            }

            // Example with count 5: start 7 and end 3 give end 4 (end is below start), then start
            // 4; start -2 and end 9 give 0 and 4.
            if (populateStart < 0) {
                populateStart = 0;
            }
            if (populateEnd < 0 || populateEnd < populateStart || populateEnd >= count) {
                populateEnd = count - 1;
            }
            if (populateStart >= count) {
                populateStart = count - 1;
            }

            if (count > 0 && populateStart < count) {
                // When the marked task is finished, list 4 is filled before list 2; otherwise list
                // 2 comes first.
                if (Main.markedTaskIdx > -1 && Main.markedTaskIdx < count && Main.tasks.get(Main.markedTaskIdx).isFinished()) {
                    if (runId != Main.populateGeneration) {
                        AppUtils.logWithTag("e", "Populate thread nr changed, exiting1");
                        return;
                    }
                    // List 4 is filled only when the done section is expanded and the task at
                    // populateStart is finished; when it is only expanded, its time is still
                    // stored.
                    if (Main.tasks.get(populateStart).isFinished() && Main.doneExpanded) {
                        owner.populateList(4, populateStart, populateEnd, fullRebuild, count, owner.contentLayout);
                        owner.alarmTimes.put(4, time);
                        Main.isPaused = true;
                    } else if (Main.doneExpanded) {
                        owner.alarmTimes.put(4, time);
                    }

                    if (runId != Main.populateGeneration) {
                        AppUtils.logWithTag("e", "Populate thread nr changed, exiting2");
                        return;
                    }
                    // List 2 is skipped when the task at populateEnd is finished, but its time is
                    // stored either way.
                    if (!Main.tasks.get(populateEnd).isFinished()) {
                        owner.populateList(2, populateStart, populateEnd, fullRebuild, count, Main.activeLayout);
                        owner.alarmTimes.put(2, time);
                        Main.dateChangePending = true;
                    } else {
                        owner.alarmTimes.put(2, time);
                    }
                } else {
                    if (runId != Main.populateGeneration) {
                        AppUtils.logWithTag("e", "Populate thread nr changed, exiting3");
                        return;
                    }
                    if (!Main.tasks.get(populateEnd).isFinished()) {
                        owner.populateList(2, populateStart, populateEnd, fullRebuild, count, Main.activeLayout);
                        owner.alarmTimes.put(2, time);
                        Main.dateChangePending = true;
                    } else {
                        owner.alarmTimes.put(2, time);
                    }

                    if (runId != Main.populateGeneration) {
                        AppUtils.logWithTag("e", "Populate thread nr changed, exiting4");
                        return;
                    }
                    if (Main.doneExpanded && Main.tasks != null && count > populateStart && Main.tasks.get(populateStart).isFinished()) {
                        owner.populateList(4, populateStart, populateEnd, fullRebuild, count, owner.contentLayout);
                        owner.alarmTimes.put(4, time);
                        Main.isPaused = true;
                    } else if (Main.doneExpanded) {
                        owner.alarmTimes.put(4, time);
                    }
                }
                owner.currentDay = owner.getDisplayedDate();
            }

            owner.recalculate(reason + " " + populateStart + "-" + populateEnd);
            int nextAlarmIndex = owner.findNextTaskIndex();
            // Labels are refreshed here only for a next task at or outside the range edges; for
            // range 2-6, index 2 or 7 qualifies and index 4 does not.
            if (nextAlarmIndex > -1 && (nextAlarmIndex <= populateStart || nextAlarmIndex >= populateEnd)) {
                ChecklistTask nextTask = Main.tasks.get(nextAlarmIndex);
                View view = owner.rowViews.get(nextAlarmIndex);
                owner.setTaskTimeLabels(nextTask, view, true, false);
            }
            owner.uiHandler.post(new PopulateVisibilityTask(this, runId));
        } else {
            owner.uiHandler.post(new HideProgressTask(this, runId));
            Main.dateChangePending = false;
            Main.isPaused = false;
            owner.showEmptyList();
        }

        if (runId != Main.populateGeneration) {
            AppUtils.logWithTag("e", "Populate thread nr changed, exiting 12");
            return;
        }

        owner.uiHandler.post(owner.createPopulateTask(time, count, runId));
        // The UI posts come first, then this thread drops to lowest priority for the summary
        // update.
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
        if (runId != Main.populateGeneration) {
            AppUtils.logWithTag("e", "Populate thread nr changed, exiting 12");
            return;
        }
        owner.updateSummaryText(count, runId);
        // Reached only when no newer run has started, so every early exit leaves refreshPending as
        // it was.
        Main.refreshPending = false;
    }
}
