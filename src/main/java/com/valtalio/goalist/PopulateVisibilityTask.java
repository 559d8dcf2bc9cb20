/*
 * Adjusts list visibility after a populate run, unless a newer run has started since: it clears
 * list 2, shows or hides the finished-task layout and shows the quote area.
 */
package com.valtalio.goalist;

import android.view.View;

import com.valtalio.goalist.checklist.ChecklistTask;

import java.util.ArrayList;

class PopulateVisibilityTask implements Runnable {
    final int runId;
    final PopulateTask task;

    PopulateVisibilityTask(PopulateTask task, int runId) {
        this.task = task;
        this.runId = runId;
    }

    @Override
    public void run() {
        if (runId != Main.populateGeneration) {
            AppUtils.logWithTag("e", "Populate thread nr changed, exiting 10");
            return;
        }

        // Clear list 2 when the list is empty or its last task is finished
        final ArrayList<ChecklistTask> currentTasks = Main.tasks;
        // The size check limits the clear to a task list that still has the count this run was
        // built for.
        if (currentTasks != null && task.count == currentTasks.size() && (task.count == 0 || Main.tasks.get(task.count - 1).isFinished())) {
            if (task.owner.getListCount(2) > 0) {
                task.owner.clearList(2);
            }
        }

        // contentLayout is shown only when the first task is finished.
        if (Main.tasks.size() > 0 && Main.tasks.get(0).isFinished()) {
            task.owner.contentLayout.setVisibility(View.VISIBLE);
        } else {
            task.owner.contentLayout.setVisibility(View.GONE);
        }

        task.owner.listLayout2.setVisibility(View.VISIBLE);
        task.owner.quotesContainer.setVisibility(View.VISIBLE);
        // The quote layout is shown only when more than an hour (3,600,000 ms) has passed since
        // lastUpdate.
        if (task.time - task.owner.lastUpdate > 60L * 60L * 1000L) {
            task.owner.showQuoteLayout(task.time);
        }
        task.owner.updateCallToAction();
    }
}
