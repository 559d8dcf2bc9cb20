/*
 * UI-thread half of a section load, posted by PopulateListTask: it refreshes the feedback and pie
 * chart, adds the status feedback view when no rows matched, trims the container's trailing
 * children against the new count, and updates all three summary lines.
 */
package com.valtalio.goalist.cards;

import android.widget.LinearLayout;

import com.valtalio.goalist.AppUtils;

class PopulateListUpdate implements Runnable {
    final PopulateListTask task;
    final int rowCount;
    final LinearLayout layout;

    PopulateListUpdate(PopulateListTask task, int rowCount, LinearLayout layout) {
        this.task = task;
        this.rowCount = rowCount;
        this.layout = layout;
    }

    @Override
    public void run() {
        this.task.dashboard.updateFeedback();
        int addedViews = 0;
        // Only a count of zero adds feedback; that view stays GONE when no rule in
        // buildFeedbackView applies, and a -1 count adds none.
        if (this.rowCount == 0) {
            AppUtils.logError("adding feedback view");
            this.layout.addView(this.task.dashboard.buildFeedbackView(this.task.status, null));
            addedViews = 1;
        }
        AppUtils.trimChildViewsFromEnd(this.task.dashboard.uiHandler, this.rowCount, addedViews, this.layout);
        this.task.dashboard.okSummaryText.setText(this.task.dashboard.getSummaryText("P"));
        this.task.dashboard.failedSummaryText.setText(this.task.dashboard.getSummaryText("F"));
        this.task.dashboard.unknownSummaryText.setText(this.task.dashboard.getSummaryText("U"));
    }
}
