/*
 * Holds an item and two display flags. When run, it puts a RefreshCallbackTask at the front of the
 * owner's UI handler queue through AppUtils.postAtFrontSafely, and that callback then shows the
 * item's notes.
 */
package com.valtalio.goalist;

import com.valtalio.goalist.checklist.ChecklistTask;

class ScheduledRefreshTask implements Runnable {
    final Main owner;
    final ChecklistTask item;
    final boolean showDetails;
    final boolean animate;

    ScheduledRefreshTask(Main owner, ChecklistTask item, boolean showDetails, boolean animate) {
        this.owner = owner;
        this.item = item;
        this.showDetails = showDetails;
        this.animate = animate;
    }

    @Override
    public void run() {
        AppUtils.postAtFrontSafely(owner.appContext, owner.uiHandler, new RefreshCallbackTask(this));
    }
}
