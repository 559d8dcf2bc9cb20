/*
 * Calls the owner's showNotes with the item and flags held by the ScheduledRefreshTask that
 * created it.
 */
package com.valtalio.goalist;

class RefreshCallbackTask implements Runnable {
    final ScheduledRefreshTask task;

    RefreshCallbackTask(ScheduledRefreshTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.owner.showNotes(task.item, task.showDetails, task.animate);
    }
}
