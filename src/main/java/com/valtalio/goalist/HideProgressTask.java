/*
 * Hides the owner's quotes container when run, unless Main.populateGeneration has moved on since
 * this run's id was taken.
 */
package com.valtalio.goalist;

import android.view.View;

class HideProgressTask implements Runnable {
    final int runId;
    final PopulateTask task;

    HideProgressTask(PopulateTask task, int runId) {
        this.task = task;
        this.runId = runId;
    }

    @Override
    public void run() {
        if (runId != Main.populateGeneration) {
            AppUtils.logWithTag("e", "Populate thread nr changed, exiting 10");
            return;
        }
        task.owner.quotesContainer.setVisibility(View.GONE);
    }
}
