/*
 * Worker-thread half of a section load, queued by Dashboard.populateList. It gives up if the
 * database is closed, chooses the container by status ("P", "F", anything else unknown), sorts
 * goalList, and adds the matching rows. It then posts a PopulateListUpdate with the row count to
 * the UI handler and records the load time.
 */
package com.valtalio.goalist.cards;

import android.widget.LinearLayout;

import com.valtalio.goalist.AppUtils;

class PopulateListTask implements Runnable {
    final Dashboard dashboard;
    final String status;

    PopulateListTask(Dashboard dashboard, String status) {
        this.dashboard = dashboard;
        this.status = status;
    }

    @Override
    public void run() {
        if(this.dashboard.dataStore == null || !this.dashboard.dataStore.isDatabaseOpen()) {
            AppUtils.logWithTag("e", "lost DB connection, interrupting");
            return;
        }

        LinearLayout goalsContainer;
        if(this.status.equals("P")) {
            goalsContainer = this.dashboard.okGoalsContainer;
        } else if(this.status.equals("F")) {
            goalsContainer = this.dashboard.failedGoalsContainer;
        } else {
            goalsContainer = this.dashboard.unknownGoalsContainer;
        }

        this.dashboard.sortGoals();
        final int rowCount = this.dashboard.addGoalItems(this.dashboard.goalList, this.status, goalsContainer);

        this.dashboard.uiHandler.post(new PopulateListUpdate(this, rowCount, goalsContainer));

        // Written even when addGoalItems returned -1; onStart and the expander clicks compare
        // against this value.
        this.dashboard.lastLoadTimes.put(this.status, System.currentTimeMillis());
    }
}
